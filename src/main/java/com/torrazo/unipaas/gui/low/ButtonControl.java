/*
 * Holds the Android-side state of a push, image or check button and pushes it onto the attached
 * view. The border and corner setters each rebuild the background through refresh, which either
 * hands off to the BackgroundController or builds a pressed/focused/default state drawable from
 * the background color. onViewAttached applies alignment, text, checked state and image tags when
 * a view is bound. updateBackgroundImage must run before onViewAttached for the image list to
 * reach the view.
 */
package com.torrazo.unipaas.gui.low;

import Controls.com.torrazo.support.BackgroundController;
import Controls.com.torrazo.support.BackgroundOwner;
import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.ICornerRadius;

import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.CompoundButton;

import com.prirara.java.elemnts.ContentAlignmentEnum;
import com.prirara.java.elemnts.ImageList;
import com.torrazo.controls.CustomBackgroundDrawable;
import com.torrazo.richclient.control.Control;
import com.torrazo.support.ColorConstants;
import com.torrazo.support.MiscUtils;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.GuiEnums;

public class ButtonControl extends GuiControl implements IBorder, ICornerRadius, BackgroundOwner {

	/**
	 * Used both as the view's tag index and as the index into the loaded image list.
	 */
	public int mode;
	boolean checked;
	MgColor borderColor;
	BackgroundController borderHelper;
	private ImageList backgroundImage;
	
	int cornerRadius = 2;
	int borderWidth = 1;
	boolean borderVisible = true;
	
	/**
	 * Push buttons get centered content; image buttons start borderless, which also zeroes border
	 * width and corner radius.
	 */
	public ButtonControl(Control control, View view) {
		super(control, view);
		if (control.isPushButton()) {
			setContentAlignment(ContentAlignmentEnum.ContentAlignment.MiddleCenter);
		} else if (control.isImageButton()) {
			setBorderVisible(false);
		}
	}

	/**
	 * Only the stored state changes here; onViewAttached copies it to the CompoundButton without
	 * firing its listener.
	 */
	public void setChecked(boolean checked){
		this.checked = checked;
		notifyChanged(true);
	}
	
	/**
	 * The image list is loaded only for image buttons, so other buttons keep a null list.
	 */
	public void updateBackgroundImage() {
		if (getControl().isButton() && getControl().isImageButton())
			backgroundImage = ViewHelper.loadImageList(getResourceName(),mode);
	}
	
	@Override
	public String getPlainText() {
		String text;

		// Buttons report their text, check boxes a text form of the checked flag, and other types
		// fail the assertion and return null.
		switch(getControl().getControlType()) {
		case CTRL_TYPE_BUTTON:
			text = getText();
			break;
		case CTRL_TYPE_CHECKBOX:
			text = ViewHelper.booleanToText(checked);
			break;
		default:
			MiscUtils.assertTrue(false);
			text = null;
			break;
		}

		return text;
	}

	@Override
	public void onViewAttached(View view) {
		GuiEnums.ControlType type = getControl().getControlType();
		
		ViewHelper.setContentAlignment(view, getContentAlignment());

		if (getText() != null)
			try {
				ViewHelper.setText(view, getText());
			} catch (Exception e) {
				e.printStackTrace();
			}

		if (type == GuiEnums.ControlType.CTRL_TYPE_CHECKBOX)
			ViewHelper.setCheckedSilently((CompoundButton) view, checked);
		else if (type == GuiEnums.ControlType.CTRL_TYPE_BUTTON) {
			ViewHelper.setTagIndex(mode, view);
			if(getControl().isImageButton()){
				// The bitmap is sized to the view's current width and height.
				ViewHelper.setTagDrawable(view, ViewHelper.loadBitmap(getResourceName(), view.getWidth(), view.getHeight(), getResourceType(), false), getResourceName(), getResourceType());
				ViewHelper.setImageList(view, backgroundImage);	
			}
		}
		
		GuiUtils.applyAccessibilityText(getAccessibilityText(), view);
	}

	@Override
	public int CornerRadius() {
		return cornerRadius;
	}

	@Override
	public void setCornerRadius(int cornerRadius) {
		this.cornerRadius = cornerRadius;
		refresh();
	}

	/**
	 * A missing border color defaults lazily to transparent, so callers never get null.
	 */
	@Override
	public MgColor BorderColor() {
		if (borderColor == null) {
			borderColor = new MgColor (ColorConstants.TRANSPARENT_COLOR);
		}
		return borderColor;
	}

	@Override
	public void setBorderColor(MgColor borderColor) {
		this.borderColor = borderColor;
		refresh();
	}

	@Override
	public int BorderWidth() {
		return borderWidth;
	}

	@Override
	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
		refresh();
	}

	@Override
	public boolean BorderVisible() {
		return borderVisible;
	}
	

	/**
	 * Hiding the border zeroes width and radius; showing it again does not restore them.
	 */
	@Override
	public void setBorderVisible(boolean borderVisible) {
		if (!borderVisible) {
			borderWidth = 0;
			cornerRadius = 0;
		}
		this.borderVisible = borderVisible;
		refresh();
	}
	
	
	@Override
	public BackgroundController getBackgroundController() {
		if (borderHelper == null){
			borderHelper = new BackgroundController(this);
		}
		return borderHelper;
	}
	
	/**
	 * Nothing changes when there is no background color and no gradient.
	 */
	@Override
	public void refresh() {

		StateListDrawable states = new StateListDrawable();
		int borderColor = ViewHelper.toArgb(BorderColor(), ViewHelper.isSupported(this)); 

		// When a gradient applies, the controller draws the background and the state drawable is
		// skipped.
		if (getBackgroundController().canApplyGradient()){
			getBackgroundController().applyBackground(borderColor, CornerRadius(), BorderWidth());
			return;
		}
		
		if (getBackgroundColor()!=null) {
		
			int bk = ViewHelper.toArgb(getBackgroundColor(), ViewHelper.isSupported(this));			
			int dr = android.graphics.Color.red(bk);
			int dg = android.graphics.Color.green(bk);
			int db = android.graphics.Color.blue(bk);
			
			// Each channel is halved, e.g. rgb(200,100,50) gives (100,50,25); the focused color
			// quarters them to (50,25,12), and a background of 0 stays 0 in both.
			int pressedColor = bk != 0 ? Color.rgb(dr/2, dg/2, db/2) : 0;   //darker 50%
			
			int focusedColor = bk != 0 ? Color.rgb(dr/4, dg/4, db/4) : 0;   //darker 75%
			
			
			
			// StateListDrawable picks the first matching entry, so pressed and focused must come
			// before the empty fallback set.
			states.addState(new int[] { android.R.attr.state_pressed },
					new CustomBackgroundDrawable(
							pressedColor, 
							getBackgroundColor().getAlpha(),
							borderColor,
							CornerRadius(),
							BorderWidth(),
							this 
							));

			states.addState(new int[] { android.R.attr.state_focused },
					new CustomBackgroundDrawable(
							focusedColor, 
							getBackgroundColor().getAlpha(),
							borderColor,
							CornerRadius(),
							BorderWidth(),
							this));

			// set drawable to draw in case no other states fit
			states.addState(new int[] {},
					new CustomBackgroundDrawable(
							bk, 
							getBackgroundColor().getAlpha(),
							borderColor,
							CornerRadius(),
							BorderWidth(),
							this));
			
			// Color.rgb yields opaque colors, so the background alpha is carried to each drawable
			// and to the list.
			states.setAlpha(getBackgroundColor().getAlpha());
			image = states;
			notifyChanged(true);
		}
	}
}
