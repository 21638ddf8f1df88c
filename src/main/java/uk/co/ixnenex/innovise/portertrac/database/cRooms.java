package uk.co.ixnenex.innovise.portertrac.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * Class to represent a Rooms entity.
 */
public class cRooms extends aDatabaseTable 
{
  
	/**
	 * Debug logging tag name.
	 */
	private static final String TAG = "cRooms";
  
	/**
	 * Used both as the SQLite table name and as the last path segment of kCONTENT_URI, so renaming
	 * it changes the schema and the provider URI together.
	 */
	public static final String kNAME_OF_TABLE = "tbl_RM_Rooms";
    
	/**
	 * MUST align with field LocationID, be a valid SQLite column name, contain only alpha-numerics and the underscore ONLY and
	 * case sensitive equal to the column name in the database.
	 */
	public static final String kNAME_OF_COL_LocationID = "RM_LocationID";
  
	/**
	 * MUST align with field RoomID, be a valid SQLite column name, contain only alpha-numerics and the underscore ONLY and
	 * case sensitive equal to the column name in the database.
	 */
	public static final String kNAME_OF_COL_RoomID = "RM_RoomID";
  
	/**
	 * MUST align with field RoomName, be a valid SQLite column name, contain only alpha-numerics and the underscore ONLY and
	 * case sensitive equal to the column name in the database.
	 */
	public static final String kNAME_OF_COL_RoomName = "RM_RoomName";
  
	/**
	 * MUST align with field RoomCode, be a valid SQLite column name, contain only alpha-numerics and the underscore ONLY and
	 * case sensitive equal to the column name in the database.
	 */
	public static final String kNAME_OF_COL_RoomCode = "RM_RoomCode";
  
	/**
	 * MUST align with field Active, be a valid SQLite column name, contain only alpha-numerics and the underscore ONLY and
	 * case sensitive equal to the column name in the database.
	 */
	public static final String kNAME_OF_COL_Active = "RM_Active";
  
	/**
	 * Used from {@link #CreateTableIfMissing(SQLiteDatabase)} to provide the column type definition for the 
	 * SQL instantiate the table in the database.
	 * <p>
	 * If, for what ever reason, something goes wrong, it can be changed here without the need to change the SQL in the
	 * create method.
	 */ 
	private static final String kTYPE_OF_COL_LocationID = "INTEGER";
  
	/**
	 * Used from {@link #CreateTableIfMissing(SQLiteDatabase)} to provide the column type definition for the 
	 * SQL instantiate the table in the database.
	 * <p>
	 * If, for what ever reason, something goes wrong, it can be changed here without the need to change the SQL in the
	 * create method.
	 */ 
	private static final String kTYPE_OF_COL_RoomID = "INTEGER";
  
	/**
	 * Used from {@link #CreateTableIfMissing(SQLiteDatabase)} to provide the column type definition for the 
	 * SQL instantiate the table in the database.
	 * <p>
	 * If, for what ever reason, something goes wrong, it can be changed here without the need to change the SQL in the
	 * create method.
	 */ 
	private static final String kTYPE_OF_COL_RoomName = "TEXT";
  
	/**
	 * Used from {@link #CreateTableIfMissing(SQLiteDatabase)} to provide the column type definition for the 
	 * SQL instantiate the table in the database.
	 * <p>
	 * If, for what ever reason, something goes wrong, it can be changed here without the need to change the SQL in the
	 * create method.
	 */ 
	private static final String kTYPE_OF_COL_RoomCode = "TEXT";
  
	/**
	 * Used from {@link #CreateTableIfMissing(SQLiteDatabase)} to provide the column type definition for the 
	 * SQL instantiate the table in the database.
	 * <p>
	 * If, for what ever reason, something goes wrong, it can be changed here without the need to change the SQL in the
	 * create method.
	 */ 
	private static final String kTYPE_OF_COL_Active = "INTEGER";

