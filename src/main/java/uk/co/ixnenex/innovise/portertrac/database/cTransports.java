/*
 * Maps rows of the transports table to objects with four public fields, and moves them between the
 * object and either a SQLiteDatabase or a ContentResolver through kCONTENT_URI. Every load path
 * ends in LoadFromCursor, which reads whichever columns the cursor has and falls back to 0 or null
 * for absent or NULL ones. Saving builds ContentValues with ToContentValues, tries an update keyed
 * on TransportID, and only inserts when no row was updated, then adopts the returned id as
 * TransportID. CreateTableIfMissing must run before any of this, either creating the table or
 * adding absent columns to an older one.
 */
package uk.co.ixnenex.innovise.portertrac.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.text.ParseException;
import java.util.ArrayList;

public class cTransports extends aDatabaseTable {

	private static final String TAG = "cTransports";

	public cTransports(){}
	
	/**
	 * Reads whatever row the cursor is already positioned on; the caller must move the cursor
	 * first, because this constructor does not.
	 */
	public cTransports(Cursor pcrCursor) throws ParseException{
		this();
		LoadFromCursor(pcrCursor);
	}
	


	/**
	 * Referencing column constants declared further down works because they are compile-time
	 * String constants; this order is what getAllColumns returns.
	 */
	protected static final String[] kALL_COLS = new String[] {
		cTransports.kNAME_OF_COL_TransportID
	
	,	cTransports.kNAME_OF_COL_TransportName
	
	,	cTransports.kNAME_OF_COL_Abbreviation
	
	,	cTransports.kNAME_OF_COL_Active
	
	};
	
	@Override
	public void LoadFromCursor(Cursor pcrCursor) throws ParseException {
		
		
		// Each column is looked up with getColumnIndex first, so a projection that leaves a column
		// out sets the default instead of throwing. Absent or NULL ids and Active become 0, not
		// the -1 a fresh object starts with, so a cursor without _id yields TransportID 0 and a
		// later save tries an update on _id 0.
		if (pcrCursor.getColumnIndex(kNAME_OF_COL_TransportID)!=-1 && !pcrCursor.isNull(pcrCursor.getColumnIndexOrThrow(kNAME_OF_COL_TransportID)))
		this.TransportID = pcrCursor.getInt(pcrCursor.getColumnIndexOrThrow(kNAME_OF_COL_TransportID));
		else
		this.TransportID = 0;
		
		if (pcrCursor.getColumnIndex(kNAME_OF_COL_TransportName)!=-1 && !pcrCursor.isNull(pcrCursor.getColumnIndexOrThrow(kNAME_OF_COL_TransportName)))
		this.TransportName = pcrCursor.getString(pcrCursor.getColumnIndexOrThrow(kNAME_OF_COL_TransportName));
		else
		this.TransportName = null;
		
		if (pcrCursor.getColumnIndex(kNAME_OF_COL_Abbreviation)!=-1 && !pcrCursor.isNull(pcrCursor.getColumnIndexOrThrow(kNAME_OF_COL_Abbreviation)))
		this.Abbreviation = pcrCursor.getString(pcrCursor.getColumnIndexOrThrow(kNAME_OF_COL_Abbreviation));
		else
		this.Abbreviation = null;
		
		if (pcrCursor.getColumnIndex(kNAME_OF_COL_Active)!=-1 && !pcrCursor.isNull(pcrCursor.getColumnIndexOrThrow(kNAME_OF_COL_Active)))
		this.Active = pcrCursor.getInt(pcrCursor.getColumnIndexOrThrow(kNAME_OF_COL_Active));
		else
		this.Active = 0;
		
	}

	
	@Override
	public String[] getAllColumns() {
		return kALL_COLS;
	}
	
	private static final String kTYPE_OF_COL_TransportID = "INTEGER";

	/**
	 * -1 marks an object not yet stored; the SQLiteDatabase save skips its update and goes
	 * straight to insert in that case.
	 */
	public int TransportID=-1;

	private static final String kTYPE_OF_COL_TransportName = "TEXT";

	public static final String kNAME_OF_COL_TransportName = "TR_TransportName";
	public String TransportName=null;

	private static final String kTYPE_OF_COL_Abbreviation = "TEXT";

	public static final String kNAME_OF_COL_Abbreviation = "TR_Abbreviation";
	public String Abbreviation=null;

	private static final String kTYPE_OF_COL_Active = "INTEGER";

