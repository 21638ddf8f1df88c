/*
 * Holds the app's process-wide state in one shared instance, with static helpers for toasts,
 * device identity, network naming, analytics error reporting and NFC tag reading. sharedInstance
 * creates the instance on first use, and its constructor loads every setting from one private
 * SharedPreferences file. SaveSettings writes the same keys back, so settings edited in memory
 * persist only after it is called. Login and logout replace the current user, the task list, the
 * current task index and the task-lock map together, and can also queue a server message and
 * register or remove the device account. For NFC, setupForegroundDispatch routes tag scans back to
 * the calling activity, whose intent and tag are then passed to ReadFromNFCTag.
 */
package uk.co.ixnenex.innovise.portertrac;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Parcelable;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import uk.co.ixnenex.innovise.portertrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.portertrac.database.cTasks;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cEmployeesItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cMessageQueueItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cTasksItem;
import uk.co.ixnenex.innovise.portertrac.process.cTaskDetailsItem;
import uk.co.ixnenex.innovise.portertrac.sync.cAccountAuthenticator;
import uk.co.ixnenex.innovise.portertrac.webclient.cServerTime;
import uk.co.ixnenex.sdk.cEigoLogger;

@SuppressWarnings("ConstantConditions")
public class cApplicationData
{
    /**
     * Name of the private preferences file that holds every setting below and also the per-user
     * break flags.
     */
    private static final String kPREFS_NAME = "InnoviseApplicationData";

    /**
     * Keys under which each setting field is stored; mLoadPreferences and SaveSettings must use
     * the same key for a field, or a saved value is never read back.
     */
    private static final String kPREFS_KEY_WEB_URL                          = "web-url";
    private static final String kPREFS_KEY_WEB_USERNAME                     = "web-username";
    private static final String kPREFS_KEY_WEB_PASSWORD                     = "web-password";
    private static final String kPREFS_KEY_WEB_DOMAIN                       = "web-domain";
    private static final String kPREFS_KEY_WEB_TIMEOUT                      = "web-timeout";
    private static final String kPREFS_KEY_PROXY_URL                        = "proxy-url";
    private static final String kPREFS_KEY_PROXY_USERNAME                   = "proxy-username";
    private static final String kPREFS_KEY_PROXY_PORT                       = "proxy-port";
    private static final String kPREFS_KEY_PROXY_PASSWORD                   = "proxy-password";
    private static final String kPREFS_KEY_PROXY_DOMAIN                     = "proxy-domain";
    private static final String kPREFS_KEY_DATABASE_SYNC_INTERVAL           = "database-sync-interval";
    private static final String kPREFS_KEY_OTHER_LOG_ERRORS                 = "other-log-errors";
    private static final String kPREFS_KEY_OTHER_ALLOW_BLANK_BARCODES       = "other-allow-blank-barcodes";
    private static final String kPREFS_KEY_OTHER_CONFIRM_STATUS_CHANGES     = "other-confirm-status-changes";
    private static final String kPREFS_KEY_OTHER_STATUS_CHANGE_TIMEOUT      = "other-status-change-timeout";
    private static final String kPREFS_KEY_OTHER_LOGIN_INITIALS             = "other-login-initials";
    private static final String kPREFS_KEY_OTHER_VERIFY_DELIVERY            = "other-verify-delivery";

    private static final String kPREFS_KEY_OTHER_LOG_PATH                   = "other-log-path";
    private static final String kPREFS_KEY_OTHER_ALLOW_EDITING_BARCODES     = "other-allow-editing-barcodes";
    private static final String kPREFS_KEY_OTHER_USE_ACCESS_POINT_BSSID     = "other-use-access-point-bssid";

    /**
     * Defaults returned by mLoadPreferences when a key is absent, as on first run; the null string
     * defaults leave those settings unset, so code reading the matching fields must handle null.
     */
    private static final String kDEFAULT_WEB_URL                    = null;
    private static final String kDEFAULT_WEB_USERNAME               = null;
    private static final String kDEFAULT_WEB_PASSWORD               = null;
    private static final String kDEFAULT_WEB_DOMAIN                 = null;
    private static final int    kDEFAULT_WEB_TIMEOUT                = 6000;
    private static final String kDEFAULT_PROXY_URL                  = null;
    private static final String kDEFAULT_PROXY_USERNAME             = null;
    private static final int    kDEFAULT_PROXY_PORT                 = 0;
    private static final String kDEFAULT_PROXY_PASSWORD             = null;
    private static final String kDEFAULT_PROXY_DOMAIN               = null;
    private static final int    kDEFAULT_DATABASE_SYNC_INTERVAL     = 20;
    private static final boolean kDEFAULT_OTHER_LOG_ERRORS            = false;
    private static final boolean kDEFAULT_OTHER_ALLOW_BLANK_BARCODES  = false;
    private static final boolean kDEFAULT_OTHER_CONFIRM_STATUS_CHANGES = false;
    private static final int    kDEFAULT_OTHER_STATUS_CHANGE_TIMEOUT  = 5;
    private static final boolean kDEFAULT_OTHER_LOGIN_INITIALS        = false;
    private static final boolean kDEFAULT_OTHER_VERIFY_DELIVERY       = false;

