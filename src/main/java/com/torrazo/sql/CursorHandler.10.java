package com.torrazo.sql;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.j.d.model.RecordSet;
import com.torrazo.richclient.j.d.model.ErrorHandler;
import com.torrazo.richclient.j.d.model.LinkType;
import com.torrazo.richclient.j.d.model.ByteValue;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.datasource.definition.KeyDef;
import com.torrazo.richclient.datasource.definition.KeySegment;
import com.torrazo.sql.SqlConstants.DateConversion;
import com.torrazo.sql.SqlConstants.Sql3Type;
import com.torrazo.support.Logger;
import com.torrazo.support.FieldType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class encapsulates SQL storage. It holds data structures
 * to save: DataSource definitions, SQL statements, SQL cursors
 */
public class CursorHandler implements  ErrorHandler {



	public HashMap<DataSourceDef, ColumnInfo> tableInfos = new HashMap<DataSourceDef, ColumnInfo>();
	public ArrayList<Cursor2> cursors = new ArrayList<Cursor2>();
	public HashMap<RecordSet, CursorState> cursorStates = new HashMap<RecordSet, CursorState>();


	public ArrayList<QueryHandle> statements = new ArrayList<QueryHandle>();



	public String sqlText;
	public boolean autoReopen;

	public String tableAlias;




//////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////
////// Builders - prepare SQL for future execution ///////////////////

    /***
     *  Build SQL statement for fields retrieval  (e.g. select f1,f2,f3 from table1...)
     */
    public int buildFieldList(RecordSet recSet, Holder<String> sql, boolean hasPrefix)
	{
		int fldsIdx = 0;
		DataSourceDef dsDef = recSet.getCursorDefinition().dataSourceDef;
		Holder<CursorState>  tempObj = new Holder<CursorState>(null);

		boolean isFirst = true;

		tempObj.value  = cursorStates.get(recSet);
		CursorState cStts = tempObj.value;
		Logger.getInstance().logDev("BuildFieldListStmt(): >>>>>");

		String prefix = "";
		if(hasPrefix) {
			prefix = tableAlias;
		}

		for (fldsIdx=0; fldsIdx<recSet.getCursorDefinition().getFields().size(); fldsIdx++)
		{
			DbField  dbFld = (DbField) recSet.getCursorDefinition().getFields().get(fldsIdx);

			// fields of type 'time* are retrieved only if the 'withSeconds' property is true
			// Otherwise - they are retrieved as a single value of the parent field
			// select clause misses fields which don't have to be retrieved
			if ((dbFld.getType() == FieldType.TIME_STRING) && (dbFld.getPartOfDateTime() == 0))
			{    // don't add field name to select statement
				continue;
			}

			String fldName = dbFld.getDbName();


			// In case of Joins - add the correct table prefix
			if (hasPrefix)
			{
				prefix = String.format("%1$s.", cStts.keyNames.get(cStts.keyIndexes.get(fldsIdx)));
			}

			if (isFirst == false)
			{
				sql.value  += "," ;
			}
			else
			{
				isFirst = false;
			}

			// if field a DATE or TIME field we need to retrieve his DATE/TIME value using a different function
			if (((dbFld.getType() == FieldType.DATE_STRING) && (resolveColumnType(dsDef, dbFld) != DateConversion.DATE_TO_SQLCHAR))
					|| ((dbFld.getType() == FieldType.TIME_STRING ) && (resolveColumnType(dsDef, dbFld) == DateConversion.DATE_TO_DATE)))
			{
				// check if field value has time part (as well as date part) - this is the case
				// when time part exists and we retrieve it (in other words, withSeconds is TRUE)
				if (dbFld.getPartOfDateTime() != 0)
					sql.value += String.format("DATETIME(%1$s%2$s) ", prefix, fldName);
				else
				{
					if (dbFld.getType() == FieldType.TIME_STRING)
						sql.value += String.format("TIME(%1$s%2$s) ", prefix, fldName);
					else
						sql.value += String.format("DATE(%1$s%2$s) ", prefix, fldName);
				}
			}
			else
			{
				sql.value += String.format("%1$s%2$s ", prefix, fldName);
			}
		}    // end of for()

		Logger.getInstance().logDev("BuildFieldListStmt(): <<<<<\n\tSQL: %1$s", sql);
		return 0;
	}


