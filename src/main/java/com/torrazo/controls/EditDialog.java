package com.torrazo.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.torrazo.core.CoreApplication;
import com.torrazo.core.R;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.ViewLookup;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.gui.GuiEnums.KeyModifier;
import com.torrazo.unipaas.gui.low.ControlEventDispatcher.EventType;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.TextBoxControl;
import com.torrazo.unipaas.gui.low.TextBoxHandler;
import com.torrazo.unipaas.gui.low.ViewRegistry;
import com.torrazo.unipaas.management.gui.BaseForm;
import com.torrazo.unipaas.management.gui.ControlProperty;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.Picture;

import java.util.Locale;

public class EditDialog {
	EditText editText;
	FieldType type;
	Activity activity;
	String initialValue;
	boolean focusHandled;
	
	// editDialog-siblings; when at least one is open the original keyboard adjustment cannot be restored
	private static boolean keyboardPending = false;
	/**
	 * Handler() binds to the Looper of the thread that loads this class, so that thread must have
	 * a Looper.
	 */
	private static Handler handler = new Handler();
	private Dialog dialog;
	private Object owner;

	/**
	 * Delay, in milliseconds, between dismissal and restoring the activity's soft input mode.
	 */
	private final int restoreDelay = 200;
	private Runnable restoreInputMode = new Runnable() {
		@Override
		public void run() {
			restoreSoftInputMode();
		}
	};

	public EditDialog(Object owner) {
		activity = CoreApplication.getInstance().currentActivity;
		this.owner = owner;
	}

	public void setOwner(Object owner) {
		this.owner = owner;
	}

	public void show(FieldType type) {
		// Reset on each showing, so the keyboard is forced visible once per dialog.
		resetFocusFlag();
		
		this.type = type;
		
		// Set before the dialog shows, so the activity does not resize under it.
		enableKeyboardAdjust();
		dialog = createDialog();
		// The dialog is not cancelable. The key listener handles back by dismissing, which still
		// commits.
		dialog.setCancelable(false);
		dialog.show();
		
		// The dialog's views exist only after show, so the lookup must follow it.
		editText = (EditText) dialog.findViewById(R.id.editDialog_editText);
		
		// configureWindow reads editText, so it must run after the lookup above.
		configureWindow();
		populateText(type);
	}

	private void resetFocusFlag() {
		focusHandled = false;
    }

	private Dialog createDialog() {
		// needed to access application components
		LayoutInflater inflater = activity.getLayoutInflater(); 
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		// populate and create dialog
		View dialogLayout = inflater.inflate(R.layout.edit_dialog, null);  
		builder.setView(dialogLayout);
		
		return builder.create();
	}

