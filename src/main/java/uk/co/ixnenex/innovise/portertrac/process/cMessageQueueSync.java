/*
 * Runs the message queue sync, one instance per application held by cMyApp. A run is mPerformSync,
 * called on a java.util.Timer thread after start() or directly on the caller's thread by force().
 * Each run first uploads the locally stored outbound messages, deleting each once sent. Only if
 * that returns true does it download the server queue and apply each message to the local tasks
 * table. Registered listeners can veto updates through AllowUpdates and receive start, progress,
 * break and completion events. mblnSyncShouldStop and cFullDatabaseSync's running flag are checked
 * between steps, and either one ends a run early.
 */
package uk.co.ixnenex.innovise.portertrac.process;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.cMyApp;
import uk.co.ixnenex.innovise.portertrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.portertrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cMessageQueueItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cPdaSystemInfoItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cTasksItem;
import uk.co.ixnenex.innovise.portertrac.sync.cSyncAdapter;
import uk.co.ixnenex.innovise.portertrac.webclient.cGetMsgQueue;
import uk.co.ixnenex.innovise.portertrac.webclient.cGetTaskDetails;
import uk.co.ixnenex.innovise.portertrac.webclient.cSaveQueueMessage;
import uk.co.ixnenex.innovise.portertrac.webclient.cServerTime;
import uk.co.ixnenex.sdk.cHTTPHelper;

/**
 * Message Queue background sync. Signs-in and then uploads locally stored messages to the server, then checks to see if there are any new messages for us to download.
 *
 */
public class cMessageQueueSync {

	/**
	 * Tag passed with every analytics log call in this class.
	 */
	private static final String TAG = "cMessageQueueSync";
	/**
	 * Used two ways: start() and stop() synchronize on its monitor, while mPerformSync calls
	 * lock() and unlock() around the body of a run.
	 */
	private final ReentrantLock moThreadingLock = new ReentrantLock();
	/**
	 * Checked between every step of a run. stop() sets it; start() and force() clear it. Volatile,
	 * as stop() and a run share no lock.
	 */
	private volatile boolean mblnSyncShouldStop = false;
	/**
	 * True only while a run holds the lock in mPerformSync; force() and mPerformSync both skip
	 * when it is set.
	 */
	private boolean mblnSyncIsRunning = false;
	/**
	 * Set by force() and handed to CheckMessageQueueUploadDue on the next upload check. It is then
	 * cleared whether or not an upload was due.
	 */
	private boolean mblnForce = false;
	public boolean getIsSyncRunning() {
		return mblnSyncIsRunning;
	}
	
	/**
	 * False both when the list has never been created and when it is empty.
	 */
	public boolean hasEventListeners() {
		return mlstEventListeners != null && mlstEventListeners.size() > 0;
	}
	
	/**
	 * Reads the configured interval from cApplicationData. The constructor copies it once, so
	 * later changes to the setting are not seen by an existing instance.
	 */
	public static int getBgTimerIntervalSecs(Context poContext) {
		return cApplicationData.sharedInstance(poContext).DatabaseSyncInterval;
	}
	public int getBgTimerIntervalSecs() {
		return mintBgTimerIntervalSecs;
	}
	/**
	 * Zero or less means start() never schedules the timer.
	 */
	int mintBgTimerIntervalSecs;
	/**
	 * True from a successful start() until the next stop(), so a second start() does not schedule
	 * a second timer.
	 */
	private boolean mblnStarted = false;
	
	/**
	 * Set for the body of mPerformSync, after the full-sync check; force() will not start a run
	 * while it is set.
	 */
	private boolean mblnIsBusy = false;
	public boolean getIsBusy() {
		return mblnIsBusy;
	}

	/**
	 * Private, so instances come only through SharedInstance, which stores each one on the
	 * application object.
	 */
	private cMessageQueueSync(cMyApp poApplicationContext) {
		
		mintBgTimerIntervalSecs = getBgTimerIntervalSecs(poApplicationContext);
		
		moApplicationContext = poApplicationContext;
	}
	
