/*
 * Shows a credentials dialog that guards the settings screen. The Enter handler clears any old
 * error and rejects empty fields. One fixed credential pair opens FrmSettingsActivity directly;
 * any other pair goes to a background task. That task calls cEmployeesItem.Login, requires the
 * PDA_SETTINGS right and stores the employee as the shared application user. Back on the UI thread
 * it either opens settings or shows the reason in lblError. Both click handlers use the view
 * fields set in onCreateView.
 */
package uk.co.ixnenex.innovise.portertrac.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cEmployeeRightsItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cEmployeesItem;
import uk.co.ixnenex.innovise.portertrac.ui.FrmSettingsActivity;

/** The public Fragment class from which we make up our dialog.
 */
public class SettingsLoginFragment extends DialogFragment
{
	/**
	 * Source tag for every exception report in this class, including those from the inner task.
	 */
	public static final String TAG = "Set.Login.fgmt";

	private EditText txtUsername;
	private EditText txtPassword;
	private TextView lblError;

	/**
	 * Inflates the layout and wires both buttons. On any failure the exception is logged and the
	 * base class result is returned, leaving the view fields null.
	 */
	@Override
	public View onCreateView(LayoutInflater poInflater, ViewGroup poContainer, Bundle poSavedInstanceState)
	{
		try
		{
			View vReturn = poInflater.inflate(R.layout.settings_login_fragment, poContainer, false);

			//make elements simpler to get to
			this.txtUsername = vReturn.findViewById(R.id.settings_txtUsername);
			this.txtPassword = vReturn.findViewById(R.id.settings_txtPassword);
			this.lblError = vReturn.findViewById(R.id.settings_lblError);

			//handle our buttons
			Button btnCancel = vReturn.findViewById(R.id.settings_btncancel);
			btnCancel.setOnClickListener(this.btnCancel_click);
			
			Button btnEnter = vReturn.findViewById(R.id.settings_btnenter);
			btnEnter.setOnClickListener(this.btnEnter_Click);

			return vReturn;
		}
		catch(Exception oErr)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateView", this.getActivity(), oErr);
		}

