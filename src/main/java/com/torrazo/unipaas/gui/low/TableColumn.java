/*
 * Adapts one table column, held as a TableItem, to the GuiControl and ControlProperties contracts.
 * The constructor gathers the rows that belong to the column as its cells, creates the header item
 * with a tag that points back to this object, and adds the header view to the table. After that,
 * most width, size and selection calls go straight to the TableItem. Sort state lives on the
 * header item, and setting it on one column clears it on every other column of the same
 * TableManager.
 */
package com.torrazo.unipaas.gui.low;

import com.prirara.java.elemnts.ContentAlignmentEnum;
import com.prirara.java.elemnts.Font;
import com.torrazo.controls.ControlProperties;
import com.torrazo.controls.TableControl;
import com.torrazo.controls.TableHeaderItem;
import com.torrazo.controls.TableItem;
import com.torrazo.richclient.control.Control;

import java.util.ArrayList;

public  class TableColumn extends GuiControl implements ControlProperties
{
	public boolean visible2;
	public boolean sortable;
	private boolean columnPlacement;

	private TableControl tableControl;
	private TableManager table;
	private ArrayList<Control> cells;

	TableItem columnControl;

	public TableColumn(TableManager table, Control parent, int index)
	{
		super(parent, table.getTable());

		this.table = table;

		cells = new ArrayList<Control>();
		ArrayList<Control> rows = table.getRows();

		// A row belongs to this column when its index is one more than the column index; for index
		// 2, rows with getIndex() 3 are kept, and each is renumbered 0, 1, 2 in the order found.
		for (int i=0; i<rows.size(); i++)
		{
			Control row = rows.get(i);
			if (row.getIndex()-1==index)
			{
				cells.add(row);
				table.setRowIndex(row, cells.size() - 1);	  
			}
		}

		tableControl = table.getTable();

		columnControl =  new TableItem(tableControl, index);
		// The tag is created before addHeader and its state set afterwards, so the header view
		// carries an ItemViewTag whose state is this column.
		this.getHeaderItem().dataItem= new ItemViewTag(); 
		ItemViewTag tag = (ItemViewTag) this.getHeaderItem().dataItem;

		tableControl.addHeader(getHeaderItem().getHeaderView());

		tag.setState(this);

	}

	public int getWidth2(){
		return columnControl.getWidth2();

	}

	public void setWidth2(int value, boolean refresh)
	{

		columnControl.setWidth2(value, refresh);

	}

	@Override
	public boolean isResizable() {
		return columnControl.isResizable();
	}
	@Override
	public boolean isSelected()
	{
		return super.isSelected();


	}

	@Override
	public void setSelected(boolean selected)
	{
		// Only a real change refreshes the header layout and the item adapter; the TableItem and
		// the base selection are set in every case.
		if (isSelected()!=selected)
		{
			setSelectedBase(selected);
			tableControl.updateHeaderLayout();
			tableControl.getItemAdapter().notifyDataSetChanged();
		}

		columnControl.setSelected(selected);
		super.setSelected(selected);

	}
	public int getColumnOrder() {
		return columnControl.getColumnOrder();
	}

	public int getColumnIndex() {
		return columnControl.getColumnIndex();
	}

	public com.torrazo.controls.TableColumn getHeaderItem() {
		return columnControl.getHeaderItem();
	}

	public int getMinWidth() { // the column's index, by which its table finds it (ControlList.findById)
		return columnControl.getIndex();
	}

	public int getMaxWidth() {
		return columnControl.getMaxWidth();
	}

	public void resize(int value, boolean refresh, boolean notify) {
		columnControl.resize(value, refresh, notify);
	}

	public void setResizable(boolean value) {
		columnControl.setResizable(value);
	}

	public void setMinWidth(int value) {
		columnControl.setMinWidth(value);
	}

	public void setMaxWidth(int value) {
		columnControl.setMaxWidth(value);
	}

