package com.torrazo.sql;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.j.d.model.ErrorCode;
import com.torrazo.richclient.j.d.model.ErrorHandler;
import com.torrazo.richclient.j.d.model.LinkType;
import com.torrazo.richclient.j.d.model.Range;
import com.torrazo.richclient.j.d.model.RangeType;
import com.torrazo.richclient.j.d.model.RecordSet;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.local.datasource.model.definition.DatabaseDefinition;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.datasource.definition.KeyDef;
import com.torrazo.richclient.datasource.definition.KeySegment;
import com.torrazo.support.DataTypes;
import com.torrazo.support.Logger;
import com.torrazo.support.types.StorageType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CursorHandler implements ErrorHandler {

	public String                               sqlText;
	public String                               errorMessage;
	public boolean                              autoReopen;
	public int                                  lastErrorCode;
	public long									lastStatus;
	public long									lastInsertRowId;
	public Object                               userData;

	public HashMap<DataSourceDef, ColumnInfo>   tableInfos = new HashMap<DataSourceDef, ColumnInfo>();               // table descriptions by data source
	public HashMap<String, DbResult>			databasesByName = new HashMap<String, DbResult>();          // connected databases by name
	public ArrayList<Cursor2>                   cursors = new ArrayList<Cursor2>();                // available cursors
	public HashMap<RecordSet, CursorState>		cursorStates = new HashMap<RecordSet, CursorState>();                 // cursor states by record set
	public ArrayList<QueryHandle>               statements = new ArrayList<QueryHandle>();               // statement handles
	public SqlExecutor							executor = new SqlExecutor(this);
	public int									defaultRowidIndex = 0; // index of the rowid field when the record set is not part of an outer link
	public boolean								enabled = true;
	public boolean								checkLocks = false;

	/// <summary>
	/// Insert a record into the table.
	/// </summary>
	/// <param name="recordSet">the record set holding the record to insert</param>
	/// <returns>
	/// ANY - if record inserted successfully<br>
	/// FILE_LOCKED - if the database is busy or locked<br>
	/// FILTER_AFTER_INSERT - if inserted row does not meet the cursor definition<br>
	/// others - errors defined in ErrorCode<br> 
	/// </returns>
	@Override
	public final ErrorCode insert(final RecordSet recordSet) {
		int                         blobSize      = 0;
		ErrorCode                   retcode       = ErrorCode.ANY;
		int                         sqlcode       = 0;
		ByteBuffer                  buffer;
		Holder<ColumnInfo>          ppTabInfo     = new Holder<ColumnInfo>(null);
		Holder<CursorState>         ppState       = new Holder<CursorState>(null);
		DbResult                    dbHandle;
		QueryHandle                 pQryHandle;
		long                        rowIdVal;	  
		int                         handle;

		ppTabInfo.value         = tableInfos.get(recordSet.getDefinition().dataSource);
		ColumnInfo ppTabInfo_0  = ppTabInfo.value;

		ppState.value           = cursorStates.get(recordSet);
		CursorState ppState_0   = ppState.value;

		Logger.getInstance().logSupport(true, "CrsrInsert(): >>>>>", new Object[0]);

		dbHandle = databasesByName.get(ppTabInfo_0.alias);
		Logger.getInstance().logSupport(true, "CrsrInsert(): database = %1$s, table name = %2$s",
				new Object[]{dbHandle.name, ppTabInfo_0.tableName});

		// no fields defined, nothing to insert
		if (recordSet.getDefinition().getFields().size() == 0) {
			return retcode;
		}
		if (!isKeyComplete(recordSet)) {
			Logger.getInstance().logSupport(true, "CrsrInsert(): Not all position key segments in data view, insert not allowed !!!",
					new Object[0]);
			ppState_0.hasRows = false;
		} else
			ppState_0.hasRows = true;

		if (!ppState_0.hasRows) {
			errorMessage = "";
			errorMessage = "SQLite: Insert failed, not all position key segments in magic data view";
			Logger.getInstance().logSupport(true, "CrsrInsert(): <<<<< Not all position key segments in magic data view, insert failed\n",
					new Object[0]);
			retcode = ErrorCode.UPDATE_FAIL;
			return retcode;
		}

		//alloc statement 
		ppState_0.blockBound = allocStmt("sInsert", ppState_0.blockBound, ppTabInfo_0.alias);

		pQryHandle = statements.get(ppState_0.blockBound);

		// implizit transactions per table for write operations
		if(checkLocks && !dbHandle.success){
			sqlcode = executor.beginTransaction(dbHandle);
			if(sqlcode != 0){
				sqlcode = -4; // prepare error if failed
			}else{
				dbHandle.success = true;
			}
		}

		if (!pQryHandle.isOpen) { // not yet prepared
			handle = buildInsertStmt(recordSet);

			ppState_0.groupClause = sqlText;

			pQryHandle.url = "";
			// save sql text for future use
			pQryHandle.url = sqlText;

			// rebuild the parameter sqlda in any case
			if (ppState_0.endCursor != null)
				ppState_0.endCursor.free();
			ppState_0.endCursor = new Sqlda(this);

			if (ppTabInfo_0.nullable) { // record has no rowid
				ppState_0.endCursor.allocate(handle);
			} else { // take care of rowid
				ppState_0.endCursor.allocate(handle + 1);
			}

			Holder<Boolean> ppState_0_blocked=new Holder<Boolean>(false);
			initNullIndicators(ppState_0, recordSet, true, ppState_0_blocked);

			// bind sqlda to the record set
			ppState_0.endCursor.bindInput(recordSet, pQryHandle.isOpen);

			sqlcode = executor.prepare(databasesByName.get(ppTabInfo_0.alias), pQryHandle, null);

		} else {
			if (recordSet.getDefinition().getCount() > 0) {
			}

			Holder<Boolean> ppState_0_blocked=new Holder<Boolean>(false);
			initNullIndicators(ppState_0, recordSet, true, ppState_0_blocked);

			// bind sqlda to the record set
			ppState_0.endCursor.bindInput(recordSet, pQryHandle.isOpen);
		}

		if (sqlcode == 0) {
			Holder<Long> pRowID=new Holder<Long>((long) 0);
			// execute prepared statement
			sqlcode = insertAndExec(recordSet, pQryHandle, ppState_0.endCursor, pRowID);
			rowIdVal=pRowID.value;
			if(Logger.getInstance().getLevel().compareTo(Logger.LogLevel.DEVELOPMENT)>=0
					&& Logger.getInstance().getLevel()!=Logger.LogLevel.BASIC)
				SqlLogger.logSqlda(ppState_0.endCursor, "parameter sqlda for Insert");

			if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.SUPPORT)>=0) {
				buildSql3Statement(ppState_0.groupClause, recordSet.getDefinition().dataSource, ppState_0.endCursor, pQryHandle, true);
				Logger.getInstance().logSupport(true, "\tSTMT: %1$s", new Object[]{pQryHandle.sqlText});
			}
		}else{
			rowIdVal=0;
		}

		if ((sqlcode == SqliteConstants.ResultCode.Ok.getCode() || sqlcode == ErrorCode.FILTER_AFTER_INSERT.getValue())
				&& lastStatus == 0) {
			if(!ppTabInfo_0.nullable){
				lastInsertRowId = executor.lastInsertRowId(databasesByName.get(ppTabInfo_0.alias));
				// get rowid and store it reduced to 4 bytes
				ppState_0.endCursor.sqlvars.get(ppState_0.endCursor.capacity - 1).minValue = lastInsertRowId;

				blobSize = 4;
				// fill blob buffer with length of blob
				buffer = ByteBuffer.allocate(4);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				blobSize = copyBytes(buffer.putInt(blobSize).array(), ppState_0.blobData, 0);

				// fill blob buffer with reduced rowid
				int value = Integer.parseInt(ppState_0.endCursor.sqlvars.get(ppState_0.endCursor.capacity - 1).minValue.toString());   
				buffer = ByteBuffer.allocate(4);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				blobSize = copyBytes(buffer.putInt(value).array(), ppState_0.blobData, blobSize); 

				recordSet.getDefinition().getDbPos().set(ppState_0.blobData);

				if(ppTabInfo_0.readConverter!=null){
					setNewIdentity(recordSet);
				}
			}else{
				buildDbposFromBuf(recordSet.getDefinition().getDbPos(), recordSet, rowIdVal, true);
			}
		}

		// map the SQLite status to a gateway error code
		switch (SqliteConstants.ResultCode.fromCode((int) lastStatus)) {
			case Full:
				retcode = ErrorCode.UPDATE_FAIL;
				errorMessage = "";
				errorMessage = "SQL3 Gateway: Insufficient Memory Error.";
				break;
			case Ok:
				if (sqlcode == 1){
					retcode = ErrorCode.UPDATE_FAIL;
				}else
					retcode = ErrorCode.fromValue(0);
				break;
			case Constraint:
				retcode = this.getSqlError();
				break;
			case ReadOnly:
				retcode = ErrorCode.READ_ONLY;
				break;
			case Busy:
			case Locked:
				retcode = ErrorCode.FILE_LOCKED;
				break;
			default:
				retcode = ErrorCode.UPDATE_FAIL;
				break;
		}

		lastStatus = 0;
		if (retcode == ErrorCode.ANY && sqlcode == ErrorCode.FILTER_AFTER_INSERT.getValue())
			retcode = ErrorCode.FILTER_AFTER_INSERT;

		Logger.getInstance().logSupport(true, "CrsrInsert(): <<<<< retcode = %1$s\n", new Object[]{retcode});
		return retcode;
	}

	@Override
	public final ErrorCode getLastError(final DatabaseDefinition database, boolean clear, Holder<Integer> errorCode, Holder<String> errorText) {
		ErrorCode     retcode     = ErrorCode.ANY;

		errorCode.value = this.lastErrorCode;

		Logger.getInstance().logSupport(true, "lastError(): >>>>> database = %1$s", new Object[]{database.getLabel()});
		if (StringHelper.isNullOrEmpty(database.getDescription())) {
			errorText.value = "SQLite: Connection to database failed - No database name given";
			Logger.getInstance().logSupport(true, "lastError(): <<<<<  %1$s\n", new Object[]{errorText.value});
			return retcode;
		}

		errorText.value = this.errorMessage;

		if (clear) {
			this.lastErrorCode  = 0;
			lastStatus          = 0;
			autoReopen          = true;
			errorMessage        = "";
		}

		Logger.getInstance().logSupport(true, "lastError(): <<<<< %1$s\n", new Object[]{errorText.value});
		return retcode;
	}

	/// <summary>
	/// Disconnect a database from SQLITE3.</br>
	/// no table defintion may be linked to the database.</br>
	/// </summary>
	/// <param name="servername">- the name identifying the database</param>
	/// <param name="errmsg">- name of a table still open on the database</param>
	/// <returns> ANY - All is well.</br>
	///           DATASOURCE_OPEN - a table of the database is still open (errmsg contains its name).</br>
	///           UNMAPPED - database not connected or connection cannot be closed.</br>
	///           </returns>
	@Override
	public final ErrorCode disconnect(final String servername, Holder<String> errmsg) {
		DbResult    pSqlHandle;
		int         connidx   = 0;
		ErrorCode   retcode   = ErrorCode.ANY;

		errmsg.value      = "";

		Logger.getInstance().logDev("DbDisconnect(): >>>>> database = {0} SQL3 connection cnt = {1}", servername, databasesByName.size());

		if (StringHelper.isNullOrEmpty(servername)) {
			connidx = 9998;
		} else {
			boolean idxcnt = false;
			boolean open = false;
			for (Iterator<Map.Entry<String, DbResult>> it = databasesByName.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, DbResult> entry=it.next();
				pSqlHandle = entry.getValue();
				if (pSqlHandle.name.equals(servername))
				{
					for (Iterator<Map.Entry<DataSourceDef, ColumnInfo>> it2 = tableInfos.entrySet().iterator(); it2.hasNext();) {
						Map.Entry<DataSourceDef, ColumnInfo> entry2=it2.next();
						ColumnInfo cti = entry2.getValue();
						if (cti.alias == pSqlHandle.name) {
							errmsg.value    = cti.columnName;
							open            = true;
							retcode=ErrorCode.DATASOURCE_OPEN;
							break;
						}
					}

					if (open) {
						idxcnt = true;
						continue;
					}

					// all tables closed, disconnect database from engine
					if (executor.close(pSqlHandle) == 0)
					{
						pSqlHandle.name      = null;
						pSqlHandle.database  = null;

						databasesByName.remove(servername);

						idxcnt = true;
					}
					else {
						retcode = ErrorCode.UNMAPPED;
						idxcnt  = true;
						break;
					}
					idxcnt = true;
					break;
				}
			}

			if (!idxcnt) {
				retcode = ErrorCode.UNMAPPED;
				connidx = 0;
			}
		}

		Logger.getInstance().logDev("DbDisconnect(): <<<<< connection = {0}", connidx);
		return retcode;
	}

	@Override
	public ErrorCode execute(final DatabaseDefinition database, final String stmt,
			final DataTypes.FieldType[] types,
			Holder<Object[]> values, final DbField[] targets) {
		values.value = new Object[0];
		DbResult  dbHandle;
		int       connidx;

		ErrorCode retcode = ErrorCode.ANY;

		connidx = connectDb(database);
		if (connidx == 9998) {
			Logger.getInstance().logSupport(true, "SQLExecute(): <<<<< no database name given", new Object[0]);
			return ErrorCode.BAD_SQL_COMMAND;
		}

		dbHandle = databasesByName.get(database.getDescription());

		Holder<Object[]> ppValues=new Holder<Object[]>(null);
		
		// execute statement and return resultset if any
		connidx = executor.executeStatement(stmt, dbHandle, true, ppValues);

		Object[] _values=ppValues.value;
		
		if (_values.length > 0) {
			// if statement returns data return field-values to caller
			values.value = new Object[types.length];
			for (int idx = 0; idx < values.value.length && idx<_values.length; idx++) {
				values.value[idx] = convertValue(_values[idx], types[idx], targets[idx]);
				Holder<DbField> target=new Holder<DbField>(targets[idx]);
				targets[idx].setDataType(resolveColumnType(types[idx], values.value[idx], target));
				targets[idx]=target.value;
			}
		}

		retcode=connidx != 0 ? ErrorCode.BAD_SQL_COMMAND : ErrorCode.ANY;

		return retcode;
	}

	public final int countKeySegments(ColumnInfo tableinfo, List<DataSourceDef> ppTbls, DatabaseDefinition database) {
		return 0;
	}

	public final char computeRangeMode(RecordSet recordSet, Range range, DbField dbField, boolean lel, char lec) {
		boolean     zero;
		boolean     datefix;
		boolean     tsAdjusted;
		boolean     savedMinPartial;
		boolean     savedMaxPartial;

		// determine first if left range value and right range value are the same value
		if (range.getMin().getBound().getValue() != null
				&& range.getMax().getBound().getValue() != null
				&& range.getMin().getBound().getValue().equals(range.getMax().getBound().getValue())
				&& range.getMin().getBound().isNull() == range.getMax().getBound().isNull()
				&& (!lel || lec != '\u0001' || dbField.getType() != StorageType.DATE_STRING)) {
			zero = true;
		} else {
			zero = false;
		}

		// special DATE/TIME handling for fields linked by a sequence number
		timeHandling: {
			if (dbField.getSequenceNumber() > 0) {
				if (dbField.getType() == StorageType.DATE_STRING && zero) {
					if (range.getMin().getType() == RangeType.RANGE_MIN_MAX) {
						range.getMin().setType(RangeType.RANGE_PARAM);
						range.getMax().setType(RangeType.RANGE_PARAM);
						zero = false;
						datefix = true;
					} else {
						zero = false;
						datefix = false;
					}
				} else {
					datefix = false;
				}

				// Time handling -> search the linked field in the range list and mark left/right bounds as partial
				if (dbField.getType() == StorageType.TIME_STRING) {
					ArrayList<Range> rl = recordSet.getRanges();
					for (int r = 0; r < recordSet.getRanges().size(); r++) {
						Range r_tmp = rl.get(r);

						final DbField rs = (DbField) recordSet.getDefinition().getFields().get(r_tmp.getFieldIndex());
						if (rs.getFieldNumber() == dbField.getSequenceNumber()) {
							savedMinPartial = range.getMin().isPartial();
							savedMaxPartial = range.getMax().isPartial();
							if (r_tmp.getMin().getType() != RangeType.RANGE_NO_VAL && range.getMin().getType() != RangeType.RANGE_NO_VAL) {
								range.getMin().setPartial(true);
							}
							if (r_tmp.getMax().getType() != RangeType.RANGE_NO_VAL && range.getMax().getType() != RangeType.RANGE_NO_VAL) {
								range.getMax().setPartial(true);
							}
							tsAdjusted = true;
							break timeHandling;
						}
					}
				}
				tsAdjusted = false;
				savedMaxPartial = false;
				savedMinPartial = false;
			} else {
				datefix = false;
				savedMinPartial = false;
				tsAdjusted = false;
				savedMaxPartial = false;
			}
		}

		int range_mode;
		if (range.getMin().getType() == RangeType.RANGE_MIN_MAX && (!lel || lec != '\u0001') && !range.getMin().isPartial()) {
			range_mode = range.getMin().getBound().isNull() ? 5 : 4;
		} else if ((range.getMin().getType() == RangeType.RANGE_PARAM && range.getMax().getType() == RangeType.RANGE_PARAM
				|| range.getMin().getType() == RangeType.RANGE_MIN_MAX && lel && lec == '\u0001')
				&& !range.getMin().isPartial() && !range.getMax().isPartial()) {
			// both bounds given
			if (!range.getMin().getBound().isNull() && !range.getMax().getBound().isNull()) {
				if (zero) {
					range_mode = 4;
				} else if (dbField.isAlphaString() && !StringHelper.isNullOrEmpty(range.getMin().getBound().getValue().toString())
						&& StringHelper.isNullOrEmpty(range.getMax().getBound().getValue().toString())) {
					range_mode = 1;
				} else if (dbField.isAlphaString() && StringHelper.isNullOrEmpty(range.getMin().getBound().getValue().toString())
						&& !StringHelper.isNullOrEmpty(range.getMax().getBound().getValue().toString())) {
					range_mode = 2;
				} else {
					range_mode = 3;
				}
			} else if (range.getMin().getBound().isNull() && !range.getMax().getBound().isNull()) {
				range_mode = 7;
			} else if (!range.getMin().getBound().isNull() && range.getMax().getBound().isNull()) {
				range_mode = 6;
			} else {
				range_mode = 5;
			}
		} else if (range.getMin().getType() == RangeType.RANGE_PARAM && !range.getMin().isPartial()
				&& (range.getMax().getType() != RangeType.RANGE_PARAM
				|| range.getMax().getType() == RangeType.RANGE_PARAM && range.getMax().isPartial())) {
			// only left bound given
			range_mode = range.getMin().getBound().isNull() ? 5 : 1;
		} else if (range.getMax().getType() == RangeType.RANGE_PARAM && !range.getMax().isPartial()
				&& (range.getMin().getType() != RangeType.RANGE_PARAM
				|| range.getMin().getType() == RangeType.RANGE_PARAM && range.getMin().isPartial())) {
			// only right bound given
			range_mode = range.getMax().getBound().isNull() ? 5 : 2;
		} else {
			range_mode = 8;
		}

		// restore the range flags changed for DATE and TIME handling
		if (tsAdjusted) {
			range.getMin().setPartial(savedMinPartial);
			range.getMax().setPartial(savedMaxPartial);
		}

		if (datefix) {
			range.getMin().setType(RangeType.RANGE_MIN_MAX);
		}

		return (char) range_mode;
	}

	public final void buildSqldaKey(final RecordSet recordSet, KeyDef ppKey, ArrayList<SqlTypeInfo> tps, boolean btn) {
		DataSourceDef    ppTbl         = recordSet.getDefinition().dataSource;
		short            associatedIdx;
		short            colIdx        = 0;
		boolean          sortKeyIsUniqueKey;
		boolean          uniqueKeyWithNullables;
		DbField          pFld;
		FieldMeta		 mo            = new FieldMeta();
		String           date          = null;
		Holder<CursorState>	    ppState       = new Holder<CursorState>(null);

		ppState.value   = cursorStates.get(recordSet);
		CursorState ppState_0 = ppState.value;

		Holder<ColumnInfo>	    ppTabInfo       = new Holder<ColumnInfo>(null);

		ppTabInfo.value   = tableInfos.get(ppTbl);    
		ColumnInfo ppTabInfo_0 = ppTabInfo.value;


		Logger.getInstance().logDev("SQL3SqldaGetKey(): >>>>> ");

		sortKeyIsUniqueKey        = ppKey.hasFlag(KeyDef.KeyFlag.UNIQUE_KEY_MODE_MASK);
		uniqueKeyWithNullables    = isKeyNullable(recordSet, true);

		// place null indicators at sqlvars fields
		if (btn) {
			Holder<Boolean> ppState_0_blocked = new Holder<Boolean>(false);
			initNullIndicators(ppState_0, recordSet, false, ppState_0_blocked);
		}

		// initialize sqlda field descriptions for each key segment
		for (int seg = 0; seg < ppKey.segments.size(); seg++) {
			final KeySegment seg_o = ppKey.segments.get(seg);

			mo.label  = seg_o.getField().getName();
			pFld   = seg_o.getField();

			Logger.getInstance().logDev("SQL3SqldaGetKey(): fld_idx = %1$s, name = %2$s", recordSet.getFieldIndex(seg_o.getField()), mo.label);

			// set length of column
			mo.length = pFld.getSize();

			// zero terminated strings report their terminator in the length, adjust it
			if (pFld.getType() == StorageType.ALPHA_ZSTRING)
				mo.length--;
			if (pFld.getType() == StorageType.UNICODE_ZSTRING)
				mo.length -= 2;

			associatedIdx = colIdx++;
			// link to associated description sqlvar
			mo.column = tps.get(associatedIdx);

			mo.nativeConverter = seg_o.getField();
			mo.fieldValue   = recordSet;

			mo.valueConverter = ppTbl;

			mo.dataKind  = pFld.getType();
			mo.displayWidth = pFld.getLength();
			mo.maxLength = pFld.getOffset();
			mo.isNullable = pFld.isNullable();

			if (pFld.getSequenceNumber() != 0) {
				// link to the segment holding the field with the sequence number
				if (pFld.getType() == StorageType.TIME_STRING) {
					mo.ordinal = -2;
				} else {
					int i = 0;
					for (i =0; i <ppKey.segments.size(); i++) {
						KeySegment seg_i = ppKey.segments.get(i);
						if (seg_i.getField().getFieldNumber() == pFld.getSequenceNumber()) {
							break;

						}
					}
					if (i < ppKey.segments.size()) {
						mo.ordinal = i;
					} else {
						mo.ordinal = -1;
					}
				}
			} else {
				mo.ordinal = -1;
			}



			// fill value buffer with the actual parameter value
			if (btn) {
				boolean is_d = pFld.getType() == StorageType.DATE_STRING
						&& getDateConversion(ppTbl, pFld) != SqliteConstants.DateConversion.DATE_TO_SQLCHAR
						|| pFld.getType() == StorageType.TIME_STRING
						&& getDateConversion(ppTbl, pFld) == SqliteConstants.DateConversion.DATE_TO_DATE;

				getDbCrsrIndex(recordSet, seg_o.getField());
				mo.precision = ppState_0.segmentPositions.get(recordSet.getFieldIndex(seg_o.getField())).intValue();

				mo.defaultValue = recordSet.getRecord().getValue(recordSet.getFieldIndex(pFld));

				if (is_d) {
					Holder<FieldMeta> moHolder = new Holder<FieldMeta>(mo);
					fillSqlVar(moHolder, true, true, false);
					mo = moHolder.value;

					Holder<String> dateHolder = new Holder<String>(date);
					if (pFld.getSequenceNumber() != 0)
					{
						sql3DateToInternal((String)mo.defaultValue, dateHolder, pFld.getStorageSize());
					}
					else if (pFld.getType() == StorageType.TIME_STRING) {
						sql3TimeToInternal((String)mo.defaultValue, dateHolder);
					} else {
						sql3DateToInternal((String)mo.defaultValue, dateHolder, pFld.getStorageSize());
					}
					date = dateHolder.value;
					mo.column.minValue = date;
				} else {

					fillSqlVarValue(mo.column, mo, associatedIdx, false, 3) ;
				}
			} else {
				// init retrieved columns
				Holder<FieldMeta> moHolder = new Holder<FieldMeta>(mo);
				fillSqlVar(moHolder, false, false, false) ;
				mo = moHolder.value;
			}
		}

		// we have to get TID as key value only if
		// - sort key is not unique, or unique but one of its components can be NULL
		// - and the table does have a rowid
		if ((!sortKeyIsUniqueKey ||
				sortKeyIsUniqueKey && uniqueKeyWithNullables) &&
				!ppTabInfo_0.nullable) {
			Logger.getInstance().logDev("SQL3SqldaGetKey(): using sqlvar[%1$s] for TID", colIdx);

			associatedIdx = colIdx++;

			// link column buffer to sqlda sqlvar
			mo.column = tps.get(associatedIdx);
			mo.label = "rowid";
			mo.dataKind  = StorageType.fromCode(0);
			mo.displayWidth = 0;
			mo.maxLength = 0;
			mo.fieldValue = recordSet;
			mo.valueConverter = recordSet.getDefinition().dataSource;

			mo.isNullable = false;
			mo.length     = 4;
			mo.ordinal = -1;
			if (recordSet.getLinkType() == LinkType.PART_OF_OUTER)
				mo.precision = ppState_0.segmentPositions.get(colIdx - 1).intValue();
			else
				mo.precision = defaultRowidIndex;


			mo.column.sqlType         = SqliteConstants.Sql3Type.SQL3TYPE_ROWID;
			mo.column.isNullableType  = false;
			mo.column.sqlTypeName     = "SQL3TYPE_ROWID";
			mo.column.storageClass    = SqliteConstants.ColumnAffinity.TYPE_AFFINITY_INTEGER;

			fillSqlVar(new Holder<FieldMeta>(mo), false, false, false);

			Logger.getInstance().logDev("SQL3SqldaGetKey():  table with non unique sort key - using TID as unique rowid");
		}

		Logger.getInstance().logDev("SQL3SqldaGetKey(): <<<<< ");
		return;
	}



}
