package uk.co.ixnenex.innovise.portertrac.webclient;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.net.ParseException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.Properties;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import uk.co.ixnenex.innovise.portertrac.cApplicationData;

/**
 * Base for the SOAP web-method clients. Subclasses fill in a request, open it with mOpenConnection
 * and act as the SAX handler for the reply. Each element's text is collected in mstrParseStringXML
 * for the subclass to read in endElement.
 */
abstract class aWebMethod extends DefaultHandler {
	
	// Constants
	private static final String TAG = "aWebMethod";

	// HTTP header values
	public static final String kHTTP_HEADER_Pragma			= "no-cache";
	public static final String kHTTP_HEADER_User_Agent		= "Android";
	public static final String kHTTP_HEADER_Accept			= "*/*";
	public static final String kHTTP_HEADER_Content_Type		= "text/xml; charset=utf-8";
	public static final String kHTTP_HEADER_Expect			= "100-continue";
	public static final String kHTTP_HEADER_Accept_Encoding	= "gzip, deflate";
	public static final String kHTTP_HEADER_Connection		= "Keep-Alive";

	// HTTP header keys
	public static final String kHTTP_KEY_Pragma				= "Pragma";
	public static final String kHTTP_KEY_Accept				= "Accept";
	public static final String kHTTP_KEY_SOAPAction			= "SOAPAction";
	public static final String kHTTP_KEY_Host				= "Host";
	public static final String kHTTP_KEY_Content_Type		= "Content-Type";
	public static final String kHTTP_KEY_Expect				= "Expect";
	public static final String kHTTP_KEY_Content_Length		= "Content-Length";
	public static final String kHTTP_KEY_Accept_Encoding		= "Accept-Encoding";
	public static final String kHTTP_KEY_Connection			= "Connection";
	
	public Boolean HasFileNotFoundException = false;

	// Text collected for the current XML element
	protected String mstrParseStringXML;
	
	// Last error message
	protected String mstrError = null;
	
	// Public accessor for the error message
	public String Error() { return this.mstrError; }

	protected aWebMethod() throws Exception {
		super();
	}

	/**
	 * Only logs, by exception type. It does not set mstrError, so callers set their own message.
	 * FileNotFoundException must be tested before IOException because it is a subclass; swapping
	 * them would stop HasFileNotFoundException being set.
	 */
	protected void mHandleException(String strClassName, String strMethodName, Exception e) {
		if (e instanceof AuthenticatorException) {
			Log.e(strClassName, strMethodName + ": AuthenticatorException", e);
		} else if (e instanceof OperationCanceledException) {
			Log.e(strClassName, strMethodName + ": OperationCanceledExcepion", e);
		} else if (e instanceof FileNotFoundException) {
			// Never reset in this class, so once set it stays true for the life of the object.
			HasFileNotFoundException = true;
			Log.e(strClassName, strMethodName + ": FileNotFoundException", e);
		} else if (e instanceof IOException) {
			Log.e(strClassName, strMethodName + ": IOException", e);
		} else if (e instanceof ParseException) {
			Log.e(strClassName, strMethodName + ": ParseException", e);
		} else if (e instanceof JSONException) {
			Log.e(strClassName, strMethodName + ": JSONException", e);
		} else {
			Log.e(strClassName, strMethodName + ": Exception", e);
		}
	}
	
	protected void mHandleURLConnectionResponseCode(String strClassName, String strMethodName, int URLResponseCode) {
		Log.w(strClassName, strMethodName + ": URL Response == " + String.valueOf(URLResponseCode));
		// Replaces any earlier error. For example, status 500 from Send gives "cCoreDbOutOfDate:
		// Send: HTTP status == 500".
		this.mstrError = strClassName + ": " + strMethodName + ": HTTP status == " + String.valueOf(URLResponseCode);
	}

