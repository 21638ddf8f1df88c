/*
 * Wraps one message queue row: its numeric MessageType maps to the message type enum, new items
 * are stamped with server time, and LoadAll reads the whole table into a list ordered by
 * MessageID. Serialize writes MessageID, MessageType and the task id as attributes of one MsgQueue
 * element, and startElement and endElement read the same three values back from attributes or
 * child elements.
 */
package uk.co.ixnenex.innovise.portertrac.database.wrapper;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

import uk.co.ixnenex.innovise.portertrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.portertrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.portertrac.database.cMessageQueue;
import uk.co.ixnenex.innovise.portertrac.webclient.cServerTime;
import uk.co.ixnenex.sdk.xml.I_XMLElement;

public class cMessageQueueItem extends cMessageQueue implements I_XMLElement
{
	public static final String kXML_ELEMENT_NAME = "MsgQueue";
	public static final String kXML_GROUP_ELEMENT_NAME = "NewDataSet";
	
	public static final String kXML_MessageID = "MessageID";
	public static final String kXML_MessageType = "MessageType";
	/**
	 * The TaskID XML name carries the inherited IntValue field.
	 */
	public static final String kXML_TaskID = "TaskID";
	
	public enum eMessageTypeEnumerator
	{
		UNKNOWN(-1,"Unknown"),
	    
		//Incoming Messages
		IN_ALLOCATE(0,"Allocate"),
		IN_RESUME(1,"Resume"), 
		IN_HOLD(2,"Hold"),
		IN_CANCEL(3,"Cancel"),
		IN_GO_LUNCH(4,"Go Lunch"),
		IN_END_LUNCH(5,"End Lunch"),
		IN_GO_TEA(6,"Go Tea"),
		IN_END_TEA(7,"End Tea"),
		IN_DO_NOT_USE(8,"Do Not Use"),
		IN_DELETE(9,"Delete"),
		
		//Outgoing Messages
		OUT_CLEAR_QUEUE(10,"Clear Queue"),
		OUT_LOGIN(11,"Login"), 
		OUT_LOGOUT(12,"Logout"),
		OUT_ON_LUNCH(13,"On Lunch"),
		OUT_OFF_LUNCH(14,"Off Lunch"),
		OUT_ON_TEA(15,"On Tea"),
		OUT_OFF_TEA(16,"Off Tea"),
		/**
		 * The ids jump from 16 to 21, so stored values 17 to 20 resolve to UNKNOWN.
		 */
		OUT_ACKNOWLEDGED(21,"Acknowledged"),
		OUT_STARTED(22,"Started"),
		OUT_ENDED(23,"Ended"),
		OUT_HELD(24,"Held"),
		OUT_RESUMED(25,"Resumed")
		;
		
		  private final int mintEnumID;
	      private final String mstrName;
	      
	      private eMessageTypeEnumerator(int enumID, String name)
	      {
	              mintEnumID = enumID;
	              mstrName = name;
	      }
		
			public int getEnumID() {
		        return mintEnumID;
	     }
		 
	     public String getEnumIdAsString() {
	             return String.valueOf(mintEnumID);
	     }
	     
	     public String getName()
	     {
	             return mstrName;
	     }
	     
	     /**
	      * Linear search by id, so 22 gives OUT_STARTED and an unlisted id gives UNKNOWN rather
	      * than null.
	      */
	     public static eMessageTypeEnumerator getByEnumID(int intIdToMatch){
	    	 	for (eMessageTypeEnumerator eEnum : values())
	             {
	                     if (eEnum.getEnumID()==intIdToMatch){
	                             return eEnum;
	                     }
	             }
	             return UNKNOWN;
	     }
	     
	     /**
	      * Exact, case-sensitive match on the display text, such as "Go Lunch".
	      */
	     public static eMessageTypeEnumerator getByEnumID(String strNameToMatch)
	     {
	    	 for (eMessageTypeEnumerator eEnum : values())
	         {
	                 if (eEnum.getName().equals(strNameToMatch))
	                 {
	                         return eEnum;
	                 }
	         }
	         return UNKNOWN;
	     }
	     
			
		}
	
	public eMessageTypeEnumerator getMessageType()
	{
		return eMessageTypeEnumerator.getByEnumID(MessageType);
	}
	
