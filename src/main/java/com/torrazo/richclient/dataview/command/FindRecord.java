/*
 * Synchronizes the sorted list with the current location. The current record's row set goes first
 * to the active block's onLostRecord, and only when that returns a root result is it re-evaluated
 * by the ascending plan; the onLostRecord result is returned.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.EventCommand;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.unipaas.management.data.RecordNavigator;

/**
 * Synchronize sorted list with current location
 * 
 */

public class FindRecord extends Action {
	/**
	 * creates synchronize sorted list command
	 * @param command
	 */
	public FindRecord(EventCommand command) {
		super(command);
	}

	@Override
	public Node execute() {
		RecordNavigator rowset = this.getCurrentState().getCurrentRecord();
		DbError result = this.getEngine().getActiveBlock().onLostRecord(rowset);
		if (result.isRoot()) {
			this.getEngine().getAscendingPlan().evaluate(rowset, false, false, false);
		}

		return result;
	}
}