	/**
	 * Lists the five columns in schema order. getAllColumns hands out this shared array itself, so
	 * callers must not modify it.
	 */
	protected static final String[] kALL_COLS = { 
		kNAME_OF_COL_LocationID,
		kNAME_OF_COL_RoomID,
		kNAME_OF_COL_RoomName,
		kNAME_OF_COL_RoomCode,
		kNAME_OF_COL_Active };

	// Table member variables...
  
	public int LocationID = -1;
  
	public int RoomID = -1;
  
	public String RoomName = null;
  
	public String RoomCode = null;
  
	public int Active = -1;
  
	/**
	 * Content provider URI for this table.
	 */
	public static final Uri kCONTENT_URI = kBASE_URI.buildUpon().appendPath(kNAME_OF_TABLE).build();

	/**
	 * New objects hold -1 in the integer fields, whereas LoadFromCursor stores 0 for a missing or
	 * NULL column, so -1 marks a value that was never loaded or set.
	 */
	public cRooms() {
		LocationID = -1;
		RoomID = -1;
		RoomName = null;
		RoomCode = null;
		Active = -1;
	} 

	public cRooms(Cursor cursor) throws ParseException {
		this();
		LoadFromCursor(cursor);
	}
  
	/**
	 * Load a record from the cursor detecting that it exists.
	 */
	@Override
	public void LoadFromCursor(Cursor cursor) throws ParseException {
		// A column absent from the projection or NULL in the row loads as 0, not as the -1 the
		// constructor uses.
		if ((cursor.getColumnIndex(kNAME_OF_COL_LocationID) == -1) || cursor.isNull(cursor.getColumnIndexOrThrow(kNAME_OF_COL_LocationID))) {
			LocationID = 0;
		} else {
			LocationID = cursor.getInt(cursor.getColumnIndexOrThrow(kNAME_OF_COL_LocationID));
		}

		if ((cursor.getColumnIndex(kNAME_OF_COL_RoomID) == -1) || cursor.isNull(cursor.getColumnIndexOrThrow(kNAME_OF_COL_RoomID))) {
			RoomID = 0;
		} else {
			RoomID = cursor.getInt(cursor.getColumnIndexOrThrow(kNAME_OF_COL_RoomID));
		}

		if ((cursor.getColumnIndex(kNAME_OF_COL_RoomName) == -1) || cursor.isNull(cursor.getColumnIndexOrThrow(kNAME_OF_COL_RoomName))) {
			RoomName = null;
		} else {
			RoomName = cursor.getString(cursor.getColumnIndexOrThrow(kNAME_OF_COL_RoomName));
		}

		if ((cursor.getColumnIndex(kNAME_OF_COL_RoomCode) == -1) || cursor.isNull(cursor.getColumnIndexOrThrow(kNAME_OF_COL_RoomCode))) {
			RoomCode = null;
		} else {
			RoomCode = cursor.getString(cursor.getColumnIndexOrThrow(kNAME_OF_COL_RoomCode));
		}

		// Active has no NOT NULL constraint, so a stored NULL and a stored 0 both load as 0 and
		// cannot be told apart after loading.
		if ((cursor.getColumnIndex(kNAME_OF_COL_Active) == -1) || cursor.isNull(cursor.getColumnIndexOrThrow(kNAME_OF_COL_Active))) {
			Active = 0;
		} else {
			Active = cursor.getInt(cursor.getColumnIndexOrThrow(kNAME_OF_COL_Active));
		}
	}

