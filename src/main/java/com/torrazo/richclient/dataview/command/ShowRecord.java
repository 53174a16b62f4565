package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.RecomputeUnitCommand;
import com.torrazo.richclient.files.ClassIdKey;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.unipaas.management.data.RecordNavigator;

/**
 * Applies a record and its row set to the data view engine
 * 
 */
public class ShowRecord extends Action {

	private ClassIdKey record;
	private RecordNavigator rowSet;

	public final ClassIdKey getRecord() {
		return record;
	}

	public final void setRecord(ClassIdKey record) {
		this.record = record;
	}

	public final RecordNavigator getRowSet() {
		return rowSet;
	}

	public final void setRowSet(RecordNavigator rowset) {
		this.rowSet = rowset;
	}

	/**
	 * Creates the command from the given request
	 * 
	 * @param command
	 */
	public ShowRecord(RecomputeUnitCommand command) {
		super(command);

		// Only the record comes from the request; the row set comes only from setRowSet.
		this.setRecord(command.getRecord());
	}

	@Override
	public Node execute() {
		DbError result = new DbError();

		getEngine().getAscendingPlan().evaluateRule(getRecord(), this.getRowSet());

		// The returned DbError is created before evaluation and is never changed.
		return result;
	}
}
