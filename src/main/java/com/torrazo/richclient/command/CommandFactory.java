/*
 * Builds the client's command objects through static methods; each call constructs a new command,
 * copies its arguments into setters and returns it without sending it. Most methods are plain
 * mappings. A few read extra values from an ArgumentList, fill in a fixed locate mode, or adjust a
 * value before storing it. The factory keeps no state, so its methods can be called in any order.
 */
package com.torrazo.richclient.command;

import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.cache.Field;
import com.torrazo.richclient.command2.CallTaskCommand;
import com.torrazo.richclient.command2.TaskSwitchCommand;
import com.torrazo.richclient.dataview.DataOperation;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.data.sorting.SortAttributes;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.files.ClassIdKey;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.MagicConstants.FileType;
import com.torrazo.support.MagicConstants.LocateMode;
import com.torrazo.unipaas.management.data.FieldBase;
import com.torrazo.unipaas.management.data.NumericValue;

import java.util.ArrayList;
import java.util.Hashtable;

public class CommandFactory {
	/**
	 * Wraps the task id in a TaskSwitchCommand; nothing else is set.
	 */
	public static Command createCommand(final String taskId) {
		return new TaskSwitchCommand(taskId);
	}

	public static Command createInputCommand(final String addInputId,
			ArgumentList tmpArgs, final Field field, boolean cachedData,
			String cachedRec, String pageName, int cachedFlag,
			String currentForm) {
		// The first constructor argument is an empty string and the last is "0"; the remaining
		// arguments pass through in the order received.
		return new CallTaskCommand("", addInputId, tmpArgs, field, cachedData,
				cachedRec, pageName, cachedFlag, currentForm, "0");
	}

	public static EventCommand createEventCommand(String taskId,
			final int eventCmd) {
		// The event number goes to the EventCommand constructor and the task id is set afterwards,
		// so the returned command carries both.
		EventCommand evenntCmd = new EventCommand(eventCmd);
		evenntCmd.setTaskId(taskId);
		return evenntCmd;
	}

	public static RollbackCommand createBoundCommand(String name, RollbackCommand.RollbackType boundType) {
		
		// Returns a RollbackCommand carrying the name and the rollback type as given.
		RollbackCommand boundCmd = new RollbackCommand();
		
		boundCmd.setName(name);
		boundCmd.setRollbackType(boundType);
		return boundCmd;
	}

	public static RecomputeUnitCommand createOperCommand(String name,
			ClassIdKey fileStructRecKey, int operUnit) {
		// Fills a RecomputeUnitCommand with the name, the record key and the unit id.
		RecomputeUnitCommand operCmd = new RecomputeUnitCommand();
		operCmd.setName(name);
		operCmd.setRecord(fileStructRecKey);
		operCmd.setUnitId(operUnit);
		return operCmd;
	}

	public static FetchAllCommand createFetchCommand(String dataviewName,
			ResultListener listener) {
		// The FetchAllCommand constructor already marks the command as a FETCH_ALL operation, so
		// only the dataview name and the listener are added here.
		FetchAllCommand allCmd = new FetchAllCommand();
		allCmd.setDataviewName(dataviewName);
		allCmd.setFetchCommandAction(listener);
		return allCmd;
	}

	public static DataviewCommand createDataviewCommand(String dataviewName,
			DataOperation dataOperation) {
		// The operation and the dataview name are the only state a DataviewCommand holds.
		DataviewCommand dataviewCommand = new DataviewCommand();
		dataviewCommand.setDataviewCommandSource(dataOperation);
		dataviewCommand.setDataviewName(dataviewName);
		return dataviewCommand;
	}

	public static AddUserRangeCommand createAddUserRangeCommand(String name, Task.Range range) {
		// Copies the name and the range into a new AddUserRangeCommand.
		AddUserRangeCommand treeCmd = new AddUserRangeCommand();
		treeCmd.setName(name);
		treeCmd.setRange(range);
		return treeCmd;
	}

	public static AddUserLocateCommand createAddUserLocateCommand(String name,
			Task.Range range) {
		// Takes the same inputs as the range method but returns an AddUserLocateCommand;
		// createLeafCommand builds the same kind of command in the same way.
		AddUserLocateCommand branchCmd = new AddUserLocateCommand();
		branchCmd.setName(name);
		branchCmd.setRange(range);
		return branchCmd;
	}

