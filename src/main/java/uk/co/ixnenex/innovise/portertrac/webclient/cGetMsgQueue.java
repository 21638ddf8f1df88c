/*
 * Fetches queued messages from the server over SOAP and turns the reply into cMessageQueueItem
 * objects. Send fills the web_get_msg_queue template with the licence id, device id and last
 * message number, then posts it with the SOAP headers. On HTTP 200 it hands the body to mParseXML,
 * and the SAX callbacks below build items as elements open and close. Finished items are collected
 * in Messages. Send returns true only when the response is 200 and mParseXML succeeds.
 */
package uk.co.ixnenex.innovise.portertrac.webclient;

import android.content.Context;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cMessageQueueItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cPdaSystemInfoItem;
import uk.co.ixnenex.sdk.cHTTPHelper;
import uk.co.ixnenex.sdk.io.cFile;

public class cGetMsgQueue extends aWebMethod
{
  private static final String TAG = "cGetMsgQueue";

  private static final String kMETHOD_SOAPAction = "http://localhost/PortertracMobile.PDAWebServices/GetMsgQueue";

  //Response Items
  public ArrayList<cMessageQueueItem> Messages;

  // XML Parsing Data
  private boolean mblnNewDataSet = false;
  /**
   * Item currently being filled; null outside an item element.
   */
  private cMessageQueueItem moMessageQueueItem;

  public cGetMsgQueue()
    throws Exception
  {
  }

  public boolean Send(Context aoContext)
  {
    try
    {
      mstrError = null;

      String strSend = cFile.readRawResourceFile(R.raw.web_get_msg_queue,
                                                 aoContext);

      // String.replace swaps every occurrence of the placeholder. A null setting value would throw
      // NullPointerException here, and the catch below turns that into a false return.
      strSend = strSend.replace("[--LicenceId--]",
                                cPdaSystemInfoItem.GetValueForName(cPdaSystemInfoItem.eSettingNameEnumerator.LICENCE_ID,
                                                                   aoContext));

      strSend = strSend.replace("[--DeviceId--]",
                                cApplicationData.getDeviceId(aoContext));

      strSend = strSend.replace("[--LastMsgNumber--]",
                                cPdaSystemInfoItem.GetValueForName(cPdaSystemInfoItem.eSettingNameEnumerator.LAST_MSG_NUMBER,
                                                                   aoContext));

      HttpURLConnection oHttp = mOpenConnection(aoContext);

      oHttp.setRequestMethod("POST");
      oHttp.setDoOutput(true);
      oHttp.setDoInput(true);
      oHttp.setUseCaches(false);
      oHttp.setRequestProperty(kHTTP_KEY_Content_Type, kHTTP_HEADER_Content_Type);
      oHttp.setRequestProperty(kHTTP_KEY_SOAPAction, kMETHOD_SOAPAction);
      oHttp.setRequestProperty(kHTTP_KEY_Host, cHTTPHelper.getHostFast(oHttp.toString()));
      oHttp.setRequestProperty(kHTTP_KEY_Expect, kHTTP_HEADER_Expect);
      oHttp.setRequestProperty(kHTTP_KEY_Accept_Encoding, kHTTP_HEADER_Accept_Encoding);
      oHttp.setRequestProperty(kHTTP_KEY_Connection, kHTTP_HEADER_Connection);

      // Every header must be set before connect(), because HttpURLConnection refuses request
      // property changes once it is connected.
      oHttp.connect();

      OutputStreamWriter oOutputStream = new OutputStreamWriter(oHttp.getOutputStream());

      oOutputStream.write(strSend);
      oOutputStream.flush();

      StringBuilder oResult = cHTTPHelper.ReadHttpResponseStream(oHttp);


      if (oHttp.getResponseCode() == HttpURLConnection.HTTP_OK)
      {
        if (mParseXML(oResult.toString(), aoContext))
        {
          return true;
        }
        else
        {
          return false;
        }
      }
      else
      {
        // Any code other than 200 goes to the base class, and the body is not parsed.
        mHandleURLConnectionResponseCode(TAG,
                                         "Send",
                                         oHttp.getResponseCode());
        return false;
      }
    }
    catch (Exception e)
    {
      // Any failure, from loading the template through parsing, ends here. The base class handles
      // the exception and mstrError keeps its message for the caller.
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
  public void startElement (String aiNamespaceURI, String aiLocalName,
                            String aiQName, Attributes aiAttributes)
      throws SAXException
  {
    super.startElement(aiNamespaceURI,
                       aiLocalName,
                       aiQName,
                       aiAttributes);

    // Clears the parsed text at every start tag, so endElement passes on only what was set after
    // the most recent opening tag.
    mstrParseStringXML = null;

    if (aiLocalName.equalsIgnoreCase(cMessageQueueItem.kXML_GROUP_ELEMENT_NAME) == true)
    {
      mblnNewDataSet = true;
    }

    if (mblnNewDataSet == true)
    {
      if (aiLocalName.equalsIgnoreCase(cMessageQueueItem.kXML_ELEMENT_NAME) == true)
      {
        moMessageQueueItem = new cMessageQueueItem((Context) null);
      }
    }
  }

  @Override
  public void endElement (String aiNamespaceURI, String aiLocalName,
                          String aiQName)
      throws SAXException
  {
    super.endElement(aiNamespaceURI,
                     aiLocalName,
                     aiQName);

    // The group check runs before forwarding, so the group's own closing tag is never passed to an
    // item.
    if (aiLocalName.equalsIgnoreCase(cMessageQueueItem.kXML_GROUP_ELEMENT_NAME) == true)
    {
      mblnNewDataSet = false;
    }

    if (mblnNewDataSet == true)
    {
      if (moMessageQueueItem != null)
      {
        // Every end tag inside an item, including the item's own, is forwarded to it with the
        // current text.
        moMessageQueueItem.endElement(aiNamespaceURI,
                                      aiLocalName,
                                      aiQName,
                                      mstrParseStringXML);
      }
      // When the item element closes, the finished item is appended to Messages and the slot is
      // cleared. For example, a group holding two item elements adds two entries, in document
      // order.
      if (aiLocalName.equalsIgnoreCase(cMessageQueueItem.kXML_ELEMENT_NAME) == true)
      {
        if (moMessageQueueItem != null)
        {
          if (Messages == null)
          {
            Messages = new ArrayList<cMessageQueueItem>();
          }

          Messages.add(moMessageQueueItem);
        }
        moMessageQueueItem = null;
      }
    }
  }
}
