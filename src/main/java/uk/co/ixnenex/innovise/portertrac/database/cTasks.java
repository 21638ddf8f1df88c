/*
 * Maps one row of the tbl_TA_Tasks SQLite table to a mutable object whose public fields mirror its
 * 22 columns, and moves data both ways. Reads go from a query cursor through LoadFromCursor, which
 * fills the fields one column at a time. Writes go through ToContentValues into an update that
 * falls back to an insert. Each load, save and delete has a SQLiteDatabase form and a
 * ContentResolver form reaching the same table through kCONTENT_URI. Instance operations are keyed
 * on the current TaskID, so it must be set before calling them. CreateTableIfMissing creates the
 * table or adds any columns an existing one lacks.
 */
package uk.co.ixnenex.innovise.portertrac.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class cTasks extends aDatabaseTable {

	/*-------------------------------------*
	 * Table structure
	 *-------------------------------------*/
	
	private static final String TAG = "cTasks";

	
	/**
	 * Physical table name, used by the SQLiteDatabase paths, as the last path segment of
	 * kCONTENT_URI, and as the logical name.
	 */
	public static final String		kNAME_OF_TABLE						= "tbl_TA_Tasks";
	
	/**
	 * Every instance load, save and delete matches on this column with a bound "=?" argument built
	 * from TaskID.
	 */
	public static final String      kNAME_OF_COL_TaskID		     		= "_id";
	public static final String	    kNAME_OF_COL_CreateTime		 		= "TA_CreateTime";
	public static final String	    kNAME_OF_COL_Status		 			= "TA_Status";
	public static final String	    kNAME_OF_COL_MaxResponseTime 		= "TA_MaxResponseTime";
	public static final String	    kNAME_OF_COL_MaxStartTime	 		= "TA_MaxStartTime";
	public static final String	    kNAME_OF_COL_MaxEndTime	     		= "TA_MaxEndTime";
	public static final String	    kNAME_OF_COL_AppointmentTime 		= "TA_AppointmentTime";
	public static final String	    kNAME_OF_COL_PatientName	 		= "TA_PatientName";
	public static final String	    kNAME_OF_COL_Comments		 		= "TA_Comments";
	public static final String	    kNAME_OF_COL_Porter			 		= "TA_Porter";
	public static final String	    kNAME_OF_COL_Assistant		 		= "TA_Assistant";
	public static final String	    kNAME_OF_COL_FromLocationID		 	= "TA_FromLocationID";
	public static final String	    kNAME_OF_COL_FromRoomID		 		= "TA_FromRoomID";
	public static final String	    kNAME_OF_COL_ToLocationID		 	= "TA_ToLocationID";
	public static final String	    kNAME_OF_COL_ToRoomID		 		= "TA_ToRoomID";
	public static final String	    kNAME_OF_COL_TaskTypeID		 		= "TA_TaskTypeID";
	public static final String	    kNAME_OF_COL_TransportID	 		= "TA_TransportID";
	public static final String	    kNAME_OF_COL_Priority		 		= "TA_Priority";
	public static final String	    kNAME_OF_COL_MaxAcknowledgeTime		= "TA_MaxAcknowledgeTime";
	public static final String	    kNAME_OF_COL_VerificationID	 		= "TA_VerificationID";
	public static final String	    kNAME_OF_COL_LastUpdated	 		= "TA_LastUpdated";
	public static final String	    kNAME_OF_COL_Notification	 		= "TA_Notification";
	
	/**
	 * These types are read only by the column-adding branch of CreateTableIfMissing. The CREATE
	 * TABLE statement writes its types as literals.
	 */
	private static final String   kTYPE_OF_COL_TaskID		     		= "INTEGER";
	private static final String   kTYPE_OF_COL_CreateTime		 		= "NUMERIC";
	private static final String   kTYPE_OF_COL_Status		 			= "INTEGER";
	private static final String   kTYPE_OF_COL_MaxResponseTime 			= "NUMERIC";
	private static final String   kTYPE_OF_COL_MaxStartTime	 			= "NUMERIC";
	private static final String   kTYPE_OF_COL_MaxEndTime	     		= "NUMERIC";
	private static final String   kTYPE_OF_COL_AppointmentTime 			= "NUMERIC";
	private static final String   kTYPE_OF_COL_PatientName	 			= "TEXT";
	private static final String   kTYPE_OF_COL_Comments		 			= "TEXT";
	private static final String   kTYPE_OF_COL_Porter			 		= "INTEGER";
	private static final String   kTYPE_OF_COL_Assistant		 		= "INTEGER";
	private static final String   kTYPE_OF_COL_FromLocationID		 	= "INTEGER";
	private static final String   kTYPE_OF_COL_FromRoomID		 		= "INTEGER";
	private static final String   kTYPE_OF_COL_ToLocationID		 		= "INTEGER";
	private static final String   kTYPE_OF_COL_ToRoomID		 			= "INTEGER";
	private static final String   kTYPE_OF_COL_TaskTypeID		 		= "INTEGER";
	private static final String   kTYPE_OF_COL_TransportID	 			= "INTEGER";
	private static final String   kTYPE_OF_COL_Priority		 			= "INTEGER";
	private static final String   kTYPE_OF_COL_MaxAcknowledgeTime 		= "NUMERIC";
	private static final String   kTYPE_OF_COL_VerificationID	 		= "TEXT";
	private static final String   kTYPE_OF_COL_LastUpdated	 			= "NUMERIC";
	private static final String   kTYPE_OF_COL_Notification	 			= "NUMERIC";

	/**
	 * The order follows the column constants. getAllColumns hands out this same mutable array, so
	 * a caller that writes into it changes it for every later caller.
	 */
	protected static final String[]	kALL_COLS = new String[] {
			kNAME_OF_COL_TaskID,
			kNAME_OF_COL_CreateTime,
			kNAME_OF_COL_Status,
			kNAME_OF_COL_MaxResponseTime,
			kNAME_OF_COL_MaxStartTime,
			kNAME_OF_COL_MaxEndTime,
			kNAME_OF_COL_AppointmentTime,
			kNAME_OF_COL_PatientName,
			kNAME_OF_COL_Comments,
			kNAME_OF_COL_Porter,
			kNAME_OF_COL_Assistant,
			kNAME_OF_COL_FromLocationID,
			kNAME_OF_COL_FromRoomID,
			kNAME_OF_COL_ToLocationID,
			kNAME_OF_COL_ToRoomID,
			kNAME_OF_COL_TaskTypeID,
			kNAME_OF_COL_TransportID,
			kNAME_OF_COL_Priority,
			kNAME_OF_COL_MaxAcknowledgeTime,
			kNAME_OF_COL_VerificationID,
			kNAME_OF_COL_LastUpdated,
			kNAME_OF_COL_Notification
		};
	
	/**
	 * Built once from the inherited base URI with the table name appended. All ContentResolver
	 * overloads use it.
	 */
	public static final Uri kCONTENT_URI					= aDatabaseTable.kBASE_URI.buildUpon().appendPath(kNAME_OF_TABLE).build();

	
	/**
	 * A -1 or null here means the field has not been filled from a cursor. LoadFromCursor writes
	 * 0, null or false for a missing or NULL column, never -1.
	 */
	public int		TaskID						= -1;
	public Date		CreateTime					= null;
	public int		Status						= -1;
	public Date		MaxResponseTime				= null;
	public Date		MaxStartTime				= null;
	public Date		MaxEndTime					= null;
	public Date		AppointmentTime				= null;
	public String	PatientName					= null;
	public String	Comments					= null;
	public int		Porter						= -1;
	public int		Assistant					= -1;
	public int		FromLocationID				= -1;
	public int		FromRoomID					= -1;
	public int		ToLocationID				= -1;
	public int		ToRoomID					= -1;
	public int		TaskTypeID					= -1;
	public int		TransportID					= -1;
	public int		Priority					= -1;		
	public Date		MaxAcknowledgeTime			= null;
	public String	VerificationID				= null;
	public Date		LastUpdated					= null;
	public boolean	Notification				= false;

	
	
	/**
	 * Leaves every field at its declared default, so TaskID is -1 until it is assigned or loaded.
	 */
	public cTasks() {
		
	}
	
	
	/**
	 * Reads only the cursor's current row. The caller keeps ownership of the cursor, which is
	 * neither moved nor closed.
	 */
	public cTasks(final Cursor c) throws ParseException {
		this();
		LoadFromCursor(c);
	}
	
	
	@Override
	public void LoadFromCursor(final Cursor c) throws ParseException {
		
		// Reused only by the date columns, which need the index for both the null test and the
		// string read.
		int idx = -1;
		
		// Each column follows the same pattern. getColumnIndex returning -1 means the projection
		// lacks the column, and the default is used. Because that test comes first,
		// getColumnIndexOrThrow cannot throw. A projection of just _id and TA_Status therefore
		// leaves every other int at 0 and every date and string at null.
		if( (c.getColumnIndex(kNAME_OF_COL_TaskID)!=-1) && (!c.isNull(c.getColumnIndexOrThrow(kNAME_OF_COL_TaskID))) )  {
			TaskID = c.getInt(c.getColumnIndexOrThrow(kNAME_OF_COL_TaskID));
		} else {
			TaskID=0;
		}
		
		if( (c.getColumnIndex(kNAME_OF_COL_CreateTime)!=-1) && (!c.isNull(c.getColumnIndexOrThrow(kNAME_OF_COL_CreateTime))) )  {
			// Dates are read as strings and parsed by the inherited mStringToDate. A
			// ParseException stops the load partway: fields assigned above keep their new values,
			// and those below keep whatever they held before.
			idx = c.getColumnIndexOrThrow(kNAME_OF_COL_CreateTime);CreateTime = super.mStringToDate(c.getString(idx));
		} else {
			CreateTime=null;
		}
		
		if( (c.getColumnIndex(kNAME_OF_COL_Status)!=-1) && (!c.isNull(c.getColumnIndexOrThrow(kNAME_OF_COL_Status))) )  {
			Status = c.getInt(c.getColumnIndexOrThrow(kNAME_OF_COL_Status));
		} else {
			Status=0;
		}
		
		if( (c.getColumnIndex(kNAME_OF_COL_MaxResponseTime)!=-1) && (!c.isNull(c.getColumnIndexOrThrow(kNAME_OF_COL_MaxResponseTime))) )  {
			idx = c.getColumnIndexOrThrow(kNAME_OF_COL_MaxResponseTime);MaxResponseTime = super.mStringToDate(c.getString(idx));
		} else {
			MaxResponseTime=null;
		}
		
		if( (c.getColumnIndex(kNAME_OF_COL_MaxStartTime)!=-1) && (!c.isNull(c.getColumnIndexOrThrow(kNAME_OF_COL_MaxStartTime))) )  {
			idx = c.getColumnIndexOrThrow(kNAME_OF_COL_MaxStartTime);MaxStartTime = super.mStringToDate(c.getString(idx));
		} else {
			MaxStartTime=null;
		}
		
		if( (c.getColumnIndex(kNAME_OF_COL_MaxEndTime)!=-1) && (!c.isNull(c.getColumnIndexOrThrow(kNAME_OF_COL_MaxEndTime))) )  {
			idx = c.getColumnIndexOrThrow(kNAME_OF_COL_MaxEndTime);MaxEndTime = super.mStringToDate(c.getString(idx));
		} else {
			MaxEndTime=null;
		}
		
		if( (c.getColumnIndex(kNAME_OF_COL_AppointmentTime)!=-1) && (!c.isNull(c.getColumnIndexOrThrow(kNAME_OF_COL_AppointmentTime))) )  {
			idx = c.getColumnIndexOrThrow(kNAME_OF_COL_AppointmentTime);AppointmentTime = super.mStringToDate(c.getString(idx));
		} else {
			AppointmentTime=null;
		}
		
		if( (c.getColumnIndex(kNAME_OF_COL_PatientName)!=-1) && (!c.isNull(c.getColumnIndexOrThrow(kNAME_OF_COL_PatientName))) )  {
			PatientName = c.getString(c.getColumnIndexOrThrow(kNAME_OF_COL_PatientName));
		} else {
			PatientName=null;
		}
		
		if( (c.getColumnIndex(kNAME_OF_COL_Comments)!=-1) && (!c.isNull(c.getColumnIndexOrThrow(kNAME_OF_COL_Comments))) )  {
			Comments = c.getString(c.getColumnIndexOrThrow(kNAME_OF_COL_Comments));
		} else {
			Comments=null;
		}
		
		if( (c.getColumnIndex(kNAME_OF_COL_Porter)!=-1) && (!c.isNull(c.getColumnIndexOrThrow(kNAME_OF_COL_Porter))) )  {
			Porter = c.getInt(c.getColumnIndexOrThrow(kNAME_OF_COL_Porter));
		} else {
			Porter=0;
		}
		
		if( (c.getColumnIndex(kNAME_OF_COL_Assistant)!=-1) && (!c.isNull(c.getColumnIndexOrThrow(kNAME_OF_COL_Assistant))) )  {
			Assistant = c.getInt(c.getColumnIndexOrThrow(kNAME_OF_COL_Assistant));
		} else {
			Assistant=0;
		}
		
		if( (c.getColumnIndex(kNAME_OF_COL_FromLocationID)!=-1) && (!c.isNull(c.getColumnIndexOrThrow(kNAME_OF_COL_FromLocationID))) )  {
			FromLocationID = c.getInt(c.getColumnIndexOrThrow(kNAME_OF_COL_FromLocationID));
		} else {
			FromLocationID=0;
		}
		
		if( (c.getColumnIndex(kNAME_OF_COL_FromRoomID)!=-1) && (!c.isNull(c.getColumnIndexOrThrow(kNAME_OF_COL_FromRoomID))) )  {
			FromRoomID = c.getInt(c.getColumnIndexOrThrow(kNAME_OF_COL_FromRoomID));
		} else {
			FromRoomID=0;
		}
		
		if( (c.getColumnIndex(kNAME_OF_COL_ToLocationID)!=-1) && (!c.isNull(c.getColumnIndexOrThrow(kNAME_OF_COL_ToLocationID))) )  {
			ToLocationID = c.getInt(c.getColumnIndexOrThrow(kNAME_OF_COL_ToLocationID));
		} else {
			ToLocationID=0;
		}
		
		if( (c.getColumnIndex(kNAME_OF_COL_ToRoomID)!=-1) && (!c.isNull(c.getColumnIndexOrThrow(kNAME_OF_COL_ToRoomID))) )  {
			ToRoomID = c.getInt(c.getColumnIndexOrThrow(kNAME_OF_COL_ToRoomID));
		} else {
			ToRoomID=0;
		}
		
		if( (c.getColumnIndex(kNAME_OF_COL_TaskTypeID)!=-1) && (!c.isNull(c.getColumnIndexOrThrow(kNAME_OF_COL_TaskTypeID))) )  {
			TaskTypeID = c.getInt(c.getColumnIndexOrThrow(kNAME_OF_COL_TaskTypeID));
		} else {
			TaskTypeID=0;
		}
		
		if( (c.getColumnIndex(kNAME_OF_COL_TransportID)!=-1) && (!c.isNull(c.getColumnIndexOrThrow(kNAME_OF_COL_TransportID))) )  {
			TransportID = c.getInt(c.getColumnIndexOrThrow(kNAME_OF_COL_TransportID));
		} else {
			TransportID=0;
		}
		
		if( (c.getColumnIndex(kNAME_OF_COL_Priority)!=-1) && (!c.isNull(c.getColumnIndexOrThrow(kNAME_OF_COL_Priority))) )  {
			Priority = c.getInt(c.getColumnIndexOrThrow(kNAME_OF_COL_Priority));
		} else {
			Priority=0;
		}
		
		if( (c.getColumnIndex(kNAME_OF_COL_MaxAcknowledgeTime)!=-1) && (!c.isNull(c.getColumnIndexOrThrow(kNAME_OF_COL_MaxAcknowledgeTime))) )  {
			idx = c.getColumnIndexOrThrow(kNAME_OF_COL_MaxAcknowledgeTime);MaxAcknowledgeTime = super.mStringToDate(c.getString(idx));
		} else {
			MaxAcknowledgeTime=null;
		}
		
		if( (c.getColumnIndex(kNAME_OF_COL_VerificationID)!=-1) && (!c.isNull(c.getColumnIndexOrThrow(kNAME_OF_COL_VerificationID))) )  {
			VerificationID = c.getString(c.getColumnIndexOrThrow(kNAME_OF_COL_VerificationID));
		} else {
			VerificationID=null;
		}
		
		if( (c.getColumnIndex(kNAME_OF_COL_LastUpdated)!=-1) && (!c.isNull(c.getColumnIndexOrThrow(kNAME_OF_COL_LastUpdated))) )  {
			idx = c.getColumnIndexOrThrow(kNAME_OF_COL_LastUpdated);LastUpdated = super.mStringToDate(c.getString(idx));
		} else {
			LastUpdated=null;
		}
		
		if( (c.getColumnIndex(kNAME_OF_COL_Notification)!=-1) && (!c.isNull(c.getColumnIndexOrThrow(kNAME_OF_COL_Notification))) )  {
			// Only a stored 1 gives true. A stored 0, 2 or any other value gives false, the same
			// as a NULL or missing column.
			Notification = (c.getInt(c.getColumnIndexOrThrow(kNAME_OF_COL_Notification))==1)?true:false;
		} else {
			Notification=false;
		}
		
		
	}
	
	/*-------------------------------------*
	 * database related methods
	 *-------------------------------------*/
	
	
	@Override
	protected boolean SaveToDatabase(final SQLiteDatabase db) {
		
		// Upsert: update the existing row, insert a new one if nothing was updated
	    ContentValues values = ToContentValues();
	    // Matches the row whose _id equals TaskID. CONFLICT_IGNORE makes a constraint clash skip
	    // the change instead of throwing. A result of zero rows, whether from no match or a
	    // skipped change, falls through to the insert.
	    int rslt_rows = db.updateWithOnConflict(kNAME_OF_TABLE, values, kNAME_OF_COL_TaskID + "=?", new String[]{String.valueOf(TaskID)}, SQLiteDatabase.CONFLICT_IGNORE);
	    
	    if(rslt_rows >= 1) {
	    	return true;
	    } else {
	        // The values include _id, so the new row takes TaskID as its key.
	        // SQLiteDatabase.insert returns -1 on failure, which gives false.
	        long rslt_id = db.insert(kNAME_OF_TABLE, null, values);
	        if (rslt_id >= 0) { return true; }
	    }
	    return false;
	}
	
	
	/**
	 * Same update-then-insert sequence, but the row counts and results come from the content
	 * provider behind kCONTENT_URI.
	 */
	public boolean SaveToDatabase(final ContentResolver db) {
		
		// Upsert: update the existing row, insert a new one if nothing was updated
	    ContentValues values = ToContentValues();
	    int rslt_rows = db.update(kCONTENT_URI, values, kNAME_OF_COL_TaskID + "=?", new String[]{String.valueOf(TaskID)});
	    
	    if(rslt_rows >= 1) {
	    	return true;
	    } else {
	        Uri rslt_id = db.insert(kCONTENT_URI, values);
	        // A null Uri from the provider is taken as a failed insert.
	        if (rslt_id != null) { return true; }
	    }
	    return false;
	}

	
	/**
	 * Every column is written, including _id, so an insert keeps the in-memory key. An update
	 * overwrites the whole row.
	 */
	protected ContentValues ToContentValues() {
		ContentValues values = new ContentValues();
		values.put(kNAME_OF_COL_TaskID, TaskID);
		// A null field is stored with an explicit putNull. That way an update clears the column
		// instead of leaving the old value in place.
		if(CreateTime==null) {values.putNull(kNAME_OF_COL_CreateTime);} else {values.put(kNAME_OF_COL_CreateTime, super.mDateToString(CreateTime));}
		values.put(kNAME_OF_COL_Status, Status);
		if(MaxResponseTime==null) {values.putNull(kNAME_OF_COL_MaxResponseTime);} else {values.put(kNAME_OF_COL_MaxResponseTime, super.mDateToString(MaxResponseTime));}
		if(MaxStartTime==null) {values.putNull(kNAME_OF_COL_MaxStartTime);} else {values.put(kNAME_OF_COL_MaxStartTime, super.mDateToString(MaxStartTime));}
		if(MaxEndTime==null) {values.putNull(kNAME_OF_COL_MaxEndTime);} else {values.put(kNAME_OF_COL_MaxEndTime, super.mDateToString(MaxEndTime));}
		if(AppointmentTime==null) {values.putNull(kNAME_OF_COL_AppointmentTime);} else {values.put(kNAME_OF_COL_AppointmentTime, super.mDateToString(AppointmentTime));}
		if(PatientName==null) {values.putNull(kNAME_OF_COL_PatientName);} else {values.put(kNAME_OF_COL_PatientName, PatientName);}
		if(Comments==null) {values.putNull(kNAME_OF_COL_Comments);} else {values.put(kNAME_OF_COL_Comments, Comments);}
		values.put(kNAME_OF_COL_Porter, Porter);
		values.put(kNAME_OF_COL_Assistant, Assistant);
		values.put(kNAME_OF_COL_FromLocationID, FromLocationID);
		values.put(kNAME_OF_COL_FromRoomID, FromRoomID);
		values.put(kNAME_OF_COL_ToLocationID, ToLocationID);
		values.put(kNAME_OF_COL_ToRoomID, ToRoomID);
		values.put(kNAME_OF_COL_TaskTypeID, TaskTypeID);
		values.put(kNAME_OF_COL_TransportID, TransportID);
		values.put(kNAME_OF_COL_Priority, Priority);
		if(MaxAcknowledgeTime==null) {values.putNull(kNAME_OF_COL_MaxAcknowledgeTime);} else {values.put(kNAME_OF_COL_MaxAcknowledgeTime, super.mDateToString(MaxAcknowledgeTime));}
		if(VerificationID==null) {values.putNull(kNAME_OF_COL_VerificationID);} else {values.put(kNAME_OF_COL_VerificationID, VerificationID);}
		if(LastUpdated==null) {values.putNull(kNAME_OF_COL_LastUpdated);} else {values.put(kNAME_OF_COL_LastUpdated, super.mDateToString(LastUpdated));}
		// SQLiteDatabase stores a Boolean as 1 or 0, which is the form LoadFromCursor tests with
		// ==1. Because the key is always present, the NOT NULL constraint on this column is met on
		// insert.
		values.put(kNAME_OF_COL_Notification, Notification);
		return values;
	}
	
	
	@Override
	protected boolean DeleteFromDatabase(final SQLiteDatabase db) {
		// Returns true only if at least one row was removed. An unknown TaskID deletes nothing and
		// returns false.
		int rslt = db.delete(kNAME_OF_TABLE, kNAME_OF_COL_TaskID + "=?", new String[]{String.valueOf(TaskID)});
		return (rslt>0)?true:false;
	}
	
	
	public boolean DeleteFromDatabase(final ContentResolver db) {
		int rslt = db.delete(kCONTENT_URI, kNAME_OF_COL_TaskID + "=?", new String[]{String.valueOf(TaskID)});
		return (rslt>0)?true:false;
	}
	
	@Override
	protected boolean LoadFromDatabase(final SQLiteDatabase db) throws ParseException {
		// A null projection returns every column, and LoadFromCursor tolerates any subset. The
		// cursor overload below closes the cursor.
		return LoadFromDatabase(db.query(kNAME_OF_TABLE, null, kNAME_OF_COL_TaskID + "=?", new String[]{String.valueOf(TaskID)}, null, null, null));
	}
	
	
	public boolean LoadFromDatabase(final ContentResolver db) throws ParseException {
		
		// Queries by the current TaskID, so TaskID must be set before the call.
		return LoadFromDatabase(db.query(kCONTENT_URI, null, kNAME_OF_COL_TaskID + "=?", new String[]{String.valueOf(TaskID)}, null));
	}
	
	
	public boolean LoadFromDatabase(final int id, final ContentResolver db) throws ParseException {
		// TaskID is assigned before the query, so it keeps the requested id even when no row
		// matches and false is returned.
		TaskID = id;
		return LoadFromDatabase(db.query(kCONTENT_URI, null, kNAME_OF_COL_TaskID + "=?", new String[]{String.valueOf(TaskID)}, kNAME_OF_COL_TaskID + " ASC"));
	}
	
	
	/**
	 * Fills this object from the first row of query. It returns false for a null or empty cursor
	 * and true once a row has been loaded.
	 */
	protected boolean LoadFromDatabase(final Cursor query) throws ParseException {

		try {
		
			// The null test must come before getCount. The finally block checks for null again
			// before closing.
			if( (query==null) || (query.getCount()==0) ) { return false; }
	        query.moveToFirst();
	        
	        // Only the first row is used. Any further rows are ignored.
	        if(query.isAfterLast()==false) {
	        	LoadFromCursor(query);
				query.close();
	        	return true;
	        }
		} catch(Throwable t) {
			throw t;
		} finally {
			if(query != null) {
				query.close();
			}
		}
        return false;
	}
	
	@Override
	public String[] getAllColumns() {
		return kALL_COLS;
	}
	
	/**
	 * Returns a new object for the row whose _id equals value, or null when no row matches. Unlike
	 * LoadFromDatabase, it leaves any existing instance untouched.
	 */
	public static cTasks LoadByPKID(final int value, final SQLiteDatabase db) throws ParseException {
		return mLoadByPKID(db.query(kNAME_OF_TABLE, null, kNAME_OF_COL_TaskID + "=?", new String[]{String.valueOf(value)}, null, null, kNAME_OF_COL_TaskID + " ASC"));
	}
	
	
	public static cTasks LoadByPKID(final int value, final ContentResolver db) throws ParseException {
		return mLoadByPKID(db.query(kCONTENT_URI, null, kNAME_OF_COL_TaskID + "=?", new String[]{String.valueOf(value)}, kNAME_OF_COL_TaskID + " ASC"));
	}
	
	
	/**
	 * query must not be null: moveToFirst is called with no null check. An empty cursor leaves obj
	 * null, and that null is what LoadByPKID returns.
	 */
	private static cTasks mLoadByPKID(final Cursor query) throws ParseException {
		
		cTasks obj = null;
		try {
	        
	        query.moveToFirst();
	        if(query.isAfterLast()==false) {
	        	
	        	// A fresh object is built, so columns absent from the cursor take LoadFromCursor's
	        	// defaults and not the constructor's -1.
	        	obj = new cTasks();
	        	obj.LoadFromCursor(query);
	        }
	        query.close();
		} finally {
			if(query != null) {
				query.close();
			}
		}
        return obj;
	}
	
	
	/**
	 * All rows ordered by ascending _id. An empty table gives an empty list, not null.
	 */
	public static ArrayList<aDatabaseTable> LoadAll(final SQLiteDatabase db) throws ParseException {
		return LoadAll(db.query(kNAME_OF_TABLE, null, null, null, null, null, kNAME_OF_COL_TaskID + " ASC"));
	}
	
	
	public static ArrayList<aDatabaseTable> LoadAll(final ContentResolver db) throws ParseException {
		return LoadAll(db.query(kCONTENT_URI, null, null, null, kNAME_OF_COL_TaskID + " ASC"));
	}
	
	
	 /**
	  * Walks query from the first row to the end, adding one new cTasks per row in cursor order.
	  * The list is typed as aDatabaseTable, but every element is a cTasks. query must not be null.
	  * If a row fails to parse, the ParseException leaves the method, the partial list is lost,
	  * and the cursor is closed by the finally block.
	  */
	 public static ArrayList<aDatabaseTable> LoadAll(final Cursor query) throws ParseException {
    	
    	ArrayList<aDatabaseTable> obj_list=null;
		try {
	        
			obj_list = new ArrayList<aDatabaseTable>();
			query.moveToFirst();
	        while (!query.isAfterLast()) {
	        	
	        	cTasks obj = new cTasks();
	        	obj.LoadFromCursor(query);
	        	obj_list.add(obj);
	        	// Without this advance the loop would reload the first row forever.
	        	query.moveToNext();
	        }
	        query.close();
  		} finally {
  			if(query != null) {
  				query.close();
  			}
  		}
		return obj_list;
    }
	
	
	/**
	 * Must run before any load or save against a SQLiteDatabase. On a missing table it creates the
	 * full schema. Otherwise it reads the live column list and passes each expected name and type
	 * to the inherited column helper.
	 */
	protected static void CreateTableIfMissing(final SQLiteDatabase db) {
		Cursor query = null;
		try {
			// The table name is passed as a bound argument to the inherited existence query. A
			// null or empty result counts as a missing table.
			query = db.rawQuery(kQUERY_TABLE_EXISTS, new String[]{kNAME_OF_TABLE});
			if( (query==null) || (query.getCount()==0) ) {
				Log.d(TAG, "Table does not exist");
				if(query != null) {
					query.close();
				}
				// query is cleared after each close so that the finally block closes only the
				// cursor still open, or none at all after CREATE TABLE.
				query = null;
				// The types here repeat those declared above. A new column must be added both here
				// and to the constants, kALL_COLS, LoadFromCursor, ToContentValues and the column
				// list below. Only the _id and TA_Notification columns are declared NOT NULL here.
				db.execSQL("CREATE TABLE " + kNAME_OF_TABLE + " ("
						+ kNAME_OF_COL_TaskID + " INTEGER NOT NULL PRIMARY KEY "
						+ ", " + kNAME_OF_COL_CreateTime + " NUMERIC  "
						+ ", " + kNAME_OF_COL_Status + " INTEGER  "
						+ ", " + kNAME_OF_COL_MaxResponseTime + " NUMERIC  "
						+ ", " + kNAME_OF_COL_MaxStartTime + " NUMERIC  "
						+ ", " + kNAME_OF_COL_MaxEndTime + " NUMERIC  "
						+ ", " + kNAME_OF_COL_AppointmentTime + " NUMERIC  "
						+ ", " + kNAME_OF_COL_PatientName + " TEXT  "
						+ ", " + kNAME_OF_COL_Comments + " TEXT  "
						+ ", " + kNAME_OF_COL_Porter + " INTEGER  "
						+ ", " + kNAME_OF_COL_Assistant + " INTEGER  "
						+ ", " + kNAME_OF_COL_FromLocationID + " INTEGER  "
						+ ", " + kNAME_OF_COL_FromRoomID + " INTEGER  "
						+ ", " + kNAME_OF_COL_ToLocationID + " INTEGER  "
						+ ", " + kNAME_OF_COL_ToRoomID + " INTEGER  "
						+ ", " + kNAME_OF_COL_TaskTypeID + " INTEGER  "
						+ ", " + kNAME_OF_COL_TransportID + " INTEGER  "
						+ ", " + kNAME_OF_COL_Priority + " INTEGER  "
						+ ", " + kNAME_OF_COL_MaxAcknowledgeTime + " NUMERIC  "
						+ ", " + kNAME_OF_COL_VerificationID + " TEXT  "
						+ ", " + kNAME_OF_COL_LastUpdated + " NUMERIC  "
						+ ", " + kNAME_OF_COL_Notification + " NUMERIC NOT NULL "
						+ ")");
			} else {
				query.close();
				query = null;
				// Table exists: add any columns an older schema lacks
				query = db.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);
				if( (query != null) && (query.getCount() > 0) ) {
					// One check per column, in kALL_COLS order. A new column needs its own line
					// here with its kTYPE_OF_COL constant.
					mCreateColumnIfMissing(db, query, kNAME_OF_TABLE, kNAME_OF_COL_TaskID, kTYPE_OF_COL_TaskID);
					mCreateColumnIfMissing(db, query, kNAME_OF_TABLE, kNAME_OF_COL_CreateTime, kTYPE_OF_COL_CreateTime);
					mCreateColumnIfMissing(db, query, kNAME_OF_TABLE, kNAME_OF_COL_Status, kTYPE_OF_COL_Status);
					mCreateColumnIfMissing(db, query, kNAME_OF_TABLE, kNAME_OF_COL_MaxResponseTime, kTYPE_OF_COL_MaxResponseTime);
					mCreateColumnIfMissing(db, query, kNAME_OF_TABLE, kNAME_OF_COL_MaxStartTime, kTYPE_OF_COL_MaxStartTime);
					mCreateColumnIfMissing(db, query, kNAME_OF_TABLE, kNAME_OF_COL_MaxEndTime, kTYPE_OF_COL_MaxEndTime);
					mCreateColumnIfMissing(db, query, kNAME_OF_TABLE, kNAME_OF_COL_AppointmentTime, kTYPE_OF_COL_AppointmentTime);
					mCreateColumnIfMissing(db, query, kNAME_OF_TABLE, kNAME_OF_COL_PatientName, kTYPE_OF_COL_PatientName);
					mCreateColumnIfMissing(db, query, kNAME_OF_TABLE, kNAME_OF_COL_Comments, kTYPE_OF_COL_Comments);
					mCreateColumnIfMissing(db, query, kNAME_OF_TABLE, kNAME_OF_COL_Porter, kTYPE_OF_COL_Porter);
					mCreateColumnIfMissing(db, query, kNAME_OF_TABLE, kNAME_OF_COL_Assistant, kTYPE_OF_COL_Assistant);
					mCreateColumnIfMissing(db, query, kNAME_OF_TABLE, kNAME_OF_COL_FromLocationID, kTYPE_OF_COL_FromLocationID);
					mCreateColumnIfMissing(db, query, kNAME_OF_TABLE, kNAME_OF_COL_FromRoomID, kTYPE_OF_COL_FromRoomID);
					mCreateColumnIfMissing(db, query, kNAME_OF_TABLE, kNAME_OF_COL_ToLocationID, kTYPE_OF_COL_ToLocationID);
					mCreateColumnIfMissing(db, query, kNAME_OF_TABLE, kNAME_OF_COL_ToRoomID, kTYPE_OF_COL_ToRoomID);
					mCreateColumnIfMissing(db, query, kNAME_OF_TABLE, kNAME_OF_COL_TaskTypeID, kTYPE_OF_COL_TaskTypeID);
					mCreateColumnIfMissing(db, query, kNAME_OF_TABLE, kNAME_OF_COL_TransportID, kTYPE_OF_COL_TransportID);
					mCreateColumnIfMissing(db, query, kNAME_OF_TABLE, kNAME_OF_COL_Priority, kTYPE_OF_COL_Priority);
					mCreateColumnIfMissing(db, query, kNAME_OF_TABLE, kNAME_OF_COL_MaxAcknowledgeTime, kTYPE_OF_COL_MaxAcknowledgeTime);
					mCreateColumnIfMissing(db, query, kNAME_OF_TABLE, kNAME_OF_COL_VerificationID, kTYPE_OF_COL_VerificationID);
					mCreateColumnIfMissing(db, query, kNAME_OF_TABLE, kNAME_OF_COL_LastUpdated, kTYPE_OF_COL_LastUpdated);
					mCreateColumnIfMissing(db, query, kNAME_OF_TABLE, kNAME_OF_COL_Notification, kTYPE_OF_COL_Notification);
				}
			}
		} finally {
			if(query != null) {
				query.close();
			}
		}
	}


	/**
	 * Uses the physical table name as the logical name.
	 */
	@Override
	protected String getLogicalName() { return kNAME_OF_TABLE; }


}
