/*
 * Leaves alpha values as they are on the way to the server, and for output pads their text with
 * spaces on the right to the field size; null stays null.
 */
package com.torrazo.richclient.j.d.c.converter;

import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.support.MagicConstants;

// Pass-through converter for alpha fields
public class AlphaConverter extends BaseConverter implements ValueConverter {
	public AlphaConverter() {
		this.dataType = MagicConstants.FieldType.ALPHA_ZSTRING;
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
