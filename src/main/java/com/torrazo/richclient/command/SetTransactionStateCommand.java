/*
 * Dataview command tagged SET_TRANSACTION_STATE that carries whether a transaction should be on.
 * transactionOn is false until it is set.
 */
package com.torrazo.richclient.command;

import com.torrazo.richclient.dataview.DataOperation;

public class SetTransactionStateCommand extends DataviewCommand {
	private boolean transactionOn;

	public boolean isTransactionOn() {
		return transactionOn;
	}

	public void setTransactionOn(boolean transactionOn) {
		this.transactionOn = transactionOn;
	}
	
	public SetTransactionStateCommand(){
		setDataviewCommandSource(DataOperation.SET_TRANSACTION_STATE);
	}
}
