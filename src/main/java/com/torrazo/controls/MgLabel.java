/*
 * Makes a text label that takes part in the host runtime's focus handling and draws an optional
 * border and custom fill. Focus changes are filtered through the bound control: a label that
 * cannot be edited sends focus to the current form instead. Gaining focus raises a got-focus event
 * once, and focusGranted then bypasses the filter until resetFocusGranted is called. The border
 * stays hidden while borderVisible is false, because BorderWidth then reports 0. Text colors go
 * through a TextColorController.
 */
package com.torrazo.controls;

import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.ICornerRadius;
import Controls.com.torrazo.support.BackgroundTarget;
import Controls.com.torrazo.support.Checkable;
import Controls.com.torrazo.support.ColorHolder;
import Controls.com.torrazo.support.BackgroundOwner;
import Controls.com.torrazo.support.TextColorController;
import Controls.com.torrazo.support.BackgroundController;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.torrazo.core.CoreApplication;
import com.torrazo.support.ColorConstants;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.low.ControlKey;
import com.torrazo.unipaas.gui.low.ControlEventDispatcher.EventType;
import com.torrazo.unipaas.gui.low.TextBoxHandler;
import com.torrazo.unipaas.gui.low.ViewRegistry;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.ViewHelper;

public class MgLabel

extends
TextView implements IBorder, ICornerRadius,
BackgroundTarget, Checkable,
ColorHolder, BackgroundOwner, AccessibleControl {



	@Override
	public void setAccessibilityText(String accessibilityText) {
		setContentDescription(accessibilityText);
	}

	public String getAccessibilityText() {
		CharSequence description = getContentDescription();
		return description == null ? null : description.toString();
	}


	public MgLabel(Context context) {

		super(context);

		initView();

	}

	/**
	 * Returns this same label, passed as the event source.
	 */
	public MgLabel asLabel (){
		return this;
	}

	/**
	 * true raises GOT_FOCUS unless a skip was armed and marks focus as granted. false arms the
	 * skip and requests focus, so the resulting got-focus event is not reported.
	 */
	public void setFocused(boolean val){
		if (val) {
			if (!focusSkipped) {
				TextBoxHandler.getInstance().handleEvent(
						EventType.GOT_FOCUS, asLabel(),	null);
			}
			focusSkipped = false;// reset the flag
			focusGranted = true;
		} else {
			focusSkipped = true;
			requestFocus();
		}
	}

	// set when focus is requested from code, so the next got-focus event is skipped
	boolean focusSkipped = false;

	/**
	 * Once true, onFocusChanged does nothing at all, not even the superclass call, until
	 * resetFocusGranted clears it.
	 */
	boolean focusGranted;

	public void resetFocusGranted() {
		focusGranted = false;
	}

	@Override
	protected void onFocusChanged(boolean hasWindowFocus, int direction, Rect previouslyFocusedRect){
		if(!focusGranted){
			// Labels without a registered binding get the standard focus behavior.
			ControlKey controlKey = ViewRegistry.getInstance().getBinding(this);
			if (controlKey == null)
				super.onFocusChanged(hasWindowFocus, direction, previouslyFocusedRect);
			else {
				com.torrazo.richclient.control.ControlNode ctrl = (com.torrazo.richclient.control.ControlNode)controlKey.getControl();
				try {
					// Only an editable control lets the view take the focus change. Otherwise
					// focus is handed to the current form.
					if(ctrl.canEdit(false))
						super.onFocusChanged(hasWindowFocus, direction, previouslyFocusedRect);
					else
						CoreApplication.getInstance().g_Forms.get(CoreApplication.getInstance().g_FormNumber).requestFocus();
					// When hasWindowFocus is true, setFocused(true) reports the event and sets
					// focusGranted. Exceptions from the control are printed and swallowed.
					if (hasWindowFocus)
						setFocused(true);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}


	}

	TextColorController textBinder;

	MgColor fillColor;

	private Drawable defaultBackground;

	private void initView() {


       // Captured before any custom background, so system colors can restore the original look.
       defaultBackground = getBackground();

		textBinder = new TextColorController(this, null);
		setTextColors(getTextColors());


	}

	/**
	 * False by default, so no border is drawn until setBorderVisible(true) is called.
	 */
	boolean borderVisible = false;

	@Override
	public boolean BorderVisible() {

		return borderVisible;
	}

	@Override
	public void setBorderVisible(boolean value) {

		this.borderVisible = value;
		// Hiding the border also overwrites the stored width. For example, with width 3, hiding
		// and then showing the border leaves the width at 0 until setBorderWidth is called again.
		if (!value){
			setBorderWidth(0);
		}
		refresh();
	}

	int cornerRadius=2;

	@Override
	public int CornerRadius() {

	    return cornerRadius;
	}

	@Override

	public void setCornerRadius(int radius) {

		this.cornerRadius=radius;

		refresh();
	}

	int borderWidth=1;

	MgColor borderColor;



	@Override

	public MgColor BorderColor() {

		if (borderColor == null)

			borderColor = new MgColor(ColorConstants.TRANSPARENT_COLOR);



		return borderColor;

	}



	@Override

	public void setBorderColor(MgColor color) {

		this.borderColor = color;

		refresh();

	}







	@Override

	public int BorderWidth() {
		// Reports 0 while the border is hidden, whatever width is stored.
		return  !BorderVisible() ? 0:borderWidth;

	}



	@Override

	public void setBorderWidth(int width) {

		this.borderWidth = width;

		refresh();

	}





	public MgColor getFillColor() {

		return fillColor;

	}



	@Override

	public void setBackgroundColor2(MgColor value) {

		if(value!=null){

			// A system color restores the original background and leaves fillColor unchanged.
			if(value.isSystemColorSet())

                GuiUtils.setBackgroundCompat(this, getDrawable());

            else {

				this.fillColor = value;

                refresh();

            }

		}

	}



	BackgroundController borderHelper;



	@Override

	public BackgroundController getBackgroundController() {

		if (borderHelper == null)

			borderHelper = new BackgroundController(this);



		return borderHelper;

	}



	@Override

	public void refresh() {

		int border = ViewHelper.toArgb(BorderColor(), ViewHelper.isSupported(this));



		// The gradient path wins. Otherwise a drawable is built only when a fill color exists.
		if(getBackgroundController().canApplyGradient()) 

			getBackgroundController().applyBackground(border,CornerRadius(),BorderWidth());

		else if(getFillColor()!=null){

			int fillColor = ViewHelper.toArgb(getFillColor(), ViewHelper.isSupported(this));

            GuiUtils.setBackgroundCompat(this,new CustomBackgroundDrawable(fillColor,getFillColor().getAlpha(),border,CornerRadius(),BorderWidth(),this) );

        }







	}





	@Override

	public MgColor getColor() {

		  return textBinder.getColor();

		 }



	@Override

	public void setColor2(MgColor color) {

		textBinder.setColor(color);

	}



	public void setTextColors(ColorStateList colors) {

		   textBinder.setStateColors(colors);

		 }

	private boolean focusLocked;

	@Override

	public boolean isChecked() {

		return focusLocked;

	}



	@Override

	public void setChecked(boolean checked) {

		focusLocked=checked;

	}



	@Override

	public Drawable getDrawable() {



		 return defaultBackground;

	}

 
 
}
