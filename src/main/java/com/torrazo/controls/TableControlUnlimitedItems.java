/*
 * Concrete table whose row list and adapter grow and shrink to any item count. Scroll targets are
 * clamped so that the last page stays full, and item actions are forwarded to the controller's
 * scroll handler as messages.
 */
package com.torrazo.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;

import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.low.ControlList;
import com.torrazo.unipaas.gui.low.ViewHelper;
import com.torrazo.unipaas.gui.low.TableRefreshController;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TableControlUnlimitedItems extends TableControl
{


	public TableControlUnlimitedItems(Context context)
	{
		super(context);
	}

	public TableControlUnlimitedItems(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void setItemCount(int num)
	{
		if (this.itemCount2 != num)
		{
			// Shrinking removes rows from the end and notifies each removed row; a negative count
			// skips this step.
			while (this.itemCount2 > num && num >= 0)
			{
				rows.get(itemCount2 - 1).notifyTable();
				rows.remove(--itemCount2);
			}

			if (num == 0)
			{
				// A count of zero also clears the items and notifies any rows that remain.
				items.clear();
				for (TableRow row : rows)
				{
					row.notifyTable();
				}
			}
			while (this.itemCount2 < num)
			{
				// Growing from 3 to 5 appends rows 3 and 4, and adds an adapter entry only where
				// the adapter lacks that position.
				rows.add(new TableRow(itemCount2, this));

				// create the list entry for the new row
				final ControlList controlList = new ControlList();

				controlList.scrollPosition = this.itemCount2;
				controlList.dirty = false;
				if (getItemAdapter().getCount() < controlList.scrollPosition + 1)
					getItemAdapter().addRow(controlList);
				this.itemCount2++;
			}

			this.itemCount2 = num;

			adapter.notifyDataSetChanged();

			updateLayout(true);
		}
	}

	@Override
	protected void updateLayout(boolean forceRender)
	{

	}

	@Override
	public boolean	scrollToPosition(int	index, boolean	force)
	{

		// With 20 rows and 8 visible, the limit is 13: an index of 15 becomes 13, and a negative
		// index becomes 0.
		int limit = rows.size() - visibleRows + 1;

		index = index > limit ? limit : index;
		this.topIndex = index < 0 ? 0 : index;

		if (force)
		{
			// Posted so that the selection is applied after pending layout, with the pixel offset
			// reset to 0.
			post(new Runnable()
			{
				@Override
				public void run()
				{
					setTopIndexDistanceFromTop(0);
					getListView().setSelectionFromTop(getTopIndex(), 0);
				}
			});
		}

		return true;
	}

	@Override
	public void notifyItemAction(int	index, GuiEnums.ScrollDirection	action)
	{
		TableRefreshController controller = (TableRefreshController) ViewHelper.getTableModel(this);

		if (controller != null)
		{
			Message msg = new Message();

			// The message carries 255 as its code, the index in arg1 and the action in obj; touch
			// scrolling is cleared before sending.
			msg.what = 255;
			msg.arg1 = index;
			msg.obj = action;

			touchScrolling = false;
			controller.getScrollHandler().sendMessage(msg);
		}
	}




}
