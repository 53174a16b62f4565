/*
 * Keeps times as HHMMSS strings. Output trims the stored string through an HHMMSS time picture,
 * and input wraps the text in a NumericValue, whose text convert formats with that picture.
 */
package com.torrazo.richclient.j.d.c.converter;

import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.support.FieldTypes;
import com.torrazo.support.MagicConstants;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.Picture;

public class TimeStringConverter extends BaseConverter implements ValueConverter {

	public TimeStringConverter() {
		this.dataType = MagicConstants.FieldType.TIME_STRING;
	}
	
	@Override
	public Object encodeOutput(DbField fld, Object value) {
		return FieldFormatter.getInstance().formatTrimmed((String)value, new Picture("HHMMSS", FieldTypes.FieldType.TIME, 0));
	}

	@Override
	public Object parseInput(DbField fld, String value) {
		return convert(fld, new NumericValue(value));
	}

	@Override
	public final Object convert(DbField fld, Object value) {
		// The formatted string itself is the stored value, and no numeric parse follows; a value
		// that is not a NumericValue makes the cast throw.
		return FieldFormatter.getInstance().formatDateString(((NumericValue)value).getText(), new Picture("HHMMSS", FieldTypes.FieldType.TIME, 0), false);
	}
}
