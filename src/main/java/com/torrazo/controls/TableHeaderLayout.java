/*
 * LinearLayout for the table header that logs its bounds at development level on each layout pass,
 * then lays out its children as usual.
 */
package com.torrazo.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.torrazo.support.Logger;

public class TableHeaderLayout extends LinearLayout
{


	@SuppressWarnings("unused")
	public TableHeaderLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		
	}
	

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		Logger.getInstance().logDev("TableHeaderLayout::onLayout  %d %d %d %d, this=%s", left, top, right, bottom, toString())
		;
	
		// Logging happens before the children are placed.
		super.onLayout(changed, left, top, right, bottom);
	};
	

}