	public static final String kNAME_OF_COL_Active = "TR_Active";
	/**
	 * Starts at -1 and is written to the table as-is by ToContentValues unless loaded first.
	 */
	public int Active=-1;
	
	@Override
	protected boolean SaveToDatabase(SQLiteDatabase pdbDatabase) {
		boolean blReturn = false;
	
		{
			ContentValues objCV = ToContentValues();
			// Example: TransportID 7 with a row _id 7 updates one row and returns true; with no
			// such row intRows is 0 and the insert below runs.
			int intRows = (TransportID==-1) ? 0 : pdbDatabase.updateWithOnConflict(kNAME_OF_TABLE, objCV, kNAME_OF_COL_TransportID + "=?", new String[]{String.valueOf(TransportID)},SQLiteDatabase.CONFLICT_IGNORE);
			if(intRows<1){
				// ToContentValues carries the server's TransportID as _id, so an object holding ID 7
				// that matched no row is stored under 7. insert returns -1 on failure, which leaves
				// TransportID at -1 and the result false.
				long lngNewID = pdbDatabase.insert(kNAME_OF_TABLE, null, objCV);
				// Because _id is declared INTEGER PRIMARY KEY it is the SQLite rowid, so the
				// returned rowid is the stored _id; the long is narrowed to int.
				this.TransportID=(int)lngNewID;
				// Success needs a positive id, so a returned 0 or -1 reports false.
				if(this.TransportID>0){blReturn=true;}
			}
			else{
				blReturn=true;
			}
		}
		return blReturn;
	}
	
	/**
	 * @param pcrContentResolver
	 * @return the value which indicates that the save to database was successful or not.
	 */
	public boolean SaveToDatabase(ContentResolver pcrContentResolver) {
		boolean blReturn = false;
	
		{
			ContentValues objCV = ToContentValues();
			// Provider path: the update runs even when TransportID is -1. The returned insert URI
			// gives the new TransportID, as insert's rowid does above.
			int intRows = pcrContentResolver.update(kCONTENT_URI,objCV, kNAME_OF_COL_TransportID + "=?", new String[]{String.valueOf(TransportID)});
			if(intRows<1){
				Uri uriInsert = pcrContentResolver.insert(kCONTENT_URI, objCV);
				// parseId reads the numeric last path segment of the returned URI; a null URI
				// leaves TransportID unchanged and returns false.
				if(uriInsert!=null){this.TransportID=(int)ContentUris.parseId(uriInsert);blReturn=true;}
			}
			else{
				blReturn=true;
			}
	
		}
		return blReturn;	}


	/**
	 * The key column holds the server's TransportID, as every other server-keyed table does. Null
	 * strings go in as explicit NULL so saving clears the column. Active is always written,
	 * including the -1 default of an unloaded object.
	 */
	protected ContentValues ToContentValues() {
		ContentValues objCV = new ContentValues();
	
		// The id is written on updates too, so an update rewrites _id with the value it was
		// matched on.
		objCV.put(kNAME_OF_COL_TransportID, this.TransportID);
		
		if(this.TransportName == null)
		objCV.putNull(kNAME_OF_COL_TransportName);
		else 
		objCV.put(kNAME_OF_COL_TransportName, this.TransportName);
	
		
		if(this.Abbreviation == null)
		objCV.putNull(kNAME_OF_COL_Abbreviation);
		else 
		objCV.put(kNAME_OF_COL_Abbreviation, this.Abbreviation);
	
		
		objCV.put(kNAME_OF_COL_Active, this.Active);
	
		
		return objCV;
	}

	@Override
	protected boolean DeleteFromDatabase(SQLiteDatabase pdbDatabase) {
		
		// True only when at least one row was removed; the object's fields are left as they were.
		return pdbDatabase.delete(kNAME_OF_TABLE, kNAME_OF_COL_TransportID + "=?",new String[]{String.valueOf(this.TransportID)})>0;
	
	}

	/**
	 * @param pcrContentResolver
	 * @return boolean value indicating that the delete was successful or not
	 */
	public boolean DeleteFromDatabase(ContentResolver pcrContentResolver){
		// Same contract as the SQLiteDatabase form, routed through the provider at kCONTENT_URI.
		return pcrContentResolver.delete(kCONTENT_URI, kNAME_OF_COL_TransportID + "=?", new String[]{String.valueOf(this.TransportID)})>0;
	
	}
	
