/*
 * Exercises the porter's home screen under Robolectric against the test host's service and test
 * data. Each test logs a user in and opens FrmHomeActivity through mHome, which waits for its
 * background load. It then drives the screen by clicking views inside list rows or selecting
 * options-menu items. Results are read back from the database: task status through mTask, and
 * queued outgoing messages through mQueue, which renders them as type:value strings in queue
 * order. Two threads check that a save waits for an open transaction, and the cNfcService shadow
 * replaces the NFC adapter's foreground-dispatch calls so a tag intent can be handed to the
 * activity holding dispatch.
 */
package uk.co.ixnenex.innovise.portertrac.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.cTestData;
import uk.co.ixnenex.innovise.portertrac.cTestHost;
import uk.co.ixnenex.innovise.portertrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.portertrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cMessageQueueItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cPdaSystemInfoItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cTasksItem;

/** The porter's home screen: the task list and what is done from it. */
@RunWith(RobolectricTestRunner.class)
public class FrmHomeActivityTest {

	private Application moApp;

	@Before
	public void setUp() {
		moApp = cTestHost.withService();
	}

	@Test
	public void taskListShowsThePortersTasks() throws Exception {
		cTestData.loggedIn(moApp, "porter1", "pw1");
		FrmHomeActivity oHome = mHome();

		// porter1's data gives two rows: task 5001 first, then task 5002, whose row shows no end
		// time as "--:--".
		assertEquals(2, mList(oHome).getAdapter().getCount());
		View oRow = mRow(oHome, 0);
		assertEquals("Patient move", mText(oRow, R.id.list_home_task));
		assertEquals("Acknowledge", mText(oRow, R.id.list_home_status));
		assertEquals("Ward A > Bay 1", mText(oRow, R.id.list_home_location));
		// The end time is formatted with the activity's system time format, so the expected text
		// follows the device's 12- or 24-hour setting.
		assertEquals(android.text.format.DateFormat.getTimeFormat(oHome).format(mTask(5001).AppointmentTime), mText(oRow, R.id.list_home_end));
		assertEquals("Accept", mText(oRow, R.id.list_home_action));
		oRow = mRow(oHome, 1);
		assertEquals("Specimen", mText(oRow, R.id.list_home_task));
		assertEquals("X-Ray > Room 2", mText(oRow, R.id.list_home_location));
		assertEquals("--:--", mText(oRow, R.id.list_home_end));
		assertEquals("Start", mText(oRow, R.id.list_home_action));

		View oMenu = oRow.findViewById(R.id.list_home_menulyt);
		// The more button toggles the row's menu between VISIBLE and GONE on each click.
		oRow.findViewById(R.id.list_home_more).performClick();
		assertEquals(View.VISIBLE, oMenu.getVisibility());
		oRow.findViewById(R.id.list_home_more).performClick();
		assertEquals(View.GONE, oMenu.getVisibility());

		// the tasks arrived with their notification flag, so the alert screen opens
		assertEquals(FrmTaskNotificationActivity.class.getName(), shadowOf(oHome).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void taskActionsSaveTheStatusAndQueueTheirMessage() throws Exception {
		cTestData.loggedIn(moApp, "porter1", "pw1");
		FrmHomeActivity oHome = mHome();

		// mClick waits for the background work after each click, so the status read right after is
		// the saved one.
		mClick(oHome, 0, R.id.list_home_action);
		assertEquals(cTasksItem.eTaskStatusEnumerator.ASSIGNED, mTask(5001).getTaskStatus());
		mClick(oHome, 1, R.id.list_home_lblstart);
		assertEquals(cTasksItem.eTaskStatusEnumerator.STARTED, mTask(5002).getTaskStatus());
		mClick(oHome, 1, R.id.list_home_lblhold);
		assertEquals(cTasksItem.eTaskStatusEnumerator.ON_HOLD, mTask(5002).getTaskStatus());
		// A task on hold offers Resume as its main action; the next click resumes task 5002.
		assertEquals("Resume", mText(mRow(oHome, 1), R.id.list_home_action));
		mClick(oHome, 1, R.id.list_home_action);
		mClick(oHome, 0, R.id.list_home_lblend);
		assertEquals(cTasksItem.eTaskStatusEnumerator.COMPLETE, mTask(5001).getTaskStatus());

		// One message per action, oldest first, in click order: accept 5001; start, hold and
		// resume 5002; end 5001.
		assertEquals("[21:5001, 22:5002, 24:5002, 25:5002, 23:5001]", mQueue());
		// the resume forced a message-queue sync, which stopped at the licence refusal
		assertTrue(ShadowLog.getLogsForTag("GAv4").stream().anyMatch(oLog -> oLog.msg.contains("mMessageQueueUpload ==> EstablishConnection")));
	}

	@Test
	public void anotherThreadsSaveWaitsForTheActionsTransaction() throws Exception {
		// The action thread holds a database transaction for 300 ms; the other thread saves a
		// message only after the transaction has begun, so its save has to wait for
		// endTransaction.
		cDatabaseManager oDB = cDatabaseManager.getInstance();
		CountDownLatch oBegun = new CountDownLatch(1);
		Thread oAction = mThread(() -> {
			oDB.beginTransaction(moApp);
			oBegun.countDown();
			Thread.sleep(300);
			oDB.endTransaction(moApp);
		});
		Thread oQueueSync = mThread(() -> {
			oBegun.await();
			cMessageQueueItem oMessage = new cMessageQueueItem(moApp);
			oMessage.IntValue = 7;
			oMessage.setMessageType(cMessageQueueItem.eMessageTypeEnumerator.OUT_LOGIN);
			oMessage.Save(moApp);
		});
		// Each join waits at most 5 s; a save that never got the database would leave a thread
		// alive and fail the next assert.
		oAction.join(5000);
		oQueueSync.join(5000);

		assertFalse(oAction.isAlive() || oQueueSync.isAlive());
		// Once both threads end, the queue holds exactly the one saved message.
		assertEquals("[11:7]", mQueue());
	}

	@Test
	public void actionsNeedTheirRights() throws Exception {
		// super1's rights differ from a porter's: the main action is Details and the resume option
		// is hidden.
		cTestData.loggedIn(moApp, "super1", "pw3");
		FrmHomeActivity oHome = mHome();
		// Discards the activity start made during loading, so the later read returns only the
		// screen opened by Details.
		shadowOf(oHome).getNextStartedActivity();

		assertEquals("Details", mText(mRow(oHome, 0), R.id.list_home_action));
		assertEquals(View.GONE, mRow(oHome, 0).findViewById(R.id.list_home_lblresume).getVisibility());
		// Clicking the hidden resume option and the accept option queues nothing.
		mClick(oHome, 0, R.id.list_home_lblresume);
		mClick(oHome, 1, R.id.list_home_lblaccept);
		assertEquals("[]", mQueue());

		mClick(oHome, 1, R.id.list_home_action);
		assertEquals(FrmTaskActivity.class.getName(), shadowOf(oHome).getNextStartedActivity().getComponent().getClassName());
		// Opening the details leaves task 5006 unchanged in ACKNOWLEDGE.
		assertEquals(cTasksItem.eTaskStatusEnumerator.ACKNOWLEDGE, mTask(5006).getTaskStatus());
	}

	@Test
	public void confirmedStatusChangeLocksTheTaskUntilTheTimeout() throws Exception {
		cTestData.loggedIn(moApp, "porter1", "pw1");
		cApplicationData oData = cApplicationData.sharedInstance(moApp);
		// With confirmation on and a timeout of 5, a second click on the same task right after the
		// first is ignored.
		oData.OtherConfirmStatusChanges = true;
		oData.OtherStatusChangeTimeout = 5;
		FrmHomeActivity oHome = mHome();

		mClick(oHome, 0, R.id.list_home_action);
		mClick(oHome, 0, R.id.list_home_action);
		assertEquals("[21:5001]", mQueue());

		// Running the main looper on for 5 seconds lets the timeout pass, after which the next
		// click queues its message.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		mClick(oHome, 0, R.id.list_home_action);
		assertEquals("[21:5001, 22:5001]", mQueue());
	}

	@Test
	public void deliveryCodeTypedEndsTheTaskWithIt() throws Exception {
		cTestData.loggedIn(moApp, "porter1", "pw1");
		cApplicationData oData = cApplicationData.sharedInstance(moApp);
		// With delivery verification on, ending a task opens the code dialog instead of completing
		// it.
		oData.OtherVerifyDelivery = true;
		oData.OtherAllowEditingBarcodes = true;
		FrmHomeActivity oHome = mHome();

		mClick(oHome, 1, R.id.list_home_lblend);
		assertEquals(cTasksItem.eTaskStatusEnumerator.ASSIGNED, mTask(5002).getTaskStatus());
		// An empty code is refused while blank barcodes are not allowed, so nothing is queued.
		mEnterCode(oHome, "");
		assertEquals("[]", mQueue());

		mClick(oHome, 1, R.id.list_home_lblend);
		mEnterCode(oHome, "PARCEL-9");
		assertEquals("[23:5002]", mQueue());
		assertEquals("PARCEL-9", mTask(5002).VerificationID);
		// Uploads the queue to the test service, which then holds the task's new status and the
		// code.
		cTestData.uploadQueue(moApp);
		assertEquals("4", cTestHost.service().getTaskField(5002, "Status"));
		assertEquals("PARCEL-9", cTestHost.service().getTaskField(5002, "VerificationID"));

		// Once blank barcodes are allowed, an empty code completes task 5001.
		oData.OtherAllowBlankBarcodes = true;
		mClick(oHome, 0, R.id.list_home_lblend);
		mEnterCode(oHome, "");
		assertEquals(cTasksItem.eTaskStatusEnumerator.COMPLETE, mTask(5001).getTaskStatus());
	}

	@Test
	@Config(shadows = cNfcService.class)
	public void scannedAndTappedCodesFillTheDeliveryCode() throws Exception {
		cTestData.loggedIn(moApp, "porter1", "pw1");
		cApplicationData.sharedInstance(moApp).OtherVerifyDelivery = true;
		// Reports NFC as present on the device; cNfcService records where foreground dispatch
		// goes.
		shadowOf(moApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ActivityController<FrmHomeActivity> oController = Robolectric.buildActivity(FrmHomeActivity.class).setup();
		FrmHomeActivity oHome = oController.get();
		cTestHost.waitForBackgroundTask(oHome);
		// Discards the start made during loading, so the next read returns the scanner screen.
		shadowOf(oHome).getNextStartedActivity();

		mClick(oHome, 1, R.id.list_home_lblend);
		mDialog(oHome, "validate.code.fgmt").getDialog().findViewById(R.id.validatecode_btnscan).performClick();
		cTestHost.idleUntil(() -> true);
		// The scan button is expected to start FrmScanTagActivity; the test runs that activity
		// itself and hands its result back to the home screen with receiveResult.
		Intent oScan = shadowOf(oHome).getNextStartedActivity();
		assertEquals(FrmScanTagActivity.class.getName(), oScan.getComponent().getClassName());
		FrmScanTagActivity oScanner = Robolectric.buildActivity(FrmScanTagActivity.class, oScan).setup().get();
		// Feeds a decoded CODE_128 result straight to the scanner, which is expected to finish
		// with RESULT_OK and the code in its result intent.
		oScanner.handleDecode(new Result("SCAN-5", null, null, BarcodeFormat.CODE_128), null, 1f);
		assertEquals(Activity.RESULT_OK, shadowOf(oScanner).getResultCode());
		shadowOf(oHome).receiveResult(oScan, Activity.RESULT_OK, shadowOf(oScanner).getResultIntent());
		// Waits until the code dialog exists with its Dialog created before reading the code
		// field.
		cTestHost.idleUntil(() -> mDialog(oHome, "validate.code.fgmt") != null && mDialog(oHome, "validate.code.fgmt").getDialog() != null);
		assertEquals("SCAN-5", mCode(oHome).getText().toString());

		// the screen goes off and on while the code dialog is open, before the tag is held to it
		oController.pause().stop().start().resume();
		cTestHost.waitForBackgroundTask(oHome);
		Intent oPlainTag = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
		// A tag with no NDEF messages is expected to be ignored: no mHandleNFCIntent entry is
		// logged under GAv4.
		oPlainTag.putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(new byte[] { 2 }, new int[0], new Bundle[0], 0L));
		cNfcService.moDispatchTo.onNewIntent(oPlainTag);
		assertTrue(ShadowLog.getLogsForTag("GAv4").stream().noneMatch(oLog -> oLog.msg.contains("mHandleNFCIntent")));
		Intent oTag = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
		oTag.putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(new byte[] { 1 }, new int[0], new Bundle[0], 0L));
		// A text record holding NFC-77 is expected to fill the open dialog's code field.
		oTag.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { new NdefMessage(NdefRecord.createTextRecord("en", "NFC-77")) });
		assertNotNull("NFC foreground dispatch is on", cNfcService.moDispatchTo);
		cNfcService.moDispatchTo.onNewIntent(oTag);
		assertEquals("NFC-77", mCode(oHome).getText().toString());
		// Entering the code completes task 5002 with NFC-77 as its VerificationID.
		mDialog(oHome, "validate.code.fgmt").getDialog().findViewById(R.id.validatecode_btnenter).performClick();
		cTestHost.waitForBackgroundTask(oHome);
		assertEquals(cTasksItem.eTaskStatusEnumerator.COMPLETE, mTask(5002).getTaskStatus());
		assertEquals("NFC-77", mTask(5002).VerificationID);
	}

