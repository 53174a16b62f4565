package com.torrazo.sql;
import com.prirara.java.elemnts.Ref;
import com.prirara.java.elemnts.StringUtil;
import com.torrazo.richclient.j.d.model.ByteValue;
import com.torrazo.richclient.j.d.model.ErrorCode;
import com.torrazo.richclient.j.d.model.ErrorHandler;
import com.torrazo.richclient.j.d.model.RecordSet;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.datasource.definition.FieldMeta;
import com.torrazo.richclient.datasource.definition.KeyDef;
import com.torrazo.richclient.datasource.definition.KeySegment;
import com.torrazo.support.Logger;
import com.torrazo.support.FieldType;
import com.torrazo.support.KeyType;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Handles SQL3 statements, cursors and database connections for record sets.
 */
public class CursorHandler implements ErrorHandler {
	public HashMap<DataSourceDef, ColumnInfo> tableInfos = new HashMap<>();

	public HashMap<String, DbResult> databasesByName = new HashMap<String, DbResult>();

	public HashMap<RecordSet, CursorState> cursorStates = new HashMap<RecordSet, CursorState>();

	public SqlExecutor executor = new SqlExecutor(this);

	public String sqlText;

	public long lastStatus;

	public String errorMessage;

	public boolean autoReopen;

	public Object userData;

	public boolean enabled = true;

	public void appendValue(Ref<String> sql, int bckRestriction, DataSourceDef dsDef, FieldMeta fmeta, String value) {
		sql.value = "";
		sql.value = sql.value + value;
	}

	public final void sql3DateToInternal(String date, Ref<String> engDate, int dateLen) {
		int i = 4;
		Logger.getInstance().logDev("Sql3DateToInternal(): >>>>>");

		String year;
		if (dateLen == 8) // yyyymmdd format -> get the year.
			year = date.substring(0, 4);
		else { // yymmdd format -> get the year.
			if (Integer.parseInt(date.substring(0, 2)) < 50)
				year = String.format("20%1$s", date.substring(0, 2)); // 20xx
			else
				year = String.format("19%1$s", date.substring(0, 2)); // 19xx
			i = 2;
		}

		String month = date.substring(i, i + 2);

		engDate.value = String.format("%1$s-%2$s-%3$s", year, month, date.substring(i + 2, i + 4));
		Logger.getInstance().logDev("Sql3DateToInternal(): <<<<<< %1$s", engDate.value);
	}

	public final void sql3TimeToInternal(String time, Ref<String> engTime) {
		Logger.getInstance().logDev("Sql3TimeToInternal(): >>>>>");

		engTime.value = String.format("%1$s:%2$s:%3$s",
				time.substring(0, 2),
				time.substring(2, 4),
				time.substring(4, 6));
		Logger.getInstance().logDev("Sql3TimeToInternal(): <<<<<< %1$s", engTime.value);
	}

	public final void sql3TimepartToInternal(String timePart, Ref<String> formattedTimePart, int dateLen) {
		Logger.getInstance().logDev("Sql3TimepartToInternal(): >>>>>");

		// Format the time part as HH:MM:SS
		formattedTimePart.value = String.format("%1$s:%2$s:%3$s",
				timePart.substring(0, 2),
				timePart.substring(2, 4),
				timePart.substring(4, 6));

		Logger.getInstance().logDev("Sql3TimepartToInternal(): <<<<<< %1$s", formattedTimePart.value);
	}

