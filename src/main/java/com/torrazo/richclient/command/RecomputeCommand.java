/*
 * Builds the recompute command for one field of a task. The task id is the name from setName, and
 * recomputeId is written as the field id. ignoreSubformRecompute=1 is added only when
 * ignoreSubform is set, and otherwise it is left out. Because the constructor is package-private,
 * instances can only be created within this package.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Holder;

public class RecomputeCommand extends BaseCommand implements Identifiable {
	
	// Task ID
	private String name;
	private int recomputeId;
	private boolean ignoreSubform;
	
	RecomputeCommand() {
		
	}

	@Override
	public String getTaskId() {
		return this.name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public int getRecomputeId() {
		return recomputeId;
	}

	public void setRecomputeId(int recomputeId) {
		this.recomputeId = recomputeId;
	}
	
	public boolean isIgnoreSubform() {
		return ignoreSubform;
	}

	public void setIgnoreSubform(boolean ignoreSubform) {
		this.ignoreSubform = ignoreSubform;
	}

	@Override
	protected String getCommandName() {
		return "recompute";
	}
	
	@Override
	protected String buildArgs(Holder<Boolean> hasContent)
	{
		CommandXmlWriter writer = new CommandXmlWriter();
		writer.addTaskId(getTaskId());
		writer.addFieldId(getRecomputeId());
		
		if (isIgnoreSubform()) {
			writer.appendAttribute("ignoreSubformRecompute", "1");
		}
		
		return writer.toXml();
	}
}
