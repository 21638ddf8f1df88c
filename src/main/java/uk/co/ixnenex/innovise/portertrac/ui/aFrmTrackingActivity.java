/*
 * Base activity that the app's screens extend. It provides analytics screen tracking,
 * message-queue sync listener registration, runtime permission prompts, a sync progress dialog and
 * a template for background work. The activity attaches itself as the sync listener in onCreate
 * and onResume and detaches in onPause, onStop and onDestroy, so only a screen in the foreground
 * gets sync callbacks. StartBackgroundTask locks the UI through ShowActivityIndicatorAndLockUI and
 * runs BackgroundTaskDoWork on an AsyncTask worker thread. Back on the UI thread it unlocks and
 * passes the action code and result to BackgroundTaskResult.
 */
package uk.co.ixnenex.innovise.portertrac.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.cMyApp;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cMessageQueueItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cTasksItem;
import uk.co.ixnenex.innovise.portertrac.fragment.SyncProgressFragment;
import uk.co.ixnenex.innovise.portertrac.process.iMessageQueueSync_EventListener;

/**
 * Abstract so each screen supplies its own background-task hooks; the sync callbacks at the end
 * are empty defaults, so a subclass overrides only the events it handles.
 */
public abstract class aFrmTrackingActivity extends AppCompatActivity
	implements iMessageQueueSync_EventListener
{
	private static final String TAG = "aFrmTrackingActivity";

	/**
	 * Links onRequestPermissionsResult to the requests made in mRequestAllRequiredPermissions; any
	 * other request code falls to the default branch and is ignored.
	 */
	private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

	/**
	 * The tracked sync progress dialog, or null when none is shown; CreateAndShowSyncProgress
	 * replaces it and DismissSyncProgress clears it, so only one is tracked at a time.
	 */
	private SyncProgressFragment fgmtSyncProgress;
	/**
	 * Created lazily by ShowLoadingIndicator and reused for every later show or hide on this
	 * activity.
	 */
	private Dialog moProgressIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			cApplicationData.LogDetails_Async(this);
			((cMyApp) getApplicationContext()).getMessageQueueSync().setOnSyncEventListener(this, getApplicationContext());

			// Runtime permission requests only exist from API 23; on older versions the manifest
			// grants permissions at install.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				mRequestAllRequiredPermissions();
			}

		}
		catch(Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate", this, ex);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		try
		{
			// Send a screen view.
			Tracker t = ((cMyApp) getApplicationContext()).getTracker(cMyApp.TrackerName.APP_TRACKER);
			// Uses the subclass's class name, so each extending screen reports its own view
			// without extra code.
			t.setScreenName(this.getLocalClassName());
			t.send(new HitBuilders.AppViewBuilder().build());
		}
		catch (Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onStart", this, ex);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try
		{
			((cMyApp) getApplicationContext()).getMessageQueueSync().setOnSyncEventListener(this, getApplicationContext());
		}
		catch(Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onResume", this, ex);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		try
		{
			Tracker t = ((cMyApp) getApplicationContext()).getTracker(cMyApp.TrackerName.APP_TRACKER);
			t.setScreenName(null);
			t.send(new HitBuilders.AppViewBuilder().build());

			((cMyApp) getApplicationContext()).getMessageQueueSync().removeOnSyncEventListener(this, getApplicationContext());
		}
		catch (Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onStop", this, ex);
		}

	}

	@Override
	protected void onPause() {
		try {
			super.onPause();

			// While paused, no dialog is left behind and no sync callback arrives; after onResume
			// re-registers, a subclass's next progress update recreates the dialog through
			// UpdateSyncProgress.
			DismissSyncProgress();
			((cMyApp) getApplicationContext()).getMessageQueueSync().removeOnSyncEventListener(this, getApplicationContext());
		}catch(Exception ex){
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPause", this, ex);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The overlay's window goes with the activity; a task still running finds it destroyed.
		if (moProgressIndicator != null) moProgressIndicator.dismiss();
		((cMyApp) getApplicationContext()).getMessageQueueSync().removeOnSyncEventListener(this, getApplicationContext());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
			{
				// Each checked permission starts as granted because the request lists only
				// permissions not yet granted, so one absent from the result arrays must not fail
				// the check.
				Map<String, Integer> perms = new HashMap<>();
				// Initialize the map with all three permissions
				perms.put(Manifest.permission.GET_ACCOUNTS, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
				// Fill with actual results from user
				for (int i = 0; i < permissions.length; i++)
					perms.put(permissions[i], grantResults[i]);
				// Check all three permissions
				if (perms.get(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
				{
					// process the normal flow
					mRequestAllRequiredPermissions();
				}
				else
				{
					// Reached when any of the three checked permissions was refused. When all
					// three are granted, the branch above re-runs mRequestAllRequiredPermissions,
					// which asks only for what is still missing, such as location, whose result
					// this check ignores.
					Toast.makeText(this, "Please grant all permissions", Toast.LENGTH_SHORT).show();
				}
			}
			break;
			default:
				break;
		}
	}


	/**
	 * Logs only when the tag's level allows DEBUG, which on Android is off unless enabled with a
	 * system property; the parameter TAG shadows the class constant.
	 */
	public void Log_Debug(String TAG, String message)
	{
		//We only want to do things if debug is ON
		if (android.util.Log.isLoggable(TAG, android.util.Log.DEBUG))
		{
			android.util.Log.d(TAG, message);
		}

	}

	public void hideKeyboard()
	{
		//Load keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		//Hide keyboard
		View focused = getCurrentFocus();
		if (focused != null)
		{
			imm.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Any tracked dialog is dismissed first so two never stack; the new one starts in the
	 * non-failed state and the user cannot cancel it.
	 */
	public void CreateAndShowSyncProgress(int intProgress, int intMaxProgress, String Status)
	{
		if(fgmtSyncProgress != null)
		{
			fgmtSyncProgress.dismiss();
			fgmtSyncProgress = null;
		}

		fgmtSyncProgress = new SyncProgressFragment();
		Bundle args = new Bundle();
		args.putInt(SyncProgressFragment.kARGUMENTS_PROGRESS, intProgress);
		args.putInt(SyncProgressFragment.kARGUMENTS_MAXPROGRESS, intMaxProgress);
		args.putString(SyncProgressFragment.kARGUMENTS_STATUS, Status);
		args.putBoolean(SyncProgressFragment.kARGUMENTS_FAILED, false);
		fgmtSyncProgress.setArguments(args);

		fgmtSyncProgress.setCancelable(false);
		fgmtSyncProgress.show(getSupportFragmentManager(), SyncProgressFragment.TAG);
	}

	/**
	 * Updates the shown dialog in place and returns true. If no fragment is tracked, or it has not
	 * yet created its Dialog, it shows a new one with these values and returns false. It also
	 * returns false if the layout's views are missing. blnFailed colours the status as an error
	 * and makes the dialog cancellable. Example: (false, 40, 100, s) fills the bar to 40 of 100
	 * with black text.
	 */
	public boolean UpdateSyncProgress(boolean blnFailed, int intProgress, int intMaxProgress, String Status)
	{
		if(fgmtSyncProgress != null && fgmtSyncProgress.getDialog() != null)
		{
			Dialog progDialog = fgmtSyncProgress.getDialog();
			ProgressBar prgbar = (ProgressBar) progDialog.findViewById(R.id.sync_progress);
			TextView lblStatus = (TextView) progDialog.findViewById(R.id.sync_lblstatus);
			if(prgbar != null && lblStatus != null)
			{
				prgbar.setMax(intMaxProgress);
				prgbar.setProgress(intProgress);
				lblStatus.setText(Status);

				if(blnFailed)
				{
					lblStatus.setTextColor(ContextCompat.getColor(this, R.color.error_text));
				}
				else
				{
					lblStatus.setTextColor(ContextCompat.getColor(this, android.R.color.black));
				}

				progDialog.setCancelable(blnFailed);

				return true;
			}
		}
		else
		{
			CreateAndShowSyncProgress(intProgress, intMaxProgress, Status);
		}

		return false;
	}

	public void DismissSyncProgress()
	{
		if(fgmtSyncProgress != null)
		{
			fgmtSyncProgress.dismiss();
			fgmtSyncProgress = null;
		}
	}

	/**
	 * True only once the fragment has created its Dialog; a fragment that has just been shown but
	 * not yet created reports false.
	 */
	public boolean IsSyncDialogShowing()
    {
        return (fgmtSyncProgress != null && fgmtSyncProgress.getDialog() != null);
    }

	/**
	 * The overlay uses the translucent no-title theme and ignores Back and outside taps, so only a
	 * call with false hides it.
	 */
	public void ShowLoadingIndicator(boolean isVisible)
	{
		if(moProgressIndicator == null)
		{
			moProgressIndicator = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			moProgressIndicator.setCancelable(false);
			moProgressIndicator.setCanceledOnTouchOutside(false);
		}

		if(isVisible)
		{
			moProgressIndicator.show();
		}
		else
		{
			moProgressIndicator.dismiss();
		}
	}

	/**
	 * Each instance runs one action. mintAction is written on the worker thread and read in
	 * onPostExecute, which AsyncTask runs on the UI thread after doInBackground returns.
	 */
	private class cBackgroundWorker_AsyncTask extends AsyncTask<Integer, Void, Boolean>
	{
		private int mintAction = 0;

		// automatically done on worker thread (separate from UI thread)
		@Override
		protected Boolean doInBackground(Integer... params)
		{
			try
			{
				int intAction = params[0];
				mintAction = intAction;

				return BackgroundTaskDoWork(intAction);
			}
			catch (Exception ex)
			{
				// Any exception is logged and the task reports false. This includes the
				// UnsupportedOperationException thrown when a subclass keeps the default
				// BackgroundTaskDoWork.
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "cBackgroundWorker_AsyncTask.doInBackground", aFrmTrackingActivity.this, ex);
			}

			return false;
		}

		// can use UI thread here
		@Override
		protected void onPostExecute(final Boolean pResult)
		{
			try
			{
				// A destroyed activity takes no result: its views and windows are gone.
				if (isDestroyed()) return;
				// The indicator is hidden before the result is delivered, so BackgroundTaskResult
				// can finish the activity or start another task from a normal state.
				ShowActivityIndicatorAndLockUI(mintAction, false);
				BackgroundTaskResult(mintAction, pResult);
			}
			catch (Exception ex)
			{
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "cBackgroundWorker_AsyncTask.onPostExecute", aFrmTrackingActivity.this, ex);
			}
		}
	}

	/**
	 * Locks the UI on the calling thread, so it must be called on the UI thread; execute uses
	 * AsyncTask's default serial executor, so tasks run one after another.
	 */
	protected void StartBackgroundTask(final int Action)
	{
		try
		{
			ShowActivityIndicatorAndLockUI(Action, true);

			final cBackgroundWorker_AsyncTask CurTask = new cBackgroundWorker_AsyncTask();
			CurTask.execute(new Integer[]{Action});
		}
		catch (Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "StartBackgroundTask", this, ex);
		}
	}

	/**
	 * Runs on the worker thread and must not touch views. A subclass returns true on success; the
	 * default throws, and doInBackground turns that into false.
	 */
	protected boolean BackgroundTaskDoWork(int Action)
	{
		throw new UnsupportedOperationException("BackgroundTaskDoWork - Not implemented");
	}

	protected void BackgroundTaskResult(int Action, boolean blnSuccess)
	{
		throw new UnsupportedOperationException("BackgroundTaskResult - Not implemented");
	}

	protected void ShowActivityIndicatorAndLockUI(int Action, boolean blnShow)
	{
		ShowLoadingIndicator(blnShow);
	}

	/**
	 * Puts each of the four permissions that is not yet granted into permissionsList. permNames
	 * gets a readable name only where addPermission returned false. If any name was collected, an
	 * OK/Cancel dialog lists them and only OK sends the request; otherwise the request goes out
	 * directly. Example: camera and location missing, with a rationale advised for location only,
	 * shows a message naming Camera and requests both.
	 */
	private void mRequestAllRequiredPermissions()
	{
		String message = "Please grant permission to \n\n";

		List<String> permissionsList = new ArrayList<>(), permNames = new ArrayList<>();

		if (!addPermission(permissionsList, Manifest.permission.GET_ACCOUNTS))
			permNames.add("Read Accounts");
		if (!addPermission(permissionsList, Manifest.permission.CAMERA))
			permNames.add("Camera");
		if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			permNames.add("Storage");
		if (!addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION))
			permNames.add("Location");

		if(permissionsList.size() > 0)
		{
			if(permNames.size() > 0)
			{
				message += permNames.get(0);
				for (int j = 1; j < permNames.size(); j++)
				{

					message += " \n" + permNames.get(j);
				}

				showMessageOKCancel(
						message,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								ActivityCompat.requestPermissions(aFrmTrackingActivity.this,
										permissionsList.toArray(new String[permissionsList.size()]),
										REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
							}
						}
				);

				return;
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						permissionsList.toArray(new String[permissionsList.size()]),
						REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
			}
		}
	}

	/**
	 * Returns false only for a missing permission whose rationale the system does not advise; that
	 * happens before the first request and after "don't ask again". A granted permission returns
	 * true.
	 */
	private boolean addPermission(List<String> permissionsList, String permission)
	{
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			permissionsList.add(permission);

			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
				return false;

		}
		return true;
	}

	/**
	 * Cancel has no listener, so it closes the dialog without requesting anything.
	 */
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener)
	{
		new AlertDialog.Builder(this, R.style.PortertracDialogTheme)
				.setMessage(message)
				.setPositiveButton(getString(R.string.frmhome_logout_dialog_ok), okListener)
				.setNegativeButton(getString(R.string.frmhome_logout_dialog_cancel), null)
				.create()
				.show();
	}

	public boolean AllowUpdates() {
		return false; //Override this to Allow updates
	}
	public void onMessageQueueSyncUpdatesStart(int noOfUpdates){}
	public void onMessageQueueSyncUpdatesProgress(int i, int noOfUpdates, int statusID){}
	public void onMessageQueueSyncUpdatesComplete(boolean blnSuccess, String errorMessage,
												  ArrayList<cTasksItem> lstTasksBack) {}
	public void onMessageQueueSyncBreak(cMessageQueueItem CurrentFailedListItem){}
}
