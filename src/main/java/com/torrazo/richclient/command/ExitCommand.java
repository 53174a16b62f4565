/*
 * Event command with code 340 that exits a task. buildArgs writes the task id and the event, adds
 * exitByMenu only for a menu exit, and passes objectFlag to addCloseSubformOnly.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Holder;

public class ExitCommand extends EventCommand {

	private boolean exitByMenu;
	private boolean objectFlag;

	public boolean isExitByMenu() {
		return exitByMenu;
	}

	public void setExitByMenu(boolean exitByMenu) {
		this.exitByMenu = exitByMenu;
	}

	public boolean isObjectFlag() {
		return objectFlag;
	}

	public void setObjectFlag(boolean objectFlag) {
		this.objectFlag = objectFlag;
	}

	public ExitCommand() {
		super(340);
	}

	@Override
	protected String buildArgs(Holder<Boolean> hasContent)
	{
		CommandXmlWriter writer = new CommandXmlWriter();
		writer.addTaskId(getTaskId());
		writer.addMagicEvent(getEventId());		
		// For any other exit the attribute is left out entirely, so the server sees no exitByMenu.
		if (isExitByMenu())
			writer.appendAttribute("exitByMenu", "1");
		writer.appendAttribute("object", "1");
		writer.addCloseSubformOnly(isObjectFlag());		
		return writer.toXml();
	}
}
