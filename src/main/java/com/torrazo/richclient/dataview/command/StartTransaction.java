package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.argument.ArgumentSlot;
import com.torrazo.richclient.command.DataviewCommand;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.dataview.UpdateController;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.data.command.ValueFactory;

/**
 * Initiates transaction within UI command
 * 
 */

public class StartTransaction extends Action {
	/**
	 * Create transaction start command
	 * 
	 * @param command
	 */
	public StartTransaction(DataviewCommand command) {
		super(command);
	}

	@Override
	public Node execute() {
		Node result = new DbError();

		ArgumentSlot start = this.getContext().getRowModel().getTask().getDataSender().getDataView().getRowModel();
		if (!start.isChecked()) {// transaction branch was not started yet
			if (UpdateController.activeCount == 0) // first transaction within all branches
			{
				// execute transaction request
				result = ValueFactory.createQueue(this.getSession()).execute();
			}
			// When other branches already hold a transaction, no request is sent and the initial
			// DbError decides the outcome.
			if (result.isRoot()) {
				start.setSelected(true);
				// Each successful start adds one; EndTransaction removes one after a successful
				// end.
				UpdateController.activeCount++;
			}
		}

		return result;
	}
}
