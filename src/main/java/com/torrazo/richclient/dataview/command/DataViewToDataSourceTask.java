package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.cache.Field;
import com.torrazo.richclient.cache.Record;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.DataviewToDatasourceCommand;
import com.torrazo.richclient.command.FetchAllCommand;
import com.torrazo.richclient.command.ResultListener;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.files.ScopeNode;
import com.torrazo.support.FieldTypes;
import com.torrazo.support.LabelKeys;
import com.torrazo.support.Logger;
import com.torrazo.support.StringUtils;
import com.torrazo.unipaas.management.expression.ExpressionEvaluator;
import com.torrazo.unipaas.management.data.FieldsTable;

import java.util.ArrayList;

/**
 * Fetches the task's data view records for the specified task variables
 */
public class DataViewToDataSourceTask extends Action {

	/**
	 * Filled by validateVariables in the same order as the names given.
	 */
	private ArrayList<Field> variables;

	DataviewToDatasourceCommand definition;
	
	private Task task;

	@Override
	protected Task getScreen() {
		return task;
	}

	
	public ArrayList<Field> getVariables() {
		return variables;
	}


	public DataViewToDataSourceTask(DataviewToDatasourceCommand context) {
		super(context);
		definition = context;

		Task mainTask = (Task) MGDataRegistry.getInstance()
				.findTaskByName(context.getTaskId());

		try{
			task = (Task) ExpressionEvaluator
					.getChildAt(mainTask, context.getRecordId());
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public Node execute() {

		Node result = null;
		// Validation runs first, so on an error none of the hooks run.
		result = validateVariables();
		if (!result.isRoot())
			return result;

		ResultListener listener = new ResultListener() {

			@Override
			public void onResult(Record record) {
				onRecord(record);
			}
		};

		// Hooks run in this order: beforeUpdate, then onRecord once per fetched record, then
		// afterUpdate. afterUpdate runs whatever the fetch returned.
		beforeUpdate();

		FetchAllCommand command = CommandFactory.createFetchCommand(getScreen()
				.getTaskId(), listener);
		result = getScreen().getDataSender().execute(command);

		afterUpdate();

		return result;
	}

	/**
	 * Executed before processing records. May be overriden by subclass
	 */
	public void beforeUpdate() {

	}

	/**
	 * Executed after processing records. May be overriden by subclass
	 */
	public void afterUpdate() {

	}

	/**
	 * Executed On result record. May be overriden by subclass
	 */
	public void onRecord(Record rec) {

	}

	/**
	 * Collects the specified task variables and validates that each one exists
	 * in the task and is not a blob vector or .NET variable
	 * @return Success, or an error result naming the first illegal variable
	 */
	private Node validateVariables() {

		Node result = new ScopeNode();
		variables = new ArrayList<Field>();

		String varName;
		StringBuilder invalidVariables = new StringBuilder();

		// Holds the comma-separated variable names.
		String taskVariable = definition.getHandlerName().trim();
		boolean fieldExists = false;

		FieldsTable table = getScreen().getTableInfo().getFieldsTab();
		ArrayList<String> splitedNames = splitVariableNames(taskVariable);

		for (String name : splitedNames) {

			fieldExists = false;

			for (int i = 0; i < table.getFieldCount(); i++) {
				Field f = (Field) table.getField(i);

				if (name.equals(f.getVarName())) {
					// Blob vector and .NET variables count as missing.
					if ( (f.getType() == FieldTypes.FieldType.BLOB_VECTOR)
							|| (f.getType() == FieldTypes.FieldType.DOTNET) )
					{
						fieldExists = false;
						break;

					}else{
						fieldExists = true;
						variables.add(f);
						break;
					}
				}
			}

			// Stops at the first invalid name, so the message names exactly one variable.
			if (!fieldExists) {
				invalidVariables.append(name);
				break;
			}
		}

		// For "a,b,c" with b invalid, variables holds only a, so the count is 3 - 1 = 2 and the
		// message names "b".
		int invalidCount = splitedNames.size() - variables.size();

		if (invalidCount > 0) {
			varName = invalidVariables.toString();
			final String errMsg = "DataViewToDataSource - Illegal task variables specified : %s";
			String msg = String.format(errMsg, varName);
			Logger.getInstance().errorWithTrace(msg);
			ClientManager.getInstance().setApplicationUrl(msg);
			result = new ScopeNode(LabelKeys.ERROR);
			return result;
		}

		return result;
	}

	/**
	 * Extracts strings from set of variables represented by string. Values are
	 * separated by commas; a comma preceded by a backslash is kept in the value.
	 * @param variablesStr
	 * @return List of strings
	 */
	private ArrayList<String> splitVariableNames(String variablesStr) {
		ArrayList<String> result = new ArrayList<String>();
		String[] tokens = StringUtils.splitLiteral(variablesStr, ",");
		int index = 0;
		for (String str : tokens) {
			// Tokens "a\", "b", "c" become "a,b" and "c". A trailing backslash joins the next
			// token, so "a\", "b\", "c" give "a,b,c". index always equals the size of result.
			if (result.size() > 0 && result.get(index - 1).endsWith("\\")) {
				StringBuilder sb = new StringBuilder();
				sb.append(result.get(index - 1));
				sb.deleteCharAt(sb.length() - 1);
				result.set(index - 1, sb.append(",").append(str).toString());
			} else {
				result.add(str);
				index++;
			}
		}
		return result;
	}
}
