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
 * Class to represent a cPdaSystemInfo entity.
 */
public class cPdaSystemInfo extends aDatabaseTable 
{

	/**
	 * Debug logging tag name.
	 */
	private static final String TAG = "cPdaSystemInfo";

	/**
	 * Used both as the SQLite table name and as the last path segment of kCONTENT_URI, so renaming
	 * it changes the schema and the provider URI together.
	 */
	public static final String kNAME_OF_TABLE = "tbl_PD_PdaSystemInfo";

	/**
	 * MUST align with field SettingName, be a valid SQLite column name, contain only alpha-numerics and the underscore ONLY and
	 * case sensitive equal to the column name in the database.
	 */
	public static final String kNAME_OF_COL_SettingName = "_id";

	/**
	 * MUST align with field SettingValue, be a valid SQLite column name, contain only alpha-numerics and the underscore ONLY and
	 * case sensitive equal to the column name in the database.
	 */
	public static final String kNAME_OF_COL_SettingValue = "PD_SettingValue";

	/**
	 * Used from {@link #CreateTableIfMissing(SQLiteDatabase)} to provide the column type definition for the 
	 * SQL instantiate the table in the database.
	 * <p>
	 * If, for what ever reason, something goes wrong, it can be changed here without the need to change the SQL in the
	 * create method.
	 */
	private static final String kTYPE_OF_COL_SettingName = "TEXT";

	/**
	 * Used from {@link #CreateTableIfMissing(SQLiteDatabase)} to provide the column type definition for the 
	 * SQL instantiate the table in the database.
	 * <p>
	 * If, for what ever reason, something goes wrong, it can be changed here without the need to change the SQL in the
	 * create method.
	 */
	private static final String kTYPE_OF_COL_SettingValue = "TEXT";

	protected static final String[] kALL_COLS = { kNAME_OF_COL_SettingName, kNAME_OF_COL_SettingValue };

	// Table member variables...
	public String SettingName = null;
	public String SettingValue = null;

	/**
	 * Content provider URI for this table.
	 */
	public static final Uri kCONTENT_URI = kBASE_URI.buildUpon().appendPath(kNAME_OF_TABLE).build();

	public cPdaSystemInfo() {
		SettingName = null;
		SettingValue = null;
	}

	public cPdaSystemInfo(Cursor cursor) throws ParseException {
		this();
		LoadFromCursor(cursor);
	}

