/*
 * Wraps a view with no underlying target and releases its column and source when destroyed.
 */
package com.torrazo.controls;

import com.torrazo.ui.ViewListener;
import com.torrazo.ui.ViewWrapper;

public  class TableBinding extends ViewWrapper
{
	public ViewListener source;
	public int index;
	public  void setColumn(TableColumn value)
	{
	}

	@Override
	public void destroy()
	{
		super.destroy();
		this.setColumn((TableColumn)null);
		source = null;
	}

	protected TableBinding()
	{
		super(null);
	}
}
