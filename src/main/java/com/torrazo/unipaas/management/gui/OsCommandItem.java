package com.torrazo.unipaas.management.gui;

import com.torrazo.unipaas.gui.GuiEnums;

/**
 * Item of kind OSCOMMAND. wait is a boxed Boolean, so it stays null until set, and showMode starts
 * as SHOW_NORMAL.
 */
public class OsCommandItem extends MenuItem2 {
	public String path;
	public String arguments;
	public int action;

	/** whether to wait for the process to end **/
	public Boolean wait;

	/** a run modes as ShowState */
	public GuiEnums.WindowShowState showMode = GuiEnums.WindowShowState.SHOW_NORMAL;

	/** Construct an OS command menu item */
	public OsCommandItem(MgMenu menu) {
		super(ItemKind.OSCOMMAND, menu);
	}

}
