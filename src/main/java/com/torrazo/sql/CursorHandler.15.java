package com.torrazo.sql;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.j.d.model.ErrorCode;
import com.torrazo.richclient.j.d.model.ErrorHandler;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.datasource.definition.FieldMeta;
import com.torrazo.richclient.datasource.definition.FieldValue;
import com.torrazo.richclient.datasource.definition.KeyDef;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.Logger;
import com.torrazo.support.MagicConstants;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * SQLite gateway: value conversions, key names and renaming of tables.
 */
public class CursorHandler implements ErrorHandler
{
	public String      sqlText;
	public boolean     autoReopen;

	/** The SQLite/Magic database information. */
	public HashMap<String, DbResult> databasesByName = new HashMap<String, DbResult>();

	public SqlExecutor executor = new SqlExecutor(this);

	/** Primitive-to-byte conversions using little-endian order. */
	public final byte[] toBytes(Object value)
	{
		byte[] bytes = null;
		ByteBuffer buffer = null;

		if (value.getClass() == Boolean.class)
		{ Boolean  boolVal = (Boolean)value.getClass().cast(value);
          bytes = new byte[]{(byte)(false == boolVal ? 0 : 1)}; }
		else if (value.getClass() == Character.class)
		{ Character charVal = (Character)value.getClass().cast(value);
          bytes = new byte[Character.SIZE / Byte.SIZE];
		  buffer = ByteBuffer.allocate(bytes.length);
		  buffer.order(ByteOrder.LITTLE_ENDIAN);
		  buffer.putChar(charVal.charValue());
		  bytes = buffer.array(); }
		else if (value.getClass() == String.class)
        { String strVal = (String)value;
          bytes = strVal.getBytes(); }
		else if (value.getClass() == Double.class)
		{ Double doubleVal = (Double)value.getClass().cast(value);
          bytes = new byte[Double.SIZE / Byte.SIZE];
		  buffer = ByteBuffer.allocate(bytes.length);
		  buffer.order(ByteOrder.LITTLE_ENDIAN);
		  buffer.putDouble(doubleVal);
          bytes = buffer.array(); }
		else if (value.getClass() == Float.class)
		{ Float floatVal = (Float)value.getClass().cast(value);
          bytes = new byte[Float.SIZE / Byte.SIZE];
		  buffer = ByteBuffer.allocate(bytes.length);
		  buffer.order(ByteOrder.LITTLE_ENDIAN);
		  buffer.putFloat(floatVal);
          bytes = buffer.array(); }
		else if (value.getClass() == Integer.class)
		{ Integer intVal = (Integer)value.getClass().cast(value);
          bytes = new byte[Integer.SIZE / Byte.SIZE];
		  buffer = ByteBuffer.allocate(bytes.length);
		  buffer.order(ByteOrder.LITTLE_ENDIAN);
		  buffer.putInt(intVal.intValue());
          bytes = buffer.array(); }
		else if (value.getClass() == Long.class)
		{ Long longVal = (Long)value.getClass().cast(value);
          bytes = new byte[Long.SIZE / Byte.SIZE];
		  buffer = ByteBuffer.allocate(bytes.length);
		  buffer.order(ByteOrder.LITTLE_ENDIAN);
		  buffer.putLong(longVal.longValue());
          bytes = buffer.array(); }
		else if (value.getClass() == Short.class)
		{ Short shortVal = (Short)value.getClass().cast(value);
          bytes = new byte[Short.SIZE / Byte.SIZE];
		  buffer = ByteBuffer.allocate(bytes.length);
		  buffer.order(ByteOrder.LITTLE_ENDIAN);
		  buffer.putShort(shortVal);
          bytes = buffer.array(); }

		return bytes;
	}

	/** Copy all bytes of src into dst starting at offset; returns the number of bytes copied. */
	public final int copyBytes(byte[] src, byte[] dst, int offset)
	{
		int n;

		for (n = 0; n < src.length; n++)
			dst[offset + n] = src[n];

		return n;
	}

	/** Copy portion of byte array to a new array. */
	public final byte[] copyRange(byte[] src, int offset, int count)
	{
		byte[] dst = new byte[count];
		for (int idx = 0; idx < count; idx++) { dst[idx] = src[offset + idx]; }

		return dst;
	}