	/**
	 * Stores only the numeric id; a null argument throws NullPointerException at getEnumID.
	 */
	public void setMessageType(eMessageTypeEnumerator t)
	{
		MessageType = t.getEnumID();
	}
	
	/**
	 * With a null context MessageDateTime is not set here.
	 */
	public cMessageQueueItem(Context ctx)
	{
		if(ctx != null)
			MessageDateTime = cServerTime.Now(ctx);
	}
	
	
	/**
	 * Fills the fields from the cursor's current row, so the cursor must already sit on a row.
	 */
	public cMessageQueueItem(Cursor cursor) throws ParseException
	{
		super.LoadFromCursor(cursor);
		
	}
	
	public static ArrayList<aDatabaseTable> LoadAll(Context context) throws Exception
	{
		cDatabaseManager databaseManager = cDatabaseManager.getInstance();
		// No selection, so every row of the table is read, in ascending MessageID order, and the
		// returned list keeps that order.
		Cursor cursor = databaseManager.query(cMessageQueue.kNAME_OF_TABLE, null, null, null, cMessageQueue.kNAME_OF_COL_MessageID + " ASC", context);
		return LoadAll(cursor);
	}
	
	/**
	 * Consumes and closes the given cursor; an empty cursor gives an empty list because
	 * isAfterLast is true straight after moveToFirst.
	 */
	public static ArrayList<aDatabaseTable> LoadAll(Cursor cursor) throws ParseException
	{
		try
		{
			ArrayList<aDatabaseTable> retList = new ArrayList<aDatabaseTable>();			
		
			// Loop through and add all items
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false)
			{
				cMessageQueueItem toAdd = new cMessageQueueItem(cursor);
				toAdd.LoadFromCursor(cursor);
				
				retList.add(toAdd);
	
				cursor.moveToNext();
			}
			cursor.close();
			
			return retList;
		}
		finally
		{
			// Also closes the cursor when building an item throws, for example a ParseException
			// from a row.
			if (cursor != null)
				cursor.close();
		}
	}
		
	
	@Override
	public void Serialize(XmlSerializer xmlSerializer) throws IllegalArgumentException, IllegalStateException, IOException 
	{
		xmlSerializer.startTag("", kXML_ELEMENT_NAME);
		
		xmlSerializer.attribute("", kXML_MessageID, String.valueOf(this.MessageID));	
			
		// For example MessageID 5, type OUT_STARTED and IntValue 101 give a MsgQueue element with
		// MessageID "5", MessageType "22" and TaskID "101".
		xmlSerializer.attribute("", kXML_MessageType, String.valueOf(this.MessageType));
		
		xmlSerializer.attribute("", kXML_TaskID, String.valueOf(this.IntValue));
		
		xmlSerializer.endTag("", kXML_ELEMENT_NAME);
	}

	public void startElement(String uri, String name, String qName,	Attributes attributes) throws SAXException
	{				
		// Attribute form: an absent attribute leaves its field unchanged, and a non-numeric value
		// makes Integer.parseInt throw NumberFormatException.
		if (name.equalsIgnoreCase(kXML_ELEMENT_NAME)) 
		{			
			if (attributes.getValue(kXML_MessageID) != null)
				this.MessageID = Integer.parseInt(attributes.getValue(kXML_MessageID));
			
			if (attributes.getValue(kXML_MessageType)!= null)
				this.MessageType = Integer.parseInt(attributes.getValue(kXML_MessageType));
			
			if (attributes.getValue(kXML_TaskID) != null)
				this.IntValue = Integer.parseInt(attributes.getValue(kXML_TaskID));
		}
	}
	
	public void endElement(String uri, String name, String qName, String charBuffer) throws SAXException 
	{
		// Child-element form: the closing MsgQueue tag and empty text change nothing, and the
		// three names are matched case-insensitively.
		if (name.equalsIgnoreCase(kXML_ELEMENT_NAME)) 
			return;
		
		if (TextUtils.isEmpty(charBuffer) == true)
			return;
		
		if (name.equalsIgnoreCase(kXML_MessageID))
			this.MessageID = Integer.parseInt(charBuffer);
		
		if (name.equalsIgnoreCase(kXML_MessageType))
			this.MessageType = Integer.parseInt(charBuffer);
		
		if (name.equalsIgnoreCase(kXML_TaskID))
			this.IntValue = Integer.parseInt(charBuffer);
	}

}