	/**
	 * Load a record from the cursor detecting that it exists.
	 */
	@Override
	public void LoadFromCursor(Cursor cursor) throws ParseException {
		// A column absent from the cursor's projection is treated like a NULL value, so a partial
		// projection loads without throwing and leaves that field null.
		if ((cursor.getColumnIndex(kNAME_OF_COL_SettingName) == -1) || cursor.isNull(cursor.getColumnIndexOrThrow(kNAME_OF_COL_SettingName))) {
			SettingName = null;
		} else {
			SettingName = cursor.getString(cursor.getColumnIndexOrThrow(kNAME_OF_COL_SettingName));
		}

		if ((cursor.getColumnIndex(kNAME_OF_COL_SettingValue) == -1) || cursor.isNull(cursor.getColumnIndexOrThrow(kNAME_OF_COL_SettingValue))) {
			SettingValue = null;
		} else {
			SettingValue = cursor.getString(cursor.getColumnIndexOrThrow(kNAME_OF_COL_SettingValue));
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
		// Update is tried before insert so an existing key is overwritten rather than duplicated.
		// A null SettingName becomes the text "null" in the argument and matches only a row keyed
		// by that literal. A table made by CreateTableIfMissing declares both columns NOT NULL, so
		// inserting with either field null fails, insert returns -1 and this method returns false.
		if (db.updateWithOnConflict(kNAME_OF_TABLE, cv, kNAME_OF_COL_SettingName + "=?", new String[] { String.valueOf(SettingName) }, SQLiteDatabase.CONFLICT_IGNORE) >= 1) {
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
		// Same update-then-insert order as the database version, but here insert signals failure
		// with a null Uri instead of -1.
		if (cr.update(kCONTENT_URI, cv, kNAME_OF_COL_SettingName + "=?", new String[] { String.valueOf(SettingName) }) >= 1) {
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
	 * Null fields are written as explicit NULLs rather than left out, so an update also replaces a
	 * stored value with NULL instead of keeping it.
	 */
	protected ContentValues ToContentValues() {
		ContentValues cv = new ContentValues();
		if ( SettingName == null ) {
			cv.putNull(kNAME_OF_COL_SettingName);
		} else {
			cv.put(kNAME_OF_COL_SettingName, SettingName);
		}
		if ( SettingValue == null ) {
			cv.putNull(kNAME_OF_COL_SettingValue);
		} else {
			cv.put(kNAME_OF_COL_SettingValue, SettingValue);
		}
		return cv;
	}

	@Override
	protected boolean DeleteFromDatabase(SQLiteDatabase db) {
		return db.delete(kNAME_OF_TABLE, kNAME_OF_COL_SettingName + "=?", new String[] { String.valueOf(SettingName) }) > 0;
	}

	public boolean DeleteFromDatabase(ContentResolver cr) {
		return cr.delete(kCONTENT_URI, kNAME_OF_COL_SettingName + "=?", new String[] { String.valueOf(SettingName) }) > 0;
	}

	/**
	 * Load from database using based on the primary key.
	 */
	@Override
	protected boolean LoadFromDatabase(SQLiteDatabase db) throws ParseException {
		Cursor c = db.query(kNAME_OF_TABLE, null, kNAME_OF_COL_SettingName + "=?", new String[] { String.valueOf(SettingName) }, null, null, null);
		return LoadFromDatabase(c);
	}

	public boolean LoadFromDatabase(ContentResolver cr) throws ParseException {
		Cursor c = cr.query(kCONTENT_URI, null, kNAME_OF_COL_SettingName + "=?", new String[] { String.valueOf(SettingName) }, null);
		return LoadFromDatabase(c);
	}

	/**
	 * The key is set before querying, so on a miss SettingName keeps the requested name while
	 * SettingValue keeps whatever it held before.
	 */
	public boolean LoadFromDatabase(String settingName, ContentResolver cr) throws ParseException {
		SettingName = settingName;
		Cursor c = cr.query(kCONTENT_URI, null, kNAME_OF_COL_SettingName + "=?", new String[] { String.valueOf(SettingName) }, kNAME_OF_COL_SettingName + " ASC");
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

	/**
	 * Returns the shared static array itself, so callers must not modify it.
	 */
	@Override
	public String[] getAllColumns() {
		return kALL_COLS;
	}

	public static cPdaSystemInfo LoadByPKID(String pksettingname, SQLiteDatabase db) throws ParseException {
		Cursor c = db.query(kNAME_OF_TABLE, null, kNAME_OF_COL_SettingName + "=?", new String[] { String.valueOf(pksettingname) }, null, null, kNAME_OF_COL_SettingName + " ASC");
		return mLoadByPKID(c);
	}

	public static cPdaSystemInfo LoadByPKID(String pksettingname, ContentResolver cr) throws ParseException {
		Cursor c = cr.query(kCONTENT_URI, null, kNAME_OF_COL_SettingName + "=?", new String[] { String.valueOf(pksettingname) }, kNAME_OF_COL_SettingName + " ASC");
		return mLoadByPKID(c);
	}

	/**
	 * Expects a non-null cursor. Returns null when the cursor has no rows, otherwise a new record
	 * built from the first row. The cursor is closed either way.
	 */
	private static cPdaSystemInfo mLoadByPKID(Cursor c) throws ParseException {
		cPdaSystemInfo record = null;
		try {
			c.moveToFirst();
			if (!c.isAfterLast()) {
				record = new cPdaSystemInfo();
				record.LoadFromCursor(c);
			}
		} finally {
			c.close();
		}
		return record;
	}

	public static ArrayList<aDatabaseTable> LoadAll(SQLiteDatabase db) throws ParseException {
		Cursor c = db.query(kNAME_OF_TABLE, null, null, null, null, null, kNAME_OF_COL_SettingName + " ASC");
		return LoadAll(c);
	}

	public static ArrayList<aDatabaseTable> LoadAll(ContentResolver cr) throws ParseException {
		Cursor c = cr.query(kCONTENT_URI, null, null, null, kNAME_OF_COL_SettingName + " ASC");
		return LoadAll(c);
	}

	/**
	 * Expects a non-null cursor and always closes it. An empty cursor yields an empty list, never
	 * null.
	 */
	public static ArrayList<aDatabaseTable> LoadAll(Cursor c) throws ParseException {
		ArrayList<aDatabaseTable> recordlist = null;
		try {
			recordlist = new ArrayList<aDatabaseTable>();
			c.moveToFirst();
			while (!c.isAfterLast()) {
				cPdaSystemInfo m = new cPdaSystemInfo();
				m.LoadFromCursor(c);
				recordlist.add(m);
				c.moveToNext();
			}
		} finally {
			c.close();
		}
		return recordlist;
	}

	/**
	 * Creates a new database table for cPdaSystemInfo
	 *
	 * SQLite3 table definition:
	 * <pre>
	 * 
	 * CREATE TABLE tbl_PD_PdaSystemInfo (
	 *     <i>_id</i> TEXT NOT NULL PRIMARY KEY ,
	 *     <i>PD_SettingValue</i> TEXT NOT NULL 
	 * );
	 *  </pre>
	 *  <p>
	 *  <b>Indexes not created</b>
	 *  <p>
	 * If an existing version exists, it's left intact.
	 */
	protected static void CreateTableIfMissing(SQLiteDatabase db) {
		// The table is created only when sqlite_master has no entry for it. An existing table is
		// never dropped or rebuilt, only checked column by column.
		Cursor c = null;
		try {
			// A) Verify that the table exists...
			c = db.rawQuery(kQUERY_TABLE_EXISTS, new String[] { kNAME_OF_TABLE });
			if ((c == null) || (c.getCount() == 0)) {
				// The table doesn't exist then just create a new up to date version...
				Log.d(TAG, "Table does not exist");

				db.execSQL(
						"CREATE TABLE " + kNAME_OF_TABLE
								+ " (" + kNAME_OF_COL_SettingName + " " + kTYPE_OF_COL_SettingName + " NOT NULL PRIMARY KEY "
								+ ", " + kNAME_OF_COL_SettingValue + " " + kTYPE_OF_COL_SettingValue + " NOT NULL "
								+ ")"
				);
			} else {
				// The table already exists so just make sure the fields match up...
				c.close();
				c = db.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);
				if ((c != null) && (c.getCount() > 0)) {
					// Make sure the columns match...
					mCreateColumnIfMissing(db, c, kNAME_OF_TABLE, kNAME_OF_COL_SettingName, kTYPE_OF_COL_SettingName);
					mCreateColumnIfMissing(db, c, kNAME_OF_TABLE, kNAME_OF_COL_SettingValue, kTYPE_OF_COL_SettingValue);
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
