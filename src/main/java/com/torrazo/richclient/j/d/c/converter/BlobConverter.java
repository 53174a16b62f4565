/*
 * Keeps binary blobs as raw bytes in a FieldValue tagged BINARY, and rebuilds the blob string from
 * those bytes for output.
 */
package com.torrazo.richclient.j.d.c.converter;

import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.datasource.definition.FieldValue;
import com.torrazo.support.MagicConstants;
import com.torrazo.unipaas.management.data.BlobType;

public class BlobConverter extends BaseConverter {
	public BlobConverter() {
		this.dataType = MagicConstants.FieldType.BLOB;
	}

	@Override
	public Object parseInput(DbField fld, String value) {
		FieldValue ret = new FieldValue();
		ret.value = BlobType.getBlobBytes(value);
		ret.valueType = MagicConstants.TextEncoding.BINARY;
		ret.byteLength = BlobType.getPrefixSize(value);
		return ret;
	}
	
	@Override
	public Object encodeOutput(DbField fld, Object value) {
		FieldValue f = (FieldValue)value;
		// A byte length of zero or below passes null instead of the bytes, and the field's data
		// type code, cast to char, is passed as the blob type.
		return BlobType.buildBlob(f.byteLength > 0 ? (byte[])f.value : null, 
							      (char)fld.getDataType().getCode());
	}
}
