/*
 * Event command with code 574 that reports an error message to the server. buildArgs writes the
 * task id, the event, and the text as the errorMessage attribute.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Holder;

public class ErrorMessageCommand extends EventCommand {

	private String errorMessage;

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public ErrorMessageCommand() {
		super(574);
	}

	@Override
	protected String buildArgs(Holder<Boolean> hasContent)
	{
		CommandXmlWriter writer = new CommandXmlWriter();
		writer.addTaskId(getTaskId());
		writer.addMagicEvent(getEventId());
		writer.appendAttribute("errorMessage", getErrorMessage());
		return writer.toXml();
	}
}
