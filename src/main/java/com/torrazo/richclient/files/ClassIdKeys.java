/*
 * Factories for ClassIdKey: panel keys pair DcValues.class with the display row, and query keys
 * pair LinkNode.class with the query id, so fromQuery(q) equals fromQueryId(q.getId()).
 */
package com.torrazo.richclient.files;

import com.torrazo.richclient.argument.LinkNode;
import com.torrazo.unipaas.management.data.DcValues;
import com.torrazo.unipaas.management.gui.ControlProperty;

public final class ClassIdKeys {
	
	static public ClassIdKey create(Class type, int code) {
		return new ClassIdKey(type, code);
	}

	static public ClassIdKey fromPanel(ControlProperty pv) {
		return new ClassIdKey(DcValues.class, pv.getDisplayRow());
	}

	static public ClassIdKey fromQuery(LinkNode query) {
		return new ClassIdKey(LinkNode.class, query.getId());
	}

	static public ClassIdKey fromQueryId(int qid) {
		return new ClassIdKey(LinkNode.class, qid);
	}


}
