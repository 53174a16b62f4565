/*
 * Adapts a list of ControlList rows to a ListView: getView inflates one RelativeLayout per row,
 * fills it once with a view for each GuiControl in the row, and lays the cells out from each
 * control's bounds when the row is dirty. Row adds and removes go through addRow and removeRow.
 * addRow edits the table control's items list and leaves only the newly added row at its scroll
 * position. The touch, click and long-click listeners attached in getView share two things: the
 * row position stored as the view tag, and the last touch event, which the click handler forwards
 * to TableHandler. setTableControl must be called before any row is added or drawn, because these
 * methods read tableControl and the table style that is cached from it. When scrolling is
 * suppressed, reaching the first or last row asks the table control for more rows.
 */
package com.torrazo.controls;

import Controls.com.torrazo.support.BackgroundTarget;
import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.ICornerRadius;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.prirara.java.elemnts.Bounds;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.R;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.support.Logger;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.low.ComboBoxControl;
import com.torrazo.unipaas.gui.low.ControlEventDispatcher;
import com.torrazo.unipaas.gui.low.ControlKey;
import com.torrazo.unipaas.gui.low.ControlLayout;
import com.torrazo.unipaas.gui.low.ControlList;
import com.torrazo.unipaas.gui.low.GuiControl;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.gui.low.ViewHelper;
import com.torrazo.unipaas.gui.low.ItemViewTag;
import com.torrazo.unipaas.gui.low.TableHandler;
import com.torrazo.unipaas.gui.low.TableRefreshController;
import com.torrazo.unipaas.gui.low.TextBoxControl;
import com.torrazo.unipaas.gui.low.ViewRegistry;
import com.torrazo.unipaas.management.gui.ControlProperty;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Raw ArrayAdapter whose items are expected to be ControlList instances; add and remove cast their
 * argument to ControlList.
 */
public class TableAdapter extends ArrayAdapter {

    int positionCounter = 0;
    Context context;
    TableControl tableControl;
    /**
     * Starts at -1, which is below any valid row position.
     */
    public int selectedRow = -1;

    public boolean fetching;

    
    @Override
    public void add(Object object) {
        // Routes ArrayAdapter.add to addRow, so the row is placed by its scrollPosition in
        // tableControl.items instead of being appended by the base class; a non-ControlList
        // argument throws ClassCastException.
        this.addRow((ControlList) object);
    }
    
    @Override
    public void remove(Object object) {
        // Routes to removeRow so that focus inside the removed row is cleared before the base
        // class removes it.
        this.removeRow((ControlList) object);
    };

    /**
     * The objects list is handed to ArrayAdapter and backs getCount and getItem.
     */
    public TableAdapter(Context context, int textViewResourceId, ArrayList<ControlList> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
    }
    
