/*
 * Keeps at most one WindowRef per ControlParent for each of two menu kinds, pulldown and context,
 * each in its own hash table keyed by the parent.
 */
package com.torrazo.unipaas.gui;

import com.torrazo.richclient.control.ControlParent;
import com.torrazo.unipaas.gui.GuiEnums.MenuStyle;
import com.torrazo.unipaas.gui.low.WindowRef;

import java.util.Hashtable;

/**
 * management of contextMenu and pulldownMenu items associated with the ControlParent objects
 */
public class MenuItemMap
{
	protected Hashtable<ControlParent, WindowRef> contextItems; 
	protected Hashtable<ControlParent, WindowRef> pulldownItems; 

	public MenuItemMap()
	{
		reset();
	}

	public void reset()
	{
		// Drops every stored item by replacing both tables; the constructor relies on this to
		// create them.
		pulldownItems = new Hashtable<ControlParent, WindowRef>(); 
		contextItems = new Hashtable<ControlParent, WindowRef>(); 
	}

	protected WindowRef addItem(ControlParent controlParent, MenuStyle menuStyle)
	{
		WindowRef item = new WindowRef(controlParent);

		// Any style other than MENU_STYLE_PULLDOWN, toolbar included, is stored as a context item;
		// adding again for the same parent replaces the earlier WindowRef.
		if (menuStyle == MenuStyle.MENU_STYLE_PULLDOWN)
			pulldownItems.put(controlParent, item);
		else
			contextItems.put(controlParent, item);
		return item;
	}

	public WindowRef getItem(ControlParent controlParent, MenuStyle menuStyle)
	{
		// Returns null when nothing was added for this parent and style.
		return menuStyle == MenuStyle.MENU_STYLE_PULLDOWN ? pulldownItems.get(controlParent) : contextItems.get(controlParent);
	}

	public void removeItem(ControlParent controlParent, MenuStyle menuStyle)
	{
		if (menuStyle == MenuStyle.MENU_STYLE_PULLDOWN)
			pulldownItems.remove(controlParent);
		else
			contextItems.remove(controlParent);
	}
}
