/*
 * Maps the text "1" to short 1 and anything else to short 0, and writes the short back as its
 * decimal text.
 */
package com.torrazo.richclient.j.d.c.converter;

import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.support.MagicConstants;

public class BooleanConverter extends BaseConverter implements ValueConverter {
	public BooleanConverter() {
		this.dataType = MagicConstants.FieldType.BOOLEAN_INTEGER;
	}
	
	// booleans are exposed as numbers (of type short) to the server interface
	@Override
	public Object encodeOutput(DbField fld, Object value) {
		return ((Short)value).toString();
	}

	@Override
	public Object parseInput(DbField fld, String value) {
		// Only an exact match counts: " 1", "true" or "01" all give 0, and null throws.
		return (value.equals("1") ? (short)1 : (short)0);
	}

	@Override
	public final Object convert(DbField fld, Object value) {
		return value;
	}

}