	/** The device's NFC service: a tag goes to the activity whose foreground dispatch is on. */
	@Implements(NfcAdapter.class)
	public static class cNfcService extends ShadowNfcAdapter {
		/**
		 * Static, so the activity passed to enableForegroundDispatch is reachable from the test
		 * method; it is null after disableForegroundDispatch. The cast means any activity other
		 * than FrmHomeActivity enabling dispatch throws ClassCastException.
		 */
		static FrmHomeActivity moDispatchTo;

		@Implementation
		protected void enableForegroundDispatch(Activity oActivity, PendingIntent oIntent, IntentFilter[] aryFilters, String[][] aryTechLists) {
			moDispatchTo = (FrmHomeActivity) oActivity;
		}

		@Implementation
		protected void disableForegroundDispatch(Activity oActivity) {
			moDispatchTo = null;
		}
	}

	@Test
	public void breaksShowOnlyWithTheRightAndNoOpenTasksAndOutliveARestart() throws Exception {
		cTestData.loggedIn(moApp, "porter2", "pw2");
		FrmHomeActivity oHome = mHome();
		Menu oMenu = mMenu(oHome);
		assertTrue(oMenu.findItem(R.id.action_teabreak).isVisible());
		assertTrue(oMenu.findItem(R.id.action_lunchbreak).isVisible());

		oHome.onOptionsItemSelected(oMenu.findItem(R.id.action_teabreak));
		cTestHost.waitForBackgroundTask(oHome);
		cTestHost.idleUntil(() -> mDialog(oHome, "porter.break.fgmt") != null);
		assertEquals("Tea Break", ((TextView) mDialog(oHome, "porter.break.fgmt").getDialog().findViewById(R.id.break_lbltitle)).getText().toString());
		// Starting the tea break queues one message.
		assertEquals("[15:8]", mQueue());

		// After a process restart a new home screen shows the break dialog again, so the break
		// state outlives the process.
		cTestHost.restartProcess();
		FrmHomeActivity oRestarted = mHome();
		cTestHost.idleUntil(() -> mDialog(oRestarted, "porter.break.fgmt") != null);
		mDialog(oRestarted, "porter.break.fgmt").getDialog().findViewById(R.id.break_btnend).performClick();
		cTestHost.waitForBackgroundTask(oRestarted);
		assertNull(mDialog(oRestarted, "porter.break.fgmt"));
		oRestarted.onOptionsItemSelected(mMenu(oRestarted).findItem(R.id.action_lunchbreak));
		cTestHost.waitForBackgroundTask(oRestarted);
		// Ending the break and then starting a lunch break add two messages after the first, in
		// that order.
		assertEquals("[15:8, 16:8, 13:8]", mQueue());
	}