    /**
     * Click listener set on each row in getView().
     */
    View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View rowsView) {

            // Row = position of the clicked row.
            // Column = index of the aligned view inside its parent.

            Integer row = (Integer) rowsView.getTag();
            Logger.getInstance().logDev("TableAdapter::onClick  Row=%d", row);
            
            // The tag is the position set in getView; a row view without a tag does nothing on
            // click.
            if (row != null) {
                // The view returned here carries an ItemViewTag whose view is the aligned cell,
                // and that cell's index inside its own row picks the same column in the clicked
                // row. Example: if the aligned cell is the third child of its parent, column is 2
                // and the third child of the clicked row gets the event.
                View mainView = GuiUtils.initAlignmentTables();
                if (mainView != null) {
                    View aligView = ((ItemViewTag) mainView.getTag()).getView();

                    if (aligView != null && aligView.getTag() != null
                            && ((ItemViewTag) aligView.getTag()).getSecondaryItem().getPosition() >= 0) {
                       
                        
                        int column;
                        ViewGroup parent = ((ViewGroup) aligView.getParent());
                        if (parent != null) {                            
                            column = parent.indexOfChild(aligView);    
                        } else{
                            // A detached aligned view falls back to the first column.
                            column = 0;
                        }
                        
                        // indexOfChild gives -1 when the view is not a child, and then the click
                        // is ignored.
                        if (column != -1){
                                                       
                            ListView listView = (ListView) rowsView.getParent();
                            // ListView children cover only the visible rows, so the adapter
                            // position is shifted by the first visible position. Example: row 12
                            // with first visible 10 is child 2; a row scrolled out of view gives
                            // null and is ignored.
                            View rowView = listView.getChildAt(row - listView.getFirstVisiblePosition());

                            if (rowView != null && rowView instanceof RelativeLayout) {
                                View placeHolder = ((RelativeLayout) rowView).getChildAt(column);
                                if (placeHolder != null) {
                                    ItemViewTag tag = (ItemViewTag) placeHolder.getTag();
                                    try {
                                           // Runs event 2001 for the cell's control at this row,
                                           // then forwards the touch recorded by rowTouchListener
                                           // as a mouse-down on the table. Touch listeners run
                                           // before a click is reported, so that touch belongs to
                                           // this same gesture. Any exception from either call is
                                           // printed and ends the click.
                                           ClientManager.getInstance().getExecutor()
                                            .executeEvent((ControlProperty) tag.getSecondaryItem().getControl(),  row, 2001, true);
                                           TableHandler.dispatchEvent(ControlEventDispatcher.EventType.MOUSE_DOWN, tableControl,
                                            lastTouchEvent);                      
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }                                               
                        }
                    }
                }
            }
        };
    };

    View.OnLongClickListener rowLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View rowsView) {

            Integer row;
            // While scrolling is suppressed the long click is consumed, so the context menu
            // registered in getView does not open; otherwise returning false lets the platform go
            // on with its default long-click handling.
            if (tableControl.isScrollSuppressed())
                return true;            

            // A long click may come from the row itself or from a cell inside it; for a cell, the
            // position tag is read from its parent row.
            if (rowsView instanceof RelativeLayout) {
                row = (Integer) rowsView.getTag();
            } else {
                row = (Integer) ((View) rowsView.getParent()).getTag();
            }
            
            Logger.getInstance().logDev("TableAdapter::onLongClick  Row=%d view=%s", row, rowsView);

            return false;
        };
    };

    /** This event is used to help track the last event dispatched on the row. */
    View.OnTouchListener rowTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false keeps the event flowing, so click and long-click detection still run
            // after the event is recorded.
            lastTouchEvent = event;
            return false;
        }
    };

    public void setTableControl(TableControl tableObject) {
        this.tableControl = tableObject;
    }

    
    /**
     * Reports whether index is a valid position in tableControl.items by trying get; a negative or
     * too large index throws and yields false.
     */
    private boolean hasRow(int index) {
        boolean res = false;
        try {
            tableControl.items.get(index);
            res = true;
        } catch (Exception e) {          
        }
        
        return res;
    }
    
    public void removeRow(ControlList row) {
        // If the focused view sits directly in the list child at the row's scrollPosition, focus
        // is cleared first so it is not left on a view being removed. getChildAt counts only
        // visible children, so this matches only when scrollPosition is also a visible-child
        // index.
        if (CoreApplication.getInstance().currentActivity.getCurrentFocus() != null)
        {
            if ((CoreApplication.getInstance().currentActivity.getCurrentFocus().getParent() == tableControl.getListView().getChildAt(row.scrollPosition))) {
                CoreApplication.getInstance().currentActivity.getCurrentFocus().clearFocus();
            }
        }
        super.remove(row);
    }
    
    public void addRow(ControlList row) {
        // Adding rows lifts scroll suppression, so auto-fetch in getView stays idle until the
        // table control sets suppression again.
        tableControl.setScrollSuppressed(false);
        // When a row already sits at the target scrollPosition, the new row is inserted before it;
        // otherwise it is appended. Either way, removeDuplicateRows then drops every other row
        // with the same scrollPosition. Example: rows at 0,1,2 plus a new row for 1 gives
        // 0,new,old1,2, and then old1 is removed.
        if (hasRow(row.scrollPosition)) {
            tableControl.items.add(row.scrollPosition, row);
            removeDuplicateRows(new AtomicReference<ControlList>(row));
        } else {
            tableControl.items.add(row);
            removeDuplicateRows(new AtomicReference<ControlList>(row));
        }        
    }
    
    /**
     * Compares by identity, so only the row just added survives for its scrollPosition; i--
     * re-checks the same index after a removal because later rows shift down by one.
     */
    private void removeDuplicateRows(AtomicReference<ControlList> row) {
        int index = row.get().scrollPosition;
        ControlList r;

        for (int i = 0; i < this.tableControl.items.size(); i++ ) {
            r = tableControl.items.get(i);

            if (r.scrollPosition == index && r != row.get()) {
                tableControl.items.remove(i);
                i--;
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the same listitem layout, so any recycled convertView can be reused for
        // any position.
        return 1;
    }

    /**
     * Last touch seen by rowTouchListener, which the click handler forwards; null until the first
     * touch.
     */
    private MotionEvent lastTouchEvent;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout row = (RelativeLayout) convertView;

        // Begin fix the pointer to the last item
        if (position < 0) {
            position = 0;
        }
        // End fix the pointer
        if (position > getCount()) {
            position = getCount() - 1;
        }

        Object item = getItem(position);
        // With no item and no recycled view, an empty row is inflated; it gets no listeners, no
        // position tag and no auto-fetch.
        if (item == null && row == null) {
            LayoutInflater inflater = CoreApplication.getInstance().currentActivity.getLayoutInflater();
            row = (RelativeLayout) inflater.inflate(R.layout.listitem, parent, false);
            // context menu builder
            CoreApplication.getInstance().currentActivity.registerForContextMenu(row);
        } else {
            if (item instanceof ControlList) {
                ControlList currentItem = (ControlList) getItem(position);

                // create the row view
                if (row == null) {
                    LayoutInflater inflater = CoreApplication.getInstance().currentActivity.getLayoutInflater();
                    row = (RelativeLayout) inflater.inflate(R.layout.listitem, parent, false);
                    // context menu builder
                    CoreApplication.getInstance().currentActivity.registerForContextMenu(row);
                }
                // Listeners and the position tag are reset on every bind, since a recycled row may
                // have shown another position.
                row.setOnClickListener(rowClickListener);
                row.setOnLongClickListener(rowLongClickListener);                
                row.setOnTouchListener(rowTouchListener);
                row.setTag(position);
                // Row height follows tableControl.rowHeight; the layout params are replaced only
                // when the current height differs.
                if (row.getHeight() != tableControl.rowHeight)
                    row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tableControl.rowHeight));
               
                // Cell views are created only for an empty row. A recycled row keeps its children,
                // one per control in creation order, and layoutRowCells pairs them with controls
                // by index. A created view already attached elsewhere is detached first, since a
                // view can have only one parent.
                if (row.getChildCount() == 0) {
                    for (int i = 0; i < currentItem.size(); i++) {
                        GuiControl control = (GuiControl) currentItem.get(i);

                        View currentView = control.getContainer().createView(control.getControl());
                        control.applyEditable(currentView);

                        if (currentView != null) {
                            if (currentView.getParent() != null) {
                                ViewGroup vg = (ViewGroup) currentView.getParent();
                                vg.removeView(currentView);
                            }

                            row.addView(currentView);
                        }
                    }
                }

                // Only dirty rows are laid out; a clean row has its cells removed, so the next
                // bind rebuilds them.
                if (currentItem.dirty) {
                    layoutRowCells(position, row, currentItem);
                } else
                    row.removeAllViews();
            }

            // Auto fetch the data
            if (tableControl.isScrollSuppressed()) {
                // Runs for every bound item, not only ControlList ones, but only while scrolling
                // is suppressed; fetchMoreRows itself acts only at the first and last positions.
                fetchMoreRows(position);
            }
        }

        return row;
    }    
    
    public void layoutRowCells(int position, RelativeLayout row, ControlList currentItem) {
        // An empty row has no cells to pair with controls, so nothing is drawn, not even the row
        // background.
        if (row.getChildCount()== 0)
           return;
            
        TableRefreshController tableStyle = getTableStyle();

        int columnsLeft = row.getChildCount();
        
        // the backcolor should be the backcolor of the first control
        int firstControlZorder = currentItem.get(0).getZOrder();
        // The row background comes from the style entries for the first control's z-order; when no
        // offset is defined, the table's own background color is used instead.
        Integer backColorIndex = tableStyle.getItemOffset(firstControlZorder, true);
        Integer backColor = tableStyle.getItemIndex(firstControlZorder, true);
        if (backColorIndex == null)
            backColorIndex = ViewHelper.toArgb(tableControl.getBackgroundColor(), true);
        // In frame highlight mode the selected row gets the drawable with 1 instead of 0 as its
        // fifth argument; all other rows get 0.
        if (tableStyle.getPaintMode() == GuiEnums.RowHighlightStyle.HIGHLIGHT_FRAME && tableStyle.isSelectedRow(position)){
            GuiUtils.setBackgroundCompat(row, new CustomBackgroundDrawable(backColorIndex, backColor, tableStyle.getBorderColor(), 0, 1, row));
        }else{
            GuiUtils.setBackgroundCompat(row, new CustomBackgroundDrawable(backColorIndex, backColor, tableStyle.getBorderColor(), 0, 0, row));           
        }    
            
        // Control i is paired with child j of the row, and both advance together; columnsLeft is
        // the child count taken before the loop, and a missing child leaves that control without
        // layout.
        for (int i = 0, j = 0; i < currentItem.size() && columnsLeft > 0; i++, j++) {
            View currentControl = row.getChildAt(j);

            GuiControl control = (GuiControl) currentItem.get(i);

            // The column entry is found by the control's layout index, so the cell's visibility
            // follows whether that column is selected; INVISIBLE keeps the cell's space in the
            // row.
            com.torrazo.unipaas.gui.low.TableColumn column = tableStyle.getItemAt(((ControlLayout) control.getDelegate()).getIndex());
            
            if (currentControl != null) {
                if (!column.isSelected()) {
                    currentControl.setVisibility(ViewGroup.INVISIBLE);
                } else {
                    currentControl.setVisibility(ViewGroup.VISIBLE);
                }
                 
                
                // A recycled cell may still be bound to another row's control, so that binding is
                // cleared before the cell is bound to this control and z-order; applyHighlight
                // later reads this binding.
                if (currentControl.getTag() != null) {
                    ViewRegistry.getInstance().clearBinding(currentControl);

                }

                ViewRegistry.getInstance().bindView(control.getControl(), control.getZOrder(), currentControl);
                
                
                if (control instanceof ComboBoxControl) {// mark the combo box has pending translation items
                    ((ComboBoxControl) control).setItemsChanged(((ComboBoxControl) control).getItems() != null);
                }

                // Text box cells are assumed to be MgTextBox views; the edit dialog follows the
                // control's focusability, and the IME action moves to the next field.
                if (control instanceof TextBoxControl) {
                    ((MgTextBox) currentControl).setEditDialogEnabled(((TextBoxControl) control).isFocusable());
                    if (((TextBoxControl) control).getHint() != "") {
                        ((MgTextBox) currentControl).setHint(((TextBoxControl) control).getHint());
                    }                    
                    ((MgTextBox) currentControl).setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    MgTextBox text = (MgTextBox)currentControl; 
                }                           

                // Bounds become the cell's size and margins relative to the row. Example: left 10,
                // top 5, width 80 and height 30 place an 80 by 30 cell 10 units from the row's
                // left edge and 5 from its top.
                Bounds bounds = control.getBounds();
                int controlLeft = bounds.getLeft();    
                int controlTop = bounds.getTop();
                int controlWidth = bounds.getWidth();
                int controlHeigth = bounds.getHeight();
                
                // Assumes the cell holds RelativeLayout params from being added to the row.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) currentControl.getLayoutParams();                
                layoutParams.width = controlWidth;
                layoutParams.height = controlHeigth;


                layoutParams.leftMargin = controlLeft;
                layoutParams.topMargin = controlTop;

                currentControl.setLayoutParams(layoutParams);

                // -- apply the relevant highlight
                control.refreshView(currentControl, tableStyle.isSelectedRow(position));

                // The order matters: refreshView draws the control for the selection state,
                // applyHighlight may then replace its background, and applyEditable runs last.
                applyHighlight(position, currentControl, control);
                
                control.applyEditable(currentControl);

                //Override behavior, if MgPictureBox does not contains control background color, it should be transparent
                if (currentControl instanceof MgPictureBox) {
                    if (control.getBackgroundColor() == null){
                        ((MgPictureBox)currentControl).setBackgroundColor(16777215);
                    }
                }
            }            
        }        
    }

    /**
     * Lazily created refresh controller of the table.
     */
    TableRefreshController tableStyle = null;

    /**
     * Fetched from ViewHelper on first use and cached; tableControl must be set by then, and later
     * calls return the same controller.
     */
    private TableRefreshController getTableStyle() {
        if (tableStyle == null)
            tableStyle = (TableRefreshController) ViewHelper.getTableModel(tableControl);

        return tableStyle;
    }

    public void applyHighlight(int position, View currentView, GuiControl control_) {
        TableRefreshController tableStyle = getTableStyle();
        
        // Only cells bound through layoutRowCells have a control key; unbound views are left
        // untouched.
        ControlKey bind = ViewRegistry.getInstance().getBinding(currentView);
        ControlNode control = null;
        if(bind != null)
            control = (ControlNode) ((ControlKey) bind).getControl();
        
        if (control != null) {
            try {
                
                // On a selected row only text, label and checkbox cells change. A cell is skipped
                // when its control has a list selection, can be edited and is the focused item, so
                // the focused editor keeps its look.
                if (tableStyle.isSelectedRow(position)) { 
                    if ((control_.getControl().isText() || control_.getControl().isLabel() || control_.getControl().isCheckbox())) {
                        if (!control.hasListSelection() || !control.canEditWith(false, false) || control_ != tableStyle.getFocusedItem()) {
                            // Control mode paints each cell with its own rendered background when
                            // its color is set and not transparent, and makes non-BackgroundTarget
                            // views transparent. Background mode, in table mode only, draws the
                            // style entry for the row position with the control's border and
                            // corner radius, which needs control_ to implement IBorder and
                            // ICornerRadius.
                            if (tableStyle.getPaintMode() == GuiEnums.RowHighlightStyle.HIGHLIGHT_BACKGROUND_CONTROLS) {
                                if (currentView instanceof BackgroundTarget) {
                                    if (control_.getBackgroundColor() != null && !control_.getBackgroundColor().isTransparent()) 
                                        GuiUtils.setBackgroundCompat(currentView, control_.renderBackground());
                                } else {
                                    currentView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                                }
                            }  else if (tableStyle.getPaintMode() == GuiEnums.RowHighlightStyle.HIGHLIGHT_BACKGROUND && tableStyle.isTableMode()) {
                                GuiUtils.setBackgroundCompat(currentView, new CustomBackgroundDrawable(tableStyle.getItemOffset(position, false),
                                        tableStyle.getItemIndex(position, false), ViewHelper.toArgb(((IBorder) control_).BorderColor(), true),
                                        ((ICornerRadius) control_).CornerRadius(), ((IBorder) control_).BorderWidth(), currentView));
                            }
                        } 
                    }                    
                } else {
                    // Unselected rows in table mode restore text and label cells to their own
                    // background, which undoes an earlier selection highlight on a recycled cell.
                    if (tableStyle.isTableMode() && (control_.getControl().isText() || control_.getControl().isLabel())) {
                        if (currentView instanceof BackgroundTarget) {
                            GuiUtils.setBackgroundCompat(currentView, control_.renderBackground());
                        } else {
                            currentView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                        }
                    }                    
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forward fetching is blocked while the style is in highlight mode, and backward fetching
     * while a reset is pending.
     */
    public boolean canScrollForward() {
        return !getTableStyle().isHighlightMode();
    }

    public boolean canScrollBackward() {
        return !getTableStyle().resetPending();
    }

    public void fetchMoreRows(int position) {

        // auto fetch next
        if (position == getCount() - 1 && canScrollForward() && tableControl instanceof TableControl) {
            tableControl.setScrollSuppressed(false);
            Logger.getInstance().logDev("TableAdapter::GetMoreRows  NEXT, Index+1=%d", position + 1);
            ((TableControl) tableControl).notifyItemAction(position + 1, GuiEnums.ScrollDirection.SCROLL_FORWARD);
        }

        // auto fetch previous
        if (position == 0 && canScrollBackward() && tableControl instanceof TableControl) {
            tableControl.setScrollSuppressed(false);
            Logger.getInstance().logDev("TableAdapter::GetMoreRows  PREVIOUS, Index-1=%d", position - 1);
            ((TableControl) tableControl).notifyItemAction(position - 1, GuiEnums.ScrollDirection.SCROLL_BACKWARD);
        }
    }
}
