/*
 * A runnable walkthrough that prints instead of asserting. It starts FrmLoginActivity on a fresh
 * install, waits for the settings-login dialog and prints the view trees of the screen and the
 * dialog. Then it sets WebUrl to a newly started test web service, saves it and taps Sync. Once
 * the sync dialog turns cancelable, it prints that dialog too. mDialog looks dialogs up by
 * fragment tag, and mPrint walks views depth first.
 */
package uk.co.ixnenex.innovise.portertrac;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.ixnenex.innovise.portertrac.ui.FrmLoginActivity;

/**
 * Starts the app in its host, Robolectric, as a new install: the launcher activity from the
 * manifest, with cMyApp as the application, and prints what the screen shows. Then it points the
 * web service address at the stand-in and taps Sync, and prints how the sync ends.
 * Run: mvn -q test -Dtest=cStartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class cStartApp {

	@Test
	public void start() {
		Application oApp = cTestHost.newInstall();
		FrmLoginActivity oLogin = Robolectric.buildActivity(FrmLoginActivity.class).setup().get();
		// The settings-login dialog is added asynchronously, so the main looper is pumped until
		// its fragment exists.
		cTestHost.idleUntil(() -> mDialog(oLogin, "Set.Login.fgmt") != null);
		System.out.println("== " + oApp.getClass().getSimpleName() + " started " + oLogin.getLocalClassName());
		mPrint(oLogin.getWindow().getDecorView(), "");
		System.out.println("== over it, the settings login:");
		mPrint(mDialog(oLogin, "Set.Login.fgmt").getDialog().getWindow().getDecorView(), "");
		mDialog(oLogin, "Set.Login.fgmt").dismiss();

		cApplicationData oData = cApplicationData.sharedInstance(oApp);
		oData.WebUrl = cTestHost.newService().getUrl();
		oData.SaveSettings(oApp);
		System.out.println("== web service address set to " + oData.WebUrl + "; Sync tapped:");
		// The view argument is null: the tap is made by calling the click handler directly.
		oLogin.btnSync_Click(null);
		// Waits until the progress dialog exists, has built its Dialog and is cancelable, which
		// marks the end of the sync.
		cTestHost.idleUntil(() -> mDialog(oLogin, "Sync.Prog.fgmt") != null
				&& mDialog(oLogin, "Sync.Prog.fgmt").getDialog() != null
				&& org.robolectric.Shadows.shadowOf(mDialog(oLogin, "Sync.Prog.fgmt").getDialog()).isCancelable());
		mPrint(mDialog(oLogin, "Sync.Prog.fgmt").getDialog().getWindow().getDecorView(), "");
	}

	private static DialogFragment mDialog(FragmentActivity oActivity, String strTag) {
		return (DialogFragment) oActivity.getSupportFragmentManager().findFragmentByTag(strTag);
	}

	private static void mPrint(View oView, String strIndent) {
		// A view that is not VISIBLE is skipped together with all its children. EditText is
		// checked before TextView because it is a subclass, so fields print as [hint: text]. A
		// TextView prints only when it has text, and an ImageButton prints its content description
		// in parentheses.
		if (oView.getVisibility() != View.VISIBLE) return;
		if (oView instanceof EditText) {
			System.out.println(strIndent + "[" + ((EditText) oView).getHint() + ": " + ((EditText) oView).getText() + "]");
		} else if (oView instanceof TextView && ((TextView) oView).getText().length() > 0) {
			System.out.println(strIndent + ((TextView) oView).getText());
		} else if (oView instanceof ImageButton) {
			System.out.println(strIndent + "(" + oView.getContentDescription() + ")");
		}
		if (oView instanceof ViewGroup) {
			// Children are visited in index order with the same indent string, so every printed
			// line has the same indent.
			for (int i = 0; i < ((ViewGroup) oView).getChildCount(); i++) mPrint(((ViewGroup) oView).getChildAt(i), strIndent);
		}
	}
}
