/*
 * Lets the user enter or confirm a code in a dialog that cannot be cancelled, or switch to
 * scanning one instead. Arguments can prefill the code field and decide whether it can be edited.
 * The Scan button dismisses and calls StartScanCode on the host FrmHomeActivity. The Enter button
 * dismisses and hands the field's text to that host's ValidatedCode. Either button closes the
 * dialog, since cancelling is switched off. onCreateDialog and onStart set the theme, remove the
 * title and widen the window.
 */
package uk.co.ixnenex.innovise.portertrac.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.ui.FrmHomeActivity;

public class cValidateCodeFragment extends DialogFragment {
	public static final String TAG = "validate.code.fgmt";
	public static final String kARGUMENTS_CODE = "barcode";
	public static final String kARGUMENTS_ALLOW_EDITING_BARCODE = "allow_editing_barcode";
	
	/**
	 * Defaults apply when an argument is missing: no prefilled code, and a field the user cannot
	 * edit.
	 */
	private String mstrCode = null;
	private boolean mblnAllowEditingBarcode = false;
	
	private EditText txtValidationCode;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			View rootView = inflater.inflate(R.layout.validate_code_fragment, container, false);
	
			txtValidationCode = (EditText) rootView.findViewById(R.id.validatecode_txtCode);
			//Create the button events
			Button btn = (Button)rootView.findViewById(R.id.validatecode_btnscan);
			btn.setOnClickListener(btnScanCode_Click);
	
			btn = (Button)rootView.findViewById(R.id.validatecode_btnenter);
			btn.setOnClickListener(btnEnter_Click);
	
			Bundle arguments = getArguments();
			if (arguments != null) {
				//determine what we should be doing
				if (arguments.containsKey(kARGUMENTS_CODE))
					mstrCode = arguments.getString(kARGUMENTS_CODE);
				if (arguments.containsKey(kARGUMENTS_ALLOW_EDITING_BARCODE))
					mblnAllowEditingBarcode = arguments.getBoolean(kARGUMENTS_ALLOW_EDITING_BARCODE);
				
			}
	
			// A null or empty code leaves the field blank, so leftover text never carries over.
			if (!TextUtils.isEmpty(mstrCode))
				txtValidationCode.setText(mstrCode);
			else
				txtValidationCode.setText("");
			// A disabled field still shows its text and is still read by Enter; for example, code
			// "ABC123" with editing off is displayed greyed out and passed on unchanged.
			txtValidationCode.setEnabled(mblnAllowEditingBarcode);
			
			setCancelable(false);
	
			return rootView;
		} catch (Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateView", getActivity(), ex);
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	public View.OnClickListener btnScanCode_Click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// dismiss commits the removal asynchronously, so getActivity still returns the
				// host later in this same click.
				cValidateCodeFragment.this.dismiss();
				FrmHomeActivity vParent = (FrmHomeActivity)getActivity();
				vParent.StartScanCode();			
			} catch (Exception ex) {
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "btnScanCode_Click", getActivity(), ex);
			}
		}
	};
	
	//Click handler for the Enter button: closes the dialog and passes
	//the entered code on for validation
	public View.OnClickListener btnEnter_Click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// The field is read after dismiss because the view still exists until the removal
				// runs; an empty field passes an empty string on to ValidatedCode.
				cValidateCodeFragment.this.dismiss();
				FrmHomeActivity vParent = (FrmHomeActivity)getActivity();
				vParent.ValidatedCode(txtValidationCode.getText().toString());
			}
			catch (Exception ex)
			{
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "btnEnter_Click", getActivity(), ex);
			}
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// setStyle must come before super.onCreateDialog, which builds the dialog with that theme;
		// the title is then removed before any content is set.
		setStyle(DialogFragment.STYLE_NORMAL, R.style.PortertracDialogTheme);
		Dialog retVal =  super.onCreateDialog(savedInstanceState);
		retVal.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return retVal;
	}

	@Override
	public void onStart() {
		super.onStart();
		Window window = getDialog().getWindow();
		DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
		WindowManager.LayoutParams params = window.getAttributes();
		// The window is 32 raw pixels narrower than the screen, applied after super.onStart has
		// shown it.
		params.width = metrics.widthPixels - 32;
		window.setAttributes(params);
	}
}
