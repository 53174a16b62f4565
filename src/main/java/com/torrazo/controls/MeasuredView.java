/*
 * A View that copies its measured width and height into sizeHolder on each measure pass, so
 * sizeHolder must be assigned before the first measure.
 */
package com.torrazo.controls;

import android.content.Context;
import android.view.View;

public class MeasuredView extends View
{
	com.prirara.java.elemnts.Point2 sizeHolder;
	
	public MeasuredView(Context context)
	{
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		sizeHolder.setX(getMeasuredWidth());
		sizeHolder.setY(getMeasuredHeight());
	}

}
