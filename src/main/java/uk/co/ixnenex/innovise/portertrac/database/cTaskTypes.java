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
 * Simple data model of <code>tbl_TT_TaskTypes</code> which abstracts away the 
 * minutiae of object-database data transfer
 */
public class cTaskTypes extends aDatabaseTable {

	/**
	 * The name of the underlying table
	 */
	public final static String kNAME_OF_TABLE = "tbl_TT_TaskTypes";
	/**
	 * The name of the underlying primary key component
	 */
	public final static String kNAME_OF_COL_BuildingID = "TT_BuildingID";
	/**
	 * The name of the underlying column
	 */
	public final static String kNAME_OF_COL_TaskTypeID = "TT_TaskTypeID";
	/**
	 * The name of the underlying column
	 */
	public final static String kNAME_OF_COL_TaskTypeName = "TT_TaskTypeName";
	/**
	 * The name of the underlying column
	 */
	public final static String kNAME_OF_COL_Abbreviation = "TT_Abbreviation";
	/**
	 * The name of the underlying column
	 */
	public final static String kNAME_OF_COL_Active = "TT_Active";
	/**
	 * The logical type of the underlying column
	 */
	private final static String kTYPE_OF_COL_BuildingID = "INTEGER";
	/**
	 * The logical type of the underlying column
	 */
	private final static String kTYPE_OF_COL_TaskTypeID = "INTEGER";
	/**
	 * The logical type of the underlying column
	 */
	private final static String kTYPE_OF_COL_TaskTypeName = "TEXT";
	/**
	 * The logical type of the underlying column
	 */
	private final static String kTYPE_OF_COL_Abbreviation = "TEXT";
	/**
	 * The logical type of the underlying column
	 */
	private final static String kTYPE_OF_COL_Active = "INTEGER";
	private static final String TAG = "cTaskTypes";
	/**
	 * Keep kALL_COLS and the CREATE TABLE statement in step when a column is added or renamed.
	 */
	protected final static String[] kALL_COLS = new String[] { kNAME_OF_COL_BuildingID, kNAME_OF_COL_TaskTypeID, kNAME_OF_COL_TaskTypeName,
			kNAME_OF_COL_Abbreviation,
			kNAME_OF_COL_Active };
    /**
     * The content:// style URL for this table
     */
    public static final Uri kCONTENT_URI = kBASE_URI.buildUpon().appendPath(kNAME_OF_TABLE).build();
    /**
	 * Primary key component
	 */
	public int BuildingID = -1;
	/**
	 * Primary key component
	 */
	public int TaskTypeID = -1;
	public String TaskTypeName = null;
	public String Abbreviation = null;
	/**
	 * -1 only on a new object. A load writes 0 for a missing or NULL value, so -1 shows the field
	 * was never loaded or set.
	 */
	public int Active = -1;

    public cTaskTypes()
    {
        super();
    }

