/*
 * Event command with code 294 for a task object. buildArgs writes the task id, the event, the
 * numeric object id as the object attribute, and objectData's LocateMode through addRealRefresh.
 * setObjectIndex is simply another name for setObjectId.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Holder;
import com.torrazo.support.MagicConstants.LocateMode;

public class ObjectCommand extends EventCommand {

	private int objectId;
	private LocateMode objectData;

	public ObjectCommand() {
		super(294);
	}

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public void setObjectIndex(int objectId) {
		setObjectId(objectId);
	}

	public LocateMode getObjectData() {
		return objectData;
	}

	public void setObjectData(LocateMode objectData) {
		this.objectData = objectData;
	}

	@Override
	protected String buildArgs(Holder<Boolean> hasContent) {
		CommandXmlWriter writer = new CommandXmlWriter();
		writer.addTaskId(getTaskId());
		writer.addMagicEvent(getEventId());
		writer.appendIntAttribute("object", getObjectId());
		writer.addRealRefresh(getObjectData());
		return writer.toXml();
	}
}
