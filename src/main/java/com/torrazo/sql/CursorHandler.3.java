package com.torrazo.sql;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.j.d.model.AccessFlag;
import com.torrazo.richclient.j.d.model.LinkType;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.KeyDef;
import com.torrazo.support.Logger;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * SQL cursor implementation of the ErrorHandler interface
 */
public class CursorHandler implements com.torrazo.richclient.j.d.model.ErrorHandler {

	public String sqlText;
	public String errorMessage;
	public boolean active;
	public long lastStatus;
	public String tableAlias;
	public Object userData;
	public HashMap<DataSourceDef, ColumnInfo> tableInfos = new HashMap<DataSourceDef, ColumnInfo>();	// Table info by DataSourceDef
	public HashMap<String, DbResult> databasesByName = new HashMap<String, DbResult>();			// DbResult objects by database alias
	public ArrayList<Cursor2> cursors = new ArrayList<Cursor2>();								// Cursors, addressed by index
	public HashMap<com.torrazo.richclient.j.d.model.RecordSet, CursorState> cursorStates = new HashMap<com.torrazo.richclient.j.d.model.RecordSet, CursorState>();	// Per-cursor state by record set
	public ArrayList<QueryHandle> statements = new ArrayList<QueryHandle>();					// Statements, addressed by index
	public SqlExecutor executor = new SqlExecutor(this);
	public boolean checkLocks = false;

