package uk.co.ixnenex.sdk.xml;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * An object that writes itself as one XML element and reads itself back from SAX events, either
 * from the element's attributes (startElement) or from its child elements' text (endElement).
 */
public interface I_XMLElement {

	void Serialize(XmlSerializer pobjXMLSerializer) throws IllegalArgumentException, IllegalStateException, IOException;

	void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException;

	/**
	 * @param value the text of the element that has just ended
	 */
	void endElement(String uri, String localName, String qName, String value) throws SAXException;
}
