/*
 * Converts dates stored as integers. For output the integer is rendered through the YYYYMMDD
 * pattern as an eight-character date text, which is then formatted with a YYYYMMDD date picture.
 * For input the text is wrapped in a NumericValue and passed to convert, which formats it with
 * that picture and parses the result back into the stored date value.
 */
package com.torrazo.richclient.j.d.c.converter;

import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.support.FieldTypes;
import com.torrazo.support.MagicConstants;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.Picture;

public class DateIntegerConverter extends BaseConverter implements ValueConverter {
	public DateIntegerConverter() {
		this.dataType = MagicConstants.FieldType.DATE_INTEGER;
	}
	
	@Override
	public Object encodeOutput(DbField fld, Object value) {
		// Numeric dates are of the form YYYYMMDD 
    	String date = FieldFormatter.getInstance().formatDateWithPattern(null, 8, 
    														 ((Integer)value).intValue(), 
    														 "YYYYMMDD", 
    														 0);

		Picture picAux = new Picture("YYYYMMDD", FieldTypes.FieldType.DATE, 0);
		return FieldFormatter.getInstance().formatDateValueAlt(date, picAux, 0); 
	}

	@Override
	public Object parseInput(DbField fld, String value) {
		return convert(fld, new NumericValue(value));
	}

	@Override
	public final Object convert(DbField fld, Object value) {
		// The value must be a NumericValue, or this cast throws.
		String date = FieldFormatter.getInstance().formatDate(((NumericValue)value).getText(), 
										  new Picture("YYYYMMDD", FieldTypes.FieldType.DATE, 0), 
										  0, false);
		return FieldFormatter.getInstance().parseDateText(date, "YYYYMMDD", 0);
	}

}
