/*
 * Converts times stored as integers. For output the integer is rendered through the HHMMSS pattern
 * as six characters and then trimmed by a time picture. For input, convert formats the
 * NumericValue text with the HHMMSS picture and parses it back into a number.
 */
package com.torrazo.richclient.j.d.c.converter;

import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.support.FieldTypes;
import com.torrazo.support.MagicConstants;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.Picture;

public class TimeIntegerConverter extends BaseConverter implements ValueConverter {

	public TimeIntegerConverter() {
		this.dataType = MagicConstants.FieldType.TIME_INTEGER;
	}

	@Override
	public Object encodeOutput(DbField fld, Object value) {
		String pic = "HHMMSS";
		String time = FieldFormatter.getInstance().formatTimeWithPattern(null, 6, ((Integer)value).intValue(), pic, 0, false);
		return FieldFormatter.getInstance().formatTrimmed(time, new Picture(pic, FieldTypes.FieldType.TIME, 0));
	}

	@Override
	public Object parseInput(DbField fld, String value) {
		return convert(fld, new NumericValue(value));
	}

	@Override
	public final Object convert(DbField fld, Object value) {
		String time = FieldFormatter.getInstance().formatDateString(((NumericValue)value).getText(), new Picture("HHMMSS", FieldTypes.FieldType.TIME, 0), false);
		// Unlike in TimeStringConverter, the formatted text is parsed again, so the stored value
		// is numeric rather than text.
		return FieldFormatter.getInstance().parseNumber(time, new Picture("HHMMSS", FieldTypes.FieldType.TIME, 0), false);
	}


}
