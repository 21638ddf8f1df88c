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
 * Data model of tbl_SY_SystemSettings. Each instance mirrors one row keyed by _id, and the
 * SQLiteDatabase and ContentResolver paths do the same load, save and delete work.
 */
public class cSystemSettings extends aDatabaseTable {

	public final static String kNAME_OF_TABLE = "tbl_SY_SystemSettings";
	public final static String kNAME_OF_COL_SettingID = "_id";
	public final static String kNAME_OF_COL_SettingName = "SY_SettingName";
	public final static String kNAME_OF_COL_SettingValue = "SY_SettingValue";
	private static final String kTYPE_OF_COL_SettingID = "INTEGER";
	private static final String kTYPE_OF_COL_SettingName = "TEXT";
	private static final String kTYPE_OF_COL_SettingValue = "TEXT";
	private static final String TAG = "cSystemSettings";
	/**
	 * Returned by getAllColumns. Keep it in step with the CREATE TABLE statement below.
	 */
	protected final static String[] kALL_COLS = new String[] { kNAME_OF_COL_SettingID, kNAME_OF_COL_SettingName, kNAME_OF_COL_SettingValue };
    /**
     * The content:// style URL for this table
     */
    public static final Uri kCONTENT_URI = kBASE_URI.buildUpon().appendPath(kNAME_OF_TABLE).build();
    /**
     * -1 marks an object that was never loaded. A load writes 0, not -1, when the key is missing
     * or NULL.
     */
    public int SettingID = -1;
	public String SettingName = null;
	public String SettingValue = null;

    public cSystemSettings()
    {
        super();
    }

