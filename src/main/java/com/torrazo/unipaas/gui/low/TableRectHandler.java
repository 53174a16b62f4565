/*
 * A WeightDistributor whose layout-preparation step lays out the table inside the given rectangle.
 */
package com.torrazo.unipaas.gui.low;

import android.graphics.Rect;

import com.torrazo.controls.TableControl;

import Controls.com.torrazo.WeightDistributor;

public class TableRectHandler extends WeightDistributor {

	public TableRectHandler(int offset) {
		super(offset);
	}

	@Override
	protected void prepareLayout(TableControl table, Rect r) {
		ViewHelper.layoutView(table, r, true);
	}

}
