package com.torrazo.unipaas.gui;

import com.torrazo.richclient.control.Control;

/**
 * reference to a component on some embedded window
 */
public class ComponentRef
{
	private Control richType;

	public final Control getRichType() {
		return richType;
	}
	
	private int index;

	public final int getIndex() {
		return index;
	}

	/**
	 * name of the component within its window
	 */
	public String name;

	/**
	 * Stores the control, index and name exactly as passed; no argument is checked.
	 */
	public ComponentRef(Control richType_, int index_, String name_){
		richType=richType_;
		index=index_;
		name=name_; 
	}
}
