package com.torrazo.sql;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.j.d.model.ErrorHandler;
import com.torrazo.richclient.j.d.model.LinkType;
import com.torrazo.richclient.j.d.model.Range;
import com.torrazo.richclient.j.d.model.RangeType;
import com.torrazo.richclient.j.d.model.RecordSet;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.support.DataStorage;
import com.torrazo.support.Logger;
import com.torrazo.support.FieldType;
import com.torrazo.support.ValueKind;
import java.util.HashMap;

public class CursorHandler implements ErrorHandler {
	public String sqlText;
	public boolean autoReopen;
	public String tableAlias;
	public HashMap<RecordSet, CursorState> cursorStates = new HashMap<>();

	/*******************************************************************
	 *  Build ranges statement
	 *  Fills sqlText with the range conditions of the record set and
	 *  returns the number of parameters placed in it.
	 ******************************************************************/

	public final int buildRanges(RecordSet recordSet, boolean sortFields, int dbPosIndex) {
		Range defaultRange = new Range();
		int paramCount = 0;
		DataSourceDef dataSourceDef = recordSet.getSource().definition;
		// no range handled yet
		char prevLogic = '\u00ff';
		Holder cursorStateHolder = new Holder<>(null);
		cursorStateHolder.value = cursorStates.get(recordSet);
		CursorState cursorState = (CursorState) cursorStateHolder.value;
		Logger.getInstance().logDev("BuildRangesStmt(): >>>>> number = %1$s", Integer.valueOf(recordSet.getRanges().size()));
		sqlText = "";
		String tableName = recordSet.getLinkType() == LinkType.JOIN ? tableAlias : "";

		// Process all the ranges
		for (int rangeIndex = 0; rangeIndex < recordSet.getRanges().size(); rangeIndex++) {
			String tsValue = "";
			Range range = (Range) recordSet.getRanges().get(rangeIndex);
			if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.DEVELOPMENT) >= 0)
				SqlLogger.logRangeData(range);

			DbField field = (DbField) recordSet.getSource().getColumns().get(range.getIndex());
			int rangeLogic;
			if (field.getSequenceNumber() != 0L) {
				if (field.getType() == FieldType.DATE_STRING) {
					rangeLogic = 3;
				} else if (range.getCount() != 0) {
					if (field.getType() != FieldType.TIME_STRING)
						continue;
					// find date range with same sequence number
					boolean found = false;
					for (int k = 0; k < recordSet.getRanges().size(); k++) {
						Range dateRange = (Range) recordSet.getRanges().get(k);
						if (((DbField) recordSet.getSource().getColumns().get(dateRange.getIndex())).getPairSequenceNumber() == field.getSequenceNumber() &&
							(dateRange.getFrom().getType() == RangeType.RANGE_NO_VAL &&
									defaultRange.getFrom().getType() == RangeType.RANGE_PARAM ||
							dateRange.getTo().getType() == RangeType.RANGE_NO_VAL &&
									defaultRange.getTo().getType() == RangeType.RANGE_PARAM)) {
							found = true;
							break;
						}
					}
					if (found) {
						rangeLogic = 2;
					} else {
						continue; // do not add time period in range if it doesn't have a range on date
					}
				} else {
					rangeLogic = 2;
				}
			} else {
				rangeLogic = 1;
			}
			int dbCrsrIndex = getDbCrsrIndex(recordSet, field);
			if (dbPosIndex != -1 && cursorState.keyIndexes != null && cursorState.keyIndexes.get(dbCrsrIndex).intValue() != dbPosIndex)
				continue;

			if (recordSet.getLinkType() == LinkType.JOIN) {
				if (sortFields && cursorState.keyIndexes.get(dbCrsrIndex).intValue() == 0)
					continue;

				tableName += String.format("%1$s.", cursorState.keyNames.get(cursorState.keyIndexes.get(dbCrsrIndex).intValue()));
			}

