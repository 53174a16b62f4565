/*
 * Passes one parsed value to the listener: null with type NONE when "null" is 1, otherwise the
 * unescaped value with its parsed type.
 */
package com.torrazo.richclient.command2;

import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.markup.XmlCursor;
import com.torrazo.richclient.argument.ValueListener;

public class ValueCommand extends BaseCommand {

	boolean isNull;
	String value;
	FieldType valueAttr = FieldType.NONE;

	@Override
	public void setRecord(ValueListener valueListener) {
		
		if (isNull)
			valueListener.onValue(null, FieldType.NONE);
		else {
			// A value that was never given becomes the empty string, so the listener gets null
			// only in the explicit null case.
			if (value == null)
				value = "";

			valueListener.onValue(value, valueAttr);
		}

	}

	@Override
	public void addAttribute(String aKey, String aValue) {
		// Only 1 counts as null; "attr" uses its first character as the type code.
		if (aKey.equals("null"))
			isNull = XmlCursor.parseInteger(aValue) == 1 ? true : false;
		else if (aKey.equals("attr"))
			valueAttr = FieldType.fromCode(aValue.charAt(0));
		else if (aKey.equals("val")) {			
			// Unescape value string.
			value = XmlCursor.unescape(aValue);
		}
		else
			super.addAttribute(aKey, aValue);
	}

}
