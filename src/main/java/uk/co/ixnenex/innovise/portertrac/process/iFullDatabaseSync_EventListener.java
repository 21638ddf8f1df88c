/*
 * Callback contract for a full database sync: a start event, progress with position, total and an
 * id, and completion with a success flag and error text.
 */
package uk.co.ixnenex.innovise.portertrac.process;

public interface iFullDatabaseSync_EventListener {
	
	void onFullDatabaseSyncStart();
	
	void onFullDatabaseSyncProgress(int pintPosition, int pintTotal, int presId);

	void onFullDatabaseSyncComplete(boolean pblnSuccess, String pstrExceptionMessage);

}
