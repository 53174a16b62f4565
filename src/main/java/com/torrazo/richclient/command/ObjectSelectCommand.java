/*
 * An event command with its own fixed event number. Beyond taskid and magicevent, it writes a
 * constant object attribute, and only when showObject is true.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Holder;

public class ObjectSelectCommand extends EventCommand {

	private boolean showObject;

	/**
	 * @return the showObject
	 */
	public boolean isShowObject() {
		return showObject;
	}

	/**
	 * @param showObject the showObject to set
	 */
	public void setShowObject(boolean showObject) {
		this.showObject = showObject;
	}

	public ObjectSelectCommand() {
		super(1020);
	}

	@Override
	protected String buildArgs(Holder<Boolean> shouldPreProcess) {
		CommandXmlWriter writer = new CommandXmlWriter();
		
		writer.addTaskId(getTaskId());
		writer.addMagicEvent(getEventId());

		// When showObject is false, no object attribute is written at all.
		if (isShowObject()) {
			writer.appendAttribute("object", "99999");
		}
		
		return writer.toXml();
	}

}
