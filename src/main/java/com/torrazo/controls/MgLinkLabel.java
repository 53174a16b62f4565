/*
 * Makes an underlined, link-styled text view whose text colors come from a state list, with gray
 * for the disabled state. The constructor builds a default list and keeps it in textColors.
 * setColor2 either replaces that list with one built from a custom color or falls back to the
 * default. Focus handling follows the same skip-flag pattern as the other controls, but it reports
 * through the button handler and also asks the client manager for focus. The background is painted
 * with no border and no corner radius.
 */
package com.torrazo.controls;

import Controls.com.torrazo.support.BackgroundTarget;
import Controls.com.torrazo.support.Checkable;
import Controls.com.torrazo.support.Selectable;
import Controls.com.torrazo.support.ColorHolder;
import Controls.com.torrazo.support.BackgroundOwner;
import Controls.com.torrazo.support.BackgroundController;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.low.ButtonHandler;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.ViewHelper;
import com.torrazo.unipaas.ClientManager;

public class MgLinkLabel

extends TextView implements BackgroundTarget, Checkable, Selectable,

		ColorHolder , BackgroundOwner, AccessibleControl {



	@Override

	public void setAccessibilityText(String accessibilityText) {

		setContentDescription(accessibilityText);

	}



	public String getAccessibilityText() {

		return getContentDescription() != null ? getContentDescription().toString() : null;

	}



	private boolean focusLocked;



	public MgLinkLabel(Context context) {

		super(context);

		// ColorStateList matches rows from top to bottom. Every state either has enabled or lacks
		// it, so the first two rows decide the color.
		final int[][] states = new int[][] {

		        new int[] { android.R.attr.state_enabled}, // enabled

		        new int[] {-android.R.attr.state_enabled}, // disabled

		        new int[] {-android.R.attr.state_checked}, // unchecked

		        new int[] { android.R.attr.state_pressed}  // pressed

		};



		// Fill in color corresponding to state defined in state

		final int[] colors = new int[] {

		        Color.BLUE,

		        Color.GRAY,

		        Color.BLUE,

		        Color.BLUE

		};



		ColorStateList colorStateList = new ColorStateList(states, colors);

		// Saves the default list first so it can be applied now and reused when no custom color is
		// in force.
		setTextColors(colorStateList);

        setTextColor(getLinkTextColorList());

		setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Transparent fallback used when a system background color is chosen.
        defaultBackground = new ColorDrawable(Color.TRANSPARENT);



	}



    /**
     * true reports got-focus to the button handler unless a skip was armed. false arms the skip
     * and requests focus both on this view and through ClientManager.
     */
    @Override

    public void setSelected(boolean val) {

		  if (val) {

		   if (!focusSkipped) {

            ButtonHandler.getInstance().gotFocus(this, null);
		   }

		   focusSkipped = false;// reset the flag

		  } else {

		   focusSkipped = true;

		   requestFocus();

		   ClientManager.requestFocus();

		  }

		 }





	// set when focus is requested from code, so the next got-focus event is skipped

	boolean focusSkipped = false;

	MgColor linkColor;

	@Override

	public MgColor getColor() {

		return linkColor;

	}





	@Override

	public void setColor2(MgColor linkColor) {

		// A null color keeps the previous stored link color, but the text still falls back to the
		// default list below.
		if(linkColor!=null)

			this.linkColor = linkColor;

		final int[][] states = new int[][] {

        new int[] { android.R.attr.state_enabled}, // enabled

        new int[] {-android.R.attr.state_enabled}, // disabled

        new int[] {-android.R.attr.state_checked}, // unchecked

        new int[] { android.R.attr.state_pressed}  // pressed

		};



		// Fill in color corresponding to state defined in state

		if(linkColor!=null && !linkColor.isSystemColorSet()) {
			// The custom color fills every row except the disabled one, which stays gray.
			final int[] colors = new int[]{

					ViewHelper.toArgb(linkColor, true),

					Color.GRAY,

					ViewHelper.toArgb(linkColor, true),

					ViewHelper.toArgb(linkColor, true)

			};



			ColorStateList colorStateList = new ColorStateList(states, colors);

			setTextColor(colorStateList);
		}
		else
			setTextColor(getLinkTextColorList());

	}



	ColorStateList textColors;



	public ColorStateList getLinkTextColorList() {

		return textColors;

	}



	public void setTextColors(ColorStateList tcolors) {

		this.textColors = tcolors;

	}



	@Override

	public boolean isChecked() {

		return focusLocked;

	}



	@Override

	public void setChecked(boolean checked) {

		focusLocked = checked;

	}





	MgColor fillColor;



	public MgColor getFillColor() {

		return fillColor;

	}



	@Override

	public void setBackgroundColor2(MgColor value) {

		if(value!=null){

			// Only a non-system color is stored and painted. A system color restores the
			// transparent default.
			if(!value.isSystemColorSet()) {

				this.fillColor = value;

                refresh();

            }

			else

                GuiUtils.setBackgroundCompat(this, getDrawable());

		}

	}





	@Override

	public void refresh() {



		// Zero radius and zero width are passed on both paths, so only the fill is visible.
		int borderColor = ViewHelper.toArgb((MgColor) null, ViewHelper.isSupported(this));



		if(getBackgroundController().canApplyGradient())

			getBackgroundController().applyBackground(borderColor,0,0);

		else if(getFillColor()!=null){

			int fillColor = ViewHelper.toArgb(getFillColor(), ViewHelper.isSupported(this));

            GuiUtils.setBackgroundCompat(this, new CustomBackgroundDrawable(fillColor, getFillColor().getAlpha(), borderColor, 0, 0, this));

		}

	}



	BackgroundController borderHelper;

    private Drawable defaultBackground;



	@Override

	public Drawable getDrawable() {

		return defaultBackground;

	}



	@Override

	public BackgroundController getBackgroundController() {

		if (borderHelper == null)

			borderHelper = new BackgroundController(this);

		return borderHelper;

	}


}
