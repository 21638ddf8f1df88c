/*
 * Maps rows of the tbl_LO_Locations table to cLocations objects and back, either directly through
 * an SQLiteDatabase or through a ContentResolver at kCONTENT_URI. Each load path runs a query on
 * _id, or over the whole table ordered by _id, passes the cursor to a shared reader that fills the
 * public fields through LoadFromCursor, and closes the cursor. Saves build ContentValues from the
 * fields, try an update keyed on LocationID, and insert instead when no row changed.
 * CreateTableIfMissing creates the table, or adds absent columns to an existing one, so the query
 * and save paths have a table to work on.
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

public class cLocations extends aDatabaseTable {
	private static final String TAG = "cLocations";
	
	public static final String kNAME_OF_TABLE = "tbl_LO_Locations";
	public static final String kNAME_OF_COL_LocationID = "_id";
	public static final String kNAME_OF_COL_LocationName = "LO_LocationName";
	public static final String kNAME_OF_COL_Abbreviation = "LO_Abbreviation";
	public static final String kNAME_OF_COL_Active = "LO_Active";

	/**
	 * Same order as the column constants above; getAllColumns hands this array out.
	 */
	protected static final String[] kALL_COLS = { kNAME_OF_COL_LocationID, kNAME_OF_COL_LocationName, kNAME_OF_COL_Abbreviation, kNAME_OF_COL_Active };
	private static final String kTYPE_OF_COL_LocationID = "INTEGER";
	private static final String kTYPE_OF_COL_LocationName = "TEXT";
	private static final String kTYPE_OF_COL_Abbreviation = "TEXT";
	private static final String kTYPE_OF_COL_Active = "INTEGER";

	/**
	 * kBASE_URI with the table name appended as one path segment; every ContentResolver call in
	 * this class targets it.
	 */
	public static final Uri kCONTENT_URI = kBASE_URI.buildUpon().appendPath(kNAME_OF_TABLE).build();
	

  /**
   * -1 marks an object that has not been loaded, but LoadFromCursor stores 0, not -1, when the
   * column is missing or null.
   */
  public int LocationID = -1; // Integer, primary key, not null
  public String LocationName = null; // Text
  public String Abbreviation = null; // Text
  public int Active = -1; // Integer
 
	public cLocations() {
	}
	
	/**
	 * Reads whatever row the cursor is on now, so the caller must already have moved it onto a
	 * row.
	 */
	public cLocations(Cursor cursor) throws ParseException {
	  this();
		// Read the data into the object
    LoadFromCursor(cursor);
	}

	/**
	 * Each column is looked up by name, and getColumnIndex returning -1 means the query's
	 * projection left that column out. A partial projection therefore still loads: missing or NULL
	 * ints become 0 and missing or NULL strings become null.
	 */
	@Override
	public void LoadFromCursor(Cursor cursor) throws ParseException {
	    //
      // Column: LocationID (INTEGER)
      //
		if ( cursor.getColumnIndex(kNAME_OF_COL_LocationID) == -1 || cursor.isNull(cursor.getColumnIndexOrThrow(kNAME_OF_COL_LocationID)))
			LocationID = 0; // Column missing or null so store default value
		else 
		  LocationID = cursor.getInt(cursor.getColumnIndexOrThrow(kNAME_OF_COL_LocationID));
    //
    // Column: LocationName (TEXT)
    //
    if ( cursor.getColumnIndex(kNAME_OF_COL_LocationName) == -1 || cursor.isNull(cursor.getColumnIndexOrThrow(kNAME_OF_COL_LocationName)))
      LocationName = null; // Column missing or null so store default value
    else 
      LocationName = cursor.getString(cursor.getColumnIndexOrThrow(kNAME_OF_COL_LocationName));
    //
    // Column: Abbreviation (TEXT)
    //
    if ( cursor.getColumnIndex(kNAME_OF_COL_Abbreviation) == -1 || cursor.isNull(cursor.getColumnIndexOrThrow(kNAME_OF_COL_Abbreviation)))
      Abbreviation = null; // Column missing or null so store default value
    else 
      Abbreviation = cursor.getString(cursor.getColumnIndexOrThrow(kNAME_OF_COL_Abbreviation));
    //
    // Column: Active (INTEGER)
    //
    if ( cursor.getColumnIndex(kNAME_OF_COL_Active) == -1 || cursor.isNull(cursor.getColumnIndexOrThrow(kNAME_OF_COL_Active)))
      Active = 0; // Column missing or null so store default value
    else 
      Active = cursor.getInt(cursor.getColumnIndexOrThrow(kNAME_OF_COL_Active));
	}
	
  @Override
  protected boolean SaveToDatabase(SQLiteDatabase db)  {
  	// Update by primary key, insert if nothing was updated
  	ContentValues cv = this.ToContentValues();
  	// A result below 1 means no row with this _id was changed, so the same values are inserted;
  	// db.insert returns -1 on failure, which gives false.
  	if (db.updateWithOnConflict(kNAME_OF_TABLE, cv, kNAME_OF_COL_LocationID + "=?", new String[]{String.valueOf(LocationID)}, SQLiteDatabase.CONFLICT_IGNORE) < 1)
  		if (db.insert(kNAME_OF_TABLE, null, cv) >=0)
  			return true;
  		else
  			return false;
  	else
  		return true;
  }
  
	public boolean SaveToDatabase(ContentResolver cr)  {
  	// Update by primary key, insert if nothing was updated
  	ContentValues cv = this.ToContentValues();
  	// Same update-then-insert order as the SQLiteDatabase overload, but a failed insert is
  	// signalled by a null Uri rather than -1.
  	if (cr.update(kCONTENT_URI, cv, kNAME_OF_COL_LocationID + "=?", new String[]{String.valueOf(LocationID)}) < 1)
  		if (cr.insert(kCONTENT_URI, cv) != null)
  			return true;
  		else
  			return false;
  	else
  		return true;
  }

	/**
	 * LocationID and Active are always written, so an insert sets _id explicitly. Null strings are
	 * written as explicit NULLs, so saving an object clears those columns rather than leaving old
	 * text in place.
	 */
	protected ContentValues ToContentValues() {
		ContentValues res = new ContentValues();
    //
    // Column: LocationID
    //
  	res.put(kNAME_OF_COL_LocationID, LocationID);
    //
    // Column: LocationName
    //
  	if (LocationName == null)
  	  res.putNull(kNAME_OF_COL_LocationName);
  	else
  	  res.put(kNAME_OF_COL_LocationName, LocationName);
    //
    // Column: Abbreviation
    //
  	if (Abbreviation == null)
  	  res.putNull(kNAME_OF_COL_Abbreviation);
  	else
  	  res.put(kNAME_OF_COL_Abbreviation, Abbreviation);
    //
    // Column: Active
    //
  	res.put(kNAME_OF_COL_Active, Active);
  	return res;
	}
	
	@Override
	protected boolean DeleteFromDatabase(SQLiteDatabase db)
	{
  	// True only when at least one row with this _id was removed; an id with no matching row gives
  	// false.
  	if (db.delete(kNAME_OF_TABLE, kNAME_OF_COL_LocationID + "=?", new String[]{String.valueOf(LocationID)}) > 0)
  		return true;
  	else
  		return false;
	}

	public boolean DeleteFromDatabase(ContentResolver cr)
	{
  	if (cr.delete(kCONTENT_URI, kNAME_OF_COL_LocationID + "=?", new String[]{String.valueOf(LocationID)}) > 0)
  		return true;
  	else
  		return false;
	}
	
	@Override
	protected boolean LoadFromDatabase(SQLiteDatabase db) throws ParseException
	{
		// Fetches every column of the row whose _id equals the current LocationID, so that field
		// must be set before the call.
		Cursor cursor = db.query(kNAME_OF_TABLE, null, kNAME_OF_COL_LocationID + "=?", new String[]{String.valueOf(LocationID)}, null, null, null);
  	return LoadFromDatabase(cursor);
  }
	
	public boolean LoadFromDatabase(ContentResolver cr) throws ParseException
	{
	  Cursor cursor = cr.query(kCONTENT_URI, null, kNAME_OF_COL_LocationID + "=?", new String[]{String.valueOf(LocationID)}, null);
    return LoadFromDatabase(cursor);
	}
	
  /**
   * The field is set before the query, so it keeps the new id even when no row matches and false
   * is returned.
   */
  public boolean LoadFromDatabase(int LocationID, ContentResolver cr) throws ParseException
	{
    this.LocationID = LocationID;
    Cursor cursor = cr.query(kCONTENT_URI, null, kNAME_OF_COL_LocationID + "=?", new String[]{String.valueOf(LocationID)}, kNAME_OF_COL_LocationID + " ASC");
    return LoadFromDatabase(cursor);
  }
	
	/**
	 * Reads only the first row. The cursor is closed on every path: after a successful read, when
	 * it has no rows, and before an exception is rethrown. A null cursor gives false.
	 */
	protected boolean LoadFromDatabase(Cursor cursor) throws ParseException
	{
  	try {
			if (cursor != null && cursor.getCount() != 0) {
				// Move to the beginning
		    cursor.moveToFirst(); 
		    // Check we have records
	    	if (cursor.isAfterLast() == false) {
	    		LoadFromCursor(cursor);
	    	  cursor.close(); // closes the cursor
	    		return true;
	    	}
	    }
			if (cursor != null) 
				cursor.close(); // closes the cursor
			return false; // cursor is null or it has no records	    		
			
  	} catch (Throwable exc) {
  		if (cursor != null)
  			cursor.close(); // closes the cursor
  		throw exc; // rethrow
  	}
  }
  
  @Override
  public String[] getAllColumns() {
  	return kALL_COLS;  	
  }
  
  /**
   * Returns a new object, or null when no row has this _id; the current object is untouched.
   */
  public static cLocations LoadByPKID(int id, SQLiteDatabase db) throws ParseException {
		Cursor cursor = db.query(kNAME_OF_TABLE, null, kNAME_OF_COL_LocationID + "=?", new String[]{String.valueOf(id)}, null, null, kNAME_OF_COL_LocationID + " ASC");
		return mLoadByPKID(cursor);
  }
  
  public static cLocations LoadByPKID(int id, ContentResolver cr) throws ParseException {
		Cursor cursor = cr.query(kCONTENT_URI, null, kNAME_OF_COL_LocationID + "=?", new String[]{String.valueOf(id)}, kNAME_OF_COL_LocationID + " ASC");
		return mLoadByPKID(cursor);
  }
  
  /**
   * Returns null when the cursor has no rows, otherwise a new object filled from the first row.
   * The finally block closes the cursor again after the close on the normal path.
   */
  private static cLocations mLoadByPKID(Cursor cursor) throws ParseException {
  	try {
	    cursor.moveToFirst();  // Move to the beginning
	    // Check we have records
	    cLocations obj = null;
	    if (cursor.isAfterLast() == false) {
	    	obj = new cLocations();
	    	obj.LoadFromCursor(cursor);
	    }
	    cursor.close(); // closes the cursor
	    return obj;
  	} finally {
  		if (cursor != null)
  			cursor.close(); // Make sure Cursor is closed
  	}
  }
 
  /**
   * Whole table, ordered by _id ascending, so the returned list is in id order.
   */
  public static ArrayList<aDatabaseTable> LoadAll(SQLiteDatabase db) throws ParseException {
    Cursor cursor = db.query(kNAME_OF_TABLE, null, null, null, null, null, kNAME_OF_COL_LocationID + " ASC");
    return LoadAll(cursor);
  }
  
  public static ArrayList<aDatabaseTable> LoadAll(ContentResolver cr) throws ParseException {
	    Cursor cursor = cr.query(kCONTENT_URI, null, null, null, kNAME_OF_COL_LocationID + " ASC");
	    return LoadAll(cursor);
	  }
  
  /**
   * One new cLocations per row, in cursor order; an empty cursor yields an empty list. The list is
   * typed as aDatabaseTable, so callers must cast to reach the location fields.
   */
  public static ArrayList<aDatabaseTable> LoadAll(Cursor cursor) throws ParseException {
  	try {
  		ArrayList<aDatabaseTable> res = new ArrayList<aDatabaseTable>(); 
	    cursor.moveToFirst();  // Move to the beginning
	    while (cursor.isAfterLast() == false) {
	    	cLocations obj = new cLocations();
	    	// Read the data
	    	obj.LoadFromCursor(cursor);
	      res.add(obj);
	      cursor.moveToNext();
	    }
	    cursor.close(); // closes the cursor
	    return res;
  	} finally {
  		if (cursor != null)
  			cursor.close(); // Make sure Cursor is closed
  	}
  }
  
  
  @Override
  protected String getLogicalName() {
    return kNAME_OF_TABLE;
  }

  /**
   * Safe to call on every start: an existing table only gains columns it lacks, and a missing one
   * is created with all four columns.
   */
  protected static void CreateTableIfMissing(SQLiteDatabase db) {
    Cursor table = null;
    Cursor columns = null;
    try {
      // kQUERY_TABLE_EXISTS takes the table name as its one argument; any row in the result is
      // taken to mean the table exists.
      table = db.rawQuery(kQUERY_TABLE_EXISTS, new String[]{kNAME_OF_TABLE});
      if (table != null && table.getCount() != 0) {
      	table.close();
        // Table exists so add any missing columns
        columns = db.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE +")", null);
        if (columns != null && columns.getCount() > 0) {
          // Table has columns
          mCreateColumnIfMissing(db, columns, kNAME_OF_TABLE, kNAME_OF_COL_LocationID, kTYPE_OF_COL_LocationID);
          mCreateColumnIfMissing(db, columns, kNAME_OF_TABLE, kNAME_OF_COL_LocationName, kTYPE_OF_COL_LocationName);
          mCreateColumnIfMissing(db, columns, kNAME_OF_TABLE, kNAME_OF_COL_Abbreviation, kTYPE_OF_COL_Abbreviation);
          mCreateColumnIfMissing(db, columns, kNAME_OF_TABLE, kNAME_OF_COL_Active, kTYPE_OF_COL_Active);
        }
      }else{
      	Log.d(TAG, "Table does not exist");
      	if (table != null) 
      		table.close();
      	// Create the table
      	String sql = "CREATE TABLE " + kNAME_OF_TABLE + " (";
      	// In SQLite an INTEGER PRIMARY KEY column is the rowid alias, so _id values stay unique
      	// per row.
      	sql = sql + kNAME_OF_COL_LocationID + " " + kTYPE_OF_COL_LocationID + " NOT NULL PRIMARY KEY , ";
      	sql = sql + kNAME_OF_COL_LocationName + " " + kTYPE_OF_COL_LocationName + "  , ";
      	sql = sql + kNAME_OF_COL_Abbreviation + " " + kTYPE_OF_COL_Abbreviation + "  , ";
      	sql = sql + kNAME_OF_COL_Active + " " + kTYPE_OF_COL_Active + "  )";
      	db.execSQL(sql);
      }
    }finally{
      // Closes both cursors whatever happened, including when execSQL or a column check throws.
      if (table != null) table.close();
      if (columns != null) columns.close();
    }
  }
  
}
