/*
 * Parses XML in which an "assembly" element is matched by pushElement, yet neither it nor any
 * other element causes any action.
 */
package com.torrazo.unipaas.link;

import com.prirara.java.elemnts.NameValueList;
import com.torrazo.richclient.files.XmlParser;

public class AssemblyHandler extends XmlParser {
	public AssemblyHandler() {
		super();
	}

	// ------------------------ METHODS ------------------------

	@Override
	public void pushElement(String localName, NameValueList atts) {
		if (localName.equals("assembly")) {
		}
	}
}
