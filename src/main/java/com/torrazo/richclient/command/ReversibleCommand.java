/*
 * Event command with code 14 whose reversible flag is passed to addCloseSubformOnly. buildArgs
 * first writes the task id and the event. The flag is false until setReversible is called.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Holder;

public class ReversibleCommand extends EventCommand {

	private boolean reversible;

	public boolean isReversible() {
		return reversible;
	}

	public void setReversible(boolean reversible) {
		this.reversible = reversible;
	}
	
	public ReversibleCommand() {
		super(14);
	}
	
	@Override
	protected String buildArgs(Holder<Boolean> hasContent)
	{
		CommandXmlWriter writer = new CommandXmlWriter();
		writer.addTaskId(getTaskId());
		writer.addMagicEvent(getEventId());		
		writer.appendAttribute("reversible", "0");
		writer.addCloseSubformOnly(isReversible());
		return writer.toXml();
	}
}