	/**
	 * The empty override keeps the base class's default alignment from running for columns.
	 */
	@Override
	@SuppressWarnings("static-method")
	protected void applyDefaultAlignment() {
		/**
		 * leave empty
		 */

	}

	/**
	 * returns the control's text
	 */
	@Override
	public String getText()
	{
		return super.getText();
	}

	@Override
	//Sets the header font
	public void setFont(Font value)
	{
		// The font goes only to the header item; the base control's font is left as it is.
		getHeaderItem().setFont(value); 
	}

	//Sets the control text
	@Override
	public void setText(String value)
	{
		// The base text is set first, so the header receives the value as getText returns it.
		super.setText(value);
		if (getHeaderItem()!=null)
			getHeaderItem().setText(getText());
	}

	@Override
	public void setContentAlignment(ContentAlignmentEnum.ContentAlignment value)
	{
		super.setContentAlignment(value);
		if (getHeaderItem()!=null)
			getHeaderItem().setAlignment( value);
	}

	public void setSelectedBase(boolean value)
	{  
		super.setSelected(value);
	}



	@Override
	//Returns the width of this control
	public int getWidth()
	{
		// The width reported here is the TableItem's position, which is kept apart from getWidth2.
		return columnControl.getPosition();
	}
	/**
	 * Setter of the width of this control
	 */
	@Override
	public void setWidth(int value)
	{ 
		columnControl.setPosition(value);

	}

	public void removeColumn()
	{
		// Removes only the column's control from the view registry; the header and cells are not
		// touched here.
		ViewRegistry.getInstance().remove(getControl()); 
	}

	public ArrayList<Control> getCells() { return cells; }

	public void setOrgWidth(int value) { columnControl.setOffset(value); }

	public void setStartPos(int value) { columnControl.setBase(value); }

	public void setColumnPlacement(boolean value) { columnPlacement = value; }

	@Override
	public void setSize(int size, boolean refresh) { columnControl.setSize(size, refresh); }

	@Override
	public int getWeight() { return columnControl.getWeight(); }

	/** @return the width the column grew by since its original width, when its controls follow it */
	@Override
	public int getSize() { return columnPlacement ? columnControl.getSize() : 0; }

	@Override
	public int getExtent() { return columnControl.getExtent(); }

	@Override
	public boolean isItemSelected() { return columnControl.isItemSelected(); }

	@Override
	public com.torrazo.controls.TableColumn getInfo() { return columnControl.getInfo(); }

	@Override
	public int getValue() { return columnControl.getValue(); }

	public void setSortState(int sortState){
		// -1 clears the sort, 0 sets UP and 1 sets DOWN; any other value leaves this header
		// unchanged.
		switch (sortState)
		{
		case -1:
			getHeaderItem().setSortType(TableHeaderItem.SortOrder.NON);
			break;
		case 0:
			getHeaderItem().setSortType(TableHeaderItem.SortOrder.UP);
			break;
		case 1:
			getHeaderItem().setSortType(TableHeaderItem.SortOrder.DOWN);
			break;
		}

		ArrayList<ControlProperties> cols = table.getItems();
		for (int i=0; i<cols.size(); i++)
		{
			// Every item of the table is cast to TableColumn, so the table must hold only columns;
			// all other headers are reset to NON, leaving at most one column with a sort mark.
			TableColumn col = (TableColumn)cols.get(i);
			if (col!=this && col.getHeaderItem()!=null)
				col.getHeaderItem().setSortType(TableHeaderItem.SortOrder.NON);
		}
	}

	public int getSortDirection(){
		int sortDirection = -1;
		// NON and DOWN both read as 0 and UP as 1; any other sort type leaves -1. After
		// setSortState(0) this returns 1, and after setSortState(1) it returns 0.
		switch (getHeaderItem().getSortType())
		{
		case NON:
		case DOWN:
			sortDirection = 0;
			break;
		case UP:
			sortDirection = 1;
			break;
		}

		return sortDirection;
	}

}
