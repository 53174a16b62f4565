/*
 * Identifies a registry binding either by a control and an item position, or by a parent window.
 * Equality compares the control and the window by reference and the position by value.
 */
package com.torrazo.unipaas.gui.low;

import com.torrazo.richclient.control.Control;
import com.torrazo.richclient.control.ControlParent;

public class ControlKey 
{
    private Control		control;
	private ControlParent	window;
	private int		position;
	private WindowRef	ref;
	
	public ControlKey(Control control, int itemPos) {
		this.control = control;
		this.position = itemPos;
	}

	public ControlKey(ControlParent window2) {
		this.window = window2;
	}

	public Control getControl() {
		return control;
	}

	public ControlParent getWindow() {
		return window;
	}

	public int getPosition() {
		return position;
	}

	public WindowRef getRef() {
		return ref;
	}

	@Override
	public boolean equals(Object obj) {
		ControlKey other = (ControlKey) obj;
		return other == this || 
			(other != null	&& other.control == control 
							&& other.position == position
							&& other.window == window);
	}
	public void setPosition(int position) {
		this.position = position;
	}
	/**
	 * The position is left out of the hash, so setPosition can change equality without ever
	 * changing the hash code.
	 */
	@Override
	public int hashCode() {
		return 31 * System.identityHashCode(control) + System.identityHashCode(window);
	}
}
