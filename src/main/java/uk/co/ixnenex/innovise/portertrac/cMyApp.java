package uk.co.ixnenex.innovise.portertrac;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import uk.co.ixnenex.innovise.portertrac.process.cMessageQueueSync;
import uk.co.ixnenex.innovise.portertrac.ui.FrmLoginActivity;

/**
 * Application subclass that holds the message queue sync, the analytics trackers and the
 * notification helpers. The static RunMessageQueueSync casts to this class, so it must be the
 * app's application class.
 */
public class cMyApp extends Application {

    private static final String TAG = "cMyApp";
    public static final int kNOTIFCATION_KEY_SYNC = 10;
    public static final int kNOTIFCATION_KEY_TASKS = 20;

    /**
     * Enum used to identify the tracker that needs to be used for tracking.
     */

    public enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
    }

    private cMessageQueueSync moMessageQueueSync;

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    @Override public void onCreate() {
        super.onCreate();
    }

    @Override public void onLowMemory() {
        // Disposing frees the sync under memory pressure. The next RunMessageQueueSync builds a
        // new one.
        try { disposeMessageQueueSync(); } catch (Exception e) { cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onLowMemory", this, e);  }
        super.onLowMemory();
    }

    @Override public void onTerminate() {
        try { disposeMessageQueueSync(); } catch (Exception e) { cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onTerminate", this, e); }
        super.onTerminate();
    }

    public cMessageQueueSync getMessageQueueSync() { return this.getMessageQueueSync(true); }

    /**
     * Passing false never creates an instance, so callers can check for one without starting it.
     * With true and no held instance, the shared instance is returned but not stored in this
     * field.
     */
    public cMessageQueueSync getMessageQueueSync(boolean bAutoInitialise) {
        if(moMessageQueueSync != null) {
            return moMessageQueueSync;
        }

        if(bAutoInitialise) {
            return cMessageQueueSync.SharedInstance(this);
        } else {
            return null;
        }
    }

    public void setMessageQueueSync(cMessageQueueSync oMessageQueueSync) {
        // Only a different object disposes the held one, so setting the same instance again does
        // nothing. Passing null disposes the held instance and leaves the field null.
        if(this.moMessageQueueSync != null && this.moMessageQueueSync != oMessageQueueSync) this.disposeMessageQueueSync();
        if(oMessageQueueSync != null) this.moMessageQueueSync = oMessageQueueSync;
    }

    public void disposeMessageQueueSync() {
        if(this.moMessageQueueSync != null) {
            this.moMessageQueueSync.Dispose();
            // Cleared after Dispose so a second call does nothing. If Dispose throws, the field
            // keeps the old instance.
            this.moMessageQueueSync = null;
        }
    }

    public void RunMessageQueueSync() {
        //wrap it up to avoid having a client try to get a messagequeuesync until we're ready to initialise one - this allows init settings to specified
        cMessageQueueSync oMessageQueueSync = getMessageQueueSync(false);
        if(oMessageQueueSync != null) { //only need to check if the time interval is different if we have an initialised Sync object to compare it with
            // Compares the configured interval with the one the running instance was built with.
            if (cMessageQueueSync.getBgTimerIntervalSecs(this) != oMessageQueueSync.getBgTimerIntervalSecs()) { //so if the time interval is different...
                if (!oMessageQueueSync.getIsBusy()) { //..and the Sync is not currently running...
                    disposeMessageQueueSync(); //..remove it and try to recreate it
                }
            }
        }
        // A busy instance whose interval changed is kept, and start is called on it too.
        getMessageQueueSync(true).start(); //use this if the Sync thread isn't currently running - otherwise just get it
    }

    /**
     * Synchronized because the HashMap is not thread-safe. An id other than APP_TRACKER stores
     * null, and null is then returned for it on every call.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = null;
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(R.xml.analytics);
                t.enableAutoActivityTracking(true);
                t.enableExceptionReporting(true);
            }
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    //region Notification, HideNotification, HideAllNotifications, PlaySound

    public void Notification(int iID, int max, int progress, boolean bIndeterminate, int strMsgRes, int iconID) {
        String strMessage = null;
        // A negative resource id means no message.
        if(strMsgRes > -1) {
            strMessage = this.getString(strMsgRes);
        }

        Notification(iID, max, progress, bIndeterminate, strMessage, iconID);
    }

    public void Notification(int iID, int max, int progress, boolean bIndeterminate, String strMessage, int iconID)
    {
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //build the notification

        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(this, FrmLoginActivity.class); //this notification always calls up the main activity when selected, even when initially spawned from a dialog. Could make it optional if required, using input parameter, although this should be implicit in the iID.

        // The stack builder object will contain an artificial back stack for the started Activity. This ensures that navigating backward from the Activity leads out of the app to the Home screen. This refers to the back stack of the main activity - it doesn't relate to any currently open dialogs
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(FrmLoginActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack - so when backing out we go back up to the highest activity in the back stack
        stackBuilder.addNextIntent(notifyIntent);
        // iID is the request code, so each notification id gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes it when the same id is posted again.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(iID, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

        // Only the task notification gets default sound, vibration and lights. Any other id gets
        // no title.
        switch (iID) {
            case kNOTIFCATION_KEY_SYNC:
                mBuilder.setContentTitle(this.getString(R.string.notification_sync_title));
                break;
            case kNOTIFCATION_KEY_TASKS:
                mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                mBuilder.setContentTitle(this.getString(R.string.notification_task_title));
                break;
        }

        if (!TextUtils.isEmpty(strMessage)) {
            mBuilder.setTicker(strMessage); //for the moment just populate the ticker so it shows in relation to the new Notification, rather than setting Tickertext in builder constructor
        }

        mBuilder.setContentIntent(resultPendingIntent);
        // Ongoing notifications cannot be swiped away, so HideNotification or HideAllNotifications
        // must clear them.
        mBuilder.setOngoing(true);

        if (mNotifyMgr != null) {

            // set the total number (max value) and current progress (progress value) and update the progress bar. max is the range of the progress bar. if "indeterminate" is true, the progress bar ignore the max & progress value and show a sort of continuous animation irrespective of overall progress
            // For example, max 100 and progress 25 shows a quarter-filled bar.
            mBuilder.setProgress(max, progress, bIndeterminate);

            // show the content text
            if (!TextUtils.isEmpty(strMessage)) mBuilder.setContentText(strMessage);

            // -1 takes the app's icon: a notification is refused without a small icon.
            mBuilder.setSmallIcon(iconID != -1 ? iconID : R.drawable.ic_launcher);

            // send the notification
            mNotifyMgr.notify(iID, mBuilder.build());
        }
    }

    public void HideNotification(int iID) {
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Unlike Notification, this does not check the manager for null.
        mNotifyMgr.cancel(iID);
    }

    public void HideAllNotifications() {
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancelAll();
    }


    public void PlaySound() {
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(this, alarmSound);
        r.play();
    }
//endregion

    //	Static helper to run the message queue sync from any context
    public static void RunMessageQueueSync(Context oContext) {
        cMyApp app = (cMyApp)oContext.getApplicationContext();
        app.RunMessageQueueSync();
    }
}