	/**
	 * Returns the instance held by the application, creating it if needed
	 * 
	 * @param poContext
	 * @return
	 */
	public static cMessageQueueSync SharedInstance(Context poContext) {
		
		// Assumes the application object is a cMyApp; any other type throws ClassCastException.
		cMyApp poApplicationContext = (cMyApp)poContext.getApplicationContext(); 
			
		return SharedInstance(poApplicationContext);
	}
	
	/**
	 * Returns the instance held by the application, creating it if needed
	 * 
	 * @param poApplicationContext
	 * @return
	 */
	public static cMessageQueueSync SharedInstance(cMyApp poApplicationContext)
    {
		// Locking on the application object makes the look-up and create one step, so concurrent
		// callers get the same instance.
		synchronized (poApplicationContext) 
		{
			cMessageQueueSync moMessageQueueSync = poApplicationContext.getMessageQueueSync(false);
			// A null result means none is stored yet, so one is created and stored back for later
			// callers.
			if(moMessageQueueSync==null) {						
				moMessageQueueSync = new cMessageQueueSync(poApplicationContext);
				poApplicationContext.setMessageQueueSync(moMessageQueueSync);
			}			
			return moMessageQueueSync;
		}
    }
	
	private boolean mblnIsDisposed = false;

	public boolean IsDisposed() {
		return mblnIsDisposed;
	}

	/**
	 * Clearing the context first makes any later mPerformSync skip its run body. stop() and
	 * mCancel run only on the first call; later calls only clear the context again.
	 */
	public void Dispose() {
		
		moApplicationContext = null;
		
		if(!this.mblnIsDisposed) {
		
			stop();
									
			mCancel();
			
			this.mblnIsDisposed = true;
		}
	}
	
	/**
	 * pointer to Applicaiton context
	 */
	private cMyApp moApplicationContext;
	
	/**
	 * Sync timer
	 */
	private Timer moTimer;
	
	/**
	 * timer task 
	 */
	private TimerTask moTimerTask;
	
	/** 
	 * Start repeating timer task at setting interval
	 */
	public void start() {
		
		// Checked here to avoid calling stop() needlessly, and checked again under the lock
		// because another thread may have started the timer in between.
		if(mintBgTimerIntervalSecs > 0 && !mblnStarted){
			
				// kill off any other running timer
				stop();												
				
				synchronized (moThreadingLock) {
										
					if(mintBgTimerIntervalSecs > 0 && !mblnStarted) {
						
						// ensure timer task & timer are stopped
						try { if(moTimer!=null) { moTimer.cancel(); } } 					
						catch (Exception e) { e.printStackTrace(); }
						moTimer = null;
						moTimerTask = null;
					
						// The false argument makes the timer thread non-daemon.
						moTimer = new Timer("Innovise Servicetrac Sync Interval Timer", false);
						
						moTimerTask = new TimerTask() {
							public void run() {
								// Runs on the timer's own thread, one run at a time for this
								// timer.
								mPerformSync();				
							}
						};
						
						// stop() above has just set the flag, so it must be cleared here or every
						// scheduled run would end at its first check.
						mblnSyncShouldStop = false;
						long mlSync = TimeUnit.SECONDS.toMillis(mintBgTimerIntervalSecs);
						// The first run is 5000 ms after scheduling, then one every interval; for
						// example, 60 seconds gives a 60000 ms period. schedule uses fixed delay,
						// so a slow run pushes back the next one.
						moTimer.schedule(moTimerTask, 5000, mlSync );
																				
						mblnStarted = true;
					}
				}
			}
	}
	