	//
	// Save (insert or update) and delete operations.
	//
	/**
	 * Save TO the database using the database directly.
	 */
	@Override
	protected boolean SaveToDatabase(SQLiteDatabase db) {
		ContentValues cv = ToContentValues();
		boolean ok = false;
  
		// A record is keyed by the pair LocationID and RoomID, and both must match. The ints are
		// passed as text, so 3 and 12 become "3" and "12". SQLite applies the INTEGER column
		// affinity to the bound text, so these compare equal to the stored numbers. Update comes
		// first so an existing pair is overwritten instead of being inserted twice.
		if (db.updateWithOnConflict(kNAME_OF_TABLE, cv, 
				kNAME_OF_COL_LocationID + "=? AND " + kNAME_OF_COL_RoomID + "=?", new String[] { String.valueOf(LocationID), String.valueOf(RoomID) }, 
				SQLiteDatabase.CONFLICT_IGNORE) >= 1) 
		{
			// Success the existing DB record was updated...
			ok = true;
		} else {
			// Failed to update the existing (probably not there...)
			// Then save it as a new record...
			if (db.insert(kNAME_OF_TABLE, null, cv) >= 0) {
				// Successfully saved when there was nothing to update...
				ok = true;
			}
		}
			 
		return ok;
	}
  
	public boolean SaveToDatabase(ContentResolver cr) {
		ContentValues cv = ToContentValues();
		boolean ok = false;

		// Same update-then-insert order through the provider. A null Uri from insert means the row
		// was not saved.
		if (cr.update(kCONTENT_URI, cv, 
				kNAME_OF_COL_LocationID + "=? AND " + kNAME_OF_COL_RoomID + "=?", new String[] { String.valueOf(LocationID), String.valueOf(RoomID) }) >= 1) 
		{
			// Success the existing DB record was updated...
			ok = true;
		} else {
			// Failed to update the existing (probably not there...)
			// Then save it as a new record...
			if (cr.insert(kCONTENT_URI, cv) != null) {
				// Successfully saved when there was nothing to update...
				ok = true;
			}
		}
     
		return ok;
	}

	/**
	 * The integer fields are always written, so an object that was never loaded stores -1 in each
	 * of them. RoomName and RoomCode are written as NULL when unset, which the created table
	 * allows.
	 */
	protected ContentValues ToContentValues() {
		ContentValues cv = new ContentValues();
  
		cv.put(kNAME_OF_COL_LocationID, LocationID);
		cv.put(kNAME_OF_COL_RoomID, RoomID);
		if ( RoomName == null ) {
			cv.putNull(kNAME_OF_COL_RoomName);
		} else {
			cv.put(kNAME_OF_COL_RoomName, RoomName);
		}
		if ( RoomCode == null ) {
			cv.putNull(kNAME_OF_COL_RoomCode);
		} else {
			cv.put(kNAME_OF_COL_RoomCode, RoomCode);
		}
		cv.put(kNAME_OF_COL_Active, Active);
  
		return cv;
	}
  
	@Override
	protected boolean DeleteFromDatabase(SQLiteDatabase db) {
		// Removes only the row matching both key parts and returns false when no row matched.
		return db.delete(kNAME_OF_TABLE, kNAME_OF_COL_LocationID + "=? AND " + kNAME_OF_COL_RoomID + "=?", 
				new String[] { String.valueOf(LocationID), String.valueOf(RoomID) }) > 0;  
	}
  
	public boolean DeleteFromDatabase(ContentResolver cr) {
		return cr.delete(kCONTENT_URI, kNAME_OF_COL_LocationID + "=? AND " + kNAME_OF_COL_RoomID + "=?", 
				new String[] { String.valueOf(LocationID), String.valueOf(RoomID) }) > 0;
	}
  
	/**
	 * Load from database using based on the primary key.
	 */
	@Override
	protected boolean LoadFromDatabase(SQLiteDatabase db) throws ParseException {
		Cursor c = db.query(kNAME_OF_TABLE, null,
				kNAME_OF_COL_LocationID + "=? AND " + kNAME_OF_COL_RoomID + "=?", new String[] { String.valueOf(LocationID), String.valueOf(RoomID) }, 
				null, null, null);
		return LoadFromDatabase(c);
	}
  
	public boolean LoadFromDatabase(ContentResolver cr) throws ParseException {
		Cursor c = cr.query(kCONTENT_URI, null,
				kNAME_OF_COL_LocationID + "=? AND " + kNAME_OF_COL_RoomID + "=?", new String[] { String.valueOf(LocationID), String.valueOf(RoomID) }, 
				null);
		return LoadFromDatabase(c);
	}
  
