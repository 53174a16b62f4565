package com.torrazo.sql;

import com.prirara.java.elemnts.DateUtils;
import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.DataSourceDef.DataSourceFlag;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.datasource.definition.FieldMeta;
import com.torrazo.richclient.datasource.definition.FieldValue;
import com.torrazo.richclient.datasource.definition.KeyDef;
import com.torrazo.richclient.datasource.definition.KeyDef.KeyFlag;
import com.torrazo.richclient.datasource.definition.KeySegment;
import com.torrazo.richclient.datasource.definition.KeySegment.SegmentFlag;
import com.torrazo.richclient.j.d.model.AccessFlag;
import com.torrazo.richclient.j.d.model.ByteValue;
import com.torrazo.richclient.j.d.model.ErrorCode;
import com.torrazo.richclient.j.d.model.ErrorHandler;
import com.torrazo.richclient.j.d.model.ExecMode;
import com.torrazo.richclient.j.d.model.LinkType;
import com.torrazo.richclient.j.d.model.Range;
import com.torrazo.richclient.j.d.model.RangeType;
import com.torrazo.richclient.j.d.model.RecordSet;
import com.torrazo.richclient.j.d.model.TransactionAction;
import com.torrazo.sql.SqliteConstants.ColumnAffinity;
import com.torrazo.sql.SqliteConstants.DateConversion;
import com.torrazo.sql.SqliteConstants.DropType;
import com.torrazo.sql.SqliteConstants.OpenMode;
import com.torrazo.sql.SqliteConstants.ResultCode;
import com.torrazo.sql.SqliteConstants.Sql3Type;
import com.torrazo.support.FieldTypes;
import com.torrazo.support.Logger;
import com.torrazo.support.Logger.LogLevel;
import com.torrazo.support.MagicConstants;
import com.torrazo.support.MagicConstants.AccessMode;
import com.torrazo.support.MagicConstants.FieldType;
import com.torrazo.support.MagicConstants.KeyType;
import com.torrazo.support.MagicConstants.ObjectType;
import com.torrazo.support.MagicConstants.RepairMode;
import com.torrazo.support.MagicConstants.ShareMode;
import com.torrazo.support.MagicConstants.SortOrder;
import com.torrazo.support.MagicConstants.ValueKind;
import com.torrazo.support.StringUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.sqlcipher.database.SQLiteException;

/**
 * This is the main class of the SQLite driver
 */
public class CursorHandler implements ErrorHandler {

	// global variables
	// column info per data source
	public HashMap<DataSourceDef, ColumnInfo> tableInfos = new HashMap<DataSourceDef, ColumnInfo>();
	/** The SQLite/Magic database information. */
	public HashMap<String, DbResult> databasesByName = new HashMap<String, DbResult>();
	public ArrayList<Cursor2> cursors = new ArrayList<Cursor2>();
	public HashMap<RecordSet, CursorState> cursorStates = new HashMap<RecordSet, CursorState>(); 
	public ArrayList<QueryHandle> statements = new ArrayList<QueryHandle>();
	/** SQL text being built */
	public String sqlText;
	public long lastRowId;
	public long lastStatus;
	public int lastErrorCode;
	public String errorMessage;
	public boolean autoReopen;
	public String tableAlias;
	public long lastInsertRowId;
	public Object userData;
	public SqlExecutor executor = new SqlExecutor(this);


	public int defaultRowidIndex = 0;

	public boolean enabled = true;

	public boolean checkLocks = false; 
	public boolean initialized;
	public boolean active;


	/**
	 * The function open file is responsible for all the tasks related to open a table including: 
	 * a. open a database file (if needed) 
	 * b. create a table (if needed) 
	 */
	@Override
	public ErrorCode open(DataSourceDef task, FieldMeta root, String name, AccessMode openMode, ShareMode shareMode,
			RepairMode repairMode, List<DataSourceDef> dropList) {
		ErrorCode ret = ErrorCode.ANY;
		ObjectType tableType = ObjectType.Table;
		int sqlCode = 0;
		Logger.getInstance().logSupport(
				true,
				"FileOpen(): >>>>> database = %1$s, table = %2$s, share = %3$s",
				root.getLabel(), name, shareMode);
		Logger.getInstance().logDev(
				"FileOpen(): DB_OPEN_REINDEX = %1$s", 
				(repairMode == RepairMode.REINDEX) ? "TRUE" : "FALSE");


		if (StringHelper.isNullOrEmpty(name)) {
			ret = ErrorCode.STRING_BAD_NAME;
			Logger.getInstance().logSupport(true, "FileOpen(): <<<<< returnCode = %1$s\n", ret);
		} else {
			Holder<ColumnInfo> tableInfoHolder = new Holder<ColumnInfo>(null);
			tableInfoHolder.value = tableInfos.get(task);
			ColumnInfo tableInfo;
			boolean flag = tableInfoHolder.value == null;
			tableInfo = tableInfoHolder.value;


			if (flag) { 
				// table does not exists
				allocDbd(task);

				Holder<ColumnInfo> tableInfoHolder2 = new Holder<ColumnInfo>(tableInfo);
				tableInfoHolder2.value = tableInfos.get(task); 

				tableInfo = tableInfoHolder2.value;

				tableInfo.converter = task;
				findPrimaryKey(tableInfo);

				if (findUniqueKey(task) != null) {
					tableInfo.isKey = true;
				} else {
					tableInfo.isKey = false;
				}

				Holder<String> tableNameHolder = new Holder<String>(tableInfo.tableName);
				appendValue(tableNameHolder, tableInfo.tableName.length(), task,root,name);
				tableInfo.tableName = tableNameHolder.value;
				tableInfo.alias = root.getDescription();
				tableInfo.columnName = name.toUpperCase();
				tableInfo.dataType = repairMode;
				tableInfo.storageType = shareMode;
				tableInfo.size = task.getCount();

				switch (connectDb(root)) {
				case 14:
					Logger.getInstance().logSupport(true, "FileOpen(): Unable to open the database file\n");
					tableInfos.remove(task); // the entry was added by allocDbd() call above
					return ErrorCode.BAD_OPEN;

				case 27:
					Logger.getInstance().logSupport(true, "FileOpen(): \n");
					tableInfos.remove(task); // the entry was added by
					// allocDbd() call
					// above
					return ErrorCode.GET_USER_PASSWORD;

				case 9998:
					Logger.getInstance().logSupport(true, "FileOpen(): no database name given\n");
					tableInfos.remove(task); // the entry was added by allocDbd() call above
					return ErrorCode.BAD_OPEN;
				}


				if (Logger.getInstance().getLevel().compareTo(LogLevel.DEVELOPMENT) >= 0) {

					// CHECK ARRAY SIZE
					if (tableInfo.size != -1) {
						Logger.getInstance().logDev("FileOpen(): array size is %1$s ",tableInfo.size);
					} else {
						Logger.getInstance().logDev("FileOpen(): array size was not specified");
					}
				}
				// END OF DEVELOPMENT CODE
				boolean check = !task.hasFlag(DataSourceFlag.CHECK_EXIST_MASK);
				if (check) {
					sqlCode = 0;
				} else {
					Holder<ObjectType> tableTypeHolder = new Holder<ObjectType>(tableType);
					sqlCode = executor.getTableType(databasesByName.get(tableInfo.alias),
							tableInfo.columnName, tableTypeHolder);
					tableType = tableTypeHolder.value;
					if (sqlCode == 101) {
						sqlCode = ResultCode.Ok.getCode();
						tableType = ObjectType.Table;
					}
				}
				// check if table type was identified
				if (sqlCode == ResultCode.Ok.getCode() ) {
					switch (tableType) {
					case Table: {
						Logger.getInstance().logDev("FileOpen(): table type is TABLE ");
						if (task.getSeparator() == KeyType.UniqueKey.getCode()) {
							tableInfo.nullable = true;
						} else {
							tableInfo.nullable = false;
						}
					}
					break;
					case View: {
						if (check) {
							Logger.getInstance().logDev("FileOpen(): table type is UPD VIEW ");
							if (task.getSeparator() == KeyType.RowId.getCode()) {
								tableInfo.nullable = false;
							} else {
								tableInfo.nullable = true;
							}
						} else {
							Logger.getInstance().logDev("FileOpen(): table type is VIEW ");
							if (!tableInfo.isKey) {
								Logger.getInstance()
								.logDev("FileOpen(): <<<<< NEED A UNIQUE INDEX ON A VIEW ");
								ret = ErrorCode.BAD_OPEN;
								errorMessage = "SQLite Gateway: use a unique virtual key on a view";
								Logger.getInstance().logSupport(true,
										"FileOpen(): <<<<< returnCode = %1$s\n", ret);
								return ret;
							}
							tableInfo.nullable = true;
						}
					}
					break;
					default: {
						Logger.getInstance().logDev("FileOpen(): table type is UNKNOWN ");
						ret = ErrorCode.BAD_OPEN;
						Logger.getInstance().logSupport(true, "FileOpen(): <<<<< returnCode = %1$s\n",
								ret);
						return ret;
					}
					}

				}
				tableInfo.scale = getPosSize(tableInfo);
				if (!StringHelper.isNullOrEmpty(tableInfo.alias)) {
					int i = 0;

					if (task.hasFlag(DataSourceFlag.CHECK_EXIST_MASK)) {
						i = checkFileExists(tableInfo);
					}

					if (i == 0) {
						ret = ErrorCode.fromCode(0);
					} else if (i == 101) { 
						// table not found: create it unless the data source is a view
						if (task.hasFlag(DataSourceFlag.FILE_TYPE_VIEW_MASK)) { 
							ret = ErrorCode.FILE_IS_VIEW;
						} else {

							i = createFile(tableInfo, dropList, root);

							if (task.getSeparator() == KeyType.UniqueKey.getCode()) {
								tableInfo.nullable = true;
							}

							if (i == 0) {
								ret = ErrorCode.fromCode(0);
								if (repairMode != RepairMode.REINDEX) {
									if (addIndexes(tableInfo,
											OpenMode.CREATE_MODE, false) != 0)
										ret = ErrorCode.BAD_CREATE;
								} else {
									if (addIndexes(tableInfo,
											OpenMode.REINDEX_OPEN_MODE, false) != 0)
										ret = ErrorCode.BAD_CREATE;
								}
							} else {
								ret = ErrorCode.BAD_CREATE;
							}

						}
					} else {
						ret = ErrorCode.BAD_CREATE;
					}
				} else {
					ret = ErrorCode.BAD_CREATE;
				}
			} else {
				// table is not new
				Holder<ColumnInfo> tableInfoHolder2 = new Holder<ColumnInfo>(tableInfo);
				tableInfoHolder2.value = tableInfos.get(task);
				tableInfo = (ColumnInfo) tableInfoHolder2.value;

				tableInfo.storageType = shareMode;
				tableInfo.converter = task;
				ret = ErrorCode.fromCode(0);
			} 

			if (openMode == AccessMode.READ) { 
				tableInfo.fieldType = AccessMode.READ;
			}

			if (openMode == AccessMode.READ || tableInfo.isComputed()) {
				tableInfo.isAutoIncrement = false;
			}

			// clean the file if reindex was request
			if (ret.getCode() == 0 && repairMode.compareTo(RepairMode.REINDEX) >= 0) {
				if (dropIndexes(tableInfo) != 0) {
					autoReopen = true;
					lastErrorCode = 0;
					lastStatus = 0;
					ret = ErrorCode.fromCode(0);
				}
			}

			Logger.getInstance().logSupport(true, "FileOpen(): <<<<< returnCode = %1$s\n", ret);
		}
		return ret;
	}


	/**
	 * The Function trans responsible for all the tasks related to Trans It
	 * loops on all the databases in the database list and does the
	 * Transaction action
	 * @param transMode the transaction action code
	 */
	@Override
	public final ErrorCode performTransaction(int transMode) {
		ErrorCode ret = ErrorCode.ANY;
		Logger.getInstance().logSupport(true, "Trans(): >>>>> transmode = %1$s", transMode);

		for (Map.Entry<String, DbResult> pairs : this.databasesByName.entrySet()) {
			DbResult sqliteDb = (DbResult) pairs.getValue();

			if (sqliteDb.database != null) {
				switch (TransactionAction.fromValue(transMode)) {
				
				case OPEN_WRITE:
					try {
						Logger.getInstance().logSupport(true, "Trans(): OPEN_WRITE");

						this.checkLocks = true;
					} catch (SQLiteException e) {
						ret = ErrorCode.TRANSACTION_OPEN;
					}
					break;
					
				case OPEN_READ:
					Logger.getInstance().logSupport(true, "Trans(): OPEN_READ");
					
					this.checkLocks = true;
					break;
					
				case COMMIT:
					if (sqliteDb.database.inTransaction()) {
						Logger.getInstance().logSupport(true, "Trans(): COMMIT");
						try {
							sqliteDb.database.setTransactionSuccessful();
							
							sqliteDb.database.endTransaction();
							sqliteDb.success = false;
							
						} catch (SQLiteException e) {
							ret = ErrorCode.TRANSACTION_COMMIT;
						}
					}

					this.checkLocks = false;
					break;
					
				case ABORT:
					if (sqliteDb.database.inTransaction()) {
						Logger.getInstance().logSupport(true, "Trans(): ROLLBACK");
						
						this.lastStatus = 0;
						
						for (int i = 0; i < this.statements.size(); i++) {
							QueryHandle queryHandle = this.statements.get(i);
							if (queryHandle.isPrepared) {
								executor.releaseStatement(queryHandle);
							}
						}

						try {
							sqliteDb.database.endTransaction();
							sqliteDb.success = false;
						} catch (SQLiteException e) {
							ret = ErrorCode.TRANSACTION_ABORT;
						}
						this.checkLocks = false;
					}
					break;
				}
			}
		}

		Logger.getInstance().logSupport(true, "Trans(): <<<<< returnCode = %1$s\n", ret);
		
		return ret;
	}

	
	@Override
	public final ErrorCode find(DataSourceDef task, FieldMeta root, String name) {
		ErrorCode ret = ErrorCode.ANY;
		Logger.getInstance().logSupport(true, "FilExist(): >>>>> database = %1$s, file : %2$s", root.getLabel(), name);
		
		switch (connectDb(root)) {
		case 9998:
			Logger.getInstance().logSupport(true, "FilExist(): <<<<< no database name given\n");
			return ErrorCode.BAD_OPEN;

		case 27:
			Logger.getInstance().logSupport(true, "FilExist(): \n");
			return ErrorCode.GET_USER_PASSWORD;
		}

		if (!isWithinMaxLength(name)) {
			errorMessage = "SQLite: Table name too long";
			ret = ErrorCode.BAD_OPEN;
			Logger.getInstance().logDev("FilExist(): <<<<< Table name : %1$s\n too long", name);
			return ret;
		}
		
		if (root.getDescription().length() > 260) {
			errorMessage = "SQLite: database name is too long, maximum is %d characters";
			Logger.getInstance().logSupport(true, "FilExist(): <<<<< SQLite: database name is too long, maximum is %d characters\n", 260);
			return ErrorCode.BAD_OPEN;
		}

		Holder<String> tableNameHolder = new Holder<String>("");
		appendValue(tableNameHolder, "".length(), task,root,name);
		String tableName = tableNameHolder.value;
		int sqlcode = executor.fileExists(databasesByName.get(root.getDescription()), tableName);

		if (sqlcode == 0) {
			ret = ErrorCode.ANY;
			
			Logger.getInstance().logDev("FilExist(): file : %1$s EXISTS", tableName);
		} else if (sqlcode == 101) {
			Logger.getInstance().logDev("FilExist(): file : %1$sDOES NOT EXIST", tableName);
			ret = ErrorCode.NOT_EXIST;
		} else {
			Logger.getInstance().logDev("FilExist(): file : %1$s sqlcode = %2$s", tableName, sqlcode);
			ret = ErrorCode.BAD_OPEN;
		}

		Logger.getInstance().logSupport(true, "FilExist(): <<<<< retcode = %1$s\n", ret);
		
		return ret;
	}

	
	@Override
	public final ErrorCode locate(DataSourceDef task, FieldMeta root, String name) {
		ErrorCode ret = ErrorCode.ANY;
		Logger.getInstance().logSupport(true, "FilDel(): >>>>> database = %1$s, file = %2$s", root.getLabel(), name);
		
		if (task.hasFlag(DataSourceFlag.FILE_TYPE_VIEW_MASK)) {
			errorMessage = "SQLite: A view can not be drop";
			Logger.getInstance().logSupport(	true, "FilDel(): <<<<< SQLite: A view can not be drop");
			return ErrorCode.CANNOT_REMOVE;
		}
		
		switch (connectDb(root)) {
		case 9998:
			Logger.getInstance().logSupport(true, "FilDel(): <<<<< no database name given");
			return ErrorCode.CANNOT_REMOVE;

		case 27:
			Logger.getInstance().logSupport(true, "FilDel(): \n");
			return ErrorCode.GET_USER_PASSWORD;
		}

		Holder<ColumnInfo> tableInfoHolder = new Holder<ColumnInfo>(null);
		tableInfoHolder.value = tableInfos.get(task);

		ColumnInfo tableInfo = tableInfoHolder.value;
		if (tableInfo != null) {
			return ErrorCode.CANNOT_REMOVE;
		}
		DbResult dbResult = databasesByName.get(root.getDescription());
		
		if (!isWithinMaxLength(name)) {
			errorMessage = "SQLite: Table name too long";
			ret = ErrorCode.CANNOT_REMOVE;
			return ret;
		}
		
		if (root.getDescription().length() > 260) {
			errorMessage = "SQLite: database name is too long, maximum is %d characters";
			Logger.getInstance().logSupport(
					true, 
					"FilDel(): <<<<< SQLite: database name is too long, maximum is %d characters\n", 
					260);
			return ErrorCode.CANNOT_REMOVE;
		}

		Holder<String> tableNameHolder = new Holder<String>("");
		appendValue(tableNameHolder, "".length(), task,root,name);
		String tableName = tableNameHolder.value;

		// begin the pending transaction on this database before dropping the table
		if (this.checkLocks && !dbResult.success) {
			
			if (executor.beginTransaction(dbResult) != 0) {
				Logger.getInstance().logSupport(true, "FilExist(): <<<<< retcode = %d\n", ErrorCode.TRANSACTION_OPEN);
				
				return ErrorCode.TRANSACTION_OPEN;
			}
			
			dbResult.success = true;
		}
		
		lastStatus = 0;
		int sqlcode = dropObject(databasesByName.get(root.getDescription()), tableName);

		switch (ResultCode.fromCode((int) lastStatus)) {
		case Full:
			ret = ErrorCode.UPDATE_FAIL;
			errorMessage = "SQL3 Gateway: Insufficient Memory Error.";
			break;

		case Constraint:
			ret = ErrorCode.CONSTRAINT_FAIL;
			break;

		case Busy:
		case Locked:
			ret = ErrorCode.FILE_LOCKED;
			break;

		case Ok:
			if (sqlcode == 1) {
				ret = ErrorCode.UPDATE_FAIL;
			} else {
				ret = ErrorCode.fromCode(0);
			}
			break;

		case ReadOnly:
			ret = ErrorCode.READ_ONLY;
			break;

		default:
			ret = ErrorCode.UPDATE_FAIL;
			break;
		}

		Logger.getInstance().logSupport(true, "FilDel(): <<<<< retcode = %1$s\n", ret);
		
		return ret;
	}


	@Override
	public final ErrorCode close(DataSourceDef task) {
		ErrorCode ret = ErrorCode.fromCode(0);
		Logger.getInstance().logSupport(true, "FileClose(): >>>>> file : %1$s", tableInfos.get(task).tableName);
				
		Holder<ColumnInfo> tableInfoHolder = new Holder<ColumnInfo>(null);
		tableInfoHolder.value = tableInfos.get(task);
		
		ColumnInfo tableInfo = tableInfoHolder.value;
		
		if (tableInfo.dataType == RepairMode.REINDEX) {
			tableInfo.converter = task;
			addIndexes(tableInfo, OpenMode.REINDEX_CLOSE_MODE, false);
		}
		tableInfos.remove(task);

		Logger.getInstance().logSupport(true, "FileClose(): <<<<< retcode = %1$s\n", ret);
		
		return ret;
	}


