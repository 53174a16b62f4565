package com.torrazo.controls.ProgressDialog;

import android.app.Dialog;
import android.content.Context;

/**
 * @Class ProgressDialogFactory
 *
 * @Description creates ProgressDialog 
 */
public class ProgressDialogFactory {
	
	/**
	 * creates {@link Dialog}
	 * @param title - the title of the dialog
	 * @param message- the message in the dialog
	 * @return return the current dialog
	 */
	public static Dialog createProgressDialog(Context context, long delay, String title,
			String message) {

		// an empty title and message select the transparent dialog
		boolean transparentDialog = (title.equals("") && message.equals(""));

		// Both dialog types post their delayed show from the constructor. The caller keeps the
		// result to cancel it. title and message must be non-null, because equals is called on
		// them.
		return transparentDialog ? new TransparentProgressDialog(context, delay)
				: new SpinnerProgressDialog(context, delay, title, message);
	}

}