	/**
	 * Build the fields list for statements which require key fields with or without prefix:
	 * <b>SELECT</b> <i>Field1,Field2,...,FieldN</i>,&lt;rowid&gt;  <b>FROM</b> <i>Table1</i><br>
	 * or<br>
	 * <b>SELECT</b><i>Table1.Field1,Table1.Field2,...,Table1.FieldN</i> <br>
	 *          <b>FROM</b><i>Table1 Table1, Table2 Table2,...,TableM
	 *                            TableM</i> <br>
	 *
	 * The prefix is decided by the record set's link type.
	 *
	 * @return 0
	 */
    public final int buildKeyFieldList(RecordSet recSet, Holder<String> sql, KeyDef key, boolean hasPrefix)
	{
		int fldIdx = 0;
		DataSourceDef dsDef = recSet.getCursorDefinition().dataSourceDef;
		// Pointer to hold the cursor state
		Holder<CursorState> statePtr = new Holder<CursorState>(null);
		String prefix = " ";
		boolean isNullable = false;

		sql.value = "";

		statePtr.value  = cursorStates.get(recSet);
		CursorState cStts = statePtr.value;

		Holder<ColumnInfo>  tableInfoHolder = new Holder<ColumnInfo>(null);
		tableInfoHolder.value = tableInfos.get(dsDef);
		ColumnInfo tableInfo = tableInfoHolder.value;

		Logger.getInstance().logDev("BuildKeyFieldListStmt(): >>>>> hasPrefix = %1$s", hasPrefix);

		if ((recSet.getCursorDefinition().key != null))
		{
			boolean hasUniqueMode = key.hasFlag(KeyDef.KeyFlag.UNIQUE_KEY_MODE_MASK);
			isNullable = isKeyNullable(recSet, true);
			hasPrefix = false;

			// In case of Joins - add the correct table prefix
			if (recSet.getLinkType() == LinkType.JOIN)
			{
				hasPrefix = true;
				prefix = tableAlias;
			}
			else
				prefix=" ";

			for (fldIdx=0; fldIdx<key.segments.size(); fldIdx++)
			{
				KeySegment keySeg = key.segments.get(fldIdx);

				// fields of type 'time*' are retrieved only if the 'withSeconds' property is true
				// Otherwise - they are retrieved as a single value of the parent field
				// select clause misses fields which don't have to be retrieved
				if ((keySeg.getField().getType() == FieldType.TIME_STRING) && (keySeg.getField().getPartOfDateTime() == 0))
				{    // don't add field name to select statement
					continue;
				}

				if (fldIdx > 0)
				{
					sql.value +="," ;
				}

				String fldName = keySeg.getField().getDbName();

				if (hasPrefix == true)
				{
					String p = "";
					int dbcrspos = getDbCrsrIndex(recSet, keySeg.getField());
					if (dbcrspos == 9999)
						p = String.format("%1$s.", cStts.keyNames.get(0));
					else
						p = String.format("%1$s.", cStts.keyNames.get(cStts.keyIndexes.get(dbcrspos)));
					prefix = prefix + p;
				}
				sql.value += String.format("%1$s%2$s", prefix, fldName);
			}

			if (((hasUniqueMode == false) || ((hasUniqueMode == true) && (isNullable == true)))
					&& (tableInfo.nullable == false))
			{
				String p = "";    // prefix

				if (recSet.getLinkType() == LinkType.JOIN)
				{
					String x = String.format("%1$s.", cStts.keyNames.get(0));
					p = prefix + x;
				}
				else
				{
					p = prefix;
				}
				sql.value +=String.format(",%1$s%2$s", p, "rowid");
			}
		}    // end of if cursor's source is a table

		Logger.getInstance().logDev("BuildKeyFieldListStmt(): <<<<<\n\tSQL: %1$s", sql.value);

		return 0;
	}

