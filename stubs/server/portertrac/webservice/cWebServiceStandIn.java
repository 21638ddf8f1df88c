/*
 * Stand-in for the portering SOAP web service (PDAServices), which can't be had here. It listens on
 * 127.0.0.1, takes the SOAP 1.1 requests that the app's res/raw templates send to one URL (the
 * SOAPAction header names the method), and answers with the elements the app's web client reads.
 * Its data is read from one plain file (stubs/webservice-data.txt); answers are computed from that
 * data and from what devices sent before.
 *
 * EstablishConnection is the licence check, and this stand-in for a licence server always refuses
 * it: every device gets a negative licence id, whatever it sends.
 *
 * Start it alone with: java portertrac.webservice.cWebServiceStandIn PORT [DATA_FILE]
 */
package portertrac.webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

public class cWebServiceStandIn {

	public static final String kPATH = "/PDAServices.asmx";
	public static final String kDEFAULT_DATA_FILE = "stubs/webservice-data.txt";

	private static final String kNAMESPACE = "http://localhost/PortertracMobile.PDAWebServices";
	private static final int kLICENCE_REFUSED = -1;

	/** Core tables in the order they are sent, with the bit CoreDbOutOfDate reports for each. */
	private static final String[] karyCORE_TABLES = { "Buildings", "Employees", "Locations", "Rooms",
			"TaskTypes", "Transports", "EmployeeRights", "Setting" };
	private static final int[] karyCORE_BITS = { 0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x100, 0x200 };

	/** Task statuses that still need a porter: created, assigned, started, on hold, to accept. */
	private static final List<String> klstOPEN_STATUSES = Arrays.asList("0", "1", "2", "3", "7");

	private static final int kIN_ALLOCATE = 0;

	private final HttpServer moServer;
	private final Map<String, cTable> mhshTables;
	private final Map<String, Integer> mhshDevicePorters = new HashMap<String, Integer>();
	private final Map<String, String> mhshDeviceLocations = new HashMap<String, String>();
	private final List<int[]> mlstQueue = new ArrayList<int[]>();
	private final List<String> mlstQueueDevices = new ArrayList<String>();
	private int mintLastMessageId = 100;

	/** One table of the data file: its columns, rows and the time it last changed. */
	private static class cTable {
		Date Updated;
		String[] Columns;
		final List<String[]> Rows = new ArrayList<String[]>();

		int Column(String strName) {
			return Arrays.asList(Columns).indexOf(strName);
		}

		String[] Find(String strColumn, String strValue) {
			int intColumn = Column(strColumn);
			for (String[] aryRow : Rows) {
				if (aryRow[intColumn].equals(strValue)) return aryRow;
			}
			return null;
		}
	}

