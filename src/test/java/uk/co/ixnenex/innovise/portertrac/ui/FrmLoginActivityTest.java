/*
 * Covers the login screen in several cases: a new install opening the settings login, and a
 * successful login that starts the home screen, queues a login message, registers an account and
 * survives a process restart. It also covers the error text for each refused login, leaving the
 * screen while a login is running, and copying the database by long-pressing the sync button. Each
 * test builds FrmLoginActivity with Robolectric; mLogin fills both fields, calls the click handler
 * directly and waits for the background login before reading the error label.
 */
package uk.co.ixnenex.innovise.portertrac.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.cMyApp;
import uk.co.ixnenex.innovise.portertrac.cTestData;
import uk.co.ixnenex.innovise.portertrac.cTestHost;
import uk.co.ixnenex.innovise.portertrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.portertrac.database.cDatabaseHelper;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cMessageQueueItem;
import uk.co.ixnenex.sdk.cEigoLogger;

@RunWith(RobolectricTestRunner.class)
public class FrmLoginActivityTest {

	@Test
	public void newInstallShowsVersionAndSettingsLogin() {
		cTestHost.newInstall();
		FrmLoginActivity oLogin = Robolectric.buildActivity(FrmLoginActivity.class).setup().get();
		// On a new install the settings-login dialog is expected to open on its own; the test
		// waits until it is added.
		cTestHost.idleUntil(() -> oLogin.getSupportFragmentManager().findFragmentByTag("Set.Login.fgmt") != null);

		assertTrue(oLogin.getApplication() instanceof cMyApp);
		assertEquals("Version 1.0.18 (Build 18)", ((TextView) oLogin.findViewById(R.id.login_lblVersion)).getText().toString());
		DialogFragment oDialog = (DialogFragment) oLogin.getSupportFragmentManager().findFragmentByTag("Set.Login.fgmt");
		assertNotNull(oDialog.getDialog().findViewById(R.id.settings_txtUsername));
	}

	@Test
	public void goodLoginOpensHomeQueuesLoginAndStaysLoggedInAfterRestart() throws Exception {
		Application oApp = cTestHost.withService();
		cTestData.coreData(oApp);
		FrmLoginActivity oLogin = Robolectric.buildActivity(FrmLoginActivity.class).setup().get();

		mLogin(oLogin, "porter1", "pw1");

		Intent oNext = shadowOf(oLogin).getNextStartedActivity();
		assertEquals(FrmHomeActivity.class.getName(), oNext.getComponent().getClassName());
		ArrayList<aDatabaseTable> lstQueue = cMessageQueueItem.LoadAll(oApp);
		assertEquals(cMessageQueueItem.eMessageTypeEnumerator.OUT_LOGIN, ((cMessageQueueItem) lstQueue.get(0)).getMessageType());
		// The login message carries 7, the EmployeeID of porter1 checked after the restart below.
		assertEquals(7, ((cMessageQueueItem) lstQueue.get(0)).IntValue);
		assertEquals(1, AccountManager.get(oApp).getAccountsByType(oApp.getString(R.string.ACCOUNT_TYPE_PORTERTRAC)).length);

		cTestHost.restartProcess();
		FrmLoginActivity oRestarted = Robolectric.buildActivity(FrmLoginActivity.class).setup().get();
		// A fresh login screen after the restart goes straight to the home screen with no
		// credentials entered.
		assertEquals(FrmHomeActivity.class.getName(), shadowOf(oRestarted).getNextStartedActivity().getComponent().getClassName());
		assertEquals(7, cApplicationData.sharedInstance(oApp).User.EmployeeID);
	}

