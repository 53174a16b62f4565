/*
 * Re-evaluates the current row set through the engine's ascending plan without leaving the record,
 * and refreshes the task's sub-tasks when the request asked to show the object; setRowSet must be
 * called before execute.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.ObjectSelectCommand;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.unipaas.management.data.RecordNavigator;

/**
 * Synchronize current record from user without exit
 * 
 */

public class ApplyRecord extends Action {
	private RecordNavigator rowSet;
	private boolean refresh;

	public final RecordNavigator getRowSet() {
		return rowSet;
	}

	public final void setRowSet(RecordNavigator rowset) {
		this.rowSet = rowset;
	}

	private boolean isRefresh() {
		return refresh;
	}

	private void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}

	public ApplyRecord(ObjectSelectCommand command) {
		super(command);

		// The refresh flag is read once, from isShowObject of the request, when the command is
		// built.
		this.setRefresh(command.isShowObject());
	}

	@Override
	public Node execute() {
		DbError result = new DbError();

		// The flags are passed as false, false, true; FindRecord makes the same call with false,
		// false, false.
		this.getEngine().getAscendingPlan().evaluate(this.getRowSet(), false, false, true);

		if (isRefresh())
			getScreen().refreshSubTasks();

		return result;
	}
}