	/**
	 * Build a 'delete' statement
	 *
	 * @return Returns the number of parameters in SQL
	 */
	public final int buildDelete(RecordSet recSet)
	{
		int n = 0;
		// Pointer to hold the cursor state
		Holder<CursorState> holder = new Holder<CursorState>(null);
		holder.value  = cursorStates.get(recSet);
		CursorState cstts = holder.value;

        Holder<ColumnInfo>  tableInfoHolder = new Holder<ColumnInfo>(null);
        tableInfoHolder.value = tableInfos.get(recSet.getCursorDefinition().dataSourceDef);;
        ColumnInfo tableInfo = tableInfoHolder.value;

		sqlText ="";

		Logger.getInstance().logDev("BuildDeleteStmt(): >>>>>");

		if (tableInfo.nullable)
		{
			n = buildWhereByDbPos(recSet, recSet.getCursorDefinition().getDbPos(), 0);
		}
		else
		{
			// Whenever Using the 'rowid' option, it is part of the upd_rec structure
			sqlText +=String.format(" %1$s = ?", "rowid");
			++n;                // one parameter is included in the upd_rec structure
		}

		// keep the where clause inside the cursor state
		cstts.tableName = sqlText;
		sqlText = String.format("DELETE FROM %1$s WHERE %2$s", tableInfo.columnName, cstts.tableName);

		Logger.getInstance().logDev("SQL3StmtBuildDelete(): <<<<<\n\tSQL: %1$s",sqlText);
		return n;
	}

