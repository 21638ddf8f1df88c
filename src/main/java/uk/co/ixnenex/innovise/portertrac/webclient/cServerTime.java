/*
 * Keeps an offset between the device clock and the server clock so that Now can return
 * server-adjusted time, and provides UTC date formatting and parsing helpers. Refresh posts an
 * EstablishConnection SOAP request and lets endElement capture the server time and licence ID. It
 * stores the offset (server minus device), the server's timestamp suffix and the refresh moment in
 * static fields and in shared preferences. mGetTimeOffset reuses the stored offset while it is
 * less than 24 hours old and otherwise triggers a refresh. A ReentrantLock, its Condition and
 * mblnRefreshing make sure only one refresh runs at a time while other callers wait for it.
 */
package uk.co.ixnenex.innovise.portertrac.webclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.xml.sax.SAXException;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cPdaSystemInfoItem;
import uk.co.ixnenex.sdk.cHTTPHelper;
import uk.co.ixnenex.sdk.io.cFile;

public class cServerTime extends aWebMethod {
	 private static final String TAG = cServerTime.class.getSimpleName();
	
	
	private static final String kPREFS_KEY_SERVER_TIME_DIFF = "ServerTimeDiff";
	private static final String kPREFS_KEY_SERVER_TIME_UTC_END_PART = "ServerTimeUTCEndPart";
	private static final String kPREFS_KEY_SERVER_TIME_LAST_CHECK = "ServerTimeLastCheck";
	
	/**
	 * 86,400,000 ms; mGetTimeOffset reuses the stored offset only while the age of the last
	 * refresh lies strictly between 0 and this value.
	 */
	public static final long kREFRESH_SERVER_TIME_TIMEOUT = 1000 * 60 * 60 * 24;  //24 hours
	
	private static final String XML_ELM_EstablishConnectionResult = "EstablishConnectionResult";
	private static final String XML_ELM_ServerTime = "ServerTime";
	private static final String kMETHOD_SOAPAction = "http://localhost/PortertracMobile.PDAWebServices/EstablishConnection";
	
	private static final String kISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	private static final String kLAST_UPDATED_DATE_FORMAT = "dd MMM yyyy HH:mm:ss";
	private static final String kSQLite_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String kISO_DATE_FORMAT_Z = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSZZZZZ";
	
	private static final String kPREFS_NAME = "syncagentsettings.xml";
	
	public static final String kSQLite_MIN_DATE_STRING = "1970-01-01 00:00:00";
	
	
	/**
	 * Monitor held while the offset and last-refresh time are written together in Refresh and read
	 * in mGetTimeOffset, so a reader never sees a new refresh time paired with an old offset.
	 */
	private static final Object moThreadingLock_Time = new Object();
	
	/**
	 * Serialises refreshes; threads arriving during a refresh wait on moThreadingLockCondition
	 * until mblnRefreshing drops back to false.
	 */
	private static final ReentrantLock moThreadingLock = new ReentrantLock();
	private static final Condition moThreadingLockCondition = moThreadingLock.newCondition();
	
	/**
	 * Set to true while a refresh holds moThreadingLock; mCallRefresh reads it to choose between
	 * running a refresh and waiting for the current one.
	 */
	private static boolean mblnRefreshing = false;
	
	private static long mlngServerTimeDiff = 0;
	
	
	/**
	 * Suffix that dateToString_ISO_Z appends after the seconds; it is replaced by whatever follows
	 * the first '.' in the server's reply.
	 */
	public static final String kDEFAULT_SERVER_TIME_UTC_END_PART = ".9742852+00:00";
	private static String mstrUTCEndPart = kDEFAULT_SERVER_TIME_UTC_END_PART;
	private static Date mdtmLastRefreshedServerTime = null;
	
	/**
	 * Raw ServerTime element text, filled in by endElement while mParseXML runs.
	 */
	private String mstrServerTime;
	
	private static Date mdtmMinimumDate = null;
	
