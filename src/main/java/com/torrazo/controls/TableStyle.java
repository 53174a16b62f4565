/*
 * Holds the colors and the highlight mode for one table control, with getters and setters for
 * each.
 */
package com.torrazo.controls;

import android.graphics.Color;

import com.torrazo.unipaas.gui.GuiEnums;

public class TableStyle
{
	private int selectionColor;

	public int getSelectionColor() {
		return selectionColor;
	}

	public void setSelectionColor(int selectionColor) {
		this.selectionColor = selectionColor;
	}

	private int textColor;
	

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public void setBorderColor(int color) {
		this.borderColor = color;
		
	}

	private int borderColor;
	private GuiEnums.RowHighlightStyle highlightMode;

	public GuiEnums.RowHighlightStyle getHighlightMode() {
		return highlightMode;
	}

	public void setHighlightMode(GuiEnums.RowHighlightStyle highlightMode) {
		this.highlightMode = highlightMode;
	}

	protected final TableControl tableControl;
	
	
	
	public TableStyle(TableControl tableControl)
	{
		this.tableControl = tableControl;	
		// Defaults are a blue selection, black text, a gray border and control-background
		// highlighting; the table control itself is fixed once set.
		this.setSelectionColor(Color.BLUE);
		this.setTextColor(Color.BLACK);
		this.setBorderColor(Color.GRAY);
		this.setHighlightMode(GuiEnums.RowHighlightStyle.HIGHLIGHT_BACKGROUND_CONTROLS);
	}
}