	public static AddUserSortCommand createAddUserSortCommand(String name,
			SortAttributes sortAttributes) {
		AddUserSortCommand userSortCommand = new AddUserSortCommand();
		userSortCommand.setName(name);
		userSortCommand.setSort(sortAttributes);
		return userSortCommand;
	}

	public static DbDisconnectCommand createHandlerCommand(
			String mgdDataAsBase64) {
		// Passes the string straight to the DbDisconnectCommand constructor.
		return new DbDisconnectCommand(mgdDataAsBase64);
	}

	public static DbDeleteCommand createGroupCommand(int tempFlag, String dbTableName) {
		// The int becomes the command's db id and the string its db name.
		DbDeleteCommand dbDeleteCmd = new DbDeleteCommand();
		dbDeleteCmd.setDbId(tempFlag);
		dbDeleteCmd.setDbName(dbTableName);
		return dbDeleteCmd;
	}

	public static SqlExecuteCommand createTaskCommand(String csrSqlName,
			String dataToBatch, FieldType[] dateFormat, DbField[] whereFields) {
		// The first string is stored as the SQL text and the second as the SQL name; the type
		// array and the field array become the parameter types and the parameter values.
		SqlExecuteCommand sqlExecuteCommand = new SqlExecuteCommand();
		sqlExecuteCommand.setSqlText(csrSqlName);
		sqlExecuteCommand.setSqlName(dataToBatch);
		sqlExecuteCommand.setParamTypes(dateFormat);
		sqlExecuteCommand.setParamValues(whereFields);
		return sqlExecuteCommand;
	}

	public static SetTransactionStateCommand createFlagCommand(String name,
			boolean flag) {
		// The boolean is stored as the transaction-on state of the named command.
		SetTransactionStateCommand flagCmd = new SetTransactionStateCommand();
		flagCmd.setName(name);
		flagCmd.setTransactionOn(flag);
		return flagCmd;
	}

	public static SortCommand createLocateCommand(final String dataviewName,
			int colIndex, int sortId, int colIndex2) {
		// Builds a SortCommand fixed to CURRENT_LOCATION with noSortSent set; the first int goes
		// to the constructor, the second is the sort id and the last becomes the event id.
		SortCommand sortCommand = new SortCommand(colIndex);
		sortCommand.setName(dataviewName);
		sortCommand.setLocateMode(LocateMode.CURRENT_LOCATION);
		sortCommand.setSortId(sortId);
		sortCommand.setNoSortSent(true);
		sortCommand.setEventId(colIndex2);
		return sortCommand;
	}

	public static SortCommand createLocateWithParamsCommand(String name,
			int idx, int idx2, ArgumentList tmpArgs, int sortId) {
		// Starts like createLocateCommand without setting noSortSent, then lets up to two
		// arguments override the locate mode and the keep-user-sort flag.
		SortCommand sortCommand = new SortCommand(idx);
		sortCommand.setName(name);
		sortCommand.setLocateMode(LocateMode.CURRENT_LOCATION);
		sortCommand.setSortId(sortId);
		sortCommand.setEventId(idx2);

		// With no arguments the command keeps CURRENT_LOCATION, and its keep-user-sort setting is
		// not touched.
		if (tmpArgs == null || tmpArgs.size() == 0)
			return sortCommand;

		// The first argument is the locate mode.
		try {
			// The numeric argument is shifted by one before the lookup: an argument of 0 asks
			// LocateMode for code 1, and an argument of 2 asks for code 3.
			int modeCode = new NumericValue(tmpArgs.valueAt(0,
					FieldType.NUMERIC, 0)).intValue();
			sortCommand.setLocateMode(LocateMode.fromCode(modeCode + 1));
		} catch (RuntimeException e) {
			// Any runtime failure while reading or mapping the value falls back to
			// CURRENT_LOCATION, the same mode set above.
			sortCommand.setLocateMode(LocateMode.CURRENT_LOCATION);
		}
		// The second argument is the keep-user-sort flag.
		if (tmpArgs.size() > 1)
			try {
				// Only the exact text "1" turns keep-user-sort on; any other text, a null value or
				// a read failure turns it off. With a single argument this block is skipped and
				// the flag is left as it was.
				String s = tmpArgs.valueAt(1, FieldType.BOOLEAN, 0);
				sortCommand.setKeepUserSort(s.equals("1"));
			} catch (RuntimeException e) {
				sortCommand.setKeepUserSort(false);
			}

		return sortCommand;
	}

