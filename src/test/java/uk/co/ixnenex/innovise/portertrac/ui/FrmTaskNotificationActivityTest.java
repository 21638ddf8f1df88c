/*
 * Drives the new-task alert screen from the first sound through paging, acknowledgement and close.
 * A media player create listener counts each alert sound. Two helpers read what the screen shows.
 * mRow reads a list value, and mMenu builds a fresh options menu, so item visibility reflects the
 * current page. Each step that starts background work is followed by a wait, so the database and
 * views are settled before the next assertion.
 */
package uk.co.ixnenex.innovise.portertrac.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cTestData;
import uk.co.ixnenex.innovise.portertrac.cTestHost;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cMessageQueueItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cTasksItem;

/** The new-task alert screen. */
@RunWith(RobolectricTestRunner.class)
public class FrmTaskNotificationActivityTest {

	@Test
	public void newTasksArePagedAndAcknowledged() throws Exception {
		Application oApp = cTestHost.withService();
		cTestData.loggedIn(oApp, "porter1", "pw1");
		List<ShadowMediaPlayer> lstSounds = new ArrayList<>();
		// Every player the screen creates is collected here, so the list size equals the number of
		// times the alert has sounded.
		ShadowMediaPlayer.setCreateListener((oPlayer, oShadow) -> lstSounds.add(oShadow));
		ActivityController<FrmTaskNotificationActivity> oController = Robolectric.buildActivity(FrmTaskNotificationActivity.class).setup();
		FrmTaskNotificationActivity oAlerts = oController.get();
		// The tasks load in the background, and the first sound only follows that load.
		cTestHost.waitForBackgroundTask(oAlerts);
		// the new tasks sound the alert, and it sounds again after its interval
		assertEquals(1, lstSounds.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, lstSounds.get(0).getState());
		// Advancing the main looper's clock by two seconds runs the repeat that the screen
		// scheduled, which creates a second player, so the count goes from 1 to 2.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(2, lstSounds.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, lstSounds.get(1).getState());

		// Row 2 of the details list is the task type. The first page shows the first of two new
		// tasks.
		assertEquals("Patient move", mRow(oAlerts, 2));
		assertEquals(View.VISIBLE, oAlerts.findViewById(R.id.task_btnacknowledge).getVisibility());
		Menu oMenu = mMenu(oAlerts);
		// On the first of two pages, Previous is hidden, Next is shown, and Done waits until the
		// last page.
		assertFalse(oMenu.findItem(R.id.action_previous).isVisible());
		assertTrue(oMenu.findItem(R.id.action_next).isVisible());
		assertFalse(oMenu.findItem(R.id.action_done).isVisible());

		// A pause and resume cycle comes before paging. The wait lets any work the resume starts
		// finish before a menu item is chosen.
		oController.pause().resume();
		cTestHost.waitForBackgroundTask(oAlerts);
		oAlerts.onOptionsItemSelected(oMenu.findItem(R.id.action_next));
		cTestHost.waitForBackgroundTask(oAlerts);
		assertEquals("Specimen", mRow(oAlerts, 2));
		// On the second page the acknowledge button is gone and Done is shown. The first page
		// showed the button.
		assertEquals(View.GONE, oAlerts.findViewById(R.id.task_btnacknowledge).getVisibility());
		oMenu = mMenu(oAlerts);
		assertTrue(oMenu.findItem(R.id.action_previous).isVisible());
		assertFalse(oMenu.findItem(R.id.action_next).isVisible());
		assertTrue(oMenu.findItem(R.id.action_done).isVisible());

		oAlerts.onOptionsItemSelected(oMenu.findItem(R.id.action_previous));
		cTestHost.waitForBackgroundTask(oAlerts);
		// The handler is called with a null view, so it must not depend on the clicked view.
		oAlerts.btnAcknowledge_onclick(null);
		cTestHost.waitForBackgroundTask(oAlerts);
		// The task is reloaded from the database, so the checks read what the acknowledgement
		// saved, not state held by the screen.
		cTasksItem oTask = new cTasksItem();
		oTask.TaskID = 5001;
		oTask.Load(oApp);
		assertEquals(cTasksItem.eTaskStatusEnumerator.ASSIGNED, oTask.getTaskStatus());
		assertFalse(oTask.Notification);
		assertEquals(cMessageQueueItem.eMessageTypeEnumerator.OUT_ACKNOWLEDGED,
				((cMessageQueueItem) cMessageQueueItem.LoadAll(oApp).get(0)).getMessageType());

		oAlerts.onOptionsItemSelected(mMenu(oAlerts).findItem(R.id.action_done));
		// Done ends the screen with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(oAlerts).getResultCode());
		assertTrue(oAlerts.isFinishing());
	}

	/** The value the details list shows in a row. */
	private static String mRow(FrmTaskNotificationActivity oAlerts, int intRow) {
		// The row is built with a null convertView, as the adapter would build it for a new row.
		ListView oList = oAlerts.findViewById(R.id.task_list);
		return ((TextView) oList.getAdapter().getView(intRow, null, oList).findViewById(R.id.list_task_value)).getText().toString();
	}

	private static Menu mMenu(FrmTaskNotificationActivity oAlerts) {
		// A new RoboMenu is filled by the activity's own onCreateOptionsMenu on each call.
		// Visibility is therefore read as the screen sets it now, not as an earlier menu held it.
		Menu oMenu = new RoboMenu(oAlerts);
		oAlerts.onCreateOptionsMenu(oMenu);
		return oMenu;
	}
}
