/*
 * Lets a building record be written to and read from XML using attribute names that differ from
 * its field names. Serialize emits one Buildings element with all four values as attributes, while
 * startElement reads them back from that element's attributes and endElement accepts the same
 * values as child element text.
 */
package uk.co.ixnenex.innovise.portertrac.database.wrapper;

import android.text.TextUtils;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

import uk.co.ixnenex.innovise.portertrac.database.cBuildings;
import uk.co.ixnenex.sdk.xml.I_XMLElement;

public class cBuildingsItem extends cBuildings implements I_XMLElement{

	public static final String kXML_ELEMENT_NAME = "Buildings";	
	/**
	 * The group name is the element name with an extra s appended.
	 */
	public static final String kXML_GROUP_ELEMENT_NAME = "Buildingss";
	public static final int kBIT_FLAG = 1;


	public static final String kXML_BuildingID = "BuildingID";
	public static final String kXML_BuildingName = "BuildingName";
	/**
	 * The abbreviation and active flag are named BuildingAbrev and BuildingActive in XML, not
	 * after their fields.
	 */
	public static final String kXML_Abbreviation = "BuildingAbrev";
	public static final String kXML_Active = "BuildingActive";
	
	
	@Override
	public void Serialize(XmlSerializer pobjXMLSerializer) throws IllegalArgumentException, IllegalStateException, IOException {
		// Null strings are written as empty attributes, so reading them back gives an empty string
		// rather than null.
		pobjXMLSerializer.startTag("", kXML_ELEMENT_NAME);
		
		pobjXMLSerializer.attribute("", kXML_BuildingID, 	String.valueOf(this.BuildingID));
		
		if(this.BuildingName == null)
		pobjXMLSerializer.attribute("", kXML_BuildingName, 	"");
		else
		pobjXMLSerializer.attribute("", kXML_BuildingName, 	this.BuildingName);
		
		if(this.Abbreviation == null)
		pobjXMLSerializer.attribute("", kXML_Abbreviation, 	"");
		else
		pobjXMLSerializer.attribute("", kXML_Abbreviation, 	this.Abbreviation);
		
		pobjXMLSerializer.attribute("", kXML_Active, 	String.valueOf(this.Active));
		
		pobjXMLSerializer.endTag("", kXML_ELEMENT_NAME);		
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		// Element names match case-insensitively; attributes that are absent leave their fields
		// unchanged. A non-numeric id or Active makes Integer.parseInt throw
		// NumberFormatException, not SAXException.
		if(localName.equalsIgnoreCase(kXML_ELEMENT_NAME)){

			if(attributes.getValue(kXML_BuildingID) != null){
				this.BuildingID = Integer.parseInt(attributes.getValue(kXML_BuildingID));
			}
			
			if(attributes.getValue(kXML_BuildingName) != null){
				this.BuildingName = attributes.getValue(kXML_BuildingName);
			}

			if(attributes.getValue(kXML_Abbreviation) != null){
				this.Abbreviation = attributes.getValue(kXML_Abbreviation);
			}

			if(attributes.getValue(kXML_Active) != null){
				this.Active = Integer.parseInt(attributes.getValue(kXML_Active));
			}

		}
	}

	@Override
	public void endElement(String uri, String localName, String qName, String value) throws SAXException {
		// Child elements with empty text are skipped, so they cannot clear a field set earlier
		// from an attribute.
		if(!localName.equalsIgnoreCase(kXML_ELEMENT_NAME) && !TextUtils.isEmpty(value)){

			if(localName.equalsIgnoreCase(kXML_BuildingID)){
				this.BuildingID = Integer.parseInt(value);
			}
			if(localName.equalsIgnoreCase(kXML_BuildingName)){
				this.BuildingName = value;
			}
			if(localName.equalsIgnoreCase(kXML_Abbreviation)){
				this.Abbreviation = value;
			}
			if(localName.equalsIgnoreCase(kXML_Active)){
				this.Active = Integer.parseInt(value);
			}

		}
	};	
}
