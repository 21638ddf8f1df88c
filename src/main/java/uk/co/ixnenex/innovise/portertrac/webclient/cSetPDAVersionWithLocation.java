/*
 * Reports this device's licence ID, device ID, database version and current APN to the
 * SetPDAVersionWithLocation SOAP action. Send fills these values into placeholders in a raw XML
 * template, posts it, and treats a 200 reply with a non-empty body as success.
 */
package uk.co.ixnenex.innovise.portertrac.webclient;

import android.content.Context;
import android.text.TextUtils;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cPdaSystemInfoItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cSystemSettingsItem;
import uk.co.ixnenex.sdk.cHTTPHelper;
import uk.co.ixnenex.sdk.io.cFile;

public class cSetPDAVersionWithLocation extends aWebMethod {
	 private static final String TAG = "cSetPDAVersionWithLoc";
	
	 private static final String kMETHOD_SOAPAction = "http://localhost/PortertracMobile.PDAWebServices/SetPDAVersionWithLocation";
		
	 public cSetPDAVersionWithLocation() throws Exception{
     }
	
	 public boolean Send(Context oUseContext){
		HttpURLConnection oConn = null;
		try {
			mstrError = null;
			String strXMLRequest = cFile.readRawResourceFile(R.raw.web_set_pda_version_with_location,oUseContext);
			// The licence ID is the value that cServerTime.Refresh last stored, so it reflects the
			// last EstablishConnection reply.
			strXMLRequest = strXMLRequest.replace("[--LicenceId--]", cPdaSystemInfoItem.GetValueForName(cPdaSystemInfoItem.eSettingNameEnumerator.LICENCE_ID, oUseContext));
			strXMLRequest = strXMLRequest.replace("[--DeviceId--]", cApplicationData.getDeviceId(oUseContext));
			strXMLRequest = strXMLRequest.replace("[--VersionNumber--]", cSystemSettingsItem.GetValueForName(cSystemSettingsItem.eSettingNameEnumerator.DB_VERSION, oUseContext));
			strXMLRequest = strXMLRequest.replace("[--CurrentLocation--]", cApplicationData.getAPN(oUseContext));
			
			
			oConn = mOpenConnection(oUseContext);
			oConn.setRequestMethod("POST");
			
			oConn.setDoOutput(true);
			oConn.setDoInput(true);
			
			oConn.setUseCaches(false);
			
			oConn.setRequestProperty(kHTTP_KEY_Content_Type,
					kHTTP_HEADER_Content_Type);
			oConn.setRequestProperty(
					kHTTP_KEY_SOAPAction,
					kMETHOD_SOAPAction
					);
			oConn.setRequestProperty(kHTTP_KEY_Host, cHTTPHelper.getHostFast(oConn.toString()));

			oConn.setRequestProperty(kHTTP_KEY_Expect, kHTTP_HEADER_Expect); 
			oConn.setRequestProperty(kHTTP_KEY_Accept_Encoding, kHTTP_HEADER_Accept_Encoding);
			
			oConn.connect();
			OutputStreamWriter oWriter = new OutputStreamWriter(oConn.getOutputStream());
			oWriter.write(strXMLRequest);
			// Closing the writer flushes the request body before the response code is requested.
			oWriter.close();
			
			if(oConn.getResponseCode() == HttpURLConnection.HTTP_OK){
				StringBuilder strBuilder = cHTTPHelper.ReadHttpResponseStream(oConn);
				// The body is not parsed; any non-empty text counts as success.
				return !TextUtils.isEmpty(strBuilder.toString());
			}else{
				mHandleURLConnectionResponseCode(TAG, "Send", oConn.getResponseCode());
				return false;
			}
			
		} catch (Exception e) {
			mHandleException(TAG, "Send", e);
			mstrError = "Server Time Error: " + e.getMessage();
		} finally {
			// The connection is released on every path.
			if (oConn != null) oConn.disconnect();
		}
		
		// Reached only after an exception, because both response branches return.
		return false;
	}
	
	

	
	
}
