/*
 * Passes Unicode strings unchanged toward the server and, as AlphaConverter does, right-pads them
 * with spaces to the field size for output; null stays null.
 */
package com.torrazo.richclient.j.d.c.converter;

import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.support.MagicConstants;

public class UnicodeZStringConverter extends BaseConverter implements ValueConverter {
	public UnicodeZStringConverter() {
		this.dataType = MagicConstants.FieldType.UNICODE_ZSTRING;
	}
	
	@Override
	public final Object convert(DbField fld, Object value) {
		return value;
	}

	@Override
	public Object encodeOutput(DbField fld, Object value) {
		return formatValue(value, fld);
	}
}
