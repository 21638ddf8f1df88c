/*
 * Robolectric tests of what Android itself drives in the app, each on a fresh install whose
 * settings point at a newly started test web service. They post and clear notifications through
 * cMyApp and broadcast boot completion to check which activity starts. They query the content
 * provider by table and by named query after cTestData loads core data and logs porter1 in. They
 * also read the analytics hits logged under the GAv4 tag.
 */
package uk.co.ixnenex.innovise.portertrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import uk.co.ixnenex.innovise.portertrac.provider.cContentProvider;
import uk.co.ixnenex.innovise.portertrac.ui.FrmLoginActivity;

/** The parts Android starts: notifications, the boot receiver, the content provider, analytics. */
@RunWith(RobolectricTestRunner.class)
public class cMyAppTest {

	private Application moApp;

	@Before
	public void setUp() {
		// Runs before each test, so the app's static state is reset and no data carries over from
		// an earlier test.
		moApp = cTestHost.withService();
	}

	@Test
	public void notificationsArePostedWithTheirTextsOpenLoginAndAreCleared() {
		cMyApp oApp = (cMyApp) moApp;
		ShadowNotificationManager oNotifications = shadowOf((NotificationManager) moApp.getSystemService(Context.NOTIFICATION_SERVICE));

		// The sync notification passes a string resource and progress 1 of 4. The tasks one passes
		// true and literal text, and the asserts below show that it gets Notification.DEFAULT_ALL.
		oApp.Notification(cMyApp.kNOTIFCATION_KEY_SYNC, 4, 1, false, R.string.notification_uploading_message_queue, android.R.drawable.stat_sys_upload);
		oApp.Notification(cMyApp.kNOTIFCATION_KEY_TASKS, 0, 0, true, "2 new or updated task(s)", android.R.drawable.stat_sys_warning);

		Notification oSync = oNotifications.getNotification(cMyApp.kNOTIFCATION_KEY_SYNC);
		assertEquals("PorterTrac Sync", shadowOf(oSync).getContentTitle());
		assertEquals("Sending updates…", shadowOf(oSync).getContentText());
		assertEquals(4, shadowOf(oSync).getMax());
		assertEquals(1, shadowOf(oSync).getProgress());
		Notification oTasks = oNotifications.getNotification(cMyApp.kNOTIFCATION_KEY_TASKS);
		assertEquals("PorterTrac Tasks", shadowOf(oTasks).getContentTitle());
		assertEquals(Notification.DEFAULT_ALL, oTasks.defaults);
		// Only the last saved intent of the pending intent is checked: it must open
		// FrmLoginActivity.
		Intent[] aryOpened = shadowOf(oTasks.contentIntent).getSavedIntents();
		assertEquals(FrmLoginActivity.class.getName(), aryOpened[aryOpened.length - 1].getComponent().getClassName());

		oApp.HideNotification(cMyApp.kNOTIFCATION_KEY_SYNC);
		assertNull(oNotifications.getNotification(cMyApp.kNOTIFCATION_KEY_SYNC));
		// Passing -1 for both text and icon is allowed; the assert shows the small icon falls back
		// to the launcher icon.
		oApp.Notification(cMyApp.kNOTIFCATION_KEY_SYNC, 0, 0, true, -1, -1);
		assertEquals(R.drawable.ic_launcher, oNotifications.getNotification(cMyApp.kNOTIFCATION_KEY_SYNC).getSmallIcon().getResId());
		// After this call the shadow manager must hold no notification under either key.
		oApp.HideAllNotifications();
		assertEquals(0, oNotifications.size());
	}

	@Test
	public void bootStartsTheLoginScreen() {
		moApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

		// idleUntil pumps the main looper until a start is recorded, failing after 20 seconds.
		cTestHost.idleUntil(() -> shadowOf(moApp).peekNextStartedActivity() != null);
		Intent oStarted = shadowOf(moApp).getNextStartedActivity();
		assertEquals(FrmLoginActivity.class.getName(), oStarted.getComponent().getClassName());
		// The receiver starts the screen from a non-activity context, which needs
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((oStarted.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void contentProviderAnswersTablesAndCustomQueries() throws Exception {
		// Loads core data and logs porter1 in, so the buildings table and the task list have rows
		// to return.
		cTestData.loggedIn(moApp, "porter1", "pw1");

		try (Cursor oBuildings = moApp.getContentResolver().query(cContentProvider.getUriFor(moApp, "tbl_BU_Buildings"), null, null, null, null)) {
			assertEquals(2, oBuildings.getCount());
		}
		// Named queries take their arguments as selectionArgs: user-login takes a user name, and
		// task-list is given "1" and returns two rows.
		try (Cursor oLogin = moApp.getContentResolver().query(cContentProvider.getUriFor(moApp, "user-login"), null, null, new String[] { "porter2" }, null)) {
			assertTrue(oLogin.moveToFirst());
			assertEquals(8, oLogin.getInt(oLogin.getColumnIndexOrThrow("EM_EmployeeID")));
		}
		try (Cursor oTasks = moApp.getContentResolver().query(cContentProvider.getUriFor(moApp, "task-list"), null, null, new String[] { "1" }, null)) {
			assertEquals(2, oTasks.getCount());
			assertTrue(oTasks.moveToFirst());
			assertEquals("Patient move", oTasks.getString(oTasks.getColumnIndexOrThrow("TT_TaskTypeName")));
		}
		// An unknown table name yields a null cursor rather than an exception.
		assertNull(moApp.getContentResolver().query(cContentProvider.getUriFor(moApp, "no-such-table"), null, null, null, null));
	}

	@Test
	public void analyticsGetScreenViewsAndExceptionsWithoutTouchingTheApp() {
		// The handler is captured first so the test can show that the analytics setup leaves the
		// default uncaught exception handler in place.
		Thread.UncaughtExceptionHandler oHandler = Thread.getDefaultUncaughtExceptionHandler();
		ActivityController<FrmLoginActivity> oLogin = Robolectric.buildActivity(FrmLoginActivity.class).setup();
		oLogin.pause().stop();
		cApplicationData.LogExceptionInGoogleAnalytics("Sync", "timeout", moApp, new IllegalStateException("no answer"));

		// Hits are read in log order: the login screen view, a screen view with no screen name,
		// then the exception.
		List<ShadowLog.LogItem> lstHits = ShadowLog.getLogsForTag("GAv4");
		assertEquals("hit {&t=screenview, &cd=ui.FrmLoginActivity}", lstHits.get(0).msg);
		assertEquals("hit {&t=screenview}", lstHits.get(1).msg);
		String strException = lstHits.get(2).msg;
		// The exception description joins category, action and exception class name with colons,
		// and &exf=0 marks the hit as non-fatal.
		assertTrue(strException, strException.contains("&exd=Sync:timeout:IllegalStateException"));
		assertTrue(strException, strException.contains(" Message=no answer"));
		assertTrue(strException, strException.contains("&exf=0"));
		assertSame(oHandler, Thread.getDefaultUncaughtExceptionHandler());
	}
}