	public final void sql3DateTimeToInternal(String datePart, String timePart,
											  Ref<String> magDateTime, int dateLen) {
		Logger.getInstance().logDev("Sql3DateTimeToInternal(): >>>>>");

		String year;
		int yearEnd;
		int monthEnd;
		int dayEnd;

		// Extract the year part of the date
		if (dateLen == 8) {
			year = datePart.substring(0, 4);
			yearEnd = 4; // yyyyMMdd format
		} else {
			int shortYear = Integer.parseInt(datePart.substring(0, 2));
			String century = (shortYear < 50) ? "20" : "19";
			year = String.format("%1$s%2$s", century, datePart.substring(0, 2));
			yearEnd = 2; // yyMMdd format
		}

		// Extract the month and day parts of the date
		monthEnd = yearEnd + 2;
		dayEnd = monthEnd + 2;

		String month = datePart.substring(yearEnd, monthEnd);
		String day = datePart.substring(monthEnd, dayEnd);

		// Extract the time part and format it as HH:MM:SS
		String time;
		if (timePart == null) {
			time = "00:00:00"; // Default time if timePart is null
		} else {
			String hour = timePart.substring(0, 2);
			String minute = timePart.substring(2, 4);
			String second = timePart.substring(4, 6);
			time = String.format("%1$s:%2$s:%3$s", hour, minute, second);
		}

		// Combine the date and time parts into the final result
		magDateTime.value = String.format("%1$s-%2$s-%3$sT%4$s", year, month, day, time);

		Logger.getInstance().logDev("Sql3DateTimeToInternal(): <<<<<< %1$s", magDateTime.value);
	}

	public final void formatSql3Time(String time, boolean dbFull, String formattedTime, long timeLen) {
		// Initialize variables for time components
		String hour, minute, second; // Separate variables for hours, minutes, and seconds

		Logger.getInstance().logDev("Sql3Time (): >>>>>");

		hour = time.substring(0, 2);
		minute = time.substring(2, 4);
		second = time.substring(4, 6);

		short hr = Short.parseShort(hour);
		short min = Short.parseShort(minute);
		short sec = Short.parseShort(second);

		if (hr == 99) // Handle special case where hour is 99
			hr = 23;

		if (dbFull)
			String.format("%02d:%02d:%02d.0000000", hr, min, sec);
		else
			String.format("%02d:%02d:%02d.9999999", hr, min, sec);

		Logger.getInstance().logDev("Sql3Time (): <<<<<");
	}

	public final void clearSql3Value(String value, String rmLocalTime, int rmDstFlag) {
		// Do nothing
	}

	public final void sql3ConvertToFullTime(String time, Ref<String> magTime, int timeLen) {
		Logger.getInstance().logDev("Sql3ConvertToFullTime(): >>>>>");

		String hours = time.substring(0, 2);
		String minutes = time.substring(2, 4);
		String seconds = time.substring(4, 6);

		// Format the full time with milliseconds
		magTime.value = String.format("'%1$s:%2$s:%3$s:000'", hours, minutes, seconds);

		Logger.getInstance().logDev("Sql3ConvertToFullTime(): <<<<<< %1$s", magTime.value);
	}

	public final boolean isWithinMaxLength(String value) {
		return value.length() <= 260;
	}

	public final SqliteConstants.DateConversion resolveColumnType(DataSourceDef ds, DbField field) {
		Ref<String> sqlTypeName = new Ref<>(null);
		Ref<Integer> sqlLen = new Ref<>(0);
		Ref<SqliteConstants.Sql3Type> sql3type = new Ref<>(null);
		Ref<SqliteConstants.DateConversion> dateConversion = new Ref<>(null);
		Ref<String> typeDefinition = new Ref<>(null);
		Ref<SqliteConstants.ColumnAffinity> columnAffinity = new Ref<>(null);

		mapToSql3Type(ds, field, sqlTypeName, sqlLen, sql3type, dateConversion, typeDefinition, false, false, columnAffinity);
		return dateConversion.value;
	}

