/*
 * A lazily created singleton that passes control events to the layout handler, but only for
 * controls bound in the view registry.
 */
package com.torrazo.unipaas.gui.low;

import android.view.View;

class DefaultEventHandler extends ControlEventDispatcher {
	private static DefaultEventHandler instance;
	
	static DefaultEventHandler getInstance() {
		if (instance == null)
			instance = new DefaultEventHandler();
		return instance;
	}
	private DefaultEventHandler() {	
	}

	void attachView(View view){
	}
	/* (non-Javadoc)
	 * @see com.torrazo.unipaas.gui.low.ControlEventDispatcher#handleEvent(com.torrazo.unipaas.gui.low.ControlEventDispatcher.EventType, java.lang.Object, java.lang.Object)
	 */
	@Override
	public void handleEvent(EventType eventType, Object control, Object args) {
		// With no binding the event is dropped silently, and the switch below is never reached.
		ControlKey key = ViewRegistry.getInstance().getBinding(control);
		if (key != null) {
			Object controlTag = key.getControl();
			if (controlTag == null) {
				key.getWindow();
			}
			switch (eventType) {
			case PLACEMENT_LAYOUT:
			case BEFORE_REORDER:
			case REORDER_ENDED:
				LayoutHandler.getInstance().handleEvent(eventType, control, args);
				break;
			default:
				// Events not listed above go to the same layout handler as the listed ones.
				LayoutHandler.getInstance().handleEvent(eventType, control, args);
			}
		}
	}
}
