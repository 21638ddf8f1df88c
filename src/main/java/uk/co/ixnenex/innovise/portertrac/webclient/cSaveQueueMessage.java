/*
 * Uploads one queued message to the server and reports whether the server accepted it. Send picks
 * one of two request shapes from the message type. OUT_ENDED uses the extended template and SOAP
 * action and also carries the task's verification id, read from the local task record; every other
 * type uses the plain template and action. The filled request is posted, a 200 reply is parsed by
 * mParseXML, and endElement stores the boolean found in whichever result element appears. Send
 * then returns the flag matching the request shape, so a 200 reply still gives false if its result
 * element is missing or does not say true.
 */
package uk.co.ixnenex.innovise.portertrac.webclient;

import android.content.Context;
import android.text.TextUtils;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

import org.xml.sax.SAXException;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cMessageQueueItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cPdaSystemInfoItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cTasksItem;
import uk.co.ixnenex.sdk.cHTTPHelper;
import uk.co.ixnenex.sdk.io.cFile;

public class cSaveQueueMessage extends aWebMethod
{
  private static final String TAG = "cSaveQueueMessage";

  private static final String kMETHOD_SOAPAction = "http://localhost/PortertracMobile.PDAWebServices/SaveQueueMessage";
  private static final String kMETHOD_SOAPAction_Ext = "http://localhost/PortertracMobile.PDAWebServices/SaveQueueMessageExt";

  //Response XML Items Ext
  private static final String XML_ELM_SaveQueueMessageResult = "SaveQueueMessageResult";
  /**
   * Names of the elements whose text holds the server's boolean answer for the plain and extended
   * calls.
   */
  private static final String XML_ELM_SaveQueueMessageExtResult = "SaveQueueMessageExtResult";

  //Response Items
  private boolean mblnSaveQueueMessageResult = false;
  /**
   * Set only by endElement and reset at the start of each Send, so a reply without the expected
   * result element reads as false.
   */
  private boolean mblnSaveQueueMessageExtResult = false;

  public cSaveQueueMessage()
    throws Exception
  {
  }

