package com.torrazo.sql;

import com.torrazo.richclient.j.d.model.ErrorCode;
import com.torrazo.richclient.j.d.model.ErrorHandler;
import com.torrazo.richclient.j.d.model.RecordSet;
import com.torrazo.richclient.j.d.model.AccessFlag;
import com.torrazo.richclient.j.d.model.LinkType;
import com.torrazo.richclient.j.d.model.ByteValue;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.FieldMeta;
import com.torrazo.richclient.datasource.definition.KeyDef;
import com.torrazo.support.Logger;
import com.torrazo.support.SortOrder;
import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.StringHelper;
import java.util.ArrayList;
import java.util.HashMap;

/*
 * Sql routines providing the SQL database operations of the gateway.
 */

public class CursorHandler implements ErrorHandler {

	// global variables
	public String sqlText;
	public String errorMessage;
	public boolean initialized;
	public long lastStatus;

	public HashMap<DataSourceDef, ColumnInfo> tableInfos = new HashMap<DataSourceDef, ColumnInfo>();
	public HashMap<String, DbResult> databasesByName = new HashMap<String, DbResult>();

	public ArrayList<Cursor2> cursors = new ArrayList<Cursor2>();
	public HashMap<RecordSet, CursorState> cursorStates = new HashMap<RecordSet, CursorState>();
	public ArrayList<QueryHandle> statements = new ArrayList<QueryHandle>();
	public SqlExecutor executor = new SqlExecutor(this);
	public boolean checkLocks = false;

    /**
     * 
     *  sets up the cursor definitions to be ready to open: retrieves information about 
     *  table, fields etc from the specified database.
     * Prepare() receives a record set and a database definition, 
     * its function is to 
     * 1. retrieve db information 
     * 2. records description 
     * 3. fields description
     * 
     * This details will be cached in order to be used on cursor ranges creations, filters etc ...
     * 
     * @param recordSet
     * @param fieldMeta
     * @return
     */