    public cSystemSettings(Cursor c) throws ParseException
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
		// A column that is absent from the cursor's projection, or that holds NULL, falls back to
		// 0 for the key and null for the text fields. A partial projection therefore overwrites
		// earlier values instead of keeping them.
		if ((c.getColumnIndex(kNAME_OF_COL_SettingID) != -1) && !c.isNull(c.getColumnIndexOrThrow(kNAME_OF_COL_SettingID))) {
			this.SettingID = c.getInt(c.getColumnIndexOrThrow(kNAME_OF_COL_SettingID));
		} else {
			this.SettingID = 0;
		}
		if ((c.getColumnIndex(kNAME_OF_COL_SettingName) != -1) && !c.isNull(c.getColumnIndexOrThrow(kNAME_OF_COL_SettingName))) {
			this.SettingName = c.getString(c.getColumnIndexOrThrow(kNAME_OF_COL_SettingName));
		} else {
			this.SettingName = null;
		}
		if ((c.getColumnIndex(kNAME_OF_COL_SettingValue) != -1) && !c.isNull(c.getColumnIndexOrThrow(kNAME_OF_COL_SettingValue))) {
			this.SettingValue = c.getString(c.getColumnIndexOrThrow(kNAME_OF_COL_SettingValue));
		} else {
			this.SettingValue = null;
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
		// Update first. A result of 0 rows, from no match or from a conflict the update ignored,
		// falls through to an insert. insert returns -1 on failure, hence the >= 0 test.
		return (db.updateWithOnConflict(kNAME_OF_TABLE, data, kNAME_OF_COL_SettingID + "=?", new String[] {
		        String.valueOf(this.SettingID) }, SQLiteDatabase.CONFLICT_IGNORE) >= 1 ? true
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
        // Same update-then-insert through the provider. Here insert reports failure by returning a
        // null Uri.
        return cr.update(cSystemSettings.kCONTENT_URI, data, cSystemSettings.kNAME_OF_COL_SettingID + "=?",
                new String[] { String.valueOf(this.SettingID) }) >= 1 ? true : cr.insert(
                cSystemSettings.kCONTENT_URI, data) != null;
	}

    /**
     * @return A set of CV which contains the object as a record
     */
    protected ContentValues ToContentValues()
    {
		ContentValues cv = new ContentValues();
        // The key is always written. An insert therefore stores this object's SettingID rather
        // than letting SQLite assign one, and an update rewrites the key to the same value.
        cv.put(cSystemSettings.kNAME_OF_COL_SettingID, this.SettingID);
        if (this.SettingName == null)
        {
            cv.putNull(cSystemSettings.kNAME_OF_COL_SettingName);
        }
        else
        {
            cv.put(cSystemSettings.kNAME_OF_COL_SettingName, this.SettingName);
        }
        if (this.SettingValue == null)
        {
            cv.putNull(cSystemSettings.kNAME_OF_COL_SettingValue);
        }
        else
        {
            cv.put(cSystemSettings.kNAME_OF_COL_SettingValue, this.SettingValue);
        }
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
		// True only when at least one row was removed. No matching row gives false.
		return (db.delete(kNAME_OF_TABLE, kNAME_OF_COL_SettingID + "=?", new String[] {
		        String.valueOf(this.SettingID) }) > 0);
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
        return cr.delete(cSystemSettings.kCONTENT_URI, cSystemSettings.kNAME_OF_COL_SettingID
                + "=?", new String[] { String.valueOf(this.SettingID) }) > 0;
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
        return LoadFromDatabase(db.query(kNAME_OF_TABLE, null, kNAME_OF_COL_SettingID + "=?", new String[] {
		        String.valueOf(this.SettingID) }, null, null, null));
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
        return LoadFromDatabase(cr.query(cSystemSettings.kCONTENT_URI, null,
                cSystemSettings.kNAME_OF_COL_SettingID + "=?", new String[] { String
                        .valueOf(this.SettingID) }, null));
    }

    /**
     * Load a system setting record according to the parameters in the PK
     * 
     * @param SettingID
     *            Setting ID primary key component
     * @param cr
     *            A content resolver to query
     * @return True if the load succeeded, false otherwise
     */
    public boolean LoadFromDatabase(int SettingID, ContentResolver cr) throws ParseException
    {
        // Stored before the query so that later save or delete calls target this key even when no
        // row is found.
        this.SettingID = SettingID;
        return LoadFromDatabase(cr.query(cSystemSettings.kCONTENT_URI, null,
                cSystemSettings.kNAME_OF_COL_SettingID + "=?",
                new String[] { String.valueOf(SettingID) },
                cSystemSettings.kNAME_OF_COL_SettingID + " ASC"));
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
            // A null or empty cursor yields false without touching the fields. The cursor is
            // closed on every path, including when LoadFromCursor throws.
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
		return cSystemSettings.kALL_COLS;
	}

	/**
	 * Load a system setting record according to the parameters in the PK
	 * 
	 * @param SettingID
	 *            Setting ID primary key component
	 * @param db
	 *            A database to query
	 * @return The matching record, or null if none was found
	 */
	public static cSystemSettings LoadByPKID(int SettingID, SQLiteDatabase db) throws ParseException {
		Cursor c = db.query(cSystemSettings.kNAME_OF_TABLE, null, cSystemSettings.kNAME_OF_COL_SettingID + "=?",
				new String[] { String.valueOf(SettingID) }, null, null, cSystemSettings.kNAME_OF_COL_SettingID
						+ " ASC");
		return mLoadByPKID(c);
	}

    /**
     * Load a system setting record according to the parameters in the PK
     * 
     * @param cr
     *            A content resolver, such as that available in an activity
     * @param SettingID
     *            Setting ID primary key component
     * @return The matching record, or null if none was found
     */
    public static cSystemSettings LoadByPKID(int SettingID, ContentResolver cr) throws ParseException
    {
        Cursor c = cr.query(cSystemSettings.kCONTENT_URI, null, cSystemSettings.kNAME_OF_COL_SettingID
                + "=?", new String[] { String.valueOf(SettingID) }, cSystemSettings.kNAME_OF_COL_SettingID
                + " ASC");
        return mLoadByPKID(c);
    }

	/**
	 * Expects a non-null cursor. Returns null when it has no rows, otherwise an object built from
	 * the first row only, and always closes the cursor.
	 */
	private static cSystemSettings mLoadByPKID(Cursor c) throws ParseException
	{
		cSystemSettings ret = null;
		try
		{
			c.moveToFirst();
			if (!c.isAfterLast())
			{
				ret = new cSystemSettings();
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
		// Sorted by _id ascending.
		Cursor c = db.query(cSystemSettings.kNAME_OF_TABLE, null, null, null, null, null, cSystemSettings.kNAME_OF_COL_SettingID + " ASC");
		return cSystemSettings.LoadAll(c);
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
		Cursor c = cr.query(cSystemSettings.kCONTENT_URI, null, null, null, cSystemSettings.kNAME_OF_COL_SettingID
						+ " ASC");
		return cSystemSettings.LoadAll(c);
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
				cSystemSettings tmp = new cSystemSettings();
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
			// No row from sqlite_master means the table is absent, so it is built here with _id as
			// the INTEGER PRIMARY KEY.
			if ((chkCur == null) || (chkCur.getCount() == 0))
			{
				Log.d(cSystemSettings.TAG, "Table does not exist");
				db.execSQL("CREATE TABLE " + kNAME_OF_TABLE + " (" + kNAME_OF_COL_SettingID + " INTEGER NOT NULL PRIMARY KEY "
						+ ", " + kNAME_OF_COL_SettingName + " TEXT  "
						+ ", " + kNAME_OF_COL_SettingValue + " TEXT  " + ")");
			} else
			{
				chkCur.close();
				// Check columns exist
				c = db.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);
				if ((c != null) && (c.getCount() > 0))
				{
					// Add any columns missing from older versions of the table
					mCreateColumnIfMissing(db, c, kNAME_OF_TABLE, kNAME_OF_COL_SettingID, cSystemSettings.kTYPE_OF_COL_SettingID);
					mCreateColumnIfMissing(db, c, kNAME_OF_TABLE, kNAME_OF_COL_SettingName, cSystemSettings.kTYPE_OF_COL_SettingName);
					mCreateColumnIfMissing(db, c, kNAME_OF_TABLE, kNAME_OF_COL_SettingValue, cSystemSettings.kTYPE_OF_COL_SettingValue);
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
