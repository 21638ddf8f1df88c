/*
 * Opens the app's SQLite database through SQLiteOpenHelper and makes sure each table class's
 * schema is in place. onCreate and onUpgrade make the same calls to each table's
 * CreateTableIfMissing in the same order. A fresh database and an upgraded one therefore reach
 * their tables through the same create-or-add-columns path.
 */
package uk.co.ixnenex.innovise.portertrac.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class cDatabaseHelper  extends SQLiteOpenHelper {
    public static final String kDATABASE_NAME = "portertrac.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database the next
     * time it is opened.
     */
    private static final int kDATABASE_VERSION = 2;

    public cDatabaseHelper(Context iContext)
    {
        super(iContext, kDATABASE_NAME, null, kDATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase iDatabase) {
        cBuildings.CreateTableIfMissing(iDatabase);
        cEmployeeRights.CreateTableIfMissing(iDatabase);
        cEmployees.CreateTableIfMissing(iDatabase);
        cLocations.CreateTableIfMissing(iDatabase);
        cMessageQueue.CreateTableIfMissing(iDatabase);
        cPdaSystemInfo.CreateTableIfMissing(iDatabase);
        cRooms.CreateTableIfMissing(iDatabase);
        cSystemSettings.CreateTableIfMissing(iDatabase);
        cTasks.CreateTableIfMissing(iDatabase);
        cTaskTypes.CreateTableIfMissing(iDatabase);
        cTransports.CreateTableIfMissing(iDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase iDatabase, int iOldVersion, int iNewVersion) {
        cBuildings.CreateTableIfMissing(iDatabase);
        cEmployeeRights.CreateTableIfMissing(iDatabase);
        cEmployees.CreateTableIfMissing(iDatabase);
        cLocations.CreateTableIfMissing(iDatabase);
        cMessageQueue.CreateTableIfMissing(iDatabase);
        cPdaSystemInfo.CreateTableIfMissing(iDatabase);
        cRooms.CreateTableIfMissing(iDatabase);
        cSystemSettings.CreateTableIfMissing(iDatabase);
        cTasks.CreateTableIfMissing(iDatabase);
        cTaskTypes.CreateTableIfMissing(iDatabase);
        cTransports.CreateTableIfMissing(iDatabase);
    }

}