	/** 
	 * stop suscribed to repeating timer and clear any pending tasks
	 */
	public void stop() {
				
		// Set before taking the lock, so a run in progress sees it at its next check without
		// waiting for the lock.
		mblnSyncShouldStop = true;
		
		synchronized (this.moThreadingLock) {
			
			mblnSyncShouldStop = true;
			
			if(mlstEventListeners==null) { mlstEventListeners = new ArrayList<iMessageQueueSync_EventListener>(); }
			// Also set while holding the listener list's monitor, the same monitor the download
			// holds while calling listeners.
			synchronized (mlstEventListeners) { mblnSyncShouldStop = true; }			
			
			// kill off any other running timer
			try { if(moTimer!=null) { moTimer.cancel();} }
			catch (Exception e) { e.printStackTrace(); }
			// Cancelling the Timer drops scheduled runs but does not interrupt one already
			// executing; only the stop flag ends that early.
			moTimer = null;
			moTimerTask = null;
			
			// Lets a later start() schedule a fresh timer.
			mblnStarted = false;			
		}
	}
	
	/**
	 * manually trigger a run of the timer task
	 */
	public void force() {
	
		// Runs synchronously on the calling thread and returns only when the run ends; it does
		// nothing if a run is active or busy.
		if(!getIsSyncRunning() && !getIsBusy()) {

			mblnSyncShouldStop = false;
			mblnForce = true;
			mPerformSync(); 
		}
	}
	
			
	/** Registered sync event listeners */
    private ArrayList<iMessageQueueSync_EventListener> mlstEventListeners;
    
    /**
     * Register listener 
     * @param poListener Listner instance to register
     */
    public void setOnSyncEventListener( iMessageQueueSync_EventListener poListener, Context poContext ){
    
    	// Created lazily; every method that touches the list repeats this null check first.
    	if(mlstEventListeners==null) { mlstEventListeners = new ArrayList<iMessageQueueSync_EventListener>(); }
    	
    	// A listener already in the list is not added twice.
    	synchronized (mlstEventListeners) { if(!mlstEventListeners.contains(poListener)){ mlstEventListeners.add( poListener ); } }
    	
    	cSyncAdapter.UpdateSyncAdapterSettings(poContext);
	    
    	// start checks for logged in users
    	cMyApp.RunMessageQueueSync(poContext);
   
    }

    /**
     * Unregister listener, stopping the sync when the last one is removed
     */
    public void removeOnSyncEventListener( iMessageQueueSync_EventListener poListener, Context poContext ){
	    if(mlstEventListeners!=null) {
	    	// Removes every occurrence, not just the first.
	    	synchronized (mlstEventListeners) { while(mlstEventListeners.contains(poListener)){ mlstEventListeners.remove( poListener ); } }	    	
		}
	    
	    // Once no listeners remain the timer is stopped, so only the sync adapter drives updates
	    // after this.
	    if(mlstEventListeners==null || mlstEventListeners.size()==0) {
	    	
	    	// kill off any timer
	    	stop();
	    	
	    	// let the SyncAdapter handle the updates from now on...
	    	cSyncAdapter.UpdateSyncAdapterSettings(poContext);
	    }

    }
    
    /**
     * Stop active tasks running and cleanup resources
     */
    private void mCancel() {
    	// Cancel TimerTask but do not continue a timer schedule	
    	try {
    		// Cancels the task and then the timer, and nulls both so a later start() builds fresh
    		// ones.
    		if(moTimerTask!=null) {
    			moTimerTask.cancel();
    		}
    	} 
    	catch (Exception e) 
    	{ e.printStackTrace(); }
    	
    	try { if(moTimer!=null) { moTimer.cancel();} }
    	catch (Exception e) { e.printStackTrace(); }
    	moTimer = null;
    	moTimerTask = null;
    }
        

