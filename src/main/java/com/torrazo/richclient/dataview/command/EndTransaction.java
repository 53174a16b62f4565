/*
 * Ends the current transaction branch in the mode held by endMode, which is ABORT unless a
 * subclass changes it. A CommitCommand runs against the state of the view reached from the row
 * model's task. On success it clears the branch's selected flag and lowers the shared
 * UpdateController.activeCount, and if other branches are still active it queues a new transaction
 * request through the session. A failed end is marked TRANSACTION_COMMIT.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.argument.ArgumentSlot;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.dataview.UpdateController;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.data.command.CommitCommand;
import com.torrazo.richclient.data.command.ValueFactory;
import com.torrazo.richclient.j.d.model.ErrorCode;
import com.torrazo.richclient.j.d.model.TransactionAction;

/**
 * 
 *	Complete a transaction within UI command
 * 
 */

public class EndTransaction extends Action {
	public TransactionAction endMode;

	public TransactionAction getEndMode() {
		return endMode;
	}

	public void setEndMode(TransactionAction endMode) {
		this.endMode = endMode;
	}

	/**
	 * Creates item for transaction end
	 * 
	 * @param command
	 */
	public EndTransaction(com.torrazo.richclient.commands.Command command) {
		super(command);
		this.setEndMode(TransactionAction.ABORT);
	}

	@Override
	public Node execute() {
		DbError result = new DbError();

		// The branch slot is reached through the same chain that performEnd uses for its state, so
		// both act on one data view.
		ArgumentSlot start = getContext().getRowModel().getTask().getDataSender().getDataView().getRowModel();
		// With no active transaction nothing is sent and an empty DbError is returned.
		if (UpdateController.activeCount > 0) {
			// perform transaction end
			result = this.performEnd();

			if (result.isRoot()) {
				start.setSelected(false);
				--UpdateController.activeCount;
				// Example: with activeCount 2, a successful end leaves 1, so a new transaction is
				// queued at once; with 1 the count drops to 0 and nothing is queued.
				if (UpdateController.activeCount > 0) {
					// execute transaction request
					result = ValueFactory.createQueue(this.getSession()).execute();
				}
			}
			else {
				result.setErrorCode(ErrorCode.TRANSACTION_COMMIT);
			}
		}

		return result;
	}

	/**
	 * @return result of the transaction end request
	 */
	private DbError performEnd() {
		com.torrazo.richclient.data.command.Command command = new CommitCommand(this.getEndMode());
		command.setAppContext(this.getContext().getRowModel().getTask().getDataSender().getDataView().getState());
		return command.execute();
	}
}