	@Override
	protected boolean LoadFromDatabase(SQLiteDatabase pdbDatabase) throws ParseException {
		
		// A null projection selects every column, so LoadFromCursor finds all four; the cursor is
		// closed by LoadFromDatabase(Cursor).
		Cursor objCursor = pdbDatabase.query(kNAME_OF_TABLE, null, kNAME_OF_COL_TransportID + "=?", new String[]{String.valueOf(this.TransportID)}, null, null, null);
		return LoadFromDatabase(objCursor);
	}
	
	/**
	 * @param pcrContentResolver
	 * @return boolean value indicating that the load from the database was successful or not
	 * @throws ParseException
	 */
	public boolean LoadFromDatabase(ContentResolver pcrContentResolver) throws ParseException{
		Cursor objCursor = pcrContentResolver.query(kCONTENT_URI, null, kNAME_OF_COL_TransportID + "=?", new String[]{String.valueOf(this.TransportID)}, null);
		return LoadFromDatabase(objCursor);
	}
	
	/**
	 * @param pintPKID
	 * @param pcrContentResolver
	 * @return boolean value indicating that the load from the database was successful or not
	 * @throws ParseException
	 */
	public boolean LoadFromDatabase(int pintPKID, ContentResolver pcrContentResolver) throws ParseException{
		// The id is set before querying, so when no row matches the object keeps the requested id
		// while its other fields stay as they were.
		this.TransportID=pintPKID;
		Cursor objCursor = pcrContentResolver.query(kCONTENT_URI, null, kNAME_OF_COL_TransportID + "=?", new String[]{String.valueOf(pintPKID)}, kNAME_OF_COL_TransportID + " ASC");
		return LoadFromDatabase(objCursor);
	}
	
	/**
	 * Takes ownership of the cursor and closes it in finally, also when LoadFromCursor throws. A
	 * null or empty cursor returns false and leaves every field untouched; otherwise only the
	 * first row is read.
	 */
	protected boolean LoadFromDatabase(Cursor pcrCursor) throws ParseException {
		boolean blReturn = false;
		try{
			if(pcrCursor != null && pcrCursor.getCount()!=0){
				
	
				pcrCursor.moveToFirst();
				if(!pcrCursor.isAfterLast()){
					
					this.LoadFromCursor(pcrCursor);
					blReturn = true;
				}
					
			}
		}finally{
			if(pcrCursor!=null) pcrCursor.close();
		}
		return blReturn;
	}
	
	
	/**
	 * @param pintPKID
	 * @param pdbDatabase
	 * @return unique object which represents the saved record of type @see cTransports
	 * @throws ParseException 
	 */
	public static cTransports LoadByPKID(int pintPKID,SQLiteDatabase pdbDatabase) throws ParseException{
		Cursor objCursor = pdbDatabase.query(kNAME_OF_TABLE, null, kNAME_OF_COL_TransportID + "=?", new String[]{String.valueOf(pintPKID)}, null,null,kNAME_OF_COL_TransportID + " ASC");
		return mLoadByPKID(objCursor);
	}
	
	/**
	 * @param pintPKID
	 * @param pcrContentResolver
	 * @return unique object which represents the saved record of type @see cTransports
	 * @throws ParseException
	 */
	public static cTransports LoadByPKID(int pintPKID, ContentResolver pcrContentResolver) throws ParseException{
		Cursor objCursor = pcrContentResolver.query(kCONTENT_URI, null, kNAME_OF_COL_TransportID + "=?", new String[]{String.valueOf(pintPKID)}, kNAME_OF_COL_TransportID + " ASC");
		return mLoadByPKID(objCursor);
	}
	/**
	 * Returns a new object for the first row, or null when the cursor is empty.
	 */
	private static cTransports mLoadByPKID(Cursor pcrCursor) throws ParseException{
		cTransports objReturn = null;
		try{
			
			pcrCursor.moveToFirst();
			if(!pcrCursor.isAfterLast()){
				
				objReturn = new cTransports();
				objReturn.LoadFromCursor(pcrCursor);
				
			}
			pcrCursor.close();
		}finally{
			if(pcrCursor!=null) pcrCursor.close();
		}
		return objReturn;
	}
	
	/**
	 * Rows come back in ascending _id order.
	 */
	public static ArrayList<aDatabaseTable> LoadAll(SQLiteDatabase pdbDatabase) throws ParseException {
		Cursor objCursor = pdbDatabase.query(kNAME_OF_TABLE, null, null, null, null,null,kNAME_OF_COL_TransportID + " ASC");
		return LoadAll(objCursor);
	}
	
