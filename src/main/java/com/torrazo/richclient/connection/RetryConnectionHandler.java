/*
 * Error listener that asks the user whether to retry after a communication error; isReady reports
 * the answer to the most recent prompt.
 */
package com.torrazo.richclient.connection;

import com.torrazo.http.ErrorListener;
import com.torrazo.support.DeviceInfo;
import com.torrazo.unipaas.PropertyDispatcher;

public class RetryConnectionHandler implements ErrorListener {

	private boolean retry;

	@Override
	public void onError(String url, Exception t) {
		// The message shows the URL with any query string dropped, then the exception text if
		// present; retry becomes true only when queryInt returns 6.
		retry = PropertyDispatcher.queryInt(null, "Communication Error",
				url.split("\\?")[0] + DeviceInfo.LINE_SEPARATOR
						+ DeviceInfo.LINE_SEPARATOR
						+ (t.getMessage() != null ? t.getMessage() : "")
						+ DeviceInfo.LINE_SEPARATOR + DeviceInfo.LINE_SEPARATOR
						+ "Do you wish to retry connecting?", 260) == 6;
	}

	@Override
	public boolean isReady() {
		return retry;
	}

	@Override
	public boolean isCancelled() {
		// Reports cancelled whatever the user answered.
		return true;
	}
}
