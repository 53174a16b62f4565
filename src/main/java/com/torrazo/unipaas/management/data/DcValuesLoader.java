/*
 * Gives subclasses helpers to fill a DcValues object and to unpack a tag string into its values.
 * parseValues walks the string, reading either fixed-size numeric, date, time or boolean entries
 * or length-prefixed text and blob entries. Entries can be spanned or Base64-encoded.
 * parseBooleans turns each character into one flag.
 */
package com.torrazo.unipaas.management.data;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.files.Base64Codec;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.unipaas.ClientManager;

import java.util.ArrayList;
import java.util.List;

public abstract class DcValuesLoader {
	
	public abstract DcValues getDcValues();
	
	
	protected DcValues createDcValues(boolean isDefault) {
		return new DcValues(false, isDefault);
	}
	
	protected void setFlags(DcValues dcValues, int flags) {
		dcValues.setFlags(flags);
	}
	
	protected void setDcType(DcValues dcValues, FieldType type) {
		dcValues.setType(type);
	}
	
	protected void setDisplayValues(DcValues dcValues, String[] displayValues) {
		dcValues.setDisplayValues(displayValues);
	}
	
	protected void setValues(DcValues dcValues, String[] values) {
		dcValues.setValues(values);
	}
	
	protected void setBoolValuesFromString(DcValues dcValues, String tagContent){
		dcValues.setBoolValues(parseBooleans(tagContent));
	}
	
	protected void setBoolValues(DcValues dcValues, Boolean[] boolValues) {
		dcValues.setBoolValues(boolValues);
	}
	
	protected String[] parseValues(String tagContent,
			FieldType type,
			boolean plainValues) {
		String[] values;
		int valSize = 0;
		int index = 0;
		String strVal;
		int len = 0;

		List<String> valList = new ArrayList<String>();

		// Base64 size rounds up to whole 4-character groups, e.g. a numeric size of 10 gives
		// ((10+2)/3)*4 = 16.
		switch (type) {
		case NUMERIC:
		case DATE:
		case TIME:
			if (plainValues) {
				valSize = ClientManager.getEnvSettings().getNumericSize() * 2;
			} else {
				// size of the Base64 encoded value
				valSize = ((ClientManager.getEnvSettings().getNumericSize() + 2) / 3) * 4;
			}
			break;
		case BOOLEAN:
			valSize = 1;
			break;
		default:
			break;
		}

		
		
		while (index < tagContent.length()) {
			// Values of types ALPHA, UNICODE and BLOB are prefixed by length
			if (type == FieldType.ALPHA || type == FieldType.UNICODE || type == FieldType.BLOB
					|| type == FieldType.BLOB_VECTOR) {
				// The 4-character hex prefix gives the entry length, e.g. "0003abc" yields "abc".
				len = StringHelper.parseRadix(tagContent.substring(index, index + 4), 16);
				index += 4;
			} else
				// fixed length is defined according to field type
				len = valSize;

			
			// Lengths of 32768 or more mark spanned values; the remainder is passed on, and the
			// reader returns how many characters it consumed.
			if (len >= 32768) { // spanned value
				StringBuilder sb = new StringBuilder();
				
				
				len -= 32768;
				index += RecordFieldCodec.readSpannedString(tagContent, len, index, type, sb, plainValues);
				strVal = sb.toString();
			} else {
				// read regular value from tagContent

				if (!plainValues) { // encoded values are decoded
					strVal = Base64Codec.decode(tagContent.substring(index, index + len));
				} else {
					strVal = tagContent.substring(index, index + len);
				}

				index += len;

			}

			valList.add(strVal);

		}

		values = new String[valList.size()];
		valList.toArray(values);
		return values;
	}
	
	protected Boolean[] parseBooleans(String tagContent) {
		Boolean[] tmpBoolValues;

		tmpBoolValues = new Boolean[tagContent.length()];
		for (int i = 0; i < tagContent.length(); i++) {
			// Any character other than '0' counts as true, so "010" gives false, true, false.
			tmpBoolValues[i] = (tagContent.charAt(i) == '0') ? false : true;
		}

		return tmpBoolValues;
	}

}
