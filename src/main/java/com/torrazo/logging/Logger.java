/*
 * Sink taking a numeric level and a message; both loggers here implement it.
 */
package com.torrazo.logging;

public interface Logger {
	void write(int level, String message);
}
