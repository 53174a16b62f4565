/*
 * Builds the execmenu command, which runs a menu entry for a task. It is not an event command. The
 * task id comes from Identifiable.getTaskId, which returns the name given to setName. The menu
 * uuid and component go out as the mnuuid and mnucomp integer attributes.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Holder;

public class ExecMenuCommand extends BaseCommand implements Identifiable{

	private String name;
	private int menuUuid;
	private int menuComp;
	
	@Override
	public String getTaskId() {
		return this.name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public int getMenuUuid() {
		return menuUuid;
	}

	public void setMenuUuid(int menuUuid) {
		this.menuUuid = menuUuid;
	}

	public int getMenuComp() {
		return menuComp;
	}

	public void setMenuComp(int menuComp) {
		this.menuComp = menuComp;
	}

	@Override
	protected String getCommandName() {
		return "execmenu";
	}
	
	@Override
	protected String buildArgs(Holder<Boolean> hasContent) {
		CommandXmlWriter writer = new CommandXmlWriter();
		writer.addTaskId(getTaskId());
		writer.appendIntAttribute("mnuuid", getMenuUuid());
		writer.appendIntAttribute("mnucomp", getMenuComp());
		return writer.toXml();
	}
}
