/*
 * Removes the user sort order by setting the data view's sort store to null, leaving the view
 * untouched when no store is set; a new ScopeNode is returned in both cases.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.DataviewCommand;
import com.torrazo.richclient.data.sorting.SortParser;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.files.ScopeNode;

/**
 * Clear sort order from the data view
 * 
 */

public class ClearListener extends Action {
	public ClearListener(DataviewCommand command) {
		super(command);
	}

	@Override
	public Node execute() {
		if (getController().getCacheStore() != null)
			getController().setCacheStore((SortParser)null);
		return new ScopeNode();
	}
}