    @Override
    public final ErrorCode prepare(RecordSet recordSet, FieldMeta fieldMeta) {
        // local variables
        ErrorCode retCode = ErrorCode.ANY;
        int columnCount;
        Sqlda startCursor;
        Holder tableHolder, columnHolder, fieldHolder;
        ColumnInfo table = null;
        ColumnInfo columnInfo;

        /* log send function parameters (for debug usage) */
        Logger.getInstance().logSupport(true, "CrsrPrepare(): >>>>> database = %1$s, key Name = %2$s", new Object[] { fieldMeta.getDescription(),
                                                                                                                     recordSet.getCursorDef().key == null ? "No key"
                                                                                                                                                 : recordSet.getCursorDef().key
                                                                                                                                                    .getName() });

        /* 1. retrieve table from table cache */
        tableHolder = new Holder<ColumnInfo>(table);

        tableHolder.value = tableInfos.get(recordSet.getCursorDef().dataSource);
        boolean hasTable = (tableHolder.value == null) ? false : true;

        table = (ColumnInfo) tableHolder.value;

        if (hasTable) {
            Logger.getInstance().logSupport(true, "CrsrPrepare(): table = %1$s", new Object[] { table.columnName });
        } // IF(hasTable)

        /* 2. retrieve cursor from cursors cache */
        CursorState cursor = getState(recordSet);   
        cursor.lastIndex = recordSet.getCursorDef().getBlobCount();
        
        
        Logger.getInstance().logSupport(true, "CrsrPrepare(): number of blobs = %1$s", new Object[] { cursor.lastIndex });

        columnHolder = new Holder<ColumnInfo>(table);

        columnHolder.value = tableInfos.get(recordSet.getCursorDef().dataSource);
        boolean hasColumn = (columnHolder.value == null) ? true : false;

        columnInfo = (ColumnInfo) columnHolder.value;

        if (hasColumn) {
            Logger.getInstance().logDev("CrsrPrepare(): table = %1$s", columnInfo.columnName);
        } // IF(hasTable)

        /* 3. allocate startCursor cursor */
        columnCount = countExtraFields(recordSet);
        cursor.startCursor = new Sqlda(this);
        cursor.startCursor.allocate(columnCount + recordSet.getCursorDef().getFields().size());
        /*
         * 4. allocate key fields for eof etc ... at the moment we copy them for each cursor maybe better to place in table place!
         */
        cursor.endKey.allocate(columnInfo.scale);

        /*
         * copy key.fields to posdk
         */

        cursor.startKey.allocate(columnInfo.scale);

        /* 5. allocate blob field */
        cursor.blobData = new byte[columnInfo.scale];

        Logger.getInstance().logDev("CrsrPrepare(): crsr.PosKey.Name = %1$s",
                (cursor.cursorSource == null ? "NoKey" : cursor.cursorSource.getName()));

        /* 7. compute sql statements for the cursor */

        /* 7.1 generate sql fields expression, cFldSQL and cFilterSQL */
        sqlText = "";
        fieldHolder = new Holder<String>(sqlText);
        buildFieldList(recordSet, fieldHolder, false);

        sqlText = (String) fieldHolder.value;

        cursor.indexName = sqlText;

        /* 7.2 set up the Filter clause */
        sqlText = "";
        addExtraFields(recordSet, null); // set cFilterSQL
        cursor.filterText = sqlText;

        /* 7.3 set up the Sort clause */
        cursor.sortKey = columnInfo.columnName;
        /* 7.4 handle with an input key parameter */
        cursor.prefix = columnInfo.columnName;

        /* 8. Build the unique key null flags vector */
        if (recordSet.getCursorDef().hasFlag(AccessFlag.KEY_CHECK)) {
            Logger.getInstance().logDev("CrsrPrepare(): db_crsr has key check");

            cursor.nullFlags = new ArrayList<Boolean>(recordSet.getCursorDef().dataSource.keys.size());
            KeyDef keyDef;

            for (int i = 0; i < recordSet.getCursorDef().dataSource.keys.size(); i++) {
                keyDef = recordSet.getCursorDef().dataSource.keys.get(i);

                if (keyDef.hasFlag(KeyDef.KeyFlag.UNIQUE_KEY_MODE_MASK)) {
                    cursor.nullFlags.add(true);

                    for (int j = 0; j < keyDef.segments.size(); j++) {

                        if (!containsField(recordSet, keyDef.segments.get(j).getPosition())) {

                            if ((columnInfo != null) && columnInfo.nullable) {
                                cursor.nullFlags.add(i, false);
                                break;
                            }
                        }
                    }

                } // if key_mode_unique
                else {
                    cursor.nullFlags.add(false);
                }

            } // for each key

        } // if key-check mode

        startCursor = cursor.startCursor;
        startCursor.fillOutput(recordSet);
        
        Logger.getInstance().logSupport(true, "CrsrPrepare(): <<<<< retcode = %1$s\n", new Object[] { retCode });
           return retCode;
    } // Prepare()

   

    /***********************************************************************************************
     * free the cursor and destroy all cursor related details, set the cursor state to non active
     * 
     * @param recordSet
     * @return
     **********************************************************************************************/
    @Override
    public final ErrorCode release(RecordSet recordSet) {
        // local variables
        ErrorCode retCode = ErrorCode.fromCode(0);
        Holder tableHolder, stateHolder;
        ColumnInfo table;
        CursorState state;

        /* log function parameters (for debug usage) */
        Logger.getInstance().logSupport(true, "CrsrRelease(): >>>>> ", new Object[0]);

        stateHolder = new Holder<CursorState>(null);
        stateHolder.value = cursorStates.get(recordSet);
        // cursor states for the specific recordSet
        state = (CursorState) stateHolder.value;

        /* 1. retrieve table from table cache */

        tableHolder = new Holder<ColumnInfo>(null);

        tableHolder.value = tableInfos.get(recordSet.getCursorDef().dataSource);
        table = (ColumnInfo) tableHolder.value;

        state.isActive = false;

        releaseCursorStatements(state);
        /*
         * 2. free sqldas
         */
        if (state.startCursor != null) {
            state.startCursor.free();
        }

        if (state.endCursor != null) {
            state.endCursor.free();
        }

        if (state.leftCursor != null) {
            state.leftCursor.free();
        }

        if (state.tempCursor != null) {
            state.tempCursor.free();
        }

        if (state.rightCursor != null) {
            state.rightCursor.free();
        }

        if (state.savedCursor != null) {
            state.savedCursor.free();
        }

        if (state.childCursor != null) {
            state.childCursor.free();
        }

        if (state.nextCursor != null) {
            state.nextCursor.free();
        }

        if (state.parentCursor != null) {
            state.parentCursor.free();
        }

        /* 4. unprepare cursors */

        if (state.startBound != 9999) {
            freeCursor(state.startBound);
        }

        if (state.stopBound != 9999) {
            freeCursor(state.stopBound);
        }

        if (state.cursorBound != 9999) {
            freeCursor(state.cursorBound);
        }

        if (state.minBound != 9999) {
            freeCursor(state.minBound);
        }

        if (state.maxBound != 9999) {
            freeCursor(state.maxBound);
        }

        Logger.getInstance().logDev("CrsrRelease(): freeing gateway cursor statements");
        Logger.getInstance().logDev("CrsrRelease(): keyDbName - %1$s", recordSet.getCursorDef().key == null ? "No key" : recordSet.getCursorDef().key.getName());

        /* 7. free clauses */
        state.segmentKeys = null;
        state.whereClause = "";
        state.orderClause = "";
        state.groupClause = "";
        state.havingClause = "";
        state.joinClause = "";
        state.tableName = "";
        state.indexName = "";
        state.filterText = "";
        state.keyName = "";
        state.sortKey = "";
        state.prefix = "";
        state.alias = "";
        state.segmentPositions = null;
        state.sortIndexes = null;

        cursorStates.remove(recordSet); // remove cursor from Gateway Manager

        Logger.getInstance().logSupport(true, "CrsrRelease(): <<<<< retcode = %1$s\n", new Object[] { retCode });

        return retCode;
    }

