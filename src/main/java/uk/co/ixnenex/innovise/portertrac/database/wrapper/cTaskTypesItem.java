/*
 * Maps one task type record, held in the fields inherited from cTaskTypes, to and from XML.
 * Serialize writes each field as an attribute of one "TaskTypes" element. startElement reads those
 * attributes back, and endElement takes the same values from the text of child elements with
 * matching names. Either read path only overwrites fields whose value is present. getDisplayName
 * chooses the most readable label available.
 */
package uk.co.ixnenex.innovise.portertrac.database.wrapper;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;
import java.text.ParseException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

import uk.co.ixnenex.innovise.portertrac.database.cTaskTypes;
import uk.co.ixnenex.sdk.xml.I_XMLElement;

public class cTaskTypesItem extends cTaskTypes implements I_XMLElement {

	//BIT Constants
	public static final int kBIT_FLAG = 0x10;
	
	//Serialization Constants
	//////////////////////////////////////////
	public static final String kXML_ELEMENT_NAME = "TaskTypes";
	public static final String kXML_GROUP_ELEMENT_NAME = "TaskTypess";
	public static final String kXML_BuildingID = "BuildingID";
	public static final String kXML_TaskTypeID = "TaskTypeID";
	public static final String kXML_TaskTypeName = "TaskTypeName";
	public static final String kXML_Abbreviation = "Abbreviation";
	public static final String kXML_Active = "TaskTypeActive";

	public cTaskTypesItem() {
		super();
	}

	/**
	 * Delegates to the superclass cursor constructor, which declares ParseException.
	 */
	public cTaskTypesItem(Cursor cur) throws ParseException{
		super(cur);
	}
	
	public String getDisplayName(){
		// The label falls back from name to abbreviation to numeric ID. For example, a null name
		// with abbreviation "XR" returns "XR", and a name and abbreviation that are both empty
		// with TaskTypeID 3 returns "3".
		if (!TextUtils.isEmpty(TaskTypeName)) {
			return TaskTypeName;
		}
		if (!TextUtils.isEmpty(Abbreviation)) {
			return Abbreviation;
		}
		return String.valueOf(TaskTypeID);
	}
	
	@Override
	public void Serialize(XmlSerializer serializer)
			throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag("", kXML_ELEMENT_NAME);

		serializer.attribute("", kXML_BuildingID,String.valueOf(BuildingID));
		serializer.attribute("", kXML_TaskTypeID,String.valueOf(TaskTypeID));
		// Null strings become empty attributes, so reading the element back sets the field to ""
		// instead of leaving it null.
		if(TaskTypeName == null){
			serializer.attribute("", kXML_TaskTypeName,"");
		} else {
			serializer.attribute("", kXML_TaskTypeName, TaskTypeName);
		}
		if(Abbreviation == null){
			serializer.attribute("", kXML_Abbreviation, "");
		} else {
			serializer.attribute("", kXML_Abbreviation, Abbreviation);
		}
		// Active is written as its decimal text and parsed back with Integer.parseInt on reading.
		serializer.attribute("", kXML_Active,String.valueOf(Active));
		serializer.endTag("", kXML_ELEMENT_NAME);
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Element names are compared without regard to case. A numeric attribute that does not
		// parse throws NumberFormatException out of this method.
		if (localName.equalsIgnoreCase(kXML_ELEMENT_NAME)) {
			if (attributes.getValue(kXML_BuildingID) != null) {
				BuildingID = Integer.parseInt(attributes.getValue(kXML_BuildingID));
			}
			if (attributes.getValue(kXML_TaskTypeID) != null) {
				TaskTypeID = Integer.parseInt(attributes.getValue(kXML_TaskTypeID));
			}
			if (attributes.getValue(kXML_TaskTypeName) != null) {
				TaskTypeName = attributes.getValue(kXML_TaskTypeName);
			}
			if (attributes.getValue(kXML_Abbreviation) != null) {
				Abbreviation = attributes.getValue(kXML_Abbreviation);
			}
			if (attributes.getValue(kXML_Active) != null) {
				Active = Integer.parseInt(attributes.getValue(kXML_Active));
			}
		}
	}

	public void endElement(String uri, String localName, String qName,
			String inp) throws SAXException {
		// The task type element itself is skipped here because its values arrive as attributes.
		// Child elements with empty text are ignored, so a value already set is not cleared.
		if (!localName.equalsIgnoreCase(kXML_ELEMENT_NAME)){
			if(!TextUtils.isEmpty(inp)){
				if (localName.equalsIgnoreCase(kXML_BuildingID)) {
					BuildingID = Integer.parseInt(inp);
				}
				if (localName.equalsIgnoreCase(kXML_TaskTypeID)) {
					TaskTypeID = Integer.parseInt(inp);
				}
				if (localName.equalsIgnoreCase(kXML_TaskTypeName)) {
					TaskTypeName = inp;
				}
				if (localName.equalsIgnoreCase(kXML_Abbreviation)) {
					Abbreviation = inp;
				}
				if (localName.equalsIgnoreCase(kXML_Active)) {
					Active = Integer.parseInt(inp);
				}
			}
		}
	}
}
