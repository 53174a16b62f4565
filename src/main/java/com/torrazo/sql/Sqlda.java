package com.torrazo.sql;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.j.d.model.ByteValue;
import com.torrazo.richclient.j.d.model.LinkType;
import com.torrazo.richclient.j.d.model.Range;
import com.torrazo.richclient.j.d.model.RangeType;
import com.torrazo.richclient.j.d.model.RecordSet;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.DataSourceDef.DataSourceFlag;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.datasource.definition.FieldValue;
import com.torrazo.richclient.datasource.definition.KeyDef;
import com.torrazo.richclient.datasource.definition.KeySegment;
import com.torrazo.sql.SqliteConstants.ColumnAffinity;
import com.torrazo.sql.SqliteConstants.DateConversion;
import com.torrazo.sql.SqliteConstants.Sql3Type;
import com.torrazo.support.FieldTypes;
import com.torrazo.support.Logger;
import com.torrazo.support.MagicConstants.FieldType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Class implements the main functions of the SQLDA structure
 */
public class Sqlda {
	public String name;
	public int elementCount;
	public int capacity;
	public ArrayList<SqlTypeInfo> sqlvars;
	public CursorHandler cursorHandler;

	public Sqlda(CursorHandler cursorHandler) {
		this.cursorHandler = cursorHandler;
	}

	/**
	 * Creates SQLDA structure
	 * 
	 * @param number
	 *            number of elements
	 */
	public void allocate(int number) {
		Logger.getInstance().logDev(
				"SQL3SqldaAlloc(): >>>>> number of elements = %1$s", number);

		name = String.format("SQLDA%1$s", cursorHandler.lastRowId);
		cursorHandler.lastRowId++;
		elementCount = number;
		capacity = number;

		sqlvars = new ArrayList<SqlTypeInfo>(number);
		for (int x = 0; x < number; x++)
			sqlvars.add(new SqlTypeInfo());

		Logger.getInstance().logDev(
				"SQL3SqldaAlloc(): <<<<< name - %1$s", name);
	}

	/**
	 * Clears SQLDA structure
	 * 
	 * @return always 0
	 */
	public int free() {
		int retcode = 0;
		if (sqlvars != null && sqlvars.size() == 0) {
			Logger.getInstance().logDev(
					"SQL3SqldaFree(): >>>>> nothing to free");
			return retcode;
		}

		Logger
		.getInstance()
		.logDev(
				"SQL3SqldaFree(): >>>>> sqlda name - %1$s, elements - %2$s",
				name, elementCount);

		if (sqlvars != null)
			sqlvars.clear();

		Logger.getInstance().logDev(
				"SQL3SqldaFree(): <<<<< retcode - %1$s", retcode);
		return retcode;
	}

	/**
	 * Output data from RecordSet to SQLDA
	 * 
	 * @param recordSet
	 */
	public void fillOutput(RecordSet recordSet) {
		DataSourceDef dataSource = recordSet.getDefinition().dataSource;
		Holder<CursorState> cursorStateTemp = new Holder<CursorState>(null);
		cursorStateTemp.value = cursorHandler.cursorStates.get(recordSet);
		CursorState cursorState = cursorStateTemp.value;

		Holder<ColumnInfo> columnInfoTemp = new Holder<ColumnInfo>(null);
		columnInfoTemp.value = cursorHandler.tableInfos.get(dataSource);
		ColumnInfo columnInfo = columnInfoTemp.value;

		Logger
		.getInstance()
		.logDev(
				"SQL3SqldaOutput(): >>>>> # of fields = %1$s, sqlda - %2$s",
				recordSet.getDefinition().getFields().size(), name);

		int idx = 0;

		FieldMeta fm = new FieldMeta();
		for (int i = 0; i < recordSet.getDefinition().getFields().size(); i++) {
			DbField field = (DbField) recordSet.getDefinition().getFields().get(i);
			String fieldName = field.getName();
			if (fieldName.length() > 255) {
				fm.label = fieldName.substring(0, 255);
				Logger.getInstance().logDev(
						"SQL3SqldaOutput(): field name is too long, "
								+ "name trancated");
			} else {
				fm.label = fieldName;
			}

			fm.column = sqlvars.get(idx++);
			fm.nativeConverter = field;
			fm.fieldValue = recordSet;
			fm.valueConverter = recordSet.getDefinition().dataSource;
			fm.isNullable = field.isNullable();
			fm.dataKind = field.getType();
			fm.displayWidth = field.getLength();
			fm.maxLength = field.getOffset();

			if (field.getType() == FieldType.DATE_STRING)
				fm.length = 8;
			else {
				if (field.isBlob() && !cursorHandler.hasTypeName(field, "BINARY"))
					fm.column.isNullableType = true;

				fm.length = field.getStorageSize();
				if (field.getType() == FieldType.ALPHA_ZSTRING)
					fm.length--;
				if (field.isUnicodeZString()
						&& field.getType() == FieldType.UNICODE_ZSTRING)
					fm.length -= 2;
			}

			fm.precision = (cursorState.segmentPositions.get(i));

			if (field.getSequenceNumber() != 0) {
				if (field.getType() == FieldType.TIME_STRING)
					fm.ordinal = -2;
				else {
					int f_idx;
					for (f_idx = 0; f_idx < recordSet.getDefinition()
							.getFields().size(); f_idx++) {
						if (((DbField) recordSet.getDefinition().getFields()
								.get(f_idx)).getFieldNumber() == field
								.getSequenceNumber())
							break;
					}
					fm.ordinal = f_idx;
				}
			} else
				fm.ordinal = -1;

			if (field.isBlob())
				fm.column.isNullableType = true;

			Logger.getInstance().logDev(
					"SQL3SqldaOutput(): using sqlvar[%1$s] "
							+ "for db_crsr field %2$s length %3$s", i,
							fm.label, fm.length);

			Holder<FieldMeta> fmHolder = new Holder<FieldMeta>(fm);
			cursorHandler.fillSqlVar(fmHolder, false, false, false);
			fm = fmHolder.value;
		}

		if (recordSet.getDefinition().key != null && columnInfo != null
				&& columnInfo.nullable) {
			KeyDef key1 = recordSet.getDefinition().key;
			for (int i = 0; i < key1.segments.size(); i++) {
				DbField field = key1.segments.get(i).getField();

				if (cursorHandler.containsField(recordSet, field))
					continue;

				fm.label = field.getName();
				fm.dataKind = field.getType();
				fm.displayWidth = field.getLength();
				fm.maxLength = field.getOffset();

				Logger.getInstance().logDev(
						"SQL3SqldaOutput(): using sqlvar[%d] "
								+ "for extra field",
								idx);

				fm.column = sqlvars.get(idx++);
				fm.nativeConverter = field;
				fm.fieldValue = recordSet;
				fm.valueConverter = recordSet.getDefinition().dataSource;
				fm.isNullable = field.isNullable();

				fm.length = field.getStorageSize();
				if (field.getType() == FieldType.ALPHA_ZSTRING)
					fm.length--;
				if (field.getType() == FieldType.UNICODE_ZSTRING)
					fm.length -= 2;

				if (field.getSequenceNumber() != 0) {
					if (field.getType() == FieldType.TIME_STRING)
						fm.ordinal = -2;
					else {
						int f_idx;
						for (f_idx = 0; f_idx < recordSet.getDefinition()
								.getFields().size(); f_idx++) {
							if (((DbField) recordSet.getDefinition().getFields()
									.get(f_idx)).getFieldNumber() == field
									.getSequenceNumber())
								break;
						}
						fm.ordinal = f_idx;
					}
				} else
					fm.ordinal = -1;

				Holder<FieldMeta> fmHolder = new Holder<FieldMeta>(fm);
				cursorHandler.fillSqlVar(fmHolder, false, false, false);
				fm = fmHolder.value;
			}
		}

		if (cursorState.lastIndex > 0) {
		}

		if (columnInfo != null) {
			if (!columnInfo.nullable) {
				Logger.getInstance().logDev(
						"SQL3SqldaOutput(): using sqlvar[%1$s]" + " for TID",
						idx);

				fm.column = sqlvars.get(idx++);
				fm.label = "rowid";
				fm.dataKind = FieldType.fromCode(0);
				fm.displayWidth = 0;
				fm.maxLength = 0;
				fm.fieldValue = recordSet;
				fm.valueConverter = recordSet.getDefinition().dataSource;
				fm.isNullable = false;
				fm.length = 4;
				fm.ordinal = -1;
				if (recordSet.getLinkType() == LinkType.PART_OF_OUTER)
					fm.precision = (cursorState.segmentPositions
							.get(idx - 1));
				else
					fm.precision = (cursorHandler.defaultRowidIndex);

				fm.column.sqlType = Sql3Type.SQL3TYPE_ROWID;
				fm.column.isNullableType = false;
				fm.column.sqlTypeName = "SQL3TYPE_ROWID";
				fm.column.storageClass = ColumnAffinity.TYPE_AFFINITY_INTEGER;

				Holder<FieldMeta> fmHolder = new Holder<FieldMeta>(fm);
				cursorHandler.fillSqlVar(fmHolder, false, false, false);
				fm = fmHolder.value;
			} else {
				if (cursorState.sortIndexes == null)
					cursorHandler.getKeyPositions(recordSet);

				KeyDef key = cursorState.cursorSource;

				for (int i = 0; i < key.segments.size(); i++) {
					KeySegment seg = key.segments.get(i);

					if (cursorState.sortIndexes.get(i) >= recordSet
							.getDefinition().getFields().size()) {
						DbField field = seg.getField();

						fm.label = field.getName();
						Logger.getInstance().logDev(
								"SQL3SqldaOutput(): using sqlvar[%1$s] "
										+ "for dbpos field", idx);

						fm.dataKind = field.getType();
						fm.displayWidth = field.getLength();
						fm.maxLength = field.getOffset();

						fm.column = sqlvars.get(idx++);
						fm.nativeConverter = field;
						fm.fieldValue = recordSet;
						fm.valueConverter = recordSet.getDefinition().dataSource;
						fm.isNullable = field.isNullable();

						fm.length = field.getStorageSize();
						if (field.getType() == FieldType.ALPHA_ZSTRING)
							fm.length--;
						if (field.getType() == FieldType.UNICODE_ZSTRING)
							fm.length -= 2;

						if (field.getSequenceNumber() != 0) {
							if (field.getType() == FieldType.TIME_STRING)
								fm.ordinal = -2;
							else
								fm.ordinal = idx;
						} else
							fm.ordinal = -1;

						Holder<FieldMeta> fmHolder = new Holder<FieldMeta>(
								fm);
						cursorHandler.fillSqlVar(fmHolder, false, false, false);
						fm = fmHolder.value;
					}
				}
			}
		}

		Logger.getInstance().logDev(
				"SQL3SqldaOutput(): <<<<< idx = %1$s", idx);
	}

