/*
 * Adds paged row loading and pull-to-refresh on top of TableManager for one TableControl. The
 * constructor wires the swipe-refresh layout to submit an internal RtEvent to the client executor.
 * ScrollHandler messages ask needsLoad whether rows near an index are missing, then request them
 * through ClientEventHub. The expanded, fixed and endReached flags are shared by updateTopRow,
 * onBindRow and the index getters. isNoSelection rewrites expanded as a side effect, so the order
 * of these calls changes their results.
 */
package com.torrazo.unipaas.gui.low;

import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.torrazo.controls.TableControl;
import com.torrazo.controls.TableRow;
import com.torrazo.core.R;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.argument.Argument;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.control.Control;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.event.RtEvent;
import com.torrazo.support.MagicConstants.LocateMode;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.gui.ComponentRef;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.management.data.NumericValue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TableRefreshController extends TableManager {

	protected boolean expanded = true;
	protected boolean fixed;
	protected boolean endReached;
	private int pageStart;
	private int pageSize;

	/**
	 * The handler keeps only a weak reference, so queued messages do not keep the controller
	 * alive.
	 */
	private final ScrollHandler scrollHandler = new ScrollHandler(this);
	
	public static class ScrollHandler extends Handler {
		
		private final WeakReference<TableRefreshController> owner;
		
		public ScrollHandler(TableRefreshController owner) {
			this.owner = new WeakReference<TableRefreshController>(owner);
		}
		
		// requests the rows around the given index when some of them are not loaded yet
		@Override
		public void dispatchMessage(Message msg) {
			TableRefreshController owner = this.owner.get();
			// Acts only on what 255, only while the owner still exists, and only when needsLoad
			// reports a gap starting at arg1.
			if ((owner != null) && (msg.what == 255) && owner.needsLoad(msg.arg1)) {
				ComponentRef ref = owner.getCurrentItemInfo();
				int inx = msg.arg1;
				// For forward scrolling, the request starts one past the first visible position
				// instead of at arg1.
				if ((GuiEnums.ScrollDirection) msg.obj == GuiEnums.ScrollDirection.SCROLL_FORWARD)
				  inx = owner.getTable().getListView().getFirstVisiblePosition() + 1;
				ClientEventHub.updateItemFlag(owner.rowData,  inx, false, ref);
			}
		}
	}

	public TableRefreshController(TableControl table, Control rowDescription,
			ArrayList<Control> tableControls, int pageSize, int pageCount) {
		super(table, rowDescription, tableControls, pageSize, pageCount);
		// These assignments override the field initializers after the super call, so expanded
		// starts as false.
		expanded = false;
		fixed = false;
		endReached = false;
		// The table layout must contain a SwipeRefreshLayout with id swipe_refresh_layout; the
		// result is used without a check.
		final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) table.findViewById(R.id.swipe_refresh_layout);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				try {
					// The spinner is stopped at once; the reload itself runs later, as an event on
					// the client executor.
					refreshLayout.setRefreshing(false);
					ControlKey cr = ViewRegistry.getInstance().getBinding(table);
					RtEvent rtEvent = new RtEvent((ControlNode)cr.getControl());
					rtEvent.setInternalEvent(295);
					rtEvent.setDirty(true);
				    ArgumentList arguments = new ArgumentList();
				    Argument arg = new Argument();
				    NumericValue direction = new NumericValue();
				    // The single argument is built from "-A" followed by the FIRST_RECORD code
				    // minus one.
				    direction.setValue(LocateMode.FIRST_RECORD.getCode() - 1);
				    arg.parseDescriptor("-A" + direction.getValue());
				    arguments.add(arg);					
					rtEvent.setArguments(arguments);
					ClientManager.getInstance().getExecutor().submit(rtEvent);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public boolean resetPending() {
		return expanded;
	}

	/**
	 * Setting fixed to true also forces expanded to true; setting it to false leaves expanded as
	 * it was.
	 */
	public void setFixed(boolean isFixed) {
		fixed = isFixed;
		if (fixed)
		  expanded = isFixed;
	}

	/**
	 * Resets expanded to fixed and reports whether that changed it. With expanded true and fixed
	 * false, the first call returns true and the next returns false.
	 */
	protected boolean isNoSelection() {
		boolean selected = expanded;
		expanded = fixed;
		selected = (expanded != selected);
		return selected;
	}

	public boolean isHighlightMode() {
		return endReached;
	}

	public void setHighlightMode(boolean value) {
		endReached = value;
	}

	/**
	 * Returns a reference only when the form's tag item resolves to a text GuiControl owned by
	 * this manager; every other case gives null.
	 */
	private ComponentRef getCurrentItemInfo() {
		ComponentRef res = null;
		View form = ViewHelper.findEnclosingForm(table);
		if (form != null) {
			ItemViewTag vt = (ItemViewTag) form.getTag();
			ControlKey key = vt.getTagItem();
			if ((key != null) && (key.getControl() != null)) {
				Object obj = registry.getAt(key.getControl(), key.getPosition());
				GuiControl guiControl = ((obj instanceof GuiControl) ? (GuiControl) obj : null);
				if ((guiControl != null) && (guiControl.getContainer() == this)) {
					Control mgControl = key.getControl();
					if (mgControl.isText())
					  return new ComponentRef(mgControl, key.getPosition(), guiControl.getText());
				}
			}
			res = null;
		}
		return res;
	}

	/**
	 * Checks rows from startIndex up to the inherited index plus startIndex, plus one more when
	 * index is 0, capped at pageStart once endReached is set. With index 3 and startIndex 10 it
	 * checks rows 10 to 13. It returns true at the first row that is invalid, missing, or
	 * inactive. An empty range gives false.
	 */
	public boolean needsLoad(int startIndex) {		
		int endIndex = index + startIndex + 1;
		if (index == 0) ++endIndex;
		if (endReached)
		  endIndex = Math.min(pageStart, endIndex);
		for (int k = startIndex; k < endIndex; ++k) {
			if (!isValidRow(k)) 
			  return true;
			TableRow row = table.getRow(k);
			if ((row != null) && (row.row != null) && row.active)
			  continue;
			return true;
		}
		return false;
	}

	public ScrollHandler getScrollHandler() {
		return scrollHandler;
	}

	public int getItemCountValue() {
		return table.getItemCount();
	}

	protected boolean isNearEnd(int index) {
		return !expanded && endReached && (index < index + 1);
	}

	@Override
	public boolean updateTopRow() {
		// When the base reports a new top row, refreshing is set so the row edits below are marked
		// as part of the update. When expanded flips and fixed is false, the first row is removed
		// if expanded is now true and the table has rows; otherwise a row is inserted at 0 and the
		// scroll position is reset. Both the index and the top index (clamped at 0) are then
		// reported.
		boolean res = super.updateTopRow();		
		if (res) {
			refreshing = true;
			if (!fixed && isNoSelection()) {
				if (expanded && (table.getItemCount() > 0))
				  table.removeRow(0);
				else {
					table.insertRow(0);
					scrollPosition = -1;
					setScrollPosition(0);
				}
			}
			ClientEventHub.updateItemInt(rowData, index);
			int inx = table.getTopIndex();
			ClientEventHub.updateItemFlag(rowData, Math.max(inx , 0), true, null);
			refreshing = false;
		}
		return res;
	}

	@Override
	public void onBindRow(int index) {
		// The table is made visible when the page start moves, when the item count differs from
		// the index, or when expanded flipped. isNoSelection runs only for a non-zero index.
		if (pageStart != index)
		  setVisible(true);
		pageStart = index;
		int count = getItemCountValue();
		boolean locate = false;
		if (index != 0) {
			locate = isNoSelection();
			if (!expanded && locate) {
				scrollPosition = -1;
				if (table.getItemCount() < 2)
				  scrollTo(index);
			}
		}
		if ((count != index) || locate)
		  setVisible(true);
		scrollTo(index);
		if (!expanded && locate)
		  setScrollPosition(0);
	}

	@Override
	protected int getLastIndex() {
		// With a top index of 5 and an index of 10, the last index is 14.
		return table.getTopIndex() + index - 1;
	}

	@Override
	protected int getFirstIndex() {
		int count = table.getItemsCount();
		// Returns pageStart plus one when isNearEnd holds for pageStart, otherwise the table's
		// item count.
		return isNearEnd(pageStart) ? pageStart + 1 : count;
	}

	@Override
	public boolean hasCustomColor(int index) {
		// Only odd rows in table mode get the custom color.
		return isTableMode() && (index % 2 == 1);
	}

	@Override
	public boolean isSelectedRow(int position) {
		return super.isSelectedRow(position);
	}

	public int getItemOffset(int position, boolean controlDenormalization) {
		return super.getRowBackColor(position, controlDenormalization);
	}

	public int getItemIndex(int position, boolean controlDenormalization) {
		return super.getRowBackAlpha(position, controlDenormalization);
	}

	/**
	 * Does not scroll by itself; it passes the index to onUnbindRow, which updates the table's
	 * item count.
	 */
	public void scrollTo(int index) {
		onUnbindRow(index);
	}

	@Override
	public void onUnbindRow(int index) {
		table.updateItemCount(index);    
	}

	@Override
	public void onScroll(int delta) {
		// The delta is kept as pageSize and also used as the scroll target position.
		pageSize = delta;
		table.scrollToPosition(delta, true);
	}

}
