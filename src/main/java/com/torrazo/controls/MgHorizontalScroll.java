package com.torrazo.controls;

import android.content.Context;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll container that wraps the content of a form or subform.
 */
public class MgHorizontalScroll extends HorizontalScrollView {

	public MgHorizontalScroll(Context context) {
		super(context);
	}
}
