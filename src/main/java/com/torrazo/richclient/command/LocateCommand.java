/*
 * Event command with code 545 that locates a record. buildArgs writes the task id, then the event,
 * then the locate index through addDitIndex, in that order.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Holder;

public class LocateCommand extends EventCommand {

	private int locateId;

	public int getLocateId() {
		return locateId;
	}

	public void setLocateId(int idx) {
		this.locateId = idx;
	}

	public void setEventId(int idx) {
		setLocateId(idx);
	}

	public LocateCommand() {
		super(545);
	}

	@Override
	protected String buildArgs(Holder<Boolean> hasContent)
	{
		CommandXmlWriter writer = new CommandXmlWriter();
		writer.addTaskId(getTaskId());
		writer.addMagicEvent(getEventId());
		writer.addDitIndex(getLocateId());
		return writer.toXml();
	}
}
