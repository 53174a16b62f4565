/*
 * Sends one input parameter string, XML-escaped, as the only attribute of its command, and answers
 * false when asked whether focus is included.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Holder;
import com.torrazo.markup.XmlCursor;

public class InputForceWriteCommand extends BaseCommand {
	private String inputParam;

	// package c'tor
	InputForceWriteCommand() {

	}

	public String getInputParam() {
		return inputParam;
	}

	public void setInputParam(String inputParam) {
		this.inputParam = inputParam;
	}

	@Override
	protected String getCommandName() {
		return "iniputForceWrite";
	}

	@Override
	protected boolean includesFocus() {
		return false;
	}
	
	@Override
	protected String buildArgs(Holder<Boolean> shouldPreProcess) {
		return " iniputParam=\"" + XmlCursor.escape(getInputParam()) + "\"";
	}
}
