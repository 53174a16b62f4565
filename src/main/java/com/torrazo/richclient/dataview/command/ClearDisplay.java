package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.DataviewCommand;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.files.ScopeNode;

/**
 * Clears the pending rows of the data view
 * 
 */

public class ClearDisplay extends Action {
	public ClearDisplay(DataviewCommand command) {
		super(command);
	}

	/**
	 * Returns an empty ScopeNode on every call, so callers see no failure from this command.
	 */
	@Override
	public Node execute() {
		getController().clearPending(); // get rid of any changed rows waiting
		// for save
		return new ScopeNode();
	}
}
