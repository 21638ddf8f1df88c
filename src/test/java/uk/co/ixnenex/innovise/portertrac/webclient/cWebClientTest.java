/*
 * Exercises each web method's Send or Refresh against the test host's service and checks both the
 * reply and its side effects. Side effects include local settings, saved rows and fields held by
 * the service for each task or device. Every test starts from a new application bound to the
 * service. Message helpers build queue items with the server's current time, so they can be sent
 * directly. The last tests redirect the shared web URL or proxy settings to cover proxied
 * requests, HTTP errors and an absent server.
 */
package uk.co.ixnenex.innovise.portertrac.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.net.Authenticator;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.cTestData;
import uk.co.ixnenex.innovise.portertrac.cTestHost;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cMessageQueueItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cPdaSystemInfoItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cTasksItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cTransportsItem;
import uk.co.ixnenex.innovise.portertrac.process.cEstablishConnection;

/** Each web method from its own Send, against the web service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class cWebClientTest {

	/**
	 * Replaced before each test, so no test sees another's database or settings.
	 */
	private Application moApp;

	@Before
	public void setUp() {
		moApp = cTestHost.withService();
	}

	@Test
	public void establishConnectionIsRefusedButStoresServerTime() throws Exception {
		cServerTime oServerTime = new cServerTime();

		// The refusal still has effects: the licence ID is stored as "-1", the last-check
		// preference is written, and the UTC suffix is set.
		assertFalse(oServerTime.Refresh(moApp));
		assertEquals("Device {" + cTestHost.kDEVICE_ID + "} is not licenced on 127.0.0.1", oServerTime.Error());
		assertEquals("-1", cPdaSystemInfoItem.GetValueForName(cPdaSystemInfoItem.eSettingNameEnumerator.LICENCE_ID, moApp));
		assertTrue(moApp.getSharedPreferences("syncagentsettings.xml", Context.MODE_PRIVATE).contains("ServerTimeLastCheck"));
		assertEquals(".0000000+00:00", cServerTime.getServerTimeUTCEndPart(moApp));

		cEstablishConnection oConnection = new cEstablishConnection();
		// The connection step fails on the same refusal and passes its text through unchanged.
		assertFalse(oConnection.EstablishConnection(moApp));
		assertEquals(oServerTime.Error(), oConnection.Error);
	}

	@Test
	public void versionAndLocationAreRecorded() throws Exception {
		assertTrue(new cSetPDAVersionWithLocation().Send(moApp));
		// The service keeps the version and location for each device ID.
		assertEquals("10.2.3 @ PorterNet", cTestHost.service().getDeviceLocation(cTestHost.kDEVICE_ID));
	}

	@Test
	public void coreDbOutOfDateFollowsStoredLastUpdate() throws Exception {
		cCoreDbOutOfDate oCheck = new cCoreDbOutOfDate();
		// With no stored last-update time, every core table is reported out of date.
		assertTrue(oCheck.Send(moApp));
		assertEquals(cTestData.kALL_CORE_DATA, oCheck.OutOfDateInfo);

		cPdaSystemInfoItem.SetValueForName(cPdaSystemInfoItem.eSettingNameEnumerator.CORE_DB_LAST_UPDATED,
				cServerTime.dateToString_SQL(new Date()), moApp);
		oCheck = new cCoreDbOutOfDate();
		assertTrue(oCheck.Send(moApp));
		// After the last update is stored as now, nothing is out of date, so the value is 0.
		assertEquals(0, oCheck.OutOfDateInfo);
	}

	@Test
	public void coreDataFillsOnlyTheMaskedTablesAndSavesWithServerIds() throws Exception {
		cGetCoreDbData oData = new cGetCoreDbData();
		// The mask combines two bits. Lists outside the mask stay null rather than empty.
		assertTrue(oData.Send(moApp, 0x1 | 0x20));

		assertEquals(2, oData.Buildings.size());
		assertEquals("Main Hospital", oData.Buildings.get(0).BuildingName);
		assertNull(oData.Employees);
		assertNull(oData.SystemSettings);
		// Saving keeps the server's IDs, so transport 7 can then be loaded by that ID.
		for (cTransportsItem oTransport : oData.Transports) oTransport.Save(moApp);

		cTransportsItem oBed = new cTransportsItem();
		oBed.TransportID = 7;
		assertTrue(oBed.Load(moApp));
		assertEquals("Bed", oBed.TransportName);
	}

	@Test
	public void queueMessagesChangeTheServersTasks() throws Exception {
		// Core data must exist locally before task messages are sent.
		cTestData.coreData(moApp);
		cTasksItem oTask = new cTasksItem();
		oTask.TaskID = 5002;
		oTask.VerificationID = "SCAN-42";
		// The verification ID exists only in the local row. The service receives it only through
		// the OUT_ENDED message.
		oTask.Save(moApp);

		assertTrue(new cSaveQueueMessage().Send(moApp, mMessage(cMessageQueueItem.eMessageTypeEnumerator.OUT_STARTED, 5001)));
		assertEquals("2", cTestHost.service().getTaskField(5001, "Status"));

		assertTrue(new cSaveQueueMessage().Send(moApp, mMessage(cMessageQueueItem.eMessageTypeEnumerator.OUT_ENDED, 5002)));
		assertEquals("4", cTestHost.service().getTaskField(5002, "Status"));
		assertEquals("SCAN-42", cTestHost.service().getTaskField(5002, "VerificationID"));

		// A task ID the server does not know makes Send return false.
		assertFalse(new cSaveQueueMessage().Send(moApp, mMessage(cMessageQueueItem.eMessageTypeEnumerator.OUT_STARTED, 9999)));
	}

	@Test
	public void loginQueuesAnAllocateForEachOpenTaskOfThePorter() throws Exception {
		assertTrue(new cSaveQueueMessage().Send(moApp, mMessage(cMessageQueueItem.eMessageTypeEnumerator.OUT_LOGIN, 7)));
		// The login's int value is the porter, and the service links that porter to this device.
		assertEquals(Integer.valueOf(7), cTestHost.service().getDevicePorter(cTestHost.kDEVICE_ID));

		cGetMsgQueue oQueue = new cGetMsgQueue();
		assertTrue(oQueue.Send(moApp));
		assertEquals(2, oQueue.Messages.size());
		for (cMessageQueueItem oAllocate : oQueue.Messages) {
			assertEquals(cMessageQueueItem.eMessageTypeEnumerator.IN_ALLOCATE, oAllocate.getMessageType());
		}
		// One allocate message comes for each of the porter's two open tasks, in task ID order.
		assertEquals(5001, oQueue.Messages.get(0).IntValue);
		assertEquals(5002, oQueue.Messages.get(1).IntValue);

		cPdaSystemInfoItem.SetValueForName(cPdaSystemInfoItem.eSettingNameEnumerator.LAST_MSG_NUMBER,
				String.valueOf(oQueue.Messages.get(1).MessageID), moApp);
		oQueue = new cGetMsgQueue();
		assertTrue(oQueue.Send(moApp));
		// When nothing is new, Messages stays null rather than becoming an empty list.
		assertNull(oQueue.Messages);

		assertFalse(new cSaveQueueMessage().Send(moApp, mMessage(cMessageQueueItem.eMessageTypeEnumerator.OUT_LOGIN, 999)));
	}

	@Test
	public void taskDetailsCarryFieldsAndDates() throws Exception {
		cTasksItem oTask = new cTasksItem();
		oTask.TaskID = 5001;
		// Send fills the passed item in place, including its parsed appointment date.
		assertTrue(new cGetTaskDetails().Send(moApp, oTask));

		assertEquals(cTasksItem.eTaskStatusEnumerator.ACKNOWLEDGE, oTask.getTaskStatus());
		assertEquals("J Doe", oTask.PatientName);
		assertEquals(7, oTask.Porter);
		assertEquals(110, oTask.ToRoomID);
		assertEquals(3, oTask.TransportID);
		assertEquals("V5001", oTask.VerificationID);
		assertEquals("2024-05-01 10:30:00", cServerTime.dateToString_SQL(oTask.AppointmentTime));
	}

	@Test
	public void aProxyWithDomainCredentialsCarriesTheRequest() throws Exception {
		cApplicationData oData = cApplicationData.sharedInstance(moApp);
		URL oService = new URL(cTestHost.service().getUrl());
		// The proxy is the service's own host and port, so a request sent through the proxy still
		// reaches the service.
		oData.ProxyUrl = oService.getHost();
		oData.ProxyPort = oService.getPort();
		oData.ProxyDomain = "WARDS";
		oData.ProxyUsername = "porter";
		oData.ProxyPassword = "secret";
		try {
			assertTrue(new cSetPDAVersionWithLocation().Send(moApp));
		} finally {
			// the proxy settings are the whole process's
			System.getProperties().remove("proxySet");
			// The proxy host and port are system properties, and the credentials go into the
			// default Authenticator. Removing both keeps later tests from being routed through
			// this proxy.
			System.getProperties().remove("http.proxyHost");
			System.getProperties().remove("http.proxyPort");
			Authenticator.setDefault(null);
		}
	}

	@Test
	public void httpErrorStatusAndMissingServerFail() throws Exception {
		cApplicationData oData = cApplicationData.sharedInstance(moApp);
		// Only the page name changes, so the host answers but the page is missing.
		oData.WebUrl = cTestHost.service().getUrl().replace("PDAServices.asmx", "Missing.asmx");
		cGetMsgQueue oQueue = new cGetMsgQueue();
		assertFalse(oQueue.Send(moApp));
		// A missing page is flagged separately from other failures.
		assertTrue(oQueue.HasFileNotFoundException);

		int intFreePort;
		// Binding port 0 takes a free port. Closing the socket leaves nothing listening there, so
		// the connection is refused.
		try (ServerSocket oSocket = new ServerSocket(0)) {
			intFreePort = oSocket.getLocalPort();
		}
		oData.WebUrl = "http://127.0.0.1:" + intFreePort + "/PDAServices.asmx";
		cServerTime oServerTime = new cServerTime();
		assertFalse(oServerTime.Refresh(moApp));
		// Connection failures are reported with this prefix followed by the underlying error.
		assertTrue(oServerTime.Error().startsWith("Server Time Error: "));
	}

	private cMessageQueueItem mMessage(cMessageQueueItem.eMessageTypeEnumerator eType, int intValue) {
		// The item is built with the application context but is not saved. It is only passed to
		// Send.
		cMessageQueueItem oMessage = new cMessageQueueItem(moApp);
		oMessage.setMessageType(eType);
		oMessage.IntValue = intValue;
		oMessage.MessageDateTime = cServerTime.Now(moApp);
		return oMessage;
	}
}