	/**
	 * Build an 'update' statement
	 *
	 * @return Returns the number of parameters in SQL
	 */
	public final int  buildUpdate(RecordSet recSet) {
		DataSourceDef dsDef = recSet.getCursorDefinition().dataSourceDef;
		boolean isFirst = true;
		int buffFldIdx = 0;
		boolean areNullFields = false;
		int n = 0;
		String fieldValue;

		Logger.getInstance().logDev("BuildUpdateStmt(): >>>>>");

		Holder<CursorState>  tmpCsHolder = new Holder<CursorState>(null);
		tmpCsHolder.value  = cursorStates.get(recSet);
		CursorState cStts = tmpCsHolder.value;

        Holder<ColumnInfo>  tableInfoHolder = new Holder<ColumnInfo>(null);
        tableInfoHolder.value = tableInfos.get(dsDef);
        ColumnInfo tableInfo = tableInfoHolder.value;


		sqlText = "";
		sqlText += String.format("UPDATE %1$s SET ", tableInfo.columnName);

		for (buffFldIdx = 0; buffFldIdx < recSet.getCursorDefinition().getFields().size(); ++buffFldIdx)
		{
			DbField dbFld = (DbField) recSet.getCursorDefinition().getFields().get(buffFldIdx);

			// Skip fields that are not updated
			if (((Boolean) recSet.getCursorDefinition().getUpdatedFields().get(buffFldIdx)) == false)
				continue;

			// identity fields are not updated
			if (hasTypeName(dbFld, "INTEGER PRIMARY KEY"))
				continue;

			// retrieve DB field name
			String fldName = dbFld.getDbName();

			// fields of type 'time*' with seconds are not written to the SET clause,
			// still they count as a parameter unless they hold null
			if ((dbFld.getType() == FieldType.TIME_STRING) && (dbFld.getPartOfDateTime() != 0))
			{
				if (!dbFld.isNullable() || !recSet.getCurrentRecord().isNull(buffFldIdx))
					++n;
				continue;
			}

			if (isFirst == true)
			{
				isFirst = false;
			}
			else
			{
				sqlText += ", ";
			}

			// If the buffer holds null - update to null
			if (dbFld.isNullable() && recSet.getCurrentRecord().isNull(buffFldIdx))
			{
				areNullFields = true;
				fieldValue = String.format("%1$s", "NULL");
			}
			else
			{
				// if field is a DATE or TIME field we need to update his DATE/TIME part using a different function
				if (((dbFld.getType() == FieldType.DATE_STRING) && (resolveColumnType(dsDef, dbFld) != DateConversion.DATE_TO_SQLCHAR))
						|| ((dbFld.getType() == FieldType.TIME_STRING) && (resolveColumnType(dsDef, dbFld) == DateConversion.DATE_TO_DATE)))
				{
					// check if field value has time part (as well as date part)
					if (dbFld.getPartOfDateTime() != 0)
						fieldValue = String.format("%1$s", "DATETIME(?)");
					else if (dbFld.getType() == FieldType.TIME_STRING)
						fieldValue = String.format("%1$s", " TIME(?)");
					else
						fieldValue = String.format("%1$s", " DATE(?)");
				}
				else
					fieldValue = String.format("%1$s", "?");
				++n;
			}

			// An auto increment field is updated in the following way:
			// update field1 = IFNULL(field1, 0) + value
			if (dbFld.getAutoIncrement() == 'Y')
			{
				sqlText += String.format("%1$s = IFNULL(%2$s, 0) + %3$s", fldName, fldName, fieldValue);

			}
			else
			{
				sqlText += String.format("%1$s = %2$s", fldName, fieldValue);
			}

	 	}


		if ((n > 0) || (areNullFields))
		{
			if (tableInfo.nullable)
			{
				sqlText += " WHERE ";
				n += buildWhereByDbPos(recSet, recSet.getCursorDefinition().getDbPos(), 0);
			}
			else
			{
				// Whenever Using the 'rowid' option, it is part of the upd_rec structure
				sqlText += String.format(" WHERE %1$s = ?", "rowid");
				++n;            // one parameter is included in the upd_rec structure
			}

		}

		Logger.getInstance().logDev("BuildUpdateStmt(): <<<<<\n\tSQL: %1$s", sqlText);
		return n;
	}

//////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////

///////////////////////////////////////////////////////////////////////////////
////////// Storage helpers - work with cursors, statements, datasources ///////
////////// Create/Retrieve/Update Cursor, Statement, DataSource definitions ///

	public int allocCursor(String name, int cursorIdx) {
		Cursor2 cursor;

		Logger.getInstance().logDev("Sql3CursorAlloc(): >>>>> cursor name - %1$s", name);

		if (cursorIdx == 9999)
		{
			Logger.getInstance().logDev("Sql3CursorAlloc(): cursor does not exist, allocating new");
			// reuse the first entry which is not allocated, or add a new one

			cursor = null;
			for (cursorIdx = 0; cursorIdx < cursors.size(); cursorIdx++)
			{
				cursor = cursors.get(cursorIdx);
				if ((cursor != null) && (cursor.isAllocated == false))
					break;
			}
			if (cursorIdx == cursors.size())
			{
				cursor = new Cursor2();
				cursors.add(cursor);
			}

			// mark the cursor as allocated and save its name
			cursor.name = String.format ("%s%d",name, cursorIdx);
			cursor.isAllocated = true;

			// update sql da pointers
			cursor.inputSqlda = null;
			cursor.outputSqlda = null;
			cursor.statementIndex = 9999;
			cursor.isActive = true;
			cursor.dbCursorIndex = 9999;
			cursor.isOpen = false;
		}
		else
			Logger.getInstance().logDev("Sql3CursorAlloc(): cursor exist, doing nothing");

		Logger.getInstance().logDev("Sql3CursorAlloc(): <<<<< cursor index = %1$s", cursorIdx);
		return cursorIdx;
	}


	public void freeCursor(int cursorIndex)
	{
		// free buffers associated with this cursor

		if (cursors.get(cursorIndex).inputSqlda != null)
			cursors.get(cursorIndex).inputSqlda.free();
		if (cursors.get(cursorIndex).outputSqlda != null)
			cursors.get(cursorIndex).outputSqlda.free();
		// remove entry from cursors list
		cursors.set(cursorIndex, null);
	}


