package com.torrazo.richclient.j.d.c.converter;

import com.torrazo.richclient.datasource.definition.DbField;

/**
 * Interface for converting "raw" values to "server interface"
 */
public interface ValueConverter {
	/**
	 * Called only with non-null values; string values arrive with trailing padding trimmed.
	 */
	public Object convert(DbField fld, Object value);
}
