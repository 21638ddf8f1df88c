/*
 * Robolectric tests of the full database sync and the message-queue sync against a test web
 * service that refuses the device licence, so each sync stops at its connection step. setUp gives
 * a fresh install. The helpers register a cFullDatabaseSync listener to record progress steps and
 * wait for the sync dialog to turn cancelable. The tests check the status text and that neither
 * data nor a queued message is lost. They also cover the server time error when nothing listens,
 * and that a stopped sync lets a later background run finish.
 */
package uk.co.ixnenex.innovise.portertrac.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.cMyApp;
import uk.co.ixnenex.innovise.portertrac.cTestHost;
import uk.co.ixnenex.innovise.portertrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cMessageQueueItem;
import uk.co.ixnenex.innovise.portertrac.ui.FrmLoginActivity;
import uk.co.ixnenex.innovise.portertrac.webclient.cServerTime;

/** The full database sync and the message-queue sync, as the app starts them, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class cSyncTest {

	private Application moApp;

	@Before
	public void setUp() {
		moApp = cTestHost.withService();
	}

	@Test
	public void syncOnLoginScreenStopsAtTheLicenceRefusal() throws Exception {
		// The listener is registered before the tap so the very first progress step is recorded.
		List<Integer> lstSteps = mRecordSteps();
		FrmLoginActivity oLogin = Robolectric.buildActivity(FrmLoginActivity.class).setup().get();

		oLogin.btnSync_Click(null);
		TextView lblStatus = mWaitForSyncEnd(oLogin);

		assertEquals(R.string.fds_establising_connection, (int) lstSteps.get(0));
		// Exactly one step is recorded: the licence refusal ends the sync before any table
		// download, so tbl_BU_Buildings stays empty.
		assertEquals(1, lstSteps.size());
		assertEquals("Device {" + cTestHost.kDEVICE_ID + "} is not licenced on 127.0.0.1", lblStatus.getText().toString());
		try (Cursor oBuildings = cDatabaseManager.getInstance().query("tbl_BU_Buildings", null, null, null, null, moApp)) {
			assertEquals(0, oBuildings.getCount());
		}
	}

	@Test
	public void syncWithNoServerShowsTheConnectionError() throws Exception {
		// Port 0 takes a free port, and closing the socket when the try ends leaves nothing
		// listening there, so the connection fails.
		try (ServerSocket oSocket = new ServerSocket(0)) {
			cApplicationData.sharedInstance(moApp).WebUrl = "http://127.0.0.1:" + oSocket.getLocalPort() + "/PDAServices.asmx";
		}
		FrmLoginActivity oLogin = Robolectric.buildActivity(FrmLoginActivity.class).setup().get();

		oLogin.btnSync_Click(null);

		// With no server, the status shows a server time error instead of the licence message.
		assertTrue(mWaitForSyncEnd(oLogin).getText().toString().startsWith("Server Time Error: "));
	}

	@Test
	public void messageQueueSyncShowsItsNotificationAndKeepsTheMessage() throws Exception {
		moApp.getSharedPreferences(cTestHost.kPREFS, Context.MODE_PRIVATE).edit().putInt("database-sync-interval", 1).commit();
		cServerTime.RefreshNow(moApp);
		// An OUT_LOGIN message with IntValue 7 is queued. The refused licence must leave it in
		// place, so the queue still holds one message at the end.
		cMessageQueueItem oMessage = new cMessageQueueItem(moApp);
		oMessage.setMessageType(cMessageQueueItem.eMessageTypeEnumerator.OUT_LOGIN);
		oMessage.IntValue = 7;
		oMessage.Save(moApp);
		ShadowNotificationManager oNotifications = shadowOf((NotificationManager) moApp.getSystemService(Context.NOTIFICATION_SERVICE));
		cMessageQueueSync oSync = ((cMyApp) moApp).getMessageQueueSync();

		// The stand-in answers one request at a time: holding it keeps the sync at its connection step.
		synchronized (cTestHost.service()) {
			// The sync is started while this thread holds the service's monitor, so the
			// connection-step notification can be read before the sync moves past it.
			cMyApp.RunMessageQueueSync(moApp);
			cTestHost.idleUntil(() -> oNotifications.getNotification(cMyApp.kNOTIFCATION_KEY_SYNC) != null);
			assertEquals(moApp.getString(R.string.notification_establishing_connection),
					shadowOf(oNotifications.getNotification(cMyApp.kNOTIFCATION_KEY_SYNC)).getContentText());
		}
		// Once the monitor is released, the test waits until the notification has been removed and
		// the sync reports it is not busy.
		cTestHost.idleUntil(() -> oNotifications.getNotification(cMyApp.kNOTIFCATION_KEY_SYNC) == null && !oSync.getIsBusy());
		oSync.Dispose();

		assertEquals(1, cMessageQueueItem.LoadAll(moApp).size());
		// The licence refusal must also reach analytics as a hit carrying the refusal text.
		assertTrue(ShadowLog.getLogsForTag("GAv4").stream().anyMatch(oLog -> oLog.msg.contains("is not licenced on 127.0.0.1")));
	}

	@Test
	public void aStoppedSyncLetsTheNextRunAndABackgroundCallerWaitsForIt() throws Exception {
		// A synchronized list, because the completion callback may run on the caller thread rather
		// than the test thread.
		List<String> lstResults = java.util.Collections.synchronizedList(new ArrayList<>());
		cFullDatabaseSync.setOnSyncEventListener(new iFullDatabaseSync_EventListener() {
			@Override public void onFullDatabaseSyncStart() { }
			@Override public void onFullDatabaseSyncProgress(int intPosition, int intTotal, int intResId) { }
			@Override public void onFullDatabaseSyncComplete(boolean blnSuccess, String strError) { lstResults.add(blnSuccess + " " + strError); }
		});

		// stop is called before any run, and the next run must still happen. join waits up to 20
		// seconds. The asserts then expect exactly one failed completion and no sync running,
		// which holds only if StartSyncImmediately returned after its sync ended.
		cFullDatabaseSync.stop();
		Thread oCaller = new Thread(() -> cFullDatabaseSync.StartSyncImmediately(moApp));
		oCaller.start();
		oCaller.join(20000);

		assertEquals("[false Device {" + cTestHost.kDEVICE_ID + "} is not licenced on 127.0.0.1]", lstResults.toString());
		assertFalse(cFullDatabaseSync.getIsSyncRunning());
	}

	private static List<Integer> mRecordSteps() {
		// Progress resource ids are appended in the order they are reported; the caller reads the
		// list after the sync ends.
		List<Integer> lstSteps = new ArrayList<>();
		cFullDatabaseSync.setOnSyncEventListener(new iFullDatabaseSync_EventListener() {
			@Override public void onFullDatabaseSyncStart() { }
			@Override public void onFullDatabaseSyncProgress(int intPosition, int intTotal, int intResId) { lstSteps.add(intResId); }
			@Override public void onFullDatabaseSyncComplete(boolean blnSuccess, String strError) { }
		});
		return lstSteps;
	}

	/** The sync dialog becomes cancelable when it shows a failure. */
	private static TextView mWaitForSyncEnd(FrmLoginActivity oLogin) {
		// Repeats the fragment lookup on each poll, because the fragment and its Dialog may appear
		// only after several looper turns.
		cTestHost.idleUntil(() -> {
			DialogFragment oDialog = (DialogFragment) oLogin.getSupportFragmentManager().findFragmentByTag("Sync.Prog.fgmt");
			return oDialog != null && oDialog.getDialog() != null && shadowOf(oDialog.getDialog()).isCancelable();
		});
		DialogFragment oDialog = (DialogFragment) oLogin.getSupportFragmentManager().findFragmentByTag("Sync.Prog.fgmt");
		// Once the dialog is cancelable, the sync must already have stopped running.
		assertFalse(cFullDatabaseSync.getIsSyncRunning());
		TextView lblStatus = oDialog.getDialog().findViewById(R.id.sync_lblstatus);
		assertNotNull(lblStatus);
		return lblStatus;
	}
}
