package com.torrazo.richclient.offline;

/**
 * Exception to be thrown in case of offline related failures.
 */
public class OfflineException extends Exception {

	/**
	 * Checked exception; fetchBytes raises it when a cache entry cannot be read.
	 */
	public OfflineException(String message) {
		super(message);
	}
}