	/**
	 * It binds input fields from RecordSet to SQLDA
	 * 
	 * @param recordSet
	 * @param pre
	 *            when set, only the segment positions are stored
	 */
	public void bindInput(RecordSet recordSet, boolean pre) {
		short idx = 0;
		DataSourceDef dataSource = recordSet.getDefinition().dataSource;
		Holder<CursorState> cursorStateTemp = new Holder<CursorState>(null);
		cursorStateTemp.value = cursorHandler.cursorStates.get(recordSet);
		CursorState cursorState = cursorStateTemp.value;

		Holder<ColumnInfo> columnInfoTemp = new Holder<ColumnInfo>(null);
		columnInfoTemp.value = cursorHandler.tableInfos.get(dataSource);
		ColumnInfo columnInfo = columnInfoTemp.value;

		Logger.getInstance().logDev(
				"SQL3SqldaInput(): >>>>> # of fields = %1$s, sqlda - %2$s",
				recordSet.getDefinition().getFields().size(), name);

		FieldMeta fm = new FieldMeta();

		for (short i = 0; i < recordSet.getDefinition().getFields().size(); i++) {
			DbField field = (DbField) recordSet.getDefinition().getFields().get(i);
			if ((field.getType() == FieldType.TIME_STRING && field
					.getSequenceNumber() != 0)
					|| cursorHandler.hasTypeName(field, "INTEGER PRIMARY KEY")) {
				continue;
			} else {
				if (cursorHandler.hasTypeName(field, "TIMESTAMP")
						|| !(Boolean) recordSet.getDefinition().getColumnFlags().get(i)) {
					continue;
				}
			}

			fm.column = sqlvars.get(idx++);
			if (!pre) {
				fm.label = field.getName();

				fm.nativeConverter = field;
				fm.fieldValue = recordSet;
				fm.valueConverter = recordSet.getDefinition().dataSource;
				fm.isNullable = field.isNullable();
				fm.dataKind = field.getType();
				fm.displayWidth = field.getLength();
				fm.maxLength = field.getOffset();

				if (field.getType() == FieldType.DATE_STRING)
					fm.length = 8;
				else {
					fm.length = field.getStorageSize();
					if (field.getType() == FieldType.ALPHA_ZSTRING)
						fm.length--;
					if (field.getType() == FieldType.UNICODE_ZSTRING)
						fm.length -= 2;

					if (fm.isBlob()) {
						if (!recordSet.getValues().isNull(i)) {
							fm.length = ((FieldValue) recordSet.getValues().getRawValue(i))
							.byteLength;
						} else
							fm.length = 0;

					}
				}

				fm.precision = (cursorState.segmentPositions.get(i));
				fm.ordinal = -1;

				Logger.getInstance().logDev(
						"SQL3SqldaInput(): using sqlvar[%1$s] "
								+ "for db_crsr field %2$s length %3$s", i,
								fm.label, fm.length);

				Holder<FieldMeta> fmHolder = new Holder<FieldMeta>(fm);
				cursorHandler.fillSqlVar(fmHolder, true, true, true);
				fm = fmHolder.value;
			} else
				fm.column.affinityFlag = cursorState.segmentPositions.get(i);
		}

		if (columnInfo != null && !columnInfo.nullable) {
			Logger.getInstance().logDev(
					"SQL3SqldaInput(): using sqlvar[%1$s] " + "for TID", idx);

			sqlvars.get(idx++).initRowId();
		}
		Logger.getInstance().logDev(
				"SQL3SqldaInput(): <<<<< idx = %1$s", idx);
	}

