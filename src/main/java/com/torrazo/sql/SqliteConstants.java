/*
 * Defines integer-coded enums for SQLite column types, result codes, drop kinds, open modes, date
 * conversions, affinities and protocol types. Each constant registers itself in its enum's
 * SparseArray while it is being constructed, which lets ColumnType and ResultCode turn a raw code
 * back into a constant through fromCode. Each map is created lazily by a static getter. This is
 * needed because enum constants are built before ordinary static initializers run, and a
 * constructor may call a static method but may not touch a non-constant static field directly.
 */
package com.torrazo.sql;

import android.util.SparseArray;

public class SqliteConstants {
	// sql type codes for sqlite columns
	public enum ColumnType {
		SQLITE_NULL(0), SQLITE_INTEGER(1), SQLITE_FLOAT(2), SQLITE_TEXT(3), SQLITE_BLOB(4);

		private int code;
		private ColumnType(int code) {
			this.code = code;
			// Registration runs once per constant during class initialization, and a duplicate
			// code would make the later constant replace the earlier one in the map.
			getValueMap().put(code, this);
		}

		/**
		 * The field has no initializer, which matters here: an initializer would run after all
		 * constants are built and discard the entries they registered.
		 */
		private static SparseArray<SqliteConstants.ColumnType> valueMap;
		private static SparseArray<SqliteConstants.ColumnType> getValueMap() {
			if (valueMap == null) {
				// The second null check inside the class lock stops a caller that waited on the
				// lock from replacing a map that another caller has just created.
				synchronized (SqliteConstants.ColumnType.class) {
					if (valueMap == null) {
						valueMap = new SparseArray<SqliteConstants.ColumnType>();
					}
				}
			}
			return valueMap;
		}

		public static ColumnType fromCode(int code){
			// SparseArray.get returns null for an absent key, so a code with no constant, such as
			// 7, yields null rather than an exception.
			return getValueMap().get(code);
		}
	}

	// RETURN CODES
	public static enum ResultCode {
		Ok(0),
		Error(1),
		Internal(2),
		Perm(3),
		Abort(4),
		Busy(5),
		Locked(6),
		NoMem(7),
		ReadOnly(8),
		Interrupt(9),
		IOErr(10),
		Corrupt(11),
		NotFound(12),
		Full(13),
		CantOpen(14),
		Protocol(15),
		Empty(16),
		Schema(17),
		TooBig(18),
		Constraint(19),
		Mismatch(20),
		Misuse(21),
		NOLFS(22),
		Auth(23),
		Format(24),
		Range(25),
		NotADatabase(26),
		WrongUserPassword(27),

		/**
		 * The codes jump from 27 to 100, so fromCode of any value in between returns null.
		 */
		Row(100),
		Done(101);

		private int code;
		private ResultCode(int code) {
			this.code = code;
			getCodeMap().put(code, this);
		}

		/**
		 * getCode is the reverse of fromCode and gives the raw number; for example, Busy yields 5.
		 */
		public int getCode() {
			return code;
		}

		private static SparseArray<ResultCode> codeMap;
		private static SparseArray<ResultCode> getCodeMap() {
			if (codeMap == null) {
				synchronized (ResultCode.class) {
					if (codeMap == null) {
						codeMap = new SparseArray<ResultCode>();
					}
				}
			}
			return codeMap;
		}

		public static ResultCode fromCode(int code){
			return getCodeMap().get(code);
		}
	}

	// DROP DEFINITIONS ....
	public enum DropType {
		/**
		 * The codes start at 1, so 0 maps to no constant.
		 */
		SQL3_DROP_TABLE(1), SQL3_DROP_INDEX(2), SQL3_DROP_VIEW(3), SQL3_DROP_PRMKEY(4);

		private int code;
		private DropType(int code) {
			this.code = code;
			getValueMap().put(code, this);
		}

		private static SparseArray<SqliteConstants.DropType> valueMap;
		private static SparseArray<SqliteConstants.DropType> getValueMap() {
			if (valueMap == null) {
				synchronized (SqliteConstants.DropType.class) {
					if (valueMap == null) {
						valueMap = new SparseArray<SqliteConstants.DropType>();
					}
				}
			}
			return valueMap;
		}
	}

	// Modes for opening a database
	public enum OpenMode
	{
		REINDEX_CLOSE_MODE(0),
		CREATE_MODE(1),
		REINDEX_OPEN_MODE(2);

		private int code;
		private OpenMode(int code) {
			this.code = code;
			getValueMap().put(code, this);
		}

		private static SparseArray<SqliteConstants.OpenMode> valueMap;
		private static SparseArray<SqliteConstants.OpenMode> getValueMap() {
			if (valueMap == null) {
				synchronized (SqliteConstants.OpenMode.class) {
					if (valueMap == null) {
						valueMap = new SparseArray<SqliteConstants.OpenMode>();
					}
				}
			}
			return valueMap;
		}
	}

