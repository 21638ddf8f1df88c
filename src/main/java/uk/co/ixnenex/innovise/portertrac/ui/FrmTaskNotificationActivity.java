/*
 * Shows the logged-in user's tasks one at a time, lets the user page between them and acknowledge
 * one, and repeats a notification sound while any loaded task still has its notification flag set.
 * Each resume runs the load task through StartBackgroundTask. Its result either closes the screen,
 * when nothing was loaded, or draws the current task through mUpdateUI and starts the alarm.
 * Drawing a task queues the shown task, which clears that task's flag. Acknowledging queues the
 * ack task, which saves the new status and an outgoing message in one transaction. These steps
 * share moNotifications, mintCurrentIndex and moHandler, and a null moHandler means no alarm is
 * scheduled.
 */
package uk.co.ixnenex.innovise.portertrac.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.adapter.cTaskDetailsArrayAdapter;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.cMyApp;
import uk.co.ixnenex.innovise.portertrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cEmployeeRightsItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cMessageQueueItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cTasksItem;
import uk.co.ixnenex.innovise.portertrac.webclient.cServerTime;

public class FrmTaskNotificationActivity extends aFrmTrackingActivity {

    private static final String TAG = "FrmTask.Noti.Actvty";

    /**
     * Ids passed to StartBackgroundTask; each one selects its own branch in BackgroundTaskDoWork
     * and, for ack and load, in BackgroundTaskResult.
     */
    private static final int kBG_ACTION_ACK = 1;
    private static final int kBG_LOAD_TASKS = 2;
    private static final int kBG_ACTION_SHOWN = 3;

    /**
     * Delay between alarm sounds: the first sound plays straight after a load, and each repeat
     * follows 2000 ms after the previous run.
     */
    private static final int kALARM_TIMER_MILLISECONDS = 2000;

    private Button btnAcknowledge;
    /**
     * Index into moNotifications of the task on screen; the menu handlers keep it in range and
     * mUpdateUI clamps it after a reload.
     */
    private int mintCurrentIndex = 0;
    private ArrayList<cTasksItem> moNotifications;
    private cTaskDetailsArrayAdapter moAdapter;

