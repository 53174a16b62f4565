/*
 * Connects Android button-style views (check boxes, switches, two-state buttons and MgButton) to
 * the client's control model. bindView installs the listeners. Touch, click and focus callbacks
 * then reach handleEvent, which looks up the view's ControlKey in ViewRegistry and updates the
 * selected flag in the view's tag. From there it either reports to ClientEventHub, hands off to
 * ViewHelper, or passes the event on to EventDispatcher. One shared instance is created lazily by
 * getInstance. Views without a registry binding are ignored by handleEvent.
 */
package com.torrazo.unipaas.gui.low;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import com.torrazo.controls.MgButton;
import com.torrazo.controls.MgCheckBox;
import com.torrazo.controls.MgTwoStateButton;
import com.torrazo.controls.SwitchControl;
import com.torrazo.controls.TableControl;
import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.control.Control;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.ClientEventHub;

public class ButtonHandler extends ControlEventDispatcher {

	private static ButtonHandler instance;
	
	/**
	 * Forwards every checked-state change to the inherited checkStateChanged with no options, and
	 * prints any exception so it does not escape into the Android callback.
	 */
	CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean b) {
			try { checkStateChanged(buttonView, null); } 
			catch (Exception e) { e.printStackTrace(); }	
		}
	};

	/**
	 * Like checkListener, but afterwards it requests focus for the form at index g_FormNumber in
	 * g_Forms, so focus returns to the current form after the toggle.
	 */
	CompoundButton.OnCheckedChangeListener focusListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean b) {
			try {
				checkStateChanged(buttonView, null);
				CoreApplication.getInstance().g_Forms.get(CoreApplication.getInstance().g_FormNumber).requestFocus();
			} 
			catch (Exception e) { e.printStackTrace(); }
		}
	};

	public static ButtonHandler getInstance() {
		if (instance == null)
			instance = new ButtonHandler();
		return instance;
	}

	private ButtonHandler() {
	}

	/**
	 * The two type checks are independent, so a view matching both gets both sets of listeners.
	 */
	public void bindView(View view) {
		if (view instanceof MgCheckBox || view instanceof SwitchControl || view instanceof MgTwoStateButton) {
			CompoundButton check = (CompoundButton)view;
			// The listener is chosen per view by ViewHelper.getCheckListener, not taken from the
			// fields of this class.
			CompoundButton.OnCheckedChangeListener listener = ViewHelper.getCheckListener(check);
			((CompoundButton) view).setOnCheckedChangeListener(listener);
		}

		if (view instanceof MgButton) {
			((MgButton) view).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						ButtonHandler.this.click(v, null);
					} 
					catch (Exception e) { e.printStackTrace(); }	
				}
			});

			view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean gotFocus) {
					if (gotFocus) {
						// A button taking focus hides the soft keyboard.
						GuiUtils.hideKeyboard(v);
					}
				}
			});
			
			// Returns false, so the button's own press and click handling still runs after this
			// listener.
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					ViewRegistry vr = ViewRegistry.getInstance();
					// The view must already be registered, because the binding and its control are
					// dereferenced directly.
					ControlKey cp = vr.getBinding(v);
					ControlNode cn = (ControlNode)cp.getControl();
					ControlNode nn = cn.getNextNode();
					
					// When the next node's view is a TableControl that suppresses scrolling, the
					// long press is cancelled.
					if (nn != null)
						if (vr.get(nn) instanceof TableControl && ((TableControl)vr.get(nn)).isScrollSuppressed())
					    	v.cancelLongPress();
					
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Raising gotFocus on the down event makes focus handling run before the
						// press is processed.
						if (!v.isFocused()) {
							try { ButtonHandler.getInstance().gotFocus(v, null); } 
							catch (Exception e) { e.printStackTrace(); }	
						}
					}
					
					if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						MgButton editText = (MgButton) v;
						ControlKey ck = ViewRegistry.getInstance().getBinding(editText);
						ControlNode cx = (ControlNode)ck.getControl();
						
						// Release and cancel are both reported as MOUSE_DOWN, with the raw
						// MotionEvent as options.
						ButtonHandler.this.handleEvent(EventType.MOUSE_DOWN, (MgButton) v, event);
					}
					
					return false;
				}
			});
		}
	}

	@Override
	public void handleEvent(EventType type, Object sender, Object options) {
		ViewRegistry vr = ViewRegistry.getInstance();
		View view = (View) sender;
		ControlKey cp = vr.getBinding(view);
		boolean isButton = view instanceof Button;
		boolean isCheck = view instanceof 
				MgCheckBox || view instanceof SwitchControl;
		
		// MOUSE_DOWN on a Button refreshes the view, goes to ViewHelper.handleTouch and returns.
		// GOT_FOCUS returns for buttons and check views. CLICK returns for every view, so clicks
		// never reach EventDispatcher.
		if (cp != null) {
			Control control = cp.getControl();
			switch(type) {
			case MOUSE_DOWN:
				ViewHelper.setTagSelected(view, true);
				if (isButton)
					ViewHelper.refreshView(view);
				if (isButton) {
					ViewHelper.handleTouch(cp, (View) sender, (MotionEvent) options);
					return;
				}
				break;
			case GOT_FOCUS:
				ViewHelper.setTagSelected(view, false);
				if (isButton) {
					ViewHelper.refreshView(view);
					setFocusState(view, false);
				}
				if (isButton || isCheck)
					return;
				break;
			case CLICK:
				if (isButton) {
					// CLICK assumes the view's tag is an ItemViewTag; its sorted flag is passed on
					// with the text.
					boolean sbf = ((ItemViewTag) view.getTag()).sorted;
					// A missing control is reported as an empty clicked name.
					ClientManager.setClickedName(control == null ? "" : control.getControlName());
					ClientEventHub.notifyItemString(ViewHelper.getControlText(view), control, cp.getPosition(), sbf);
					ViewHelper.setTagSelected(view, false);
					ViewHelper.refreshView(view);
				}
				return;
			default:
				break;
			}
			// Reached for MOUSE_DOWN on non-Button views, GOT_FOCUS on views that are neither
			// buttons nor checks, and every type without its own case.
			EventDispatcher.getInstance().dispatchEvent(type, sender, options);
		}
	}
	
	private static void setFocusState (View view, boolean focus) {
	}

}
