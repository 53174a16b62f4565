/*
 * An image view that adds itself to the given form when constructed, draws with matrix scaling and
 * stays out of accessibility on Jelly Bean and later. A long press is reported to FormEventHandler
 * as a press on the form, and each non-empty resize re-applies the form's background at the new
 * size.
 */
package com.torrazo.controls;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torrazo.unipaas.gui.low.FormEventHandler;
import com.torrazo.unipaas.gui.low.GuiUtils;

public class Wallpaper extends ImageView
{
	ViewGroup parent;
	public Wallpaper(Context context, ViewGroup form)
	{
		super(context);
		parent=form;
		setup();
	

	}
	private void setup(){
		setOnLongClickListener
		(
		// external listener
		new ImageView.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				try
				{
					FormEventHandler.getInstance().press(parent, null);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				
				// Returning true consumes the long press even when reporting it failed.
				return true;
			}
		});



		setScaleType(ScaleType.MATRIX);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
		{
			setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		}
		// Runs last in construction, after the listener and the scale type are set.
		parent.addView(this);
		
	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		
		super.onLayout(changed, left, top, right, bottom);
	}
	
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// A zero width or height is skipped, so only a sized view drives the background.
		if (w > 0 && h > 0)
			GuiUtils.applyBackground(parent, false, w, h);


	}
	

}
