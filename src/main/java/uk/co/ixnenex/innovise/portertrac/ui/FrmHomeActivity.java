/*
 * Home screen that lists the logged-in user's tasks from the shared cApplicationData and turns
 * button taps into task status changes and outgoing queue messages. Each action stores its inputs
 * in fields or in oData, then calls StartBackgroundTask with one of the kBG ids;
 * BackgroundTaskDoWork does the database work for that id and BackgroundTaskResult refreshes the
 * UI. Message queue sync callbacks may arrive off the main thread, so they are re-posted to the UI
 * thread before they show progress, reload the list or apply tea and lunch break messages.
 * Completing a task can first require a delivery code, read from an NFC tag or a scanner activity
 * into a validation dialog.
 */
package uk.co.ixnenex.innovise.portertrac.ui;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.adapter.cTaskListArrayAdapter;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.cMyApp;
import uk.co.ixnenex.innovise.portertrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cEmployeeRightsItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cMessageQueueItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cTasksItem;
import uk.co.ixnenex.innovise.portertrac.fragment.cLogoutDialogFragment;
import uk.co.ixnenex.innovise.portertrac.fragment.cPorterBreakFragment;
import uk.co.ixnenex.innovise.portertrac.fragment.cValidateCodeFragment;
import uk.co.ixnenex.innovise.portertrac.webclient.cServerTime;

/**
 * Main activity to show a users tasks. Home activity. Does majority of the work
 */
public class FrmHomeActivity extends aFrmTrackingActivity
{
	private final static String TAG = "FrmHomeActivity";
	/**
	 * Task ids passed to StartBackgroundTask and matched again in BackgroundTaskDoWork and
	 * BackgroundTaskResult to choose the branch.
	 */
	private final static int kBG_TASTLIST_LOAD = 300;
	private final static int kBG_TEA_BREAK = 310;
	private final static int kBG_LUNCH_BREAK = 320;
	private final static int kBG_END_BREAK = 330;
	private final static int kBG_TASK_ACTION = 340;
	private final static int kBG_ACTION_LOGOUT = 350;
	/**
	 * Request code for FrmScanTagActivity; onActivityResult accepts a result only when it carries
	 * this code.
	 */
	private final static int ACTIVITY_SCAN = 100;

	private cTaskListArrayAdapter moTaskAdapter;
	private ListView mlstTask;
	/**
	 * Non-null only while a delivery code is pending after End_onClick. onResume, onPause and
	 * ValidatedCode use it to turn NFC foreground dispatch on or off.
	 */
	private NfcAdapter mAdapter;
	/**
	 * Kept between calls so onResume can skip showing a break dialog that is already visible, and
	 * so EndBreak and incoming end-of-break messages can dismiss it.
	 */
	private cPorterBreakFragment moTeaBreakFragment;
	private cPorterBreakFragment moLunchBreakFragment;

	/**
	 * Set by EndBreak just before kBG_END_BREAK runs. That branch writes it into the queued
	 * message and then sets it back to null.
	 */
	private cMessageQueueItem.eMessageTypeEnumerator menumEndBreakType;
	/**
	 * Set only when the task list load finds no user. BackgroundTaskResult shows it as a toast
	 * when a task fails.
	 */
	private String ErrorMessage = "";

