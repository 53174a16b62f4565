/*
 * Abstract table view that pairs a header strip with a scrolling list and keeps the table's
 * geometry: column headers, row objects, the top index and its pixel offset, the row height and
 * how many rows fit. setUp must run before anything that touches headers or rows, because it
 * creates both lists and the change listener. The TableRefreshController is fetched lazily and
 * shared by header layout, refresh and the change listener. onLayout re-applies the stored top
 * index and offset to the list unless a touch is active. refresh rebuilds the table and header
 * backgrounds from the background color, border color and border width whenever one of these
 * changes.
 */
package com.torrazo.controls;

import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.BackgroundTarget;
import Controls.com.torrazo.support.ICornerRadius;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.prirara.java.elemnts.Bounds;
import com.prirara.java.elemnts.Holder;
import com.torrazo.core.R;
import com.torrazo.support.ColorConstants;
import com.torrazo.support.Logger;
import com.torrazo.support.MiscUtils;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.low.ControlEventDispatcher.EventType;
import com.torrazo.unipaas.gui.low.ControlList;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.TableHandler;
import com.torrazo.unipaas.gui.low.ViewHelper;
import com.torrazo.unipaas.gui.low.TableRefreshController;

import java.util.ArrayList;

/**
 * Base abstract TableControl implementation. Defines 2 views: table header and list view.
 * 
 */
public abstract class TableControl extends TableView implements IBorder, ICornerRadius, BackgroundTarget
{
	/**
	 * Created by setUp; methods that read it fail before setUp has run.
	 */
	private TableColumnList					headers;
	/** Header color */
	private MgColor							headerColor;
	/** Items text color. */
	private MgColor							itemTextColor;

	/**
	 * Cache filled by getTableModel on first use.
	 */
	TableRefreshController					tableModel	= null;
	public boolean							initialized;
	private boolean							showLineDividers;
	private boolean							headerOffset;
	private boolean							scrollSuppressed;
	/** Header height already removed from the list container height. */
	private int								appliedHeaderHeight	= 0;
	public Listener							changeListener;
	/**
	 * When true, the number of visible rows stays fixed: refreshVisibleRows recounts only when
	 * forced, and recalcRowHeight derives rowHeight from it instead.
	 */
	public boolean	heightLocked;
	/** The row height the table was designed with. */
	public int orgRowHeight;
	/**
	 * Last packed color passed to setBackgroundColor(int).
	 */
	int								bgColorValue;

	/**
	 * When true, getItemRect mirrors each cell's horizontal position around totalWidth.
	 */
	private boolean			wrapResults						= false;
	/**
	 * Mirror axis used by mirrorX.
	 */
	private int				totalWidth;

	/**
	 * One TableRow per item; insertRow and removeRow keep each row's index equal to its list
	 * position.
	 */
	protected ArrayList<TableRow>	rows;

	/**
	 * Applied to all four sides by the attribute constructor.
	 */
	public final int defaultPadding	= 2;
	public int						padding;
    /**
     * Divider kept while dividers are hidden and rebuilt from the border color when they are
     * shown.
     */
    Drawable dividerDrawable;
	/** The current top table index */
	protected int					topIndex;

	/**
	 * Scrolling distance of the provided <code>topIndex</code> from the top of the table rectangle.
	 */
	protected int					topDistance			= 0;

	/** Number of record rows resides in the TableControl view */
	protected int					visibleRows			= 0;

	/** Number of item records in the table */
	protected int					itemCount2			= 0;

	/**
	 * True if the table is scrollable.
	 */

	protected boolean				scrollable			= false;
	/** The height of a single table row. If value <b>is 0, it was not set</b>. */
	public int						rowHeight;

	/**
	 * Set through setBackgroundColor2; while it is null, refresh does nothing.
	 */
	MgColor	backgroundColor;

	/**
	 * Dispatches RESIZE to the TableHandler, then recomputes the header column widths; exceptions
	 * are printed and swallowed so that a size change does not abort layout.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		try
		{
			TableHandler.getInstance().dispatchEvent(EventType.RESIZE, this, null);
			updateHeaderLayout();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
	{
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	/**
	 * Returns the header list, which is null before setUp.
	 */
	public TableColumnList initState()
	{
		return headers;
	}

	@Override
	public void setBackgroundColor(int color)
	{
		super.setBackgroundColor(color);
		// Kept so that the packed value can be read back later.
		this.bgColorValue = color;
	}

	public int TitleHeight()
	{
		return getTableHeaderLayout().getLayoutParams().height;
	}