	/**
	 * Create data structures that describe the table
	 *
	 * @param table table to work at
	 * @return index of allocated dbd
	 */
	public final int allocDbd(DataSourceDef table) {
		Logger.getInstance().logDev("Sql3DbdAlloc(): >>>>>");

		// allocate a column in tableInfos list
		ColumnInfo tableInfo = new ColumnInfo();
		tableInfos.put(table, tableInfo);

		tableInfo.size = -1;
		tableInfo.nullable = false;
		tableInfo.isAutoIncrement = false;
		tableInfo.columnName = "";
		tableInfo.alias = "";
		tableInfo.tableName = "";

		Logger.getInstance().logDev("Sql3DbdAlloc(): <<<<< Sql3Dbd index = %1$s", 0);
		return 0;
	}

	public final int allocStmt(String name, int statementIndex, String query) {
		QueryHandle stmt = null;

		Logger.getInstance().logDev("Sql3StmtAlloc: >>>>> stmt name - %1$s", name);


		if (statementIndex == 9999)
		{
			Logger.getInstance().logDev("Sql3StmtAlloc: stmt does not exist, allocating new");
			for (statementIndex = 0; statementIndex < statements.size();
				statementIndex++)
			{
				stmt = statements.get(statementIndex);
				if (stmt.isPrepared == false)
					break;
			}


			if (statementIndex == statements.size())
			{
				stmt = new QueryHandle();
				statements.add(stmt);
			}

			stmt.cursorId = statementIndex;
			stmt.query = String.format ("%s%d",name, statementIndex);

			// mark the statement as allocated
			stmt.isPrepared = true;
			stmt.isOpen = false;
			stmt.isDone = false;

		}
		else
			Logger.getInstance().logDev("Sql3StmtAlloc: stmt already exist, doing nothing");

		Logger.getInstance().logDev("Sql3StmtAlloc: <<<<< statement index = %1$s", statementIndex);
		return statementIndex;
	}


    /**
     * Set the initial cursor NULL indicators - before record retrieve
     * @param updOnly     - handle only the fields that are updated
     * @param hasBlob 	- set to true when a BLOB field is handled
     */
    public final void initNullIndicators(CursorState cstts, RecordSet recSet, boolean updOnly, Holder<Boolean> hasBlob)
	{
		int fldIdx = 0;

		hasBlob.value = false;

		Logger.getInstance().logDev("InitializeCrsrNullIndicator(): >>>>> # of fields = %1$s", recSet.getCursorDefinition().getFields().size());

		for (fldIdx = 0; fldIdx < recSet.getCursorDefinition().getFields().size(); ++fldIdx)
		{
			DbField dbfld = (DbField) recSet.getCursorDefinition().getFields().get(fldIdx);

			// Skip fields that are not updated
			if (updOnly == true)
			{
				if (((Boolean) recSet.getCursorDefinition().getUpdatedFields().get(fldIdx)) == false)
					continue;

			}

			// If the buffer holds null - this is reflected via the null indicator
			if (dbfld.isNullable())
			{
				if (recSet.getCurrentRecord().isNull(fldIdx))
				{
					cstts.segmentPositions.set(fldIdx, 1);
					Logger.getInstance().logDev("InitializeCrsrNullIndicator(): field index  %d is null", fldIdx);
				}
				else
					cstts.segmentPositions.set(fldIdx, 0);
			}
			else
				cstts.segmentPositions.set(fldIdx, 0);

			// report a BLOB field in the record set
			if (dbfld.isBlob() == true)
				hasBlob.value = true;

		}    // end of for()

		Logger.getInstance().logDev("InitializeCrsrNullIndicator(): <<<<< fldIdx = %1$s", fldIdx);
	}

//////////////////////////////////////////////////////////////////

////////////////////////////////////////////////////////////////////
	/**
	 * Check if the field is one of the record set's fields
	 */
	public final boolean containsField(RecordSet recSet, DbField fld)
	{
		int fldIdx = 0;
		boolean valid = false;

		for (fldIdx = 0; fldIdx < recSet.getCursorDefinition().getFields().size(); ++fldIdx)
		{
			if (fld == recSet.getCursorDefinition().getFields().get(fldIdx)) {
				valid = true;
				break;
			}
		}

		return valid;
	}

