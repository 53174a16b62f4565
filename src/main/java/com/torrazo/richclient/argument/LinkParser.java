/*
 * Parses link markup during construction and fills the given table: each value reported with a
 * tableIndex attribute makes the factory build a link for that index, configured from the other
 * attributes and stored under its id.
 */
package com.torrazo.richclient.argument;

import com.prirara.java.elemnts.NameValueList;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.files.XmlParser;
import com.torrazo.support.ValueListener;
import com.torrazo.markup.XmlCursor;

import java.util.Hashtable;

public class LinkParser implements ValueListener {
	Hashtable links;
	Task owner;
	LinkFactory factory;

	public LinkParser(Task owner, Hashtable linksTable, byte[] text) {
		this.links = linksTable;
		this.owner = owner;
		factory = new LinkFactory();
		XmlParser parser = new XmlParser(this);

		parser.parse(text);
	}

	@Override
	public void onValue(String value, String currentTag, NameValueList attrs) {
		String index = attrs.getValues("tableIndex");
		
		if (null != index) {
			int id = XmlCursor.parseInteger(index);
			LinkBase link = factory.create(owner, id);
			// Removed first so that setAttribute does not log it as unrecognized.
			attrs.removeByName("tableIndex");
			link.setAttributes(attrs);
			links.put(link.getId(), link);
		}
	}
}
