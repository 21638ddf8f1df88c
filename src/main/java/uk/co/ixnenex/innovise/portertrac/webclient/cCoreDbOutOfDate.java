package uk.co.ixnenex.innovise.portertrac.webclient;

import android.content.Context;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.Date;

import org.xml.sax.SAXException;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cPdaSystemInfoItem;
import uk.co.ixnenex.sdk.cHTTPHelper;
import uk.co.ixnenex.sdk.io.cFile;

/**
 * Asks the server whether the core database is out of date. The answer is the integer in the
 * CoreDbOutOfDateResult element, stored in OutOfDateInfo.
 */
public class cCoreDbOutOfDate extends aWebMethod {
	
	// Constants
	private static final String TAG = "cCoreDbOutOfDate";
	private static final String kMETHOD_SOAPAction = "http://localhost/PortertracMobile.PDAWebServices/CoreDbOutOfDate";
	private static final String XML_ELM_CoreDbOutOfDateResult = "CoreDbOutOfDateResult";

	// Public variables
	public int OutOfDateInfo = 0;
	
	public cCoreDbOutOfDate() throws Exception {
		super();
	}

	public boolean Send(Context context) {
		boolean blnSuccess = false;
		HttpURLConnection connection = null;
		
		try {
			
			// Reset error and the answer, so a reply without the result element reads as a new object's
			this.mstrError = null;
			this.OutOfDateInfo = 0;

			// Get the currently stored Core Db Last Updated date, capped at now
			Date datCoreDbLastUpdated = cPdaSystemInfoItem.GetValueForNameAsDate(
					cPdaSystemInfoItem.eSettingNameEnumerator.CORE_DB_LAST_UPDATED, context);
			Date datNow = new Date();
			// A stored date in the future is clamped to now, so the request never sends a
			// last-updated time later than the device clock.
			if (datCoreDbLastUpdated.after(datNow)) { datCoreDbLastUpdated = datNow; }

			// Get the default/initial parameters xml
			String strParametersXML = cFile.readRawResourceFile(R.raw.web_core_db_out_of_date, context);

			// Replace the parameters that are used
			strParametersXML = strParametersXML.replace("[--LicenceId--]",
					cPdaSystemInfoItem.GetValueForName(
							cPdaSystemInfoItem.eSettingNameEnumerator.LICENCE_ID, context));
			// String.replace swaps every occurrence and leaves the text unchanged if the
			// placeholder is absent. A null value throws here and is handled by the catch below.
			strParametersXML = strParametersXML.replace("[--DeviceId--]",
					cApplicationData.getDeviceId(context));
			strParametersXML = strParametersXML.replace("[--LastUpdated--]",
					cServerTime.dateToString_LastUpdated(datCoreDbLastUpdated));

			// Open a connection
			connection = this.mOpenConnection(context);

			// Add HTTP headers to HTTP Request
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setDoInput(true);  
			connection.setUseCaches(false);
			connection.setRequestProperty(kHTTP_KEY_Content_Type, kHTTP_HEADER_Content_Type);
			connection.setRequestProperty(kHTTP_KEY_SOAPAction, kMETHOD_SOAPAction);
			connection.setRequestProperty(kHTTP_KEY_Host, cHTTPHelper.getHostFast(connection.toString()));
			connection.setRequestProperty(kHTTP_KEY_Expect, kHTTP_HEADER_Expect);
			connection.setRequestProperty(kHTTP_KEY_Accept_Encoding, kHTTP_HEADER_Accept_Encoding);

			// Connect
			connection.connect();
			// Send the request
			OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
			out.write(strParametersXML);
			out.close();
			
			// Read the HTTP response
			StringBuilder strResponseXML = cHTTPHelper.ReadHttpResponseStream(connection);

			// Ensure the request was a success
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

				// Parse the response XML
				blnSuccess = this.mParseXML(strResponseXML.toString(), context);
				
				// If successful the check the value
				if (blnSuccess) {
					// A negative result counts as failure even when parsing worked; 0 passes.
					blnSuccess = (this.OutOfDateInfo >= 0);
				}
			} else {
				// Only records the status; blnSuccess stays false.
				this.mHandleURLConnectionResponseCode(TAG, "Send", connection.getResponseCode());
			}
			
		} catch (Exception e) {
			// Log the error message
			this.mHandleException(TAG, "Send", e);

			// Update error
			this.mstrError = "Server Time Error: " + e.getMessage();
		} finally {
			// The connection is released on every path.
			if (connection != null) connection.disconnect();
		}
		
		// Return
		return blnSuccess;
	}

	/* ContentHandler overrides */
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		
		// XML_ELM_CoreDbOutOfDateResult
		if (localName.equalsIgnoreCase(XML_ELM_CoreDbOutOfDateResult)) {
			// parseInt throws NumberFormatException on null or non-numeric text. That escapes the
			// handler and makes mParseXML return false.
			this.OutOfDateInfo = Integer.parseInt(this.mstrParseStringXML);
			this.mstrParseStringXML = null;
		}
	}
	
}
