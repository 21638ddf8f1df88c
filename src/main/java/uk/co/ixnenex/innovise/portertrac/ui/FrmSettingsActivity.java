/*
 * Shows a four-tab settings screen in a ViewPager and runs two maintenance jobs: clearing the
 * outgoing message queue and wiping every local data table. The action bar's Save and Clear items
 * act on whichever tab is showing, picked by page position. The Clear Queue and Reset buttons
 * start a background task by id. BackgroundTaskDoWork does the database work and returns success,
 * and BackgroundTaskResult then shows a toast. Failure text passes from the work step to the
 * result step through the public ErrorMessage field, and ShowActivityIndicatorAndLockUI shows the
 * progress panel while a task runs.
 */
package uk.co.ixnenex.innovise.portertrac.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.adapter.cSettingsTabPagerAdapter;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.database.cBuildings;
import uk.co.ixnenex.innovise.portertrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.portertrac.database.cEmployeeRights;
import uk.co.ixnenex.innovise.portertrac.database.cEmployees;
import uk.co.ixnenex.innovise.portertrac.database.cLocations;
import uk.co.ixnenex.innovise.portertrac.database.cMessageQueue;
import uk.co.ixnenex.innovise.portertrac.database.cPdaSystemInfo;
import uk.co.ixnenex.innovise.portertrac.database.cRooms;
import uk.co.ixnenex.innovise.portertrac.database.cSystemSettings;
import uk.co.ixnenex.innovise.portertrac.database.cTaskTypes;
import uk.co.ixnenex.innovise.portertrac.database.cTasks;
import uk.co.ixnenex.innovise.portertrac.database.cTransports;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cMessageQueueItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cPdaSystemInfoItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cSystemSettingsItem;
import uk.co.ixnenex.innovise.portertrac.fragment.SettingsTabDatabaseFragment;
import uk.co.ixnenex.innovise.portertrac.fragment.SettingsTabOtherFragment;
import uk.co.ixnenex.innovise.portertrac.fragment.SettingsTabProxyFragment;
import uk.co.ixnenex.innovise.portertrac.fragment.SettingsTabWebFragment;
import uk.co.ixnenex.innovise.portertrac.webclient.cServerTime;

public class FrmSettingsActivity extends aFrmTrackingActivity {
    private static final String TAG = "FrmSettingsActivity";
	/**
	 * Written by mDeleteTable during a reset and read by BackgroundTaskResult; an empty string
	 * means a failure produces no toast.
	 */
	public String ErrorMessage = "";
	//Tab Controller
	private cSettingsTabPagerAdapter moPagerAdapter;
	private ViewPager moViewPager;
	private ActionBar moActionBar;

