/*
 * Connects the app's account type to Android's AccountManager and keeps the device registered to
 * at most one employee account. addAccount refuses a second account and otherwise returns an
 * intent that opens frmAccount_Auth. getAuthToken logs in with the stored name and password
 * through cEmployeesItem.Login, needs the PDA_LOGIN right, and sets or clears the shared
 * cApplicationData user. The static helpers work on the same account type: Register creates the
 * account and turns on automatic sync, and Unregister removes the accounts and resets stored
 * system info. While queued messages remain, Unregister only sets UNREGISTRATION_PENDING, and
 * CheckIsRegistered and GetRegisteredUser then report no registration.
 */
package uk.co.ixnenex.innovise.portertrac.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cEmployeeRightsItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cEmployeesItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cPdaSystemInfoItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cSystemSettingsItem;
import uk.co.ixnenex.innovise.portertrac.ui.frmAccount_Auth;
import uk.co.ixnenex.innovise.portertrac.webclient.cServerTime;

public class cAccountAuthenticator extends AbstractAccountAuthenticator {

    //*************************************************
    // Constants
    //*************************************************

    // Log statement tag
    private static final String TAG = "AccAuthenticator";

    //*************************************************
    // Member attributes
    //*************************************************

    private Context moContext;

    //*************************************************
    // Constructor
    //*************************************************

    public cAccountAuthenticator(Context loContext) {
        // The context goes to the superclass and is also kept in moContext, which every instance
        // method uses to read string resources and get the AccountManager.
        super(loContext);
        moContext = loContext;
    }

