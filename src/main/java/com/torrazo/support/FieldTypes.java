package com.torrazo.support;

import android.util.SparseArray;

/**
 * Enumeration of field type that also holds information about data
 */
public class FieldTypes {
	/**
	 * Each constant stores a character code as an int, e.g. ALPHA is 'A' (65); fromCode maps the
	 * code back.
	 */
	public enum FieldType {
		NONE(' '), 
		ALPHA('A'), 
		NUMERIC('N'), 
		DATE('D'), 
		TIME('T'), 
		BOOLEAN('B'), 
		MEMO('M'), 
		BLOB('O'), 
		BLOB_VECTOR('V'), 
		UNICODE('U'), 
		SKIP('0'), 
		DOTNET('E');

		private int code;
		/**
		 * This field must have no initializer. Enum constants are constructed before other static
		 * initializers run, so an initializer would discard the entries they registered.
		 */
		private static SparseArray<FieldType> codeLookup;

		/**
		 * Reached through a method because enum constructors may not refer to non-constant static
		 * fields directly.
		 */
		private static SparseArray<FieldType> getCodeLookup() {
			if (codeLookup == null) {
				synchronized (FieldType.class) {
					if (codeLookup == null) {
						codeLookup = new SparseArray<FieldType>();
					}
				}
			}
			return codeLookup;
		}

		FieldType(int code) {
			this.code = code;
			getCodeLookup().put(code, this);
		}

		public int getCode() {
			return code;
		}

		/**
		 * Returns null for a code that no constant uses.
		 */
		public static FieldType fromCode(int code) {
			return getCodeLookup().get(code);
		}
	}

	/**
	 * Utility class contains some helper method for check field types compatibility
	 */
	public static final class FieldTypeChecks {
		/**
		 * @param type1
		 *            : FIELD_TYPE type
		 * @param type2
		 *            : FIELD_TYPE type
		 * @return true/false if the two types are compatible or not
		 */
		public static boolean areTypesCompatible(FieldType type1, FieldType type2) {
			// Equal types, including two nulls, are compatible. Otherwise both types must fall
			// into the same group, and MEMO matches only itself.
			boolean compatible = type1 == type2;

			if (!compatible) {
				compatible = (isDateTimeOrNumeric(type1) && isDateTimeOrNumeric(type2))
						|| (isBooleanType(type1) && isBooleanType(type2))
						|| (isCharacterType(type1) && isCharacterType(type2))
						|| (isBlobType(type1) && isBlobType(type2))
						|| (isDotnetType(type1) && isDotnetType(type2));
			}

			return compatible;
		}

		/**
		 * @param currType
		 *            : type to check
		 * @return true/false if the passed field type is Blob. Note: Blob vector is also considered as Blob type
		 */
		public static boolean isBlobType(FieldType currType) {
			if ((currType == FieldType.BLOB) || (currType == FieldType.BLOB_VECTOR)) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * @param currType
		 *            : type to check
		 * @return true/false if the passed field type is Text
		 */
		public static boolean isTextType(FieldType currType) {
			if ((currType == FieldType.ALPHA) || (currType == FieldType.MEMO)) {
				return true;
			} else {
				return false;
			}
		}


		/**
		 * @param currType
		 * 			: type to check
		 * @return true/false
		 */
		public static boolean isDateTimeOrNumeric(FieldType currType) {
			if ((currType == FieldType.DATE) || (currType == FieldType.TIME) || (currType == FieldType.NUMERIC)) {
				return true;
			} else {
				return false;
			}
		}


		/**
		 * @param currType
		 * 			: type to check
		 * @return true/false
		 */
		public static boolean isBooleanType(FieldType currType) {
			if (currType == FieldType.BOOLEAN) {
				return true;
			} else {
				return false;
			}
		}


		/**
		 * @param currType
		 * 			: type to check
		 * @return true/false
		 */
		public static boolean isDotnetType(FieldType currType) {
			if (currType == FieldType.DOTNET) {
				return true;
			} else {
				return false;
			}
		}


		/**
		 * @param currType
		 * 			: type to check
		 * @return true/false
		 */
		public static boolean isCharacterType(FieldType currType) {
			if ((currType == FieldType.ALPHA) || (currType == FieldType.UNICODE)) {
				return true;
			} else {
				return false;
			}
		}


		/**
		 * Is this a case of assigning text to blob or blob to text
		 * 
		 * @param type1
		 *            : the types to check
		 * @param type2
		 * @return true/false
		 */
		public static boolean isTextBlobCompatible(FieldType type1, FieldType type2) {
			// Only plain BLOB counts here, not BLOB_VECTOR, and MEMO is not a character type.
			if ((isCharacterType(type1) && isCharacterType(type2)) // ALPHA type is COMPATIBLE with UNICODE type both
																	// are text types
					|| (isCharacterType(type1) && type2 == FieldType.BLOB)
					|| (isCharacterType(type2) && type1 == FieldType.BLOB)) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * checks is source type can be assigned to target type
		 * @param target
		 * 			: target type
		 * @param source
		 * 			: source type
		 * @return true or false
		 */
		public static boolean isAssignable(FieldType target, FieldType source) {
			// Direction matters: a NUMERIC target accepts a BOOLEAN source, but an ALPHA target
			// does not. A null target makes the switch throw NullPointerException.
			switch(target) {
			case ALPHA :
			case UNICODE : 
				if (source == FieldType.ALPHA || source == FieldType.UNICODE || 
					source == FieldType.DATE || source == FieldType.TIME || source == FieldType.NUMERIC)
					return true;
				else
					return false;
							
			case NUMERIC : 
				if (source == FieldType.NUMERIC || source == FieldType.ALPHA || source == FieldType.UNICODE || 
					source == FieldType.BOOLEAN || source == FieldType.DATE || source == FieldType.TIME)
					return true;
				else
					return false;
				
			case BOOLEAN :
				if (source == FieldType.BOOLEAN || source == FieldType.ALPHA || source == FieldType.UNICODE || 
					source == FieldType.NUMERIC)
					return true;
				else
					return false;
				
			case DATE :
			case TIME :
				if (source == FieldType.ALPHA || source == FieldType.UNICODE || source == FieldType.NUMERIC || 
					source == FieldType.BOOLEAN || source == FieldType.DATE || source == FieldType.TIME)
					return true;
				else
					return false;
			case BLOB :
				if (source == FieldType.BLOB)
					return true;
				else
					return false;
			// MEMO, BLOB_VECTOR, NONE, SKIP and DOTNET targets accept nothing, not even their own
			// type.
			default : 
				return false;
			}	
		}
	}
}
