/*
 * Wraps an employee database row with login, rights lookup and XML conversion. Login looks the
 * user up by name through the database manager, fills the inherited fields from the first row,
 * checks the password and then loads the rights for the employee's Grade into the list that
 * HasRight scans. Serialize writes the fields as attributes of one Employees element, and
 * startElement and endElement read them back either from those attributes or from child elements
 * with the same names.
 */
package uk.co.ixnenex.innovise.portertrac.database.wrapper;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

import uk.co.ixnenex.innovise.portertrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.portertrac.database.cEmployees;
import uk.co.ixnenex.sdk.xml.I_XMLElement;

public class cEmployeesItem extends cEmployees implements I_XMLElement
{
	/**
	 * Null until a successful Login loads rights, and it stays null when the employee's Grade has
	 * no rights rows.
	 */
	public ArrayList<cEmployeeRightsItem> Rights;
	
	public static final String kXML_ELEMENT_NAME = "Employees";
	public static final String kXML_GROUP_ELEMENT_NAME = "Employeess";
	
	public static final String kXML_BuildingID = "BuildingID";
	public static final String kXML_EmployeeID = "EmployeeID";
	/**
	 * Some XML names differ from the field names: EmployeeName travels as "Name" and Active as
	 * "EmployeeActive".
	 */
	public static final String kXML_EmployeeName = "Name";
	public static final String kXML_Initials = "Initials";
	public static final String kXML_UserPassword = "UserPassword";
	public static final String kXML_Active = "EmployeeActive";
	public static final String kXML_IsPorter = "IsPorter";
	public static final String kXML_Grade = "Grade";
	
	public static final int kBIT_FLAG = 0x0000002;
		
	public enum eLoginStatusEnumerator
	{
		
		UNKNOWN(-1,"Unknown"),
		SUCCESS(0,"Success"),
		USERNAME(1,"Username not found or not valid"),
		PASSWORD(2,"Password not correct");
		
	  private final int mintEnumID;
      private final String mstrName;
      
      private eLoginStatusEnumerator(int enumID, String name)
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
      * Linear search by numeric id, so 2 gives PASSWORD, while an id with no constant, such as 7,
      * gives UNKNOWN rather than null.
      */
     public static eLoginStatusEnumerator getByEnumID(int intIdToMatch){
    	 	for (eLoginStatusEnumerator eEnum : values())
             {
                     if (eEnum.getEnumID()==intIdToMatch){
                             return eEnum;
                     }
             }
             return UNKNOWN;
     }
     
     /**
      * Matches the display text exactly and case-sensitively, so "Success" gives SUCCESS but
      * "SUCCESS" gives UNKNOWN.
      */
     public static eLoginStatusEnumerator getByEnumID(String strNameToMatch)
     {
    	 for (eLoginStatusEnumerator eEnum : values())
         {
                 if (eEnum.getName().equals(strNameToMatch))
                 {
                         return eEnum;
                 }
         }
         return UNKNOWN;
     }
     
		
	}
	
	/**
	 * Fills this object from the found row as a side effect, so on a PASSWORD result the fields
	 * already hold that employee while Rights is left as it was.
	 */
	public eLoginStatusEnumerator Login(String UserName,String Password,Context context) throws Exception
	{
		Cursor c = null;
		
		try {
		// The user name is the only selection argument, and the query behind kURI_USER_LOGIN
		// decides which column it matches; a null cursor or no row both yield USERNAME.
		c = cDatabaseManager.getInstance().query(cDatabaseManager.kURI_USER_LOGIN, null, null, new String[] {UserName}, null, context);
		
		if (c!=null && c.moveToFirst())
			{
				this.LoadFromCursor(c);
	
			// Exact, case-sensitive comparison of the password loaded from the row with the one
			// supplied.
			if (UserPassword.equals(Password) == false)
				return eLoginStatusEnumerator.PASSWORD;
			else
				c.close();
		
			}
		else
			{
			return eLoginStatusEnumerator.USERNAME;
			}
		
		//This returns ALL the users rights!
		mLoadUserRights(context);
		
		return eLoginStatusEnumerator.SUCCESS;
		}
		finally
		{
			// Runs on every return path, including the early PASSWORD and USERNAME returns, and
			// skips a cursor already closed in the success branch.
			if (c!=null && !c.isClosed())
				c.close();
		}
		
	}
	
	/**
	 * Compares enum identity against each loaded right, so the result is false before rights are
	 * loaded or when none exist.
	 */
	public boolean HasRight(cEmployeeRightsItem.eRightsEnumerator rightToCheck)
	{
		if (Rights == null)
			return false;
		
		for (cEmployeeRightsItem right:Rights)
		{
			if (rightToCheck == right.Right())
				return true;
		}
		return false;
	}
	
	/**
	 * Falls back from name to initials to the numeric id, treating null and empty text alike; an
	 * empty name with initials "AB" gives "AB", and with both empty an EmployeeID of 42 gives
	 * "42".
	 */
	public String getDisplayName()
	{
		if (TextUtils.isEmpty(EmployeeName) == false)
			return EmployeeName;
		
		if (TextUtils.isEmpty(Initials) == false)
			return Initials;
		
		return String.valueOf(EmployeeID);
	}
	
