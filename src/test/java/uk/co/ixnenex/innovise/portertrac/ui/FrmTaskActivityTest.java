/*
 * Checks the task details screen and the task lookups it depends on, using the home screen's
 * shared data. The first test loads the porter's tasks into the shared application data and
 * selects one. It then builds the activity and reads every list row as label=value pairs. The
 * second test loads one task by ID and resolves its type and transport.
 */
package uk.co.ixnenex.innovise.portertrac.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.cTestData;
import uk.co.ixnenex.innovise.portertrac.cTestHost;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cTasksItem;

/** Task details, opened from the home screen's Details. */
@RunWith(RobolectricTestRunner.class)
public class FrmTaskActivityTest {

	@Test
	public void detailsListTheTasksLabelsAndValues() throws Exception {
		// The tasks and the selected index must be in the shared data before the activity is
		// built, because setup() runs onCreate, which reads them.
		Application oApp = cTestHost.withService();
		cTestData.loggedIn(oApp, "porter1", "pw1");
		cApplicationData oData = cApplicationData.sharedInstance(oApp);
		oData.Tasks = cTasksItem.LoadTaskListFromDatabase(oApp, oData.User);
		oData.CurrentTaskItem = 0;

		// setup() drives the activity through create, start and resume, so the list adapter is
		// filled by the time it returns.
		FrmTaskActivity oDetails = Robolectric.buildActivity(FrmTaskActivity.class).setup().get();

		ListView oList = oDetails.findViewById(R.id.task_list);
		List<String> lstRows = new ArrayList<>();
		for (int i = 0; i < oList.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for each index, so no
			// recycled view carries values over from another row.
			View oRow = oList.getAdapter().getView(i, null, oList);
			lstRows.add(((TextView) oRow.findViewById(R.id.list_task_title)).getText() + "=" + ((TextView) oRow.findViewById(R.id.list_task_value)).getText());
		}
		// The row order is part of the check: for example, index 2 is always the Task row.
		assertEquals("[From=Ward A > Bay 1, To=X-Ray > Room 2, Task=Patient move, Transport=Wheelchair, Patient=J Doe, "
				+ "Porter=porter1, Assistant=porter2, Comments=Oxygen needed]", lstRows.toString());
	}

	@Test
	public void aTaskLoadedOnItsOwnFindsItsTypeAndTransport() throws Exception {
		Application oApp = cTestHost.withService();
		cTestData.loggedIn(oApp, "porter1", "pw1");
		cTasksItem oTask = new cTasksItem();
		oTask.TaskID = 5001;
		oTask.Load(oApp);
		// With the destination room cleared after loading, the type and transport lookups below
		// are shown to resolve without it.
		oTask.ToRoomID = 0;

		assertEquals("Patient move", oTask.getTaskType(oApp, 1).getDisplayName());
		assertEquals("Wheelchair", oTask.getTransport(oApp).getDisplayName());
		// A new item with no loaded task gives null rather than throwing.
		assertNull(new cTasksItem().getTaskType(oApp, 1));
	}
}
