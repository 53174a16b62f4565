/*
 * Keeps a list-view table of form controls in step with its rows. Each row's cell items are built,
 * cached in a per-row list and queued through a UI-thread updater that adds them to the list
 * adapter. Selection, color changes and setIndex record row numbers in dirtyRows. flushPending
 * then either repaints those row views one by one or, when the visible flag has been raised by a
 * scroll, header or row-count change, re-renders the whole page through refreshPage. Colors for
 * rows and items come from this class's alpha fields and a helper that holds the selection color,
 * the text color and the highlight mode.
 */
package com.torrazo.unipaas.gui.low;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import Controls.com.torrazo.ControlWrapper;
import Controls.com.torrazo.LayoutHost;
import Controls.com.torrazo.WeightDistributor;
import com.prirara.java.elemnts.Bounds;
import com.torrazo.controls.ControlProperties;
import com.torrazo.controls.MgComboBox;
import com.torrazo.controls.TableBinding;
import com.torrazo.controls.TableControl;
import com.torrazo.controls.TableRow;
import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.control.Control;
import com.torrazo.support.Logger;
import com.torrazo.support.MiscUtils;
import com.torrazo.ui.ViewListener;
import com.torrazo.ui.ViewWrapper;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.GuiEnums;

import java.util.ArrayList;
import java.util.Hashtable;

public abstract class TableManager extends IndexedControl implements LayoutHost {
	// sizing/layout
	private WeightDistributor layoutHelper;
	/**
	 * Set true by scrolling, setFirstRow and a change in visible row count, and set false by
	 * refreshPage. While false, flushPending repaints single dirty rows; while true, it redraws
	 * the whole page.
	 */
	private boolean visible;
	/**
	 * Holds the selection color, the highlight mode and the color that setBackColor writes and
	 * getBackgroundColor returns.
	 */
	TableControlAdapter colorHelper;
	private GuiEnums.RowSizeMode viewMode;

	/**
	 * Editor shared by bound cells; bindItemView and renderItem move its view between items, and
	 * getDisposer hands it out.
	 */
	private TableBinding editor;
	/**
	 * Set only while updateTopRow runs, so a nested call returns false at once.
	 */
	protected boolean refreshing;

	private Controls.com.torrazo.ControlList controlList;

	@Override
	public WeightDistributor getLayout() {
		return layoutHelper;
	}

	@Override
	public Controls.com.torrazo.ControlList getControls() {
		return controlList;
	}

	private void setControlList(Controls.com.torrazo.ControlList controlList) {
		this.controlList = controlList;
	}

	/**
	 * Added to the header layout height in getHeaderHeight, and also copied into the table's row
	 * height by setHeaderOffset.
	 */
	private int headerOffset;
	private View anchor;
	private int anchorId;
	/**
	 * Row-level control, bound to the table view in the constructor and passed to ClientEventHub
	 * when columns are reordered.
	 */
	protected Control rowData;

	// index structures
	protected int[] visibleIndexes;
	/**
	 * Count of non-line controls found by initRows; it sizes buckets and bounds the per-column
	 * loop in refreshPage.
	 */
	private int visibleColumnCount;
	/**
	 * Maps each control in rows to its ItemState, which holds the control's visible ordinal, or -1
	 * for lines.
	 */
	private Hashtable rowStates;
	private Hashtable<Control, GuiControl> lastItems = new Hashtable<Control, GuiControl>(); // each cell's item in the row built last

	/**
	 * Controls of a single row template; buildRowItems creates one GuiControl per entry for every
	 * row it builds.
	 */
	protected ArrayList<Control> rows;
	/**
	 * Row that setSelectedIndex marks dirty and repaints on the next selection change; it may hold
	 * Integer.MIN_VALUE after selection is cleared.
	 */
	private int lastSelectedIndex;

	// bound editors per visible column
	protected ArrayList<TableBinding>[] buckets;

	// logical scroll position
	protected int scrollPosition;

	protected int firstIndex;

	protected int lastIndex;

	/**
	 * Stored by setFirstRow, which also makes it the table's header height; getScrollOffset
	 * returns it and buildRowItems adds it to each copied top.
	 */
	private int firstRow;

	/**
	 * Largest zero-based column index among non-line controls, or -1 when there are none; showRect
	 * passes it to the space distributor.
	 */
	private int maxDepth;

	/**
	 * Follows the color written by setBackColor.
	 */
	private int activeColor = Color.BLACK;

	/**
	 * Row background for rows where hasCustomColor is true; a nonzero value is also one of the two
	 * conditions of isTableMode.
	 */
	private int bgColor;

