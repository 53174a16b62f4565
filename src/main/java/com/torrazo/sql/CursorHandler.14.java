package com.torrazo.sql;

import java.util.HashMap;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.j.d.model.ErrorHandler;
import com.torrazo.richclient.j.d.model.RecordSet;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.sql.SqliteConstants.ColumnAffinity;
import com.torrazo.sql.SqliteConstants.Sql3Type;
import com.torrazo.support.Logger;
import com.torrazo.support.FieldType;
import com.torrazo.support.ValueKind;

public class CursorHandler implements ErrorHandler {

	public HashMap<RecordSet, CursorState> cursorStates = new HashMap<RecordSet, CursorState>();

	public boolean autoReopen;

	// Maps a field's storage type and prefix to the SQLite column type, type constant, date conversion and affinity.
	public final void mapToSql3Type(DataSourceDef dataSourceDef,
			DbField field, Holder<String> sqlType,
			Holder<Integer> len, Holder<SqliteConstants.Sql3Type> sql3TypeP,
			Holder<SqliteConstants.DateConversion> dateConversionP,
			Holder<String> sql3TypeString, boolean stringDates,
			boolean ident, Holder<ColumnAffinity> affinity){

		Logger.getInstance().LogDev("Sql3GetType(): >>>>> storage : %1$s", field.getType());

		sqlType.value = "";
		sql3TypeP.value = Sql3Type.SQL3TYPE_EMPTY;
		sql3TypeString.value = "";
		affinity.value = ColumnAffinity.TYPE_AFFINITY_NONE;

		len.value = field.getSize();
		dateConversionP.value = SqliteConstants.DateConversion.NORMAL_TYPE;

		int size = field.getSize();

		if(field.getType() == FieldType.UNICODE_ZSTRING){
			size /=2;
		}

		String rawPrefix = field.getPrefix();
		String prefix = "";
		if(!StringHelper.isNullOrEmpty(rawPrefix)){
			prefix = rawPrefix.toUpperCase();
		}

		switch (field.getType()){
		case UNICODE_ZSTRING:
			affinity.value = ColumnAffinity.TYPE_AFFINITY_TEXT;
			if(prefix.contains("NCHAR")){
				Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_UNICODE_STRING to NCHAR(%1$s)", size);
				sqlType.value = String.format("%1$s(%2$s)", "NCHAR", size);
				sql3TypeP.value = SqliteConstants.Sql3Type.SQL3TYPE_WSTR;
				sql3TypeString.value = "SQL3TYPE_WCHAR";
			}
			else if(prefix.contains("NVARCHAR")){
				Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_UNICODE_STRING to NVARCHAR(%1$s)", size);
				sqlType.value = String.format("%1$s(%2$s)", "NVARCHAR", size);
				sql3TypeP.value = SqliteConstants.Sql3Type.SQL3TYPE_WSTR;
				sql3TypeString.value = "SQL3TYPE_WVARCHAR";
			}
			else if(prefix.contains("NTEXT")){
				Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_UNICODE_STRING to NTEXT");
				sqlType.value = "NTEXT";
				sql3TypeP.value = SqliteConstants.Sql3Type.SQL3TYPE_WSTR;
				sql3TypeString.value = "SQL3TYPE_WSTR";
			}
			else if(size <= 4000){
				Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_UNICODE_STRING to NVARCHAR(%d)", size);
				sqlType.value = String.format("%1$s(%2$s)", "NVARCHAR", size);
				sql3TypeP.value = SqliteConstants.Sql3Type.SQL3TYPE_WSTR;
				sql3TypeString.value = "SQL3TYPE_WCHAR";
			}
			else{
				Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_UNICODE_STRING to NTEXT");
				sqlType.value = "NTEXT";
				sql3TypeP.value = SqliteConstants.Sql3Type.SQL3TYPE_WSTR;
				sql3TypeString.value = "SQL3TYPE_WLONGVARCHAR";
			}
			break;
		case ALPHA_ZSTRING:
			affinity.value = ColumnAffinity.TYPE_AFFINITY_TEXT;

			if(prefix.contains("SMALLDATETIME")){
				sqlType.value = "DATETIME";
				Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_ALPHA_ZSTRING to DATETIME");
				dateConversionP.value = SqliteConstants.DateConversion.DATETIME4_TO_CHAR;
				if(stringDates){
					sql3TypeP.value=  SqliteConstants.Sql3Type.SQL3TYPE_STR;
					sql3TypeString.value = "SQL3TYPE_STR";
				}
			}

			if(prefix.contains("DATETIME")){
				sqlType.value = "DATETIME";
				Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_ALPHA_ZSTRING to DATETIME");
				dateConversionP.value = SqliteConstants.DateConversion.DATETIME_TO_CHAR;
				if(stringDates){
					sql3TypeP.value=  SqliteConstants.Sql3Type.SQL3TYPE_STR;
					sql3TypeString.value = "SQL3TYPE_STR";
				}
			}

			if(prefix.contains("NCHAR")){
				Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_ALPHA_ZSTRING to NCHAR(%1$s)", size);
				sqlType.value = String.format("%1$s(%2$s)", "NCHAR", size);
				sql3TypeP.value= SqliteConstants.Sql3Type.SQL3TYPE_STR;
				sql3TypeString.value = "SQL3TYPE_CHAR";
			}
			else if(prefix.contains("NVARCHAR")){
				Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_ALPHA_ZSTRING to NVARCHAR(%1$s)", size);
				sqlType.value =  String.format("%1$s(%2$s)", "NVARCHAR", size);
				sql3TypeP.value= SqliteConstants.Sql3Type.SQL3TYPE_STR;
				sql3TypeString.value = "SQL3TYPE_VARCHAR";
			}
			else if(prefix.contains("NTEXT")){
				Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_ALPHA_ZSTRING to NTEXT");
				sqlType.value = "NTEXT";
				sql3TypeP.value = SqliteConstants.Sql3Type.SQL3TYPE_STR;
				sql3TypeString.value = "SQL3TYPE_LONGVARCHAR";
			}
			else if(size < 8000){
				if(prefix.contains("BINARY") || prefix.contains("IMAGE") || prefix.contains("TIMESTAMP") ){
					Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_ALPHA_ZSTRING to BINARY(%1$s)", size);
					sqlType.value =  String.format("%1$s(%2$s)", "BINARY", size);
					sql3TypeP.value = SqliteConstants.Sql3Type.SQL3TYPE_BYTES;
					sql3TypeString.value = "SQL3TYPE_BINARY";
				}
				else {
					Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_ALPHA_ZSTRING to CHAR(%1$s)", size);
					sqlType.value =  String.format("%1$s(%2$s)",  "CHARACTER" , size);
					sql3TypeP.value = SqliteConstants.Sql3Type.SQL3TYPE_STR;
					sql3TypeString.value = "SQL3TYPE_CHAR";
				}
			}
			else {
				if(prefix.contains("IMAGE")){
					Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_ALPHA_ZSTRING to IMAGE");
					sqlType.value ="IMAGE";
					sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_BYTES;
					sql3TypeString.value = "SQL3TYPE_LONGVARBINARY";
				}
				else
				{
					Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_ALPHA_ZSTRING to TEXT");
					sqlType.value = "TEXT";
					sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_STR;
					sql3TypeString.value = "SQL3TYPE_LONGVARCHAR";
				}
			}
			break;
		case BOOLEAN_INTEGER:
			affinity.value = ColumnAffinity.TYPE_AFFINITY_INTEGER;
			if(size == 1){
				Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_BOOLEAN_INTEGER to BIT");
				sqlType.value = "BOOLEAN";
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_BOOL;
				sql3TypeString.value = "SQL3TYPE_BOOL";
			}
			else{
				Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_BOOLEAN_INTEGER len 2 to SMALLINT");
				sqlType.value = "SMALLINT";
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_I2;
				sql3TypeString.value = "SQL3TYPE_I2";
			}

			break;
		case TIME_INTEGER:
		case DATE_INTEGER:
			Logger.getInstance().LogDev("Sql3GetType(): mapping one of magic integers to INT 4");
			affinity.value = ColumnAffinity.TYPE_AFFINITY_INTEGER;
			sqlType.value = "INT";
			sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_I4;
			sql3TypeString.value = "SQL3TYPE_I4";
			break;
		case DATE_STRING:
			if(prefix.contains("CHAR")){
				Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_DATE_STRING to CHAR(%d)", size);
				sqlType.value = String.format("%1$s(%2$s)",  "CHARACTER", size);
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_STR;
				dateConversionP.value =  SqliteConstants.DateConversion.DATE_TO_SQLCHAR;
				sql3TypeString.value = "SQL3TYPE_CHAR";
				affinity.value = ColumnAffinity.TYPE_AFFINITY_TEXT;
				len.value = size;
			}
			else if(prefix.contains("BINARY") || prefix.contains("VARBINARY") || prefix.contains("TIMESTAMP") ){
				Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_DATE_STRING to BINARY(8)");
				sqlType.value = String.format("%1$s(8)", "BINARY");
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_BYTES;
				sql3TypeString.value = "SQL3TYPE_BINARY";
			}
			else if( (prefix.contains("DATETIME") || field.getSequenceNumber() > 0) )
			{
				Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_DATE_STRING to DATETIME");
				sqlType.value = "DATETIME";
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_DBTIMESTAMP;
				len.value = 19;
				sql3TypeString.value = "SQL3TYPE_DBTIMESTAMP";
				dateConversionP.value =  SqliteConstants.DateConversion.DATE_TO_DATE;
				affinity.value = ColumnAffinity.TYPE_AFFINITY_TEXT;
			}
			else if( (prefix.contains("DATE") || field.getSequenceNumber() == 0) )
			{
				Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_DATE_STRING to DATE");
				sqlType.value = "DATE";
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_DBDATE;
				sql3TypeString.value = "SQL3TYPE_DBDATE";
				len.value = 10;
				dateConversionP.value =  SqliteConstants.DateConversion.DATE_TO_DATE;
				affinity.value = ColumnAffinity.TYPE_AFFINITY_TEXT;
			}
			else {
				Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_DATE_STRING to DATETIME");
				sqlType.value = "DATETIME";
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_DBTIMESTAMP;
				len.value = 19;
				dateConversionP.value =  SqliteConstants.DateConversion.DATE_TO_DATE;
				affinity.value = ColumnAffinity.TYPE_AFFINITY_TEXT;
			}

			break;
		case TIME_STRING:
			if(prefix.contains("BINARY") || prefix.contains("VARBINARY") ){
				Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_TIME_STRING to BINARY(%1$s)", size);
				sqlType.value = String.format("%1$s(%2$s)",  "BINARY", size);
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_BYTES;
				sql3TypeString.value = "SQL3TYPE_BINARY";
			}
			else if( (prefix.contains("MGTIME") || prefix.contains("DATETIME")) && (field.getSequenceNumber() == 0) )
			{

				Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_TIME_STRING to DATETIME", size);
				sqlType.value = "DATETIME";
				len.value = 16;
				dateConversionP.value =  SqliteConstants.DateConversion.DATE_TO_DATE;

			}
			else if(prefix.contains("TIME") )
			{
				Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_TIME_STRING to TIME");
				sqlType.value = "TIME";
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_DBTIME;
				dateConversionP.value =  SqliteConstants.DateConversion.DATE_TO_DATE;
				sql3TypeString.value = "SQL3TYPE_CHAR";
				affinity.value = ColumnAffinity.TYPE_AFFINITY_TEXT;
				len.value = 16;
			}
			else {
				Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_TIME_STRING to CHAR(%1$s)", size);
				sqlType.value = String.format("%1$s(%2$s)",  "CHARACTER", size);
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_STR;
				sql3TypeString.value = "SQL3TYPE_CHAR";
				affinity.value = ColumnAffinity.TYPE_AFFINITY_TEXT;
			}
			break;
		case ANSI_BLOB:
		case BLOB:
		case UNICODE_BLOB:
			Logger.getInstance().LogDev("Sql3GetType(): mapping blob to INT 4");
			if(rawPrefix.equals("CLOB") || field.getType() == FieldType.ANSI_BLOB){
				sqlType.value = "CLOB";
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_STR;
				affinity.value = ColumnAffinity.TYPE_AFFINITY_TEXT;
			}
			else if(rawPrefix.equals("TEXT") || field.getType() == FieldType.UNICODE_BLOB){
				sqlType.value = "TEXT";
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_WSTR;
				affinity.value = ColumnAffinity.TYPE_AFFINITY_TEXT;
			}
			else{
				sqlType.value = "BLOB";
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_BYTES;
				affinity.value = ColumnAffinity.TYPE_AFFINITY_NONE;
			}
			len.value = 0xFFFE;
			break;
		case NUMERIC_FLOAT:
			affinity.value = ColumnAffinity.TYPE_AFFINITY_REAL;
			if(prefix.contains("REAL")){
				Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_NUMERIC_FLOAT to REAL");
				sqlType.value = "REAL";
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_R4;
				sql3TypeString.value = "SQL3TYPE_R4";
			}
			else if(prefix.contains("DOUBLE") || prefix.contains("DOUBLE PRECISION") || prefix.contains("FLOAT") ){
				Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_NUMERIC_FLOAT to %1$s", prefix);
				sqlType.value = prefix;
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_R8;
				sql3TypeString.value = "SQL3TYPE_R8";
			}
			else if(prefix.contains("DECIMAL")){
				Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_NUMERIC_FLOAT to %1$s", prefix);
				sqlType.value = prefix;
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_R8;
				sql3TypeString.value = "SQL3TYPE_R8";
			}
			else if(size == 4){
				Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_NUMERIC_FLOAT to REAL 4");
				sqlType.value = "REAL";
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_R4;
				sql3TypeString.value = "SQL3TYPE_R4";
			}
			else{
				Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_NUMERIC_FLOAT to FLOAT");
				sqlType.value = "FLOAT";
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_R8;
				sql3TypeString.value = "SQL3TYPE_R8";
				len.value = 8;
			}
			break;
		case NUMERIC_STRING:
			affinity.value = ColumnAffinity.TYPE_AFFINITY_TEXT;
			if (field.getFormat() == ValueKind.NORMAL) {
				if (sql3TypeString.value.contains("DECIMAL")) {
					sqlType.value = String.format("%1$s(%2$s,%3$s)", "DECIMAL", (field.getLength() + field.getOffset()), field.getOffset());
					sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_DECIMAL;
					sql3TypeString.value = "SQL3TYPE_DECIMAL";
				} else {
					sqlType.value = String.format("%1$s(%2$s,%3$s)", "NUMERIC", (field.getLength() + field.getOffset()), field.getOffset());
					sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_NUMERIC;
					sql3TypeString.value = "SQL3TYPE_NUMERIC";
				}
			} else {
				if (field.getPrefix().contains("BINARY")) {
					Logger.getInstance().LogDev("Sql3GetType(): mapping UNSUPPORTED TYPE to BINARY %1$s",size);
					sqlType.value =String.format("%1$s(%2$s)","BINARY",size);
					sql3TypeP.value = Sql3Type.SQL3TYPE_BYTES;
					sql3TypeString.value = "SQL3TYPE_BINARY";
					affinity.value = ColumnAffinity.TYPE_AFFINITY_NONE;
				} else {
					Logger.getInstance().LogDev("Sql3GetType(): mapping UNSUPPORTED TYPE to CAHR %1$s",size);
					sqlType.value = String.format("%1$s(%2$s)","CHARACTER",size);
					sql3TypeP.value = Sql3Type.SQL3TYPE_STR;
					sql3TypeString.value = "SQL3TYPE_CHAR";
				}
			}
			break;
		case NUMERIC_SIGNED:
			switch(size){
			case 1:
				Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_NUMERIC_SIGNED to TINYINT 1");

				sqlType.value = "TINYINT" + "(" + 1 + ")";
				sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_UI1;
				sql3TypeString.value = "SQL3TYPE_BOOL";
				affinity.value = ColumnAffinity.TYPE_AFFINITY_INTEGER;
				break;
			case 2:
				if(prefix.contains("BIT")){
					sqlType.value = "BOOLEAN";
					sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_BOOL;
					sql3TypeString.value = "SQL3TYPE_BOOL";
					affinity.value = ColumnAffinity.TYPE_AFFINITY_INTEGER;
				}
				else{
					Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_NUMERIC_SIGNED to SMALL 2");
					sqlType.value = "SMALLINT";
					sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_I2;
					sql3TypeString.value = "SQL3TYPE_I2";
					affinity.value = ColumnAffinity.TYPE_AFFINITY_INTEGER;
				}
				break;
			case 4:
				if(prefix.contains("BIT")){
					sqlType.value = "BOOLEAN";
					sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_BOOL;
					sql3TypeString.value = "SQL3TYPE_BOOL";
					affinity.value = ColumnAffinity.TYPE_AFFINITY_INTEGER;
				}
				else{
					Logger.getInstance().LogDev("Sql3GetType(): mapping STORAGE_NUMERIC_SIGNED to INT 4");
					sqlType.value = "INT";
					sql3TypeP.value =  SqliteConstants.Sql3Type.SQL3TYPE_I4;
					sql3TypeString.value = "SQL3TYPE_I4";
					affinity.value = ColumnAffinity.TYPE_AFFINITY_INTEGER;
				}
				break;
			}
			break;
		default:
			affinity.value = ColumnAffinity.TYPE_AFFINITY_NONE;
			if(size <= 8000){
				Logger.getInstance().LogDev("Sql3GetType(): mapping UNSUPPORTED TYPE to BINARY %1$s",size);
				sqlType.value =String.format("%1$s(%2$s)","BINARY",size);
				sql3TypeP.value = Sql3Type.SQL3TYPE_BYTES;
				sql3TypeString.value = "SQL3TYPE_BYTES";
				affinity.value = ColumnAffinity.TYPE_AFFINITY_NONE;
			}
			else{
				Logger.getInstance().LogDev("Sql3GetType(): mapping UNSUPPORTED TYPE to IMAGE");
				sqlType.value ="TEXT";
				sql3TypeP.value = Sql3Type.SQL3TYPE_BYTES;
				sql3TypeString.value = "SQL3TYPE_LONGVARBINARY";
			}
			break;
		}
		Logger.getInstance().LogDev("Sql3GetType(): <<<<<");
	}

	// Returns the cursor state of the record set, creating it on first use.
	public final CursorState getState(RecordSet recordSet){
		Holder<CursorState> state = new Holder<CursorState> (null);
		state.value = cursorStates.get(recordSet);
		boolean isNew = state.value == null;
		if(isNew){
			state.value = new CursorState();
			cursorStates.put(recordSet, state.value);
		}
		state.value.initCursor(recordSet, this);
		return state.value;
	}

}
