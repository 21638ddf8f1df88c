package uk.co.ixnenex.innovise.portertrac.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.cMyApp;
import uk.co.ixnenex.innovise.portertrac.database.cDatabaseManager;

public class cContentProvider extends ContentProvider {

    private static final String kCONTENT_URI_PREFIX = "content://";

    public static Uri getUriFor(Context loContext, String lsString) {
        if (lsString != null && !lsString.isEmpty()) {
            return Uri.parse(kCONTENT_URI_PREFIX + loContext.getString(R.string.CONTENT_AUTHORITY_PORTERTRAC) + "/" + lsString);
        }
        else {
            return Uri.parse(kCONTENT_URI_PREFIX + loContext.getString(R.string.CONTENT_AUTHORITY_PORTERTRAC));
        }
    }

//****************************************************************************************************************

    private static final String TAG = "cContentProvider";

    @Override
    public boolean onCreate() {
        return true;
    }

    /* (non-Javadoc)
     * Every URI is reported with the same MIME type for multiple generic records.
     *
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.genric.data";
    }

    /* (non-Javadoc)
     *
     * Note: Typically, you would also implement the delete, insert, update methods along with the query and getType methods.
     *
     * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /* (non-Javadoc)
     * Passing the Query string directly to the database.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        try {
            // The last path segment of the URI names the table.
            String tableName = uri.toString();
            int index = tableName.lastIndexOf('/');
            if (index > 0) {
                tableName = tableName.substring(index + 1);
            }
            return cDatabaseManager.getInstance().query(tableName, projection, selection, selectionArgs, sortOrder, getContext());
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "query", this.getContext(), e);
        }
        return null;
    }

    /* (non-Javadoc)
    * Note: Typically, you would also implement the delete, insert, update methods along with the query and getType methods.
    *
    * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
    */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /* (non-Javadoc)
    * Note: Typically, you would also implement the delete, insert, query, and getType methods along with the update method.
    *
    * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
    */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            //Kill on low memory.
            ((cMyApp)getContext().getApplicationContext()).disposeMessageQueueSync();
            cDatabaseManager.getInstance().CloseDatabase();
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onLowMemory", getContext(),e);
        }
    }

    @Override
    public void shutdown() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.shutdown();
        }
        try {
            //Kill on shutdown.
            ((cMyApp)getContext().getApplicationContext()).disposeMessageQueueSync();
            cDatabaseManager.getInstance().CloseDatabase();
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "shutdown", getContext(),e);
        }
    }
}