    public cTaskTypes(Cursor c) throws ParseException
    {
        this();
        this.LoadFromCursor(c);
    }
	/**
	 * This method takes a cursor and loads output from it
	 * into the private variables of this object, usually used in
	 * the <code>Load</code> methods
	 * (since Cursors needed for more than one extracted object)
	 * @param c The cursor resulting from a select query
	 */
	@Override
    public void LoadFromCursor(Cursor c) throws ParseException {
		// A column absent from the projection, or NULL, falls back to 0 for the integer fields and
		// null for the text fields. A partial projection therefore overwrites earlier values.
		if ((c.getColumnIndex(kNAME_OF_COL_BuildingID) != -1) && !c.isNull(c.getColumnIndexOrThrow(kNAME_OF_COL_BuildingID))) {
			this.BuildingID = c.getInt(c.getColumnIndexOrThrow(kNAME_OF_COL_BuildingID));
		} else {
			this.BuildingID = 0;
		}
		if ((c.getColumnIndex(kNAME_OF_COL_TaskTypeID) != -1) && !c.isNull(c.getColumnIndexOrThrow(kNAME_OF_COL_TaskTypeID))) {
			this.TaskTypeID = c.getInt(c.getColumnIndexOrThrow(kNAME_OF_COL_TaskTypeID));
		} else {
			this.TaskTypeID = 0;
		}
		if ((c.getColumnIndex(kNAME_OF_COL_TaskTypeName) != -1) && !c.isNull(c.getColumnIndexOrThrow(kNAME_OF_COL_TaskTypeName))) {
			this.TaskTypeName = c.getString(c.getColumnIndexOrThrow(kNAME_OF_COL_TaskTypeName));
		} else {
			this.TaskTypeName = null;
		}
		if ((c.getColumnIndex(kNAME_OF_COL_Abbreviation) != -1) && !c.isNull(c.getColumnIndexOrThrow(kNAME_OF_COL_Abbreviation))) {
			this.Abbreviation = c.getString(c.getColumnIndexOrThrow(kNAME_OF_COL_Abbreviation));
		} else {
			this.Abbreviation = null;
		}
		if ((c.getColumnIndex(kNAME_OF_COL_Active) != -1) && !c.isNull(c.getColumnIndexOrThrow(kNAME_OF_COL_Active))) {
			this.Active = c.getInt(c.getColumnIndexOrThrow(kNAME_OF_COL_Active));
		} else {
			this.Active = 0;
		}
	}

    /**
     * Saves the state of the object to the database
     * 
     * @param db
     *            A writeable SQLite database to save to
     * @return True if save succeeded, False otherwise
     */
	@Override
    protected boolean SaveToDatabase(SQLiteDatabase db)
    {
        ContentValues data = this.ToContentValues();
		// The key is the pair BuildingID and TaskTypeID, and the argument order must match the
		// placeholders. Update first; 0 rows affected, from no match or an ignored conflict, falls
		// through to an insert, which returns -1 on failure.
		return (db.updateWithOnConflict(
                kNAME_OF_TABLE,
                data, kNAME_OF_COL_BuildingID + "=? AND " + kNAME_OF_COL_TaskTypeID + "=?",
                new String[] { String.valueOf(this.BuildingID),
		                String.valueOf(this.TaskTypeID) }, SQLiteDatabase.CONFLICT_IGNORE) >= 1 ? true
                : db.insert(kNAME_OF_TABLE, null, data) >= 0);
	}

    /**
     * Saves the state of the object to the database
     * 
     * @param cr
     *            A content resolver to save through
     * @return True if save succeeded, False otherwise
     */
    public boolean SaveToDatabase(ContentResolver cr)
    {
        ContentValues data = this.ToContentValues();
        // Same update-then-insert through the provider. A null Uri from insert means the insert
        // failed.
        return cr.update(cTaskTypes.kCONTENT_URI, data,
                cTaskTypes.kNAME_OF_COL_BuildingID + "=? AND " + cTaskTypes.kNAME_OF_COL_TaskTypeID
                        + "=?",
                new String[] { String.valueOf(this.BuildingID),
		                String.valueOf(this.TaskTypeID) }) >= 1 ? true : cr.insert(
                cTaskTypes.kCONTENT_URI, data) != null;
	}

    /**
     * @return A set of CV which contains the object as a record
     */
    protected ContentValues ToContentValues()
    {
		ContentValues cv = new ContentValues();
        // Both key parts are always written, so an insert stores this object's pair rather than
        // defaults from the table.
        cv.put(cTaskTypes.kNAME_OF_COL_BuildingID, this.BuildingID);
        cv.put(cTaskTypes.kNAME_OF_COL_TaskTypeID, this.TaskTypeID);
        if (this.TaskTypeName == null)
        {
            cv.putNull(cTaskTypes.kNAME_OF_COL_TaskTypeName);
        }
        else
        {
            cv.put(cTaskTypes.kNAME_OF_COL_TaskTypeName, this.TaskTypeName);
        }
        if (this.Abbreviation == null)
        {
            cv.putNull(cTaskTypes.kNAME_OF_COL_Abbreviation);
        }
        else
        {
            cv.put(cTaskTypes.kNAME_OF_COL_Abbreviation, this.Abbreviation);
        }
        // Active is always written as a number, never NULL. A new object that was never given a
        // value stores -1.
        cv.put(cTaskTypes.kNAME_OF_COL_Active, this.Active);
		return cv;
	}

