/*
 * A record with public fields that describes one column's position, type, size, naming and
 * converters, plus a test for computed column names.
 */
package com.torrazo.sql;

import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.support.MagicConstants;

	public class ColumnInfo {
	public int position;
	public int handle;
	public boolean nullable;
	public boolean isKey;
	public boolean isAutoIncrement;
	public int size;
	public int scale;
	public MagicConstants.RepairMode dataType;
	public MagicConstants.AccessMode fieldType;
	public MagicConstants.ShareMode storageType;
	public String columnName;
	public String alias;
	public String tableName;
	public DbField readConverter;
	public DbField writeConverter;
	public DataSourceDef converter;
	/**
	 * True when the name starts with exactly one '#', as in "#total". The names "##x" and "#" give
	 * false. An empty name throws StringIndexOutOfBoundsException, and a null name throws
	 * NullPointerException.
	 */
	public boolean isComputed() {
		return (columnName.charAt(0) == '#' && (columnName.length() > 1 && columnName.charAt(1) != '#')); 
	}

}
