/*
 * A dataview command fixed to the FETCH_ALL operation that also holds, in a public field, a
 * listener for the result.
 */
package com.torrazo.richclient.command;

import com.torrazo.richclient.dataview.DataOperation;

public class FetchAllCommand extends DataviewCommand {

	public ResultListener fetchCommandAction;

	public FetchAllCommand() {
		 
		setDataviewCommandSource(DataOperation.FETCH_ALL);
	}

	public void setFetchCommandAction(ResultListener listener) {
		this.fetchCommandAction = listener;
		
	}
}
