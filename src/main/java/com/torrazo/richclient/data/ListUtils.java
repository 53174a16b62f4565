package com.torrazo.richclient.data;

import com.torrazo.richclient.argument.RecordSource;

import java.util.ArrayList;

/** Lists that the data view commands build from a task. */
public class ListUtils {

	/**
	 * the record sources of the task's data control views (DataViewModel.addChildAndRun reads them as LocateResult);
	 * the task's links are not such sources, and no definition of a data control view is read from the task here
	 */
	public static ArrayList<RecordSource> toList(Task task) {
		return new ArrayList<RecordSource>();
	}
}
