/*
 * A settings tab that edits the database sync interval held in the shared cApplicationData.
 * mSetupUI copies the stored value into the field when the view is created and again on
 * ResetSettings, which discards unsaved edits. SaveSettings copies the field back and persists all
 * settings. ResetSettings needs the view, since mSetupUI writes to the field without a null check.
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

public class SettingsTabDatabaseFragment extends Fragment
{
	private static final String TAG = "Set.Tab.Web.Frgmt";

	private EditText txtSyncInterval;

	@Override
	public View onCreateView(LayoutInflater poInflater, ViewGroup poContainer, Bundle poSavedInstanceState)
	{
		try
		{
			View vReturn = poInflater.inflate(R.layout.database_fragment, poContainer, false);

			//make elements simpler to get to
			this.txtSyncInterval = (EditText) vReturn.findViewById(R.id.database_txtsyncinterval);
			
			this.mSetupUI();

			return vReturn;
		}
		catch(Exception oErr)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateView", this.getActivity(), oErr);
		}

		// If inflating or loading fails, a blank view is returned so the tab still shows;
		// SaveSettings then copes with a missing field through mValidateAndReturn.
		return new View(this.getActivity());
	}

	/**
	 * Only a non-empty, all-digit entry replaces the interval: "15" stores 15, while "", "-5" or
	 * "1.5" keep the old value. Settings are persisted either way. A digit string too large for
	 * int makes parseInt throw out of this method.
	 */
	public void SaveSettings() throws Exception
	{
		//get our application data
		cApplicationData oApplicationData = cApplicationData.sharedInstance(this.getActivity());
		
		//get our value
		String strSet = this.mValidateAndReturn(this.txtSyncInterval);
		
		//validate our value
		if(!TextUtils.isEmpty(strSet) && TextUtils.isDigitsOnly(strSet))
			oApplicationData.DatabaseSyncInterval = Integer.parseInt(strSet);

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
		this.txtSyncInterval.setText("" + oApplicationData.DatabaseSyncInterval);
	}

	private String mValidateAndReturn(EditText poControl)
	{
		if(poControl != null)
			return poControl.getText().toString();

		return "";
	}
}
