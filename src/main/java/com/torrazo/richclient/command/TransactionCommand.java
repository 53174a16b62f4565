/*
 * Builds the trans command, which runs a transaction operation on a task. The task id is the name
 * from setName. buildArgs writes the operation as one character and marks reversible=0 only for a
 * non-reversible transaction. It adds the level only when a level has been set.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Holder;

public class TransactionCommand extends BaseCommand implements Identifiable {

	// Task ID
	private String name;
	private char oper;
	private boolean reversible;
	private char level;

	@Override
	public String getTaskId() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public char getOper() {
		return oper;
	}

	public void setOper(char oper) {
		this.oper = oper;
	}

	public boolean isReversible() {
		return reversible;
	}

	public void setReversible(boolean reversible) {
		this.reversible = reversible;
	}

	public char getLevel() {
		return level;
	}

	public void setLevel(char level) {
		this.level = level;
	}

	@Override
	protected String getCommandName() {
		return "trans";
	}
	
	@Override
	protected String buildArgs(Holder<Boolean> hasContent)
	{
		CommandXmlWriter writer = new CommandXmlWriter();
		writer.addTaskId(getTaskId());
		writer.appendCharAttribute("oper", getOper());
		// only non-reversible transactions are marked
		if (!isReversible())
			writer.appendAttribute("reversible", "0");
		// level defaults to the zero char, so a command whose setLevel was never called sends no
		// level attribute.
		if (getLevel() != 0)
			writer.appendCharAttribute("level", getLevel());
		return writer.toXml();
	}
}