	public final void mapBlobType(DbField magFld, Ref<String> typeName, Ref<Integer> sqlLen, Ref<SqliteConstants.Sql3Type> sql3type,
							 Ref<SqliteConstants.DateConversion> dateConversion,
							 Ref<SqliteConstants.ColumnAffinity> columnAffinity) {
		String typePrefix = magFld.getPrefix();

		if (typePrefix.equals("CLOB") || magFld.getType() == FieldType.ANSI_BLOB) {
			typeName.value = typePrefix;
			sql3type.value = SqliteConstants.Sql3Type.SQL3TYPE_STR;
			columnAffinity.value = SqliteConstants.ColumnAffinity.TYPE_AFFINITY_TEXT;
		} else if (typePrefix.equals("TEXT") || magFld.getType() == FieldType.UNICODE_BLOB) {
			typeName.value = typePrefix;
			sql3type.value = SqliteConstants.Sql3Type.SQL3TYPE_WSTR;
			columnAffinity.value = SqliteConstants.ColumnAffinity.TYPE_AFFINITY_TEXT;
		} else {
			typeName.value = "BLOB";
			sql3type.value = SqliteConstants.Sql3Type.SQL3TYPE_BYTES;
			columnAffinity.value = SqliteConstants.ColumnAffinity.TYPE_AFFINITY_NONE;
		}

		sqlLen.value = 0;
		dateConversion.value = SqliteConstants.DateConversion.NORMAL_TYPE;

		Logger.getInstance().logDev("Sql3GetBlobType(): mapping blob to %1$s len %2$s", typeName.value, sqlLen.value);
	}

	public final ArrayList<Integer> getKeyPositions(RecordSet rs) {
		return new ArrayList<Integer>();
	}

	// No-op
	public final int validateStatement(RecordSet rs, String stmt) {
		return 0;
	}

	public final void buildSql3Statement(String sqlStatement, DataSourceDef ds, Sqlda old_params, QueryHandle stmt, boolean bRestrict) {
		if (old_params == null || old_params.capacity == 0) {
			// Without parameters the given SQL statement is used as it is
			if (stmt.sqlText != null && sqlStatement != stmt.sqlText)
				stmt.sqlText = sqlStatement;
			return;
		}

		Logger.getInstance().logDev("SQL3StmtBuildWithValues(): >>>>>");

		sqlText = ""; // Reset the SQL statement string.

		String[] paramPtr = sqlStatement.split("[?]", -1);
		int j = 0;

		// Replace each '?' placeholder with the value of its parameter.
		for (short i = 0; i < old_params.capacity; i++) {
			// Skip row ids in restricted statements and parameters whose column index is -2.
			if (!((!bRestrict || old_params.sqlvars.get(i).sql3Type != SqliteConstants.Sql3Type.SQL3TYPE_ROWID) && old_params.sqlvars.get(i).columnIndex != -2))
				continue;

			sqlText = sqlText + paramPtr[j++];

			// Handle NULL parameters.
			if (old_params.sqlvars.get(i).nullflag == 1 && bRestrict) {
				sqlText = sqlText + "NULL";
				continue;
			}

			// Blob fields are written as empty strings.
			DbField fld = old_params.sqlvars.get(i).field;
			if (fld != null && fld.isBlob()) {
				sqlText = sqlText + "''";
				continue;
			}

			if (old_params.sqlvars.get(i).columnIndex > 0 &&
					old_params.sqlvars.get(i).columnIndex < old_params.capacity) {
				// Append this parameter value together with the value of the parameter it refers to
				Ref<String> s1 = new Ref<>(sqlText);
				appendSqlValue(s1, ds, old_params.sqlvars.get(i).sql3Type, fld,
						old_params.sqlvars.get(i).sqldata.toString(), 1,
						old_params.sqlvars.get(old_params.sqlvars.get(i).columnIndex).sqldata.toString());
				sqlText = s1.value;
			} else {
				Ref<String> s1 = new Ref<>(sqlText);
				appendSqlValue(s1, ds, old_params.sqlvars.get(i).sql3Type, fld,
						old_params.sqlvars.get(i).sqldata.toString(), 1, null);
				sqlText = s1.value;
			}
		}

		if (j < paramPtr.length) {
			sqlText = sqlText + paramPtr[paramPtr.length - 1];
		}

		stmt.sqlText = sqlText; // Update the QueryHandle's SQL text.

		Logger.getInstance().logDev("SQL3StmtBuildWithValues(): <<<<<");
	}

	// No-op
	public final void resetStatement(RecordSet rs) {
	}

