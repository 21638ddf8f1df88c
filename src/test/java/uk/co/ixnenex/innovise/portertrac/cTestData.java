package uk.co.ixnenex.innovise.portertrac;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import uk.co.ixnenex.innovise.portertrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.portertrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cEmployeesItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cMessageQueueItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cTasksItem;
import uk.co.ixnenex.innovise.portertrac.webclient.cGetCoreDbData;
import uk.co.ixnenex.innovise.portertrac.webclient.cGetMsgQueue;
import uk.co.ixnenex.innovise.portertrac.webclient.cGetTaskDetails;
import uk.co.ixnenex.innovise.portertrac.webclient.cSaveQueueMessage;

/**
 * Fills the local database from the web service stand-in the way the syncs do after the licence
 * check, which the stand-in always refuses: the app's own web methods, then the items' Save.
 */
public final class cTestData {

	public static final int kALL_CORE_DATA = 0x33F;

	private cTestData() {
	}

	/** Core data, as cFullDatabaseSync saves it. */
	public static void coreData(Context oContext) throws Exception {
		cGetCoreDbData oData = new cGetCoreDbData();
		if (!oData.Send(oContext, kALL_CORE_DATA)) throw new AssertionError(oData.Error());
		List<List<? extends aDatabaseTable>> lstTables = new ArrayList<>();
		lstTables.add(oData.Buildings);
		lstTables.add(oData.Employees);
		lstTables.add(oData.Locations);
		lstTables.add(oData.Rooms);
		lstTables.add(oData.TaskTypes);
		lstTables.add(oData.Transports);
		cDatabaseManager.getInstance().execSQL("delete-employee-rights", null, oContext);
		lstTables.add(oData.EmployeeRights);
		lstTables.add(oData.SystemSettings);
		for (List<? extends aDatabaseTable> lstRows : lstTables) {
			for (aDatabaseTable oRow : lstRows) oRow.Save(oContext);
		}
	}

	/**
	 * Core data, then the employee logged in as the login screen does it, and the tasks that the
	 * stand-in allocates at that login downloaded.
	 */
	public static cEmployeesItem loggedIn(Context oContext, String strName, String strPassword) throws Exception {
		coreData(oContext);
		cEmployeesItem oUser = new cEmployeesItem();
		if (oUser.Login(strName, strPassword, oContext) != cEmployeesItem.eLoginStatusEnumerator.SUCCESS) throw new AssertionError(strName);
		cApplicationData.sharedInstance(oContext).setUserLoggedIn(oUser, oContext, true);
		uploadQueue(oContext);
		downloadTasks(oContext);
		return oUser;
	}

	/** The queued messages sent and deleted in order, as the message-queue upload does. */
	public static void uploadQueue(Context oContext) throws Exception {
		for (aDatabaseTable oRow : cMessageQueueItem.LoadAll(oContext)) {
			if (!new cSaveQueueMessage().Send(oContext, (cMessageQueueItem) oRow)) throw new AssertionError("not saved");
			oRow.Delete(oContext);
		}
	}

	/** The allocated tasks downloaded and saved with their notification flag, as the download does. */
	public static void downloadTasks(Context oContext) throws Exception {
		cGetMsgQueue oQueue = new cGetMsgQueue();
		if (!oQueue.Send(oContext)) throw new AssertionError(oQueue.Error());
		if (oQueue.Messages == null) return;
		for (cMessageQueueItem oMessage : oQueue.Messages) {
			cTasksItem oTask = new cTasksItem();
			oTask.TaskID = oMessage.IntValue;
			oTask.Load(oContext);
			if (!new cGetTaskDetails().Send(oContext, oTask)) throw new AssertionError("no task " + oTask.TaskID);
			oTask.Notification = true;
			oTask.Save(oContext);
		}
	}
}
