/*
 * Login screen that starts the user's session and shows progress for a full database sync.
 * onCreate and onPause keep the last typed username in private preferences, while onResume either
 * skips straight to the home screen for an already logged-in user or re-subscribes to sync events
 * and asks for the web service address when none is set. The login button checks the input and
 * passes kBG_ACTION_LOGIN to the inherited background task methods, whose result opens the home
 * screen or shows an error. The sync callbacks can arrive on any thread and are each replayed on
 * the main thread while the calling thread waits.
 */
package uk.co.ixnenex.innovise.portertrac.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.database.cDatabaseHelper;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cEmployeeRightsItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cEmployeesItem;
import uk.co.ixnenex.innovise.portertrac.fragment.SettingsLoginFragment;
import uk.co.ixnenex.innovise.portertrac.process.cFullDatabaseSync;
import uk.co.ixnenex.innovise.portertrac.process.iFullDatabaseSync_EventListener;
import uk.co.ixnenex.sdk.cEigoLogger;
import uk.co.ixnenex.sdk.io.cFile;

public class FrmLoginActivity extends aFrmTrackingActivity implements iFullDatabaseSync_EventListener, View.OnLongClickListener
{
	private static final String TAG = "FrmLoginActivity";

	// Background tasks
	private static final int kBG_ACTION_COPY_DATABASE = 10;
	private static final int kBG_ACTION_LOGIN = 100;
    /**
     * Request code for the home screen; onActivityResult keeps this screen open only when the home
     * screen returns RESULT_OK under this code.
     */
    private static final int kACTIVITY_HOME = 100;
	private static final String kPREFS_NAME = "FrmLoginActivity";
	private static final String kPREFS_KEY_Username = "Username";

