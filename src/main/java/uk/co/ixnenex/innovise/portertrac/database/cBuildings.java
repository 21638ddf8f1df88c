/*
 * Maps one row of the buildings table to a mutable object and moves it between that object and
 * storage, either directly through an SQLiteDatabase or through a ContentResolver at kCONTENT_URI.
 * Reads go through LoadFromCursor, which fills the public fields from the cursor's current row.
 * Writes go through ToContentValues. Every instance save, delete and load matches rows on the _id
 * column using the current BuildingID. Static loaders build new instances from a query, one per
 * row, and close the cursor they use. CreateTableIfMissing creates the table, or adds absent
 * columns, when the database helper creates or upgrades the database.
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

public class cBuildings extends aDatabaseTable {
    private static final String TAG = "cBuildings";
    public static final String kNAME_OF_TABLE = "tbl_BU_Buildings";
    /**
     * The table name is appended to the base URI as a path segment, so ContentResolver calls reach
     * this table by name.
     */
    public static final Uri kCONTENT_URI = kBASE_URI.buildUpon().appendPath(kNAME_OF_TABLE).build();

    public static final String kNAME_OF_COL_BuildingID = "_id";
    /**
     * Each kTYPE constant is the SQLite type passed when a missing column is added. The CREATE
     * TABLE statement spells out the same types separately, so the two must be changed together.
     */
    private static final String kTYPE_OF_COL_BuildingID = "INTEGER";
    public static final String kNAME_OF_COL_BuildingName = "BU_BuildingName";
    private static final String kTYPE_OF_COL_BuildingName = "TEXT";
    public static final String kNAME_OF_COL_Abbreviation = "BU_Abbreviation";
    private static final String kTYPE_OF_COL_Abbreviation = "TEXT";
    public static final String kNAME_OF_COL_Active = "BU_Active";
    private static final String kTYPE_OF_COL_Active = "INTEGER";


    /**
     * Returned by getAllColumns, in the same order as the column declarations above.
     */
    protected static final String[] kALL_COLS = {kNAME_OF_COL_BuildingID, kNAME_OF_COL_BuildingName, kNAME_OF_COL_Abbreviation, kNAME_OF_COL_Active};




    public int BuildingID;
    public String BuildingName;
    public String Abbreviation;
    public int Active;

    /**
     * Marks an unloaded object with -1 in both int fields, whereas LoadFromCursor stores 0 for an
     * absent or NULL value.
     */
    public cBuildings()
    {
        BuildingID = -1;
        BuildingName = null;
        Abbreviation = null;
        Active = -1;
    }

    /**
     * Reads the cursor's current row, so the caller must already have moved the cursor onto a row.
     */
    public cBuildings(Cursor iCursor)  throws ParseException {
        this();
        LoadFromCursor(iCursor);
    }




    /**
     * A column is read only if the cursor has it and its value is not NULL; otherwise ints fall
     * back to 0 and strings to null. Checking getColumnIndex first lets a cursor with a narrower
     * projection load without getColumnIndexOrThrow throwing. For example, a cursor holding only
     * _id = 5 and BU_BuildingName leaves Abbreviation null and Active 0.
     */
    public void LoadFromCursor(Cursor iCursor)  throws ParseException {
        if((iCursor.getColumnIndex(kNAME_OF_COL_BuildingID) != -1) && (iCursor.isNull(iCursor.getColumnIndexOrThrow(kNAME_OF_COL_BuildingID)) == false))
        {
            BuildingID = iCursor.getInt(iCursor.getColumnIndexOrThrow(kNAME_OF_COL_BuildingID));
        }
        else
        {
            BuildingID =0;
        }

        if((iCursor.getColumnIndex(kNAME_OF_COL_BuildingName) != -1) && (iCursor.isNull(iCursor.getColumnIndexOrThrow(kNAME_OF_COL_BuildingName)) == false))
        {
            BuildingName = iCursor.getString(iCursor.getColumnIndexOrThrow(kNAME_OF_COL_BuildingName));
        }
        else
        {
            BuildingName =null;
        }

        if((iCursor.getColumnIndex(kNAME_OF_COL_Abbreviation) != -1) && (iCursor.isNull(iCursor.getColumnIndexOrThrow(kNAME_OF_COL_Abbreviation)) == false))
        {
            Abbreviation = iCursor.getString(iCursor.getColumnIndexOrThrow(kNAME_OF_COL_Abbreviation));
        }
        else
        {
            Abbreviation =null;
        }

        if((iCursor.getColumnIndex(kNAME_OF_COL_Active) != -1) && (iCursor.isNull(iCursor.getColumnIndexOrThrow(kNAME_OF_COL_Active)) == false))
        {
            Active = iCursor.getInt(iCursor.getColumnIndexOrThrow(kNAME_OF_COL_Active));
        }
        else
        {
            Active =0;
        }

    }

    protected String getLogicalName()
    {
        return kNAME_OF_TABLE;
    }

    /**
     * Works as an upsert: it first updates the row whose _id equals BuildingID and inserts only if
     * no row changed. CONFLICT_IGNORE makes a constraint clash return 0 rows instead of throwing,
     * and that case also falls through to the insert. insert returns -1 on error, hence the >= 0
     * test. Example: BuildingID 7 with no row 7 gives updated = 0, then a row with _id 7 is
     * inserted.
     */
    protected boolean SaveToDatabase(SQLiteDatabase iDatabase) {
        int updated;
        ContentValues lContentVals;

        lContentVals = ToContentValues();

        // try and update the record using PK (if it exists)
        updated = iDatabase.updateWithOnConflict(kNAME_OF_TABLE, lContentVals, kNAME_OF_COL_BuildingID + "=?", new String[]{String.valueOf(BuildingID)}, SQLiteDatabase.CONFLICT_IGNORE);
        if(updated >= 1)
            return true;

        // if error or no update then attempt and insert
        return iDatabase.insert(kNAME_OF_TABLE, null, lContentVals) >= 0;
    }

    /**
     * Runs the same update-then-insert sequence through the content provider. A null Uri from
     * insert counts as failure.
     */
    public boolean SaveToDatabase(ContentResolver iContentResolver) {
        int updated;
        ContentValues lContentVals;

        lContentVals = ToContentValues();

        // try and update the record using PK (if it exists)
        updated = iContentResolver.update(kCONTENT_URI, lContentVals, kNAME_OF_COL_BuildingID + "=?", new String[]{String.valueOf(BuildingID)});
        if(updated >= 1)
            return true;

        // if error or no update then attempt and insert
        Uri lNewRecord =  iContentResolver.insert(kCONTENT_URI, lContentVals);

        return lNewRecord != null;
    }


    /**
     * _id is always written, so an inserted row keeps the object's BuildingID rather than a
     * generated key, and an update rewrites the key with its own value. Null strings are stored as
     * SQL NULL through putNull.
     */
    protected ContentValues ToContentValues()
    {
        ContentValues lContentValues = new ContentValues();

        lContentValues.put(kNAME_OF_COL_BuildingID, BuildingID );
        if(BuildingName == null)
            lContentValues.putNull(kNAME_OF_COL_BuildingName);
        else
            lContentValues.put(kNAME_OF_COL_BuildingName, BuildingName );
        if(Abbreviation == null)
            lContentValues.putNull(kNAME_OF_COL_Abbreviation);
        else
            lContentValues.put(kNAME_OF_COL_Abbreviation, Abbreviation );
        lContentValues.put(kNAME_OF_COL_Active, Active );

        return lContentValues;
    }




    /**
     * Deletes by the current BuildingID. Returns true when at least one row was removed and false
     * when no row matched.
     */
    protected boolean DeleteFromDatabase(SQLiteDatabase iDatabase) {
        int deleted;

        deleted = iDatabase.delete(kNAME_OF_TABLE, kNAME_OF_COL_BuildingID + "=?", new String[]{String.valueOf(BuildingID)});

        return deleted > 0;
    }

    public boolean DeleteFromDatabase(ContentResolver iContentResolver) {
        int deleted;

        deleted = iContentResolver.delete(kCONTENT_URI, kNAME_OF_COL_BuildingID + "=?", new String[]{String.valueOf(BuildingID)});

        return deleted > 0;
    }



    /**
     * Looks up the row for the BuildingID already set on this object. The cursor overload closes
     * the cursor and leaves the fields unchanged if no row matches.
     */
    protected boolean LoadFromDatabase(SQLiteDatabase iDatabase) throws ParseException {
        boolean read;
        Cursor lCursor;

        lCursor = iDatabase.query(kNAME_OF_TABLE, null, kNAME_OF_COL_BuildingID + "=?", new String[]{String.valueOf(BuildingID)}, null, null, null);
        read = LoadFromDatabase(lCursor);

        return read;
    }

    public boolean LoadFromDatabase(ContentResolver iContentResolver) throws ParseException {
        boolean read;
        Cursor lCursor;

        lCursor = iContentResolver.query(kCONTENT_URI, null, kNAME_OF_COL_BuildingID + "=?", new String[]{String.valueOf(BuildingID)}, null);
        read = LoadFromDatabase(lCursor);

        return read;
    }

    /**
     * BuildingID is set before the query, so it keeps iBuildingID even when no row is found and
     * the method returns false.
     */
    public boolean LoadFromDatabase(int iBuildingID, ContentResolver iContentResolver) throws ParseException {
        boolean read;
        Cursor lCursor;

        BuildingID = iBuildingID;
        lCursor = iContentResolver.query(kCONTENT_URI, null, kNAME_OF_COL_BuildingID + "=?",  new String[]{String.valueOf(BuildingID)}, kNAME_OF_COL_BuildingID + " ASC");
        read = LoadFromDatabase(lCursor);

        return read;
    }


    /**
     * Loads only the first row: the while loop breaks after one pass, so it acts as an if. A null
     * or empty cursor returns false without changing any field. The finally block closes the
     * cursor on every path, so callers must not use it afterwards.
     */
    protected boolean LoadFromDatabase(Cursor iCursor) throws ParseException {
        boolean read = false;

        try {
            if(iCursor != null && iCursor.getCount() != 0)
            {
                iCursor.moveToFirst();
                while(iCursor.isAfterLast() == false)
                {
                    read = true;
                    LoadFromCursor(iCursor);
                    break;
                }
            }
        } finally {
            if (iCursor != null)
                iCursor.close();
        }

        return read;
    }

    /**
     * Returns the shared static array itself.
     */
    public String[] getAllColumns()
    {
        return kALL_COLS;
    }


    /**
     * Returns a fresh instance for the given key, or null when no row matches; no existing object
     * is modified.
     */
    public static cBuildings LoadByPKID(int iBuildingID,  SQLiteDatabase iDatabase) throws ParseException
    {
        cBuildings lResults = null;
        Cursor lCursor;

        lCursor = iDatabase.query(kNAME_OF_TABLE, null, kNAME_OF_COL_BuildingID + "=?",  new String[]{String.valueOf(iBuildingID)}, null, null, kNAME_OF_COL_BuildingID + " ASC");
        lResults = mLoadByPKID(lCursor);

        return lResults;
    }

    public static cBuildings LoadByPKID(int iBuildingID,  ContentResolver iContentResolver) throws ParseException
    {
        cBuildings lResults = null;
        Cursor lCursor;

        lCursor = iContentResolver.query(kCONTENT_URI, null, kNAME_OF_COL_BuildingID + "=?",  new String[]{String.valueOf(iBuildingID)}, kNAME_OF_COL_BuildingID + " ASC");
        lResults = mLoadByPKID(lCursor);

        return lResults;
    }

    /**
     * A null cursor gives null; otherwise only the first row is read. The cursor is closed on
     * every path, including when LoadFromCursor throws.
     */
    private static cBuildings mLoadByPKID(Cursor iCursor) throws ParseException
    {
        cBuildings lResults = null;
        if (iCursor == null)
            return null;
        try
        {
            iCursor.moveToFirst();
            if(!(iCursor.isAfterLast()))
            {
                lResults = new cBuildings();
                lResults.LoadFromCursor(iCursor);
            }
            iCursor.close();
        } finally {
            if (iCursor != null)
                iCursor.close();
        }

        return lResults;
    }

    /**
     * Rows come back ordered by _id ascending. The list is typed with the base class, so callers
     * cast elements back to cBuildings.
     */
    public static ArrayList<aDatabaseTable> LoadAll(SQLiteDatabase iDatabase) throws ParseException {
        ArrayList<aDatabaseTable> lResults;
        Cursor lCursor;

        lCursor = iDatabase.query(kNAME_OF_TABLE, null, null, null, null, null, kNAME_OF_COL_BuildingID + " ASC");
        lResults = LoadAll(lCursor);

        return lResults;
    }

    public static ArrayList<aDatabaseTable>  LoadAll(ContentResolver iContentResolver) throws ParseException {
        ArrayList<aDatabaseTable> lResults;
        Cursor lCursor;

        lCursor = iContentResolver.query(kCONTENT_URI, null, null, null, kNAME_OF_COL_BuildingID + " ASC");
        lResults = LoadAll(lCursor);

        return lResults;
    }

    /**
     * Builds one cBuildings per row, walking from the first row with moveToNext until past the
     * last. A null cursor or an empty cursor both give an empty list rather than null.
     */
    public static ArrayList<aDatabaseTable> LoadAll(Cursor iCursor) throws ParseException
    {
        ArrayList<aDatabaseTable> lResults=null;
        cBuildings lNewRecord ;
        if (iCursor == null)
            return new ArrayList<aDatabaseTable>();
        try
        {
            lResults = new ArrayList<aDatabaseTable>();
            iCursor.moveToFirst();
            while(!(iCursor.isAfterLast()))
            {
                lNewRecord = new cBuildings();
                lNewRecord.LoadFromCursor(iCursor);
                lResults.add(lNewRecord);

                iCursor.moveToNext();
            }
            iCursor.close();
        } finally {
            if (iCursor != null)
                iCursor.close();
        }

        return lResults;
    }


    //****
    //****   Create tbl_BU_Buildings if not present
    //****

    protected static void CreateTableIfMissing(SQLiteDatabase iDatabase)
    {
        Cursor lTableInfo = null;
        try
        {
            lTableInfo = iDatabase.rawQuery(kQUERY_TABLE_EXISTS, new String[]{kNAME_OF_TABLE});
            try
            {
                if(lTableInfo == null || lTableInfo.getCount() == 0)
                {
                    Log.d(TAG, "Table does not exist");
                    // create the table
                    if (lTableInfo != null)
                        lTableInfo.close();
                    lTableInfo = null;

                    iDatabase.execSQL("CREATE TABLE " + kNAME_OF_TABLE + " ("
                                    + kNAME_OF_COL_BuildingID + " INTEGER NOT NULL PRIMARY KEY , "
                                    + kNAME_OF_COL_BuildingName + " TEXT  , "
                                    + kNAME_OF_COL_Abbreviation + " TEXT  , "
                                    + kNAME_OF_COL_Active + " INTEGER  "
                                    +")");
                }
                else
                {
                    // attempt to make sure that all columns exist
                    lTableInfo.close();
                    lTableInfo = null;

                    lTableInfo = iDatabase.rawQuery("PRAGMA table_info("+kNAME_OF_TABLE+")", null);
                    if(lTableInfo != null && lTableInfo.getCount() > 0)
                    {
                        mCreateColumnIfMissing(iDatabase, lTableInfo, kNAME_OF_TABLE, kNAME_OF_COL_BuildingID, kTYPE_OF_COL_BuildingID);
                        mCreateColumnIfMissing(iDatabase, lTableInfo, kNAME_OF_TABLE, kNAME_OF_COL_BuildingName, kTYPE_OF_COL_BuildingName);
                        mCreateColumnIfMissing(iDatabase, lTableInfo, kNAME_OF_TABLE, kNAME_OF_COL_Abbreviation, kTYPE_OF_COL_Abbreviation);
                        mCreateColumnIfMissing(iDatabase, lTableInfo, kNAME_OF_TABLE, kNAME_OF_COL_Active, kTYPE_OF_COL_Active);
                    }
                }
            } finally {
                if (lTableInfo != null)
                    lTableInfo.close();
                lTableInfo = null;
            }
        } finally {
            if (lTableInfo != null)
                lTableInfo.close();
        }
    }
}