    /**
     * attempt to sync now 
     */
    private void mPerformSync() {
    	    	
    	try
    	{
    	
			// A full database sync in progress skips the whole run, before mblnIsBusy is set.
			if(cFullDatabaseSync.getIsSyncRunning()==true)
			{
				return;
			}
    	
	    	mblnIsBusy = true;
	    	
	        // Skips when disposed, since the context is then null, or when a run is already
	        // active.
	        if(moApplicationContext!=null && !mblnSyncIsRunning){
	
		        // Held across both upload and download; another call that passes the flag check
		        // waits here until the run ends.
		        moThreadingLock.lock();
		        try {
		        	
		        	mblnSyncIsRunning = true;
		        	
		        	// Download happens only if upload returned true, meaning no upload was due or
		        	// every stored message was sent.
		        	if(!mMessageQueueUpload(moApplicationContext)) return;
		        	
		        	if(mblnSyncShouldStop) return;
		        	
		        	mMessageQueueDownload(moApplicationContext);
	
		        } finally {
		        	// Runs on every exit, including early returns and exceptions, so the flag and
		        	// lock are always released.
		        	mblnSyncIsRunning = false;
		        	moThreadingLock.unlock();
		        }
	        }
	        
	    	
    	}
    	catch(Exception ex)
    	{
    		// Exceptions from either stage are logged and go no further; callers of force() or the
    		// timer see nothing.
    		cApplicationData.LogExceptionInGoogleAnalytics(moApplicationContext, ex);
    	}
    	finally
    	{
    		mblnIsBusy = false;
    	}

    }
	
