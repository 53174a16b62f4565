package com.torrazo.controls.ProgressDialog;

/**
 * 
 * An abstract interface to a dialog that will be shown at a future time.
 * Allows the dialog to be shown/hidden during a lifetime of 1 dialog.
 * 
 */
public interface PendingShowDialog {
	/**
	 * stops this shown process, release resources
	 */
	abstract public void cancelPendingShow();
}
