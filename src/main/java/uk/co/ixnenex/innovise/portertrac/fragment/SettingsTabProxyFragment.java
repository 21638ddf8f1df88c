/*
 * A settings tab that edits the proxy host, port, username, password and domain held in the shared
 * cApplicationData. mSetupUI loads the stored values into the five fields when the view is created
 * and again on ResetSettings. SaveSettings copies them back and persists through
 * cApplicationData.SaveSettings, validating only the port.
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

public class SettingsTabProxyFragment extends Fragment
{
	private static final String TAG = "Set.Tab.Proxy.Frgmt";

	private EditText txtHost;
	private EditText txtPort;
	private EditText txtUsername;
	private EditText txtPassword;
	private EditText txtDomain;

	@Override
	public View onCreateView(LayoutInflater poInflater, ViewGroup poContainer, Bundle poSavedInstanceState)
	{
		try
		{
			View vReturn = poInflater.inflate(R.layout.proxy_fragment, poContainer, false);

			//make elements simpler to get to
			this.txtHost = vReturn.findViewById(R.id.proxy_txthost);
			this.txtPort = vReturn.findViewById(R.id.proxy_txtport);
			this.txtUsername = vReturn.findViewById(R.id.proxy_txtusername);
			this.txtPassword = vReturn.findViewById(R.id.proxy_txtpassword);
			this.txtDomain = vReturn.findViewById(R.id.proxy_txtdomain);
			
			this.mSetupUI();

			return vReturn;
		}
		catch(Exception oErr)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateView", this.getActivity(), oErr);
		}

		// If setup fails, a blank view keeps the tab usable, and the save path copes with null
		// fields through mValidateAndReturn.
		return new View(this.getActivity());
	}

	/**
	 * Host, username, password and domain are stored exactly as typed, and a cleared field stores
	 * "". The port changes only for a non-empty, all-digit entry: "8080" stores 8080, while "80a"
	 * or "" keep the old port. A digit string too large for int makes parseInt throw.
	 */
	public void SaveSettings() throws Exception
	{
		//get our application data
		cApplicationData oApplicationData = cApplicationData.sharedInstance(this.getActivity());
		
		//set values
		oApplicationData.ProxyUrl = this.mValidateAndReturn(this.txtHost);
		oApplicationData.ProxyUsername = this.mValidateAndReturn(this.txtUsername);
		oApplicationData.ProxyPassword = this.mValidateAndReturn(this.txtPassword);
		oApplicationData.ProxyDomain = this.mValidateAndReturn(this.txtDomain);
		
		//get our value
		String strSet = this.mValidateAndReturn(this.txtPort);
		
		//validate our value
		if(!TextUtils.isEmpty(strSet) && TextUtils.isDigitsOnly(strSet))
			oApplicationData.ProxyPort = Integer.parseInt(strSet);

		//persist our data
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
		this.txtHost.setText(oApplicationData.ProxyUrl);
		// The port int is turned into text by the "" prefix; setText with an int would look up a
		// string resource.
		this.txtPort.setText("" + oApplicationData.ProxyPort);
		this.txtUsername.setText(oApplicationData.ProxyUsername);
		this.txtPassword.setText(oApplicationData.ProxyPassword);
		this.txtDomain.setText(oApplicationData.ProxyDomain);
	}

	/**
	 * A null field gives "", so a field that was never found is saved as empty text.
	 */
	private String mValidateAndReturn(EditText poControl)
	{
		if(poControl != null)
			return poControl.getText().toString();

		return "";
	}
}
