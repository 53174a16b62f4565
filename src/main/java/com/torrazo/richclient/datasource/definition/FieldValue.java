package com.torrazo.richclient.datasource.definition;

import com.torrazo.support.MagicConstants.TextEncoding;

	/**
	 * FieldValue is a value struct for a field, which hold the literal value, its byte length and the
	 * type of text encoding Ansi or Unicode.
	 * The "value" can be of String for Alpha/Unicode/Date/Time datastructures or byte[] for BLOB/Binary
	 */
	public class FieldValue
	{
		public Object value;
		public TextEncoding valueType;
		public int byteLength;

		/**
		 * Leaves value and valueType null and byteLength 0.
		 */
		public FieldValue()
		{
		}

		public FieldValue(Object value, TextEncoding valueType)
		{
			this.value = value;
			this.valueType = valueType;

			// byteLength follows the encoding: BINARY uses the array length, ANSI one byte per
			// char and UNICODE two, so "abc" gives 3 or 6. Other encodings leave it 0. A null
			// valueType throws NullPointerException, and a value of the wrong type throws
			// ClassCastException.
			switch (valueType) {
				case BINARY:	// for now "value" is a byte[]:
					byte[] bytes = (byte[])value;
					this.byteLength = bytes.length;
					break;

				case ANSI:	// for now "value" is a String:
					String s = (String)value;
					this.byteLength = s.length();
					break;

				case UNICODE:	// for now "value" is a String:
					s = (String)value;
					this.byteLength = s.length() * 2;
					break;
			}

		}
	}
