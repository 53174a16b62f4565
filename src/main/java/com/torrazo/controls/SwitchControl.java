/*
 * A SwitchCompat switch whose selection, background, support color, checked state and original
 * drawable are all handled by a CompoundButtonStyler delegate, so each interface method only
 * forwards to it; accessibility text is stored as the view's content description.
 */
package com.torrazo.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.SwitchCompat;

import com.torrazo.unipaas.env.MgColor;

import Controls.com.torrazo.support.BackgroundTarget;
import Controls.com.torrazo.support.Checkable;
import Controls.com.torrazo.support.ColorHolder;
import Controls.com.torrazo.support.Selectable;

public class SwitchControl extends android.support.v7.widget.SwitchCompat implements BackgroundTarget, Checkable, Selectable, ColorHolder,
		AccessibleControl {
	
	CompoundButtonStyler delegate=new CompoundButtonStyler(this);

	public SwitchControl(Context context) {
		super(context);
		// Runs after super so the delegate records the switch's initial styling before any later
		// setter changes it.
		delegate.captureDefaults();
	}
	
	@Override
	public void setAccessibilityText(String text) {
		setContentDescription(text);
		
	}

	public String getAccessibilityText(){
		CharSequence description = getContentDescription();
		// Returns null rather than a string when no description is set.
		return description == null ? null : description.toString();
	}

	@Override
	public void setSelected(boolean flag) {
		// Routes selection to the delegate's focus state and does not call the View
		// implementation.
		delegate.setFocusState(flag);
	}

	@Override
	public void setBackgroundColor2(MgColor bColor) {
		delegate.setBackgroundColor(bColor);
	}

	@Override
	public void refresh() {
		delegate.applyBackground();
	}

	@Override
	public MgColor getColor() {
		return delegate.getSupportColor();
	}

	@Override
	public void setColor2(MgColor selectedColor) {
		delegate.setSupportColor(selectedColor);
		
	}

		public boolean isCheckedState() {
		return delegate.isChecked();
	}

		public void setCheckedState(boolean checked) {
		delegate.setChecked(checked);		
	}

	@Override
	public Drawable getDrawable() {
		return delegate.getOriginalBackground();
	}

}