	/**
	 * Upload the locally stored messages when an upload is due
	 * 
	 * @param poContext
	 * @return false if the upload was stopped or failed
	 * @throws Exception 
	 */
	private boolean mMessageQueueUpload(Context poContext) throws Exception {
		
		// Returning false here also stops the download step in mPerformSync.
		if(mblnSyncShouldStop) return false;		
		if(cFullDatabaseSync.getIsSyncRunning()) return false;

		
		cDatabaseManager loDatabaseManager = cDatabaseManager.getInstance();
		// When no upload is due, control falls to the end, which clears mblnForce and returns true
		// so the download still runs.
		if(loDatabaseManager.CheckMessageQueueUploadDue(poContext, mblnForce)) {
			
			
			try {
			
				// The force request is used up as soon as an upload is due.
				mblnForce = false;
				if(mblnSyncShouldStop || cFullDatabaseSync.getIsSyncRunning()) return false;
				
	    		// The finally block below hides this notification on every exit from the try.
	    		moApplicationContext.Notification(cMyApp.kNOTIFCATION_KEY_SYNC, 0,0, true, R.string.notification_establishing_connection, android.R.drawable.stat_sys_upload);   		
			
				// With no connectivity it returns false, so the download is skipped too.
				if(!cHTTPHelper.checkConnectivity(poContext)) return false;
			
				// perform signon
				cEstablishConnection lstrPerformSignIn = new cEstablishConnection();
           	 	if(!lstrPerformSignIn.EstablishConnection(poContext)) { 		 
		    		cApplicationData.LogExceptionInGoogleAnalytics(cMessageQueueSync.TAG, "mMessageQueueUpload ==> EstablishConnection", poContext, new Exception(lstrPerformSignIn.Error));		 
           	 		return false;
           	 	}
           	 	
				if(mblnSyncShouldStop || cFullDatabaseSync.getIsSyncRunning()) return false;
				
				// Messages are sent in list order, and each is deleted only after its Send
				// succeeds.
				ArrayList<aDatabaseTable> llstItems = cMessageQueueItem.LoadAll(poContext);
				for (int lintIndex = 0; lintIndex < llstItems.size(); lintIndex++) {
					cMessageQueueItem loItem = (cMessageQueueItem) llstItems.get(lintIndex);
					// Progress shows the zero-based index against the total; for example, 0 of 3
					// is shown for the first of three.
					moApplicationContext.Notification(cMyApp.kNOTIFCATION_KEY_SYNC, lintIndex, llstItems.size(), false, R.string.notification_uploading_message_queue, android.R.drawable.stat_sys_upload);
					
					cSaveQueueMessage loSaveQueueMessage = new cSaveQueueMessage();
					// When HasFileNotFoundException is set, the message is discarded only if its
					// server-time age exceeds 300000 ms. For example, an age of 360000 ms is
					// deleted, while 120000 ms is kept for the next run.
					if(!loSaveQueueMessage.Send(poContext, loItem)) {
						cApplicationData.LogExceptionInGoogleAnalytics(cMessageQueueSync.TAG, "mMessageQueueUpload ==> SaveQueueMessage", poContext, new Exception(loSaveQueueMessage.Error()));
						// discard a message the server reports as not found once it is more than five minutes old
						if(loSaveQueueMessage.HasFileNotFoundException
								&& cServerTime.Now(poContext).getTime() - loItem.MessageDateTime.getTime() > 300000L) {
							loItem.Delete(poContext);
						}
						// Stops at the first failure, whether or not that item was deleted,
						// leaving later messages for the next run and skipping the download.
						return false;
					}
					loItem.Delete(poContext);
				}
				// Reached when every loaded message was sent, including when none were stored.
				return true;
	        	
			        } finally {
			    		moApplicationContext.HideNotification(cMyApp.kNOTIFCATION_KEY_SYNC);
					}
		}
		mblnForce = false;
		return true;
		
	}
	
	
	/**
	 * Download the server message queue and apply the messages to the local database
	 * 
	 * @param poContext
	 * @throws Exception 
	 */
	private void mMessageQueueDownload(Context poContext) throws Exception {
	
		if(mblnSyncShouldStop) return;
		if(cFullDatabaseSync.getIsSyncRunning()) return;
				
		// only download for logged in users
       	if(!cApplicationData.sharedInstance(moApplicationContext).isUserLoggedIn(moApplicationContext)) {
       		return;
       	}
		
		// outbound messages still waiting to be uploaded
		cDatabaseManager loDatabaseManager = cDatabaseManager.getInstance();
	    // This can be true after an upload that returned true without sending, because none was
	    // due; the download then waits.
	    if(loDatabaseManager.HasMessagesInQueue(poContext)) { return; }  
	    
	    if(mblnSyncShouldStop) return;
	    if(cFullDatabaseSync.getIsSyncRunning()) return;
	    
		// no updates allowed whilst engines running
	    if(!mDelegatesAllowUpdates(poContext)) return;

		// Stays null unless a task fetch or exception sets it; it is passed to the Complete event.
		String lstrMessage = null;
		boolean lblnSuccess;
		// Tasks fetched this run for resume or allocate messages, each listed once. The list sets
		// the tasks notification count and is passed to Complete.
		ArrayList<cTasksItem> llstNotificationTasks = new ArrayList<cTasksItem>();
		
		try {
    		
    		moApplicationContext.Notification(cMyApp.kNOTIFCATION_KEY_SYNC, 0,0, true, R.string.notification_establishing_connection, android.R.drawable.stat_sys_download);
    		
    		// Every return before the Start event also skips Complete, so listeners hear nothing
    		// about such a run.
    		if(!cHTTPHelper.checkConnectivity(poContext)) return;
    		
	    	//
	    	// Ensure we still have a network connection
	    	//
			cEstablishConnection lstrPerformSignIn = new cEstablishConnection();
       	 	if(!lstrPerformSignIn.EstablishConnection(poContext)) { 
       	 		cApplicationData.LogExceptionInGoogleAnalytics(cMessageQueueSync.TAG, "mMessageQueueDownload ==> EstablishConnection", poContext, new Exception(lstrPerformSignIn.Error));
       	 		return;
       	 	}
    		
			if(mblnSyncShouldStop) return;
			if(cFullDatabaseSync.getIsSyncRunning()) return;
			moApplicationContext.Notification(cMyApp.kNOTIFCATION_KEY_SYNC, 0,0, true, R.string.notification_downloading_message_queue, android.R.drawable.stat_sys_download);
			
    		cGetMsgQueue loGetMsgQueue = new cGetMsgQueue();
    		if(!loGetMsgQueue.Send(poContext)) {
    			cApplicationData.LogExceptionInGoogleAnalytics(cMessageQueueSync.TAG, "mMessageQueueDownload ==> GetMsgQueue", poContext, new Exception(loGetMsgQueue.Error()));
    			return;
    		}
    		
    		// An empty or missing queue also ends the run with no listener events.
    		if(mblnSyncShouldStop || cFullDatabaseSync.getIsSyncRunning() 
    				|| !mDelegatesAllowUpdates(poContext)
    				|| loGetMsgQueue.Messages==null || loGetMsgQueue.Messages.size()==0) {
    			return;
    		}

			if(mlstEventListeners==null) { mlstEventListeners = new ArrayList<iMessageQueueSync_EventListener>(); }
			synchronized (mlstEventListeners) {
	        	for (iMessageQueueSync_EventListener loListener : mlstEventListeners) {
	        		// Each listener exception is logged and the loop goes on to the next listener.
	        		try { loListener.onMessageQueueSyncUpdatesStart(loGetMsgQueue.Messages.size()); }    				
	        		catch(Exception e) { cApplicationData.LogExceptionInGoogleAnalytics(cMessageQueueSync.TAG, "mMessageQueueDownload error in listener", poContext, e); }
	        	} 
			}
			
			// AllowUpdates is asked again after Start, because a listener may react to Start by
			// blocking updates. A run stopped after Start still ends with Complete, as a failure.
			int lintMessageCount = 0;
			// If this is false the loop never runs, and Complete is still sent with false and a
			// null message.
			lblnSuccess = !(mblnSyncShouldStop || cFullDatabaseSync.getIsSyncRunning() || !mDelegatesAllowUpdates(poContext));
			try {
        		// stops at the first task that fails to download
        		for (; lintMessageCount < loGetMsgQueue.Messages.size() && lblnSuccess; lintMessageCount++) {
        			
        			// A stop request mid-loop marks the run failed; messages before it stay
        			// applied.
        			if(mblnSyncShouldStop || cFullDatabaseSync.getIsSyncRunning()) {
	        			lblnSuccess = false;
	        			break;
    				}
        			
        			cMessageQueueItem loItem = loGetMsgQueue.Messages.get(lintMessageCount);
        			
        			// Progress is reported before the message is applied.
        			mIncrementProgress(lintMessageCount, loGetMsgQueue.Messages.size(), loItem, poContext);
        			
        			moApplicationContext.Notification(cMyApp.kNOTIFCATION_KEY_SYNC, lintMessageCount, loGetMsgQueue.Messages.size(), false, R.string.notification_processing_message_queue, android.R.drawable.stat_sys_download);
        			
        			// Each applied message records its MessageID as LAST_MSG_NUMBER. A failed task
        			// fetch records nothing, and neither do types that reach default.
        			switch (loItem.getMessageType()) {
        				case IN_GO_LUNCH:
        				case IN_END_LUNCH:
        				case IN_GO_TEA:
        				case IN_END_TEA:
	    	        		
	    	        		// Lunch and tea messages change no task; they are recorded and then
	    	        		// handed to every listener's onMessageQueueSyncBreak.
	    	        		cPdaSystemInfoItem.SetValueForName(cPdaSystemInfoItem.eSettingNameEnumerator.LAST_MSG_NUMBER,String.valueOf(loItem.MessageID), poContext);
	    	    				
		    				if(mlstEventListeners==null) { mlstEventListeners = new ArrayList<iMessageQueueSync_EventListener>(); }
		    				synchronized (mlstEventListeners) {
					        	for (iMessageQueueSync_EventListener loListener : mlstEventListeners) {
					        		try { loListener.onMessageQueueSyncBreak(loItem); }
					        		catch(Exception e) { cApplicationData.LogExceptionInGoogleAnalytics(cMessageQueueSync.TAG, "mMessageQueueDownload error in listener onMessageQueueSyncBreak", poContext, e); }
					        	} 
		    				}
		    				break;
	    	        			
        				case IN_CANCEL:
        				case IN_DELETE:
        				{
        					cTasksItem lstrTask = new cTasksItem();
        					lstrTask.TaskID = loItem.IntValue; // message value holds the task id
        					// The task is deleted only if it exists locally, but the message id is
        					// recorded either way.
        					if(lstrTask.Load(poContext)) {
        						lstrTask.Delete(poContext);
        					}
		    	        			        									        				
        					cPdaSystemInfoItem.SetValueForName(cPdaSystemInfoItem.eSettingNameEnumerator.LAST_MSG_NUMBER,String.valueOf(loItem.MessageID), poContext);
        					break;
        				}
        				
        				case IN_HOLD:
        				{
				    		cTasksItem lstrTask = new cTasksItem();
				    		lstrTask.TaskID = loItem.IntValue; // message value holds the task id
		    				if(lstrTask.Load(poContext)) {
		    					// The task is held with its notification flag cleared; a task
		    					// missing locally is skipped, but the id is still recorded.
		    					lstrTask.setTaskStatus(cTasksItem.eTaskStatusEnumerator.ON_HOLD);
		    					lstrTask.Notification = false;
		    					lstrTask.Save(poContext);
	    					}
		    				
				    		cPdaSystemInfoItem.SetValueForName(cPdaSystemInfoItem.eSettingNameEnumerator.LAST_MSG_NUMBER,String.valueOf(loItem.MessageID), poContext);
				    		break;
        				}
						    	
        				case IN_RESUME:
        				case IN_ALLOCATE:
        				{
				    		cTasksItem lstrTask = new cTasksItem();
				    		lstrTask.TaskID = loItem.IntValue; // message value holds the task id
		    				
				    		// reuse a task already handled in this run so it is only listed once
			    			for (cTasksItem loTaskItem : llstNotificationTasks) {
			    				if( lstrTask.TaskID == loTaskItem.TaskID ){
					        		lstrTask=loTaskItem;
					        		break;
					        	}
			    			}
				    					    			
				    		// Loads even a reused object, so its fields are read fresh from the
				    		// database before the fetch.
				    		lstrTask.Load(poContext);
				    		
			    			cGetTaskDetails loGetTaskDetails = new cGetTaskDetails();
			    			// On success the fetched task is marked for notification, saved, added
			    			// to the list once and recorded. The break inside this if leaves the
			    			// switch.
			    			if(loGetTaskDetails.Send(poContext, lstrTask)) {
			    				
			    				lstrTask.Notification = true;
			    				lstrTask.Save(poContext);
				    					
			    				if(!llstNotificationTasks.contains(lstrTask)) {
				    				llstNotificationTasks.add(lstrTask);
				    			}
	
				    			cPdaSystemInfoItem.SetValueForName(cPdaSystemInfoItem.eSettingNameEnumerator.LAST_MSG_NUMBER,String.valueOf(loItem.MessageID), poContext);
				    			break;
			    			}
			    			
		    				// abort
		    				lstrMessage = loGetTaskDetails.Error();
		    				if(TextUtils.isEmpty(lstrMessage)) {
		    					lstrMessage = "Error downloading task ID==" + lstrTask.TaskID;
		    				}
		    	        	
		    				cApplicationData.LogExceptionInGoogleAnalytics(cMessageQueueSync.TAG, "mMessageQueueDownload ==> GetTaskDetails", poContext, new Exception(loGetTaskDetails.Error()));
		    				// The loop condition then ends the run; messages after this one are
		    				// not applied.
		    				lblnSuccess = false;
		    				break;
        				}
        				
        				// Other types, including IN_DO_NOT_USE and OUT_CLEAR_QUEUE, change nothing
        				// and record no message id.
        				default:
        					break;
        			}
        		}
	        	
        	} catch (Exception loE) {

        		// Any exception while applying is logged and turns into a failed Complete carrying
        		// its message; listeners are still told.
        		cApplicationData.LogExceptionInGoogleAnalytics(cMessageQueueSync.TAG, "mMessageQueueDownload Apply updates", poContext, loE);  		
    		
        		lstrMessage = loE.getMessage();
				lblnSuccess = false;    		
        	}
			
		   } finally {
				// Hides the sync notification on every exit path of the try, including the early
				// returns.
				moApplicationContext.HideNotification(cMyApp.kNOTIFCATION_KEY_SYNC);
		   }

	    if(llstNotificationTasks.size()>0) {
	    	// The tasks count fills the string's format; for example, three fetched tasks put 3
	    	// into it.
	    	String lstrNotification = String.format(moApplicationContext.getString(R.string.notification_x_notifications), llstNotificationTasks.size());
	    	moApplicationContext.Notification(cMyApp.kNOTIFCATION_KEY_TASKS, 0,0, true, lstrNotification, android.R.drawable.stat_sys_warning);
	    }
	    
    	if(mlstEventListeners==null) { mlstEventListeners = new ArrayList<iMessageQueueSync_EventListener>(); }    	
		synchronized (mlstEventListeners) {
			for (iMessageQueueSync_EventListener loListener : mlstEventListeners) {
				// Sent after full or partial runs; after a failure the list still holds the tasks
				// fetched before it.
				try { loListener.onMessageQueueSyncUpdatesComplete(lblnSuccess, lstrMessage, llstNotificationTasks); }
				catch(Exception e) { cApplicationData.LogExceptionInGoogleAnalytics(cMessageQueueSync.TAG, "mPerformSync error in listener onMessageQueueSyncUpdatesComplete", poContext, e); }
			} 
		}
        
	}
	
