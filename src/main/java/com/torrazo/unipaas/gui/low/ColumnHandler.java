/*
 * Turns header clicks on table columns into a ClientEventHub report carrying the column's control,
 * sort direction and a display name.
 */
package com.torrazo.unipaas.gui.low;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.unipaas.ClientEventHub;

public class ColumnHandler extends ControlEventDispatcher {

	private static ColumnHandler instance;

	public static ColumnHandler getInstance() {
		if (instance == null)
			instance = new ColumnHandler();
		return instance;
	}

	@Override
	public void handleEvent(EventType type, Object sender, Object options) {
		// The sender must be a controls.TableColumn whose dataItem is an ItemViewTag; that tag's
		// state holds the sort direction and the control.
		com.torrazo.controls.TableColumn sc = (com.torrazo.controls.TableColumn) sender;
		TableColumn cs = ((ItemViewTag) sc.dataItem).getState();

		if (cs != null) {
			switch (type) {
			case COLUMN_CLICK:
				int sortOrder = cs.getSortDirection();
				// An empty or null header text falls back to a built name, so a min width of 4
				// gives "Column: 5".
				String columnName = !StringHelper.isNullOrEmpty(sc.getText()) ? sc.getText() : "Column: " + (cs.getMinWidth() + 1);
				ClientEventHub.setItemStringValue(cs.getControl(), sortOrder, columnName);						
				break;
			default:
				break;
			}
		}
	}

}
