/*
 * Tests the settings login reached from the login screen and the four-tab settings screen. setUp
 * starts the test service and loads the core data. Tests then open FrmSettingsActivity directly,
 * switch tabs with mTab, edit fields and trigger menu items through a fresh RoboMenu. They check
 * what was saved by restarting the process and reading cApplicationData. The last test uses the
 * database tab's buttons to clear the message queue and reset the database, then checks that five
 * tables are empty.
 */
package uk.co.ixnenex.innovise.portertrac.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.cTestData;
import uk.co.ixnenex.innovise.portertrac.cTestHost;
import uk.co.ixnenex.innovise.portertrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cMessageQueueItem;
import uk.co.ixnenex.innovise.portertrac.fragment.SettingsTabDatabaseFragment;
import uk.co.ixnenex.innovise.portertrac.fragment.SettingsTabOtherFragment;
import uk.co.ixnenex.innovise.portertrac.fragment.SettingsTabProxyFragment;
import uk.co.ixnenex.innovise.portertrac.fragment.SettingsTabWebFragment;
import uk.co.ixnenex.innovise.portertrac.webclient.cSetPDAVersionWithLocation;

/** The settings login and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class FrmSettingsActivityTest {

	private Application moApp;

	@Before
	public void setUp() throws Exception {
		moApp = cTestHost.withService();
		cTestData.coreData(moApp);
	}

	@Test
	public void settingsLoginLetsInTheAdminAndTheSettingsRight() {
		FrmLoginActivity oLogin = Robolectric.buildActivity(FrmLoginActivity.class).setup().get();

		// Empty credentials, a wrong password and a user without the settings right each show an
		// error and start nothing.
		assertEquals(moApp.getString(R.string.frmlogin_empty_credentials), mSettingsLogin(oLogin, "", ""));
		assertEquals("Password not correct", mSettingsLogin(oLogin, "porter1", "nope"));
		assertEquals(moApp.getString(R.string.frmlogin_permission_settings), mSettingsLogin(oLogin, "porter1", "pw1"));
		assertNull(shadowOf(oLogin).getNextStartedActivity());

		// Admin and super1 are both let through to the settings screen.
		mSettingsLogin(oLogin, "Admin", "<ADMIN_PASSWORD>");
		assertEquals(FrmSettingsActivity.class.getName(), shadowOf(oLogin).getNextStartedActivity().getComponent().getClassName());
		mSettingsLogin(oLogin, "super1", "pw3");
		assertEquals(FrmSettingsActivity.class.getName(), shadowOf(oLogin).getNextStartedActivity().getComponent().getClassName());

		// Cancel is expected to close the settings login; the wait ends once the fragment is
		// removed.
		oLogin.btnSettings_Click(null);
		cTestHost.idleUntil(() -> mDialog(oLogin) != null && mDialog(oLogin).getDialog() != null);
		mDialog(oLogin).getDialog().findViewById(R.id.settings_btncancel).performClick();
		cTestHost.idleUntil(() -> mDialog(oLogin) == null);
	}

	@Test
	public void tabsAreFilledFromTheSavedSettingsAndSaveWhatIsOnScreen() throws Exception {
		// A proxy URL written straight to preferences, followed by a process restart, is expected
		// to fill the proxy host field.
		moApp.getSharedPreferences(cTestHost.kPREFS, Context.MODE_PRIVATE).edit().putString("proxy-url", "proxy.local").commit();
		cTestHost.restartProcess();
		FrmSettingsActivity oSettings = Robolectric.buildActivity(FrmSettingsActivity.class).setup().get();
		ViewPager oPager = oSettings.findViewById(R.id.settings_pager);
		assertEquals(4, oPager.getAdapter().getCount());
		assertEquals("Web Service", oPager.getAdapter().getPageTitle(0));
		assertEquals("Other", oPager.getAdapter().getPageTitle(3));

		assertTrue(mTab(oSettings, 0) instanceof SettingsTabWebFragment);
		assertEquals(cTestHost.service().getUrl(), mField(oSettings, R.id.web_txturl).getText().toString());
		mField(oSettings, R.id.web_txtusername).setText("webuser");
		mField(oSettings, R.id.web_txttimeout).setText("30");
		// Each tab's fields are saved while that tab is the current page.
		mMenuItem(oSettings, R.id.action_save);

		assertTrue(mTab(oSettings, 1) instanceof SettingsTabProxyFragment);
		assertEquals("proxy.local", mField(oSettings, R.id.proxy_txthost).getText().toString());
		mField(oSettings, R.id.proxy_txthost).setText("");
		// An empty host and a port that is not a number are expected to be saved as "" and 0.
		mField(oSettings, R.id.proxy_txtport).setText("80a");
		mMenuItem(oSettings, R.id.action_save);

		assertTrue(mTab(oSettings, 2) instanceof SettingsTabDatabaseFragment);
		mField(oSettings, R.id.database_txtsyncinterval).setText("45");
		mMenuItem(oSettings, R.id.action_save);

		assertTrue(mTab(oSettings, 3) instanceof SettingsTabOtherFragment);
		((CheckBox) oSettings.findViewById(R.id.other_chkverifydelivery)).setChecked(true);
		((CheckBox) oSettings.findViewById(R.id.other_chkuseaccesspointbssid)).setChecked(true);
		mMenuItem(oSettings, R.id.action_save);
		((CheckBox) oSettings.findViewById(R.id.other_chkverifydelivery)).setChecked(false);
		// Clear is expected to reload the saved settings: the box unchecked above goes back to the
		// checked value saved before.
		mMenuItem(oSettings, R.id.action_clear);
		assertTrue(((CheckBox) oSettings.findViewById(R.id.other_chkverifydelivery)).isChecked());

		// A restart reloads cApplicationData from storage, so the asserts below read saved values,
		// not the screen.
		cTestHost.restartProcess();
		cApplicationData oData = cApplicationData.sharedInstance(moApp);
		assertEquals("webuser", oData.WebUsername);
		assertEquals(30, oData.WebTimeout);
		assertEquals("", oData.ProxyUrl);
		assertEquals(0, oData.ProxyPort);
		assertEquals(45, oData.DatabaseSyncInterval);
		assertTrue(oData.OtherVerifyDelivery);
		assertTrue(oData.OtherUseAccessPointBSSID);

		// the web client uses the saved address, and the location is the access point's BSSID
		shadowOf((ConnectivityManager) moApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo oWifi = ShadowWifiInfo.newInstance();
		shadowOf(oWifi).setBSSID("00:11:22:33:44:55");
		shadowOf((WifiManager) moApp.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(oWifi);
		// With Wi-Fi connected and OtherUseAccessPointBSSID saved, the service records the access
		// point's BSSID after " @ " in the device location.
		assertTrue(new cSetPDAVersionWithLocation().Send(moApp));
		assertEquals("10.2.3 @ 00:11:22:33:44:55", cTestHost.service().getDeviceLocation(cTestHost.kDEVICE_ID));
	}

	@Test
	public void clearQueueAndResetDatabase() throws Exception {
		cTestData.loggedIn(moApp, "porter1", "pw1");
		cMessageQueueItem oMessage = new cMessageQueueItem(moApp);
		oMessage.setMessageType(cMessageQueueItem.eMessageTypeEnumerator.OUT_STARTED);
		oMessage.IntValue = 5001;
		oMessage.Save(moApp);
		FrmSettingsActivity oSettings = Robolectric.buildActivity(FrmSettingsActivity.class).setup().get();
		// Shows the database tab so its buttons are on screen for mClickButton.
		mTab(oSettings, 2);

		mClickButton(oSettings, R.string.database_clear_queue);
		assertEquals("Clear Queue complete", ShadowToast.getTextOfLatestToast());
		// Clearing leaves exactly one message in the queue, of type OUT_CLEAR_QUEUE.
		assertEquals(1, cMessageQueueItem.LoadAll(moApp).size());
		assertEquals(cMessageQueueItem.eMessageTypeEnumerator.OUT_CLEAR_QUEUE, ((cMessageQueueItem) cMessageQueueItem.LoadAll(moApp).get(0)).getMessageType());

		mClickButton(oSettings, R.string.database_reset);
		assertEquals("Reset complete", ShadowToast.getTextOfLatestToast());
		for (String strTable : new String[] { "tbl_BU_Buildings", "tbl_EM_Employees", "tbl_TA_Tasks", "tbl_MQ_MessageQueue", "tbl_SY_SystemSettings" }) {
			// try-with-resources closes each cursor; a null selection returns every row, so a
			// count of 0 means the table is empty.
			try (Cursor oRows = cDatabaseManager.getInstance().query(strTable, null, null, null, null, moApp)) {
				assertEquals(strTable, 0, oRows.getCount());
			}
		}
	}

	// region helpers

	private static DialogFragment mDialog(FrmLoginActivity oLogin) {
		// Null while the settings login is not added.
		return (DialogFragment) oLogin.getSupportFragmentManager().findFragmentByTag("Set.Login.fgmt");
	}

	/** Opens the settings login from the login screen, enters the credentials, returns the error shown. */
	private static String mSettingsLogin(FrmLoginActivity oLogin, String strName, String strPassword) {
		oLogin.btnSettings_Click(null);
		cTestHost.idleUntil(() -> mDialog(oLogin) != null && mDialog(oLogin).getDialog() != null);
		DialogFragment oDialog = mDialog(oLogin);
		((EditText) oDialog.getDialog().findViewById(R.id.settings_txtUsername)).setText(strName);
		((EditText) oDialog.getDialog().findViewById(R.id.settings_txtPassword)).setText(strPassword);
		// The label is taken before the click so it can still be read after a successful login has
		// closed the dialog.
		TextView lblError = oDialog.getDialog().findViewById(R.id.settings_lblError);
		oDialog.getDialog().findViewById(R.id.settings_btnenter).performClick();
		// A refusal writes an error and a success closes the dialog; either one ends the wait.
		cTestHost.idleUntil(() -> lblError.length() > 0 || mDialog(oLogin) == null);
		String strError = lblError.getText().toString();
		// A refused login leaves the dialog open; it is dismissed, and the wait below makes sure
		// it is removed before the next call looks it up by tag.
		if (mDialog(oLogin) != null) mDialog(oLogin).dismiss();
		cTestHost.idleUntil(() -> mDialog(oLogin) == null);
		return strError;
	}

	private static Object mTab(FrmSettingsActivity oSettings, int intTab) {
		ViewPager oPager = oSettings.findViewById(R.id.settings_pager);
		// Switches without animation, so the page is current as soon as the looper has run.
		oPager.setCurrentItem(intTab, false);
		cTestHost.idleUntil(() -> true);
		// The returned object is only checked for its type.
		return ((FragmentPagerAdapter) oPager.getAdapter()).getItem(intTab);
	}

	private static EditText mField(FrmSettingsActivity oSettings, int intId) {
		return oSettings.findViewById(intId);
	}

	private static void mMenuItem(FrmSettingsActivity oSettings, int intId) {
		Menu oMenu = new RoboMenu(oSettings);
		// A new menu is filled on each call, so the selected item matches the current screen.
		oSettings.onCreateOptionsMenu(oMenu);
		oSettings.onOptionsItemSelected(oMenu.findItem(intId));
	}

	private static void mClickButton(FrmSettingsActivity oSettings, int intText) {
		String strText = oSettings.getString(intText);
		ArrayList<View> lstButtons = new ArrayList<>();
		// Searches the whole window for views whose text matches the string resource and clicks
		// the first; if none is found, get(0) throws IndexOutOfBoundsException.
		oSettings.getWindow().getDecorView().findViewsWithText(lstButtons, strText, View.FIND_VIEWS_WITH_TEXT);
		lstButtons.get(0).performClick();
		// Waits for the background work the button started before the toast and tables are
		// checked.
		cTestHost.waitForBackgroundTask(oSettings);
	}

	// endregion
}
