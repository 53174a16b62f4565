package com.torrazo.controls;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;

/**
 * A single choice of a radio panel.
 */
public class MgRadioButton extends AppCompatRadioButton {

	public MgRadioButton(Context context) {
		super(context);
	}
}