    private static final String kDEFAULT_OTHER_LOG_PATH               = null;
    private static final boolean kDEFAULT_OTHER_ALLOW_EDITING_BARCODES = false;
    private static final boolean kDEFAULT_OTHER_USE_ACCESS_POINT_BSSID = false;

    /*
        Development Web URL
     */
    private static final String kDEFAULT_WEB_URL_DEV = "http://services-test.example/PDAServices_Test/PDAServices.asmx";

    public static final String kADMIN_PASSWORD = "ADMIN_PASSWORD_PLACEHOLDER";
    public static final String kADMIN_USERNAME = "Admin";

    // region fields
    private static cApplicationData     moApplicationData;

    /**
     * Cached device id filled by getDeviceId; a null or empty value makes the next call read it
     * again.
     */
    private static String       mstrDeviceId;

    /**
     * Setting fields mirrored from preferences; changes made here stay in memory until
     * SaveSettings is called.
     */
    public String ProxyUrl;
    public String ProxyUsername;
    public int    ProxyPort;
    public String ProxyPassword;
    public String ProxyDomain;

    public String WebUrl;
    public String WebUsername;
    public String WebPassword;
    public String WebDomain;
    public int    WebTimeout;

    public int DatabaseSyncInterval;
    public int OtherStatusChangeTimeout;

    public boolean OtherUseAccessPointBSSID;
    public boolean OtherLogErrors;
    public boolean OtherAllowBlankBarcodes;
    public boolean OtherConfirmStatusChanges;
    public boolean OtherLoginInitials;
    public boolean OtherVerifyDelivery;

    public boolean OtherAllowEditingBarcodes;
    public String OtherLogPath;

    /**
     * False until setUserLoggedIn runs; isUserLoggedIn can also set it by restoring the registered
     * account.
     */
    private boolean mblnIsUserLoggedIn;
    public cEmployeesItem User;
    /**
     * Maps a task id to the millisecond time it was locked; null means no task is locked. It is
     * created on the first lock and dropped as a whole by UnlockAllTasks.
     */
    private HashMap<Integer, Long> moLockedTasksItem;
    /**
     * Index into Tasks of the current task; logout sets it to -1. GetCurrentTaskItem does not
     * range-check it, so it must lie in 0 to size-1 whenever Tasks is non-empty.
     */
    public int CurrentTaskItem;
    public ArrayList<cTasksItem> Tasks;


    /**
     * Break flags for the logged-in user, persisted per building and employee by SaveBreakSettings
     * and read back by LoadBreakSettings.
     */
    public boolean IsOnTeaBreak;
    public boolean IsOnLunchBreak;

    // endregion

    // region constructor
    private cApplicationData(Context oContext)
    {
        // Preferences cannot be opened without a context, so construction fails at once instead of
        // later inside mLoadPreferences.
        if (oContext == null)
        {
            throw new IllegalArgumentException("cApplicationDatactor: Argument oContext missing");
        }

        mLoadPreferences(oContext);
    }

    /**
     * Only the first call's context is used to build the instance; later calls return the existing
     * instance whatever context they pass, though they still reject null.
     */
    public static cApplicationData sharedInstance(Context oContext)
    {
        if (oContext == null)
        {
            throw new IllegalArgumentException("cApplicationData.sharedApplicationData(): Argument oContext missing");
        }

        if (moApplicationData == null)
        {
            moApplicationData = new cApplicationData(oContext);
        }

        return moApplicationData;
    }
    // endregion

