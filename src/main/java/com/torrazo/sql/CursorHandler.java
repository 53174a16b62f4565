package com.torrazo.sql;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.DataSourceDef.DataSourceFlag;
import com.torrazo.richclient.datasource.definition.FieldMeta;
import com.torrazo.richclient.j.d.model.ErrorCode;
import com.torrazo.richclient.j.d.model.ErrorHandler;
import com.torrazo.richclient.j.d.model.RecordSet;
import com.torrazo.richclient.j.d.model.TransactionAction;
import com.torrazo.sql.SqliteConstants.OpenMode;
import com.torrazo.sql.SqliteConstants.ResultCode;
import com.torrazo.support.Logger;
import com.torrazo.support.Logger.LogLevel;
import com.torrazo.support.MagicConstants.AccessMode;
import com.torrazo.support.MagicConstants.KeyType;
import com.torrazo.support.MagicConstants.ObjectType;
import com.torrazo.support.MagicConstants.RepairMode;
import com.torrazo.support.MagicConstants.ShareMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteException;

/**
 * This is the main class of the SQLite driver
 */
public class CursorHandler implements ErrorHandler {

	public HashMap<DataSourceDef, ColumnInfo> tableInfos = new HashMap<DataSourceDef, ColumnInfo>();
	public HashMap<String, DbResult> databasesByName = new HashMap<String, DbResult>();
	public ArrayList<Cursor2> cursors = new ArrayList<Cursor2>();
	public HashMap<RecordSet, CursorState> cursorStates = new HashMap<RecordSet, CursorState>(); 
	public ArrayList<QueryHandle> statements = new ArrayList<QueryHandle>();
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


	/**
	 * The function open file is responsible for all the tasks related to open a table including: 
	 * a. open a database file (if needed) 
	 * b. create a table (if needed) 
	 */
	@Override
	public ErrorCode openFile(DataSourceDef task, FieldMeta root, String name, AccessMode openMode, ShareMode shareMode,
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
					return ErrorCode.BAD_OPEN;

				case 27:
					Logger.getInstance().logSupport(true, "FileOpen(): \n");
					tableInfos.remove(task); // the entry was added by
					// allocDbd() call
					// above
					return ErrorCode.GET_USER_PASSWORD;

				case 9998:
					Logger.getInstance().logSupport(true, "FileOpen(): no database name given\n");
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
	public final ErrorCode transact(int transMode) {
		ErrorCode ret = ErrorCode.ANY;
		Logger.getInstance().logSupport(true, "Trans(): >>>>> transmode = %1$s", transMode);

		for (Map.Entry<String, DbResult> pairs : this.databasesByName.entrySet()) {
			DbResult sqliteDb = (DbResult) pairs.getValue();

			if (sqliteDb.database != null) {
				switch (TransactionAction.fromCode(transMode)) {
				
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
	public final ErrorCode fileExists(DataSourceDef task, FieldMeta root, String name) {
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
	public final ErrorCode deleteFile(DataSourceDef task, FieldMeta root, String name) {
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
	public final ErrorCode closeFile(DataSourceDef task) {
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


}