	// DateTime Conversions - dateConversion
	public enum DateConversion
	{
		NORMAL_TYPE(0),     // no conversion necessary
		DATE_TO_DATE(1),
		/**
		 * SqlLogger.logSqlda skips logging date values whose conversion is either of these two
		 * char kinds.
		 */
		DATETIME_TO_CHAR(2),
		DATETIME4_TO_CHAR(3),
		DATE_TO_SQLCHAR(4);

		private int code;
		private DateConversion(int code) {
			this.code = code;
			getValueMap().put(code, this);
		}

		private static SparseArray<SqliteConstants.DateConversion> valueMap;
		private static SparseArray<SqliteConstants.DateConversion> getValueMap() {
			if (valueMap == null) {
				synchronized (SqliteConstants.DateConversion.class) {
					if (valueMap == null) {
						valueMap = new SparseArray<SqliteConstants.DateConversion>();
					}
				}
			}
			return valueMap;
		}
	}

	// Type Affinity - storageClass
	public enum ColumnAffinity
	{
		TYPE_AFFINITY_TEXT(1),
		TYPE_AFFINITY_NUMERIC(2),
		TYPE_AFFINITY_INTEGER(3),
		/**
		 * SqlLogger.logNumber compares storageClass against this constant to decide whether a
		 * 4-byte number is parsed as float or as long.
		 */
		TYPE_AFFINITY_REAL(4),
		TYPE_AFFINITY_NONE(5);

		private int code;
		private ColumnAffinity(int code) {
			this.code = code;
			getValueMap().put(code, this);
		}

		private static SparseArray<SqliteConstants.ColumnAffinity> valueMap;
		private static SparseArray<SqliteConstants.ColumnAffinity> getValueMap() {
			if (valueMap == null) {
				synchronized (SqliteConstants.ColumnAffinity.class) {
					if (valueMap == null) {
						valueMap = new SparseArray<SqliteConstants.ColumnAffinity>();
					}
				}
			}
			return valueMap;
		}
	}

	// types for supporting the OLEDB/SQL3 Access Protocol
	public enum Sql3Type
	{
		/**
		 * Here the codes equal the ordinals, running from 0 through 27 without gaps.
		 */
		SQL3TYPE_EMPTY(0),      // 00 - EMPTY
		SQL3TYPE_NULL(1),       // 01 - NULL (no data)
		SQL3TYPE_I1(2),         // 02 - SQL_CHAR      1 bytes
		SQL3TYPE_I2(3),         // 03 - SQL_SHORT     2 bytes
		SQL3TYPE_I4(4),         // 04 - SQL_LONG      4 bytes
		SQL3TYPE_I8(5),         // 05 - 8 bytes (64 bits)
		SQL3TYPE_UI1(6),        // 06 - Unsigned 1 bytes
		SQL3TYPE_UI2(7),        // 07 - Unsigned 2 bytes
		SQL3TYPE_UI4(8),        // 08 - Unsigned 4 bytes
		SQL3TYPE_UI8(9),        // 09 - Unsigned 8 bytes (64 bits)
		SQL3TYPE_R4(10),        // 10 - SQL_REAL 4 bytes (float)
		SQL3TYPE_R8(11),        // 11 - SQL_DOUBLE 8 bytes (double)
		SQL3TYPE_BSTR(12),      // 12 - NULL terminated string SQL_CHAR*
		SQL3TYPE_ERROR(13),     // 13 - VT_ERROR 4 bytes (long)
		SQL3TYPE_BOOL(14),      // 14 - Boolean  1 bytes (one byte)
		SQL3TYPE_IUNKNOWN(15),  // 15 - COM interface 4 bytes
		SQL3TYPE_DECIMAL(16),   // 16 - Decimal 8 char array
		SQL3TYPE_BYTES(17),     // 17 - Binary SAFEARRAY
		SQL3TYPE_STR(18),       // 18 - String (sql_length is the length of the string)
		SQL3TYPE_WSTR(19),      // 19 - NULL terminated Wide string (length is calc in the driver)
		SQL3TYPE_NUMERIC(20),   // 20 - num (sql_length is the precision and sql_dec is digits)
		SQL3TYPE_DATE(21),      // 21 - DATE
		SQL3TYPE_TIME(22),      // 22 - TIME N/A
		SQL3TYPE_DATETIME(23),  // 23 - Date time
		SQL3TYPE_DBTIMESTAMP(24),
		SQL3TYPE_DBDATE(25),
		SQL3TYPE_DBTIME(26),
		SQL3TYPE_ROWID(27);

		private int code;
		private Sql3Type(int code) {
			this.code = code;
			getValueMap().put(code, this);
		}

		private static SparseArray<SqliteConstants.Sql3Type> valueMap;
		private static SparseArray<SqliteConstants.Sql3Type> getValueMap() {
			if (valueMap == null) {
				synchronized (SqliteConstants.Sql3Type.class) {
					if (valueMap == null) {
						valueMap = new SparseArray<SqliteConstants.Sql3Type>();
					}
				}
			}
			return valueMap;
		}
	}
}
