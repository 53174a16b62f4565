/*
 * Performs a transaction action, commit by default, on the connection at record position 10. It
 * acts only when that connection is connected, and marks it disconnected after a successful
 * action.
 */
package com.torrazo.richclient.data.command;

import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.j.d.model.TransactionAction;

public class CommitCommand extends Command {

	private TransactionAction mode;

	/**
	 * Gets the transaction action performed by this command.
	 */
	public TransactionAction getMode() {
		return mode;
	}

	public void setMode(TransactionAction mode) {
		this.mode = mode;
	}
	
	public CommitCommand(TransactionAction mode) {
		setMode(mode);
	}
	
	/**
	 * C'tor which sets default commit mode {@link TransactionAction#COMMIT}
	 */
	public CommitCommand() {
		setMode(TransactionAction.COMMIT);
	}
	
	@Override
	public DbError execute() {
		DbError err = new DbError();
		// Set before getRowSet, so the connection is resolved for this position instead of from
		// the record definition.
		setRecordPosition(10);
		if (getRowSet().isConnected()) {
			beforeExecute();
			err.setErrorCode(getRowSet().getGateway().performTransaction(getMode().getValue()));
			handleResult(err);

			if (err.isSuccess()) {
				getRowSet().setConnected(false);
			}
		}

		return err;
	}

}
