/*
 * Runs an SQL request. The text, name and parameter types are copied from the request at
 * construction, while the parameter values are read only at execute time. The values returned by
 * the fetch are written back into the request's rawValues for the caller to read.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.SqlExecuteCommand;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.data.command.OpenDatabaseCommand;
import com.torrazo.richclient.data.command.ValueFactory;
import com.torrazo.support.FieldTypes;

/**
 * Executes an SQL request and stores the returned values in the request
 * 
 * 
 */

public class FetchData extends Action {
	private String tableName;
	private String tableAlias;
	public FieldTypes.FieldType[] columns;
	SqlExecuteCommand request;

	/**
	 * Create SQL execution command
	 * 
	 * @param command
	 */
	public FetchData(SqlExecuteCommand command) {
		super(command);
		tableName = command.getSqlText();
		tableAlias = command.getSqlName();
		columns = command.getParamTypes();
		request = command;
	}

	@Override
	public Node execute() {
		Node result = new DbError();

		OpenDatabaseCommand fetchCommand = ValueFactory.createTask(this.getController().getState(), tableName, tableAlias, columns, request.getParamValues());
		result = fetchCommand.execute();
		// Raw values are copied back whatever the fetch result is, so they should be read together
		// with the returned node.
		request.rawValues = fetchCommand.values;
		return result;
	}
}
