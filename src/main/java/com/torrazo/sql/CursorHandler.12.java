package com.torrazo.sql;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.j.d.model.ErrorCode;
import com.torrazo.richclient.j.d.model.ErrorHandler;
import com.torrazo.richclient.j.d.model.RecordSet;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.datasource.definition.FieldValue;
import com.torrazo.sql.SqlConstants.ColumnAffinity;
import com.torrazo.sql.SqlConstants.DateConversion;
import com.torrazo.sql.SqlConstants.DropType;
import com.torrazo.sql.SqlConstants.ResultCode;
import com.torrazo.sql.SqlConstants.Sql3Type;
import com.torrazo.support.Logger;
import com.torrazo.support.MagicConstants;
import com.torrazo.support.FieldType;
import com.torrazo.support.ObjectType;
import com.torrazo.support.ValueKind;
import java.util.HashMap;

public class CursorHandler implements ErrorHandler {

	public boolean m_enabled;
	public long m_lastStatus;
	public HashMap<DataSourceDef, ColumnInfo> m_tableInfo = new HashMap<>();
	public HashMap<String, DbResult> m_openDb = new HashMap<>();
	public HashMap<RecordSet, SqlCursor> m_cursors = new HashMap<>();
	public SqlExecuter m_sqlExecuter = new SqlExecuter(this);

	/**
	 * Drop an object from the DB
	 * 
	 * @param phyDb
	 *            DB handle
	 * @param objName
	 *            Object to drop
	 * @return 0 if successful, else one of data sources errors
	 */
	public final int dropObject(DbResult phyDb, String objName) {
		ObjectType type = ObjectType.Undefined;
		String tableName = "";
		int retCode = 0;

		Logger.getInstance().logDev("Sql3DropObject(): >>>>> object name is %1$s ", objName);

		Holder<String> tableNameH = new Holder<String>("");
		storeObjectName(objName, tableNameH);
		tableName = tableNameH.value;

		Holder<ObjectType> typeH = new Holder<ObjectType>(type);
		retCode = m_sqlExecuter.getTableType(phyDb, tableName, typeH);
		type = typeH.value;

		if (retCode == 0) {
			Logger.getInstance().logDev("Sql3DropObject(): object type is %1$s ", type);
			if (type == ObjectType.Table)
				retCode = m_sqlExecuter.dropObject(phyDb, tableName, DropType.SQL3_DROP_TABLE);
		} else
			Logger.getInstance().logDev("Sql3DropObject(): object does not exist");

		Logger.getInstance().logDev("Sql3DropObject(): <<<<< errorCode = %1$s", retCode);

		return retCode;
	}

	/**
	 * Search for the primary key
	 * 
	 * @param ci
	 *            Columns info
	 * @return true if found primary key
	 */
	public final boolean findPrimaryKey(ColumnInfo ci) {
		int fields = ci.converter.columns.size(); // Get number of fields
		boolean bFound = false;

		for (int i = 0; i < fields; i++) {
			if (addExtraFields(ci.converter.columns.get(i), "INTEGER PRIMARY KEY")) {
				ci.readConverter = ci.converter.columns.get(i); // Set it as
				// the read
				// converter
				break;
			}
		}
		if (ci.readConverter != null)
			return true;
		return bFound;

	}

	/**
	 * Map source name to internal name (currently keeps the same name)
	 * 
	 * @param srcName
	 *            Source name
	 * @param internalName
	 *            Internal name
	 */
	public final void storeObjectName(String srcName, Holder<String> internalName) {
		internalName.value = srcName;
	}