	/**
	 * Binds update values to SQLDA
	 * 
	 * @param recordSet
	 * @param idxTuple
	 * @param pre
	 *            when set, only the segment positions are stored
	 * @return always 0
	 */
	public final int bindUpdate(RecordSet recordSet, int[] idxTuple, boolean pre) {

		int idx = 0;
		FieldMeta fm = new FieldMeta();
		DataSourceDef dataSource = recordSet.getDefinition().dataSource;

		boolean nullOK = true;
		int timeFieldIdx = 0;
		int i;
		String nullByteValue = null;

		Holder<CursorState> cursorStateTemp = new Holder<CursorState>(null);
		cursorStateTemp.value = cursorHandler.cursorStates.get(recordSet);
		CursorState cursorState = cursorStateTemp.value;

		Holder<ColumnInfo> columnInfoTemp = new Holder<ColumnInfo>(null);
		columnInfoTemp.value = cursorHandler.tableInfos.get(recordSet.getDefinition().dataSource);
		ColumnInfo columnInfo = columnInfoTemp.value;

		Logger.getInstance().logDev("SQL3SqldaUpdate(): >>>>>");

		for (i = 0; i < recordSet.getDefinition().getFields().size(); i++) {
			DbField field = (DbField) recordSet.getDefinition().getFields().get(i);

			if (!(Boolean) recordSet.getDefinition().getColumnFlags().get(i)
					|| (field.isBlob() && !(Boolean) recordSet.getDefinition().getColumnFlags().get(i)))
				continue;
			else if (field.isNullable() && recordSet.getValues().isNull(i))
				continue;

			if (cursorHandler.hasTypeName(field, "INTEGER PRIMARY KEY"))
				continue;

			boolean isVarchar = (((field.getType() == FieldType.DATE_STRING && cursorHandler
					.resolveColumnType(dataSource, field) != DateConversion.DATE_TO_SQLCHAR)) || (field
							.getType() == FieldType.TIME_STRING && cursorHandler
							.resolveColumnType(dataSource, field) == DateConversion.DATE_TO_DATE));

			fm.column = sqlvars.get(idx++);

			if (!pre) {
				String bindname = field.getName();
				fm.label = bindname;

				Logger.getInstance().logDev(
						"SQL3SqldaUpdate(): using sqlvar[%1$s] for %2$s", idx,
						bindname);

				fm.length = field.getStorageSize();
				if (field.getType() == FieldType.ALPHA_ZSTRING)
					fm.length--;

				fm.fieldValue = recordSet;
				fm.displayWidth = field.getLength();
				fm.maxLength = field.getOffset();
				fm.isNullable = field.isNullable();
				fm.dataKind = field.getType();

				fm.precision = (cursorState.segmentPositions.get(i));
			} else
				fm.column.affinityFlag = cursorState.segmentPositions
						.get(i);

			fm.valueConverter = recordSet.getDefinition().dataSource;
			fm.nativeConverter = field;
			fm.defaultValue = recordSet.getValues().getRawValue(i);

			fm.ordinal = -1;

			if (field.isBlob() && !recordSet.getValues().isNull(i)) {
				FieldValue fieldValue = (FieldValue) recordSet.getValues()
						.getRawValue(i);
				fm.length = fieldValue.byteLength;

				if (!pre) {
					Holder<FieldMeta> fmHolder = new Holder<FieldMeta>(fm);
					cursorHandler.fillSqlVar(fmHolder, true, true, true);
					fm = fmHolder.value;
				}
				fm.column.minValue = fieldValue.value;
				continue;
			}

			if (field.getSequenceNumber() != 0) {
				if (field.getType() == FieldType.DATE_STRING) {
					for (timeFieldIdx = 0; timeFieldIdx < recordSet.getDefinition()
							.getFields().size(); timeFieldIdx++) {
						if (((DbField) recordSet.getDefinition().getFields()
								.get(timeFieldIdx)).getFieldNumber() == field
								.getSequenceNumber())
							break;
					}
					fm.ordinal = timeFieldIdx;
				} else
					fm.ordinal = -2;
			}

			if (isVarchar) {
				if (!pre) {
					Holder<FieldMeta> fmHolder = new Holder<FieldMeta>(fm);
					cursorHandler.fillSqlVar(fmHolder, true, true, false);
					fm = fmHolder.value;
				}

				if (field.getSequenceNumber() != 0) {
					Holder<String> resultValueTemp = new Holder<String>(
							nullByteValue);

					cursorHandler
					.sql3DateTimeToInternal(
							((String) fm.defaultValue),
							((String) recordSet.getValues().getRawValue(timeFieldIdx)),
							resultValueTemp, field.getStorageSize());
					nullByteValue = resultValueTemp.value;
				} else if (field.getType() == FieldType.TIME_STRING) {
					Holder<String> resultValueTemp = new Holder<String>(
							nullByteValue);
					cursorHandler.sql3TimeToInternal(
							((String) fm.defaultValue), resultValueTemp);
					nullByteValue = resultValueTemp.value;
				} else {
					Holder<String> resultValueTemp = new Holder<String>(
							nullByteValue);
					cursorHandler.sql3DateToInternal(
							((String) fm.defaultValue), resultValueTemp, 
							field.getStorageSize());
					nullByteValue = resultValueTemp.value;
				}
				fm.column.minValue = nullByteValue;
			} else {
				cursorHandler.fillSqlVarValue(fm.column, fm,
						idx - 1, pre, 3);

				if (((DbField) recordSet.getDefinition().getFields()
						.get(i)).getDelimiter() == 'Y'
						&& (fm.column.sqlType == Sql3Type.SQL3TYPE_NUMERIC || fm.column
								.sqlType == Sql3Type.SQL3TYPE_DECIMAL)) {
					String strVal = ((String) fm.defaultValue);

					strVal = strVal.trim();
					for (int k = 0; k < strVal.length(); k++) {
						if (strVal.charAt(k) != '0') {
							nullOK = false;
							break;
						}
					}

					if (nullOK) {
						cursorHandler.errorMessage = "SQL3 Gateway: An Arithmetic Overflow Occured"
								+ " in UPDATE operation.";
					}
				}
			}
		}

		idx += cursorState.parentCursor.fromDbpos(recordSet, idx,
				recordSet.getDefinition().getSecondarySort(), false, pre);

		Logger.getInstance().logDev(
				"SQL3SqldaUpdate(): <<<<< sqlvars = %1$s", idx);

		return 0;
	}

	/**
	 * This function bind ranges to SQLDA
	 * 
	 * @param recordSet
	 * @param cursorState
	 * @param pre
	 * @return number of bound values
	 */
	public final int bindRange(RecordSet recordSet, CursorState cursorState,
			boolean pre) {
		int idx = 0;

		if (recordSet.getLinkType() == LinkType.JOIN
				&& cursorState.isNewRecord) {
			idx += bindRangeSide(recordSet, 1, pre);
			idx += bindRangeSide(recordSet, 2, pre);
		} else
			idx += bindRangeSide(recordSet, 0, pre);

		return idx;
	}