	/**
	 * Check that all key segments of the cursor's key are part of the
	 * recSet
	 */
	public final boolean isKeyComplete(RecordSet recSet)
	{
		boolean keyComplete = true;
		KeySegment keySeg;
		int keyFldIdx = 0;
		Holder<CursorState> stateHolder = new Holder<CursorState>(null);
		stateHolder.value  = cursorStates.get(recSet);
		CursorState cstts = stateHolder.value;

		Holder<ColumnInfo>  columnInfoHolder = new Holder<ColumnInfo>(null);
		columnInfoHolder.value = tableInfos.get(recSet.getCursorDefinition().dataSourceDef);;
		ColumnInfo columnInfo = columnInfoHolder.value;

		KeyDef cursorKey = cstts.cursorSource;

		if(cstts.cursorSource != null) {
			cursorKey = cstts.cursorSource;

			if(cstts.sortIndexes == null) {
				makeDbpoSegArray(recSet);
			}
			for ( keyFldIdx = 0; keyFldIdx < cursorKey.segments.size();
					keyFldIdx++)
			{
				keySeg = cursorKey.segments.get(keyFldIdx);

				if (	// sort index bigger than the recSet size
						(cstts.sortIndexes.get(keyFldIdx) >= recSet.getCursorDefinition().getFields().size())
							&&
						// if the key segment is not of the autoconverted type
						(keySeg.getField() != columnInfo.writeConverter) &&
						(keySeg.getField() != columnInfo.readConverter))
				{
					keyComplete = false;
					break;
				}

                if ((keySeg.getField() == columnInfo.writeConverter) ||
                        (keySeg.getField() == columnInfo.readConverter))
                {
                    // such a key segment is not checked
                    continue;
                }

                for (int fldidx = 0; fldidx < recSet.getCursorDefinition().getFields().size(); fldidx++) {
                    if (recSet.getCursorDefinition().getFields().get(fldidx) == keySeg.getField())
                    {
                        if (((Boolean) recSet.getCursorDefinition().getUpdatedFields().get(fldidx)) == false)
                        {
                                keyComplete = false;
                            break;
                        }
                    }
                }
                if (keyComplete == false)
                    break;
            }
        }

		return keyComplete;

	}