	// No-op
	public final void onStatusChange(String key, int status) {
	}

	/**
	 * Checks whether the type name of the field contains the given type.
	 *
	 * @param field db field to check
	 * @param type: type to look for (upper case)
	 * @return true if the field's type name contains the given type, false otherwise
	 */
	public final boolean hasTypeName(DbField field, String type) {
		// Get the type name to check
		String typeName = field.getPrefix();
		if (!StringUtil.isNullOrEmpty(typeName) && typeName.toUpperCase().contains(type))
			return true;

		return false;
	}

	/**
	 * Checks whether the type name of a table column contains the specified type.
	 *
	 * @param ds       Data source definition containing column in question.
	 * @param field    Field  in question.
	 * @param typeName Type name to check.
	 * @return true if the column's type name is not empty and contains the specified type.
	 */
	public final boolean matchesTypeNameNot(DataSourceDef ds, DbField field, String typeName) {
		// Get the type name to check
		String fieldTypename = field.getPrefix();

		return (!StringUtil.isNullOrEmpty(fieldTypename) && fieldTypename.toUpperCase().contains(typeName));
	}

	// No-op
	public final void bindStatementParam(RecordSet rs, String name, DbField field, int nameLen ) {
	}

	public final void setNewIdentity(RecordSet recordSet) {
		DataSourceDef ds = recordSet.getDefinition().dataSource;
		Ref<CursorState> cs = new Ref<>(null);
		CursorState cursorState = cs.value = cursorStates.get(recordSet);
		Ref<ColumnInfo> ci = new Ref<>(null);
		ColumnInfo cursorsource = ci.value = tableInfos.get(ds);
		Logger.getInstance().logDev("SQL3SetNewIdentity(): >>>>> ");

		if (cursorState.cursorSource != null) {
			KeyDef keyDef = cursorState.cursorSource;

			if (cursorState.sortIndexes == null)
				makeDbpoSegArray(recordSet);

			for (int i = 0; i < keyDef.segments.size(); i++) {
				KeySegment keySeg = keyDef.segments.get(i);
				DbField dbField = keySeg.getField();

				var f = keySeg.getField();

				if (f == cursorsource.identityColumn && containsField(recordSet, dbField)) {
					// No action is taken for the identity column.
				}
			}
		}

		Logger.getInstance().logDev("SQL3SetNewIdentity(): <<<<< ");
	}

	/**
	 * Connects a database to DBResult
	 *
	 * @param fieldMeta The field metadata containing the database name.
	 * @return 0 on success, 9998 when no database name is given, otherwise the result of opening the database.
	 * <p>
	 * Implementation:
	 * - Validates the provided database name.
	 * - Checks if the database is already connected.
	 * - If not connected, allocates a new DB_CONNECTION and opens it.
	 * - Adds the connection to the databasesByName map for future reference.
	 */
	public final int connectDb(FieldMeta fieldMeta) {
		int result = 0; // Default result for successful operation

		Logger.getInstance().logDev(
				"ConnectDb(): >>>>> database = %1$s SQL3 connection cnt = %2$s",
				fieldMeta.getDescription(),
				databasesByName.size()
		);

		// Check if the database name is valid
		if (!StringUtil.isNullOrEmpty(fieldMeta.getDescription())) {
			// Check if this database is already connected
			boolean dbFound = false; // Flag to track if the database is already connected
			Iterator<Map.Entry<String, DbResult>> iterator = databasesByName.entrySet().iterator();

			while (iterator.hasNext()) {
				DbResult dbCurrentChild = iterator.next().getValue();

				if (dbCurrentChild.name.equals(fieldMeta.getDescription()) &&
						dbCurrentChild.value.equals(fieldMeta.getDefaultValue())) {
					dbFound = true;
					break;
				}
			}

			// If the database is not already connected, allocate a new connection
			if (!dbFound) {
				Logger.getInstance().logDev("ConnectDb(): Allocating a new DB_CONNECTION");

				DbResult newDb = new DbResult(fieldMeta.getDescription(), fieldMeta.getDefaultValue());
				result = executor.open(newDb); // Open the database

				// If the database is successfully opened, add it to the map
				if (result == 0) {
					databasesByName.put(fieldMeta.getDescription(), newDb);
				}
			}
		} else {
			// Invalid database name
			result = 9998;
		}

		Logger.getInstance().logDev("ConnectDb(): <<<<< database = %1$s", fieldMeta.getDescription());
		return result; // Return the result of the operation
	}