	/**
	 * Execute INSERT statement
	 * 
	 * @param rs
	 *            Record set
	 * @param ph
	 *            Query handle for the statement to execute
	 * @param sqlvars
	 *            Sqldata record which contains a list of the statement's
	 *            binding parameter values
	 * @param sn
	 *            Holds the serial number (usually the row ID) for insert
	 *            operations (where it is automatically inserted)
	 * 
	 * @return error code
	 */
	public final int insertAndExec(RecordSet rs, QueryHandle ph, Sqlda sqlvars, Holder<Long> sn) {
		int val = 0;
		boolean insertAfterFilter = false;
		DataSourceDef ds = rs.getDefinition().dataSource;

		Holder<ColumnInfo> colInfo = new Holder<ColumnInfo>(null);
		String sqldataString = "";
		short varCount = 0;

		sn.value = 0L;

		colInfo.value = m_tableInfo.get(ds);

		Logger.getInstance().logDev("Sql3InsertValuesAndExec(): >>>>>");

		DbResult phyDb = m_openDb.get(colInfo.value.alias);

		for (int i = 0; i < rs.getDefinition().getFields().size(); i++) {
			DbField df = rs.getDefinition().getFields().get(i);
			if (df.getType() == FieldType.TIME_STRING && df.getSequenceNumber() != 0)
				continue;

			if (matchesTypeNameNot(ds, df, "INTEGER PRIMARY KEY")) {
				insertAfterFilter = true;
				continue;
			}

			if (!rs.getDefinition().getRecordFieldFlags().get(i))
				continue; // skip fields which aren't part of the record

			// skip auto time stamp
			if (matchesTypeNameNot(ds, df, "TIMESTAMP"))
				continue;

			SqlTypeInfo sqlTypeInfo = sqlvars.sqlvars.get(varCount++);

			if (isFieldFlagged(ds, df, "MAGICKEY")) {
				sn.value = getUniqueKey();
				continue;
			}

			if (rs.getCurrentRecord().isNull(i)) // In case of null
				continue;

			if (df.getType() == FieldType.DATE_STRING && resolveColumnType(ds, df) != DateConversion.DATE_TO_SQLCHAR
					|| df.getType() == FieldType.TIME_STRING
					&& resolveColumnType(ds, df) == DateConversion.DATE_TO_DATE) {

				if (df.getSequenceNumber() != 0) {
					int time_var_index = 0;
					while (time_var_index < rs.getDefinition().getFields().size()) {
						if (ds.fields.get(rs.getDefinition().getFields().get(time_var_index).getPosition())
								.getFieldNumber() == df.getSequenceNumber())
							break;
						time_var_index++;
					}

					// in case of time and date convert them together
					Holder<String> sqldataStringH = new Holder<String>(sqldataString);
					sql3DateTimeToInternal((String) rs.getCurrentRecord().getValue(i),
							(String) rs.getCurrentRecord().getValue(time_var_index), sqldataStringH, df.getSize());
					sqldataString = sqldataStringH.value;
				}

				else if (df.getType() == FieldType.TIME_STRING) {// in case of
					// time only
					Holder<String> sqldataStringH = new Holder<String>(sqldataString);
					sql3TimeToInternal((String) rs.getCurrentRecord().getValue(i), sqldataStringH);
					sqldataString = sqldataStringH.value;
				}

				else {
					Holder<String> sqldataStringH = new Holder<String>(sqldataString);
					sql3DateToInternal((String) rs.getCurrentRecord().getValue(i), sqldataStringH, df.getSize());
					sqldataString = sqldataStringH.value;
				}
				sqlTypeInfo.minValue = sqldataString;
				continue;
			}

			if (df.isBlob()) {
				sqlTypeInfo.minValue = ((FieldValue) rs.getCurrentRecord().getValue(i)).value;
				continue;
			}
			boolean timeStpWithTime = (sqlTypeInfo.sqlType == Sql3Type.SQL3TYPE_DBTIME);

			Holder<Object> sqldataStringH = new Holder<Object>(sqlTypeInfo.minValue);
			addSqldataValue(sqldataStringH, sqlTypeInfo.sqlTypeCode, sqlTypeInfo.sqlType, sqlTypeInfo.sqlTypeCode, df,
					rs.getCurrentRecord().getValue(i).toString(), 3, timeStpWithTime);
			sqlTypeInfo.minValue = sqldataStringH.value;

		}

		m_lastStatus = 0;

		Holder<Integer> cols = new Holder<Integer>(0);
		val = m_sqlExecuter.executeInsert(sqlvars, ph, m_openDb.get(colInfo.value.alias), cols, true);

		if (val != ResultCode.Ok.getCode()) {
			Logger.getInstance().logDev("Sql3InsertValuesAndExec(): sqlite3_step() FAILED");
			m_sqlExecuter.setError(phyDb);
		} else {
			if ((insertAfterFilter) && (val == ResultCode.Ok.getCode()))
				val = ErrorCode.FILTER_AFTER_INSERT.getCode();

			Logger.getInstance().logDev("Sql3InsertValuesAndExec(): <<<<<");
		}

		return val;
	}