    /**
     * Deletes the current object from the database
     * 
     * @param db
     *            The SQLiteDatabase to delete from
     * @return True if deletion succeeded, False otherwise
     */
	@Override
    protected boolean DeleteFromDatabase(SQLiteDatabase db)
    {
        // True only when at least one row matched both key parts.
        return (db.delete(kNAME_OF_TABLE, kNAME_OF_COL_BuildingID + "=? AND " + kNAME_OF_COL_TaskTypeID + "=?",
                new String[] { String.valueOf(this.BuildingID),
		                String.valueOf(this.TaskTypeID) }) > 0);
	}

    /**
     * Deletes the current object using a content resolver
     * 
     * @param cr
     *            Content resolver to delete through
     * @return True if delete succeeded, false otherwise
     */
    public boolean DeleteFromDatabase(ContentResolver cr)
    {
        return cr.delete(cTaskTypes.kCONTENT_URI, cTaskTypes.kNAME_OF_COL_BuildingID
                + "=? AND " + cTaskTypes.kNAME_OF_COL_TaskTypeID + "=?",
				new String[] { String.valueOf(this.BuildingID),
		                String.valueOf(this.TaskTypeID) }) > 0;
    }

    /**
     * Loads the current object from the database with a matching PK
     * 
     * @param db
     *            SQLite database which contains the table with the record to load
     * @return True if record was successfully loaded, False otherwise
     * @throws ParseException
     */
	@Override
    protected boolean LoadFromDatabase(SQLiteDatabase db) throws ParseException
    {
        // When no row matches, the fields are left as they were.
        return LoadFromDatabase(db.query(kNAME_OF_TABLE, null,
                kNAME_OF_COL_BuildingID + "=? AND " + kNAME_OF_COL_TaskTypeID + "=?",
				new String[] { String.valueOf(this.BuildingID),
		                String.valueOf(this.TaskTypeID) }, null, null, null));
	}

    /**
     * Loads the current object from the database with a matching primary key
     * 
     * @param cr
     *            ContentResolver for the database which contains the record to
     *            load
     * @return True if record was successfully loaded, False otherwise
     */
    public boolean LoadFromDatabase(ContentResolver cr) throws ParseException
    {
        return LoadFromDatabase(cr.query(cTaskTypes.kCONTENT_URI, null, kNAME_OF_COL_BuildingID + "=? AND "
                + cTaskTypes.kNAME_OF_COL_TaskTypeID + "=?",
				new String[] { String.valueOf(this.BuildingID),
		                String.valueOf(this.TaskTypeID) }, null));
    }

    /**
     * Load a task type record according to the parameters in the PK
     * 
     * @param BuildingID
     *            Building ID primary key component
     * @param TaskTypeID
     *            Task type ID primary key component
     * @param cr
     *            A content resolver to query
     * @return True if the load succeeded, false otherwise
     */
    public boolean LoadFromDatabase(int BuildingID, int TaskTypeID, ContentResolver cr) throws ParseException
    {
        // Both key parts are stored before the query so that later save or delete calls target
        // this pair even when no row is found.
        this.BuildingID = BuildingID;
		this.TaskTypeID = TaskTypeID;
        // In a table built by CreateTableIfMissing the composite primary key lets at most one row
        // match, so the sort order does not change which row is read.
        return LoadFromDatabase(cr.query(cTaskTypes.kCONTENT_URI, null,
				kNAME_OF_COL_BuildingID + "=? AND " + cTaskTypes.kNAME_OF_COL_TaskTypeID + "=?",
				new String[] { String.valueOf(BuildingID), String.valueOf(this.TaskTypeID) }, kNAME_OF_COL_BuildingID + " ASC"));
    }

