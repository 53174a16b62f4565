/*
 * Routes MgTextBox touch, long-press, key and editor-action events into the client model.
 * bindTextBox installs listeners that choose keyboard visibility from whether the control node can
 * be moved into, and raise GOT_FOCUS and MOUSE_DOWN. handleEvent maps each event type to a
 * ClientEventHub call before most events go on to EventDispatcher. Events from text boxes with no
 * registry binding are dropped. The send helpers inject synthetic key events into the same path.
 */
package com.torrazo.unipaas.gui.low;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.torrazo.controls.MgTextBox;
import com.torrazo.controls.TableControl;
import com.torrazo.richclient.control.Control;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.control.ControlParent;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.management.gui.FieldValidator;

public class TextBoxHandler extends ControlEventDispatcher {

	private static TextBoxHandler instance;

	public static TextBoxHandler getInstance() {
		if (instance == null)
			instance = new TextBoxHandler();
		return instance;
	}

	public void bindTextBox(final MgTextBox textBox) {
		textBox.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ViewRegistry vr = ViewRegistry.getInstance();
				// The box must be registered, because the binding and its control node are used
				// without a check.
				ControlKey cb = vr.getBinding(v);
				ControlNode cn = (ControlNode) cb.getControl();
				ControlNode nn = cn.getNextNode();

				try {
					// The keyboard is left alone during date/time editing. Otherwise it is shown
					// only when the node can be moved into, and hidden when it cannot.
					if (!textBox.isDateTimeEditing()) {
						if (!cn.canMoveTo(false, false, true))
							GuiUtils.hideKeyboard((View) textBox);
						else
							GuiUtils.showKeyboard(textBox);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// no long press while the parent table suppresses scrolling
				if (nn != null && vr.get(nn) instanceof TableControl)
					if (((TableControl) vr.get(nn)).isScrollSuppressed())
						v.cancelLongPress();

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Unlike ButtonHandler, focus is raised through handleEvent as GOT_FOCUS
					// rather than through gotFocus.
					if (!v.isFocused())
						TextBoxHandler.getInstance().handleEvent(EventType.GOT_FOCUS, v, null);
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					
					MgTextBox editText = (MgTextBox) v;
					ControlKey ck = ViewRegistry.getInstance().getBinding(editText);
					ControlNode cx = (ControlNode)ck.getControl();
					
					// A release is reported as MOUSE_DOWN with the raw MotionEvent as options.
					TextBoxHandler.this.handleEvent(EventType.MOUSE_DOWN, (MgTextBox) v, event);
				}

				// Returning true while the box is unfocused consumes the touch, so the EditText's
				// own touch handling runs only once it has focus.
				return !v.isFocused();
			}
		});
		
		textBox.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return TextBoxHandler.this.handleLongPress(view);
			}
		});
	}

	@Override
	public void handleEvent(EventType type, Object sender, Object options) {
		ViewRegistry vr = ViewRegistry.getInstance();
		MgTextBox textBox = (MgTextBox) sender;
		ControlKey cb = vr.getBinding(textBox);
		
		if (cb != null) {
			// Each event on a bound box is logged with the control's indexed name and the event
			// type.
			ClientEventHub.logError("TextBoxHandler(\"" + cb.getControl().getIndexedName(cb.getPosition()) + "\"): " + type);
			
			Control control = cb.getControl();
			ControlParent window = cb.getWindow();
						
			switch (type) {
			case RETURN_KEY_PRESSED: {
				// Options must be an Integer action code. Codes 2, 3 and 6 activate the item, 5
				// handles it and 7 notifies it; any other code does nothing here. All of them
				// still reach the dispatcher.
				int key = (Integer) options;
				switch (key) { 
				case 2:
				case 3:
				case 6:	{
					try { ClientEventHub.activateItem(control); }
					catch (Exception e) { e.printStackTrace(); }
					break;
					}
					case 5:
					try { ClientEventHub.handleItem(control); }
					catch (Exception e) { e.printStackTrace(); }
					break;
				case 7:
					try { ClientEventHub.notifyItem(control); }
					catch (Exception e) { e.printStackTrace(); }
					break;
				}
				break;
			}
			case KEY_DOWN: {
				KeyEvent event = (KeyEvent) options;
				// Shift plus an arrow key only checks the text for overflow and returns, so that
				// key never reaches EventDispatcher.
				if (event.isShiftPressed()) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
							|| event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
							|| event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
							|| event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
						ViewHelper.checkTextOverflow(control, textBox, ViewHelper.getControlText(textBox));
						return;
					}
				}
				break;
			}
			case CTRL_MODIFY:
				ClientEventHub.refreshItem(control);
				break;
				// /CHECKSTYLE:OFF FallThrough
			case CTRL_STEP_IN:
			// When a date/time field uses the picker, the event is dispatched and then the indexed
			// item is handled. When an edit dialog is enabled but not open, it is marked open
			// before dispatch, so a repeated event does not open it again. Otherwise the event
			// falls through to the common dispatch.
			case MOUSE_DOWN:
				// /CHECKSTYLE:ON FallThrough
				if (MgTextBox.isDateTimeType(FieldValidator.getFieldType(textBox)) && textBox.getUseDateTimePicker()) {
					EventDispatcher.getInstance().dispatchEvent(type, sender, options);
					ClientEventHub.handleItemIndex(control, cb.getPosition());
					return;
				}
				if (textBox.getEditDialogEnabled() && !textBox.getEditDialogOpened()) {
					textBox.setEditDialogOpened(true);
					EventDispatcher.getInstance().dispatchEvent(type, sender, options);
					ClientEventHub.notifyItemInt(control, cb.getPosition());
					return;
				}
				break;
			case KEY_PRESS:
				// The selection start and end are passed to validateControl as field and len.
				int field = textBox.getSelectionStart();
				int len = textBox.getSelectionEnd();
				String text = "";
				int code = 0;
				if (options instanceof KeyEvent) {
					KeyEvent event = (KeyEvent) options;
					// System keys return before validation and dispatch.
					if (event.isSystem()) {
						return;
					}
					// KeyEvent.ACTION_MULTIPLE is used for soft-keyboard input
					if (event.getAction() == KeyEvent.ACTION_MULTIPLE && event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {
						text += event.getCharacters();
					}					
					else {
						text += (char) event.getUnicodeChar();
					}				
				} else if (options instanceof Integer) {
					code = (Integer) options;
				}
				ClientEventHub.validateControl(window, control, GuiEnums.KeyModifier.MODIFIER_NONE, code, field, len, text, true, "-1");
				break;
			default:
				break;
			}
			EventDispatcher.getInstance().dispatchEvent(type, sender, options);
		}
	}

	public void sendKeyDown(MgTextBox editor) {
		// A synthetic down event for key 1 without shift, so KEY_DOWN only reaches the common
		// dispatch.
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1);
		getInstance().handleEvent(EventType.KEY_DOWN, editor, event);
	}

	public void sendBackspace(MgTextBox editor) {
		getInstance().handleEvent(EventType.KEY_PRESS, editor, KeyEvent.KEYCODE_DEL);
	}

	public void sendTabKey(MgTextBox editor) {
		// The tab goes through the editor's own onKeyDown rather than through handleEvent.
		editor.onKeyDown(KeyEvent.KEYCODE_TAB, new KeyEvent(KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_TAB));
	}

}
