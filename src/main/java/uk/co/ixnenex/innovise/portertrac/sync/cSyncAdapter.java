package uk.co.ixnenex.innovise.portertrac.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Build;
import android.os.Bundle;

import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.cMyApp;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cPdaSystemInfoItem;
import uk.co.ixnenex.innovise.portertrac.process.cMessageQueueSync;

/**
 * Implementation of Porter-Trac adapter that syncs with the sync provider used class
 * {@link cMessageQueueSync}
 *
 */
public class cSyncAdapter extends AbstractThreadedSyncAdapter {
	private static final String TAG = "cSyncAdapter";
	/** If run in background frequency is 1/2 a minute **/
	public static final int kBACKGROUND_SYNC_FREQUENCY_DEFAULT = 30;
	/** The maximum in seconds you can set wait for the next sync **/
	public static final int kBACKGROUND_SYNC_FREQUENCY_MAX = 60 * 60;
	/** The minimum in seconds you can set wait for the next sync **/
	public static final int kBACKGROUND_SYNC_FREQUENCY_MIN = kBACKGROUND_SYNC_FREQUENCY_DEFAULT;

	private static final String kPREFS_NAME = "InnoviseSyncAdaptor";
	private static final String kPREFS_KEY_LAST_SYNC_DATE = "LastSyncDate";

	/**
	 * The lock and condition are static, so every adapter instance in the process waits on the
	 * same pair.
	 */
	private static final ReentrantLock moThreadingLock = new ReentrantLock(); /// The locking object
	private static final Condition moThreadingLockCondition = moThreadingLock.newCondition(); /// The locking object
	/**
	 * Cached copy of the stored last sync date. It stays null until it is read from, or written
	 * to, the preferences.
	 */
	private static Date mdtmLastSyncDate = null;
	private static boolean mblnSyncIsRunning = false;

	public static boolean getIsSyncRunning() {
		return mblnSyncIsRunning;
	}

	public cSyncAdapter(final Context context, final boolean autoInitialize) {
		super(context, autoInitialize);
	}

	/**
	 * Synchronized, so the framework cannot run two onPerformSync calls on this instance at once.
	 * The caller keeps that monitor while it waits on the condition below. Nothing is started when
	 * the framework reports a sync in progress, or when the message queue sync or this adapter is
	 * already flagged as running.
	 */
	@Override
	/**
	 * The method called when a sync request gets made. 
	 * Forces the message queue sync to run on a separate thread.
	 */
	public synchronized void onPerformSync(final Account oUseAccount, final Bundle extras, final String authority, final ContentProviderClient provider, final SyncResult syncResult) {
		try {
			// If there is a regular sync adapter sync running lets not run.
			if (syncResult.syncAlreadyInProgress)
				return;
			// Only start when neither the message queue sync nor this adapter is running
			if (!((cMyApp)getContext().getApplicationContext()).getMessageQueueSync().getIsSyncRunning() && !mblnSyncIsRunning) {
				// Run the main sync as a separate thread as it may take 
				// some time. If it needs to be canceled it will be.
				Thread oThread = new Thread(){
					@Override
					public void run() {
						try {
							// Force the message queue sync to run
							((cMyApp)getContext().getApplicationContext()).getMessageQueueSync().force();
							// Save the date when we last run
							setLastSyncDate(getContext(), new Date());
							// Adjust the back off for the sync adapter
							mBackOffSyncAdapterPeriod(oUseAccount);

							// Boolean.parseBoolean gives false for null and for any text other
							// than "true". Unregistration therefore happens only on an
							// explicit true setting.
							if (Boolean.parseBoolean(cPdaSystemInfoItem.GetValueForName(cPdaSystemInfoItem.eSettingNameEnumerator.UNREGISTRATION_PENDING,
									getContext())))
								cAccountAuthenticator.Unregister(getContext());
						} catch (Exception ex) {
							// Exceptions on the worker thread are only logged. They never reach
							// the framework through syncResult.
							cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mCallRefresh from runnable", getContext(), ex);
						} finally {
							// The sync has ended: wake onPerformSync, which waits while the flag is set.
							moThreadingLock.lock();
							try {
								mblnSyncIsRunning = false;
								moThreadingLockCondition.signalAll();
							} finally {
								moThreadingLock.unlock();
							}
						}
					}
				};
				// Flagged before the thread starts, so the wait below lasts until the thread ends.
				mblnSyncIsRunning = true;
				// Fire the thread off
				oThread.start();
				
				/// Block while the sync is flagged as running.
				moThreadingLock.lock();
				try {
					while( mblnSyncIsRunning ) {
						/*
						 * Condition.await() can wake up spuriously,
						 * so we still need the loop!
						 */
						moThreadingLockCondition.await();
					}
				} finally {
					moThreadingLock.unlock();
				}
			}

		} catch (Exception eEx) {
			// Any failure is logged, and the sync ends with no errors recorded in syncResult.
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPerformSync", getContext(), eEx);
		}
	}