    //*************************************************
    // Overridden AbstractAccountAuthenticator methods
    //*************************************************

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        // Every exception in this block, including one from a null accountType, ends in the catch
        // below and comes back as an error bundle instead of being thrown.
        try {
            // The comparison ignores case. A different type is answered with an error bundle
            // before the AccountManager is queried.
            if (!accountType.equalsIgnoreCase(moContext.getString(R.string.ACCOUNT_TYPE_PORTERTRAC))){
                Bundle reply = new Bundle();
                reply.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid AccountType");
                return reply;
            }
                AccountManager oAM = AccountManager.get(moContext);
                Account[] accounts = oAM.getAccountsByType(accountType);
                // Any existing account of this type blocks the add, so the device never holds more
                // than one through this path.
                if (accounts != null && accounts.length > 0){
                    try{
                        // The authenticator can be called away from the main thread, so the toast
                        // is posted to the main looper. A failure to post is only logged and does
                        // not change the reply.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                cApplicationData.ShowToast(moContext,R.string.one_account_allowed);
                            }
                        });
                    }
                    catch (Exception e){
                        Log.e(TAG, "addAccount TOAST ERROR", e);
                    }
                    Bundle reply = new Bundle();
                    reply.putString(AccountManager.KEY_ERROR_MESSAGE, "Account already exists");
                    return reply;
                }
                else{
                    // Returning KEY_INTENT makes the AccountManager launch frmAccount_Auth. The
                    // response extra lets that activity send the result back to the caller.
                    Intent intent = new Intent(moContext, frmAccount_Auth.class);
                    intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
                    Bundle reply = new Bundle();
                    reply.putParcelable(AccountManager.KEY_INTENT, intent);
                    return reply;
                }
        }
        catch (Exception e){
            Log.e(TAG, "addAccount ERROR", e);
            // The error text falls back in order: getMessage, then getLocalizedMessage, then this
            // fixed string when both are null.
            String leAccountException = "addAccount ERROR";
            if (e.getMessage() != null){
                leAccountException = e.getMessage();
            }
            else if (e.getLocalizedMessage() != null){
                leAccountException = e.getLocalizedMessage();
            }
            Bundle reply = new Bundle();
            reply.putString(AccountManager.KEY_ERROR_MESSAGE, leAccountException);
            return reply;
        }

    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        return  null;
    }

    /** Get the auth token for an existing account on the AccountManager */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        try{
            // Only AUTH_TOKEN_TYPE_URL is accepted. A null authTokenType throws here, and the
            // outer catch then returns null instead of a bundle.
            if (!authTokenType.equals(moContext.getString(R.string.AUTH_TOKEN_TYPE_URL))){
                final Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
                return result;
            }

            AccountManager am = AccountManager.get(moContext);

            // A null password means no credentials are stored. It skips the login and falls
            // through to the prompt intent below.
            final String password = am.getPassword(account);
            if (password != null){
                final cApplicationData oApp = cApplicationData.sharedInstance(moContext);
                final Bundle result = new Bundle();
                try{
                    cEmployeesItem employee = new cEmployeesItem();
                    // The account name and stored password are checked through Login. Anything
                    // other than SUCCESS is reported using the status name.
                    cEmployeesItem.eLoginStatusEnumerator loginStatus = employee.Login(account.name, password, moContext);
                    if (loginStatus == cEmployeesItem.eLoginStatusEnumerator.SUCCESS){
                        if (employee.HasRight(cEmployeeRightsItem.eRightsEnumerator.PDA_LOGIN)){
                            // Success with the PDA_LOGIN right makes this employee the shared
                            // logged-in user before the reply is built.
                            oApp.setUserLoggedIn(employee, moContext.getApplicationContext(), false);
                            result.putString(AccountManager.KEY_ACCOUNT_NAME, employee.getDisplayName());
                            result.putString(AccountManager.KEY_ACCOUNT_TYPE, moContext.getString(R.string.ACCOUNT_TYPE_PORTERTRAC));
                            // The token is the employee ID as text, so an EmployeeID of 42 gives
                            // the token "42".
                            result.putString(AccountManager.KEY_AUTHTOKEN, String.valueOf(employee.EmployeeID));
                        }
                        else{
                            // The shared user is cleared on each failure branch, so a failed check
                            // never leaves an earlier user logged in.
                            oApp.User = null;
                            result.putString(AccountManager.KEY_ERROR_MESSAGE, moContext.getString(R.string.frmlogin_permission_app));
                        }
                    }
                    else{
                        oApp.User = null;
                        result.putString(AccountManager.KEY_ERROR_MESSAGE, loginStatus.getName());
                    }
                }
                catch (Exception e){
                    // Login exceptions become the error message and are logged. The result bundle
                    // is still returned, so the caller gets an error instead of null.
                    oApp.User = null;
                    result.putString(AccountManager.KEY_ERROR_MESSAGE, e.getMessage());
                    cApplicationData.LogExceptionInGoogleAnalytics(TAG,"getAuthToken - Auth", moContext, e);
                }
                return result;
            }

            /** If we get here, then we couldn't access the user's password - so we
             * need to re-prompt them for their credentials. We do that by
             * creating an intent to display our frmAccount_Auth.
             */
            final Intent intent = new Intent(moContext, frmAccount_Auth.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            final Bundle bundle = new Bundle();
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }
        catch (Exception e){
            // Failures outside the inner login block, such as a resource or AccountManager error,
            // return null.
            cApplicationData.LogExceptionInGoogleAnalytics(TAG,"getAuthToken", moContext, e);
            return null;
        }
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
        return null;
    }

    //*************************************************
    // Static methods
    //*************************************************

    // Check if a username is registered on the device.
    public static boolean CheckIsRegistered(Context loContext) throws Exception{
        // Boolean.parseBoolean is true only for "true" in any case. A null or any other stored
        // value counts as false, and the account check goes ahead.
        String zUnregistrationPending = cPdaSystemInfoItem.GetValueForName(cPdaSystemInfoItem.eSettingNameEnumerator.UNREGISTRATION_PENDING, loContext);
        if (Boolean.parseBoolean(zUnregistrationPending)){
            return false;
        }

        // Return whether or not there is an account of the PorterTrac account type
        AccountManager am = AccountManager.get(loContext);
        // Registered here means at least one account of the configured type exists.
        Account[] laoAccounts = am.getAccountsByType(loContext.getString(R.string.ACCOUNT_TYPE_PORTERTRAC));
        return laoAccounts != null && laoAccounts.length > 0;
    }

    // If Registered returns the user
    public static cEmployeesItem GetRegisteredUser(Context loContext) throws Exception{
        String zUnregistrationPending = cPdaSystemInfoItem.GetValueForName(cPdaSystemInfoItem.eSettingNameEnumerator.UNREGISTRATION_PENDING, loContext);
        if (Boolean.parseBoolean(zUnregistrationPending)){
            return null;
        }
        // Check that PorterTrac accounts exist
        AccountManager am = AccountManager.get(loContext);
        Account[] laoAccounts = am.getAccountsByType(loContext.getString(R.string.ACCOUNT_TYPE_PORTERTRAC));
        if (laoAccounts != null && laoAccounts.length > 0){
            // Only the first account is tried. A missing password, failed login, missing PDA_LOGIN
            // right or exception all end in the null return below.
            Account oAccount = laoAccounts[0];
            String zPassword = am.getPassword(oAccount);
            if (zPassword != null){
                try{
                    cEmployeesItem oEmployee = new cEmployeesItem();
                    cEmployeesItem.eLoginStatusEnumerator eLogin = oEmployee.Login(oAccount.name, zPassword, loContext);
                    if (eLogin == cEmployeesItem.eLoginStatusEnumerator.SUCCESS && oEmployee.HasRight(cEmployeeRightsItem.eRightsEnumerator.PDA_LOGIN)){
                        return oEmployee;
                    }
                }
                catch (Exception e){
                    cApplicationData.LogExceptionInGoogleAnalytics(TAG,"getAuthToken - Auth", loContext, e);
                }
            }
        }
        return null;
    }

    // Register a user to the device
    public static void Register(Context loContext, cEmployeesItem loEmployee) throws Exception{
        // The account name is the employee name, and the password is kept by the AccountManager.
        // getAuthToken and GetRegisteredUser later read both back to call Login.
        Account oAccount = new Account(loEmployee.EmployeeName, loContext.getString(R.string.ACCOUNT_TYPE_PORTERTRAC));
        AccountManager am = AccountManager.get(loContext);
        am.addAccountExplicitly(oAccount, loEmployee.UserPassword, null);
        // Writing the default value clears any unregistration flag left by an earlier deferred
        // Unregister.
        cPdaSystemInfoItem.SetValueForName(cPdaSystemInfoItem.eSettingNameEnumerator.UNREGISTRATION_PENDING, String.valueOf(cPdaSystemInfoItem.kDEFAULT_UnregistrationPending), loContext);

        // The account is marked syncable and set to sync automatically for the provider authority,
        // and then it is passed to cSyncAdapter for its sync settings.
        ContentResolver.setIsSyncable(oAccount, loContext.getString(R.string.CONTENT_AUTHORITY_PORTERTRAC), 1);
        ContentResolver.setSyncAutomatically(oAccount, loContext.getString(R.string.CONTENT_AUTHORITY_PORTERTRAC), true);
        cSyncAdapter.UpdateSyncAdapterSettings(loContext, oAccount);

        // The employee becomes the shared logged-in user only after the account and sync setup
        // calls have returned without throwing.
        cApplicationData.sharedInstance(loContext).setUserLoggedIn(loEmployee, loContext, false);
    }

    // Unregister a user from the device
    public static void Unregister(Context loContext) throws Exception{
        // While messages are still queued, unregistration is only recorded. The accounts stay in
        // place, but CheckIsRegistered and GetRegisteredUser already report the device as
        // unregistered.
        if (cDatabaseManager.getInstance().HasMessagesInQueue(loContext)){
            cPdaSystemInfoItem.SetValueForName(cPdaSystemInfoItem.eSettingNameEnumerator.UNREGISTRATION_PENDING, String.valueOf(true), loContext);
            return;
        }
        // Get the AccountManager
        AccountManager am = AccountManager.get(loContext);
        // Get the accounts of the PorterTrac account type
        Account[] laoAccounts = am.getAccountsByType(loContext.getString(R.string.ACCOUNT_TYPE_PORTERTRAC));
        if (laoAccounts != null  && laoAccounts.length > 0){
            // For each account, syncing is cancelled and turned off before the account is removed.
            // The removal is started with no callback or handler.
            for (Account oAccount : laoAccounts) {
                ContentResolver.cancelSync(oAccount, loContext.getString(R.string.CONTENT_AUTHORITY_PORTERTRAC));
                ContentResolver.setIsSyncable(oAccount, loContext.getString(R.string.CONTENT_AUTHORITY_PORTERTRAC), 0);
                // Remove the old account
                am.removeAccount(oAccount, null, null);
            }
        }
        // After removal, the user is logged out and the message number and core-database update
        // time go back to their starting values. The licence id is set to "-1" and the pending
        // flag is cleared.
        cApplicationData.sharedInstance(loContext).setUserLoggedOut(loContext, false);
        cPdaSystemInfoItem.SetValueForName(cPdaSystemInfoItem.eSettingNameEnumerator.LAST_MSG_NUMBER, cPdaSystemInfoItem.kDEFAULT_LastMsgNumber, loContext);
        cPdaSystemInfoItem.SetValueForName(cPdaSystemInfoItem.eSettingNameEnumerator.CORE_DB_LAST_UPDATED, cServerTime.kSQLite_MIN_DATE_STRING, loContext);
        cPdaSystemInfoItem.SetValueForName(cPdaSystemInfoItem.eSettingNameEnumerator.LICENCE_ID, "-1", loContext);
        cPdaSystemInfoItem.SetValueForName(cPdaSystemInfoItem.eSettingNameEnumerator.UNREGISTRATION_PENDING, String.valueOf(cPdaSystemInfoItem.kDEFAULT_UnregistrationPending), loContext);
        // Both Reset calls come after all the values above have been written.
        cPdaSystemInfoItem.Reset();
        cSystemSettingsItem.Reset();
    }
}
