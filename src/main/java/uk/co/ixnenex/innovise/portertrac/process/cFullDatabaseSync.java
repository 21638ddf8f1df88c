package uk.co.ixnenex.innovise.portertrac.process;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.portertrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cBuildingsItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cEmployeeRightsItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cEmployeesItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cLocationsItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cPdaSystemInfoItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cRoomsItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cSystemSettingsItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cTaskTypesItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cTransportsItem;
import uk.co.ixnenex.innovise.portertrac.webclient.cCoreDbOutOfDate;
import uk.co.ixnenex.innovise.portertrac.webclient.cGetCoreDbData;
import uk.co.ixnenex.innovise.portertrac.webclient.cServerTime;

/**
 * Full database sync operation, with listeners to monitor the progress of the full database sync process
 * - this is for full core_db updates.
 */
public class cFullDatabaseSync {

    /**
     * Shared by every caller and created with the class, so a listener added while the sync
     * thread notifies is never lost to a second list. Every notification iterates it while
     * holding the list's monitor.
     */
    private static ArrayList<iFullDatabaseSync_EventListener> mlstEventListeners = new ArrayList<iFullDatabaseSync_EventListener>(); // List to hold any subscribers of the SyncEvent

    /**
     * Held by mPerformSync for the whole sync, including listener callbacks. The condition is
     * signalled when mblnSyncIsRunning drops to false.
     */
    private static final ReentrantLock moThreadingLock = new ReentrantLock();
    private static final Condition moThreadingLockCondition = moThreadingLock.newCondition();

    private static volatile boolean mblnSyncShouldStop  = false; // Set to stop a running sync prematurely.
    private static boolean mblnSyncIsRunning   = false; // Prevents a second sync from starting while one is running

    public static  String      DeviceOSversion = Build.VERSION.RELEASE;
    private static final String        TAG = "cFullDatabaseSync";

    /**
     * Indicates whether the sync is running
     * @return true while a sync is running
     */
    public static boolean getIsSyncRunning() {
        return mblnSyncIsRunning;
    }

    /**
     * Determines whether we have any listeners or not - if not sync is not necessary
     * @return true if there are listeners for a sync
     */
    public static boolean hasEventListeners() {
        // False both when no listener was ever added, so the list is still null, and when every
        // listener has been removed.
        if(mlstEventListeners!=null && mlstEventListeners.size()>0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tells the sync that it should stop running.
     */
    public static void stop() {
        // Only sets the flag. A running sync sees it at its next check between steps, so a table
        // already being saved is finished first. A sync stopped this way never calls
        // onFullDatabaseSyncComplete.
        mblnSyncShouldStop = true;

        synchronized (moThreadingLock) {
            mblnSyncShouldStop = true;
            if (mlstEventListeners == null) {
                mlstEventListeners = new ArrayList<iFullDatabaseSync_EventListener>();
            }
            synchronized (mlstEventListeners) {
                mblnSyncShouldStop = true;
            }
        }
    }

    public static void setOnSyncEventListener(iFullDatabaseSync_EventListener oListener) {
        if (mlstEventListeners == null) {
            mlstEventListeners = new ArrayList<iFullDatabaseSync_EventListener>();
        }
        synchronized (mlstEventListeners) {
            // Duplicates are ignored, so each listener receives each event once.
            if (!mlstEventListeners.contains(oListener)) {
                mlstEventListeners.add(oListener);
            }
        }
    }

    public static void removeOnSyncEventListener(iFullDatabaseSync_EventListener oListener) {
        if (mlstEventListeners != null) {
            synchronized (mlstEventListeners) {
                // Loops until no copy remains. Removing an absent listener, or removing before any
                // was added, does nothing.
                while (mlstEventListeners.contains(oListener)) {
                    mlstEventListeners.remove(oListener);
                }
            }
        }
    }

    /**
     * Immediately attempt an unscheduled sync and wait for it to finish.
     */
    public static void StartSyncImmediately(final Context oContext) {
        try {
            // Blocks a background caller until the sync thread finishes. The UI thread never
            // waits: the listeners show the progress there, and the sync waits for each of them.
            // If a sync is already running it returns at once without waiting.
            if (!mblnSyncIsRunning) {
                Thread oSyncThread = new Thread(){
                    @Override
                    public void run() {
                        try {
                            // Checked again on the new thread because another sync may have
                            // started between the two checks.
                            if (!mblnSyncIsRunning) {
                                mPerformSync(oContext);
                            }
                        } catch (Exception ex) {
                            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "StartSyncImmediately runnable", oContext, ex);
                        }
                    }
                };
                oSyncThread.start();

                if (Looper.myLooper() != Looper.getMainLooper()) {
                    // Joined, not waited for on mblnSyncIsRunning, which the new thread may not
                    // have set yet.
                    oSyncThread.join();
                }
            }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "StartSyncImmediately", oContext, ex);
        }
    }

