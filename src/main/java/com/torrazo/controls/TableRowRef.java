/*
 * Holds a reference to a table row that callers may replace.
 */
package com.torrazo.controls;

public class TableRowRef
{
	public TableRow row;

	public TableRowRef( TableRow tableRow)
	{
		row = tableRow;
	}
}