	/**
	 * Counts the key segments of the cursor's key whose 2-byte value in the cursor's
	 * blob data is zero.
	 *
	 * @param rs      The RecordSet being processed.
	 * @param nullPos Not used.
	 * @return The number of zero segment values found.
	 */
	public final int countNullIndexes(RecordSet rs, ByteValue nullPos) {
		Ref<CursorState> cs = new Ref<>(null);
		CursorState cursorState = cs.value = cursorStates.get(rs);

		KeyDef keyDef = cursorState.cursorSource; // Get the cursor source

		// Initialize position and null count
		int pos = 0; // Variable to track the position in the blob data
		int cnt = 0; // Counter for the total number of NULL values found

		// Iterate through the segments in the key definition
		for (int j = 0; j < keyDef.segments.size(); j++) {
			// Read the segment value from the blob
			byte[] segValBytes = copyRange(cursorState.blobData, pos, Short.BYTES);

			ByteBuffer buf = ByteBuffer.wrap(segValBytes);
			short segVal = buf.getShort(0);

			// Increment position for the next segment
			pos += Short.BYTES; // Advance the position by one segment

			// If the segment value is zero, it represents a NULL value
			if (segVal == 0) {
				cnt++; // Increment the NULL count
			}
		}

		// Return the total number of NULL values found
		return cnt;
	}

	/**
	 * Retrieves the appropriate error code based on the current status or error message.
	 * Constraint errors are mapped to specific error codes.
	 *
	 * @return An `ErrorCode` representing the current error state.
	 */
	public ErrorCode getSqlError() {
		// Default error code
		ErrorCode errorCode = ErrorCode.fromCode(0);
		SqliteConstants.ResultCode resultCode = SqliteConstants.ResultCode.fromCode((int) lastStatus);

		// Handle constraint errors specifically
		switch (resultCode) {
			case Constraint:
				// Check if the error message specifies a "UNIQUE constraint" violation
				if (errorMessage.contains("UNIQUE constraint")) {
					errorCode = ErrorCode.DUPLICATE_KEY;
				} else {
					// For other constraints, use the general constraint failure error code
					errorCode = ErrorCode.CONSTRAINT_FAIL;
				}
				break;
			default:
				break;
		}

		// Return the determined error code
		return errorCode;
	}

	/**
	 * Checks whether all segments of a key can hold null values.
	 * -----------------
	 * Parameters:
	 *	-- `recordSet` (RecordSet): The record set containing user data.
	 *	-- `checkOnMainKey` (boolean): Indicates whether the main key should be checked.
	 *	.... `true`: Checks the main key (`keyDef`).
	 * .... `false`: Checks the current cursor's `cursorSource`.
	 *	-------------------
	 * Returns:
	 *	-- `true`: If the record set has no key, or every segment of the key is nullable.
	 *	-- `false`: If a segment of the key is not nullable.
	 * -----------------
	 */
	public final boolean isKeyNullable(RecordSet recordSet, boolean checkOnMainKey) {
		Ref<CursorState> cs = new Ref<>(null);
		CursorState cursorState = cs.value = cursorStates.get(recordSet);

		KeyDef keyDef;
		boolean nullable;
		Logger.getInstance().logDev("CheckKeyNullable(): >>>>>");

		if (recordSet.getDefinition().keys != null)
		{
			// checkOnMainKey = true when the main key (keyDef) has to be checked
			if (checkOnMainKey == true)
				keyDef = recordSet.getDefinition().keys;
				// checkOnMainKey = false when the cursors key has to be checked
			else
				keyDef = cursorState.cursorSource;

			// Retrieve the segments (key fields) of the chosen key definition
			ArrayList<KeySegment> segs = keyDef.segments;
			nullable = false;

			// Iterate through each segment of the key
			for (short i = 0; i < keyDef.segments.size(); i++) {
				// Check if the field in this segment is nullable
				KeySegment s = ((KeySegment) segs.get(i));
				KeySegment segment = s;

				nullable = segment.getField().isNullable();

				// If the field is not nullable, exit the loop
				if (!nullable) {
					break; // Stop at the first segment that is not nullable
				}
			}
		} else
			nullable = true;

		Logger.getInstance().logDev("CheckKeyNullable(): <<<<<");
		return nullable;

	}

