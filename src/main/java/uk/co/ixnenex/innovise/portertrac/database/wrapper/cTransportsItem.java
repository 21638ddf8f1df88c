/*
 * Wraps a transport record, built empty or from a database cursor through cTransports, so it can
 * be written to and read from XML. Serialize writes one element whose attributes carry the id,
 * name, abbreviation and active value. startElement and endElement fill the same inherited fields
 * from SAX callbacks, accepting either the attribute form or the child-element form.
 * getDisplayName picks a readable label with fallbacks.
 */
package uk.co.ixnenex.innovise.portertrac.database.wrapper;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;
import java.text.ParseException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

import uk.co.ixnenex.innovise.portertrac.database.cTransports;
import uk.co.ixnenex.sdk.xml.I_XMLElement;

public class cTransportsItem extends cTransports implements I_XMLElement
{
    public static final int kBIT_FLAG = 32;
    public static final String kXML_ELEMENT_NAME = "Transports";
    public static final String kXML_GROUP_ELEMENT_NAME = "Transportss";
    public static final String kXML_TransportID = "TransportID";
    public static final String kXML_TransportName = "Name";
    public static final String kXML_Abbreviation = "Abbreviation";
    /**
     * The XML name for the active value differs from the field name Active; the serializer and
     * both readers use this constant, so they stay in step.
     */
    public static final String kXML_Active = "TransportActive";

    public cTransportsItem()
    {
        super();
    }

    public cTransportsItem(Cursor poCursor) throws ParseException
    {
        super(poCursor);
    }
    
    /**
     * Falls back from name to abbreviation to the numeric id, treating null and empty alike; for
     * example, name "" and abbreviation "AMB" gives "AMB", and both empty with id 7 gives "7".
     */
    public String getDisplayName()
    {
    	if(!TextUtils.isEmpty(TransportName))
    		return TransportName;
    	else if(!TextUtils.isEmpty(Abbreviation))
    		return Abbreviation;
    	else
    		return String.valueOf(TransportID);
    }

    @Override
    public void Serialize(XmlSerializer poSerializer) 
    	    throws IllegalArgumentException, IllegalStateException, IOException
    {
        poSerializer.startTag("", kXML_ELEMENT_NAME);
        poSerializer.attribute("", kXML_TransportID, String.valueOf(this.TransportID));
        
        // Null strings are written as empty attributes, so the element always carries all four
        // attributes; reading it back through startElement gives "" rather than null.
        if(this.TransportName == null)
            poSerializer.attribute("", kXML_TransportName, "");
        else
        	poSerializer.attribute("", kXML_TransportName, this.TransportName);
        
        if(this.Abbreviation == null)
            poSerializer.attribute("", kXML_Abbreviation, "");
        else
        	poSerializer.attribute("", kXML_Abbreviation, this.Abbreviation);
        
        // Active is written as its number text, which startElement parses back with
        // Integer.parseInt.
        poSerializer.attribute("", kXML_Active, String.valueOf(this.Active));
        
        poSerializer.endTag("", kXML_ELEMENT_NAME);
    }

    /**
     * Reads the attribute form, matching the element name ignoring case. Only attributes that are
     * present overwrite fields, so absent ones keep their earlier values. Non-numeric id or active
     * text makes parseInt throw NumberFormatException, which passes out unchecked rather than as a
     * SAXException.
     */
    public void startElement( String poURI, 
                              String poName, 
                              String poQualifiedName, 
                              Attributes poAttributes) throws SAXException
    {
        if(poName.equalsIgnoreCase(kXML_ELEMENT_NAME))
        {
            if(poAttributes.getValue(kXML_TransportID) != null)
                this.TransportID = Integer.parseInt(poAttributes.getValue(kXML_TransportID));
                
            if(poAttributes.getValue(kXML_TransportName) != null)
                this.TransportName = poAttributes.getValue(kXML_TransportName);
                
            if(poAttributes.getValue(kXML_Abbreviation) != null)
                this.Abbreviation = poAttributes.getValue(kXML_Abbreviation);
                
            if(poAttributes.getValue(kXML_Active) != null)
                this.Active = Integer.parseInt(poAttributes.getValue(kXML_Active));
        }
    }

    /**
     * Reads the child-element form, where poValue is the element's text. The outer Transports
     * element and empty text are skipped, so an empty child leaves its field unchanged instead of
     * clearing it or failing in parseInt.
     */
    public void endElement( String poURI, 
                            String poName, 
                            String poQualifiedName, 
                            String poValue)  throws SAXException
    {
        if(poName.equalsIgnoreCase(kXML_ELEMENT_NAME))
            return;
        
        if(TextUtils.isEmpty(poValue))
            return;

        // Each child name is checked on its own, ignoring case, so a matching tag sets exactly one
        // field.
        if(poName.equalsIgnoreCase(kXML_TransportID))
            this.TransportID = Integer.parseInt(poValue);

        if(poName.equalsIgnoreCase(kXML_TransportName))
            this.TransportName = poValue;

        if(poName.equalsIgnoreCase(kXML_Abbreviation))
            this.Abbreviation = poValue;

        if(poName.equalsIgnoreCase(kXML_Active))
            this.Active = Integer.parseInt(poValue);
    }
}
