/*
 * Collects the task's pending updates as a list of RecordSource and hands them to the data view's
 * createBatch, returning the node it gives.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.argument.RecordSource;
import com.torrazo.richclient.command.DataviewCommand;
import com.torrazo.richclient.data.ListUtils;
import com.torrazo.richclient.files.Node;

import java.util.ArrayList;

/**
 * Current list of updates within client side cache
 * 
 * 
 */

public class ProcessList extends Action {
	/**
	 * 
	 * @param command
	 */
	public ProcessList(DataviewCommand command) {
		super(command);
	}

	@Override
	public Node execute() {
		// Any list class other than ArrayList fails this cast at once; wrong element types fail
		// only later, when they are used.
		@SuppressWarnings("unchecked")
		ArrayList<RecordSource> pending = (ArrayList<RecordSource>) ListUtils.toList(this.getScreen());
		return getController().createBatch(pending);
	}
}
