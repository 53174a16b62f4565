/*
 * Keeps a row's index, active flag and controls, and passes itself to its table control for
 * disposal.
 */
package com.torrazo.controls;

import com.torrazo.unipaas.gui.low.ControlList;

public class TableRow
{
	public int index;
	private TableControl tableControl;
	public boolean active;
	public ControlList row;

	public TableRow( int index, TableControl tableControl)
	{
		this.tableControl = tableControl;
		this.index = index;
		row = null;
		active = true;
	}

	/**
	 * Hands this row over to the table control.
	 */
	public void notifyTable()
	{
		tableControl.disposeItem(this);
	}
}
