/*
 * Holds a table's ListView and header row and connects them to a TableAdapter and the owning table
 * control through attachTable, which looks the views up by id, so it needs them inflated first.
 * Most behaviour runs in the scroll listener. On a touch scroll it blocks descendant focus,
 * unlocks the current EmptyWindow, copies a focused text box's text into the model, hides the
 * keyboard and sets the touch flags. On idle it restores focus, reports the top row and its pixel
 * offset to the table, fetches rows at both visible ends after a touch scroll, relocks the window
 * and clears touchActive 500 ms later. Key and trackball moves set focusMoved, so the next scroll
 * reloads the first visible row.
 */
package com.torrazo.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.core.R;
import com.torrazo.richclient.ClientManager;
import com.torrazo.support.Logger;
import com.torrazo.unipaas.gui.low.ControlList;
import com.torrazo.unipaas.gui.low.GuiControl;
import com.torrazo.unipaas.gui.low.ItemViewTag;
import com.torrazo.unipaas.gui.low.TextBoxControl;
import com.torrazo.unipaas.management.gui.ControlProperty;

import java.util.ArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds ListView and HeaderLayout and additional configuration for them.
 * 
 */
public class TableView extends LinearLayout {

	ListView listView = null;
	TableHeaderLayout headerLayout = null;
	TableAdapter adapter;
	public ArrayList<ControlList> items;
	private int itemCount;
	static int headerId = R.id.headersection;
	static int listId = R.id.lstItems;
	final int firstRequestCode = 101, secondRequestCode = 102;

	/** This is a helper flag indicating touch events. */
	private boolean touchActive = false;
	/**
	 * Created on the first idle scroll; its single thread runs clearTouchFlag.
	 */
	private ScheduledThreadPoolExecutor scheduler;
	/**
	 * Kept so that a new touch scroll can cancel a pending clear of touchActive.
	 */
	private ScheduledFuture<?> pendingScroll;
	private Object lock;

	/** This is a helper flag indicating that a touch scroll is in progress. */
	public boolean touchScrolling;
	/**
	 * Set by DPAD-down or trackball moves and reset on every onScroll call.
	 */
	boolean focusMoved;
	/**
	 * Instantiates a new my list.
	 * 
	 * @param context
	 *            the context
	 */
	public TableView(Context context) {
		super(context);
		// Creates the items list that attachTable later hands to the adapter.
		initState();
	}