	/** Byte-to-value conversion using little-endian order. */
	public final Object decodeValue(byte[] src, FieldType type)
	{
		Object value = null;
		ByteBuffer buffer;

		switch (type)
		{ case ALPHA:
		    // Scans up to the terminating NUL; the whole buffer is still converted.
			 int idx;
			 for (idx = 0; idx < src.length; idx++) if (0 == src[idx]) break;
			 value = new String(src); 
			 break;

		  case BLOB:
			  break;

		  case BOOLEAN:
			  value = src[0] > 0 ? true : false; break;

		  case DATE:
			  break;

		  case NUMERIC:
			buffer = ByteBuffer.wrap(src).order(ByteOrder.LITTLE_ENDIAN);
			if      (src.length == Short.SIZE / Byte.SIZE)
			{ value = buffer.getShort(); break; }
			else if (src.length == Integer.SIZE / Byte.SIZE)
			{ value = buffer.getInt(); break; }
			else if (src.length > Integer.SIZE / Byte.SIZE)
			{ value = buffer.getLong(); break; }
		break;

		case TIME:
		  break;

		case UNICODE:
			for (idx = 0; idx < src.length; idx++) 
			{ if (0 == src[idx]) break; }
			value = new String(src); 

		  break;

		default:
		  break;
		}

		return value;
	}

	/* Rename a table: copy its data into the new table and rebuild its indexes. */
	@Override
	public ErrorCode renameFile(DataSourceDef fileName, DataSourceDef newFileName, FieldMeta database)
	{
		ErrorCode rc = ErrorCode.ANY;

		ColumnInfo columnInfo = new ColumnInfo();
		String oldTableName = fileName.getName();
		String newTableName = newFileName.getName();

		Logger.getInstance().logSupport(true, "FilRename(): >>>>> database = {0}, file : {1}", new Object[]{database.getLabel(), oldTableName});

		// Determine if there is a database open.
		int error = connectDb(database);

		if (9998 == error)
		{  // No database name given.
		   Logger.getInstance().logSupport(true, "FilRename(): <<<<< no database name given\n", new Object[0]);
		   rc = ErrorCode.BAD_OPEN; }
		else
		{ if (27 == error)
		   { // User and password are needed to open the database.
			  Logger.getInstance().logSupport(true, "FilExist(): \n", new Object[0]);
			  rc = ErrorCode.GET_USER_PASSWORD; }
		}

		if (ErrorCode.ANY == rc)
		{ DbResult dbResult = databasesByName.get(database.getDescription());
		  int rc2 = 0;
		  columnInfo.alias = database.getDescription();
		  columnInfo.converter = newFileName;

		  Holder<String> sqlText = null;
		  Holder<String> callText = null;
		  sqlText = new Holder<String>(""); callText = new Holder<String>("");
		  appendValue(sqlText, "".length(), fileName, database, oldTableName);
		  appendValue(callText, "".length(), newFileName, database, newTableName);

		  String libTableName = sqlText.value; String newTableName2 = callText.value;
		  columnInfo.columnName = newTableName;
		  columnInfo.tableName = newTableName2;
		  columnInfo.storageType = MagicConstants.ShareMode.WRITE;

		  if (libTableName.equals(newTableName2))
		  { columnInfo.converter = fileName;
		    columnInfo.columnName = oldTableName; columnInfo.tableName = oldTableName;
			rc2 = dropIndexes(columnInfo);
			columnInfo.converter = newFileName;
			columnInfo.columnName = newTableName; columnInfo.tableName = newTableName2;
			rc2 = addIndexes(columnInfo, SqliteConstants.OpenMode.CREATE_MODE, false);
		    if (0 != rc2 && 101 != rc2)
		    { rc = ErrorCode.CANNOT_RENAME; }
          }
		  else
		  { rc2 = dropObject(databasesByName.get(columnInfo.alias), newTableName); 
            if (0 == rc2 || 101 == rc2)
			{ rc2 = createFile(columnInfo, null, database); }
			else
			{ rc = ErrorCode.CANNOT_RENAME; }

		    if (0 == rc2)
			{ buildRenameStatement(newFileName, oldTableName, newTableName); }
			else
			{ rc = ErrorCode.CANNOT_RENAME; }

			
            if (0 == rc2)
			{ // Copy existing data into new file.
              rc2 = executor.executeImmediate(this.sqlText, dbResult);
		      if (0 != rc2 && 101 != rc2)
		      { rc = ErrorCode.CANNOT_RENAME; }

              /* Drop old file */
              if (0 == rc2 || 101 == rc2)
			  { rc2 = dropObject(databasesByName.get(columnInfo.alias), libTableName); }

			  /*  Build indexes on new file */
			  if (0 == rc2)
			  { rc2 = addIndexes(columnInfo, SqliteConstants.OpenMode.CREATE_MODE, false);
		        if (0 != rc2 && 101 != rc2)
		        { rc = ErrorCode.CANNOT_RENAME; }
			  }

              /* Count indexes on new file */
			  if (0 == rc2)
			  { rc2 = countKeySegments(columnInfo, null, database); 
		        if (0 != rc2 && 101 != rc2)
		        { rc = ErrorCode.CANNOT_RENAME; }
			  }
			}
			else
			{ rc = ErrorCode.CANNOT_RENAME; }
		  }
 	      Logger.getInstance().logSupport(true, "sql3_fil_rename(): <<<<< retcode = %1$s\n", new Object[]{rc});
		}

		return rc;
	}

