/*
 * Sends a SOAP POST request for core database data and streams the reply through a SAX parser,
 * with this object as the handler, into typed item lists. Send fills a raw-resource request
 * template with the licence id, device id, requested bit mask and last-updated date. It opens the
 * connection through the base class's mOpenConnection and parses the reply only on HTTP 200. The
 * two handler overrides share state: mblnCoreData marks text inside CoreData, mintOutOfDateInfo
 * decides which kinds are built, and one current-item field per kind holds a record until its
 * closing tag moves it into the matching public list.
 */
package uk.co.ixnenex.innovise.portertrac.webclient;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cBuildingsItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cEmployeeRightsItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cEmployeesItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cLocationsItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cPdaSystemInfoItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cRoomsItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cSystemSettingsItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cTaskTypesItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cTransportsItem;
import uk.co.ixnenex.sdk.cHTTPHelper;
import uk.co.ixnenex.sdk.io.cFile;

public class cGetCoreDbData extends aWebMethod {
	
	// Constants
	private static final String TAG = "cGetCoreDbData";
	/**
	 * Sent as the SOAPAction header so the service knows which operation the posted body targets.
	 */
	private static final String kMETHOD_SOAPAction = "http://localhost/PortertracMobile.PDAWebServices/GetCoreDbData";
	private static final String XML_ELM_CoreData = "CoreData";

	// Private variables
	private int mintOutOfDateInfo = 0;
	/**
	 * True between the CoreData start and end tags, so item elements found outside that block are
	 * never built.
	 */
	private boolean mblnCoreData = false;
	/**
	 * One in-progress record per kind. Each is null when no element of that kind is open or when
	 * that kind was not requested in the mask.
	 */
	private cBuildingsItem moBuildingsItem;
	private cEmployeesItem moEmployeesItem;
	private cLocationsItem moLocationsItem;
	private cRoomsItem moRoomsItem;
	private cTaskTypesItem moTaskTypesItem;
	private cTransportsItem moTransportsItem;
	private cEmployeeRightsItem moEmployeeRightsItem;
	private cSystemSettingsItem moSystemSettingsItem;
	
	// Public variables
	public int OutOfDateInfo = 0;
	/**
	 * Parsed results, one list per kind. Each stays null until the first item of its kind closes,
	 * and Send never clears them, so reusing this object appends to the previous results.
	 */
	public ArrayList<cBuildingsItem> Buildings;
	public ArrayList<cEmployeesItem> Employees;
	public ArrayList<cLocationsItem> Locations;
	public ArrayList<cRoomsItem> Rooms;
	public ArrayList<cTaskTypesItem> TaskTypes;
	public ArrayList<cTransportsItem> Transports;
	public ArrayList<cEmployeeRightsItem> EmployeeRights;
	public ArrayList<cSystemSettingsItem> SystemSettings;
	
	public cGetCoreDbData() throws Exception {
		super();
	}