	public TableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initState();
	}

	public boolean isTouchActive() {
		return touchActive;
	}

	/**
	 * add new row
	 * 
	 * @param row
	 *            Row (Typically Group-List)
	 */
	public void addRow(ControlList row) {
		adapter.addRow(row);
	}

	/**
	 * Resets ListView; currently does nothing.
	 */
	public void reset() {
	}

	/**
	 * Enable/Disable Smooth Scrolling for the ListView.
	 * 
	 * @param isEnabled
	 */
	public void setSmoothScrollbarEnabled(boolean isEnabled) {
		((ListView) findViewById(listId)).setSmoothScrollbarEnabled(isEnabled);
	}

	public void addHeader(View header) {
		// Each header fills the row's height and wraps its content width.
		headerLayout.addView(header, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public ListView getListView() {
		// Found once by id and then cached.
		if (listView == null)
			listView = (ListView) findViewById(listId);
		return listView;
	}

	public TableAdapter getItemAdapter() {
		return adapter;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

	}

	public LinearLayout getTableHeaderLayout() {
		if (headerLayout == null)
			headerLayout = (TableHeaderLayout) findViewById(headerId);
		return headerLayout;
	}

	Runnable clearTouchFlag = new Runnable() {
		@Override
		public void run() {
			// Runs on the scheduler thread, 500 ms after scrolling goes idle.
			touchActive = false;// assume touch is not active
		}
	};
	private TableControl tableControl;

	public void attachTable(final TableControl control, Context context) {
		adapter = new TableAdapter(getContext(), 0, items);
		adapter.setTableControl(control);
		getListView().setAdapter(adapter);

		// The table used by the listener is the list's grandparent, not the control passed in.
		tableControl = (TableControlUnlimitedItems) getListView().getParent().getParent();

		focusMoved = false;
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (getListView().getChildAt(0) != null) {
					// Swipe-to-refresh is enabled only when the first child sits at top 0 and the
					// adapter cannot scroll further back.
					boolean enable = getListView().getChildAt(0).getTop() == 0 && !adapter.canScrollBackward();
					tableControl.getSwipeRefreshLayout().setEnabled(enable);
				}

				if (focusMoved) {

					// Runs at most once per key or trackball move, because focusMoved is cleared
					// on every scroll callback.
					reloadRow((RelativeLayout) view.getChildAt(0));// reload after scrolling
				}
				focusMoved = false;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					((ViewGroup) getListView().getParent()).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

					int firstVisibleItemIndex = getListView().getFirstVisiblePosition();
					tableControl.scrollToItem(firstVisibleItemIndex, false);
					// Assumes the list has at least one child when scrolling goes idle; this
					// offset is reported alongside the top index.
					int firstVisibleItemPos0 = getListView().getChildAt(0).getTop();
					tableControl.setTopIndexDistanceFromTop(firstVisibleItemPos0);
					try {
						tableControl.tableModel.updateTopRow();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (scheduler == null)
						scheduler = new ScheduledThreadPoolExecutor(1);
					// The delay keeps touchActive true briefly after scrolling stops.
					pendingScroll = scheduler.schedule(clearTouchFlag, 500, TimeUnit.MILLISECONDS);
					Logger.getInstance().logDev("MyList::onScrollStateChanged  SCROLL_STATE_IDLE");
					ListAdapter adp = getListView().getAdapter();
					if (adp instanceof TableAdapter) {
						int firstIndex = getListView().getFirstVisiblePosition();
						int visibleCount = getListView().getChildCount();

						// Requests rows only after a touch scroll, at the first and last visible
						// positions; for example, first 10 with 8 children gives 10 and 17.
						if (touchScrolling) {
							((TableAdapter) adp).fetchMoreRows(firstIndex);
							((TableAdapter) adp).fetchMoreRows(firstIndex + visibleCount - 1);
						}
					}
					touchScrolling = false;
					((EmptyWindow) CoreApplication.getInstance().currentActivity).isLocked = true;
				}
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					((ViewGroup) getListView().getParent()).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
					((EmptyWindow) CoreApplication.getInstance().currentActivity).isLocked = false;
					// If a text box has focus, its typed text is written to the model's focused
					// TextBoxControl when that control belongs to this table, and focus then moves
					// to the current form.
					if (CoreApplication.getInstance().currentActivity.getCurrentFocus() instanceof MgTextBox) {
						String text = ((MgTextBox) CoreApplication.getInstance().currentActivity.getCurrentFocus()).getText().toString();
						TableControl t = tableControl;
						GuiControl currentControl = tableControl.tableModel.getFocusedItem();
						if (currentControl != null && currentControl instanceof TextBoxControl && currentControl.getContainer().view == t) {

							((TextBoxControl) currentControl).setText(text);
							CoreApplication.getInstance().g_Forms.get(CoreApplication.getInstance().g_FormNumber).requestFocus();
						}
					}
					touchActive = true;// flag the touch scrolling is active
					// Stops the pending clear so touchActive stays true for the new scroll.
					if (pendingScroll != null)
						pendingScroll.cancel(true);// cancel the clearing of the flag

					Logger.getInstance().logDev("MyList::onScrollStateChanged  SCROLL_STATE_TOUCH_SCROLL");
					touchScrolling = true;

					InputMethodManager imm = (InputMethodManager) CoreApplication.getInstance().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard for the list's window once touch scrolling starts.
					imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);

				}

			}
		});
	}

	private void reloadRow(RelativeLayout listViewItemLayout) {
		if (listViewItemLayout != null) {
			// The row layout's tag holds the record index; rows without one are skipped.
			Integer recIdx = (Integer) listViewItemLayout.getTag();
			if (recIdx == null)
				return;
			View tvSrc = listViewItemLayout.getChildAt(0); // first child carries the item tag
			if (tvSrc != null) {
				ItemViewTag tag = (ItemViewTag) tvSrc.getTag();
				try {
					// Asks the executor to run the row's secondary control property for that
					// record; any failure is only printed.
					ClientManager.getInstance().getExecutor()
							.execute((ControlProperty) tag.getSecondaryItem().getControl(), recIdx, 2001, false);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Initializes the lock, item count and item list. */
	private void initState() {
		// initialize all states
		lock = new Object();
		itemCount = 0;
		items = new ArrayList<ControlList>();
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			focusMoved = true;
		}
		return super.dispatchTrackballEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			focusMoved = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Expects this view's tag to be an ItemViewTag; the dirty flag decides whether the
		// children follow the visibility change.
		boolean isInvalided = ((ItemViewTag) getTag()).isDirty();
		switch (visibility) {
			case View.INVISIBLE:
				if (!isInvalided) {
					headerLayout.setVisibility(INVISIBLE);
					getListView().setVisibility(INVISIBLE);
				}
				break;
			case View.VISIBLE:
				if (isInvalided) {
					headerLayout.setVisibility(VISIBLE);
					getListView().setVisibility(VISIBLE);
				}
				break;
			default:
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		View parent = (View) this.getParent();
		// Walks up through ControlBase and scroll ancestors, asking each vertical scroll not to
		// intercept so vertical drags reach the list; the walk stops at the first other ancestor.
		while (parent instanceof ControlBase || parent instanceof MgVerticalScroll || parent instanceof MgHorizontalScroll) {
			// request parent view to not intercept touch event when horizontal or vertical scroll is under consideration
			if (parent instanceof MgVerticalScroll) {
				((MgVerticalScroll) parent).requestDisallowInterceptTouchEvent(true);
			}
			parent = (View) parent.getParent();
		}
		return super.onInterceptTouchEvent(ev);
	}

}