	/**
	 * Bind ranges from one side (used for relations implemented as joins)
	 * 
	 * @param recordSet
	 * @param side
	 * @param pre
	 * @return number of bound values
	 */
	public final int bindRangeSide(RecordSet recordSet, int side, boolean pre) {
		DataSourceDef dataSource = recordSet.getDefinition().dataSource;
		ArrayList<Range> ranges = recordSet.getRanges();

		Range paramRange = null;
		FieldMeta fm = new FieldMeta();
		int idx = 0;

		String nullByteValue = "";
		String new_null_byte_value = "";
		String mark_bound = null;
		char last_cmp_mode = '\u00ff';
		short count = 0;
		boolean addParam = false;
		boolean timeFldFollows = false;

		Holder<CursorState> cursorStateTemp = new Holder<CursorState>(null);
		cursorStateTemp.value = cursorHandler.cursorStates.get(recordSet);
		CursorState cursorState = cursorStateTemp.value;

		Logger.getInstance().logDev("SQL3SqldaRange(): >>>>>");

		for (int i = 0; i < recordSet.getRanges().size(); i++) {
			Range range = ranges.get(i);
			DbField field = (DbField) recordSet.getDefinition()
					.getFields().get(range.getIndex());

			int timepartIdx;
			if (field.getSequenceNumber() != 0) {
				if (field.getType() == FieldType.DATE_STRING) {
					// Magic date-time field
					timepartIdx = 3;

					if (range.getCount() > 0) {
						paramRange = (Range) recordSet.getRanges().get(
								range.getCount() - 1);

						if (range.getFrom().getType() == RangeType.RANGE_MIN_MAX
								&& !range.getFrom().isDiscarded()
								&& (paramRange.getFrom().getType() == RangeType.RANGE_PARAM || paramRange
										.getTo().getType() == RangeType.RANGE_PARAM)
										&& !paramRange.getFrom().isDiscarded()
										&& paramRange.getTo().isDiscarded()) {

							range.getFrom().setType(RangeType.RANGE_PARAM);
							range.getTo().setType(RangeType.RANGE_PARAM);
							addParam = true;
						}
					}
				} else if (range.getCount() != 0) {
					if (field.getType() != FieldType.TIME_STRING)
						continue;

					boolean timeRangeFound = false;

					for (int k = 0; k < recordSet.getRanges().size(); k++) {
						Range next_range = (Range) recordSet.getRanges()
								.get(k);
						if (((DbField) recordSet.getDefinition()
								.getFields().get(next_range.getIndex()))
								.getFieldNumber() == field
								.getSequenceNumber()) {
							if ((next_range.getFrom().getType() != RangeType.RANGE_NO_VAL && next_range
									.getFrom().getType() != RangeType.RANGE_PARAM)
									|| (next_range.getTo().getType() != RangeType.RANGE_NO_VAL && next_range
											.getTo().getType() != RangeType.RANGE_PARAM)) {
								timeRangeFound = true;
								break;
							}
						}
					}
					if (!timeRangeFound)
						continue;
					timepartIdx = 2;
				} else {
					timepartIdx = 2;
				}
			} else
				timepartIdx = 1;

			if (recordSet.getLinkType() == LinkType.JOIN) {
				int crsrIdx = cursorHandler.getDbCrsrIndex(recordSet,
						field);
				// If we are handling a join, each range (of the relation)
				// applies to a different table.
				if ((side == 1 && cursorState.keyIndexes.get(crsrIdx) == 0)
						|| (side == 2 && cursorState.keyIndexes.get(crsrIdx) != 0)) {
					if (addParam) {
						range.getFrom().setType(RangeType.RANGE_MIN_MAX);
						range.getTo().setType(RangeType.RANGE_MIN_MAX);
					}
					continue;
				}
			}

			// Is this field bound as a database DATE/TIME type?
			boolean isVarchar = ((field.getType() == FieldType.DATE_STRING && cursorHandler
					.resolveColumnType(dataSource, field) != DateConversion.DATE_TO_SQLCHAR)) || (field
							.getType() == FieldType.TIME_STRING && cursorHandler
							.resolveColumnType(dataSource, field) == DateConversion.DATE_TO_DATE);

			if (isVarchar && field.getSequenceNumber() == 0)
				timepartIdx = 1;

			if (field.getSequenceNumber() > 0
					&& (field.getType() == FieldType.TIME_STRING && (timepartIdx == 2)))
			{
				isVarchar = true;
			}

			if (field.getPrefix().equals("TIME"))
				timeFldFollows = true;

			int fldLength = field.getStorageSize();

			if (!pre) {
				fm.label = field.getName();

				fm.length = field.getStorageSize();
				if (field.getType() == FieldType.ALPHA_ZSTRING)
					fm.length--;

				fm.dataKind = field.getType();
				fm.displayWidth = field.getLength();
				fm.maxLength = field.getOffset();
				fm.isNullable = field.isNullable();

				fm.fieldValue = recordSet;

				fm.precision = (cursorHandler.defaultRowidIndex);
				fm.ordinal = -1;
			}
			fm.valueConverter = recordSet.getDefinition().dataSource;
			fm.nativeConverter = field;

			if (dataSource.hasFlag(DataSourceFlag.BINARY_TABLE_MASK)
					&& field.getPaddingChar() == (char) FieldTypes.FieldType.ALPHA.getCode()
					&& (range.getTo() != null)) {

				mark_bound = ((String) range.getTo().getBoundValue().getValue());
				cursorHandler
				.onStatusChange(
						((String) range.getTo()
								.getBoundValue().getValue()),
								fldLength);
			}

			if (isVarchar) {
				switch (timepartIdx) {
					case 1:
						if ((range.getFrom().getBoundValue().getValue() != null)
								&& !((range.getFrom().getBoundValue().isNull()))) {
							if (field.getType() == FieldType.TIME_STRING) {
								Holder<String> resultValueTemp = new Holder<String>(
										nullByteValue);
								cursorHandler.sql3TimeToInternal(
										((String) range.getFrom()
												.getBoundValue().getValue()), resultValueTemp);
								nullByteValue = resultValueTemp.value;
							} else {
								Holder<String> resultValueTemp = new Holder<String>(
										nullByteValue);
								cursorHandler.sql3DateToInternal(
										((String) range.getFrom()
												.getBoundValue().getValue()),
												resultValueTemp, fldLength);
								nullByteValue = resultValueTemp.value;
							}
						}

						if ((range.getTo().getBoundValue().getValue() != null)
								&& !(range.getTo().getBoundValue().isNull())) {
							if (range.getTo().getBoundValue()
									.getValue().toString()
									.equals("99991231")
									|| (field.getType() == FieldType.TIME_STRING && range
											.getTo().getBoundValue().getValue()
											.toString().equals("235959"))) {

								range.getTo().setDiscarded((true));
								break;
							}

							if (field.getType() == FieldType.TIME_STRING) {
								Holder<String> resultValueTemp = new Holder<String>(
										new_null_byte_value);
								cursorHandler.sql3TimeToInternal(
										((String) range.getTo()
												.getBoundValue().getValue()), resultValueTemp);
								new_null_byte_value = resultValueTemp.value;
							} else {
								Holder<String> resultValueTemp = new Holder<String>(
										new_null_byte_value);
								cursorHandler.sql3DateToInternal(
										((String) range.getTo()
												.getBoundValue().getValue()),
												resultValueTemp, fldLength);
								new_null_byte_value = resultValueTemp.value;
							}
						}
						break;
					case 2:
						if (field.getSequenceNumber() > 0)
						{
							if ((range.getFrom().getBoundValue().getValue() != null)
									&& !((range.getFrom().getBoundValue()
											.isNull()))) {
								Holder<String> resultValueTemp = new Holder<String>(
										nullByteValue);
								cursorHandler
								.sql3TimepartToInternal(
										((String) range
												.getFrom().getBoundValue().getValue()),
												resultValueTemp, 41);
								nullByteValue = resultValueTemp.value;
							}
							if ((range.getTo().getBoundValue().getValue() != null)
									&& !(range.getTo().getBoundValue()
											.isNull())) {
								Holder<String> resultValueTemp = new Holder<String>(
										new_null_byte_value);
								cursorHandler.sql3TimepartToInternal(
										((String) range.getTo()
												.getBoundValue().getValue()), resultValueTemp,
												41);
								new_null_byte_value = resultValueTemp.value;
							}
						} else
						{

							if ((range.getFrom().getBoundValue().getValue() != null)
									&& !((range.getFrom().getBoundValue()
											.isNull()))) {
								Holder<String> resultValueTemp = new Holder<String>(
										nullByteValue);
								cursorHandler
								.sql3ConvertToFullTime(
										((String) range
												.getFrom().getBoundValue().getValue()),
												resultValueTemp, 41);
								nullByteValue = resultValueTemp.value;
							}
							if ((range.getTo().getBoundValue().getValue() != null)
									&& !(range.getTo().getBoundValue()
											.isNull())) {
								Holder<String> resultValueTemp = new Holder<String>(
										new_null_byte_value);
								cursorHandler.sql3ConvertToFullTime(
										((String) range.getTo()
												.getBoundValue().getValue()), resultValueTemp,
												41);
								new_null_byte_value = resultValueTemp.value;
							}
						}
						break;
					case 3:
						if ((range.getFrom().getBoundValue().getValue() != null)
								&& !(range.getFrom().isDiscarded())) {
							if (!(range.getFrom().getBoundValue()
									.isNull())) {
								// base the start time on the lower bound of the
								// time range, if one exists.
								if (paramRange != null
										&& paramRange.getFrom().getBoundValue()
										.getValue() != null
										&& !paramRange
										.getFrom().getBoundValue()
										.isNull()
										&& !paramRange
										.getFrom().isDiscarded()) {
									Holder<String> resultValueTemp = new Holder<String>(
											nullByteValue);
									cursorHandler
									.sql3DateTimeToInternal(
											((String) range
													.getFrom()
													.getBoundValue().getValue()),
													((String) paramRange
															.getFrom()
															.getBoundValue().getValue()),
															resultValueTemp,
															fldLength);
									nullByteValue = resultValueTemp
									.value;
								} else {
									Holder<String> resultValueTemp = new Holder<String>(
											nullByteValue);
									cursorHandler
									.sql3DateTimeToInternal(
											((String) range
													.getFrom()
													.getBoundValue().getValue()),
													"000000", resultValueTemp,
													fldLength);
									nullByteValue = resultValueTemp
									.value;
								}
							} else if (paramRange != null
									&& paramRange.getFrom().getBoundValue()
									.getValue() != null
									&& !paramRange
									.getFrom().getBoundValue()
									.isNull()
									&& !paramRange
									.getFrom().isDiscarded()) {
								Holder<String> resultValueTemp = new Holder<String>(
										nullByteValue);
								cursorHandler
								.sql3ConvertToFullTime(
										((String) paramRange
												.getFrom()
												.getBoundValue().getValue()),
												resultValueTemp, 41);
								nullByteValue = resultValueTemp
								.value;
							}
						}

						if ((range.getTo().getBoundValue().getValue() != null)
								&& !(range.getTo().isDiscarded())
								&& !(range.getTo().getBoundValue()
										.isNull())
										&& (range.getTo().getBoundValue().getValue()
												.toString().equals("99991231"))) {
							range.getTo().setDiscarded((true));
						}

						if ((range.getTo().getBoundValue().getValue() != null)
								&& !(range.getTo().isDiscarded())) {
							if (!(range.getTo().getBoundValue()
									.isNull())) {
								// base the end time on the upper bound of the
								// time range, if one exists.

								if (paramRange != null
										&& paramRange.getTo() != null
										&& !paramRange
										.getTo().getBoundValue()
										.isNull()
										&& !paramRange
										.getTo().isDiscarded()) {
									Holder<String> resultValueTemp = new Holder<String>(
											new_null_byte_value);
									cursorHandler
									.sql3DateTimeToInternal(
											((String) range
													.getTo()
													.getBoundValue().getValue()),
													((String) paramRange
															.getTo()
															.getBoundValue().getValue()),
															resultValueTemp,
															fldLength);
									new_null_byte_value = resultValueTemp
									.value;
								} else {
									Holder<String> resultValueTemp = new Holder<String>(
											new_null_byte_value);
									cursorHandler
									.sql3DateTimeToInternal(
											((String) range
													.getTo()
													.getBoundValue().getValue()),
													"235959", resultValueTemp,
													fldLength);
									new_null_byte_value = resultValueTemp
									.value;
								}
							} else if (paramRange != null
									&& paramRange.getTo().getBoundValue()
									.getValue() != null
									&& !paramRange
									.getTo().getBoundValue()
									.isNull()
									&& !paramRange
									.getTo().isDiscarded()) {
								Holder<String> resultValueTemp = new Holder<String>(
										new_null_byte_value);

								cursorHandler
								.sql3ConvertToFullTime(
										((String) paramRange
												.getTo()
												.getBoundValue().getValue()),
												resultValueTemp, 41);
								new_null_byte_value = resultValueTemp.value;
							}
						}
						break;
					default:
						break;
				}
			}

			char end_eq_begin = cursorHandler.computeRangeMode(recordSet, range, field,
					isVarchar, (char) timepartIdx);

			if (end_eq_begin != '\b' && end_eq_begin != '\u0005')
				fm.column = sqlvars.get(idx);

			if (addParam) {
				range.getFrom().setType(RangeType.RANGE_MIN_MAX);
				range.getTo().setType(RangeType.RANGE_MIN_MAX);

			}

			if (timepartIdx == 3)
				last_cmp_mode = end_eq_begin;

			// decide which values are bound for the comparison mode
			String valueFrom = null, valueTo = null;
			boolean lowval = false, highval = false, useBounds = false;
			switch (end_eq_begin) {
				case '\u0001':
					count++;
					if (timepartIdx != 3) {
						if (isVarchar) {
							lowval = true;
							useBounds = true;
						} else
							valueFrom = range.getFrom().getBoundValue().getValue().toString();
						break;
					}
					switch (last_cmp_mode) {
						case '\u0001':
						case '\b':
							lowval = true;
							useBounds = true;
							break;
						case '\u0002':
						case '\u0003':
						case '\u0004':
							lowval = true;
							useBounds = true;
							count++;
							highval = true;
							break;
						case '\u0005':
						case '\u0006':
						case '\u0007':
							lowval = true;
							useBounds = true;
							break;
						default:
							break;
					}
					break;
				case '\u0002':
					count++;
					if (timepartIdx != 3) {
						if (isVarchar) {
							useBounds = true;
							highval = true;
						} else
							valueTo = range.getTo().getBoundValue().getValue().toString();
						break;
					}
					switch (last_cmp_mode) {
						case '\u0001':
							lowval = true;
							useBounds = true;
							count++;
							highval = true;
							break;
						case '\u0002':
						case '\b':
							useBounds = true;
							highval = true;
							break;
						case '\u0003':
						case '\u0004':
							lowval = true;
							useBounds = true;
							count++;
							highval = true;
							break;
						case '\u0005':
						case '\u0006':
						case '\u0007':
							useBounds = true;
							highval = true;
							break;
						default:
							break;
					}
					break;
				case '\u0003':
					count += 2;
					if (timepartIdx != 3) {
						if (isVarchar) {
							lowval = true;
							useBounds = true;
							highval = true;
						} else {
							valueFrom = range.getFrom().getBoundValue().getValue().toString();
							valueTo = range.getTo().getBoundValue().getValue().toString();
						}
						break;
					}
					switch (last_cmp_mode) {
						case '\u0001':
							lowval = true;
							useBounds = true;
							highval = true;
							break;
						case '\u0002':
						case '\u0003':
						case '\u0004':
						case '\b':
							lowval = true;
							useBounds = true;
							highval = true;
							break;
						case '\u0005':
						case '\u0006':
						case '\u0007':
							lowval = true;
							useBounds = true;
							count--;
							break;
						default:
							break;
					}
					break;
				case '\u0004':
					count++;
					if (timepartIdx != 3) {
						if (isVarchar) {
							lowval = true;
							useBounds = true;
						} else
							valueFrom = range.getFrom().getBoundValue().getValue().toString();
						break;
					}
					switch (last_cmp_mode) {
						case '\u0001':
							lowval = true;
							useBounds = true;
							count++;
							highval = true;
							break;
						case '\u0002':
						case '\u0003':
							lowval = true;
							useBounds = true;
							count++;
							highval = true;
							break;
						case '\u0004':
						case '\b':
							lowval = true;
							useBounds = true;
							break;
						case '\u0005':
						case '\u0006':
						case '\u0007':
							lowval = true;
							useBounds = true;
							break;
						default:
							break;
					}
					break;
				case '\u0005':
					if (timepartIdx != 3)
						break;
					switch (last_cmp_mode) {
						case '\u0001':
						case '\u0003':
						case '\u0004':
						case '\u0006':
							lowval = true;
							useBounds = true;
							count++;
							break;
						case '\u0002':
						case '\u0007':
							useBounds = true;
							highval = true;
							count++;
							break;
						case '\u0005':
						case '\b':
							break;
						default:
							break;
					}
					break;
				case '\u0006':
					count++;
					if (isVarchar) {
						lowval = true;
						useBounds = true;
					} else
						valueFrom = range.getFrom().getBoundValue().getValue().toString();
					break;
				case '\u0007':
					count++;
					if (isVarchar) {
						useBounds = true;
						highval = true;
					} else
						valueTo = range.getTo().getBoundValue().getValue().toString();
					break;
				case '\b':
					if (timepartIdx == 3) {
						count++;
						switch (last_cmp_mode) {
							case '\u0001':
								lowval = true;
								useBounds = true;
								break;
							case '\u0002':
								useBounds = true;
								highval = true;
								break;
							case '\u0003':
								lowval = true;
								useBounds = true;
								count++;
								highval = true;
								break;
							case '\u0004':
								lowval = true;
								useBounds = true;
								break;
							case '\u0005':
								count--;
								break;
							case '\u0006':
								lowval = true;
								useBounds = true;
								break;
							case '\u0007':
								useBounds = true;
								highval = true;
								break;
							default:
								break;
						}
					}
					break;
				default:
					break;
			}

			if (useBounds) {
				// apply the lower range value
				if (lowval) {
					applyRangeValue(fm, pre, (char) timepartIdx, nullByteValue,
							41L);
					idx++;
				}

				// apply the higher range value
				if (highval) {
					fm.column = sqlvars.get(idx);
					applyRangeValue(fm, pre, (char) timepartIdx, new_null_byte_value,
							41L);
					idx++;
				}
			} else {
				if (valueFrom != null) {
					fm.defaultValue = valueFrom;
					fm.column.isPrimary = true;

					if (timeFldFollows && fm.dataKind == FieldType.TIME_STRING)
						applyDateValue(fm, pre, ((String) fm.defaultValue),
								fm.column.isPrimary);
					else {
						cursorHandler.fillSqlVarValue(fm.column, fm, idx,
								pre, 3);
					}

					idx++;
				}

				if (valueTo != null) {
					fm.column = sqlvars.get(idx);
					fm.defaultValue = valueTo;
					fm.column.isPrimary = false;

					if (timeFldFollows && fm.dataKind == FieldType.TIME_STRING)
						applyDateValue(fm, pre, ((String) fm.defaultValue),
								fm.column.isPrimary);
					else {
						cursorHandler.fillSqlVarValue(fm.column, fm, idx,
								pre, 3);
					}
					idx++;
				}
			}
			if (mark_bound != null)
				range.getTo().getBoundValue().setValue(mark_bound);
			mark_bound = null;
		}
		Logger.getInstance().logDev("SQL3SqldaRange(): <<<<< ");
		return count;
	}