	/**
	 * Becomes true after the first mLoadPreferences call that has a non-null context; later calls
	 * keep the in-memory values and do not reread preferences.
	 */
	private static boolean mblnLoaded = false;
	
	/**
	 * Taken from EstablishConnectionResult. Refresh treats a value above 0 as success and a value
	 * below 0 as unlicensed.
	 */
	public int LicenceID = 0;
	
	
	
	
	public cServerTime() throws Exception{
     }

	
	
	/**
	 * Returns true only when the reply is HTTP 200, parsing succeeds and LicenceID is above 0. The
	 * offset and the licence ID are still saved when the licence check then fails.
	 */
	public boolean Refresh(Context oUseContext){
		try {
			mstrError = null;
			String strXMLRequest = cFile.readRawResourceFile(R.raw.web_establish_connection,oUseContext);
			strXMLRequest = strXMLRequest.replace("[--DeviceId--]", cApplicationData.getDeviceId(oUseContext));
			
			HttpURLConnection oConn = mOpenConnection(oUseContext);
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
			oConn.setRequestProperty(kHTTP_KEY_Connection, kHTTP_HEADER_Connection);
			
			oConn.connect();
			OutputStreamWriter oWriter = new OutputStreamWriter(oConn.getOutputStream());
			oWriter.write(strXMLRequest);
			oWriter.flush();
			
			// The body is read before the status code is checked.
			StringBuilder strBuilder = cHTTPHelper.ReadHttpResponseStream(oConn);

			if(oConn.getResponseCode() == HttpURLConnection.HTTP_OK){
				if(mParseXML(strBuilder.toString(), oUseContext)){
					Date dtmServerTime = null;
					String strUTCEndPart = kDEFAULT_SERVER_TIME_UTC_END_PART;
					
					// Splits the reply at the first '.', e.g. "2011-03-17T17:44:55.9742852+00:00"
					// gives the suffix ".9742852+00:00" and "2011-03-17T17:44:55", which is parsed
					// as UTC.
					if(mstrServerTime.indexOf(".") > -1){
						strUTCEndPart = mstrServerTime.substring(mstrServerTime.indexOf("."));
						String strServerTime = mstrServerTime.substring(0, mstrServerTime.indexOf("."));
					
						SimpleDateFormat oFormat = new SimpleDateFormat(kISO_DATE_FORMAT, Locale.UK);
						oFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
						dtmServerTime = oFormat.parse(strServerTime);
					}else{
						SimpleDateFormat oFormat = new SimpleDateFormat(kISO_DATE_FORMAT, Locale.UK);
						oFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
						dtmServerTime = oFormat.parse(mstrServerTime);
					}
				
					Date dtmPDA_LocalTime = new Date();
					
					// Positive when the server is ahead: a server time of 12:00:05 against a
					// device time of 12:00:00 gives 5000.
					Long lngTimeDiff = dtmServerTime.getTime() - dtmPDA_LocalTime.getTime();
					
					synchronized (moThreadingLock_Time) {
						setServerTimeDiff(lngTimeDiff, strUTCEndPart,oUseContext);
						
						// Records the device clock, not server time, because mGetTimeOffset
						// measures the offset's age against the device clock.
						setLastRefreshedServerTime(new Date(), oUseContext);
					}
					
					
					
					cPdaSystemInfoItem.SetValueForName(cPdaSystemInfoItem.eSettingNameEnumerator.LICENCE_ID, String.valueOf(LicenceID), oUseContext);
					
					
					// Only fills mstrError when nothing has set it yet; a licence ID of 0 returns
					// false without a message.
					if(TextUtils.isEmpty(mstrError) && LicenceID < 0){
						mstrError = "Device {" + cApplicationData.getDeviceId(oUseContext) + "} is not licenced on " + cHTTPHelper.getHostFast(oConn.toString());
					}
					if(LicenceID > 0){
						return true;
					}					
				}
			}else{
				mHandleURLConnectionResponseCode("cServerTime", "Refresh", oConn.getResponseCode());
				return false;
			}
			
		} catch (Exception e) {
			// Any failure, including a parse error or a missing ServerTime, ends here and returns
			// false.
			mHandleException("cServerTime", "Refresh", e);
			mstrError = "Server Time Error: " + e.getMessage();
		}
		
		return false;
	}
	
	
	
	
	public static String dateToString_ISO(Date oDate){
		SimpleDateFormat oFormat = new SimpleDateFormat(kISO_DATE_FORMAT, Locale.UK);
		oFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String str = oFormat.format(oDate);
		return str;
	}
	
