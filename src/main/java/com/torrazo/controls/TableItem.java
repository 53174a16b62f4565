/*
 * Represents one table item: an index, a position used as its width, an offset, a base, min/max
 * width limits and a TableColumn that it registers with the owning TableControl. moveTo is the
 * path every width change takes: it stores the position and, when resizing, pushes the width to
 * the column and refreshes the header layout and the adapter; when reset is requested, it re-lays
 * headers from the start or from this item's index.
 */
package com.torrazo.controls;

// Represents an item in the table
public class TableItem implements ControlProperties {
	private int position; // item position
	private int index; // item index
	private int offset; // subtracted from the position to get the relative position
	private int base;
	private TableColumn item; // the item
	private boolean selected;
	private boolean visible;
	private int minWidth;
	private int maxWidth = Integer.MAX_VALUE;

	public int getIndex() {
		return index;
	}

	@Override
	public TableColumn getInfo() {
		return item;
	}

	@Override
	public boolean isItemSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	private final TableControl owner;

	@Override
	public int getValue() {
		// The constructor always creates item, so -1 is returned only if item is null.
		return item == null ? -1 : this.index;
	}

	public TableItem(TableControl owner, int idx) {
		this.owner = owner;
		this.index = idx;
		this.visible = true;
		// Wrapping tables insert the new column at the front; otherwise pos is the list size taken
		// before the add, which appends it.
		int pos = owner.isWrapResults() ? 0 : owner.initState().size();
		this.item = new TableColumn();
		owner.initState().add(pos, this.item);
		// New items start selected.
		setSelected(true);
	}

	@Override
	public void setSize(int width, boolean isWidthChanged) {
		moveTo(width, isWidthChanged, false);
	}

	public void moveTo(int pos, boolean isResizing, boolean reset) {
		position = pos;
		if (item != null && isResizing) {
			item.setWidth(pos);
			owner.updateHeaderLayout();
			owner.getItemAdapter().notifyDataSetChanged();
		}
		if (reset) {
			if (owner.isWrapResults()) {
				owner.resetHeadersFrom(0);
			} else {
				owner.resetHeadersFrom(index);
			}
		}
	}

	@Override
	public boolean isResizable() {
		return visible;
	}

	public void setResizable(boolean visible) {
		this.visible = visible;
	}

	@Override
	public int getWeight() {
		return position;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int pos) {
		position = pos;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	@Override
	public int getExtent() {
		return base;
	}

	@Override
	public int getSize() {
		// Relative position, for example position 120 with offset 20 gives 100.
		return position - offset;
	}

	public void setBase(int val) {
		base = val;
	}

	public int getWidth2() {
		return position;
	}

	public void setWidth2(int width, boolean refresh) {
		moveTo(width, refresh, false);
	}

	/** Resizes the item within its minimum and maximum width; notify resets the following headers. */
	public void resize(int width, boolean refresh, boolean notify) {
		// Clamps the width, for example min 40 and max 200 turn 300 into 200 and 10 into 40; if
		// min exceeds max, min wins.
		moveTo(Math.max(minWidth, Math.min(maxWidth, width)), refresh, notify);
	}

	public int getMinWidth() {
		return minWidth;
	}

	public void setMinWidth(int minWidth) {
		this.minWidth = minWidth;
	}

	public int getMaxWidth() {
		return maxWidth;
	}

	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}

	public int getColumnIndex() {
		return index;
	}

	/** @return the position of the item's header among the table headers */
	public int getColumnOrder() {
		// Yields -1 when the column's header view is not a child of the header layout.
		return owner.getTableHeaderLayout().indexOfChild(item.getHeaderView());
	}

	public TableColumn getHeaderItem() {
		return item;
	}
}