	/* Build rename data statement. */
	public void buildRenameStatement(DataSourceDef fileName, String oldTableName, String newTableName)
	{
		String sqlTextPart = "";

		Logger.getInstance().logDev( "StmtBuildRename(): >>>>>");

		sqlText = "";
		String colName = "";
		boolean firstSet = true; 

		for (int idx = 0; idx < fileName.fields.size(); idx++)
		{ DbField fld = fileName.fields.get(idx);

		  if ((MagicConstants.FieldType.TIME_STRING != fld.getType() || 0L == fld.getSequenceNumber()) &&
              !hasTypeName(fld, "INTEGER PRIMARY KEY") && 
              !hasTypeName(fld, "TIMESTAMP") ) 
		  { colName = fld.getName();
         
		    if (firstSet == false)
		    { sqlTextPart += String.format(",%1$s", colName); }
		    else
		    { sqlTextPart += String.format("%1$s", colName); firstSet = false; }
	 	  }
		}
		sqlText += String.format("INSERT INTO %1$s ", newTableName);
		sqlText += String.format("(%1$s) SELECT %2$s ", sqlTextPart, sqlTextPart);
		sqlText += String.format("FROM %1$s", oldTableName);

		Logger.getInstance().logDev( "StmtBuildRename(): <<<<<\n\tSQL: %1$s", sqlText);
	}

	/** Create key name. */
	public String buildKeyName(String libTableName, KeyDef keyDef)
	{
	    String keyName = "";
		if (keyDef.hasFlag(KeyDef.KeyFlag.MAGIC_KEY_MASK))
		{
		    keyName = "KEY";
			keyName += StringHelper.padLeft(String.valueOf(keyDef.getNumber()), 3, '0');
			keyName += libTableName;
		}
		else
		{ keyName = keyDef.getName();
		}

		return keyName;
	}

	private Object convertValue(Object value, FieldType dataType, DbField dfPrm)
	{
		switch (dataType)
		{
		case    BOOLEAN:
			if (value instanceof Boolean)
			{
				boolean b = Boolean.class.cast(value).booleanValue();
				value = Short.valueOf(b == false ? (short) 0 : (short) 1);
			}
			else
			{
				if (value instanceof Integer)
				{
					int b = Integer.class.cast(value).intValue();
					value = Short.valueOf(b == 1 ? (short) 1 : (short) 0);
				}
			}
			break;

		case	DATE:
			if (value instanceof Date)
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
				value = sdf.format((Date)value);
			}
			else
			{
				if (value instanceof String)
				{
					String strDate = (String) value;
					strDate = strDate.replace("-", "");
					value = strDate;
				}
			}
			break;

		case	BLOB:
			value = new FieldValue(value, dfPrm.getDataType());
			break;

		default:
			break;
		}
		return value;
	}

	private MagicConstants.FieldType resolveColumnType(FieldType dataType, Object value,
              Holder<DbField> dfPrm)
	{
		MagicConstants.FieldType curveDataType = dfPrm.value.getType();

		switch (dataType)
		{
		case   BOOLEAN:
			curveDataType = MagicConstants.FieldType.BOOLEAN_INTEGER;	
			break;

		case   ALPHA:
			curveDataType = MagicConstants.FieldType.ALPHA_ZSTRING;
			break;

		case   UNICODE:
			curveDataType = MagicConstants.FieldType.UNICODE_ZSTRING;
			dfPrm.value.setSize(dfPrm.value.getSize() * 2);
			break;

		case   NUMERIC:
			if (value instanceof Integer)
			{
				curveDataType = MagicConstants.FieldType.NUMERIC_SIGNED;
				dfPrm.value.setSize(4);
			}
			else
			{
				if (value instanceof Double)
				{	
					curveDataType = MagicConstants.FieldType.NUMERIC_FLOAT;
				}
				else
				{	
					curveDataType = MagicConstants.FieldType.NUMERIC_STRING;
				}
			}
			break;

		case   DATE:
			if (value instanceof String)
			{	
				curveDataType = MagicConstants.FieldType.DATE_STRING;
			}
			else
			{	
				curveDataType = MagicConstants.FieldType.DATE_INTEGER;
			}
			break;

		case   TIME:
			if (value instanceof String)
			{	
				curveDataType = MagicConstants.FieldType.TIME_STRING;
			}
			else
			{	
				curveDataType = MagicConstants.FieldType.TIME_INTEGER;
			}
			break;

		case   BLOB:
			break;

		default: 
			break;
		}

		return curveDataType;
	}
}
