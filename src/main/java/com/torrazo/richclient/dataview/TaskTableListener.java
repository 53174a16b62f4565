/*
 * Listens for parsed elements and, for each one named "taskTable", builds a ConfigParser from the
 * element's attributes and appends it to the list given to the constructor.
 */
package com.torrazo.richclient.dataview;

import com.prirara.java.elemnts.NameValueList;
import com.torrazo.support.ValueListener;

import java.util.List;

/** Collects a parser for each "taskTable" element. */
public class TaskTableListener implements ValueListener {

	/**
	 * The list is supplied by the caller, and parsers are added in element order.
	 */
	private final List<ConfigParser> parsers;

	public TaskTableListener(List<ConfigParser> parsers) {
		this.parsers = parsers;
	}

	@Override
	public void onValue(String element, String value, NameValueList attributes) {
		if (element.equals("taskTable")) {
			ConfigParser parser = new ConfigParser();
			parser.parseAttributes(attributes);
			parsers.add(parser);
		}
	}

}
