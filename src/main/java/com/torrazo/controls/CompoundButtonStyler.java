package com.torrazo.controls;

import Controls.com.torrazo.support.TextColorController;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.widget.CompoundButton;

import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.low.ButtonHandler;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.ViewHelper;

/**
 * Per-button style state for a CompoundButton: the original background, background and text
 * colors, and the checked and focus flags.
 */
public class CompoundButtonStyler
{
	private Drawable	originalBackground;
	private boolean	checked;
	boolean	focusLocked=false;
	TextColorController	textColorHelper;
	MgColor							backgroundColor;
	CompoundButton         button;

	CompoundButtonStyler(CompoundButton button)
	{
		this.button=button;
	}

	/**
	 * Must run before the text color methods, because textColorHelper is created only here. It
	 * also records the background that a system color restores.
	 */
	public void captureDefaults(){
		originalBackground = button.getBackground();

		textColorHelper= new TextColorController(button,null);setTextColors(button.getTextColors());
	}

	/**
	 * Losing focus sets focusLocked and takes focus back. The next focus gain then skips
	 * ButtonHandler.gotFocus once, so the reclaimed focus is not reported as a new focus event.
	 */
	public void setFocusState(boolean focus){
		if(focus){
			if(!focusLocked)
			{
				ButtonHandler.getInstance().gotFocus(button, null);
			}
			focusLocked=false;
		}else{
			focusLocked=true;
			//Lock focus state of button, take the focus back
			button.requestFocus();
		}
	}


	/**
	 * @return the backgroundColor
	 */
	public MgColor getBackgroundColor()
	{
		return backgroundColor;
	}

	/**
	 * @param color
	 *            the backgroundColor to set
	 */
	public void setBackgroundColor( MgColor color)
	{
		if (color != null)
		{
			// A system color restores the background captured in captureDefaults and leaves
			// backgroundColor unchanged. A null color is ignored.
			if (color.isSystemColorSet())
			{
				GuiUtils.setBackgroundCompat(button, getOriginalBackground());
			}
			else
			{
				backgroundColor = color;
				applyBackground();
			}

		}
	}

	/**
	 * Does nothing until a non-system background color has been set.
	 */
	public void applyBackground()
	{
		if (getBackgroundColor() != null)
		{
			int bgColor =  ViewHelper.toArgb(getBackgroundColor(), ViewHelper.isSupported((Object) button));
			GuiUtils.setBackgroundCompat(button, new CustomBackgroundDrawable(bgColor, getBackgroundColor().getAlpha(), 0, 0, 0, button));
		}
	}
	/**
	 * Gets current text color
	 * 
	 * @return the color
	 */
	public MgColor getSupportColor()
	{
		return textColorHelper.getColor();
	}

	/**
	 * Set the current text color for this button.
	 * 
	 * @param color	 */
	public void setSupportColor( MgColor color)
	{
		textColorHelper.setColor(color);
	}

	public void setTextColors( ColorStateList colorStates)
	{
		textColorHelper.setStateColors(colorStates);
	}
	/**
	 * @return the checked
	 */
	public boolean isChecked()
	{
		return checked;
	}

	/**
	 * @param checked the checked to set
	 */
	public void setChecked(boolean checked)
	{
		this.checked = checked;
	}
	/**
	 * Original button background drawable
	 * @return the originalBackground
	 */
	public Drawable getOriginalBackground()
	{
		return originalBackground;
	}
	}
