/*
 * Parses XML with a SAX reader whose content handler reports to the XmlParser given at
 * construction. The bytes are first written to a private application file, then read back as the
 * parser's input. String input is encoded as UTF-8 and goes through the same path.
 */
package com.torrazo.support;

import android.content.Context;
import android.util.Xml;

import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.files.XmlParser;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * loads xml into tree of nodes
 * listener parameter is used for event reporting for every xml-node
 *
 */
public class XmlLoader {

	private XmlParser listener;
	
	public XmlLoader(XmlParser listener) {
		this.listener = listener;
	}

	public final void loadXml(byte[] xmlBytes) {
		loadXmlBytes(xmlBytes, false);
	}

	public void loadXmlBytes(byte[] xmlBytes, boolean decodeElementValue) {

		try {
			XmlContentHandler handler = new XmlContentHandler(listener);
			// The handler receives the decode flag as given; loadXml always passes false.
			handler.decodeValues = decodeElementValue;
			/* Get parser */
			/* parse the xml document into this class */
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			//write to file
			CoreApplication.getInstance().deleteFile("tmpFile");
			// The earlier delete matters because the file is opened in append mode; without it the
			// new bytes would follow the previous load's content. Every load uses the same file
			// name.
			FileOutputStream outs =  CoreApplication.getInstance().openFileOutput("tmpFile",Context.MODE_APPEND);
			outs.write(xmlBytes);
			outs.close();
			FileInputStream bais =  CoreApplication.getInstance().openFileInput("tmpFile");

			InputSource is = new InputSource(bais);
			xr.setContentHandler(handler);
			// Parse and I/O errors are caught below and only printed. Callers get no exception,
			// and the listener may have received only part of the document.
			xr.parse(is);
			bais.close();

		} catch (Exception ex) {
			/* If there is an error print it */
			ex.printStackTrace();
		}
	}
	
	public void loadXmlString(String xmlString) {
		
		try {
			// An unsupported-encoding failure is rethrown as an unchecked exception.
			loadXml(xmlString.getBytes(Xml.Encoding.UTF_8.toString()));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static void parseXml(String xmlString,XmlParser handler) {
	
		XmlLoader loader = new XmlLoader(handler);
		loader.loadXmlString(xmlString);
	}
	
	
}