	/**
	 * Apply range value to SQLDA
	 * 
	 * @param fm
	 * @param pre
	 * @param timepartIdx
	 * @param nullByteValue
	 * @param size
	 */
	public final void applyRangeValue(FieldMeta fm, boolean pre, char timepartIdx,
			String nullByteValue, long size) {
		if (!pre) {
			Holder<FieldMeta> fmHolder = new Holder<FieldMeta>(fm);
			cursorHandler.fillSqlVar(fmHolder, true, true, false);
			fm = fmHolder.value;
		}

		if (timepartIdx == 2) {
			fm.column.sqlTypeCode = ("HH:MM:SS:000").length() + 1;
			Holder<Object> minValueTemp = new Holder<Object>(fm.column
					.minValue);
			cursorHandler.addSqldataValue(minValueTemp,
					fm.column.sqlTypeCode, fm.column.sqlType,
					fm.column.sqlTypeCode, fm.nativeConverter,
					nullByteValue, 3, fm.column.isPrimary);
			fm.column.minValue = minValueTemp.value;
		} else
			fm.column.minValue = nullByteValue;

	}

	/**
	 * Apply date value to SQLDA
	 * 
	 * @param fm
	 * @param pre
	 * @param nullByteValue
	 * @param b
	 */
	public final void applyDateValue(FieldMeta fm, boolean pre,
			String nullByteValue, boolean b) {
		if (!pre) {
			Holder<FieldMeta> fmHolder = new Holder<FieldMeta>(fm);
			cursorHandler.fillSqlVar(fmHolder, true, true, false);
			fm = fmHolder.value;
		}

		Holder<Object> minValueTemp = new Holder<Object>(fm.column
				.minValue);
		cursorHandler.addSqldataValue(minValueTemp, fm.column
				.sqlTypeCode, fm.column.sqlType, fm.column
				.sqlTypeCode, fm.nativeConverter, nullByteValue, 3,
				b);
		fm.column.minValue = minValueTemp.value;

	}

	/**
	 * Binds the values of the record set's link condition, from sqlvar p1 on.
	 *
	 * @return number of bound values
	 */
	public final int bindSqlVarStub(RecordSet recordSet, SqlTypeInfo p1, boolean p2) {
		int idx = sqlvars.indexOf(p1), count = 0;
		if (recordSet.linkCondition == null || idx < 0)
			return 0;
		for (Range range : recordSet.linkCondition) {
			DbField field = recordSet.getDefinition().getFields().get(range.getIndex());
			FieldMeta fm = new FieldMeta();
			fm.column = sqlvars.get(idx + count);
			fm.label = field.getName();
			fm.length = field.getStorageSize();
			fm.dataKind = field.getType();
			fm.displayWidth = field.getLength();
			fm.maxLength = field.getOffset();
			fm.isNullable = field.isNullable();
			fm.fieldValue = recordSet;
			fm.valueConverter = recordSet.getDefinition().dataSource;
			fm.nativeConverter = field;
			fm.ordinal = -1;
			fm.defaultValue = range.getFrom().getValue().getValue();
			cursorHandler.fillSqlVarValue(fm.column, fm, idx + count, p2, 3);
			count++;
		}
		return count;
	}