    /**
     * releases all the prepared statements of the cursor state
     * 
     * @param state
     */
    private void releaseCursorStatements(CursorState state) {
        releaseStatement(state.lastBound);
        releaseStatement(state.keyEnd);
        releaseStatement(state.segBound);
        releaseStatement(state.segEnd);
        releaseStatement(state.blockBound);
        releaseStatement(state.pageBound);
        releaseStatement(state.pageEnd);
        releaseStatement(state.rowBound);
        releaseStatement(state.rowEnd);
        releaseStatement(state.keyBound);
        releaseStatement(state.blockEnd);
    }

    
    
    /** 
     * releases the statement at the given index if it is prepared; 9999 marks an unused index
     * 
     * @param statementIndex
     */
    private void releaseStatement(int statementIndex) {
        if (statementIndex != 9999) {
            final QueryHandle statement = statements.get(statementIndex);
            if (statement.isPrepared == true) {
                executor.releaseStatement(statement);
                statement.isPrepared = false;
                statement.isOpen = false;
            }
        }
    }

    /**
     * - receive cursor details like database conaction, range details, token, etc place cursor in a ready to execute mode. retrieve the bouduries of the range in
     * order to place the cursor before fetch functionality
     **/

    @Override
    public final ErrorCode open(RecordSet recordSet) {

        // local variables
        ErrorCode retCode = ErrorCode.ANY;
        int errorCode = 0;
        QueryHandle statement;
        boolean isForward, hasStartPos, hasRange;
        DbResult database;
        Cursor2 cursor;
        KeyDef keyDef;
        Holder stateHolder, tableHolder, sqlHolder;
        ColumnInfo table;
        CursorState state;

        hasStartPos = ((recordSet.getCursorDef().getStartPos().isZero()) ? false : true);
        hasRange = ((recordSet.getRanges().size() <= 0) && (recordSet.startPosition == null)) ? false : true;

        lastStatus = (long) 0;

        // get cursor's current state for the given recordSet
        stateHolder = new Holder<CursorState>(null);
        stateHolder.value = cursorStates.get(recordSet);

        state = (CursorState) stateHolder.value;

        sqlText = "";

        tableHolder = new Holder<ColumnInfo>(null);

        tableHolder.value = tableInfos.get(recordSet.getCursorDef().dataSource);
        table = (ColumnInfo) tableHolder.value;

        database = databasesByName.get(table.alias);

        Logger
                .getInstance()
                .logSupport(
                        true,
                        "CrsrOpen(): >>>>> db = %1$s, table = %2$s, dir = %3$s, dirRev = %4$s , rngs = %5$s, Range:%6$s, Start Pos:%7$s",
                        new Object[] { database.name, table.tableName, recordSet.getCursorDef().sortOrder,
                                       recordSet.getCursorDef().hasFlag(AccessFlag.DIR_REVERSED), recordSet.getRanges().size(), hasRange ? "TRUE" : "FALSE",
                                       hasStartPos ? "TRUE" : "FALSE" });

        // set cursor's sort order (direction)
        isForward = true;

        if (recordSet.getCursorDef().sortOrder == SortOrder.ASCENDING && recordSet.getCursorDef().hasFlag(AccessFlag.DIR_REVERSED)) {
            isForward = false;
        }

        if (recordSet.getCursorDef().sortOrder == SortOrder.DESCENDING && !recordSet.getCursorDef().hasFlag(AccessFlag.DIR_REVERSED)) {
            isForward = false;

        }

        // where clause and order clause
        if (state.whereClause == null) {

            // get cursor's key definition
            keyDef = recordSet.getCursorDef().key == null ? null : recordSet.getCursorDef().key;

            // generate the order by clause
            sqlHolder = new Holder<String>(sqlText);
            buildOrderByStmt(recordSet, sqlHolder, keyDef);
            sqlText = (String) sqlHolder.value;

            if (!StringHelper.isNullOrEmpty(sqlText)) {
                // order by clause is reversed depending on the sot order
                if (recordSet.getCursorDef().sortOrder == SortOrder.ASCENDING) {
                    state.whereClause = sqlText; // make sure the results are orderBy in the correct order
                    state.orderClause = reverseSql3Order(sqlText);

                } else {
                    state.orderClause = sqlText; // make sure the results are orderBy in the correct order
                    state.whereClause = reverseSql3Order(sqlText);
                }

            } // if (sql.length() > 0)
        } // if (where clause exist)

        // find the right cursor to hold the bound
        if (hasRange) {
            // range cursor
            state.maxBound = allocCursor("Range", state.maxBound);
            cursor = cursors.get(state.maxBound);
        } else {
            // read cursor
            state.minBound = allocCursor("Read", state.minBound);
            cursor = cursors.get(state.minBound);
        }

        // if the cursor is a valid rows set => reuse the cursor and return
        if (hasRange == cursor.hasRange) {
            Logger.getInstance().logDev("CrsrOpen(): ranges are the same");

            // if the cursor is taken from the cache (does not need open)
            if (!cursor.needsOpen) {
                Logger.getInstance().logDev("CrsrOpen(): no need to open cursor");

                // if the head is in the same direction as the required sort
                // order
                if (isForward == state.atEnd) {
                    Logger.getInstance().logDev("CrsrOpen(): same direction");

                    // if startpos exists - maybe we are at the same position
                    // so we can dummy fetch
                    if (!recordSet.getCursorDef().getStartPos().isZero()) {
                        Logger.getInstance().logDev("CrsrOpen(): start position exist");

                        // if the pos is the same => same cursor can use the
                        // partial rowset - dummy fetch
                        if (state.startKey.equals(recordSet.getCursorDef().getStartPos())) {
                            Logger.getInstance().logSupport(true, "CrsrOpen(): <<<<< reusing cursor %1$s\n", new Object[] { cursor.cursorName });

                            cursor.reuseCursor = true;
                            cursor.canReuse = true;

                            return ErrorCode.fromCode(0);

                        } // IF(crsr.PosKey==startPos)

                    } // IF(startPos!=\0)

                }

            } // IF(sql3Crsr->do_open==FALSE)

        } // IF(hasrange==sql3Crsr->hasrng)

        // close the prepared statements and set the is_open member to false
        // meaning that it will be reopen

        errorCode = 0;

        if (cursor.statementIndex != 9999) {
            statement = statements.get(cursor.statementIndex);

            if (statement.isDone) {
                errorCode = executor.closeCursor(database, statement);
            }
        } else {
            statement = null;
        }

        state.fetchCount = 0;
        cursor.isStartPos = false;
        cursor.startPosLevel = 0;

        Logger.getInstance().logDev("CrsrOpen(): is_open - %1$s", (statement == null) ? "FALSE" : (statement.isDone ? "TRUE" : "FALSE"));

        // set fields to their default values and exit from the function
        cursor.needsOpen = false;
        cursor.reuseCursor = false;
        cursor.canReuse = false;
        state.atEnd = isForward;

        // start a transaction if none was started yet for this database
        if (checkLocks && !database.success) {
            if ((executor.beginTransaction(database) != 0)) {
                errorCode = -4;
            } else {
                database.success = true;
            }

        }
        if (errorCode == 0) {
            state.isValid = false;

            // no start position
            if (!hasStartPos) {
                // empty ranges and start position
                if ((recordSet.getRanges().size() <= 0) && (recordSet.startPosition == null)) {

                    errorCode = openWithoutStartPos(recordSet, isForward);

                    // else there are ranges
                } else {
                    errorCode = openRange(recordSet, isForward);

                }

            } // END IF(!hasStartPos)

            // else there is a startPos - open at start position
            else {
                // fix the cursorSource to the crsr key
                keyDef = recordSet.getCursorDef().key;

                if ((keyDef == null) && (state.cursorSource != null))
                    recordSet.getCursorDef().key = state.cursorSource;

                errorCode = startPosOpen(recordSet, false, isForward);

                // release temp key
                recordSet.getCursorDef().key = keyDef;
            }
        } // end if all validation passed
        if (errorCode == 0) {
            retCode = ErrorCode.ANY;
        } else if (errorCode == 101) {
            retCode = ErrorCode.LOST_RECORD;
        } else if (lastStatus > 0) {
            retCode = ErrorCode.BAD_OPEN;

        }
        Logger.getInstance().logSupport(true, "CrsrOpen(): <<<<< retcode = %1$s\n", new Object[] { retCode });
        return retCode;
    }

    
    
    
    
    
    