			String fieldName = field.getName();
			boolean datePart;
			String condition;
			if ((field.getType() == FieldType.DATE_STRING && resolveColumnType(dataSourceDef, field) != DateMapping.DateConversion.DATE_TO_SQLCHAR) ||
				(field.getType() == FieldType.TIME_STRING && resolveColumnType(dataSourceDef, field) == DateMapping.DateConversion.DATE_TO_DATE)) {
				datePart = true;
				if (field.getSequenceNumber() != 0L)
					condition = String.format("%1$s ", "DATETIME(?)");
				else {
					rangeLogic = 1;
					if (field.getType() == FieldType.TIME_STRING)
						condition = String.format("%1$s ", "TIME(?)");
					else
						condition = String.format("%1$s ", "DATE(?)");
				}

			} else {
				datePart = false;
				condition = String.format("%1$s ", "?");
			}

			/* Take care of numeric fields stored as a string */
			if ((field.getType() == FieldType.NUMERIC_STRING) &&
					(field.getFormat() != ValueKind.NORMAL) &&
					(field.getPrefix().contains("BINARY"))) {
				fieldName = String.format("CAST(%1$s as TEXT)", fieldName);
			}

			if (!StringHelper.isNullOrEmpty(sqlText))
				sqlText = String.format("%1$s AND ", sqlText);

			int length = field.getStorageSize();

			if ((!dataSourceDef.hasFlag(DataSourceDef.DataSourceFlag.BINARY_TABLE_MASK) || recordSet.getFieldIndex(field) == 0) &&
				field.getPaddingChar() == (char) DataStorage.Kind.ALPHA.getCode() &&
				(range.getTo().getValueHolder().getValue() != null)) {
				tsValue = (String) range.getTo().getValueHolder().getValue();
				onStatusChange(tsValue, length);
			}

			// flag an upper bound that holds the maximal date (or time)
			if (datePart) {
				switch (rangeLogic) {
					case 1:
						if (range.getTo().getValueHolder().getValue() != null &&
							!range.getTo().getValueHolder().isNull() &&
							((range.getTo().getValueHolder().getValue().toString().equals("99991231")) ||
							 (field.getType() == FieldType.TIME_STRING && range.getTo().getValueHolder().getValue().toString().equals("235959")))) {
							range.getTo().setFlag(true);
						}
						break;
					case 3:
						if (range.getTo().getValueHolder().getValue() != null && !range.getTo().isFlagged() && !range.getTo().getValueHolder().isNull() && (range.getTo().getValueHolder().getValue().toString().equals("99991231")))
							range.getTo().setFlag(true);
						break;
					default:
						break;
				}
			}

