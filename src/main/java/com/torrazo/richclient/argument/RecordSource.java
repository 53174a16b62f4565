/*
 * Describes where records come from: source table, key format, sort mode, read-only flag and
 * columns; getRecordSource and getSortOrder are default aliases for getTable and getMode.
 */
package com.torrazo.richclient.argument;

import com.torrazo.richclient.dataview.ConfigParser;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.datasource.definition.KeyDef;
import com.torrazo.support.MagicConstants.SortOrder;

import java.util.List;

public interface RecordSource {

	public ConfigParser getTable();

	KeyDef getFormat();

	SortOrder getMode();

	public boolean isReadOnly();

	public List<DbField> getColumns();

	public default ConfigParser getRecordSource() {
		return getTable();
	}

	public default SortOrder getSortOrder() {
		return getMode();
	}
}
