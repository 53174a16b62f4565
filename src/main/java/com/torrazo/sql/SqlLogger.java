/*
 * Writes diagnostic log lines about SQL query state through the shared Logger singleton: range
 * bound types through logDev, and result values, SQLDA descriptors and single fields through
 * logWithThread with the flag true. The value methods pick a format from the Sql3Type and then
 * from sqlTypeCode, which they read as a length or byte width. A width outside the listed cases
 * logs nothing. Numbers are reparsed from their toString text, so text that does not fit the
 * chosen width throws NumberFormatException from inside the logger.
 */
package com.torrazo.sql;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.j.d.model.Range;
import com.torrazo.support.Logger;

public class SqlLogger {

	// Logs the type of the lower and upper bounds of a range
	public static void logRangeData(Range db_crsr) {
		Logger.getInstance().logDev("RangeData");
		// Any bound type other than the three named ones logs UNDEFINED, and the upper bound below
		// follows the same mapping with a max_typ prefix.
		switch (db_crsr.getFrom().getType()) {
		case RANGE_NO_VAL:
			Logger.getInstance().logDev("min_typ - DB_RNG_NO_VAL");
			break;
		case RANGE_PARAM:
			Logger.getInstance().logDev("min_typ - DB_RNG_PARAM");
			break;
		case RANGE_MIN_MAX:
			Logger.getInstance().logDev("min_typ - DB_RNG_MIN_MAX");
			break;
		default:
			Logger.getInstance().logDev("min_typ - UNDEFINED");
		}
		switch (db_crsr.getTo().getType()) {
		case RANGE_NO_VAL:
			Logger.getInstance().logDev("max_typ - DB_RNG_NO_VAL");
			break;
		case RANGE_PARAM:
			Logger.getInstance().logDev("max_typ - DB_RNG_PARAM");
			break;
		case RANGE_MIN_MAX:
			Logger.getInstance().logDev("max_typ - DB_RNG_MIN_MAX");
			break;
		default:
			Logger.getInstance().logDev("max_typ - UNDEFINED");
		}
	}

	public static void logResult(SqlTypeInfo sqlTypeInfo) {

		// An affinityFlag of 1 short-circuits to a NULL line, so minValue is not read in that
		// case.
		if (sqlTypeInfo.affinityFlag == 1)
			Logger.getInstance().logWithThread(true, "\n\tRESULT: NULL");
		else
			switch (sqlTypeInfo.sqlType) {
			case SQL3TYPE_STR:
			case SQL3TYPE_DATE:
				// sqlTypeCode is read as the value length. A length of 12 gives a plain RESULT
				// line, while a length of 40 or more changes only the label to TRUNCATED TO 40,
				// and both branches format the same minValue.
				if (sqlTypeInfo.sqlTypeCode < 40)
					Logger.getInstance().logWithThread(true, "\n\tRESULT: %1$s", sqlTypeInfo.minValue);
				else
					Logger.getInstance().logWithThread(true, "\n\tRESULT TRUNCATED TO 40: %1$s", sqlTypeInfo.minValue);
				break;
			case SQL3TYPE_WSTR:
			case SQL3TYPE_BSTR:
				if (sqlTypeInfo.sqlTypeCode < 40)
					Logger.getInstance().logWithThread(true, "\n\tRESULT: %1$s", sqlTypeInfo.minValue);
				else
					Logger.getInstance().logWithThread(true, "\n\tRESULT TRUNCATED TO 40: %1$s", sqlTypeInfo.minValue);
				break;
			case SQL3TYPE_UI1:
			case SQL3TYPE_I2:
			case SQL3TYPE_I4:
				// Here sqlTypeCode is the byte width. Width 1 logs minValue as it is, and widths 2
				// and 4 reparse its text as short and long, so at width 2 a text such as 70000
				// throws NumberFormatException.
				switch (sqlTypeInfo.sqlTypeCode) {
				case 1:
					Logger.getInstance().logWithThread(true, " \n\tRESULT: %1$s", sqlTypeInfo.minValue);
					break;
				case 2:
					Logger.getInstance().logWithThread(true, " \n\tRESULT: %1$s", Short.parseShort(sqlTypeInfo.minValue.toString()));
					break;
				case 4:
					Logger.getInstance().logWithThread(true, " \n\tRESULT: %1$s", Long.parseLong(sqlTypeInfo.minValue.toString()));
					break;
				}
				break;
			case SQL3TYPE_R4:
			case SQL3TYPE_R8:
				switch (sqlTypeInfo.sqlTypeCode) {
				case 4:
					Logger.getInstance().logWithThread(true, " \n\tRESULT: %1$s", Float.parseFloat(sqlTypeInfo.minValue.toString()));
					break;
				case 8:
					Logger.getInstance().logWithThread(true, " \n\tRESULT: %1$s", Double.parseDouble(sqlTypeInfo.minValue.toString()));
					break;
				}
				break;
			case SQL3TYPE_BYTES:
				Logger.getInstance().logWithThread(true, " \n\tRESULT: %1$s", sqlTypeInfo.minValue);
				break;
			case SQL3TYPE_BOOL:
				Logger.getInstance().logWithThread(true, " \n\tRESULT: %1$s", sqlTypeInfo.minValue.toString());
				break;
			}
	}