			char rangeRecLogic = getRangeRecValType(recordSet, range, field, datePart, (char) rangeLogic);
			char curRangeLogic;
			resolved: {
				if (rangeLogic == 3) {
					lookup: switch (rangeRecLogic) {
						case '\u0001':
							switch (rangeRecLogic) {
								case '\u0001':
								case '\b':
									curRangeLogic = rangeRecLogic;
									break;
								case '\u0002':
								case '\u0003':
								case '\u0004':
									curRangeLogic = '\u0003';
									break;
								case '\u0005':
								case '\u0006':
								case '\u0007':
									curRangeLogic = rangeRecLogic;
									break;
								default:
									break lookup;
							}
							break resolved;
						case '\u0002':
							switch (rangeRecLogic) {
								case '\u0001':
								case '\u0003':
								case '\u0004':
									curRangeLogic = '\u0003';
									break;
								case '\u0002':
								case '\b':
									curRangeLogic = rangeRecLogic;
									break;
								case '\u0005':
								case '\u0006':
								case '\u0007':
									curRangeLogic = rangeRecLogic;
									break;
								default:
									break lookup;
							}
							break resolved;
						case '\u0003':
							switch (rangeRecLogic) {
								case '\u0001':
								case '\u0002':
								case '\u0003':
								case '\u0004':
								case '\b':
									curRangeLogic = rangeRecLogic;
									break;
								case '\u0005':
								case '\u0006':
								case '\u0007':
									curRangeLogic = rangeRecLogic;
									break;
								default:
									curRangeLogic = rangeRecLogic;
									break;
							}
							break resolved;
						case '\u0004':
							switch (rangeRecLogic) {
								case '\u0001':
								case '\u0002':
								case '\u0003':
								case '\b':
									curRangeLogic = '\u0003';
									break;
								case '\u0004':
								case '\u0005':
								case '\u0006':
								case '\u0007':
									curRangeLogic = rangeRecLogic;
									break;
								default:
									break lookup;
							}
							break resolved;
						case '\u0005':
							curRangeLogic = rangeRecLogic;
							break resolved;
						case '\u0006':
							switch (rangeRecLogic) {
								case '\u0001':
								case '\u0002':
								case '\u0003':
								case '\u0004':
								case '\u0006':
								case '\b':
									curRangeLogic = rangeRecLogic;
									break;
								case '\u0005':
								case '\u0007':
									curRangeLogic = '\u0005';
									break;
								default:
									break lookup;
							}
							break resolved;
						case '\u0007':
							switch (rangeRecLogic) {
								case '\u0001':
								case '\u0002':
								case '\u0003':
								case '\u0004':
								case '\u0007':
								case '\b':
									curRangeLogic = rangeRecLogic;
									break;
								case '\u0005':
								case '\u0006':
									curRangeLogic = '\u0005';
									break;
								default:
									break lookup;
							}
							break resolved;
						case '\b':
							curRangeLogic = rangeRecLogic;
							break resolved;
						default:
							break;
					}
					curRangeLogic = rangeRecLogic;
				} else {
					curRangeLogic = rangeRecLogic;
					rangeRecLogic = prevLogic;
				}
			}

