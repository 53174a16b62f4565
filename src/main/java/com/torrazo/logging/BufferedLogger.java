/*
 * Holds log messages in memory and passes them to the target logger only when flush is called.
 * perform checks that the buffer is empty, then notifies the dispose listener at most once.
 */
package com.torrazo.logging;

import com.torrazo.richclient.files.Callback;
import com.torrazo.support.LogBuffer;
import com.torrazo.support.MiscUtils;

public class BufferedLogger implements Logger, Callback {

	public interface DisposeListener {
		void onDispose();
	}

	public Logger target;
	LogBuffer buffer = new LogBuffer();
	DisposeListener listener;

	public BufferedLogger(Logger logger, DisposeListener listener) {
		target = logger;
		this.listener = listener;
	}

	public Logger getTarget() {
		return target;
	}

	@Override
	public void write(int level, String message) {
		buffer.add(level, message);
	}

	public void flush() {
		if (buffer.size() > 0)
			buffer.flush(target);
		// Clearing after the flush empties the buffer so that perform's emptiness check can pass.
		clear();
	}

	@Override
	public void perform() {
		MiscUtils.checkCondition(
				"Messages must be discarded or flushed before invoking Dispose.",
				buffer.size() == 0);
		if (listener != null)
			listener.onDispose();
		// Dropping the listener means a repeated perform does not notify it again.
		listener = null;
	}

	public void clear() {
		buffer.clear();
	}
}
