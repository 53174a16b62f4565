package com.torrazo.richclient.cache;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.unipaas.management.data.FieldBase;
import com.torrazo.unipaas.management.data.RecordFieldCodec;

import java.util.ArrayList;

/**
 * 
 * A view record that holds data as Java objects 
 *
 */
public class FieldValueRecord extends Record {

	private Object[] values;

	private ArrayList<DbField> columnDefs;

	public FieldValueRecord(Object context, ArrayList<DbField> columnDesc) {
		super(context);
		values = new Object[getMetaData().getFieldCount()];
		columnDefs = columnDesc;
	}

	public final Object getValue(int fieldId) {
		return fieldId >= 0 && fieldId < values.length ? values[fieldId] : null;
	}

	/*
	 * Reads the field flags from the record string and decodes the values
	 * of the fields that come from the database out of the raw data
	 */
	@Override
	protected void setRawValues(byte[] data, String rec) {
		// fieldIndex walks every field. ccol moves on only for fields decoded from data, so
		// columnDefs lists just those fields.
		int fieldIndex = getFirstIndex(false);
		int fieldCount = getFieldCount(false);
		int offset = 0;
		int ccol = 0;
		Object value;

		for (int i = 0; i < fieldCount; i++) {
			FieldBase field = getMetaData().getField(fieldIndex);

			// read the field flags
			if ((byte) rec.charAt(i) == '.') {
				m_flags[fieldIndex] = 0;
			} else if ((byte) rec.charAt(i) == '/') {
				m_flags[fieldIndex] = 1;
			} else {
				String flagsString = rec.substring(i * 2, i * 2 + 2); 
				m_flags[fieldIndex] = (byte) StringHelper.parseRadix(flagsString, 16);
			}

			// Bit 0x20 marks a field that is not decoded from data. It is cleared before it is
			// stored, so m_flags and m_originalFlags never hold it.
			int highestbyte = (byte) (m_flags[fieldIndex] & 0x20);
			boolean isNotFromDb = (0x20 == highestbyte); 

			// remove extra bits
			m_flags[fieldIndex] = (byte) (m_flags[fieldIndex] & ~0x20);

			m_originalFlags[fieldIndex] = m_flags[fieldIndex];

			if (isNotFromDb) {
				if ((byte) (m_flags[fieldIndex] & 1) == 1) {
					// Take Default(Empty) value
					value = field.getValueString();
				} else {
					// Take Null value
					value = context.getCurrRecOrFail().getText(fieldIndex);
				}
			} else {
				DbField colDef = columnDefs.get(ccol);
				Holder<Integer> count = new Holder<>(offset);

				value = RecordFieldCodec.decodeValue(data, FieldType.fromCode(colDef.getPaddingChar()),
						colDef.getSize(), colDef.getType(), count);

				// The decoder advances count past the value it read, so columns must be decoded in
				// order and each one starts where the last one ended.
				offset = count.value;
				ccol += 1;
			}

			values[fieldIndex] = value;
			fieldIndex += 1;
		}
		// A failure in fillValues is only printed. The values already stored stay in place.
		try {
			fillValues(false, false);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