	public static DataviewToDatasourceCommand createDatasourceCommand(
			final String dataviewName, int index, String dataSource,
			int columnIndex, String field, String value) {
		// Setter names differ from parameter names here: dataSource becomes the handler name,
		// field becomes the datasource name and value becomes the field name.
		DataviewToDatasourceCommand dataviewToDatasourceCommand = new DataviewToDatasourceCommand(
				DataOperation.DATAVIEW_TO_DATASOURCE);
		dataviewToDatasourceCommand.setDataviewName(dataviewName);
		dataviewToDatasourceCommand.setRecordId(index);
		dataviewToDatasourceCommand.setHandlerName(dataSource);
		dataviewToDatasourceCommand.setDataviewIndex(columnIndex);
		dataviewToDatasourceCommand.setDatasourceName(field);
		dataviewToDatasourceCommand.setFieldName(value);

		return dataviewToDatasourceCommand;
	}

	public static DataViewCopyCommand createProcessCommand(String taskId,
			String columnValue, int columnIndex, String columnValue2,
			String columnValue3, String dataView,
			ArrayList<FieldBase> destFields, ArrayList<DbField> sourceFields) {
		// Copies the task id, variable list, event id, destination data source and column list,
		// source dataview and both field lists into a DataViewCopyCommand.
		DataViewCopyCommand dataViewCopyCommand = new DataViewCopyCommand();

		dataViewCopyCommand.setTaskId(taskId);
		dataViewCopyCommand.setTaskVarList(columnValue);
		dataViewCopyCommand.setEventId(columnIndex);
		dataViewCopyCommand.setDestDataSourceName(columnValue2);
		dataViewCopyCommand.setDestColumnList(columnValue3);
		dataViewCopyCommand.setSourceDataView(dataView);
		dataViewCopyCommand.setDestFields(destFields);
		dataViewCopyCommand.setSourceFields(sourceFields);

		return dataViewCopyCommand;
	}

	public static OutputCommand createOutputCommand(String columnValue,
			String columnValue2, String columnValue3, FileType fileContents,
			int index, String selectedDestinationFieldIndexes) {
		// The three strings become the task id, the generation and the task variable list, in that
		// order. The file type must not be null, because OutputCommand reads its code when it
		// builds its XML.
		OutputCommand outputCommand = new OutputCommand();

		outputCommand.setTaskId(columnValue);
		outputCommand.setGeneration(columnValue2);
		outputCommand.setTaskVarList(columnValue3);
		outputCommand.setOutputType(fileContents);
		outputCommand.setDestDataSource(index);
		outputCommand.setSelectedDestinationFields(selectedDestinationFieldIndexes);

		return outputCommand;
	}

	public static ErrorMessageCommand createPairCommand(String key, String val) {
		// Stores the key as the command name and the value as its error message.
		ErrorMessageCommand errorMessageCmd = new ErrorMessageCommand();
		errorMessageCmd.setName(key);
		errorMessageCmd.setErrorMessage(val);
		return errorMessageCmd;
	}

	public static ExpandCommand createExpandCommand(String taskId,
			String treePath, String treeValues, String treeIsNulls) {
		// The tree path, the values and the null markers are plain strings, written as given into
		// the expand XML as attributes.
		ExpandCommand expandCommand = new ExpandCommand();

		expandCommand.setTaskId(taskId);
		expandCommand.setTreePath(treePath);
		expandCommand.setTreeValues(treeValues);
		expandCommand.setTreeIsNulls(treeIsNulls);

		return expandCommand;
	}

	public static SubformTaskCommand createSubformTaskCommand(String fieldValue,
			String subformTask, boolean start) {
		// Always requests USE_TASK_LOCATE; the boolean is stored as the subform flag.
		SubformTaskCommand subformTaskCommand = new SubformTaskCommand();
		subformTaskCommand.setTaskId(fieldValue);
		subformTaskCommand.setSubformTask(subformTask);
		subformTaskCommand.setSubformFlag(start);
		subformTaskCommand.setLocateMode(LocateMode.USE_TASK_LOCATE);
		return subformTaskCommand;
	}

