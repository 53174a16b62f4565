/*
 * Computes a control's bounds inside a layout host by combining its stored width, left, top and
 * height with percentage placement values scaled by the host's column size and row height.
 * setWidth and setLeft refresh the cached horizontal offset through computeOffset and then push
 * the position to the host through notifyChanged. When the host is active, horizontal placement is
 * measured from the reference's right edge instead of its left.
 */
package Controls.com.torrazo;

import com.prirara.java.elemnts.Bounds;
import com.torrazo.controls.ControlProperties;

/**
 * Computes the bounds of a control placed inside a layout host.
 */
public class ControlPlacement implements Positionable, Refreshable {
  private int position;
  public int index;
  private int offsetX;
  private int offsetY;
  private int sizeValue;
  private int originX;
  private int extent;

  protected LayoutHost layoutHost;
  protected ControlWrapper node;

  public int getPosition() {
    return position;
  }

  public void setPosition(int value) {
    this.position = value;
  }

  public int getIndex() {
    return index;
  }

  private void setIndex(int value) {
    this.index = value;
  }

  /**
   * The node's z-order becomes the position that notifyChanged later hands to the host's setIndex.
   */
  public ControlPlacement(LayoutHost layoutHost, ControlWrapper node, int index) {
    this.layoutHost = layoutHost;
    this.node = node;
    setIndex(index);
    setPosition(node.getZOrder());
  }

  @Override
  public void notifyChanged(boolean calcStyle) {
    if (calcStyle && layoutHost != null) {
      layoutHost.setIndex(getPosition());
    }
  }

  @Override
  public void setVisible(boolean f) {
    if (f) {
      notifyChanged(true);
    }
  }

  @Override
  public int getWidth() {
    return offsetX;
  }

  @Override
  public void setWidth(int width) {
    this.offsetX = width;
    // computeOffset only uses the width when the host is active, so the cached offset is refreshed
    // only in that case.
    if (layoutHost.isActive()) {
      updatePosition();
    }
    notifyChanged(true);
  }

  @Override
  public int getLeft() {
    return offsetY;
  }

  @Override
  public void setLeft(int value) {
    offsetY = value;
    updatePosition();
    notifyChanged(true);
  }

  @Override
  public int getTop() {
    return originX;
  }

  // stored relative to the host's scroll offset
  @Override
  public void setTop(int value) {
    originX = value - layoutHost.getScrollOffset();
  }

  @Override
  public int getHeight() {
    return extent;
  }

  @Override
  public void setHeight(int value) {
    extent = value;
  }

  @Override
  public Bounds getBounds() {
    // createRect returns a fresh Bounds whatever its arguments are, and the result is then offset
    // from that reference.
    return computePlacement(createRect(getIndex(), getPosition()));
  }

  protected Bounds createRect(int width, int height) {
    return new Bounds();
  }

  @Override
  public int resolvePlacement(Placement.PlaceKind k) {
    // Only PLACE_X and PLACE_DX are resolved, and every other kind yields 0. The stored percentage
    // is applied to the column size with integer division, e.g. 25 of an 80-wide column gives 20.
    int n = 0;
    switch (k) {
    case PLACE_X:
    case PLACE_DX:
      ControlProperties control = layoutHost.getControls().findById(getIndex());
      int value = node.placement.getIntValue(k, false);
      int cwidth = control.getSize();
      n = value * cwidth / 100;
      break;
    }
    return n;
  }

  public Bounds computePlacement(Bounds reference) {
    Bounds computed = new Bounds(0 ,0, 0, 0);
    computed.setTop(reference.getTop() + getTop());
    computed.setHeight(extent);
    computed.setWidth(getWidth());

    Bounds placement = node.placement.bounds;
    ControlProperties control = layoutHost.getControls().findById(getIndex());
    int columnWidth = control.getSize();
    if (layoutHost.isActive()) {
      // Example: reference right 500, sizeValue 20, placement left 10 and column width 200 give
      // posx 460. A placement width of 50 adds 100 to the width, and the left edge is posx minus
      // that width.
      int posx = reference.getRight() - sizeValue - placement.getLeft() * columnWidth / 100;
      computed.setWidth(computed.getWidth() + (columnWidth * placement.getWidth()) / 100);
      computed.setLeft(posx - computed.getWidth());
    } else {
      // Otherwise the box starts at the reference left plus the cached offset, moves right by the
      // placement's percent of the column width, and grows by its width percent.
      computed.setLeft(reference.getLeft() + sizeValue);
      computed.setLeft(computed.getLeft() + placement.getLeft() * columnWidth / 100);
      computed.setWidth(computed.getWidth() + (columnWidth * placement.getWidth()) / 100);
    }

    int rowHeight = layoutHost.getRowHeight();
    // This overrides the top set above with computeEnd, which subclasses may replace. The
    // placement's top and height percentages are then taken of the host row height.
    computed.setTop(computeEnd(reference));
    computed.setTop(computed.getTop() + (placement.getTop() * rowHeight) / 100);
    computed.setHeight(computed.getHeight() + (rowHeight * placement.getHeight()) / 100);

    return computed;
  }

  private void updatePosition() {
    // sizeValue is the offset that computePlacement adds, and only setWidth and setLeft refresh
    // it.
    sizeValue = computeOffset(getLeft());
  }

  protected int computeEnd(Bounds reference) {
    return reference.getTop() + getTop();
  }

  /**
   * For an active host this returns the space from the control's right edge to the column extent,
   * e.g. extent 300, position 50 and width 100 give 150. Otherwise it returns the position minus
   * the extent.
   */
  public int computeOffset(int positionx) {
    ControlProperties control = layoutHost.getControls().findById(getIndex());
    if(layoutHost.isActive()) {
      positionx += getWidth();
      return (control.getExtent() - positionx);     
    }
    else {
      return (positionx - control.getExtent());
    }
  }


}
