/*
 * Reads a stored blob string into a FieldValue carrying the decoded text, the ANSI encoding tag
 * and the prefix size as byte length, and writes such a FieldValue's text back as a UTF-8 blob.
 */
package com.torrazo.richclient.j.d.c.converter;

import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.datasource.definition.FieldValue;
import com.torrazo.support.MagicConstants;
import com.torrazo.support.MiscUtils;
import com.torrazo.unipaas.management.data.BlobType;

/**
 * Handle ANSI blob values
 */
public class AnsiBlobConverter extends BaseConverter {
	public AnsiBlobConverter() {
		this.dataType = MagicConstants.FieldType.ANSI_BLOB;;
	}

	@Override
	public Object parseInput(DbField fld, String value) {
		// Input whose content type is not UTF-8 stops at this assertion.
		MiscUtils.assertTrue(BlobType.getContentType(value) == BlobType.TYPE_UTF_8);
		FieldValue ret = new FieldValue();
		ret.value = BlobType.decodeBlob(value);
		ret.valueType = MagicConstants.TextEncoding.ANSI;
	    ret.byteLength = BlobType.getPrefixSize(value);
		return ret;
	}
	
	@Override
	public Object encodeOutput(DbField fld, Object value) {
		return BlobType.encodeBlob((String)((FieldValue)value).value, BlobType.TYPE_UTF_8);
	}
}
