/*
 * Maps one room record, held in the fields inherited from cRooms, to and from XML. Serialize
 * writes every field as an attribute of a single "Rooms" element. startElement reads the same
 * attributes back, and endElement accepts the same values as the text of child elements named like
 * those attributes. Both read paths change only the fields whose value is present, so anything
 * missing keeps its earlier value.
 */
package uk.co.ixnenex.innovise.portertrac.database.wrapper;

import android.text.TextUtils;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

import uk.co.ixnenex.innovise.portertrac.database.cRooms;
import uk.co.ixnenex.sdk.xml.I_XMLElement;

public class cRoomsItem extends cRooms implements I_XMLElement {
	
	//BIT Constants
	public static final int kBIT_FLAG = 0x8;

	//Serialization Constants
	//////////////////////////////////////////
	public static final String kXML_ELEMENT_NAME = "Rooms";
	public static final String kXML_GROUP_ELEMENT_NAME = "Roomss";
	public static final String kXML_LocationID = "LocationID";
	public static final String kXML_RoomID = "RoomID";
	public static final String kXML_RoomName = "RoomName";
	public static final String kXML_RoomCode = "RoomCode";
	public static final String kXML_Active = "RoomActive";

	/**
	 * Retrieves the best description for this room
	 * @return	Description
	 */
	public String getDisplayName() {
		// The label falls back from name to code to numeric ID, and TextUtils.isEmpty treats null
		// and "" alike. For example, an empty name with code "B12" gives "B12", and both empty
		// with RoomID 7 gives "7".
		if (!TextUtils.isEmpty(RoomName)) {
			return RoomName;
		}
		if (!TextUtils.isEmpty(RoomCode)) {
			return RoomCode;
		}
		return String.valueOf(RoomID);
	}
	
	@Override
	public void Serialize(XmlSerializer serializer)
			throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag("", kXML_ELEMENT_NAME);

		serializer.attribute("", kXML_LocationID,String.valueOf(LocationID));
		serializer.attribute("", kXML_RoomID,String.valueOf(RoomID));
		// A null string is written as an empty attribute, so after a round trip the field holds ""
		// rather than null.
		if(RoomName == null){
			serializer.attribute("", kXML_RoomName, "");
		} else {
			serializer.attribute("", kXML_RoomName, RoomName);
		}
		if(RoomCode == null){
			serializer.attribute("", kXML_RoomCode, "");
		} else {
			serializer.attribute("", kXML_RoomCode, RoomCode);
		}
		serializer.attribute("", kXML_Active,String.valueOf(Active));
		serializer.endTag("", kXML_ELEMENT_NAME);
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Only the room element's own start tag is read, and start tags of other elements are
		// ignored. A non-numeric ID or Active value makes Integer.parseInt throw
		// NumberFormatException, not SAXException.
		if (localName.equalsIgnoreCase(kXML_ELEMENT_NAME)) {
			if (attributes.getValue(kXML_LocationID) != null) {
				LocationID = Integer.parseInt(attributes.getValue(kXML_LocationID));
			}
			if (attributes.getValue(kXML_RoomID) != null) {
				RoomID = Integer.parseInt(attributes.getValue(kXML_RoomID));
			}
			if (attributes.getValue(kXML_RoomName) != null) {
				RoomName = attributes.getValue(kXML_RoomName);
			}
			if (attributes.getValue(kXML_RoomCode) != null) {
				RoomCode = attributes.getValue(kXML_RoomCode);
			}
			if (attributes.getValue(kXML_Active) != null) {
				Active = Integer.parseInt(attributes.getValue(kXML_Active));
			}
		}
	}

	public void endElement(String uri, String localName, String qName,
			String inp) throws SAXException {
		// Child elements carry the same names as the attributes. Empty text is skipped so the
		// value already set, for example from an attribute, is kept.
		if (!localName.equalsIgnoreCase(kXML_ELEMENT_NAME)){
			if(!TextUtils.isEmpty(inp)){
				if (localName.equalsIgnoreCase(kXML_LocationID)) {
					LocationID = Integer.parseInt(inp);
				}
				if (localName.equalsIgnoreCase(kXML_RoomID)) {
					RoomID = Integer.parseInt(inp);
				}
				if (localName.equalsIgnoreCase(kXML_RoomName)) {
					RoomName = inp;
				}
				if (localName.equalsIgnoreCase(kXML_RoomCode)) {
					RoomCode = inp;
				}
				if (localName.equalsIgnoreCase(kXML_Active)) {
					Active = Integer.parseInt(inp);
				}
			}
		}
	}
}
