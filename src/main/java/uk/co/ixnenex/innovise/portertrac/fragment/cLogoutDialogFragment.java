/*
 * Asks the user to confirm logging out in a titleless, themed dialog that cannot be cancelled.
 * onCreateView attaches the two button listeners; OK calls StartLogoutProcess on the host
 * FrmHomeActivity and then dismisses, and Cancel only dismisses. Because cancelling is switched
 * off, these buttons are the only way the dialog closes.
 */
package uk.co.ixnenex.innovise.portertrac.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.ui.FrmHomeActivity;

public class cLogoutDialogFragment extends DialogFragment {
	public static final String TAG = "logout.fgmt";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			View rootView = inflater.inflate(R.layout.logout_dialog_fragment, container, false);
	
			//Create the button events
			Button btn = (Button) rootView.findViewById(R.id.logout_btnOK);
			// The listener fields are set by their initialisers when the fragment is constructed,
			// so they already exist when they are attached here.
			btn.setOnClickListener(btnOK_Click);
			btn = (Button) rootView.findViewById(R.id.logout_btnCancel);
			btn.setOnClickListener(btnCancel_Click);
	
			// Back presses and touches outside the dialog no longer close it.
			setCancelable(false);
	
			return rootView;
		} catch (Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateView", getActivity(), ex);
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	// Click handler for the OK button: starts the logout process and
	// closes the dialog
	public View.OnClickListener btnOK_Click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// A host that is not a FrmHomeActivity makes this cast throw, and the exception is
				// logged.
				FrmHomeActivity vParent = (FrmHomeActivity) getActivity();
				vParent.StartLogoutProcess();
				
				// Dismissing comes after StartLogoutProcess, so if that call throws, the dialog
				// stays open.
				cLogoutDialogFragment.this.dismiss();
			} catch (Exception ex) {
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "btnOK_Click", getActivity(), ex);
			}
		}
	};

	// Click handler for the Cancel button: closes the dialog without
	// logging out
	public View.OnClickListener btnCancel_Click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				cLogoutDialogFragment.this.dismiss();
			} catch (Exception ex) {
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "btnCancel_Click", getActivity(), ex);
			}
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The theme is recorded before the base class builds the dialog with it, and the title
		// feature is removed before any content is set.
		setStyle(DialogFragment.STYLE_NORMAL, R.style.PortertracDialogTheme);
		Dialog retVal = super.onCreateDialog(savedInstanceState);
		retVal.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return retVal;
	}

	@Override
	public void onStart() {
		super.onStart();
		Window window = getDialog().getWindow();
		DisplayMetrics metrics = getActivity().getResources()
				.getDisplayMetrics();
		WindowManager.LayoutParams params = window.getAttributes();
		// The window is resized after super.onStart has shown it: 32 raw pixels narrower than the
		// screen, e.g. 688 on a 720-pixel-wide display.
		params.width = metrics.widthPixels - 32;
		window.setAttributes(params);
	}
}