		return super.onCreateView(poInflater, poContainer, poSavedInstanceState);
	}
	
	/**
	 * The style must be set before super.onCreateDialog builds the dialog for the theme to apply.
	 * The no-title feature must be requested before the dialog's content is set.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		setStyle(DialogFragment.STYLE_NORMAL, R.style.PortertracDialogTheme);

		//create our dialog
		Dialog oReturn = super.onCreateDialog(savedInstanceState);

		//no title
		oReturn.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return oReturn;
	}
	
	/**
	 * The dialog window exists by now, so its width can be set here: screen width minus 32 pixels,
	 * for example 1080 gives 1048. Height is left as the theme sets it.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		Window oDialogWindow = this.getDialog().getWindow();
		DisplayMetrics oDisplayMetrics = this.getActivity().getResources().getDisplayMetrics();
		WindowManager.LayoutParams oParams = oDialogWindow.getAttributes();
		oParams.width = oDisplayMetrics.widthPixels - 32;
		oDialogWindow.setAttributes(oParams);
	}

	public View.OnClickListener btnEnter_Click = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				// Clears a message from an earlier attempt before this attempt starts.
				SettingsLoginFragment.this.mShowErrorMessage(false, null);

				String strUsername = SettingsLoginFragment.this.txtUsername.getText().toString();
				String strPassword = SettingsLoginFragment.this.txtPassword.getText().toString();

				// Both fields are required; if either is empty, the empty-credentials message is
				// shown instead.
				if(!TextUtils.isEmpty(strUsername) && !TextUtils.isEmpty(strPassword))
				{
					// Username and password are both compared ignoring case. This pair opens
					// settings with no database lookup and no rights check, and does not set the
					// application user. Any other non-empty pair is passed to SettingsLoginAsync.
					if(strUsername.equalsIgnoreCase("Admin") && strPassword.equalsIgnoreCase("<ADMIN_PASSWORD>"))
					{
						SettingsLoginFragment.this.dismiss();
						
						SettingsLoginFragment.this.startActivity(new Intent(SettingsLoginFragment.this.getActivity(), FrmSettingsActivity.class)); 
					}
					
					else
					{
						//do our login
						new SettingsLoginAsync().execute(strUsername, strPassword);
					}
				}

				else
				{
					SettingsLoginFragment.this.mShowErrorMessage(true, SettingsLoginFragment.this.getActivity().getString(R.string.frmlogin_empty_credentials));
				}
			}
			catch(Exception oErr)
			{
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "btnEnter_Click", SettingsLoginFragment.this.getActivity(), oErr);
			}
		}
	};
	
	public View.OnClickListener btnCancel_click = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			try
			{
				// Clears the error before closing, so the label is empty if the dialog is shown
				// again.
				SettingsLoginFragment.this.mShowErrorMessage(false, null);

				SettingsLoginFragment.this.dismiss();
			}
			catch(Exception oErr)
			{
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "btnCancel_Click", SettingsLoginFragment.this.getActivity(), oErr);
			}
		}
	};
	
	/**
	 * INVISIBLE rather than GONE keeps the label's space, so the layout does not shift when a
	 * message appears or clears.
	 */
	protected void mShowErrorMessage(boolean bShow, String strMessage)
	{
		if(bShow)
		{
			this.lblError.setVisibility(View.VISIBLE);
			this.lblError.setText(strMessage);
		}

		else
		{
			this.lblError.setVisibility(View.INVISIBLE);
			this.lblError.setText("");
		}
	}

	/**
	 * Runs the login off the UI thread, with params in the order username, then password.
	 * mstrErrorMessage is written in doInBackground and read in onPostExecute, which AsyncTask
	 * runs in that order.
	 */
	private class SettingsLoginAsync extends AsyncTask<String, Void, Boolean>
	{
		/**
		 * An empty, translucent overlay that is held from onPreExecute until onPostExecute.
		 */
		private Dialog moDialog = null;
		private String mstrErrorMessage = "";

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			//create and show our dialog
			this.moDialog = new Dialog(SettingsLoginFragment.this.getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
			// The overlay cannot be cancelled by back or an outside touch, so it blocks the
			// buttons and no second login can start while this one runs.
			this.moDialog.setCancelable(false);
			this.moDialog.setCanceledOnTouchOutside(false);
			this.moDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			// Three outcomes: success with the PDA_SETTINGS right stores the employee in the
			// shared application data and returns true. Success without that right sets the
			// permission message. Any other status uses the status name as the message. Every path
			// but the first returns false.
			try
			{
				//make our params friendlier
				String strUsername = params[0];
				String strPassword = params[1];

				//attempt login
				cEmployeesItem oEmployee = new cEmployeesItem();

				//perform login check
				cEmployeesItem.eLoginStatusEnumerator oResult = oEmployee.Login(strUsername, strPassword, SettingsLoginFragment.this.getActivity());

				//act on result
				if(oResult == cEmployeesItem.eLoginStatusEnumerator.SUCCESS)
				{
					//ensure user has access to settings on PDA
					if(oEmployee.HasRight(cEmployeeRightsItem.eRightsEnumerator.PDA_SETTINGS))
					{
						//store logged in user
						cApplicationData.sharedInstance(SettingsLoginFragment.this.getActivity()).User = oEmployee;

						//success
						return true;
					}

					//failure has occurred
					mstrErrorMessage = SettingsLoginFragment.this.getString(R.string.frmlogin_permission_settings);
				}

				else
				{
					//failure has occurred
					mstrErrorMessage = oResult.getName();
				}
			}

			catch(Exception oErr)
			{
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "SettingsLoginAsync.doInBackground", SettingsLoginFragment.this.getActivity(), oErr);
				// An exception becomes a visible message of "Error " followed by its localized
				// text; the method then falls through to return false.
				mstrErrorMessage = "Error " + oErr.getLocalizedMessage();
			}

			//failure
			return false;
		}

		/**
		 * Runs on the UI thread. The overlay is closed first whatever the result; the isShowing
		 * check skips an overlay that is no longer shown.
		 */
		@Override
		protected void onPostExecute(Boolean bResult)
		{
			try
			{
				super.onPostExecute(bResult);

				//close our dialog
				if(this.moDialog != null && this.moDialog.isShowing())
					this.moDialog.dismiss();

				//act upon our result
				if(bResult)
				{
					// On success the login dialog closes and the host activity opens the settings
					// screen.
					SettingsLoginFragment.this.dismiss();
					
					SettingsLoginFragment.this.getActivity().startActivity(new Intent(SettingsLoginFragment.this.getActivity(), FrmSettingsActivity.class)); 
				}

				else
				{
					// On failure the dialog stays open showing the reason, so the user can correct
					// the details and retry.
					SettingsLoginFragment.this.mShowErrorMessage(true, this.mstrErrorMessage);
				}
			}
			catch(Exception oErr)
			{
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "SettingsLoginAsync.onPostExecute", SettingsLoginFragment.this.getActivity(), oErr);
			}
		}
	}
}
