package com.torrazo.richclient.j.d.model;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.datasource.definition.FieldMeta;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.AccessMode;
import com.torrazo.support.RepairMode;
import com.torrazo.support.ShareMode;

import java.util.List;

public interface ErrorHandler {

	public ErrorCode errorCodeOf(int logicalErrorCode);
	
	public ErrorCode checkDataSource(DataSourceDef dataSource);
	public ErrorCode checkDataSourceField(DataSourceDef dataSource, DataSourceDef fromDataSource, FieldMeta field);
	public ErrorCode checkField(DataSourceDef dataSource, FieldMeta field, String fieldName);
	public ErrorCode checkFieldValue(DataSourceDef dataSource, FieldMeta field, String expression, AccessMode accessMode, ShareMode shareMode, 
																			RepairMode repairMode, List<DataSourceDef> parentDataSources);
	public ErrorCode checkFieldSet(FieldMeta field, String expression, FieldType[] fieldTypes, Holder<Object[]> fromParentFieldData, DbField[] fromParentDbField);
	public ErrorCode checkFieldLength(FieldMeta field, boolean requested, Holder<Integer> fieldLength, Holder<String> picture);
	public ErrorCode checkRecordSet(RecordSet recordSet);
	public ErrorCode checkRecordSetField(RecordSet recordSet, FieldMeta field);
	
	public ErrorCode resolveName(String name, Holder<String> resolvedName);

	public ErrorCode checkDataSourceName(DataSourceDef dataSource, FieldMeta keyField, String internalName);
	
	public ErrorCode closeRecordSet(RecordSet recordSet);
	
	public ErrorCode lockRecordSet(RecordSet recordSet);
	public ErrorCode updateRecordSet(RecordSet recordSet);
	public ErrorCode deleteRecordSet(RecordSet recordSet);
	public ErrorCode insertRecordSet(RecordSet recordSet);
	
	public ErrorCode commitRecordSet(RecordSet recordSet);
	public ErrorCode abortRecordSet(RecordSet recordSet);
}
