/*
 * Repositions and resizes the children of a host view when its available area changes, using
 * per-item percentage placement values. layout compares the new target rectangle with the previous
 * one and clamps shrinking deltas in clampOffset. It then gives each child a share of the delta
 * through placeItem, computePlacementOffset and adjustForRemainder, which carry rounding fractions
 * inside the placement. After committing the new size it measures the content, and
 * adjustScrollSize may set relayoutPending, making layout run a second pass that ends by attaching
 * a top-level form to its window. Protected hooks such as getLayoutInfo, findTableLayout and
 * measureContent supply the layout data.
 */
package Controls.com.torrazo;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.prirara.java.elemnts.Bounds;
import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.Point2;
import com.torrazo.controls.ControlBase;
import com.torrazo.controls.ControlProperties;
import com.torrazo.controls.MgGroupBox;
import com.torrazo.controls.MgNavigationDrawer;
import com.torrazo.controls.MgTabControl;
import com.torrazo.controls.MyForm;
import com.torrazo.controls.Subform;
import com.torrazo.controls.TabPage;
import com.torrazo.controls.TableControl;
import com.torrazo.core.EmptyWindow;
import com.torrazo.core.R;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.support.Logger;
import com.torrazo.support.ViewLookup;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.low.ControlEventDispatcher.EventType;
import com.torrazo.unipaas.gui.low.FormEventHandler;
import com.torrazo.unipaas.gui.low.GuiControl;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.ItemViewTag;
import com.torrazo.unipaas.gui.low.TabHandler;
import com.torrazo.unipaas.gui.low.LayoutHandler;
import com.torrazo.unipaas.gui.low.ViewHelper;

import java.util.ArrayList;
import java.util.Random;

public class PlacementLayout {

  /**
   * Size applied by the last pass, against which each delta is measured. The constructor stores
   * the caller's Rect object here rather than a copy.
   */
  protected Rect prevRect = new Rect();
  /**
   * Target rectangle of the current pass, set by layout, by adjustScrollSize for the second pass,
   * or by sizeDialogWindow.
   */
  private Rect nextRect = new Rect();
  private Rect windowRect = new Rect();
  /**
   * Set when a dialog form is smaller than the screen. It forces placement even without a delta
   * and stops layout from overwriting nextRect with the full available area.
   */
  private boolean needsWindowResize;

  private View hostView;
  private Point contentSize;

  public PlacementLayout(View hostView, Rect rect, boolean clip) {
    this.hostView = hostView;
    // A non-dialog form starts at least as large as its measured content.
    if (hostView instanceof MyForm) {
      if (!((MyForm) hostView).isDialog()) {
        Point p = measureSize((ViewGroup) hostView, rect.width(), rect.height());
        rect.right = rect.left + p.x;
        rect.bottom = rect.top + p.y;
      }
    }

    Logger.getInstance().logDev("PlacementLayout::ctor  setting _prevRect=(%d,%d,%d,%d), this=%s", new Object[] {
      rect.left, rect.top, rect.right, rect.bottom, hostView, this
    });

    prevRect = rect;
    prevRect.bottom += 0;
    prevRect.right += 0;
    relayoutPending = false;

  }

  /**
   * Returns the layout group of the given view; not supported by this class.
   */
  protected ControlGroup getLayoutInfo(View view) {
    throw new UnsupportedOperationException();
  }

  protected WeightDistributor getTableLayoutInfo(TableControl table) {
    // Returns null when no table layout is found, which is what the default findTableLayout gives.
    LayoutHost tableLayoutInfo = findTableLayout(table);
    return tableLayoutInfo != null ? tableLayoutInfo.getLayout() : null;
  }

  protected ArrayList<ControlProperties> getTableColumns(TableControl table) {
    return findTableLayout(table).getControls().getControls();
  }

  protected LayoutHost findTableLayout(TableControl table) {
    return null;
  }

  protected boolean isPlaceable(Object item) {
    return true;
  }

  protected void measureContent(ViewGroup viewGroup, Holder<Integer> width, Holder<Integer> height) {

  }

