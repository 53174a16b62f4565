/*
 * Converts floating-point fields. Input text becomes a double through NumericValue, and output
 * turns a Double or Float into text. Whole numbers within plus or minus 999,999,999 take the
 * integer path; all other values are printed with six decimals and shaped by a numeric picture
 * built from the field's comment.
 */
package com.torrazo.richclient.j.d.c.converter;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.support.FieldTypes;
import com.torrazo.support.MagicConstants;
import com.torrazo.support.MiscUtils;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.Picture;

import java.util.Locale;

public class FloatConverter extends BaseConverter implements ValueConverter {
	public FloatConverter() {
		this.dataType = MagicConstants.FieldType.NUMERIC_FLOAT;
	}
	

	@Override
	public Object encodeOutput(DbField fld, Object value) {
		double d = 0;
		char decimalSeparator = ClientManager.getInstance().getStateManager().getDecimalSeparator();
		String str;
		if (value instanceof Double)
			d = (Double)value;
		else if (value instanceof Float)
			d = (Float)value;
		else
			MiscUtils.assertTrue(false);
		
		int i = (int) d;
		// The strict comparisons exclude zero, so 0.0 takes the decimal path; 42.0 gives i = 42
		// and is written as an integer, while 2.5 fails i == d.
		if (i == d && ((i > 0 && i <= 999999999) || (i < 0 && i >= -999999999))) {
			NumericValue numVal = new NumericValue();
			numVal.setValue(i);
			str = numVal.getText(); 
		} else {
			// Locale.US makes the %f output use '.', e.g. "2.500000", before it is swapped for a
			// client comma to give "2,500000".
			str = String.format(Locale.US, "%f", value);
			if(decimalSeparator != '.' && str.contains(".")) {
				str = str.replace('.', decimalSeparator);
			}
		
			str = FieldFormatter.getInstance().formatDateValue(str, 
															   new Picture(fld.getComment(), FieldTypes.FieldType.NUMERIC, 0), 
										 					   0);
		}
		return str;
	}

	@Override
	public Object parseInput(DbField fld, String value) {
		return convert(fld, new NumericValue(value));
	}

	@Override
	public final Object convert(DbField fld, Object value) {
		return ((NumericValue)value).getDoubleValue();
	}
}
