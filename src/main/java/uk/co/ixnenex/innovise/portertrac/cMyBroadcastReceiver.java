package uk.co.ixnenex.innovise.portertrac;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import uk.co.ixnenex.innovise.portertrac.ui.FrmLoginActivity;

/**
 * Simple Receiver to Launch background worker
 *
 */

public class cMyBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "cMyBroadcastReceiver";

	public cMyBroadcastReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The work is handed to an AsyncTask so onReceive returns at once.
		try {
			// start the login activity from an Async Task
			new cBackgroundWorker_AsyncTask().execute(context);
		}
		catch (Exception ex) {

			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "onReceive", ex);
			} else {
				ex.printStackTrace();
			}
		}
	}

	//an inner class to allow the onReceive block to be asynchronous with a separate thread
	private class cBackgroundWorker_AsyncTask extends AsyncTask<Context, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Context... args) {
			// Stays false when no context is passed or the launch fails. Nothing reads the result.
			Boolean bResult = false;

			if(args != null && args.length != 0) {
				if(args[0] != null) {
					try {
						Intent mIntent = new Intent(args[0], FrmLoginActivity.class);
						// Needed because a receiver's context is not an Activity, and starting an
						// activity from it requires a new task.
						mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						args[0].startActivity(mIntent);

						bResult = true;
					} catch (Exception e) {
						//Log exception in Google Analytics
						cApplicationData.LogExceptionInGoogleAnalytics(TAG, "cBackgroundWorker_AsyncTask.doInBackground", args[0], e);
					}
				}
			}

			return bResult;
		}
	}

}