	private cValidateCodeFragment moValidationFragment;
	/**
	 * Target status for the next kBG_TASK_ACTION. Null means a resume: no status is saved, and an
	 * OUT_RESUMED message is queued instead.
	 */
	private cTasksItem.eTaskStatusEnumerator menumNewTaskStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_home);

			cApplicationData oData = cApplicationData.sharedInstance(getApplicationContext());
			// With no logged-in user, the activity returns RESULT_CANCELED and finishes before any
			// view or adapter is set up.
			if ((!oData.isUserLoggedIn(getApplicationContext())))
			{
				setResult(RESULT_CANCELED);
				finish();
				return;
			}

			mSetupActionBar();

			mlstTask = (ListView) findViewById(R.id.home_list);

			// The adapter is given oData.Tasks directly, so an empty list is created first when
			// none has been loaded yet.
			if (oData.Tasks == null)
			{
				oData.Tasks = new ArrayList<cTasksItem>();
			}

			moTaskAdapter = new cTaskListArrayAdapter(this, R.layout.list_home, oData.Tasks);
			mlstTask.setAdapter(moTaskAdapter);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		catch (Exception e)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate", this, e);
		}
	}

	@Override
	protected void onResume()
	{
		try
		{
			super.onResume();
			DismissSyncProgress();

			// A pending delivery check gets back the NFC dispatch that onPause turned off.
			if (mAdapter != null)
			{
				cApplicationData.setupForegroundDispatch(this, mAdapter);
			}

			cApplicationData oData = cApplicationData.sharedInstance(this);
			// Break flags are reloaded from storage, and tea is checked before lunch. The task
			// list is only loaded when neither break is active, so a porter on a break sees the
			// break dialog rather than the tasks.
			oData.LoadBreakSettings(this);

			if (oData.IsOnTeaBreak)
			{
				if (moTeaBreakFragment == null || !moTeaBreakFragment.isVisible())
				{
					mShowTeaBreakFragment();
				}
			}
			else if (oData.IsOnLunchBreak)
			{
				if (moLunchBreakFragment == null || !moLunchBreakFragment.isVisible())
				{
					mShowLunchBreakFragment();
				}
			}
			else
			{
				StartBackgroundTask(kBG_TASTLIST_LOAD);
			}
		}
		catch (Exception e)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onResume", this, e);
		}
	}

	@Override
	protected void onPause()
	{
		try
		{
			// Break dialogs are dismissed while paused. onResume shows them again from the saved
			// break flags.
			if (moTeaBreakFragment != null && moTeaBreakFragment.isVisible())
			{
				moTeaBreakFragment.dismiss();
			}
			if (moLunchBreakFragment != null && moLunchBreakFragment.isVisible())
			{
				moLunchBreakFragment.dismiss();
			}

			DismissSyncProgress();
			// mAdapter is only set while delivery verification is pending. Dispatch can only be
			// turned off while the activity is still resumed.
			if (mAdapter != null)
			{
				mAdapter.disableForegroundDispatch(this);
			}
			super.onPause();
		}
		catch (Exception e)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPause", this, e);
		}
	}

	@Override
	public void onStop()
	{
		try
		{
			super.onStop();
		}
		catch (Exception e)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onStop", this, e);
		}
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		try
		{
			Log.i("Foreground dispatch", "Discovered tag with intent: " + intent);

			// NFC tags reach this activity through foreground dispatch, which End_onClick and
			// onResume enable only while a delivery code is pending.
			mHandleNFCIntent(intent);
		}
		catch (Exception e)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onNewIntent", this, e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			super.onActivityResult(requestCode, resultCode, data);
			// Only successful scans are used. A null intent is ignored, and a result without
			// kSCANNER_CONTENTS shows an error toast.
			if (resultCode == RESULT_OK && requestCode == ACTIVITY_SCAN)
			{
				if (data != null)
				{
					if (data.hasExtra(FrmScanTagActivity.kSCANNER_CONTENTS))
					{
						mUpdateValidationCodeDialog(data.getStringExtra(FrmScanTagActivity.kSCANNER_CONTENTS));
					}
					else
					{
						cApplicationData.ShowToast(this, getString(R.string.frmhome_error_scanning));
					}
				}
			}
		}
		catch (Exception e)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onActivityResult", this, e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		try
		{
			// Inflate the menu; this adds items to the action bar if it is present.
			MenuInflater oMI = getMenuInflater();
			oMI.inflate(R.menu.home_menu, menu);

			cApplicationData oData = cApplicationData.sharedInstance(this);

			MenuItem oTeaBreak = menu.findItem(R.id.action_teabreak);
			MenuItem oLunch = menu.findItem(R.id.action_lunchbreak);

			// Break items are shown only when a user exists, has no open tasks and holds
			// PDA_BREAKS. onPrepareOptionsMenu repeats the same test, so
			// supportInvalidateOptionsMenu after a list load shows or hides them again.
			if (oData.User != null && !oData.HasOpenTasks())
			{
				oTeaBreak.setVisible(oData.User.HasRight(cEmployeeRightsItem.eRightsEnumerator.PDA_BREAKS));
				oLunch.setVisible(oData.User.HasRight(cEmployeeRightsItem.eRightsEnumerator.PDA_BREAKS));
			}
			else
			{
				oTeaBreak.setVisible(false);
				oLunch.setVisible(false);
			}

			return super.onCreateOptionsMenu(menu);
		}
		catch (Exception e)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateOptionsMenu", this, e);
		}
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		cApplicationData oData = cApplicationData.sharedInstance(this);

		MenuItem oTeaBreak = menu.findItem(R.id.action_teabreak);
		MenuItem oLunch = menu.findItem(R.id.action_lunchbreak);

		if (oData.User != null && !oData.HasOpenTasks())
		{
			oTeaBreak.setVisible(oData.User.HasRight(cEmployeeRightsItem.eRightsEnumerator.PDA_BREAKS));
			oLunch.setVisible(oData.User.HasRight(cEmployeeRightsItem.eRightsEnumerator.PDA_BREAKS));
		}
		else
		{
			oTeaBreak.setVisible(false);
			oLunch.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try
		{
			// A case that returns true consumes the selection. Any other item falls through to the
			// superclass.
			switch (item.getItemId())
			{
				case android.R.id.home:
					finish();
					return true;
				case R.id.action_logout:
					mShowLogoutDialog();
					return true;
				case R.id.action_teabreak:
					StartBackgroundTask(kBG_TEA_BREAK);
					return true;
				case R.id.action_lunchbreak:
					StartBackgroundTask(kBG_LUNCH_BREAK);
					return true;
			}
		}
		catch (Exception e)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onOptionsItemSelected", this, e);
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The list row stores its position as an Integer view tag. It becomes oData.CurrentTaskItem,
	 * which kBG_TASK_ACTION then reads through GetCurrentTaskItem.
	 */
	public void Accept_onClick(View v)
	{
		try
		{
			int intPos = (Integer) v.getTag();

			cApplicationData oData = cApplicationData.sharedInstance(this);

			// Without PDA_TIME_MANAGEMENT the tap does nothing. With it, the task moves to
			// ASSIGNED, which mGetOutMessageTypeForNewTaskStatus reports as OUT_ACKNOWLEDGED.
			if (oData.User.HasRight(cEmployeeRightsItem.eRightsEnumerator.PDA_TIME_MANAGEMENT))
			{
				oData.CurrentTaskItem = intPos;
				menumNewTaskStatus = cTasksItem.eTaskStatusEnumerator.ASSIGNED;
				StartBackgroundTask(kBG_TASK_ACTION);
			}
		}
		catch (Exception e)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "Accept_onClick", this, e);
		}
	}

	public void Start_onClick(View v)
	{
		try
		{
			int intPos = (Integer) v.getTag();

			cApplicationData oData = cApplicationData.sharedInstance(this);

			if (oData.User.HasRight(cEmployeeRightsItem.eRightsEnumerator.PDA_TIME_MANAGEMENT))
			{
				oData.CurrentTaskItem = intPos;
				menumNewTaskStatus = cTasksItem.eTaskStatusEnumerator.STARTED;
				StartBackgroundTask(kBG_TASK_ACTION);
			}
		}
		catch (Exception e)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "Start_onClick", this, e);
		}
	}

	public void End_onClick(View v)
	{
		try
		{
			int intPos = (Integer) v.getTag();

			cApplicationData oData = cApplicationData.sharedInstance(this);

			if (oData.User.HasRight(cEmployeeRightsItem.eRightsEnumerator.PDA_TIME_MANAGEMENT))
			{
				oData.CurrentTaskItem = intPos;

				// When delivery must be verified, the task is not completed here. NFC dispatch is
				// enabled and the code dialog is shown, and the COMPLETE change happens later in
				// ValidatedCode.
				if (oData.OtherVerifyDelivery)
				{
					mAdapter = NfcAdapter.getDefaultAdapter(this);

					if (mAdapter != null)
					{
						cApplicationData.setupForegroundDispatch(this, mAdapter);
					}

					moValidationFragment = new cValidateCodeFragment();
					Bundle oArgs = new Bundle();
					oArgs.putBoolean(cValidateCodeFragment.kARGUMENTS_ALLOW_EDITING_BARCODE, oData.OtherAllowEditingBarcodes);
					moValidationFragment.setArguments(oArgs);
					moValidationFragment.show(getSupportFragmentManager(), cValidateCodeFragment.TAG);
				}
				else
				{
					menumNewTaskStatus = cTasksItem.eTaskStatusEnumerator.COMPLETE;
					StartBackgroundTask(kBG_TASK_ACTION);
				}
			}
		}
		catch (Exception e)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "End_onClick", this, e);
		}
	}

	public void Resume_onClick(View v)
	{
		try
		{
			int intPos = (Integer) v.getTag();

			cApplicationData oData = cApplicationData.sharedInstance(this);
			// Resume checks PDA_RESUME rather than PDA_TIME_MANAGEMENT. A null target status makes
			// kBG_TASK_ACTION leave the stored status alone and queue OUT_RESUMED.
			if (oData.User.HasRight(cEmployeeRightsItem.eRightsEnumerator.PDA_RESUME))
			{
				oData.CurrentTaskItem = intPos;
				menumNewTaskStatus = null;
				StartBackgroundTask(kBG_TASK_ACTION);
			}
		}
		catch (Exception e)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "Resume_onClick", this, e);
		}
	}

	public void Hold_onClick(View v)
	{
		try
		{
			// Unlike the other status handlers, no employee right is checked before ON_HOLD is
			// applied.
			int intPos = (Integer) v.getTag();
			cApplicationData oData = cApplicationData.sharedInstance(this);

			oData.CurrentTaskItem = intPos;
			menumNewTaskStatus = cTasksItem.eTaskStatusEnumerator.ON_HOLD;
			StartBackgroundTask(kBG_TASK_ACTION);
		}
		catch (Exception e)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "Hold_onClick", this, e);
		}
	}

	public void Details_onClick(View v)
	{
		try
		{
			int intPos = (Integer) v.getTag();

			cApplicationData oData = cApplicationData.sharedInstance(getApplicationContext());
			oData.CurrentTaskItem = intPos;

			Intent oShowTaskIntent = new Intent(this, FrmTaskActivity.class);
			startActivity(oShowTaskIntent);
		}
		catch (Exception e)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "Details_onClick", this, e);
		}
	}

	/**
	 * The current status selects the next action. ACKNOWLEDGE leads to accept, ASSIGNED to start,
	 * ON_HOLD to resume and STARTED to end. Without the needed right, or for any other status, the
	 * details screen opens instead.
	 */
	public void Action_onClick(View theButton)
	{
		try
		{
			int intPos = (Integer) theButton.getTag();

			cApplicationData oData = cApplicationData.sharedInstance(getApplicationContext());
			oData.CurrentTaskItem = intPos;
			cTasksItem oTask = oData.GetCurrentTaskItem();

			// A task counts as locked only when OtherConfirmStatusChanges is on. A locked task
			// with the right does nothing at all; it does not fall back to the details screen.
			boolean blnIsLocked = false;
			if (oData.OtherConfirmStatusChanges)
			{
				blnIsLocked = oData.IsTaskLocked(oTask);
			}

			switch (oTask.getTaskStatus())
			{
				case ACKNOWLEDGE:
					if (oData.User.HasRight(cEmployeeRightsItem.eRightsEnumerator.PDA_TIME_MANAGEMENT))
					{
						if (!blnIsLocked)
						{
							Accept_onClick(theButton);
						}
					}
					else
					{
						Details_onClick(theButton);
					}
					break;
				case ASSIGNED:
					if (oData.User.HasRight(cEmployeeRightsItem.eRightsEnumerator.PDA_TIME_MANAGEMENT))
					{
						if (!blnIsLocked)
						{
							Start_onClick(theButton);
						}
					}
					else
					{
						Details_onClick(theButton);
					}
					break;
				case ON_HOLD:
					if (oData.User.HasRight(cEmployeeRightsItem.eRightsEnumerator.PDA_RESUME))
					{
						if (!blnIsLocked)
						{
							Resume_onClick(theButton);
						}
					}
					else
					{
						Details_onClick(theButton);
					}
					break;
				case STARTED:
					if (oData.User.HasRight(cEmployeeRightsItem.eRightsEnumerator.PDA_TIME_MANAGEMENT))
					{
						if (!blnIsLocked)
						{
							End_onClick(theButton);
						}
					}
					else
					{
						Details_onClick(theButton);
					}
					break;
				default:
					Details_onClick(theButton);
					break;
			}
		}
		catch (Exception e)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "Details_onClick", this, e);
		}
	}

	/**
	 * Queues OUT_OFF_TEA or OUT_OFF_LUNCH through kBG_END_BREAK and dismisses the matching break
	 * dialog. The dialog field must still be set when this is called.
	 */
	public void EndBreak(boolean blnIsTea)
	{
		menumEndBreakType = (blnIsTea
				? cMessageQueueItem.eMessageTypeEnumerator.OUT_OFF_TEA
				: cMessageQueueItem.eMessageTypeEnumerator.OUT_OFF_LUNCH);

		StartBackgroundTask(kBG_END_BREAK);

		if (blnIsTea)
		{
			moTeaBreakFragment.dismiss();
			moTeaBreakFragment = null;
		}
		else
		{
			moLunchBreakFragment.dismiss();
			moLunchBreakFragment = null;
		}
	}

	/**
	 * Clears the dialog reference so that the scan result, handled by mUpdateValidationCodeDialog,
	 * opens a new validation dialog with the scanned code as an argument.
	 */
	public void StartScanCode()
	{
		moValidationFragment = null;

		Intent oBarCodeSettings = new Intent(this, FrmScanTagActivity.class);
		startActivityForResult(oBarCodeSettings, ACTIVITY_SCAN);
	}

	/**
	 * Called with the code that was entered or read. A blank code is ignored unless
	 * OtherAllowBlankBarcodes is set, and in that case NFC dispatch stays on for another try.
	 */
	public void ValidatedCode(String strBarCode) throws Exception
	{
		moValidationFragment = null;

		cApplicationData oData = cApplicationData.sharedInstance(this);

		if (TextUtils.isEmpty(strBarCode) && !oData.OtherAllowBlankBarcodes)
		{
			return;
		}

		cTasksItem oTask = oData.GetCurrentTaskItem();
		// The code is saved on the task before the COMPLETE change is queued, so the completed
		// task carries its verification id.
		oTask.VerificationID = strBarCode;
		oTask.Save(getApplicationContext());

		menumNewTaskStatus = cTasksItem.eTaskStatusEnumerator.COMPLETE;
		StartBackgroundTask(kBG_TASK_ACTION);

		// Verification is over, so dispatch is turned off and mAdapter is cleared. onResume and
		// onPause then stop managing NFC.
		if (mAdapter != null)
		{
			mAdapter.disableForegroundDispatch(this);
			mAdapter = null;
		}
	}

	/**
	 * Reloads the task list after the sync progress dialog is closed.
	 */
	public void SyncDialogDismissed()
	{
		StartBackgroundTask(kBG_TASTLIST_LOAD);
	}

	public void StartLogoutProcess()
	{
		StartBackgroundTask(kBG_ACTION_LOGOUT);
	}

	private void mShowLogoutDialog()
	{
		cLogoutDialogFragment oDialog = new cLogoutDialogFragment();
		oDialog.show(getSupportFragmentManager(), "Logout");
	}

	private void mSetupActionBar()
	{
		ActionBar oAB = getSupportActionBar();

		oAB.setDisplayShowCustomEnabled(false);
		oAB.setDisplayHomeAsUpEnabled(false);
		oAB.setDisplayShowTitleEnabled(true);
		oAB.setDisplayUseLogoEnabled(false);
		oAB.setDisplayShowHomeEnabled(false);
		oAB.setHomeAsUpIndicator(null);
		oAB.setHomeButtonEnabled(false);
		oAB.setTitle(R.string.frmhome_title);
	}

	/**
	 * A tag is used only while the validation dialog is showing. At any other time the intent is
	 * logged by onNewIntent and then dropped.
	 */
	private void mHandleNFCIntent(Intent intent)
	{
		try
		{
			if (moValidationFragment != null
					&& moValidationFragment.isVisible()
					&& moValidationFragment.getDialog() != null)
			{
				if (intent.hasExtra(NfcAdapter.EXTRA_TAG))
				{
					Tag oTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

					mUpdateValidationCodeDialog(cApplicationData.ReadFromNFCTag(this, intent, oTag));
				}
			}
		}
		catch (Exception e)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mHandleNFCIntent", this, e);
		}
	}

	/**
	 * True only when a break dialog is on screen and the stored flag for that break agrees. Sync
	 * callbacks use it to keep progress UI from covering the break dialog.
	 */
	private boolean mIsOnBreak()
	{
		cApplicationData oData = cApplicationData.sharedInstance(this);
		oData.LoadBreakSettings(this);

		if (moTeaBreakFragment != null && moTeaBreakFragment.isVisible())
		{
			if (oData.IsOnTeaBreak)
			{
				return true;
			}
		}
		if (moLunchBreakFragment != null && moLunchBreakFragment.isVisible())
		{
			if (oData.IsOnLunchBreak)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Reuses the existing fragment when there is one. The tea and lunch dialogs are told apart by
	 * kARGUMENTS_TEA, since both use the same fragment tag.
	 */
	private void mShowTeaBreakFragment()
	{
		if (moTeaBreakFragment == null)
		{
			moTeaBreakFragment = new cPorterBreakFragment();
		}
		Bundle oArgs = new Bundle();
		oArgs.putBoolean(cPorterBreakFragment.kARGUMENTS_TEA, true);
		moTeaBreakFragment.setArguments(oArgs);
		moTeaBreakFragment.show(getSupportFragmentManager(), cPorterBreakFragment.TAG);
	}

	private void mShowLunchBreakFragment()
	{
		if (moLunchBreakFragment == null)
		{
			moLunchBreakFragment = new cPorterBreakFragment();
		}

		Bundle oArgs = new Bundle();
		oArgs.putBoolean(cPorterBreakFragment.kARGUMENTS_TEA, false);
		moLunchBreakFragment.setArguments(oArgs);
		moLunchBreakFragment.show(getSupportFragmentManager(), cPorterBreakFragment.TAG);
	}

	/**
	 * Called only with a non-null status. ASSIGNED, STARTED, ON_HOLD and COMPLETE map to their
	 * OUT_ message types, and any other status maps to UNKNOWN.
	 */
	private cMessageQueueItem.eMessageTypeEnumerator mGetOutMessageTypeForNewTaskStatus(cTasksItem.eTaskStatusEnumerator menumTaskStatus)
	{
		switch (menumTaskStatus)
		{
			case ASSIGNED:
				return cMessageQueueItem.eMessageTypeEnumerator.OUT_ACKNOWLEDGED;
			case STARTED:
				return cMessageQueueItem.eMessageTypeEnumerator.OUT_STARTED;
			case ON_HOLD:
				return cMessageQueueItem.eMessageTypeEnumerator.OUT_HELD;
			case COMPLETE:
				return cMessageQueueItem.eMessageTypeEnumerator.OUT_ENDED;
		}

		return cMessageQueueItem.eMessageTypeEnumerator.UNKNOWN;
	}

	/**
	 * A visible dialog gets the code written into its text field. Otherwise a new dialog is
	 * created with the code passed as an argument, and editing is allowed as
	 * oData.OtherAllowEditingBarcodes says.
	 */
	private void mUpdateValidationCodeDialog(String strBarCode)
	{
		if (moValidationFragment != null && moValidationFragment.isVisible() && moValidationFragment.getDialog() != null)
		{
			EditText oBarCode = (EditText) moValidationFragment.getDialog().findViewById(R.id.validatecode_txtCode);
			oBarCode.setText(strBarCode);
		}
		else
		{
			cApplicationData oData = cApplicationData.sharedInstance(this);
			moValidationFragment = new cValidateCodeFragment();
			Bundle oArgs = new Bundle();
			oArgs.putString(cValidateCodeFragment.kARGUMENTS_CODE, strBarCode);
			oArgs.putBoolean(cValidateCodeFragment.kARGUMENTS_ALLOW_EDITING_BARCODE, oData.OtherAllowEditingBarcodes);
			moValidationFragment.setArguments(oArgs);
			moValidationFragment.show(getSupportFragmentManager(), cValidateCodeFragment.TAG);
		}
	}

	/**
	 * Returns true when it has started the notification screen. When no notifications remain, the
	 * task notification is hidden. Nothing is done while a sync is running.
	 */
	private boolean mCheckAndShowTaskNotificationScreen()
	{
		// only while no message queue sync is running
		if (!((cMyApp) getApplicationContext()).getMessageQueueSync().getIsSyncRunning())
		{
			// is there any notifications?
			cApplicationData oData = cApplicationData.sharedInstance(getApplicationContext());
			if (oData.HasNotifications())
			{
				// if so show, it
				Intent oShowNotificationIntent = new Intent(getApplicationContext(), FrmTaskNotificationActivity.class);
				startActivity(oShowNotificationIntent);
				return true;
			}
			((cMyApp) getApplicationContext()).HideNotification(cMyApp.kNOTIFCATION_KEY_TASKS);
		}
		return false;
	}

	@Override
	public boolean AllowUpdates()
	{
		return true;
	}

	@Override
	public void onMessageQueueSyncUpdatesStart(final int intLength)
	{
		try
		{
			// Off the main thread, the call is re-posted to the UI thread and the caller blocks
			// until it finishes. The caller holds the runnable's monitor across runOnUiThread and
			// wait, so the notifyAll in the runnable's finally block cannot run before wait has
			// released that monitor.
			if (Looper.myLooper() != Looper.getMainLooper())
			{
				Runnable oRunnable = new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							onMessageQueueSyncUpdatesStart(intLength);
						}
						finally
						{
							synchronized (this)
							{
								notifyAll();
							}
						}
					}
				};
				synchronized (oRunnable)
				{
					runOnUiThread(oRunnable);
					oRunnable.wait();
				}
			}
			else
			{
				if (!mIsOnBreak())
				{
					// The progress dialog starts on a 0 to 100 scale. Later progress updates pass
					// their own position and length.
					CreateAndShowSyncProgress(0, 100, getString(R.string.frmhome_message_queue_sync));
				}
			}
		}
		catch (Exception e)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onMessageQueueSyncUpdatesStart", this, e);
		}
	}

	@Override
	public void onMessageQueueSyncUpdatesProgress(final int intPosition, final int intLength, final int intMessage)
	{
		try
		{
			if (Looper.myLooper() != Looper.getMainLooper())
			{
				Runnable oRunnable = new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							onMessageQueueSyncUpdatesProgress(intPosition, intLength, intMessage);
						}
						finally
						{
							synchronized (this)
							{
								notifyAll();
							}
						}
					}
				};
				synchronized (oRunnable)
				{
					runOnUiThread(oRunnable);
					oRunnable.wait();
				}
			}
			else
			{
				if (!mIsOnBreak())
				{
					// intMessage is a string resource id, looked up here on the UI thread.
					UpdateSyncProgress(false, intPosition, intLength, getString(intMessage));
				}
			}
		}
		catch (Exception e)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onMessageQueueSyncUpdatesProgress", this, e);
		}
	}

	@Override
	public void onMessageQueueSyncUpdatesComplete(final boolean blnSuccess, final String strErrorMessage, final ArrayList<cTasksItem> lstTasks)
	{
		try
		{
			if (Looper.myLooper() != Looper.getMainLooper())
			{
				Runnable oRunnable = new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							onMessageQueueSyncUpdatesComplete(blnSuccess, strErrorMessage, lstTasks);
						}
						finally
						{
							synchronized (this)
							{
								notifyAll();
							}
						}
					}
				};
				synchronized (oRunnable)
				{
					runOnUiThread(oRunnable);
					oRunnable.wait();
				}
			}
			else
			{
				if (!mIsOnBreak())
				{
					// On success, a showing progress dialog is closed; otherwise the list is
					// reloaded here. On failure, the dialog switches to its error state with the
					// server's message.
					if (blnSuccess)
					{
						if (IsSyncDialogShowing())
						{
							DismissSyncProgress();
						}
						else
						{
							StartBackgroundTask(kBG_TASTLIST_LOAD);
						}
					}
					else
					{
						UpdateSyncProgress(true, 0, 100, strErrorMessage);
					}
				}
			}
		}
		catch (Exception e)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onMessageQueueSyncUpdatesComplete", this, e);
		}
	}

	@Override
	public void onMessageQueueSyncBreak(final cMessageQueueItem oMessage)
	{
		try
		{
			if (Looper.myLooper() != Looper.getMainLooper())
			{
				Runnable oRunnable = new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							onMessageQueueSyncBreak(oMessage);
						}
						finally
						{
							synchronized (this)
							{
								notifyAll();
							}
						}
					}
				};
				synchronized (oRunnable)
				{
					runOnUiThread(oRunnable);
					oRunnable.wait();
				}
			}
			else
			{
				cApplicationData oData = cApplicationData.sharedInstance(getApplicationContext());

				// Incoming break messages set both break flags and show or dismiss the matching
				// dialog. The flags are saved for every non-null message, including types not
				// handled below.
				if (oMessage != null)
				{
					cMessageQueueItem.eMessageTypeEnumerator menumType = oMessage.getMessageType();
					switch (menumType)
					{
						case IN_GO_LUNCH:
							DismissSyncProgress();
							oData.IsOnTeaBreak = false;
							oData.IsOnLunchBreak = true;
							mShowLunchBreakFragment();
							break;
						case IN_GO_TEA:
							DismissSyncProgress();
							oData.IsOnTeaBreak = true;
							oData.IsOnLunchBreak = false;
							mShowTeaBreakFragment();
							break;
						case IN_END_LUNCH:
							oData.IsOnTeaBreak = false;
							oData.IsOnLunchBreak = false;
							// Relies on the lunch dialog field still being set, as it is after
							// mShowLunchBreakFragment.
							moLunchBreakFragment.dismiss();
							moLunchBreakFragment = null;
							break;
						case IN_END_TEA:
							oData.IsOnTeaBreak = false;
							oData.IsOnLunchBreak = false;
							moTeaBreakFragment.dismiss();
							moTeaBreakFragment = null;
							break;
					}

					oData.SaveBreakSettings(this);
				}
			}
		}
		catch (Exception e)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onMessageQueueSyncBreak", this, e);
		}
	}

	@Override
	protected boolean BackgroundTaskDoWork(int intTaskID)
	{
		try
		{
			cApplicationData oData = cApplicationData.sharedInstance(getApplicationContext());
			if (intTaskID == kBG_TASTLIST_LOAD)
			{
				// Without a user, the list load fails and ErrorMessage is set for the toast in
				// BackgroundTaskResult.
				if (oData.User != null)
				{
					oData.Tasks = cTasksItem.LoadTaskListFromDatabase(this, oData.User);
					return true;
				}
				else
				{
					ErrorMessage = getString(R.string.frmhome_not_loggedin);
				}
			}
			else if (intTaskID == kBG_TEA_BREAK)
			{
				// Starting a break queues a message carrying the employee id and the server time,
				// then saves the break flags so onResume restores the break after a restart.
				cMessageQueueItem oMessage = new cMessageQueueItem(getApplicationContext());
				oMessage.IntValue = oData.User.EmployeeID;
				oMessage.setMessageType(cMessageQueueItem.eMessageTypeEnumerator.OUT_ON_TEA);
				oMessage.MessageDateTime = cServerTime.Now(getApplicationContext());
				oMessage.Save(this);

				oData.IsOnTeaBreak = true;
				oData.IsOnLunchBreak = false;

				oData.SaveBreakSettings(this);

				return true;
			}
			else if (intTaskID == kBG_LUNCH_BREAK)
			{
				cMessageQueueItem oMessage = new cMessageQueueItem(getApplicationContext());
				oMessage.IntValue = oData.User.EmployeeID;
				oMessage.setMessageType(cMessageQueueItem.eMessageTypeEnumerator.OUT_ON_LUNCH);
				oMessage.MessageDateTime = cServerTime.Now(getApplicationContext());
				oMessage.Save(this);

				oData.IsOnTeaBreak = false;
				oData.IsOnLunchBreak = true;

				oData.SaveBreakSettings(this);

				return true;
			}
			else if (intTaskID == kBG_END_BREAK)
			{
				cMessageQueueItem oMessage = new cMessageQueueItem(getApplicationContext());
				oMessage.IntValue = oData.User.EmployeeID;
				oMessage.setMessageType(menumEndBreakType);
				oMessage.MessageDateTime = cServerTime.Now(getApplicationContext());
				oMessage.Save(this);

				menumEndBreakType = null;

				oData.IsOnTeaBreak = false;
				oData.IsOnLunchBreak = false;

				oData.SaveBreakSettings(this);

				// The list is reloaded only when no sync is running; otherwise the sync completion
				// callback takes care of the refresh.
				if (!((cMyApp) getApplicationContext()).getMessageQueueSync().getIsSyncRunning())
				{
					oData.Tasks = cTasksItem.LoadTaskListFromDatabase(this, oData.User);
				}

				return true;
			}
			else if (intTaskID == kBG_TASK_ACTION)
			{
				cMessageQueueItem oMessage = new cMessageQueueItem(getApplicationContext());

				try
				{
					// The status save and the queued message share one transaction. An exception
					// skips setTransactionSuccessful, while endTransaction in the finally block
					// always runs.
					cDatabaseManager.getInstance().beginTransaction(getApplicationContext());

					cTasksItem oTask = oData.GetCurrentTaskItem();
					if (menumNewTaskStatus != null)
					{
						oTask.Status = menumNewTaskStatus.getEnumID();
						oTask.Save(getApplicationContext());
					}

					oMessage.IntValue = oTask.TaskID;
					if (menumNewTaskStatus != null)
					{
						oMessage.setMessageType(mGetOutMessageTypeForNewTaskStatus(menumNewTaskStatus));
					}
					else
					{
						oMessage.setMessageType(cMessageQueueItem.eMessageTypeEnumerator.OUT_RESUMED);
					}
					oMessage.MessageDateTime = cServerTime.Now(getApplicationContext());
					oMessage.Save(getApplicationContext());

					cDatabaseManager.getInstance().setTransactionSuccessful(getApplicationContext());
				}
				finally
				{
					cDatabaseManager.getInstance().endTransaction(getApplicationContext());
				}

				// The task is locked after the change. Action_onClick then ignores taps on it
				// while OtherConfirmStatusChanges is on.
				oData.LockCurrentTask();

				// Resumes are synced straight away
				if (oMessage.getMessageType() == cMessageQueueItem.eMessageTypeEnumerator.OUT_RESUMED)
				{
					((cMyApp) getApplicationContext()).getMessageQueueSync().force();
				}

				return true;
			}
			else if (intTaskID == kBG_ACTION_LOGOUT)
			{
				oData.setUserLoggedOut(getApplicationContext(), true);
				return true;
			}
		}
		catch (Exception e)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskDoWork", this, e);
		}
		return false;
	}

	@Override
	protected void BackgroundTaskResult(int intTaskID, boolean blnSuccess)
	{
		try
		{
			// Success refreshes the UI for the finished task. Failure only shows ErrorMessage, and
			// only when it is not empty.
			if (blnSuccess)
			{
				cApplicationData oData = cApplicationData.sharedInstance(getApplicationContext());

				if (intTaskID == kBG_TASTLIST_LOAD)
				{
					moTaskAdapter.UpdateList(oData.Tasks);
					mCheckAndShowTaskNotificationScreen();
					supportInvalidateOptionsMenu();
				}
				else if (intTaskID == kBG_TEA_BREAK)
				{
					mShowTeaBreakFragment();
				}
				else if (intTaskID == kBG_LUNCH_BREAK)
				{
					mShowLunchBreakFragment();
				}
				else if (intTaskID == kBG_END_BREAK)
				{
					moTaskAdapter.UpdateList(oData.Tasks);
					mCheckAndShowTaskNotificationScreen();
					supportInvalidateOptionsMenu();
				}
				else if (intTaskID == kBG_TASK_ACTION)
				{
					moTaskAdapter.UpdateList(oData.Tasks);

					// The confirmation timer starts only when status changes must be confirmed and
					// a positive timeout is set.
					if (oData.OtherConfirmStatusChanges && oData.OtherStatusChangeTimeout > 0)
					{
						cTasksItem oTask = oData.GetCurrentTaskItem();
						oTask.SetStatusChangeTimer(getApplicationContext());
					}
				}
			}
			else
			{
				if (!TextUtils.isEmpty(ErrorMessage))
				{
					cApplicationData.ShowToast(this, ErrorMessage);
				}
			}

			// Logout finishes with RESULT_OK whether or not the work succeeded.
			if (intTaskID == kBG_ACTION_LOGOUT)
			{
				setResult(RESULT_OK);
				finish();
			}
		}
		catch (Exception e)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskResult", this, e);
		}
	}

	@Override
	protected void ShowActivityIndicatorAndLockUI(int intTaskID, boolean blnShow)
	{
		try
		{
			// The activity_indicator layout covers the screen while a task runs. The superclass
			// then handles locking the UI.
			LinearLayout oLayout = (LinearLayout) findViewById(R.id.activity_indicator);
			if (blnShow)
			{
				oLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				oLayout.setVisibility(View.GONE);
			}

			super.ShowActivityIndicatorAndLockUI(intTaskID, blnShow);
		}
		catch (Exception e)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "ShowActivityIndicatorAndLockUI", this, e);
		}
	}
}
