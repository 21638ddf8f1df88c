/*
 * Adds XML reading and writing to an employee-rights record and turns its numeric RightID into a
 * named right. Serialize writes one EmployeeRights element with two attributes; startElement reads
 * them back from that element, and endElement accepts the same values as child element text.
 * Right() resolves RightID against eRightsEnumerator once and caches the result.
 */
package uk.co.ixnenex.innovise.portertrac.database.wrapper;

import android.text.TextUtils;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

import uk.co.ixnenex.innovise.portertrac.database.cEmployeeRights;
import uk.co.ixnenex.sdk.xml.I_XMLElement;

public class cEmployeeRightsItem extends cEmployeeRights implements I_XMLElement{

	public static final String kXML_ELEMENT_NAME = "EmployeeRights";	
	public static final String kXML_GROUP_ELEMENT_NAME = "EmployeeRightss";
	public static final int kBIT_FLAG = 256;


	/**
	 * The GradeID field travels under the XML name EmployeeID.
	 */
	public static final String kXML_GradeID = "EmployeeID";
	public static final String kXML_RightID = "RightID";
	
	
	/**
	 * UNKNOWN here means not yet resolved; Right() fills it on first use.
	 */
	private eRightsEnumerator menumRight = eRightsEnumerator.UNKNOWN;
	
	/**
	 * Once a match is found it is kept even if RightID changes later. An id with no match returns
	 * UNKNOWN, which is not cached, so the lookup repeats on every call.
	 */
	public eRightsEnumerator Right(){
		if(menumRight == eRightsEnumerator.UNKNOWN)
			menumRight = eRightsEnumerator.getByEnumID(this.RightID);
		
		return menumRight;
	}
	
	
	
	@Override
	public void Serialize(XmlSerializer pobjXMLSerializer) throws IllegalArgumentException, IllegalStateException, IOException {
		pobjXMLSerializer.startTag("", kXML_ELEMENT_NAME);
		
		// Both values are written as decimal strings, including -1 defaults from the base class.
		pobjXMLSerializer.attribute("", kXML_GradeID, 	String.valueOf(this.GradeID));
		
		pobjXMLSerializer.attribute("", kXML_RightID, 	String.valueOf(this.RightID));
		
		pobjXMLSerializer.endTag("", kXML_ELEMENT_NAME);		
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		// Only the EmployeeRights element is read, case-insensitively; absent attributes leave
		// fields unchanged, and non-numeric values throw NumberFormatException.
		if(localName.equalsIgnoreCase(kXML_ELEMENT_NAME)){

			if(attributes.getValue(kXML_GradeID) != null){
				this.GradeID = Integer.parseInt(attributes.getValue(kXML_GradeID));
			}
			
			if(attributes.getValue(kXML_RightID) != null){
				this.RightID = Integer.parseInt(attributes.getValue(kXML_RightID));
			}

		}
	}

	@Override
	public void endElement(String uri, String localName, String qName, String value) throws SAXException {
		// Empty child-element text is ignored, so it cannot overwrite a value already read.
		if(!localName.equalsIgnoreCase(kXML_ELEMENT_NAME) && !TextUtils.isEmpty(value)){

			if(localName.equalsIgnoreCase(kXML_GradeID)){
				this.GradeID = Integer.parseInt(value);
			}
			if(localName.equalsIgnoreCase(kXML_RightID)){
				this.RightID = Integer.parseInt(value);
			}

		}
	};
	
	/**
	 * Pairs each right with a numeric id and a display name; ids run 1 to 28 with no gaps, and
	 * UNKNOWN uses -1.
	 */
	public enum eRightsEnumerator {


		//-----------------------------------------------------------------------------------
		// Security Rights
		//-----------------------------------------------------------------------------------
		UNKNOWN 								(-1, "Unknown"),				
		xDATABASE_ADMINISTRATION 				(1, "Database Administration"),	
		xUSER_ADMINISTRATION 					(2, "User Administration"), 		
		xSETTINGS 								(3, "Settings"), 
		xOPERATIONS								(4, "Operations"), 
		xDATABASE_REPORTS 						(5, "Database Reports"),
		xGENERAL_REPORTS 						(6, "General Reports"), 		
		xSENSITIVE_REPORTS 						(7, "Sensitive Reports"), 
		xTIME_MANAGEMENT 						(8, "Time Management"), 
		xWARD_LOGON 							(9, "Ward Logon"), 				
		xUSE_TABS								(10, "Use Tabs"), 
		xACCESS_RIGHTS							(11, "Access Rights"), 
		xSEARCH									(12,	"Search"), 
		xCANCEL									(13,	"Cancel"), 
		xADD									(14,	"Add"),					
		xEDIT									(15,	"Edit"), 
		xDELETE									(16,	"Delete"), 
		xCATEGORIES								(17,	"Categories"), 
		xZONES									(18,	"Zones"), 
		xCUSTOM_SLA								(19,	"Custom Sla"), 
		xBREAKS__LUNCH_TEA_						(20,	"Breaks  Lunch Tea "),
		xHOLD_RESUME_TASKS						(21,	"Hold Resume Tasks"), 
		xPOST_CREATED_TASKS						(22,	"Post Created Tasks"), 
		PDA_LOGIN								(23,	"Pda Login"),			
		PDA_SETTINGS							(24,	"Pda Settings"), 		
		PDA_TIME_MANAGEMENT						(25,	"Pda Time Management"), 
		PDA_HOLD								(26,	"Pda Hold"), 			
		PDA_BREAKS								(27,	"Pda Breaks"), 			
		PDA_RESUME								(28,	"Pda Resume"); 

		private final int mintEnumID;
		private final String mstrName;

		private eRightsEnumerator(int pintEnumID, String pstrName){
			mintEnumID = pintEnumID;
			mstrName = pstrName;
		}

		public int getEnumID(){
			return mintEnumID;
		}
		
		public String getEnumIdAsString(){
			return String.valueOf(mintEnumID);
		}
		
		public String getName(){
			return mstrName;
		}

		/**
		 * Scans every constant in order, e.g. 9 returns xWARD_LOGON and 99 returns UNKNOWN; -1
		 * also returns UNKNOWN since that is its id.
		 */
		public static eRightsEnumerator getByEnumID(int pintEnumID){
			for (eRightsEnumerator enumRight : eRightsEnumerator.values()) {
				if(enumRight.getEnumID()==pintEnumID)
					return enumRight;
			}
			return eRightsEnumerator.UNKNOWN;
		}
		
		/**
		 * Matches the display name exactly and case-sensitively, so Pda Hold returns PDA_HOLD
		 * while pda hold or null return UNKNOWN; the name for id 20 contains a double space and a
		 * trailing space that must match too.
		 */
		public static eRightsEnumerator getByEnumID(String pstrName){
			for (eRightsEnumerator enumRight : eRightsEnumerator.values()) {
				if(enumRight.getName().equals(pstrName))
					return enumRight;
			}
			return eRightsEnumerator.UNKNOWN;
		}
	}

}