    /**
     * This method thinly wraps the dual Loading methods in loading this table
     * from a db
     * 
     * @param c
     *            A Cursor containing results from a query of the table
     * @return True if the load succeeded, false otherwise
     */
    protected boolean LoadFromDatabase(Cursor c) throws ParseException
    {
        try
        {
            // A null or empty cursor yields false without touching the fields. The finally block
            // closes the cursor on every path, including when LoadFromCursor throws.
            if ((c != null) && (c.getCount() != 0))
            {
                c.moveToFirst();
                if (!c.isAfterLast())
                {
                    this.LoadFromCursor(c);
                    c.close();
                    return true;
                }
            }
            return false;
        } finally
        {
            if (c != null)
                c.close();
        }
    }

    /**
     * @return Returns all columns to be used in a select
     */
	@Override
    public String[] getAllColumns() {
		return cTaskTypes.kALL_COLS;
	}

	/**
	 * Load a task type record according to the parameters in the PK
	 * 
	 * @param BuildingID
	 *            Building Id primary key component
	 * @param TaskTypeID
	 *            Task type ID primary key component
	 * @param db
	 *            A database to query
	 * @return The matching record, or null if none was found
	 */
	public static cTaskTypes LoadByPKID(int BuildingID, int TaskTypeID, SQLiteDatabase db) throws ParseException {
		Cursor c = db.query(kNAME_OF_TABLE, null, kNAME_OF_COL_BuildingID + "=? AND " + kNAME_OF_COL_TaskTypeID + "=?",
				new String[] { String.valueOf(BuildingID), String.valueOf(TaskTypeID) }, null, null,
				cTaskTypes.kNAME_OF_COL_BuildingID + " ASC");
		return mLoadByPKID(c);
	}

    /**
     * Load a cTaskTypes record according to the parameters in the PK
     * 
     * @param cr
     *            A content resolver, such as that available in an activity
     * @param BuildingId
     *            Building ID primary key component
     * @param TaskTypeID
     *            Task type ID primary key component
     * @return The matching record, or null if none was found
     */
    public static cTaskTypes LoadByPKID(int BuildingId, int TaskTypeID, ContentResolver cr) throws ParseException
    {
        Cursor c = cr.query(cTaskTypes.kCONTENT_URI, null,
				kNAME_OF_COL_BuildingID + "=? AND " + cTaskTypes.kNAME_OF_COL_TaskTypeID + "=?",
				new String[] { String.valueOf(BuildingId), String.valueOf(TaskTypeID) }, kNAME_OF_COL_BuildingID + " ASC");
        return mLoadByPKID(c);
    }

	/**
	 * Expects a non-null cursor. Returns null when it has no rows, otherwise an object built from
	 * the first row only, and always closes the cursor.
	 */
	private static cTaskTypes mLoadByPKID(Cursor c) throws ParseException
	{
		cTaskTypes ret = null;
		try
		{
			c.moveToFirst();
			if (!c.isAfterLast())
			{
				ret = new cTaskTypes();
				ret.LoadFromCursor(c);
			}
			c.close();
		} finally
		{
			if (c != null)
				c.close();
		}
		return ret;
	}

	/**
	 * This static method loads all of the records contained within the table as specified by the internal kNAME_OF_TABLE
	 * @param db SQLiteDatabase which contains the table to be loaded
	 * @return An ArrayList of all of the records in the table
	 * @throws ParseException
	 */
	public static ArrayList<aDatabaseTable> LoadAll(SQLiteDatabase db) throws ParseException
	{
		// Sorted by TT_BuildingID only. Within one building, task types come back in whatever
		// order SQLite returns them.
		Cursor c = db.query(cTaskTypes.kNAME_OF_TABLE, null, null, null, null, null, cTaskTypes.kNAME_OF_COL_BuildingID + " ASC");
		return cTaskTypes.LoadAll(c);
	}