	/*
	 * Sql routines providing the SQL database operations of the gateway.
	 */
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
    public final ErrorCode load(RecordSet recordSet, FieldMeta fieldMeta) {
        // local variables
        ErrorCode retCode = ErrorCode.ANY;
        int columnCount;
        Sqlda startCursor;
        Holder tableHolder, columnHolder, fieldHolder;
        ColumnInfo table = null;
        ColumnInfo columnInfo;

        /* log send function parameters (for debug usage) */
        Logger.getInstance().logSupport(true, "CrsrPrepare(): >>>>> database = %1$s, key Name = %2$s", new Object[] { fieldMeta.getDescription(),
                                                                                                                     recordSet.getDefinition().key == null ? "No key"
                                                                                                                                                 : recordSet.getDefinition().key
                                                                                                                                                    .getName() });

        /* 1. retrieve table from table cache */
        tableHolder = new Holder<ColumnInfo>(table);

        tableHolder.value = tableInfos.get(recordSet.getDefinition().dataSource);
        boolean hasTable = (tableHolder.value == null) ? false : true;

        table = (ColumnInfo) tableHolder.value;

        if (hasTable) {
            Logger.getInstance().logSupport(true, "CrsrPrepare(): table = %1$s", new Object[] { table.columnName });
        } // IF(hasTable)

        /* 2. retrieve cursor from cursors cache */
        CursorState cursor = getState(recordSet);   
        cursor.lastIndex = recordSet.getDefinition().getBlobCount();
        
        
        Logger.getInstance().logSupport(true, "CrsrPrepare(): number of blobs = %1$s", new Object[] { cursor.lastIndex });

        columnHolder = new Holder<ColumnInfo>(table);

        columnHolder.value = tableInfos.get(recordSet.getDefinition().dataSource);
        boolean hasColumn = (columnHolder.value == null) ? true : false;

        columnInfo = (ColumnInfo) columnHolder.value;

        if (hasColumn) {
            Logger.getInstance().logDev("CrsrPrepare(): table = %1$s", columnInfo.columnName);
        } // IF(hasTable)

        /* 3. allocate startCursor cursor */
        columnCount = countExtraFields(recordSet);
        cursor.startCursor = new Sqlda(this);
        cursor.startCursor.allocate(columnCount + recordSet.getDefinition().getFields().size());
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
        if (recordSet.getDefinition().hasAccess(AccessFlag.KEY_CHECK)) {
            Logger.getInstance().logDev("CrsrPrepare(): db_crsr has key check");

            cursor.nullFlags = new ArrayList<Boolean>(recordSet.getDefinition().dataSource.keys.size());
            KeyDef keyDef;

            for (int i = 0; i < recordSet.getDefinition().dataSource.keys.size(); i++) {
                keyDef = recordSet.getDefinition().dataSource.keys.get(i);

                if (keyDef.hasFlag(KeyDef.KeyFlag.UNIQUE_KEY_MODE_MASK)) {
                    cursor.nullFlags.add(true);

                    for (int j = 0; j < keyDef.segments.size(); j++) {

                        if (!containsField(recordSet, keyDef.segments.get(j).getField())) {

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
    public final ErrorCode releaseRecordSet(RecordSet recordSet) {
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

        tableHolder.value = tableInfos.get(recordSet.getDefinition().dataSource);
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
        Logger.getInstance().logDev("CrsrRelease(): keyDbName - %1$s", recordSet.getDefinition().key == null ? "No key" : recordSet.getDefinition().key.getName());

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
    public final ErrorCode query(RecordSet recordSet) {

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

        hasStartPos = ((recordSet.getDefinition().getPrimarySort().isZero()) ? false : true);
        hasRange = ((recordSet.getRanges().size() <= 0) && (recordSet.linkCondition == null)) ? false : true;

        lastStatus = (long) 0;

        // get cursor's current state for the given recordSet
        stateHolder = new Holder<CursorState>(null);
        stateHolder.value = cursorStates.get(recordSet);

        state = (CursorState) stateHolder.value;

        sqlText = "";

        tableHolder = new Holder<ColumnInfo>(null);

        tableHolder.value = tableInfos.get(recordSet.getDefinition().dataSource);
        table = (ColumnInfo) tableHolder.value;

        database = databasesByName.get(table.alias);

        Logger
                .getInstance()
                .logSupport(
                        true,
                        "CrsrOpen(): >>>>> db = %1$s, table = %2$s, dir = %3$s, dirRev = %4$s , rngs = %5$s, Range:%6$s, Start Pos:%7$s",
                        new Object[] { database.name, table.tableName, recordSet.getDefinition().sortOrder,
                                       recordSet.getDefinition().hasAccess(AccessFlag.DIR_REVERSED), recordSet.getRanges().size(), hasRange ? "TRUE" : "FALSE",
                                       hasStartPos ? "TRUE" : "FALSE" });

        // set cursor's sort order (direction)
        isForward = true;

        if (recordSet.getDefinition().sortOrder == SortOrder.ASCENDING && recordSet.getDefinition().hasAccess(AccessFlag.DIR_REVERSED)) {
            isForward = false;
        }

        if (recordSet.getDefinition().sortOrder == SortOrder.DESCENDING && !recordSet.getDefinition().hasAccess(AccessFlag.DIR_REVERSED)) {
            isForward = false;

        }

        // where clause and order clause
        if (state.whereClause == null) {

            // get cursor's key definition
            keyDef = recordSet.getDefinition().key == null ? null : recordSet.getDefinition().key;

            // generate the order by clause
            sqlHolder = new Holder<String>(sqlText);
            buildOrderByStmt(recordSet, sqlHolder, keyDef);
            sqlText = (String) sqlHolder.value;

            if (!StringHelper.isNullOrEmpty(sqlText)) {
                // order by clause is reversed depending on the sot order
                if (recordSet.getDefinition().sortOrder == SortOrder.ASCENDING) {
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
                    if (!recordSet.getDefinition().getPrimarySort().isZero()) {
                        Logger.getInstance().logDev("CrsrOpen(): start position exist");

                        // if the pos is the same => same cursor can use the
                        // partial rowset - dummy fetch
                        if (state.startKey.equals(recordSet.getDefinition().getPrimarySort())) {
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
                if ((recordSet.getRanges().size() <= 0) && (recordSet.linkCondition == null)) {

                    errorCode = openWithoutStartPos(recordSet, isForward);

                    // else there are ranges
                } else {
                    errorCode = openRange(recordSet, isForward);

                }

            } // END IF(!hasStartPos)

            // else there is a startPos - open at start position
            else {
                // fix the cursorSource to the crsr key
                keyDef = recordSet.getDefinition().key;

                if ((keyDef == null) && (state.cursorSource != null))
                    recordSet.getDefinition().key = state.cursorSource;

                errorCode = startPosOpen(recordSet, false, isForward);

                // release temp key
                recordSet.getDefinition().key = keyDef;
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
    public final ErrorCode read(RecordSet recordSet) {

        // local variables
        boolean hasStartPos, hasRange;
        Holder stateHolder, tableHolder;
        ColumnInfo table;
        Cursor2 cursor;
        ErrorCode retCode = ErrorCode.fromCode(0);
        CursorState state;

        // determine what kind of cursor this is - range cursor or normal
        hasStartPos = (recordSet.getDefinition().getPrimarySort().isZero()) ? false : true;
        hasRange = (recordSet.getRanges().size() > 0) ? true : false;

        /* log function parameters (for debug usage) */
        Logger.getInstance().logSupport(true, "CrsrClose(): >>>>>", new Object[0]);

        stateHolder = new Holder<CursorState>(null);
        stateHolder.value = cursorStates.get(recordSet);

        state = (CursorState) stateHolder.value;

        // retrieve the cursor table column information
        tableHolder = new Holder<ColumnInfo>(null);
        tableHolder.value = tableInfos.get(recordSet.getDefinition().dataSource);

        boolean hasTable = (tableHolder.value == null) ? false : true;

        table = (ColumnInfo) tableHolder.value;

        // check if the source table exists

        if (hasTable) {

            if ((recordSet.getDefinition().getPageSize() == 1)) {

                // close the read cursor if available
                if (hasRange && !hasStartPos) {
                    state.maxBound = allocCursor("Range", state.maxBound);
                    cursor = cursors.get(state.maxBound);
                } else {
                    state.minBound = allocCursor("Range", state.minBound);
                    cursor = cursors.get(state.minBound);
                }

                if (cursor.statementIndex != 9999) {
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
        hasRange = ((recordSet.getRanges().size() <= 0) && (recordSet.linkCondition == null)) ? false : true;
        hasStartPos = ((recordSet.getDefinition().getPrimarySort().isZero()) ? false : true);

        stateHolder = new Holder<CursorState>(null);
        stateHolder.value = cursorStates.get(recordSet);
        state = (CursorState) stateHolder.value;

        Logger.getInstance()
                .logSupport(true, "CrsrFetch(): >>>>> lock = %1$s", new Object[] { recordSet.getDefinition().hasAccess(AccessFlag.CURSOR_LOCK) ? "TRUE" : "FALSE" });

        tableHolder = new Holder<ColumnInfo>(null);
        tableHolder.value = tableInfos.get(recordSet.getDefinition().dataSource);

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
            recordSet.getDefinition().getSecondarySort().setBytes(state.startKey.getBytes());
            cursor.reuseCursor = false;
            state.isDirty = true;

            // signal logic that no fetch is needed
            recordSet.getDefinition().addAccess(AccessFlag.DUMMY_FETCH);

            Logger.getInstance().logSupport(true, "CrsrFetch(): <<<<< done dummy fetch\n", new Object[0]);
            retCode = ErrorCode.fromCode(0);

        } else {

            // direction is forward unless necessary condition for
            // backwards from internal code or external request

            // set forward movement

            isForward = true;
            if (recordSet.getDefinition().sortOrder == SortOrder.ASCENDING && recordSet.getDefinition().hasAccess(AccessFlag.DIR_REVERSED)) {
                isForward = false;
            }

            if (recordSet.getDefinition().sortOrder == SortOrder.DESCENDING && !recordSet.getDefinition().hasAccess(AccessFlag.DIR_REVERSED)) {
                isForward = false;
            }

            // if the statement of the cursor is not open
            if (!whereStatement.isDone) {

                // fix the cursorSource to the crsr key
                KeyDef keyDef = recordSet.getDefinition().key;

                if (keyDef == null && state.cursorSource != null) {
                    recordSet.getDefinition().key = state.cursorSource;
                }

                startPosOpen(recordSet, true, isForward);

                recordSet.getDefinition().key = keyDef; // revert to the temp value

                // now we should have an appropriate cursor
                if (hasRange) {
                    cursor = cursors.get(state.maxBound);
                } else {
                    cursor = cursors.get(state.minBound);
                }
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
                    recordSet.getDefinition().getPrimarySort().setBytes(state.startKey.getBytes());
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

                    buildDbPos(recordSet.getDefinition().getSecondarySort(), recordSet, state.startCursor);

                    state.startKey.setBytes(recordSet.getDefinition().getSecondarySort().getBytes());

                    if (recordSet.getDefinition().getPageSize() == 1) {
                        if (errorCode == 0) {
                            errorCode = executor.closeCursor(databasesByName.get(table.alias), whereStatement);
                        } else {
                            executor.closeCursor(databasesByName.get(table.alias), whereStatement);
                        }
                    }
                } // if fetch return ok
                else {
                    recordSet.getDefinition().getSecondarySort().setZero();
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
                            KeyDef keyDef = recordSet.getDefinition().key; // store the key

                            if (keyDef == null && state.cursorSource != null) {
                                recordSet.getDefinition().key = state.cursorSource;
                            }

                            errorCode = startPosReopen(recordSet, isForward);
                            // restore the key def
                            recordSet.getDefinition().key = keyDef; // revert to the temp value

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


	/**
	 * SQL cursor implementation of the ErrorHandler interface
	 */
	@Override
	public final com.torrazo.richclient.j.d.model.ErrorCode edit(final com.torrazo.richclient.j.d.model.RecordSet recordSet) {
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

		refColumnInfo.value = this.tableInfos.get(recordSet.getDefinition().dataSource);
		boolean found = refColumnInfo.value != null;
		ColumnInfo colInfo = refColumnInfo.value;
		DbResult database = null;
		if (found) {
			database = this.databasesByName.get(colInfo.alias);
		}

		Logger.getInstance().logSupport(true, "CrsrGetCurr(): database = %1$s, table name = %2$s, lock = %3$s", database.name, colInfo.tableName, (recordSet.getDefinition().hasAccess(AccessFlag.CURSOR_LOCK) ? "TRUE" : "FALSE"));
		this.lastStatus = 0L;
		
		state.startBound = this.allocCursor("Gcurr", state.startBound);
		Cursor2 cursor = this.cursors.get(state.startBound);
		QueryHandle stmt;
		if (recordSet.getDefinition().hasAccess(AccessFlag.CURSOR_LOCK)) {
			state.segBound = this.allocStmt("sGcurrlock", state.segBound, colInfo.alias);
			stmt = this.statements.get(state.segBound);
		}
		else {
			state.keyEnd = this.allocStmt("sGcurr", state.keyEnd, colInfo.alias);
			stmt = this.statements.get(state.keyEnd);
		}
		state.endKey = recordSet.getDefinition().getSecondarySort();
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
		if ((recordSet.getLinkType() == LinkType.JOIN) && (recordSet.getRanges().size() > 0)) {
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
			this.sqlText = "";
			nullsMask = this.buildWhereViewStmt(recordSet, recordSet.getDefinition().getSecondarySort(), 0);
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
				cursor.inputSqlda.bindRangeSide(recordSet, 1, true);
			}
			cursor.inputSqlda.fromDbpos(recordSet, joinMask, recordSet.getDefinition().getSecondarySort(), false, true);
			if (!stmt.isDone) {
				dbReturnCode = this.executor.prepare(this.databasesByName.get(colInfo.alias), stmt, cursor);
			}
		}
		else {
			if (stmt.isDone) {
				this.executor.closeCursor(this.databasesByName.get(colInfo.alias), stmt);
			}

			if (cursor.outputSqlda != null) {
				cursor.outputSqlda.free();
			}

			if (cursor.inputSqlda != null) {
				cursor.inputSqlda.free();
			}

			if (colInfo.nullable) {
				state.nextCursor.allocate(recordSet.getDefinition().getFields().size());
				cursor.outputSqlda = state.nextCursor;
				cursor.outputSqlda.currentOutput(recordSet);

				state.atStart = recordSet.getDefinition().hasAccess(AccessFlag.CURSOR_LOCK);
				int range2 = nullsMask + joinMask;
				if (range2 > 0) {
					if (state.childCursor == null) {
						state.childCursor = new Sqlda(this);
					}
					state.childCursor.allocate(range2);
				}
				cursor.inputSqlda = state.childCursor;

				if (StringHelper.isNullOrEmpty(state.filterText)) {
					this.sqlText = String.format("SELECT %1$s%2$s FROM %3$s WHERE", state.indexName, state.filterText, state.sortKey);
				}
				else {
					if (recordSet.getLinkType() == LinkType.JOIN) {
						this.sqlText = String.format("SELECT %1$s,%2$s FROM %3$s WHERE", state.indexName, state.filterText, state.alias);
					}
					else {
						this.sqlText = String.format("SELECT %1$s,%2$s FROM %3$s WHERE", state.indexName, state.filterText, state.sortKey);
					}
				}
				if ((recordSet.getLinkType() == LinkType.JOIN) && (state.hint != null)) {
					this.sqlText += String.format(" (%1$s) AND (%2$s)", state.hint, state.tableName);
				}
				else {
					this.sqlText += String.format(" (%1$s)", state.tableName);
				}
				if ((recordSet.getLinkType() == LinkType.JOIN) && (state.suffix != null)) {
					this.sqlText += String.format(" AND (%1$s)", state.suffix);
				}
			}
			else {
				if (recordSet.getLinkType() == LinkType.JOIN) {
					state.nextCursor.allocate(recordSet.getDefinition().getFields().size());
				}
				else {
					state.nextCursor.allocate((recordSet.getDefinition().getFields().size()));
				}
				cursor.outputSqlda = state.nextCursor;
				cursor.outputSqlda.currentOutput(recordSet);

				state.childCursor.allocate(joinMask + 1);
				cursor.inputSqlda = state.childCursor;
				cursor.inputSqlda.sqlvars.get(joinMask).initRowId();

				String prefix = "";
				if (recordSet.getLinkType() == LinkType.JOIN) {
					prefix = this.tableAlias;
					prefix = String.format("%1$s.", state.keyNames.get((0)));
				}
				if (StringHelper.isNullOrEmpty(state.filterText)) {
					this.sqlText = String.format("SELECT %1$s FROM %2$s WHERE", state.indexName, state.sortKey, prefix);
				}
				else {
					if (recordSet.getLinkType() == LinkType.JOIN) {
						this.sqlText = String.format("SELECT %1$s,%2$s FROM %3$s WHERE", state.indexName, state.filterText, state.alias);
					}
					else {
						this.sqlText = String.format("SELECT %1$s,%2$s FROM %3$s WHERE", state.indexName, state.filterText, state.sortKey);
					}
				}
				if ((recordSet.getLinkType() == LinkType.JOIN) && (state.hint != null)) {
					this.sqlText += String.format(" (%1$s) AND %2$srowid = ?", state.hint, prefix);
				}
				else {
					this.sqlText += String.format(" %1$srowid = ?", prefix);
				}
				if ((recordSet.getLinkType() == LinkType.JOIN) && (state.suffix != null)) {
					this.sqlText += String.format(" AND (%1$s)", state.suffix);
				}
			}
			if (!stmt.isOpen || tmp) {
				stmt.url = this.sqlText;
			}
			cursor.statementIndex = stmt.cursorId;

			cursor.inputSqlda = state.childCursor;
			if (joinMask > 0) {
				cursor.inputSqlda.bindRangeSide(recordSet, 1, false);
			}
			cursor.inputSqlda.fromDbpos(recordSet, joinMask, recordSet.getDefinition().getSecondarySort(), false, false);

			dbReturnCode = this.executor.prepare(this.databasesByName.get(colInfo.alias), stmt, cursor);
		}
		if (dbReturnCode == 0) {
			if (recordSet.getDefinition().hasAccess(AccessFlag.CURSOR_LOCK)) {
				cursor.statementIndex = state.segBound;
			}
			else {
				cursor.statementIndex = state.keyEnd;
			}

			Holder<Integer> refRowcount = new Holder<Integer>(0);
			
			dbReturnCode = this.executor.executeQuery(cursor.inputSqlda, stmt, this.databasesByName.get(colInfo.alias), refRowcount, false);
			int rowcount = refRowcount.value;
			
			if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.SUPPORT) >= 0) {
				this.buildSql3Statement(stmt.url, recordSet.getDefinition().dataSource, cursor.inputSqlda, stmt, false);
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
				state.startCursor.elementCount = cursor.outputSqlda.elementCount;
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

		Logger.getInstance().logSupport(true, "CrsrGetCurr(): <<<<< returnCode = %d\n", retCode.getCode());

		return (retCode);
	}
	@Override
	public final com.torrazo.richclient.j.d.model.ErrorCode update(final com.torrazo.richclient.j.d.model.RecordSet recordSet) {
		com.torrazo.richclient.j.d.model.ErrorCode rc = com.torrazo.richclient.j.d.model.ErrorCode.fromCode(0);
		Holder<CursorState> refCurrentState = new Holder<CursorState>(null);
		refCurrentState.value = this.cursorStates.get(recordSet);
		CursorState state = refCurrentState.value;

		Holder<ColumnInfo> refColumnInfo = new Holder<ColumnInfo>(null);
		refColumnInfo.value = this.tableInfos.get(recordSet.getDefinition().dataSource);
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
				Boolean isDbposChanged = (Boolean) recordSet.getDefinition().getColumnFlags().get(fieldIndex);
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
				
				this.initNullIndicators(state, recordSet, false, refisBound);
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
				this.initNullIndicators(state, recordSet, false, refisBound);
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
				this.buildSql3Statement(stmt.url, recordSet.getDefinition().dataSource, state.parentCursor, stmt, false);
				Logger.getInstance().logSupport(true, "\tSTMT: %1$s", stmt.sqlText);
			}
			if (dbReturnCode == SqliteConstants.ResultCode.Ok.getCode() && rowsChanged == 0) {
				dbReturnCode = 10;
				Logger.getInstance().logSupport(true, "CrsrUpdate() : update fail or Record has changed by another user");
			}
		}

		if (dbReturnCode == SqliteConstants.ResultCode.Ok.getCode() && dbposChanged) {
			Logger.getInstance().logDev("CrsrUpdate(): dbpos changed, building new dbpos");
			this.buildDbposFromBuf(recordSet.getDefinition().getSecondarySort(), recordSet, 0, false);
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
	public final com.torrazo.richclient.j.d.model.ErrorCode delete(com.torrazo.richclient.j.d.model.RecordSet recordSet) {
		com.torrazo.richclient.j.d.model.ErrorCode rc = com.torrazo.richclient.j.d.model.ErrorCode.fromCode(0);
		Logger.getInstance().logSupport(true, "CrsrDelete() >>>>>");

		Holder<CursorState> refCurrentState = new Holder<CursorState>(null);
		refCurrentState.value = this.cursorStates.get(recordSet);
		CursorState state = refCurrentState.value;
		Holder<ColumnInfo> refColumnInfo = new Holder<ColumnInfo>(null);
		refColumnInfo.value = this.tableInfos.get(recordSet.getDefinition().dataSource);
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

		state.blockEnd = this.allocStmt("sDelete", state.blockEnd, colInfo.alias);
		QueryHandle stmt = this.statements.get(state.blockEnd);

		int bindMask[] = new int[recordSet.getDefinition().getFields().size()];
		int index;
		for (index = 0; index < recordSet.getDefinition().getFields().size(); index++) {
			bindMask[index] = 0x1;
		}

		int bindCount = this.buildDelete(recordSet);
		boolean recVersion = !StringHelper.isNullOrEmpty(state.havingClause) ? state.havingClause != (this.sqlText) ? true : false : true;
		int sqld;
		if (stmt.isOpen && !recVersion) {
			sqld = state.savedCursor.fromDbpos(recordSet, 0, recordSet.getDefinition().getSecondarySort(), false, false);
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
			sqld = state.savedCursor.fromDbpos(recordSet, 0, recordSet.getDefinition().getSecondarySort(), false, false);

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
				this.buildSql3Statement(stmt.url, recordSet.getDefinition().dataSource, state.savedCursor, stmt, false);
				Logger.getInstance().logSupport(true, "\tSTMT: %1$s", stmt.sqlText);
			}
			if (sqliteRet == SqliteConstants.ResultCode.Ok.getCode() && deleted == 0) {
				Logger.getInstance().logSupport(true, "CrsrDelete() : deleted 0 records, the record has been changed by another user\n");
			}
		}
		else {
			this.userData = recordSet.getDefinition().getSecondarySort().getBytes();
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
			if (recordSet.getDefinition().getPageSize() > 0) {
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

		if ((sqlcode == SqliteConstants.ResultCode.Ok.getCode() || sqlcode == ErrorCode.FILTER_AFTER_INSERT.getCode())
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

				recordSet.getDefinition().getSecondarySort().setBytes(ppState_0.blobData);

				if(ppTabInfo_0.readConverter!=null){
					setNewIdentity(recordSet);
				}
			}else{
				buildDbposFromBuf(recordSet.getDefinition().getSecondarySort(), recordSet, rowIdVal, true);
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
					retcode = ErrorCode.fromCode(0);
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
		if (retcode == ErrorCode.ANY && sqlcode == ErrorCode.FILTER_AFTER_INSERT.getCode())
			retcode = ErrorCode.FILTER_AFTER_INSERT;

		Logger.getInstance().logSupport(true, "CrsrInsert(): <<<<< retcode = %1$s\n", new Object[]{retcode});
		return retcode;
	}

	@Override
	public final ErrorCode getErrorInfo(final FieldMeta database, boolean clear, Holder<Integer> errorCode, Holder<String> errorText) {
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
	public final ErrorCode openDataSource(final String servername, Holder<String> errmsg) {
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
						if (pSqlHandle.name.equals(cti.alias)) {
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
	public ErrorCode openDatabase(final FieldMeta database, final String stmt,
			final FieldTypes.FieldType[] types,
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
				targets[idx].setType(resolveColumnType(types[idx], values.value[idx], target));
				targets[idx]=target.value;
			}
		}

		retcode=connidx != 0 ? ErrorCode.BAD_SQL_COMMAND : ErrorCode.ANY;

		return retcode;
	}

	public final int countKeySegments(ColumnInfo tableinfo, List<DataSourceDef> ppTbls, FieldMeta database) {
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
				&& (!lel || lec != '\u0001' || dbField.getType() != FieldType.DATE_STRING)) {
			zero = true;
		} else {
			zero = false;
		}

		// special DATE/TIME handling for fields linked by a sequence number
		timeHandling: {
			if (dbField.getSequenceNumber() > 0) {
				if (dbField.getType() == FieldType.DATE_STRING && zero) {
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
				if (dbField.getType() == FieldType.TIME_STRING) {
					ArrayList<Range> rl = recordSet.getRanges();
					for (int r = 0; r < recordSet.getRanges().size(); r++) {
						Range r_tmp = rl.get(r);

						final DbField rs = (DbField) recordSet.getDefinition().getFields().get(r_tmp.getIndex());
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
		com.torrazo.sql.FieldMeta		 mo            = new com.torrazo.sql.FieldMeta();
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

			Logger.getInstance().logDev("SQL3SqldaGetKey(): fld_idx = %1$s, name = %2$s", recordSet.indexOf(seg_o.getField()), mo.label);

			// set length of column
			mo.length = pFld.getSize();

			// zero terminated strings report their terminator in the length, adjust it
			if (pFld.getType() == FieldType.ALPHA_ZSTRING)
				mo.length--;
			if (pFld.getType() == FieldType.UNICODE_ZSTRING)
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
				if (pFld.getType() == FieldType.TIME_STRING) {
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
				boolean is_d = pFld.getType() == FieldType.DATE_STRING
						&& resolveColumnType(ppTbl, pFld) != SqliteConstants.DateConversion.DATE_TO_SQLCHAR
						|| pFld.getType() == FieldType.TIME_STRING
						&& resolveColumnType(ppTbl, pFld) == SqliteConstants.DateConversion.DATE_TO_DATE;

				getDbCrsrIndex(recordSet, seg_o.getField());
				mo.precision = ppState_0.segmentPositions.get(recordSet.indexOf(seg_o.getField())).intValue();

				mo.defaultValue = recordSet.getValues().getRawValue(recordSet.indexOf(pFld));

				if (is_d) {
					Holder<com.torrazo.sql.FieldMeta> moHolder = new Holder<com.torrazo.sql.FieldMeta>(mo);
					fillSqlVar(moHolder, true, true, false);
					mo = moHolder.value;

					Holder<String> dateHolder = new Holder<String>(date);
					if (pFld.getSequenceNumber() != 0)
					{
						sql3DateToInternal((String)mo.defaultValue, dateHolder, pFld.getStorageSize());
					}
					else if (pFld.getType() == FieldType.TIME_STRING) {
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
				Holder<com.torrazo.sql.FieldMeta> moHolder = new Holder<com.torrazo.sql.FieldMeta>(mo);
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
			mo.dataKind  = FieldType.fromCode(0);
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

			fillSqlVar(new Holder<com.torrazo.sql.FieldMeta>(mo), false, false, false);

			Logger.getInstance().logDev("SQL3SqldaGetKey():  table with non unique sort key - using TID as unique rowid");
		}

		Logger.getInstance().logDev("SQL3SqldaGetKey(): <<<<< ");
		return;
	}


	public final void fillSqlVar(Holder<com.torrazo.sql.FieldMeta> p_sql3Field, boolean p_isSql, boolean p_isNVCHAR, boolean p_isExec) {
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
			if (p_sql3Field.value.nativeConverter.getAttribute() == (char) FieldTypes.FieldType.NUMERIC.getCode()) {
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
		p_sql3Field.value.column.affinityFlag = p_sql3Field.value.precision;
		p_sql3Field.value.column.sqlTypeName = sqlvarName;
		p_sql3Field.value.column.affinity = p_sql3Field.value.nativeConverter;
		p_sql3Field.value.column.columnIndex = p_sql3Field.value.ordinal;

		Logger.getInstance().logDev("SqlvarFill(): <<<<<");
	}

	public final void fillSqlVarValue(SqlTypeInfo p_sqlVar, com.torrazo.sql.FieldMeta p_currSql3Field, int p_sqldataInd, boolean p_keep,
			int p_maskInd) {
		Holder<com.torrazo.sql.FieldMeta> f;

		Logger.getInstance().logDev("SqlvarValFill(): >>>>>");

		f = new Holder<com.torrazo.sql.FieldMeta>(p_currSql3Field);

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

	public final int createFile(ColumnInfo p_tblInf, List<DataSourceDef> keyList, FieldMeta relFieldsMetaI) {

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
						if (field.getAttribute() == FieldTypes.FieldType.UNICODE.getCode()) {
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
			errcode = ErrorCode.BAD_CREATE.getCode();
		} else {
			errcode = countKeySegments(p_tblInf, keyList, relFieldsMetaI);
		}

		if (errcode != 0) {
			errcode = ErrorCode.BAD_CREATE.getCode();
		}

		// Append ')' to create stmt.
		sqlText += ")";
		Logger.getInstance().logDev("FilCreate(): <<<<< sql3_stmt = %1$s", sqlText);

		if (errcode != 0) {
			ErrorCode.BAD_CREATE.getCode();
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
			if (tblInf.converter.keys.get(i).hasFlag(KeyFlag.KEY_TYPE_REAL)
					&& tblInf.converter.keys.get(i).hasFlag(KeyFlag.KEY_CLUSTERED_MASK)) {
				primary_ordinal = i;
				break;
			}
		}

		for (int i = 0; i < tblInf.converter.keys.size(); i++) {
			if (tblInf.converter.keys.get(i).hasFlag(KeyFlag.KEY_TYPE_REAL)) {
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

		if (((key.hasFlag(KeyFlag.KEY_DROP_REINDEX)) && (keyMode == SqliteConstants.OpenMode.REINDEX_CLOSE_MODE))
				|| ((!key.hasFlag(KeyFlag.KEY_DROP_REINDEX))
						&& (keyMode == SqliteConstants.OpenMode.REINDEX_OPEN_MODE))
				|| (keyMode == SqliteConstants.OpenMode.CREATE_MODE)) {
			// check need of DESC/ASC
			if (key.hasFlag(KeyFlag.KEY_PRIMARY_MASK) && p_add_without_key) {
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

					if (keySegment.hasFlag(SegmentFlag.SEG_DIR_DESCENDING_MASK)) {
						sqlText += " DESC";
					}
				}
				sqlText += ")";

			} else if (!key.hasFlag(KeyFlag.KEY_PRIMARY_MASK) && !p_add_without_key) {

				unique = !key.hasFlag(KeyFlag.UNIQUE_KEY_MODE_MASK) ? "" : unique;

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

					if (keySegment.hasFlag(SegmentFlag.SEG_DIR_DESCENDING_MASK)) {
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
			if (p_tblInf.converter.keys.get(s).hasFlag(KeyFlag.KEY_TYPE_REAL)) {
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
		if ((p_tblInf.converter.keys.get(p_ind).hasFlag(KeyFlag.KEY_DROP_REINDEX))
				|| (p_tblInf.dataType != RepairMode.REINDEX)) {

			String indexName = p_tblInf.converter.keys.get(p_ind).getName();

			Holder<String> nuX = new Holder<String>(x);

			storeObjectName(p_tblInf.tableName, nuX);
			x = nuX.value;

			if (!StringHelper.isNullOrEmpty(indexName)) {

			}

			if (p_tblInf.converter.keys.get(p_ind).hasFlag(KeyFlag.KEY_PRIMARY_MASK)) {

			}
		}

		Logger.getInstance().logDev("DropIndex(): <<<<< errorCode = %1$s", 0);
		return 0;
	}

	public final int startPosOpen(RecordSet recordSet, boolean hadAsterisk, boolean startPosAfterKey) {
		int errcode = 0;
		int joinStatus = 0;
		boolean hasRanges = (recordSet.getRanges().size() > 0 || recordSet.linkCondition != null);
		boolean hasJoin = (recordSet.getDefinition().key != null);
		int exprCount = 0;

		Holder<CursorState> cursorState = new Holder<CursorState>(null);
		cursorState.value = cursorStates.get(recordSet);

		Holder<ColumnInfo> tempColumn = new Holder<ColumnInfo>(null);
		tempColumn.value = tableInfos.get(recordSet.getDefinition().dataSource);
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

		if ((hasJoin) || (tblInf.nullable)) {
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
			cursor.isStartPos = true;

			// Get the start positioning statement.
			if (startPosAfterKey) {
				exprCount = buildStartPosStmt(recordSet, false);

			} else {
				exprCount = buildStartPosStmt(recordSet, true);
			}

			if (recordSet.linkCondition == null) {
				cursorState.value.fetchLimit = 0;
			} else {

				resetStatement(recordSet);

				cursorState.value.fetchLimit = validateStatement(recordSet, sqlText);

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
					cursorState.value.rightCursor.free();
				} else {
					cursorState.value.rightCursor = new Sqlda(this);
				}

				if (!hasJoin && !tblInf.nullable) {
					cursorState.value.rightCursor
							.allocate(cursorState.value.fetchCount + cursorState.value.fetchLimit + 1);

					if (cursorState.value.fetchCount > 0) {
						joinStatus = cursorState.value.rightCursor.bindRange(recordSet, cursorState.value, false);
					}

					if (cursorState.value.fetchLimit > 0) {
						joinStatus += cursorState.value.rightCursor.bindSqlVarStub(recordSet,
								cursorState.value.rightCursor.sqlvars.get(cursorState.value.fetchCount), false);
					}

					if (errcode == 0) {
						if (hadAsterisk) {
							int valueCount = cursorState.value.rightCursor.fromDbpos(recordSet, joinStatus,
									cursorState.value.startKey, false, false) + joinStatus;

						} else {
							int valueCount = cursorState.value.rightCursor.fromDbpos(recordSet, joinStatus,
									recordSet.getDefinition().getPrimarySort(), false, false) + joinStatus;

						}
					}
				} else {
					cursorState.value.rightCursor
							.allocate(cursorState.value.fetchCount + cursorState.value.fetchLimit + exprCount);

					if (cursorState.value.fetchCount > 0) {
						joinStatus = cursorState.value.rightCursor.bindRange(recordSet, cursorState.value, false);
					}

					if (cursorState.value.fetchLimit > 0) {
						joinStatus += cursorState.value.rightCursor.bindSqlVarStub(recordSet,
								cursorState.value.rightCursor.sqlvars.get(cursorState.value.fetchCount), false);
					}

					if (exprCount > 0 && errcode == 0) {
						int valueCount = cursorState.value.tempCursor.copyNonNull(cursorState.value.rightCursor.sqlvars,
								joinStatus) + joinStatus;
					}
				}
			} else { // no range

				if (exprCount > 0) {
					if (cursorState.value.rightCursor != null) {
						cursorState.value.rightCursor.free();

					} else {
						cursorState.value.rightCursor = new Sqlda(this);
					}

					if (!hasJoin && !tblInf.nullable) {
						cursorState.value.rightCursor.allocate(1);
						if (hadAsterisk) {
							cursorState.value.rightCursor.fromDbpos(recordSet, 0, cursorState.value.startKey,
									false, false);

						} else {
							cursorState.value.rightCursor.fromDbpos(recordSet, 0,
									recordSet.getDefinition().getPrimarySort(), false, false);
						}

					} else {
						cursorState.value.rightCursor.allocate(exprCount);

						cursorState.value.tempCursor.copyNonNull(cursorState.value.rightCursor.sqlvars, 0);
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


	/*
	 * CursorHandler is responsible to prepare and execute queries on the SQLite database.
	 */
	/**
	 * StartPosReopen
	 * <p>
	 * reopens the cursor at the first start position level that has a statement
	 */
	public final int startPosReopen(RecordSet set, boolean whereEof) {
		ColumnInfo cdbd;
		Cursor2 crsr;
		String stmt;
		int errcode = 0;
		CursorState crsrData = null;
		boolean useRowid = false;
		String ra = "";
		String ptext;
		boolean isLinkToParent = false;
		short lookseg;
		int hl, hk;
		boolean with_rngs;

		with_rngs = (set.getRanges().size() > 0 || set.linkCondition != null);

		useRowid = !(set.getDefinition().getPrimarySort().isZero());

		ptext = "";

		isLinkToParent = (set.getDefinition().key != null);

		crsrData = this.cursorStates.get(set);
		String ascendingOrder = crsrData.whereClause;

		// associated sql3 database definition
		cdbd = this.tableInfos.get(set.getDefinition().dataSource);

		Logger.getInstance().logDev("StartPosReopen(): >>>>> crsr.StrtposCnt = %1$s", crsrData.fetchOffset);

		// if we use a view then we should use view.table column notation
		if (set.getLinkType() == LinkType.JOIN) {
			ra = this.tableAlias;
			ra = String.format("%1$s.", crsrData.keyNames.get(0));
		}

		// cursor or range
		if (with_rngs) {
			crsrData.maxBound = allocCursor("Range", crsrData.maxBound);
			crsr = cursors.get(crsrData.maxBound);
		}
		else {
			crsrData.minBound = allocCursor("Read", crsrData.minBound);
			crsr = cursors.get(crsrData.minBound);
		}

		Logger.getInstance().logDev("StartPosReopen(): Sql3Cursor.startPosLevel = %1$s, stmt = %2$s:", crsr.startPosLevel,
				crsrData.segmentKeys.get(crsr.startPosLevel));

		if (cdbd.nullable) {
			ptext = "";
		}

		/* Search for the first phrase which has a statement */
		while (crsr.startPosLevel < crsrData.fetchOffset) {
			Logger.getInstance().logDev("StartPosReopen(): looping level %1$s", crsr.startPosLevel);

			if (crsrData.segmentKeys.get(crsr.startPosLevel).length() != 0) {
				break;
			}
			crsr.startPosLevel++;
		}

		if (crsr.startPosLevel < crsrData.fetchOffset) {
			Logger.getInstance().logDev("StartPosReopen(): using phrase level %1$s = %2$s", crsr.startPosLevel,
					crsrData.segmentKeys.get(crsr.startPosLevel));

			if (whereEof) {
				stmt = crsrData.whereClause;
			}
			else {
				stmt = crsrData.orderClause;
			}

			// build an statement and bind all fields
			if (!cdbd.nullable) {
				if (set.getLinkType() == LinkType.JOIN) {
					ptext = "";
				}
				else {
					// for the main db we just add the rowid the main table
					String rowidColumn = String.format("%1$s%2$s", ra, "rowid");
					if (set.getDefinition().getFields().size() == 0 && crsrData.filterText.length() == 0) {
						ptext = String.format(" %1$s", rowidColumn);
					}
					else {
						ptext = String.format(", %1$s", rowidColumn);
					}
				}
			}

			crsrData.keyBound = allocStmt("sStrt", crsrData.keyBound, cdbd.alias);
			QueryHandle queryHandle = statements.get(crsrData.keyBound);
			crsr.statementIndex = queryHandle.cursorId;

			if (queryHandle.isDone) {
				executor.closeCursor(databasesByName.get(cdbd.alias), queryHandle);
			}

			sqlText = String.format("SELECT %1$s ", crsrData.indexName);
			if (crsrData.filterText.length() != 0) {
				if (set.getDefinition().getFields().size() == 0) {
					sqlText += String.format("%s", crsrData.filterText);
				}
				else {
					sqlText += String.format(",%1$s", crsrData.filterText);
				}
			}
			sqlText += String.format("%1$s FROM %2$s", ptext, crsrData.sortKey);

			boolean hasWhere;
			if (!crsrData.segmentKeys.get(crsr.startPosLevel).equals("NULLWHERE")) {
				if (with_rngs && !StringHelper.isNullOrEmpty(crsrData.queryText)) {
					sqlText += String.format(" WHERE (%1$s) AND (%2$s)", crsrData.queryText,
							crsrData.segmentKeys.get(crsr.startPosLevel));
				}
				else {
					sqlText += String.format(" WHERE (%1$s)", crsrData.segmentKeys.get(crsr.startPosLevel));
				}
				hasWhere = true;
			}
			else {
				hasWhere = false;
			}

			if (!StringHelper.isNullOrEmpty(crsrData.extra) && crsrData.extra.trim().length() != 0) {
				if (hasWhere) {
					sqlText += String.format(" AND (%1$s)", crsrData.extra);
				}
				else {
					sqlText += String.format(" WHERE (%1$s)", crsrData.extra);
				}
				hasWhere = true;
			}

			if (set.getLinkType() == LinkType.JOIN && !StringHelper.isNullOrEmpty(crsrData.suffix)) {
				if (hasWhere) {
					sqlText += String.format(" AND (%1$s)", crsrData.suffix);
				}
				else {
					sqlText += String.format(" WHERE (%1$s)", crsrData.suffix);
				}
			}

			if (!StringHelper.isNullOrEmpty(stmt)) {
				sqlText += String.format(" ORDER BY %1$s", stmt);
			}

			queryHandle.url = sqlText;

			if (isLinkToParent) {
				hk = crsrData.tempCursor.capacity;
			}
			else {
				hk = 0;
			}

			if (with_rngs) {
				if (hk > 0 || cdbd.nullable) {
					// leave only the rows for the current level from the end
					hl = hk - crsr.startPosLevel;

					// from the first rows up to hk we should subtract the rows that use ranges
					for (lookseg = 0; lookseg < hk; lookseg++) {
						hl = (crsrData.tempCursor.sqlvars.get(lookseg).columnIndex == -2) ? hl - 1 : hl;
					}
					crsrData.rightCursor.capacity = countStartposParams(set, hl);
				}
				else {
					if (useRowid) {
						crsrData.rightCursor.fromDbpos(set, crsrData.fetchCount, set.getDefinition().getPrimarySort(), false, false);
					}
					else {
						crsrData.rightCursor.fromDbpos(set, crsrData.fetchCount, crsrData.startKey, false, false);
					}
				}
			}
			else {
				if (hk > 0 || cdbd.nullable) {
					hl = hk - crsr.startPosLevel;

					// from the first rows up to hk we should subtract the rows that use ranges
					for (lookseg = 0; lookseg < hk; lookseg++) {
						hl = (crsrData.tempCursor.sqlvars.get(lookseg).columnIndex == -2) ? hl - 1 : hl;
					}
					crsrData.rightCursor.capacity = countStartposParams(set, hl);
				}
				else {
					if (useRowid) {
						crsrData.rightCursor.fromDbpos(set, crsrData.fetchCount, set.getDefinition().getPrimarySort(), false, false);
					}
					else {
						crsrData.rightCursor.fromDbpos(set, crsrData.fetchCount, crsrData.startKey, false, false);
					}
				}
			}

			crsr.cursorName = crsrData.cursorName;

			// we keep the cursor data in the sqlda that actually contains parameter data
			crsr.sqlda = crsrData.rightCursor;

			Holder<Integer> errcodeRef = new Holder<Integer>(0);

			errcode = executor.executeQuery(crsr.sqlda, queryHandle, databasesByName.get(cdbd.alias), errcodeRef, false);
			errcodeRef.value.intValue();

			if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.SUPPORT) >= 0) {
				buildSql3Statement(queryHandle.url, set.getDefinition().dataSource, crsr.sqlda, queryHandle, false);
				Logger.getInstance().logSupport(true, "\tSTMT: %1$s", new Object[] { queryHandle.sqlText });
			}

			crsr.sqlda = null;
		}
		else {
			errcode = 101;
		}

		Logger.getInstance().logDev("StartPosReopen(): <<<<< errcode = %1$s, level = %2$s", errcode,
				crsr.startPosLevel);
		return errcode;
	}

	/**
	 * NoStartPosOpen
	 * <p>
	 * opens a read cursor without ranges and without a start position
	 * 
	 * @param set
	 * @param alloc_sqlda
	 * @return
	 */
	public final int openWithoutStartPos(RecordSet set, boolean alloc_sqlda) {

		Cursor2 crsr;
		ColumnInfo cdbd;
		CursorState crsrData = null;
		String sto;
		QueryHandle hst;
		int errcode = 0;

		crsrData = cursorStates.get(set);

		// associated sql3 database definition
		cdbd = tableInfos.get(set.getDefinition().dataSource);

		Logger.getInstance().logDev("NoStartPosOpen(): >>>>> Sql3Dbd.isView = %1$s, crsr.Rngs = %2$s", cdbd.nullable,
				crsrData.fetchCount);

		crsrData.minBound = allocCursor("Read", crsrData.minBound);
		crsr = cursors.get(crsrData.minBound);

		if (alloc_sqlda) {
			crsrData.pageBound = allocStmt("sReadA", crsrData.pageBound, cdbd.alias);
			hst = statements.get(crsrData.pageBound);
			sto = crsrData.whereClause;
		}
		else {
			crsrData.pageEnd = allocStmt("sReadD", crsrData.pageEnd, cdbd.alias);
			hst = statements.get(crsrData.pageEnd);
			sto = crsrData.orderClause;
		}

		Logger.getInstance().logDev("NoStartPosOpen(): no ranges");

		if (!hst.isOpen) {
			crsr.statementIndex = hst.cursorId;

			sqlText = String.format("SELECT %1$s ", crsrData.indexName);

			if (!StringHelper.isNullOrEmpty(crsrData.filterText)) {
				if (set.getDefinition().getFields().size() > 0) {
					sqlText += String.format(", %1$s", crsrData.filterText);
				}
				else {
					sqlText += String.format("%1$s", crsrData.filterText);
				}
			}

			if (!cdbd.nullable) {
				if (set.getDefinition().getFields().size() == 0 && crsrData.filterText.length() == 0) {
					sqlText += String.format("%1$s", "rowid");
				}
				else {
					if (set.getLinkType() != LinkType.JOIN) {
						sqlText += String.format(", %1$s", "rowid");
					}
				}
			}

			sqlText += String.format(" FROM %1$s", crsrData.sortKey);

			if (set.getLinkType() == LinkType.JOIN) {
				if (crsrData.suffix != null) {
					sqlText += String.format(" WHERE %1$s", crsrData.suffix);
				}
			}

			if (sto != null) {
				sqlText += String.format(" ORDER BY %1$s", sto);
			}

			hst.url = sqlText;

			crsr.cursorName = crsrData.cursorName;

			errcode = executor.prepareAndExecute(databasesByName.get(cdbd.alias), hst, crsr);
		}
		else {
			crsr.statementIndex = hst.cursorId;

			if (!hst.isDone) {
				errcode = executor.prepareAndExecute(databasesByName.get(cdbd.alias), hst, crsr);
			}
			else
				errcode = 0;
		}

		Logger.getInstance().logDev("NoStartPosOpen(): <<<<<");
		return errcode;
	}

	/**
	 * RangeOpen
	 * <p>
	 * opens a cursor over the ranges (and link ranges) of the record set
	 */
	public final int openRange(RecordSet set, boolean alloc_sqlda) {
		Cursor2 crsr;
		ColumnInfo cdbd;
		CursorState crsrData = null;
		QueryHandle hst;
		int errcode;
		boolean needed_rebind = false;
		int joinRngs = 0;

		crsrData = cursorStates.get(set);

		// associated dbd
		cdbd = tableInfos.get(set.getDefinition().dataSource);

		Logger.getInstance().logDev("RangeOpen(): >>>>> Sql3Dbd.isView = %1$s, crsr->rngs = %2$s", cdbd.nullable,
				crsrData.fetchCount);

		crsrData.maxBound = allocCursor("Range", crsrData.maxBound);
		crsr = cursors.get(crsrData.maxBound);

		crsr.hasRange = true;

		if (set.linkCondition == null) {
			// we have only ranges
			crsrData.fetchLimit = 0;
		}
		else {
			resetStatement(set);
			crsrData.fetchLimit = validateStatement(set, sqlText);

			if (StringHelper.isNullOrEmpty(crsrData.extra) || crsrData.extra != sqlText) {
				crsrData.extra = sqlText;
				needed_rebind = true;
			}
		}

		int rangeStart;
		if (crsrData.isNewRecord) {
			rangeStart = 0;
		}
		else {
			rangeStart = -1;
		}

		if (set.getLinkType() == LinkType.JOIN) {
			joinRngs = buildRanges(set, true, rangeStart);
			if (!crsrData.isNewRecord) {
				crsrData.joinStatus = joinRngs;
			}
			crsrData.hint = "";
			if (!StringHelper.isNullOrEmpty(sqlText)) {
				crsrData.hint = sqlText;
			}
			else {
				crsrData.hint = "";
			}
		}

		crsrData.fetchCount = buildRanges(set, false, rangeStart);

		if (crsrData.fetchCount == -1) {
			Logger.getInstance().logDev("RangeOpen(): <<<<< range statement error");
			errcode = 0;
		}
		else {
			boolean rebind = crsrData.queryText != null
					&& (crsrData.queryText != sqlText || !StringHelper.isNullOrEmpty(crsrData.segmentKeys.get(0))) ? true
							: needed_rebind;
			String sto;
			if (alloc_sqlda) {
				crsrData.rowBound = allocStmt("sRngA", crsrData.rowBound, cdbd.alias);
				hst = statements.get(crsrData.rowBound);
				sto = crsrData.whereClause;
			}
			else {
				crsrData.rowEnd = allocStmt("sRngD", crsrData.rowEnd, cdbd.alias);
				hst = statements.get(crsrData.rowEnd);
				sto = crsrData.orderClause;
			}

			if (!rebind && statements.get(hst.cursorId).isOpen) {
				// the statement is already prepared: only the range values are bound again
				crsr.statementIndex = hst.cursorId;
				crsr.sqlda = crsrData.leftCursor;
				if (crsrData.fetchCount > 0) {
					joinRngs = crsrData.leftCursor.bindRange(set, crsrData, true);
				}
				if (crsrData.fetchLimit > 0) {
					int bound = crsrData.leftCursor.bindSqlVarStub(set, crsrData.leftCursor.sqlvars.get(crsrData.fetchCount), true)
							+ joinRngs;
				}
			}
			else {
				if (hst.isDone) {
					executor.closeCursor(databasesByName.get(cdbd.alias), hst);
				}
				else if (hst.isOpen) {
				}

				crsr.statementIndex = hst.cursorId;

				String whereKeyword;
				boolean hasWhere;
				if (StringHelper.isNullOrEmpty(sqlText) && (set.getLinkType() != LinkType.JOIN
						|| set.getLinkType() == LinkType.JOIN && StringHelper.isNullOrEmpty(crsrData.suffix))) {
					whereKeyword = "";
					hasWhere = false;
				}
				else {
					hasWhere = true;
					whereKeyword = "WHERE";
				}

				Logger.getInstance().logDev("RangeOpen(): crsr->rngs = %1$s", crsrData.fetchCount);

				crsrData.queryText = sqlText;
				String andKeyword = !StringHelper.isNullOrEmpty(crsrData.suffix) && !StringHelper.isNullOrEmpty(sqlText)
						? "AND" : "";
				if (StringHelper.isNullOrEmpty(crsrData.suffix)) {
					crsrData.suffix = "";
				}

				String rowidColumn;
				if (set.getLinkType() == LinkType.JOIN) {
					rowidColumn = "";
				}
				else {
					rowidColumn = "rowid";
				}

				sqlText = String.format("SELECT %1$s", crsrData.indexName);
				if (!StringHelper.isNullOrEmpty(crsrData.filterText)) {
					if (set.getDefinition().getFields().size() == 0) {
						sqlText += String.format("%1$s", crsrData.filterText);
					}
					else {
						sqlText += String.format(", %1$s ", crsrData.filterText);
					}
				}

				if (!cdbd.nullable) {
					if (set.getDefinition().getFields().size() == 0 && crsrData.filterText.length() == 0) {
						sqlText += String.format(" %1$s ", "rowid");
					}
					else {
						sqlText += String.format(" %1$s%2$s ", rowidColumn.isEmpty() ? "" : ",", rowidColumn);
					}
				}

				sqlText += String.format("FROM %1$s ", crsrData.sortKey);

				if (hasWhere) {
					sqlText += String.format("%1$s %2$s %3$s %4$s ", whereKeyword, crsrData.queryText, andKeyword,
							crsrData.suffix);
				}

				if (!StringHelper.isNullOrEmpty(crsrData.extra) && crsrData.extra.trim().length() != 0) {
					if (hasWhere) {
						sqlText += String.format(" AND (%1$s) ", crsrData.extra);
					}
					else {
						sqlText += String.format(" WHERE (%1$s) ", crsrData.extra);
					}
				}

				if (sto != null) {
					sqlText += String.format(" ORDER BY %1$s", sto);
				}

				if (StringHelper.isNullOrEmpty(crsrData.suffix)) {
					crsrData.suffix = "";
				}

				hst.url = sqlText;

				if (crsrData.fetchCount + crsrData.fetchLimit > 0) {
					crsrData.leftCursor.allocate(crsrData.fetchCount + crsrData.fetchLimit);
				}
				if (crsrData.fetchCount > 0) {
					crsrData.leftCursor.bindRange(set, crsrData, false);
				}
				if (crsrData.fetchLimit > 0) {
					int bound = crsrData.leftCursor.bindSqlVarStub(set, crsrData.leftCursor.sqlvars.get(crsrData.fetchCount), false)
							+ joinRngs;
				}

				if (crsrData.leftCursor != null
						&& Logger.getInstance().getLevel().compareTo(Logger.LogLevel.DEVELOPMENT) >= 0
						&& Logger.getInstance().getLevel() != Logger.LogLevel.BASIC) {
					SqlLogger.logSqlda(crsrData.leftCursor, "parameter sqlda for ranges");
				}

				crsr.sqlda = crsrData.leftCursor;
				crsr.cursorName = crsrData.cursorName;

				if (cdbd.handle == -1) {
				}
			}

			Holder<Integer> errcodeRef = new Holder<Integer>(0);
			errcode = executor.executeQuery(crsr.sqlda, hst, databasesByName.get(cdbd.alias), errcodeRef, false);
			errcodeRef.value.intValue();

			if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.SUPPORT) >= 0) {
				buildSql3Statement(hst.url, set.getDefinition().dataSource, crsr.sqlda, hst, false);
				Logger.getInstance().logSupport(true, "\tSTMT: %1$s", new Object[] { hst.sqlText });
			}

			Logger.getInstance().logDev("RangeOpen(): <<<<<");
		}

		return errcode;
	}

	/**
	 * countExtraFlds
	 * <p>
	 * based on keys we will determine how many extra fields are selected besides the record set fields
	 * 
	 * @return
	 */
	public final int countExtraFields(RecordSet set) {
		int count;
		DataSourceDef tableDef = set.getDefinition().dataSource;

		CursorState crsrData = cursorStates.get(set);

		ColumnInfo cdbd = tableInfos.get(tableDef);

		Logger.getInstance().logDev("CountExtraFlds(): >>>>>");

		crsrData.segIndex = 0;

		if (set.getDefinition().key != null) {
			Logger.getInstance().logDev("CountExtraFlds(): key_idx is not null");

			count = 0;
			if (cdbd != null) {
				if (cdbd.nullable) {
					KeyDef key = set.getDefinition().key;
					for (int i = 0; i < key.segments.size(); i++) {
						DbField entry = key.segments.get(i).getField();

						if (entry.getStorage() == FieldType.TIME_STRING && entry.getPartOfDateTime() != 0L) {
							continue;
						}

						if (!containsField(set, entry)) {
							count++;
						}
					}
				}
			}

			crsrData.segIndex = count;

			Logger.getInstance().logDev("CountExtraFlds(): meanwhile cnt = %1$s", count);
		}
		else {
			count = 0;
		}

		if (cdbd.nullable) {
			if (crsrData.sortIndexes == null) {
				makeDbpoSegArray(set);
			}

			KeyDef keydef = crsrData.cursorSource;
			int i;
			int noCols = 0;

			for (i = 0; i < keydef.segments.size(); i++) {

				// Extra field for this column
				if (crsrData.sortIndexes.get(i).intValue() >= set.getDefinition().getFields().size()) {
					count++;
					noCols++;
				}
			}

			crsrData.extraSortColumns = noCols;

		}
		else {
			count++; // rowid
		}

		Logger.getInstance().logDev("CountExtraFlds(): <<<<< count = %1$s", count);

		return count;
	}

	/**
	 * get_pos_size
	 * <p>
	 * computes the size of the position buffer of the table definition
	 * 
	 * @param dbd
	 * @return
	 */
	public final int getPosSize(ColumnInfo dbd) {
		DataSourceDef dataSourceDef = dbd.converter;
		int t;
		DbField entry;
		KeyDef idx;
		KeySegment segs;

		Logger.getInstance().logDev("GetPosSize(): >>>>> ");

		dbd.size = 0;
		if (dbd.nullable) {
			idx = this.findUniqueKey(dbd.converter);
			for (t = 0; t < idx.segments.size(); t++) {
				segs = idx.segments.get(t);
				entry = segs.getField();

				short sgLen = !entry.hasDefinedLength() ? (short) segs.getField().getLength() : (short) entry.getLength();

				dbd.size += 2;

				if ((entry.getStorage() == FieldType.DATE_STRING
						&& resolveColumnType(dataSourceDef, entry) != SqliteConstants.DateConversion.DATE_TO_SQLCHAR)
						|| (entry.getStorage() == FieldType.TIME_STRING
								&& resolveColumnType(dataSourceDef, entry) == SqliteConstants.DateConversion.DATE_TO_DATE)) {
					if ((entry.getPartOfDateTime() > 0L)
							|| (!StringHelper.isNullOrEmpty(entry.getDbType()) && entry.getDbType().equals("DATETIME"))) {
						// datetime format
						dbd.size += 19;
					}
					else {
						dbd.size += 10;
					}
				}
				else if ((entry.getStorage() == FieldType.ALPHA_STRING)) {

					dbd.size += sgLen + 1;
				}
				else {

					dbd.size += sgLen;
				}
			}
		}
		else {
			dbd.size += 4;
			dbd.size += 4;
		}

		Logger.getInstance().logDev("GetPosSize(): <<<<< possize = %1$s", dbd.size);

		return dbd.size;
	}


	// Builds SQL statement text for record set cursors.
  public final void addExtraFields(RecordSet recordSet, String alias) {
    int segment;
    boolean first = true;
    Holder<CursorState> tmpCurState = new Holder<CursorState>(null);
    tmpCurState.value = cursorStates.get(recordSet);
    CursorState pCurState = tmpCurState.value;
    DataSourceDef pDataSource = recordSet.getDefinition().dataSource;
    Holder<ColumnInfo> tableInfo = new Holder<ColumnInfo>(null);
    tableInfo.value = tableInfos.get(pDataSource);

    Logger.getInstance().logDev("BuildExtraFieldsStmt(): >>>>> ");
    this.sqlText = "";
    String tableName = (alias != null) ? String.format("%1$s.", alias) : "";
    if (recordSet.getDefinition().key != null) {
      if (tableInfo.value != null && tableInfo.value.nullable) {
        KeyDef keyDef = recordSet.getDefinition().key;
        for (int ii = 0; ii < keyDef.segments.size(); ii++) {
          KeySegment keySegment = keyDef.segments.get(ii);
          boolean fieldPartOfCursor = containsField(recordSet, keySegment.getField());
          if (!fieldPartOfCursor) {
            if (keySegment.getField().getType() != FieldType.TIME_STRING || keySegment.getField().getSize() == 0) {
              String fieldName = keySegment.getField().getNameOnly();
              Logger.getInstance().logDev("BuildExtraFieldsStmt(): adding extra field %1$s", fieldName);

              if (first == true) {
                sqlText += String.format("%1$s%2$s", tableName, fieldName);
                first = false;
              } else {
                sqlText += String.format(",%1$s%2$s", tableName, fieldName);
              }
            }
          }
        }
      }
    }

    // collect all unused nullable fields
    if (tableInfo.value.nullable) {
      if (pCurState.cursorSource != null) {
        if (pCurState.sortIndexes == null) {
          makeDbpoSegArray(recordSet);
        }
        KeyDef keyDef = pCurState.cursorSource;

        for (segment = 0; segment < keyDef.segments.size(); segment++) {
          KeySegment keySegment = keyDef.segments.get(segment);
          if (pCurState.sortIndexes.get(segment).intValue() >= recordSet.getDefinition().getFields().size()) {
            if (keySegment.getField().getType() != FieldType.TIME_STRING || keySegment.getField().getSize() == 0) {
              String fieldName = keySegment.getField().getNameOnly();
              Logger.getInstance().logDev("BuildExtraFieldsStmt(): adding extra field %1$s", fieldName);

              if (first == true) {
                sqlText += String.format("%1$s%2$s", tableName, fieldName);
                first = false;
              } else {
                sqlText += String.format(",%1$s%2$s", tableName, fieldName);
              }
            }
          }
        }
      }
    } else {
      if (recordSet.getLinkType() == LinkType.PART_OF_JOIN || recordSet.getLinkType() == LinkType.MAIN_PART_OF_JOIN || recordSet.getLinkType() == LinkType.JOIN
          || recordSet.getLinkType() == LinkType.PART_OF_OUTER) {
        if (first == true) {
          sqlText += String.format("%1$s%2$s", tableName, "rowid");
        } else {
          sqlText += String.format(",%1$s%2$s", tableName, "rowid");
        }
      }
    }

    Logger.getInstance().logDev("StmtAddExtraFields(): <<<<<");
  }

  public final int buildInsertStmt(RecordSet recordSet) {
    Holder<ColumnInfo> tableInfo = new Holder<ColumnInfo>(null);
    tableInfo.value = tableInfos.get(recordSet.getDefinition().dataSource);
    short columnCounter = 0;

    Logger.getInstance().logDev(
        "BuildInsertStmt(): >>>>> dbCrsr.getDefinition().FieldsDefinition.Count = %1$s",
        Integer.valueOf(recordSet.getDefinition().getFields().size()));

    sqlText = "";
    sqlText += String.format("INSERT INTO %1$s (", tableInfo.value.columnName);
    boolean first = true;

    for (int jj = 0; jj < recordSet.getDefinition().getFields().size(); jj++) {
      DbField field = (DbField) recordSet.getDefinition().getFields().get(jj);
      if (field.getType() == FieldType.TIME_STRING && field.getSize() != 0) {
        continue;
      }
      if (hasTypeName(field, "INTEGER PRIMARY KEY")) {
        continue;
      } else if ((Boolean) recordSet.getDefinition().getColumnFlags().get(jj) && !hasTypeName(field, "TIMESTAMP")) {
        if (first == true) {
          first = false;
        } else {
          sqlText += ", ";
        }
        String fieldName = field.getNameOnly();
        sqlText += String.format("%1$s ", fieldName);
        columnCounter++;
      }
    }

    sqlText += ") VALUES (";

    first = true;
    for (int jj = 0; jj < recordSet.getDefinition().getFields().size(); jj++) {
      DbField field = (DbField) recordSet.getDefinition().getFields().get(jj);
      if (field.getType() == FieldType.TIME_STRING && field.getSize() != 0) {
        continue;
      }
      if (hasTypeName(field, "INTEGER PRIMARY KEY")) {
        continue;
      }
      if (!(Boolean) recordSet.getDefinition().getColumnFlags().get(jj)) {
        continue;
      }
      if (hasTypeName(field, "TIMESTAMP")) {
        continue;
      }
      if (first == false) {
        sqlText += ",";
      } else {
        first = false;
      }

      if ((field.getType() == FieldType.DATE_STRING && resolveColumnType((DataSourceDef) null, field) != DateConversion.DATE_TO_SQLCHAR)
          || (field.getType() == FieldType.TIME_STRING && resolveColumnType((DataSourceDef) null, field) == DateConversion.DATE_TO_DATE)) {
        if (field.getSize() != 0) {
          sqlText += "DATETIME (?)";
        } else if (field.getType() == FieldType.TIME_STRING) {
          sqlText += "TIME (?)";
        } else {
          sqlText += "DATE (?)";
        }
      } else {
        sqlText += "?";
      }
    }

    sqlText += ")";

    Logger.getInstance().logDev("BuildInsertStmt(): <<<<< Stmt = %1$s", sqlText);
    return columnCounter;
  }

  public final int buildWhereViewStmt(RecordSet recordSet, ByteValue key, int keyLen) {
    DataSourceDef pDataSource = recordSet.getDefinition().dataSource;
    boolean first = true;
    Holder<CursorState> tmpCurState = new Holder<CursorState>(null);
    tmpCurState.value = cursorStates.get(recordSet);
    CursorState pCurState = tmpCurState.value;
    int wherecount = 0;

    String tableName;
    String fieldName;

    Logger.getInstance().logDev("BuildWhereViewStmt(): >>>>> ");

    if (recordSet.getLinkType() == LinkType.JOIN) {
      tableName = tableAlias + String.format("%1$s.", pCurState.keyNames.get(0));
    } else {
      tableName = " ";
    }

    pCurState.keyBytes = key.getBytes();

    KeyDef keyDef = pCurState.cursorSource;

    Logger.getInstance().logDev("BuildWhereViewStmt(): Regular file, segs = %1$s",
        Integer.valueOf(keyDef.segments.size()));
    // each key segment value is prefixed by its length as a 2-byte short
    int valueOffset = 0;
    for (short ii = 0; ii < keyDef.segments.size(); ii++) {
      short segSize = ByteBuffer.wrap(copyRange(pCurState.keyBytes, valueOffset, 2)).order(ByteOrder.LITTLE_ENDIAN).getShort(0);
      valueOffset += 2;

      KeySegment keySegment = keyDef.segments.get(ii);
      DbField keyField = keySegment.getField();

      if (keyField.getType() == FieldType.TIME_STRING && keyField.getSize() != 0) {
        valueOffset += segSize;
        if (segSize > 0) {
          wherecount++;
        }
      } else {
        if (first == true) {
          first = false;
        } else {
          sqlText += String.format("%1$s", " AND ");
        }
        fieldName = keyField.getNameOnly();
        Logger.getInstance().logDev("BuildWhereViewStmt(): field %1$s", fieldName);
        if (segSize == 0) {
          sqlText += String.format("%1$s%2$s IS NULL", tableName, fieldName);
          Logger.getInstance().logDev("BuildWhereViewStmt(): doing a NULL segment %1$s", fieldName);
        } else {
          Logger.getInstance().logDev("BuildWhereViewStmt(): doing a NON NULL segment %1$s",
              fieldName);
          if ((keyField.getType() == FieldType.DATE_STRING && resolveColumnType(pDataSource, keySegment.getField()) != DateConversion.DATE_TO_SQLCHAR)
              || (keyField.getType() == FieldType.TIME_STRING && resolveColumnType(pDataSource, keySegment.getField()) == DateConversion.DATE_TO_DATE)) {
            if (keyField.getSize() != 0) {
              sqlText += String.format("DATETIME(%1$s%2$s) = DATETIME(?)", tableName, fieldName);
            } else if (keyField.getType() == FieldType.TIME_STRING) {
              sqlText += String.format("TIME(%1$s%2$s) = TIME(?)", tableName, fieldName);
            } else {
              sqlText += String.format("DATE(%1$s%2$s) = DATE(?)", tableName, fieldName);
            }
          } else {
            sqlText += String.format("%1$s%2$s = ?", tableName, fieldName);
          }
          wherecount++;
          valueOffset += segSize;
        }
      }
    }
    Logger.getInstance().logDev("BuildWhereViewStmt(): <<<<< ");
    return wherecount;
  }


	/*******************************************************************
	 *  Build ranges statement
	 *  Fills sqlText with the range conditions of the record set and
	 *  returns the number of parameters placed in it.
	 ******************************************************************/

	public final int buildRanges(RecordSet recordSet, boolean sortFields, int dbPosIndex) {
		Range defaultRange = new Range();
		int paramCount = 0;
		DataSourceDef dataSourceDef = recordSet.getDefinition().dataSource;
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

			DbField field = (DbField) recordSet.getDefinition().getColumns().get(range.getIndex());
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
						if (((DbField) recordSet.getDefinition().getColumns().get(dateRange.getIndex())).getPairSequenceNumber() == field.getSequenceNumber() &&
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
			if ((field.getType() == FieldType.DATE_STRING && resolveColumnType(dataSourceDef, field) != SqliteConstants.DateConversion.DATE_TO_SQLCHAR) ||
				(field.getType() == FieldType.TIME_STRING && resolveColumnType(dataSourceDef, field) == SqliteConstants.DateConversion.DATE_TO_DATE)) {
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

			if ((!dataSourceDef.hasFlag(DataSourceDef.DataSourceFlag.BINARY_TABLE_MASK) || recordSet.indexOf(field) == 0) &&
				field.getPaddingChar() == (char) FieldTypes.FieldType.ALPHA.getCode() &&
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

			char rangeRecLogic = computeRangeMode(recordSet, range, field, datePart, (char) rangeLogic);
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


  /**
   * Builds the positional WHERE clause levels on the current record.
   *
   * @param table the record set
   * @param reverseOrder whether the segment directions are reversed
   * @return number of SQL variables
   */
  public final int buildStartPosStmt(RecordSet table, boolean reverseOrder) {
    boolean segAsc = false;
    DataSourceDef dataSourceDef = table.getDefinition().dataSource;
    int sqlVarNbr = 0;
    int skipped = 0;
    sqlText = "";
    CursorState cursorState = cursorStates.get(table);
    Logger.getInstance().logDev("BuildStartPosStmt(): >>>>> %1$s", (reverseOrder ? "REVERSE" : "ORIGINAL"));

    final ColumnInfo columnInfo = tableInfos.get(dataSourceDef);
    boolean isJoin;
    String keyColPrefix;
    if (table.getLinkType() == LinkType.JOIN) {
      keyColPrefix = this.tableAlias;
      isJoin = true;
    } else {
      keyColPrefix = "";
      isJoin = false;
    }
    int segNdx;
    if (table.getDefinition().key == null &&
        (columnInfo.nullable == false)) {

      if (reverseOrder)
        cursorState.segmentKeys.set(0, "rowid <= ? ");
      else
        cursorState.segmentKeys.set(0, "rowid >= ? ");
      Logger.getInstance().logDev("BuildStartPosStmt(): level: %1$s = %2$s", 0, cursorState.segmentKeys.get(0));

      segNdx = 1;
      sqlVarNbr = 1;
    } else {
      boolean unique;
      boolean keyNullable;
      KeyDef key;
      KeyDef cursorKey;
      if (table.getDefinition().key != null) {
        key = table.getDefinition().key;
        unique = key.hasFlag(KeyDef.KeyFlag.UNIQUE_KEY_MODE_MASK);
        keyNullable = isKeyNullable(table, true);
        cursorKey = null;
      } else {
        cursorKey = key = cursorState.cursorSource;
        keyNullable = false;
        unique = false;
      }

      int allSegs;        // primary + implicit key
      ArrayList<SqlTypeInfo> sqltypes;
      if (table.getDefinition().key != null) {
        sqltypes = cursorState.tempCursor.sqlvars;

        if (columnInfo.nullable) {
          if (unique && keyNullable == false) {
            allSegs = key.segments.size();
          } else {
            cursorKey = cursorState.cursorSource;
            if (unique == false) {
              allSegs = key.segments.size() + cursorKey.segments.size();
            } else if (key == cursorKey) {
              allSegs = key.segments.size();
            } else {
              allSegs = key.segments.size() + cursorKey.segments.size();
            }
          }
        } else {
          if (unique && keyNullable == false) {
            allSegs = key.segments.size();
          } else {
            allSegs = key.segments.size() + 1;
          }
        }
      } else {
        allSegs = cursorKey.segments.size();
        sqltypes = cursorState.tempCursor.sqlvars;
      }
      Logger.getInstance().logDev("BuildStartPosStmt(): segs = %1$s", allSegs);

      // a column index of -2 marks a column that takes no part in positioning
      List<Integer> columns = new ArrayList<Integer>(allSegs);
      for (int i = 0; i < allSegs; i++) {
        if (sqltypes.get(i).columnIndex == -2) {
          skipped++;
        } else {
          columns.add(i);
        }
      }
      int segs = allSegs - skipped;
      int lastLevel = segs - 1;

      int len = 0;
      segNdx = 0;
      String prevstmt = "";
      for (; segNdx < allSegs; segNdx++)  { // now going from last segment to first
        sqlText = "";
        if (sqltypes.get(allSegs - segNdx - 1).columnIndex == -2) {
          sqlVarNbr++;
        } else {
          int columnIdx = columns.get(segs - len - 1);
          if (columnInfo.nullable || columnIdx < key.segments.size()) {
            segAsc = ((columnIdx < key.segments.size()) ?
                      key.segments.get(columnIdx) :
                      cursorKey.segments.get(columnIdx - key.segments.size()))
                .hasFlag(KeySegment.SegmentFlag.SEG_DIR_ASCENDING_MASK);
            if (reverseOrder)
              segAsc = !segAsc;
          }
          // a null-flagged column of a descending segment gets no repositioning
          // condition on any level but the first
          if (sqltypes.get(columnIdx).affinityFlag == 1 && segNdx != 0 && !segAsc) {
            sqlText = "";
            Logger.getInstance().logDev("BuildStartPosStmt(): zeros SQL3_stmt");
          } else {
            boolean setzero = false;
            int segIt = 0;
            for (int colNdx = 0; colNdx < allSegs - segNdx; colNdx++) {
              if (sqltypes.get(colNdx).columnIndex == -2)
                continue;
              if (segIt == segs - len)
                setzero = true;
              if (!(segNdx == 0 || colNdx == 0 || colNdx != allSegs - segNdx - 1
                    || sqltypes.get(colNdx).columnIndex == -1 || !setzero))
                continue;

              String fldName = sqltypes.get(colNdx).rowidName;
              boolean fld_null = (sqltypes.get(colNdx).affinityFlag == 1);
              DbField affnty = sqltypes.get(colNdx).affinity;
              String sqlFld = String.format("%1$s", "?");
              String valWhere;
              if (colNdx == 0) {
                valWhere = "";
              } else {
                valWhere = " AND";
              }
              String colName;

              // handle rowid
              if (sqltypes.get(colNdx).sqlType == SqliteConstants.Sql3Type.SQL3TYPE_ROWID) {
                if (table.getLinkType() == LinkType.JOIN) {
                  keyColPrefix = String.format("%1$s.", cursorState.keyNames.get(0));
                }
                colName = String.format("%1$s%2$s", keyColPrefix, fldName);
                segAsc = true;
              } // rowid
              else {
                if (table.getDefinition().key != null) {
                  if (colNdx < key.segments.size()) {
                    segAsc = key.segments.get(colNdx).hasFlag(KeySegment.SegmentFlag.SEG_DIR_ASCENDING_MASK);
                    affnty = key.segments.get(colNdx).getField();
                  } else {
                    segAsc = cursorKey.segments.get(colNdx - key.segments.size()).hasFlag(KeySegment.SegmentFlag.SEG_DIR_ASCENDING_MASK);
                    affnty = cursorKey.segments.get(colNdx - key.segments.size()).getField();
                  }
                } else {
                  segAsc = cursorKey.segments.get(colNdx).hasFlag(KeySegment.SegmentFlag.SEG_DIR_ASCENDING_MASK);
                  affnty = cursorKey.segments.get(colNdx).getField();
                }
                if (isJoin) {
                  // we expect cursor index
                  int crsrIdx = getDbCrsrIndex(table, affnty);
                  if (crsrIdx == 9999)
                    keyColPrefix = String.format("%1$s.", cursorState.keyNames.get(0));
                  else
                    keyColPrefix = String.format("%1$s.", cursorState.keyNames.get(cursorState.keyIndexes.get(crsrIdx).intValue()));
                }
                colName = String.format("%1$s%2$s", keyColPrefix, fldName);

                // date and time strings are compared through the SQL date functions
                if ((affnty.getType() == FieldType.DATE_STRING)
                    && (resolveColumnType(dataSourceDef, affnty) != SqliteConstants.DateConversion.DATE_TO_SQLCHAR)
                    || ((affnty.getType() == FieldType.TIME_STRING)
                    && (resolveColumnType(dataSourceDef, affnty) == SqliteConstants.DateConversion.DATE_TO_DATE))) {
                  if (affnty.getSequenceNumber() != 0L) {
                    sqlFld = String.format("%1$s ", "DATETIME(?)");
                    colName = String.format("DATETIME(%1$s%2$s)", keyColPrefix, fldName);
                  } else if (affnty.getType() == FieldType.TIME_STRING) {
                    sqlFld = String.format("%1$s ", "TIME(?)");
                    colName = String.format("TIME(%1$s%2$s)", keyColPrefix, fldName);
                  } else {
                    sqlFld = String.format("%1$s ", "DATE(?)");
                    colName = String.format("DATE(%1$s%2$s)", keyColPrefix, fldName);
                  }
                }
              }
              if (reverseOrder) {
                segAsc = !segAsc;
              }

              boolean fld_nullable;
              if ("rowid".equals(fldName)) {
                fld_nullable = false;
              } else if (affnty.isNullable() || cursorState.isNewRecord) {
                fld_nullable = true;
              } else {
                fld_nullable = false;
              }
              Logger.getInstance().logDev(
                  "BuildStartPosStmt(): fld_name = %1$s, nullable = %2$s, " +
                  "fld_null = %3$s, seg_asc = %4$s",
                  fldName, (fld_nullable ? "TRUE" : "FALSE"),
                  (fld_null ? "TRUE" : "FALSE"),
                  (segAsc ? "TRUE" : "FALSE"));

              if (len == lastLevel && len != 0) {
                if (segAsc == false) {
                  if (fld_nullable) {
                    if (fld_null) {
                      sqlText += "1 = 2 ";
                    } else {
                      sqlText += String.format("(%1$s < %2$s", colName, sqlFld);
                      sqlText += String.format(" OR %1$s IS NULL)", colName);
                    }
                  } else {
                    sqlText += String.format("%1$s < %2$s", colName, sqlFld);
                  }
                } else {
                  if (fld_nullable) {
                    if (fld_null) {
                      sqlText += String.format("%1$s IS NOT NULL ", colName);
                    } else {
                      sqlText +=
                          String.format("%1$s %2$s > %3$s", valWhere, colName, sqlFld);
                    }
                  } else {
                    sqlText += String.format("%1$s > %2$s", colName, sqlFld);
                  }
                }
              } else {
                if (segIt < segs - len - 1) {
                  if (fld_nullable && fld_null)
                    sqlText += String.format("%1$s %2$s IS NULL ", valWhere, colName);
                  else
                    sqlText += String.format("%1$s %2$s = %3$s", valWhere, colName, sqlFld);
                } else if (len == 0) {
                  if (segAsc == false) {
                    if (fld_nullable) {
                      if (fld_null) {
                        if (lastLevel != 0) {
                          continue;
                        } else {
                          sqlText += ("NULLWHERE");
                        }
                      } else {
                        sqlText +=
                            String.format("%1$s (%2$s <= %3$s ", valWhere, colName, sqlFld);
                        sqlText += String.format(" OR %1$s IS NULL)", colName);
                      }
                    } else {
                      sqlText +=
                          String.format("%1$s %2$s <= %3$s", valWhere, colName, sqlFld);
                    }
                  } else {
                    if (fld_nullable) {
                      if (fld_null) {
                        sqlText += String.format("%1$s %2$s IS NULL", valWhere, colName);
                      } else {
                        sqlText +=
                            String.format("%1$s %2$s >= %3$s", valWhere, colName, sqlFld);
                      }
                    } else {
                      sqlText +=
                          String.format("%1$s %2$s >= %3$s", valWhere, colName, sqlFld);
                    }
                  }
                } else {
                  if (segAsc == false) {
                    if (fld_nullable) {
                      if (fld_null) {
                        sqlText +=
                            String.format("%1$s %2$s IS NOT NULL ", valWhere, colName);
                      } else {
                        sqlText += String.format("%1$s (%2$s < %3$s", valWhere, colName, sqlFld);
                        sqlText += String.format(" OR %1$s IS NULL)", colName);
                      }
                    } else {
                      sqlText += String.format("%1$s %2$s < %3$s", valWhere, colName, sqlFld);
                    }
                  } else {
                    if (fld_nullable) {
                      if (fld_null) {
                        continue;
                      }
                      sqlText +=
                          String.format("%1$s %2$s > %3$s", valWhere, colName, sqlFld);
                    } else {
                      sqlText += String.format("%1$s %2$s > %3$s", valWhere, colName, sqlFld);
                    }
                  }
                }
              }
              if (!sqlText.equals(prevstmt)) {
                if (len == 0)
                  sqlVarNbr++;
              }
              prevstmt = sqlText;
              segIt++;
            }
          }
          cursorState.segmentKeys.set(len, sqlText);
          Logger.getInstance().logDev("BuildStartPosStmt(): level: %1$s = %2$s", len, cursorState.segmentKeys.get(len));
          len++;
        }
      } // for col...
    }
    cursorState.fetchOffset = segNdx - skipped;
    Logger.getInstance().logDev("BuildStartPosStmt(): <<<<< sqlvars = %1$s", sqlVarNbr);
    return sqlVarNbr;
  }

  /**
   * Reverses the comparison operators and the sort directions of an SQL statement.
   *
   * @param sql the statement
   */
  public String reverseSql3Order(String sql) {
    Logger.getInstance().logDev("SQL3StmtReverseOrder(): >>>>>");
    sql = StringUtils.replaceEach(sql, new String[] { ">", "<" }, new String[] { "<", ">" });
    sql = StringUtils.replaceEach(sql,
                              new String[] { " ASC", " DESC", " DESC," },
                              new String[] { " DESC", " ASC", " ASC, " });
    Logger.getInstance().logDev("SQL3StmtReverseOrder(): <<<<< \n\tSQL: %1$s", sql);
    return sql;
  }

  /**
   *
   * @param table
   * @param orderBy
   * @param key indicates whether the ORDER statement is using current key or a unique one
   */
  public final int buildOrderByStmt(RecordSet table, Holder<String> orderBy, KeyDef key) {
    boolean first = true, keyNullable, isJoin = false;
    String keyName = "";
    int result;

    CursorState cursorState = cursorStates.get(table);
    ColumnInfo columnInfo = tableInfos.get(table.getDefinition().dataSource);

    Logger.getInstance().logDev("BuildOrderByStmt(): >>>>>");
    if (table.getLinkType() == LinkType.JOIN) {
      isJoin = true;
      keyName = this.tableAlias;
    }
    if (key != null) {
      Logger.getInstance().logDev("BuildOrderByStmt(): key is not NULL PTR");
      keyNullable = isKeyNullable(table, true);
      for (int seg = 0; seg < key.segments.size(); seg++) {
        KeySegment keySeg = key.segments.get(seg);
        DbField field = keySeg.getField();
        if (field.getType() == FieldType.TIME_STRING && field.getSequenceNumber() != 0L) {
          continue;
        }
        String fldName = field.getName();

        if (isJoin) { // join special cursor
          // we expect cursor index

          int idx = getDbCrsrIndex(table, field);
          if (idx == 9999)
            keyName = this.tableAlias + String.format("%1$s.", cursorState.keyNames.get(0));
          else
            keyName = this.tableAlias + String.format("%1$s.", cursorState.keyNames.get(cursorState.keyIndexes.get(idx).intValue()));
        }

        // skip a field the statement already holds
        if (orderBy.value.contains(keyName + fldName + " ")) {
          continue;
        }

        if (first == false) {

          if (table.getDefinition().sortOrder == SortOrder.ASCENDING) {
            if (keySeg.hasFlag(KeySegment.SegmentFlag.SEG_DIR_ASCENDING_MASK))
              orderBy.value += String.format(",%1$s%2$s ASC ", keyName, fldName);
            else
              orderBy.value += String.format(",%1$s%2$s DESC", keyName, fldName);
          } else {
            if (keySeg.hasFlag(KeySegment.SegmentFlag.SEG_DIR_ASCENDING_MASK))
              orderBy.value += String.format(",%1$s%2$s DESC", keyName, fldName);
            else
              orderBy.value += String.format(",%1$s%2$s ASC ", keyName, fldName);
          }
        } else {

          if (table.getDefinition().sortOrder == SortOrder.ASCENDING) {
            if (keySeg.hasFlag(KeySegment.SegmentFlag.SEG_DIR_ASCENDING_MASK))
              orderBy.value += String.format("%1$s%2$s ASC ", keyName, fldName);
            else
              orderBy.value += String.format("%1$s%2$s DESC", keyName, fldName);
          } else {
            if (keySeg.hasFlag(KeySegment.SegmentFlag.SEG_DIR_ASCENDING_MASK))
              orderBy.value += String.format("%1$s%2$s DESC", keyName, fldName);
            else
              orderBy.value += String.format("%1$s%2$s ASC ", keyName, fldName);
          }// if - else - DESC
          first = false;
        }// if - else - first == 0
      } // for - seg

      if (key.hasFlag(KeyDef.KeyFlag.DUPLICATE_KEY_MODE_MASK) ||
          (keyNullable && key != cursorState.cursorSource)) {
        if (columnInfo.nullable)
          result = buildOrderByStmt(table, orderBy, cursorState.cursorSource);
        else {
          if (table.getLinkType() == LinkType.JOIN) {
            keyName += String.format("%1$s.", cursorState.keyNames.get(0));
          }
          if (first == false) {
            if (table.getDefinition().sortOrder == SortOrder.ASCENDING)
              orderBy.value += String.format(",%1$srowid ASC ", keyName);
            else
              orderBy.value += String.format(",%1$srowid DESC", keyName);
          } else {
            if (table.getDefinition().sortOrder == SortOrder.ASCENDING)
              orderBy.value += String.format("%1$srowid ASC ", keyName);
            else
              orderBy.value += String.format("%1$srowid DESC", keyName);
          }
          result = 0;
        }
      } else {
        result = 0;
      }

    } else {
      if (columnInfo.nullable) {
        if (table.getDefinition().getLockInfo() != ExecMode.BATCH) {
          result = buildOrderByStmt(table, orderBy, cursorState.cursorSource);
        } else {
          result = 0;
        }
      } else {
        if (table.getDefinition().getLockInfo() != ExecMode.BATCH) {
          keyName = "";
          if (table.getLinkType() == LinkType.JOIN) {
            keyName = this.tableAlias;
            keyName = String.format("%1$s.", cursorState.keyNames.get(0));
          }
          String rowidName = String.format("%1$s%2$s", keyName, "rowid");
          if (table.getDefinition().sortOrder == SortOrder.ASCENDING)
            orderBy.value += String.format("%1$s  ASC", rowidName);
          else
            orderBy.value += String.format("%1$s DESC", rowidName);
        }
        result = 0;
      }
    }
    Logger.getInstance().logDev("BuildOrderByStmt(): <<<<<\n\tSQL: %1$s", orderBy);
    return result;
  }


	/**
	 * This class encapsulates SQL storage. It holds data structures
	 * to save: DataSource definitions, SQL statements, SQL cursors
	 */
//////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////
////// Builders - prepare SQL for future execution ///////////////////

    /***
     *  Build SQL statement for fields retrieval  (e.g. select f1,f2,f3 from table1...)
     */
    public int buildFieldList(RecordSet recSet, Holder<String> sql, boolean hasPrefix)
	{
		int fldsIdx = 0;
		DataSourceDef dsDef = recSet.getDefinition().dataSource;
		Holder<CursorState>  tempObj = new Holder<CursorState>(null);

		boolean isFirst = true;

		tempObj.value  = cursorStates.get(recSet);
		CursorState cStts = tempObj.value;
		Logger.getInstance().logDev("BuildFieldListStmt(): >>>>>");

		String prefix = "";
		if(hasPrefix) {
			prefix = tableAlias;
		}

		for (fldsIdx=0; fldsIdx<recSet.getDefinition().getFields().size(); fldsIdx++)
		{
			DbField  dbFld = (DbField) recSet.getDefinition().getFields().get(fldsIdx);

			// fields of type 'time* are retrieved only if the 'withSeconds' property is true
			// Otherwise - they are retrieved as a single value of the parent field
			// select clause misses fields which don't have to be retrieved
			if ((dbFld.getType() == FieldType.TIME_STRING) && (dbFld.getPartOfDateTime() != 0))
			{    // don't add field name to select statement
				continue;
			}

			String fldName = dbFld.getDbName();


			// In case of Joins - add the correct table prefix
			if (hasPrefix)
			{
				prefix = String.format("%1$s.", cStts.keyNames.get(cStts.keyIndexes.get(fldsIdx)));
			}

			if (isFirst == false)
			{
				sql.value  += "," ;
			}
			else
			{
				isFirst = false;
			}

			// if field a DATE or TIME field we need to retrieve his DATE/TIME value using a different function
			if (((dbFld.getType() == FieldType.DATE_STRING) && (resolveColumnType(dsDef, dbFld) != DateConversion.DATE_TO_SQLCHAR))
					|| ((dbFld.getType() == FieldType.TIME_STRING ) && (resolveColumnType(dsDef, dbFld) == DateConversion.DATE_TO_DATE)))
			{
				// check if field value has time part (as well as date part) - this is the case
				// when time part exists and we retrieve it (in other words, withSeconds is TRUE)
				if (dbFld.getPartOfDateTime() != 0)
					sql.value += String.format("DATETIME(%1$s%2$s) ", prefix, fldName);
				else
				{
					if (dbFld.getType() == FieldType.TIME_STRING)
						sql.value += String.format("TIME(%1$s%2$s) ", prefix, fldName);
					else
						sql.value += String.format("DATE(%1$s%2$s) ", prefix, fldName);
				}
			}
			else
			{
				sql.value += String.format("%1$s%2$s ", prefix, fldName);
			}
		}    // end of for()

		Logger.getInstance().logDev("BuildFieldListStmt(): <<<<<\n\tSQL: %1$s", sql);
		return 0;
	}


	/**
	 * Build the fields list for statements which require key fields with or without prefix:
	 * <b>SELECT</b> <i>Field1,Field2,...,FieldN</i>,&lt;rowid&gt;  <b>FROM</b> <i>Table1</i><br>
	 * or<br>
	 * <b>SELECT</b><i>Table1.Field1,Table1.Field2,...,Table1.FieldN</i> <br>
	 *          <b>FROM</b><i>Table1 Table1, Table2 Table2,...,TableM
	 *                            TableM</i> <br>
	 *
	 * The prefix is decided by the record set's link type.
	 *
	 * @return 0
	 */
    public final int buildKeyFieldList(RecordSet recSet, Holder<String> sql, KeyDef key, boolean hasPrefix)
	{
		int fldIdx = 0;
		DataSourceDef dsDef = recSet.getDefinition().dataSource;
		// Pointer to hold the cursor state
		Holder<CursorState> statePtr = new Holder<CursorState>(null);
		String prefix = " ";
		boolean isNullable = false;

		sql.value = "";

		statePtr.value  = cursorStates.get(recSet);
		CursorState cStts = statePtr.value;

		Holder<ColumnInfo>  tableInfoHolder = new Holder<ColumnInfo>(null);
		tableInfoHolder.value = tableInfos.get(dsDef);
		ColumnInfo tableInfo = tableInfoHolder.value;

		Logger.getInstance().logDev("BuildKeyFieldListStmt(): >>>>> hasPrefix = %1$s", hasPrefix);

		if ((recSet.getDefinition().key != null))
		{
			boolean hasUniqueMode = key.hasFlag(KeyDef.KeyFlag.UNIQUE_KEY_MODE_MASK);
			isNullable = isKeyNullable(recSet, true);
			hasPrefix = false;

			// In case of Joins - add the correct table prefix
			if (recSet.getLinkType() == LinkType.JOIN)
			{
				hasPrefix = true;
				prefix = tableAlias;
			}
			else
				prefix=" ";

			for (fldIdx=0; fldIdx<key.segments.size(); fldIdx++)
			{
				KeySegment keySeg = key.segments.get(fldIdx);

				// fields of type 'time*' are retrieved only if the 'withSeconds' property is true
				// Otherwise - they are retrieved as a single value of the parent field
				// select clause misses fields which don't have to be retrieved
				if ((keySeg.getField().getType() == FieldType.TIME_STRING) && (keySeg.getField().getPartOfDateTime() != 0))
				{    // don't add field name to select statement
					continue;
				}

				if (fldIdx > 0)
				{
					sql.value +="," ;
				}

				String fldName = keySeg.getField().getDbName();

				if (hasPrefix == true)
				{
					String p = "";
					int dbcrspos = getDbCrsrIndex(recSet, keySeg.getField());
					if (dbcrspos == 9999)
						p = String.format("%1$s.", cStts.keyNames.get(0));
					else
						p = String.format("%1$s.", cStts.keyNames.get(cStts.keyIndexes.get(dbcrspos)));
					prefix = prefix + p;
				}
				sql.value += String.format("%1$s%2$s", prefix, fldName);
			}

			if (((hasUniqueMode == false) || ((hasUniqueMode == true) && (isNullable == true)))
					&& (tableInfo.nullable == false))
			{
				String p = "";    // prefix

				if (recSet.getLinkType() == LinkType.JOIN)
				{
					String x = String.format("%1$s.", cStts.keyNames.get(0));
					p = prefix + x;
				}
				else
				{
					p = prefix;
				}
				sql.value +=String.format(",%1$s%2$s", p, "rowid");
			}
		}    // end of if cursor's source is a table

		Logger.getInstance().logDev("BuildKeyFieldListStmt(): <<<<<\n\tSQL: %1$s", sql.value);

		return 0;
	}

	/**
	 * Build a 'delete' statement
	 *
	 * @return Returns the number of parameters in SQL
	 */
	public final int buildDelete(RecordSet recSet)
	{
		int n = 0;
		// Pointer to hold the cursor state
		Holder<CursorState> holder = new Holder<CursorState>(null);
		holder.value  = cursorStates.get(recSet);
		CursorState cstts = holder.value;

        Holder<ColumnInfo>  tableInfoHolder = new Holder<ColumnInfo>(null);
        tableInfoHolder.value = tableInfos.get(recSet.getDefinition().dataSource);;
        ColumnInfo tableInfo = tableInfoHolder.value;

		sqlText ="";

		Logger.getInstance().logDev("BuildDeleteStmt(): >>>>>");

		if (tableInfo.nullable)
		{
			n = buildWhereViewStmt(recSet, recSet.getDefinition().getSecondarySort(), 0);
		}
		else
		{
			// Whenever Using the 'rowid' option, it is part of the upd_rec structure
			sqlText +=String.format(" %1$s = ?", "rowid");
			++n;                // one parameter is included in the upd_rec structure
		}

		// keep the where clause inside the cursor state
		cstts.tableName = sqlText;
		sqlText = String.format("DELETE FROM %1$s WHERE %2$s", tableInfo.columnName, cstts.tableName);

		Logger.getInstance().logDev("SQL3StmtBuildDelete(): <<<<<\n\tSQL: %1$s",sqlText);
		return n;
	}

	/**
	 * Build an 'update' statement
	 *
	 * @return Returns the number of parameters in SQL
	 */
	public final int  buildUpdate(RecordSet recSet) {
		DataSourceDef dsDef = recSet.getDefinition().dataSource;
		boolean isFirst = true;
		int buffFldIdx = 0;
		boolean areNullFields = false;
		int n = 0;
		String fieldValue;

		Logger.getInstance().logDev("BuildUpdateStmt(): >>>>>");

		Holder<CursorState>  tmpCsHolder = new Holder<CursorState>(null);
		tmpCsHolder.value  = cursorStates.get(recSet);
		CursorState cStts = tmpCsHolder.value;

        Holder<ColumnInfo>  tableInfoHolder = new Holder<ColumnInfo>(null);
        tableInfoHolder.value = tableInfos.get(dsDef);
        ColumnInfo tableInfo = tableInfoHolder.value;


		sqlText = "";
		sqlText += String.format("UPDATE %1$s SET ", tableInfo.columnName);

		for (buffFldIdx = 0; buffFldIdx < recSet.getDefinition().getFields().size(); ++buffFldIdx)
		{
			DbField dbFld = (DbField) recSet.getDefinition().getFields().get(buffFldIdx);

			// Skip fields that are not updated
			if (((Boolean) recSet.getDefinition().getColumnFlags().get(buffFldIdx)) == false)
				continue;

			// identity fields are not updated
			if (hasTypeName(dbFld, "INTEGER PRIMARY KEY"))
				continue;

			// retrieve DB field name
			String fldName = dbFld.getDbName();

			// fields of type 'time*' with seconds are not written to the SET clause,
			// still they count as a parameter unless they hold null
			if ((dbFld.getType() == FieldType.TIME_STRING) && (dbFld.getPartOfDateTime() != 0))
			{
				if (!dbFld.isNullable() || !recSet.getValues().isNull(buffFldIdx))
					++n;
				continue;
			}

			if (isFirst == true)
			{
				isFirst = false;
			}
			else
			{
				sqlText += ", ";
			}

			// If the buffer holds null - update to null
			if (dbFld.isNullable() && recSet.getValues().isNull(buffFldIdx))
			{
				areNullFields = true;
				fieldValue = String.format("%1$s", "NULL");
			}
			else
			{
				// if field is a DATE or TIME field we need to update his DATE/TIME part using a different function
				if (((dbFld.getType() == FieldType.DATE_STRING) && (resolveColumnType(dsDef, dbFld) != DateConversion.DATE_TO_SQLCHAR))
						|| ((dbFld.getType() == FieldType.TIME_STRING) && (resolveColumnType(dsDef, dbFld) == DateConversion.DATE_TO_DATE)))
				{
					// check if field value has time part (as well as date part)
					if (dbFld.getPartOfDateTime() != 0)
						fieldValue = String.format("%1$s", "DATETIME(?)");
					else if (dbFld.getType() == FieldType.TIME_STRING)
						fieldValue = String.format("%1$s", " TIME(?)");
					else
						fieldValue = String.format("%1$s", " DATE(?)");
				}
				else
					fieldValue = String.format("%1$s", "?");
				++n;
			}

			// An auto increment field is updated in the following way:
			// update field1 = IFNULL(field1, 0) + value
			if (dbFld.getAutoIncrement() == 'Y')
			{
				sqlText += String.format("%1$s = IFNULL(%2$s, 0) + %3$s", fldName, fldName, fieldValue);

			}
			else
			{
				sqlText += String.format("%1$s = %2$s", fldName, fieldValue);
			}

	 	}


		if ((n > 0) || (areNullFields))
		{
			if (tableInfo.nullable)
			{
				sqlText += " WHERE ";
				n += buildWhereViewStmt(recSet, recSet.getDefinition().getSecondarySort(), 0);
			}
			else
			{
				// Whenever Using the 'rowid' option, it is part of the upd_rec structure
				sqlText += String.format(" WHERE %1$s = ?", "rowid");
				++n;            // one parameter is included in the upd_rec structure
			}

		}

		Logger.getInstance().logDev("BuildUpdateStmt(): <<<<<\n\tSQL: %1$s", sqlText);
		return n;
	}

//////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////

///////////////////////////////////////////////////////////////////////////////
////////// Storage helpers - work with cursors, statements, datasources ///////
////////// Create/Retrieve/Update Cursor, Statement, DataSource definitions ///

	public int allocCursor(String name, int cursorIdx) {
		Cursor2 cursor;

		Logger.getInstance().logDev("Sql3CursorAlloc(): >>>>> cursor name - %1$s", name);

		if (cursorIdx == 9999)
		{
			Logger.getInstance().logDev("Sql3CursorAlloc(): cursor does not exist, allocating new");
			// reuse the first entry which is not allocated, or add a new one

			cursor = null;
			for (cursorIdx = 0; cursorIdx < cursors.size(); cursorIdx++)
			{
				cursor = cursors.get(cursorIdx);
				if ((cursor != null) && (cursor.isAllocated == false))
					break;
			}
			if (cursorIdx == cursors.size())
			{
				cursor = new Cursor2();
				cursors.add(cursor);
			}

			// mark the cursor as allocated and save its name
			cursor.name = String.format ("%s%d",name, cursorIdx);
			cursor.isAllocated = true;

			// update sql da pointers
			cursor.inputSqlda = null;
			cursor.outputSqlda = null;
			cursor.statementIndex = 9999;
			cursor.isActive = true;
			cursor.dbCursorIndex = 9999;
			cursor.isOpen = false;
		}
		else
			Logger.getInstance().logDev("Sql3CursorAlloc(): cursor exist, doing nothing");

		Logger.getInstance().logDev("Sql3CursorAlloc(): <<<<< cursor index = %1$s", cursorIdx);
		return cursorIdx;
	}


	public void freeCursor(int cursorIndex)
	{
		// free buffers associated with this cursor

		if (cursors.get(cursorIndex).inputSqlda != null)
			cursors.get(cursorIndex).inputSqlda.free();
		if (cursors.get(cursorIndex).outputSqlda != null)
			cursors.get(cursorIndex).outputSqlda.free();
		// remove entry from cursors list
		cursors.set(cursorIndex, null);
	}


	/**
	 * Create data structures that describe the table
	 *
	 * @param table table to work at
	 * @return index of allocated dbd
	 */
	public final int allocDbd(DataSourceDef table) {
		Logger.getInstance().logDev("Sql3DbdAlloc(): >>>>>");

		// allocate a column in tableInfos list
		ColumnInfo tableInfo = new ColumnInfo();
		tableInfos.put(table, tableInfo);

		tableInfo.size = -1;
		tableInfo.nullable = false;
		tableInfo.isAutoIncrement = false;
		tableInfo.columnName = "";
		tableInfo.alias = "";
		tableInfo.tableName = "";

		Logger.getInstance().logDev("Sql3DbdAlloc(): <<<<< Sql3Dbd index = %1$s", 0);
		return 0;
	}

	public final int allocStmt(String name, int statementIndex, String query) {
		QueryHandle stmt = null;

		Logger.getInstance().logDev("Sql3StmtAlloc: >>>>> stmt name - %1$s", name);


		if (statementIndex == 9999)
		{
			Logger.getInstance().logDev("Sql3StmtAlloc: stmt does not exist, allocating new");
			for (statementIndex = 0; statementIndex < statements.size();
				statementIndex++)
			{
				stmt = statements.get(statementIndex);
				if (stmt.isPrepared == false)
					break;
			}


			if (statementIndex == statements.size())
			{
				stmt = new QueryHandle();
				statements.add(stmt);
			}

			stmt.cursorId = statementIndex;
			stmt.query = String.format ("%s%d",name, statementIndex);

			// mark the statement as allocated
			stmt.isPrepared = true;
			stmt.isOpen = false;
			stmt.isDone = false;

		}
		else
			Logger.getInstance().logDev("Sql3StmtAlloc: stmt already exist, doing nothing");

		Logger.getInstance().logDev("Sql3StmtAlloc: <<<<< statement index = %1$s", statementIndex);
		return statementIndex;
	}


    /**
     * Set the initial cursor NULL indicators - before record retrieve
     * @param updOnly     - handle only the fields that are updated
     * @param hasBlob 	- set to true when a BLOB field is handled
     */
    public final void initNullIndicators(CursorState cstts, RecordSet recSet, boolean updOnly, Holder<Boolean> hasBlob)
	{
		int fldIdx = 0;

		hasBlob.value = false;

		Logger.getInstance().logDev("InitializeCrsrNullIndicator(): >>>>> # of fields = %1$s", recSet.getDefinition().getFields().size());

		for (fldIdx = 0; fldIdx < recSet.getDefinition().getFields().size(); ++fldIdx)
		{
			DbField dbfld = (DbField) recSet.getDefinition().getFields().get(fldIdx);

			// Skip fields that are not updated
			if (updOnly == true)
			{
				if (((Boolean) recSet.getDefinition().getColumnFlags().get(fldIdx)) == false)
					continue;

			}

			// If the buffer holds null - this is reflected via the null indicator
			if (dbfld.isNullable())
			{
				if (recSet.getValues().isNull(fldIdx))
				{
					cstts.segmentPositions.set(fldIdx, 1);
					Logger.getInstance().logDev("InitializeCrsrNullIndicator(): field index  %d is null", fldIdx);
				}
				else
					cstts.segmentPositions.set(fldIdx, 0);
			}
			else
				cstts.segmentPositions.set(fldIdx, 0);

			// report a BLOB field in the record set
			if (dbfld.isBlob() == true)
				hasBlob.value = true;

		}    // end of for()

		Logger.getInstance().logDev("InitializeCrsrNullIndicator(): <<<<< fldIdx = %1$s", fldIdx);
	}

//////////////////////////////////////////////////////////////////

////////////////////////////////////////////////////////////////////
	/**
	 * Check if the field is one of the record set's fields
	 */
	public final boolean containsField(RecordSet recSet, DbField fld)
	{
		int fldIdx = 0;
		boolean valid = false;

		for (fldIdx = 0; fldIdx < recSet.getDefinition().getFields().size(); ++fldIdx)
		{
			if (fld == recSet.getDefinition().getFields().get(fldIdx)) {
				valid = true;
				break;
			}
		}

		return valid;
	}

	/**
	 * Check that all key segments of the cursor's key are part of the
	 * recSet
	 */
	public final boolean isKeyComplete(RecordSet recSet)
	{
		boolean keyComplete = true;
		KeySegment keySeg;
		int keyFldIdx = 0;
		Holder<CursorState> stateHolder = new Holder<CursorState>(null);
		stateHolder.value  = cursorStates.get(recSet);
		CursorState cstts = stateHolder.value;

		Holder<ColumnInfo>  columnInfoHolder = new Holder<ColumnInfo>(null);
		columnInfoHolder.value = tableInfos.get(recSet.getDefinition().dataSource);;
		ColumnInfo columnInfo = columnInfoHolder.value;

		KeyDef cursorKey = cstts.cursorSource;

		if(cstts.cursorSource != null) {
			cursorKey = cstts.cursorSource;

			if(cstts.sortIndexes == null) {
				makeDbpoSegArray(recSet);
			}
			for ( keyFldIdx = 0; keyFldIdx < cursorKey.segments.size();
					keyFldIdx++)
			{
				keySeg = cursorKey.segments.get(keyFldIdx);

				if (	// sort index bigger than the recSet size
						(cstts.sortIndexes.get(keyFldIdx) >= recSet.getDefinition().getFields().size())
							&&
						// if the key segment is not of the autoconverted type
						(keySeg.getField() != columnInfo.writeConverter) &&
						(keySeg.getField() != columnInfo.readConverter))
				{
					keyComplete = false;
					break;
				}

                if ((keySeg.getField() == columnInfo.writeConverter) ||
                        (keySeg.getField() == columnInfo.readConverter))
                {
                    // such a key segment is not checked
                    continue;
                }

                for (int fldidx = 0; fldidx < recSet.getDefinition().getFields().size(); fldidx++) {
                    if (recSet.getDefinition().getFields().get(fldidx) == keySeg.getField())
                    {
                        if (((Boolean) recSet.getDefinition().getColumnFlags().get(fldidx)) == false)
                        {
                                keyComplete = false;
                            break;
                        }
                    }
                }
                if (keyComplete == false)
                    break;
            }
        }

		return keyComplete;

	}

	// This function frames the DB Position (dbpos) of the current record in cursor->blobData.
	// When the table info is marked nullable, each segment of the cursor's key is written
	// as a 2-byte length followed by the actual data (a null segment is written with a zero length).
	// Otherwise the rowid is written as a 4-byte length followed by the 4-byte rowid.
	// Returns true if no value was written to the DB position.
	public final boolean buildDbPos(ByteValue dbpos,RecordSet recSet, Sqlda sqlda) {
		KeySegment keySeg;
		boolean isRowidCursor = true;
		boolean rowidCursor;

		int keyFldIdx = 0;
		short slen = 0;

		int dbpIdx = 0;

		ArrayList<SqlTypeInfo> sqlVars = null;
        int sqlvarIdx = 0;


		DataSourceDef dsDef = recSet.getDefinition().dataSource;


        sqlVars = sqlda.sqlvars;

		Holder<CursorState> stateHolder = new Holder<CursorState>(null);
		stateHolder.value  = cursorStates.get(recSet);
		CursorState cstts = stateHolder.value;

		Holder<ColumnInfo>  columnInfoHolder = new Holder<ColumnInfo>(null);
		columnInfoHolder.value = tableInfos.get(dsDef);
		ColumnInfo columnInfo = columnInfoHolder.value;

		byte[] snipBuf;

		snipBuf = cstts.blobData;

		Logger.getInstance().logDev("BuildDbPos(): >>>>>");

		if (columnInfo.nullable)
		{
			KeyDef dbpKey = cstts.cursorSource;

			// if the key contains a field whose value is null
			// the key segment is written with a zero length

			for (keyFldIdx = 0; keyFldIdx < dbpKey.segments.size();
				keyFldIdx++)
			{
				keySeg = dbpKey.segments.get(keyFldIdx);

				DbField dbFld = keySeg.getField();

				if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.DEVELOPMENT) >= 0)
				{
					Logger.getInstance().logDev("BuildDbPos(): using sqlvar[%1$s]", cstts.sortIndexes.get(keyFldIdx));
                    if (dbFld.isIntegerType())
                    {
						if (dbFld.getStorageSize() == 2)
							Logger.getInstance().logDev("BuildDbPos(): field = %1$s, data = %2$s",
									sqlVars.get(cstts.sortIndexes.get(keyFldIdx)).rowidName,
									Short.parseShort(sqlVars.get(cstts.sortIndexes.get(keyFldIdx)).minValue.toString()));
						else if (dbFld.getStorageSize() == 4)
							Logger.getInstance().logDev("BuildDbPos(): field = %1$s, data = %2$s",
									sqlVars.get(cstts.sortIndexes.get(keyFldIdx)).rowidName,
									Long.parseLong(sqlVars.get(cstts.sortIndexes.get(keyFldIdx)).minValue.toString()));
						else
							Logger.getInstance().logDev("BuildDbPos(): field = %1$s, data = %2$s",
									sqlVars.get(cstts.sortIndexes.get(keyFldIdx)).rowidName,
									sqlVars.get(cstts.sortIndexes.get(keyFldIdx)).minValue.toString());
                    }
                    else
                        Logger.getInstance().logDev("BuildDbPos(): field = %1$s, data = %2$s",
                            sqlVars.get(cstts.sortIndexes.get(keyFldIdx)).rowidName, sqlVars.get(cstts.sortIndexes.get(keyFldIdx)).minValue.toString());

				}

				if (sqlVars.get(cstts.sortIndexes.get(keyFldIdx)).affinityFlag  == 1)
				{
					// A null key field is written with a zero length
					ByteBuffer tempBuff = ByteBuffer.allocate(2);
					tempBuff.order(ByteOrder.LITTLE_ENDIAN);
					copyBytes(tempBuff.putShort((short)0).array(), snipBuf, dbpIdx);

					slen = 0;

					Logger.getInstance().logDev("BuildDbPos(): NULL dbpos field %1$s, slen = %2$s", recSet.indexOf(keySeg.getField()), slen);
					dbpIdx += 2;

				}
				else
				{
					isRowidCursor = false;

					if (dbFld.hasFixedLength())
						slen = (short)dbFld.getLength();
					else
						slen = (short)keySeg.getField().getLength();

					if ( ((dbFld.getType() == FieldType.DATE_STRING) && (resolveColumnType(dsDef, dbFld) != DateConversion.DATE_TO_SQLCHAR))
							|| ((dbFld.getType() == FieldType.TIME_STRING) && (resolveColumnType(dsDef, dbFld) == DateConversion.DATE_TO_DATE)))
					{   // if field is DATE/TIME  field
						// if field has seconds or if field type is datetime - save date/time
						if ( (dbFld.getPartOfDateTime() > 0) || ((dbFld.getDbType() != null) && dbFld.getDbType().equals("DATETIME")) )
						{
							slen = 19;
						}
						else    // don't save time
						{
							slen = 10;
						}
					}

					ByteBuffer tempBuff = ByteBuffer.allocate(2);
					tempBuff.order(ByteOrder.LITTLE_ENDIAN);
					copyBytes(tempBuff.putShort(slen).array(), snipBuf, dbpIdx);    // write dbpos size
					dbpIdx += 2;

					if ((sqlVars.get(cstts.sortIndexes.get(keyFldIdx)).sqlType == Sql3Type.SQL3TYPE_STR))
						copyBytes(((String)sqlVars.get(cstts.sortIndexes.get(keyFldIdx)).minValue).getBytes(), snipBuf, dbpIdx);
					else if (dbFld.getDbType().contains("REAL") && dbFld.getLength()==8 ) {
						//do put double from float value
						double dbl = ((Float)sqlVars.get(cstts.sortIndexes.get(keyFldIdx)).minValue).floatValue();
						ByteBuffer tempBuff2 = ByteBuffer.allocate(8);
						tempBuff2.order(ByteOrder.LITTLE_ENDIAN);
						copyBytes(tempBuff2.putDouble(dbl).array(), snipBuf, dbpIdx);
					} else if(sqlVars.get(cstts.sortIndexes.get(keyFldIdx)).sqlType != Sql3Type.SQL3TYPE_DBTIME ) {
						copyBytes(toBytes(sqlVars.get(cstts.sortIndexes.get(keyFldIdx)).minValue), snipBuf, dbpIdx);
					}
					dbpIdx += slen;
					Logger.getInstance().logDev("BuildDbPos(): NON NULL dbpos field %d, slen = %d",
							recSet.indexOf(keySeg.getField()), slen);
				}
			}
			dbpos.setBytes(snipBuf);

		}    // end of if cursor on table
		else    // join or outer
		{
			// if the record set is part of a join or an outer link and its sort indexes exist
			if ( ((recSet.getLinkType() == LinkType.PART_OF_JOIN) ||
				 (recSet.getLinkType() == LinkType.MAIN_PART_OF_JOIN) ||
				 (recSet.getLinkType() == LinkType.PART_OF_OUTER))  &&
				 (cstts.sortIndexes != null)
				 )
			{
				sqlvarIdx = cstts.sortIndexes.get(0);

				// a null value at the field which is used as a 'distinct indicator'
				// means that no dbpos is built
				if (sqlda.sqlvars.get(sqlvarIdx).affinityFlag == 1)
					rowidCursor = true;
				else
					rowidCursor = false;
			}
			else
			{
				// the distinct field (ROWID) is the last one of the sqlda
				sqlvarIdx = sqlda.capacity -1; // dbpos size is one field only: SQL cardinality (rowid)
				rowidCursor = false;
			}

			if (rowidCursor == false)
			{
				int rowid = 0;
				// add the cardinality record (4 length + 4 rowid)
				if(sqlda.sqlvars.size() <=0 || sqlda.sqlvars.get(sqlvarIdx).minValue == null)
					rowid = 0;
				else
					rowid = ((Number)sqlda.sqlvars.get(sqlvarIdx).minValue).intValue();
				// write the dbpos size
				slen = 4;
				ByteBuffer tempBuff = ByteBuffer.allocate(4);
				tempBuff.order(ByteOrder.LITTLE_ENDIAN);
				dbpIdx = copyBytes(tempBuff.putInt(slen).array(), snipBuf, dbpIdx);

				// write the rowid
				ByteBuffer tempBuff2 = ByteBuffer.allocate(4);
				tempBuff2.order(ByteOrder.LITTLE_ENDIAN);
				dbpIdx = copyBytes(tempBuff2.putInt(rowid).array(), snipBuf, dbpIdx);

				recSet.getDefinition().getSecondarySort().setBytes(snipBuf);
				isRowidCursor = false;

				dbpos.setBytes(snipBuf);
			}

			Logger.getInstance().logDev("BuildDbPos(): rowid = %1$s",
					cstts.startCursor.sqlvars.get(cstts.startCursor.capacity - 1).minValue);
		}    // end of if recSet on the fly

		Logger.getInstance().logDev("BuildDbPos(): <<<<<");

		return isRowidCursor;
	}


	public void buildDbposFromBuf(ByteValue dbcrsr, RecordSet recordSet,
			long magicKey, boolean forKey) {
	
	    DataSourceDef tbl = recordSet.getDefinition().dataSource;
	    int aliasLen = 0;
	    String temp = "";
	    SqliteConstants.ColumnAffinity affinity = SqliteConstants.ColumnAffinity.TYPE_AFFINITY_NONE;
	    short length;
	    
	    Logger.getInstance().logDev("DbposBuildFromBuf(): >>>>>");
	
		Holder<CursorState> cursorState = new Holder<>(null);
		cursorState.value = cursorStates.get(recordSet);
	    CursorState state = cursorState.value;

		Holder<ColumnInfo> tblInfo = new Holder<>(null);
		tblInfo.value = tableInfos.get(tbl);
	    ColumnInfo info = tblInfo.value;

	    byte[] blobBuf = state.blobData;
	
	    if (state.cursorSource != null) {
	        if (info.nullable == true) {
	        	KeyDef key = state.cursorSource;
	
	            if (state.sortIndexes == null)
	                makeDbpoSegArray(recordSet);
	
	            int dbposLen = 0;
	            Object fdata = null;
	            String sqlTypeName = "";
	            SqliteConstants.Sql3Type dataType = null;
	            String nameBuf = "";
	            SqliteConstants.DateConversion convertDate = null;
	
	            // go through all positions that need to be saved
	            for (int i = 0; i < key.segments.size(); i++) {
	               
	            	KeySegment seg = key.segments.get(i);

	                DbField dbFld = seg.getField();
	                // true when the value was taken from the record itself
	                boolean inRecord;
	
	                if (containsField(recordSet, dbFld)) {
	                    if ((Boolean) recordSet.getDefinition().getKeyFlags().get(state.sortIndexes.get(i)) && (forKey == false)) {
	                    	Holder<String> nameHolder = new Holder<>(nameBuf);
	                    	Holder<Integer> aliasLenHolder = new Holder<>(aliasLen);
	                    	Holder<SqliteConstants.Sql3Type> dataTypeHolder = new Holder<>(dataType);
	                    	Holder<SqliteConstants.DateConversion> convertDateHolder = new Holder<>(convertDate);
	                    	Holder<String> sqlTypeNameHolder = new Holder<>(sqlTypeName);
	                    	Holder<SqliteConstants.ColumnAffinity> affinityHolder = new Holder<>(affinity);
	                        mapToSql3Type(tbl, dbFld, nameHolder, aliasLenHolder, dataTypeHolder, convertDateHolder, sqlTypeNameHolder, false, true, affinityHolder);
	                        nameBuf = nameHolder.value;
	                        aliasLen = aliasLenHolder.value;
	                        dataType = dataTypeHolder.value;
	                        convertDate = convertDateHolder.value;
	                        sqlTypeName = sqlTypeNameHolder.value;
	                        affinity = affinityHolder.value;
	                        inRecord = true;
	                    } else {	
	                        fdata = recordSet.getValues().getRawValue(state.sortIndexes.get(i));
	                        inRecord = true;
	                    }
	                } else {
	                    fdata = state.startCursor.sqlvars.get(state.sortIndexes.get(i)).minValue;
	                    inRecord = false;
	                }
	
	                if ((seg.getField() == info.writeConverter) && (forKey == true))
	                    bindStatementParam(recordSet, (String) fdata, seg.getField(), seg.getField().getSize());
	
	                if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.DEVELOPMENT) >= 0) {
	                    Logger.getInstance().logDev("SQL3DbposBuildFromBuf(): using field %1$s", recordSet.indexOf(seg.getField()));
	                    if (dbFld.isNumeric()) {
	                    	if (dbFld.getStorageSize() == 2) {
	                            short sData =  Short.parseShort(fdata.toString());
	                            Logger.getInstance().logDev("SQL3DbposBuildFromBuf(): data = %1$s", sData);
	                    	}
	                    	else {
	                            long lData =  Long.parseLong(fdata.toString());
	                            Logger.getInstance().logDev("SQL3DbposBuildFromBuf(): data = %1$s", lData);
	                    	}
	                    } 
	                    else {
	                        Logger.getInstance().logDev("SQL3DbposBuildFromBuf(): data = %1$s", fdata);
	                    }
	                }
	
	                if (inRecord && (recordSet.getValues().isNull(state.sortIndexes.get(i)) == true)) {
	                    length = 0;
	                    ByteBuffer byteBuffer = ByteBuffer.allocate(2);
	                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
	                    byteBuffer.putShort(length);
	                    copyBytes(byteBuffer.array(), blobBuf, dbposLen);
	                    dbposLen += 2;
	                    Logger.getInstance().logDev("SQL3DbposBuildFromBuf(): NULL dbpos field %1$s, slen = %2$s, psize = %3$s", state.sortIndexes.get(i), length, dbposLen);
	                } else {
	                	if (dbFld.isModified() == false)
	                		length = (short) seg.getField().getSize();
	                	else
	                		length = (short) dbFld.getSize();
	               
	                	if (((dbFld.getType() == FieldType.DATE_STRING) && (resolveColumnType(tbl,dbFld) != SqliteConstants.DateConversion.DATE_TO_SQLCHAR)) ||
	                	    ((dbFld.getType() == FieldType.TIME_STRING) && (resolveColumnType(tbl,dbFld) == SqliteConstants.DateConversion.DATE_TO_DATE))) {
	
	                		// In SQL3 we save a date in a different format, therefore we convert it.
	                		if ((dbFld.getSequenceNumber() > (long) 0) || ((dbFld.getPrefix() != null) && dbFld.getPrefix().equals("DATETIME"))) {
	                			length = 19;
	                		}
	                		else
	                			length = 10;
	                		
	                		if (dbFld.getType() == FieldType.DATE_STRING){
	                			Holder<String> tempHolder = new Holder<>(temp);
	                			sql3DateToInternal((String) fdata, tempHolder, dbFld.getSize());
	                			temp = tempHolder.value;
	                		}
	                		else {
	                			Holder<String> tempHolder = new Holder<>(temp);
	                			sql3TimeToInternal((String) fdata, tempHolder);
	                			temp = tempHolder.value;
	                		}
	                			
	                		fdata = temp;
	                		ByteBuffer byteBuffer = ByteBuffer.allocate(2);
	                		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
	                		byteBuffer.putShort(length);
	                		copyBytes(byteBuffer.array(), blobBuf, dbposLen);
	                		dbposLen += 2;
	                		copyBytes(toBytes((Object) temp), blobBuf, dbposLen);
	
	                	} else if ((dbFld.getType() == FieldType.TIME_STRING) && (resolveColumnType(tbl,dbFld) == SqliteConstants.DateConversion.DATE_TO_DATE)) {
	                			Holder<String> tempHolder = new Holder<>(temp);
	                			sql3DateToInternal((String) fdata, tempHolder, dbFld.getSize());
	                			temp = tempHolder.value;
	                			length = 19;	
	                			ByteBuffer byteBuffer = ByteBuffer.allocate(2);
	                			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
	                			byteBuffer.putShort(length);
	                			copyBytes(byteBuffer.array(), blobBuf, dbposLen);
	                			dbposLen += 2;
	                			copyBytes(toBytes((Object) temp), blobBuf, dbposLen);
	
	                	} else {
	                		// find out the field's length
	                		if (dbFld.getType() == FieldType.ALPHA_LSTRING) {
	                			++length;
	                		}
	
	                		copyBytes(toBytes(Short.valueOf(length)), blobBuf, dbposLen);
	                		dbposLen += 2;
		
	                		if (isFieldFlagged(tbl, seg.getField(), "MAGICKEY") == true)
	                			copyBytes(toBytes(Long.valueOf(magicKey)), blobBuf, dbposLen);
	                		else
	                			copyBytes(toBytes(fdata), blobBuf, dbposLen);
	                	}
	
	                	dbposLen += length;
	                	Logger.getInstance().logDev("SQL3DbposBuildFromBuf(): NON NULL dbpos field %1$s, slen = %2$s, psize = %3$s", state.sortIndexes.get(i), length, dbposLen);
	                }
	            }
	
	            if ((forKey == true) && (state.cursorBound != 9999)) {
	            }
	
	            Logger.getInstance().logDev("SQL3DbposBuildFromBuf(): Setting Dbpos,length - %1$s", dbposLen);
	            dbcrsr.setBytes(blobBuf);
	        } else
	            Logger.getInstance().logDev("SQL3DbposBuildFromBuf(): THIS MESSAGE SHOULD NOT BE PRINTED");
	    }
	    Logger.getInstance().logDev("SQL3DbposBuildFromBuf(): <<<<<");
	}
	
	
		
	public int getDbCrsrIndex(RecordSet dbCrsr, DbField fld) {
		int i = 0;
		
		Logger.getInstance().logDev("Sql3GetDbCrsrIndex(): >>>>> fldName = %1$s, dbCrsr.getDefinition().FieldsDefinition.Count = %2$s",
			fld.getName(), dbCrsr.getDefinition().getFields().size()  );
	
		for (; i < dbCrsr.getDefinition().getFields().size(); i++) {
			if (dbCrsr.getDefinition().getFields().get(i) == fld) {
					break;
				}
		}

			
		if (i == dbCrsr.getDefinition().getFields().size())
			i = 9999;
		
		Logger.getInstance().logDev("Sql3GetDbCrsrIndex(): <<<<< returning  %1$s", i );
		
		return i;
	}
	
	public ArrayList<Integer> makeDbpoSegArray(RecordSet dbCrsr) {
		int segIndex, currPosition;
	    KeySegment seg = null;
	    	    
		Holder<CursorState> curState = new Holder<> (null);
		curState.value = cursorStates.get(dbCrsr);
		
		CursorState pState = curState.value;
	    KeyDef key = pState.cursorSource;
	    
	    currPosition = dbCrsr.getDefinition().getFields().size() + pState.segIndex;
	    
	    Logger.getInstance().logDev("Sql3MakeDbpoSegArray(): >>>>> segs - %1$s" , key.segments.size());
	    if (pState.sortIndexes == null) { // only one time
	        pState.sortIndexes = new ArrayList<Integer>();
	
	        for (segIndex = 0; segIndex < key.segments.size(); segIndex++) {
	                seg = key.segments.get(segIndex);
	                DbField fld = seg.getField();
	
	                boolean fieldExists = containsField( dbCrsr, fld);
	                if ( fieldExists == true)
	                        pState.sortIndexes.add(getDbCrsrIndex(dbCrsr, fld));
	                else
	                        pState.sortIndexes.add(currPosition++);
	        }
	    }
	    Logger.getInstance().logDev("Sql3MakeDbpoSegArray(): <<<<< " );
	    return pState.sortIndexes;
	}
	

	public final boolean isFieldFlagged(DataSourceDef tbl, DbField fld, String flag)
	{
		if (!StringHelper.isNullOrEmpty(fld.getAlias())) {
			String aliasField = fld.getAlias();		
			Holder<String> valueElement = new Holder<String>(null);
			extractValueAfter(aliasField, flag, valueElement);
			
		    String value = valueElement.value;
			
			if (!StringHelper.isNullOrEmpty(value)) {
				return value.equals("Y") || value.equals("y");
			}
		}

	    return false;
	}
	
	
	public final int getKeyForStartPos(RecordSet recordSet, boolean last_pos ) {
		int segCount = 0;
		int keyOffset;
		int retCode = 0;
		int status = 0;
		String buf;
		
		Holder<CursorState> cState = new Holder<> (null);
		cState.value = cursorStates.get(recordSet);
		CursorState pState = cState.value;
		
		Holder<ColumnInfo> tblInfo = new Holder<>(null);
		tblInfo.value = tableInfos.get(recordSet.getDefinition().dataSource);
	    ColumnInfo info = tblInfo.value;

	    DbResult dbc = databasesByName.get(info.alias);
	
		Logger.getInstance().logDev("Sql3GetKeyForStartPos(): >>>>> database = %1$s, table name = %2$s, last_pos = %3$s" , 
			dbc.name, info.tableName, last_pos);
	
	    pState.stopBound = allocCursor("Gkey", pState.stopBound);
	    Cursor2 cursor = cursors.get(pState.stopBound);
	
	    KeyDef keyDef, sortKeyDef;
	
		if (pState.cursorSource != null) {
			keyDef = pState.cursorSource;
			segCount = pState.cursorSource.segments.size();
	    }
	    else
			keyDef = null;
	
		String keyPrefix = "";
		if (recordSet.getLinkType() == LinkType.JOIN) {
			buf = "";
			buf = String.format("%1$s" , pState.keyNames.get(0));
			buf += String.format("%1$s.", keyPrefix);
			keyPrefix = buf;
	    }
	    
	    if (pState.tempCursor != null )
	    	pState.tempCursor.free();
	    else
	    	pState.tempCursor = new Sqlda(this);
	
	    if (recordSet.getDefinition().key != null) {
	    	sortKeyDef = recordSet.getDefinition().key;
	
			boolean uniqueKeyMode = sortKeyDef.hasFlag(KeyDef.KeyFlag.UNIQUE_KEY_MODE_MASK);
	
			boolean uniqueKeyModeDefined = isKeyNullable(recordSet, true);
	
			if ( info.nullable == false) {	
				if (uniqueKeyMode && !uniqueKeyModeDefined) {
					pState.tempCursor.allocate(sortKeyDef.segments.size());
					keyOffset = 0;
				}
				else {
					pState.tempCursor.allocate(sortKeyDef.segments.size() + 1);
					keyOffset = 0;
				}
			}
			else if (uniqueKeyMode && !uniqueKeyModeDefined) {
				pState.tempCursor.allocate(sortKeyDef.segments.size());
				keyOffset = 0;
			}
			else if (!uniqueKeyMode) {
				pState.tempCursor.allocate(sortKeyDef.segments.size() + keyDef.segments.size());
				keyOffset = keyDef.segments.size();
			}
			else if (sortKeyDef == keyDef) {        		// bound key = max key
				pState.tempCursor.allocate(sortKeyDef.segments.size());
				keyOffset = 0;
			}
			else {
				pState.tempCursor.allocate(sortKeyDef.segments.size() + keyDef.segments.size());
				keyOffset = keyDef.segments.size();
			}
	    }
	    else {
	        pState.tempCursor.allocate(keyDef.segments.size());
	        keyOffset = keyDef.segments.size();
			sortKeyDef = null;
		}
	
		Logger.getInstance().logDev("Sql3GetKeyForStartPos(): view = %1$s, poskey = %2$s, sortkey = %3$s",		
			info.nullable == true ? "TRUE" : "FALSE", keyDef != null ? keyDef.getName() : "null",
			sortKeyDef != null ? sortKeyDef.getName() : "null");
		
		
		if (info.nullable && (keyDef == sortKeyDef) && (recordSet.getDefinition().key == null)) {
	
	        Logger.getInstance().logDev("Sql3GetKeyForStartPos(): view with poskey == sortkey");
	        if (last_pos == true)
				pState.tempCursor.capacity = pState.tempCursor.fromDbpos(recordSet, 0, pState.startKey, true, false);
	        else
				pState.tempCursor.capacity = pState.tempCursor.fromDbpos(recordSet, 0, recordSet.getDefinition().getPrimarySort(), true, false);                     	
	    } else {
				buildSqldaKey(recordSet, sortKeyDef, pState.tempCursor.sqlvars, false);
				
				Holder<String> tempSqlText = new Holder<>(sqlText);
				
				buildKeyFieldList(recordSet, tempSqlText, sortKeyDef, false); 
	
				sqlText = tempSqlText.value;
				
				pState.keyName = "";
				pState.keyName = sqlText;
	
				pState.segEnd = allocStmt("sGkey", pState.segEnd, info.alias);
				QueryHandle stmt = statements.get(pState.segEnd);
	
	            int cntParams;
				if (info.nullable == true) {
					pState.tableName = "";
					sqlText = "";
					if (last_pos == true)
						cntParams = buildWhereViewStmt(recordSet, pState.startKey, 0);
					else
						cntParams = buildWhereViewStmt(recordSet, recordSet.getDefinition().getPrimarySort(), 0);
		
					pState.tableName = sqlText;
					sqlText = String.format("SELECT %1$s FROM %2$s WHERE", pState.keyName, pState.sortKey);
	
					if ((recordSet.getLinkType() == LinkType.JOIN) && StringHelper.isNullOrEmpty(pState.hint) == false) {
						sqlText = sqlText + String.format(" %1$s AND (%2$s)", pState.hint, pState.tableName);
					} else
						sqlText = sqlText + String.format(" (%1$s)", pState.tableName);
	
					if ((recordSet.getLinkType() == LinkType.JOIN) && StringHelper.isNullOrEmpty(pState.suffix) == false) {
						sqlText = sqlText + String.format(" AND (%1$s)", pState.suffix);
					}
				}
				else {
	        		String tableAlias = String.format("%1$s%2$s", keyPrefix, "rowid");
					 
					if ((recordSet.getLinkType() == LinkType.JOIN) && StringHelper.isNullOrEmpty(pState.suffix) == false) {
							sqlText = String.format("SELECT %1$s FROM %2$s WHERE %3$s = ? AND %4$s", pState.keyName, pState.sortKey, tableAlias, pState.suffix);
					} else {
							sqlText = String.format("SELECT %1$s FROM %2$s WHERE %3$s = ?", pState.keyName, pState.sortKey, tableAlias);
					}
	
					if ((recordSet.getLinkType() == LinkType.JOIN) && StringHelper.isNullOrEmpty(pState.hint) == false) {
						sqlText = sqlText + String.format(" AND (%1$s)", pState.hint);
					}
					cntParams = 1;
				}
	
				stmt.url = sqlText;
				cursor.statementIndex = stmt.cursorId;
				cursor.outputSqlda = pState.tempCursor;
				
				int extraFields = pState.joinStatus;
	
	            if (cursor.inputSqlda != null) 
					cursor.inputSqlda.free();
				else
					cursor.inputSqlda = new Sqlda(this);
	
	            if (cntParams + extraFields > 0) {		
					if (info.nullable) { 
						int nullCount = countNullIndexes(recordSet, pState.startKey);		
		            	
						cursor.inputSqlda.allocate((last_pos == true ? segCount - nullCount : segCount - nullCount) + extraFields);						
	
						if (extraFields != 0) {
							cursor.inputSqlda.bindRangeSide(recordSet, 1, false);
	            		}
	
						if (last_pos == true)
							cursor.inputSqlda.fromDbpos(recordSet, extraFields, pState.startKey, false, false);
						else
							cursor.inputSqlda.fromDbpos(recordSet, extraFields, recordSet.getDefinition().getPrimarySort(), false, false);                     								
					}
					else if ((recordSet.getLinkType() == LinkType.JOIN) && StringHelper.isNullOrEmpty(pState.hint) == false) {  
						cursor.inputSqlda.allocate(pState.joinStatus + 1);
		
						if (last_pos == true)
							cursor.inputSqlda.fromDbpos(recordSet, 0, pState.startKey, false, false);
						else
							cursor.inputSqlda.fromDbpos(recordSet, 0, recordSet.getDefinition().getPrimarySort(), false, false);                
						
						if (pState.joinStatus > 0)
							cursor.inputSqlda.bindRangeSide(recordSet, 1, false);                
					} else {
						cursor.inputSqlda.allocate(extraFields + 1);
						if (extraFields > 0)
							cursor.inputSqlda.bindRangeSide(recordSet, 1, false);
						
						if (last_pos == true)
							cursor.inputSqlda.fromDbpos(recordSet, extraFields, pState.startKey, false, false);
						else
							cursor.inputSqlda.fromDbpos(recordSet, extraFields, recordSet.getDefinition().getPrimarySort(), false, false);           					
					}
	
				}
	
				if (keyOffset  > 0) {
	                pState.tempCursor.capacity = pState.tempCursor.capacity - keyOffset ;
					pState.tempCursor.elementCount = pState.tempCursor.elementCount - keyOffset ;
				}
	    	
				Holder<Integer> cursorId = new Holder<>(0);

				retCode = executor.executeQuery(cursor.inputSqlda, stmt, databasesByName.get(info.alias), cursorId, false);

				cursorId.value.intValue();
	
				if (retCode == 0 && Logger.getInstance().getLevel().compareTo(Logger.LogLevel.SUPPORT) >= 0) {
					buildSql3Statement(stmt.url, recordSet.getDefinition().dataSource, cursor.inputSqlda, stmt, false);
	
					Logger.getInstance().logSupport(true, "\tSTMT: %1$s", new Object[]{stmt.sqlText});
				}
	
				if (retCode == 0) {
					retCode = executor.fetch(cursor, pState.tempCursor);
	
	                if (keyOffset > 0) {
						if (last_pos == true)
							pState.tempCursor.fromDbpos(recordSet, pState.tempCursor.capacity, pState.startKey, true, false);
						else
							pState.tempCursor.fromDbpos(recordSet, pState.tempCursor.capacity, recordSet.getDefinition().getPrimarySort(), true, false);                     					
					}	
	
					pState.tempCursor.capacity = pState.tempCursor.capacity + keyOffset ;
					pState.tempCursor.elementCount = pState.tempCursor.elementCount + keyOffset ;
					
	
					if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.DEVELOPMENT) >= 0 && 
											Logger.getInstance().getLevel() != Logger.LogLevel.BASIC && retCode == 0)
						SqlLogger.logSqlda(pState.tempCursor, "output sqlda for the sortkey");
					
					if (stmt.isDone == true) 
						executor.closeCursor(databasesByName.get(info.alias), stmt);
				}
	
				if (cursor.inputSqlda != null)
					cursor.inputSqlda.free();
				
				status = retCode;
		}
		if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.DEVELOPMENT) >= 0 && 
							Logger.getInstance().getLevel() != Logger.LogLevel.BASIC && status == 0)
			SqlLogger.logSqlda(pState.tempCursor, "output sqlda for the sortkey");
		
		Logger.getInstance().logDev("Sql3GetKeyForStartPos(): <<<<< retcode = %1$s", retCode);   			
		return retCode;
	}
	
	public int countStartposParams(RecordSet recordSet, int endVar	) {
	
		Holder<CursorState> cState = new Holder<> (null);
		cState.value = cursorStates.get(recordSet);
		CursorState pState = cState.value;
		
	    int cnt = pState.fetchCount + pState.fetchLimit;
	    int ixField = 0, cntFields = 0;
	    
	    Logger.getInstance().logDev("SQL3StartposCountParams(): >>>>> endvar = %1$s", endVar);
	
	    for (; cntFields < endVar;ixField++) {
	    	if ( pState.tempCursor.sqlvars.get(ixField).columnIndex != -2) {
	            cntFields++;
	    	}
	        	    	
	        cnt = (pState.tempCursor.sqlvars.get(ixField).affinityFlag != 1) ? cnt + 1 : cnt;
	    }
	    
	    if ((endVar > 0) && (ixField < pState.tempCursor.capacity))
	        if ((pState.tempCursor.sqlvars.get(ixField).columnIndex == -2) &&
	        	(pState.tempCursor.sqlvars.get(ixField).affinityFlag != 1)) {
	            ++cnt;
	        }
            
	    Logger.getInstance().logDev("SQL3StartposCountParams(): <<<<< cnt = %1$s", cnt);
	    return cnt;
	}
	
	public long getUniqueKey() {
		long rv;
	
		Logger.getInstance().logDev("Sql3GetUniqueKey(): >>>>> ");
		
		Random rnd = new Random();
		
		// seconds relative to noon
	    rv = DateUtils.today().getHours()*60*60 + DateUtils.today().getMinutes()*60 + DateUtils.today().getSeconds() - 43200L;
	    rv *= 32768L;
		rv += rnd.nextInt();
		Logger.getInstance().logDev("Sql3GetUniqueKey(): <<<<< Unique key - %1$s", rv);
	
		return rv;
	}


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
		retCode = executor.getTableType(phyDb, tableName, typeH);
		type = typeH.value;

		if (retCode == 0) {
			Logger.getInstance().logDev("Sql3DropObject(): object type is %1$s ", type);
			if (type == ObjectType.Table)
				retCode = executor.dropObject(phyDb, tableName, DropType.SQL3_DROP_TABLE);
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
		int fields = ci.converter.fields.size(); // Get number of fields
		boolean bFound = false;

		for (int i = 0; i < fields; i++) {
			if (hasTypeName(ci.converter.fields.get(i), "INTEGER PRIMARY KEY")) {
				ci.readConverter = ci.converter.fields.get(i); // Set it as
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

		colInfo.value = tableInfos.get(ds);

		Logger.getInstance().logDev("Sql3InsertValuesAndExec(): >>>>>");

		DbResult phyDb = databasesByName.get(colInfo.value.alias);

		for (int i = 0; i < rs.getDefinition().getFields().size(); i++) {
			DbField df = rs.getDefinition().getFields().get(i);
			if (df.getType() == FieldType.TIME_STRING && df.getSequenceNumber() != 0)
				continue;

			if (matchesTypeNameNot(ds, df, "INTEGER PRIMARY KEY")) {
				insertAfterFilter = true;
				continue;
			}

			if (!rs.getDefinition().getColumnFlags().get(i))
				continue; // skip fields which aren't part of the record

			// skip auto time stamp
			if (matchesTypeNameNot(ds, df, "TIMESTAMP"))
				continue;

			SqlTypeInfo sqlTypeInfo = sqlvars.sqlvars.get(varCount++);

			if (isFieldFlagged(ds, df, "MAGICKEY")) {
				sn.value = getUniqueKey();
				continue;
			}

			if (rs.getValues().isNull(i)) // In case of null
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
					sql3DateTimeToInternal((String) rs.getValues().getRawValue(i),
							(String) rs.getValues().getRawValue(time_var_index), sqldataStringH, df.getSize());
					sqldataString = sqldataStringH.value;
				}

				else if (df.getType() == FieldType.TIME_STRING) {// in case of
					// time only
					Holder<String> sqldataStringH = new Holder<String>(sqldataString);
					sql3TimeToInternal((String) rs.getValues().getRawValue(i), sqldataStringH);
					sqldataString = sqldataStringH.value;
				}

				else {
					Holder<String> sqldataStringH = new Holder<String>(sqldataString);
					sql3DateToInternal((String) rs.getValues().getRawValue(i), sqldataStringH, df.getSize());
					sqldataString = sqldataStringH.value;
				}
				sqlTypeInfo.minValue = sqldataString;
				continue;
			}

			if (df.isBlob()) {
				sqlTypeInfo.minValue = ((FieldValue) rs.getValues().getRawValue(i)).value;
				continue;
			}
			boolean timeStpWithTime = (sqlTypeInfo.sqlType == Sql3Type.SQL3TYPE_DBTIME);

			Holder<Object> sqldataStringH = new Holder<Object>(sqlTypeInfo.minValue);
			addSqldataValue(sqldataStringH, sqlTypeInfo.sqlTypeCode, sqlTypeInfo.sqlType, sqlTypeInfo.sqlTypeCode, df,
					rs.getValues().getRawValue(i).toString(), 3, timeStpWithTime);
			sqlTypeInfo.minValue = sqldataStringH.value;

		}

		lastStatus = 0;

		Holder<Integer> cols = new Holder<Integer>(0);
		val = executor.executeInsert(sqlvars, ph, databasesByName.get(colInfo.value.alias), cols, true);

		if (val != ResultCode.Ok.getCode()) {
			Logger.getInstance().logDev("Sql3InsertValuesAndExec(): sqlite3_step() FAILED");
			executor.setError(phyDb);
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
					executor.castToString(cfg, dateTimeValH, dateTimeVal.length(), 19, language);
					dateTimeVal = dateTimeValH.value;
				} else {
					Holder<String> dateTimeValH = new Holder<String>(dateTimeVal);
					executor.castToString(cfg, dateTimeValH, dateTimeVal.length(), f.getStorageSize(), language);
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
				executor.castToString(cfg, dateTimeValH, dateTimeVal.length(), 19, language);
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
				executor.castToString(cfg, dateValH, dateVal.length(), 10, language);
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
						if ((f.getAttribute() == (char) FieldTypes.FieldType.NUMERIC.getCode())
								&& (f.getFormat() == ValueKind.NORMAL)) {
							val.value = ((String) val.value).trim();
						} else
							valLen = ((f.getAttribute() == (char) FieldTypes.FieldType.UNICODE.getCode())
									? valLen : (((String) cfg).trim().length()));
					}
					break;

				case 2: // Index FALSE
				case 4: // Unicode + Index FALSE
					val.value = (cfg);

					if (valueType == 4) {
						valLen = ((f.getAttribute() == (char) FieldTypes.FieldType.UNICODE.getCode())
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
			val.value = formatSql3Time((String) cfg, num, val.toString(), fieldSqlTypeLen);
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


	/**
	 * Handles SQL3 statements, cursors and database connections for record sets.
	 */
	public void appendValue(Holder<String> sql, int bckRestriction, DataSourceDef dsDef, FieldMeta fmeta, String value) {
		sql.value = "";
		sql.value = sql.value + value;
	}

	public final void sql3DateToInternal(String date, Holder<String> engDate, int dateLen) {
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

	public final void sql3TimeToInternal(String time, Holder<String> engTime) {
		Logger.getInstance().logDev("Sql3TimeToInternal(): >>>>>");

		engTime.value = String.format("%1$s:%2$s:%3$s",
				time.substring(0, 2),
				time.substring(2, 4),
				time.substring(4, 6));
		Logger.getInstance().logDev("Sql3TimeToInternal(): <<<<<< %1$s", engTime.value);
	}

	public final void sql3TimepartToInternal(String timePart, Holder<String> formattedTimePart, int dateLen) {
		Logger.getInstance().logDev("Sql3TimepartToInternal(): >>>>>");

		// Format the time part as HH:MM:SS
		formattedTimePart.value = String.format("%1$s:%2$s:%3$s",
				timePart.substring(0, 2),
				timePart.substring(2, 4),
				timePart.substring(4, 6));

		Logger.getInstance().logDev("Sql3TimepartToInternal(): <<<<<< %1$s", formattedTimePart.value);
	}

	public final void sql3DateTimeToInternal(String datePart, String timePart,
											  Holder<String> magDateTime, int dateLen) {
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

	public final String formatSql3Time(String time, boolean dbFull, String formattedTime, long timeLen) {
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

		Logger.getInstance().logDev("Sql3Time (): <<<<<");

		if (dbFull)
			return String.format("%02d:%02d:%02d.0000000", hr, min, sec);
		else
			return String.format("%02d:%02d:%02d.9999999", hr, min, sec);
	}

	public final void clearSql3Value(String value, String rmLocalTime, int rmDstFlag) {
		// Do nothing
	}

	public final void sql3ConvertToFullTime(String time, Holder<String> magTime, int timeLen) {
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
		Holder<String> sqlTypeName = new Holder<>(null);
		Holder<Integer> sqlLen = new Holder<>(0);
		Holder<SqliteConstants.Sql3Type> sql3type = new Holder<>(null);
		Holder<SqliteConstants.DateConversion> dateConversion = new Holder<>(null);
		Holder<String> typeDefinition = new Holder<>(null);
		Holder<SqliteConstants.ColumnAffinity> columnAffinity = new Holder<>(null);

		mapToSql3Type(ds, field, sqlTypeName, sqlLen, sql3type, dateConversion, typeDefinition, false, false, columnAffinity);
		return dateConversion.value;
	}

	public final void mapBlobType(DbField magFld, Holder<String> typeName, Holder<Integer> sqlLen, Holder<SqliteConstants.Sql3Type> sql3type,
							 Holder<SqliteConstants.DateConversion> dateConversion,
							 Holder<SqliteConstants.ColumnAffinity> columnAffinity) {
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
		return makeDbpoSegArray(rs);
	}

	// the number of parameters of a statement (the link condition's)
	public final int validateStatement(RecordSet rs, String stmt) {
		int count = 0;
		for (int i = 0; stmt != null && i < stmt.length(); i++)
			if (stmt.charAt(i) == '?')
				count++;
		return count;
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
			if (!((!bRestrict || old_params.sqlvars.get(i).sqlType != SqliteConstants.Sql3Type.SQL3TYPE_ROWID) && old_params.sqlvars.get(i).columnIndex != -2))
				continue;

			sqlText = sqlText + paramPtr[j++];

			// Handle NULL parameters.
			if (old_params.sqlvars.get(i).affinityFlag == 1 && bRestrict) {
				sqlText = sqlText + "NULL";
				continue;
			}

			// Blob fields are written as empty strings.
			DbField fld = old_params.sqlvars.get(i).affinity;
			if (fld != null && fld.isBlob()) {
				sqlText = sqlText + "''";
				continue;
			}

			if (old_params.sqlvars.get(i).columnIndex > 0 &&
					old_params.sqlvars.get(i).columnIndex < old_params.capacity) {
				// Append this parameter value together with the value of the parameter it refers to
				Holder<String> s1 = new Holder<>(sqlText);
				appendSqlValue(s1, ds, old_params.sqlvars.get(i).sqlType, fld,
						old_params.sqlvars.get(i).minValue.toString(), 1,
						old_params.sqlvars.get(old_params.sqlvars.get(i).columnIndex).minValue.toString());
				sqlText = s1.value;
			} else {
				Holder<String> s1 = new Holder<>(sqlText);
				appendSqlValue(s1, ds, old_params.sqlvars.get(i).sqlType, fld,
						old_params.sqlvars.get(i).minValue.toString(), 1, null);
				sqlText = s1.value;
			}
		}

		if (j < paramPtr.length) {
			sqlText = sqlText + paramPtr[paramPtr.length - 1];
		}

		stmt.sqlText = sqlText; // Update the QueryHandle's SQL text.

		Logger.getInstance().logDev("SQL3StmtBuildWithValues(): <<<<<");
	}

	// builds the link condition of the record set in sqlText: each linked field equals a parameter
	public final void resetStatement(RecordSet rs) {
		sqlText = "";
		if (rs.linkCondition != null)
			for (Range range : rs.linkCondition)
				sqlText += String.format("%1$s%2$s = ?", sqlText.isEmpty() ? "" : " AND ",
						rs.getDefinition().getFields().get(range.getIndex()).getDbName());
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
		if (!StringHelper.isNullOrEmpty(typeName) && typeName.toUpperCase().contains(type))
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

		return (!StringHelper.isNullOrEmpty(fieldTypename) && fieldTypename.toUpperCase().contains(typeName));
	}

	// No-op
	public final void bindStatementParam(RecordSet rs, String name, DbField field, int nameLen ) {
	}

	public final void setNewIdentity(RecordSet recordSet) {
		DataSourceDef ds = recordSet.getDefinition().dataSource;
		Holder<CursorState> cs = new Holder<>(null);
		CursorState cursorState = cs.value = cursorStates.get(recordSet);
		Holder<ColumnInfo> ci = new Holder<>(null);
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

				if (f == cursorsource.readConverter && containsField(recordSet, dbField)) {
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
		if (!StringHelper.isNullOrEmpty(fieldMeta.getDescription())) {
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
		Holder<CursorState> cs = new Holder<>(null);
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
		Holder<CursorState> cs = new Holder<>(null);
		CursorState cursorState = cs.value = cursorStates.get(recordSet);

		KeyDef keyDef;
		boolean nullable;
		Logger.getInstance().logDev("CheckKeyNullable(): >>>>>");

		if (recordSet.getDefinition().key != null)
		{
			// checkOnMainKey = true when the main key (keyDef) has to be checked
			if (checkOnMainKey == true)
				keyDef = recordSet.getDefinition().key;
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
	private boolean extractValueAfter(String query, String key, Holder<String> value) {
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


	// Maps a field's storage type and prefix to the SQLite column type, type constant, date conversion and affinity.
	public final void mapToSql3Type(DataSourceDef dataSourceDef,
			DbField field, Holder<String> sqlType,
			Holder<Integer> len, Holder<SqliteConstants.Sql3Type> sql3TypeP,
			Holder<SqliteConstants.DateConversion> dateConversionP,
			Holder<String> sql3TypeString, boolean stringDates,
			boolean ident, Holder<ColumnAffinity> affinity){

		Logger.getInstance().logDev("Sql3GetType(): >>>>> storage : %1$s", field.getType());

		sqlType.value = "";
		sql3TypeP.value = Sql3Type.SQL3TYPE_EMPTY;
		sql3TypeString.value = "";
		affinity.value = ColumnAffinity.TYPE_AFFINITY_NONE;

		len.value = field.getSize();
		dateConversionP.value = SqliteConstants.DateConversion.NORMAL_TYPE;

		int size = field.getSize();

		if(field.getType() == FieldType.UNICODE_ZSTRING){
			size /=2;
		}

		String rawPrefix = field.getPrefix();
		String prefix = "";
		if(!StringHelper.isNullOrEmpty(rawPrefix)){
			prefix = rawPrefix.toUpperCase();
		}

		switch (field.getType()){
		case UNICODE_ZSTRING:
			affinity.value = ColumnAffinity.TYPE_AFFINITY_TEXT;
			if(prefix.contains("NCHAR")){
				Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_UNICODE_STRING to NCHAR(%1$s)", size);
				sqlType.value = String.format("%1$s(%2$s)", "NCHAR", size);
				sql3TypeP.value = SqliteConstants.Sql3Type.SQL3TYPE_WSTR;
				sql3TypeString.value = "SQL3TYPE_WCHAR";
			}
			else if(prefix.contains("NVARCHAR")){
				Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_UNICODE_STRING to NVARCHAR(%1$s)", size);
				sqlType.value = String.format("%1$s(%2$s)", "NVARCHAR", size);
				sql3TypeP.value = SqliteConstants.Sql3Type.SQL3TYPE_WSTR;
				sql3TypeString.value = "SQL3TYPE_WVARCHAR";
			}
			else if(prefix.contains("NTEXT")){
				Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_UNICODE_STRING to NTEXT");
				sqlType.value = "NTEXT";
				sql3TypeP.value = SqliteConstants.Sql3Type.SQL3TYPE_WSTR;
				sql3TypeString.value = "SQL3TYPE_WSTR";
			}
			else if(size <= 4000){
				Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_UNICODE_STRING to NVARCHAR(%d)", size);
				sqlType.value = String.format("%1$s(%2$s)", "NVARCHAR", size);
				sql3TypeP.value = SqliteConstants.Sql3Type.SQL3TYPE_WSTR;
				sql3TypeString.value = "SQL3TYPE_WCHAR";
			}
			else{
				Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_UNICODE_STRING to NTEXT");
				sqlType.value = "NTEXT";
				sql3TypeP.value = SqliteConstants.Sql3Type.SQL3TYPE_WSTR;
				sql3TypeString.value = "SQL3TYPE_WLONGVARCHAR";
			}
			break;
		case ALPHA_ZSTRING:
			affinity.value = ColumnAffinity.TYPE_AFFINITY_TEXT;

			if(prefix.contains("SMALLDATETIME")){
				sqlType.value = "DATETIME";
				Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_ALPHA_ZSTRING to DATETIME");
				dateConversionP.value = SqliteConstants.DateConversion.DATETIME4_TO_CHAR;
				if(stringDates){
					sql3TypeP.value=  SqliteConstants.Sql3Type.SQL3TYPE_STR;
					sql3TypeString.value = "SQL3TYPE_STR";
				}
			}

			if(prefix.contains("DATETIME")){
				sqlType.value = "DATETIME";
				Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_ALPHA_ZSTRING to DATETIME");
				dateConversionP.value = SqliteConstants.DateConversion.DATETIME_TO_CHAR;
				if(stringDates){
					sql3TypeP.value=  SqliteConstants.Sql3Type.SQL3TYPE_STR;
					sql3TypeString.value = "SQL3TYPE_STR";
				}
			}

			if(prefix.contains("NCHAR")){
				Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_ALPHA_ZSTRING to NCHAR(%1$s)", size);
				sqlType.value = String.format("%1$s(%2$s)", "NCHAR", size);
				sql3TypeP.value= SqliteConstants.Sql3Type.SQL3TYPE_STR;
				sql3TypeString.value = "SQL3TYPE_CHAR";
			}
			else if(prefix.contains("NVARCHAR")){
				Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_ALPHA_ZSTRING to NVARCHAR(%1$s)", size);
				sqlType.value =  String.format("%1$s(%2$s)", "NVARCHAR", size);
				sql3TypeP.value= SqliteConstants.Sql3Type.SQL3TYPE_STR;
				sql3TypeString.value = "SQL3TYPE_VARCHAR";
			}
			else if(prefix.contains("NTEXT")){
				Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_ALPHA_ZSTRING to NTEXT");
				sqlType.value = "NTEXT";
				sql3TypeP.value = SqliteConstants.Sql3Type.SQL3TYPE_STR;
				sql3TypeString.value = "SQL3TYPE_LONGVARCHAR";
			}
			else if(size < 8000){
				if(prefix.contains("BINARY") || prefix.contains("IMAGE") || prefix.contains("TIMESTAMP") ){
					Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_ALPHA_ZSTRING to BINARY(%1$s)", size);
					sqlType.value =  String.format("%1$s(%2$s)", "BINARY", size);
					sql3TypeP.value = SqliteConstants.Sql3Type.SQL3TYPE_BYTES;
					sql3TypeString.value = "SQL3TYPE_BINARY";
				}
				else {
					Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_ALPHA_ZSTRING to CHAR(%1$s)", size);
					sqlType.value =  String.format("%1$s(%2$s)",  "CHARACTER" , size);
					sql3TypeP.value = SqliteConstants.Sql3Type.SQL3TYPE_STR;
					sql3TypeString.value = "SQL3TYPE_CHAR";
				}
			}
			else {
				if(prefix.contains("IMAGE")){
					Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_ALPHA_ZSTRING to IMAGE");
					sqlType.value ="IMAGE";
					sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_BYTES;
					sql3TypeString.value = "SQL3TYPE_LONGVARBINARY";
				}
				else
				{
					Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_ALPHA_ZSTRING to TEXT");
					sqlType.value = "TEXT";
					sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_STR;
					sql3TypeString.value = "SQL3TYPE_LONGVARCHAR";
				}
			}
			break;
		case BOOLEAN_INTEGER:
			affinity.value = ColumnAffinity.TYPE_AFFINITY_INTEGER;
			if(size == 1){
				Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_BOOLEAN_INTEGER to BIT");
				sqlType.value = "BOOLEAN";
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_BOOL;
				sql3TypeString.value = "SQL3TYPE_BOOL";
			}
			else{
				Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_BOOLEAN_INTEGER len 2 to SMALLINT");
				sqlType.value = "SMALLINT";
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_I2;
				sql3TypeString.value = "SQL3TYPE_I2";
			}

			break;
		case TIME_INTEGER:
		case DATE_INTEGER:
			Logger.getInstance().logDev("Sql3GetType(): mapping one of magic integers to INT 4");
			affinity.value = ColumnAffinity.TYPE_AFFINITY_INTEGER;
			sqlType.value = "INT";
			sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_I4;
			sql3TypeString.value = "SQL3TYPE_I4";
			break;
		case DATE_STRING:
			if(prefix.contains("CHAR")){
				Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_DATE_STRING to CHAR(%d)", size);
				sqlType.value = String.format("%1$s(%2$s)",  "CHARACTER", size);
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_STR;
				dateConversionP.value =  SqliteConstants.DateConversion.DATE_TO_SQLCHAR;
				sql3TypeString.value = "SQL3TYPE_CHAR";
				affinity.value = ColumnAffinity.TYPE_AFFINITY_TEXT;
				len.value = size;
			}
			else if(prefix.contains("BINARY") || prefix.contains("VARBINARY") || prefix.contains("TIMESTAMP") ){
				Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_DATE_STRING to BINARY(8)");
				sqlType.value = String.format("%1$s(8)", "BINARY");
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_BYTES;
				sql3TypeString.value = "SQL3TYPE_BINARY";
			}
			else if( (prefix.contains("DATETIME") || field.getSequenceNumber() > 0) )
			{
				Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_DATE_STRING to DATETIME");
				sqlType.value = "DATETIME";
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_DBTIMESTAMP;
				len.value = 19;
				sql3TypeString.value = "SQL3TYPE_DBTIMESTAMP";
				dateConversionP.value =  SqliteConstants.DateConversion.DATE_TO_DATE;
				affinity.value = ColumnAffinity.TYPE_AFFINITY_TEXT;
			}
			else if( (prefix.contains("DATE") || field.getSequenceNumber() == 0) )
			{
				Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_DATE_STRING to DATE");
				sqlType.value = "DATE";
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_DBDATE;
				sql3TypeString.value = "SQL3TYPE_DBDATE";
				len.value = 10;
				dateConversionP.value =  SqliteConstants.DateConversion.DATE_TO_DATE;
				affinity.value = ColumnAffinity.TYPE_AFFINITY_TEXT;
			}
			else {
				Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_DATE_STRING to DATETIME");
				sqlType.value = "DATETIME";
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_DBTIMESTAMP;
				len.value = 19;
				dateConversionP.value =  SqliteConstants.DateConversion.DATE_TO_DATE;
				affinity.value = ColumnAffinity.TYPE_AFFINITY_TEXT;
			}

			break;
		case TIME_STRING:
			if(prefix.contains("BINARY") || prefix.contains("VARBINARY") ){
				Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_TIME_STRING to BINARY(%1$s)", size);
				sqlType.value = String.format("%1$s(%2$s)",  "BINARY", size);
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_BYTES;
				sql3TypeString.value = "SQL3TYPE_BINARY";
			}
			else if( (prefix.contains("MGTIME") || prefix.contains("DATETIME")) && (field.getSequenceNumber() == 0) )
			{

				Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_TIME_STRING to DATETIME", size);
				sqlType.value = "DATETIME";
				len.value = 16;
				dateConversionP.value =  SqliteConstants.DateConversion.DATE_TO_DATE;

			}
			else if(prefix.contains("TIME") )
			{
				Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_TIME_STRING to TIME");
				sqlType.value = "TIME";
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_DBTIME;
				dateConversionP.value =  SqliteConstants.DateConversion.DATE_TO_DATE;
				sql3TypeString.value = "SQL3TYPE_CHAR";
				affinity.value = ColumnAffinity.TYPE_AFFINITY_TEXT;
				len.value = 16;
			}
			else {
				Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_TIME_STRING to CHAR(%1$s)", size);
				sqlType.value = String.format("%1$s(%2$s)",  "CHARACTER", size);
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_STR;
				sql3TypeString.value = "SQL3TYPE_CHAR";
				affinity.value = ColumnAffinity.TYPE_AFFINITY_TEXT;
			}
			break;
		case ANSI_BLOB:
		case BLOB:
		case UNICODE_BLOB:
			Logger.getInstance().logDev("Sql3GetType(): mapping blob to INT 4");
			if(rawPrefix.equals("CLOB") || field.getType() == FieldType.ANSI_BLOB){
				sqlType.value = "CLOB";
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_STR;
				affinity.value = ColumnAffinity.TYPE_AFFINITY_TEXT;
			}
			else if(rawPrefix.equals("TEXT") || field.getType() == FieldType.UNICODE_BLOB){
				sqlType.value = "TEXT";
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_WSTR;
				affinity.value = ColumnAffinity.TYPE_AFFINITY_TEXT;
			}
			else{
				sqlType.value = "BLOB";
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_BYTES;
				affinity.value = ColumnAffinity.TYPE_AFFINITY_NONE;
			}
			len.value = 0xFFFE;
			break;
		case NUMERIC_FLOAT:
			affinity.value = ColumnAffinity.TYPE_AFFINITY_REAL;
			if(prefix.contains("REAL")){
				Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_NUMERIC_FLOAT to REAL");
				sqlType.value = "REAL";
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_R4;
				sql3TypeString.value = "SQL3TYPE_R4";
			}
			else if(prefix.contains("DOUBLE") || prefix.contains("DOUBLE PRECISION") || prefix.contains("FLOAT") ){
				Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_NUMERIC_FLOAT to %1$s", prefix);
				sqlType.value = prefix;
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_R8;
				sql3TypeString.value = "SQL3TYPE_R8";
			}
			else if(prefix.contains("DECIMAL")){
				Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_NUMERIC_FLOAT to %1$s", prefix);
				sqlType.value = prefix;
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_R8;
				sql3TypeString.value = "SQL3TYPE_R8";
			}
			else if(size == 4){
				Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_NUMERIC_FLOAT to REAL 4");
				sqlType.value = "REAL";
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_R4;
				sql3TypeString.value = "SQL3TYPE_R4";
			}
			else{
				Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_NUMERIC_FLOAT to FLOAT");
				sqlType.value = "FLOAT";
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_R8;
				sql3TypeString.value = "SQL3TYPE_R8";
				len.value = 8;
			}
			break;
		case NUMERIC_STRING:
			affinity.value = ColumnAffinity.TYPE_AFFINITY_TEXT;
			if (field.getFormat() == ValueKind.NORMAL) {
				if (sql3TypeString.value.contains("DECIMAL")) {
					sqlType.value = String.format("%1$s(%2$s,%3$s)", "DECIMAL", (field.getLength() + field.getOffset()), field.getOffset());
					sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_DECIMAL;
					sql3TypeString.value = "SQL3TYPE_DECIMAL";
				} else {
					sqlType.value = String.format("%1$s(%2$s,%3$s)", "NUMERIC", (field.getLength() + field.getOffset()), field.getOffset());
					sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_NUMERIC;
					sql3TypeString.value = "SQL3TYPE_NUMERIC";
				}
			} else {
				if (field.getPrefix().contains("BINARY")) {
					Logger.getInstance().logDev("Sql3GetType(): mapping UNSUPPORTED TYPE to BINARY %1$s",size);
					sqlType.value =String.format("%1$s(%2$s)","BINARY",size);
					sql3TypeP.value = Sql3Type.SQL3TYPE_BYTES;
					sql3TypeString.value = "SQL3TYPE_BINARY";
					affinity.value = ColumnAffinity.TYPE_AFFINITY_NONE;
				} else {
					Logger.getInstance().logDev("Sql3GetType(): mapping UNSUPPORTED TYPE to CAHR %1$s",size);
					sqlType.value = String.format("%1$s(%2$s)","CHARACTER",size);
					sql3TypeP.value = Sql3Type.SQL3TYPE_STR;
					sql3TypeString.value = "SQL3TYPE_CHAR";
				}
			}
			break;
		case NUMERIC_SIGNED:
			switch(size){
			case 1:
				Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_NUMERIC_SIGNED to TINYINT 1");

				sqlType.value = "TINYINT" + "(" + 1 + ")";
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_UI1;
				sql3TypeString.value = "SQL3TYPE_BOOL";
				affinity.value = ColumnAffinity.TYPE_AFFINITY_INTEGER;
				break;
			case 2:
				if(prefix.contains("BIT")){
					sqlType.value = "BOOLEAN";
					sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_BOOL;
					sql3TypeString.value = "SQL3TYPE_BOOL";
					affinity.value = ColumnAffinity.TYPE_AFFINITY_INTEGER;
				}
				else{
					Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_NUMERIC_SIGNED to SMALL 2");
					sqlType.value = "SMALLINT";
					sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_I2;
					sql3TypeString.value = "SQL3TYPE_I2";
					affinity.value = ColumnAffinity.TYPE_AFFINITY_INTEGER;
				}
				break;
			case 4:
				if(prefix.contains("BIT")){
					sqlType.value = "BOOLEAN";
					sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_BOOL;
					sql3TypeString.value = "SQL3TYPE_BOOL";
					affinity.value = ColumnAffinity.TYPE_AFFINITY_INTEGER;
				}
				else{
					Logger.getInstance().logDev("Sql3GetType(): mapping STORAGE_NUMERIC_SIGNED to INT 4");
					sqlType.value = "INT";
					sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_I4;
					sql3TypeString.value = "SQL3TYPE_I4";
					affinity.value = ColumnAffinity.TYPE_AFFINITY_INTEGER;
				}
				break;
			}
			break;
		default:
			affinity.value = ColumnAffinity.TYPE_AFFINITY_NONE;
			if(size <= 8000){
				Logger.getInstance().logDev("Sql3GetType(): mapping UNSUPPORTED TYPE to BINARY %1$s",size);
				sqlType.value =String.format("%1$s(%2$s)","BINARY",size);
				sql3TypeP.value = Sql3Type.SQL3TYPE_BYTES;
				sql3TypeString.value = "SQL3TYPE_BYTES";
				affinity.value = ColumnAffinity.TYPE_AFFINITY_NONE;
			}
			else{
				Logger.getInstance().logDev("Sql3GetType(): mapping UNSUPPORTED TYPE to IMAGE");
				sqlType.value ="TEXT";
				sql3TypeP.value = Sql3Type.SQL3TYPE_BYTES;
				sql3TypeString.value = "SQL3TYPE_LONGVARBINARY";
			}
			break;
		}
		Logger.getInstance().logDev("Sql3GetType(): <<<<<");
	}

	// Returns the cursor state of the record set, creating it on first use.
	public final CursorState getState(RecordSet recordSet){
		Holder<CursorState> state = new Holder<CursorState> (null);
		state.value = cursorStates.get(recordSet);
		boolean isNew = state.value == null;
		if(isNew){
			state.value = new CursorState();
			cursorStates.put(recordSet, state.value);
		}
		state.value.initCursor(recordSet, this);
		return state.value;
	}


	/**
	 * SQLite gateway: value conversions, key names and renaming of tables.
	 */
	/** Primitive-to-byte conversions using little-endian order. */
	public final byte[] toBytes(Object value)
	{
		byte[] bytes = null;
		ByteBuffer buffer = null;

		if (value.getClass() == Boolean.class)
		{ Boolean  boolVal = (Boolean)value.getClass().cast(value);
          bytes = new byte[]{(byte)(false == boolVal ? 0 : 1)}; }
		else if (value.getClass() == Character.class)
		{ Character charVal = (Character)value.getClass().cast(value);
          bytes = new byte[Character.SIZE / Byte.SIZE];
		  buffer = ByteBuffer.allocate(bytes.length);
		  buffer.order(ByteOrder.LITTLE_ENDIAN);
		  buffer.putChar(charVal.charValue());
		  bytes = buffer.array(); }
		else if (value.getClass() == String.class)
        { String strVal = (String)value;
          bytes = strVal.getBytes(); }
		else if (value.getClass() == Double.class)
		{ Double doubleVal = (Double)value.getClass().cast(value);
          bytes = new byte[Double.SIZE / Byte.SIZE];
		  buffer = ByteBuffer.allocate(bytes.length);
		  buffer.order(ByteOrder.LITTLE_ENDIAN);
		  buffer.putDouble(doubleVal);
          bytes = buffer.array(); }
		else if (value.getClass() == Float.class)
		{ Float floatVal = (Float)value.getClass().cast(value);
          bytes = new byte[Float.SIZE / Byte.SIZE];
		  buffer = ByteBuffer.allocate(bytes.length);
		  buffer.order(ByteOrder.LITTLE_ENDIAN);
		  buffer.putFloat(floatVal);
          bytes = buffer.array(); }
		else if (value.getClass() == Integer.class)
		{ Integer intVal = (Integer)value.getClass().cast(value);
          bytes = new byte[Integer.SIZE / Byte.SIZE];
		  buffer = ByteBuffer.allocate(bytes.length);
		  buffer.order(ByteOrder.LITTLE_ENDIAN);
		  buffer.putInt(intVal.intValue());
          bytes = buffer.array(); }
		else if (value.getClass() == Long.class)
		{ Long longVal = (Long)value.getClass().cast(value);
          bytes = new byte[Long.SIZE / Byte.SIZE];
		  buffer = ByteBuffer.allocate(bytes.length);
		  buffer.order(ByteOrder.LITTLE_ENDIAN);
		  buffer.putLong(longVal.longValue());
          bytes = buffer.array(); }
		else if (value.getClass() == Short.class)
		{ Short shortVal = (Short)value.getClass().cast(value);
          bytes = new byte[Short.SIZE / Byte.SIZE];
		  buffer = ByteBuffer.allocate(bytes.length);
		  buffer.order(ByteOrder.LITTLE_ENDIAN);
		  buffer.putShort(shortVal);
          bytes = buffer.array(); }

		return bytes;
	}

	/** Copy all bytes of src into dst starting at offset; returns the number of bytes copied. */
	public final int copyBytes(byte[] src, byte[] dst, int offset)
	{
		int n;

		for (n = 0; n < src.length; n++)
			dst[offset + n] = src[n];

		return n;
	}

	/** Copy portion of byte array to a new array. */
	public final byte[] copyRange(byte[] src, int offset, int count)
	{
		byte[] dst = new byte[count];
		for (int idx = 0; idx < count; idx++) { dst[idx] = src[offset + idx]; }

		return dst;
	}

	/** Byte-to-value conversion using little-endian order. */
	public final Object decodeValue(byte[] src, FieldTypes.FieldType type)
	{
		Object value = null;
		ByteBuffer buffer;

		switch (type)
		{ case ALPHA:
		    // Scans up to the terminating NUL; the whole buffer is still converted.
			 int idx;
			 for (idx = 0; idx < src.length; idx++) if (0 == src[idx]) break;
			 value = new String(src); 
			 break;

		  case BLOB:
			  break;

		  case BOOLEAN:
			  value = src[0] > 0 ? true : false; break;

		  case DATE:
			  break;

		  case NUMERIC:
			buffer = ByteBuffer.wrap(src).order(ByteOrder.LITTLE_ENDIAN);
			if      (src.length == Short.SIZE / Byte.SIZE)
			{ value = buffer.getShort(); break; }
			else if (src.length == Integer.SIZE / Byte.SIZE)
			{ value = buffer.getInt(); break; }
			else if (src.length > Integer.SIZE / Byte.SIZE)
			{ value = buffer.getLong(); break; }
		break;

		case TIME:
		  break;

		case UNICODE:
			for (idx = 0; idx < src.length; idx++) 
			{ if (0 == src[idx]) break; }
			value = new String(src); 

		  break;

		default:
		  break;
		}

		return value;
	}

	/* Rename a table: copy its data into the new table and rebuild its indexes. */
	@Override
	public ErrorCode prepare(DataSourceDef fileName, DataSourceDef newFileName, FieldMeta database)
	{
		ErrorCode rc = ErrorCode.ANY;

		ColumnInfo columnInfo = new ColumnInfo();
		String oldTableName = fileName.getName();
		String newTableName = newFileName.getName();

		Logger.getInstance().logSupport(true, "FilRename(): >>>>> database = {0}, file : {1}", new Object[]{database.getLabel(), oldTableName});

		// Determine if there is a database open.
		int error = connectDb(database);

		if (9998 == error)
		{  // No database name given.
		   Logger.getInstance().logSupport(true, "FilRename(): <<<<< no database name given\n", new Object[0]);
		   rc = ErrorCode.BAD_OPEN; }
		else
		{ if (27 == error)
		   { // User and password are needed to open the database.
			  Logger.getInstance().logSupport(true, "FilExist(): \n", new Object[0]);
			  rc = ErrorCode.GET_USER_PASSWORD; }
		}

		if (ErrorCode.ANY == rc)
		{ DbResult dbResult = databasesByName.get(database.getDescription());
		  int rc2 = 0;
		  columnInfo.alias = database.getDescription();
		  columnInfo.converter = newFileName;

		  Holder<String> sqlText = null;
		  Holder<String> callText = null;
		  sqlText = new Holder<String>(""); callText = new Holder<String>("");
		  appendValue(sqlText, "".length(), fileName, database, oldTableName);
		  appendValue(callText, "".length(), newFileName, database, newTableName);

		  String libTableName = sqlText.value; String newTableName2 = callText.value;
		  columnInfo.columnName = newTableName;
		  columnInfo.tableName = newTableName2;
		  columnInfo.storageType = MagicConstants.ShareMode.WRITE;

		  if (libTableName.equals(newTableName2))
		  { columnInfo.converter = fileName;
		    columnInfo.columnName = oldTableName; columnInfo.tableName = oldTableName;
			rc2 = dropIndexes(columnInfo);
			columnInfo.converter = newFileName;
			columnInfo.columnName = newTableName; columnInfo.tableName = newTableName2;
			rc2 = addIndexes(columnInfo, SqliteConstants.OpenMode.CREATE_MODE, false);
		    if (0 != rc2 && 101 != rc2)
		    { rc = ErrorCode.CANNOT_RENAME; }
          }
		  else
		  { rc2 = dropObject(databasesByName.get(columnInfo.alias), newTableName); 
            if (0 == rc2 || 101 == rc2)
			{ rc2 = createFile(columnInfo, null, database); }
			else
			{ rc = ErrorCode.CANNOT_RENAME; }

		    if (0 == rc2)
			{ buildRenameStatement(newFileName, oldTableName, newTableName); }
			else
			{ rc = ErrorCode.CANNOT_RENAME; }

			
            if (0 == rc2)
			{ // Copy existing data into new file.
              rc2 = executor.executeImmediate(this.sqlText, dbResult);
		      if (0 != rc2 && 101 != rc2)
		      { rc = ErrorCode.CANNOT_RENAME; }

              /* Drop old file */
              if (0 == rc2 || 101 == rc2)
			  { rc2 = dropObject(databasesByName.get(columnInfo.alias), libTableName); }

			  /*  Build indexes on new file */
			  if (0 == rc2)
			  { rc2 = addIndexes(columnInfo, SqliteConstants.OpenMode.CREATE_MODE, false);
		        if (0 != rc2 && 101 != rc2)
		        { rc = ErrorCode.CANNOT_RENAME; }
			  }

              /* Count indexes on new file */
			  if (0 == rc2)
			  { rc2 = countKeySegments(columnInfo, null, database); 
		        if (0 != rc2 && 101 != rc2)
		        { rc = ErrorCode.CANNOT_RENAME; }
			  }
			}
			else
			{ rc = ErrorCode.CANNOT_RENAME; }
		  }
 	      Logger.getInstance().logSupport(true, "sql3_fil_rename(): <<<<< retcode = %1$s\n", new Object[]{rc});
		}

		return rc;
	}

	/* Build rename data statement. */
	public void buildRenameStatement(DataSourceDef fileName, String oldTableName, String newTableName)
	{
		String sqlTextPart = "";

		Logger.getInstance().logDev( "StmtBuildRename(): >>>>>");

		sqlText = "";
		String colName = "";
		boolean firstSet = true; 

		for (int idx = 0; idx < fileName.fields.size(); idx++)
		{ DbField fld = fileName.fields.get(idx);

		  if ((MagicConstants.FieldType.TIME_STRING != fld.getType() || 0L == fld.getSequenceNumber()) &&
              !hasTypeName(fld, "INTEGER PRIMARY KEY") && 
              !hasTypeName(fld, "TIMESTAMP") ) 
		  { colName = fld.getName();
         
		    if (firstSet == false)
		    { sqlTextPart += String.format(",%1$s", colName); }
		    else
		    { sqlTextPart += String.format("%1$s", colName); firstSet = false; }
	 	  }
		}
		sqlText += String.format("INSERT INTO %1$s ", newTableName);
		sqlText += String.format("(%1$s) SELECT %2$s ", sqlTextPart, sqlTextPart);
		sqlText += String.format("FROM %1$s", oldTableName);

		Logger.getInstance().logDev( "StmtBuildRename(): <<<<<\n\tSQL: %1$s", sqlText);
	}

	/** Create key name. */
	public String buildKeyName(String libTableName, KeyDef keyDef)
	{
	    String keyName = "";
		if (keyDef.hasFlag(KeyDef.KeyFlag.MAGIC_KEY_MASK))
		{
		    keyName = "KEY";
			keyName += StringHelper.padLeft(String.valueOf(keyDef.getNumber()), 3, '0');
			keyName += libTableName;
		}
		else
		{ keyName = keyDef.getName();
		}

		return keyName;
	}

	private Object convertValue(Object value, FieldTypes.FieldType dataType, DbField dfPrm)
	{
		switch (dataType)
		{
		case    BOOLEAN:
			if (value instanceof Boolean)
			{
				boolean b = Boolean.class.cast(value).booleanValue();
				value = Short.valueOf(b == false ? (short) 0 : (short) 1);
			}
			else
			{
				if (value instanceof Integer)
				{
					int b = Integer.class.cast(value).intValue();
					value = Short.valueOf(b == 1 ? (short) 1 : (short) 0);
				}
			}
			break;

		case	DATE:
			if (value instanceof Date)
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
				value = sdf.format((Date)value);
			}
			else
			{
				if (value instanceof String)
				{
					String strDate = (String) value;
					strDate = strDate.replace("-", "");
					value = strDate;
				}
			}
			break;

		case	BLOB:
			value = new FieldValue(value, dfPrm.getDataType());
			break;

		default:
			break;
		}
		return value;
	}

	private MagicConstants.FieldType resolveColumnType(FieldTypes.FieldType dataType, Object value,
              Holder<DbField> dfPrm)
	{
		MagicConstants.FieldType curveDataType = dfPrm.value.getType();

		switch (dataType)
		{
		case   BOOLEAN:
			curveDataType = MagicConstants.FieldType.BOOLEAN_INTEGER;	
			break;

		case   ALPHA:
			curveDataType = MagicConstants.FieldType.ALPHA_ZSTRING;
			break;

		case   UNICODE:
			curveDataType = MagicConstants.FieldType.UNICODE_ZSTRING;
			dfPrm.value.setSize(dfPrm.value.getSize() * 2);
			break;

		case   NUMERIC:
			if (value instanceof Integer)
			{
				curveDataType = MagicConstants.FieldType.NUMERIC_SIGNED;
				dfPrm.value.setSize(4);
			}
			else
			{
				if (value instanceof Double)
				{	
					curveDataType = MagicConstants.FieldType.NUMERIC_FLOAT;
				}
				else
				{	
					curveDataType = MagicConstants.FieldType.NUMERIC_STRING;
				}
			}
			break;

		case   DATE:
			if (value instanceof String)
			{	
				curveDataType = MagicConstants.FieldType.DATE_STRING;
			}
			else
			{	
				curveDataType = MagicConstants.FieldType.DATE_INTEGER;
			}
			break;

		case   TIME:
			if (value instanceof String)
			{	
				curveDataType = MagicConstants.FieldType.TIME_STRING;
			}
			else
			{	
				curveDataType = MagicConstants.FieldType.TIME_INTEGER;
			}
			break;

		case   BLOB:
			break;

		default: 
			break;
		}

		return curveDataType;
	}
}
