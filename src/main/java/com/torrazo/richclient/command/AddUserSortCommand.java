/*
 * Dataview command tagged ADD_USER_SORT at construction that carries the SortAttributes of a user
 * sort. The sort stays null until setSort is called.
 */
package com.torrazo.richclient.command;

import com.torrazo.richclient.data.sorting.SortAttributes;
import com.torrazo.richclient.dataview.DataOperation;

public class AddUserSortCommand extends DataviewCommand {

	private SortAttributes sort;

	public SortAttributes getSort() {
		return sort;
	}

	public void setSort(SortAttributes sort) {
		this.sort = sort;
	}
	
	public AddUserSortCommand(){
		setDataviewCommandSource(DataOperation.ADD_USER_SORT);
	}
}
