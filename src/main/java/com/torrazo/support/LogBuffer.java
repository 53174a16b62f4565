/*
 * Holds log messages tagged with a priority, in the order they were added, so they can be written
 * to a logger later.
 */
package com.torrazo.support;

import java.util.ArrayList;

public class LogBuffer {
	ArrayList<LogEntry> entries = new ArrayList<LogBuffer.LogEntry>();

	public void add(int type, String string) {
		entries.add(new LogEntry(type, string));

	}

	/**
	 * Writes every held entry in order but keeps them all, so call clear afterwards or a later
	 * flush writes them again.
	 */
	public void flush(com.torrazo.logging.Logger target) {

		for (LogEntry e : entries) {
			target.write(e.priority, e.message);
		}

	}

	public void clear() {
		entries.clear();

	}

	public int size() {
		return entries.size();
	}

	public class LogEntry {
		int priority;
		String message;

		public LogEntry(int type, String str) {
			priority = type;
			message = str;
		}

	}

}