	/**
	 * Add value to an SQL statement
	 * 
	 * @param buf
	 *            Add values to the given buffer
	 * @param ds
	 *            Data source definition
	 * @param type
	 *            Data type
	 * @param f
	 *            Field definition
	 * @param cfg
	 *            Value of the field
	 * @param valueType
	 *            Index TRUE/FALSE
	 * @param language
	 *            Language
	 */

	public final void appendSqlValue(Holder<String> buf, DataSourceDef ds, Sql3Type type, DbField f, String cfg,
			int valueType, String language) {
		int len = 0, l;
		DateConversion fieldType = DateConversion.NORMAL_TYPE;
		Sql3Type fieldSqlType = type;

		Logger.getInstance().logDev("Sql3AddVal(): >>>>>");

		if (f != null) {
			long slen = f.getStorageSize();
			if (f.isUnicodeZString()) // unicode-zstring contains 2
										// null-bytes(0,0)
				slen = slen / 2;

			slen = (f.getType() == FieldType.ALPHA_ZSTRING || f.getType() == FieldType.UNICODE_ZSTRING) ? slen - 1
					: slen;

			if (type == Sql3Type.SQL3TYPE_EMPTY) {
				Holder<String> stringForHeader = new Holder<String>(null);
				Holder<Integer> len2 = new Holder<Integer>(0);
				Holder<Sql3Type> fieldSqlType2 = new Holder<Sql3Type>(type);
				Holder<DateConversion> dateConversionHandling = new Holder<DateConversion>(fieldType);
				Holder<String> extraFields = new Holder<String>(null);
				Holder<ColumnAffinity> createColumnAffinity = new Holder<ColumnAffinity>(null);

				mapToSql3Type(ds, f, stringForHeader, len2, fieldSqlType2, dateConversionHandling, extraFields, false,
						false, createColumnAffinity);

				String header = stringForHeader.value;
				len = len2.value;
				fieldSqlType = fieldSqlType2.value;
				fieldType = dateConversionHandling.value;
				String str = extraFields.value;
				ColumnAffinity columnAffinity = createColumnAffinity.value;
			}

			Logger.getInstance().logDev(
					"Sql3AddVal(): SQL3 type field = %1$s, field length = %2$s, datatype - %3$s", f.getFieldNumber(),
					slen, fieldSqlType);

		}

		switch (fieldSqlType) {

		case SQL3TYPE_BOOL:
			buf.value += cfg.equals("1") ? "true" : "false";
			break;

		case SQL3TYPE_I2:
			buf.value += Short.parseShort(cfg);
			break;

		case SQL3TYPE_R4:
			buf.value += Float.parseFloat(cfg);
			break;

		case SQL3TYPE_R8:
			double num = Double.parseDouble(cfg);
			if (!StringHelper.isNullOrEmpty(f.getPrefix())) {
				String upperPrefix = f.getPrefix().toUpperCase();
				if (upperPrefix.contains("NUMERIC") || upperPrefix.contains("DECIMAL")) {
					double max = 0;
					for (int ii = 0; ii < f.getLength(); ii++) {
						max = (max * 10) + 9;
					}
					double j = 10;
					for (int ii = 0; ii < f.getOffset(); ii++) {
						max += (9 / j);
						j *= 10;
					}
					if (num > max)
						num = max;
				}
			}
			buf.value += num;
			break;

		case SQL3TYPE_DECIMAL:
		case SQL3TYPE_NUMERIC:
			String value = cfg;
			value = value.trim();
			long l1 = value.length();
			if (!StringHelper.isNullOrEmpty(f.getPrefix())) {
				String upperPrefix = f.getPrefix().toUpperCase();
				if (upperPrefix.contains("NUMERIC") || upperPrefix.contains("DECIMAL")) {
					char[] cmax = StringHelper.padRight("", f.getLength() + f.getOffset() + 1, '9').toCharArray();
					cmax[f.getLength()] = '.';
					String max = new String(cmax);
					if (value.compareTo(max) > 0 || ((f.getOffset() == 0) && (value.length() > max.length()))) {
						value = max;
					}
				}
			}
			buf.value += value;
			break;

		case SQL3TYPE_I4:
			buf.value += Long.parseLong(cfg);
			break;

		case SQL3TYPE_UI1:
			char val = cfg.charAt(0);
			buf.value += val;
			break;

		case SQL3TYPE_STR:
			switch (valueType) {

			case 1: // Index TRUE
			case 3: // Unicode - Index
				if (valueType == 3) {
					cfg = cfg.trim();
					l = cfg.length();
				}
				String prfx = f.getPrefix();

				if (!StringHelper.isNullOrEmpty(prfx)) {

					String upperPrefix = prfx.toUpperCase();

				}

				buf.value += "'";
				buf.value += quoteSqlText(cfg); // Paste value

				buf.value += "'";

				break;

			case 2: // Index FALSE
			case 4: // Unicode + Index FALSE
				if (valueType == 4) {
					cfg = cfg.trim();
					l = cfg.length();
				}
				buf.value += (cfg);

				buf.value = "" + buf.value;

			}
			break;

		case SQL3TYPE_WSTR: // handle the data as a string/Unicode
		case SQL3TYPE_BSTR: // handle the data as a string/Unicode

			switch (valueType) {

			case 1: // Index TRUE
			case 3: // Unicode - Index
				if (valueType == 3) {
					cfg = cfg.trim();
					l = cfg.length();
				}

				buf.value += "'";
				buf.value += quoteSqlText(cfg); // Paste value

				buf.value += "'";
				break;

			case 2: // Index FALSE
			case 4: // Unicode + Index FALSE
				if (valueType == 4) {
					cfg = cfg.trim();
					l = cfg.length();
				}
				buf.value += (cfg);

				buf.value = "" + buf.value;

			}
			break;

		case SQL3TYPE_DBTIMESTAMP:
			String dateTimeVal = "";

			if (f.getType() == FieldType.DATE_STRING)
			{

				if (f.getSequenceNumber() != -1) {
					Holder<String> dateTimeValH = new Holder<String>(dateTimeVal);
					m_sqlExecuter.castToString(cfg, dateTimeValH, dateTimeVal.length(), 19, language);
					dateTimeVal = dateTimeValH.value;
				} else {
					Holder<String> dateTimeValH = new Holder<String>(dateTimeVal);
					m_sqlExecuter.castToString(cfg, dateTimeValH, dateTimeVal.length(), f.getStorageSize(), language);
					dateTimeVal = dateTimeValH.value;
				}

				if ((fieldType == DateConversion.DATE_TO_SQLCHAR) || (language != null)) {
					buf.value += "'";
					buf.value += quoteSqlText(dateTimeVal);
					buf.value += "'";
				} else {
					if (f.getSequenceNumber() == -1)// - in case date or datetime
					// it will remains the orginal
					// format
					{
						String forma = String.format("'%1$s-%2$s-%3$s'", dateTimeVal.substring(0, 4),
								dateTimeVal.substring(5, 7), dateTimeVal.substring(8, 10));
						buf.value += forma;
					} else {

						String forma = String.format("'%1$s-%2$s-%3$s %4$s:%5$s:%6$s'", dateTimeVal.substring(0, 4),
								dateTimeVal.substring(5, 7), dateTimeVal.substring(8, 10), dateTimeVal.substring(11, 13),
								dateTimeVal.substring(14, 16), dateTimeVal.substring(17, 19));
						buf.value += forma;

					}
				}
			} else if (f.getType() == FieldType.TIME_STRING)
			{
				Holder<String> dateTimeValH = new Holder<String>(dateTimeVal);
				m_sqlExecuter.castToString(cfg, dateTimeValH, dateTimeVal.length(), 19, language);
				dateTimeVal = dateTimeValH.value;

				String forma = String.format("'2000-01-01 %1$s:%2$s:%3$s'", dateTimeVal.substring(11, 13),
						dateTimeVal.substring(14, 16), dateTimeVal.substring(17, 19));
				buf.value += forma;

			} else {
				buf.value += "'";
				buf.value += quoteSqlText(cfg);
				buf.value += "'";
			}

			break;

		case SQL3TYPE_DBDATE:
			String dateVal = "";
			if (f.getType() == FieldType.DATE_STRING) {
				Holder<String> dateValH = new Holder<String>(dateVal);
				m_sqlExecuter.castToString(cfg, dateValH, dateVal.length(), 10, language);
				dateVal = dateValH.value;
				String forma = String.format("'%1$s-%2$s-%3$s'", dateVal.substring(0, 4), dateVal.substring(5, 7),
						dateVal.substring(8, 10));
				buf.value += forma;

			}
			break;
		case SQL3TYPE_DBTIME:
			if (f.getType() == FieldType.TIME_STRING) {

				String forma = String.format("'%1$s'", quoteSqlText(cfg));
				buf.value += forma;

			}
			break;
		case SQL3TYPE_ROWID:
			int i = Integer.parseInt(cfg);
			buf.value += i;
			break;
		}

		Logger.getInstance().logDev("Sql3AddVal(): <<<<<");
	}