	public static SearchCommand createSearchCommand(String fieldValue,
			int columnIndex, String flag, boolean flagValue, int columnIndex2) {
		// columnIndex becomes the search index, the string becomes the search string and the
		// boolean sets whether the search is reset.
		SearchCommand searchCommand = new SearchCommand();

		searchCommand.setTaskId(fieldValue);
		searchCommand.setSearchIndex(columnIndex);
		searchCommand.setSearchString( flag);
		searchCommand.setResetSearch(flagValue);

		return searchCommand;
	}

	public static ExitCommand createExitCommand(String columnValue,
			boolean ReversibleInterruptRegister, boolean scheduledThread) {
		// The first boolean is stored as exit-by-menu and the second as the object flag.
		ExitCommand exitCommand = new ExitCommand();

		exitCommand.setName(columnValue);
		exitCommand.setExitByMenu(ReversibleInterruptRegister);
		exitCommand.setObjectFlag(scheduledThread);

		return exitCommand;
	}

	public static ObjectSelectCommand createCountCommand(
			String fieldId, boolean showObject, int columnIndex) {
		// Sets the task id, the show-object switch and the event key; ObjectSelectCommand's own
		// event number comes from its constructor.
		ObjectSelectCommand objectSelectCommand = new ObjectSelectCommand();

		objectSelectCommand.setTaskId(fieldId);
		objectSelectCommand.setShowObject(showObject);
		objectSelectCommand.setEventKey(columnIndex);

		return objectSelectCommand;
	}

	public static RecomputeCommand createIndexedFlagCommand(String string,
			int tempFlag, boolean executeFormulaInTask) {
		// The int is stored as the recompute id and the boolean as ignore-subform.
		RecomputeCommand recomputeCommand = new RecomputeCommand();

		recomputeCommand.setName(string);
		recomputeCommand.setRecomputeId(tempFlag);
		recomputeCommand.setIgnoreSubform(executeFormulaInTask);

		return recomputeCommand;
	}

	public static ObjectCommand createPositionCommand(final String name,
			final int objectAction, final int objectId) {
		// CURRENT_LOCATION is stored as the object data; the action becomes the event id and
		// objectId becomes the object index.
		ObjectCommand objectCommand = new ObjectCommand();

		objectCommand.setName(name);
		objectCommand.setEventId(objectAction);
		objectCommand.setObjectData(LocateMode.CURRENT_LOCATION);
		objectCommand.setObjectIndex(objectId);

		return objectCommand;
	}

	public static MoveCommand createRangeCommand(String name, int tempIdx1,
			int tempIdx2, int cmdIndex, int modIndex) {
		// The event id is cmdIndex plus one, so a cmdIndex of 4 is stored as 5; the other ints map
		// to the second index, the direction and the first index.
		MoveCommand moveCommand = new MoveCommand();

		moveCommand.setName(name);
		moveCommand.setSecondIndex(tempIdx2);
		moveCommand.setEventId(cmdIndex + 1);
		moveCommand.setDirection(modIndex);
		moveCommand.setFirstIndex(tempIdx1);

		return moveCommand;
	}

	public static KeyCommand createKeyCommand(final String name,int idx, ArgumentList tmpArgs) {
		// Sets the task id and the event key, then takes the virtual key from the first argument
		// when there is one.
		KeyCommand keyCommand = new KeyCommand();

		keyCommand.setTaskId(name);
		keyCommand.setEventKey(idx);

		// With no arguments the key value keeps the int default of 0 that KeyCommand starts with.
		if (tmpArgs == null || tmpArgs.size() == 0)
			return keyCommand;

		try {
			// A value that cannot be read or converted, whatever the exception type, also leaves
			// the key at 0.
			int virtualKey = new NumericValue(tmpArgs.valueAt(0,
					FieldType.NUMERIC, 0)).intValue();
			keyCommand.setKeyValue(virtualKey);
		} catch (Exception e) {
			keyCommand.setKeyValue(0);
		}

		return keyCommand;
	}

	public static EvaluateCommand createEvaluateCommand(String task,
			FieldType expType, int expIdx, int expTypeLength, Task mprgSource) {
		// The length is set only when it is positive. Otherwise it stays at the Integer.MIN_VALUE
		// set by the EvaluateCommand constructor, which keeps it out of the exptype attribute.
		EvaluateCommand evaluateCommand = new EvaluateCommand();

		evaluateCommand.setExpressionTaskId(task);
		evaluateCommand.setExpressionIndex(expIdx);
		evaluateCommand.setExpressionType(expType);
		evaluateCommand.setMprgSource(mprgSource);

		if (expTypeLength > 0)
			evaluateCommand.setExpressionTypeLength(expTypeLength);

		return evaluateCommand;
	}