	/**
	 * Logs an SQLDA header and then each of its first elementCount sqlvars, so sqlvars must hold
	 * at least that many entries or get(i) fails.
	 */
	public static void logSqlda(Sqlda sqlda, String field) {

		// new_buf lives outside the loop, so each converted date is kept and becomes the starting
		// buffer for the next date field.
		String new_buf = "";
		Logger.getInstance().logWithThread(true, "SQLDA %1$s", field);

		Logger.getInstance().logWithThread(true, "name = %1$s", sqlda.name);
		Logger.getInstance().logWithThread(true, "sqln = %1$s", sqlda.elementCount);
		Logger.getInstance().logWithThread(true, "sqld = %1$s", sqlda.capacity);

		for (int i = 0; i < sqlda.elementCount; i++) {
			Logger.getInstance().logWithThread(true, "sqlvar[%1$s].sqlname.data = %2$s ---------------------------", i,
					sqlda.sqlvars.get(i).rowidName);

			Logger.getInstance().logWithThread(true, "sqlvar[%1$s].sqltype = %2$s", i, sqlda.sqlvars.get(i).sqlType);
			Logger.getInstance().logWithThread(true, "sqlvar[%1$s].sqllen = %2$s", i, sqlda.sqlvars.get(i).sqlTypeCode);

			// The null check must come first because every branch below reads minValue through
			// toString.
			if (sqlda.sqlvars.get(i).minValue == null)
				Logger.getInstance().logWithThread(true, "sqlvar[%1$s].sqldata = %2$s", i, "null");
			else {
				String buf = sqlda.sqlvars.get(i).minValue.toString();

				// Types without a case here, such as BOOL and BYTES, log no sqldata line, unlike
				// in logResult.
				switch (sqlda.sqlvars.get(i).sqlType) {
				case SQL3TYPE_STR:
					if (sqlda.sqlvars.get(i).sqlTypeCode < 40)
						Logger.getInstance().logWithThread(true, "sqlvar[%1$s].sqldata = %2$s", i, sqlda.sqlvars.get(i).minValue);
					else
						Logger.getInstance().logWithThread(true, "sqlvar[%1$s].sqldata = %2$s", i, sqlda.sqlvars.get(i).minValue);
					break;
				// Dates whose affinityType is DATETIME_TO_CHAR or DATETIME4_TO_CHAR fall straight
				// to break and get no sqldata line.
				case SQL3TYPE_DATE:
					// dates that are not stored as char are converted to a string before logging
					if (sqlda.sqlvars.get(i).affinityType != SqliteConstants.DateConversion.DATETIME_TO_CHAR
							&& sqlda.sqlvars.get(i).affinityType != SqliteConstants.DateConversion.DATETIME4_TO_CHAR) {
						Holder<String> dest = new Holder<String>(new_buf);
						// The conversion is handed to the cursor handler's executor, and its text
						// comes back through the holder, which is read on the next line.
						sqlda.cursorHandler.executor.castToString(buf, dest, new_buf.length(), sqlda.sqlvars.get(i).sqlTypeCode, null);
						new_buf = dest.value;
						Logger.getInstance().logWithThread(true, "sqlvar[%1$s].sqldata = %2$s", i, new_buf);
					}
					break;
				case SQL3TYPE_WSTR:
				case SQL3TYPE_BSTR:
					if (sqlda.sqlvars.get(i).sqlTypeCode < 40)
						Logger.getInstance().logWithThread(true, "sqlvar[%1$s].sqldata = %2$s", i, buf);
					else
						Logger.getInstance().logWithThread(true, "sqlvar[%1$s].sqldata = %2$s (TRUNCATED TO 40)", i, buf);
					break;
				case SQL3TYPE_UI1:
				case SQL3TYPE_I2:
				case SQL3TYPE_I4:
					// Integer values are wrapped in colons and tagged, and widths other than 1, 2
					// and 4 log nothing.
					switch (sqlda.sqlvars.get(i).sqlTypeCode) {
					case 1:
						Logger.getInstance().logWithThread(true, "sqlvar[%1$s].sqldata = :%2$s: (integer)", i, buf);
						break;
					case 2:
						Logger.getInstance().logWithThread(true, "sqlvar[%1$s].sqldata = :%2$s: (integer)", i,
								Short.parseShort(buf));
						break;
					case 4:
						Logger.getInstance().logWithThread(true, "sqlvar[%1$s].sqldata = :%2$s: (integer)", i,
								Long.parseLong(buf));
						break;
					}
					break;
				case SQL3TYPE_R4:
				case SQL3TYPE_R8:
					switch (sqlda.sqlvars.get(i).sqlTypeCode) {
					case 4:
						Logger.getInstance().logWithThread(true, "sqlvar[%1$s].sqldata = :%2$s: (float)", i,
								Float.parseFloat(buf));
						break;
					case 8:
						Logger.getInstance().logWithThread(true, "sqlvar[%1$s].sqldata = :%2$s: (double)", i,
								Double.parseDouble(buf));
						break;
					}
					break;
				}
			}
		}
	}

