package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.cache.Record;
import com.torrazo.richclient.command.DataviewCommand;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.j.d.connection.DbError;

/**
 * Choose a record using current state
 * 
 */

public class QueryRecord extends Action {
	/**
	 * Creates a select by value using current state(normal operation)
	 * 
	 * @param command
	 */
	public QueryRecord(DataviewCommand command) {
		super(command);
	}

	@Override
	public Node execute() {
		DbError result = new DbError();

		Record record = this.getCurrentState().getRecordCursor();
		// The locate dialog is closed whether or not a record is under the cursor.
		this.getCurrentState().closeLocateDialog();

		// With no record, the empty DbError is returned and editing is not finished.
		if (record != null) {
			// perform requested operation
			result = this.getEngine().dispatchOperation(record);

			this.getCurrentState().finishEditing(result.isRoot());
		}

		return result;
	}
}
