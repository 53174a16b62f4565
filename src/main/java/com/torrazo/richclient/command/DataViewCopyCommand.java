/*
 * Builds the event command with code 571, which copies a source data view into a destination data
 * source. The caller fills the setters, then BaseCommand.toXml calls buildArgs. buildArgs writes
 * the task id, the event, the variable list, the destination id and optional name, the column list
 * and the escaped source view. The source and destination field lists are stored here, but
 * buildArgs does not write them.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.markup.XmlCursor;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.unipaas.management.data.FieldBase;
import java.util.ArrayList;

public class DataViewCopyCommand extends EventCommand {

	private String taskVarList;
	private String destColumnList;
	private int destDataSource;
	private String destDataSourceName;
	private String sourceDataView;
	private ArrayList<DbField> sourceFields;
	private ArrayList<FieldBase> destFields;

	public String getTaskVarList() {
		return taskVarList;
	}

	public void setTaskVarList(String taskVarList) {
		this.taskVarList = taskVarList;
	}

	public String getDestColumnList() {
		return destColumnList;
	}

	public void setDestColumnList(String destColumnList) {
		this.destColumnList = destColumnList;
	}

	public int getDestDataSource() {
		return destDataSource;
	}

	public void setDestDataSource(int destDataSource) {
		this.destDataSource = destDataSource;
	}

	public void setEventId(int destDataSource) {
		setDestDataSource(destDataSource);
	}

	public String getDestDataSourceName() {
		return destDataSourceName;
	}

	public void setDestDataSourceName(String destDataSourceName) {
		this.destDataSourceName = destDataSourceName;
	}

	public String getSourceDataView() {
		return sourceDataView;
	}

	public void setSourceDataView(String sourceDataView) {
		this.sourceDataView = sourceDataView;
	}

	public ArrayList<DbField> getSourceFields() {
		return sourceFields;
	}

	public void setSourceFields(ArrayList<DbField> sourceFields) {
		this.sourceFields = sourceFields;
	}

	public ArrayList<FieldBase> getDestFields() {
		return destFields;
	}

	public void setDestFields(ArrayList<FieldBase> destFields) {
		this.destFields = destFields;
	}

	public DataViewCopyCommand() {
		super(571);
	}

	@Override
	protected String buildArgs(Holder<Boolean> hasContent)
	{
		CommandXmlWriter writer = new CommandXmlWriter();
		writer.addTaskId(getTaskId());
		writer.addMagicEvent(getEventId());
		writer.appendAttribute("taskVarList", getTaskVarList());
		// This is written even when it is zero, because an int has no unset marker.
		writer.appendIntAttribute("destDataSource", getDestDataSource());
		// When the name is null or empty the attribute is left out, so the tag then names the
		// destination only through the numeric destDataSource.
		if (!StringHelper.isNullOrEmpty(getDestDataSourceName()))
			writer.appendAttribute("destDataSourceName", getDestDataSourceName());
		writer.appendAttribute("destColumnList", getDestColumnList());
		// This value alone is passed through XmlCursor.escape before it is written. The other
		// string attributes go to the writer as they are.
		writer.appendAttribute("sourceDataView", XmlCursor.escape(getSourceDataView()));
		return writer.toXml();
	}
}