	/**
	 * Removes a trailing ±hh:mm offset and any fraction, parses the rest as UTC, then shifts by
	 * the negated offset. For example, "2011-03-17T17:44:55-05:00" becomes 22:44:55 UTC.
	 */
	public static Date stringToDate_ISO(String strDate) throws ParseException{
		//2011-03-17T17:44:55
		//let's check the timezone
		
		try{
			String strValue = strDate;
			int intHours = 0;
			int intMin = 0;
			// The sign must appear within the last seven characters, so the dashes inside the date
			// part are not mistaken for an offset.
			if((strValue.indexOf("+") >= strValue.length() - 7 || strValue.lastIndexOf("-") >= strValue.length() - 7)){
				String strOffset;
				if(strValue.indexOf("+") > -1){
					strOffset = strValue.substring(strValue.indexOf("+") + 1);
					strValue = strValue.substring(0, strValue.indexOf("+"));
					intHours = -1;
					intMin = -1;
				}else{
					strOffset = strValue.substring(strValue.lastIndexOf("-") + 1);
					strValue = strValue.substring(0, strValue.lastIndexOf("-"));
					intHours = 1;
					intMin = 1;
				}
				// Reads the first two and last two characters, so both "01:00" and "0100" work; an
				// offset shorter than four characters causes no shift.
				if(strOffset.length() >= 4){
					intHours = intHours * Integer.parseInt(strOffset.substring(0, 2));
					intMin = intMin * Integer.parseInt(strOffset.substring(strOffset.length() - 2));
				}else{
					intHours = 0;
					intMin = 0;
				}
			
			}
			
			
			if(strValue.indexOf(".") > -1){
				strValue = strValue.substring(0, strValue.indexOf("."));
			}
			
			SimpleDateFormat oFormat = new SimpleDateFormat(kISO_DATE_FORMAT, Locale.UK);
			oFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			Date dt = oFormat.parse(strValue);
			
			if(intHours != 0 || intMin != 0){
				Calendar oCalendar = Calendar.getInstance();
				oCalendar.setTime(dt);
				if(intHours != 0){
					oCalendar.add(Calendar.HOUR, intHours);
				}
				
				if(intMin != 0){
					oCalendar.add(Calendar.MINUTE, intMin);
				}
				
				dt = oCalendar.getTime();
			}
			
			
			return dt;
		}catch(ParseException e){
			SimpleDateFormat oFormat = new SimpleDateFormat(kISO_DATE_FORMAT_Z, Locale.UK);
			oFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			Date dt = oFormat.parse(strDate);
			
			return dt;
		}
		
		
		
		
		
	}
	
	/**
	 * Uses the stored server suffix, loading preferences first, so the output matches the server's
	 * timestamp shape.
	 */
	public static String dateToString_ISO_Z(Context oUseContext, Date oDate){
		SimpleDateFormat oFormat = new SimpleDateFormat(kISO_DATE_FORMAT, Locale.UK);
		oFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String str = oFormat.format(oDate);
		str = str + getServerTimeUTCEndPart(oUseContext);
		return str;
	}
	
	public static String dateToString_SQL(Date oDate){
		SimpleDateFormat oFormat = new SimpleDateFormat(kSQLite_DATE_FORMAT, Locale.UK);
		oFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String str = oFormat.format(oDate);
		return str;
	}
	