    /**
     * Return TRUE if listeners does not prevent updates or if no listeners are registered
     * else just return FALSE
     * @return true if no listener blocks updates
     */
    private boolean mDelegatesAllowUpdates(Context poContext) {
    	
    	// With no listeners the loop is empty, so updates are allowed.
    	if(mlstEventListeners==null) { mlstEventListeners = new ArrayList<iMessageQueueSync_EventListener>(); }
    	
    	synchronized (mlstEventListeners) {
			
    		for (iMessageQueueSync_EventListener loListener : mlstEventListeners) {	            			       		
           		try {
           			// The first listener that returns false vetoes updates. One that throws is
           			// logged and treated as allowing them.
           			if(true != loListener.AllowUpdates()) {
           				return false;
           			}
           		}
	            catch(Exception e) { cApplicationData.LogExceptionInGoogleAnalytics(cMessageQueueSync.TAG, "mDelegatesAllowUpdates error in listener", poContext, e); }        			
	        }	
		}
    	
    	return true;
    }
    
    
    /**
     * Report the progress of the messages processed to the listeners
     * @param pintIndex
     * @param pintLength
     */
    private void mIncrementProgress( int pintIndex, int pintLength, cMessageQueueItem poItem, Context poContext ){
    	
    	int lresId;
    	
    	// Maps the message type to a string resource id for progress; any type not listed gets
    	// mqs_default.
    	switch (poItem.getMessageType()) {
			case IN_GO_LUNCH:
				lresId = R.string.mqs_in_go_lunch;
				break;
			case IN_END_LUNCH:
				lresId = R.string.mqs_in_end_lunch;
				break;
			case IN_GO_TEA:
				lresId = R.string.mqs_in_go_tea;
				break;
			case IN_END_TEA:
				lresId = R.string.mqs_in_end_tea;
				break;
			
			case IN_CANCEL:
				lresId = R.string.mqs_in_cancel;
				break;
			case IN_DELETE:
				lresId = R.string.mqs_in_delete;
				break;
			case IN_HOLD:
				lresId = R.string.mqs_in_hold;
				break;
			case IN_RESUME:
				lresId = R.string.mqs_in_resume;
				break;
			case IN_ALLOCATE:
				lresId = R.string.mqs_in_allocate;
				break;
			case IN_DO_NOT_USE:
				lresId = R.string.mqs_in_do_not_use;
				break;
				
			case OUT_CLEAR_QUEUE:
				lresId = R.string.mqs_out_clear_queue;
				break;
				
			default:
				lresId = R.string.mqs_default;
		
		}
    	
    	if(mlstEventListeners==null) { mlstEventListeners = new ArrayList<iMessageQueueSync_EventListener>(); }    	
		synchronized (mlstEventListeners) {
			for (iMessageQueueSync_EventListener loListener : mlstEventListeners) {        		
				// Each listener gets the zero-based index, the total and the resource id chosen
				// above.
				try { loListener.onMessageQueueSyncUpdatesProgress(pintIndex, pintLength, lresId); }    				
	    		catch(Exception e) { cApplicationData.LogExceptionInGoogleAnalytics(cMessageQueueSync.TAG, "mIncrementProgress error in listener onMessageQueueSyncUpdatesProgress", poContext, e); }
			}
		}        	

    }

}