	@Override
	public final com.torrazo.richclient.j.d.model.ErrorCode getCurrent(final com.torrazo.richclient.j.d.model.RecordSet recordSet) {
		com.torrazo.richclient.j.d.model.ErrorCode retCode = com.torrazo.richclient.j.d.model.ErrorCode.ANY;
		Holder<CursorState> refCursorState = new Holder<CursorState>(null);

		refCursorState.value = this.cursorStates.get(recordSet);
		CursorState state = refCursorState.value;
		Logger.getInstance().logSupport(true, "CrsrGetCurr(): >>>>>");
		if (state.nextCursor == null) {
			state.nextCursor = new Sqlda(this);
		}
		if (state.childCursor == null) {
			state.childCursor = new Sqlda(this);
		}

		Holder<ColumnInfo> refColumnInfo = new Holder<ColumnInfo>(null);

		refColumnInfo.value = this.tableInfos.get(recordSet.getDefinition().dataSourceDefinition);
		boolean found = refColumnInfo.value != null;
		ColumnInfo colInfo = refColumnInfo.value;
		DbResult database = null;
		if (found) {
			database = this.databasesByName.get(colInfo.alias);
		}

		Logger.getInstance().logSupport(true, "CrsrGetCurr(): database = %1$s, table name = %2$s, lock = %3$s", database.name, colInfo.tableName, (recordSet.getDefinition().hasFlag(AccessFlag.CURSOR_LOCK) ? "TRUE" : "FALSE"));
		this.lastStatus = 0L;
		
		state.startBound = this.allocCursor("Gcurr", state.startBound);
		Cursor2 cursor = this.cursors.get(state.startBound);
		QueryHandle stmt;
		if (recordSet.getDefinition().hasFlag(AccessFlag.CURSOR_LOCK)) {
			state.segBound = this.allocStmt("sGcurrlock", state.segBound, colInfo.alias);
			stmt = this.statements.get(state.segBound);
		}
		else {
			state.keyEnd = this.allocStmt("sGcurr", state.keyEnd, colInfo.alias);
			stmt = this.statements.get(state.keyEnd);
		}
		state.endKey = recordSet.getDefinition().getCurrentDbPos();
		int dbReturnCode = 0;
		boolean tmp = this.checkLocks && !database.success;
		if (tmp) {
			dbReturnCode = this.executor.beginTransaction(database);
			if (dbReturnCode != 0) {
				dbReturnCode = -4;
			}
			else {
				database.success = true;
			}
		}

		boolean lineage = !this.checkLocks;
		int joinMask = 0;
		if ((recordSet.getCursorType() == LinkType.JOIN) && (recordSet.getLinks().size() > 0)) {
			joinMask = this.buildRanges(recordSet, true, (state.isNewRecord || state.isLocked ? 0 : -1));
			if (StringHelper.isNullOrEmpty(state.hint) ? true : state.hint != this.sqlText) {
				state.hint = "";
				if (!StringHelper.isNullOrEmpty(this.sqlText)) {
					state.hint = this.sqlText;
				}
			}
		}

		int nullsMask;
		if (colInfo.nullable) {
			nullsMask = this.buildDbposRanges(recordSet, recordSet.getDefinition().getCurrentDbPos(), 0);
		}
		else {
			nullsMask = 0x1;
		}

		tmp = state.tableName != null ? state.tableName != this.sqlText : true;
		if (tmp) {
			state.tableName = this.sqlText;
		}

		if ((stmt.isOpen) && (!tmp)) {
			if (joinMask > 0) {
				cursor.childSqlda.bindRangeSide(recordSet, 1, true);
			}
			cursor.childSqlda.fromDbpos(recordSet, joinMask, recordSet.getDefinition().getCurrentDbPos(), false, true);
			if (!stmt.isDone) {
				dbReturnCode = this.executor.prepare(this.databasesByName.get(colInfo.alias), stmt, cursor);
			}
		}
		else {
			if (stmt.isDone) {
				this.executor.closeCursor(this.databasesByName.get(colInfo.alias), stmt);
			}

			if (cursor.nextSqlda != null) {
				cursor.nextSqlda.free();
			}

			if (cursor.childSqlda != null) {
				cursor.childSqlda.free();
			}

			if (colInfo.nullable) {
				state.nextCursor.allocate(recordSet.getDefinition().getFields().size());
				cursor.nextSqlda = state.nextCursor;
				cursor.nextSqlda.currentOutput(recordSet);

				state.atStart = recordSet.getDefinition().hasFlag(AccessFlag.CURSOR_LOCK);
				int range2 = nullsMask + joinMask;
				if (range2 > 0) {
					if (state.childCursor == null) {
						state.childCursor = new Sqlda(this);
					}
					state.childCursor.allocate(range2);
				}
				cursor.childSqlda = state.childCursor;

				if (StringHelper.isNullOrEmpty(state.filterText)) {
					this.sqlText = String.format("SELECT %1$s%2$s FROM %3$s WHERE", state.indexName, state.filterText, state.sortKey);
				}
				else {
					if (recordSet.getCursorType() == LinkType.JOIN) {
						this.sqlText = String.format("SELECT %1$s,%2$s FROM %3$s WHERE", state.indexName, state.filterText, state.alias);
					}
					else {
						this.sqlText = String.format("SELECT %1$s,%2$s FROM %3$s WHERE", state.indexName, state.filterText, state.sortKey);
					}
				}
				if ((recordSet.getCursorType() == LinkType.JOIN) && (state.hint != null)) {
					this.sqlText += String.format(" (%1$s) AND (%2$s)", state.hint, state.tableName);
				}
				else {
					this.sqlText += String.format(" (%1$s)", state.tableName);
				}
				if ((recordSet.getCursorType() == LinkType.JOIN) && (state.suffix != null)) {
					this.sqlText += String.format(" AND (%1$s)", state.suffix);
				}
			}
			else {
				if (recordSet.getCursorType() == LinkType.JOIN) {
					state.nextCursor.allocate(recordSet.getDefinition().getFields().size());
				}
				else {
					state.nextCursor.allocate((recordSet.getDefinition().getFields().size()));
				}
				cursor.nextSqlda = state.nextCursor;
				cursor.nextSqlda.currentOutput(recordSet);

				state.childCursor.allocate(joinMask + 1);
				cursor.childSqlda = state.childCursor;
				cursor.childSqlda.sqlvars.get(joinMask).reset();

				String prefix = "";
				if (recordSet.getCursorType() == LinkType.JOIN) {
					prefix = this.tableAlias;
					prefix = String.format("%1$s.", state.keyNames.get((0)));
				}
				if (StringHelper.isNullOrEmpty(state.filterText)) {
					this.sqlText = String.format("SELECT %1$s FROM %2$s WHERE", state.indexName, state.sortKey, prefix);
				}
				else {
					if (recordSet.getCursorType() == LinkType.JOIN) {
						this.sqlText = String.format("SELECT %1$s,%2$s FROM %3$s WHERE", state.indexName, state.filterText, state.alias);
					}
					else {
						this.sqlText = String.format("SELECT %1$s,%2$s FROM %3$s WHERE", state.indexName, state.filterText, state.sortKey);
					}
				}
				if ((recordSet.getCursorType() == LinkType.JOIN) && (state.hint != null)) {
					this.sqlText += String.format(" (%1$s) AND %2$srowid = ?", state.hint, prefix);
				}
				else {
					this.sqlText += String.format(" %1$srowid = ?", prefix);
				}
				if ((recordSet.getCursorType() == LinkType.JOIN) && (state.suffix != null)) {
					this.sqlText += String.format(" AND (%1$s)", state.suffix);
				}
			}
			if (!stmt.isOpen || tmp) {
				stmt.url = this.sqlText;
			}
			cursor.cursorId = stmt.cursorId;

			cursor.childSqlda = state.childCursor;
			if (joinMask > 0) {
				cursor.childSqlda.bindRangeSide(recordSet, 1, false);
			}
			cursor.childSqlda.fromDbpos(recordSet, joinMask, recordSet.getDefinition().getCurrentDbPos(), false, false);

			dbReturnCode = this.executor.prepare(this.databasesByName.get(colInfo.alias), stmt, cursor);
		}
		if (dbReturnCode == 0) {
			if (recordSet.getDefinition().hasFlag(AccessFlag.CURSOR_LOCK)) {
				cursor.cursorId = state.segBound;
			}
			else {
				cursor.cursorId = state.keyEnd;
			}

			Holder<Integer> refRowcount = new Holder<Integer>(0);
			
			dbReturnCode = this.executor.executeQuery(cursor.childSqlda, stmt, this.databasesByName.get(colInfo.alias), refRowcount, false);
			int rowcount = refRowcount.value;
			
			if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.SUPPORT) >= 0) {
				this.buildSql3Statement(stmt.url, recordSet.getDefinition().dataSourceDefinition, cursor.childSqlda, stmt, false);
				Logger.getInstance().logSupport(true, "\tSTMT: %s", stmt.sqlText);
			}
		}
		else {
			retCode = com.torrazo.richclient.j.d.model.ErrorCode.BAD_SQL_COMMAND;
		}
		if (dbReturnCode == 0) {
			// Without a position index, fetch with the element count of the output sqlda
			long savedCount;
			if (!colInfo.nullable) {
				savedCount = state.startCursor.elementCount;
				state.startCursor.elementCount = cursor.nextSqlda.elementCount;
			}
			else {
				savedCount = 0L;
			}

			dbReturnCode = this.executor.fetch(cursor, state.startCursor);

			if (!colInfo.nullable) {
				state.startCursor.elementCount = (int) savedCount;
			}

			if (dbReturnCode != 0) {
				this.executor.closeCursor(this.databasesByName.get(colInfo.alias), stmt);
				retCode = com.torrazo.richclient.j.d.model.ErrorCode.LOST_RECORD;
			}
			if (dbReturnCode == 0) {
				state.startCursor.copyToBuffer(recordSet);
				state.startCursor.copyIndicators(recordSet, true);
			}
			if (lineage && stmt.isDone) {
				dbReturnCode = this.executor.closeCursor(this.databasesByName.get(colInfo.alias), stmt);
			}
		}
		else {
			if (stmt.isDone) {
				dbReturnCode = this.executor.closeCursor(this.databasesByName.get(colInfo.alias), stmt);
			}
		}

		SqliteConstants.ResultCode mask = SqliteConstants.ResultCode.fromCode((int) this.lastStatus);
		switch (mask) {
		
			case Busy:
			case Locked:
				retCode = com.torrazo.richclient.j.d.model.ErrorCode.FILE_LOCKED;
				break;
				
			default:
				break;
		}

		if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.DEVELOPMENT) >= 0 && Logger.getInstance().getLevel() != Logger.LogLevel.BASIC && dbReturnCode == 0) {
			SqlLogger.logSqlda(state.startCursor, " output sqlda for get current");
		}

		Logger.getInstance().logSupport(true, "CrsrGetCurr(): <<<<< returnCode = %d\n", retCode.getValue());

		return (retCode);
	}
	@Override
	public final com.torrazo.richclient.j.d.model.ErrorCode update(final com.torrazo.richclient.j.d.model.RecordSet recordSet) {
		com.torrazo.richclient.j.d.model.ErrorCode rc = com.torrazo.richclient.j.d.model.ErrorCode.fromCode(0);
		Holder<CursorState> refCurrentState = new Holder<CursorState>(null);
		refCurrentState.value = this.cursorStates.get(recordSet);
		CursorState state = refCurrentState.value;

		Holder<ColumnInfo> refColumnInfo = new Holder<ColumnInfo>(null);
		refColumnInfo.value = this.tableInfos.get(recordSet.getDefinition().dataSourceDefinition);
		ColumnInfo colInfo = refColumnInfo.value;
		KeyDef sKey = state.cursorSource;
		Logger.getInstance().logSupport(true, "CrsrUpdate(): >>>>>");

		if (recordSet.getDefinition().getFields().size() == 0) {
			return com.torrazo.richclient.j.d.model.ErrorCode.ANY;
		}

		DbResult database = this.databasesByName.get(colInfo.alias);
		Logger.getInstance().logSupport(true, "CrsrUpdate(): database = %1$s, table = %2$s", database.name, colInfo.tableName);
		this.lastStatus = 0L;
		boolean dbposChanged = false;
		int index;

		if (colInfo.nullable) {
			if (state.sortIndexes == null) {
				this.makeDbpoSegArray(recordSet);
			}
			for (index = 0; index < sKey.segments.size(); index++) {
				int fieldIndex = state.sortIndexes.get(index);
				if (fieldIndex >= recordSet.getDefinition().getFields().size()) {
					continue;
				}
				Boolean isDbposChanged = (Boolean) recordSet.getDefinition().getUpdatedFields().get(fieldIndex);
				if (isDbposChanged) {
					dbposChanged = true;
					break;
				}
			}
		}

		int dbReturnCode = 0;
		if (this.checkLocks && !database.success) {
			dbReturnCode = this.executor.beginTransaction(database);
			if (dbReturnCode != 0) {
				dbReturnCode = -4;
			}
			else {
				database.success = true;
			}
		}

		state.lastBound = this.allocStmt("sUpdate", state.lastBound, colInfo.alias);
		QueryHandle stmt = this.statements.get(state.lastBound);

		int bindMask[] = new int[recordSet.getDefinition().getFields().size()];
		for (index = 0; index < recordSet.getDefinition().getFields().size(); index++) {
			bindMask[index] = 0x1;
		}

		int recVersion = 0;
		int bindCount = this.buildUpdate(recordSet);

		if (bindCount > 0) {
			if (!StringHelper.isNullOrEmpty(state.joinClause) && state.joinClause == this.sqlText) {
				recVersion = state.parentCursor.capacity != bindCount ? 1 : 0;
			}
			else {
				recVersion = 1;
			}
			Logger.getInstance().logSupport(true, "CrsrUpdate(): No of fields to bind = %1$s", bindCount);

			if (recVersion == 0 && stmt.isOpen) {
				Holder<Boolean> refisBound = new Holder<Boolean>(false);
				
				this.bindCursorParams(state, recordSet, false, refisBound);
				boolean isBound = refisBound.value;
				dbReturnCode = state.parentCursor.bindUpdate(recordSet, bindMask, true);
			}
			else {
				if (state.parentCursor != null) {
					state.parentCursor.free();
				}
				state.parentCursor = new Sqlda(this);
				state.parentCursor.allocate(bindCount);
				
				Holder<Boolean> refisBound = new Holder<Boolean>(false);
				this.bindCursorParams(state, recordSet, false, refisBound);
				boolean isBound = refisBound.value;
				
				int sqliteRet = state.parentCursor.bindUpdate(recordSet, bindMask, false);
				
				if (sqliteRet == 0) {
					if (recVersion != 0) {
						state.joinClause = this.sqlText;
						stmt.url = this.sqlText;
					}
					if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.DEVELOPMENT) >= 0 && Logger.getInstance().getLevel() != Logger.LogLevel.BASIC) {
						SqlLogger.logSqlda(state.parentCursor, "parameter sqlda for update");
					}
				}
				dbReturnCode = this.executor.prepare(this.databasesByName.get(colInfo.alias),  stmt, null);
			}
			
			int rowsChanged = 0;
			if (dbReturnCode == 0) {
				Holder<Integer> refRowsChanged = new Holder<Integer>(0);
				dbReturnCode = this.executor.executeWithParams(state.parentCursor, stmt,  this.databasesByName.get(colInfo.alias), refRowsChanged, false);
				rowsChanged = refRowsChanged.value;
			}
			
			if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.SUPPORT) >= 0) {
				this.buildSql3Statement(stmt.url, recordSet.getDefinition().dataSourceDefinition, state.parentCursor, stmt, false);
				Logger.getInstance().logSupport(true, "\tSTMT: %1$s", stmt.sqlText);
			}
			if (dbReturnCode == SqliteConstants.ResultCode.Ok.getCode() && rowsChanged == 0) {
				dbReturnCode = 10;
				Logger.getInstance().logSupport(true, "CrsrUpdate() : update fail or Record has changed by another user");
			}
		}

		if (dbReturnCode == SqliteConstants.ResultCode.Ok.getCode() && dbposChanged) {
			Logger.getInstance().logDev("CrsrUpdate(): dbpos changed, building new dbpos");
			this.buildDbposFromBuf(recordSet.getDefinition().getCurrentDbPos(), recordSet, 0, false);
		}

		SqliteConstants.ResultCode mask = SqliteConstants.ResultCode.fromCode((int) this.lastStatus);
		
		switch (mask) {			
			case Ok:
				if (dbReturnCode == 1) {
					rc = com.torrazo.richclient.j.d.model.ErrorCode.UPDATE_FAIL;
				}
				else if (dbReturnCode == 10) {
					rc = com.torrazo.richclient.j.d.model.ErrorCode.NO_ROWS_AFFECTED;
				}
				else {
					rc = com.torrazo.richclient.j.d.model.ErrorCode.fromCode(0);
				}
				break;
				
			case Busy:
			case Locked:
				rc = com.torrazo.richclient.j.d.model.ErrorCode.FILE_LOCKED;
				break;
				
			case Full:
				rc = com.torrazo.richclient.j.d.model.ErrorCode.UPDATE_FAIL;
				this.errorMessage = "SQL3 Gateway: Insufficient Memory Error.";
				break;
				
			case ReadOnly:
				rc = com.torrazo.richclient.j.d.model.ErrorCode.READ_ONLY;
				break;
				
			case Constraint:
				rc = this.getSqlError();
				break;
				
			default:
				rc = com.torrazo.richclient.j.d.model.ErrorCode.UPDATE_FAIL;
				break;
			}
		this.lastStatus = 0L;
		Logger.getInstance().logSupport(true, "CrsrUpdate(): <<<<< retcode = %1$s\n", rc);

		return (rc);
	}

	@Override
	public final com.torrazo.richclient.j.d.model.ErrorCode delete2(com.torrazo.richclient.j.d.model.RecordSet recordSet) {
		com.torrazo.richclient.j.d.model.ErrorCode rc = com.torrazo.richclient.j.d.model.ErrorCode.fromCode(0);
		Logger.getInstance().logSupport(true, "CrsrDelete() >>>>>");

		Holder<CursorState> refCurrentState = new Holder<CursorState>(null);
		refCurrentState.value = this.cursorStates.get(recordSet);
		CursorState state = refCurrentState.value;
		Holder<ColumnInfo> refColumnInfo = new Holder<ColumnInfo>(null);
		refColumnInfo.value = this.tableInfos.get(recordSet.getDefinition().dataSourceDefinition);
		ColumnInfo colInfo = refColumnInfo.value;
		DbResult database = this.databasesByName.get(colInfo.alias);
		Logger.getInstance().logSupport(true, "CrsrDelete() : database = %1$s, table = %2$s", database.name, colInfo.tableName);

		int sqliteRet = 0;
		if (this.checkLocks && !database.success) {
			sqliteRet = this.executor.beginTransaction(database);
			if (sqliteRet != 0) {
				sqliteRet = -4;
			}
			else {
				database.success = true;
			}
		}

		state.deleteBound = this.allocStmt("sDelete", state.deleteBound, colInfo.alias);
		QueryHandle stmt = this.statements.get(state.deleteBound);

		int bindMask[] = new int[recordSet.getDefinition().getFields().size()];
		int index;
		for (index = 0; index < recordSet.getDefinition().getFields().size(); index++) {
			bindMask[index] = 0x1;
		}

		int bindCount = this.buildDelete(recordSet);
		boolean recVersion = !StringHelper.isNullOrEmpty(state.havingClause) ? state.havingClause != (this.sqlText) ? true : false : true;
		int sqld;
		if (stmt.isOpen && !recVersion) {
			sqld = state.savedCursor.fromDbpos(recordSet, 0, recordSet.getDefinition().getCurrentDbPos(), false, false);
		}
		else {
			if (stmt.isOpen) {
				this.executor.releaseStatement(stmt);
			}
			if (recVersion) {
				state.havingClause = this.sqlText;
				stmt.url = this.sqlText;
			}

			if (state.savedCursor != null) {
				state.savedCursor.free();
			}
			state.savedCursor = new Sqlda(this);
			state.savedCursor.allocate(bindCount);
			sqld = state.savedCursor.fromDbpos(recordSet, 0, recordSet.getDefinition().getCurrentDbPos(), false, false);

			if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.DEVELOPMENT) >= 0) {
				SqlLogger.logSqlda(state.savedCursor, "parameter sqlda for delete");
			}

			sqliteRet = this.executor.prepare(this.databasesByName.get(colInfo.alias), stmt, null);
		}
		Logger.getInstance().logDev("CrsrDelete(): sqlvars = %1$s", sqld);

		if (sqliteRet == 0) {
			int deleted = 0;
			Holder<Integer> refDeleted = new Holder<Integer>(deleted);
			
			sqliteRet = this.executor.executeQuery(state.savedCursor, stmt, this.databasesByName.get(colInfo.alias), refDeleted, false);
			deleted = refDeleted.value;

			if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.SUPPORT) >= 0) {
				this.buildSql3Statement(stmt.url, recordSet.getDefinition().dataSourceDefinition, state.savedCursor, stmt, false);
				Logger.getInstance().logSupport(true, "\tSTMT: %1$s", stmt.sqlText);
			}
			if (sqliteRet == SqliteConstants.ResultCode.Ok.getCode() && deleted == 0) {
				Logger.getInstance().logSupport(true, "CrsrDelete() : deleted 0 records, the record has been changed by another user\n");
			}
		}
		else {
			this.userData = recordSet.getDefinition().getCurrentDbPos().getValue();
			if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.DEVELOPMENT) >= 0) {
			}
		}
		SqliteConstants.ResultCode mask = SqliteConstants.ResultCode.fromCode((int) this.lastStatus);
		switch (mask) {
		
			case Ok:
				if (sqliteRet == 1) {
					rc = com.torrazo.richclient.j.d.model.ErrorCode.UPDATE_FAIL;
				}
				else if (sqliteRet == 10) {
					rc = com.torrazo.richclient.j.d.model.ErrorCode.NO_ROWS_AFFECTED;
				}
				else {
					rc = com.torrazo.richclient.j.d.model.ErrorCode.fromCode(0);
				}
				break;
				
			case Busy:
			case Locked:
				rc = com.torrazo.richclient.j.d.model.ErrorCode.FILE_LOCKED;
				break;
				
			case Full:
				rc = com.torrazo.richclient.j.d.model.ErrorCode.UPDATE_FAIL;
				this.errorMessage = "SQL3 Gateway: Insufficient Memory Error.";
				break;
				
			case ReadOnly:
				rc = com.torrazo.richclient.j.d.model.ErrorCode.READ_ONLY;
				break;
				
			case Constraint:
				rc = this.getSqlError();
				break;
				
			default:
				rc = com.torrazo.richclient.j.d.model.ErrorCode.UPDATE_FAIL;
				break;
		}
		Logger.getInstance().logSupport(true, "CrsrDelete(): <<<<< retcode = %1$s\n", rc);

		return (rc);
	}
}
