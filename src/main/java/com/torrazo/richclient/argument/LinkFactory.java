/*
 * Creates an IndexedLink when the task has a data field at the given id, and a
 * CachedTableRecompute otherwise.
 */
package com.torrazo.richclient.argument;

import com.torrazo.richclient.data.Task;

public class LinkFactory {
	public LinkBase create(Task context, int id) {
		if (context.isDataFieldSet(id)) {
			return new IndexedLink(context, id);
		} else
			return new CachedTableRecompute(context);
	}
}
