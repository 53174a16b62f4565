/*
 * A record with public fields that holds one field's metadata: column type info, sizes,
 * nullability, default value, data kind and converters.
 */
package com.torrazo.sql;

import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.j.d.model.RecordSet;
import com.torrazo.support.MagicConstants;

public class FieldMeta {
	public SqlTypeInfo column; 
	public int ordinal;
	public int displayWidth;
	public DataSourceDef valueConverter;
	public RecordSet fieldValue;
	public String label; 
	public Object defaultValue; 
	public int precision; 
	public int length;
	public int maxLength;
	public boolean isNullable; 
	public MagicConstants.FieldType dataKind;
	public DbField nativeConverter;
	/**
	 * True for the plain, ANSI and Unicode BLOB kinds; a null or any other dataKind gives false.
	 */
	public boolean isBlob() {
		
		return (dataKind == MagicConstants.FieldType.BLOB || dataKind == MagicConstants.FieldType.ANSI_BLOB || dataKind == MagicConstants.FieldType.UNICODE_BLOB);
	}
}
