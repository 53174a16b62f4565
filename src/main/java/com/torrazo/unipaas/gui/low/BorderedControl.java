/*
 * Draws a control whose background image is fitted to its bounds and that carries a border color,
 * border width, corner radius and border visibility. Each border setter stores its value and calls
 * refresh, which rebuilds `image` as a CustomBackgroundDrawable and invalidates the control, but
 * only when a background color is set. Painting goes from drawCaption into drawContent: it
 * refreshes the background when the size changes, draws the background drawable clipped to the
 * rect, and then draws the border on top. onViewAttached gives the view its background bitmap and
 * its accessibility text.
 */
package com.torrazo.unipaas.gui.low;

import Controls.com.torrazo.support.BackgroundTarget;
import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.ICornerRadius;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.prirara.java.elemnts.Bounds;
import com.prirara.java.elemnts.Point2;
import com.torrazo.controls.CustomBackgroundDrawable;
import com.torrazo.support.ColorConstants;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.GuiEnums;

/*
 * a control with border and corner radius.
 */
public class BorderedControl extends GuiControl implements IBorder, ICornerRadius, BackgroundTarget {

  /**
   * Stays null until BorderColor() is first read, which then sets it to transparent.
   */
  MgColor         borderColor;

  /**
   * Holds the size of the last rect that triggered a background refresh, so updateSize refreshes
   * only when the width or height changes.
   */
  private Point2    cachedSize = new Point2(0, 0);
  
  /**
   * Starts false, so BorderWidth() reports 0 until setBorderVisible(true) is called.
   */
  boolean         borderVisible  = false;;
  int             cornerRadius   = 2;
  int             borderWidth    = 1;


  public BorderedControl(com.torrazo.richclient.control.Control control, View view) {
    super(control, view);
  }


  @Override
  public void drawFill(Canvas canvas, Rect rect, int fillColor, int fillStyle, boolean isComboDroppedDown) {

  }

  @Override
  public void drawCaption(Canvas canvas, Rect rect, int color) {
    drawContent(canvas, rect);

  }


  @Override
  public void onViewAttached(View view) {
    
    // background
    int width = view.getWidth();
    int height = view.getHeight();

    // If a resource name is set, the bitmap is loaded at the view's current width and height;
    // otherwise the stored background bitmap is used.
    ViewHelper.setTagDrawable(view, (getResourceName() != null) ? ViewHelper.loadBitmap(getResourceName(), width, height,
        getResourceType(), false) : getBackgroundBitmap(), getResourceName(), getResourceType());
    ViewHelper.refreshBackground((Object) view);
    
    GuiUtils.applyAccessibilityText(getAccessibilityText(), view);
  }


  /**
   * Refreshes only when the size differs from cachedSize and either the image style is tiled or no
   * background drawable exists. For example, going from 100x40 to 120x40 with a tiled style
   * refreshes and stores 120x40, while a redraw at the same size does nothing. cachedSize changes
   * only inside this branch.
   */
  private void updateSize(Rect rect)
  {
      Point2 size = new Point2();
      size.setX(rect.width());
      size.setY(rect.height());
      if (!cachedSize.isEqualTo(size) && (getResourceType() == GuiEnums.ImageStyle.CTRL_IMAGE_STYLE_TILED || getBackground2() == null)) { 
        ViewHelper.refreshBackground(this);
        cachedSize = size;
      }
  }


  public void drawContent(Canvas canvas, Rect rect) {

    // adjust is 1 for 2D and 3D-sunken borders, which shifts the image one pixel right and down so
    // it sits inside the border line.
    int adjust = 0;
    if ((getBorderStyle() == GuiEnums.ControlDimension.CTRL_DIM_2D) || (getBorderStyle() == GuiEnums.ControlDimension.CTRL_DIM_3D_SUNKEN)) {
      adjust = 1;
    } 
    
    updateSize(rect);

    if (getBackground2() != null) {
    }
    
    if (getBackground2() != null) {
      
      // clip to the components bound
      canvas.clipRect(rect);
  
      Point2 size = new Point2(rect.width(), rect.height());
      
      // The drawn size depends on the image style as well as the control size, so the image may
      // not match rect; its bounds start at rect's top-left corner.
      Point2 drawSize = ViewHelper.computeImageSize(getBackground2(), getResourceType(),size);
      
      Bounds bounds = new Bounds(rect.left, rect.top,drawSize.getX() ,drawSize.getY());
      
      if (adjust == 1) {
        bounds.setLeft(bounds.getLeft() + 1);
        bounds.setTop(bounds.getTop() + 1);
      }      
      
      getBackground2().setBounds(bounds.toRect());

      getBackground2().draw(canvas);
    }
    
    // The border is drawn last so that it lies over the background image.
    ViewHelper.drawBorder(canvas, rect, ViewHelper.toArgb(getColor(), false), getBorderStyle(), false);
  }

  // ------------------------------------------------------------------------
  // START implement IBorder and ICornerRadius interfaces

  @Override
  public boolean BorderVisible() {
    return borderVisible;
  }


  @Override
  public void setBorderVisible(boolean value) {
    borderVisible = value;
    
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
    // While the border is hidden this returns 0, so refresh builds a drawable with no border even
    // when borderWidth is set.
    return !BorderVisible() ? 0 : borderWidth;
  }


  @Override
  public void setBorderWidth(int value) {
    borderWidth = value;
    refresh();
  }


  @Override
  public void refresh() {
    // Without a background color nothing is rebuilt, and the border setters only store their
    // values.
    if (getBackgroundColor() != null) {
      int borderColor = ViewHelper.toArgb(BorderColor(), ViewHelper.isSupported(this ));
      int backgroundColor = ViewHelper.toArgb(getBackgroundColor(), ViewHelper.isSupported(this ));

      image = new CustomBackgroundDrawable( backgroundColor, getBackgroundColor().getAlpha(), borderColor, CornerRadius(),
          BorderWidth(), this);
     
      invalidate(true);
    }
  }


  // END implement IBorder and ICornerRadius interfaces
  // ------------------------------------------------------------------------
}