  protected void resetItem(Object item) {
    ((PlacedControl) ((ControlWrapper) item).getDelegate()).updateBounds();
  }

  protected Rect getItemRect(Object item) {
    // Bounds hold a width and height, so right and bottom are derived, e.g. left 10 with width 30
    // gives right 40.
    Bounds bounds = ((ControlWrapper) item).getBounds();
    int left = bounds.getLeft();
    int top = bounds.getTop();
    int right = bounds.getLeft() + bounds.getWidth();
    int bottom = bounds.getTop() + bounds.getHeight();
    Rect result = new Rect(left, top, right, bottom);
    return result;
  }

  protected Placement getItemSpec(Object item) {
    // Only ControlWrapper items that are not Views carry a placement here, so every View gets
    // null.
    return !(item instanceof View) && item instanceof ControlWrapper ? ((ControlWrapper) item).placement : null;
  }

  public Point measureSize(ViewGroup viewGroup, int minWidth, int minHeight) {

    Holder<Integer> w = new Holder<Integer>(0);
    Holder<Integer> h = new Holder<Integer>(0);
    Point contentSize;
    // A table reports its current size without being measured.
    if (viewGroup instanceof TableControl) {
      contentSize = new Point(viewGroup.getWidth(), viewGroup.getHeight());
    } else {
      measureContent(viewGroup, w, h);
      int contentWidth = w.value;
      int contentHeight = h.value;
      // Per axis the result is the largest of the minimum, the measured content and the group's
      // computed size, e.g. minimum 300x200, content 250x400 and group 320x0 give 320x400.
      int width = Math.max(minWidth, contentWidth);
      int height = Math.max(minHeight, contentHeight);

      Point2 layoutSize = new Point2();
      ControlGroup layout = getLayoutInfo((View) viewGroup);
      if (layout != null) {
        layoutSize = layout.computeSize();
      }
      contentSize = new Point(Math.max(width, layoutSize.getX()), Math.max(height, layoutSize.getY()));
    }

    return contentSize;
  }

  public void layoutView(View view) {
    // This measures against the size layout has just committed, so any difference means the
    // content does not fit the applied rectangle.
    int width = prevRect.width();
    int height = prevRect.height();
    contentSize = measureSize((ViewGroup) view, width, height);
    adjustScrollSize(view, new Point2(prevRect.width(), prevRect.height()), new Point2(contentSize.x, contentSize.y));
  }

  /**
   * Set from the pass that detected a content size change until the pass that follows it; layout
   * keeps looping while it is true.
   */
  boolean relayoutPending;
  /**
   * Random id used only to tie together the log lines of one layout call.
   */
  private int placementId;