	/**
	 * Chooses the parse from the byte width rather than the exact numeric type, so an R8 field of
	 * width 4 without REAL affinity is parsed as long.
	 */
	public static void logNumber(SqlTypeInfo sqlTypeInfo) {
		switch (sqlTypeInfo.sqlType) {
		case SQL3TYPE_I2:
		case SQL3TYPE_I4:
		case SQL3TYPE_R4:
		case SQL3TYPE_R8:
			if (sqlTypeInfo.sqlTypeCode == 2) {
				final short numVal = Short.parseShort(sqlTypeInfo.minValue.toString());
				Logger.getInstance().logWithThread(true, "SQL3LogNumberFld(): sqlvar.SqlData = %1$s", numVal);
			} else
			if (sqlTypeInfo.sqlTypeCode == 4) {
				// A 4-byte field is parsed as float only under REAL affinity. Any other affinity
				// parses it as long, so text such as 1.5 would throw.
				if (sqlTypeInfo.storageClass == SqliteConstants.ColumnAffinity.TYPE_AFFINITY_REAL) {
					final float numVal = Float.parseFloat(sqlTypeInfo.minValue.toString());
					Logger.getInstance().logWithThread(true, "SQL3LogNumberFld():sqlvar.SqlData = %1$s", numVal);
				} else {
					final long numVal = Long.parseLong(sqlTypeInfo.minValue.toString());
					Logger.getInstance().logWithThread(true, "SQL3LogNumberFld():sqlvar.SqlData = %1$s", numVal);
				}
			} else
				Logger.getInstance().logWithThread(true, "SQL3LogNumberFld(): sqlvar.SqlData = %1$s", sqlTypeInfo.minValue);
			break;
		default:
			// Other types print minValue up to a length of 40 inclusive. A length of 40 prints,
			// while 41 logs the fixed notice instead.
			if (sqlTypeInfo.sqlTypeCode <= 40)
				Logger.getInstance().logWithThread(true, "SQL3LogNumberFld(): sqlvar.SqlData = %1$s",
						sqlTypeInfo.minValue);
			else
				Logger.getInstance().logWithThread(true, "SQL3LogNumberFld(): sqlvar->sqllen bigger than 40, db_crsr->buf is not printed");
		}
	}
}