	/** Open a HttpURLConnection to the web service, directly or through the configured proxy
	 */
	protected HttpURLConnection mOpenConnection(Context context) throws Exception {
		
		// Vars
		HttpURLConnection  connection;

		// Get the application data
		cApplicationData moApplicationData = cApplicationData.sharedInstance(context);
		
		// Init the web URL object
		
		final URL urlWeb = new URL(moApplicationData.WebUrl);
		// Do we need to use basic authentication on the web side
		if (!TextUtils.isEmpty(moApplicationData.WebUsername) && !TextUtils.isEmpty(moApplicationData.WebPassword)) {
			// Setup a Default Authenticator
			final String strUsername = moApplicationData.WebUsername;
			final String strWebPassword = moApplicationData.WebPassword;
			// Authenticator.setDefault is process-wide. It replaces any earlier authenticator and
			// answers challenges for every connection in the app, not just this one.
			Authenticator.setDefault(new Authenticator() {
				@Override
				public PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(
							strUsername, strWebPassword.toCharArray());
				}
			});
		}
		// Use a Proxy
		if (!TextUtils.isEmpty(moApplicationData.ProxyUrl)) {
			
			// Setup the System properties
			Properties system_properties = System.getProperties();
			// These are JVM-wide system properties. They stay set for later connections even if
			// ProxyUrl is later emptied.
			system_properties.put("proxySet", "true");
			system_properties.put("http.proxyHost", moApplicationData.ProxyUrl);
			system_properties.put("http.proxyPort", moApplicationData.ProxyPort);
			// If the proxy requires Basic Auth then we would need to preform Basic Auth with final credentials
			if (TextUtils.isEmpty(moApplicationData.WebUsername) || TextUtils.isEmpty(moApplicationData.WebPassword)) {
				// There is only one default authenticator, so proxy credentials are installed only
				// when no web credentials were set above.
				if (!TextUtils.isEmpty(moApplicationData.ProxyUsername) && !TextUtils.isEmpty(moApplicationData.ProxyPassword)) {
					// Setup a Default Authenticator
					final String strUsername_Final = moApplicationData.ProxyUsername;
					final String strPassword_Final = moApplicationData.ProxyPassword;
					Authenticator.setDefault(new Authenticator() {
						@Override
						public PasswordAuthentication getPasswordAuthentication() {
							return new PasswordAuthentication(
									strUsername_Final, strPassword_Final.toCharArray());
						}
					});
				}
			}
			
			// Init the web Proxy object
			final Proxy webproxy = new Proxy(Proxy.Type.HTTP, 
					new InetSocketAddress(moApplicationData.ProxyUrl, moApplicationData.ProxyPort));
			
			// Open the connection through the proxy
			connection = (HttpURLConnection)urlWeb.openConnection(webproxy);

			// Send the proxy credentials with the domain as a Basic Proxy-Authorization header
			if (!TextUtils.isEmpty(moApplicationData.ProxyDomain) && 
					!TextUtils.isEmpty(moApplicationData.ProxyUsername) && 
					!TextUtils.isEmpty(moApplicationData.ProxyPassword)) {
				String authString = moApplicationData.ProxyDomain
						+ "\\"
						+ moApplicationData.ProxyUsername + ":" + moApplicationData.ProxyPassword;
				// Uses the platform default charset, which is UTF-8 on Android.
				byte[] authEncBytes = authString.getBytes();
				// NO_WRAP: a header value holds no line breaks.
				String authStringEnc = Base64.encodeToString(authEncBytes, Base64.NO_WRAP);
				connection.setRequestProperty("Proxy-Authorization", "Basic " + authStringEnc);
			}
		} else {
			// Open the connection directly
			connection = (HttpURLConnection)urlWeb.openConnection();
		}
		
		// Set a ConnectTimeout
		if ((moApplicationData.WebTimeout > 0)) {
			// WebTimeout is in seconds, so 30 becomes 30000 ms. Only connecting is limited here,
			// not reading. Zero or a negative value leaves the platform default.
			connection.setConnectTimeout((int)(1000 * moApplicationData.WebTimeout));
		}

		return connection;
	}
	
	/**
	 * Parse the response XML using this object as the handler
	 */
	protected boolean mParseXML(String strResponseXML, Context context) {
		// Starts true, so only an exception from the parser makes this false. SAX error() and
		// warning() calls record mstrError but still return true.
		boolean blnSuccess = true;
		
		try	{

			// Get a SAXParser from the SAXPArserFactory
			SAXParserFactory	spf	= SAXParserFactory.newInstance();
			// Handlers match elements by localName, which needs a namespace-aware parser.
			spf.setNamespaceAware(true);
			SAXParser 			sp	= spf.newSAXParser();
			
			// Parse the response/xml
			sp.parse(new InputSource(new StringReader(strResponseXML)), this);
		} catch (Exception e) {
			blnSuccess = false;
			cApplicationData.LogExceptionInGoogleAnalytics(this.getClass().getSimpleName(),
					"mParseXML", context, e);
		}
		
		return blnSuccess;
	}

	/* ContentHandler overrides */
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		// Reset at every start tag, so the text holds only what follows the most recent start tag.
		// An element with no text leaves it null.
		super.startElement(uri, localName, qName, atts);

		// Reset the string that will store the xml data
		mstrParseStringXML = null;
	}

	/**
	 * SAX may deliver one text node in several chunks, so chunks are appended rather than
	 * replaced.
	 */
	@Override
	public void characters(char[] chars, int start, int length) throws SAXException {
		super.characters(chars, start, length);
		
		// Append the data into the existing string
		if (mstrParseStringXML != null) {
			mstrParseStringXML += new String(chars, start, length);
		} else {
			mstrParseStringXML = new String(chars, start, length);
		}
	}

	/* ErrorHandler overrides */
	@Override
	public void error(SAXParseException e) throws SAXException {
		// Does not throw, so parsing carries on past recoverable errors.
		Log.e(TAG, "ERROR: [at " + e.getLineNumber() + "] ", e);
		this.mstrError = "ParseXML error: " + "[at " + e.getLineNumber() + "] " + e.getMessage();
	}

	@Override
	public void fatalError(SAXParseException e) throws SAXException {
		Log.e(TAG, "FATAL_ERROR: [at " + e.getLineNumber() + "] ", e);
		this.mstrError = "ParseXML fatalError: " + "[at " + e.getLineNumber() + "] " + e.getMessage();
	}

	@Override
	public void warning(SAXParseException e) throws SAXException {
		// Warnings also overwrite mstrError, so the last reported problem wins, even if it is only
		// a warning.
		Log.e(TAG, "WARNING: [at " + e.getLineNumber() + "] ", e);
		this.mstrError = "ParseXML warning: " + "[at " + e.getLineNumber() + "] " + e.getMessage();
	}

}