    /***********************************************************************************************
     * close the opened statement of the cursor
     * 
     * @param recordSet
     * @return
     **********************************************************************************************/
    @Override
    public final ErrorCode close(RecordSet recordSet) {

        // local variables
        boolean hasStartPos, hasRange;
        Holder stateHolder, tableHolder;
        ColumnInfo table;
        Cursor2 cursor;
        ErrorCode retCode = ErrorCode.fromCode(0);
        CursorState state;

        // determine what kind of cursor this is - range cursor or normal
        hasStartPos = (recordSet.getCursorDef().getStartPos().isZero()) ? false : true;
        hasRange = (recordSet.getRanges().size() > 0) ? true : false;

        /* log function parameters (for debug usage) */
        Logger.getInstance().logSupport(true, "CrsrClose(): >>>>>", new Object[0]);

        stateHolder = new Holder<CursorState>(null);
        stateHolder.value = cursorStates.get(recordSet);

        state = (CursorState) stateHolder.value;

        // retrieve the cursor table column information
        tableHolder = new Holder<ColumnInfo>(null);
        tableHolder.value = tableInfos.get(recordSet.getCursorDef().dataSource);

        boolean hasTable = (tableHolder.value == null) ? false : true;

        table = (ColumnInfo) tableHolder.value;

        // check if the source table exists

        if (hasTable) {

            if ((recordSet.getCursorDef().getStatus() == 1)) {

                // close the read cursor if available
                if (hasRange && !hasStartPos) {
                    state.maxBound = allocCursor("Range", state.maxBound);
                    cursor = cursors.get(state.maxBound);
                } else {
                    state.minBound = allocCursor("Range", state.minBound);
                    cursor = cursors.get(state.minBound);
                }

                if (cursor.statementIndex > 0) {
                    QueryHandle whereStatement = statements.get(cursor.statementIndex);
                    if (whereStatement.isDone) {
                        executor.closeCursor(databasesByName.get(table.alias), whereStatement); // free handle
                    }
                }
            }
        } // table lookup exist

        Logger.getInstance().logSupport(true, "CrsrClose(): <<<<< retcode = RET_OK\n", new Object[0]);

        return retCode;
    }

    

