/*
 * Dataview command tagged SQL_EXECUTE that carries the SQL text, its name, the parameter types and
 * the DbField parameter values. All of these start as null until they are set. rawValues is a
 * public array with no accessors, so callers reach it directly.
 */
package com.torrazo.richclient.command;

import com.torrazo.richclient.dataview.DataOperation;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.support.FieldTypes.FieldType;

public class SqlExecuteCommand extends DataviewCommand {
	
	private String sqlText;
	private String sqlName;
	private FieldType[] paramTypes;
	private DbField[] paramValues;
	public Object[] rawValues;
	
	public String getSqlText() {
		return sqlText;
	}

	public void setSqlText(String sqlText) {
		this.sqlText = sqlText;
	}

	public String getSqlName() {
		return sqlName;
	}

	public void setSqlName(String sqlName) {
		this.sqlName = sqlName;
	}

	public FieldType[] getParamTypes() {
		return paramTypes;
	}

	public void setParamTypes(FieldType[] paramTypes) {
		this.paramTypes = paramTypes;
	}

	public DbField[] getParamValues() {
		return paramValues;
	}
	
	public void setParamValues(DbField[] paramValues) {
		this.paramValues = paramValues;
	}
	
	public SqlExecuteCommand(){
		setDataviewCommandSource(DataOperation.SQL_EXECUTE);
	}
}