	private cWebServiceStandIn(int intPort, File oDataFile) throws IOException, ParseException {
		mhshTables = mReadData(oDataFile);
		moServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), intPort), 0);
		moServer.createContext("/", this::mHandle);
		moServer.start();
	}

	/** Starts the service on 127.0.0.1; port 0 takes any free port. */
	public static cWebServiceStandIn start(int intPort, File oDataFile) throws IOException, ParseException {
		return new cWebServiceStandIn(intPort, oDataFile);
	}

	public static void main(String[] args) throws Exception {
		File oData = new File(args.length > 1 ? args[1] : kDEFAULT_DATA_FILE);
		cWebServiceStandIn oService = start(Integer.parseInt(args[0]), oData);
		System.out.println("PorterTrac web service stand-in at " + oService.getUrl());
	}

	/** The address to set as the app's web service URL. */
	public String getUrl() {
		return "http://127.0.0.1:" + moServer.getAddress().getPort() + kPATH;
	}

	public void stop() {
		moServer.stop(0);
	}

	/** A field of a task as the service holds it now, e.g. its Status after a device's message. */
	public synchronized String getTaskField(int intTaskId, String strColumn) {
		cTable oTasks = mhshTables.get("Tasks");
		return oTasks.Find("TaskID", String.valueOf(intTaskId))[oTasks.Column(strColumn)];
	}

	/** The version and location a device last reported, as "version @ location". */
	public synchronized String getDeviceLocation(String strDevice) {
		return mhshDeviceLocations.get(strDevice);
	}

	/** The employee logged in on a device, or null. */
	public synchronized Integer getDevicePorter(String strDevice) {
		return mhshDevicePorters.get(strDevice);
	}

	// region request handling

	private void mHandle(HttpExchange oExchange) throws IOException {
		int intStatus = 200;
		String strReply;
		try {
			if (!kPATH.equalsIgnoreCase(oExchange.getRequestURI().getPath())) {
				intStatus = 404;
				strReply = "Not found";
			} else {
				String strAction = String.valueOf(oExchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
				String strMethod = strAction.substring(strAction.lastIndexOf('/') + 1);
				byte[] aryBody = oExchange.getRequestBody().readAllBytes();
				DocumentBuilderFactory oFactory = DocumentBuilderFactory.newInstance();
				oFactory.setNamespaceAware(true);
				Document oRequest = oFactory.newDocumentBuilder().parse(new ByteArrayInputStream(aryBody));
				strReply = mEnvelope(strMethod, mAnswer(strMethod, oRequest));
			}
		} catch (Exception ex) {
			intStatus = 500;
			strReply = mEnvelope(null, "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>"
					+ mEscape(String.valueOf(ex.getMessage())) + "</faultstring></soap:Fault>");
		}
		byte[] aryReply = strReply.getBytes(StandardCharsets.UTF_8);
		oExchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		oExchange.sendResponseHeaders(intStatus, aryReply.length);
		try (OutputStream oOut = oExchange.getResponseBody()) {
			oOut.write(aryReply);
		}
	}

	private synchronized String mAnswer(String strMethod, Document oRequest) throws Exception {
		String strDevice = mParameter(oRequest, "DeviceId");
		switch (strMethod) {
			case "EstablishConnection":
				return mElement("EstablishConnectionResult", String.valueOf(kLICENCE_REFUSED))
						+ mElement("ServerTime", mFormat("yyyy-MM-dd'T'HH:mm:ss", new Date()) + ".0000000+00:00");
			case "SetPDAVersionWithLocation":
				mhshDeviceLocations.put(strDevice, mParameter(oRequest, "VersionNumber") + " @ " + mParameter(oRequest, "CurrentLocation"));
				return mElement("SetPDAVersionWithLocationResult", "true");
			case "CoreDbOutOfDate":
				return mElement("CoreDbOutOfDateResult", String.valueOf(mOutOfDate(mParameter(oRequest, "LastUpdated"))));
			case "GetCoreDbData":
				return mElement("GetCoreDbDataResult", "<CoreData xmlns=\"\">"
						+ mCoreData(Integer.parseInt(mParameter(oRequest, "OutOfDateInfo"))) + "</CoreData>");
			case "SaveQueueMessage":
			case "SaveQueueMessageExt":
				return mElement(strMethod + "Result", String.valueOf(mSaveMessage(strDevice, oRequest)));
			case "GetMsgQueue":
				return mElement("GetMsgQueueResult", "<NewDataSet xmlns=\"\">"
						+ mMessagesFor(strDevice, Integer.parseInt(mParameter(oRequest, "LastMsgNumber"))) + "</NewDataSet>");
			case "GetTaskDetails":
				String[] aryTask = mhshTables.get("Tasks").Find("TaskID", mParameter(oRequest, "TaskId"));
				return mElement("GetTaskDetailsResult", "<NewDataSet xmlns=\"\">"
						+ (aryTask == null ? "" : mRow("Task", mhshTables.get("Tasks"), aryTask)) + "</NewDataSet>");
			default:
				throw new IllegalArgumentException("Unknown method " + strMethod);
		}
	}

	/** The bits of the core tables that changed after the device's last update. */
	private int mOutOfDate(String strLastUpdated) throws ParseException {
		SimpleDateFormat oFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.UK);
		oFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date dtmLastUpdated = oFormat.parse(strLastUpdated);
		int intMask = 0;
		for (int i = 0; i < karyCORE_TABLES.length; i++) {
			if (mhshTables.get(karyCORE_TABLES[i]).Updated.after(dtmLastUpdated)) intMask |= karyCORE_BITS[i];
		}
		return intMask;
	}

	private String mCoreData(int intMask) {
		StringBuilder oRows = new StringBuilder();
		for (int i = 0; i < karyCORE_TABLES.length; i++) {
			if ((intMask & karyCORE_BITS[i]) == 0) continue;
			cTable oTable = mhshTables.get(karyCORE_TABLES[i]);
			for (String[] aryRow : oTable.Rows) oRows.append(mRow(karyCORE_TABLES[i], oTable, aryRow));
		}
		return oRows.toString();
	}

	/**
	 * Records a device's message. A login binds the porter to the device and queues an allocate
	 * for each of the porter's open tasks; a task message moves the task on. False for an unknown
	 * employee, task or message type.
	 */
	private boolean mSaveMessage(String strDevice, Document oRequest) {
		int intType = Integer.parseInt(mParameter(oRequest, "MessageType"));
		String strValue = mParameter(oRequest, "TaskID");
		cTable oTasks = mhshTables.get("Tasks");
		switch (intType) {
			case 10: // clear queue
				return true;
			case 11: // login
			case 12: // logout
			case 13: // on lunch
			case 14: // off lunch
			case 15: // on tea
			case 16: // off tea
				if (mhshTables.get("Employees").Find("EmployeeID", strValue) == null) return false;
				if (intType == 11) {
					mhshDevicePorters.put(strDevice, Integer.valueOf(strValue));
					for (String[] aryTask : oTasks.Rows) {
						if (aryTask[oTasks.Column("Porter")].equals(strValue)
								&& klstOPEN_STATUSES.contains(aryTask[oTasks.Column("Status")])) {
							mQueue(strDevice, kIN_ALLOCATE, Integer.parseInt(aryTask[oTasks.Column("TaskID")]));
						}
					}
				} else if (intType == 12) {
					mhshDevicePorters.remove(strDevice);
				}
				return true;
			default:
				String[] aryTask = oTasks.Find("TaskID", strValue);
				String strStatus = mStatusAfter(intType);
				if (aryTask == null || strStatus == null) return false;
				aryTask[oTasks.Column("Status")] = strStatus;
				if (intType == 23) aryTask[oTasks.Column("VerificationID")] = mParameter(oRequest, "VerificationID");
				oTasks.Updated = new Date();
				return true;
		}
	}

	private static String mStatusAfter(int intType) {
		switch (intType) {
			case 21: return "1"; // acknowledged: assigned
			case 22: return "2"; // started
			case 23: return "4"; // ended: complete
			case 24: return "3"; // held: on hold
			case 25: return "2"; // resumed: started
			default: return null;
		}
	}

	private void mQueue(String strDevice, int intType, int intTaskId) {
		mlstQueue.add(new int[] { ++mintLastMessageId, intType, intTaskId });
		mlstQueueDevices.add(strDevice);
	}

	private String mMessagesFor(String strDevice, int intLastMessageId) {
		StringBuilder oMessages = new StringBuilder();
		for (int i = 0; i < mlstQueue.size(); i++) {
			int[] aryMessage = mlstQueue.get(i);
			if (mlstQueueDevices.get(i).equals(strDevice) && aryMessage[0] > intLastMessageId) {
				oMessages.append("<MsgQueue>").append(mElement("MessageID", String.valueOf(aryMessage[0])))
						.append(mElement("MessageType", String.valueOf(aryMessage[1])))
						.append(mElement("TaskID", String.valueOf(aryMessage[2]))).append("</MsgQueue>");
			}
		}
		return oMessages.toString();
	}

	// endregion

	// region xml and data helpers

	private static String mParameter(Document oRequest, String strName) {
		NodeList oNodes = oRequest.getElementsByTagNameNS("*", strName);
		return oNodes.getLength() == 0 ? "" : oNodes.item(0).getTextContent().trim();
	}

	private static String mRow(String strElement, cTable oTable, String[] aryRow) {
		StringBuilder oRow = new StringBuilder("<" + strElement + ">");
		for (int i = 0; i < oTable.Columns.length; i++) {
			if (!aryRow[i].isEmpty()) oRow.append(mElement(oTable.Columns[i], mEscape(aryRow[i])));
		}
		return oRow.append("</").append(strElement).append(">").toString();
	}

	private static String mElement(String strName, String strContent) {
		return "<" + strName + ">" + strContent + "</" + strName + ">";
	}

	private static String mEnvelope(String strMethod, String strContent) {
		String strBody = strMethod == null ? strContent
				: "<" + strMethod + "Response xmlns=\"" + kNAMESPACE + "\">" + strContent + "</" + strMethod + "Response>";
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ strBody + "</soap:Body></soap:Envelope>";
	}

	private static String mEscape(String strText) {
		return strText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String mFormat(String strPattern, Date dtmWhen) {
		SimpleDateFormat oFormat = new SimpleDateFormat(strPattern, Locale.UK);
		oFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return oFormat.format(dtmWhen);
	}

	private static Map<String, cTable> mReadData(File oDataFile) throws IOException, ParseException {
		SimpleDateFormat oFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
		oFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Map<String, cTable> hshTables = new LinkedHashMap<String, cTable>();
		cTable oTable = null;
		for (String strLine : Files.readAllLines(oDataFile.toPath(), StandardCharsets.UTF_8)) {
			strLine = strLine.trim();
			if (strLine.isEmpty() || strLine.startsWith("#")) continue;
			if (strLine.startsWith("[")) {
				oTable = new cTable();
				oTable.Updated = oFormat.parse(strLine.substring(strLine.indexOf("updated=") + 8));
				hshTables.put(strLine.substring(1, strLine.indexOf(']')), oTable);
			} else if (oTable.Columns == null) {
				oTable.Columns = strLine.split("\\|", -1);
			} else {
				oTable.Rows.add(strLine.split("\\|", -1));
			}
		}
		return hshTables;
	}

	// endregion
}
