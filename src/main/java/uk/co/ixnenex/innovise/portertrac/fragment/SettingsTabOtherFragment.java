/*
 * A settings tab for logging, initials login, delivery checks, barcode editing, status
 * confirmation and access point options held in the shared cApplicationData. mSetupUI copies the
 * seven stored flags, the log path and the status-change timeout into the controls when the view
 * is created and again on ResetSettings, which drops unsaved edits. SaveSettings copies the
 * controls back and persists all settings through cApplicationData.SaveSettings.
 */
package uk.co.ixnenex.innovise.portertrac.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;

public class SettingsTabOtherFragment extends Fragment
{
	/**
	 * This value is the same as the web tab's TAG, so exceptions logged from either tab carry the
	 * same source name.
	 */
	private static final String TAG = "Set.Tab.Web.Frgmt";

	private CheckBox chkLogErrors;
	private CheckBox chkLogonUsingInitials;
	private CheckBox chkVerifyDelivery;
	private CheckBox chkAllowEditingBarcodes;
	private CheckBox chkAllowBlankBarcodes;
	private CheckBox chkConfirmStatusChanges;
	private CheckBox chkUseAccessPointBssid;

	private EditText txtLogPath;
	private EditText txtStatusChangeTimeout;

	@Override
	public View onCreateView(LayoutInflater poInflater, ViewGroup poContainer, Bundle poSavedInstanceState)
	{
		try
		{
			View vReturn = poInflater.inflate(R.layout.other_fragment, poContainer, false);

			//make elements simpler to get to
			this.chkLogErrors = vReturn.findViewById(R.id.other_chklogerrors);
			this.chkLogonUsingInitials = vReturn.findViewById(R.id.other_chklogoninitials);
			this.chkVerifyDelivery = vReturn.findViewById(R.id.other_chkverifydelivery);
			this.chkAllowEditingBarcodes = vReturn.findViewById(R.id.other_chkalloweditbarcodes);
			this.chkAllowBlankBarcodes = vReturn.findViewById(R.id.other_chkallowblankbarcodes);
			this.chkConfirmStatusChanges = vReturn.findViewById(R.id.other_chkconfirmstatuschange);
			this.txtLogPath = vReturn.findViewById(R.id.other_txtlogpath);
			this.txtStatusChangeTimeout = vReturn.findViewById(R.id.other_txtstatuschangetimeout);
			this.chkUseAccessPointBssid = vReturn.findViewById(R.id.other_chkuseaccesspointbssid);
			
			this.mSetupUI();

			return vReturn;
		}
		catch(Exception oErr)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateView", this.getActivity(), oErr);
		}

		// On failure a blank view is returned; any controls not yet found stay null, and the save
		// helpers cope with null controls.
		return new View(this.getActivity());
	}

	/**
	 * Every checkbox and the log path are written without checks, and a missing control gives
	 * false or "". Only the timeout is validated: "30" stores 30, while "", "-1" or "2.5" keep the
	 * previous timeout. Settings are persisted in every case.
	 */
	public void SaveSettings() throws Exception
	{
		//get our application data
		cApplicationData oApplicationData = cApplicationData.sharedInstance(this.getActivity());
		
		//set values
		oApplicationData.OtherLogPath = this.mValidateAndReturn(this.txtLogPath);
		oApplicationData.OtherLogErrors = this.mValidateAndReturn(this.chkLogErrors);
		oApplicationData.OtherLoginInitials = this.mValidateAndReturn(this.chkLogonUsingInitials);
		oApplicationData.OtherVerifyDelivery = this.mValidateAndReturn(this.chkVerifyDelivery);
		oApplicationData.OtherAllowEditingBarcodes = this.mValidateAndReturn(this.chkAllowEditingBarcodes);
		oApplicationData.OtherAllowBlankBarcodes = this.mValidateAndReturn(this.chkAllowBlankBarcodes);
		oApplicationData.OtherConfirmStatusChanges = this.mValidateAndReturn(this.chkConfirmStatusChanges);
		oApplicationData.OtherUseAccessPointBSSID = this.mValidateAndReturn(this.chkUseAccessPointBssid);
		
		//get our value
		String strSet = this.mValidateAndReturn(this.txtStatusChangeTimeout);
		
		//validate our value
		if(!TextUtils.isEmpty(strSet) && TextUtils.isDigitsOnly(strSet))
			oApplicationData.OtherStatusChangeTimeout = Integer.parseInt(strSet);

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
		this.chkLogErrors.setChecked(oApplicationData.OtherLogErrors);
		this.txtLogPath.setText(oApplicationData.OtherLogPath);
		this.chkLogonUsingInitials.setChecked(oApplicationData.OtherLoginInitials);
		this.chkVerifyDelivery.setChecked(oApplicationData.OtherVerifyDelivery);
		this.chkAllowEditingBarcodes.setChecked(oApplicationData.OtherAllowEditingBarcodes);
		this.chkAllowBlankBarcodes.setChecked(oApplicationData.OtherAllowBlankBarcodes);
		this.chkConfirmStatusChanges.setChecked(oApplicationData.OtherConfirmStatusChanges);
		// Prefixing "" makes the timeout text; passing the int itself to setText would be taken as
		// a string resource id.
		this.txtStatusChangeTimeout.setText("" + oApplicationData.OtherStatusChangeTimeout);
		this.chkUseAccessPointBssid.setChecked(oApplicationData.OtherUseAccessPointBSSID);
	}

	/**
	 * A null control gives "", so saving before the view exists stores an empty log path rather
	 * than throwing.
	 */
	private String mValidateAndReturn(EditText poControl)
	{
		if(poControl != null)
			return poControl.getText().toString();

		return "";
	}
	
	/**
	 * Overload for checkboxes: a null control counts as unchecked, so the flag is saved as false.
	 */
	private boolean mValidateAndReturn(CheckBox poControl)
	{
		if(poControl != null)
			return poControl.isChecked();

		return false;
	}
}