			// Append the condition of the current range
			switch (curRangeLogic) {
				case '\u0001':
					paramCount++;
					if (rangeLogic == 2) {
						sqlText += String.format("TIME(%s%s)", tableName, fieldName);
						sqlText += String.format("%1$s %2$s", ">=", condition);
						break;
					}
					if (rangeLogic == 1) {
						sqlText += String.format("%1$s%2$s >= %3$s", tableName, fieldName, condition);
						break;
					}
					switch (rangeRecLogic) {
						case '\u0001':
						case '\b':
							sqlText += String.format("%1$s%2$s >= %3$s ", tableName, fieldName, condition);
							break;
						case '\u0002':
						case '\u0003':
						case '\u0004':
							sqlText += String.format("(%1$s%2$s >= %3$s AND ", tableName, fieldName, condition);
							sqlText += String.format("TIME(%s%s)", tableName, fieldName, condition);
							paramCount++;
							break;
						case '\u0005':
						case '\u0006':
						case '\u0007':
							sqlText += String.format("(%1$s%2$s >= %3$s AND ", tableName, fieldName, condition);
							sqlText += String.format("TIME(%s%s)", tableName, fieldName);
							sqlText += String.format("%1$s", " IS NULL) ");
							break;
						default:
							break;
					}
					break;
				case '\u0002':
					paramCount++;
					if (rangeLogic == 2) {
						sqlText += String.format("TIME(%s%s)", tableName, fieldName);
						sqlText += String.format("%1$s %2$s", "<=", condition);
						break;
					}
					if (rangeLogic == 1) {
						sqlText += String.format("%1$s%2$s <= %3$s ", tableName, fieldName, condition);
						break;
					}
					switch (rangeRecLogic) {
						case '\u0001':
							sqlText += "(";
							sqlText += String.format("TIME(%s%s)", tableName, fieldName);
							sqlText += String.format(" >= %1$s AND %2$s%3$s < %4$s) ", condition, tableName, fieldName, condition);
							paramCount++;
							break;
						case '\u0002':
						case '\b':
							sqlText += String.format("%1$s%2$s <= %3$s ", tableName, fieldName, condition);
							break;
						case '\u0003':
						case '\u0004':
							sqlText += String.format("%1$s", "(");
							sqlText += String.format("TIME(%s%s)", tableName, fieldName);
							sqlText += String.format(" >= %1$s AND %2$s%3$s <= %4$s) ", condition, tableName, fieldName, condition);
							paramCount++;
							break;
						case '\u0005':
						case '\u0006':
						case '\u0007':
							sqlText += String.format("%1$s", "(");
							sqlText += String.format("%1$s%2$s ", tableName, fieldName);
							sqlText += String.format("IS NULL AND %1$s%2$s < %3$s) ", tableName, fieldName, condition);
							break;
						default:
							break;
					}
					break;
				case '\u0003':
					paramCount += 2;
					if (rangeLogic != 3) {
						if (datePart) {
							if (rangeLogic == 1) {
								sqlText += String.format("(%1$s%2$s >= %3$s ", tableName, fieldName, condition);
								sqlText += String.format("AND %1$s%2$s <= %3$s) ", tableName, fieldName, condition);
								break;
							}
							sqlText += String.format("%1$s%2$s BETWEEN %3$s AND %4$s ", tableName, fieldName, condition, condition);
							break;
						}
						if (rangeLogic == 2) {
							sqlText += String.format("TIME(%s%s)", tableName, fieldName);
							sqlText += String.format("BETWEEN %1$s AND %2$s ", condition, condition);
							break;
						}
						sqlText += String.format("%1$s%2$s BETWEEN %3$s AND %4$s ", tableName, fieldName, condition, condition);
						break;
					}
					switch (rangeRecLogic) {
						case '\u0001':
							sqlText += String.format("(%1$s%2$s >= %3$s ", tableName, fieldName, condition);
							sqlText += String.format("AND %1$s%2$s < %3$s) ", tableName, fieldName, condition);
							break;
						case '\u0002':
						case '\u0003':
						case '\u0004':
						case '\b':
							sqlText += String.format("(%1$s%2$s >= %3$s ", tableName, fieldName, condition);
							sqlText += String.format("AND %1$s%2$s <= %3$s) ", tableName, fieldName, condition);
							break;
						case '\u0005':
						case '\u0006':
						case '\u0007':
							sqlText += String.format("(%1$s%2$s >= %3$s AND ", tableName, fieldName, condition);
							sqlText += String.format("TIME(%s%s)", tableName, fieldName);
							sqlText += String.format("%1$s", " IS NULL) ");
							paramCount--;
							break;
						default:
							break;
					}
					break;
				case '\u0004':
					paramCount++;
					if (rangeLogic == 2) {
						sqlText += String.format("TIME(%s%s)", tableName, fieldName);
						sqlText += String.format("= %1$s", condition);
						break;
					}
					if (rangeLogic == 1) {
						sqlText += String.format("%1$s%2$s = %3$s ", tableName, fieldName, condition);
						break;
					}
					switch (rangeRecLogic) {
						case '\u0001':
							sqlText += String.format("(%1$s%2$s >= %3$s ", tableName, fieldName, condition);
							sqlText += String.format("AND %1$s%2$s < %3$s) ", tableName, fieldName, condition);
							paramCount++;
							break;
						case '\u0002':
						case '\u0003':
							sqlText += String.format("(%1$s%2$s >= %3$s ", tableName, fieldName, condition);
							sqlText += String.format("AND %1$s%2$s < %3$s) ", tableName, fieldName, condition);
							paramCount++;
							break;
						case '\u0004':
						case '\b':
							sqlText += String.format("%1$s%2$s = %3$s ", tableName, fieldName, condition);
							break;
						case '\u0005':
						case '\u0006':
						case '\u0007':
							sqlText += String.format("(%1$s%2$s >= %3$s AND ", tableName, fieldName, condition);
							sqlText += String.format("TIME(%s%s)", tableName, fieldName);
							sqlText += String.format("%1$s", " IS NULL) ");
							break;
						default:
							break;
					}
					break;
				case '\u0005':
					sqlText += String.format("%1$s%2$s IS NULL ", tableName, fieldName);
					break;
				case '\u0006':
					paramCount++;
					if (rangeLogic == 2) {
						sqlText += String.format("TIME(%s%s)", tableName, fieldName);
						sqlText += String.format(" >= %1$s ", condition);
					} else {
						sqlText += String.format("%1$s%2$s >= %3$s ", tableName, fieldName, condition);
					}
					sqlText += String.format("AND %1$s%2$s IS NULL ", tableName, fieldName);
					break;
				case '\u0007':
					paramCount++;
					if (datePart && rangeLogic == 1) {
						sqlText += String.format("%1$s%2$s IS NULL AND %3$s < %4$s ", tableName, fieldName, fieldName, condition);
						break;
					}
					if (rangeLogic == 2) {
						sqlText += String.format("%1$s%2$s IS NULL AND ", tableName, fieldName);
						sqlText += String.format("TIME(%s%s)", tableName, fieldName);
						sqlText += String.format("<= %1$s", condition);
						break;
					}
					sqlText += String.format("%1$s%2$s IS NULL AND %3$s <= %4$s ", tableName, fieldName, fieldName, condition);
					break;
				case '\b':
					if (rangeLogic == 3) {
						paramCount++;
						switch (rangeRecLogic) {
							case '\u0001':
								sqlText += String.format("TIME(%s%s)", tableName, fieldName);
								sqlText += String.format(" >= %1$s ", condition);
								break;
							case '\u0002':
								sqlText += String.format("TIME(%s%s)", tableName, fieldName);
								sqlText += String.format(" <= %1$s ", condition);
								break;
							case '\u0003':
								sqlText += String.format("%1$s", "(");
								sqlText += String.format("TIME(%s%s)", tableName, fieldName);
								sqlText += String.format(" >= %1$s AND ", condition);
								sqlText += String.format("TIME(%s%s)", tableName, fieldName);
								sqlText += String.format(" <= %1$s) ", condition);
								paramCount++;
								break;
							case '\u0004':
								sqlText += String.format("TIME(%s%s)", tableName, fieldName);
								sqlText += String.format(" = %1$s ", condition);
								break;
							case '\u0005':
								sqlText += String.format("%1$s%2$s IS NULL ", tableName, fieldName);
								paramCount--;
								break;
							case '\u0006':
								sqlText += String.format("TIME(%s%s)", tableName, fieldName);
								sqlText += String.format(" >= %1$s AND ", condition);
								sqlText += String.format("TIME(%s%s)", tableName, fieldName);
								sqlText += String.format("%1$s", " IS NULL ");
								break;
							case '\u0007':
								sqlText += String.format("%1$s", "(");
								sqlText += String.format("TIME(%s%s)", tableName, fieldName);
								sqlText += String.format("%1$s", " IS NULL AND ");
								sqlText += String.format("TIME(%s%s)", tableName, fieldName);
								sqlText += String.format(" <= %1$s) ", condition);
								break;
							default:
								break;
						}
						break;
					}
					// no condition for this range: drop the trailing "AND "
					if (sqlText.endsWith("AND ")) {
						sqlText = new StringBuilder(sqlText).delete(sqlText.length() - 4, sqlText.length()).toString();
					}
					break;
				default:
					break;
			}
			if (!StringHelper.isNullOrEmpty(tsValue))
				range.getTo().getValueHolder().setValue(tsValue);
			prevLogic = rangeRecLogic;
		}

		Logger.getInstance().logDev("BuildRangesStmt(): <<<<< %1$s", sqlText);
		return paramCount;
	}
}
