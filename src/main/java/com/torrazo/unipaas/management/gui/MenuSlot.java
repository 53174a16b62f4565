package com.torrazo.unipaas.management.gui;

/**
 * Pairs a menu item with a flag. Both fields are public and start as null and false.
 */
public class MenuSlot {
	
	/**
	 * reference to the menu that this slot represent
	 */
	public MenuItem2 item;
	
	public boolean flagged;
    	
}