	/**
	 * Does not copy null values
	 * 
	 * @param target
	 * @param value
	 *            first target position
	 * @return the next free target position
	 */
	public final int copyNonNull(ArrayList<SqlTypeInfo> target, int value) {
		Holder<Object> nullByteValueTemp;
		Object nullByteValue;
		Logger.getInstance().logDev("SqldaNoNullCopy(): >>>>> ");
		for (int i = 0; i < sqlvars.size(); i++) {
			SqlTypeInfo sqlTypeInfo = sqlvars.get(i);
			if (sqlTypeInfo.affinityFlag != 1) {
				target.set(value, sqlTypeInfo);
				if (target.get(value).affinityType == DateConversion.DATETIME_TO_CHAR
						|| target.get(value).affinityType == DateConversion.DATETIME4_TO_CHAR) {
					target.get(value).sqlTypeName = "SQL3TYPE_CHAR";
					target.get(value).sqlType = Sql3Type.SQL3TYPE_STR;
					nullByteValue = target.get(value).minValue;
					target.get(value).minValue = nullByteValue;
					target.get(value).sqlTypeCode++;
				}

				if (target.get(value).sqlTypeCode > "".length()) {
				}

				nullByteValue = target.get(value).minValue;
				nullByteValueTemp = new Holder<Object>(nullByteValue);
				cursorHandler.addSqldataValue(nullByteValueTemp,
						target.get(value).sqlTypeCode,
						target.get(value).sqlType,
						target.get(value).sqlTypeCode,
						target.get(value).affinity,
						nullByteValue.toString(), 3, false);
				target.get(value).minValue = nullByteValueTemp.value;

				value++;
			}
		}
		Logger.getInstance().logDev("SqldaNoNullCopy(): <<<<< ");

		return value;
	}

	/**
	 * Translates DB_POS to index values
	 * 
	 * @param recordSet
	 * @param idx
	 * @param pos
	 * @param copy_nulls
	 * @param assign_memory
	 * 
	 * @return number of bound sqlvars
	 */
	public final int fromDbpos(RecordSet recordSet, int idx, ByteValue pos,
			boolean copy_nulls, boolean assign_memory) {

		int count = 0;
		DataSourceDef dataSource = recordSet.getDefinition().dataSource;
		FieldMeta fm = new FieldMeta();

		DbField field;
		String utilNameBuff = "", fieldFromTime = "";

		Holder<CursorState> cursorStateTemp = new Holder<CursorState>(null);
		cursorStateTemp.value = cursorHandler.cursorStates.get(recordSet);
		CursorState cursorState = cursorStateTemp.value;

		Holder<ColumnInfo> columnInfoTemp = new Holder<ColumnInfo>(null);
		columnInfoTemp.value = cursorHandler.tableInfos.get(dataSource);
		ColumnInfo columnInfo = columnInfoTemp.value;

		Logger.getInstance().logDev(
				"SQL3SqldaFromDbpos(): >>>>> ");

		if (pos != null) {

			cursorState.blobData = pos.getBytes().clone();

		}

		Logger.getInstance().logDev("SQL3SqldaFromDbpos(): after DB_POS_GET ");

		if (!columnInfo.nullable) {
			sqlvars.get(idx).initRowId();

			int rowIdSize = 4;
			int rowIdOffset = 4;
			byte[] rowIdBytes = cursorHandler.copyRange(
					cursorState.blobData, rowIdOffset, rowIdSize);
			ByteBuffer buffer = ByteBuffer.wrap(rowIdBytes);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			int res = buffer.getInt(0);
			sqlvars.get(idx).minValue = res;
			count = 1;
		} else {
			KeyDef myKey = cursorState.cursorSource;
			ArrayList<KeySegment> segments = myKey.segments;

			String dateFieldValue = "";
			short segmentLength;

			int dataOffset = 0;
			for (int i = 0; i < myKey.segments.size(); i++) {
				KeySegment seg = segments.get(i);
				String keyfieldName = seg.getField().getName();

				Logger.getInstance().logDev(
						"SQL3SqldaFromDbpos(): field %1$s", keyfieldName);

				byte[] sz_data = cursorHandler.copyRange(
						cursorState.blobData, dataOffset, 2);

				ByteBuffer buffer = ByteBuffer.wrap(sz_data);
				segmentLength = buffer.getShort(0);
				dataOffset += 2;

				field = seg.getField();

				if (field.getSequenceNumber() != 0) {
					if (field.getType() != FieldType.TIME_STRING) {
						int timeOffset = 0;
						int f_idx;
						for (f_idx = 0; f_idx < myKey.segments.size(); f_idx++) {
							KeySegment fieldSeg = myKey.segments
							.get(f_idx);
							short tmp_len;

							sz_data = cursorHandler.copyRange(
									cursorState.blobData, timeOffset, 2);
							buffer = ByteBuffer.wrap(sz_data);
							tmp_len = buffer.getShort(0);
							timeOffset += 2;

							byte[] segmentBytes = new byte[cursorState.blobData.length];
							int rlen = cursorState.blobData.length - timeOffset;
							byte[] sub = cursorHandler.copyRange(
									cursorState.blobData, timeOffset, rlen);
							Object o = cursorHandler.decodeValue(sub,
									FieldTypes.FieldType.ALPHA);
							fieldFromTime = o.toString();
							timeOffset += tmp_len;

							if (fieldSeg.getField().getFieldNumber() == field
									.getSequenceNumber())
								break;
						}
						fm.ordinal = (f_idx);
					} else {
						fm.ordinal = -2;
					}
				} else
					fm.ordinal = (-1);

				if (segmentLength == 0) {
					if (!copy_nulls) {
						Logger.getInstance().logDev(
								"SQL3SqldaFromDbpos(): "
										+ "doing nothing for a NULL segment %1$s",
										keyfieldName);
						continue;
					}

					fm.column = sqlvars.get(idx++);
					if (!assign_memory) {
						fm.label = keyfieldName;

						fm.length = field.getStorageSize();
						if (field.getType() == FieldType.ALPHA_ZSTRING)
							fm.length--;
						fm.fieldValue = recordSet;

						fm.displayWidth = field.getLength();
						fm.maxLength = field.getOffset();

						fm.isNullable = field.isNullable();
						fm.dataKind = field.getType();

						fm.precision = (cursorState.segmentPositions.get(recordSet
								.indexOf(seg.getField())));
					} else {
						fm.column.affinityFlag = cursorState.segmentPositions
								.get(recordSet.indexOf(seg.getField()));
					}

					fm.valueConverter = recordSet.getDefinition().dataSource;
					fm.nativeConverter = seg.getField();
					fm.defaultValue = cursorState.blobData;

					cursorHandler.fillSqlVarValue(fm.column, fm,
							idx - 1, assign_memory, 3);
					count++;

					Logger.getInstance().logDev(
							"SQL3SqldaFromDbpos(): "
									+ "doing a NULL segment %S", keyfieldName);

					continue;
				}

				Logger.getInstance().logDev(
						"SQL3SqldaFromDbpos(): "
								+ "doing a NON NULL segment %1$s", keyfieldName);

				fm.column = sqlvars.get(idx++);
				if (!assign_memory) {
					fm.length = field.getStorageSize();
					switch (field.getType()) {
						case ALPHA_ZSTRING:
							fm.length--;
							break;
						case UNICODE_ZSTRING:
							fm.length -= 2;
							break;
						default:
							break;
					}

					fm.label = keyfieldName;

					fm.fieldValue = recordSet;

					fm.dataKind = field.getType();
					fm.displayWidth = field.getLength();
					fm.maxLength = field.getOffset();
					fm.isNullable = field.isNullable();

					fm.precision = (cursorHandler.defaultRowidIndex);
				} else {
					fm.column.affinityFlag = cursorHandler.defaultRowidIndex;
				}

				fm.valueConverter = recordSet.getDefinition().dataSource;
				fm.nativeConverter = seg.getField();

				byte[] sub = cursorHandler.copyRange(cursorState.blobData,
						dataOffset, fm.length);
				FieldTypes.FieldType fromNative;
				fromNative = FieldTypes.FieldType.fromCode(fm.nativeConverter
						.getPaddingChar());
				if ((fm.nativeConverter.getType() == FieldType.NUMERIC_STRING || fm.nativeConverter
						.getType() == FieldType.TIME_STRING)) {
					fromNative = FieldTypes.FieldType.ALPHA;
				}

				fm.defaultValue = cursorHandler.decodeValue(sub, fromNative);

				boolean isVarchar = (fm.nativeConverter.getSequenceNumber() != 0)
				&& fm.nativeConverter.getType() ==
				FieldType.DATE_STRING ? true : false;

				if (isVarchar) {
					if (!assign_memory) {
						Holder<FieldMeta> fmHolder = new Holder<FieldMeta>(
								fm);
						cursorHandler.fillSqlVar(fmHolder, true, true, false);
						fm = fmHolder.value;
					}

					int rlen = cursorState.blobData.length
					- dataOffset;
					sub = cursorHandler.copyRange(cursorState.blobData,
							dataOffset, rlen);

					Holder<String> utilNameBuffTemp = new Holder<String>(utilNameBuff);
					cursorHandler.executor.castToString(
							cursorHandler.decodeValue(sub, FieldTypes.FieldType.ALPHA),
							utilNameBuffTemp, utilNameBuff.length(), segmentLength,
							null);
					utilNameBuff = utilNameBuffTemp.value;
					dateFieldValue = String.format("%1$s%2$s%3$s",
							utilNameBuff.substring(0, 4),
							utilNameBuff.substring(5, 7),
							utilNameBuff.substring(8, 10));

					Holder<String> utilNameBuffTemp2 = new Holder<String>(utilNameBuff);
					cursorHandler.sql3DateTimeToInternal(dateFieldValue,
							fieldFromTime, utilNameBuffTemp2, 8);
					utilNameBuff = utilNameBuffTemp2.value;

					fm.column.minValue = utilNameBuff;
				} else
					cursorHandler.fillSqlVarValue(fm.column, fm, idx - 1,
							assign_memory, 3);

				count++;

				dataOffset += segmentLength;
			}
		}

		Logger.getInstance().logDev(
				"SQL3SqldaFromDbpos(): <<<<< sqlvar cnt = %1$s", count);
		return count;
	}

