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

	public int getIndex() {
		return index;
	}

	@Override
	public TableColumn getItem() {
		return item;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	private final TableControl owner;

	@Override
	public int getItemIndex() {
		return item == null ? -1 : this.index;
	}

	public TableItem(TableControl owner, int idx) {
		this.owner = owner;
		this.index = idx;
		this.visible = true;
		int pos = owner.isWrapResults() ? 0 : owner.initState().size();
		this.item = new TableColumn();
		owner.initState().add(pos, this.item);
		setSelected(true);
	}

	@Override
	public void move(int width, boolean isWidthChanged) {
		moveTo(width, isWidthChanged, false);
	}

	public void moveTo(int pos, boolean isResizing, boolean reset) {
		position = pos;
		if (item != null && isResizing) {
			item.setWidth(pos);
			owner.updateHeaderLayout();
			owner.getAdapter().notifyDataSetChanged();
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
	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public int getCurrentPosition() {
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
	public int getBase() {
		return base;
	}

	@Override
	public int getRelativePosition() {
		return position - offset;
	}

	public void setBase(int val) {
		base = val;
	}
}