	public static Date stringToDate_SQL(String strDate) throws ParseException{
		SimpleDateFormat oFormat = new SimpleDateFormat(kSQLite_DATE_FORMAT, Locale.UK);
		oFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		Date dt = oFormat.parse(strDate);
		
		return dt;
	}
	
	public static String dateToString_LastUpdated(Date oDate){
		SimpleDateFormat oFormat = new SimpleDateFormat(kLAST_UPDATED_DATE_FORMAT, Locale.UK);
		oFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String str = oFormat.format(oDate);
		return str;
	}
	
	
	/**
	 * Writes preferences only when the offset or suffix changes, or the current suffix is empty;
	 * commit writes synchronously.
	 */
	public static void setServerTimeDiff(long lngServerTimeDiff, String strUTCEndPart, Context oUseContext){
		if(mlngServerTimeDiff != lngServerTimeDiff || TextUtils.isEmpty(mstrUTCEndPart) || !mstrUTCEndPart.equalsIgnoreCase(strUTCEndPart)){
			mlngServerTimeDiff = lngServerTimeDiff;
			mstrUTCEndPart = strUTCEndPart;
			
			SharedPreferences oPrefs = oUseContext.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = oPrefs.edit();
			ed.putLong(kPREFS_KEY_SERVER_TIME_DIFF, mlngServerTimeDiff);
			ed.putString(kPREFS_KEY_SERVER_TIME_UTC_END_PART, mstrUTCEndPart);
			ed.commit();
		}
		
	}
	
	/**
	 * Like the other getters, this loads persisted values on first use so a restart keeps the last
	 * offset.
	 */
	public static long getServerTimeDiff(Context oUseContext){
		mLoadPreferences(oUseContext);
		
		return mlngServerTimeDiff;
	}
	
	public static String getServerTimeUTCEndPart(Context oUseContext){
		mLoadPreferences(oUseContext);
		return mstrUTCEndPart;
	}
	
	public static void setLastRefreshedServerTime(Date dtmServerTime, Context oUseContext){
		if(mdtmLastRefreshedServerTime == null || !mdtmLastRefreshedServerTime.equals(dtmServerTime)){
			mdtmLastRefreshedServerTime = dtmServerTime;
			
			SharedPreferences oPrefs = oUseContext.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = oPrefs.edit();
			ed.putLong(kPREFS_KEY_SERVER_TIME_LAST_CHECK, mdtmLastRefreshedServerTime.getTime());
			ed.commit();
		}
		
	}
	
	public static Date getLastRefreshedServerTime(Context oUseContext){
		mLoadPreferences(oUseContext);
		return mdtmLastRefreshedServerTime;
	}
	
	/**
	 * Cached Unix epoch date in UTC (getTime() is 0), used as the default last-check time.
	 */
	public static Date MinimumDate() throws ParseException{
		if(mdtmMinimumDate == null){
			mdtmMinimumDate = stringToDate_SQL(kSQLite_MIN_DATE_STRING);
		}
		
		return mdtmMinimumDate;
	}
	
	
	
	/**
	 * Device time plus the offset; off the main thread this can block while a refresh runs.
	 */
	public static Date Now(Context oUseContext){
		Date dt = new Date();
		
		long lngTimeOffset = mGetTimeOffset(oUseContext);
		
		dt.setTime(dt.getTime() + lngTimeOffset);
		
		return dt;
	}
	
	/**
	 * Forces a refresh under the lock and always clears the flag and wakes waiters, even if
	 * Refresh throws.
	 */
	public static boolean RefreshNow(Context oUseContext) throws Exception{
		moThreadingLock.lock();
		try{
			mblnRefreshing = true;
			return (new cServerTime()).Refresh(oUseContext);
		}finally{
			mblnRefreshing = false;
			// Wakes the mCallRefresh callers waiting for this refresh, as mCallRefresh does.
			moThreadingLockCondition.signalAll();
			moThreadingLock.unlock();
		}
		
	}
	