	/** Send the request to the web, get and parse the response
	 */
	public boolean Send(Context context, int intOutOfDateInfo) {
		// Stays false unless the status is 200 and the SAX parse finishes without throwing. Every
		// failure path leaves its reason in mstrError instead.
		boolean blnSuccess = false;
		HttpURLConnection connection = null;
		
		try {
			
			// Reset the error message
			this.mstrError = null;
			
			// Store the OutOfDateInfo so we know what data needs to be parsed
			this.mintOutOfDateInfo = intOutOfDateInfo;
			
			// Get the currently stored Core Db Last Updated date, capped at now
			Date datCoreDbLastUpdated = cPdaSystemInfoItem.GetValueForNameAsDate(
					cPdaSystemInfoItem.eSettingNameEnumerator.CORE_DB_LAST_UPDATED, context);
			// Caps the stored date at the current time, so a stored value later than the device
			// clock is sent as now.
			Date datNow = new Date();
			if (datCoreDbLastUpdated.after(datNow)) { datCoreDbLastUpdated = datNow; }
			
			// Get the default/initial parameters xml
			String strParametersXML = cFile.readRawResourceFile(R.raw.web_get_core_db_data, context);

			// Replace the parameters that are used
			strParametersXML = strParametersXML.replace("[--LicenceId--]",
					cPdaSystemInfoItem.GetValueForName(
							cPdaSystemInfoItem.eSettingNameEnumerator.LICENCE_ID, context));
			strParametersXML = strParametersXML.replace("[--DeviceId--]",
					cApplicationData.getDeviceId(context));
			// The same mask that goes to the server is kept in mintOutOfDateInfo, so records of
			// kinds that were not asked for are skipped during parsing.
			strParametersXML = strParametersXML.replace("[--OutOfDateInfo--]",
					String.valueOf(intOutOfDateInfo));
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
			connection.setRequestProperty(kHTTP_KEY_Connection, kHTTP_HEADER_Connection);

			// Connect
			connection.connect();
			// Send the request
			OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
			// Closing the writer flushes the request body before the response stream is opened.
			out.write(strParametersXML);
			out.close();
			
			// Get the input stream
			BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
			// The nested finally blocks close the reader and then the raw stream on every path,
			// including a thrown parse error, before the outer finally disconnects.
			try {
				// Get the xml response stream reader
				BufferedReader reader = cHTTPHelper.GetHttpResponseStreamReader(connection, inputStream);
				
				// The response code is checked only after the reader is opened, so a non-200 reply
				// still passes through the stream setup above.
				try {
					// Ensure the request was a success
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
		
						// Parse the response/xml
						try {
							// Get a SAXParser from the SAXPArserFactory
							SAXParserFactory	spf	= SAXParserFactory.newInstance();
							// Handlers match elements by localName, which needs a namespace-aware parser.
							spf.setNamespaceAware(true);
							// The base class's error and warning handlers only log and store a
							// message, so a parse with recoverable problems can still reach the
							// success line below with mstrError set.
							SAXParser 			sp	= spf.newSAXParser();

							// Parse the response/xml
							sp.parse(new InputSource(reader), this);
							
							// Success
							blnSuccess = true;
						} catch (Exception e) {
							// Parse failures are logged and reported as the error.
							cApplicationData.LogExceptionInGoogleAnalytics(
									TAG, "Parse XML", context, e);
							// blnSuccess stays false here. Records already added to the lists
							// before the failure are kept.
							this.mstrError = "Parse XML Error: " + e.getMessage();
						}

					} else {
						// On a non-200 status the body is not parsed, and the status code becomes
						// the error text.
						this.mHandleURLConnectionResponseCode(TAG, "Send", connection.getResponseCode());
					}
				} finally {
					reader.close();
				}
			} finally {
				inputStream.close();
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
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		super.startElement(uri, localName, qName, atts);
		
		// Reset the string that will store the xml data
		mstrParseStringXML = null;
		
		// Flag that we are inside the CoreData element
		if (localName.equalsIgnoreCase(XML_ELM_CoreData)) {
			// The flag is set before the item checks below, but CoreData itself never matches an
			// item name, so nothing is created on this tag.
			this.mblnCoreData = true;
		}
		// Only create items while inside CoreData and for the data that was requested
		if (this.mblnCoreData) {
			// A kind is built only when its flag bit is set in the mask. For example, with a mask
			// of 5, a flag of 4 passes (5 & 4 = 4) and a flag of 2 fails (5 & 2 = 0). A repeated
			// start tag of the same kind replaces the unfinished record.
			if (localName.equalsIgnoreCase(cBuildingsItem.kXML_ELEMENT_NAME) &&
					(this.mintOutOfDateInfo & cBuildingsItem.kBIT_FLAG) > 0) {
				this.moBuildingsItem = new cBuildingsItem();
			} else if (localName.equalsIgnoreCase(cEmployeesItem.kXML_ELEMENT_NAME) &&
					(this.mintOutOfDateInfo & cEmployeesItem.kBIT_FLAG) > 0) {
				this.moEmployeesItem = new cEmployeesItem();
			} else if (localName.equalsIgnoreCase(cLocationsItem.kXML_ELEMENT_NAME) &&
					(this.mintOutOfDateInfo & cLocationsItem.kBIT_FLAG) > 0) {
				this.moLocationsItem = new cLocationsItem();
			} else if (localName.equalsIgnoreCase(cRoomsItem.kXML_ELEMENT_NAME) &&
					(this.mintOutOfDateInfo & cRoomsItem.kBIT_FLAG) > 0) {
				this.moRoomsItem = new cRoomsItem();
			} else if (localName.equalsIgnoreCase(cTaskTypesItem.kXML_ELEMENT_NAME) &&
					(this.mintOutOfDateInfo & cTaskTypesItem.kBIT_FLAG) > 0) {
				this.moTaskTypesItem = new cTaskTypesItem();
			} else if (localName.equalsIgnoreCase(cTransportsItem.kXML_ELEMENT_NAME) &&
					(this.mintOutOfDateInfo & cTransportsItem.kBIT_FLAG) > 0) {
				this.moTransportsItem = new cTransportsItem();
			} else if (localName.equalsIgnoreCase(cEmployeeRightsItem.kXML_ELEMENT_NAME) &&
					(this.mintOutOfDateInfo & cEmployeeRightsItem.kBIT_FLAG) > 0) {
				this.moEmployeeRightsItem = new cEmployeeRightsItem();
			} else if (localName.equalsIgnoreCase(cSystemSettingsItem.kXML_ELEMENT_NAME) &&
					(this.mintOutOfDateInfo & cSystemSettingsItem.kBIT_FLAG) > 0) {
				this.moSystemSettingsItem = new cSystemSettingsItem();
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		
		// The flag is cleared before the forwarding check, so the CoreData closing tag itself is
		// never passed to an item.
		if (localName.equalsIgnoreCase(XML_ELM_CoreData)) {
			this.mblnCoreData = false;
		}
		// The text gathered since the last start tag is handed to the open record, and the
		// record's own closing tag is forwarded too, before it is stored below.
		if (this.mblnCoreData) {
			// Buildings
			if (this.moBuildingsItem != null) {
				// Only the first non-null record in this fixed order receives the field, so the
				// chain depends on at most one record being open at a time.
				this.moBuildingsItem.endElement(uri, localName, qName, this.mstrParseStringXML);
			}
			// Employees
			else if (this.moEmployeesItem != null) {
				this.moEmployeesItem.endElement(uri, localName, qName, this.mstrParseStringXML);
			}
			// Locations
			else if (this.moLocationsItem != null) {
				this.moLocationsItem.endElement(uri, localName, qName, this.mstrParseStringXML);
			}
			// Rooms
			else if (this.moRoomsItem != null) {
				this.moRoomsItem.endElement(uri, localName, qName, this.mstrParseStringXML);
			}
			// TaskTypes
			else if (this.moTaskTypesItem != null) {
				this.moTaskTypesItem.endElement(uri, localName, qName, this.mstrParseStringXML);
			}
			// Transports
			else if (this.moTransportsItem != null) {
				this.moTransportsItem.endElement(uri, localName, qName, this.mstrParseStringXML);
			}
			// EmployeeRights
			else if (this.moEmployeeRightsItem != null) {
				this.moEmployeeRightsItem.endElement(uri, localName, qName, this.mstrParseStringXML);
			}
			// SystemSettings
			else if (this.moSystemSettingsItem != null) {
				this.moSystemSettingsItem.endElement(uri, localName, qName, this.mstrParseStringXML);
			}
	
			// Buildings
			if (localName.equalsIgnoreCase(cBuildingsItem.kXML_ELEMENT_NAME)) {
				if (this.moBuildingsItem != null) {
					if (this.Buildings == null) { this.Buildings = new ArrayList<cBuildingsItem>(); }
					this.Buildings.add(this.moBuildingsItem);
				}
				this.moBuildingsItem = null;
			}
			// Employees
			else if (localName.equalsIgnoreCase(cEmployeesItem.kXML_ELEMENT_NAME)) {
				if (this.moEmployeesItem != null) {
					if (this.Employees == null) { this.Employees = new ArrayList<cEmployeesItem>(); }
					this.Employees.add(this.moEmployeesItem);
				}
				this.moEmployeesItem = null;
			}
			// Locations
			else if (localName.equalsIgnoreCase(cLocationsItem.kXML_ELEMENT_NAME)) {
				if (this.moLocationsItem != null) {
					if (this.Locations == null) { this.Locations = new ArrayList<cLocationsItem>(); }
					this.Locations.add(this.moLocationsItem);
				}
				this.moLocationsItem = null;
			}
			// Rooms
			else if (localName.equalsIgnoreCase(cRoomsItem.kXML_ELEMENT_NAME)) {
				if (this.moRoomsItem != null) {
					if (this.Rooms == null) { this.Rooms = new ArrayList<cRoomsItem>(); }
					this.Rooms.add(this.moRoomsItem);
				}
				this.moRoomsItem = null;
			}
			// TaskTypes
			else if (localName.equalsIgnoreCase(cTaskTypesItem.kXML_ELEMENT_NAME)) {
				if (this.moTaskTypesItem != null) {
					if (this.TaskTypes == null) { this.TaskTypes = new ArrayList<cTaskTypesItem>(); }
					this.TaskTypes.add(this.moTaskTypesItem);
				}
				this.moTaskTypesItem = null;
			}
			// Transports
			else if (localName.equalsIgnoreCase(cTransportsItem.kXML_ELEMENT_NAME)) {
				if (this.moTransportsItem != null) {
					if (this.Transports == null) { this.Transports = new ArrayList<cTransportsItem>(); }
					this.Transports.add(this.moTransportsItem);
				}
				this.moTransportsItem = null;
			}
			// EmployeeRights
			else if (localName.equalsIgnoreCase(cEmployeeRightsItem.kXML_ELEMENT_NAME)) {
				if (this.moEmployeeRightsItem != null) {
					if (this.EmployeeRights == null) { this.EmployeeRights = new ArrayList<cEmployeeRightsItem>(); }
					this.EmployeeRights.add(this.moEmployeeRightsItem);
				}
				this.moEmployeeRightsItem = null;
			}
			// SystemSettings
			else if (localName.equalsIgnoreCase(cSystemSettingsItem.kXML_ELEMENT_NAME)) {
				if (this.moSystemSettingsItem != null) {
					if (this.SystemSettings == null) { this.SystemSettings = new ArrayList<cSystemSettingsItem>(); }
					this.SystemSettings.add(this.moSystemSettingsItem);
				}
				this.moSystemSettingsItem = null;
			}
		}
	}

}
