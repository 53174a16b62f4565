/*
 * Custom-drawn button whose border, corner radius and background colour are rebuilt into a fresh
 * state-list drawable by refresh() each time one of them changes. When the BackgroundController
 * reports that a gradient can be applied, drawing is handed to it; otherwise pressed, focused and
 * default layers are made from one base colour. Text colours go through a TextColorController, and
 * the theme background captured at construction is kept so it can be restored.
 */
package com.torrazo.controls;

import Controls.com.torrazo.support.BackgroundController;
import Controls.com.torrazo.support.BackgroundOwner;
import Controls.com.torrazo.support.BackgroundTarget;
import Controls.com.torrazo.support.Checkable;
import Controls.com.torrazo.support.ColorHolder;
import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.ICornerRadius;
import Controls.com.torrazo.support.TextColorController;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;

import com.prirara.java.elemnts.ImageList;
import com.torrazo.support.ColorConstants;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.ItemViewTag;
import com.torrazo.unipaas.gui.low.ViewHelper;

/**
 * Button with support for border, corner radius, background and text color
 */
public class MgButton extends AppCompatButton implements IBorder, ICornerRadius, BackgroundTarget, Checkable, ColorHolder, BackgroundOwner, AccessibleControl {

    /**
     * Radius and width are kept unconverted; CustomBackgroundDrawable converts them to pixels when
     * a background is built.
     */
    int cornerRadius = 2;
    int borderWidth = 1;
    MgColor borderColor;
    boolean borderVisible = true;
    MgColor backgroundColor;
    boolean locked;
    public ImageList imageList;
    /**
     * Captured before refresh() first swaps the background, so it stays the theme's default
     * drawable and can be put back later.
     */
    private Drawable originalBackground;
    TextColorController colorHelper;
    BackgroundController stateHelper;

    public MgButton(Context context, boolean retainAnimator) {
        super(context);

        // Remove the state list animator on Lollipop and above unless it is to be retained
        if (!retainAnimator && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Clearing the animator removes the default press and elevation animation on API 21
            // and later.
            setStateListAnimator(null);
        }

        initialize();
    }

    private void initialize() {
        // Must run before any refresh(), which would replace the background this reads.
        originalBackground = getBackground();
        // Seeded with the view's current text colours, so the colour helper starts from the
        // theme's palette.
        colorHelper = new TextColorController(this, null);
        setTextColorList(getTextColors());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
    }

    @Override
    public void setAccessibilityText(String text) {
        this.setContentDescription(text);
    }

    public String getAccessibilityText() {
        return getContentDescription() != null ? getContentDescription().toString() : null;
    }

    @Override
    public int CornerRadius() {
        return cornerRadius;
    }

    @Override
    public void setCornerRadius(int radius) {
        this.cornerRadius = radius;
        // Each setter rebuilds the whole background at once, so several changes in a row rebuild
        // it several times.
        this.refresh();
    }

    @Override
    public MgColor BorderColor() {
        // Created lazily as transparent, so refresh() always has a border colour even if none was
        // set.
        if (borderColor == null) {
            borderColor = new MgColor(ColorConstants.TRANSPARENT_COLOR);
        }
        return borderColor;
    }