	public void setHeaderColor(MgColor color)
	{
		// The same object is skipped by a reference comparison, and a system color leaves the
		// current header background in place.
		if (headerColor == color || color.isSystemColorSet())
			return;

		headerColor = color;

			// The MgColor channels are packed into one ARGB int for the drawable.
			GuiUtils.setBackgroundCompat(getTableHeaderLayout(), new ColorDrawable(Color.argb(headerColor.getAlpha(), headerColor.getRed(), headerColor.getGreen(),
					headerColor.getBlue())));
	}

	/**
	 * Set the items text color
	 * 
	 * @param color
	 */
	public void setItemTextColor(MgColor color)
	{
		if (itemTextColor == color || color.isSystemColorSet())
			return;

		itemTextColor = color;
		// The color goes to each column's header view.
		for (int i = 0; i < getHeaderCount(); i++)
		{
			headers.get(i).getHeaderView().setTextColor(Color.argb(itemTextColor.getAlpha(), itemTextColor.getRed(), itemTextColor.getGreen(), itemTextColor.getBlue()));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		Logger.getInstance().logDev("TableControl::onLayout %s %d %d %d %d parent=%s", this, left, top, right, bottom, getParent());

		// restore the list position unless the user is touching it
		if (!isTouchActive())
		{
			// The list is put back at topIndex, offset by topDistance pixels, before the children
			// are laid out; while a touch is active this step is skipped so that the list does not
			// jump under the finger.
			getListView().setSelectionFromTop(getTopIndex(), getTopIndexDistanceFromTop());
		}

		super.onLayout(changed, left, top, right, bottom);
	}

	public TableControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);


		// Sets equal padding on all sides, a white default background returned by getDrawable, and
		// calls GuiUtils.animateAlpha with false.
		setPadding(defaultPadding ,defaultPadding ,defaultPadding ,defaultPadding );

		defaultBackground = new ColorDrawable(Color.WHITE);