	// This function frames the DB Position (dbpos) of the current record in cursor->blobData.
	// When the table info is marked nullable, each segment of the cursor's key is written
	// as a 2-byte length followed by the actual data (a null segment is written with a zero length).
	// Otherwise the rowid is written as a 4-byte length followed by the 4-byte rowid.
	// Returns true if no value was written to the DB position.
	public final boolean buildDbPos(ByteValue dbpos,RecordSet recSet, Sqlda sqlda) {
		KeySegment keySeg;
		boolean isRowidCursor = true;
		boolean rowidCursor;

		int keyFldIdx = 0;
		short slen = 0;

		int dbpIdx = 0;

		ArrayList<SqlTypeInfo> sqlVars = null;
        int sqlvarIdx = 0;


		DataSourceDef dsDef = recSet.getCursorDefinition().dataSourceDef;


        sqlVars = sqlda.sqlvars;

		Holder<CursorState> stateHolder = new Holder<CursorState>(null);
		stateHolder.value  = cursorStates.get(recSet);
		CursorState cstts = stateHolder.value;

		Holder<ColumnInfo>  columnInfoHolder = new Holder<ColumnInfo>(null);
		columnInfoHolder.value = tableInfos.get(dsDef);
		ColumnInfo columnInfo = columnInfoHolder.value;

		byte[] snipBuf;

		snipBuf = cstts.blobData;

		Logger.getInstance().logDev("BuildDbPos(): >>>>>");

		if (columnInfo.nullable)
		{
			KeyDef dbpKey = cstts.cursorSource;

			// if the key contains a field whose value is null
			// the key segment is written with a zero length

			for (keyFldIdx = 0; keyFldIdx < dbpKey.segments.size();
				keyFldIdx++)
			{
				keySeg = dbpKey.segments.get(keyFldIdx);

				DbField dbFld = keySeg.getField();

				if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.DEVELOPMENT) >= 0)
				{
					Logger.getInstance().logDev("BuildDbPos(): using sqlvar[%1$s]", cstts.sortIndexes.get(keyFldIdx));
                    if (dbFld.isIntegerType())
                    {
						if (dbFld.getStorageSize() == 2)
							Logger.getInstance().logDev("BuildDbPos(): field = %1$s, data = %2$s",
									sqlVars.get(cstts.sortIndexes.get(keyFldIdx)).rowidName,
									Short.parseShort(sqlVars.get(cstts.sortIndexes.get(keyFldIdx)).minValue.toString()));
						else if (dbFld.getStorageSize() == 4)
							Logger.getInstance().logDev("BuildDbPos(): field = %1$s, data = %2$s",
									sqlVars.get(cstts.sortIndexes.get(keyFldIdx)).rowidName,
									Long.parseLong(sqlVars.get(cstts.sortIndexes.get(keyFldIdx)).minValue.toString()));
						else
							Logger.getInstance().logDev("BuildDbPos(): field = %1$s, data = %2$s",
									sqlVars.get(cstts.sortIndexes.get(keyFldIdx)).rowidName,
									sqlVars.get(cstts.sortIndexes.get(keyFldIdx)).minValue.toString());
                    }
                    else
                        Logger.getInstance().logDev("BuildDbPos(): field = %1$s, data = %2$s",
                            sqlVars.get(cstts.sortIndexes.get(keyFldIdx)).rowidName, sqlVars.get(cstts.sortIndexes.get(keyFldIdx)).minValue.toString());

				}

				if (sqlVars.get(cstts.sortIndexes.get(keyFldIdx)).affinityFlag  == 1)
				{
					// A null key field is written with a zero length
					ByteBuffer tempBuff = ByteBuffer.allocate(2);
					tempBuff.order(ByteOrder.LITTLE_ENDIAN);
					copyBytes(tempBuff.putShort((short)0).array(), snipBuf, dbpIdx);

					slen = 0;

					Logger.getInstance().logDev("BuildDbPos(): NULL dbpos field %1$s, slen = %2$s", recSet.getFieldIndex(keySeg.getField()), slen);
					dbpIdx += 2;

				}
				else
				{
					isRowidCursor = false;

					if (dbFld.hasFixedLength())
						slen = (short)dbFld.getLength();
					else
						slen = (short)keySeg.getField().getLength();

					if ( ((dbFld.getType() == FieldType.DATE_STRING) && (resolveColumnType(dsDef, dbFld) != DateConversion.DATE_TO_SQLCHAR))
							|| ((dbFld.getType() == FieldType.TIME_STRING) && (resolveColumnType(dsDef, dbFld) == DateConversion.DATE_TO_DATE)))
					{   // if field is DATE/TIME  field
						// if field has seconds or if field type is datetime - save date/time
						if ( (dbFld.getPartOfDateTime() > 0) || ((dbFld.getDbType() != null) && dbFld.getDbType().equals("DATETIME")) )
						{
							slen = 19;
						}
						else    // don't save time
						{
							slen = 10;
						}
					}

					ByteBuffer tempBuff = ByteBuffer.allocate(2);
					tempBuff.order(ByteOrder.LITTLE_ENDIAN);
					copyBytes(tempBuff.putShort(slen).array(), snipBuf, dbpIdx);    // write dbpos size
					dbpIdx += 2;

					if ((sqlVars.get(cstts.sortIndexes.get(keyFldIdx)).sqlType == Sql3Type.SQL3TYPE_STR))
						copyBytes(((String)sqlVars.get(cstts.sortIndexes.get(keyFldIdx)).minValue).getBytes(), snipBuf, dbpIdx);
					else if (dbFld.getDbType().contains("REAL") && dbFld.getLength()==8 ) {
						//do put double from float value
						double dbl = ((Float)sqlVars.get(cstts.sortIndexes.get(keyFldIdx)).minValue).floatValue();
						ByteBuffer tempBuff2 = ByteBuffer.allocate(8);
						tempBuff2.order(ByteOrder.LITTLE_ENDIAN);
						copyBytes(tempBuff2.putDouble(dbl).array(), snipBuf, dbpIdx);
					} else if(sqlVars.get(cstts.sortIndexes.get(keyFldIdx)).sqlType != Sql3Type.SQL3TYPE_DBTIME ) {
						copyBytes(toByteArray(sqlVars.get(cstts.sortIndexes.get(keyFldIdx)).minValue), snipBuf, dbpIdx);
					}
					dbpIdx += slen;
					Logger.getInstance().logDev("BuildDbPos(): NON NULL dbpos field %d, slen = %d",
							recSet.getFieldIndex(keySeg.getField()), slen);
				}
			}
			dbpos.setBytes(snipBuf);

		}    // end of if cursor on table
		else    // join or outer
		{
			// if the record set is part of a join or an outer link and its sort indexes exist
			if ( ((recSet.getLinkType() == LinkType.PART_OF_JOIN) ||
				 (recSet.getLinkType() == LinkType.MAIN_PART_OF_JOIN) ||
				 (recSet.getLinkType() == LinkType.PART_OF_OUTER))  &&
				 (cstts.sortIndexes != null)
				 )
			{
				sqlvarIdx = cstts.sortIndexes.get(0);

				// a null value at the field which is used as a 'distinct indicator'
				// means that no dbpos is built
				if (sqlda.sqlvars.get(sqlvarIdx).affinityFlag == 1)
					rowidCursor = true;
				else
					rowidCursor = false;
			}
			else
			{
				// the distinct field (ROWID) is the last one of the sqlda
				sqlvarIdx = sqlda.capacity -1; // dbpos size is one field only: SQL cardinality (rowid)
				rowidCursor = false;
			}

			if (rowidCursor == false)
			{
				int rowid = 0;
				// add the cardinality record (4 length + 4 rowid)
				if(sqlda.sqlvars.size() <=0 || sqlda.sqlvars.get(sqlvarIdx).minValue == null)
					rowid = 0;
				else
					rowid = (Integer)sqlda.sqlvars.get(sqlvarIdx).minValue;
				// write the dbpos size
				slen = 4;
				ByteBuffer tempBuff = ByteBuffer.allocate(4);
				tempBuff.order(ByteOrder.LITTLE_ENDIAN);
				dbpIdx = copyBytes(tempBuff.putInt(slen).array(), snipBuf, dbpIdx);

				// write the rowid
				ByteBuffer tempBuff2 = ByteBuffer.allocate(4);
				tempBuff2.order(ByteOrder.LITTLE_ENDIAN);
				dbpIdx = copyBytes(tempBuff2.putInt(rowid).array(), snipBuf, dbpIdx);

				recSet.getCursorDefinition().getDbPos().setBytes(snipBuf);
				isRowidCursor = false;

				dbpos.setBytes(snipBuf);
			}

			Logger.getInstance().logDev("BuildDbPos(): rowid = %1$s",
					cstts.startCursor.sqlvars.get(cstts.startCursor.capacity - 1).minValue);
		}    // end of if recSet on the fly

		Logger.getInstance().logDev("BuildDbPos(): <<<<<");

		return isRowidCursor;
	}
}
