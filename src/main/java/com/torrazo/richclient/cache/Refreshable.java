package com.torrazo.richclient.cache;

/**
 * Implemented by objects that can be refreshed on request.
 */
public interface Refreshable {
	/**
	 * - refresh this object
	 */
	void refresh();
}
