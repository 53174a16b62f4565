/*
 * An ImageView whose background is either the drawable it had when constructed or a
 * CustomBackgroundDrawable built from a stored MgColor. setBackgroundColor2 restores the initial
 * drawable for system colors; otherwise it stores the color and calls refresh to rebuild the
 * background. The Checkable state only records a drawDisabled flag.
 */
package com.torrazo.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import Controls.com.torrazo.support.BackgroundTarget;
import Controls.com.torrazo.support.Checkable;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.ViewHelper;

public class MgPictureBox extends ImageView implements BackgroundTarget, Checkable, AccessibleControl {

	private Drawable initialBackground;
	private boolean drawDisabled; 
	MgColor backColor; 

 
	public MgPictureBox(Context context) {
		super(context);
		// Captured right after the super constructor, before any color is applied, so
		// setBackgroundColor2 can restore it.
		initialBackground = this.getBackground();
	}

	@Override
	public void setAccessibilityText(String accessibilityText) {
		this.setContentDescription(accessibilityText);
	}

	public String getAccessibilityText() {
		return this.getContentDescription() != null ? this.getContentDescription().toString() : null;
	}
	
	public MgColor getBackColor() {
		return backColor;
	}

	@Override
	public void setBackgroundColor2(MgColor backgroundColor) {
		
		// A null color leaves the background as it is. A system color does not clear backColor, so
		// a later refresh repaints the color stored earlier.
		if (backgroundColor != null){
			if(backgroundColor.isSystemColorSet()){
				GuiUtils.setBackgroundCompat(this, getInitialBackground());
			}
			else {	  
				this.backColor = backgroundColor;
				refresh();			
			}
		}
	}

	@Override
	public void refresh() {
		if(getBackColor() != null){
			int argbColor = ViewHelper.toArgb(getBackColor(), ViewHelper.isSupported((Object) this));
			CustomBackgroundDrawable gradient = new CustomBackgroundDrawable(argbColor, getBackColor().getAlpha(),0, 0, 0, this);
			GuiUtils.setBackgroundCompat(this, gradient);       				 
		}
   	}
	
	@Override
	public boolean isChecked() {
	
		return drawDisabled;
	}

	@Override
	public void setChecked(boolean disable) {
		drawDisabled = disable;
		
	}
	
		public Drawable getInitialBackground(){
		return initialBackground;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		//wait the size to be set / changed
		if(w > 0 && h > 0){
			GuiUtils.applyBackground(this, false, w, h);
		}
	}
}
