/*
 * Shows the details of the current task as a read-only list, with an Up button that behaves like
 * Back. The screen cancels itself at once if no user is logged in. It reports that it allows sync
 * updates, and the first sync start or progress callback closes it with RESULT_OK. Those callbacks
 * may arrive off the main thread, so closing is moved onto the UI thread when needed.
 */
package uk.co.ixnenex.innovise.portertrac.ui;

import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.adapter.cTaskDetailsArrayAdapter;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;

public class FrmTaskActivity extends aFrmTrackingActivity {

    private static final String TAG = "FrmTaskActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_task);

			cApplicationData ApplicationData = cApplicationData.sharedInstance(getApplicationContext());
			//Check if user is logged in
			if (!ApplicationData.isUserLoggedIn(getApplicationContext())) {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}

			//Init Action Bar
			mSetupActionBar();

            ListView MyList = (ListView) findViewById(R.id.task_list);
            // The list is filled once, from the task details available at creation, and nothing in
            // this class refreshes it afterwards.
            cTaskDetailsArrayAdapter TaskDetailsArrayAdapter = new cTaskDetailsArrayAdapter(this, R.layout.list_taskdetails, ApplicationData.GetTaskDetailsArray(this));
            MyList.setAdapter(TaskDetailsArrayAdapter);

			
		} catch(Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate", this, ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
				case android.R.id.home:
					onBackPressed();
					return true;
			}
		} catch(Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onOptionsItemSelected", this, ex);
		}
		return super.onOptionsItemSelected(item);
	}

	//CUSTOM FUNCTIONS
	private void mSetupActionBar() {
		ActionBar MyActionBar = getSupportActionBar();
		MyActionBar.setDisplayShowCustomEnabled(false);
        MyActionBar.setDisplayHomeAsUpEnabled(true);
		MyActionBar.setDisplayShowTitleEnabled(true);
		MyActionBar.setDisplayUseLogoEnabled(false);
		MyActionBar.setTitle(R.string.frmtask_title);
	}

	private void mReturnToHomeScreen() {
		// RESULT_OK tells the caller the screen closed because of a sync rather than a cancel.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onMessageQueueSyncUpdatesStart(int iSize) {
		try {
			// finish() must run on the main thread. A callback from another looper posts the close
			// with runOnUiThread, and a call already on the main looper closes directly.
			if ( Looper.myLooper() != Looper.getMainLooper() )
				runOnUiThread(new Runnable() { public void run() { mReturnToHomeScreen(); } });
			else
				mReturnToHomeScreen();
		} catch(Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onMessageQueueSyncUpdatesStart", this, ex);
		}
	}
	@Override
	public void onMessageQueueSyncUpdatesProgress(int iRemaining, int iTotalItems, int iTotalNoComplete) {
		try {
			// Each progress event also tries to close the screen, in case it is still open after
			// the start event.
			if ( Looper.myLooper() != Looper.getMainLooper() )
				runOnUiThread(new Runnable() { public void run() { mReturnToHomeScreen(); } });
			else
				mReturnToHomeScreen();
		} catch(Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onMessageQueueSyncUpdatesProgress", this, ex);
		}
	}
	@Override
	public boolean AllowUpdates() {
		// Always answers true when the sync process asks this listener whether updates are
		// allowed.
		return true;
	}
}