	/**
	 * The parameters shadow the fields, so they are copied into this object first. On a miss, both
	 * key fields keep the requested values while the other fields are left unchanged.
	 */
	public boolean LoadFromDatabase(int LocationID, int RoomID, ContentResolver cr) throws ParseException {
		this.LocationID = LocationID;
		this.RoomID = RoomID;
		Cursor c = cr.query(kCONTENT_URI, null,
				kNAME_OF_COL_LocationID + "=? AND " + kNAME_OF_COL_RoomID + "=?", new String[] { String.valueOf(LocationID), String.valueOf(this.RoomID) }, 
				kNAME_OF_COL_LocationID + " ASC");
		return LoadFromDatabase(c);
	}
  
	/**
	 * A null or empty cursor returns false. Only the first row is read, and the cursor is always
	 * closed, even when LoadFromCursor throws.
	 */
	protected boolean LoadFromDatabase(Cursor c) throws ParseException {
		boolean ok = false;

		try {
			if ((c != null) && (c.getCount() != 0)) {
				c.moveToFirst();
				if (!c.isAfterLast()) {
					LoadFromCursor(c);
					ok = true;
				}
			}
		} finally {
		    if (c != null) {
		      c.close();
		    }
		}
		return ok;
	}
  
	@Override
	public String[] getAllColumns() {
		return kALL_COLS;
	}
  
	/**
	 * Returns a new object or null. In a table created here the key pair identifies at most one
	 * row, so the ordering has no effect on the result.
	 */
	public static cRooms LoadByPKID(int LocationID, int RoomID, SQLiteDatabase db) throws ParseException {
		Cursor c = db.query(kNAME_OF_TABLE, null,
				kNAME_OF_COL_LocationID + "=? AND " + kNAME_OF_COL_RoomID + "=?", new String[] { String.valueOf(LocationID), String.valueOf(RoomID) }, 
				null, null, kNAME_OF_COL_LocationID + " ASC");
		return mLoadByPKID(c);
	}
  
	public static cRooms LoadByPKID(int LocationID, int RoomID, ContentResolver cr) throws ParseException {
		Cursor c = cr.query(kCONTENT_URI, null,
				kNAME_OF_COL_LocationID + "=? AND " + kNAME_OF_COL_RoomID + "=?", new String[] { String.valueOf(LocationID), String.valueOf(RoomID) }, 
				kNAME_OF_COL_LocationID + " ASC");
		return mLoadByPKID(c);
	}
  
	/**
	 * Expects a non-null cursor. Returns null when the cursor has no rows, and the cursor is
	 * closed either way.
	 */
	private static cRooms mLoadByPKID(Cursor c) throws ParseException {
		cRooms m = null;
		try {
			c.moveToFirst();
			if (!c.isAfterLast()) {
				m = new cRooms();
				m.LoadFromCursor(c);
			}
		} finally {
		    c.close();
		}
		return m;
	}
  
  
	/**
	 * Sorted by LocationID only, so rooms sharing a LocationID come back in no defined order.
	 */
	public static ArrayList<aDatabaseTable> LoadAll(SQLiteDatabase db) throws ParseException {
		Cursor c = db.query(kNAME_OF_TABLE, null, null, null, null, null, kNAME_OF_COL_LocationID + " ASC");
		return LoadAll(c);
	}
  
	public static ArrayList<aDatabaseTable> LoadAll(ContentResolver cr) throws ParseException {
		Cursor c = cr.query(kCONTENT_URI, null, null, null, kNAME_OF_COL_LocationID + " ASC");
		return LoadAll(c);
	}
  
