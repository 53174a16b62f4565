/*
 * Checkbox that hands its background, text colour, focus and checked state to a
 * CompoundButtonStyler. The styler records the default look in the constructor, before any setter
 * can change it.
 */
package com.torrazo.controls;

import Controls.com.torrazo.support.BackgroundTarget;
import Controls.com.torrazo.support.Checkable;
import Controls.com.torrazo.support.ColorHolder;
import Controls.com.torrazo.support.Selectable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatCheckBox;

import com.torrazo.unipaas.env.MgColor;

public class MgCheckBox extends AppCompatCheckBox implements BackgroundTarget, Checkable, Selectable, ColorHolder, AccessibleControl {

    CompoundButtonStyler colorHelper;

    public MgCheckBox(Context context) {
        super(context);
        colorHelper = new CompoundButtonStyler(this);
        // Run at once so the original background and colours are saved before a setter can
        // override them.
        colorHelper.captureDefaults();
    }


    @Override
    public void setAccessibilityText(String text) {
        this.setContentDescription(text);
    }

    public String getAccessibilityText() {
        return getContentDescription() != null ? getContentDescription().toString() : null;
    }

    @Override
    public void setSelected(boolean selected) {
        // Does not call super, so the view's own selected state is unchanged and only the styler's
        // focus styling follows the flag.
        colorHelper.setFocusState(selected);
    }

    @Override
    public void setBackgroundColor2(MgColor color) {
        colorHelper.setBackgroundColor(color);
    }

    @Override
    public void refresh() {
        colorHelper.applyBackground();
    }


    @Override
    public MgColor getColor() {
        return colorHelper.getSupportColor();
    }

    @Override
    public void setColor2(MgColor color) {
        colorHelper.setSupportColor(color);
    }

        /**
         * Reads the checked state held by the styler.
         */
        public boolean isLocked() {
        return colorHelper.isChecked();
    }

        public void setLocked(boolean checked) {
        colorHelper.setChecked(checked);
    }


    @Override
    public Drawable getDrawable() {
        // Returns the background saved by captureDefaults().
        return colorHelper.getOriginalBackground();
    }
}