	private static long mGetTimeOffset(final Context oUseContext){
		try{
			synchronized (moThreadingLock_Time) {
				if(mdtmLastRefreshedServerTime != null){
					Date dtmNow = new Date();
					long lngDiff = dtmNow.getTime() - mdtmLastRefreshedServerTime.getTime();
					// A refresh time in the future, e.g. after the device clock moved back, gives
					// a negative age and forces a refresh.
					if(lngDiff > 0 && lngDiff < kREFRESH_SERVER_TIME_TIMEOUT){				
						return getServerTimeDiff(oUseContext);
					}
				}	
			}
			
			// Off the main looper, the call blocks until the refresh ends. On the main thread, the
			// refresh runs on a new thread and the old offset is returned straight away.
			if(Looper.myLooper() != Looper.getMainLooper()){
				mCallRefresh(oUseContext);
			}else{
				new Thread(){
					@Override
					public void run(){
						try{
							mCallRefresh(oUseContext);
						}catch(Exception e){
							cApplicationData.LogExceptionInGoogleAnalytics("cServerTime", "mCallRefresh from runnable", oUseContext, e);
						}
					}
				}.start();
				
			}
			
			synchronized (moThreadingLock_Time) {
				return getServerTimeDiff(oUseContext);
			}
			
		}catch (Exception e) {
			cApplicationData.LogExceptionInGoogleAnalytics("cServerTime", "mGetTimeOffset", oUseContext, e);
			synchronized (moThreadingLock_Time) {
				return getServerTimeDiff(oUseContext);
			}
		}
	}
		
	/**
	 * Runs a refresh if none is flagged, otherwise waits on the condition until the running one
	 * finishes; it does not return a result.
	 */
	private static void mCallRefresh(Context oUseContext) throws Exception{
		if(!mblnRefreshing){
			moThreadingLock.lock();
			try{
				mblnRefreshing = true;
				(new cServerTime()).Refresh(oUseContext);
			}finally{
				mblnRefreshing = false;
				moThreadingLockCondition.signalAll();
				moThreadingLock.unlock();
			}
		}else{
			moThreadingLock.lock();
			try{
				while(mblnRefreshing){
					moThreadingLockCondition.await();
				}
			}finally{
				moThreadingLock.unlock();
			}
		}
	}

	/**
	 * With no saved last-check time, the epoch default makes the offset look stale, so the first
	 * mGetTimeOffset call triggers a refresh.
	 */
	private static void mLoadPreferences(Context oUseContext){
		if(!mblnLoaded && oUseContext != null){
			SharedPreferences oPrefs = oUseContext.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE);
			
			mlngServerTimeDiff = oPrefs.getLong(kPREFS_KEY_SERVER_TIME_DIFF, 0);
			mstrUTCEndPart = oPrefs.getString(kPREFS_KEY_SERVER_TIME_UTC_END_PART, kDEFAULT_SERVER_TIME_UTC_END_PART);
			
			long lngLastCheckTime;
			try {
				lngLastCheckTime = MinimumDate().getTime();
			} catch (ParseException e) {
				// Falls back to the current time if parsing the epoch string fails.
				lngLastCheckTime = (new Date()).getTime();
			}
			
			mdtmLastRefreshedServerTime = new Date(oPrefs.getLong(kPREFS_KEY_SERVER_TIME_LAST_CHECK, lngLastCheckTime));
			mblnLoaded = true;
		}
	}
	
	
	

	 /**
	  * Moves the element text from mstrParseStringXML into the matching field and clears it, so
	  * the text does not carry over to the next element.
	  */
	 @Override
	 public void endElement(String namespaceURI, String localName, String qName) throws SAXException 
	  {
		 super.endElement(namespaceURI, localName, qName);
		 if(localName.equalsIgnoreCase(XML_ELM_EstablishConnectionResult)){
			 LicenceID = Integer.parseInt(mstrParseStringXML);
			 mstrParseStringXML = null;	 
		 }else if(localName.equalsIgnoreCase(XML_ELM_ServerTime)){
			 mstrServerTime = mstrParseStringXML;
			 mstrParseStringXML = null;	 
		 }
	 }



	
}
