/*
 * Handles numbers held as text. Output rewrites the decimal separator to the client's choice and
 * normalizes the text through NumericValue. Convert formats a NumericValue with a picture built
 * from the field's comment and a type from its padding char code, then turns the client separator
 * back into '.' when the offset is positive.
 */
package com.torrazo.richclient.j.d.c.converter;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.support.FieldTypes;
import com.torrazo.support.MagicConstants;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.gui.Picture;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumericStringConverter extends BaseConverter implements ValueConverter {
	public NumericStringConverter() {
		this.dataType = MagicConstants.FieldType.NUMERIC_STRING;
	}
	
	@Override
	public Object encodeOutput(DbField fld, Object value) {
		NumericValue temp = new NumericValue();
		String valStr = value.toString();
		
		// update decimal-separator if needed
		if(fld.getOffset() > 0) {
			DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());  
			char defaultsep = symbols.getDecimalSeparator();
			char decimalSeparator = ClientManager.getInstance().getStateManager().getDecimalSeparator();
			if(decimalSeparator != defaultsep) {
				if(valStr.contains(String.valueOf(defaultsep))) {
					valStr = valStr.replace(defaultsep, decimalSeparator);
				}
			}
		}
		temp.setValue(valStr.toString());
		return temp.getText();
	}

	@Override
	public Object parseInput(DbField fld, String value) {
		return convert(fld, new NumericValue(value));
	}

	@Override
	public final Object convert(DbField fld, Object value) {
		String str = ((NumericValue)value).format(new Picture(fld.getComment(), 
															  FieldTypes.FieldType.fromCode(fld.getPaddingChar()), 0));

		if(fld.getOffset() > 0) {
			char decimalSeparator = ClientManager.getInstance().getStateManager().getDecimalSeparator();
			// This is the reverse step: with a client ',', the formatted "12,50" becomes "12.50".
			if(decimalSeparator != '.' && str.contains(String.valueOf(decimalSeparator))) {
				str = str.replace(decimalSeparator, '.');
			}
		}
		return str;
	}
}
