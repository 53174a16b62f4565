package com.torrazo.ui;

/**
 * Something that releases its resources when destroyed.
 */
public interface Disposer {
	void destroy();
}