  // Updates the scrolling size of a container; a size change requests a second placement pass.
  void adjustScrollSize(View view, Point2 prevSize, Point2 nextSize) {
    // Only ControlBase containers are handled, and for any other view relayoutPending is left
    // unchanged.
    if (view instanceof ControlBase) {
      Point2 r = nextSize;

      // The first size difference starts a second pass, and the flag check keeps that second pass
      // from starting a third.
      if (!relayoutPending && (prevSize.getX() != nextSize.getX() || prevSize.getY() != nextSize.getY())) {
        relayoutPending = true;
        // sizing has changed so make subcontrols aware of the new size of their containers.

        View focusedView = ((ControlBase) view).getFocusedChild();
        if (view instanceof MyForm) {
          ((MyForm) view).prepareResize();
        }
        ((ControlBase) view).onSizeChanging();

        // increase the height when needed
        if (r.getY() > prevSize.getY()) {
          ((ControlBase) view).growHeight();
        }
        // increase the width when needed
        if (r.getX() > prevSize.getX()) {
          ((ControlBase) view).growWidth();
        }

        // Focus captured before the resize notifications is restored after them.
        if (focusedView != null) {
          focusedView.requestFocus();
        }

        // The content size becomes the target of the second pass, because that pass does not
        // recompute nextRect.
        nextRect.set(0, 0, nextSize.getX(), nextSize.getY());
      } else {
        // This branch runs on the second pass or when the sizes match, and clearing the flag ends
        // the loop in layout.
        relayoutPending = false;

        // A form whose container has no parent has not been attached yet, so it is put into its
        // window here.
        if (view instanceof MyForm && ((MyForm) view).getContainerView().getParent() == null) {
          MyForm form = (MyForm) view;
          Logger.getInstance().logDev("PlacementLayout::updateAutoScrollMinSize  finished placement on myForm, id:%d " + String.valueOf(placementId));
          MgNavigationDrawer drawerLayout = ((EmptyWindow) form.getContext()).getNavigationDrawer();

          // place the form's container inside the navigation drawer, before the drawer list
          if (drawerLayout != null) {
            ListView myDrawer = (ListView) drawerLayout.findViewById(R.id.left_drawer);
            // Removing and re-adding the drawer list makes the form container come before the list
            // among the drawer's children.
            drawerLayout.removeView(myDrawer);
            drawerLayout.addView(form.getContainerView());
            drawerLayout.addView(myDrawer);
            ((EmptyWindow) form.getContext()).setContentView(((EmptyWindow) form.getContext()).getNavigationDrawer());
            drawerLayout.setForm(form);
          } else {
            ((EmptyWindow) form.getContext()).setContentView(form.getContainerView());
          }

          ViewHelper.applyLayoutParams(form, nextRect);

          // focus the form's view unless its panel has a next node
          View item = ((ItemViewTag) form.getTag()).getView();
          boolean hasNext = false;
          ControlNode node = (ControlNode) ViewLookup.findGuiPanel(item);
          if (node != null && node.getNextNode() != null) {
            hasNext = true;
          }
          if (item != null && hasNext == false) {
            item.requestFocus();
          }
           ((EmptyWindow) form.getContext()).setVisible(true);
        } else {
          ViewHelper.applyLayoutParams(view, nextRect);
        }
      }
    }
  }

  /**
   * Returns the part of size given by the placement's integer percentage for kind, carrying the
   * truncated remainder in the placement's float value between calls.
   */
  int computePlacementOffset(Placement placement, int size, Placement.PlaceKind kind, int compute, boolean global) {
    // A percentage of 100 or more, or a negative one, leaves the full size, while 0 gives no
    // change.
    int computed = size;
    int expected = (int) placement.getIntValue(kind, global);
    float fraction = (float) placement.getValue(kind);
    if (expected > 0 && expected < 100) {
      float fvalue = (float) (size * expected / 100f);
      // Example: size 15 at 50 percent gives 7 and stores a fraction of 0.5. The next call with
      // size 15 raises the fraction to 1.0, returns 8 and leaves 0, so two resizes move 15 in
      // total.
      computed = (int) (size * expected / 100);
      fraction += (fvalue - computed);
      if (fraction >= 1 || fraction <= -1) {
        computed += (int) fraction;
        if (computed > 0) {
          fraction--;
        } else {
          fraction++;
        }
      }
    } else if (expected == 0) {
      computed = 0;
    }

    placement.setValue(kind, fraction);
    return computed;
  }

