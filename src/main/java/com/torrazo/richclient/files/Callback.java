package com.torrazo.richclient.files;

/**
 * a callback to be performed.
 */
public interface Callback
{

	/**
	 * perform the callback
	 */
	void perform();
}
