/*
 * LineControl draws one straight line between two endpoints held in a lazily created
 * ControlBorder, which also supplies the dash style and thickness. When the delegate is a
 * ControlLayout, the setters convert each endpoint to a relative value and cache it in a field.
 * The getters then compare the cached ends to pick a side and map the value back through the
 * layout offset and the border's edge position. Otherwise the ControlBorder alone stores and
 * returns the coordinates. drawCaption reads all four endpoints, shifts them by the parent
 * ViewControl's point, and strokes the line, while any change the border reports triggers a
 * redraw.
 */
package com.torrazo.unipaas.gui.low;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.torrazo.controls.ControlBorder;
import com.torrazo.controls.HasControlState;
import com.torrazo.support.ColorConstants;
import com.torrazo.support.MiscUtils;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.GuiEnums;

public class LineControl extends GuiControl implements HasControlState {
  ControlBorder lineHelper;

  public LineControl(com.torrazo.richclient.control.Control control, View view) {
    super(control, view);
  }

  /**
   * For a ControlLayout delegate, horizontal sides are offset with getOffsetX and vertical sides
   * with getOffsetY before the border maps the value for that side.
   */
  private int clampCoordinate(ControlBorder.Side side, int value) {
    if (delegate instanceof ControlLayout) {
      switch (side) {
        case LEFT:
        case RIGHT:
        value = ((ControlLayout) delegate).getOffsetX(value);
        break;
        case TOP:
        case BOTTOM:
        value = ((ControlLayout) delegate).getOffsetY(value);
        break;
      }
    }
    
    return getControlState().getEdgePosition(side, value);
  }
  
  /**
   * Relative endpoints cached only when the delegate is a ControlLayout; otherwise they stay 0 and
   * are never read.
   */
  private int left, right, top, bottom;

  public int getLeft2() { 
    // The smaller of left and right counts as the LEFT side, so with left=50 and right=10 the left
    // value is mapped as the RIGHT edge.
    return delegate instanceof ControlLayout ? clampCoordinate(left <= right ? ControlBorder.Side.LEFT : ControlBorder.Side.RIGHT, left) : getControlState().getLeft();
  }

  public void setLeft2(int left) {
    if (delegate instanceof ControlLayout) { 
      // The relative value is both cached and handed to the border, so in layout mode the border
      // holds relative coordinates too.
      left = ((ControlLayout)delegate).toRelativeX(left);
      this.left = left;
    }
    getControlState().setLeft(left);
  }

  public int getRight() { 
    // Mirrors getLeft2: right is the LEFT side only when it is the smaller end.
    return delegate instanceof ControlLayout ? clampCoordinate(left > right ? ControlBorder.Side.LEFT : ControlBorder.Side.RIGHT, right) : getControlState().getRight();
  }
  
  public void setRight(int right) {
    if (delegate instanceof ControlLayout) { 
      right = ((ControlLayout)delegate).toRelativeX(right);
      this.right = right;
    }
    getControlState().setRight(right);
  }
  
  public int getTop2() { 
    return delegate instanceof ControlLayout ? clampCoordinate(top <= bottom ? ControlBorder.Side.TOP : ControlBorder.Side.BOTTOM, top) : getControlState().getTop();
  }
  
  public void setTop2(int top) { 
    if (delegate instanceof ControlLayout) { 
      top = ((ControlLayout)delegate).toRelativeY(top);
      this.top = top;
    }
    getControlState().setTop(top);
  }
  
  public int getBottom() { 
    return delegate instanceof ControlLayout ? clampCoordinate(top > bottom ? ControlBorder.Side.TOP : ControlBorder.Side.BOTTOM, bottom) : getControlState().getBottom();
  } 
  
  public void setBottom(int bottom) { 
    if (delegate instanceof ControlLayout) {
      bottom = ((ControlLayout)delegate).toRelativeY(bottom);
      this.bottom = bottom;
    }
    getControlState().setBottom(bottom);
  }
  
  @Override
  public GuiEnums.ControlDimension getBorderStyle() {
    return super.getBorderStyle();
  }

  @Override
  public void setBorderStyle(GuiEnums.ControlDimension borderStyle) {
    super.setBorderStyle(borderStyle);
    // Keeps the border's dimension style in step with the inherited border style.
    getControlState().setDimStyle(borderStyle);
  }

  @Override
  public ControlBorder getControlState() {
    // Created on first access, so every getter and setter goes through this method. The listener
    // redraws the control whenever the border reports a change.
    if (lineHelper == null) {
      lineHelper = new ControlBorder(delegate, false);
      lineHelper.listener = new ControlBorder.ChangeListener() {
        @Override
        public void onChanged() {
          invalidateLine();
        }
      };
    }

    return lineHelper;
  }

  void invalidateLine() {
    invalidate(true);
  }

  /**
   * Alternating on/off lengths in pixels for DashPathEffect with phase 0; for example, dash is 18
   * drawn then 5 skipped.
   */
  static float dashPattern[] = { 18, 5 };
  static float dotPattern[] = { 3, 3 };
  static float dashDotPattern[] = { 8, 6, 3, 6 };
  static float dashDotDotPattern[] = { 8, 3, 3, 3, 3, 3 };

  @Override
  public void drawFill(Canvas canvas, Rect rect, int fillColor, int fillStyle, boolean isComboDroppedDown) {

  }


  @Override
  public void drawCaption(Canvas canvas, Rect rect, int color) {
    if (isVisible()) {
      Point p1 = new Point(getLeft2(), getTop2());
      Point p2 = new Point(getRight(), getBottom());
      // Without a ViewControl container the endpoints are drawn unshifted.
      ViewControl parent = null;
      if (getContainer() instanceof ViewControl)
        parent = (ViewControl) getContainer();
      if (parent != null) {
        Point p = parent.createPoint();
        p1.offset(p.x, p.y);
        p2.offset(p.x, p.y);
      }
      Paint strokePaint = new Paint();

      // NORMAL keeps the default solid paint, and any other unlisted style fails the assertion.
      switch (getControlState().getDashStyle()) {
      case NORMAL:
        break;
      case DASH:
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        strokePaint.setPathEffect(new DashPathEffect(dashPattern, 0));
        break;
      case DOT:
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setPathEffect(new DashPathEffect(dotPattern, 0));
        break;
      case DASHDOT:
        strokePaint.setPathEffect(new DashPathEffect(dashDotPattern, 0));
        break;
      case DASHDOTDOT:
        strokePaint.setPathEffect(new DashPathEffect(dashDotDotPattern, 0));
        break;
      default:
        MiscUtils.assertTrue(false);
      }

      strokePaint.setColor(color);
      strokePaint.setStrokeWidth(getControlState().getThickness());

      // a line that is off by one pixel is drawn exactly straight
      if (Math.abs(p1.x - p2.x) == 1) {
        // For example, p1.x=10 and p2.x=11 gives a vertical line at x=10.
        p2.x = p1.x;
      }
      if (Math.abs(p1.y - p2.y) == 1) {
        p2.y = p1.y;
      }
    
      canvas.drawLine(p1.x, p1.y, p2.x, p2.y, strokePaint);
    }
  }


  @Override
  public MgColor getColor() {
    // Returns the back color only when one is set and it is not a system color; otherwise the line
    // control reports transparent.
    return (backColor != null && !backColor.isSystemColorSet()) ? backColor
        : ColorConstants.TRANSPARENT_COLOR;
  }
}
