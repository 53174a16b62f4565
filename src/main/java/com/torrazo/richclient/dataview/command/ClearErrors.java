/*
 * Drops the ranges held by the data view and returns a new empty ScopeNode, so the command has no
 * failure path of its own.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.DataviewCommand;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.files.ScopeNode;

/**
 * Clears the ranges of the data view
 * 
 */

public class ClearErrors extends Action {
	public ClearErrors(DataviewCommand command) {
		super(command);
	}

	@Override
	public Node execute() {
		getController().clearRanges();
		return new ScopeNode();
	}

}
