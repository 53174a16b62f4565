package com.torrazo.sql;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.j.d.model.ErrorCode;
import com.torrazo.richclient.j.d.model.ErrorHandler;
import com.torrazo.richclient.j.d.model.LinkType;
import com.torrazo.richclient.j.d.model.RecordSet;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.datasource.definition.KeyDef;
import com.torrazo.richclient.datasource.definition.KeyDef.KeyFlag;
import com.torrazo.richclient.datasource.definition.KeySegment;
import com.torrazo.richclient.datasource.definition.KeySegment.SegmentFlag;
import com.torrazo.richclient.data.access.gateway.metadata.RelFieldsMeta;
import com.torrazo.sql.SqliteConstants.ColumnAffinity;
import com.torrazo.sql.SqliteConstants.DateConversion;
import com.torrazo.sql.SqliteConstants.Sql3Type;
import com.torrazo.support.FieldTypes;
import com.torrazo.support.Logger;
import com.torrazo.support.Logger.LogLevel;
import com.torrazo.support.FieldType;
import com.torrazo.support.RepairMode;
import com.torrazo.support.ValueKind;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CursorHandler implements ErrorHandler {

	public String sqlText;

	public HashMap<DataSourceDef, ColumnInfo> tableInfos = new HashMap<DataSourceDef, ColumnInfo>();

	public HashMap<String, DbResult> databasesByName = new HashMap<String, DbResult>();
	public ArrayList<Cursor2> cursors = new ArrayList<Cursor2>();
	public HashMap<RecordSet, CursorState> cursorStates = new HashMap<RecordSet, CursorState>();

	public SqlExecutor executor = new SqlExecutor(this);

	public Object userData;

	public boolean autoReopen;

	public final void fillSqlVar(Holder<FieldMeta> p_sql3Field, boolean p_isSql, boolean p_isNVCHAR, boolean p_isExec) {
		int sqlvarLen;
		String sqlvarName = "";

		sqlvarLen = p_sql3Field.value.length;
		Holder<CursorState> cursorState = new Holder<CursorState>(null);
		cursorState.value = cursorStates.get(p_sql3Field.value.fieldValue);

		Logger.getInstance().logDev(
				"SqlvarFill(): >>>>> sql3Field.Name = %1$s, sql3Field.getStorage() = %2$s, sql3Field.FieldLen = %3$s",
				p_sql3Field.value.label, p_sql3Field.value.dataKind, p_sql3Field.value.length);

		p_sql3Field.value.column.rowidName = p_sql3Field.value.label;
		// handling of BLOBs
		if (p_isExec && p_sql3Field.value.isBlob()) {
			Holder<String> blobMask = new Holder<String>(null);
			Holder<Integer> tmp = new Holder<Integer>(sqlvarLen);
			Holder<Sql3Type> tmp3 = new Holder<Sql3Type>(p_sql3Field.value.column.sqlType);
			Holder<DateConversion> tmp4 = new Holder<DateConversion>(p_sql3Field.value.column.affinityType);
			Holder<ColumnAffinity> tmp5 = new Holder<ColumnAffinity>(p_sql3Field.value.column.storageClass);
			mapBlobType(p_sql3Field.value.nativeConverter, blobMask, tmp, tmp3, tmp4, tmp5);
			String blobTypeName = blobMask.value;
			sqlvarLen = tmp.value;
			p_sql3Field.value.column.sqlType = tmp3.value;
			p_sql3Field.value.column.affinityType = tmp4.value;
			p_sql3Field.value.column.storageClass = tmp5.value;

			p_sql3Field.value.column.isNullableType = true;
			sqlvarName = "";
			sqlvarLen = p_isExec ? p_sql3Field.value.length : sqlvarLen;
		} else {
			if (p_sql3Field.value.column.sqlType == Sql3Type.SQL3TYPE_ROWID) {
				sqlvarName = "";
			} else {
				Holder<String> nuMask = new Holder<String>(null);
				Holder<Integer> tmp = new Holder<Integer>(sqlvarLen);
				Holder<String> tmp2 = new Holder<String>("");
				Holder<Sql3Type> tmp3 = new Holder<Sql3Type>(p_sql3Field.value.column.sqlType);
				Holder<DateConversion> tmp4 = new Holder<DateConversion>(p_sql3Field.value.column.affinityType);
				Holder<ColumnAffinity> tmp5 = new Holder<ColumnAffinity>(p_sql3Field.value.column.storageClass);
				mapToSql3Type(p_sql3Field.value.valueConverter, p_sql3Field.value.nativeConverter, nuMask, tmp, tmp3,
						tmp4, tmp2, p_isNVCHAR, p_isSql, tmp5);
				String maskTypeName = nuMask.value;
				sqlvarLen = tmp.value;
				sqlvarName = tmp2.value;
				p_sql3Field.value.column.sqlType = tmp3.value;
				p_sql3Field.value.column.affinityType = tmp4.value;
				p_sql3Field.value.column.storageClass = tmp5.value;

			}
		}

		if ((p_sql3Field.value.column.sqlType == Sql3Type.SQL3TYPE_DECIMAL)
				|| (p_sql3Field.value.column.sqlType == Sql3Type.SQL3TYPE_NUMERIC)) {
			sqlvarLen++;
		}

		if (p_sql3Field.value.column.sqlType == Sql3Type.SQL3TYPE_STR) {
			sqlvarLen++;
		}

		if (p_sql3Field.value.column.sqlType == Sql3Type.SQL3TYPE_WSTR) {
			sqlvarLen += 2;
		}

		if (p_sql3Field.value.column.sqlType != Sql3Type.SQL3TYPE_ROWID) {
			// DATA TYPE
			if (p_sql3Field.value.nativeConverter.getAttribute() == (char) FieldTypes.AttributeType.NUMERIC.getValue()) {
				p_sql3Field.value.column.scale = p_sql3Field.value.displayWidth + p_sql3Field.value.maxLength;
				p_sql3Field.value.column.length = p_sql3Field.value.maxLength;
			}
		}

		p_sql3Field.value.column.minValue = p_sql3Field.value.defaultValue;
		if (p_sql3Field.value.dataKind == FieldType.NUMERIC_STRING
				&& p_sql3Field.value.nativeConverter.getValueKind() == ValueKind.NORMAL) {
			p_sql3Field.value.column.sqlType = Sql3Type.SQL3TYPE_STR;
			p_sql3Field.value.column.sqlTypeCode++;
		}

		if (p_sql3Field.value.dataKind == FieldType.TIME_STRING) {
			if (p_sql3Field.value.ordinal == 0xFFFFFFFE) {
				char blanks[] = new char[sqlvarLen];
				for (int i = 0; i < sqlvarLen; i++) {
					blanks[i] = ' ';
				}
				p_sql3Field.value.column.minValue = new String(blanks);
			}
		}

		p_sql3Field.value.column.sqlTypeCode = sqlvarLen;
		p_sql3Field.value.column.affinityFlag = p_sql3Field.value.indicator;
		p_sql3Field.value.column.sqlTypeName = sqlvarName;
		p_sql3Field.value.column.affinity = p_sql3Field.value.nativeConverter;
		p_sql3Field.value.column.columnIndex = p_sql3Field.value.ordinal;

		Logger.getInstance().logDev("SqlvarFill(): <<<<<");
	}

	public final void fillSqlVarValue(SqlTypeInfo p_sqlVar, FieldMeta p_currSql3Field, int p_sqldataInd, boolean p_keep,
			int p_maskInd) {
		Holder<FieldMeta> f;

		Logger.getInstance().logDev("SqlvarValFill(): >>>>>");

		f = new Holder<FieldMeta>(p_currSql3Field);

		if (!p_keep) {
			fillSqlVar(f, true, true, false);
			p_currSql3Field = f.value;
		}

		if (Logger.getInstance().getLevel().compareTo(LogLevel.DEVELOPMENT) >= 0
				&& Logger.getInstance().getLevel() != LogLevel.BASIC) {
			SqlLogger.logNumber(p_sqlVar);
		}

		Holder<Object> minVal = new Holder<Object>(p_sqlVar.minValue);
		addSqldataValue(minVal, p_sqlVar.sqlTypeCode, p_sqlVar.sqlType, p_sqlVar.sqlTypeCode,
				p_currSql3Field.nativeConverter, p_currSql3Field.defaultValue.toString(), 3, p_sqlVar.isPrimary);

		p_sqlVar.minValue = minVal.value;

		Logger.getInstance().logDev("SqlvarValFill(): <<<<< ind - %1$s", p_currSql3Field.column.affinityFlag);
	}

	public final int createFile(ColumnInfo p_tblInf, List<DataSourceDef> keyList, RelFieldsMeta relFieldsMetaI) {

		int errcode = 0;

		DataSourceDef tbl = p_tblInf.converter;

		String mappedType = null;
		Sql3Type p_sql3t = null;
		DateConversion p_date_conv = null;
		int p_len = 0;
		boolean p_keep = true;
		String capType = null;
		ColumnAffinity affinityType = null;

		Logger.getInstance().logDev("FilCreate(): >>>>> table name - %1$s", p_tblInf.tableName);
		DbResult dbDef = databasesByName.get(p_tblInf.alias);

		String stat = String.format("CREATE TABLE %1$s (", p_tblInf.columnName);
		p_tblInf.position = tbl.fields.size();

		for (int ind = 0; ind < tbl.fields.size(); ind++) {
			DbField field = tbl.fields.get(ind);

			if ((field.getFieldType() == FieldType.TIME_STRING) && (0 != field.getDateTimePart())) {
				continue;
			}

			int len = 0;
			String nativeName = tbl.fields.get(ind).getDbName();
			len = field.getLength();

			if (p_keep) {
				p_keep = false;
			} else {
				stat += ",";
			}

			Logger.getInstance().logDev("FilCreate(): idx = %1$s, field_type[0] = %2$s,len = %3$s", ind,
					field.getFieldType(), len);
			stat += String.format("%1$s ", nativeName);

			String type = field.getDbType();
			if (StringHelper.isNullOrEmpty(type)) {
				Holder<String> nuStat = new Holder<String>(mappedType);
				Holder<Integer> tmp = new Holder<Integer>(p_len);
				Holder<Sql3Type> tmp2 = new Holder<Sql3Type>(p_sql3t);
				Holder<DateConversion> tmp3 = new Holder<DateConversion>(p_date_conv);
				Holder<String> tmp4 = new Holder<String>(capType);
				Holder<ColumnAffinity> tmp5 = new Holder<ColumnAffinity>(affinityType);
				mapToSql3Type(tbl, field, nuStat, tmp, tmp2, tmp3, tmp4, false, false, tmp5);
				mappedType = nuStat.value;
				p_len = tmp.value;
				p_sql3t = tmp2.value;
				p_date_conv = tmp3.value;
				capType = tmp4.value;
				affinityType = tmp5.value;
				stat += mappedType;

			} else {
				stat += type;
			}

			if (!field.isNullAllowed()) {
				stat += " NOT NULL";
			} else {
				stat += " NULL";
			}

			int defSize = StringHelper.isNullOrEmpty(field.getDbDefaultValue()) ? 0
					: field.getDbDefaultValue().length();

			if (defSize > 0) {
				String cTemp = field.getDbDefaultValue();

				boolean apply = true;
				if (!StringHelper.isNullOrEmpty(cTemp)) {
					if (defSize <= "NO DEFAULT".length()) {
						apply = !cTemp.toUpperCase().equals("NO DEFAULT");
					}

					if (apply) {
						if (field.getAttribute() == FieldTypes.AttributeType.UNICODE.getValue()) {
							if (cTemp.contains("'")) {
								stat += String.format(" DEFAULT %1$s", cTemp);
							} else {
								stat += String.format(" DEFAULT '%1$s'", cTemp);
							}

						} else {
							stat += String.format(" DEFAULT %1$s", cTemp);
						}
					}
				}

			}
		}

		sqlText = stat;

		if (p_tblInf.dataType != RepairMode.REINDEX) {
			errcode = addIndexes(p_tblInf, SqliteConstants.OpenMode.CREATE_MODE, true);

		} else {
			errcode = addIndexes(p_tblInf, SqliteConstants.OpenMode.REINDEX_OPEN_MODE, true);

		}

		if (errcode != 0) {
			errcode = ErrorCode.BAD_CREATE.getValue();
		} else {
			errcode = addRelations(p_tblInf, keyList, relFieldsMetaI);
		}

		if (errcode != 0) {
			errcode = ErrorCode.BAD_CREATE.getValue();
		}

		// Append ')' to create stmt.
		sqlText += ")";
		Logger.getInstance().logDev("FilCreate(): <<<<< sql3_stmt = %1$s", sqlText);

		if (errcode != 0) {
			ErrorCode.BAD_CREATE.getValue();
		}

		errcode = executor.executeImmediate(sqlText, dbDef);

		Logger.getInstance().logDev("FilCreate(): <<<<< errcode = %1$s", errcode);
		return errcode;
	}

	public final int checkFileExists(ColumnInfo p_tblInf) {

		Logger.getInstance().logDev("FileExist(): >>>>>");
		DbResult d = databasesByName.get(p_tblInf.alias);
		int errcode = executor.fileExists(d, p_tblInf.tableName);

		Logger.getInstance().logDev("FileExist(): <<<<< errcode = %1$s", errcode);
		return errcode;
	}

	public final int addIndexes(ColumnInfo tblInf, SqliteConstants.OpenMode keyMode, boolean p_add_without_key) {
		int errcode = 0;
		int primary_ordinal = 9999;

		Logger.getInstance().logDev("AddIndexes(): >>>>> number = %1$s", tblInf.converter.keys.size());

		for (int i = 0; i < tblInf.converter.keys.size(); i++) {
			if (tblInf.converter.keys.get(i).hasMask(KeyFlag.KEY_TYPE_REAL)
					&& tblInf.converter.keys.get(i).hasMask(KeyFlag.KEY_CLUSTERED_MASK)) {
				primary_ordinal = i;
				break;
			}
		}

		for (int i = 0; i < tblInf.converter.keys.size(); i++) {
			if (tblInf.converter.keys.get(i).hasMask(KeyFlag.KEY_TYPE_REAL)) {
				if (!p_add_without_key) {
					sqlText = "";
				}

				errcode = addIndex(tblInf, i, (i == primary_ordinal) ? true : false, keyMode, p_add_without_key);
			}

			if (errcode != 0) {
				break;
			}
		}

		Logger.getInstance().logDev("AddIndexes(): <<<<< errorCode = %1$s", errcode);
		return errcode;
	}

	public final int addIndex(ColumnInfo tblInf, int idx, boolean primary, SqliteConstants.OpenMode keyMode,
			boolean p_add_without_key) {
		int err = 0;
		String namePtr = "";
		DataSourceDef imf = tblInf.converter;
		KeyDef key = imf.keys.get(idx);
		String unique = "UNIQUE";
		DbResult dbResult = databasesByName.get(tblInf.alias);

		Logger.getInstance().logDev("AddIndex(): >>>>> number = %1$s", idx);

		if (((key.hasMask(KeyFlag.KEY_DROP_REINDEX)) && (keyMode == SqliteConstants.OpenMode.REINDEX_CLOSE_MODE))
				|| ((!key.hasMask(KeyFlag.KEY_DROP_REINDEX))
						&& (keyMode == SqliteConstants.OpenMode.REINDEX_OPEN_MODE))
				|| (keyMode == SqliteConstants.OpenMode.CREATE_MODE)) {
			// check need of DESC/ASC
			if (key.hasMask(KeyFlag.KEY_PRIMARY_MASK) && p_add_without_key) {
				namePtr = buildKeyName(tblInf.converter.getName(), key);

				sqlText += String.format(", CONSTRAINT %1$s PRIMARY KEY (", namePtr);

				for (int i = 0; i < key.segments.size(); i++) {
					KeySegment keySegment = key.segments.get(i);
					DbField field = keySegment.getField();

					if ((field.getFieldType() == FieldType.TIME_STRING) && (0 != field.getDateTimePart())) {
						continue;
					}

					if (i > 0) {
						sqlText += ", ";
					}

					namePtr = keySegment.getField().getDbName();
					sqlText += namePtr;

					if (keySegment.hasMask(SegmentFlag.SEG_DIR_ASCENDING_MASK)) {
						sqlText += " DESC";
					}
				}
				sqlText += ")";

			} else if (!key.hasMask(KeyFlag.KEY_PRIMARY_MASK) && !p_add_without_key) {

				unique = !key.hasMask(KeyFlag.UNIQUE_KEY_MODE_MASK) ? "" : unique;

				namePtr = buildKeyName(tblInf.converter.getName(), key);
				sqlText += String.format("CREATE %1$s INDEX %2$s ", unique, namePtr);
				sqlText += String.format("ON %1$s (", tblInf.columnName);

				for (int i = 0; i < key.segments.size(); i++) {
					KeySegment keySegment = key.segments.get(i);
					DbField field = keySegment.getField();

					if ((field.getFieldType() == FieldType.TIME_STRING) && (0 != field.getDateTimePart())) {
						continue;
					}

					if (i > 0) {
						sqlText += ", ";
					}

					namePtr = keySegment.getField().getDbName();
					sqlText += namePtr;

					if (keySegment.hasMask(SegmentFlag.SEG_DIR_DESCENDING_MASK)) {
						sqlText += " DESC";
					}
				}
				sqlText += ")";

				err = executor.executeImmediate(sqlText, dbResult);

				// SQLITE_DONE
				if (err == 101) {
					err = 0;
				}

			}

		} else {
			Logger.getInstance().logDev("AddIndex(): found CONSTRAINT - not added");
		}

		Logger.getInstance().logDev("AddIndex(): <<<<< errorCode = %d", err);

		return err;
	}

	public final int dropIndexes(ColumnInfo p_tblInf) {

		Logger.getInstance().logDev("DropIndexes(): >>>>> number of indexes to drop : %1$s",
				p_tblInf.converter.keys.size());

		int errorCode = 0;

		for (short s = 0; s < p_tblInf.converter.keys.size(); s++) {
			if (p_tblInf.converter.keys.get(s).hasMask(KeyFlag.KEY_TYPE_REAL)) {
				errorCode = dropIndex(p_tblInf, s);
			}

			if (errorCode != 0) {
				break;
			}
		}

		Logger.getInstance().logDev("DropIndexes(): <<<<< errorCode = %1$s", errorCode);
		return errorCode;
	}

	public final int dropIndex(ColumnInfo p_tblInf, short p_ind) {

		String x = "";

		Logger.getInstance().logDev("DropIndex(): >>>>> key to drop = %1$s", p_ind);
		if ((p_tblInf.converter.keys.get(p_ind).hasMask(KeyFlag.KEY_DROP_REINDEX))
				|| (p_tblInf.dataType != RepairMode.REINDEX)) {

			String indexName = p_tblInf.converter.keys.get(p_ind).getName();

			Holder<String> nuX = new Holder<String>(x);

			dropObject(p_tblInf.tableName, nuX);
			x = nuX.value;

			if (!StringHelper.isNullOrEmpty(indexName)) {

			}

			if (p_tblInf.converter.keys.get(p_ind).hasMask(KeyFlag.KEY_PRIMARY_MASK)) {

			}
		}

		Logger.getInstance().logDev("DropIndex(): <<<<< errorCode = %1$s", 0);
		return 0;
	}

	public final int startPosOpen(RecordSet recordSet, boolean hadAsterisk, boolean startPosAfterKey) {
		int errcode = 0;
		int joinStatus = 0;
		boolean hasRanges = (recordSet.getRanges().size() > 0 || recordSet.dbPos != null);
		boolean hasJoin = (recordSet.getSource().join != null);
		int exprCount = 0;

		Holder<CursorState> cursorState = new Holder<CursorState>(null);
		cursorState.value = cursorStates.get(recordSet);

		Holder<ColumnInfo> tempColumn = new Holder<ColumnInfo>(null);
		tempColumn.value = tableInfos.get(recordSet.getSource().dataSourceDef);
		ColumnInfo tblInf = tempColumn.value;

		Logger.getInstance().logDev("StartPosOpen(): >>>>> crsr.StrtposCnt = %1$s, lastPos = %2$s",
				cursorState.value.fetchOffset, hadAsterisk);

		if (hasRanges) {
			cursorState.value.maxBound = allocCursor("Range", cursorState.value.maxBound);

		} else {
			cursorState.value.minBound = allocCursor("Read", cursorState.value.minBound);

		}

		int mRequestedColumns = 0; // to include/exclude boundary

		if (!cursorState.value.isNewRecord) {
			mRequestedColumns = -1;
		}

		if (hasRanges) {
			// for each range get max/min value of each range segment
			if (recordSet.getLinkType() == LinkType.JOIN) {
				joinStatus = buildRanges(recordSet, true, mRequestedColumns);

				if (!cursorState.value.isNewRecord) {
					cursorState.value.joinStatus = joinStatus;
				}

				cursorState.value.hint = "";

				if (!StringHelper.isNullOrEmpty(sqlText)) {
					cursorState.value.hint = sqlText;
				}
			}
		}

		if ((hasJoin) || (tblInf.autoReopen)) {
			errcode = getKeyForStartPos(recordSet, hadAsterisk);

		}

		if (errcode != 101) {
			Cursor2 cursor;

			if (hasRanges) {
				cursor = cursors.get(cursorState.value.maxBound);

			} else {
				cursor = cursors.get(cursorState.value.minBound);

			}

			cursor.used = true;

			// Get the start positioning statement.
			if (startPosAfterKey) {
				exprCount = buildStartPosStmt(recordSet, false);

			} else {
				exprCount = buildStartPosStmt(recordSet, true);
			}

			if (recordSet.dbPos == null) {
				cursorState.value.fetchLimit = 0;
			} else {

				resetStatement(recordSet);

				cursorState.value.fetchLimit = buildDbPosCount(recordSet, sqlText);

				if (StringHelper.isNullOrEmpty(cursorState.value.extra) || cursorState.value.extra != sqlText) {
					cursorState.value.extra = "";
					cursorState.value.extra = sqlText;
				}
			}

			if (hasRanges) {
				cursorState.value.fetchCount = buildRanges(recordSet, false, mRequestedColumns);

				if (cursorState.value.fetchCount == -1) {
					Logger.getInstance().logDev("StartPosOpen(): <<<<< range statement error");
				} else {

					cursorState.value.queryText = "";

					if (!StringHelper.isNullOrEmpty(sqlText)) {
						cursorState.value.queryText = sqlText;
					}
				}

				if (cursorState.value.rightCursor != null) {
					cursorState.value.rightCursor.reset();
				} else {
					cursorState.value.rightCursor = new Sqlda(this);
				}

				if (!hasJoin && !tblInf.autoReopen) {
					cursorState.value.rightCursor
							.allocate(cursorState.value.fetchCount + cursorState.value.fetchLimit + 1);

					if (cursorState.value.fetchCount > 0) {
						joinStatus = cursorState.value.rightCursor.addRangeValues(recordSet, cursorState.value, false);
					}

					if (cursorState.value.fetchLimit > 0) {
						joinStatus += cursorState.value.rightCursor.addRangeValues(recordSet,
								cursorState.value.rightCursor.states.get(cursorState.value.fetchCount), false);
					}

					if (errcode == 0) {
						if (hadAsterisk) {
							int valueCount = cursorState.value.rightCursor.addStartPosValues(recordSet, joinStatus,
									cursorState.value.startKey, false, false) + joinStatus;

						} else {
							int valueCount = cursorState.value.rightCursor.addStartPosValues(recordSet, joinStatus,
									recordSet.getSource().getCurrentKey(), false, false) + joinStatus;

						}
					}
				} else {
					cursorState.value.rightCursor
							.allocate(cursorState.value.fetchCount + cursorState.value.fetchLimit + exprCount);

					if (cursorState.value.fetchCount > 0) {
						joinStatus = cursorState.value.rightCursor.addRangeValues(recordSet, cursorState.value, false);
					}

					if (cursorState.value.fetchLimit > 0) {
						joinStatus += cursorState.value.rightCursor.addRangeValues(recordSet,
								cursorState.value.rightCursor.states.get(cursorState.value.fetchCount), false);
					}

					if (exprCount > 0 && errcode == 0) {
						int valueCount = cursorState.value.tempCursor.bindValues(cursorState.value.rightCursor.states,
								joinStatus) + joinStatus;
					}
				}
			} else { // no range

				if (exprCount > 0) {
					if (cursorState.value.rightCursor != null) {
						cursorState.value.rightCursor.reset();

					} else {
						cursorState.value.rightCursor = new Sqlda(this);
					}

					if (!hasJoin && !tblInf.autoReopen) {
						cursorState.value.rightCursor.allocate(1);
						if (hadAsterisk) {
							cursorState.value.rightCursor.addStartPosValues(recordSet, 0, cursorState.value.startKey,
									false, false);

						} else {
							cursorState.value.rightCursor.addStartPosValues(recordSet, 0,
									recordSet.getSource().getCurrentKey(), false, false);
						}

					} else {
						cursorState.value.rightCursor.allocate(exprCount);

						cursorState.value.tempCursor.bindValues(cursorState.value.rightCursor.states, 0);
					}
				}
			}

			cursor.status = 0;
			if (errcode == 0) {
				errcode = startPosReopen(recordSet, startPosAfterKey);
			}

			Logger.getInstance().logDev("StartPosOpen(): <<<<< errcode = %1$s", errcode);
		}

		return errcode;
	}

}
