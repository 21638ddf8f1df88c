/*
 * Shows a dialog that cannot be cancelled while a tea or lunch break is running. The
 * kARGUMENTS_TEA argument chooses the title and description and is kept in mIsTeaBreak. The End
 * button later hands the flag to the host FrmHomeActivity through EndBreak. The End handler does
 * not dismiss the dialog itself, so closing it is left to the host. onCreateDialog and onStart set
 * the theme, remove the title and widen the window.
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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.ui.FrmHomeActivity;

public class cPorterBreakFragment extends DialogFragment {

	public static final String TAG = "porter.break.fgmt";
	public static final String kARGUMENTS_TEA = "teabreak";
	
	/**
	 * Stays false when the argument is missing, so a dialog shown without arguments is treated as
	 * a lunch break.
	 */
	private boolean mIsTeaBreak;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try
		{
			View rootView = inflater.inflate(R.layout.porter_break_fragment, container, false);
			
			TextView lblTitle =	(TextView)rootView.findViewById(R.id.break_lbltitle);
			TextView lblDesc =	(TextView)rootView.findViewById(R.id.break_lblDesc);
			
			//Create the button events
			Button btn = (Button)rootView.findViewById(R.id.break_btnend);
			btn.setOnClickListener(btnEnd_Click);
			
			//Get Arguments
			Bundle arguments = getArguments();
			if (arguments != null) {
				//determine what we should be doing
				if (arguments.containsKey(kARGUMENTS_TEA))
					mIsTeaBreak = arguments.getBoolean(kARGUMENTS_TEA);
			}
			// For example, arguments holding teabreak=true show the tea-break title and
			// description, while false or no argument shows the lunch-break ones.
			if (mIsTeaBreak)
			{
				lblTitle.setText(R.string.frmhome_menu_teabreak);
				lblDesc.setText(R.string.tea_break_desc);
			}
			else
			{
				lblTitle.setText(R.string.frmhome_menu_lunchbreak);
				lblDesc.setText(R.string.lunch_break_desc);
			}
			
			// With cancelling off, back and outside touches cannot close the dialog while a break
			// is running.
			setCancelable(false);
			
			return rootView;
		} catch (Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateView", getActivity(), ex);
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	//Click handler for the End button: ends the current tea or lunch break
	public View.OnClickListener btnEnd_Click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try
			{
				FrmHomeActivity vParent = (FrmHomeActivity)getActivity();
				// The stored flag tells the host which of the two kinds of break is ending; a host
				// of another type makes the cast throw and the exception is logged.
				vParent.EndBreak(mIsTeaBreak);			
			}
			catch (Exception ex)
			{
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "btnEnter_Click", getActivity(), ex);
			}
		}
	};
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The theme has to be recorded before super.onCreateDialog uses it, and the title removed
		// before the content is attached.
		setStyle(DialogFragment.STYLE_NORMAL, R.style.PortertracDialogTheme);
		Dialog retVal =  super.onCreateDialog(savedInstanceState);
		retVal.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    return retVal;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		Window window = getDialog().getWindow();
		DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
		WindowManager.LayoutParams params = window.getAttributes();
		// Width is the screen width in raw pixels minus 32, e.g. 1048 on a 1080-pixel-wide screen;
		// height keeps the window's own setting.
		params.width = metrics.widthPixels - 32;
		window.setAttributes(params);
	}
}