    /**
     * static version of perform sync
     */
    private static void mPerformSync(Context oContext){
        try {
            // A second entry while a sync runs returns without notifying any listener. The check
            // and the flag are one step, so two threads starting together run one sync.
            synchronized (cFullDatabaseSync.class) {
                if(mblnSyncIsRunning){
                    return;
                }
                mblnSyncIsRunning = true;
            }

            // Lock so that other methods wait until we are finished.
            moThreadingLock.lock();
            try {
                boolean blnSuccess = false;
                String  strError = "";

                // mblnSyncIsRunning was set with the check above and is cleared in the finally
                // below. A stop ends only the sync it was meant for.
                mblnSyncShouldStop = false;

                // Tell subscribers that the process has started...
                if (mlstEventListeners == null) {
                    mlstEventListeners = new ArrayList<iFullDatabaseSync_EventListener>();
                }
                synchronized (mlstEventListeners) {
                    for (iFullDatabaseSync_EventListener oOnSyncListener : mlstEventListeners) {
                        try {
                            oOnSyncListener.onFullDatabaseSyncStart();
                        } catch (Exception ex) {
                            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onSyncStart error in listener", oContext, ex);
                        }
                    }
                }

                // Establish the connection with the server
                try {
                    if (mblnSyncShouldStop) {
                        return; // Stop the process completely - don't tell the subscribers it was aborted; the finally block sets isRunning to false
                    }
                    // The update path reports steps 1 to 13 of 14. Step 14 is used only when
                    // nothing is out of date, so listeners should not expect every number.
                    mIncrementProgress(1, 14, R.string.fds_establising_connection,oContext);
                    if (mblnSyncShouldStop) {
                        return; // Stop the process completely - don't tell the subscribers it was aborted; the finally block sets isRunning to false
                    }

                    blnSuccess = false;
                    cEstablishConnection oEstablishConnection = new cEstablishConnection();
                    blnSuccess = oEstablishConnection.EstablishConnection(oContext);
                    // Each later step overwrites strError, so listeners receive the message of the
                    // last step reached, even on success.
                    strError   = oEstablishConnection.Error;

                    if (blnSuccess && !mblnSyncShouldStop) {
                        mIncrementProgress(2, 14, R.string.fds_checking_data, oContext);
                        if (mblnSyncShouldStop) {
                            return; // Stop the process completely - don't tell the subscribers it was aborted; the finally block sets isRunning to false
                        }

                        // Taken before the out-of-date check, so CORE_DB_LAST_UPDATED stores the
                        // server time from before the download rather than after saving.
                        Date oSyncTimeServerNow = cServerTime.Now(oContext);

                        cCoreDbOutOfDate oEvaluateCoreVersion = new cCoreDbOutOfDate();
                        blnSuccess = oEvaluateCoreVersion.Send(oContext);
                        strError   = oEvaluateCoreVersion.Error();

                        if (blnSuccess && !mblnSyncShouldStop) {
                            // OutOfDateInfo is a bit mask of stale data sets; 0 means nothing to
                            // download.
                            if(oEvaluateCoreVersion.OutOfDateInfo != 0) {
                                mIncrementProgress(3, 14, R.string.fds_downloading_updates, oContext);
                                if (mblnSyncShouldStop) {
                                    return; // Stop the process completely - don't tell the subscribers it was aborted; the finally block sets isRunning to false
                                }

                                cGetCoreDbData oGetServerData = new cGetCoreDbData();
                                blnSuccess = oGetServerData.Send(oContext, oEvaluateCoreVersion.OutOfDateInfo);
                                strError   = oGetServerData.Error();

                                if (blnSuccess && !mblnSyncShouldStop) {
                                    mIncrementProgress(4, 14, R.string.fds_clearing_core_data, oContext);
                                    if (mblnSyncShouldStop) {
                                        return; // Stop the process completely - don't tell the subscribers it was aborted; the finally block sets isRunning to false
                                    }

                                    // Clear the coms queue before saving the new core data from the server
                                    cDatabaseManager.getInstance().execSQL(cDatabaseManager.kURI_DELETE_COMS_QUEUE, null, oContext);

                                    // Bit flags of the data that was synced, compared against OutOfDateInfo
                                    int intSyncedData = 0;
                                    // Each set adds its own bit once, so += works as a bitwise OR:
                                    // Buildings 1, Employees 2, Locations 4, Rooms 8, TaskTypes
                                    // 16, Transports 32, EmployeeRights 256, SystemSettings 512. A
                                    // null list means the set was not sent and leaves its bit
                                    // clear.
                                    if (oGetServerData.Buildings != null) {
                                        if (mblnSyncShouldStop) {
                                            return; // Stop the process completely - don't tell the subscribers it was aborted; the finally block sets isRunning to false
                                        }
                                        mIncrementProgress(5, 14, R.string.fds_updating_buildings, oContext);
                                        for (aDatabaseTable table : oGetServerData.Buildings) {
                                            table.Save(oContext);
                                        }
                                        intSyncedData += cBuildingsItem.kBIT_FLAG;
                                    }

                                    if (oGetServerData.Employees != null) {
                                        if (mblnSyncShouldStop) {
                                            return; // Stop the process completely - don't tell the subscribers it was aborted; the finally block sets isRunning to false
                                        }

                                        mIncrementProgress(6, 14, R.string.fds_updating_employees, oContext);
                                        for (aDatabaseTable table : oGetServerData.Employees) {
                                            table.Save(oContext);
                                        }
                                        intSyncedData += cEmployeesItem.kBIT_FLAG;
                                    }

                                    if (oGetServerData.Locations != null) {
                                        if (mblnSyncShouldStop) {
                                            return; // Stop the process completely - don't tell the subscribers it was aborted; the finally block sets isRunning to false
                                        }
                                        mIncrementProgress(7, 14, R.string.fds_updating_locations, oContext);
                                        for (aDatabaseTable table : oGetServerData.Locations) {
                                            table.Save(oContext);
                                        }
                                        intSyncedData += cLocationsItem.kBIT_FLAG;
                                    }

                                    if (oGetServerData.Rooms != null) {
                                        if (mblnSyncShouldStop) {
                                            return; // Stop the process completely - don't tell the subscribers it was aborted; the finally block sets isRunning to false
                                        }
                                        mIncrementProgress(8, 14, R.string.fds_updating_rooms, oContext);
                                        for (aDatabaseTable table : oGetServerData.Rooms) {
                                            table.Save(oContext);
                                        }
                                        intSyncedData += cRoomsItem.kBIT_FLAG;
                                    }

                                    if (oGetServerData.TaskTypes != null) {
                                        if (mblnSyncShouldStop) {
                                            return; // Stop the process completely - don't tell the subscribers it was aborted; the finally block sets isRunning to false
                                        }
                                        mIncrementProgress(9, 14, R.string.fds_updating_task_types, oContext);
                                        for (aDatabaseTable table : oGetServerData.TaskTypes) {
                                            table.Save(oContext);
                                        }
                                        intSyncedData += cTaskTypesItem.kBIT_FLAG;
                                    }

                                    if (oGetServerData.Transports != null) {
                                        if (mblnSyncShouldStop) {
                                            return; // Stop the process completely - don't tell the subscribers it was aborted; the finally block sets isRunning to false
                                        }
                                        mIncrementProgress(10, 14, R.string.fds_updating_transports, oContext);
                                        for (aDatabaseTable table : oGetServerData.Transports) {
                                            table.Save(oContext);
                                        }
                                        intSyncedData += cTransportsItem.kBIT_FLAG;
                                    }

                                    // Bits 64 and 128 have no data saved here. They are copied
                                    // straight from OutOfDateInfo so they never prevent the match
                                    // below.
                                    if((oEvaluateCoreVersion.OutOfDateInfo & 0x40) > 0) {
                                        intSyncedData += 64;
                                    }

                                    if((oEvaluateCoreVersion.OutOfDateInfo & 0x80) > 0) {
                                        intSyncedData += 128;
                                    }

                                    if(oGetServerData.EmployeeRights != null) {
                                        if (mblnSyncShouldStop) {
                                            return; // Stop the process completely - don't tell the subscribers it was aborted; the finally block sets isRunning to false
                                        }
                                        mIncrementProgress(11, 14, R.string.fds_updating_access_rights, oContext);
                                        // The delete runs only when rights were downloaded, so a
                                        // null list keeps the existing rights.
                                        cDatabaseManager.getInstance().execSQL(cDatabaseManager.kURI_DELETE_EMPLOYEE_RIGHTS, null, oContext);
                                        for(aDatabaseTable table: oGetServerData.EmployeeRights) {
                                            table.Save(oContext);
                                        }
                                        intSyncedData += cEmployeeRightsItem.kBIT_FLAG;
                                    }

                                    // Collect the system settings!
                                    if(oGetServerData.SystemSettings != null) {
                                        if (mblnSyncShouldStop) {
                                            return; // Stop the process completely - don't tell the subscribers it was aborted; the finally block sets isRunning to false
                                        }

                                        mIncrementProgress(12, 14, R.string.fds_updating_system_settings, oContext);
                                        for(aDatabaseTable table: oGetServerData.SystemSettings) {
                                            table.Save(oContext);
                                        }
                                        intSyncedData += cSystemSettingsItem.kBIT_FLAG;
                                    }

                                    if (mblnSyncShouldStop) {
                                        return; // Stop the process completely - don't tell the subscribers it was aborted; the finally block sets isRunning to false
                                    }

                                    mIncrementProgress(13, 14, R.string.fds_updating_settings, oContext);

                                    // Example: OutOfDateInfo 11 (Buildings, Employees, Rooms) with
                                    // no Rooms list gives intSyncedData 3. The values differ, so
                                    // CORE_DB_LAST_UPDATED is not moved, yet blnSuccess stays true
                                    // and listeners are told the sync succeeded.
                                    if (intSyncedData == oEvaluateCoreVersion.OutOfDateInfo) {
                                        // Only set our last sync if we successfully did everything that we said that we were going to do
                                        cPdaSystemInfoItem.SetValueForName(cPdaSystemInfoItem.eSettingNameEnumerator.CORE_DB_LAST_UPDATED, cServerTime.dateToString_SQL(oSyncTimeServerNow), oContext);

                                        // Make sure any new system settings that are now set/overridden are referenced!
                                        cSystemSettingsItem.Reset();

                                        cPdaSystemInfoItem.Reset();
                                    }
                                }
                            } else {
                                // Step 14 is reported before the stop check, so listeners can see
                                // final progress for a sync that then stops without recording a
                                // time.
                                mIncrementProgress(14, 14, R.string.fds_no_updates_required, oContext);
                                if (mblnSyncShouldStop) {
                                    return;
                                } else {
                                    // Nothing was out of date, so record the sync time
                                    cPdaSystemInfoItem.SetValueForName(cPdaSystemInfoItem.eSettingNameEnumerator.CORE_DB_LAST_UPDATED, cServerTime.dateToString_SQL(oSyncTimeServerNow), oContext);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any exception ends the sync as a failure, and listeners receive its message,
                    // which may be null.
                    cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mPerformSync Sync", oContext, ex);
                    blnSuccess = false;
                    strError = ex.getMessage();
                } finally {
                    // Runs on every exit from the inner try, including the early returns, so a
                    // later sync can start. Those returns still skip the completion notice below.
                    mblnSyncIsRunning = false;

                    // signalAll needs moThreadingLock to be held. It is taken before this try and
                    // released only in the outer finally.
                    moThreadingLockCondition.signalAll();
                }

                // Notify any subscribers of the completed sync
                if (mlstEventListeners == null) {
                    mlstEventListeners = new ArrayList<iFullDatabaseSync_EventListener>();
                }
                synchronized (mlstEventListeners) {
                    boolean blnSuccessCopy = blnSuccess;
                    String strErrorCopy = strError;
                    // Listener exceptions are logged and swallowed, so one failing listener
                    // neither stops the others nor changes the result.
                    for (iFullDatabaseSync_EventListener oOnSyncListener : mlstEventListeners) {
                        try {
                            oOnSyncListener.onFullDatabaseSyncComplete(blnSuccessCopy, strErrorCopy);
                        } catch (Exception ex) {
                            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mPerformSync error in listener", oContext, ex);
                        }
                    }
                }
            } finally {
                moThreadingLock.unlock();
            }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mPerformSync", oContext, ex);
        }
    }

    /**
     * Notifies the listeners of the progress of the sync
     */
    private static void mIncrementProgress(int intStep, int inttotalSteps, int strMessageID, Context oContext){
        // Called while mPerformSync holds moThreadingLock, so callbacks run on the sync thread and
        // the sync waits until each one returns.
        if (mlstEventListeners == null) {
            mlstEventListeners = new ArrayList<iFullDatabaseSync_EventListener>();
        }
        synchronized (mlstEventListeners) {
            for (iFullDatabaseSync_EventListener oOnSyncEventListener : mlstEventListeners) {
                try {
                    oOnSyncEventListener.onFullDatabaseSyncProgress(intStep, inttotalSteps, strMessageID);
                } catch (Exception ex) {
                    cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mIncrementProgress error in listener", oContext, ex);
                }
            }
        }
    }
}
