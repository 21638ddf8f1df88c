/*
 * Callback contract driven by cMessageQueueSync. AllowUpdates can block a download at any of its
 * checks. Start gets the message count and Progress gets a zero-based index, total and string id.
 * Break receives each lunch or tea message, and Complete gets the outcome, the error text and the
 * fetched tasks.
 */
package uk.co.ixnenex.innovise.portertrac.process;

import java.util.ArrayList;

import uk.co.ixnenex.innovise.portertrac.database.wrapper.cMessageQueueItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cTasksItem;

public interface iMessageQueueSync_EventListener {
	
	boolean AllowUpdates();
	
	void onMessageQueueSyncUpdatesStart(int pintMessageCount);
	
	void onMessageQueueSyncUpdatesProgress(int pintPosition, int pintTotal, int presId);

	void onMessageQueueSyncBreak(cMessageQueueItem poItem);
	
	/* Response from the messages queue, with the list of updated tasks */
	void onMessageQueueSyncUpdatesComplete(boolean pblnSuccess, String pstrExceptionMessage, ArrayList<cTasksItem> plstTasks);
		
}
