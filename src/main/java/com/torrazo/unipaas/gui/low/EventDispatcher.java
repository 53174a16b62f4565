package com.torrazo.unipaas.gui.low;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrazo.controls.MgComboBox;
import com.torrazo.controls.MgTabControl;
import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.control.Control;
import com.torrazo.richclient.control.ControlParent;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.gui.GuiEnums;

/**
 * This class translates control events into calls to the client event hub,
 * using the view registry to find the control bound to the sender view.
 */
public class EventDispatcher extends ControlEventDispatcher {

	/**
	 * This singleton instance is used to implement controls events.
	 */
	private static EventDispatcher instance = null;

	/**
	 * Gets the unique control dispatcher instance on which Magic events are
	 * expected.
	 * 
	 * @return Object of type {@code EventDispatcher} singleton.
	 */
	public static EventDispatcher getInstance() {
		if (instance == null)
			instance = new EventDispatcher();
		return instance;
	}

	private EventDispatcher() {
	}

	private boolean isKeyHandled(Control control, int keyCode, View v, GuiEnums.KeyModifier modifier) {
		return false;
	}

	public static void notifyKey(KeyEvent event, View view) {
	}

	private static boolean shouldForwardKey(KeyEvent event) {
		return false;
	}

	private String keyLabel(View view, int keyCode,
			GuiEnums.KeyModifier modifier) {
		if (view instanceof MgComboBox) {
		}
		return "" + (-1);
	}

	/**
	 * Passes no key, so dispatchEvent resolves it from the view's tag.
	 */
	@Override
	public void handleEvent(EventType eventType, Object param1, Object param2) {
		dispatchEvent(eventType, param1, param2, null);
	}