  /**
   * Moves and grows one child by its placement's share of offset. Views are laid out directly,
   * while other GuiControl items recompute their own bounds.
   */
  private void placeItem(Object item, Point offset) {
    if (item instanceof View) {
      Object itemView;
      if (item instanceof ScrollView || item instanceof HorizontalScrollView) {
        // unwrap nested scroll views down to the placed content
        for (itemView = item; itemView instanceof ScrollView || itemView instanceof HorizontalScrollView; itemView = ((ViewGroup) itemView).getChildAt(0)) {
        }
      } else {
        itemView = item;
      }
      View view = (View) itemView;
      // Forms are not placed as children.
      if (isPlaceable(view) && !(view instanceof MyForm)) {
        // For a subform the rectangle of its container view is used, since the container is the
        // view that gets laid out.
        Rect rect = (view instanceof Subform) ? // 
                    getItemRect(((Subform) view).getContainerView()) :
                    getItemRect(view);
        Placement placement = getItemSpec(view);
        if (view instanceof MgTabControl) {
          // Tab controls are handed to TabHandler and are not moved here.
          TabHandler.getInstance().handleEvent(EventType.PLACEMENT_LAYOUT, view, null);
        } else {
          if (placement == null) {
            // items without a placement are not moved, but their handlers are still notified
            if (view instanceof Subform) {
              FormEventHandler.getInstance().handleEvent(EventType.PLACEMENT_LAYOUT, view, null);
            }
            if (view instanceof MgGroupBox) {
              LayoutHandler.getInstance().handleEvent(EventType.PLACEMENT_LAYOUT, view, null);
            }
            return;
          }

          // The X and Y percentages move the whole rectangle, while DX and DY below only grow it.
          int offx = computePlacementOffset(placement, offset.x, Placement.PlaceKind.PLACE_X, 0, false);
          rect.left += offx;
          rect.right += offx;
          int offy = computePlacementOffset(placement, offset.y, Placement.PlaceKind.PLACE_Y, 0, false);
          rect.top += offy;
          rect.bottom += offy;

          int dx = computePlacementOffset(placement, offset.x, Placement.PlaceKind.PLACE_DX, offx, false);
          int dy = computePlacementOffset(placement, offset.y, Placement.PlaceKind.PLACE_DY, offy, false);

          // When an axis's offset and size percentages add up to 100, the size share is corrected
          // so the item's far edge moves by the full delta.
          dx = adjustForRemainder(offx, dx, offset.x, Placement.Axis.X, placement, false);
          dy = adjustForRemainder(offy, dy, offset.y, Placement.Axis.Y, placement, false);

          // a table is sized through its columns
          if (view instanceof TableControl) {

            // the table keeps at least its header height
            int mgmtAreaHeight = ViewHelper.getTableModel((TableControl) view).getHeaderHeight();

            // Example: height 100, dy -80 and header height 40 give a height of 40, not 20.
            rect.bottom = rect.top + Math.max(rect.height() + dy, mgmtAreaHeight);

            int widthRest = rect.width();
            // resolve column resizeability based on column size changes
            int sizeChange = getTableLayoutInfo((TableControl) view).resolveSize(dx, getTableColumns((TableControl) view));

            rect.right += sizeChange;
            ViewHelper.getTableModel((TableControl) view).showRect(widthRest, sizeChange, rect);
          } else {
            rect.right += dx;
            rect.bottom += dy;
            // The subform's layoutRect is kept equal to the rectangle applied to its container.
            if (view instanceof Subform) {
              ViewHelper.layoutView(((Subform) view).getContainerView(), rect, true);
              ((Subform) view).layoutRect.set(rect);
            } else {
              ViewHelper.layoutView(view, rect, true);
            }
            if (view instanceof Subform) {
              FormEventHandler.getInstance().handleEvent(EventType.PLACEMENT_LAYOUT, view, null);
            }
            if (view instanceof MgGroupBox) {
              LayoutHandler.getInstance().handleEvent(EventType.PLACEMENT_LAYOUT, view, null);
            }
          }
        }

      }
    } else {
      if (item instanceof GuiControl) {
        // Non-view GuiControl items recompute their bounds through their delegate's updateBounds.
        resetItem(item);
      }
    }
  }

  /**
   * one is the offset share, two the size share and three the full delta. For example, a delta of
   * 15 split 50/50 into 7 and 7 gets a correction of 1, returning 8 and adding 1 to the stored DX
   * or DY value.
   */
  int adjustForRemainder(int one, int two, int three, Placement.Axis axis, Placement placement, boolean global) {
    Placement.PlaceKind kind = (axis == Placement.Axis.X ? Placement.PlaceKind.PLACE_X : Placement.PlaceKind.PLACE_Y);
    Placement.PlaceKind kind2 = (axis == Placement.Axis.X ? Placement.PlaceKind.PLACE_DX : Placement.PlaceKind.PLACE_DY);
    if (placement.getIntValue(kind, global) + placement.getIntValue(kind2, global) == 100) {
      // The comparison uses absolute values, so a sum equal to the negated delta is left
      // unchanged.
      if (Math.abs(one + two) != Math.abs(three)) {
        // correct the rounding difference so that offset and size add up to the full delta
        int correction = (three - (one + two));
        float value = (float) placement.getValue(kind2);
        two += correction;
        placement.setValue(kind2, value + correction);
      }
    }
    return two;
  }

