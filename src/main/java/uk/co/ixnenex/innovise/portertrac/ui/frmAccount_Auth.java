/*
 * Login screen that also acts as the account manager's authenticator activity. It reads the
 * authenticator response from the launching intent, checks for non-empty credentials and logs in
 * on the background worker inherited from aFrmTrackingActivity. On success it records the user
 * through cApplicationData, builds an account name and type bundle and finishes; finish() passes
 * that bundle, or a cancel error, to the waiting response. Between create/resume and stop/destroy
 * it is also the full-database sync listener, and it moves each sync callback onto the UI thread
 * while the sync thread waits. The last typed username is kept in preferences across pauses.
 */
package uk.co.ixnenex.innovise.portertrac.ui;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cEmployeeRightsItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cEmployeesItem;
import uk.co.ixnenex.innovise.portertrac.fragment.SettingsLoginFragment;
import uk.co.ixnenex.innovise.portertrac.process.cFullDatabaseSync;
import uk.co.ixnenex.innovise.portertrac.process.iFullDatabaseSync_EventListener;

public class frmAccount_Auth extends aFrmTrackingActivity implements iFullDatabaseSync_EventListener
{
    private static final String TAG = "frmAccount_Auth";

    /**
     * Action code given to StartBackgroundTask; BackgroundTaskDoWork and BackgroundTaskResult act
     * only on this value.
     */
    private static final int kBG_ACTION_LOGIN = 100;
    private static final String kPREFS_NAME = "FrmLoginActivity";
    private static final String kPREFS_KEY_Username = "Username";

    private EditText txtUsername, txtPassword;
    private TextView lblError;

    /**
     * Copied from the fields on the UI thread in btnLogon_Click, so the worker thread reads plain
     * strings instead of views.
     */
    private String mstrUsername, mstrPassword;
    /**
     * Written by BackgroundTaskDoWork on failure and shown by BackgroundTaskResult on the UI
     * thread.
     */
    private String ErrorMessage;

