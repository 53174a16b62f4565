package com.torrazo.unipaas.management.gui;

import com.torrazo.controls.MgTextBox;
import com.torrazo.richclient.control.Property;
import com.torrazo.unipaas.gui.low.ViewRegistry;

/**
 * Helpers that lead from a text box to its logical control and its properties.
 */
public class ControlUtils {

	/**
	 * @return the logical control bound to the text box
	 */
	public static ControlProperty getMgControl(MgTextBox textBox) {
		return (ControlProperty) ViewRegistry.getInstance().getBinding(textBox).getControl();
	}

	/**
	 * @return false if the control's "keyboard suggestions" property (675) is off
	 */
	public static boolean allowsSuggestions(ControlProperty control) {
		Property prop = control.findItem(675);
		return prop == null || prop.getValueInt() != 0;
	}
}