	public static ArrayList<aDatabaseTable> LoadAll(ContentResolver pcrContentResolver) throws ParseException {
		Cursor objCursor=pcrContentResolver.query(kCONTENT_URI, null, null, null, kNAME_OF_COL_TransportID + " ASC");
		return LoadAll(objCursor);
	}
	
	/**
	 * Builds one cTransports per row, typed as the base class; an empty cursor gives an empty
	 * list, not null.
	 */
	public static ArrayList<aDatabaseTable> LoadAll(Cursor pcrCursor) throws ParseException{
		ArrayList<aDatabaseTable> objReturn = null;
		try{
			
			objReturn = new ArrayList<aDatabaseTable>();
			
			pcrCursor.moveToFirst();
			while(!pcrCursor.isAfterLast()){
				
				cTransports objTable = new cTransports();
				objTable.LoadFromCursor(pcrCursor);
				objReturn.add(objTable);
				pcrCursor.moveToNext();
			}
			pcrCursor.close();
		}finally{
			if(pcrCursor!=null) pcrCursor.close();
		}
		return objReturn;
	}


	/**
	 * The table name is appended as one path segment to the base URI, so the provider sees this
	 * table at its own path.
	 */
	public static final Uri  kCONTENT_URI = kBASE_URI.buildUpon().appendPath(cTransports.kNAME_OF_TABLE).build();

	public static final String kNAME_OF_TABLE = "tbl_TR_Transports";

	/**
	 * The key column uses the name _id rather than a TR_ prefix like the others.
	 */
	public static final String kNAME_OF_COL_TransportID = "_id";

	protected static void CreateTableIfMissing(SQLiteDatabase pdbDatabase){
		
		Cursor objCursor = null;
		try {
			// kQUERY_TABLE_EXISTS is run with the table name as its argument; any returned row
			// counts as the table existing.
			objCursor = pdbDatabase.rawQuery(kQUERY_TABLE_EXISTS, new String[] {kNAME_OF_TABLE});
	    	if (objCursor == null || objCursor.getCount()==0)
	    	{
	    		Log.d(TAG, "Table does not exist");
			if(objCursor!=null){objCursor.close();objCursor=null;}
			
			// Example result: CREATE TABLE tbl_TR_Transports (_id INTEGER NOT NULL PRIMARY KEY ,
			// TR_TransportName TEXT  , TR_Abbreviation TEXT  , TR_Active INTEGER  ).
			String strSQL =
			
				 "CREATE TABLE " + kNAME_OF_TABLE +
			     " (" + 

			    kNAME_OF_COL_TransportID + " " + kTYPE_OF_COL_TransportID +" NOT NULL PRIMARY KEY " + ", " +
			    kNAME_OF_COL_TransportName + " " + kTYPE_OF_COL_TransportName +
			    "  , " +
			    kNAME_OF_COL_Abbreviation + " " + kTYPE_OF_COL_Abbreviation +
			    "  , " +
			    kNAME_OF_COL_Active + " " + kTYPE_OF_COL_Active +
			    "  " +
			     ")";
			pdbDatabase.execSQL(strSQL);
			}
	    	else
	    	{
			if(objCursor!=null){objCursor.close();objCursor=null;}
			// Table exists: add any columns that are missing
			objCursor = pdbDatabase.rawQuery("PRAGMA table_info("+ kNAME_OF_TABLE +")",null);
			if(objCursor!=null && objCursor.getCount() > 0){
				mCreateColumnIfMissing(pdbDatabase,objCursor,kNAME_OF_TABLE, kNAME_OF_COL_TransportID, 	kTYPE_OF_COL_TransportID);
				
				mCreateColumnIfMissing(pdbDatabase,objCursor,kNAME_OF_TABLE, kNAME_OF_COL_TransportName, 	kTYPE_OF_COL_TransportName);
				
				mCreateColumnIfMissing(pdbDatabase,objCursor,kNAME_OF_TABLE, kNAME_OF_COL_Abbreviation, 	kTYPE_OF_COL_Abbreviation);
				
				mCreateColumnIfMissing(pdbDatabase,objCursor,kNAME_OF_TABLE, kNAME_OF_COL_Active, 	kTYPE_OF_COL_Active);
			}
	    	}
		} finally {
			// Closes whichever cursor is still open, including when execSQL or rawQuery throws.
			if(objCursor!=null){objCursor.close();objCursor=null;}
		}

	}

	@Override
	protected String getLogicalName() {
		return kNAME_OF_TABLE;
	}	
}
