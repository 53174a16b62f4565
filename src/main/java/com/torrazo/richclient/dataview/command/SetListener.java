/*
 * Adds the request's sort attributes to the data view's sort store, creating a new SortParser on
 * first use. Later commands keep adding to the same store until ClearListener sets it to null.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.AddUserSortCommand;
import com.torrazo.richclient.data.sorting.SortAttributes;
import com.torrazo.richclient.data.sorting.SortParser;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.files.ScopeNode;

/**
 * Set sort order within UI command
 * 
 */

public class SetListener extends Action {
	SortAttributes listener;

	public SetListener(AddUserSortCommand command) {
		super(command);
		this.listener = command.getSort();
	}

	@Override
	public Node execute() {
		if (getController().getCacheStore() == null)
			getController().setCacheStore(new SortParser());
		getController().getCacheStore().addSort(this.listener);
		return new ScopeNode();
	}
}
