package com.torrazo.unipaas.gui.low;

import android.view.View;

import com.torrazo.controls.MgComboBox;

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

	/**
	 * a combo box whose items have not come yet (a data control before its data-control view is loaded) takes no
	 * selection: the engine sends it again after the items (ControlProperty.resolveFlag)
	 */
	@Override
	public boolean hasPendingSelection(Command cmd, View combo) {
		return ((MgComboBox) combo).items == null;
	}
}