	/**
	 * Add value to an SQL statement
	 * 
	 * @param val
	 *            Holds the statement binding value
	 * @param len
	 *            Length of the value
	 * @param type
	 *            Data type
	 * @param fieldSqlTypeLen
	 *            Length of the SQL type of the field
	 * @param f
	 *            Field definition
	 * @param cfg
	 *            Value of the field
	 * @param valueType
	 *            Index TRUE/FALSE
	 * @param num
	 *            true if the column is a time column
	 * @return the value length
	 */
	public final int addSqldataValue(Holder<Object> val, int len, Sql3Type type, int fieldSqlTypeLen, DbField f,
			Object cfg, int valueType, boolean num) {
		int valLen = 0, l;

		Logger.getInstance().logDev("Sql3AddValSqldata(): >>>>>");
		double max = 0;

		Logger.getInstance().logDev(
				"Sql3AddValSqldata(): SQL3 type field Name = %1$s, field length = %2$s, datatype - %3$s", f.getName(),
				fieldSqlTypeLen, type);

		val.value = "";

		switch (type) {

		case SQL3TYPE_I2:
		case SQL3TYPE_I4:
		case SQL3TYPE_ROWID:
		case SQL3TYPE_I8: // bigint
		case SQL3TYPE_BOOL:
			val.value = (cfg);
			break;

		case SQL3TYPE_R4:
			val.value = (cfg);
			break;

		case SQL3TYPE_R8:
			double num1 = Double.parseDouble((String) cfg);
			if (!StringHelper.isNullOrEmpty(f.getPrefix())) {
				String upperPrefix = f.getPrefix().toUpperCase();
				if (upperPrefix.contains("NUMERIC") || upperPrefix.contains("DECIMAL")) {
					for (int ii = 0; ii < f.getLength(); ii++) {
						max = (max * 10) + 9;
					}
					double j = 10;
					for (int ii = 0; ii < f.getOffset(); ii++) {
						max += (9 / j);
						j *= 10;
					}
					if (num1 > max)
						num1 = max;
				}
			}
			val.value = ("" + num1);
			break;

		case SQL3TYPE_DECIMAL:
		case SQL3TYPE_NUMERIC:
			String value1;
			valLen = fieldSqlTypeLen - 1;
			l = valLen;
			value1 = (String) cfg;
			value1 = value1.trim();
			if (!StringHelper.isNullOrEmpty(f.getPrefix())) {
				String upperPrefix = f.getPrefix().toUpperCase();
				if (upperPrefix.contains("NUMERIC") || upperPrefix.contains("DECIMAL")) {
					String s1 = String.format("%1$-" + (f.getLength() + f.getOffset() + 1) + "s", "");
					s1 = s1.replace(' ', '9');
					char[] cmax = s1.toCharArray();
					cmax[f.getLength()] = '.';
					String max1 = new String(cmax);

					if (value1.compareTo(max1) > 0 || ((f.getOffset() == 0) && (value1.length() > max1.length()))) {
						value1 = max1;
					}
				}
			}
			val.value = String.format("%1$s", value1);
			valLen = value1.length(); // return the value length
			break;

		case SQL3TYPE_UI1:
			val.value = (cfg);
			break;

		case SQL3TYPE_STR:
			valLen = fieldSqlTypeLen - 1;
			if (f.getType() != FieldType.NUMERIC_FLOAT) {
				switch (valueType) {

				case 1: // Index TRUE
				case 3: // Unicode - Index
					val.value = (cfg); // Paste value

					if (valueType == 3) {
						if ((f.getAttribute() == (char) MagicConstants.StorageAttribute.NUMERIC.getValue())
								&& (f.getFormat() == ValueKind.NORMAL)) {
							val.value = ((String) val.value).trim();
						} else
							valLen = ((f.getAttribute() == (char) MagicConstants.StorageAttribute.UNICODE.getValue())
									? valLen : (((String) cfg).trim().length()));
					}
					break;

				case 2: // Index FALSE
				case 4: // Unicode + Index FALSE
					val.value = (cfg);

					if (valueType == 4) {
						valLen = ((f.getAttribute() == (char) MagicConstants.StorageAttribute.UNICODE.getValue())
								? valLen : (((String) cfg).trim().length()));
					}
					break;
				}
			} else {
				if (num) {
					String s1 = String.format("%1$" + (f.getLength() + f.getOffset() + 2) + "s", "");
					s1 = s1.replace(' ', '9');
					char[] cmax = s1.toCharArray();
					cmax[0] = '-';
					String max1 = new String(cmax);
					char[] cmax1 = max1.toCharArray();
					cmax1[f.getLength() + 1] = '.';
					max1 = new String(cmax1);
					double max2 = Double.parseDouble(max1);

					if (f.getSize() == 8) {
						if (Double.parseDouble((String) cfg) < max2) {
							val.value = String.format("%1$s", max1);
							valLen = val.toString().length();
						} else {
							val.value = (cfg);

							valLen = 0; // Return the value length
						}
					} else {
						if (Float.parseFloat((String) cfg) < max2) {
							val.value = String.format("%1$s", max1);
							valLen = max1.length();
						} else {
							val.value = (cfg);

							valLen = val.toString().length(); // return the value
							// length
						}
					}
				}

				else {
					String s1 = String.format("%1$" + (f.getLength() + f.getOffset() + 1) + "s", "");
					s1 = s1.replace(' ', '9');
					char[] cmax = s1.toCharArray();
					cmax[f.getLength()] = '.';
					String max1 = new String(cmax);
					double max2 = Double.parseDouble(max1);

					if (f.getSize() == 8) {
						if (Double.parseDouble((String) cfg) > max2) {
							val.value = String.format("%1$s", max1);
							valLen = val.toString().length();
						} else {
							val.value = (cfg);
							valLen = val.toString().length(); // return the value
							// length
						}
					} else {
						if (Float.parseFloat((String) cfg) > max2) {
							val.value = String.format("%1$s", max1);
							valLen = val.toString().length();
						} else {
							val.value = (cfg);
							valLen = val.toString().length();
						}
					}
				}

			}
			break;

		case SQL3TYPE_WSTR:
			valLen = fieldSqlTypeLen - 2;
			switch (valueType) {

			case 1: // Index TRUE
			case 3: // Unicode - Index

				val.value = (cfg);

				break;

			case 2: // Index FALSE
			case 4: // Unicode + Index FALSE

				val.value = (cfg);

				break;
			}
			break;

		case SQL3TYPE_DBTIMESTAMP:
			if ((f.getType() == FieldType.DATE_STRING || f.getType() == FieldType.TIME_STRING)) {
				val.value = (cfg);
			}
			break;
		case SQL3TYPE_DBDATE:
			val.value = (cfg);

			valLen = fieldSqlTypeLen;
			break;
		case SQL3TYPE_DBTIME:
			val.value = "";
			formatSql3Time((String) cfg, num, val.toString(), fieldSqlTypeLen);
			valLen = 16;
			break;
		case SQL3TYPE_BYTES:
			if ((f.getType() == FieldType.NUMERIC_STRING) && (f.getFormat() != ValueKind.NORMAL))
				val.value = ((String) cfg.toString()).getBytes();
			else {
				val.value = (cfg);
				valLen = fieldSqlTypeLen;
			}
			break;
		}

		Logger.getInstance().logDev("Sql3AddValSqldata(): <<<<<");

		return valLen;
	}

	/**
	 * Double the single quotes of a value placed inside an SQL string literal
	 * 
	 * @param text
	 *            Value to place between quotes
	 * @return the value with its quotes doubled
	 */
	private static String quoteSqlText(String text) {
		return text == null ? null : text.replace("'", "''");
	}
}