	/**
	 * Expects a non-null cursor and always closes it. An empty cursor yields an empty list, never
	 * null.
	 */
	public static ArrayList<aDatabaseTable> LoadAll(Cursor c) throws ParseException {
		ArrayList<aDatabaseTable> itemlist = null;
		try {
			itemlist = new ArrayList<aDatabaseTable>(); 
			c.moveToFirst();
			while (!c.isAfterLast()) {
				cRooms m = new cRooms();
				m.LoadFromCursor(c);
				itemlist.add(m);
				c.moveToNext();
			}
		} finally {
		    c.close();
		}
		return itemlist;
	}
  
	/** 
	 * Creates a new database table for cRooms
	 *
	 * SQLite3 table definition:
	 * <pre>
	 * 
	 * CREATE TABLE tbl_RM_Rooms (
	 *     RM_LocationID INTEGER NOT NULL  ,
	 *     RM_RoomID INTEGER NOT NULL  ,
	 *     RM_RoomName TEXT  ,
	 *     RM_RoomCode TEXT  ,
	 *     RM_Active INTEGER  ,
	 *       PRIMARY KEY (RM_LocationID,RM_RoomID)
	 * );
	 *  </pre>
	 *  <p> 
	 *  <b>Indexes not created</b>
	 *  <p> 
     * If an existing version exists, it's left intact.
	 */
	protected static void CreateTableIfMissing(SQLiteDatabase db) {
		// Creates the table with the composite primary key (RM_LocationID, RM_RoomID), and
		// RoomName, RoomCode and Active may be NULL. An existing table is never rebuilt, so a
		// change to the key or constraints here does not reach databases that already have the
		// table.
		Cursor c = null;
		try {
			// A) Verify that the table exists...
			c = db.rawQuery(kQUERY_TABLE_EXISTS, new String[] { kNAME_OF_TABLE });
			if ((c == null) || (c.getCount() == 0)) {
				// The table doesn't exist then just create a new up to date version...
				Log.d(TAG, "Table does not exist");

				db.execSQL(
						"CREATE TABLE " + kNAME_OF_TABLE
		            	+ " (" + kNAME_OF_COL_LocationID + " " + kTYPE_OF_COL_LocationID + " NOT NULL "
		            	+ ", " + kNAME_OF_COL_RoomID + " " + kTYPE_OF_COL_RoomID + " NOT NULL "
		            	+ ", " + kNAME_OF_COL_RoomName + " " + kTYPE_OF_COL_RoomName + "  "
		            	+ ", " + kNAME_OF_COL_RoomCode + " " + kTYPE_OF_COL_RoomCode + "  "
		            	+ ", " + kNAME_OF_COL_Active + " " + kTYPE_OF_COL_Active + "  "
		            	+ ", PRIMARY KEY (" + kNAME_OF_COL_LocationID + "," + kNAME_OF_COL_RoomID + ") "
		            	+ ")"
				);
			} else {
				// The table already exists so just make sure the fields match up...
				c.close();
				c = db.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);
				if ((c != null) && (c.getCount() > 0)) {
					// Make sure the columns match...
					mCreateColumnIfMissing(db, c, kNAME_OF_TABLE, kNAME_OF_COL_LocationID, kTYPE_OF_COL_LocationID);
					mCreateColumnIfMissing(db, c, kNAME_OF_TABLE, kNAME_OF_COL_RoomID, kTYPE_OF_COL_RoomID);
					mCreateColumnIfMissing(db, c, kNAME_OF_TABLE, kNAME_OF_COL_RoomName, kTYPE_OF_COL_RoomName);
					mCreateColumnIfMissing(db, c, kNAME_OF_TABLE, kNAME_OF_COL_RoomCode, kTYPE_OF_COL_RoomCode);
					mCreateColumnIfMissing(db, c, kNAME_OF_TABLE, kNAME_OF_COL_Active, kTYPE_OF_COL_Active);
				}
			} 
		} finally {
		    if (c != null) {
		      c.close();
		    }
	    }
	}

	@Override
	protected String getLogicalName() {
		return kNAME_OF_TABLE;
	}
 
}