	private String mstrUsername;
	private String mstrPassword;
	/**
	 * Set by BackgroundTaskDoWork and read by BackgroundTaskResult to fill the error label.
	 */
	private String ErrorMessage;
	private EditText txtUsername;
	private EditText txtPassword;
	private ImageButton login_btnSync;
	private TextView lblError;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_login);

			mSetupUI();
			getSupportActionBar().hide();

			// Subscribed here and again in onResume, and removed in both onStop and onDestroy, so
			// the listener is in place whenever the screen is visible.
			cFullDatabaseSync.setOnSyncEventListener(this);
			SharedPreferences oPrefs = getSharedPreferences(kPREFS_NAME, MODE_PRIVATE);
            // Restores the username saved by onPause; the password is never stored, so it always
            // starts empty.
            txtUsername.setText(oPrefs.getString(kPREFS_KEY_Username, ""));
            TextView oVersionNumber = (TextView)findViewById(R.id.login_lblVersion);
            oVersionNumber.setText("Version 1.0.18 (Build 18)");
		} catch(Exception ex){
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate", this, ex);
		}
	}

	@Override
	protected void onResume() {
		try{
			super.onResume();
			cApplicationData oAppData = cApplicationData.sharedInstance(getApplicationContext());
			// If a user is already logged in, go straight through to the home page.
			if (oAppData.isUserLoggedIn(getApplicationContext())){
		            // Opened for a result, so when the home screen closes, onActivityResult
		            // decides whether this screen closes too.
		            mGotoHomeScreen();
			} else {
				// This is needed to ensure that when the sync is run in the background
				// the dialog progress for the DB create is not lost.
				cFullDatabaseSync.setOnSyncEventListener(this);
				// While stopped, this screen was not listening, so a sync that ended in that time
				// never called onFullDatabaseSyncComplete; a dialog it left open is closed here.
				if (!cFullDatabaseSync.getIsSyncRunning()){
					DismissSyncProgress();
				}

				// If the web service address is missing, let them type it in
				if (TextUtils.isEmpty(oAppData.WebUrl)){
					// Ask the user to fill the Host & Port fields
					SettingsLoginFragment ol = new SettingsLoginFragment();
					ol.show(getSupportFragmentManager(), SettingsLoginFragment.TAG);
				}
			}
		}catch(Exception ex){
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onResume", this, ex);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		try {
			super.onActivityResult(requestCode, resultCode, data);
			// Example: if the home screen closes with RESULT_CANCELED, the else branch runs and
			// this screen finishes as well.
			if (resultCode == RESULT_OK){

				switch (requestCode) {
				case kACTIVITY_HOME:
					break;
				default:
					this.finish(); // Don't have a reason to back to this screen after we have logged in properly.. so just close the app.
				}
			}
			else{
				this.finish();
			}
		} catch(Exception ex){
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onActivityResult", this, ex);
		}
	}

	@Override
	protected void onPause()
	{
		try{
			super.onPause();

			SharedPreferences oPrefs = getSharedPreferences(kPREFS_NAME, MODE_PRIVATE);
	         SharedPreferences.Editor oEditor = oPrefs.edit();
	         // Saved on every pause, even an empty username, which then restores as an empty
	         // field.
	         oEditor.putString(kPREFS_KEY_Username, txtUsername.getText().toString());
	         oEditor.commit();			
		}catch(Exception ex){
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onStop", this, ex);
		}
	}
	@Override
	public void onStop()
	{
		try{
			super.onStop();
			cFullDatabaseSync.removeOnSyncEventListener(this);
		}catch(Exception ex){
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onStop", this, ex);
		}
	}
	@Override
	protected void onDestroy()
	{
		try{
			// Unsubscribe events 
			cFullDatabaseSync.removeOnSyncEventListener(this);
			super.onDestroy();
		}catch(Exception ex){
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onDestroy", this, ex);
		}
	}

	//#region Event Handlers
	public void btnLogon_Click(View oView)
	{
		try {
			
			cApplicationData oAppData = cApplicationData.sharedInstance(getApplicationContext());

			// If the network details don't exist, run the settings form and return
			if (TextUtils.isEmpty(oAppData.WebUrl)){
				SettingsLoginFragment ol = new SettingsLoginFragment();
				ol.show(getSupportFragmentManager(), SettingsLoginFragment.TAG);
				return;
			}
			
			// Clears the error from any earlier attempt before this one is checked.
			mShowErrorMessage(false, null);
			mstrUsername = txtUsername.getText().toString();
			mstrPassword = txtPassword.getText().toString();
	
			// Both the username and the password are required.
			if (TextUtils.isEmpty(mstrUsername) || TextUtils.isEmpty(mstrPassword)){
				mShowErrorMessage(true, getString(R.string.frmlogin_empty_credentials));
				return;
			}
			
			// The same action id comes back in BackgroundTaskDoWork and BackgroundTaskResult,
			// which branch on it.
			StartBackgroundTask(kBG_ACTION_LOGIN);
		} catch (Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "btnLogon_Click", this, ex);
		}
	}

	public void btnSettings_Click(View oView)
	{
		try {
			// Ask the user to fill the Host & Port fields
			SettingsLoginFragment ol = new SettingsLoginFragment();
			ol.show(getSupportFragmentManager(), SettingsLoginFragment.TAG);
		} catch (Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "btnSettings_Click", this, ex);
		}
	}

	public void btnSync_Click(View oView)
	{
		try {
			// Ask the user to fill the Host & Port fields
			if (TextUtils.isEmpty(cApplicationData.sharedInstance(getApplicationContext()).WebUrl)){
				SettingsLoginFragment ol = new SettingsLoginFragment();
				ol.show(getSupportFragmentManager(), SettingsLoginFragment.TAG);
			} else {
				// Progress and completion reach this screen through the onFullDatabaseSync
				// callbacks, not through a return value.
				cFullDatabaseSync.StartSyncImmediately(getApplicationContext());
			}
		} catch (Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "btnSync_Click", this, ex);
		}
	}

	@Override
	public boolean onLongClick(View oView) {
		try {
			// Only the sync button has this listener, so a long press on it copies the database.
			if (oView == login_btnSync)
				StartBackgroundTask(kBG_ACTION_COPY_DATABASE);
		} catch (Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onLongClick", this, ex);
		}
		// Returning false leaves the long press unconsumed, so the view's normal click handling
		// can still follow when the finger lifts.
		return false;
	}
	//#endregion

	//#region Background Methods
	@Override
	protected boolean BackgroundTaskDoWork(int iActionId){
		// Login returns true only when it succeeds and the employee has the PDA_LOGIN right. Every
		// other login path leaves a message in ErrorMessage. The database copy returns true once
		// the file is copied to the app's folder on external storage.
		if (iActionId == kBG_ACTION_LOGIN)
		{
			try {
				cApplicationData oAppData = cApplicationData.sharedInstance(getApplicationContext());
				cEmployeesItem oEmployee = new cEmployeesItem();
				// Example: wrong credentials give a status other than SUCCESS, so the user is
				// cleared and the status name becomes the error text.
				cEmployeesItem.eLoginStatusEnumerator eStatus = oEmployee.Login(mstrUsername, mstrPassword, this);
				if (eStatus == cEmployeesItem.eLoginStatusEnumerator.SUCCESS){
					// Check if the employee has rights to use the PDA
					if (oEmployee.HasRight(cEmployeeRightsItem.eRightsEnumerator.PDA_LOGIN)){
						// Store the logged in user
						oAppData.setUserLoggedIn(oEmployee, this.getApplicationContext(), true);
						return true; // Go straight to the next screen
					} else {
						// Tell the app that we don't have a user
						oAppData.User = null;
						// Show the error
						ErrorMessage = getString(R.string.frmlogin_permission_app);
					}
				}
				else{
					// Tell the app that we don't have a user
					oAppData.User = null;
					// Show the error
					ErrorMessage = eStatus.getName();
				}
			} catch (Exception ex) {
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskDoWork", this.getApplicationContext(), ex);
				// Exceptions become an "Error" message, so BackgroundTaskResult still has text to
				// show.
				ErrorMessage = "Error " + ex.getLocalizedMessage();
			}
		}
		else if (iActionId == kBG_ACTION_COPY_DATABASE)
		{
			try {
				File oDatabase = getDatabasePath(cDatabaseHelper.kDATABASE_NAME);
				// The copy keeps the database's file name and goes into the folder returned by
				// cEigoLogger.GetFilesRootDir.
				cFile.copyFile(oDatabase.getAbsolutePath(), new File(cEigoLogger.GetFilesRootDir(this), oDatabase.getName()).getAbsolutePath());
				return true;
			} catch (Exception ex) {
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskDoWork", this.getApplicationContext(), ex);
				ErrorMessage = "Error " + ex.getLocalizedMessage();
			}
		}

		// Reached by a failed login, a failed copy or any unknown action id.
		return false;
	}

	@Override
	protected void BackgroundTaskResult(int iActionId, boolean blnSuccess)
	{
		if (blnSuccess)
		{
			// A successful copy passes blnSuccess true but has nothing to show, so only login acts
			// on success.
			if (iActionId == kBG_ACTION_LOGIN){
				// The password field is emptied before the home screen opens, so it is blank when
				// the user comes back here.
				txtPassword.setText("");
				mGotoHomeScreen();
			}
		}
		else
		{
			// A failure with no message text leaves the error label as it was.
			if (!TextUtils.isEmpty(ErrorMessage)){
				mShowErrorMessage(true, ErrorMessage);
			}
		}
	}

	@Override
	protected void ShowActivityIndicatorAndLockUI(int iActionID, boolean blnShowAndLock)
	{
		try
		{
			LinearLayout oLayout = (LinearLayout) findViewById(R.id.activity_indicator);
			if (blnShowAndLock)
				oLayout.setVisibility(View.VISIBLE);
			else
				oLayout.setVisibility(View.GONE);
			// The base class is still called after the indicator changes, so its own locking of
			// the UI takes effect.
			super.ShowActivityIndicatorAndLockUI(iActionID, blnShowAndLock);
		}
		catch (Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "ShowActivityIndicatorAndLockUI", this, ex);
		}
	}
	//#endregion

	//#region Custom Methods
	private void mSetupUI() throws Exception
	{
		txtUsername = (EditText) findViewById(R.id.login_txtUsername);
		txtPassword = (EditText) findViewById(R.id.login_txtPassword);
		lblError = (TextView) findViewById(R.id.login_lblError);
		login_btnSync = (ImageButton) findViewById(R.id.login_btnSync);
		login_btnSync.setOnLongClickListener(this);
	}
    /**
     * Uses kACTIVITY_HOME so the result is matched in onActivityResult.
     */
    public void mGotoHomeScreen(){
    	Intent oHomePageIntent = new Intent(getApplicationContext(), FrmHomeActivity.class);
    	startActivityForResult(oHomePageIntent, kACTIVITY_HOME);  	    
    }
	private void mShowErrorMessage(boolean blnShow, String strMessage){
		// A null or empty message hides the label even when blnShow is true; INVISIBLE keeps its
		// space in the layout, so the form does not shift.
		if (blnShow && !TextUtils.isEmpty(strMessage)){
			lblError.setText(strMessage);
			lblError.setVisibility(View.VISIBLE);
		} else {
			lblError.setText("");
			lblError.setVisibility(View.INVISIBLE);
		}
	}
	//#endregion

	//#region Interface Methods
	@Override
	public void onFullDatabaseSyncStart()
	{
		try {
			// Views may only be touched on the main thread, so a call from a sync thread is passed
			// to it.
			if (Looper.myLooper() != Looper.getMainLooper()){
				final Runnable oUIRunnable = new Runnable(){
					public void run() {
						try{
							// Calls this same method again, now on the main thread, where the else
							// branch does the work.
							FrmLoginActivity.this.onFullDatabaseSyncStart();
						}finally{
							// Inside the Runnable, this is the Runnable, which is the same object
							// the calling thread waits on.
							synchronized(this) {
								this.notifyAll();
							}
						}
					}
				};
				// The lock is held before posting, so the main thread cannot reach notifyAll until
				// wait has released the lock; the wake-up is never missed, and the sync thread
				// stays paused until the dialog has been updated.
				synchronized(oUIRunnable) {
					runOnUiThread(oUIRunnable);
					oUIRunnable.wait();
				}
			} else {
				// Use the inherited sync dialog
				CreateAndShowSyncProgress(0, 100, getString(R.string.frmlogin_full_db_sync));
			}
		} catch (Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onFullDatabaseSyncStart", this, ex);
		} 
	}
	@Override
	public void onFullDatabaseSyncProgress(final int intPosition, final int intLength, final int intMessage) {
		try {
			// Uses the same handoff to the main thread as onFullDatabaseSyncStart, so each
			// progress step is shown before the sync thread continues.
			if (Looper.myLooper() != Looper.getMainLooper()){
				final Runnable oUIRunnable = new Runnable(){
					public void run() {
						try{
							FrmLoginActivity.this.onFullDatabaseSyncProgress(intPosition, intLength, intMessage);
						}finally{
							synchronized(this) {
								this.notifyAll();
							}
						}
					}
				};
				synchronized(oUIRunnable) {
					runOnUiThread(oUIRunnable);
					oUIRunnable.wait();
				}
			} else {
				// Use the inherited sync dialog
				UpdateSyncProgress(false, intPosition, intLength, getString(intMessage));
			}
		} catch (Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onFullDatabaseSyncProgress", this, ex);
		} 
	}
	
	@Override
	public void onFullDatabaseSyncComplete(final boolean blnSuccess, final String strErrorMessage) {
		try {
			if (Looper.myLooper() != Looper.getMainLooper()){
				final Runnable oUIRunnable = new Runnable(){
					public void run() {
						try{
							FrmLoginActivity.this.onFullDatabaseSyncComplete(blnSuccess, strErrorMessage);
						}finally{
							synchronized(this) {
								this.notifyAll();
							}
						}
					}
				};
				synchronized(oUIRunnable) {
					runOnUiThread(oUIRunnable);
					oUIRunnable.wait();
				}
			} else {

				// Success closes the dialog; failure keeps it open, showing strErrorMessage
				// through UpdateSyncProgress with the flag set to true.
				if (blnSuccess)
					// Use the inherited sync dialog
					DismissSyncProgress();
				else
					UpdateSyncProgress(true, 0, 100, strErrorMessage);
			}
		} catch (Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onFullDatabaseSyncComplete", this, ex);
		} 
	}

	//#endregion
}