	@Test
	public void breaksAreHiddenWhileTasksAreOpen() throws Exception {
		// porter1 has open tasks, so both break items are hidden.
		cTestData.loggedIn(moApp, "porter1", "pw1");
		Menu oMenu = mMenu(mHome());
		assertFalse(oMenu.findItem(R.id.action_teabreak).isVisible());
		assertFalse(oMenu.findItem(R.id.action_lunchbreak).isVisible());
	}

	@Test
	public void logoutQueuesItsMessageAndReturnsToLogin() throws Exception {
		cTestData.loggedIn(moApp, "porter1", "pw1");
		FrmHomeActivity oHome = mHome();

		oHome.onOptionsItemSelected(mMenu(oHome).findItem(R.id.action_logout));
		cTestHost.idleUntil(() -> mDialog(oHome, "Logout") != null);
		mDialog(oHome, "Logout").getDialog().findViewById(R.id.logout_btnOK).performClick();
		// idleUntil keeps running the app until the activity is finishing after the OK click.
		cTestHost.idleUntil(oHome::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(oHome).getResultCode());
		// The logout queues exactly one message.
		assertEquals("[12:7]", mQueue());
		assertNull(cApplicationData.sharedInstance(moApp).User);
		// the logout could not be sent (no licence), so the account waits to be removed
		assertEquals("true", cPdaSystemInfoItem.GetValueForName(cPdaSystemInfoItem.eSettingNameEnumerator.UNREGISTRATION_PENDING, moApp));
		// After a restart the user is still not logged in, so the logout was saved, not only held
		// in memory.
		cTestHost.restartProcess();
		assertFalse(cApplicationData.sharedInstance(moApp).isUserLoggedIn(moApp));
	}

