/*
 * Reads a stored blob string into a FieldValue with the decoded text, the UNICODE encoding tag and
 * the prefix size as byte length, and writes such text back as a UTF-16LE blob.
 */
package com.torrazo.richclient.j.d.c.converter;

import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.datasource.definition.FieldValue;
import com.torrazo.support.MagicConstants;
import com.torrazo.support.MiscUtils;
import com.torrazo.unipaas.management.data.BlobType;

public class UnicodeBlobConverter extends BaseConverter {
	public UnicodeBlobConverter() {
		this.dataType = MagicConstants.FieldType.UNICODE_BLOB;;
	}

	@Override
	public Object parseInput(DbField fld, String value) {
		// Anything not marked as UTF-16LE content fails this assertion before decoding.
		MiscUtils.assertTrue(BlobType.getContentType(value) == BlobType.TYPE_UTF_16LE);
		FieldValue ret = new FieldValue();
		ret.value = BlobType.decodeBlob(value);
		ret.valueType = MagicConstants.TextEncoding.UNICODE;
	    ret.byteLength = BlobType.getPrefixSize(value);
		return ret;
	}
	
	@Override
	public Object encodeOutput(DbField fld, Object value) {
		return BlobType.encodeBlob((String)((FieldValue)value).value, BlobType.TYPE_UTF_16LE);
	}
}
