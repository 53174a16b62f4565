/*
 * Processes layout and disposal events for views through one shared handler, then forwards each of
 * them to EventDispatcher. Placement layout runs the layout adapter stored in the view's
 * ItemViewTag, if there is one. Disposal releases the ViewWrapper found in the view's tag data.
 */
package com.torrazo.unipaas.gui.low;

import android.view.View;

public class LayoutHandler extends ControlEventDispatcher {
	/**
	 * This singleton instance is used to implement controls events.
	 */
	private static LayoutHandler instance = null;

	public static LayoutHandler getInstance() {
		if (instance == null)
			instance = new LayoutHandler();
		return instance;
	}

	private LayoutHandler() {
	}

	@Override
	public void handleEvent(EventType eventType, Object param1, Object param2) {
		// param1 must be a View, and no ControlKey is passed on from this entry point.
		dispatchLayoutEvent(eventType, (View) param1, param2, null);
	}

	public void dispatchLayoutEvent(EventType eventType, View target, Object param, ControlKey controlKey) {

		// handle layout event
		ViewWrapper wrapper = ViewHelper.getTagData(target);
		
		switch (eventType) {
		case PLACEMENT_LAYOUT: {
			ControlLayoutHelper layoutHelper = ((ItemViewTag) target.getTag()).getAdapter();
			if (layoutHelper != null) {
				// A view without an adapter is skipped quietly, and the event is still forwarded.
				layoutHelper.layout(target, param);
			}
			break;
		}
		case DISPOSED:
			wrapper.release();
			break;
		default:
			break;
		}
		
		// forward to the event dispatcher
		EventDispatcher.getInstance().dispatchEvent(eventType, target, param, controlKey);
	}

}
