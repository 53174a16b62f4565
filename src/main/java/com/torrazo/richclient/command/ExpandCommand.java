package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Holder;

/**
 * Requests a tree expansion for a task. It is created only through CommandFactory because its
 * constructor is package-private.
 */
public class ExpandCommand extends BaseCommand implements Identifiable {

	private String taskId;
	private String treePath;
	private String treeValues;
	private String treeIsNulls;
	
	//package c'tor
	ExpandCommand() {
		
	}

	@Override
	public String getTaskId() {
		return this.taskId;
	}

	/**
	 * @param tmpTaskId the taskId to set
	 */
	public void setTaskId(String tmpTaskId) {
		this.taskId = tmpTaskId;
	}

	/**
	 * @return the treePath
	 */
	public String getTreePath() {
		return treePath;
	}

	/**
	 * @param treePath the treePath to set
	 */
	public void setTreePath(String treePath) {
		this.treePath = treePath;
	}

	/**
	 * @return the treeValues
	 */
	public String getTreeValues() {
		return treeValues;
	}

	/**
	 * @param treeValues the treeValues to set
	 */
	public void setTreeValues(String treeValues) {
		this.treeValues = treeValues;
	}

	/**
	 * @return the treeIsNulls
	 */
	public String getTreeIsNulls() {
		return treeIsNulls;
	}

	/**
	 * @param treeIsNulls the treeIsNulls to set
	 */
	public void setTreeIsNulls(String treeIsNulls) {
		this.treeIsNulls = treeIsNulls;
	}

	@Override
	protected String getCommandName() {
		return "expand";
	}

	@Override
	protected String buildArgs(Holder<Boolean> shouldPreProcess) {
		CommandXmlWriter writer = new CommandXmlWriter();
		
		writer.addTaskId(getTaskId());
		// The tree strings are written without escaping, so a quote in them breaks the attribute.
		writer.appendAttribute("treePath", getTreePath());
		writer.appendAttribute("treeValues", getTreeValues());
		writer.appendAttribute("treeIsNulls", getTreeIsNulls());
		
		return writer.toXml();
	}
}
