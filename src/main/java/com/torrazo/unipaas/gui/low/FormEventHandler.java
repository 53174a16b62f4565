/*
 * Handles form-level events from a single shared handler and forwards every event to
 * EventDispatcher. attachListeners wires long presses to handleLongPress, and lets touches through
 * only while the application's filter view is shown. handleEvent resolves the form's window from
 * the ControlKey bound to its tag, then acts per event. It reports resize ends and closing and
 * disposal to ClientEventHub, runs placement layout, and sends back presses to the executor as an
 * Esc key.
 */
package com.torrazo.unipaas.gui.low;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.torrazo.controls.ControlBase;
import com.torrazo.controls.MyForm;
import com.torrazo.controls.Subform;
import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.control.ControlParent;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.management.gui.BaseForm;

/**
 * Handles form events and forwards them to the event dispatcher.
 */
public class FormEventHandler extends ControlEventDispatcher {

	/**
	 * This singleton instance is used to implement controls events.
	 */
	private static FormEventHandler instance = null;

	/**
	 * Gets the unique form event handler instance.
	 * 
	 * @return Object of type {@code FormEventHandler} singleton.
	 */
	public static FormEventHandler getInstance() {
		if (instance == null)
			instance = new FormEventHandler();
		return instance;
	}

	private FormEventHandler() {
	}

	public void attachListeners(View baseView) {
		baseView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View newView) {
				return handleLongPress(newView);
			}
		});

		// This event is to support touch block state.
		baseView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the touch, so touches reach the form only while the
				// filter is shown.
				return CoreApplication.getInstance().getFilter().isShown() ? false : true;
			}
		});
	}

	@Override
	public void handleEvent(EventType eventType, Object param1, Object param2) {

		ViewRegistry viewRegistry = ViewRegistry.getInstance();

		// With no binding, window stays null, and that null is what ClientEventHub and processKey
		// receive.
		ControlKey controlKey = viewRegistry.getBinding(param1);

		ControlParent window = null;

		if (controlKey != null) {
			window = controlKey.getWindow();
		}

		// param1 must be a ControlBase; any other object fails this cast.
		ControlBase controlBase = ((ControlBase) param1);

		switch (eventType) {

		case RESIZE_END:
			// Only the control currently being resized reports its resize end.
			if (ViewHelper.getResizingControl() == controlBase) {
				ClientEventHub.handleControl(window);
			}
			break;

		case PLACEMENT_LAYOUT:

			ControlLayoutHelper controlLayoutHelper = ((ItemViewTag) ((View) param1).getTag()).getAdapter();
			// A form with no layout adapter yet schedules the same event again after 100 ms on the
			// current thread's looper. It keeps rescheduling until an adapter exists, and every
			// attempt is also dispatched below.
			if (controlLayoutHelper != null) {
				controlLayoutHelper.layout(param1, param2);
			} else if (param1 instanceof MyForm) {
				// retry the layout later
				final MyForm form = (MyForm) param1;
				Handler handler = new Handler();
				Runnable r = new Runnable() {
					@Override
					public void run() {
						FormEventHandler.getInstance().handleEvent(EventType.PLACEMENT_LAYOUT, form, null);
					}
				};
				handler.postDelayed(r, 100L);
			} else if (param1 instanceof Subform) {
				Subform subform = (Subform) param1;
				// A subform without an adapter is only flagged as pending.
				subform.layoutPending = true;
			}
			break;

		case CLOSING:
			ClientEventHub.testControl(window);
			break;

		case DISPOSED:
			ClientEventHub.notifyControl(window);
			break;

		case BACK_PRESSED: // sent as the Esc key (27)
			try {
				ClientManager.getInstance().getExecutor()
						.processKey((BaseForm) window, null, GuiEnums.KeyModifier.MODIFIER_NONE,
								27, 0, 0, null, null, false, "-1",
								2003);
			} catch (Exception e) {
				// A failure in key processing is logged, and the event is still dispatched below.
				e.printStackTrace();
			}
			break;
		default:
			break;
		}

		// Every event type, including those handled above, reaches EventDispatcher together with
		// the possibly null controlKey.
		EventDispatcher.getInstance().dispatchEvent(eventType, param1, param2, controlKey);
	}

}