	@Override
	/** Stops the message queue sync if it is running **/
	public void onSyncCanceled() {
		super.onSyncCanceled();
		// The message queue sync is stopped only when this adapter has flagged itself running. A
		// queue sync started elsewhere is left alone.
		if (mblnSyncIsRunning)
			((cMyApp)getContext().getApplicationContext()).getMessageQueueSync().stop();
	}
	@Override
	/** Stops the message queue sync if it is running **/
	public void onSyncCanceled(Thread oThread) {
		// The base class has the thread-specific cancel callback only from Honeycomb (API 11), so
		// it is called only there.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			super.onSyncCanceled(oThread);  
		if (mblnSyncIsRunning)
			((cMyApp)getContext().getApplicationContext()).getMessageQueueSync().stop();
	}

	/**
	 * Retrieve the last sync date from memory 
	 * or ({@link android.content.SharedPreferences} if the memory value is null
	 * @param context The context used by {@link android.content.SharedPreferences}
	 * @return The date the last sync has occurred
	 */
	public static Date getLastSyncDate(Context context)
	{
		// Preferences are read only while the cache is empty.
		if (mdtmLastSyncDate == null){
			// Set the value to last save sync date we remember
			SharedPreferences oPrefs = context.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE);
			long lngLastSyncDateMillisecondsUTC = oPrefs.getLong(kPREFS_KEY_LAST_SYNC_DATE, 0);
			// A stored 0 or a missing key leaves the cache null, so callers get null when no sync
			// has been recorded.
			if (lngLastSyncDateMillisecondsUTC > 0)
				mdtmLastSyncDate = new Date(lngLastSyncDateMillisecondsUTC);
		}
		return mdtmLastSyncDate;
	}
	/**
	 * Set the date to the shared value (memory), then save it to {@link android.content.SharedPreferences} 
	 * @param context The context is used by {@link android.content.SharedPreferences}
	 * @param value The new date value of the the last sync
	 */
	public static void setLastSyncDate(Context context, Date value)
	{
		// value must not be null, because it is dereferenced on both paths. Nothing is written
		// when it equals the cached date.
		if (mdtmLastSyncDate == null || !value.equals(mdtmLastSyncDate)){
			mdtmLastSyncDate = value;
			// Store the date of the last sync only if the system has changed.
			SharedPreferences oPrefs = context.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE);
			// To do the save we need to obtain reference to the editor
			SharedPreferences.Editor oEditor = oPrefs.edit();
			oEditor.putLong(kPREFS_KEY_LAST_SYNC_DATE, value.getTime());
			// commit() writes synchronously on the calling thread, which is the sync worker thread
			// when called from onPerformSync.
			oEditor.commit();
		}
	}
	/**
	 * Find the current application's account. (There should only be one). Then call update event
	 * @param context The context the account is should be found in
	 */
	public static void UpdateSyncAdapterSettings(final Context context){
		try {
			// Find the currently registered account
			AccountManager oAccMan = AccountManager.get(context);
			// Only the first account of this type is used. Any others are ignored.
			Account[] lstRegisteredAccounts = oAccMan.getAccountsByType(context.getString(R.string.ACCOUNT_TYPE_PORTERTRAC));
			if (lstRegisteredAccounts != null && lstRegisteredAccounts.length > 0)
				// Pass the first account to the Update Sync Adapter Settings
				UpdateSyncAdapterSettings(context, lstRegisteredAccounts[0]);
		} catch(Exception ex){
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mUpdateSyncAdapterSettings", context, ex);
		}
	}
	/**
	 * Updated the period sync settings
	 * @param context The context the sync settings found
	 * @param oAccount The account which sync settings that can be updated
	 */
	public static void UpdateSyncAdapterSettings(final Context context, final Account oAccount){
		// --- Setup the automatic sync schedule
		try {
			// Nothing is changed when either the context or the account is null.
			if (context != null && oAccount != null){
				cMessageQueueSync messageQueueSync = ((cMyApp)context.getApplicationContext()).getMessageQueueSync();
				boolean blnAutoSync = ContentResolver.getSyncAutomatically(oAccount, context.getString(R.string.CONTENT_AUTHORITY_PORTERTRAC));
				// A periodic sync is kept only when the background timer interval is positive and
				// the message queue sync has no event listeners. Otherwise any periodic sync is
				// removed.
				boolean blnAutoSyncValidSettings = messageQueueSync.getBgTimerIntervalSecs() > 0 && 
						!messageQueueSync.hasEventListeners();
				if (blnAutoSync && blnAutoSyncValidSettings){
					// Get the existing periodic syncs if any
					long lngSyncPeriodSeconds = 0;
					List<PeriodicSync> lstPeriodicSyncs = ContentResolver.getPeriodicSyncs(oAccount, context.getString(R.string.CONTENT_AUTHORITY_PORTERTRAC));
					// The last periodic sync in the list is taken as the current period.
					if (lstPeriodicSyncs != null && lstPeriodicSyncs.size() > 0)
						// Get the current sync period for later check
						lngSyncPeriodSeconds = lstPeriodicSyncs.get(lstPeriodicSyncs.size() - 1).period;
					// With no periodic sync defined the period stays 0, so the first one is added
					// below at the minimum.
					// A backed-off period is reset to the minimum, e.g. 120 goes back to 30. No
					// call is made when the period is already 30.
					if (lngSyncPeriodSeconds != kBACKGROUND_SYNC_FREQUENCY_MIN){
						// Setup the time interval timer to every 30 seconds
						Bundle extras = new Bundle();
						// These extras must match those used in mBackOffSyncAdapterPeriod and in
						// the removals. addPeriodicSync updates the period of an existing sync
						// with the same account, authority and extras instead of adding a second
						// one. removePeriodicSync removes only a sync whose extras match.
						extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, false); 
						extras.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, false); 
						extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false); 
						ContentResolver.addPeriodicSync(
								oAccount,
								context.getString(R.string.CONTENT_AUTHORITY_PORTERTRAC),
								extras,
								kBACKGROUND_SYNC_FREQUENCY_MIN);
					}
				} else {
					List<PeriodicSync> lstPeriodicSyncs = ContentResolver.getPeriodicSyncs(oAccount, context.getString(R.string.CONTENT_AUTHORITY_PORTERTRAC));
					if (lstPeriodicSyncs != null){
						// Remove any periodic syncs that were once there.
						Bundle extras = new Bundle();
						extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, false); 
						extras.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, false); 
						extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false); 
						// Remove all the periodic syncs as the auto sync has now been disabled
						ContentResolver.removePeriodicSync(
								oAccount,
								context.getString(R.string.CONTENT_AUTHORITY_PORTERTRAC), 
								extras);
					}
				}
			}
		} catch(Exception ex){
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mUpdateSyncAdapterSettings", context, ex);
		}
	}
	/**
	 * Get the current sync period (in seconds) and increase it by 
	 * {@link #kBACKGROUND_SYNC_FREQUENCY_MIN} seconds until  
	 * {@link #kBACKGROUND_SYNC_FREQUENCY_MAX} if either area reached do nothing 
	 */
	private void mBackOffSyncAdapterPeriod(final Account oAccount){
		// --- Setup the automatic sync schedule
		try {
			cMessageQueueSync messageQueueSync = ((cMyApp)getContext().getApplicationContext()).getMessageQueueSync();
			boolean blnAutoSync = ContentResolver.getSyncAutomatically(oAccount, getContext().getString(R.string.CONTENT_AUTHORITY_PORTERTRAC));
			boolean blnAutoSyncValidSettings = messageQueueSync.getBgTimerIntervalSecs() > 0 &&
					!messageQueueSync.hasEventListeners(); 
			if (blnAutoSync && blnAutoSyncValidSettings){
				// Get the existing periodic syncs if any
				long lngSyncPeriodSeconds = 0;
				List<PeriodicSync> lstPeriodicSyncs = ContentResolver.getPeriodicSyncs(oAccount, getContext().getString(R.string.CONTENT_AUTHORITY_PORTERTRAC));
				if (lstPeriodicSyncs != null && lstPeriodicSyncs.size() > 0)
					lngSyncPeriodSeconds = lstPeriodicSyncs.get(lstPeriodicSyncs.size() - 1).period;
				long lngNewSyncPeriodSeconds = 0;
				// Each run adds kBACKGROUND_SYNC_FREQUENCY_MIN to the period: 30 becomes 60, then
				// 90, and so on.
				if (lngSyncPeriodSeconds > 0){
					// Increase the time between syncs
					lngNewSyncPeriodSeconds = lngSyncPeriodSeconds + kBACKGROUND_SYNC_FREQUENCY_MIN;
				} else {
					// Set as first value 
					lngNewSyncPeriodSeconds = kBACKGROUND_SYNC_FREQUENCY_MIN;
				}
				// With no periodic sync the current period is 0 and the new one is 30. Raising the
				// current one to 30 here makes the two equal, so no sync is added in that case.
				if (lngSyncPeriodSeconds < kBACKGROUND_SYNC_FREQUENCY_MIN)
					// Make sure to increase to start from the minimum
					lngSyncPeriodSeconds = kBACKGROUND_SYNC_FREQUENCY_MIN;
				// When the new period would pass kBACKGROUND_SYNC_FREQUENCY_MAX (3600 seconds),
				// it stays at 3600.
				if (lngNewSyncPeriodSeconds > kBACKGROUND_SYNC_FREQUENCY_MAX) 
					// We have reach the maximum value in the back off period. Don't increase.
					lngNewSyncPeriodSeconds = kBACKGROUND_SYNC_FREQUENCY_MAX;
				// addPeriodicSync is called only when the period actually changes. It reuses the
				// same extras, so the existing sync is updated in place.
				if (lngSyncPeriodSeconds != lngNewSyncPeriodSeconds){
					Bundle extras = new Bundle();
					extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, false); 
					extras.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, false); 
					extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false); 
					// Back off the sync period to the new value
					ContentResolver.addPeriodicSync(
							oAccount,
							getContext().getString(R.string.CONTENT_AUTHORITY_PORTERTRAC),
							extras,
							lngNewSyncPeriodSeconds);
				}
			} else {
				List<PeriodicSync> lstPeriodicSyncs = ContentResolver.getPeriodicSyncs(oAccount, getContext().getString(R.string.CONTENT_AUTHORITY_PORTERTRAC));
				if (lstPeriodicSyncs != null){
					// Remove any periodic syncs that were once there.
					Bundle extras = new Bundle();
					extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, false); 
					extras.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, false); 
					extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false); 
					// Remove all the periodic syncs as the auto sync has now been disabled
					ContentResolver.removePeriodicSync(
							oAccount,
							getContext().getString(R.string.CONTENT_AUTHORITY_PORTERTRAC), 
							extras);
				}
			}
		} catch(Exception ex){
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mUpdateSyncAdapterSettings", getContext(), ex);
		}
	}
}
