/*
 * Shows a modal alert built from the shared LocationInfo in CoreApplication.g_mg_value: its name
 * becomes the message and its hint the title. The box type picks which buttons are added, and each
 * button writes its result code into that same LocationInfo's status before dismissing. On dismiss
 * the shared currentDialog is cleared and g_MessageMutex is notified, so a thread waiting on that
 * lock can wake and read the status.
 */
package com.torrazo.core;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;

import com.torrazo.richclient.ClientManager;
import com.torrazo.unipaas.gui.LocationInfo;

public class MessageDialogs {

	/**
	 * Shows message Dilaog
	 * 
	 * @param MessageBoxType
	 * @param MessageBoxIcon
	 */
	public static void showMessageDialog(int MessageBoxType, int MessageBoxIcon) {
		// Uses currentActivity wrapped with the Dialog style, so a current activity must be set
		// before this is called.
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(CoreApplication.getInstance().currentActivity, R.style.Dialog));
		configureButtons(builder, MessageBoxIcon, MessageBoxType);

		AlertDialog dialog = builder.create();
		// Back presses and outside touches cannot close the dialog, so in normal use it ends
		// through a button, which sets info.status first.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		// Runs after the button's dismiss, so the status is already written when the waiting
		// thread is released.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				releaseMessageLock();
				CoreApplication.getInstance().currentDialog = null;
			}
		});

		// Stored before show so other code can reach the open dialog; the dismiss listener sets it
		// back to null.
		CoreApplication.getInstance().currentDialog = dialog;
		dialog.show();
	}

	/**
	 * Configure buttons and icon
	 * 
	 * @param builder
	 * @param MessageBoxIcon
	 * @param MessageBoxType
	 */
	private static void configureButtons(AlertDialog.Builder builder, int MessageBoxIcon, int MessageBoxType) {
		// info is kept final so the click listeners below can write their result into this same
		// shared object.
		final LocationInfo info = CoreApplication.getInstance().g_mg_value;
		builder.setMessage(info.name);
		builder.setTitle(info.hint);
		builder.setIcon(MessageBoxIcon);
		// An exception from any resource lookup is swallowed, leaving only the buttons added
		// before it.
		try {
			// Unknown types, such as 0 or 9, fall to the default single OK button; type 3 fills
			// the negative, neutral and positive slots with Yes, No and Cancel.
			switch (MessageBoxType) {
			case 1: // OK / Cancel
				// Button labels come from the data manager's resource strings, looked up with the
				// English key.
				builder.setNegativeButton(ClientManager.getInstance().getDataManager().getResourceString("OK"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						info.status = 1; // OK
						dialogInterface.dismiss();
					}
				});

				builder.setPositiveButton(ClientManager.getInstance().getDataManager().getResourceString("Cancel"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						info.status = 2; // Cancel
						dialogInterface.dismiss();
					}
				});
				break;
			case 3: // Yes / No / Cancel
				builder.setNegativeButton(ClientManager.getInstance().getDataManager().getResourceString("Yes"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						info.status = 6; // Yes
						dialogInterface.dismiss();
					}
				});

				builder.setNeutralButton(ClientManager.getInstance().getDataManager().getResourceString("No"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						info.status = 7; // No
						dialogInterface.dismiss();
					}
				});

				builder.setPositiveButton(ClientManager.getInstance().getDataManager().getResourceString("Cancel"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						info.status = 2; // Cancel
						dialogInterface.dismiss();
					}
				});
				break;
			case 4: // Yes / No
				builder.setNegativeButton(ClientManager.getInstance().getDataManager().getResourceString("Yes"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						info.status = 6; // Yes
						dialogInterface.dismiss();
					}
				});

				builder.setPositiveButton(ClientManager.getInstance().getDataManager().getResourceString("No"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						info.status = 7; // No
						dialogInterface.dismiss();
					}
				});
				break;
			case 5: // Retry / Cancel
				builder.setNegativeButton(ClientManager.getInstance().getDataManager().getResourceString("Retry"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						info.status = 4; // Retry
						dialogInterface.dismiss();
					}
				});

				builder.setPositiveButton(ClientManager.getInstance().getDataManager().getResourceString("Cancel"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						info.status = 2; // Cancel
						dialogInterface.dismiss();
					}
				});
				break;
			case 2: // Abort / Retry / Ignore
				builder.setNegativeButton(ClientManager.getInstance().getDataManager().getResourceString("Abort"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						info.status = 3; // Abort
						dialogInterface.dismiss();
					}
				});

				builder.setNeutralButton(ClientManager.getInstance().getDataManager().getResourceString("Retry"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						info.status = 4; // Retry
						dialogInterface.dismiss();
					}
				});

				builder.setPositiveButton(ClientManager.getInstance().getDataManager().getResourceString("Ignore"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						info.status = 5; // Ignore
						dialogInterface.dismiss();
					}
				});
				break;
			default: // OK only
				builder.setPositiveButton(ClientManager.getInstance().getDataManager().getResourceString("OK"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						info.status = 1; // OK
						dialogInterface.dismiss();
					}
				});
				break;
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Release Message_Lock
	 */
	private static void releaseMessageLock() {
		// notify must be called while holding the lock or it throws IllegalMonitorStateException;
		// it wakes at most one waiting thread.
		synchronized (CoreApplication.getInstance().g_MessageMutex) {
			CoreApplication.getInstance().g_MessageMutex.notify();
		}
	}
}
