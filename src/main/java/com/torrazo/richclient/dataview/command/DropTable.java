/*
 * Deletes a database table named by a delete request. The data source definition is looked up by
 * the task's control index and the request's source id; an optional first step runs through
 * ValueFactory.createNumberField, then the delete runs through createMask. Each failure is logged
 * and becomes a ScopeNode carrying OPERATION_FAILED; on success the empty ScopeNode, or the first
 * step's node, is returned.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.command.DbDeleteCommand;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.files.ScopeNode;
import com.torrazo.richclient.data.command.ValueFactory;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.support.LabelKeys;
import com.torrazo.support.Logger;
import com.prirara.java.elemnts.StringHelper;

/**
 * Delete SQL table transition
 * 
 */

public class DropTable extends Action {
	private DbDeleteCommand command;

	/**
	 * create table delete state
	 * 
	 * @param command
	 */
	public DropTable(DbDeleteCommand command) {
		super(command);
		this.command = command;
	}

	@Override
	public Node execute() {
		Node result = new ScopeNode();

		int dbId = this.command.getDbId();
		String tableName = this.command.getDbName();
		DataSourceDef dataSourceDef = ClientManager.getInstance() //
				.getLayoutCache() //
				.getDataSourceManager() //
				.getDataSourceDefinitions() //
				.getDataSourceDef(getScreen().getCtlIndex(), dbId);

		if (dataSourceDef == null) {
			Logger.getInstance().errorWithTrace("ClientDbDel - Invalid Data Source Number");
			result = new ScopeNode(LabelKeys.OPERATION_FAILED);
		}
		else {
			// A null or empty table name in the request falls back to the definition's own name.
			if (StringHelper.isNullOrEmpty(tableName)) {
				tableName = dataSourceDef.getName();
			}

			boolean pass;
			// A quote value of 'N' skips the first step; otherwise that step must return a root
			// node to go on, and its label is logged when it does not.
			if (dataSourceDef.getQuote() == 'N') {
				pass = true;
			}
			else {
				result = ValueFactory.createNumberField(tableName, dataSourceDef, this.getController().getState()).execute();
				pass = result.isRoot();
			}
			if (pass) {
				// The delete's own node is discarded; only its root flag decides success.
				if (!ValueFactory.createMask(tableName, dataSourceDef, this.getController().getState()).execute().isRoot()) {
					Logger.getInstance().errorWithTrace("ClientDbDel - Cannot delete Table");
					result = new ScopeNode(LabelKeys.OPERATION_FAILED);
				}
			}
			else {
				Logger.getInstance().errorWithTrace(String.format("ClientDbDel - %s", result.getLabel()));
				result = new ScopeNode(LabelKeys.OPERATION_FAILED);
			}

		}
		return result;
	}
}
