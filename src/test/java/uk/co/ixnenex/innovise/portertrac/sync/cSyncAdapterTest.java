/*
 * Drives the app's sync adapter the way the Android sync framework does. setUp stores a
 * sync-interval preference, restarts the process and logs a porter in, so an account of the app's
 * type exists. Each test then binds the adapter service and starts syncs through the ISyncAdapter
 * binder interface. mSync blocks until the adapter reports onFinished, retrying while an earlier
 * sync is still ending, and mPeriod reads back the periodic sync scheduled for the account and
 * authority. The tests check how that period grows after each background sync, when it is removed,
 * and that a pending unregistration removes the account.
 */
package uk.co.ixnenex.innovise.portertrac.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.cTestData;
import uk.co.ixnenex.innovise.portertrac.cTestHost;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cMessageQueueItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cPdaSystemInfoItem;
import uk.co.ixnenex.innovise.portertrac.ui.FrmHomeActivity;

/** The background sync, as the sync framework runs it through the bound sync adapter. */
@RunWith(RobolectricTestRunner.class)
public class cSyncAdapterTest {

	private Application moApp;
	private String mstrAuthority;
	private Account moAccount;

	@Before
	public void setUp() throws Exception {
		moApp = cTestHost.withService();
		// commit writes synchronously, so the interval is stored before the process restart that
		// follows.
		moApp.getSharedPreferences(cTestHost.kPREFS, Context.MODE_PRIVATE).edit().putInt("database-sync-interval", 20).commit();
		cTestHost.restartProcess();
		cTestData.loggedIn(moApp, "porter1", "pw1");
		mstrAuthority = moApp.getString(R.string.CONTENT_AUTHORITY_PORTERTRAC);
		// Index 0 assumes the login above registered an account of this type; with none the array
		// is empty and this throws.
		moAccount = AccountManager.get(moApp).getAccountsByType(moApp.getString(R.string.ACCOUNT_TYPE_PORTERTRAC))[0];
	}

