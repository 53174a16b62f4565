/*
 * Dataview command tagged ADD_USER_RANGE at construction that holds the task Range to add. A
 * subclass can retag the source after this constructor runs.
 */
package com.torrazo.richclient.command;

import com.torrazo.richclient.data.Task.Range;
import com.torrazo.richclient.dataview.DataOperation;

public class AddUserRangeCommand extends DataviewCommand {

	private Range range;

	public Range getRange() {
		return range;
	}

	public void setRange(Range range) {
		this.range = range;
	}
	
	public AddUserRangeCommand(){
		setDataviewCommandSource(DataOperation.ADD_USER_RANGE);
	}
}
