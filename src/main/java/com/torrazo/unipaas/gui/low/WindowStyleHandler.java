package com.torrazo.unipaas.gui.low;

/**
 * The GUI command processor of the application: the commands posted by the worker thread are queued
 * here and run on the UI thread.
 */
public class WindowStyleHandler extends GuiCommandProcessor {
	private static WindowStyleHandler instance;

	public static synchronized WindowStyleHandler getInstance() {
		if (instance == null) {
			instance = new WindowStyleHandler();
			instance.initialize();
		}
		return instance;
	}

	private WindowStyleHandler() {
	}
}
