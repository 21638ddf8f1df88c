/*
 * Tests the static and instance HTTP helpers against an in-process server bound to a free loopback
 * port. The server's single handler records the method, Content-Type and body of each request into
 * volatile fields. The tests read those fields after each call. Every path gets a two-line reply.
 * "/fail" answers with status 500, and "/gzip" compresses the reply and sets its Content-Encoding
 * header.
 */
package uk.co.ixnenex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The HTTP helpers against a server on 127.0.0.1 that records what arrives. */
@RunWith(RobolectricTestRunner.class)
public class cHTTPHelperTest {

	private HttpServer moServer;
	private String mstrBase;
	/**
	 * These fields are volatile because the handler writes them on the server's thread and the
	 * test thread reads them.
	 */
	private volatile String mstrMethod;
	private volatile String mstrBody;
	private volatile String mstrContentType;

	@Before
	public void setUp() throws Exception {
		moServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		moServer.createContext("/", oExchange -> {
			mstrMethod = oExchange.getRequestMethod();
			mstrContentType = oExchange.getRequestHeaders().getFirst("Content-Type");
			// ISO-8859-1 maps each byte to one char, so binary file bytes in a multipart body
			// survive as they were sent.
			mstrBody = new String(oExchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			byte[] aryReply = "first line\nsecond line".getBytes(StandardCharsets.UTF_8);
			int intStatus = oExchange.getRequestURI().getPath().equals("/fail") ? 500 : 200;
			if (oExchange.getRequestURI().getPath().equals("/gzip")) {
				ByteArrayOutputStream oZipped = new ByteArrayOutputStream();
				try (GZIPOutputStream oZip = new GZIPOutputStream(oZipped)) {
					oZip.write(aryReply);
				}
				aryReply = oZipped.toByteArray();
				oExchange.getResponseHeaders().set("Content-Encoding", "gzip");
			}
			// The length is the byte count after any compression, so the client reads exactly the
			// body that follows.
			oExchange.sendResponseHeaders(intStatus, aryReply.length);
			try (OutputStream oOut = oExchange.getResponseBody()) {
				oOut.write(aryReply);
			}
		});
		moServer.start();
		mstrBase = "http://127.0.0.1:" + moServer.getAddress().getPort();
	}

	@After
	public void tearDown() {
		// A delay of 0 stops the server at once and frees its port for later tests.
		moServer.stop(0);
	}

	@Test
	public void postAndGetSendTheRequestAndReadTheAnswer() {
		// The query after '?' is sent as the POST body, and the reply lines are joined without
		// their break.
		assertEquals("first linesecond line", cHTTPHelper.PostToURL_ForResponse(mstrBase + "/post?a=1&b=two"));
		assertEquals("POST", mstrMethod);
		assertEquals("a=1&b=two", mstrBody);

		// This call returns no answer, so only the recorded body is checked.
		cHTTPHelper.PostToURL(mstrBase + "/fire?c=3");
		assertEquals("c=3", mstrBody);

		assertEquals("first linesecond line", cHTTPHelper.GetURL(mstrBase + "/get"));
		assertEquals("GET", mstrMethod);
		// A status of 500 gives an empty string rather than the error page.
		assertEquals("", cHTTPHelper.GetURL(mstrBase + "/fail"));
	}

	@Test
	public void multipartUploadSendsFieldsAndFiles() throws Exception {
		// The upper-case extension shows that the part name below is built from the field name
		// plus the lower-cased extension.
		File oImage = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.PNG");
		Files.write(oImage.toPath(), new byte[] { 'P', 'N', 'G', '1' });
		cHTTPHelper oHelper = new cHTTPHelper();

		assertTrue(oHelper.SendMultiPartForm(mstrBase + "/upload", Map.of("porter", "P1"), Map.of("photo", oImage.getPath())));
		assertEquals(200, oHelper.HttpResponseCode);
		// Unlike the static readers, the multipart reply keeps its line breaks as CRLF.
		assertEquals("first line\r\nsecond line", oHelper.Response);
		assertTrue(mstrContentType.startsWith("multipart/form-data; boundary="));
		assertTrue(mstrBody.contains("Content-Disposition: form-data; name=\"porter\"\r\n\r\nP1\r\n"));
		assertTrue(mstrBody.contains("filename=\"photo.png\"\r\nContent-Type: image/png\r\n\r\nPNG1\r\n"));

		assertFalse(oHelper.SendMultiPartForm(mstrBase + "/fail", Map.of("porter", "P1"), null));
		// A 500 reply makes the call return false and sets an error message that starts with the
		// IOException prefix.
		assertTrue(oHelper.ErrorMessage.startsWith("IOException = "));
	}

	@Test
	public void gzipAnswersAreUnpacked() throws Exception {
		HttpURLConnection oConnection = (HttpURLConnection) new URL(mstrBase + "/gzip").openConnection();
		// The reply is gunzipped because the response header says so. The lines are joined as they
		// are for uncompressed replies.
		assertEquals("first linesecond line", cHTTPHelper.ReadHttpResponseStream(oConnection).toString());
	}

	@Test
	public void serverThatIsNotThereGivesNoAnswer() throws Exception {
		int intFreePort;
		// The port is freed before use, so the requests below find nothing listening.
		try (ServerSocket oSocket = new ServerSocket(0)) {
			intFreePort = oSocket.getLocalPort();
		}
		// A refused POST gives an empty string, and the multipart send returns false. Neither call
		// throws.
		assertEquals("", cHTTPHelper.PostToURL_ForResponse("http://127.0.0.1:" + intFreePort + "/post?a=1"));
		cHTTPHelper oHelper = new cHTTPHelper();
		assertFalse(oHelper.SendMultiPartForm("http://127.0.0.1:" + intFreePort + "/upload", Map.of("a", "b"), null));
	}

	@Test
	public void connectivityFollowsTheActiveNetwork() {
		Application oApp = RuntimeEnvironment.getApplication();
		assertTrue(cHTTPHelper.checkConnectivity(oApp));
		// Clearing the active network info is enough to make the check report no connectivity.
		shadowOf((ConnectivityManager) oApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(cHTTPHelper.checkConnectivity(oApp));
	}

	@Test
	public void hostsAndBaseDomainsAreParsed() throws Exception {
		String strUrl = "http://www.wards.example.org:8080/PDAServices.asmx";
		assertEquals("www.wards.example.org", cHTTPHelper.getHost(strUrl));
		assertEquals("www.wards.example.org", cHTTPHelper.getHostFast(strUrl));
		// The flag keeps the port. Without it only the host name is returned.
		assertEquals("www.wards.example.org:8080", cHTTPHelper.getHostFast(strUrl, true));
		assertEquals("example.org", cHTTPHelper.getBaseDomain(strUrl));
		// A host with one label is returned as it is.
		assertEquals("localhost", cHTTPHelper.getBaseDomain("localhost"));
	}
}
