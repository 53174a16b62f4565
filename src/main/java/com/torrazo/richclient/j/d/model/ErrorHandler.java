/*
 * Declares the operations that drive a data source and its record sets: transactions, opening and
 * closing, locating, querying, loading, reading, editing, inserting, updating, deleting, fetching
 * and releasing. Each returns an ErrorCode to report its outcome, and Holder parameters in
 * openDataSource, openDatabase and getErrorInfo let an implementation hand values back. The
 * record-level calls take the RecordSet to work on.
 */
package com.torrazo.richclient.j.d.model;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.datasource.definition.FieldMeta;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.MagicConstants.AccessMode;
import com.torrazo.support.MagicConstants.RepairMode;
import com.torrazo.support.MagicConstants.ShareMode;

import java.io.FileNotFoundException;
import java.util.List;

public interface ErrorHandler {

	public ErrorCode performTransaction(int logicalErrorCode);
	
	public ErrorCode close(DataSourceDef dataSource);
	public ErrorCode prepare(DataSourceDef dataSource, DataSourceDef fromDataSource, FieldMeta field);
	public ErrorCode find(DataSourceDef dataSource, FieldMeta field, String fieldName);
	/**
	 * The only method declared to throw a checked exception; every other method reports only
	 * through its returned ErrorCode.
	 */
	public ErrorCode open(DataSourceDef dataSource, FieldMeta field, String expression, AccessMode accessMode, ShareMode shareMode, 
																			RepairMode repairMode, List<DataSourceDef> parentDataSources) throws FileNotFoundException;
	public ErrorCode openDatabase(FieldMeta field, String expression, FieldType[] fieldTypes, Holder<Object[]> fromParentFieldData, DbField[] fromParentDbField);
	public ErrorCode getErrorInfo(FieldMeta field, boolean requested, Holder<Integer> fieldLength, Holder<String> picture);
	public ErrorCode query(RecordSet recordSet);
	public ErrorCode load(RecordSet recordSet, FieldMeta field);
	
	public ErrorCode openDataSource(String name, Holder<String> resolvedName);

	public ErrorCode locate(DataSourceDef dataSource, FieldMeta keyField, String internalName);
	
	public ErrorCode read(RecordSet recordSet);
	
	public ErrorCode edit(RecordSet recordSet);
	public ErrorCode update(RecordSet recordSet);
	public ErrorCode delete(RecordSet recordSet);
	public ErrorCode insert(RecordSet recordSet);
	
	public ErrorCode fetch(RecordSet recordSet);
	public ErrorCode releaseRecordSet(RecordSet recordSet);
}
