/*
 * Shows a titleless, themed dialog with a progress bar and a coloured status line, filled from the
 * fragment's argument Bundle. The fragment lifecycle drives it: onCreateDialog builds the themed
 * window, onCreateView applies the arguments, and onStart resizes the shown window. Nothing in
 * this class changes the bar or label after the view is created. When the dialog goes away, a
 * FrmHomeActivity host is told through SyncDialogDismissed. Every override catches its exceptions
 * and logs them through cApplicationData.
 */
package uk.co.ixnenex.innovise.portertrac.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.ui.FrmHomeActivity;

public class SyncProgressFragment extends DialogFragment  {
	/***********************************************************************************
	 * The purpose for this class is to display a dialog with a progress bar
	 * and a status message during synchronisation
	 ***********************************************************************************/

	public static final String TAG = "Sync.Prog.fgmt";
	private ProgressBar pbSyncProgress;
	private TextView lblStatus;

	/**
	 * Bundle keys read once in onCreateView; callers put values under them before the dialog is
	 * shown.
	 */
	public static final String kARGUMENTS_PROGRESS = "progress";
	public static final String kARGUMENTS_MAXPROGRESS = "maxprogress";
	public static final String kARGUMENTS_STATUS = "status";
	/**
	 * When true under this key, the status text is drawn in the error colour instead of black.
	 */
	public static final String kARGUMENTS_FAILED = "failed";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			View rootView = inflater.inflate(R.layout.sync_progress_fragment,
					container, false);
			pbSyncProgress = (ProgressBar) rootView
					.findViewById(R.id.sync_progress);
			lblStatus = (TextView) rootView.findViewById(R.id.sync_lblstatus);
	
			// Defaults used for any key missing from the arguments, or when there are no
			// arguments: an empty bar out of 100, blank status and normal colour.
			int mProgress = 0;
			int mMaxProgress = 100;
			String mStatus = "";
			boolean mblnErrorNoData = false;
	
			Bundle args = getArguments();
			if (args != null) {
				if (args.containsKey(kARGUMENTS_PROGRESS))
					mProgress = args.getInt(kARGUMENTS_PROGRESS);
				if (args.containsKey(kARGUMENTS_MAXPROGRESS))
					mMaxProgress = args.getInt(kARGUMENTS_MAXPROGRESS);
				if (args.containsKey(kARGUMENTS_STATUS))
					mStatus = args.getString(kARGUMENTS_STATUS);
				if (args.containsKey(kARGUMENTS_FAILED))
					mblnErrorNoData = args.getBoolean(kARGUMENTS_FAILED);
			}
			// The maximum is set before the progress so the progress is measured against the
			// intended range; for example, progress 30 with max 60 fills half the bar.
			pbSyncProgress.setMax(mMaxProgress);
			pbSyncProgress.setProgress(mProgress);
			lblStatus.setText(mStatus);
			if (mblnErrorNoData)
				lblStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.error_text));
			else
				lblStatus.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
	
			return rootView;
		} catch (Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateView", getActivity(), ex);
		}
		// Reached only when inflation or setup threw, so the base class decides what view to use.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		try {
			// setStyle has to come before super.onCreateDialog, because the base class builds the
			// dialog with the theme that setStyle records.
			setStyle(DialogFragment.STYLE_NORMAL, R.style.PortertracDialogTheme);
			Dialog retVal = super.onCreateDialog(savedInstanceState);
			// The title feature has to be removed before the dialog's content is set, so it is
			// done here on the newly created dialog.
			retVal.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			return retVal;
		} catch (Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateDialog", getActivity(), ex);
		}

		return null;
	}

	@Override
	public void onStart() {
		try {
			// super.onStart shows the dialog, so its window exists and can be resized afterwards.
			super.onStart();
			Window window = getDialog().getWindow();
			DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
			WindowManager.LayoutParams params = window.getAttributes();
			// The width is in raw pixels, 32 less than the screen, so on a 1080-pixel-wide screen
			// the dialog is 1048 pixels wide.
			params.width = metrics.widthPixels - 32;
			window.setAttributes(params);
		} catch (Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onStart", getActivity(), ex);
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog ) {
		try {
			super.onDismiss(dialog);
			// Other host activities get no notice of the dismissal.
			if (getActivity() instanceof FrmHomeActivity) {
				((FrmHomeActivity)getActivity()).SyncDialogDismissed();
			}
		} catch (Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onDismiss", getActivity(), ex);
		}
	}
}