	public final KeyDef findUniqueKey(DataSourceDef dataSourceDef) {

		KeyDef lessSegs = null;
		int minSize = 1000;

		// Retrieve the first field of the data source definition
		var dataSourceDefMeta = dataSourceDef; // Get the data source definition meta
		var firstDbField = dataSourceDefMeta.fields.get(0); // Fetch the first field in the data source definition

		// Iterate through the keys in the data source definition meta
		for (var i = 0; i < dataSourceDefMeta.keys.size(); i++) {
			// Check if the current key is unique and not a sort key
			if (dataSourceDefMeta.keys.get(i).hasFlag(KeyDef.KeyFlag.UNIQUE_KEY_MODE_MASK)
					&& !dataSourceDefMeta.keys.get(i).hasFlag(KeyDef.KeyFlag.KEY_SORT_MASK)) {
				// If the separator and version match, return the key immediately
				if (dataSourceDef.getSeparator() == KeyType.UniqueKey.getCode()
						&& dataSourceDef.getVersion() == dataSourceDefMeta.keys.get(i).getNumber()) {
					return dataSourceDefMeta.keys.get(i);
				}

				var nullPattern = 0; // Counts the segments that are not counted in the key's size
				// Iterate through the segments of the current key
				for (var j = 0; j < dataSourceDefMeta.keys.get(i).segments.size(); j++) {
					// Retrieve the field of the current segment
					var dbField = dataSourceDefMeta.keys.get(i).segments.get(j).getField();

					// Time string fields with a positive sequence number are not counted
					if (dbField.getType() == FieldType.TIME_STRING && dbField.getSequenceNumber() > 0L) {
						nullPattern++;
					}
				}

				// Update `minSize` and `lessSegs` based on the current key's size and pattern
				if ((dataSourceDefMeta.keys.get(i).segments.size() - nullPattern) < minSize) {
					minSize = dataSourceDefMeta.keys.get(i).segments.size() - nullPattern;
					lessSegs = dataSourceDefMeta.keys.get(i);
				}
			}
		}

		return lessSegs; // Return the smallest unique key found
	}

	/*
	 * Purpose
	 * <p>
	 * Looks for a key in a given SQL query string (ignoring case) and stores the
	 * first non-space character after the following "=" character, upper-cased
	 *
	 * @param query: The full SQL query string
	 * @param key: The key whose value should be retrieved
	 * @param value: Output parameter to store the found value, or null if the key is missing
	 * @return boolean: always false
	 */
	private boolean extractValueAfter(String query, String key, Ref<String> value) {
		StringBuilder valBld = new StringBuilder(2);

		String uppQuery = query.toUpperCase();
		String uppKey = key.toUpperCase();

		if (uppQuery.contains(uppKey)) {
			int idx = uppQuery.indexOf(uppKey);

			String temp = uppQuery.substring(idx + uppKey.length());
			int eqIdx = temp.indexOf('=');
			temp = temp.substring(eqIdx + 1);

			// consume spaces if any
			for (int i = 0; i < temp.length(); ++i) {
				if (temp.charAt(i) != ' ') {
					valBld.append(temp.charAt(i));
					break;
				}
			}

			value.value = valBld.toString();
			return false;
		}

		value.value = null;
		return false;
	}
}