    /**
     * fetch the next record of the cursor
     * 
     * @param recordSet
     * @return
     */
    @Override
    public final ErrorCode fetch(RecordSet recordSet) {

        // local variables

        ErrorCode retCode = ErrorCode.ANY;
        boolean isForward;
        int errorCode;
        QueryHandle whereStatement;
        boolean hasStartPos, hasRange;
        ByteValue currentKey = new ByteValue(true);
        ErrorCode returnCode;
        Holder stateHolder, tableHolder;
        DbResult database;
        Cursor2 cursor;
        ColumnInfo table;
        CursorState state;

        // determine what kind of cursor this is - range cursor or normal
        hasRange = ((recordSet.getRanges().size() <= 0) && (recordSet.startPosition == null)) ? false : true;
        hasStartPos = ((recordSet.getCursorDef().getStartPos().isZero()) ? false : true);

        stateHolder = new Holder<CursorState>(null);
        stateHolder.value = cursorStates.get(recordSet);
        state = (CursorState) stateHolder.value;

        Logger.getInstance()
                .logSupport(true, "CrsrFetch(): >>>>> lock = %1$s", new Object[] { recordSet.getCursorDef().hasFlag(AccessFlag.CURSOR_LOCK) ? "TRUE" : "FALSE" });

        tableHolder = new Holder<ColumnInfo>(null);
        tableHolder.value = tableInfos.get(recordSet.getCursorDef().dataSource);

        boolean hasTable = (tableHolder.value != null) ? true : false;
        table = (ColumnInfo) tableHolder.value;

        if (hasTable)
            database = databasesByName.get(table.alias);
        else
            database = null;

        lastStatus = (long) 0;

        // we start with no error
        errorCode = 0;

        // set crsr record buffer invalid
        state.isDirty = false;
        state.atStart = false;

        // find the right cursor
        if (hasRange) {
            state.maxBound = allocCursor("Range", state.maxBound);
            cursor = cursors.get(state.maxBound);
        } else {
            state.minBound = allocCursor("Read", state.minBound);
            cursor = cursors.get(state.minBound);
        }

        whereStatement = statements.get(cursor.statementIndex);

        if (cursor.reuseCursor) {
            // we need to dummy fetch the current cursor
            recordSet.getCursorDef().getOutputValue().setBytes(state.startKey.getBytes());
            cursor.reuseCursor = false;
            state.isDirty = true;

            // signal logic that no fetch is needed
            recordSet.getCursorDef().addFlag(AccessFlag.DUMMY_FETCH);

            Logger.getInstance().logSupport(true, "CrsrFetch(): <<<<< done dummy fetch\n", new Object[0]);
            retCode = ErrorCode.fromCode(0);

        } else {

            // direction is forward unless necessary condition for
            // backwards from internal code or external request

            // set forward movement

            isForward = true;
            if (recordSet.getCursorDef().sortOrder == SortOrder.ASCENDING && recordSet.getCursorDef().hasFlag(AccessFlag.DIR_REVERSED)) {
                isForward = false;
            }

            if (recordSet.getCursorDef().sortOrder == SortOrder.DESCENDING && !recordSet.getCursorDef().hasFlag(AccessFlag.DIR_REVERSED)) {
                isForward = false;
            }

            // if the statement of the cursor is not open
            if (!whereStatement.isDone) {

                // fix the cursorSource to the crsr key
                KeyDef keyDef = recordSet.getCursorDef().key;

                if (keyDef == null && state.cursorSource != null) {
                    recordSet.getCursorDef().key = state.cursorSource;
                }

                startPosOpen(recordSet, true, isForward);

                recordSet.getCursorDef().key = keyDef; // revert to the temp value

                // now we should have an appropriate cursor
                if (hasRange) {
                    cursor = cursors.get(state.maxBound);
                } else {
                    cursor = cursors.get(state.minBound);
                }

                errorCode = executor.fetch(cursor, state.startCursor);
            }
            // start a transaction if none was started yet for this database
            if (checkLocks && !database.success) {
                if ((executor.beginTransaction(database) != 0)) {
                    errorCode = -4;
                } else {
                    database.success = true;
                }

            }

            if (errorCode == 0) {

                errorCode = executor.fetch(cursor, state.startCursor);

                if (!hasStartPos && errorCode == 0 && recordSet.getLinkType() != LinkType.JOIN) {

                    if (!state.isValid) {
                        state.isValid = true;

                    } else {
                        buildDbPos(currentKey, recordSet, state.startCursor);

                        // skip the row that was already returned
                        if (currentKey.equals(state.startKey)) {

                            errorCode = executor.fetch(cursor, state.startCursor);

                        }
                    }

                } // if valid cursor

                // on this error reopen the cursor at the last position
                if (errorCode == -2) {

                    // try opening the cursor again
                    recordSet.getCursorDef().getStartPos().setBytes(state.startKey.getBytes());
                    startPosOpen(recordSet, true, isForward);

                    // now we should have an appropriate cursor
                    if (hasRange) {
                        cursor = cursors.get(state.maxBound);
                    } else {
                        cursor = cursors.get(state.minBound);
                    }

                    // try the fetch again

                    errorCode = executor.fetch(cursor, state.startCursor);

                }

                // if fetch is succesfull - copy the record
                if ((errorCode == 0)) {

                    // copy blobs in & out - data & indicators
                    if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.DEVELOPMENT)>=0&& Logger.getInstance().getLevel()!=Logger.LogLevel.BASIC) {
                        SqlLogger.logSqlda(state.startCursor, "crsr->output - output of fetch");
                    }

                    state.startCursor.copyToBuffer(recordSet);

                    state.startCursor.copyIndicators(recordSet, true);

                    buildDbPos(recordSet.getCursorDef().getOutputValue(), recordSet, state.startCursor);

                    state.startKey.setBytes(recordSet.getCursorDef().getOutputValue().getBytes());

                    if (recordSet.getCursorDef().getStatus() == 1) {
                        if (errorCode == 0) {
                            errorCode = executor.closeCursor(databasesByName.get(table.alias), whereStatement);
                        } else {
                            executor.closeCursor(databasesByName.get(table.alias), whereStatement);
                        }
                    }
                } // if fetch return ok
                else {
                    recordSet.getCursorDef().getOutputValue().setZero();
                }

            } // FI(RET_OK)

