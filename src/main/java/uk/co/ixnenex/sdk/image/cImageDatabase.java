/*
 * Keeps one process-wide SQLite helper for the image table and hands out a single writable
 * connection from it. SharedInstance builds the helper lazily under a class lock, SharedConnection
 * goes through it, and mGetConnection reopens the connection whenever it is missing or closed.
 * When the database file is first created, onCreate builds the table inside a transaction. Dispose
 * closes the connection and then the helper once, and marks the object as disposed.
 */
package uk.co.ixnenex.sdk.image;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class cImageDatabase extends SQLiteOpenHelper{

    /**
     * Volatile, so a thread that sees this field set also sees the fully built object, which the
     * double-checked lock in SharedInstance depends on.
     */
    private static volatile cImageDatabase moDatabase;
    private static final String NAME_OF_DATABASE = "dbEigoSDKImage";
    /**
     * onCreate runs only when no database of this name exists yet; onUpgrade does nothing, so
     * raising this number changes no tables.
     */
    private static final int VERSION_OF_DATABASE = 1;

    // Instance variables
    private SQLiteDatabase moDatabaseConnection;
    private boolean mblnIsDisposed;

    // Private initialisation
    private cImageDatabase(Context inContext){
        super(inContext, NAME_OF_DATABASE, null, VERSION_OF_DATABASE);
        Log.d(this.getClass().getSimpleName(), "Constructor");
        this.mblnIsDisposed = false;
    }

    // Public static methods
    public static cImageDatabase SharedInstance(Context inContext){
        // Define the shared persistence controller
        if (moDatabase == null) {
            // One lock for every caller, so only one instance is ever made.
            synchronized (cImageDatabase.class) {
                // Checked again inside the lock because another thread may have made the instance
                // between the first check and taking the lock. The context is used only for that
                // first creation; later calls ignore it.
                if (moDatabase == null) {
                    moDatabase = new cImageDatabase(inContext);
                }
            }
        }
        return moDatabase;
    }

    // Get the shared connection
    public static SQLiteDatabase SharedConnection(Context inContext){
        // Create an instance of the database
        SharedInstance(inContext);

        // Return the connection
        return moDatabase.mGetConnection();
    }

    // Public method for getting a database connection
    public SQLiteDatabase GetConnection(){
        return this.mGetConnection();
    }

    // Private method for getting a database connection
    private SQLiteDatabase mGetConnection(){
        // Create connection object
        if ((this.moDatabaseConnection == null) || (this.moDatabaseConnection.isOpen() == false)){
            // getWritableDatabase opens the file, creating it and running onCreate the first time;
            // the result is kept until it is found closed.
            this.moDatabaseConnection = this.getWritableDatabase();
        }
        return this.moDatabaseConnection;
    }

    // Class life-cycle methods
    public boolean IsDisposed() {
        return this.mblnIsDisposed;
    }

    public void Dispose(){
        Log.d(this.getClass().getSimpleName(), "Dispose");
        // The flag makes any second Dispose do nothing.
        if (this.mblnIsDisposed == false){
            // Dispose of connection
            if (this.moDatabaseConnection != null){
                try{
                    if (this.moDatabaseConnection.isOpen())
                        this.moDatabaseConnection.close();
                }catch (Exception e){
                    e.printStackTrace();
                }finally{
                    // Cleared even if close throws, so the next mGetConnection opens a fresh
                    // connection.
                    this.moDatabaseConnection = null;
                }
            }

            // Dispose of self
            try{
                moDatabase.close();
            }catch (Exception e){
                e.printStackTrace();
            }
            // The static field is not cleared, so SharedInstance keeps returning this same object
            // afterwards.
            this.mblnIsDisposed = true;
        }
    }

    // Call back methods
    @Override
    public void onCreate(SQLiteDatabase inDatabaseConnection) {
        Log.d(this.getClass().getSimpleName(), "onCreate create the database");
        inDatabaseConnection.beginTransaction();
        try{
            this.mCreateTables(inDatabaseConnection);
            // Marked successful only when table creation did not throw; otherwise endTransaction
            // rolls back and the exception is only logged.
            inDatabaseConnection.setTransactionSuccessful();
        }catch (Exception e){
            Log.e(this.getClass().getSimpleName(), "onCreate Exception="+e.getLocalizedMessage());
            e.printStackTrace();
        }finally{
            inDatabaseConnection.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase inDatabaseConnection, int inOldVersion, int inNewVersion) {
        // Ignore
    }

    // Database update methods
    private void mCreateTables(SQLiteDatabase inDatabaseConnection) throws Exception{
        cImageDBTable.CreateTable(inDatabaseConnection);
    }

    private void mDropTables(SQLiteDatabase inDatabaseConnection) throws Exception {
        cImageDBTable.DropTable(inDatabaseConnection);
    }
}
