package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.argument.ArgumentSlot;
import com.torrazo.richclient.command.SetTransactionStateCommand;
import com.torrazo.richclient.execution.CommandExecutor;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.files.ScopeNode;

/**
 * Sets the transaction branch indicator from a lock mode request
 */
public class SetLockMode extends CommandExecutor {

	/**
	 * @return the lock mode request
	 */
	public SetTransactionStateCommand getRequest() {
		return (SetTransactionStateCommand)getCommand();
	}

	/**
	 * Creates lock mode request using given request item
	 * 
	 * @param request
	 *            request item
	 */
	public SetLockMode(SetTransactionStateCommand request) {
		super(request);
	}

	@Override
	public Node execute() {
		// Unlike the Action commands, this reaches the row model through selectView on the data
		// sender.
		ArgumentSlot slot = this.getDataView().getDataSender().selectView().getRowModel();

		// set transaction branch active indicator according to the lock status
		if (slot != null) {
			// True marks the branch active and false clears it; the active count is not changed,
			// and with no row model the command just returns.
			slot.setSelected(getRequest().isTransactionOn());
		}

		return new ScopeNode();
	}
}