	private void mLoadUserRights(Context context) throws Exception
	{
		Cursor c = null;
		// Cleared first so the rights of an earlier login never survive when the new Grade returns
		// no rows.
		this.Rights = null;
		try
		{
			// Rights are looked up with the employee's Grade as the selection argument, not with
			// EmployeeID.
			c = cDatabaseManager.getInstance().query(cDatabaseManager.kURI_USER_RIGHTS, null, null, new String[] {String.valueOf(Grade)}, null, context);
			if (c!=null && c.moveToFirst())
			{
				while (c.isAfterLast() == false)
	    		{
	    			cEmployeeRightsItem anEmployeeRightsItem = new cEmployeeRightsItem();
	    			anEmployeeRightsItem.LoadFromCursor(c);
	    			
	    			// The list is created on the first row only, which keeps Rights null for an
	    			// empty cursor.
	    			if (Rights == null)
	    				this.Rights = new ArrayList<cEmployeeRightsItem>();
	    			
	    			Rights.add(anEmployeeRightsItem);
	    			
	    			c.moveToNext();
	    		}
			}
		}
		finally
		{
			if (c!=null && c.isClosed() == false)
				c.close();
		}
	}

	@Override
	public void Serialize(XmlSerializer xmlSerializer) throws IllegalArgumentException, IllegalStateException, IOException 
	{
		xmlSerializer.startTag("", kXML_ELEMENT_NAME);
		
		xmlSerializer.attribute("", kXML_BuildingID, String.valueOf(this.BuildingID));	
		
	
		xmlSerializer.attribute("", kXML_EmployeeID, String.valueOf(this.EmployeeID));	

		
		// Null text is written as an empty attribute, so reading the element back gives "" rather
		// than null.
		if (this.EmployeeName == null)
			xmlSerializer.attribute("", kXML_EmployeeName, "");
		else
			xmlSerializer.attribute("", kXML_EmployeeName, this.EmployeeName);	

		
		if (this.Initials == null)
			xmlSerializer.attribute("", kXML_Initials, "");
		else
			xmlSerializer.attribute("", kXML_Initials, this.Initials);	

		if (this.UserPassword == null)
			xmlSerializer.attribute("", kXML_UserPassword, "");
		else
			xmlSerializer.attribute("", kXML_UserPassword, this.UserPassword);	

		
		xmlSerializer.attribute("", kXML_Active, String.valueOf(this.Active));

		xmlSerializer.attribute("", kXML_IsPorter, String.valueOf(this.IsPorter));
		
		xmlSerializer.attribute("", kXML_Grade, String.valueOf(this.Grade));
		
		xmlSerializer.endTag("", kXML_ELEMENT_NAME);
		
	}

	public void startElement(String uri, String name, String qName,
			Attributes attributes) throws SAXException 
	{
		
		// Only the Employees element's own attributes are read; an absent attribute leaves its
		// field unchanged, and a non-numeric value in a numeric attribute makes Integer.parseInt
		// throw NumberFormatException.
		if (name.equalsIgnoreCase(kXML_ELEMENT_NAME)) 
		{			
			if (attributes.getValue(kXML_BuildingID) != null)
				this.BuildingID	= Integer.parseInt(attributes.getValue(kXML_BuildingID));
			
			if (attributes.getValue(kXML_EmployeeID) != null)
				this.EmployeeID	= Integer.parseInt(attributes.getValue(kXML_EmployeeID));
			
			if (attributes.getValue(kXML_EmployeeName)!= null)
				this.EmployeeName = attributes.getValue(kXML_EmployeeName);

			if (attributes.getValue(kXML_Initials)!= null)
				this.Initials = attributes.getValue(kXML_Initials);
			
			if (attributes.getValue(kXML_UserPassword)!= null)
				this.UserPassword = attributes.getValue(kXML_UserPassword);

			if (attributes.getValue(kXML_Active)!= null)
				this.Active = Integer.parseInt(attributes.getValue(kXML_Active));

			if (attributes.getValue(kXML_IsPorter)!= null)
				this.IsPorter = Integer.parseInt(attributes.getValue(kXML_IsPorter));
			
			if (attributes.getValue(kXML_Grade)!= null)
				this.Grade = Integer.parseInt(attributes.getValue(kXML_Grade));
		}
	}

	public void endElement(String uri, String name, String qName,
			String charBuffer) throws SAXException 
	{
		// Handles the child-element form, where each field arrives as element text; names match
		// case-insensitively, so a closing "grade" element with text "3" sets Grade to 3.
		if (name.equalsIgnoreCase(kXML_ELEMENT_NAME)) 
			return;
		
		if (TextUtils.isEmpty(charBuffer) == true)
			return;
		
		if (name.equalsIgnoreCase(kXML_BuildingID))
			this.BuildingID	= Integer.parseInt(charBuffer);
		
		if (name.equalsIgnoreCase(kXML_EmployeeID))
			this.EmployeeID	= Integer.parseInt(charBuffer);
	
		if (name.equalsIgnoreCase(kXML_EmployeeName))
			this.EmployeeName = charBuffer;

		if (name.equalsIgnoreCase(kXML_Initials))
			this.Initials = charBuffer;
		
		if (name.equalsIgnoreCase(kXML_UserPassword))
			this.UserPassword = charBuffer;

		if (name.equalsIgnoreCase(kXML_Active))
			this.Active = Integer.parseInt(charBuffer);
		
		if (name.equalsIgnoreCase(kXML_IsPorter))
			this.IsPorter = Integer.parseInt(charBuffer);	
		
		if (name.equalsIgnoreCase(kXML_Grade))
			this.Grade = Integer.parseInt(charBuffer);
	}
}