	/**
	 * Alpha paired with bgColor and returned by getRowBackAlpha for rows with a custom color.
	 */
	private int bgAlpha = 0xFF;
	private int borderColor = Color.BLACK;

	/**
	 * Alpha returned for the selected row when the paint mode highlights backgrounds; set by
	 * setHighlightColor.
	 */
	private int selectedAlpha = 0xFF;
	private int backgroundAlpha = 0xFF;

	// rows that need to be refreshed on the next flush
	protected ArrayList<Integer> dirtyRows;

	// specifies the display type of table, if it's column or table
	private GuiEnums.ItemScope displayType;

	// currently selected row (Integer.MIN_VALUE = none)
	protected int selectedIndex;

	// table itself
	protected TableControl table;

	// indicates if the table was already shown once
	private boolean initialized;

	/**
	 * Re-lays out the table header when run.
	 */
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			getTable().updateHeaderLayout();
		}
	};

	/**
	 * Hands row item lists from the building thread to the UI thread. setPending appends under
	 * lock, and post schedules updateTask on the current activity's UI thread. Each run takes at
	 * most one queued entry, so one post is needed per entry for the queue to drain.
	 */
	class UiUpdater {
		Runnable updateTask = new Runnable() {

			@Override
			public void run() {
				synchronized (lock) {
					Object pending = queued.isEmpty() ? null : queued.remove(0);
					if (pending != null) {
						if (pending instanceof ControlList) {
							// When the row's scrollPosition is between the first visible position
							// and one past the last, the adapter is notified. For example, with
							// rows 10 to 15 on screen, rows 10 to 16 trigger a notify and others
							// wait for a later refresh. touchScrolling is cleared after a dequeue
							// and set when the queue was empty.
							table.getItemAdapter().addRow((ControlList) pending); 
							// only notify when the posted row is (almost) visible
							if(((ControlList) pending).scrollPosition  <= table.getListView().getLastVisiblePosition() + 1 && ((ControlList) pending).scrollPosition >= table.getListView().getFirstVisiblePosition() + 0){
								table.getItemAdapter().notifyDataSetChanged();
							}
						}
						table.touchScrolling = false;
						
					}else{
						// We prevent notifyDataSetChanged calls from List View 
						table.touchScrolling = true;
					}
				}
			}
		};

		/**
		 * Guards queued, which setPending and updateTask can reach from different threads.
		 */
		Object lock = new Object();
		/**
		 * FIFO of pending objects; only ControlList entries are acted on, and other types are
		 * dropped.
		 */
		ArrayList<Object> queued = new ArrayList<Object>();

		public UiUpdater() {
		}

		public void setPending(Object field) {
			synchronized (lock) {
				queued.add(field);
			}
		}

		public void post() {
			CoreApplication.getInstance().currentActivity.runOnUiThread(updateTask);
		}
	}

	/**
	 * Single updater per table, shared by buildRowItems and flushPending.
	 */
	UiUpdater updater = new UiUpdater();

	/**
	 * rows must be set before initRows runs, because it sizes visibleIndexes and buckets from it.
	 * index starts at -1 so the first updateTopRow always sees a change in visible row count. Bit
	 * 0x20 of presentationAttrs is stored as the table's tag flag through ViewHelper.
	 */
	protected TableManager(TableControl table, Control rowData, ArrayList<Control> rows, int columnsCount, int presentationAttrs) {
		super(table);
		this.table = table;
		this.rowData = rowData;
		this.rows = rows;

		this.layoutHelper = new TableRectHandler(columnsCount);
		this.colorHelper = new TableControlAdapter(table);

		setControlList(new Controls.com.torrazo.ControlList(columnsCount));
		this.index = -1;

		// we use this value for checking that no row is selected
		this.selectedIndex = Integer.MIN_VALUE;
		lastSelectedIndex = 0;

		setFirstRow(0);

		registry.bindView(rowData, 0, table);

		this.displayType = GuiEnums.ItemScope.COLUMN;

		initRows();
		this.anchor = null;
		anchorId = -1;

		setVisible(true);
		initialized = false;
		dirtyRows = new ArrayList<Integer>();

		boolean oldFocus = (presentationAttrs & 0x20) > 0 ? true : false;
		ViewHelper.setTagFlag(table, oldFocus);
	}

	public int getBorderColor() {
		return this.borderColor;
	}

	public int getBackgroundColor() {
		// Returns the color that setBackColor stores in the helper's text-color slot.
		return this.colorHelper.getTextColor();
	}

	public boolean isVisible() {
		return this.visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public GuiEnums.RowHighlightStyle getPaintMode() {
		return this.colorHelper.getHighlightMode();
	}

	public void setPaintMode(GuiEnums.RowHighlightStyle mode) {
		this.colorHelper.setHighlightMode(mode);
	}

	@Override
	public boolean isActive() {
		// Reports the table's wrap-results setting.
		return this.table.isWrapResults();
	}

	public GuiEnums.RowSizeMode getViewMode() {
		return viewMode;
	}

	public void setHeaderOffset(int headerOffset) {
		// The same value becomes the table's row height after visible rows are refreshed. The
		// adapter is then notified and updateTopRow recomputes how many rows fit.
		this.headerOffset = headerOffset;
		getTable().refreshVisibleRows(true);
		this.getTable().rowHeight = this.headerOffset;
		this.getTable().getItemAdapter().notifyDataSetChanged();
		updateTopRow();
	}

	@Override
	public int getRowHeight() {
		// Example: rowHeight 48 and padding 4 give 44.
		return this.table.rowHeight - table.padding;
	}

	public void setFirstRow(int firstRow) {
		this.firstRow = firstRow;
		// The first-row value doubles as the header height, and getScrollOffset returns it.
		this.table.setHeaderHeight(firstRow);
		setVisible(true);
	}

	public void setViewMode(GuiEnums.RowSizeMode viewMode) {
		this.viewMode = viewMode;
	}

	public void setResizable(boolean resizable) {
		// Every item is cast to TableColumn, so the control list must hold only columns.
		for (ControlProperties column : getItems())
			((TableColumn) column).setResizable(resizable);
	}

	public void insertRows(int row, int count) {
		// Each insert goes at the same position, pushing the rows inserted before it down, so
		// count new rows start at row.
		for (int i = 0; i < count; i++)
			table.insertRow(row);
	}

	public void removeRows(int row, int count) {
		// Removes repeatedly at the same position, since later rows shift up after each removal.
		// It stops early once row runs past the end. For example, with 4 rows, removeRows(3, 2)
		// removes row 3 only. Items are released before the table row goes.
		for (int i = 0; i < count && isValidRow(row); i++) {
			clearRow(row);
			table.removeRow(row);
		}
	}

	public TableControl getTable() {
		return this.table;
	}

	// This is the logical scroll position
	public void setScrollPosition(int pos) {
		scrollPosition = pos;
		setVisible(true);
		// onScroll is empty in this class.
		onScroll(pos);
	}

	@Override
	public int getTopIndex() {
		return this.table.getTopIndex();
	}

	@Override
	public void setSelectedIndex(int index) {
		int topVisible = 0;

		this.selectedIndex = index;

		// The row selected before is marked dirty, without adding a duplicate, so the next flush
		// repaints it unselected. MIN_VALUE stands for no earlier selection.
		if (lastSelectedIndex != Integer.MIN_VALUE && !dirtyRows.contains(lastSelectedIndex)) {
			dirtyRows.add(lastSelectedIndex);
		}
		// isNoSelection already reads the new index, so passing Integer.MIN_VALUE clears the
		// selection without marking a row.
		if(!isNoSelection()) {
			dirtyRows.add(index);
		}

		// repaint current value
		topVisible = getTable().getListView().getFirstVisiblePosition();
		// this.index holds the visible row count from updateTopRow. Rows strictly after topVisible
		// and before topVisible plus that count are invalidated through their child position. For
		// example, with topVisible 5 and 8 visible rows, rows 6 to 12 map to children 1 to 7.
		if (index > topVisible && index < this.index + topVisible) {
			View v = getTable().getListView().getChildAt(index - topVisible);
			if (v != null) {
				v.invalidate();
			}
		}
		// repaint previously selected row
		if (lastSelectedIndex > topVisible && lastSelectedIndex < this.index + topVisible) {
			View v = getTable().getListView().getChildAt(lastSelectedIndex - topVisible);
			if (v != null) {
				v.invalidate();
			}
		}

		// May store Integer.MIN_VALUE, which the dirty check above then skips.
		lastSelectedIndex = selectedIndex;
	}

	public int getSelectedIndex() {
		return this.selectedIndex;
	}
	
	// The next part is responsible for handling row and items operations
	public void markDirty(int row) {
		if(isValidRow(row)) {
			TableRow tr = this.table.getRow(row);
			// The active flag is the one clearChanged later resets.
			tr.active = true;
		}
	}

	public abstract void onBindRow(int row);
	public abstract void onUnbindRow(int row);

	public void buildRowItems(int row) {
		// group items by column
		ControlList[] columns = new ControlList[this.getControls().size()];
		for (int i = 0; i < this.getControls().size(); i++) {
			columns[i] = new ControlList();
		}

		ControlList items = new ControlList();
		for (int i = 0; i < this.rows.size(); ++i) {
			Control control = (Control) this.rows.get(i);
			// Control indexes are 1-based, so a control with index 1 goes to column 0. The index
			// must fall within the column count or the grouping below runs off the array.
			int index = control.getIndex() - 1;

			// A new GuiControl is made for every template control on every build; nothing is
			// reused.
			GuiControl ctl = GuiControl.create(control.getCreateType(), control, this.table, row, index);

			// lines are not considered a part of the row
			if (ctl instanceof LineControl) {
				continue;
			}

			// Registers the item under its control and row, which is how restoreFocus and
			// getFocusedItem later find it.
			registry.putAt(control, row, ctl);
			// the cell's bounds come once, for the current row: a row built later takes them from the row built before it
			GuiControl built = lastItems.put(control, ctl);
			if (built != null) {
				ctl.setLeft(built.getLeft());
				// For example, if the earlier item's top is 40 and getScrollOffset returns 20, the
				// new item's top is 60.
				ctl.setTop(built.getTop() + getScrollOffset());
				ctl.setWidth(built.getWidth());
				ctl.setHeight(built.getHeight());
			}

			items.add(ctl);
			// group items by columns
			columns[index].add(ctl);
		}
		
		// The row number lets updateTask decide whether the row is near the screen, and the dirty
		// flag makes applyRowView lay out its cells.
		items.scrollPosition = row;
		items.dirty = true;
		
		// Only one row is inserted here, so row may be at most one past the last existing row.
		if(table.getItemsCount() <= row){
			table.insertRow(row);
		}
		
		TableRow table_row = table.getRow(row);
		table_row.row = items;
		
		// Update UI - with items to add to the Row
		updater.setPending(items);
		// The list is queued and then posted, so the adapter gains the row on the UI thread rather
		// than here.
		updater.post();
	}

	public void clearRow(int row) {
		if (!isValidRow(row)) {
			return;
		}

		TableRow trow = table.getRow(row);
		// Views are unregistered and items disposed before the row reference is dropped.
		clearRowItems(trow);
		trow.row = null;

	}

	public void setRowSelected(int row, boolean selected) {
		if (!isValidRow(row)) {
			return;
		}

		TableRow trow = table.getRow(row);
		// Row numbers outside the table are ignored.
		setRowItemsVisible(trow, selected);
	}
	

	
	void applyRowView(View v, int row){
		// Rows the adapter doesn't hold yet are skipped, and cells are laid out only when the item
		// list is flagged dirty.
		if (row < table.getItemAdapter().getCount()){

			ControlList newItem = (ControlList) table.getItemAdapter().getItem(row);
			if(newItem.dirty){
				table.getItemAdapter().layoutRowCells(row, (RelativeLayout)v, newItem);
			}
		}
				
	}

	public void refreshRowView(int row) {
		if (!isValidRow(row)) {
			return;
		}

		TableRow trow = table.getRow(row);
		// The absolute row becomes a child position by subtracting the first visible position. For
		// example, with first visible 20, row 23 is child 3, handled only if the list has more
		// than 3 children. Off-screen rows are left alone.
		int end = table.getListView().getFirstVisiblePosition();
		int visible = row - end;
		if(visible >= 0 && visible < table.getListView().getChildCount()){
			View v = table.getListView().getChildAt(visible);
			applyRowView(v, row);
		
		}
	}
	
	private void resetPending() {
	}

	public void onFocusChanged(boolean focus) {
	}

	private boolean isNoSelection() {
		return this.selectedIndex == Integer.MIN_VALUE;
	}

	protected boolean isSelectedRow(int row) {
		return !isNoSelection() && row == this.selectedIndex;
	}

	// table mode requires table display type and an explicit background color
	public boolean isTableMode() {
		// Example: TABLE display type with bgColor 0 still returns false.
		return (this.displayType == GuiEnums.ItemScope.TABLE && bgColor != 0);
	}

	protected int getRowBackColor(int row, boolean highlight) {
		// A custom-colored row takes bgColor; any other row takes the table background as ARGB.
		int color = hasCustomColor(row) ? bgColor : ViewHelper.toArgb(getTable().getBackgroundColor(), true);
		// a translucent table background leaves the row transparent
		int backColor = getTable().getBackgroundColor() != null && getTable().getBackgroundColor().getAlpha() != 255 ? 0 : color;
		// A table background with alpha other than 255 makes the back color 0 for every row. The
		// selected row still gets the helper's selection color when highlighting is on and the
		// paint mode is a background mode.
		return highlight && isSelectedRow(row) && isBackgroundHighlight() ? this.colorHelper.getSelectionColor() : backColor;
	}

	protected int getRowBackAlpha(int row, boolean highlight) {
		// Alpha follows the same precedence as getRowBackColor: custom row, then table background,
		// then opaque 255. selectedAlpha wins for a highlighted selected row.
		int alpha = 255;
		if (hasCustomColor(row)) {
			alpha = bgAlpha;
		} else if (getTable().getBackgroundColor() != null) {
			alpha = getTable().getBackgroundColor().getAlpha();
		}
		return highlight && isSelectedRow(row) && isBackgroundHighlight() ? selectedAlpha : alpha;
	}

	private boolean isBackgroundHighlight() {
		return getPaintMode() == GuiEnums.RowHighlightStyle.HIGHLIGHT_BACKGROUND
				|| getPaintMode() == GuiEnums.RowHighlightStyle.HIGHLIGHT_BACKGROUND_CONTROLS;
	}

	public int getItemForeColor(GuiControl item, boolean highlight, View view) {
		int color = ViewHelper.toArgb(item.getColor(), false);
		// disabled items are painted gray
		int foreColor = !item.isEnabled() ? Color.GRAY : color;
		// In HIGHLIGHT_BACKGROUND_CONTROLS mode, highlighted text and label items take the
		// helper's text color. The exception is the focused item while it actually has focus,
		// which keeps its own color so its value stays readable.
		return highlight && getPaintMode() == GuiEnums.RowHighlightStyle.HIGHLIGHT_BACKGROUND_CONTROLS
				&& (item.getControl().isText() || item.getControl().isLabel())
				&& (item != getFocusedItem() || !item.isFocused()) ? this.colorHelper.getTextColor() : foreColor;
	}

	public int getHeaderHeight() {
		// Sum of the header layout's measured height and headerOffset.
		return 0 + (table.getTableHeaderLayout().getHeight() + headerOffset);
	}

	@Override
	public int getScrollOffset() {
		return this.firstRow;
	}

	private TableBinding createEditor() {
		return null;
	}

	public View bindItemView(GuiControl source) {
		MiscUtils.assertTrue(source.isVisible());

		boolean sameType;
		View view;

		// create the editor if it does not exist yet
		if (this.editor == null) {
			this.editor = createEditor();
		}

		// The editor is stored in the enclosing form's tag before use.
		ItemViewTag vtag = (ItemViewTag) ViewHelper.findEnclosingForm(table).getTag();
		vtag.value = this.editor;

		if (this.editor != null) {
			view = this.editor.getView();
			if (view == null) {
				sameType = false;
			} else {
				// The editor's current view is reused only if it is registered to a control of the
				// same type as source. Otherwise renderItem creates a fresh view.
				ControlKey key = this.registry.getBinding(view);
				sameType = key != null && (key.getControl().getControlType() == source.getControl().getControlType());
			}

			// Combo boxes get their items-changed flag set before and after rendering, and again
			// once a new view exists, so their item list is reloaded into whichever combo view
			// ends up bound.
			if (source instanceof ComboBoxControl && view instanceof MgComboBox)
				((ComboBoxControl) source).setItemsChanged(true);
			renderItem(source, this.editor, !sameType, true);
			if (!sameType && source instanceof ComboBoxControl) {
				((ComboBoxControl) source).setItemsChanged(true);
			}
			view = this.editor.getView();
			if (source instanceof ComboBoxControl && view instanceof MgComboBox)
				((ComboBoxControl) source).setItemsChanged(true);

			// The item's z-order is used as its row and marked dirty for the next flush.
			setIndex(source.getZOrder());

			return this.editor.getView();
		}

		return null;
	}

	public void renderItem(GuiControl source, TableBinding editor, boolean full, boolean style) {
		View view;
		int row;

		if (full) {
			// A full render creates a new view for the control; otherwise the editor's current
			// view is reused.
			view = createView(source.getControl());
		} else {
			view = editor.getView();
		}

		// The z-order is also used as the row below, so the view is registered per control and
		// row.
		ViewRegistry.getInstance().bindView(source.getControl(), source.getZOrder(), view);

		row = source.getZOrder();

		// The delegate must be a ControlLayout for the column lookup and also a ViewListener for
		// editor.source; a different delegate fails one of these casts.
		ControlLayout column = (ControlLayout) source.getDelegate();
		editor.setColumn(getControls().getInfoById(column.getIndex()));

		editor.source = (ViewListener) source.getDelegate();

		editor.setView(view);
		editor.index = row;

		// restore control's state
		source.applyStyle(view, isSelectedRow(row), style);
		// checkView runs only when style is false.
		if (!style) {
			editor.checkView();
		}
		// Editability is applied only to newly created views.
		if (full) {
			source.applyEditable(view);
		}
	}

	// -------------------- main color code ---------------------

	public void setHighlightColor(MgColor color) {
		// Color and alpha are stored separately; getRowBackAlpha returns selectedAlpha for the
		// selected row.
		this.colorHelper.setSelectionColor(ViewHelper.toArgb(color, false));
		this.selectedAlpha = color.getAlpha();
	}

	public void setBackColor(MgColor color) {
		// The color goes into the helper's text-color slot, which getBackgroundColor returns.
		this.colorHelper.setTextColor(ViewHelper.toArgb(color, false));
		this.backgroundAlpha = color.getAlpha();
		this.activeColor = this.colorHelper.getTextColor();
		// Marks the selected row dirty so the next flush repaints it with the new color.
		if (!isNoSelection()) {
			setIndex(this.selectedIndex);
		}
	}

	// --------------------------------------------------------------

	private boolean isRowVisible(Control row) {
		return !ViewHelper.isLineType(row);
	}

	private void initRows() {

		// visibleIndexes maps each visible ordinal to its position in rows. For example, rows
		// [text col 1, line, text col 2] give visibleIndexes [0, 2], visibleColumnCount 2,
		// ordinals 0, -1, 1 and maxDepth 1.
		this.visibleIndexes = new int[this.rows.size()];
		this.rowStates = new Hashtable();
		this.maxDepth = -1;

		// read all rows of the form and check the ones that should be visible
		for (int i = 0; i < this.rows.size(); i++) {
			Control control = (Control) this.rows.get(i);

			// lines get no visible index
			int index = (isRowVisible(control)) ? visibleColumnCount : -1;

			// The ordinal goes into ItemState's state field; its index field is left for
			// setRowIndex.
			this.rowStates.put(control, new ItemState(index));

			if (isRowVisible(control)) {
				this.visibleIndexes[this.visibleColumnCount++] = i;

				// get max column depth
				int columnIndex = control.getIndex() - 1;
				if (columnIndex > this.maxDepth) {
					this.maxDepth = columnIndex;
				}
			}
		}

		// create child buckets
		this.buckets = new ArrayList[this.visibleColumnCount];

		// One bucket per visible column; refreshPage indexes them by row offset from the top
		// index.
		for (int col = 0; col < this.buckets.length; col++) {
			this.buckets[col] = new ArrayList<TableBinding>();
		}

		this.editor = createEditor();
	}

	public abstract boolean hasCustomColor(int index);
	
	// show only items on the page
	public void refreshPage() {
		// The fade-in runs only on the first page refresh.
		if (!initialized) {
			GuiUtils.animateAlpha(this.getTable(), true);
			initialized = true;
		}
		int topIndex;
		topIndex = this.getTable().getTopIndex();
		int firstIndex = getFirstIndex();
		int lastIndex = getLastIndex();

		Logger.getInstance().logDev("TableManager::refreshPage CALLED!!! topIndex=%d count=%d lastIndex=%d", topIndex, firstIndex, lastIndex);

		resetPending();

		// release the sources of the bound cells of the displayed rows
		for (int i = topIndex; i <= lastIndex; i++) {
			// Rows above getFirstIndex are skipped even when they lie at or after the top index.
			if (i < firstIndex)
				continue;

			for (int b = 0; b < this.visibleColumnCount; b++) {
				// Bucket entries are indexed by row offset from the top index, so row topIndex + 2
				// uses entry 2 of every column bucket.
				int bucketIndex = i - topIndex;
				if (this.buckets[b].size() <= bucketIndex) {
					continue;
				}

				TableBinding cell = this.buckets[b].get(bucketIndex);

				if (cell == null) {
					continue;
				}

				// just remove source
				cell.source = null;
			}
		}

		// Dropping the visible flag makes the next non-forced flushPending repaint only dirty
		// rows; everything pending is covered by the adapter notify below.
		this.setVisible(false);
		this.dirtyRows.clear();
		
		this.getTable().getItemAdapter().notifyDataSetChanged();

		// Focus is restored after the adapter rebuilds its views.
		restoreFocus();
	}

	public void restoreFocus() {
		ItemViewTag vtag = (ItemViewTag) ViewHelper.findEnclosingForm(table).getTag();
		ControlKey item = vtag.getTagItem();
		if (item != null && item.getControl() != null) {
			// The tagged control and position look up the item registered in buildRowItems.
			Object type = this.registry.getAt(item.getControl(), item.getPosition());
			GuiControl ctl = (type instanceof GuiControl) ? (GuiControl) type : null;

			// ensure the item belongs to this table
			if (ctl != null && ctl.getContainer() == this) {
				// Focus is requested only for an item this table contains whose view exists and
				// lacks focus.
				View view = ctl.findItemView();
				if (view != null && !view.isFocused()) {
					ViewHelper.requestFocusSafe(view);
				}
			}
		}
	}

	public GuiControl getFocusedItem() {
		ItemViewTag vtag = (ItemViewTag) ViewHelper.findEnclosingForm(table).getTag();
		ControlKey item = vtag.getTagItem();
		if (item != null && item.getControl() != null) {
			Object type = this.registry.getAt(item.getControl(), item.getPosition());
			return (type instanceof GuiControl) ? (GuiControl) type : null;
		}
		return null;
	}

	public void saveFocusedItem() {
		if (this.editor != null) {
			View view = this.editor.getView();
			if (view != null && view.isFocused()) {
				// A focused editor requires a current selection; its row is recorded in the editor
				// and in the view's binding key so restoreFocus can find the item at that row.
				MiscUtils.assertTrue(!isNoSelection());
				this.editor.index = this.selectedIndex;
				ControlKey key = this.registry.getBinding(view);
				if (key != null) {
					key.setPosition(this.selectedIndex);
				}
			}
		}
	}

	@Override
	public void setIndex(int index) {
		// Each row number is kept once, however many times it is marked.
		if (!dirtyRows.contains(index)) {
			dirtyRows.add(index);
		}
		
	}

	public void flushPending(boolean force) {
		// The row-by-row path runs only when the page isn't flagged visible and force is false;
		// otherwise the whole page is re-rendered.
		if (!isVisible() && !force) {
			if (dirtyRows.size() > 0) {
				resetPending();
			}

			// Each dirty row on screen gets its cells laid out again through applyRowView.
			for (Integer i : dirtyRows) {
				refreshRowView(i);
			}
			// The post runs updateTask even with nothing queued; the task then finds the queue
			// empty and sets touchScrolling.
			if (dirtyRows.size() > 0) {
				updater.post();
			}
			
			dirtyRows.clear();
		} else {
			refreshPage();
		}
	}

	protected boolean isValidRow(int row) {
		// Valid rows run from 0 up to one less than the table's item count.
		return row < this.table.getItemsCount() && row >= 0;
	}

	public ArrayList<ControlProperties> getItems() {
		return getControls().getControls();
	}

	public TableColumn getItemAt(int index) {
		return (TableColumn) getControls().getAt(index);
	}

	public TableColumn addItem(Control source, int id) {
		TableColumn column = new TableColumn(this, source, id);
		
		// The column is stored at slot id, with the table's wrap-results setting passed along.
		getControls().setAt(column, id , table.isWrapResults());

		return (TableColumn) column;
	}

	/**
	 * Every column is positioned in rect at the given offsets, with maxDepth as the deepest column
	 * index.
	 */
	public void showRect(int hOffset, int vOffset, Rect rect) {
		// the rect is passed on, all items in the table are positioned
		this.layoutHelper.distributeSpace(this.table, getControls().getControls(), hOffset, vOffset, rect, true, this.maxDepth);
	}

	/**
	 * Clears the active flag that markDirty sets, only on rows that have an item list.
	 */
	public void clearChanged() {
		// reflect that all cells in the table are now synchronized - forget
		// about the changes
		for (int y = 0; y < this.table.getItemsCount(); y++) {
			TableRow trow = this.table.getRow(y);

			if (trow.row != null) {
				trow.active = false;
			}
		}
	}

	public Bounds getRowBounds(int index, int row) {
		// get item first
		int zOrder = getControls().getValueById(index);
		Bounds ret = new Bounds(0, 0, 0, 0);

		// A negative row or an unknown column id returns an all-zero rectangle instead of asking
		// the table.
		if (row < 0 || zOrder < 0) {
			return ret;
		}

		return this.table.getItemRect(zOrder, row);
	}

	public ArrayList<Control> getRows() {
		return this.rows;
	}

	/**
	 * Writes the index field of the row's ItemState; a control missing from rowStates throws here.
	 */
	public void setRowIndex(Control row, int i) {
		((ItemState) this.rowStates.get(row)).index = i;
	}
	
	protected abstract int getFirstIndex();

	protected abstract int getLastIndex();

	public void setSelectedColor(MgColor color) {
		// Stores the color for custom-colored rows and redraws the table.
		this.bgColor = ViewHelper.toArgb(color, false);
		this.bgAlpha = color.getAlpha();
		this.table.refresh();
	}

	public void setDisplayType(int value) {
		// The value is converted through ItemScope.fromValue.
		GuiEnums.ItemScope type = GuiEnums.ItemScope.fromValue(value);

		if (type != this.displayType) {
			this.displayType = type;
		}
	}

	public void clearRowItems(TableRow trow) {
		ControlList rowItems = trow.row;
		if (rowItems != null) {
			// Each item's view is unregistered before the table disposes the list.
			for (ControlWrapper item : rowItems) {
				((GuiControl)item).unregisterView();
			}
			table.disposeRowItems(rowItems);
		}
	}

	public void setRowItemsVisible(TableRow trow, boolean visible) {
		ControlList rowItems = trow.row;

		if (rowItems != null) {
			for (ControlWrapper item : rowItems) {
				// Each item's selected flag is set from the argument.
				item.setSelected(visible);
			}
		}		
	}
	
	public void swapItems(TableColumn selectedItem, TableColumn targetItem) {
		// The target's position is read before removal, so the moved column lands where the target
		// was. For example, in [A, B, C], moving A onto C gives [B, C, A], and moving C onto A
		// gives [C, A, B].
		int indexOfTarget = getControls().getControls().indexOf(targetItem);
		getControls().getControls().remove(selectedItem);
		getControls().getControls().add(indexOfTarget, selectedItem);

		// Cells of every column are flattened in the new column order and reported to
		// ClientEventHub with rowData.
		ArrayList<Control> controlList = new ArrayList<Control>();
		
		for(ControlProperties c : getControls().getControls()) {
			for(Control cell : ((TableColumn)c).getCells()) {
				controlList.add(cell);
			}
		}

		try {
			// A failure here is only printed, so the local reorder stays in place.
			ClientEventHub.handleItemList(rowData, controlList);
		} catch (Exception e) {
			e.printStackTrace();
		}
				
	}
	
	@Override
	public void release() {
		// Every column is removed before the base class releases its own state.
		for (int i = 0; i < this.getControls().size(); i++) {
			TableColumn column = (TableColumn) this.getControls().getControls().get(i);
			column.removeColumn();
		}

		super.release();
	}

	@Override
	public ViewWrapper getDisposer(){
		 return editor;
	}
	
	// update the colors of all items in the adapter
	public void refreshAllItems() {
		for (int index = 0; index < this.table.getItemsCount(); ++index) {
			// Only the selected row in HIGHLIGHT_BACKGROUND_CONTROLS mode passes false, so its
			// items keep their highlight colors while every other row is recolored.
			boolean trigger = (index != selectedIndex || this.getPaintMode() != GuiEnums.RowHighlightStyle.HIGHLIGHT_BACKGROUND_CONTROLS );
			TableRow table_row = table.getRow(index);
			if (table_row.row != null) {
				for(ControlWrapper item : table_row.row) {
					if (item instanceof GuiControl) {
						((GuiControl) item).updateColors(trigger);
					}
				}
			}
		}

		// A full page refresh shows the new colors.
		refreshPage();
	}
    
	public void refreshAll(){
		for (int index = 0; index < this.table.getItemsCount(); ++index) {
			TableRow table_row = table.getRow(index);
			if (table_row.row != null) {
				// Fonts are refreshed on every item of every built row, then the page is
				// refreshed.
				for(ControlWrapper item : table_row.row){
					if(item instanceof GuiControl){
						((GuiControl)item).updateFont();					
					}
				}
			}
		}

		refreshPage();
	}
	
	public void onScroll(int position) {
		
	}

	public boolean updateTopRow() {
		boolean refreshRows = false;

		// apply this logic only if there are columns
		if (this.getControls().size() == 0 || this.getControls().getControls().get(0) == null || this.refreshing) {
			// Returns false when there are no columns, the first column is null, or a run is
			// already in progress.
			return false;
		}

		this.refreshing = true;

		// A locked height recomputes the row height; otherwise the table recounts its visible
		// rows.
		if(table.heightLocked)
			table.recalcRowHeight();
		else
			table.refreshVisibleRows(false);
		
		int visibleRows = table.getVisibleRows();
		// A changed visible row count is cached in index, which setSelectedIndex uses for its
		// repaint range. It also raises the visible flag, so the next flush re-renders the whole
		// page.
		if (visibleRows != index) {
			setVisible(true);

			index = visibleRows;
			refreshRows = true;
		}

		this.refreshing = false;

		return refreshRows;
	}

	public class ItemState {
		/**
		 * Written by setRowIndex.
		 */
		public int index;
		private int state;

		/**
		 * Receives the visible ordinal from initRows, or -1 for a line.
		 */
		public ItemState(int state) {
			this.state = state;
		}
	}

	public void onItemLayoutChanged(int columnNo, int columnWidth) {
		// Reaching this calls MiscUtils.assertTrue(false), as onItemLayoutDone also does.
		MiscUtils.assertTrue(false);
	}

	public void onItemLayoutDone(int width, int minWidth) {
		MiscUtils.assertTrue(false);
	}

}