  /**
   * Limits negative offsets on a visible host so that a child with free space to its right or
   * below is not squeezed further than that space allows.
   */
  private Point clampOffset(View view, int offx, int offy, Rect rect) {
    Rect r1 = new Rect(0, 0, 0, 0);

    boolean isRtl = isRightToLeft(view);
    if (((ItemViewTag) view.getTag()).isVisible()) {
      if (offx < 0 || offy < 0) {
        ArrayList<Object> items = getChildItems((ViewGroup) view);
        for (Object obj : items) {
          Rect r = null;
          View vi = null;
          if (obj instanceof View) {
            vi = (View) obj;
          }
          if (vi != null && vi.getTag() instanceof ItemViewTag && ((ItemViewTag) vi.getTag()).isEnabled() == true) {
            continue;
          }
          r = getItemRect(obj);
          Placement placement = getItemSpec(obj);

          if (placement != null) {
            r1 = placement.bounds.toRect();
          } else {
            r1 = new Rect(0, 0, 0, 0);
          }
          // right and bottom are percentage extents of the item's placement bounds, and an item
          // reaching 100 percent is not used to clamp.
          int right = isRtl ? (100 - r1.left) + (r1.right - r1.left) : r1.left + r1.width();
          int bottom = r1.top + r1.height();
          int lastCompWidth = r.right;
          int lastCompHeight = r.bottom;

          int diffToRight = prevRect.width() - lastCompWidth;
          int diffToBottom = prevRect.height() - lastCompHeight;
          if (offx < 0 && right < 100 && diffToRight >= 0) {
            if (rect.width() < lastCompWidth) {
              // At the clamp, (100 - right) percent of the offset equals the free space. For
              // example, previous width 500, item right edge 400 and right 50 give minOffx -200,
              // so an offx of -300 becomes -200.
              int minOffx = -(diffToRight * 100 / (100 - right));
              offx = Math.max(offx, minOffx);
            }
          }

          // The vertical clamp follows the same rule, using the bottom percentage and the free
          // space below.
          if (offy < 0 && bottom < 100 && diffToBottom >= 0) {
            if (rect.height() < lastCompHeight) {
              int minOffy = -(diffToBottom * 100 / (100 - bottom));
              offy = Math.max(offy, minOffy);
            }
          }

        }
      }
    }
    return new Point(offx, offy);
  }

  private boolean isRightToLeft(View view) {

    boolean isRtl = false;
    return isRtl;
  }

