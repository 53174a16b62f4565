package com.torrazo.sql;

import com.torrazo.richclient.datasource.definition.DbField;

     public class SqlTypeInfo {
	 	public int scale;
	 	public SqliteConstants.ColumnAffinity storageClass;
		public int length;
		public int sqlTypeCode;
		public int affinityFlag;
		public SqliteConstants.Sql3Type sqlType; 
		public boolean isNullableType; 
		public String sqlTypeName;
		public int columnIndex; 
		public DbField affinity; 
		public Object minValue, maxValue; 
		public boolean isPrimary; 
		public String rowidName; 
		public SqliteConstants.DateConversion affinityType;
		/**
		 * Sets all type fields together as SQLite's built-in rowid column, which is never null.
		 */
		public final void initRowId() {
			sqlType = SqliteConstants.Sql3Type.SQL3TYPE_ROWID;
			sqlTypeName = "SQL3TYPE_ROWID";
			sqlTypeCode = 4;
			storageClass = SqliteConstants.ColumnAffinity.TYPE_AFFINITY_INTEGER;
			affinityFlag = 0;
			columnIndex = -1;
			isNullableType = false;
			rowidName = "rowid";
		}
}
