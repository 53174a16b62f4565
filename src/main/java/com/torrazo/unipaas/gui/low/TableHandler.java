/*
 * Handles events for table controls that already have a table manager; tables without one get no
 * handling. Paint, erase, placement and item-dispose events stop here, and item disposal clears
 * that row's items. Resize updates the top row, reorder start invokes the bound control through
 * the client event hub, and reorder end refreshes the page. These events, and any unlisted ones,
 * then go on to the layout handler. Disposal removes the scroll listener, reports the first row to
 * the change listener, dispatches DISPOSED, removes the table from its parent's children and
 * disposes each list child.
 */
package com.torrazo.unipaas.gui.low;

import android.view.ViewGroup;

import com.torrazo.controls.TableControl;
import com.torrazo.controls.TableRow;
import com.torrazo.controls.TableRowRef;
import com.torrazo.core.EmptyWindow;

public class TableHandler extends ControlEventDispatcher {
	private static TableHandler instance;
	
	public static TableHandler getInstance() {
		if (instance == null)
			instance = new TableHandler();
		return instance;
	}

	private TableHandler(){}
	
	public void prepareTable(TableControl table) {
	}

	@Override
	public void handleEvent(EventType eventType, Object control, Object args) {
		TableControl table = (TableControl)control;
		TableManager tableModel = ViewHelper.getTableModel(table);
		if (tableModel != null) {
			ControlKey key = null;
			switch (eventType) {
			case PAINT_ITEM:
			case ERASE_ITEM:
				return;
			case RESIZE:
				tableModel.updateTopRow();
				break;
			case PLACEMENT_LAYOUT:
				if (table.getContainerView() != null)
					return;
				return;
			case BEFORE_REORDER:
				// This needs the control to be bound in the view registry, since the key is used
				// without a null check.
				key = ViewRegistry.getInstance().getBinding(control);
				com.torrazo.unipaas.ClientEventHub.invokeControl(null, key.getControl(), null, true, 0);
				break;
			case REORDER_ENDED:
				tableModel.refreshPage();
				break;
			case DISPOSE_ITEM:
				TableRow row = (TableRow)args;
				tableModel.clearRowItems(row);
				return;
			case DISPOSED:
				TableControl tableControl = (TableControl) control;
				tableControl.getListView().setOnScrollListener(null);
				// notify the change listener with the first table row
				if (tableControl.getItemsCount() > 0) {
					tableControl.changeListener.onEvent(tableControl, new TableRowRef(tableControl.getRow(0)));
				}

				// dispose all rows
				EventDispatcher.getInstance().dispatchEvent(EventType.DISPOSED, tableControl, null, null);	
				
				// remove the table control from its parent's children list
				((ItemViewTag)tableControl.getContainerView().getTag()).getChildren().remove(tableControl);
				
				// Each list-view child is cast to a ViewGroup before its children are disposed.
				for (int i = 0; i <tableControl.getListView().getChildCount();i++){
					EmptyWindow.disposeChildren((ViewGroup)tableControl.getListView().getChildAt(i));	
				}
				return;
			default:
			}
			LayoutHandler.getInstance().handleEvent(eventType, control, args);
		}
	}
}
