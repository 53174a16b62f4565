/*
 * An event command that writes output settings after the usual taskid and magicevent: the
 * generation, the task variable list, the output type, the destination data source and the indexes
 * of the selected destination fields.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Holder;
import com.torrazo.support.MagicConstants.FileType;

public class OutputCommand extends EventCommand {
	private String generation;
	private String taskVarList;
	private FileType outputType;
	private int destDataSource;
	private String selectedDestinationFields;

	public String getGeneration() {
		return generation;
	}

	public void setGeneration(String generation) {
		this.generation = generation;
	}

	public String getTaskVarList() {
		return taskVarList;
	}

	public void setTaskVarList(String taskVarList) {
		this.taskVarList = taskVarList;
	}

	public FileType getOutputType() {
		return outputType;
	}

	public void setOutputType(FileType outputType) {
		this.outputType = outputType;
	}

	public int getDestDataSource() {
		return destDataSource;
	}
	
	public void setDestDataSource(int destDataSource) {
		this.destDataSource = destDataSource;
	}

	/**
	 * @return the selectedDestinationFields
	 */
	public String getSelectedDestinationFields() {
		return selectedDestinationFields;
	}

	/**
	 * @param selectedDestinationFields the selectedDestinationFields to set
	 */
	public void setSelectedDestinationFields(String selectedDestinationFields) {
		this.selectedDestinationFields = selectedDestinationFields;
	}
	
	 public OutputCommand() {
		super(563);
	}

	@Override
	 protected String buildArgs(Holder<Boolean> shouldPreProcess) {
		CommandXmlWriter writer = new CommandXmlWriter();
		
		writer.addTaskId(getTaskId());
		writer.addMagicEvent(getEventId());

		// These strings are written as given; a null among them becomes the text null.
		writer.appendAttribute("generation", getGeneration());
		writer.appendAttribute("taskVarList", getTaskVarList());
		// The output type must be set before building, because its code is read without a null
		// check; the code is cast to char and written as a single character.
		writer.appendCharAttribute("outputType", (char)getOutputType().getCode());
		// Written even when it is 0, unlike the optional attributes of other commands.
		writer.appendIntAttribute("destDataSource", getDestDataSource());
		// The index list goes out under the attribute name
		// listOfIndexesOfSelectedDestinationFields.
		writer.appendAttribute("listOfIndexesOfSelectedDestinationFields", getSelectedDestinationFields());
		
		return writer.toXml();
	}
}
