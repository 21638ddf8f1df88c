/*
 * Wraps a location database row with a display-name fallback and XML conversion. Serialize writes
 * the fields as attributes of one Locations element, and startElement and endElement read them
 * back from those attributes or from child elements with the same names.
 */
package uk.co.ixnenex.innovise.portertrac.database.wrapper;

import android.text.TextUtils;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

import uk.co.ixnenex.innovise.portertrac.database.cLocations;
import uk.co.ixnenex.sdk.xml.I_XMLElement;

public class cLocationsItem extends cLocations implements I_XMLElement
{
	
	
	public static final String kXML_ELEMENT_NAME = "Locations";
	public static final String kXML_GROUP_ELEMENT_NAME = "Locationss";
	
	public static final String kXML_LocationID = "LocationID";
	public static final String kXML_LocationName= "LocationName";
	public static final String kXML_Abbreviation= "Abbreviation";
	/**
	 * Active travels under the XML name "LocationActive", not "Active".
	 */
	public static final String kXML_Active = "LocationActive";
	
	public static final int kBIT_FLAG = 0x0000004;
	
	/**
	 * Falls back from name to abbreviation to the numeric id, treating null and empty text alike;
	 * no name with abbreviation "A1" gives "A1", and with both empty a LocationID of 12 gives
	 * "12".
	 */
	public String getDisplayName()
	{
		if (TextUtils.isEmpty(LocationName) == false)
			return LocationName;
		
		if (TextUtils.isEmpty(Abbreviation)== false)
			return Abbreviation;
		
		return String.valueOf(LocationID);
	}

	@Override
	public void Serialize(XmlSerializer xmlSerializer)throws IllegalArgumentException, IllegalStateException, IOException 
	{
		xmlSerializer.startTag("", kXML_ELEMENT_NAME);
		
		xmlSerializer.attribute("", kXML_LocationID, String.valueOf(this.LocationID));	
		
	
		// Null text becomes an empty attribute, so a round trip gives "" instead of null.
		if (this.LocationName == null)
			xmlSerializer.attribute("", kXML_LocationName, "");
		else
			xmlSerializer.attribute("", kXML_LocationName, this.LocationName);	
		
		if (this.Abbreviation == null)
			xmlSerializer.attribute("", kXML_Abbreviation, "");
		else
			xmlSerializer.attribute("", kXML_Abbreviation, this.Abbreviation);	

		xmlSerializer.attribute("", kXML_Active, String.valueOf(this.Active));

		xmlSerializer.endTag("", kXML_ELEMENT_NAME);
	}

	public void startElement(String uri, String name, String qName,
			Attributes attributes) throws SAXException 
	{
		// An absent attribute leaves its field unchanged; a non-numeric LocationID or
		// LocationActive value makes Integer.parseInt throw NumberFormatException.
		if (name.equalsIgnoreCase(kXML_ELEMENT_NAME)) 
		{
			if (attributes.getValue(kXML_LocationID)!= null)
				this.LocationID = Integer.parseInt(attributes.getValue(kXML_LocationID));
			
			if (attributes.getValue(kXML_LocationName)!= null)
				this.LocationName = attributes.getValue(kXML_LocationName);
			
			if (attributes.getValue(kXML_Abbreviation)!= null)
				this.Abbreviation = attributes.getValue(kXML_Abbreviation);
			
			if (attributes.getValue(kXML_Active)!= null)
				this.Active = Integer.parseInt(attributes.getValue(kXML_Active));
			
		}
	}

	public void endElement(String uri, String name, String qName,
			String charBuffer) throws SAXException
	{
		// Child-element form: the closing Locations tag and empty text change nothing, and other
		// names are matched case-insensitively.
		if (name.equalsIgnoreCase(kXML_ELEMENT_NAME)) 
			return;
		
		if (TextUtils.isEmpty(charBuffer) == true)
			return;
		
		if (name.equalsIgnoreCase(kXML_LocationID))
			this.LocationID	= Integer.parseInt(charBuffer);
		
		if (name.equalsIgnoreCase(kXML_LocationName))
			this.LocationName	= charBuffer;
		
		if (name.equalsIgnoreCase(kXML_Abbreviation))
			this.Abbreviation	= charBuffer;
	
		if (name.equalsIgnoreCase(kXML_Active))
			this.Active	= Integer.parseInt(charBuffer);
	}
}