	@Test
	public void failedLoginsShowTheirReason() throws Exception {
		Application oApp = cTestHost.withService();
		cTestData.coreData(oApp);
		FrmLoginActivity oLogin = Robolectric.buildActivity(FrmLoginActivity.class).setup().get();

		assertEquals(oApp.getString(R.string.frmlogin_empty_credentials), mLogin(oLogin, "porter1", ""));
		assertEquals("Username not found or not valid", mLogin(oLogin, "nobody", "pw1"));
		assertEquals("Password not correct", mLogin(oLogin, "porter1", "wrong"));
		// The password check is case-sensitive: PW1 is refused.
		assertEquals("Password not correct", mLogin(oLogin, "porter1", "PW1"));
		assertEquals(oApp.getString(R.string.frmlogin_permission_app), mLogin(oLogin, "clerk1", "pw4"));
		// P1 is refused until OtherLoginInitials is turned on below, after which the same
		// credentials log in.
		assertEquals("Username not found or not valid", mLogin(oLogin, "P1", "pw1"));
		// None of the refused logins queued a message.
		assertEquals(0, cMessageQueueItem.LoadAll(oApp).size());

		cApplicationData.sharedInstance(oApp).OtherLoginInitials = true;
		mLogin(oLogin, "P1", "pw1");
		assertEquals(FrmHomeActivity.class.getName(), shadowOf(oLogin).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void leavingDuringALoginClosesItsOverlayAndDropsItsResult() throws Exception {
		Application oApp = cTestHost.withService();
		cTestData.coreData(oApp);
		ActivityController<FrmLoginActivity> oController = Robolectric.buildActivity(FrmLoginActivity.class).setup();
		FrmLoginActivity oLogin = oController.get();
		((EditText) oLogin.findViewById(R.id.login_txtUsername)).setText("porter1");
		((EditText) oLogin.findViewById(R.id.login_txtPassword)).setText("pw1");

		oLogin.btnLogon_Click(null);
		// The overlay shown while the login runs is the latest dialog created.
		Dialog oOverlay = ShadowDialog.getLatestDialog();
		assertTrue(oOverlay.isShowing());
		// Destroying the activity is expected to close the overlay.
		oController.pause().stop().destroy();
		assertFalse(oOverlay.isShowing());
		// Waits until the background login has set User and no AsyncTask thread is still active,
		// so any result it delivered would already have started an activity.
		cTestHost.idleUntil(() -> cApplicationData.sharedInstance(oApp).User != null && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		assertNull(shadowOf(oLogin).getNextStartedActivity());
	}

	@Test
	public void longPressOnSyncCopiesTheDatabase() throws Exception {
		Application oApp = cTestHost.withService();
		cTestData.coreData(oApp);
		// With external storage reported as mounted, the copy goes under the app's external files
		// directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FrmLoginActivity oLogin = Robolectric.buildActivity(FrmLoginActivity.class).setup().get();

		oLogin.findViewById(R.id.login_btnSync).performLongClick();
		cTestHost.waitForBackgroundTask(oLogin);

		File oDatabase = oApp.getDatabasePath(cDatabaseHelper.kDATABASE_NAME);
		File oCopy = new File(cEigoLogger.GetFilesRootDir(oApp), cDatabaseHelper.kDATABASE_NAME);
		assertTrue(oCopy.getPath(), oCopy.getPath().endsWith("/Android/data/uk.co.ixnenex.innovise.portertrac/Files/portertrac.db"));
		// The copy must match the database byte for byte.
		assertArrayEquals(Files.readAllBytes(oDatabase.toPath()), Files.readAllBytes(oCopy.toPath()));
	}

	/** Types the credentials, taps Log in and returns the error shown. */
	private static String mLogin(FrmLoginActivity oLogin, String strName, String strPassword) {
		((EditText) oLogin.findViewById(R.id.login_txtUsername)).setText(strName);
		((EditText) oLogin.findViewById(R.id.login_txtPassword)).setText(strPassword);
		// The click handler is called directly with a null view.
		oLogin.btnLogon_Click(null);
		cTestHost.waitForBackgroundTask(oLogin);
		return ((TextView) oLogin.findViewById(R.id.login_lblError)).getText().toString();
	}
}
