/*
 * Stores signed integers as a Short when the field size is 2 or less and as an Integer otherwise,
 * so both directions depend on that size split.
 */
package com.torrazo.richclient.j.d.c.converter;

import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.support.MagicConstants;
import com.torrazo.unipaas.management.data.NumericValue;

public class SignedNumericConverter extends BaseConverter implements ValueConverter {
	public SignedNumericConverter() {
		this.dataType = MagicConstants.FieldType.NUMERIC_SIGNED;
	}
	
	@Override
	public Object encodeOutput(DbField fld, Object value) {
		NumericValue temp = new NumericValue();
		
		// Handle values to be 2 or 4 bytes long
		if(fld.getSize() <= 2) {
			// The boxed type must match the size split, or the cast throws ClassCastException.
			temp.setValue(((Short)value).shortValue());
		} else {
			temp.setValue(((Integer)value).intValue());
		}
		return temp.getText();
	}

	@Override
	public Object parseInput(DbField fld, String value) {
		return convert(fld, new NumericValue(value));
	}

	@Override
	public final Object convert(DbField fld, Object value) {
		int val = ((NumericValue)value).getIntValue();
		
		if(fld.getSize() <= 2) {
			// Values above 32767 are clamped before narrowing, e.g. 40000 becomes 32767.
			if(val > Short.MAX_VALUE) {
				val = Short.MAX_VALUE;
			}
			return Short.valueOf((short)val);
		}
		return val;
	}

}