	/**
	 * The blob value of a column, with its length in bytes when the column has no affinity
	 */
	private FieldValue blobValue(int idx) {
		FieldValue fieldValue = new FieldValue();
		fieldValue.value = sqlvars.get(idx).minValue;

		if (sqlvars.get(idx).affinityFlag == 0) {
			if (sqlvars.get(idx).sqlType == Sql3Type.SQL3TYPE_BYTES)
				fieldValue.byteLength = (((byte[]) sqlvars.get(
						idx).minValue).length);
			else if (sqlvars.get(idx).sqlType == Sql3Type.SQL3TYPE_WSTR) {
				fieldValue.byteLength = (((String) sqlvars.get(
						idx).minValue).length() * 2);
			} else
				fieldValue.byteLength = (((String) sqlvars.get(
						idx).minValue).length());
		}
		return fieldValue;
	}

	/**
	 * Copy values from SQLDA to RecordSet
	 * 
	 * @param recordSet
	 */
	public final void copyToBuffer(RecordSet recordSet)
	{
		int field_size;
		Object nullByteValue = "";
		String utilNameBuff = "";

		Holder<ColumnInfo> columnInfoTemp = new Holder<ColumnInfo>(null);

		Holder<CursorState> cursorStateTemp = new Holder<CursorState>(null);
		cursorStateTemp.value = cursorHandler.cursorStates.get(recordSet);
		CursorState cursorState = cursorStateTemp.value;

		Logger.getInstance().logDev(
				"SQL3SqldaToBuff(): >>>>> : # of fields = %1$s",
				recordSet.getDefinition().getFields().size());

		int idx;
		for (idx = 0; idx < recordSet.getDefinition().getFields().size(); idx++) {
			DbField field = (DbField) recordSet.getDefinition().getFields().get(idx);
			field_size = field.getSize();
			FieldType field_type = field.getType();

			if (field_type == FieldType.ALPHA_ZSTRING)
				field_size--;

			if (field_type == FieldType.UNICODE_ZSTRING)
				field_size -= 2;

			columnInfoTemp.value = cursorHandler.tableInfos.get(recordSet.getDefinition().dataSource);
			boolean isEmptyColumnInfo = columnInfoTemp.value == null ? true : false;
			ColumnInfo columnInfo = columnInfoTemp.value;

			if (isEmptyColumnInfo) {
				if (sqlvars.get(idx).sqlTypeCode == 8 && field_size == 6
						&& field_type != FieldType.UNICODE_ZSTRING) {
					Holder<String> utilNameBuffTemp = new Holder<String>(utilNameBuff);
					cursorHandler.executor.castToString(sqlvars.get(idx).minValue, utilNameBuffTemp, 
							utilNameBuff.length(), sqlvars.get(idx).sqlTypeCode,
							null);
					utilNameBuff = utilNameBuffTemp.value;
					nullByteValue = String.format("%1$s%2$s%3$s",
							utilNameBuff.substring(2, 4),
							utilNameBuff.substring(5, 7),
							utilNameBuff.substring(8, 10));

					Logger
					.getInstance()
					.logDev(
							"SQL3SqldaToBuff(): -1- converted "
									+ "database date - to magic date - %1$s",
									nullByteValue);
				} else if (field_type != FieldType.DATE_STRING
						&& field_type != FieldType.TIME_STRING) {
					if (!field.isBlob()) {
						if (sqlvars.get(idx).sqlType == Sql3Type.SQL3TYPE_BOOL) {
							if (field.getPaddingChar() == (char) FieldTypes.FieldType.NUMERIC.getCode()) {
								if (((Short) sqlvars.get(idx).minValue)
										.shortValue() == -1)
									sqlvars.get(idx).minValue = ((short) 1);
								else
									sqlvars.get(idx).minValue = ((short) 0);
							} else {
								if (((Short) sqlvars.get(idx).minValue)
										.shortValue() == 1)
									sqlvars.get(idx).minValue = ((short) 1);
								else
									sqlvars.get(idx).minValue = ((short) 0);
							}
						}

						nullByteValue = sqlvars.get(idx).minValue;

						Logger.getInstance().logDev(
								"SQL3SqldaToBuff(): copying %1$s bytes"
										+ " NON VARCHAR field to BUFF %2$s",
										field_size, idx);
					} else {
						nullByteValue = blobValue(idx);
					}
				} else {
					Holder<String> utilNameBuffTemp = new Holder<String>(utilNameBuff);
					cursorHandler.executor.castToString(sqlvars.get(idx).minValue, utilNameBuffTemp,
							utilNameBuff.length(), sqlvars.get(idx).sqlTypeCode,
							null);
					utilNameBuff = utilNameBuffTemp.value;
					if (field_size == 8) {
						nullByteValue = String.format("%1$s%2$s%3$s",
								utilNameBuff.substring(0, 4),
								utilNameBuff.substring(5, 7),
								utilNameBuff.substring(8, 10));

						Logger
						.getInstance()
						.logDev(
								"SQL3SqldaToBuff(): -2- converted "
										+ "database date - to magic date - %1$s",
										nullByteValue);
					} else if (field_size == 6) {
						if (field_type == FieldType.TIME_STRING) {
							nullByteValue = String.format("%1$s%2$s%3$s",
									utilNameBuff.substring(0, 2),
									utilNameBuff.substring(2, 4),
									utilNameBuff.substring(4, 6));

							Logger
							.getInstance()
							.logDev(
									"SQL3SqldaToBuff(): -2- converted "
											+ "database date - to magic date - %1$s",
											nullByteValue);

						} else {
							nullByteValue = String.format("%1$s%2$s%3$s",
									utilNameBuff.substring(2, 4),
									utilNameBuff.substring(5, 7),
									utilNameBuff.substring(8, 10));

							Logger
							.getInstance()
							.logDev(
									"SQL3SqldaToBuff(): -2- converted "
											+ "database date - to magic date - %1$s",
											nullByteValue);
						}
					} else {
						Logger
						.getInstance()
						.logDev(
								"SQL3SqldaToBuff(): -2- converted "
										+ "database date - to magic char - %1$s",
										utilNameBuff);

						nullByteValue = utilNameBuff;
					}
				}
			} else if ((field_type != FieldType.DATE_STRING && field_type != FieldType.TIME_STRING)
					|| (sqlvars.get(idx).sqlType != Sql3Type.SQL3TYPE_DBTIMESTAMP
							&& sqlvars.get(idx).sqlType != Sql3Type.SQL3TYPE_DBDATE
							&& sqlvars.get(idx).sqlType != Sql3Type.SQL3TYPE_DBTIME)) {
				if (field.isBlob()) {
					FieldValue fieldValue = blobValue(idx);

					Logger.getInstance().logDev(
							"SQL3SqldaToBuff(): copying 4 bytes"
									+ " contains the image length");
					nullByteValue = fieldValue;
				} else {
					if (sqlvars.get(idx).sqlType == Sql3Type.SQL3TYPE_BOOL) {
						if (((Short) sqlvars.get(idx).minValue)
								.shortValue() == 1)
							sqlvars.get(idx).minValue = ((short) 1);
						else
							sqlvars.get(idx).minValue = ((short) 0);
					}

					if ((field.getPrefix().contains("REAL"))
							&& field_size == 8) {
						nullByteValue = Double.valueOf(
								((Double) sqlvars.get(idx).minValue)
								.doubleValue()).toString();

					} else {
						nullByteValue = sqlvars.get(idx).minValue;
					}

					Logger.getInstance().logDev(
							"SQL3SqldaToBuff(): copying %1$s bytes"
									+ " NON VARCHAR field to BUFF %2$s",
									field_size, idx);
				}
			} else if (sqlvars.get(idx).sqlType == Sql3Type.SQL3TYPE_DBTIMESTAMP) {
				utilNameBuff = (String) sqlvars.get(idx).minValue;

				if (field_size == 8) {
					nullByteValue = String.format("%1$s%2$s%3$s",
							utilNameBuff.substring(0, 4),
							utilNameBuff.substring(5, 7),
							utilNameBuff.substring(8, 10));

					Logger
					.getInstance()
					.logDev(
							"SQL3SqldaToBuff(): -2- converted "
									+ "database date - to magic date - %1$s",
									nullByteValue);
				} else if (field_size == 6) {
					if (field_type == FieldType.TIME_STRING) {
						nullByteValue = String.format("%1$s%2$s%3$s",
								utilNameBuff.substring(11, 13),
								utilNameBuff.substring(14, 16),
								utilNameBuff.substring(17, 19));

						Logger
						.getInstance()
						.logDev(
								"SQL3SqldaToBuff(): -2- converted "
										+ "database date - to magic time - %1$s",
										nullByteValue);
					} else {
						nullByteValue = String.format("%1$s%2$s%3$s",
								utilNameBuff.substring(2, 4),
								utilNameBuff.substring(5, 7),
								utilNameBuff.substring(8, 10));

						Logger
						.getInstance()
						.logDev(
								"SQL3SqldaToBuff(): -2- converted "
										+ "database date - to magic date - %1$s",
										nullByteValue);
					}
				} else {
					Logger
					.getInstance()
					.logDev(
							"SQL3SqldaToBuff(): -2- converted "
									+ "database date - to magic char - %1$s",
									utilNameBuff);

					nullByteValue = utilNameBuff;
				}
			} else if (sqlvars.get(idx).sqlType == Sql3Type.SQL3TYPE_DBDATE) {
				Holder<String> utilNameBuffTemp = new Holder<String>(utilNameBuff);
				cursorHandler.executor.castToString(sqlvars.get(idx).minValue, utilNameBuffTemp,
						utilNameBuff.length(), sqlvars.get(idx).sqlTypeCode,
						null);
				utilNameBuff = utilNameBuffTemp.value;
				if (field_size == 8) {
					String[] values = utilNameBuff.split("[-]", -1);

					StringBuilder sb = new StringBuilder();
					for (int k = 0; k < values.length; k++) {
						sb.append(values[k]);
					}

					nullByteValue = sb.toString();

					Logger
					.getInstance()
					.logDev(
							"SQL3SqldaToBuff(): -2- converted "
									+ "database date - to magic date - %1$s",
									nullByteValue);
				} else if (field_size == 6) {
					String dateValue;
					if (sqlvars.get(idx).affinityFlag == 1)
						dateValue = ("");
					else
						dateValue = String.format("%1$s%2$s%3$s",
								utilNameBuff.substring(2, 4),
								utilNameBuff.substring(5, 7),
								utilNameBuff.substring(8, 10));

					Logger
					.getInstance()
					.logDev(
							"SQL3SqldaToBuff(): -2- converted "
									+ "database date - to magic date - %1$s",
									dateValue);
					nullByteValue = dateValue;
				}

			} else if (sqlvars.get(idx).sqlType == Sql3Type.SQL3TYPE_DBTIME) {
				cursorHandler.clearSql3Value(((String) sqlvars.get(idx)
						.minValue), ((String) nullByteValue), field_size);
				String timeValue = (String) sqlvars.get(idx).minValue;
				if (sqlvars.get(idx).affinityFlag == 1)
					nullByteValue = "";
				else
					nullByteValue = String.format("%1$s%2$s%3$s",
							timeValue.substring(0, 2),
							timeValue.substring(3, 5),
							timeValue.substring(6, 8));
			}
			recordSet.getValues().setValue(idx, nullByteValue);
		}

		Logger.getInstance().logDev(
				"SQL3SqldaToBuff(): <<<<< idx = %1$s", idx);
	}

