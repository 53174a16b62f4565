package com.torrazo.richclient.j.d.c.converter;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.support.MagicConstants;

/**
 * Default converter: both directions return the value unchanged. Subclasses set dataType, which is
 * their registry key.
 */
public class BaseConverter {
	public MagicConstants.FieldType dataType;
	
	// convert string representation (only) into value to be committed to the server interface
	public Object parseInput(DbField fld, String value) {
		return value;
	}

	// convert value committed to engine to its string representation
	public Object encodeOutput(DbField fld, Object value) {
		return value;
	}
	
	/**
	 * Pads with spaces to fld.getSize(), e.g. "AB" with size 5 gives "AB   "; null returns null.
	 */
	protected String formatValue(Object value, DbField fld) {
		if(value != null) {
			return StringHelper.padRight(value.toString(), fld.getSize(), ' ');
		}
		return null;
	}
}
