/*
 * Wraps a TableControl in the TableStyle base without adding behavior.
 */
package com.torrazo.unipaas.gui.low;

import com.torrazo.controls.TableControl;
import com.torrazo.controls.TableStyle;

public class TableControlAdapter extends TableStyle {

	public TableControlAdapter(TableControl table) {

		super(table);

	}

}