		GuiUtils.animateAlpha(this, false);

	}
	public TableControl(Context context)
	{
		super(context);

		// Hides dividers at once, which needs the list view to exist after the super constructor;
		// this constructor leaves defaultBackground null.
		setShowLineDividers(false);
	}

	/**
	 * @return the tableModel
	 */
	private TableRefreshController getTableModel()
	{ 	if(tableModel==null){
		// If the lookup returns null, nothing is cached and the next call tries again.
		tableModel =  (TableRefreshController) ViewHelper.getTableModel(this);
	}
		return tableModel;

	}


	/**
	 * Update the header children layout after table size change
	 */
	public void updateHeaderLayout()
	{
		// Header child i is sized from controller item i, so the two must stay in the same order;
		// the controller must be available here. A hidden column gets width 0 and INVISIBLE, so it
		// takes no space.
		int count = getHeaderCount();
		TableRefreshController controller = getTableModel();
		for (int i = 0; i < count; i++)
		{
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getTableHeaderLayout().getChildAt(i).getLayoutParams();

			params.width = controller.getItemAt(i).isVisible() ? controller.getItemAt(i).getWidth() : 0;

			getTableHeaderLayout().getChildAt(i).setLayoutParams(params);

			getTableHeaderLayout().setGravity(Gravity.LEFT);

			getTableHeaderLayout().getChildAt(i).setVisibility(controller.getItemAt(i).isVisible() ? View.VISIBLE : View.INVISIBLE);
		}

	}

	/**
	 * Set header height
	 * 
	 * @param height
	 */
	public void setHeaderHeight(int height)
	{
		// Only the change in header height is taken off the list container. For example, with a
		// container of 500 and a first call of 40, 40 minus 0 is subtracted, leaving 460, and 40
		// is recorded; a later call with 30 subtracts minus 10, giving 470. The header and list
		// together thus keep their combined height.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getTableHeaderLayout().getLayoutParams();
		params.height = height;

		getTableHeaderLayout().setLayoutParams(params);

		// set listview height according to header height
		LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) ((SwipeRefreshLayout) getListView().getParent()).getLayoutParams();

		// remove the header height from the list height
		
			params1.height -= height - appliedHeaderHeight;
			appliedHeaderHeight = height;

		// The adjusted parameters, read from the list's SwipeRefreshLayout parent, are set on the
		// list view itself.
		getListView().setLayoutParams(params1);
		

	}

	public boolean ShowLineDividers()
	{
		return showLineDividers;
	}

	/**
	 * Hiding keeps the current divider in dividerDrawable before removing it; showing builds a 1
	 * pixel divider in the border color, which is transparent unless one was set.
	 */
	public void setShowLineDividers(boolean show)
	{
		showLineDividers = show;

		// set background and dividers
		if (!show)
		{
			if (getListView().getDivider() != null)
				dividerDrawable = getListView().getDivider();

			getListView().setDivider(null);
		}
		else
		{
			dividerDrawable = new ColorDrawable(ViewHelper.toArgb(BorderColor(), ViewHelper.isSupported((Object) this)));
			getListView().setDivider(dividerDrawable);
			getListView().setDividerHeight(1);
		}
		invalidate();
	}

	public boolean isHeaderOffset()
	{
		return headerOffset;
	}

	/**
	 * @return the wrapResults
	 */
	public boolean isWrapResults()
	{
		return wrapResults;
	}

	public abstract void notifyItemAction(int action, GuiEnums.ScrollDirection index);

	/**
	 * @param scrollSuppressed
	 *            the scrollSuppressed to set
	 */
	public void setScrollSuppressed(boolean scrollSuppressed)
	{
		this.scrollSuppressed = scrollSuppressed;
	}

	public boolean isScrollSuppressed()
	{
		return scrollSuppressed;
	}

	/**
	 * @return the itemCount
	 */
	public int getItemCount()
	{
		return itemCount2;
	}

	/**
	 * Set the number of items in the table
	 * 
	 * @param i
	 */
	public void updateItemCount(int i)
	{
		// Delegates to the subclass's setItemCount.
		setItemCount(i);
	}

	/**
	 * @return the topIndex
	 */
	public int getTopIndex()
	{
		return topIndex;
	}

	/**
	 * Scroll to item
	 * 
	 * @param index
	 * @param highlight
	 */
	public void scrollToItem(int index, boolean highlight)
	{
		// The highlight flag is passed as the force argument of scrollToPosition.
		scrollToPosition(index, highlight);
	}

	/**
	 * @return the topDistance
	 */
	public int getTopIndexDistanceFromTop()
	{
		return topDistance;
	}

	/**
	 * @param topDistance
	 *            the topDistance to set
	 */
	public void setTopIndexDistanceFromTop(final int topDistance)
	{
		this.topDistance = topDistance;
	}

	/**
	 * Get number of visible row (equal to data record) currently populates the view. <br>
	 * It's calculated by: <code> table.height / row.height </code>
	 * 
	 * @return the visibleRows
	 */
	public int getVisibleRows()
	{
		// Recomputed before returning; when rowHeight is 0 the last stored value comes back.
		updateVisibleRows();

		return visibleRows;
	}




	/**
	 * Refresh the visible rows
	 */
	public void refreshVisibleRows(boolean once)
	{
		// a locked height is only recounted when forced
		if (rowHeight != 0 && (!heightLocked || once))
		{
			// Integer division: a list height of 470 with a rowHeight of 40 gives 11 visible rows.
			// With heightLocked, only a call with once set to true recounts.
			visibleRows = getListView().getLayoutParams().height / rowHeight;
			
		}
	}

	/**
	 * Used to reevaluate the row height when table borders or size has changed
	 */
	public void recalcRowHeight()
	{
		// The inverse of refreshVisibleRows, used only while the count is locked: a height of 470
		// over 11 rows gives a rowHeight of 42, so rows stretch instead of the count changing.
		if (visibleRows != 0 && heightLocked)
		{
			rowHeight = getListView().getLayoutParams().height / visibleRows;
		}
	}

	/**
	 * Recalculate the number of visible rows from the list height
	 */
	protected void updateVisibleRows()
	{
		// Unlike refreshVisibleRows, this recount ignores heightLocked.
		if (rowHeight != 0)
		{
			visibleRows = getListView().getLayoutParams().height / rowHeight;
		}

	}

	/**
	 * index is a column number, and Integer.MAX_VALUE asks for the area to the right of every
	 * column. With header widths 100, 80 and 60, index 2 gives left 180 and width 60, while
	 * MAX_VALUE gives left 240 and width getWidth() minus 240. The height is rowHeight, less 1
	 * when dividers are shown; a real column also loses 1 pixel of width when the header is
	 * offset.
	 */
	public Bounds getItemRect(int index, int subItemNum)
	{
		Bounds bounds = new Bounds();
		int end;
		int col = 0;
		if (index == Integer.MAX_VALUE)
		{
			end = headers.size();
			col = 0;
		}
		else end = index;

		for (; col < end; col++)
		{
			bounds.setLeft(bounds.getLeft() + headers.get(col).getWidth());
		}

		if (index == Integer.MAX_VALUE)
		{
			bounds.setWidth(getWidth() - bounds.getLeft());
		}
		else bounds.setWidth(headers.get(index).getWidth());

		bounds.setTop(0);
		bounds.setHeight(rowHeight);

		if (isHeaderOffset() && index != Integer.MAX_VALUE)
			bounds.setWidth(bounds.getWidth() - 1);

		if (ShowLineDividers())
			bounds.setHeight(bounds.getHeight() - 1);

		if (wrapResults)
		{
			Holder<Bounds> holder = new Holder<Bounds> (bounds);
			// Mirroring sets left to totalWidth minus the right edge: with totalWidth 300, left
			// 180 and width 60, the new left is 60.
			applyMirror(holder);
			bounds = holder.value;
		}
		return bounds;
	}

	private int mirrorX(int oldX)
	{
		return totalWidth - oldX;
	}

	private void applyMirror(Holder<Bounds> bounds)
	{
		Bounds value = bounds.value;
		value.setLeft(mirrorX(value.getLeft() + value.getWidth()));
		bounds.value = value;

	}

	public TableRow getRow(int index)
	{
		// The index must address an existing row.
		MiscUtils.assertTrue(index >= 0 && index < rows.size());
		return rows.get(index);
	}

	public int getItemsCount()
	{
		return rows.size();
	}

	public void resetHeadersFrom(int index)
	{
		for (; index < headers.size(); index++)
		{
			headers.get(index).reset();
		}
	}

	public void insertRow(int index)
	{
		// Rows from the insertion point onward are renumbered: inserting at 2 into rows 0 to 4
		// makes the new row 2 and shifts the old rows 2 to 4 to 3 to 5.
		TableRow row = new TableRow(index, this);
		rows.add(index, row);
		int end = rows.size();
		for (; index < end; index++)
		{
			rows.get(index).index = index;
		}
	}

	public void removeRow(int index)
	{
		// Later rows move down one place and are renumbered from the removed index.
		rows.remove(index);
		int end = rows.size();
		for (; index < end; index++)
		{
			rows.get(index).index = index;
		}
	}

	private void prepare()
	{
	}

	/**
	 * The view's own scroll offsets.
	 */
	public int getXCorner()
	{
		return getScrollX();
	}

	public int getYCorner()
	{
		return getScrollY();
	}

	/**
	 * Marks the table initialized, suppresses scrolling and creates fresh header and row lists and
	 * the change listener; calling it again discards the existing rows.
	 */
	public void setUp()
	{
		prepare();
		initialized = true;

		setScrollSuppressed(true);

		headers = new TableColumnList(this);
		rows = new ArrayList<TableRow>();
		changeListener = new Listener()
		{

			@Override
			public void onEvent(Object arg1, TableRowRef tableRowRef)
			{
				// Every row is told about the change before the controller, if any, refreshes its
				// page.
				for (TableRow row : rows)
				{
					row.notifyTable();
				}
				TableRefreshController controller = getTableModel();
				if (controller != null)
					controller.refreshPage();
			}

		};
	}

	public int getHeaderCount()
	{
		return headers.size();
	}

	public void setColumnWidths(Integer[] widths)
	{
		headers.reorderColumns(widths);
	}

	public void disposeItem(TableRow row)
	{
		try
		{
			// A failure is printed and then reported through checkCondition with a false
			// condition.
			TableHandler.getInstance().dispatchEvent(EventType.DISPOSE_ITEM, this, row);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			MiscUtils.checkCondition("Unexpected exception occurred.", false);
		}
	}

	/** The row of these items shows no cells from now on (until it is built again). */
	public void disposeRowItems(ControlList rowItems)
	{
		// The row is marked clean and the adapter is told to rebind, so the list redraws without
		// its cells.
		rowItems.dirty = false;
		getItemAdapter().notifyDataSetChanged();
	}

	public static interface Listener
	{
		void onEvent(Object arg1, TableRowRef tableRowRef);
	}

	public boolean	scrollToPosition(int	index, boolean	force)
	{
		// The base class never scrolls and returns false; TableControlUnlimitedItems overrides
		// this.
		return false;
	}

	protected abstract void updateLayout(boolean force);

	public abstract void setItemCount(int count);
	
	int cornerRadius = 2;

	@Override
	public int CornerRadius()
	{
		return cornerRadius;
	}

	@Override
	public void setCornerRadius(int radius)
	{
		cornerRadius = radius;
		refresh();
	}

	MgColor borderColor;

	@Override
	public MgColor BorderColor()
	{
		if (borderColor == null)
		{
			// Created on first read, so callers never see a null border color.
			borderColor = new MgColor(ColorConstants.TRANSPARENT_COLOR);
		}

		return borderColor;
	}

	@Override
	public void setBorderColor(MgColor color)
	{
		borderColor = color;
		// While dividers are shown, the divider is rebuilt so that it follows the new border
		// color.
		if (showLineDividers)
		{
			dividerDrawable = new ColorDrawable(ViewHelper.toArgb(BorderColor(), ViewHelper.isSupported((Object) this)));
			getListView().setDivider(dividerDrawable);
			getListView().setDividerHeight(1);
		}

		refresh();
	}

	/**
	 * Default border width in pixels, passed to the background drawable by refresh.
	 */
	int borderWidth = 1;
	
	@Override
	public int BorderWidth()
	{
		return borderWidth;
	}

	@Override
	public void setBorderWidth(int size)
	{
		borderWidth = size;
		refresh();
	}

	public MgColor getBackgroundColor()
	{
		return backgroundColor;
	}

	@Override
	public void setBackgroundColor2(MgColor color)
	{
		// A null color is ignored; otherwise the backgrounds are rebuilt and the adapter rebinds
		// its rows so that they pick up the color.
		if (color != null)
		{
			this.backgroundColor = color;
			refresh();
			getItemAdapter().notifyDataSetChanged();
		}
	}

	boolean borderVisible = true;

	@Override
	public boolean BorderVisible()
	{
		return borderVisible;
	}

	@Override
	public void setBorderVisible(boolean visible)
	{
		borderVisible = visible;
		// Hiding sets the width to 0, which refreshes on its own; making the border visible again
		// does not change the width.
		if (!borderVisible)
			setBorderWidth(0);
		refresh();
	}

	private Drawable	defaultBackground;
	/**
	 * Does nothing until a background color is set. A custom color paints the table with that
	 * color and the border color and width, and the header with the table_header resource color
	 * and a zero-width border; this branch needs the controller. A system color gives a white
	 * table with a black 1 pixel border.
	 */
	@Override
	public void refresh()
	{
		if ((getBackgroundColor() != null))
		{
			int bgColor = Color.WHITE;

			if (!getBackgroundColor().isSystemColorSet())
			{
				int borderColor = ViewHelper.toArgb(BorderColor(), ViewHelper.isSupported((Object) this));

				bgColor = ViewHelper.toArgb(getBackgroundColor(), !getTableModel().isTableMode() );

				// set background and dividers
				GuiUtils.setBackgroundCompat(this, new CustomBackgroundDrawable(bgColor, getBackgroundColor().getAlpha(), borderColor, 0, BorderWidth(), this));

				//update header background
				GuiUtils.setBackgroundCompat(getTableHeaderLayout(), new CustomBackgroundDrawable(getResources().getColor(R.color.table_header), 255, borderColor,
						0, 0, getTableHeaderLayout()));
			}
			else
			{
				GuiUtils.setBackgroundCompat(this, new CustomBackgroundDrawable(bgColor, getBackgroundColor().getAlpha(), Color.BLACK, 0, 1, this));
				GuiUtils.setBackgroundCompat(getTableHeaderLayout(), new CustomBackgroundDrawable(getResources().getColor(R.color.table_header), 255, Color.BLACK,
						0, 0, getTableHeaderLayout()));
			}

			// The cache hint matches the background so that scrolling frames are filled with the
			// same color.
			getListView().setCacheColorHint(bgColor);


			if (bgColor == Color.TRANSPARENT)//Allow drawing of background
			{
				// With a transparent background the scrolling cache is turned off, so the
				// background behind the list stays visible while it scrolls.
				getListView().setScrollingCacheEnabled(false);

			}
		}
	}

	@Override
	public Drawable getDrawable()
	{
		// A white ColorDrawable from the attribute constructor, or null after the context-only
		// one.
		return defaultBackground;
	}
	
	public View getContainerView(){
		View v=this;
		// The walk stops only at a ControlBase or MgGroupBox ancestor, so one must exist above
		// this view.
		while(!(v instanceof ControlBase||v instanceof MgGroupBox))
			v=(View) v.getParent();
		return v;
	}
	
	public MgSwipeRefreshLayout getSwipeRefreshLayout(){
		// Looked up by id among this view's descendants.
		return (MgSwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
	}
}