	/**
	 * param1 must be a View. Callers that already resolved the key pass it in, which skips the tag
	 * lookup. Events for unbound views are dropped, and they do not wake waiters.
	 */
	public void dispatchEvent(EventType eventType, Object param1, Object param2, ControlKey controlKey) {

		Object[] params = null;
		boolean isEvaluating = false;

		ViewRegistry viewRegistry = ViewRegistry.getInstance();

		View user = (View) param1;

		if (controlKey == null) {
			// Get the ControlKey from the user object's specific tag.
			controlKey = viewRegistry.getBinding(user);
		}

		if (controlKey != null) {
			Control control = controlKey.getControl();
			ControlParent window = controlKey.getWindow();

			String param = null;

			// Wakes a thread waiting on the client lock before the event itself is processed.
			notifyWaiters(eventType);

			switch (eventType) {
			case KEY_DOWN:
				{
					KeyEvent event = (KeyEvent) param2;

					handleKeyDown(user, control, window, event);
				}
				break;

			case GOT_FOCUS:
				if (control != null) {
					ViewHelper.setTagObject((ViewGroup) CoreApplication.getInstance().g_Forms
							.get(CoreApplication.getInstance().g_FormNumber.intValue()), controlKey);
				}
				break;

			case MOUSE_DOWN:
				// Subforms skip touch handling, the tab index and the item update.
				if (control != null && !control.isSubform()) {
					if (!control.isSubform() && !control.isTab()) {
						// initiate touch event
						ViewHelper.handleTouch(controlKey, (View) param1, (MotionEvent) param2);
					}
					if (!control.isDotnet()) {
						MgTabControl tabControl = param1 instanceof MgTabControl ? (MgTabControl) param1 : null;
						if (tabControl != null) {
							// Integer.MIN_VALUE means no pending index. A pending index is used
							// once and then reset; otherwise the pager's current page is sent.
							if (((ItemViewTag) tabControl.getTag()).getIndex() != Integer.MIN_VALUE)
							{
								param = String.valueOf(((ItemViewTag) tabControl.getTag()).getIndex());
								((ItemViewTag) tabControl.getTag()).setIndex(Integer.MIN_VALUE);
							} else {
								param = String.valueOf(tabControl.getViewPager().getCurrentItem());
							}
							ClientEventHub.notifyItemString(param, control, controlKey.getPosition(), false);
							isEvaluating = true;
						}
					} else {
						params = new Object[] { param1, param2 };
					}
					// The item is set to true only if the form's stored key matches this control,
					// or for tree, image, dotnet and label controls. Clearing the stored key means
					// a later press must store it again.
					if (ViewHelper.matchesTagObject(ViewHelper.findEnclosingForm((View) param1), controlKey)
							|| control.isTree() || control.isImage() || control.isDotnet() || control.isLabel()) {
						try {
							ClientEventHub.updateItemBool(control, controlKey.getPosition(), true);
						} catch (Exception e) {
							e.printStackTrace();
						}
						ViewHelper.clearTagObject(ViewHelper.findEnclosingForm((View) param1));
						isEvaluating = true;
					}
				}

				// Runs even when control is null or a subform.
				ClientEventHub.invokeControl(window, control, params, true, controlKey.getPosition());

				// Container-like controls are reset at position 0, but only when nothing above
				// already evaluated the press.
				if (control != null && !control.isSubform() && !isEvaluating && control.isContainerLike()
						&& ClientEventHub.conditionHolds()) {
					try {
						ClientEventHub.updateItemBool(control, 0, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

			case DISPOSED:
				if (window != null) {
					// clear window from the registry
					viewRegistry.remove(window);
				} else {
					// Only views whose tag has enabled set to false are unbound. The tag must be
					// an ItemViewTag, and the registry slot must still exist.
					if (user != null
							&& ((ItemViewTag) user.getTag()).enabled == false) {
						user.setTag(null);

						viewRegistry.removeAt(control, controlKey.getPosition());

						user.setOnTouchListener(null);
					}
				}
				break;
			case CHECK_STATE_CHANGED:
			case CLICK:
			case SELECTED_INDEX_CHANGED:
				if (control != null) {
					// For selection changes, the text is stored in the tag before it is reported.
					if (eventType == EventType.SELECTED_INDEX_CHANGED)
						ViewHelper.setTagText(user, ViewHelper.getControlText(user));
					ClientEventHub.notifyItemString(ViewHelper.getControlText(user), control, controlKey.getPosition(), true);
					ViewHelper.setTagSelected(user, false);
				}
				break;
			case PRESS:
				if (control != null && !control.isSubform()) {
					// PRESS supplies no MotionEvent, so an ACTION_DOWN at (0,0) is built for
					// handleTouch. It is recycled afterwards because obtain() hands out pooled
					// instances.
					MotionEvent evt = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
							MotionEvent.ACTION_DOWN, 0, 0, 0);
					ViewHelper.handleTouch(controlKey, (View) param1, evt);
					evt.recycle();
				}

				if (control != null
						&& (ViewHelper.matchesTagObject(ViewHelper.findEnclosingForm((View) param1), controlKey)
								|| control.isTree())) {
					// Exceptions here are ignored. The stored key is cleared only if the update
					// succeeds.
					try {
						ClientEventHub.updateItemBool(control, controlKey.getPosition(), true);
						ViewHelper.clearTagObject(ViewHelper.findEnclosingForm((View) param1));
					} catch (Exception e) {
					}
				}

				ClientEventHub.handleControlEvent(window, control, controlKey.getPosition());
				break;
			default:
				break;
			}
		}
	}

	private void handleKeyDown(View view, Control control, ControlParent window, KeyEvent event) {

		// keyPending suppresses exactly one KEY_DOWN and is then cleared.
		boolean suppressKey = (view.getTag() instanceof ItemViewTag && ((ItemViewTag) view.getTag()).keyPending);
		if (suppressKey == true) {
			((ItemViewTag) view.getTag()).keyPending = false;
		} else {
			GuiEnums.KeyModifier modifier = GuiEnums.KeyModifier.MODIFIER_NONE;

			if (isKeyHandled(control, event.getKeyCode(), view, modifier)) {
				String keyLabel = "" + (-1);
				if (control == null || !control.isDotnet()) {
					keyLabel = keyLabel(view, event.getKeyCode(), modifier);
				}

				ClientEventHub.validateControlSimple(null, control, modifier, event.getKeyCode(), keyLabel, false);
				notifyKey(event, view);
			} else {
				int actualStart = 0;
				int actualEnd = 0;
				if (control == null || !control.isDotnet()) {
					if (view instanceof TextView) {
						TextView textBox = (TextView) view;
						if (modifier != GuiEnums.KeyModifier.MODIFIER_NONE) {
							if (modifier == GuiEnums.KeyModifier.MODIFIER_SHIFT) {
							}
						}
						// The selection range is sent only for TextViews of non-dotnet controls;
						// every other case sends 0,0.
						actualStart = textBox.getSelectionStart();
						actualEnd = textBox.getSelectionEnd();
					}
				}

				if (shouldForwardKey(event)) {
					notifyKey(event, view);
				}

				ClientEventHub.validateControl(window, control, modifier, event.getKeyCode(), actualStart, actualEnd, null, false,
						"" + (-1));
			}
		}
	}

	/**
	 * Only user-input events wake a waiter. notify() wakes at most one thread and must be called
	 * while holding the lock's monitor.
	 */
	private void notifyWaiters(EventType eventType) {
		switch (eventType) {
		case KEY_DOWN:
		case MOUSE_DOWN:
		case CHECK_STATE_CHANGED:
		case CLICK:
		case SELECTED_INDEX_CHANGED:
		case CLOSED:
		case MOUSE_WHEEL:
		case MOUSE_DBLCLICK:
		case PREVIEW_KEY_DOWN:
		case SPLITTER_MOVED:
		case MOVE:
		case COLUMN_CLICK:
		case MENU_OPENING:
		case REORDER_STARTED:
		case LINK_CLICKED:
			Object lock = ClientManager.getLock();
			synchronized (lock) {
				lock.notify();
			}
			break;
		default:
			break;
		}
	}
}
