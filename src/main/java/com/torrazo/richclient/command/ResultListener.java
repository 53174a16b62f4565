/*
 * Callback interface that hands a cache Record to its implementor through onResult.
 */
package com.torrazo.richclient.command;

import com.torrazo.richclient.cache.Record;

public interface ResultListener {

	void onResult(Record record);
}