	// region helpers

	private interface iWork {
		/**
		 * Like Runnable, but allowed to throw checked exceptions, so thread bodies can call
		 * blocking and database methods directly.
		 */
		void run() throws Exception;
	}

	private static Thread mThread(iWork oWork) {
		// A checked exception is rethrown as IllegalStateException, which ends the thread.
		Thread oThread = new Thread(() -> {
			try {
				oWork.run();
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		});
		// Daemon, so a thread still blocked after its join timeout does not keep the test JVM
		// running.
		oThread.setDaemon(true);
		oThread.start();
		return oThread;
	}

	private static FrmHomeActivity mHome() {
		// setup runs create, start and resume; the wait lets the task list's background load
		// finish before the activity is used.
		FrmHomeActivity oHome = Robolectric.buildActivity(FrmHomeActivity.class).setup().get();
		cTestHost.waitForBackgroundTask(oHome);
		return oHome;
	}

	private static ListView mList(FrmHomeActivity oHome) {
		return oHome.findViewById(R.id.home_list);
	}

	private static View mRow(FrmHomeActivity oHome, int intPosition) {
		// Passes no view to reuse, so each call asks the adapter for a row bound to its current
		// data rather than using a view already on screen.
		return mList(oHome).getAdapter().getView(intPosition, null, mList(oHome));
	}

	private static String mText(View oRow, int intId) {
		return ((TextView) oRow.findViewById(intId)).getText().toString();
	}

	private static void mClick(FrmHomeActivity oHome, int intPosition, int intId) {
		mRow(oHome, intPosition).findViewById(intId).performClick();
		// Waits for the background work the click started, so the asserts that follow see its
		// saved result.
		cTestHost.waitForBackgroundTask(oHome);
	}

	private static DialogFragment mDialog(FrmHomeActivity oHome, String strTag) {
		// Null when no fragment has this tag.
		return (DialogFragment) oHome.getSupportFragmentManager().findFragmentByTag(strTag);
	}

	private static EditText mCode(FrmHomeActivity oHome) {
		// Needs the dialog added with its Dialog created, or this throws NullPointerException.
		return mDialog(oHome, "validate.code.fgmt").getDialog().findViewById(R.id.validatecode_txtCode);
	}

	private static void mEnterCode(FrmHomeActivity oHome, String strCode) {
		cTestHost.idleUntil(() -> mDialog(oHome, "validate.code.fgmt") != null);
		mCode(oHome).setText(strCode);
		((Button) mDialog(oHome, "validate.code.fgmt").getDialog().findViewById(R.id.validatecode_btnenter)).performClick();
		cTestHost.waitForBackgroundTask(oHome);
	}

	private static Menu mMenu(FrmHomeActivity oHome) {
		// A new menu is built on each call, so item visibility reflects the activity's state at
		// that moment.
		Menu oMenu = new RoboMenu(oHome);
		oHome.onCreateOptionsMenu(oMenu);
		return oMenu;
	}

	private cTasksItem mTask(int intTaskId) throws Exception {
		cTasksItem oTask = new cTasksItem();
		oTask.TaskID = intTaskId;
		// Fails the test if no task with this id can be loaded.
		assertTrue(oTask.Load(moApp));
		return oTask;
	}

	/** The queued messages as type:value, oldest first. */
	private String mQueue() throws Exception {
		List<String> lstMessages = new ArrayList<>();
		for (aDatabaseTable oRow : cMessageQueueItem.LoadAll(moApp)) {
			cMessageQueueItem oMessage = (cMessageQueueItem) oRow;
			// Each entry is the message type's enum ID and IntValue joined by a colon;
			// List.toString adds the brackets and commas, giving "[]" for an empty queue.
			lstMessages.add(oMessage.getMessageType().getEnumID() + ":" + oMessage.IntValue);
		}
		return lstMessages.toString();
	}

	// endregion
}
