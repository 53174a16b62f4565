/*
 * Collects element attributes for an XmlLoader: pushElement stores a copy of each element's
 * attribute list on a stack, and popElement pops the latest one and passes it, with the element
 * path and text, to the handler.
 */
package com.torrazo.richclient.files;

import com.prirara.java.elemnts.NameValueList;
import com.torrazo.support.ValueListener;
import com.torrazo.support.XmlLoader;

import java.util.Stack;

public class XmlParser {
	private ValueListener handler = null;
	private Stack<NameValueList> stack = new Stack<NameValueList>();

	public XmlParser(ValueListener handler) {
		this.handler = handler;
	}

	public XmlParser() {
	}

	public final void parse(byte[] buf) {
		XmlLoader loader = new XmlLoader(this);
		loader.loadXmlBytes(buf, false);
	}

	/**
	 * deleteBuffer is passed unchanged to loadXmlBytes.
	 */
	public void parse(byte[] buf, boolean deleteBuffer) {
		XmlLoader loader = new XmlLoader(this);
		loader.loadXmlBytes(buf, deleteBuffer);
	}

	public void pushElement(String path, NameValueList params) {
		stack.push(new NameValueList(params));
	}

	public void popElement(String path, String value) {
		if (handler != null)
			handler.onValue(path, value, stack.pop());
	}
}
