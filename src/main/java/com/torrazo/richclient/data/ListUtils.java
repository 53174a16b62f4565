package com.torrazo.richclient.data;

import com.torrazo.richclient.argument.LinkBase;
import com.torrazo.richclient.argument.LinkNode;
import com.torrazo.richclient.argument.RecordSource;

import java.util.ArrayList;

/** Lists that the data view commands build from a task. */
public class ListUtils {

	/** the links of the task that read local tables, as the sources of the records of its views */
	public static ArrayList<RecordSource> toList(Task task) {
		ArrayList<RecordSource> sources = new ArrayList<RecordSource>();
		for (LinkBase link : task.getLinks().getLocalLinks())
			sources.add((LinkNode) link);
		return sources;
	}
}
