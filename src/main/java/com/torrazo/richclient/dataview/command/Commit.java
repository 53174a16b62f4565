/*
 * A transaction end whose mode is switched to COMMIT after the EndTransaction constructor has set
 * ABORT, so execute commits instead of aborting.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.TransactionCommand;
import com.torrazo.richclient.j.d.model.TransactionAction;

/**
 * Complete a transaction manually by user
 * 
 */

public class Commit extends EndTransaction {
	public Commit(TransactionCommand command) {
		super(command);
		this.setEndMode(TransactionAction.COMMIT);
	}
}