    /**
     * Task ids passed to StartBackgroundTask and handed back to BackgroundTaskDoWork and
     * BackgroundTaskResult to choose the branch.
     */
    private static final int kBKG_CLEAR_QUEUE = 201;
    private static final int kBKG_RESET = 202;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_settings);
			//Tab Controller
			moViewPager = (ViewPager) findViewById(R.id.settings_pager);
            moPagerAdapter = new cSettingsTabPagerAdapter(getSupportFragmentManager());
			moViewPager.setAdapter(moPagerAdapter);
			//Setup Action Bar
			mSetupActionBar();
            moViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int arg0) {

                }

                @Override

                public void onPageScrolled(int arg0, float arg1,
                                           int arg2) {

                }

                @Override
                public void onPageSelected(int page) {
                    try {
                        // Rebuilds the options menu each time the user swipes to another tab.
                        supportInvalidateOptionsMenu();
                    } catch(Exception e) {
                        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPageSelected", getApplicationContext(), e);
                    }
                }
            });
		} catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate", this, ex);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			getMenuInflater().inflate(R.menu.settings_menu, menu);
			return super.onCreateOptionsMenu(menu);
		} catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateOptionsMenu", this, ex);
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			int iCurrentPageId;
			Fragment MyFragment;
			switch (item.getItemId()) {
				case R.id.action_save:
					// Positions 0 to 3 must match the adapter's tab order (Web, Proxy, Database,
					// Other). If they differ, the cast throws ClassCastException, which the outer
					// catch logs, and the call falls through to super.
					MyFragment = (Fragment) moPagerAdapter.getItem(moViewPager.getCurrentItem());
					iCurrentPageId = moViewPager.getCurrentItem();
					switch (iCurrentPageId) {
						case 0:
							((SettingsTabWebFragment) MyFragment).SaveSettings();
							break;
						case 1:
							((SettingsTabProxyFragment) MyFragment).SaveSettings();
							break;
						case 2:
							((SettingsTabDatabaseFragment) MyFragment).SaveSettings();
							break;
						case 3:
							((SettingsTabOtherFragment) MyFragment).SaveSettings();
							break;
					}
					// Save consumes the menu event here. Clear breaks out instead, so it ends with
					// the super.onOptionsItemSelected call at the bottom.
					return true;
				case R.id.action_clear:
					MyFragment = (Fragment) moPagerAdapter.getItem(moViewPager.getCurrentItem());
					iCurrentPageId = moViewPager.getCurrentItem();
					switch (iCurrentPageId) {
						case 0:
							((SettingsTabWebFragment) MyFragment).ResetSettings();
							break;
						case 1:
							((SettingsTabProxyFragment) MyFragment).ResetSettings();
							break;
						case 2:
							((SettingsTabDatabaseFragment) MyFragment).ResetSettings();
							break;
						case 3:
							((SettingsTabOtherFragment) MyFragment).ResetSettings();
							break;
					}
					break;

                case android.R.id.home:
                    onBackPressed();
                    return true;
			}
		} catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onOptionsItemSelected", this, ex);
		}
		// Reached after Clear, for any menu id not handled above, and after a caught exception.
		return super.onOptionsItemSelected(item);
	}

	public void btnClearQueue_Click(View v) {
		try {
			// The soft keyboard is hidden first, before the task begins.
			hideKeyboard();
			StartBackgroundTask(kBKG_CLEAR_QUEUE);
		} catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "btnClearQueue_Click", this, ex);
		}
	}

	public void btnReset_Click(View v) {
		try {
			hideKeyboard();
			StartBackgroundTask(kBKG_RESET);
		} catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "btnReset_Click", this, ex);
		}
	}

	//CUSTOM FUNCTIONS
	private void mSetupActionBar() {
		moActionBar = getSupportActionBar();
		moActionBar.setDisplayShowCustomEnabled(false);
		moActionBar.setDisplayHomeAsUpEnabled(true);
		moActionBar.setDisplayShowTitleEnabled(true);
		moActionBar.setDisplayUseLogoEnabled(false);
		moActionBar.setTitle(R.string.frmsettings_title);

		// The screen always opens on the first tab, which is the Web settings page.
		moViewPager.setCurrentItem(0);
	}

	/**
	 * Runs the shared delete-all statement with the table name as its one argument. A false result
	 * returns false and sets ErrorMessage, for example "Unable to Delete Rooms table". An
	 * exception from execSQL goes to the caller without setting any message.
	 */
	private boolean mDeleteTable(cDatabaseManager DBManager, Context Con, String TableName) throws Exception {
		boolean bResetSuccess = true;
		if (!DBManager.execSQL(cDatabaseManager.kURI_DELETE_ALL_FROM_TABLE, new String[] { TableName }, Con)) {
			bResetSuccess = false;
			this.ErrorMessage = "Unable to Delete " + TableName + " table";
		}
		return bResetSuccess;
	}

	//*** Background Task Start
	@Override
	protected boolean BackgroundTaskDoWork(int iTaskId) {
		boolean bSuccess = false;
		// Each task reports only its own failure.
		ErrorMessage = "";
		switch(iTaskId) {
			case kBKG_CLEAR_QUEUE:
					try {
						cDatabaseManager DBManager = cDatabaseManager.getInstance();
						// Deletes the outgoing comms queue. Only if that succeeds and a user is
						// loaded is a fresh OUT_CLEAR_QUEUE message saved, carrying the user's
						// EmployeeID and the server time. With no user the task still succeeds,
						// but no message is queued.
						bSuccess = DBManager.execSQL(cDatabaseManager.kURI_DELETE_COMS_QUEUE, null, this);
						if (bSuccess) {
                            cApplicationData ApplicationData = cApplicationData.sharedInstance(getApplicationContext());
                            if (ApplicationData.User != null) {
                                cMessageQueueItem CMDQueneItem = new cMessageQueueItem(FrmSettingsActivity.this.getApplicationContext());
                                CMDQueneItem.IntValue = ApplicationData.User.EmployeeID;
                                CMDQueneItem.setMessageType(cMessageQueueItem.eMessageTypeEnumerator.OUT_CLEAR_QUEUE);
                                CMDQueneItem.MessageDateTime = cServerTime.Now(FrmSettingsActivity.this.getApplicationContext());
                                CMDQueneItem.Save(FrmSettingsActivity.this);
                            }
							bSuccess = true;
                        } else {
                            bSuccess = false;
                        }
					} catch (Exception ex) {
                        // A thrown exception leaves ErrorMessage empty, so this failure is logged
                        // but shows no toast.
                        bSuccess = false;
                        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskDoWork", this, ex);
					}
			break;
			case kBKG_RESET:
					try {
                        boolean bResetSuccess;
                        cDatabaseManager DBManager = cDatabaseManager.getInstance();

                        // Both static Reset calls run before any table is touched, and they run
                        // again only when every delete has succeeded.
                        cPdaSystemInfoItem.Reset();
                        cSystemSettingsItem.Reset();

						// Each delete runs only if all earlier ones succeeded, so the first
						// failure stops the chain. For example, if the Locations delete fails,
						// Buildings, EmployeeRights and Employees are already empty, the later
						// tables are left alone, and ErrorMessage names Locations.
						bResetSuccess = mDeleteTable(DBManager, this, cBuildings.kNAME_OF_TABLE);
						if (bResetSuccess) bResetSuccess = mDeleteTable(DBManager, this, cEmployeeRights.kNAME_OF_TABLE);
						if (bResetSuccess) bResetSuccess = mDeleteTable(DBManager, this, cEmployees.kNAME_OF_TABLE);
						if (bResetSuccess) bResetSuccess = mDeleteTable(DBManager, this, cLocations.kNAME_OF_TABLE);
						if (bResetSuccess) bResetSuccess = mDeleteTable(DBManager, this, cMessageQueue.kNAME_OF_TABLE);
						if (bResetSuccess) bResetSuccess = mDeleteTable(DBManager, this, cPdaSystemInfo.kNAME_OF_TABLE);
						if (bResetSuccess) bResetSuccess = mDeleteTable(DBManager, this, cRooms.kNAME_OF_TABLE);
						if (bResetSuccess) bResetSuccess = mDeleteTable(DBManager, this, cSystemSettings.kNAME_OF_TABLE);
						if (bResetSuccess) bResetSuccess = mDeleteTable(DBManager, this, cTasks.kNAME_OF_TABLE);
						if (bResetSuccess) bResetSuccess = mDeleteTable(DBManager, this, cTaskTypes.kNAME_OF_TABLE);
						if (bResetSuccess) bResetSuccess = mDeleteTable(DBManager, this, cTransports.kNAME_OF_TABLE);
						if (bResetSuccess) {
							cPdaSystemInfoItem.Reset();
                            cSystemSettingsItem.Reset();
							bSuccess = true;
						} else {
                            bSuccess = false;
                        }
					} catch (Exception ex) {
                        // An exception here leaves bSuccess false and usually leaves ErrorMessage
                        // empty, so the user sees no failure toast.
                        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskDoWork", this, ex);
					}
					break;
		}
		return bSuccess;
	}

	@Override
	protected void BackgroundTaskResult(int iTaskId, boolean bSuccess) {
		// On success each task id gets its own fixed confirmation toast.
		if (bSuccess) {
			//Update UI and then continue
			switch(iTaskId) {
				case kBKG_CLEAR_QUEUE:
					try { cApplicationData.ShowToast(this, "Clear Queue complete"); } catch (Exception ex) {  cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskResult", this, ex); }
					break;
				case kBKG_RESET:
					try { cApplicationData.ShowToast(this, "Reset complete"); } catch (Exception ex) {  cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskResult", this, ex); }
					break;
			}
		} else {
			try {
				// On failure a toast appears only when the work step left a message, which only a
				// failed table delete in a reset does.
				if (!TextUtils.isEmpty(this.ErrorMessage)) cApplicationData.ShowToast(this, this.ErrorMessage);
			} catch(Exception ex) {  cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskResult", this, ex); }
		}
	}

	@Override
	protected void ShowActivityIndicatorAndLockUI(int iTaskId, boolean bShow){
		try {
			// The indicator panel is visible while a task runs and removed from the layout (GONE)
			// when it ends. The base class then handles the lock or unlock itself.
			LinearLayout llActivityIndicator = (LinearLayout) findViewById(R.id.activity_indicator);

			if(bShow) {
				llActivityIndicator.setVisibility(LinearLayout.VISIBLE);
			} else {
				llActivityIndicator.setVisibility(LinearLayout.GONE);
			}
			super.ShowActivityIndicatorAndLockUI(iTaskId, bShow);
		} catch(Exception e) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "ShowActivityIndicatorAndLockUI", this, e);
		}
	}
	//*** Background Task End
	
}
