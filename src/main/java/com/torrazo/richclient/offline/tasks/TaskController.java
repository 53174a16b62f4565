package com.torrazo.richclient.offline.tasks;

import com.torrazo.unipaas.management.task.TaskId;

/** Knows the task definitions that can run locally and where their content is. */
public interface TaskController {

	boolean canExecute(TaskId taskId);

	/** the url of the task's definition */
	String getXmlId(TaskId taskId);

	/** the arguments placed into the definition's "[:" placeholders, separated by ';' */
	String getTagList(TaskId taskId);
}