    /**
     * Non-null only when the launching intent carries a response. finish() answers it once and
     * then clears it, so a second finish() sends nothing.
     */
    private AccountAuthenticatorResponse mAccountAuthenticatorResponse = null;
    private Bundle mResultBundle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_account_auth);

            mAccountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
            if (mAccountAuthenticatorResponse != null)
            {
                // Tells the account manager that the request is still being handled while the user
                // types.
                mAccountAuthenticatorResponse.onRequestContinued();
            }

            mSetupUI();

            getSupportActionBar().hide();
            // The listener is set through the class, so sync callbacks come here until onStop or
            // onDestroy removes it.
            cFullDatabaseSync.setOnSyncEventListener(this);

            SharedPreferences settings = getSharedPreferences(kPREFS_NAME, MODE_PRIVATE);
            txtUsername.setText(settings.getString(kPREFS_KEY_Username, ""));

        } catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate", this, ex);
        }
    }

    @Override
    protected void onResume()
    {
        try
        {
            super.onResume();

            cFullDatabaseSync.setOnSyncEventListener(this);

            // With no sync running, there is nothing left to report, so any progress dialog is
            // closed.
            if (!cFullDatabaseSync.getIsSyncRunning())
            {
                DismissSyncProgress();
            }
        } catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onResume", this, ex);
        }
    }

    @Override
    protected void onPause()
    {
        try
        {
            super.onPause();

            SharedPreferences settings = getSharedPreferences(kPREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(kPREFS_KEY_Username, txtUsername.getText().toString());
            // commit writes synchronously, so the username is stored before this method returns.
            editor.commit();
        } catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onStop", this, ex);
        }
    }

    @Override
    public void onStop()
    {

        try
        {
            super.onStop();

            cFullDatabaseSync.removeOnSyncEventListener(this);
        } catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onStop", this, ex);
        }
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            cFullDatabaseSync.removeOnSyncEventListener(this);
            super.onDestroy();
        } catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onDestroy", this, ex);
        }
    }


    /**
     * Clears any old error, then stops on an empty username or password before any background work
     * starts; otherwise it starts the login task, which locks the UI.
     */
    public void btnLogon_Click(View sender)
    {
        try
        {
            mShowErrorMessage(false, null);

            mstrUsername = txtUsername.getText().toString();
            mstrPassword = txtPassword.getText().toString();

            if (TextUtils.isEmpty(mstrUsername) || TextUtils.isEmpty(mstrPassword))
            {
                mShowErrorMessage(true, getString(R.string.frmlogin_empty_credentials));
                return;
            }

            StartBackgroundTask(kBG_ACTION_LOGIN);
        } catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "btnLogon_Click", this, ex);
        }
    }

    public void btnSettings_Click(View sender)
    {
        try
        {
            SettingsLoginFragment fgmtSet = new SettingsLoginFragment();
            fgmtSet.show(getSupportFragmentManager(), SettingsLoginFragment.TAG);
        } catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "btnSettings_Click", this, ex);
        }
    }

    public void btnSync_Click(View sender)
    {
        try
        {
            // Starts a full sync whose events arrive at the onFullDatabaseSync callbacks below,
            // because this screen is the registered listener.
            cFullDatabaseSync.StartSyncImmediately(getApplicationContext());
        } catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "btnSync_Click", this, ex);
        }
    }

    /**
     * Set the result that is to be sent as the result of the request that caused this
     * Activity to be launched. If result is null or this method is never called then
     * the request will be canceled.
     *
     * @param result this is returned as the result of the AbstractAccountAuthenticator request
     */
    public final void setAccountAuthenticatorResult(Bundle result)
    {
        mResultBundle = result;
    }

    @Override
    public void finish()
    {
        // Answers the waiting account manager request: the result bundle if one was set, otherwise
        // ERROR_CODE_CANCELED. Backing out of the screen without logging in therefore reports a
        // cancel.
        if (mAccountAuthenticatorResponse != null)
        {
            // send the result bundle back if set, otherwise send an error.
            if (mResultBundle != null)
            {
                mAccountAuthenticatorResponse.onResult(mResultBundle);
            } else
            {
                mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            mAccountAuthenticatorResponse = null;
        }

        super.finish();
    }


    /**
     * Runs on the worker thread. A SUCCESS login must also hold the PDA_LOGIN right before the
     * user is stored as logged in. Each failure clears appData.User and puts a message in
     * ErrorMessage: the status name, the permission string or the exception text. Example: correct
     * credentials without the right return false with the permission message.
     */
    protected boolean BackgroundTaskDoWork(int Action)
    {

        if (Action == kBG_ACTION_LOGIN)
        {
            try
            {
                cApplicationData appData = cApplicationData.sharedInstance(getApplicationContext());

                cEmployeesItem employee = new cEmployeesItem();
                final cEmployeesItem.eLoginStatusEnumerator eStatus = employee.Login(mstrUsername, mstrPassword, getApplicationContext());
                if (eStatus == cEmployeesItem.eLoginStatusEnumerator.SUCCESS)
                {
                    if (employee.HasRight(cEmployeeRightsItem.eRightsEnumerator.PDA_LOGIN))
                    {
                        appData.setUserLoggedIn(employee, getApplicationContext(), true);

                        return true;
                    } else
                    {
                        appData.User = null;
                        ErrorMessage = getString(R.string.frmlogin_permission_app);

                        return false;
                    }
                } else
                {
                    appData.User = null;
                    ErrorMessage = eStatus.getName();

                    return false;
                }
            } catch (Exception ex)
            {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskDoWork", getApplicationContext(), ex);
                ErrorMessage = "Error " + ex.getLocalizedMessage();
            }
        }

        return false;
    }

    /**
     * On success it clears the password field and returns the account name and type, both as the
     * authenticator result and as the activity result, before finishing. On failure it shows
     * ErrorMessage if there is one.
     */
    protected void BackgroundTaskResult(int Action, boolean Success)
    {

        if (Success)
        {
            if (Action == kBG_ACTION_LOGIN)
            {
                txtPassword.setText("");
                // Build extras bundle to send back to the account manager
                final Intent intent = new Intent();
                intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, mstrUsername);
                intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, getString(R.string.ACCOUNT_TYPE_PORTERTRAC));
                setAccountAuthenticatorResult(intent.getExtras());
                setResult(RESULT_OK, intent);
                finish();
            }
        } else
        {
            if (!TextUtils.isEmpty(ErrorMessage))
                mShowErrorMessage(true, ErrorMessage);
        }

    }

    /**
     * Shows the layout's own indicator along with the base overlay. If an exception occurs, such
     * as a missing view, it is logged and the base call is skipped.
     */
    protected void ShowActivityIndicatorAndLockUI(int Action, boolean Show)
    {
        try
        {
            LinearLayout lytIndicator = (LinearLayout) findViewById(R.id.activity_indicator);

            if (Show)
            {
                lytIndicator.setVisibility(View.VISIBLE);
            } else
            {
                lytIndicator.setVisibility(View.GONE);
            }

            super.ShowActivityIndicatorAndLockUI(Action, Show);
        } catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "ShowActivityIndicatorAndLockUI", this, ex);
        }
    }

    private void mSetupUI() throws Exception
    {
        txtUsername = (EditText) findViewById(R.id.login_txtUsername);
        txtPassword = (EditText) findViewById(R.id.login_txtPassword);
        lblError = (TextView) findViewById(R.id.login_lblError);
    }

    private void mShowErrorMessage(boolean blnShow, String msgText)
    {

        // A hide request or empty text clears and hides the label; INVISIBLE keeps the label's
        // space so the layout does not shift.
        if (blnShow && !TextUtils.isEmpty(msgText))
        {
            lblError.setText(msgText);
            lblError.setVisibility(View.VISIBLE);
        } else
        {
            lblError.setText("");
            lblError.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sync events may arrive on a background thread. The call is reposted to the UI thread and the
     * sync thread waits on the Runnable's monitor until run's finally block calls notifyAll, so
     * the sync cannot get ahead of the dialog. The lock is held from before runOnUiThread until
     * wait releases it, so the notify cannot happen before the wait starts.
     */
    @Override
    public void onFullDatabaseSyncStart()
    {
        try
        {

            if (Looper.myLooper() != Looper.getMainLooper())
            {
                Runnable run = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            onFullDatabaseSyncStart();
                        } finally
                        {
                            synchronized (this)
                            {
                                this.notifyAll();
                            }
                        }
                    }
                };

                synchronized (run)
                {
                    runOnUiThread(run);

                    run.wait();
                }

            } else
            {
                CreateAndShowSyncProgress(0, 100, getString(R.string.frmlogin_full_db_sync));
            }
        } catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onFullDatabaseSyncStart", this, ex);
        }
    }

    @Override
    public void onFullDatabaseSyncProgress(final int intPosition, final int intLength, final int intMessage)
    {
        try
        {
            // Uses the same hand-off as onFullDatabaseSyncStart; intMessage is a string resource
            // id resolved on the UI thread.
            if (Looper.myLooper() != Looper.getMainLooper())
            {
                Runnable run = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            onFullDatabaseSyncProgress(intPosition, intLength, intMessage);
                        } finally
                        {
                            synchronized (this)
                            {
                                this.notifyAll();
                            }
                        }
                    }
                };

                synchronized (run)
                {
                    runOnUiThread(run);

                    run.wait();
                }
            } else
            {
                // Example: (25, 100, id) shows 25 of 100 with that text; if no dialog exists yet,
                // UpdateSyncProgress shows a new one instead.
                UpdateSyncProgress(false, intPosition, intLength, getString(intMessage));
            }
        } catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onFullDatabaseSyncProgress", this, ex);
        }
    }

    @Override
    public void onFullDatabaseSyncComplete(final boolean blnSuccess, final String strErrorMessage)
    {
        try
        {
            if (Looper.myLooper() != Looper.getMainLooper())
            {
                Runnable run = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            onFullDatabaseSyncComplete(blnSuccess, strErrorMessage);
                        } finally
                        {
                            synchronized (this)
                            {
                                this.notifyAll();
                            }
                        }
                    }
                };

                synchronized (run)
                {
                    runOnUiThread(run);

                    run.wait();
                }
            } else
            {
                // Success closes the dialog. Failure keeps it open, sets the bar to 0 of 100,
                // shows the error in the error colour and makes the dialog cancellable so the user
                // can close it.
                if (blnSuccess)
                {
                    DismissSyncProgress();
                } else
                {
                    UpdateSyncProgress(true, 0, 100, strErrorMessage);
                }
            }
        } catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onFullDatabaseSyncComplete", this, ex);
        }
    }


}