  public boolean Send(Context aoContext, cMessageQueueItem aoMessageQueueItem)
  {
    try
    {
      mstrError = null;
      // The inherited HasFileNotFoundException is cleared for each call, along with both result
      // flags.
      HasFileNotFoundException = false;
      mblnSaveQueueMessageResult = false;
      mblnSaveQueueMessageExtResult = false;

      String strSend = null;

      // OUT_ENDED is the only type sent through the extended call. The same test is repeated below
      // for the VerificationID, the SOAP action, the Connection header and the result flag, and
      // all of these must stay in step.
      if (aoMessageQueueItem.getMessageType() == cMessageQueueItem.eMessageTypeEnumerator.OUT_ENDED)
      {
        strSend = cFile.readRawResourceFile(R.raw.web_save_queue_message_ext,
                                            aoContext);
      }
      else
      {
        strSend = cFile.readRawResourceFile(R.raw.web_save_queue_message,
                                            aoContext);
      }

      strSend = strSend.replace("[--LicenceId--]",
                                cPdaSystemInfoItem.GetValueForName(cPdaSystemInfoItem.eSettingNameEnumerator.LICENCE_ID,
                                                                   aoContext));

      strSend = strSend.replace("[--DeviceId--]",
                                cApplicationData.getDeviceId(aoContext));

      strSend = strSend.replace("[--MessageType--]",
                                aoMessageQueueItem.getMessageType().getEnumIdAsString());

      strSend = strSend.replace("[--MessageDateTime--]",
                                cServerTime.dateToString_ISO_Z(aoContext,
                                                               aoMessageQueueItem.MessageDateTime));

      // IntValue is sent as the task id; for example, IntValue 42 fills [--TaskID--] with 42.
      strSend = strSend.replace("[--TaskID--]",
                                String.valueOf(aoMessageQueueItem.IntValue));

      if (aoMessageQueueItem.getMessageType() == cMessageQueueItem.eMessageTypeEnumerator.OUT_ENDED)
      {
        // A fresh task item is given the message's task id and loaded, so that its VerificationID
        // can be read.
        cTasksItem oTasksItem = new cTasksItem();
        oTasksItem.TaskID = aoMessageQueueItem.IntValue;
        oTasksItem.Load(aoContext);
        // A null or empty VerificationID becomes an empty string. replace would throw on null, and
        // an untouched placeholder would be sent literally.
        if (TextUtils.isEmpty(oTasksItem.VerificationID))
        {
          strSend = strSend.replace("[--VerificationID--]",
                                    "");
        }
        else
        {
          strSend = strSend.replace("[--VerificationID--]",
                                    oTasksItem.VerificationID);
        }
      }

      HttpURLConnection oHttp = mOpenConnection(aoContext);

      oHttp.setRequestMethod("POST");
      oHttp.setDoOutput(true);
      oHttp.setDoInput(true);
      oHttp.setUseCaches(false);
      oHttp.setRequestProperty(kHTTP_KEY_Content_Type, kHTTP_HEADER_Content_Type);
      if (aoMessageQueueItem.getMessageType() == cMessageQueueItem.eMessageTypeEnumerator.OUT_ENDED)
      {
        oHttp.setRequestProperty(kHTTP_KEY_SOAPAction, kMETHOD_SOAPAction_Ext);
      }
      else
      {
        oHttp.setRequestProperty(kHTTP_KEY_SOAPAction, kMETHOD_SOAPAction);
      }
      oHttp.setRequestProperty(kHTTP_KEY_Host, cHTTPHelper.getHostFast(oHttp.toString()));
      oHttp.setRequestProperty(kHTTP_KEY_Expect, kHTTP_HEADER_Expect);
      oHttp.setRequestProperty(kHTTP_KEY_Accept_Encoding, kHTTP_HEADER_Accept_Encoding);

      // Only messages that are not OUT_ENDED get the Connection header.
      if (aoMessageQueueItem.getMessageType() != cMessageQueueItem.eMessageTypeEnumerator.OUT_ENDED)
      {
        oHttp.setRequestProperty(kHTTP_KEY_Connection, kHTTP_HEADER_Connection);
      }

      // Headers must all be in place here, since HttpURLConnection rejects property changes after
      // connect().
      oHttp.connect();

      OutputStreamWriter oOutputStream = new OutputStreamWriter(oHttp.getOutputStream());

      oOutputStream.write(strSend);
      oOutputStream.flush();

      StringBuilder oResult = cHTTPHelper.ReadHttpResponseStream(oHttp);

      if (oHttp.getResponseCode() == HttpURLConnection.HTTP_OK)
      {
        if (mParseXML(oResult.toString(), aoContext))
        {
          // The flag is chosen by the same type test as the request. For example, a plain message
          // whose reply has SaveQueueMessageResult set to true returns true, and the Ext flag is
          // ignored.
          if (aoMessageQueueItem.getMessageType() == cMessageQueueItem.eMessageTypeEnumerator.OUT_ENDED)
          {
            return mblnSaveQueueMessageExtResult;
          }
          return mblnSaveQueueMessageResult;
        }
        else
        {
          return false;
        }
      }
      else
      {
        // Any status other than 200 is reported through the base class and counts as not saved.
        mHandleURLConnectionResponseCode(TAG,
                                         "Send",
                                         oHttp.getResponseCode());
        return false;
      }
    }
    catch (Exception e)
    {
      // Any exception, including a NullPointerException from a null substitution value or a failed
      // task load, gives a false return with its message in mstrError.
      mHandleException(TAG,
                       "Send",
                       e);
      mstrError = "Server Time Error: " + e.getMessage();
      return false;
    }
  }

  // ======================================================================
  // XML Data methods
  // ======================================================================

  @Override
  public void endElement (String aiNamespaceURI, String aiLocalName,
                          String aiQName)
      throws SAXException
  {
    super.endElement(aiNamespaceURI,
                     aiLocalName,
                     aiQName);

    // Boolean.parseBoolean returns true only for "true" in any letter case, so "1", empty or null
    // text all give false. The text is cleared after it is read.
    if (aiLocalName.equalsIgnoreCase(XML_ELM_SaveQueueMessageResult) == true)
    {
      mblnSaveQueueMessageResult = Boolean.parseBoolean(mstrParseStringXML);
      mstrParseStringXML = null;
    }
    else if (aiLocalName.equalsIgnoreCase(XML_ELM_SaveQueueMessageExtResult) == true)
    {
      mblnSaveQueueMessageExtResult = Boolean.parseBoolean(mstrParseStringXML);
      mstrParseStringXML = null;
    }
  }
}
