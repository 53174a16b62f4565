package com.torrazo.richclient.j.d.c.converter;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.support.MagicConstants;
import com.torrazo.unipaas.management.data.NumericValue;

import java.util.Hashtable;

/**
 * One converter per field type. Registering a second converter with the same dataType replaces the
 * first.
 */
public class ConverterRegistry {
	private Hashtable<MagicConstants.FieldType, BaseConverter> converters;
	
	public ConverterRegistry() {
		converters  = new Hashtable<MagicConstants.FieldType, BaseConverter>();
	}


	// Convert value to its string representation in the off-line database
	public final Object encodeValue(DbField fld, Object value) {
		// A field type with no registered converter gives a null lookup and a
		// NullPointerException. Null values are passed on to the converter.
		return converters.get(fld.getType()).encodeOutput(fld, value);
	}
	
	// Convert string presentation to its value as needed by the offline database
	public final Object parseValue(DbField fld, String value) {
		// Null input short-circuits to null without a converter lookup.
		return (value != null ? converters.get(fld.getType()).parseInput(fld, value) : null);
	}

	
	// Convert (raw) value as maintained by the offline-database, to its representation as communicated to the server
	public final Object convertValue(DbField fld, Object value) {
		if(value != null) {
			if(value instanceof String) {
				// Remove padding characters from string values
				value = StringHelper.trimTrailing((String)value, new Character[0]);
			}
			// Works only for types whose converter implements ValueConverter; the three blob
			// converters do not.
			value = ((ValueConverter)converters.get(fld.getType())).convert(fld, value); 
		}
		return value;
	}
	
	// the view value of a value read from the offline database
	public final Object convertToView(DbField fld, Object value) {
		// Unlike parseValue, this has no null guard.
		return encodeValue(fld, value);
	}

	// the offline database value of a value given by the view
	public final Object convertToDb(DbField fld, Object value) {
		// a numeric, date or time range bound is given as a NumericValue
		if (value instanceof NumericValue)
			value = ((NumericValue) value).getText();
		// Non-string values are turned into text first, e.g. Short 1 becomes "1".
		return parseValue(fld, value == null ? null : value.toString());
	}

	// Register a converter for a given data-type
	public final void registerConverter(BaseConverter converter) {
		// Hashtable rejects a null key, so a converter with no dataType throws here.
		converters.put(converter.dataType, converter);
	}
}