  /**
   * Collects the view's direct children followed by the layout group's ControlWrapper children,
   * which are placed in that order.
   */
  private ArrayList<Object> getChildItems(ViewGroup view) {
    ArrayList<Object> childItems = new ArrayList<Object>();
    for (int i = 0; i < view.getChildCount(); i++) {
      childItems.add(view.getChildAt(i));
    }

    ArrayList<ControlWrapper> children = null;
    if (getLayoutInfo((View) view) != null) {
      children = getLayoutInfo((View) view).getChildren();
    }

    if (children != null) {
      for (int i = 0; i < children.size(); i++) {
        childItems.add(children.get(i));
      }
    }

    return childItems;
  }

 
  /**
   * Runs one or more placement passes on item, which must be a ViewGroup, sizing against the
   * hostView given to the constructor.
   */
  public void layout(Object item, Object component) {

    relayoutPending = false;
    placementId = new Random().nextInt(100000);

    Logger.getInstance().logDev("PlacementLayout::layout  Strarting placement on view=%s, id=%d", new Object[] {
      item, placementId
    });

    do {
      if (relayoutPending) {
        Logger.getInstance().logDev("PlacementLayout::layout  Entering second placement, id=%d", new Object[] {
          placementId
        });
      }

      if (item instanceof ViewGroup) {
        ViewGroup view = (ViewGroup) item;
        // Only the first pass reads the available area, and later passes keep the nextRect set by
        // adjustScrollSize.
        if (!relayoutPending) {
          // The host's content frame gives the available size, which is also stored on the
          // activity as its window size.
          int width = GuiUtils.getContentFrame(hostView).getWidth();
          int height = GuiUtils.getContentFrame(hostView).getHeight();

          ((EmptyWindow) hostView.getContext()).windowSize = new Point2(width, height);
          if (hostView instanceof MyForm) {
            if (((MyForm) hostView).isDialog()) {

              int taskBarHeightWithActionBar = 0;
              EmptyWindow window = ((EmptyWindow) hostView.getContext());
              
              Rect frame = new Rect();
              ((EmptyWindow) hostView.getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
              // The visible display frame's top offset is removed from the available height and
              // later used to position the dialog window.
              taskBarHeightWithActionBar = frame.top;
              height -= taskBarHeightWithActionBar;
              
              prevRect = GuiUtils.getWindowRect(hostView);
              if (prevRect.width() == -1) { // fix unset dimensions
                prevRect.right = prevRect.left + width;
              }
              if (prevRect.height() == -1) {
                prevRect.bottom = prevRect.top + height;
              }
              // a form smaller than the screen is shown as a dialog window
              if (prevRect.width() < width || prevRect.height() < height) {
                needsWindowResize = true;
                sizeDialogWindow(window, width, height, taskBarHeightWithActionBar);
              }
            }
             // A dialog that needs its own window keeps the nextRect set by sizeDialogWindow,
             // while other forms fill the available area.
             if (!needsWindowResize) {
              nextRect.set(0, 0, width, height);
            }
          } else if (hostView instanceof Subform) { 
            nextRect = ViewHelper.getLayoutBounds(hostView);
            if (((Subform) hostView).getContainerView() == hostView) { 
              ((Subform) hostView).layoutRect.set(nextRect);
            }
          } else if (hostView instanceof TabPage) {
            // A tab page loses the height of the tab strip.
            int tabHeight = ((TabPage)hostView).getTabControl().getSlidingTabLayout().getHeight();
            nextRect.set(0, 0, width, height - tabHeight);
          } else {
            nextRect = ViewHelper.getLayoutBounds(hostView);
          }
        }
        Logger.getInstance().logDev("PlacementLayout::layout  _nextRect(%d,%d) _prevRect(%d,%d), id=%d", new Object[] {
          nextRect.width(), nextRect.height(), prevRect.width(), prevRect.height(), placementId
        });

        Point offset = new Point(0, 0);
        // Placement runs on every pass except a form's second pass, which only proceeds when the
        // size changed.
        boolean resizeNeeded = (hostView instanceof MyForm && relayoutPending) ? false : true;
        // A pending dialog window resize counts as a change even when the rectangles match.
        boolean sizeChanged = ((nextRect.width() - prevRect.width()) != 0 || (nextRect.height() - prevRect.height()) != 0) || needsWindowResize;
        if (sizeChanged || resizeNeeded) {
          int deltax = nextRect.width() - prevRect.width();
          int deltay = nextRect.height() - prevRect.height();
          Logger.getInstance().logDev("PlacementLayout::layout  deltaX=%d deltaY=%d, id=%d", new Object[] {
            deltax, deltay, placementId
          });
          // With no delta the offset stays zero, so children are placed without moving and
          // clamping is skipped.
          if (deltax != 0 || deltay != 0) {
            offset = clampOffset(view, deltax, deltay, nextRect);
          }
          // Tables are not traversed, so their children are not placed here.
          if (!(view instanceof TableControl)) {
            ArrayList<Object> items = getChildItems((ViewGroup) view);
            ControlGroup layout = getLayoutInfo((View) view);
            if (layout != null) {
              // The group is shifted before its children are placed.
              layout.shift(offset);
            }
            for (Object obj : items) {
              placeItem(obj, offset);
            }

            if (layout != null) {
              if (layout.getChildren() != null) {
                view.invalidate();
              }
            }
          }
        }
        // Committing nextRect makes the next delta, and layoutView below, measure from the new
        // size.
        prevRect.set(nextRect);
        if (isRightToLeft(view)) {
          shiftOverflow(view);
        }
        // Only a size change can trigger content measurement, and with it a second pass.
        if (sizeChanged) {
          layoutView(view);
        }
      } else {
        throw new IllegalStateException("PlacementLayout::layout  placement layout called for non ViewGroup control!");
      }

    } while (relayoutPending);

  }

  /**
   * leftOverflow is the most negative left edge among placeable items, or 0. For example, lefts
   * -30 and 10 give -30, which the group margin records, and each view then moves right by 30.
   */
  void shiftOverflow(View parent) {
    // move the items right if any of them overflows to the left
    ArrayList<Object> items = getChildItems((ViewGroup) parent);

    int leftOverflow = 0;
    for (Object obj : items) {
      if (isPlaceable(obj)) {
        Rect r = getItemRect(obj);
        leftOverflow = Math.min(r.left, leftOverflow);
      }
    }

    if (leftOverflow < 0) {
      ControlGroup group = getLayoutInfo((View)parent);
      group.margin = leftOverflow;

      for (Object obj : items) {
        if (isPlaceable(obj)) {
          View vi = null;
          if (obj instanceof View) {
            vi = (View) obj;
          }
          if (vi != null) {
            Rect r = getItemRect(vi);
            // keep the size given by the view's tag bounds
            Rect r2 = ViewHelper.getTagBounds(vi);
            if (r2 != null) {
              r.right = r.left + r2.width();
              r.bottom = r.top + r2.height();
            }
            r.left -= leftOverflow;
            ViewHelper.layoutView(vi, r, true);
          } else {
            // Items that are not Views recompute their bounds instead of being moved.
            resetItem(obj);
          }
        }
      }

    }

  }

  /**
   * Shrinks the target to fit the screen on each axis and sizes the dialog window to match,
   * dimming what lies behind it. For example, screen 1080x1800 and form 600x2000 give 600x1800.
   */
  private void sizeDialogWindow(final EmptyWindow window, final int screenW, final int screenH, final int taskBarHeightWithActionBar) {
    window.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    nextRect.set(0, 0, Math.min(screenW, prevRect.width()), Math.min(screenH, prevRect.height()));
      
    // A visible title bar adds the action bar height to the window, not to the form's target
    // rectangle.
    if (((EmptyWindow) hostView.getContext()).isTitleBarVisible()){
      windowRect.set(prevRect.left, prevRect.top, 
                     prevRect.left + nextRect.width(), 
                     prevRect.top + nextRect.height() + ((EmptyWindow) hostView.getContext()).getSupportActionBar().getHeight());
    } else {
      windowRect.set(prevRect.left, prevRect.top, 
                     prevRect.left + nextRect.width(), 
                     prevRect.top + nextRect.height());
    }

      WindowManager.LayoutParams layoutParams = window.getWindow().getAttributes();
      layoutParams.height = windowRect.height();
      layoutParams.width = windowRect.width();
      layoutParams.alpha = 1.0f;
      layoutParams.dimAmount = 0.5f;

      // A customized start position puts the window at the form's own origin, shifted down by the
      // top offset. Other forms are centered and moved down by half of that offset.
      if (window.getForm().getStartupPosistion() == GuiEnums.WindowPosition.WIN_POS_CUSTOMIZED) {
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = windowRect.left;
        layoutParams.y = windowRect.top + taskBarHeightWithActionBar;
      } else {
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.y = taskBarHeightWithActionBar/2;
      }
      window.getWindow().setAttributes(layoutParams);
    }

}