    @Override
    public void setBorderColor(MgColor color) {
        borderColor = color;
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

    @Override
    public void setBorderVisible(boolean visible) {
        // Hiding clears width and radius, and showing again does not restore them; they stay zero
        // until set again.
        if (!visible) {
            borderWidth = 0;
            cornerRadius = 0;
        }
        this.borderVisible = visible;
        refresh();
    }


    public MgColor getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public void setBackgroundColor2(MgColor backgroundColor) {
        if (backgroundColor == null) {
            return;
        }

        // A system colour with no gradient puts back the original background and leaves the stored
        // backgroundColor as it was.
        if (backgroundColor.isSystemColorSet() && !getBackgroundController().canApplyGradient()) {
            GuiUtils.setBackgroundCompat(this, getDrawable());
        } else {
            this.backgroundColor = backgroundColor;
            refresh();
        }
    }

    @Override
    public BackgroundController getBackgroundController() {
        // Created lazily on first use and then shared by every later refresh().
        if (stateHelper == null) {
            stateHelper = new BackgroundController(this);
        }
        return stateHelper;
    }

    @Override
    public void refresh() {
        StateListDrawable stateListDrawable = new StateListDrawable();
        int borderColorValue = ViewHelper.toArgb(BorderColor(), ViewHelper.isSupported((Object) this));

        // The gradient path ignores backgroundColor and uses only border colour, radius and width.
        if (getBackgroundController().canApplyGradient()) {
            getBackgroundController().applyBackground(borderColorValue, CornerRadius(), BorderWidth());
        } else {
            // With no background colour set and no gradient, the current background is left
            // unchanged.
            if (getBackgroundColor() != null) {
                int backgroundColorValue = ViewHelper.toArgb(getBackgroundColor(), ViewHelper.isSupported((Object) this));
                int rValue = Color.red(backgroundColorValue);
                int gValue = Color.green(backgroundColorValue);
                int bValue = Color.blue(backgroundColorValue);
                // Pressed halves each channel and focused quarters it, e.g. base rgb(128,96,64)
                // gives pressed rgb(64,48,32) and focused rgb(32,24,16). Only exact
                // Color.TRANSPARENT skips this, and Color.rgb yields a fully opaque colour, so the
                // alpha is applied separately.
                int pressedBgColorValue = backgroundColorValue != Color.TRANSPARENT ? Color.rgb(rValue / 2, gValue / 2, bValue / 2) : Color.TRANSPARENT;
                int focusedBgColorValue = backgroundColorValue != Color.TRANSPARENT ? Color.rgb(rValue / 4, gValue / 4, bValue / 4) : Color.TRANSPARENT;

                // A button that has images is redrawn through ViewHelper and gets no state-list
                // background.
                if (imageList != null && imageList.size() > 0) {
                    ViewHelper.refreshView(this);
                } else {
                    // StateListDrawable picks the first entry that matches, so pressed must come
                    // before focused, and the empty default set, which matches any state, must
                    // come last.
                    stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new CustomBackgroundDrawable(pressedBgColorValue, this.getBackgroundColor().getAlpha(), borderColorValue, CornerRadius(), BorderWidth(), this));
                    stateListDrawable.addState(new int[]{android.R.attr.state_focused}, new CustomBackgroundDrawable(focusedBgColorValue, this.getBackgroundColor().getAlpha(), borderColorValue, CornerRadius(), BorderWidth(), this));
                    stateListDrawable.addState(new int[]{}, new CustomBackgroundDrawable(backgroundColorValue, this.getBackgroundColor().getAlpha(), borderColorValue, CornerRadius(), BorderWidth(), this));
                    // The background colour's alpha is set on every layer and again on the whole
                    // list.
                    stateListDrawable.setAlpha(getBackgroundColor().getAlpha());

                    GuiUtils.setBackgroundCompat(this, stateListDrawable);
                }
            }
        }
    }

    @Override
    public MgColor getColor() {
        return colorHelper.getColor();
    }

    @Override
    public void setColor2(MgColor color) {
        colorHelper.setColor(color);
    }

    @Override
    public boolean isChecked() {
        // The checked state is only a stored flag and has no effect on drawing.
        return locked;
    }

    @Override
    public void setChecked(boolean isLocked) {
        this.locked = isLocked;
    }


    @Override
    public Drawable getDrawable() {
        return originalBackground;
    }

    /**
     * Changing the color of the text.
     *
     * @param csl
     */
    public void setTextColorList(ColorStateList csl) {
        colorHelper.setStateColors(csl);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
        super.onSizeChanged(width, height, oldwidth, oldheight);

        if (width > 0 && height > 0) { //width and height could be 0 (if size not set) - apply background only if it has a size
            GuiUtils.applyBackground(this, true, width * ((ItemViewTag) getTag()).getZOrder(), height);
        }
    }
}