	@Test
	public void backgroundSyncRecordsItsDateBacksOffAndCarriesOutAPendingUnregistration() throws Exception {
		ISyncAdapter oAdapter = mBindSyncAdapter();
		cMessageQueueItem oMessage = new cMessageQueueItem(moApp);
		oMessage.setMessageType(cMessageQueueItem.eMessageTypeEnumerator.OUT_STARTED);
		oMessage.IntValue = 5001;
		oMessage.Save(moApp);
		// Periods are in seconds; before any sync the scheduled period is 30.
		assertEquals(30, mPeriod());

		// Each background sync is expected to add 30 to the period: 30, then 60 after this sync,
		// then 90 after the next.
		mSync(oAdapter);
		assertNotNull(cSyncAdapter.getLastSyncDate(moApp));
		assertEquals(60, mPeriod());
		mSync(oAdapter);
		assertEquals(90, mPeriod());
		// the licence refusal stopped the upload: the message is still queued
		assertEquals(1, cMessageQueueItem.LoadAll(moApp).size());
		// once at the maximum the period stays there
		Bundle oExtras = new Bundle();
		oExtras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, false);
		oExtras.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, false);
		oExtras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);
		// Adds a periodic sync at the adapter's maximum frequency so the next sync starts from the
		// top of the range; mPeriod reads the last entry of the list.
		ContentResolver.addPeriodicSync(moAccount, mstrAuthority, oExtras, cSyncAdapter.kBACKGROUND_SYNC_FREQUENCY_MAX);
		mSync(oAdapter);
		assertEquals(3600, mPeriod());

		// With the logged-out state set to false, the queue emptied and UNREGISTRATION_PENDING
		// set, the next sync is expected to remove the account and set the flag back to "false".
		cApplicationData.sharedInstance(moApp).setUserLoggedOut(moApp, false);
		cMessageQueueItem.LoadAll(moApp).get(0).Delete(moApp);
		cPdaSystemInfoItem.SetValueForName(cPdaSystemInfoItem.eSettingNameEnumerator.UNREGISTRATION_PENDING, "true", moApp);
		mSync(oAdapter);
		assertEquals(0, AccountManager.get(moApp).getAccountsByType(moAccount.type).length);
		assertEquals("false", cPdaSystemInfoItem.GetValueForName(cPdaSystemInfoItem.eSettingNameEnumerator.UNREGISTRATION_PENDING, moApp));
		assertFalse(cSyncAdapter.getIsSyncRunning());
	}

	@Test
	public void periodicSyncRunsOnlyWhileNoScreenListensAndTheIntervalIsSet() throws Exception {
		// With no screen open, the periodic sync is already scheduled at 30 seconds.
		assertEquals(30, mPeriod());

		// While the home screen is open no periodic sync is scheduled; pausing, stopping and
		// destroying it is expected to bring the 30-second sync back.
		ActivityController<FrmHomeActivity> oHome = Robolectric.buildActivity(FrmHomeActivity.class).setup();
		assertTrue(ContentResolver.getPeriodicSyncs(moAccount, mstrAuthority).isEmpty());
		oHome.pause().stop().destroy();
		assertEquals(30, mPeriod());

		cApplicationData oData = cApplicationData.sharedInstance(moApp);
		// An interval of 0, saved and reloaded by a process restart, is expected to leave
		// UpdateSyncAdapterSettings scheduling no periodic sync at all.
		oData.DatabaseSyncInterval = 0;
		oData.SaveSettings(moApp);
		cTestHost.restartProcess();
		cSyncAdapter.UpdateSyncAdapterSettings(moApp);
		assertTrue(ContentResolver.getPeriodicSyncs(moAccount, mstrAuthority).isEmpty());
	}

	private ISyncAdapter mBindSyncAdapter() {
		Intent oBind = new Intent("android.content.SyncAdapter");
		// Creates the adapter service through Robolectric, binds it with the sync-adapter action
		// and wraps the returned binder as an ISyncAdapter proxy for startSync calls.
		return ISyncAdapter.Stub.asInterface(Robolectric.buildService(cSyncAdapterService.class, oBind).create().get().onBind(oBind));
	}

	/**
	 * Starts a sync as the framework (the system) does and waits until the adapter reports it
	 * finished; a start while the last sync's thread is still ending is tried again.
	 */
	private void mSync(ISyncAdapter oAdapter) throws Exception {
		// One-element array so the anonymous callback can hand the result out; it is read only
		// after the latch opens.
		SyncResult[] aryResult = new SyncResult[1];
		do {
			CountDownLatch oFinished = new CountDownLatch(1);
			// The calling uid is set to the system's for the startSync call and reset straight
			// after, so later binder calls in the test run with the default uid.
			ShadowBinder.setCallingUid(Process.SYSTEM_UID);
			oAdapter.startSync(new ISyncContext.Stub() {
				@Override public void sendHeartbeat() { }
				@Override public void onFinished(SyncResult oResult) { aryResult[0] = oResult; oFinished.countDown(); }
			}, mstrAuthority, moAccount, new Bundle());
			ShadowBinder.reset();
			// Fails the test if onFinished is not called within 20 seconds.
			assertTrue(oFinished.await(20, TimeUnit.SECONDS));
			// A result flagged syncAlreadyInProgress means the earlier sync had not yet ended;
			// waiting 20 ms and starting again repeats until a sync really runs.
			if (aryResult[0].syncAlreadyInProgress) Thread.sleep(20);
		} while (aryResult[0].syncAlreadyInProgress);
		assertFalse(cSyncAdapter.getIsSyncRunning());
	}

	private long mPeriod() {
		List<PeriodicSync> lstSyncs = ContentResolver.getPeriodicSyncs(moAccount, mstrAuthority);
		// The period is taken from the last entry; an empty list throws IndexOutOfBoundsException,
		// so call this only while a periodic sync is scheduled.
		return lstSyncs.get(lstSyncs.size() - 1).period;
	}
}
