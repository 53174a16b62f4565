/*
 * Keeps dates as strings whose stored form depends on the field size. Output picks a picture from
 * the string's length, and input goes through convert by way of a NumericValue.
 */
package com.torrazo.richclient.j.d.c.converter;

import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.support.FieldTypes;
import com.torrazo.support.MagicConstants;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.Picture;

public class DateStringConverter extends BaseConverter implements ValueConverter {
	public DateStringConverter() {
		this.dataType = MagicConstants.FieldType.DATE_STRING;
	}
	

	@Override
	public Object encodeOutput(DbField fld, Object value) {
		// date can be given in YYYYMMDD format or in YYMMDD format
		String pic = ((String)value).length() == 8 ? "YYYYMMDD" : "YYMMDD";
		// Any length other than 8, such as 6 or 7, is read with the YYMMDD picture.
		return FieldFormatter.getInstance().formatDateValueAlt((String)value,  new Picture(pic, FieldTypes.FieldType.DATE, 0), 0);
	}

	@Override
	public Object parseInput(DbField fld, String value) {
		return convert(fld, new NumericValue(value));
	}

	@Override
	public final Object convert(DbField fld, Object value) {
		// Numeric dates are of the form YYYYMMDD 
		String date = FieldFormatter.getInstance().formatDate(((NumericValue)value).getText(), 
												   new Picture("YYYYMMDD", FieldTypes.FieldType.DATE, 0), 
												   0, false);
		// shorten if target is in format YYMMDD
		if (fld.getSize() == 6)
			return String.format("%1$s", date.substring(2, 8));
		// Any field size other than 6 or 8 yields an empty string.
		if (fld.getSize() != 8)
			date = "";
		return date;
	}
}
