/*
 * Holds the columns of a table control in its own list field and rebuilds that list in a given
 * order.
 */
package com.torrazo.controls;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class TableColumnList extends ArrayList<TableColumn>
{
	public TableControl tableControl;
	
	ArrayList<TableColumn> columns;

	public TableColumnList(TableControl value)
	{
		tableControl = value;
		columns = new ArrayList<TableColumn>();
	}

	/**
	 * Position i of the new list takes the column at columns[i]. Example: A,B,C with {2,0,1} gives
	 * C,A,B; an out-of-range index throws.
	 */
	public void reorderColumns(Integer[] columns)
	{
	    ArrayList<TableColumn> newColumns = new ArrayList<TableColumn>(this.columns.size());

        for (int i = 0; i < columns.length; i++) {
            newColumns.add(i, this.columns.get(columns[i]));
	    }
        
        this.columns.clear();
        this.columns = newColumns;		
	};
}
