/*
 * The parent constructor runs first and sets ADD_USER_RANGE, then this constructor replaces it
 * with ADD_USER_LOCATE.
 */
package com.torrazo.richclient.command;

import com.torrazo.richclient.dataview.DataOperation;

public class AddUserLocateCommand extends AddUserRangeCommand {
	
	public AddUserLocateCommand(){
		setDataviewCommandSource(DataOperation.ADD_USER_LOCATE);
	}
}