	private void populateText(FieldType type) {
		editText.setInputType(getTextBox().getStoredInputType());
		editText.setImeOptions(getTextBox().getImeOptions());
		editText.setTransformationMethod(getTextBox().getTransformationMethod());
		if (!getTextBox().isSingleLine())
			editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		
		editText.setTypeface(getTextBox().getTypeface());
		
		// format text
		String text = getTextBox().getText().toString();

		if (type == FieldType.NUMERIC) {
			// remove separator
			text = text.replace(
					String.valueOf(com.torrazo.unipaas.ClientManager.getEnvSettings().getThousandsSeparator()), "");
			
			// replace decimal point
			if (com.torrazo.unipaas.ClientManager.getEnvSettings().getDecimalSeparator() != '.')
				text = text.replace(com.torrazo.unipaas.ClientManager.getEnvSettings().getDecimalSeparator(), '.');
		}
		else {
			// format through a picture of the control's stored length
			ControlProperty guiControl = ViewLookup.findGuiPanel(getTextBox());
			int size = guiControl.getFormat().getStoredLength();
			
			// The picture is only the stored length, so a length of 8 gives the picture "8".
			Picture picture = new Picture(String.format(Locale.US, "%d", size), type, 0);
			text = FieldFormatter.getInstance().formatFieldBool(getTextBox().getText().toString(), null, picture, false, 0, false);
			if (text == null)
				text = "";
		}

		editText.append(text);
		
		// Holds the formatted text shown to the user, which commit compares the edited text
		// against.
		initialValue = text;

		applyLengthFilter();
		
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Forces the keyboard up only on the first focus of each showing.
				if (hasFocus && !focusHandled) {
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					focusHandled = true;
				}
			}
		});

		// handle clicking ok button on keyboard
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
				if (getTextBox().getIsReturnKeySet()) {
					ControlProperty guiPanel = ViewLookup.findGuiPanel(getTextBox());

					// mark next / previous button was clicked
					if (arg1 == EditorInfo.IME_ACTION_NEXT || arg1 == EditorInfo.IME_ACTION_PREVIOUS)
						getTextBox().setNextPressed(true); 
					
					GuiUtils.hideKeyboard(editText);
					// Dismissing triggers commit through the dismiss listener.
					dialog.dismiss();
					
					// handle button press
					switch (arg1) {
					case EditorInfo.IME_ACTION_NEXT:
						try {
							ClientEventHub.handleItem(guiPanel);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;

					case EditorInfo.IME_ACTION_GO: // fallthrough
					case EditorInfo.IME_ACTION_SEARCH: // fallthrough
					case EditorInfo.IME_ACTION_DONE:
						try {
							ClientEventHub.activateItem(guiPanel);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;

					case EditorInfo.IME_ACTION_PREVIOUS:
						try {
							ClientEventHub.notifyItem(guiPanel);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;

					default:
						break;
					}
				}
				else {
					// done only closes the dialog
					if (arg1 == EditorInfo.IME_ACTION_DONE){
						GuiUtils.hideKeyboard(editText);
						dialog.dismiss();
					}
					// go to another text box when next or previous is clicked
					else if (arg1 == EditorInfo.IME_ACTION_NEXT || arg1 == EditorInfo.IME_ACTION_PREVIOUS) {
						getTextBox().setNextPressed(true); // mark next / previous button was clicked
						GuiUtils.hideKeyboard(editText);
						dialog.dismiss();

						ControlNode doneButton = (ControlNode) ViewRegistry.getInstance().getBinding(getTextBox()).getControl();

						// pass the key stroke on to the control's default handling
						try
						{
							ClientManager.getInstance().getExecutor().handleKeyStroke(
									(BaseForm) null, doneButton, KeyModifier.MODIFIER_NONE,
									9, 0, 0, null, null,
									false, "-1", 2003);
						} catch (Exception e) {
							// A failure is only printed, because the dialog is already dismissed.
							e.printStackTrace();
						}
					}
				}

				// Returning false leaves the action to the default editor handling as well.
				return false;
			}
		});
	}

	/**
	 * Configures the dialog's size and other parameters.
	 */
	private void configureWindow() {
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		
		// numeric fields take the text box's gravity
		if (type == FieldType.NUMERIC)
			editText.setGravity(getTextBox().getGravity());

		// set size (full screen width)
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		layoutParams.copyFrom(window.getAttributes());
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(layoutParams);

		// sets behavior for when the dialog is closed
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				commit();
		
				// The flag is cleared so the delayed restore can run. If another dialog opens
				// within the delay, it sets the flag again and the restore is skipped.
				keyboardPending = false;
				handler.postDelayed(restoreInputMode, restoreDelay);
			}
		});

		// used to handle the back button
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent event) {
				// Back dismisses the dialog, which still commits the text. The key event is not
				// consumed.
				if (keyCode == KeyEvent.KEYCODE_BACK)
					arg0.dismiss();
				
				return false;
			}
		});
	}

	/**
	 * Applies character limit according to the properties of the text field.
	 */
	private void applyLengthFilter() {
		// restrict the character count
		ControlProperty guiControl = ViewLookup.findGuiPanel(getTextBox());
		int length = guiControl.getFormat().getBuffer().length();
		// The limit is the length of the format buffer, so input beyond it is rejected.
		InputFilter[] filter = { new InputFilter.LengthFilter(length) };
		editText.setFilters(filter);
	}

	/**
	 * Stops the activity window from adjusting to the keyboard.
	 */
	private void enableKeyboardAdjust() {
		keyboardPending = true;
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
	}

	/**
	 * Restores the original soft input mode.
	 */
	private void restoreSoftInputMode() {
		if (!keyboardPending)
			activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	
	/**
	 * Gets the MgTextBox of the owner. For a TextBoxControl owner,
	 * returns its item view.
	 * 
	 * @return MgTextBox of the edit dialog
	 */
	private MgTextBox getTextBox() {
		if (owner instanceof TextBoxControl) {
			// A TextBoxControl owner resolves to its item view. Any other owner must itself be an
			// MgTextBox.
			return (MgTextBox) ((TextBoxControl) owner).findItemView();
		}
		else
			return (MgTextBox) owner;
	}
	
	/**
	 * Takes the EditText's text and updates the MgTextBox.
	 * Restores the decimal separator beforehand. 
	 */
	private void commit() {
		String s = editText.getText().toString();
		
		// Reverses the separator swap done in populateText.
		if (type == FieldType.NUMERIC && com.torrazo.unipaas.ClientManager.getEnvSettings().getDecimalSeparator() != '.')
			s = s.replace('.', com.torrazo.unipaas.ClientManager.getEnvSettings().getDecimalSeparator());
		
		// update textbox control
		if (owner instanceof TextBoxControl)
			((TextBoxControl) owner).setText(s);
		if (getTextBox() != null) {
			getTextBox().setText(s);
			getTextBox().setEditDialogOpened(false);
		}

		// if text was modified, fire MODIFY event
		if (!initialValue.equals(s))
			TextBoxHandler.getInstance().handleEvent(
				EventType.CTRL_MODIFY, getTextBox(), null);
	}
}