    /**
     * Non-null only while the alarm is scheduled; onPause and PlayAlarm set it back to null, which
     * also stops PlayAlarm from posting itself again.
     */
    private Handler moHandler;
    /**
     * Plays the sound once and posts itself again after kALARM_TIMER_MILLISECONDS for as long as
     * mPlayNotification returns true. An exception leaves blnPlaying false, so the finally block
     * drops the handler and the alarm stops.
     */
    private Runnable PlayAlarm = new Runnable(){

        @Override
        public void run() {
            boolean blnPlaying = false;
            try {
                blnPlaying = mPlayNotification();
            }
            catch (Exception e) {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "PlayAlarm", FrmTaskNotificationActivity.this, e);
            }
            finally {
                // stop the alarm once there is nothing left to play
                if (!blnPlaying && moHandler != null) {
                    moHandler.removeCallbacks(PlayAlarm);
                    moHandler = null;
                }
            }

            // still notifications pending, play the alarm again later
            if (blnPlaying && moHandler != null) {
                // Removing first keeps a single pending post, even when BackgroundTaskResult has
                // already posted PlayAlarm directly.
                moHandler.removeCallbacks(PlayAlarm);
                moHandler.postDelayed(PlayAlarm, kALARM_TIMER_MILLISECONDS);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_task);

            cApplicationData oApp = cApplicationData.sharedInstance(getApplicationContext());
            // With no logged-in user the screen closes at once with RESULT_CANCELED, and the
            // return skips the list and button setup.
            if (!oApp.isUserLoggedIn(getApplicationContext())) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

            // Created here, before any background task runs; the load task clears and refills this
            // same instance.
            moNotifications = new ArrayList<cTasksItem>();

            mSetupActionBar();
            
            // get the acknowledge button
            btnAcknowledge = (Button)findViewById(R.id.task_btnacknowledge);
        }
        catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate", this, e);
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // Reloads on every resume, so tasks that arrived while paused are shown and the alarm
            // starts again if any task is flagged.
            StartBackgroundTask(kBG_LOAD_TASKS);
        }
        catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onResume", this, e);
        }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();

            // Stops the alarm while the screen is paused; the reload in onResume can start it
            // again.
            if (moHandler != null) {
                moHandler.removeCallbacks(PlayAlarm);
                moHandler = null;
            }
        }
        catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPause", this, e);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Back takes the same path as Done, so the caller receives RESULT_OK.
            mReturnToHomeScreen();
        }
        catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onBackPressed", this, e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try
        {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.task_notification_menu, menu);

            // Get the button references
            MenuItem actionPrevious = menu.findItem(R.id.action_previous);
            MenuItem actionNext = menu.findItem(R.id.action_next);
            MenuItem actionDone = menu.findItem(R.id.action_done);

            // Show / Hide the buttons
            actionPrevious.setVisible(mintCurrentIndex != 0);
            actionNext.setVisible(mintCurrentIndex != (moNotifications.size() - 1));
            actionDone.setVisible(mintCurrentIndex == (moNotifications.size() - 1));

            return super.onCreateOptionsMenu(menu);
        }
        catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateOptionsMenu", this, e);
        }
        // Reached only after an exception, so no menu is shown.
        return false;
    }

    /**
     * Handles the action bar buttons: home and done return to the main screen,
     * previous and next move between the notifications.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try
        {
            switch (item.getItemId()) {
                case android.R.id.home:
                    // Home returns true at once, while Done, Previous and Next still reach the
                    // superclass call at the end.
                    mReturnToHomeScreen();
                    return true;
                case R.id.action_done:
                    mReturnToHomeScreen();
                    break;
                case R.id.action_previous:
                    // The bounds checks make Previous and Next do nothing at either end, which
                    // keeps the index valid for moNotifications.get.
                    if (mintCurrentIndex > 0) {
                        mintCurrentIndex--;
                        mUpdateUI();
                    }
                    break;
                case R.id.action_next:
                    if (mintCurrentIndex < (moNotifications.size() - 1)) {
                        mintCurrentIndex++;
                        mUpdateUI();
                    }
                    break;
            }
        }
        catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onOptionsItemSelected", this, e);
        }
        return super.onOptionsItemSelected(item);
    }

    public void btnAcknowledge_onclick(View v) {
        try {
            cApplicationData oApp = cApplicationData.sharedInstance(this);
            // A click without the time management right does nothing; the background task checks
            // the right again against the reloaded task.
            if (oApp.User.HasRight(cEmployeeRightsItem.eRightsEnumerator.PDA_TIME_MANAGEMENT)) {
                StartBackgroundTask(kBG_ACTION_ACK);
            }
        }
        catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "btnAcknowledge_onclick", this, e);
        }
    }

    /*
     * LOCAL METHODS
     */
    /**
     * Sets up the action bar and its title
     */
    @SuppressWarnings("ConstantConditions")
    private void mSetupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(false);
        // Home-as-up adds the arrow that arrives as android.R.id.home in onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setTitle(R.string.frmnotification_title);
    }

    private void mReturnToHomeScreen() {
        // RESULT_OK marks a normal close, unlike the RESULT_CANCELED set in onCreate when no user
        // is logged in.
        setResult(RESULT_OK);
        finish();
    }

    private void mUpdateUI() throws Exception {
        cApplicationData oApp = cApplicationData.sharedInstance(getApplicationContext());

        // only update the screen if the user is logged in, and if there are notifications.
        if (oApp.User != null && moNotifications != null && moNotifications.size() > 0) {

            //check the currently selected index matches our collection
            if (moNotifications.size() <= mintCurrentIndex) {
                // Clamps a stale index after a reload shrank the list; for example, index 4 with
                // two tasks becomes 1.
                mintCurrentIndex = moNotifications.size() - 1;
            }

            // get the current task item
            cTasksItem oTask = moNotifications.get(mintCurrentIndex);

            // setup the adapter either the first time, otherwise just update it.
            if (moAdapter == null) {
                ListView lstTaskUpdate = (ListView) findViewById(R.id.task_list);

                // create the adapter for the details list
                moAdapter = new cTaskDetailsArrayAdapter(this, R.layout.list_taskdetails,
                        oApp.GetTaskDetailsArray(getApplicationContext(), oTask));
                lstTaskUpdate.setAdapter(moAdapter);
            } else {
                moAdapter.UpdateTaskDetailsArray(oApp.GetTaskDetailsArray(getApplicationContext(), oTask));
            }

            // Update the on-screen controls
            supportInvalidateOptionsMenu();

            // Update the acknowledgement button
            if (oTask.getTaskStatus() == cTasksItem.eTaskStatusEnumerator.ACKNOWLEDGE &&
                    oApp.User.HasRight(cEmployeeRightsItem.eRightsEnumerator.PDA_TIME_MANAGEMENT)) {
                btnAcknowledge.setVisibility(View.VISIBLE);
            } else {
                btnAcknowledge.setVisibility(View.GONE);
            }

            // Marks the task now on screen as seen, so paging through the list clears the
            // notification flags one task at a time.
            StartBackgroundTask(kBG_ACTION_SHOWN);
        }
    }

    /**
     * Checks if there are any notifications to alert for
     * @return boolean (if the sound was played or not)
     */
    private boolean mPlayNotification() {
        // The sound depends on the flags of the whole list, not just the task on screen, and plays
        // once on each call while any flag is set.
        boolean blnResult = false;

        cApplicationData oApp = cApplicationData.sharedInstance(getApplicationContext());
        if (oApp.User != null && mHasNotifications()) {
            // any new notifications?
            blnResult = true;

            // Play the notification sound
            ((cMyApp)getApplicationContext()).PlaySound();
        }
        return blnResult;
    }
    /**
     * Returns true at the first task whose Notification flag is set; a null or empty list gives
     * false.
     */
    private boolean mHasNotifications() {

        if (moNotifications != null) {
            // Any notifications in the list?
            for (cTasksItem oNotifications : moNotifications) {
                if (oNotifications.Notification) {
                    return true;
                }
            }
        }
        return false;
    }

    // IMessageQueueSyncReceiver
    @Override
    public void onMessageQueueSyncUpdatesStart(int intAmountOfMessages) {
        try {
            // On a thread other than the main one, finishing is posted to the UI thread; on the
            // main thread it runs directly.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mReturnToHomeScreen();
                    }
                });
            } else {
                mReturnToHomeScreen();
            }
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onMessageQueueSyncUpdatesStart", this, e);
        }
    }

    @Override
    public void onMessageQueueSyncUpdatesProgress(int intMessagesSent, int intMessagesReceived, int intMessagesQueued) {
        try {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mReturnToHomeScreen();
                    }
                });
            } else {
                mReturnToHomeScreen();
            }
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onMessageQueueSyncUpdatesProgress", this, e);
        }
    }

    @Override
    protected boolean BackgroundTaskDoWork(int intTaskID) {
        try {
            cApplicationData oApp = cApplicationData.sharedInstance(getApplicationContext());

            switch (intTaskID) {
                case kBG_ACTION_ACK:
                    cTasksItem oTask = moNotifications.get(mintCurrentIndex);
                    // The task is reloaded through Load before its status is checked; if the load
                    // fails, nothing is saved and the result is false.
                    if (oTask.Load(getApplicationContext())) {
                        if (oTask.getTaskStatus() == cTasksItem.eTaskStatusEnumerator.ACKNOWLEDGE &&
                                oApp.User.HasRight(cEmployeeRightsItem.eRightsEnumerator.PDA_TIME_MANAGEMENT)) {
                            cDatabaseManager oDB = null;
                            // The status change and the outgoing message are saved inside one
                            // transaction. If either save throws, setTransactionSuccessful is
                            // skipped before endTransaction runs, and the outer catch logs the
                            // exception and returns false.
                            try {
                                oDB = cDatabaseManager.getInstance();
                                oDB.beginTransaction(getApplicationContext());

                                // the task is acknowledged, change the status to Assigned
                                oTask.setTaskStatus(cTasksItem.eTaskStatusEnumerator.ASSIGNED);
                                oTask.Save(getApplicationContext());

                                // Then add an Acknowledged message to the queue
                                cMessageQueueItem oMessage = new cMessageQueueItem(getApplicationContext());
                                // The message carries the task id in IntValue and its time from
                                // cServerTime.
                                oMessage.IntValue = oTask.TaskID;
                                oMessage.setMessageType(cMessageQueueItem.eMessageTypeEnumerator.OUT_ACKNOWLEDGED);
                                oMessage.MessageDateTime = cServerTime.Now(getApplicationContext());
                                oMessage.Save(this);


                                oDB.setTransactionSuccessful(getApplicationContext());
                                return true;
                            } finally {
                                // oDB is set only after getInstance returns, so endTransaction is
                                // skipped when getInstance itself threw.
                                if (oDB != null) {
                                    // finished with the transaction
                                    cDatabaseManager.getInstance().endTransaction(getApplicationContext());
                                }
                            }

                        }
                    }
                    break;
                case kBG_LOAD_TASKS:
                    if (oApp.User != null) {
                        // Each load replaces the list, so a resume shows the same tasks again.
                        moNotifications.clear();
                        for(cTasksItem oLoadedTask : cTasksItem.LoadTaskListFromDatabase(getApplicationContext(), oApp.User)) {
                            moNotifications.add(oLoadedTask);
                        }

                        // An empty list gives false, which makes BackgroundTaskResult close the
                        // screen.
                        return moNotifications.size() > 0;
                    }
                    break;
                case kBG_ACTION_SHOWN:
                    cTasksItem oTaskLoad = moNotifications.get(mintCurrentIndex);
                    // The task is saved only when its flag was set, so showing an already-seen
                    // task writes nothing.
                    if (oTaskLoad.Load(getApplicationContext())) {

                        // The task has been shown, clear its notification flag
                        if (oTaskLoad.Notification) {
                            // Reset the notification status
                            oTaskLoad.Notification = false;
                            oTaskLoad.Save(getApplicationContext());
                        }

                        return true;
                    }
                    break;
            }
        }
        catch (Exception e) {
            // Every branch that fails to load, fails a check or throws ends in false.
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "StartBackgroundTask", this, e);
        }
        return false;
    }

    @Override
    protected void BackgroundTaskResult(int intTaskID, boolean blnResult) {
        try {
            switch (intTaskID) {
                case kBG_ACTION_ACK:
                    if (blnResult) {
                        // Hides the button at once rather than waiting for a redraw; if the alarm
                        // is running, PlayAlarm is then run again straight away instead of after
                        // the delay.
                        btnAcknowledge.setVisibility(View.GONE);

                        if (moHandler != null) {

                            // The tasks was acknowledge, stop playing the alarm.
                            moHandler.removeCallbacks(PlayAlarm);

                            // check straight away whether the alarm is still needed
                            moHandler.post(PlayAlarm);
                        }
                    }
                    break;
                case kBG_LOAD_TASKS:
                    if (blnResult) {
                        // Draws the current task first, then plays the sound straight away if any
                        // task is flagged, with the first repeat 2000 ms later.
                        mUpdateUI();

                        // just loaded the tasks, check for a notification
                        if (mPlayNotification()) {
                            // A Handler created without arguments uses the looper of the thread
                            // that calls BackgroundTaskResult.
                            moHandler = new Handler();
                            moHandler.postDelayed(PlayAlarm, kALARM_TIMER_MILLISECONDS);
                        }
                    } else {
                        // With no user or no tasks, the screen closes with RESULT_OK.
                        mReturnToHomeScreen();
                    }
                    break;
            }
        }
        catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskResult", this, e);
        }
    }

    @Override
    protected void ShowActivityIndicatorAndLockUI(int intTaskCount, boolean blnShow) {
        try {
            // Shows or hides this layout's own progress view, then leaves the task count and the
            // UI lock to the base class.
            LinearLayout oActivity = (LinearLayout) findViewById(R.id.activity_indicator);
            if (blnShow) {
                oActivity.setVisibility(View.VISIBLE);
            } else {
                oActivity.setVisibility(View.GONE);
            }

            super.ShowActivityIndicatorAndLockUI(intTaskCount, blnShow);
        }
        catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "ShowActivityIndicatorAndLockUI", this, e);
        }
    }
}
