/*
 * Maps rows of one SQLite table of image records to objects: each row is keyed by file name and
 * holds an image type number and a last-access time in milliseconds. Objects are made only inside
 * the class, filled either by the access-time helper or from a query cursor, and written back with
 * Save as an update-or-insert. Static helpers create and drop the table, refresh one file's access
 * time through the shared connection, and list or delete the rows of a given type whose access
 * time is older than a cut-off.
 */
package uk.co.ixnenex.sdk.image;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Date;

public class cImageDBTable {

    private static final String DEBUG_TAG = "cImageDBTable";

    private static final String NAME_OF_TABLE = "tbl_IM_Image";
    /**
     * The file name is stored in the _id column, which CreateTable makes the primary key, so each
     * file name has at most one row.
     */
    private static final String NAME_OF_COL_IMID = "_id";
    private static final String NAME_OF_COL_Type = "IM_Type";
    private static final String NAME_OF_COL_LastAccessed = "IM_LastAccessed";

    private static final String TYPE_OF_COL_IMID = "TEXT";
    private static final String TYPE_OF_COL_Type = "NUMERIC";
    private static final String TYPE_OF_COL_LastAccessed = "NUMERIC";

    public String FileName = "";
    public int ImageType = 0;
    /**
     * Defaults to the moment the object is created, in milliseconds since the epoch.
     */
    public long LastAccessed = new Date().getTime();

    // Private constructor
    private cImageDBTable() {
    }

    // Instance method
    public void Save(SQLiteDatabase inDatabaseConnection){
        // Compile values
        ContentValues pValues = new ContentValues();
        pValues.put(NAME_OF_COL_IMID, this.FileName);
        pValues.put(NAME_OF_COL_Type, this.ImageType);
        pValues.put(NAME_OF_COL_LastAccessed, this.LastAccessed);

        // Do the saving
        int intRecordsUpdated = inDatabaseConnection.update(NAME_OF_TABLE, pValues, NAME_OF_COL_IMID + "=?", new String[] {this.FileName});
        // The update matches on file name, and zero rows changed means no row exists yet, so the
        // same values are inserted. Example: the first Save of a name updates 0 rows and inserts;
        // a later Save of that name updates 1 row and stops here.
        if (intRecordsUpdated == 0){
            // Record does not exist so add it
            inDatabaseConnection.insert(NAME_OF_TABLE, null, pValues);
        }
    }

    private void mPopulateFromCursor(Cursor inCursor){
        // Columns are looked up by name, so the cursor must carry all three columns, as the null
        // projection in LoadAllExpiredImages does.
        this.FileName = inCursor.getString(inCursor.getColumnIndex(NAME_OF_COL_IMID));
        this.ImageType = inCursor.getInt(inCursor.getColumnIndex(NAME_OF_COL_Type));
        this.LastAccessed = inCursor.getLong(inCursor.getColumnIndex(NAME_OF_COL_LastAccessed));
    }

    // Shared methods
    public static void CreateTable(SQLiteDatabase inDatabaseConnection) throws Exception{
        Log.d(DEBUG_TAG, "Create table");
        try {
            inDatabaseConnection.execSQL("CREATE TABLE " + NAME_OF_TABLE + " " +
                    "(" +
                    "" + NAME_OF_COL_IMID + " " + TYPE_OF_COL_IMID + " PRIMARY KEY " +
                    ", " + NAME_OF_COL_Type + " " + TYPE_OF_COL_Type +
                    " , " + NAME_OF_COL_LastAccessed + " " + TYPE_OF_COL_LastAccessed +
                    ")");
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "CreateTable Exception=" + e.getLocalizedMessage());
            // The error is rethrown after logging, so in cImageDatabase.onCreate the transaction
            // is never marked successful and is rolled back.
            throw e;
        }
    }

    public static void DropTable(SQLiteDatabase inDatabaseConnection) throws Exception {
        Log.d(DEBUG_TAG, "Drop table");
        try {
            inDatabaseConnection.execSQL("DROP TABLE IF EXISTS " + NAME_OF_TABLE);
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "DropTable Exception=" + e.getLocalizedMessage());
            throw e;
        }
    }

    /**
     * Null is passed as the context, so this relies on the instance that an earlier SharedInstance
     * or SharedConnection call made with a real context.
     */
    public static void SetLastAccessedDateForFile(String inFileName, int inImageType){
        // Create a table object
        cImageDBTable pImageDBTable = new cImageDBTable();
        pImageDBTable.FileName = inFileName;
        pImageDBTable.ImageType = inImageType;
        pImageDBTable.LastAccessed = new Date().getTime();

        // Save the record
        pImageDBTable.Save(cImageDatabase.SharedConnection(null));
    }

    public static cImageDBTable[] LoadAllExpiredImages(SQLiteDatabase inDatabaseConnection, Long inExpiryDate, int inImageType){
        // The cut-off is strict: with inExpiryDate 1000, a row last accessed at 999 is returned
        // and one at 1000 is not. Rows come back in ascending file name order.
        Cursor pCursor = inDatabaseConnection.query(NAME_OF_TABLE, null, NAME_OF_COL_LastAccessed + "<? AND " + NAME_OF_COL_Type + "=?", new String[]{String.valueOf(inExpiryDate), String.valueOf(inImageType)}, null, null, NAME_OF_COL_IMID + " ASC");
        cImageDBTable[] pImages = new cImageDBTable[pCursor.getCount()];
        pCursor.moveToFirst();
        while ((pCursor.isAfterLast() == false)) {
            cImageDBTable pImage = new cImageDBTable();
            pImage.mPopulateFromCursor(pCursor);
            // The array is sized from the row count and filled by cursor position, so slot i holds
            // row i; no matching rows gives an empty array.
            pImages[pCursor.getPosition()] = pImage;
            pCursor.moveToNext();
        }
        pCursor.close();
        return pImages;
    }

    public static void DeleteAllExpiredImages(SQLiteDatabase inDatabaseConnection, Long inExpiryDate, int inImageType){
        // Uses the same condition as LoadAllExpiredImages, so with the same arguments it removes
        // the rows that call listed, provided the table did not change in between.
        inDatabaseConnection.delete(NAME_OF_TABLE, NAME_OF_COL_LastAccessed + "<? AND " + NAME_OF_COL_Type + "=?", new String[]{String.valueOf(inExpiryDate), String.valueOf(inImageType)});
    }

    public static int[] LoadAllImageTypes(SQLiteDatabase inDatabaseConnection){
        // DISTINCT gives one entry per image type in use, and the result column keeps its name, so
        // it is looked up by name below.
        Cursor pCursor = inDatabaseConnection.rawQuery("SELECT DISTINCT " + NAME_OF_COL_Type + " FROM " + NAME_OF_TABLE, new String[0]);
        int[] pImageTypes = new int[pCursor.getCount()];
        pCursor.moveToFirst();
        while ((pCursor.isAfterLast() == false)) {
            int mintImageType = pCursor.getInt(pCursor.getColumnIndex(NAME_OF_COL_Type));
            pImageTypes[pCursor.getPosition()] = mintImageType;
            pCursor.moveToNext();
        }
        pCursor.close();
        return pImageTypes;
    }
}
