/*
 * Places a control inside a table and converts coordinates between table space and the control's
 * row rectangle. The rectangle comes from the host's row bounds for the control's index and
 * position. Both X conversions and getOffsetY use that rectangle, while toRelativeY only subtracts
 * the host's scroll offset. Line controls take their bounds from their own control state, and
 * every other node uses the superclass placement.
 */
package com.torrazo.unipaas.gui.low;

import Controls.com.torrazo.ControlPlacement;
import Controls.com.torrazo.Marker;
import com.prirara.java.elemnts.Bounds;
import com.torrazo.ui.ViewListener;

/**
 * 
 * Control layout for controls placed in a table: computes the control's placement and answers geometric queries
 * relative to the table's rows.
 * 
 */
public class ControlLayout extends ControlPlacement implements Marker, ViewListener {

  public ControlLayout(TableManager layoutHost, GuiControl node, int cellCount) {
    super(layoutHost, node, cellCount);
  }

  public TableColumn updatePosition() {
    return (TableColumn) layoutHost.getControls().getAt(getIndex());
  }

  /**
   * With a row rectangle whose left is 40, getOffsetX(5) gives 45 and toRelativeX(45) gives 5
   * back.
   */
  public int getOffsetX(int x) {
    return createRect(getIndex(), getPosition()).getLeft() + x;
  }

  public int toRelativeX(int x) {
    return x - createRect(getIndex(), getPosition()).getLeft();
  }

  /**
   * This uses the scroll offset, not the row rectangle's top, so it does not undo getOffsetY.
   */
  public int toRelativeY(int y) {
    return y - layoutHost.getScrollOffset();
  }

  public int getOffsetY(int y) {
    return createRect(getIndex(), getPosition()).getTop() + y;
  }

  @Override
  public Bounds computePlacement(Bounds cr) {
    new Bounds(0, 0, 0, 0);

    if (node instanceof LineControl)
      return new Bounds(((LineControl)node).getControlState().getBounds());

    return super.computePlacement(cr);
  }

  @Override
  protected Bounds createRect(int startCell, int cell) {
    return ((TableManager)layoutHost).getRowBounds(startCell, cell);
  }

  @Override
  protected int computeEnd(Bounds cr) {
    return super.computeEnd(cr);
  }
}