	public static ExecOperCommand createOperCommandWithText(String tmpOperId, String strOperId,
			int intOperId, int intTrgtId, String val) {
		
		// Maps the operation index, task id, handler id and handler index; a null value stays
		// null, and ExecOperCommand then leaves the val attribute out.
		ExecOperCommand operCommand = new ExecOperCommand();

		
		operCommand.setOperationIndex(intOperId);
		operCommand.setTaskId(tmpOperId);
		operCommand.setHandlerId(strOperId);
		operCommand.setHandlerIndex(intTrgtId);

		// An empty value is sent as a single space.
		if (val != null && val.length() == 0)
			operCommand.setOperationValue(" ");
		else 
			operCommand.setOperationValue(val);
		
		

		return operCommand;
	}

	public static ReversibleCommand createAbortCommand(String field,
			boolean flag) {
		// Stores the name and the reversible flag.
		ReversibleCommand reversibleCommand = new ReversibleCommand();

		reversibleCommand.setName(field);
		reversibleCommand.setReversible(flag);

		return reversibleCommand;
	}

	public static LocateCommand createIndexCommand(String tmpStr, int tmpInt) {
		// Stores the string as the name and the int as the event id.
		LocateCommand locateCommand = new LocateCommand();

		locateCommand.setName(tmpStr);
		locateCommand.setEventId(tmpInt);

		return locateCommand;
	}

	public static ExecMenuCommand createSizedCommand(String menuId, int intId,
			int msgText) {
		// The int id becomes the menu uuid and msgText becomes the menu comp; the string is the
		// name.
		ExecMenuCommand command = new ExecMenuCommand();

		command.setMenuUuid(intId);
		command.setMenuComp(msgText);
		command.setName(menuId);

		return command;
	}
	public static GlobalParamsCommand createGlobalParamsCommand() {
        // Returns a new GlobalParamsCommand with no settings.
        return new GlobalParamsCommand();
    }

    public static CachedFileQueryCommand createNamedCommand(String query){
        // The query string is stored as the file path of the cache query.
        CachedFileQueryCommand fileQuery = new CachedFileQueryCommand();
        fileQuery.setFilePath(query);
        return fileQuery;
    }

    public static AddUserLocateCommand createLeafCommand(String name, final Task.Range range){
        // Builds the same AddUserLocateCommand as createAddUserLocateCommand.
        AddUserLocateCommand leafCommand = new AddUserLocateCommand();
        	
        leafCommand.setName(name);
        leafCommand.setRange(range);
        return leafCommand;
    }

    public static InputForceWriteCommand createInputForceWriteCommand(String argString){
        // The string is stored as the input parameter, which the command escapes when it builds
        // its XML.
        InputForceWriteCommand inputForceWriteCommand = new InputForceWriteCommand();
        inputForceWriteCommand.setInputParam(argString);
        return inputForceWriteCommand;
    }

    public static AbortNonOfflineTasksCommand createDefaultCommand(){
        // Both this method and createEmptyCommand return a new command with nothing set.
        return new AbortNonOfflineTasksCommand();
    }

    public static UnloadCommand createEmptyCommand(){
        return new UnloadCommand();
    }

    public static VerifyCacheCommand createMapCommand(Hashtable<String, String> dataTime) {
        // The table of string pairs is handed to the command as its cache entries.
        VerifyCacheCommand verifyCacheCommand = new VerifyCacheCommand();

        verifyCacheCommand.setCacheEntries(dataTime);
        return verifyCacheCommand;
    }



	public static TransactionCommand createCharCommand(
			char operationTR_BEGIN_TRANS, String name, boolean rangeFlag,
			char operationTR_ABORT_ALL) {
		// The first char becomes the operation and the second the level; the boolean is stored as
		// reversible.
		TransactionCommand transCommand = new TransactionCommand();
		transCommand.setName(name);
		transCommand.setOper(operationTR_BEGIN_TRANS);
		transCommand.setReversible(rangeFlag);
		transCommand.setLevel(operationTR_ABORT_ALL);
		return transCommand;
	}
}
