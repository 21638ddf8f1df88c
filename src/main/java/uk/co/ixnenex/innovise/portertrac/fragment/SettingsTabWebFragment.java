/*
 * A settings tab that edits the web service URL, username, password, domain and timeout held in
 * the shared cApplicationData. mSetupUI fills the five fields from the stored values when the view
 * is created and again on ResetSettings, which discards unsaved edits. SaveSettings writes them
 * back and persists through cApplicationData.SaveSettings.
 */
package uk.co.ixnenex.innovise.portertrac.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;

public class SettingsTabWebFragment extends Fragment
{
	/**
	 * Source tag for exceptions logged from this tab.
	 */
	private static final String TAG = "Set.Tab.Web.Frgmt";

	private EditText txtURL;
	private EditText txtUsername;
	private EditText txtPassword;
    private EditText txtDomain;
    private EditText txtTimeout;

	@Override
	public View onCreateView(LayoutInflater poInflater, ViewGroup poContainer, Bundle poSavedInstanceState)
	{
		try
		{
			View vReturn = poInflater.inflate(R.layout.web_fragment, poContainer, false);

			//make elements simpler to get to
			this.txtURL = vReturn.findViewById(R.id.web_txturl);
			this.txtUsername = vReturn.findViewById(R.id.web_txtusername);
			this.txtPassword = vReturn.findViewById(R.id.web_txtpassword);
			this.txtDomain = vReturn.findViewById(R.id.web_txtdomain);
			this.txtTimeout = vReturn.findViewById(R.id.web_txttimeout);
			
			this.mSetupUI();

			return vReturn;
		}
		catch(Exception oErr)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateView", this.getActivity(), oErr);
		}

		// On failure a blank view is returned, so the tab still shows even if its fields could not
		// be set up.
		return new View(this.getActivity());
	}

	/**
	 * URL and credential fields are saved as typed, and a cleared field stores "". The timeout is
	 * replaced only by a non-empty, all-digit entry: "60" gives 60, while "-1" or "" keep the old
	 * timeout. Settings are persisted either way.
	 */
	public void SaveSettings() throws Exception
	{
		//get our application data
		cApplicationData oApplicationData = cApplicationData.sharedInstance(this.getActivity());
		
		//set values
		oApplicationData.WebUrl = this.mValidateAndReturn(this.txtURL);
		oApplicationData.WebUsername = this.mValidateAndReturn(this.txtUsername);
		oApplicationData.WebPassword = this.mValidateAndReturn(this.txtPassword);
		oApplicationData.WebDomain = this.mValidateAndReturn(this.txtDomain);
		
		//get our value
		String strSet = this.mValidateAndReturn(this.txtTimeout);
		
		//validate our value
		if(!TextUtils.isEmpty(strSet) && TextUtils.isDigitsOnly(strSet))
			oApplicationData.WebTimeout = Integer.parseInt(strSet);

		//persist data
		oApplicationData.SaveSettings(this.getActivity());
	}

	public void ResetSettings() throws Exception
	{
		//reset ui
		this.mSetupUI();
	}

	private void mSetupUI() throws Exception
	{
		//get our application data
		cApplicationData oApplicationData = cApplicationData.sharedInstance(this.getActivity());

		//populate ui
		this.txtURL.setText(oApplicationData.WebUrl);
		this.txtUsername.setText(oApplicationData.WebUsername);
		this.txtPassword.setText(oApplicationData.WebPassword);
		this.txtDomain.setText(oApplicationData.WebDomain);
		// The "" prefix shows the timeout as text, not as a resource id.
		this.txtTimeout.setText("" + oApplicationData.WebTimeout);
	}

	/**
	 * A null field gives "", so saving without a view stores empty strings instead of throwing.
	 */
	private String mValidateAndReturn(EditText poControl)
	{
		if(poControl != null)
			return poControl.getText().toString();

		return "";
	}
}
