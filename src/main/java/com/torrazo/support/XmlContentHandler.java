/*
 * Adapts SAX callbacks to an XmlParser listener. Each start tag goes to pushElement with its
 * attributes, and each end tag goes to popElement with the trimmed text gathered since the last
 * tag. The attrs list and the text buffer are shared across callbacks and reset at every tag.
 * Listener exceptions are caught, printed for pushes and ignored for pops, so parsing carries on
 * past them.
 */
package com.torrazo.support;

import com.prirara.java.elemnts.NameValueList;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.files.XmlParser;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class XmlContentHandler extends DefaultHandler {
	String text = "";
	boolean decodeValues = false;
	private XmlParser listener;
	NameValueList attrs;

	public XmlContentHandler(XmlParser listener) {
		super();
		this.listener = listener;
		attrs = new NameValueList();
	}

	@Override
	public void startDocument() {
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void startElement(String namespaceURI, String openTag, String qName,
			Attributes atts) {

		// Becomes true only when the element has no attributes and both names are empty, the one
		// case where the element is closed at once with empty text.
		boolean isEmpty = false;
		openTag = openTag.length() > 0 ? openTag : qName; // parsers without namespaces leave the local name empty
		if (atts.getLength() == 0) {
		}

		// Drops text gathered since the last tag, so a parent's text before a child is lost: for
		// <a>x<b>y</b>z</a> the listener gets popElement("b", "y") then popElement("a", "z").
		text = "";

		if (atts.getLength() > 0) {
			// get attributes
			for (int i = 0; i < atts.getLength(); i++) {

				// Keys are qualified attribute names; when decodeValues is true each value first
				// passes through StringHelper.decodeIdentifier.
				String attrValue = decodeValues ? StringHelper.decodeIdentifier(atts
						.getValue(i)) : atts.getValue(i);
				attrs.addValue(atts.getQName(i), attrValue);
			}
		} else {
			// if there are no attributes

			if (openTag.length() == 0)
				isEmpty = true;

		}

		try {

			listener.pushElement(openTag, attrs);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even when pushElement throws, so the next element never inherits these attributes.
		attrs.clear();
		if (isEmpty) {
			try {
				listener.popElement(openTag, "");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void endElement(String namespaceURI, String closingTag, String qName) {

		try {
			// trim all text from whitespace and new line characters
			listener.popElement(closingTag.length() > 0 ? closingTag : qName, text.trim());
		} catch (Exception e) {
			// if message is not correct, we do nothing
		}
		// Reset so text after this closing tag starts fresh for the enclosing element.
		text = "";
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (length > 0) {
			// SAX may split one text run across several calls, so pieces are appended rather than
			// replacing text.
			text += new String(ch, start, length);
		}

		// Only a buffer holding exactly one newline or carriage return is dropped; other
		// whitespace, such as a "\r\n" delivered in one piece, stays until trim in endElement
		// removes it.
		if (text.equals("\n") || text.equals("\r"))
			text = "";

	}
}
