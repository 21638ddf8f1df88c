/*
 * Asks the server for the details of one task and writes the reply into the caller's cTasksItem.
 * Send fills the web_get_task_details template with the licence id, device id and the task's
 * TaskID, then posts it with the SOAP headers. On HTTP 200 it passes the body to mParseXML. While
 * parsing, every end tag inside the task group element is forwarded to that same cTasksItem, so
 * the caller sees the results on the object it passed in. Send returns true only for a 200
 * response that mParseXML accepts.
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
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cPdaSystemInfoItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cTasksItem;
import uk.co.ixnenex.sdk.cHTTPHelper;
import uk.co.ixnenex.sdk.io.cFile;

public class cGetTaskDetails extends aWebMethod
{
  private static final String TAG = "cGetTaskDetails";

  private static final String kMETHOD_SOAPAction = "http://localhost/PortertracMobile.PDAWebServices/GetTaskDetails";

  //Response Items
  public ArrayList<cTasksItem> Messages;

  // XML Parsing Data
  private boolean mblnGetTaskDetails = false;
  /**
   * Holds the caller's own object rather than a copy, so parsed values land directly in the item
   * passed to Send.
   */
  private cTasksItem moTasksItem = null;

  public cGetTaskDetails()
    throws Exception
  {
  }

  public boolean Send(Context aoContext, cTasksItem aoTasksItem)
  {
    try
    {
      mstrError = null;
      // Both are reset on each call, so state left by an earlier Send does not carry into this
      // parse.
      mblnGetTaskDetails = false;
      moTasksItem = aoTasksItem;

      String strSend = cFile.readRawResourceFile(R.raw.web_get_task_details,
                                                 aoContext);

      strSend = strSend.replace("[--LicenceId--]",
                                cPdaSystemInfoItem.GetValueForName(cPdaSystemInfoItem.eSettingNameEnumerator.LICENCE_ID,
                                                                   aoContext));

      strSend = strSend.replace("[--DeviceId--]",
                                cApplicationData.getDeviceId(aoContext));

      // TaskID is written as a decimal string; for example, TaskID 42 turns [--TaskId--] into 42.
      strSend = strSend.replace("[--TaskId--]",
                                String.valueOf(aoTasksItem.TaskID));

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

      // All headers are set above because HttpURLConnection rejects request property changes after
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
          return true;
        }
        else
        {
          return false;
        }
      }
      else
      {
        // A code other than 200 is handed to the base class, the body is not parsed, and the task
        // item is left as it was.
        mHandleURLConnectionResponseCode(TAG,
                                         "Send",
                                         oHttp.getResponseCode());
        return false;
      }
    }
    catch (Exception e)
    {
      // Every failure lands here, including a NullPointerException from replace when a setting is
      // null. The exception text is kept in mstrError.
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

    // Clears the parsed text at each start tag, so each end tag forwards only what was set after
    // the latest opening tag.
    mstrParseStringXML = null;

    if (aiLocalName.equalsIgnoreCase(cTasksItem.kXML_GROUP_ELEMENT_NAME) == true)
    {
      mblnGetTaskDetails = true;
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

    // The flag is cleared before forwarding, so the group's closing tag itself is not passed to
    // the task item.
    if (aiLocalName.equalsIgnoreCase(cTasksItem.kXML_GROUP_ELEMENT_NAME) == true)
    {
      mblnGetTaskDetails = false;
    }

    if (mblnGetTaskDetails == true)
    {
      if (moTasksItem != null)
      {
        // Every end tag inside the group, whatever its name, goes to the task item with the
        // current text.
        moTasksItem.endElement(aiNamespaceURI,
                               aiLocalName,
                               aiQName,
                               mstrParseStringXML);
      }
    }
  }
}
