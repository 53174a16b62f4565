/*
 * Parser callback that turns every pushed element into an ObjectLink for the task, using the
 * element's ditidx attribute as the panel index; getLink returns the latest one, or null before
 * any element.
 */
package com.torrazo.richclient.argument;

import com.prirara.java.elemnts.NameValueList;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.files.XmlParser;

public class LinkHandler extends XmlParser {
	private ObjectLink link;
	private Task context;

	public final ObjectLink getLink() {
		return this.link;
	}

	private void setLink(ObjectLink value) {
		this.link = value;
	}

	public LinkHandler(Task task) {
		this.context = task;
	}

	@Override
	public void pushElement(String tagName, NameValueList attributes) {
		int ditIdx = Integer.parseInt(attributes.getValues("ditidx"));
		final ObjectLink link = new ObjectLink(context, ditIdx);
		setLink(link);
	}
}
