package com.torrazo.controls;

import android.content.Context;
import android.widget.ScrollView;

/**
 * Vertical scroll container that wraps the content of a form or subform.
 */
public class MgVerticalScroll extends ScrollView {

	public MgVerticalScroll(Context context) {
		super(context);
	}
}