	/**
	 * Output nullable indicators from SQLDA
	 * 
	 * @param recordSet
	 * @param nullOK
	 *            selects which indicator value marks a null
	 */
	public final void copyIndicators(RecordSet recordSet, boolean nullOK) {
		int idx;
		DbField field = null;

		Logger.getInstance().logDev(
				"SQL3SqlindToBuff(): >>>>> # of fields = %1$s",
				recordSet.getDefinition().getFields().size());

		for (idx = 0; idx < recordSet.getDefinition().getFields().size(); idx++) {
			field = (DbField) recordSet.getDefinition().getFields().get(idx);

			if (!field.isNullable()) {
				recordSet.getValues().setNull(idx, false);
				continue;
			}

			if ((nullOK && sqlvars.get(idx).affinityFlag == 1)
					|| (!nullOK && sqlvars.get(idx).affinityFlag == -1)) {
				recordSet.getValues().setNull(idx, true);
				Logger.getInstance().logDev(
						"SQL3SqlindToBuff(): crsr_idx %1$s is null", idx);

				if (field.isBlob()) {
					((FieldValue) recordSet.getValues().getRawValue(idx)).byteLength = (0);
				}
				Logger.getInstance().logDev(
						"SQL3SqlindToBuff(): blob size set to zero");
			} else {
				recordSet.getValues().setNull(idx, false);
			}
		}
		Logger.getInstance().logDev(
				"SQL3SqlindToBuff(): <<<<< fld_idx = %1$s", recordSet.indexOf(field));
	}

	/**
	 * SQL3SqldaCurrOutput(). Generates SQLDA from current used recordSet record
	 * 
	 * @param recordSet
	 */
	public final void currentOutput(RecordSet recordSet) {

		int idx = 0;
		short f_idx;
		FieldMeta fm = new FieldMeta();
		DataSourceDef dataSource = recordSet.getDefinition().dataSource;
		Holder<CursorState> cursorStateTemp = new Holder<CursorState>(null);
		cursorStateTemp.value = cursorHandler.cursorStates.get(recordSet);
		CursorState cursorState = cursorStateTemp.value;

		Logger.getInstance().logDev("SQL3SqldaCurrOutput(): >>>>>");

		int i=0;
		for (i=0; i < recordSet.getDefinition().getFields().size(); i++) {
			DbField field = (DbField) recordSet.getDefinition().getFields().get(i);
			fm.label = field.getName();

			fm.column = sqlvars.get(idx++);
			fm.nativeConverter = field;
			fm.fieldValue = recordSet;
			fm.valueConverter = dataSource;
			fm.dataKind = field.getType();
			fm.isNullable = field.isNullable();
			fm.displayWidth = field.getLength();
			fm.maxLength = field.getOffset();
			if (!field.isBlob()) {
				fm.length = field.getStorageSize();
				fm.column.isNullableType = false;
			}
			fm.precision = (cursorState.segmentPositions.get(i));

			if (field.getSequenceNumber() != 0) {
				if (field.getType() == FieldType.DATE_STRING) {
					for (f_idx = 0; f_idx < recordSet.getDefinition().getFields()
							.size(); f_idx++) {
						if (((DbField) recordSet.getDefinition().getFields().get(f_idx))
								.getFieldNumber() == field
								.getSequenceNumber())
							break;
					}
					fm.column.columnIndex = f_idx;
				} else
					fm.column.columnIndex = -2;
			}

			Logger.getInstance().logDev(
					"SQL3SqldaCurrOutput(): using sqlvar[%1$s] "
							+ "for db_crsr field %2$s length %3$s", i,
							fm.label, fm.length);

			Holder<FieldMeta> fmHolder = new Holder<FieldMeta>(fm);
			cursorHandler.fillSqlVar(fmHolder, false, false, false);
			fm = fmHolder.value;

			if (field.isBlob() && fm.column.isNullableType) {
			}
		}

		Logger
		.getInstance()
		.logDev(
				"SQL3SqldaCurrOutput(): <<<<< idx = %1$s",
				i);

	}

}