            Logger.getInstance().logDev("CrsrFetch(): Sql3Cursor.isStartPos = %1$s", cursor.isStartPos);

            switch (SqliteConstants.ResultCode.fromCode(errorCode)) {
            case Busy:
            case Locked:
                returnCode = ErrorCode.FILE_LOCKED;
                break;
            case Full:
                returnCode = ErrorCode.UPDATE_FAIL;
                errorMessage = "SQL3 Gateway: Insufficient Memory Error.";
                break;
            case Error:
                executor.setError(database);
                returnCode = ErrorCode.BAD_OPEN;
                break;
            case Ok:
                returnCode = ErrorCode.ANY;

                break;
            default:
                if (errorCode == 101) {
                    cursor.needsOpen = true; // in order to reopen it next time
                    Logger.getInstance().logDev("CrsrFetch(): no more records, do_open = TRUE, results pending = FALSE");

                    // If it is in startpos situation (fetch next after fetch
                    // start, fetch prev...) and positioned at start/end
                    // we should try to reopen the cursor for the closest key
                    if (cursor.isStartPos) {
                        Logger.getInstance().logDev("CrsrFetch(): sql3Cursor.StartPosLevel = %1$s,  crsr.StrtposCnt = %2$s",
                                new Object[] { cursor.startPosLevel, state.fetchOffset });

                        cursor.startPosLevel++;
                        if (cursor.startPosLevel < state.fetchOffset) {
                            // fix the cursorSource to the crsr key
                            KeyDef keyDef = recordSet.getCursorDef().key; // store the key

                            if (keyDef == null && state.cursorSource != null) {
                                recordSet.getCursorDef().key = state.cursorSource;
                            }

                            errorCode = startPosReopen(recordSet, isForward);
                            // restore the key def
                            recordSet.getCursorDef().key = keyDef; // revert to the temp value

                            if (errorCode == 0) {
                                cursor.needsOpen = false;
                                returnCode = fetch(recordSet);
                            }

                            else if (errorCode == 101) {
                                /* return if EOF or SOF */
                                returnCode = ErrorCode.NO_RECORD;
                            } // else if RC_DONE
                            else {
                                returnCode = ErrorCode.FATAL;
                            }

                        }
                        else {
                            returnCode = ErrorCode.NO_RECORD;

                        }

                    } // isStartPos
                    else {
                        /* return if EOF or SOF */
                        returnCode = ErrorCode.NO_RECORD;

                    }

                } else {
                    returnCode = ErrorCode.BAD_OPEN;

                }

            } // switch (iRetCode)

            Logger.getInstance().logSupport(true, "CrsrFetch(): <<<<< returnCode = %1$s\n", new Object[] { returnCode });
            retCode = returnCode;
        }
        return retCode;
    }

}
