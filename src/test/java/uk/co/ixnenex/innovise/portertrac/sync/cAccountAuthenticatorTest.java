/*
 * Robolectric tests that bind cAccountAuthenticatorService with the authenticator action and call
 * its IAccountAuthenticator binder directly, with cResponse capturing the replies. setUp loads
 * core data from the test web service so logins can be checked. One test adds an account through
 * the frmAccount_Auth screen. It checks the errors for empty, wrong and unauthorised logins, then
 * the single-account rule and the auth token. The other test checks that closing the screen
 * cancels the request.
 */
package uk.co.ixnenex.innovise.portertrac.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cTestData;
import uk.co.ixnenex.innovise.portertrac.cTestHost;
import uk.co.ixnenex.innovise.portertrac.ui.frmAccount_Auth;

/** Adding the PorterTrac account from the system's account settings, through the bound authenticator. */
@RunWith(RobolectricTestRunner.class)
public class cAccountAuthenticatorTest {

	private Application moApp;
	private String mstrType;
	private IAccountAuthenticator moAuthenticator;

	/** What the account manager gets back. */
	private static class cResponse extends IAccountAuthenticatorResponse.Stub {
		/**
		 * Result holds the last bundle delivered and ErrorCode the last error code; tests reset or
		 * replace the response to tell which call produced them.
		 */
		Bundle Result;
		int ErrorCode;

		@Override public void onResult(Bundle oResult) { Result = oResult; }
		@Override public void onRequestContinued() { }
		@Override public void onError(int intCode, String strMessage) { ErrorCode = intCode; }
	}

	@Before
	public void setUp() throws Exception {
		moApp = cTestHost.withService();
		cTestData.coreData(moApp);
		// The authenticator's binder calls check the ACCOUNT_MANAGER permission, so it is granted
		// before any call.
		shadowOf(moApp).grantPermissions("android.permission.ACCOUNT_MANAGER");
		mstrType = moApp.getString(R.string.ACCOUNT_TYPE_PORTERTRAC);
		Intent oBind = new Intent("android.accounts.AccountAuthenticator");
		// onBind returns the authenticator's binder, which asInterface wraps so the test can call
		// it like the system does.
		moAuthenticator = IAccountAuthenticator.Stub.asInterface(
				Robolectric.buildService(cAccountAuthenticatorService.class, oBind).create().get().onBind(oBind));
	}

	@Test
	public void addAccountLogsInOnTheAccountScreenAndAllowsOneAccount() throws Exception {
		cResponse oResponse = new cResponse();
		moAuthenticator.addAccount(oResponse, mstrType, null, null, new Bundle());
		// addAccount answers with an intent for the login screen, not with an account.
		Intent oScreen = oResponse.Result.getParcelable(AccountManager.KEY_INTENT);
		assertEquals(frmAccount_Auth.class.getName(), oScreen.getComponent().getClassName());

		frmAccount_Auth oAuth = Robolectric.buildActivity(frmAccount_Auth.class, oScreen).setup().get();
		// Cleared so the asserts below show that the result bundle came from the successful login
		// and not from addAccount.
		oResponse.Result = null;
		assertEquals(moApp.getString(R.string.frmlogin_empty_credentials), mLogin(oAuth, "", ""));
		assertEquals("Password not correct", mLogin(oAuth, "porter1", "x"));
		// clerk1 gets the app-permission message, which differs from the wrong-password message
		// for porter1.
		assertEquals(moApp.getString(R.string.frmlogin_permission_app), mLogin(oAuth, "clerk1", "pw4"));
		mLogin(oAuth, "porter1", "pw1");

		assertEquals(Activity.RESULT_OK, shadowOf(oAuth).getResultCode());
		assertEquals("porter1", oResponse.Result.getString(AccountManager.KEY_ACCOUNT_NAME));
		assertEquals(mstrType, oResponse.Result.getString(AccountManager.KEY_ACCOUNT_TYPE));
		Account[] aryAccounts = AccountManager.get(moApp).getAccountsByType(mstrType);
		assertEquals(1, aryAccounts.length);

		cResponse oSecond = new cResponse();
		// A second addAccount is refused with a toast and an error message in its result, because
		// one account already exists.
		moAuthenticator.addAccount(oSecond, mstrType, null, null, new Bundle());
		cTestHost.idleUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(moApp.getString(R.string.one_account_allowed), ShadowToast.getTextOfLatestToast());
		assertNotNull(oSecond.Result.getString(AccountManager.KEY_ERROR_MESSAGE));

		cResponse oToken = new cResponse();
		moAuthenticator.getAuthToken(oToken, aryAccounts[0], moApp.getString(R.string.AUTH_TOKEN_TYPE_URL), new Bundle());
		// For the URL token type the account's token comes back as the string "7".
		assertEquals("7", oToken.Result.getString(AccountManager.KEY_AUTHTOKEN));
	}

	@Test
	public void leavingTheAccountScreenCancelsTheRequest() throws Exception {
		cResponse oResponse = new cResponse();
		moAuthenticator.addAccount(oResponse, mstrType, null, null, new Bundle());
		Intent oScreen = oResponse.Result.getParcelable(AccountManager.KEY_INTENT);

		// Finishing the screen without logging in sends ERROR_CODE_CANCELED to the response and
		// adds no account.
		Robolectric.buildActivity(frmAccount_Auth.class, oScreen).setup().get().finish();

		assertEquals(AccountManager.ERROR_CODE_CANCELED, oResponse.ErrorCode);
		assertEquals(0, AccountManager.get(moApp).getAccountsByType(mstrType).length);
	}

	private static String mLogin(frmAccount_Auth oAuth, String strName, String strPassword) {
		((EditText) oAuth.findViewById(R.id.login_txtUsername)).setText(strName);
		((EditText) oAuth.findViewById(R.id.login_txtPassword)).setText(strPassword);
		// The login runs as a background task; waitForBackgroundTask idles until the activity
		// indicator is hidden, and then the error label holds the outcome.
		oAuth.btnLogon_Click(null);
		cTestHost.waitForBackgroundTask(oAuth);
		return ((TextView) oAuth.findViewById(R.id.login_lblError)).getText().toString();
	}
}
