/*
 * A single-line header cell with black, vertically centered, left-aligned text and 10 pixel side
 * padding that stores a content alignment and a sort order. The sort order starts as NON.
 */
package com.torrazo.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.TextView;

import com.prirara.java.elemnts.ContentAlignmentEnum.ContentAlignment;

public class TableHeaderItem extends TextView
{
	public enum SortOrder
	{
		/**
		 * Each constant registers itself under its value in lookup while it is constructed.
		 */
		NON(0), UP(1), DOWN(2);
		private int	value;

		/**
		 * @return the lookup
		 */
		private static SparseArray<SortOrder> getLookup()
		{
			if (lookup == null)
			{
				synchronized (SortOrder.class)
				{
					if (lookup == null)
						lookup = new SparseArray<SortOrder>();
				}
			}
			return lookup;
		}

		/**
		 * This field has no initializer, so the entries stored by the constructors during class
		 * initialization are not overwritten afterwards.
		 */
		private  static SparseArray<SortOrder> lookup;

		SortOrder(int value)
		{
			this.value = value;
			getLookup().put(value, this);
		}
	}
	public TableHeaderItem(Context context)
	{
		super(context);
		
		setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		setTextColor(Color.BLACK);
		setSingleLine();
		setPadding(10,0,10,0);
		
		setSortOrder(SortOrder.NON);
	}
	
	private ContentAlignment alignment;
	public void setAlignment(ContentAlignment	align){
		this.alignment=align;
		setGravity(alignment.getGravity());
		// Top alignments allow multiple lines; other alignments leave the current line mode
		// unchanged.
		if(alignment==ContentAlignment.TopCenter|| alignment==ContentAlignment.TopRight|| alignment==ContentAlignment.TopLeft)
			setSingleLine(false);
		
	}
	
	private SortOrder sortOrder;
	/**
	 * @return the sortOrder
	 */
	public SortOrder getSortOrder()
	{
		return sortOrder;
	}

	/**
	 * @param sortOrder the sortOrder to set
	 */
	public void setSortOrder(SortOrder	order)
	{
		// Only the field is stored; the view's appearance is not changed.
		this.sortOrder = order;
		
		
	}
}
