/*
 * Keeps the same border color, width, radius and visibility state as a bordered control, but its
 * refresh first asks a lazily created BackgroundController whether a gradient can be applied. If
 * it can, the controller applies the border color, corner radius and width. Otherwise, when a
 * background color is set, refresh builds a CustomBackgroundDrawable into `image` and invalidates
 * the control. onViewAttached sets the text, the background from getImage, the content alignment
 * and the accessibility text on the view.
 */
package com.torrazo.unipaas.gui.low;

import Controls.com.torrazo.support.BackgroundController;
import Controls.com.torrazo.support.BackgroundOwner;
import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.ICornerRadius;

import android.view.View;

import com.torrazo.controls.CustomBackgroundDrawable;
import com.torrazo.support.ColorConstants;
import com.torrazo.unipaas.env.MgColor;

/*
 *  A similar class as BorderedControl but with gradient support
 */
public class RoundedBorderControl extends GuiControl implements IBorder, ICornerRadius, BackgroundOwner {

  /**
   * Stays null until BorderColor() is first read, which then sets it to transparent.
   */
  MgColor               borderColor;
  boolean               borderVisible  = false;
  int                   cornerRadius   = 2;
  int                   borderWidth    = 1;
  /**
   * Created on the first getBackgroundController call and bound to this control.
   */
  BackgroundController  borderHelper;


  public RoundedBorderControl(com.torrazo.richclient.control.Control control, View view) {
    super(control, view);
  }


  @Override
  public void onViewAttached(View view) {
    // A failure to set the text is printed and swallowed, so the background, alignment and
    // accessibility text are still applied.
    try {
      ViewHelper.setText(view, getText());
    } catch (Exception e) {
      e.printStackTrace();
    }
    GuiUtils.setBackgroundCompat(view, this.getImage());
    ViewHelper.setContentAlignment(view, getContentAlignment());

    GuiUtils.applyAccessibilityText(getAccessibilityText(), view);
  }


  // ------------------------------------------------------------------------
  // START implement IBorder and ICornerRadius interfaces

  @Override
  public boolean BorderVisible() {
    return borderVisible;
  }


  @Override
  public void setBorderVisible(boolean isVisible) {
    borderVisible = isVisible;

    refresh();
  }


  @Override
  public int CornerRadius() {
    return cornerRadius;
  }


  @Override
  public void setCornerRadius(int value) {
    cornerRadius = value;
    refresh();
  }


  @Override
  public MgColor BorderColor() {
    if (borderColor == null)
      borderColor = new MgColor(ColorConstants.TRANSPARENT_COLOR);

    return borderColor;
  }


  @Override
  public void setBorderColor(MgColor value) {
    borderColor = value;
    refresh();
  }


  @Override
  public int BorderWidth() {
    // A hidden border reports width 0 on both the gradient path and the drawable path.
    return !BorderVisible() ? 0 : borderWidth;
  }


  @Override
  public void setBorderWidth(int value) {
    borderWidth = value;
    refresh();
  }


  @Override
  public BackgroundController getBackgroundController() {
    if (borderHelper == null) {
      borderHelper = new BackgroundController(this);
    }
    return borderHelper;
  }


  @Override
  public void refresh() {
    
    // The border color is computed before branching because both paths use it.
    int borderColor = ViewHelper.toArgb(BorderColor(),ViewHelper.isSupported(this));
    
    // The gradient path takes priority, and on it the background color is not read here.
    if (getBackgroundController().canApplyGradient()) {
      getBackgroundController().applyBackground(borderColor, CornerRadius(),
          BorderWidth());
    } else  if (getBackgroundColor() != null) {
      int backgroundColor = ViewHelper.toArgb(getBackgroundColor(), ViewHelper.isSupported(this));
      image = new CustomBackgroundDrawable( backgroundColor, getBackgroundColor().getAlpha(), borderColor, CornerRadius(),
          BorderWidth(), this);
      invalidate(true);
    }
  }

}