    // region public functions
    public void SaveSettings(Context oContext)
    {
        // Every setting field is written through one editor, and commit writes synchronously, so
        // the values are stored by the time SaveSettings returns.
        SharedPreferences.Editor oEditor = oContext.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE).edit();
        oEditor.putString(kPREFS_KEY_WEB_URL, this.WebUrl);
        oEditor.putString(kPREFS_KEY_WEB_USERNAME, this.WebUsername);
        oEditor.putString(kPREFS_KEY_WEB_PASSWORD, this.WebPassword);
        oEditor.putString(kPREFS_KEY_WEB_DOMAIN, this.WebDomain);
        oEditor.putInt(kPREFS_KEY_WEB_TIMEOUT, this.WebTimeout);
        oEditor.putString(kPREFS_KEY_PROXY_URL, this.ProxyUrl);
        oEditor.putString(kPREFS_KEY_PROXY_USERNAME, this.ProxyUsername);
        oEditor.putInt(kPREFS_KEY_PROXY_PORT, this.ProxyPort);
        oEditor.putString(kPREFS_KEY_PROXY_PASSWORD, this.ProxyPassword);
        oEditor.putString(kPREFS_KEY_PROXY_DOMAIN, this.ProxyDomain);
        oEditor.putInt(kPREFS_KEY_DATABASE_SYNC_INTERVAL, this.DatabaseSyncInterval);
        oEditor.putBoolean(kPREFS_KEY_OTHER_LOG_ERRORS, this.OtherLogErrors);
        oEditor.putString(kPREFS_KEY_OTHER_LOG_PATH, this.OtherLogPath);
        oEditor.putBoolean(kPREFS_KEY_OTHER_LOGIN_INITIALS, this.OtherLoginInitials);
        oEditor.putBoolean(kPREFS_KEY_OTHER_VERIFY_DELIVERY, this.OtherVerifyDelivery);
        oEditor.putBoolean(kPREFS_KEY_OTHER_ALLOW_EDITING_BARCODES, this.OtherAllowEditingBarcodes);
        oEditor.putBoolean(kPREFS_KEY_OTHER_ALLOW_BLANK_BARCODES, this.OtherAllowBlankBarcodes);
        oEditor.putBoolean(kPREFS_KEY_OTHER_CONFIRM_STATUS_CHANGES, this.OtherConfirmStatusChanges);
        oEditor.putInt(kPREFS_KEY_OTHER_STATUS_CHANGE_TIMEOUT, this.OtherStatusChangeTimeout);
        oEditor.putBoolean(kPREFS_KEY_OTHER_USE_ACCESS_POINT_BSSID, this.OtherUseAccessPointBSSID);
        oEditor.commit();


    }

    public void SaveBreakSettings(Context oContext)
    {
        // Without a user there is no building or employee to build the keys from, so nothing is
        // saved.
        if (User != null) {
            SharedPreferences.Editor oEditor = oContext.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE).edit();
            // The key is formatted from a string resource using the building and employee ids, so
            // each employee in each building keeps separate flags; employee 42 and employee 43 in
            // building 3 get different keys.
            oEditor.putBoolean(oContext.getString(R.string.key_break_tea, User.BuildingID, User.EmployeeID), IsOnTeaBreak);
            oEditor.putBoolean(oContext.getString(R.string.key_break_lunch, User.BuildingID, User.EmployeeID), IsOnLunchBreak);
            oEditor.commit();
        }
    }

    public void LoadBreakSettings(Context oContext)
    {
        // With no user the flags keep their current values; a user with nothing saved yet gets
        // false for both, meaning not on a break.
        if (User != null) {
            SharedPreferences oPrefs = oContext.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE);

            IsOnTeaBreak = oPrefs.getBoolean(oContext.getString(R.string.key_break_tea, User.BuildingID, User.EmployeeID), false);
            IsOnLunchBreak = oPrefs.getBoolean(oContext.getString(R.string.key_break_lunch, User.BuildingID, User.EmployeeID), false);
        }
    }

    public void LockCurrentTask()
    {
        // Requires a current task: when Tasks is null or empty this item is null and reading its
        // TaskID throws. Locking a task again overwrites its stored time with the new one.
        cTasksItem item = GetCurrentTaskItem();

        // The map is created lazily because UnlockAllTasks discards it by setting it to null.
        if (moLockedTasksItem == null) {
            moLockedTasksItem = new HashMap<Integer, Long>();
        }

        moLockedTasksItem.put(item.TaskID, Calendar.getInstance().getTimeInMillis());
    }

    /**
     * Only presence of the id matters; the stored lock time is not checked.
     */
    public boolean IsTaskLocked(cTasksItem item) {
        return moLockedTasksItem != null && moLockedTasksItem.containsKey(item.TaskID);
    }

    public void UnlockTask(cTasksItem item)
    {
        // Removing is skipped when there is no map, so unlocking before any lock does nothing.
        if (moLockedTasksItem != null && moLockedTasksItem.containsKey(item.TaskID))
        {
            moLockedTasksItem.remove(item.TaskID);
        }
    }

    public void UnlockAllTasks()
    {
        // Nulling the map clears every lock at once; the next LockCurrentTask builds a fresh map.
        moLockedTasksItem = null;
    }

    public cTasksItem GetCurrentTaskItem()
    {
        // Returns null for a missing or empty list instead of indexing it; otherwise
        // CurrentTaskItem must be a valid index.
        if (Tasks != null && Tasks.size() > 0) {
            return Tasks.get(CurrentTaskItem);
        }

        return null;
    }

    /**
     * True as soon as any task is ACKNOWLEDGE, ASSIGNED or STARTED; every other status counts as
     * closed, and a null or empty list gives false.
     */
    public boolean HasOpenTasks() {
        if (Tasks != null && Tasks.size() > 0) {
            for (cTasksItem task : Tasks) {
                cTasksItem.eTaskStatusEnumerator eStatus = task.getTaskStatus();
                if (eStatus == cTasksItem.eTaskStatusEnumerator.ACKNOWLEDGE
                        || eStatus == cTasksItem.eTaskStatusEnumerator.ASSIGNED
                        || eStatus == cTasksItem.eTaskStatusEnumerator.STARTED) {
                    return true;
                }
            }
        }

        return  false;
    }

    /**
     * True if any task carries its Notification flag; a null or empty list gives false.
     */
    public boolean HasNotifications() {
        if (Tasks != null && Tasks.size() > 0) {
            for (cTasksItem item : Tasks) {
                if (item.Notification) return true;
            }
        }

        return false;
    }

    /**
     * Picks the current task when there is one; otherwise the null overload produces the
     * placeholder rows.
     */
    public ArrayList<cTaskDetailsItem> GetTaskDetailsArray(Context context) throws Exception
    {
        if (Tasks != null && Tasks.size() > 0) {
            return GetTaskDetailsArray(context, Tasks.get(CurrentTaskItem));
        }

        return GetTaskDetailsArray(context, null);
    }

    /**
     * With writeToDatabase set, the tasks table is cleared, an OUT_LOGIN message carrying the
     * employee id and server time is queued, and the account is registered before the in-memory
     * user is set. If any of those steps throws, User and the login flag stay unchanged because
     * they are assigned last.
     */
    public void setUserLoggedIn(cEmployeesItem user, Context context, boolean writeToDatabase)
            throws Exception
    {
        // Queue a login message in the message queue so that it is synced with the server

        if (writeToDatabase) {
            // Deletes every row of the tasks table so tasks from a previous session are not shown
            // to the new user.
            cDatabaseManager.getInstance().execSQL(cDatabaseManager.kURI_DELETE_ALL_FROM_TABLE, new String[]{cTasks.kNAME_OF_TABLE}, context);

            cMessageQueueItem oItem = new cMessageQueueItem(context);
            oItem.IntValue = user.EmployeeID;
            oItem.setMessageType(cMessageQueueItem.eMessageTypeEnumerator.OUT_LOGIN);
            oItem.MessageDateTime = cServerTime.Now(context);
            oItem.Save(context);

            cAccountAuthenticator.Register(context, user);
        }

        User = user;
        mblnIsUserLoggedIn = true;
    }

    /**
     * With writeToDatabase set, User must be non-null because its EmployeeID is read. The
     * in-memory reset at the end runs whether or not the database step runs, but not if that step
     * throws.
     */
    public void setUserLoggedOut(Context context, boolean writeToDatabase)
            throws Exception
    {
        // Queue a logout message in the message queue and push it to the server
        if (writeToDatabase) {
            // After the logout message is saved, the queue sync is forced so the message goes out
            // at once; the cast to cMyApp there needs context to be the application object itself,
            // not an activity.
            cMessageQueueItem oItem = new cMessageQueueItem(context);
            oItem.IntValue = User.EmployeeID;
            oItem.setMessageType(cMessageQueueItem.eMessageTypeEnumerator.OUT_LOGOUT);
            oItem.MessageDateTime = cServerTime.Now(context);
            oItem.Save(context);

            ((cMyApp) context).getMessageQueueSync().force();

            cAccountAuthenticator.Unregister(context);
        }

        // Tasks and CurrentTaskItem are reset together, so GetCurrentTaskItem returns null instead
        // of indexing -1.
        mblnIsUserLoggedIn = false;
        User = null;
        Tasks = null;
        CurrentTaskItem = -1;
        UnlockAllTasks();
    }

    public boolean isUserLoggedIn(Context context)
            throws Exception
    {
        // After a process restart the flag is false, so the login is restored from the account
        // registered with cAccountAuthenticator; passing false avoids queuing a second login
        // message and keeps the tasks table.
        if (!mblnIsUserLoggedIn)
        {
            cEmployeesItem user = cAccountAuthenticator.GetRegisteredUser(context);
            if (user != null)
            {
                setUserLoggedIn(user, context, false);
            }
        }

        return mblnIsUserLoggedIn;
    }

    /**
     * Builds label and value rows in a fixed order: start, end, task, transport, patient, porter,
     * assistant and comments. For a real task a row is added only when its value is present, so
     * the row count varies; the task type also needs a logged-in user for the building id.
     */
    public ArrayList<cTaskDetailsItem> GetTaskDetailsArray(Context context, cTasksItem oTaskItem) throws Exception {

        ArrayList<cTaskDetailsItem> oTaskDetailsItems = new ArrayList<cTaskDetailsItem>();

        if (oTaskItem != null)
        {
            // Each lookup is called once for the check and again for the value, so any work it
            // does is done twice.
            if (! TextUtils.isEmpty(oTaskItem.getFromDisplayName(context))) {
                oTaskDetailsItems.add(new cTaskDetailsItem(context.getString(R.string.task_start), oTaskItem.getFromDisplayName(context)));
            }

            if (! TextUtils.isEmpty(oTaskItem.getToDisplayName(context))) {
                oTaskDetailsItems.add(new cTaskDetailsItem(context.getString(R.string.task_end), oTaskItem.getToDisplayName(context)));
            }

            // The task type depends on the user's building, so with no user the task row is left
            // out.
            if (User != null && oTaskItem.getTaskType(context, User.BuildingID) != null) {
                oTaskDetailsItems.add(new cTaskDetailsItem(context.getString(R.string.task_task), oTaskItem.getTaskType(context, User.BuildingID).getDisplayName()));
            }

            if (oTaskItem.getTransport(context) != null) {
                oTaskDetailsItems.add(new cTaskDetailsItem(context.getString(R.string.task_transport), oTaskItem.getTransport(context).getDisplayName()));
            }

            if (! TextUtils.isEmpty(oTaskItem.PatientName)) {
                oTaskDetailsItems.add(new cTaskDetailsItem(context.getString(R.string.task_patient), oTaskItem.PatientName));
            }

            if (oTaskItem.getPorter(context) != null) {
                oTaskDetailsItems.add(new cTaskDetailsItem(context.getString(R.string.task_porter), oTaskItem.getPorter(context).getDisplayName()));
            }

            if (oTaskItem.getAssistant(context) != null) {
                oTaskDetailsItems.add(new cTaskDetailsItem(context.getString(R.string.task_assistant), oTaskItem.getAssistant(context).getDisplayName()));
            }

            if (! TextUtils.isEmpty(oTaskItem.Comments)) {
                oTaskDetailsItems.add(new cTaskDetailsItem(context.getString(R.string.task_comments), oTaskItem.Comments));
            }

        }
        else
        {
            // With no task, all eight rows are shown with the literal text null as their value.
            oTaskDetailsItems.add(new cTaskDetailsItem(context.getString(R.string.task_start), "null"));
            oTaskDetailsItems.add(new cTaskDetailsItem(context.getString(R.string.task_end), "null"));
            oTaskDetailsItems.add(new cTaskDetailsItem(context.getString(R.string.task_task), "null"));
            oTaskDetailsItems.add(new cTaskDetailsItem(context.getString(R.string.task_transport), "null"));
            oTaskDetailsItems.add(new cTaskDetailsItem(context.getString(R.string.task_patient), "null"));
            oTaskDetailsItems.add(new cTaskDetailsItem(context.getString(R.string.task_porter), "null"));
            oTaskDetailsItems.add(new cTaskDetailsItem(context.getString(R.string.task_assistant), "null"));
            oTaskDetailsItems.add(new cTaskDetailsItem(context.getString(R.string.task_comments), "null"));
        }

        return oTaskDetailsItems;
    }

    // endregion

    // region preferences
    public void mLoadPreferences(Context oContext)
    {
        // Called by the constructor; calling it again reloads from disk and overwrites any
        // in-memory changes not yet saved with SaveSettings.
        SharedPreferences oPrefs = oContext.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE);
        this.WebUrl             = oPrefs.getString(kPREFS_KEY_WEB_URL, kDEFAULT_WEB_URL);
        this.WebUsername        = oPrefs.getString(kPREFS_KEY_WEB_USERNAME, kDEFAULT_WEB_USERNAME);
        this.WebPassword        = oPrefs.getString(kPREFS_KEY_WEB_PASSWORD, kDEFAULT_WEB_PASSWORD);
        this.WebDomain          = oPrefs.getString(kPREFS_KEY_WEB_DOMAIN, kDEFAULT_WEB_DOMAIN);
        this.WebTimeout         = oPrefs.getInt(kPREFS_KEY_WEB_TIMEOUT, kDEFAULT_WEB_TIMEOUT);
        this.ProxyUrl           = oPrefs.getString(kPREFS_KEY_PROXY_URL, kDEFAULT_PROXY_URL);
        this.ProxyUsername      = oPrefs.getString(kPREFS_KEY_PROXY_USERNAME, kDEFAULT_PROXY_USERNAME);
        this.ProxyPort          = oPrefs.getInt(kPREFS_KEY_PROXY_PORT, kDEFAULT_PROXY_PORT);
        this.ProxyPassword      = oPrefs.getString(kPREFS_KEY_PROXY_PASSWORD, kDEFAULT_PROXY_PASSWORD);
        this.ProxyDomain        = oPrefs.getString(kPREFS_KEY_PROXY_DOMAIN, kDEFAULT_PROXY_DOMAIN);
        this.DatabaseSyncInterval = oPrefs.getInt(kPREFS_KEY_DATABASE_SYNC_INTERVAL, kDEFAULT_DATABASE_SYNC_INTERVAL);
        this.OtherLogErrors   = oPrefs.getBoolean(kPREFS_KEY_OTHER_LOG_ERRORS, kDEFAULT_OTHER_LOG_ERRORS);
        this.OtherLogPath   = oPrefs.getString(kPREFS_KEY_OTHER_LOG_PATH, kDEFAULT_OTHER_LOG_PATH);
        this.OtherLoginInitials = oPrefs.getBoolean(kPREFS_KEY_OTHER_LOGIN_INITIALS, kDEFAULT_OTHER_LOGIN_INITIALS);
        this.OtherVerifyDelivery = oPrefs.getBoolean(kPREFS_KEY_OTHER_VERIFY_DELIVERY, kDEFAULT_OTHER_VERIFY_DELIVERY);
        this.OtherAllowEditingBarcodes   = oPrefs.getBoolean(kPREFS_KEY_OTHER_ALLOW_EDITING_BARCODES, kDEFAULT_OTHER_ALLOW_EDITING_BARCODES);
        this.OtherAllowBlankBarcodes   = oPrefs.getBoolean(kPREFS_KEY_OTHER_ALLOW_BLANK_BARCODES, kDEFAULT_OTHER_ALLOW_BLANK_BARCODES);
        this.OtherConfirmStatusChanges = oPrefs.getBoolean(kPREFS_KEY_OTHER_CONFIRM_STATUS_CHANGES, kDEFAULT_OTHER_CONFIRM_STATUS_CHANGES);
        this.OtherStatusChangeTimeout = oPrefs.getInt(kPREFS_KEY_OTHER_STATUS_CHANGE_TIMEOUT, kDEFAULT_OTHER_STATUS_CHANGE_TIMEOUT);
        this.OtherUseAccessPointBSSID = oPrefs.getBoolean(kPREFS_KEY_OTHER_USE_ACCESS_POINT_BSSID, kDEFAULT_OTHER_USE_ACCESS_POINT_BSSID);
    }
    // endregion

    // region public static functions

    public static void ShowToast(Context context, int messageId, String messageBody)
    {
        // The body is passed as the format argument to the string resource, so a resource like
        // "Scanned %1$s" with "123" shows "Scanned 123".
        ShowToast(context, context.getString(messageId, messageBody));
    }

    public static void ShowToast(Context context, int messageId)
    {
        ShowToast(context, context.getString(messageId));
    }

    public static void ShowToast(Context context, String message)
    {
        // Uses the application context, centers the toast and shows it for the long duration.
        Toast toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Reads ANDROID_ID only while the cache is empty, then returns the cached value for the rest
     * of the process.
     */
    public static String getDeviceId(Context context) {
        if ((mstrDeviceId == null || mstrDeviceId.length() == 0)) {
            mstrDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // These device ids are all mapped to one shared id
            if (mstrDeviceId.equals("00052f2acad6d8a2")
                    || mstrDeviceId.equals("a8229c3bb34308f6")
                    || mstrDeviceId.equals("0e779b5b4c0e85eb")
                    || mstrDeviceId.equals("b22aae7bb5f74e0")) {
                mstrDeviceId = "c8b85403199def5b";
            }
        }

        return mstrDeviceId;
    }

    /**
     * Compares the cached device id against a fixed list, ignoring case; getDeviceId is called
     * once for each comparison, but it returns the cached value after the first call.
     */
    public static boolean getIsDebugDevice(Context context)
    {
        return getDeviceId(context).equalsIgnoreCase("724094a97a1b5831")
                || getDeviceId(context).equalsIgnoreCase("c51d28554234c125")
                || getDeviceId(context).equalsIgnoreCase("ef99aa731bf523bd")
                || getDeviceId(context).equalsIgnoreCase("488e378b3dd108f1")
                || getDeviceId(context).equalsIgnoreCase("9431382f37fc0244");
    }

    /**
     * Returns a label for the current network. On Wi-Fi it is the access point BSSID or the SSID,
     * depending on the setting; on mobile data it is the operator name; with neither it is the
     * fixed text mobile-data.
     */
    public static String getAPN(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        String wifiSsid;
        if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // The setting is read from the shared instance, so it is created here if needed; this
            // matches sharedInstance but skips its null-context check.
            if (moApplicationData == null) {
                moApplicationData = new cApplicationData(context);
            }

            if (moApplicationData.OtherUseAccessPointBSSID) {
                wifiSsid = wifiManager.getConnectionInfo().getBSSID();
            } else {
                wifiSsid = wifiManager.getConnectionInfo().getSSID();
            }

            // The platform reports this bracketed text when the SSID cannot be read; it is
            // replaced with a plain form.
            if (wifiSsid.equals("<unknown ssid>")) {
                wifiSsid = "unknown ssid";
            }
        } else if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected()) {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            wifiSsid = telephonyManager.getNetworkOperatorName();
        } else {
            wifiSsid = "mobile-data";
        }

        // SSIDs are reported in double quotes, so a network named Ward5 comes back as "Ward5" and
        // is returned here as Ward5.
        return wifiSsid.replace("\"", "");
    }

    private static final String TAG = cApplicationData.class.getSimpleName();

    /**
     * Set after the first LogDetails_Async call, so the detail logger runs at most once per
     * process.
     */
    private static boolean mblnHasLogged = false;

    public static void LogDetails_Async(Activity oActivity) {
        if (!mblnHasLogged) {
            cEigoLogger.LogDetails_Async(oActivity);
        }

        mblnHasLogged = true;
    }

    /**
     * Reports the exception with no method or message prefix, so the description holds only the
     * parser text and the exception message.
     */
    public static void LogExceptionInGoogleAnalytics(Context oContext, Exception ex) {
        LogExceptionInGoogleAnalytics(null, null, oContext, ex);
    }

    /**
     * Logs to logcat only when a method tag is given and loggable at ERROR, then sends a non-fatal
     * exception hit. For method Sync, message timeout and an exception whose message is reset, the
     * description is "Sync:timeout:" followed by the parser text and then " Message=reset".
     */
    public static void LogExceptionInGoogleAnalytics(String method, String message, Context oContext, Exception ex) {
        try {
            if (method != null && Log.isLoggable(method, Log.ERROR)) {
                if (ex != null) {
                    Log.e(method, message, ex);
                } else {
                    Log.e(method, message);
                }
            }

            // Get tracker
            Tracker t = ((cMyApp) oContext.getApplicationContext()).getTracker(cMyApp.TrackerName.APP_TRACKER);

            // The thread name is passed to the parser so it can be part of the description.
            String threadName = Thread.currentThread().getName();

            String description;
            StringBuilder stringBuilder = new StringBuilder();

            if (method != null) {
                stringBuilder.append(method + ":");
            }

            if (message != null) {
                stringBuilder.append(message + ":");
            }

            if (ex != null) {
                // The parser is built with a null package list before it produces the exception
                // description.
                StandardExceptionParser sep = new StandardExceptionParser(oContext, null);
                stringBuilder.append(sep.getDescription(threadName, ex));
                if (!TextUtils.isEmpty(ex.getMessage())) {
                    stringBuilder.append(" Message=");
                    stringBuilder.append(ex.getMessage());
                }
            }

            description = stringBuilder.toString();

            t.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(description)
                    .setFatal(false)
                    .build());
        } catch (Exception e) {
            // Any failure while reporting is caught and printed together with the original
            // exception, so this method does not throw to its caller.
            e.printStackTrace(); // Print exception
            if (ex != null) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Overloads taking an Activity use the activity itself as the context and center the toast
     * vertically; a call with an Activity argument resolves to these, not the Context versions.
     */
    public static void ShowToast(Activity activity, int messageId, String messageBody)
    {
        ShowToast(activity, activity.getString(messageId, messageBody));
    }

    public static void ShowToast(Activity activity, int messageId)
    {
        ShowToast(activity, activity.getString(messageId));
    }

    public static void ShowToast(Activity activity, String message)
    {
        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    /**
     * Android requires this to be called while the activity is in the foreground. The pending
     * intent relaunches the same activity class with SINGLE_TOP, so a scanned tag is delivered to
     * the running instance instead of starting a new one.
     */
    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {

        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 and no flags are used for the pending intent that carries scanned tags
        // back to this activity.
        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

        adapter.enableForegroundDispatch(activity, pendingIntent, null, new String[][]{});
    }

    /**
     * Reads only the first record of the first NDEF message, taking it from the intent first and
     * falling back to the tag. Returns null when neither yields a well-known record.
     */
    public static String ReadFromNFCTag(final Activity activity, Intent intent, Tag tag) throws IOException, FormatException {

        String tagInfo = null;
        Parcelable[] array = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

        if (array != null && array.length > 0) {

            NdefMessage ndefMessage = (NdefMessage) array[0];
            NdefRecord record = ndefMessage.getRecords()[0];
            byte[] payload = record.getPayload();

            // Records that are not well-known leave the result null here, which triggers the
            // fallback to the tag below.
            if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN) {
                if (Arrays.equals(NdefRecord.RTD_TEXT, record.getType())) {

                    // Bit 7 of the status byte selects UTF-16 when set, and its low six bits give
                    // the language code length.
                    String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16"; /* Get the Text Encoding */
                    int languageCodeLength = (payload[0] & 0x3f); /* Get the Language Code length, e.g. "en" */
                    String languageCode = new String(payload, 1, languageCodeLength, textEncoding);
                    // Text starts after the status byte and language code: for the payload bytes
                    // 0x02, e, n, H, i the encoding is UTF-8, the code length is 2, and the text
                    // is the 5 - 2 - 1 = 2 bytes from offset 3, giving Hi.
                    String text = new String(payload, (languageCodeLength + 1), (payload.length - languageCodeLength - 1), textEncoding); /* e.g. "Text" */

                    tagInfo = text;

                } else {
                    // Other well-known record types are returned as the whole payload decoded with
                    // the platform default charset.
                    tagInfo = new String(payload);
                }
            }
        }

        // The tag is read only when the intent yielded nothing, for example when it had no
        // messages or its first record was not well-known.
        if (tagInfo == null) {

            Ndef ndef = Ndef.get(tag); // Fall back to reading the NDEF message from the tag itself
            // A tag without NDEF support has no message, so no text is read from it.
            NdefMessage ndefMessage = (ndef == null) ? null : ndef.getCachedNdefMessage();

            // The cached message is the one read when the tag was discovered. Only when it is
            // absent is the tag connected for a live read. The tag is closed again afterwards,
            // even when the read fails, so it is released for other I/O.
            if (ndef != null && ndefMessage == null) {
                ndef.connect();
                try {
                    ndefMessage = ndef.getNdefMessage();
                } finally {
                    ndef.close();
                }
            }

            // The first record is decoded the same way as the intent's record above: a text record
            // drops the status byte and language code, other well-known types use the whole
            // payload, and other types give null.
            if (ndefMessage != null) {
                NdefRecord record = ndefMessage.getRecords()[0];
                byte[] payload = record.getPayload();

                if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN) {
                    if (Arrays.equals(NdefRecord.RTD_TEXT, record.getType())) {
                        String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16"; /* Get the Text Encoding */
                        int languageCodeLength = (payload[0] & 0x3f); /* Get the Language Code length, e.g. "en" */
                        String languageCode = new String(payload, 1, languageCodeLength, textEncoding);
                        String text = new String(payload, (languageCodeLength + 1), (payload.length - languageCodeLength - 1), textEncoding); /* e.g. "Text" */

                        tagInfo = text;
                    } else {
                        tagInfo = new String(payload);
                    }
                }
            }
        }

        // Returns the decoded text, or null when neither the intent nor the tag gave a well-known
        // record.
        return tagInfo;
    }

}
