/*
 * Describes how one error is reported, with a display mode and a notify flag that starts false.
 * When notify is true, ErrorPolicyTable.handleError shows the error as a box whatever the mode is.
 */
package com.torrazo.richclient.offline.errors;

import com.torrazo.support.MagicConstants.DisplayMode;

public class ErrorAction {
	private boolean notify;
	private DisplayMode displayMode;

	/**
	 * @return the notify
	 */
	public final boolean isNotify() {
		return notify;
	}

	/**
	 * @param notify
	 *            the notify to set
	 */
	public final void setNotify(boolean notify) {
		this.notify = notify;
	}

	public DisplayMode getDisplayMode() {
		return displayMode;
	}

	public void setDisplayMode(DisplayMode displayMode) {
		this.displayMode = displayMode;
	}

	public ErrorAction() {
		setDisplayMode(DisplayMode.STATUS);
	}

	public ErrorAction(DisplayMode displayMode) {
		setDisplayMode(displayMode);
	}
}
