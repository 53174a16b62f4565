/*
 * Sort command sent with event code 432 to load a subform task. Its buildArgs replaces
 * SortCommand's, so the sort list is always written and noSortSent and keepUserSort are not
 * checked. subform_task names the subform, and subformFlag is not written.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Holder;

public class SubformTaskCommand extends SortCommand {

	private String subformTask;
	private boolean subformFlag;

	public String getSubformTask() {
		return subformTask;
	}

	public void setSubformTask(String subformTask) {
		this.subformTask = subformTask;
	}

	public boolean isSubformFlag() {
		return subformFlag;
	}

	public void setSubformFlag(boolean subformFlag) {
		this.subformFlag = subformFlag;
	}

	public SubformTaskCommand() {
		super(432);
	}

	@Override
	protected String buildArgs(Holder<Boolean> hasContent)
	{
		CommandXmlWriter writer = new CommandXmlWriter();
		writer.addTaskId(getTaskId());
		writer.addMagicEvent(getEventId());
		writer.addRealRefresh(getSortList());
		writer.appendAttribute("subform_task", getSubformTask());
		return writer.toXml();
	}
}
