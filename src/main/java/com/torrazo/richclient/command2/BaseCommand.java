/*
 * Shared base for parsed server commands: addAttribute stores the "taskid" and trimmed "oldid"
 * values, and the handler getters read them back. getTask stores an int that getTextBuffer
 * returns; getProcessId is false and getStartTime true unless a subclass overrides them.
 */
package com.torrazo.richclient.command2;

import com.torrazo.richclient.commands.CommandHandler;
import com.torrazo.support.StringUtils;

public abstract class BaseCommand implements CommandHandler {  

	private String oldId = null;
	private String taskId;
	private String parentId;
	
	private int index;
	
	@Override
	public boolean getProcessId() {
		return false;
	}

	@Override
	public int getTextBuffer() {
		return index;
	}

	@Override
	public void getTask(int value) {
		index = value;
	}

	@Override
	public boolean getExecutor() {
		// True only once an "oldid" attribute has been parsed; CallTaskCommand reads this in its
		// getProcessId.
		return oldId != null;
	}

	@Override
	public String getLayoutCache() {
		return taskId;
	}
	protected void setApplicationUrl(String oldTaskId) {
		this.taskId = oldTaskId;
	}
	protected void parseLogLevel(String newId) {
		this.parentId = newId;
	}
	@Override
	public boolean getStartTime() {
		return true;
	}
	@Override
	public void addAttribute(String aKey,String aValue) {
		// Keys match case-sensitively, and any key not handled here is ignored, which ends each
		// subclass's chain of attribute checks.
		if(aKey.equals("taskid"))
			taskId = aValue;
		else  if(aKey.equals("oldid")) {
			oldId = StringUtils.trimTrailingSpaces(aValue);
		}
	}
}