	/**
	 * This static method loads all of the records contained within the table
	 * 
	 * @param cr
	 *            ContentResolver which contains the table to be loaded
	 * @return An ArrayList of all of the records in the table
	 */
	public static ArrayList<aDatabaseTable> LoadAll(ContentResolver cr) throws ParseException
	{
		Cursor c = cr.query(cTaskTypes.kCONTENT_URI, null, null, null, cTaskTypes.kNAME_OF_COL_BuildingID
						+ " ASC");
		return cTaskTypes.LoadAll(c);
	}

	/**
	 * Consumes and closes the cursor. Rows are added in the cursor's order, and a cursor with no
	 * rows gives an empty list rather than null.
	 */
	public static ArrayList<aDatabaseTable> LoadAll(Cursor c) throws ParseException
	{
		ArrayList<aDatabaseTable> ret = null;
		try
		{
			ret = new ArrayList<aDatabaseTable>();
			c.moveToFirst();
			while (!c.isAfterLast())
			{
				cTaskTypes tmp = new cTaskTypes();
				tmp.LoadFromCursor(c);
				ret.add(tmp);
				c.moveToNext();
			}
			c.close();
		} finally
		{
			if (c != null)
				c.close();
		}

		return ret;
	}

	protected static void CreateTableIfMissing(SQLiteDatabase db)
	{
		// Check table exists...
		Cursor chkCur = null;
		Cursor c = null;
		try
		{
			chkCur = db.rawQuery(kQUERY_TABLE_EXISTS, new String[] { kNAME_OF_TABLE });
			// No row from sqlite_master means the table is absent, so it is built here with the
			// composite primary key on TT_BuildingID and TT_TaskTypeID.
			if ((chkCur == null) || (chkCur.getCount() == 0))
			{
				Log.d(cTaskTypes.TAG, "Table does not exist");
				db.execSQL("CREATE TABLE " + kNAME_OF_TABLE + " (" + kNAME_OF_COL_BuildingID + " INTEGER NOT NULL "
						+ ", " + kNAME_OF_COL_TaskTypeID + " INTEGER NOT NULL "
						+ ", " + kNAME_OF_COL_TaskTypeName + " TEXT  "
						+ ", " + kNAME_OF_COL_Abbreviation + " TEXT  "
						+ ", " + kNAME_OF_COL_Active + " INTEGER  "
						+ ", PRIMARY KEY (" + kNAME_OF_COL_BuildingID + "," + kNAME_OF_COL_TaskTypeID + ") "
						+ ")");
			} else
			{
				chkCur.close();
				// Check columns exist
				c = db.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);
				if ((c != null) && (c.getCount() > 0))
				{
					// Add any columns missing from older versions of the table
					mCreateColumnIfMissing(db, c, kNAME_OF_TABLE, kNAME_OF_COL_BuildingID, cTaskTypes.kTYPE_OF_COL_BuildingID);
					mCreateColumnIfMissing(db, c, kNAME_OF_TABLE, kNAME_OF_COL_TaskTypeID, cTaskTypes.kTYPE_OF_COL_TaskTypeID);
					mCreateColumnIfMissing(db, c, kNAME_OF_TABLE, kNAME_OF_COL_TaskTypeName, cTaskTypes.kTYPE_OF_COL_TaskTypeName);
					mCreateColumnIfMissing(db, c, kNAME_OF_TABLE, kNAME_OF_COL_Abbreviation, cTaskTypes.kTYPE_OF_COL_Abbreviation);
					mCreateColumnIfMissing(db, c, kNAME_OF_TABLE, kNAME_OF_COL_Active, cTaskTypes.kTYPE_OF_COL_Active);
				}
			}
		} finally
		{
			if (chkCur != null)
				chkCur.close();
			if (c != null)
				c.close();
		}
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
    protected String getLogicalName() {
		return kNAME_OF_TABLE;
	}
}
