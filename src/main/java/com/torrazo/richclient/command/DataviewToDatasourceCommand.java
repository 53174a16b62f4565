/*
 * Extends the dataview command with the record id, handler name, dataview index, datasource name
 * and field name for a move from dataview to data source. The constructor stores the
 * DataOperation, and the other values come through plain setters.
 */
package com.torrazo.richclient.command;

import com.torrazo.richclient.dataview.DataOperation;

public class DataviewToDatasourceCommand extends DataviewCommand{

	private int recordId;
	private String handlerName;
	private int dataviewIndex;
	private String datasourceName;
	private String fieldName;
	
	public int getRecordId() {
		return recordId;
	}
	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}
	public String getHandlerName() {
		return handlerName;
	}
	public void setHandlerName(String handlerName) {
		this.handlerName = handlerName;
	}
	public int getDataviewIndex() {
		return dataviewIndex;
	}
	public void setDataviewIndex(int dataviewIndex) {
		this.dataviewIndex = dataviewIndex;
	}
	public String getDatasourceName() {
		return datasourceName;
	}
	public void setDatasourceName(String datasourceName) {
		this.datasourceName = datasourceName;
	}
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	/**
	 * The operation passed here is the only value set at construction.
	 */
	public DataviewToDatasourceCommand(DataOperation dataOperation){
		setDataviewCommandSource(dataOperation);
	}
}
