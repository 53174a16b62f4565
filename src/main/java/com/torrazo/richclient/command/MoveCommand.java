/*
 * Event command with code 268 that moves within a task. buildArgs writes the task id, then
 * firstIndex as the field id, the event, secondIndex as the DIT index, and the integer direction.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Holder;

public class MoveCommand extends EventCommand {

	private int firstIndex;
	private int secondIndex;
	private int direction;

	public int getFirstIndex() {
		return firstIndex;
	}

	public void setFirstIndex(int index) {
		this.firstIndex = index;
	}

	public int getSecondIndex() {
		return secondIndex;
	}

	public void setSecondIndex(int index) {
		this.secondIndex = index;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public MoveCommand() {
		super(268);
	}

	@Override
	protected String buildArgs(Holder<Boolean> hasContent)
	{
		CommandXmlWriter writer = new CommandXmlWriter();
		writer.addTaskId(getTaskId());
		// The field id is written before the event here, while sibling commands write the event
		// straight after the task id.
		writer.addFieldId(getFirstIndex());
		writer.addMagicEvent(getEventId());
		writer.addDitIndex(getSecondIndex());
		writer.appendIntAttribute("direction", getDirection());
		return writer.toXml();
	}
}
