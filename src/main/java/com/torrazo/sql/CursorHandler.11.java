package com.torrazo.sql;

import com.prirara.java.elemnts.DateUtils;
import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.sql.Cursor2;
import com.torrazo.richclient.j.d.model.ErrorHandler;
import com.torrazo.richclient.j.d.model.LinkType;
import com.torrazo.richclient.j.d.model.RecordSet;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.datasource.definition.KeyDef;
import com.torrazo.richclient.datasource.definition.KeySegment;
import com.torrazo.support.Logger;
import com.torrazo.support.FieldType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class CursorHandler implements ErrorHandler {
	// column info per data source
	public HashMap<DataSourceDef, ColumnInfo> tableInfos = new HashMap<DataSourceDef, ColumnInfo>();

	public HashMap<String, DbResult> databasesByName = new HashMap<>();

	public ArrayList<SqlCursor> cursors = new ArrayList<SqlCursor>(); 
	public HashMap<RecordSet, CursorState> cursorStates = new HashMap<>();
	public ArrayList<QueryHandle> statements = new ArrayList<>();	
	public SqlExecutor executor = new SqlExecutor(this);

	public String sqlText;

	public boolean autoReopen;
	
	public long lastStatus;

	
	public void buildDbposFromBuf(Cursor2 dbcrsr, RecordSet recordSet,
			long magicKey, boolean forKey) {
	
	    DataSourceDef tbl = recordSet.getDefinition().dataSource;
	    int aliasLen = 0;
	    String temp = "";
	    Sql3Defs.ColumnAffinity affinity = Sql3Defs.ColumnAffinity.TYPE_AFFINITY_NONE;
	    short length;
	    
	    Logger.getInstance().logDev("DbposBuildFromBuf(): >>>>>");
	
		Holder<CursorState> cursorState = new Holder<>(null);
		cursorState.value = cursorStates.get(recordSet);
	    CursorState state = cursorState.value;

		Holder<ColumnInfo> tblInfo = new Holder<>(null);
		tblInfo.value = tableInfos.get(tbl);
	    ColumnInfo info = tblInfo.value;

	    byte[] blobBuf = state.blobData;
	
	    if (state.cursorSource != null) {
	        if (info.nullable == true) {
	        	KeyDef key = state.cursorSource;
	
	            if (state.sortIndexes == null)
	                makeDbpoSegArray(recordSet);
	
	            int dbposLen = 0;
	            Object fdata = null;
	            String sqlTypeName = "";
	            Sql3Defs.Sql3Type dataType = null;
	            String nameBuf = "";
	            Sql3Defs.DateConversion convertDate = null;
	
	            // go through all positions that need to be saved
	            for (int i = 0; i < key.segments.size(); i++) {
	               
	            	KeySegment seg = key.segments.get(i);

	                DbField dbFld = seg.getField();
	                // true when the value was taken from the record itself
	                boolean inRecord;
	
	                if (ContainsField(recordSet, dbFld)) {
	                    if ((Boolean) recordSet.getDefinition().getNullFlags().get(state.sortIndexes.get(i)) && (forKey == false)) {
	                    	Holder<String> nameHolder = new Holder<>(nameBuf);
	                    	Holder<Integer> aliasLenHolder = new Holder<>(aliasLen);
	                    	Holder<Sql3Defs.Sql3Type> dataTypeHolder = new Holder<>(dataType);
	                    	Holder<Sql3Defs.DateConversion> convertDateHolder = new Holder<>(convertDate);
	                    	Holder<String> sqlTypeNameHolder = new Holder<>(sqlTypeName);
	                    	Holder<Sql3Defs.ColumnAffinity> affinityHolder = new Holder<>(affinity);
	                        MapToSql3Type(tbl, dbFld, nameHolder, aliasLenHolder, dataTypeHolder, convertDateHolder, sqlTypeNameHolder, false, true, affinityHolder);
	                        nameBuf = nameHolder.value;
	                        aliasLen = aliasLenHolder.value;
	                        dataType = dataTypeHolder.value;
	                        convertDate = convertDateHolder.value;
	                        sqlTypeName = sqlTypeNameHolder.value;
	                        affinity = affinityHolder.value;
	                        inRecord = true;
	                    } else {	
	                        fdata = recordSet.getBuffer().getValue(state.sortIndexes.get(i));
	                        inRecord = true;
	                    }
	                } else {
	                    fdata = state.startCursor.sqlvars.get(state.sortIndexes.get(i)).value;
	                    inRecord = false;
	                }
	
	                if ((seg.getField() == info.keyField) && (forKey == true))
	                    BindStatementParam(recordSet, (String) fdata, seg.getField(), seg.getField().getSize());
	
	                if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.DEVELOPMENT) >= 0) {
	                    Logger.getInstance().logDev("SQL3DbposBuildFromBuf(): using field %1$s", recordSet.indexOf(seg.getField()));
	                    if (dbFld.isNumeric()) {
	                    	if (dbFld.getStorageSize() == 2) {
	                            short sData =  Short.parseShort(fdata.toString());
	                            Logger.getInstance().logDev("SQL3DbposBuildFromBuf(): data = %1$s", sData);
	                    	}
	                    	else {
	                            long lData =  Long.parseLong(fdata.toString());
	                            Logger.getInstance().logDev("SQL3DbposBuildFromBuf(): data = %1$s", lData);
	                    	}
	                    } 
	                    else {
	                        Logger.getInstance().logDev("SQL3DbposBuildFromBuf(): data = %1$s", fdata);
	                    }
	                }
	
	                if (inRecord && (recordSet.getBuffer().isNull(state.sortIndexes.get(i)) == true)) {
	                    length = 0;
	                    ByteBuffer byteBuffer = ByteBuffer.allocate(2);
	                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
	                    byteBuffer.putShort(length);
	                    copyBytes(byteBuffer.array(), blobBuf, dbposLen);
	                    dbposLen += 2;
	                    Logger.getInstance().logDev("SQL3DbposBuildFromBuf(): NULL dbpos field %1$s, slen = %2$s, psize = %3$s", state.sortIndexes.get(i), length, dbposLen);
	                } else {
	                	if (dbFld.isModified() == false)
	                		length = (short) seg.getField().getSize();
	                	else
	                		length = (short) dbFld.getSize();
	               
	                	if (((dbFld.getType() == FieldType.DATE_STRING) && (ResolveColumnType(tbl,dbFld) != Sql3Defs.DateConversion.DATE_TO_SQLCHAR)) ||
	                	    ((dbFld.getType() == FieldType.TIME_STRING) && (ResolveColumnType(tbl,dbFld) == Sql3Defs.DateConversion.DATE_TO_DATE))) {
	
	                		// In SQL3 we save a date in a different format, therefore we convert it.
	                		if ((dbFld.getSequenceNumber() > (long) 0) || ((dbFld.getPrefix() != null) && dbFld.getPrefix().equals("DATETIME"))) {
	                			length = 19;
	                		}
	                		else
	                			length = 10;
	                		
	                		if (dbFld.getType() == FieldType.DATE_STRING){
	                			Holder<String> tempHolder = new Holder<>(temp);
	                			sql3DateToInternal((String) fdata, tempHolder, dbFld.getSize());
	                			temp = tempHolder.value;
	                		}
	                		else {
	                			Holder<String> tempHolder = new Holder<>(temp);
	                			sql3TimeToInternal((String) fdata, tempHolder);
	                			temp = tempHolder.value;
	                		}
	                			
	                		fdata = temp;
	                		ByteBuffer byteBuffer = ByteBuffer.allocate(2);
	                		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
	                		byteBuffer.putShort(length);
	                		copyBytes(byteBuffer.array(), blobBuf, dbposLen);
	                		dbposLen += 2;
	                		copyBytes(toBytes((Object) temp), blobBuf, dbposLen);
	
	                	} else if ((dbFld.getType() == FieldType.TIME_STRING) && (ResolveColumnType(tbl,dbFld) == Sql3Defs.DateConversion.DATE_TO_DATE)) {
	                			Holder<String> tempHolder = new Holder<>(temp);
	                			sql3DateToInternal((String) fdata, tempHolder, dbFld.getSize());
	                			temp = tempHolder.value;
	                			length = 19;	
	                			ByteBuffer byteBuffer = ByteBuffer.allocate(2);
	                			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
	                			byteBuffer.putShort(length);
	                			copyBytes(byteBuffer.array(), blobBuf, dbposLen);
	                			dbposLen += 2;
	                			copyBytes(toBytes((Object) temp), blobBuf, dbposLen);
	
	                	} else {
	                		// find out the field's length
	                		if (dbFld.getType() == FieldType.ALPHA_LSTRING) {
	                			++length;
	                		}
	
	                		copyBytes(toBytes(Short.valueOf(length)), blobBuf, dbposLen);
	                		dbposLen += 2;
		
	                		if (isFieldFlagged(tbl, seg.getField(), "MAGICKEY") == true)
	                			copyBytes(toBytes(Long.valueOf(magicKey)), blobBuf, dbposLen);
	                		else
	                			copyBytes(toBytes(fdata), blobBuf, dbposLen);
	                	}
	
	                	dbposLen += length;
	                	Logger.getInstance().logDev("SQL3DbposBuildFromBuf(): NON NULL dbpos field %1$s, slen = %2$s, psize = %3$s", state.sortIndexes.get(i), length, dbposLen);
	                }
	            }
	
	            if ((forKey == true) && (state.cursorBound != 9999)) {
	            }
	
	            Logger.getInstance().logDev("SQL3DbposBuildFromBuf(): Setting Dbpos,length - %1$s", dbposLen);
	            dbcrsr.inputSqlda(blobBuf);
	        } else
	            Logger.getInstance().logDev("SQL3DbposBuildFromBuf(): THIS MESSAGE SHOULD NOT BE PRINTED");
	    }
	    Logger.getInstance().logDev("SQL3DbposBuildFromBuf(): <<<<<");
	}
	
	
		
	public int getDbCrsrIndex(RecordSet dbCrsr, DbField fld) {
		int i = 0;
		
		Logger.getInstance().logDev("Sql3GetDbCrsrIndex(): >>>>> fldName = %1$s, dbCrsr.getDefinition().FieldsDefinition.Count = %2$s",
			fld.getName(), dbCrsr.getDefinition().getFields().size()  );
	
		for (; i < dbCrsr.getDefinition().getFields().size(); i++) {
			if (dbCrsr.getDefinition().getFields().get(i) == fld) {
					break;
				}
		}

			
		if (i == dbCrsr.getDefinition().getFields().size())
			i = 9999;
		
		Logger.getInstance().logDev("Sql3GetDbCrsrIndex(): <<<<< returning  %1$s", i );
		
		return i;
	}
	
	public ArrayList<Integer> makeDbpoSegArray(RecordSet dbCrsr) {
		int segIndex, currPosition;
	    KeySegment seg = null;
	    	    
		Holder<CursorState> curState = new Holder<> (null);
		curState.value = cursorStates.get(dbCrsr);
		
		CursorState pState = curState.value;
	    KeyDef key = pState.cursorSource;
	    
	    currPosition = dbCrsr.getDefinition().getFields().size() + pState.segIndex;
	    
	    Logger.getInstance().logDev("Sql3MakeDbpoSegArray(): >>>>> segs - %1$s" , key.segments.size());
	    if (pState.sortIndexes == null) { // only one time
	        pState.sortIndexes = new ArrayList<Integer>();
	
	        for (segIndex = 0; segIndex < key.segments.size(); segIndex++) {
	                seg = key.segments.get(segIndex);
	                DbField fld = seg.getField();
	
	                boolean fieldExists = ContainsField( dbCrsr, fld);
	                if ( fieldExists == true)
	                        pState.sortIndexes.add(getDbCrsrIndex(dbCrsr, fld));
	                else
	                        pState.sortIndexes.add(currPosition++);
	        }
	    }
	    Logger.getInstance().logDev("Sql3MakeDbpoSegArray(): <<<<< " );
	    return pState.sortIndexes;
	}
	

	public final boolean isFieldFlagged(DataSourceDef tbl, DbField fld, String flag)
	{
		if (!StringHelper.isNullOrEmpty(fld.getAlias())) {
			String aliasField = fld.getAlias();		
			Holder<String> valueElement = new Holder<String>(null);
			extractValueAfter(aliasField, flag, valueElement);
			
		    String value = valueElement.value;
			
			if (!StringHelper.isNullOrEmpty(value)) {
				return value.equals("Y") || value.equals("y");
			}
		}

	    return false;
	}
	
	
	public final int getKeyForStartPos(RecordSet recordSet, boolean last_pos ) {
		int segCount = 0;
		int keyOffset;
		int retCode = 0;
		int status = 0;
		String buf;
		
		Holder<CursorState> cState = new Holder<> (null);
		cState.value = cursorStates.get(recordSet);
		CursorState pState = cState.value;
		
		Holder<ColumnInfo> tblInfo = new Holder<>(null);
		tblInfo.value = tableInfos.get(recordSet.getDefinition().dataSource);
	    ColumnInfo info = tblInfo.value;

	    DbResult dbc = databasesByName.get(info.alias);
	
		Logger.getInstance().logDev("Sql3GetKeyForStartPos(): >>>>> database = %1$s, table name = %2$s, last_pos = %3$s" , 
			dbc.name, info.tableName, last_pos);
	
	    pState.stopBound = allocCursor("Gkey", pState.stopBound);
	    SqlCursor cursor = cursors.get(pState.stopBound);
	
	    KeyDef keyDef, sortKeyDef;
	
		if (pState.cursorSource != null) {
			keyDef = pState.cursorSource;
			segCount = pState.cursorSource.segments.size();
	    }
	    else
			keyDef = null;
	
		String keyPrefix = "";
		if (recordSet.getLinkType() == LinkType.JOIN) {
			buf = "";
			buf = String.format("%1$s" , pState.keyNames.get(0));
			buf += String.format("%1$s.", keyPrefix);
			keyPrefix = buf;
	    }
	    
	    if (pState.tempCursor != null )
	    	pState.tempCursor.free();
	    else
	    	pState.tempCursor = new Sqlda(this);
	
	    if (recordSet.getDefinition().keyDef != null) {
	    	sortKeyDef = recordSet.getDefinition().keyDef;
	
			boolean uniqueKeyMode = sortKeyDef.hasFlag(KeyDef.KeyFlag.UNIQUE_KEY_MODE_MASK);
	
			boolean uniqueKeyModeDefined = isKeyNullable(recordSet, true);
	
			if ( info.nullable == false) {	
				if (uniqueKeyMode && !uniqueKeyModeDefined) {
					pState.tempCursor.allocate(sortKeyDef.segments.size());
					keyOffset = 0;
				}
				else {
					pState.tempCursor.allocate(sortKeyDef.segments.size() + 1);
					keyOffset = 0;
				}
			}
			else if (uniqueKeyMode && !uniqueKeyModeDefined) {
				pState.tempCursor.allocate(sortKeyDef.segments.size());
				keyOffset = 0;
			}
			else if (!uniqueKeyMode) {
				pState.tempCursor.allocate(sortKeyDef.segments.size() + keyDef.segments.size());
				keyOffset = keyDef.segments.size();
			}
			else if (sortKeyDef == keyDef) {        		// bound key = max key
				pState.tempCursor.allocate(sortKeyDef.segments.size());
				keyOffset = 0;
			}
			else {
				pState.tempCursor.allocate(sortKeyDef.segments.size() + keyDef.segments.size());
				keyOffset = keyDef.segments.size();
			}
	    }
	    else {
	        pState.tempCursor.allocate(keyDef.segments.size());
	        keyOffset = keyDef.segments.size();
			sortKeyDef = null;
		}
	
		Logger.getInstance().logDev("Sql3GetKeyForStartPos(): view = %1$s, poskey = %2$s, sortkey = %3$s",		
			info.nullable == true ? "TRUE" : "FALSE", keyDef != null ? keyDef.getName() : "null",
			sortKeyDef != null ? sortKeyDef.getName() : "null");
		
		
		if (info.nullable && (keyDef == sortKeyDef) && (recordSet.getDefinition().keyDef == null)) {
	
	        Logger.getInstance().logDev("Sql3GetKeyForStartPos(): view with poskey == sortkey");
	        if (last_pos == true)
				pState.tempCursor.capacity = pState.tempCursor.fromDbpos(recordSet, 0, pState.startKey, true, false);
	        else
				pState.tempCursor.capacity = pState.tempCursor.fromDbpos(recordSet, 0, recordSet.getDefinition().getPosKey(), true, false);                     	
	    } else {
				buildSqldaKey(recordSet, sortKeyDef, pState.tempCursor.sqlvars, false);
				
				Holder<String> tempSqlText = new Holder<>(sqlText);
				
				buildKeyFieldList(recordSet, tempSqlText, sortKeyDef, false); 
	
				sqlText = tempSqlText.value;
				
				pState.keyName = "";
				pState.keyName = sqlText;
	
				pState.segEnd = allocStmt("sGkey", pState.segEnd, info.alias);
				QueryHandle stmt = statements.get(pState.segEnd);
	
	            int cntParams;
				if (info.nullable == true) {
					pState.tableName = "";
					sqlText = "";
					if (last_pos == true)
						cntParams = buildWhereViewStmt(recordSet, pState.startKey, 0);
					else
						cntParams = buildWhereViewStmt(recordSet, recordSet.getDefinition().getPosKey(), 0);
		
					pState.tableName = sqlText;
					sqlText = String.format("SELECT %1$s FROM %2$s WHERE", pState.keyName, pState.sortKey);
	
					if ((recordSet.getLinkType() == LinkType.JOIN) && StringHelper.isNullOrEmpty(pState.hint) == false) {
						sqlText = sqlText + String.format(" %1$s AND (%2$s)", pState.hint, pState.tableName);
					} else
						sqlText = sqlText + String.format(" (%1$s)", pState.tableName);
	
					if ((recordSet.getLinkType() == LinkType.JOIN) && StringHelper.isNullOrEmpty(pState.suffix) == false) {
						sqlText = sqlText + String.format(" AND (%1$s)", pState.suffix);
					}
				}
				else {
	        		String tableAlias = String.format("%1$s%2$s", keyPrefix, "rowid");
					 
					if ((recordSet.getLinkType() == LinkType.JOIN) && StringHelper.isNullOrEmpty(pState.suffix) == false) {
							sqlText = String.format("SELECT %1$s FROM %2$s WHERE %3$s = ? AND %4$s", pState.keyName, pState.sortKey, tableAlias, pState.suffix);
					} else {
							sqlText = String.format("SELECT %1$s FROM %2$s WHERE %3$s = ?", pState.keyName, pState.sortKey, tableAlias);
					}
	
					if ((recordSet.getLinkType() == LinkType.JOIN) && StringHelper.isNullOrEmpty(pState.hint) == false) {
						sqlText = sqlText + String.format(" AND (%1$s)", pState.hint);
					}
					cntParams = 1;
				}
	
				stmt.url = sqlText;
				cursor.cursorId = stmt.cursorId;
				cursor.output = pState.tempCursor;
				
				int extraFields = pState.extraFieldCount;
	
	            if (cursor.deltaInput != null) 
					cursor.deltaInput.free();
				else
					cursor.deltaInput = new Sqlda(this);
	
	            if (cntParams + extraFields > 0) {		
					if (info.nullable) { 
						int nullCount = countNullIndexes(recordSet, pState.startKey);		
		            	
						cursor.deltaInput.allocate((last_pos == true ? segCount - nullCount : segCount - nullCount) + extraFields);						
	
						if (extraFields != 0) {
							cursor.deltaInput.bindRangeSide(recordSet, 1, false);
	            		}
	
						if (last_pos == true)
							cursor.deltaInput.fromDbpos(recordSet, extraFields, pState.startKey, false, false);
						else
							cursor.deltaInput.fromDbpos(recordSet, extraFields, recordSet.getDefinition().getPosKey(), false, false);                     								
					}
					else if ((recordSet.getLinkType() == LinkType.JOIN) && StringHelper.isNullOrEmpty(pState.hint) == false) {  
						cursor.deltaInput.allocate(pState.extraFieldCount + 1);
		
						if (last_pos == true)
							cursor.deltaInput.fromDbpos(recordSet, 0, pState.startKey, false, false);
						else
							cursor.deltaInput.fromDbpos(recordSet, 0, recordSet.getDefinition().getPosKey(), false, false);                
						
						if (pState.extraFieldCount > 0)
							cursor.deltaInput.bindRangeSide(recordSet, 1, false);                
					} else {
						cursor.deltaInput.allocate(extraFields + 1);
						if (extraFields > 0)
							cursor.deltaInput.bindRangeSide(recordSet, 1, false);
						
						if (last_pos == true)
							cursor.deltaInput.fromDbpos(recordSet, extraFields, pState.startKey, false, false);
						else
							cursor.deltaInput.fromDbpos(recordSet, extraFields, recordSet.getDefinition().getPosKey(), false, false);           					
					}
	
				}
	
				if (keyOffset  > 0) {
	                pState.tempCursor.capacity = pState.tempCursor.capacity - keyOffset ;
					pState.tempCursor.elementCount = pState.tempCursor.elementCount - keyOffset ;
				}
	    	
				Holder<Integer> cursorId = new Holder<>(0);

				retCode = executor.executeQuery(cursor.deltaInput, stmt, databasesByName.get(info.alias), cursorId, false);

				cursorId.value.intValue();
	
				if (retCode == 0 && Logger.getInstance().getLevel().compareTo(Logger.LogLevel.SUPPORT) >= 0) {
					buildSql3Statement(stmt.url, recordSet.getDefinition().dataSource, cursor.deltaInput, stmt, false);
	
					Logger.getInstance().logSupport(true, "\tSTMT: %1$s", new Object[]{stmt.sqlText});
				}
	
				if (retCode == 0) {
					retCode = executor.fetch(cursor, pState.tempCursor);
	
	                if (keyOffset > 0) {
						if (last_pos == true)
							pState.tempCursor.fromDbpos(recordSet, pState.tempCursor.capacity, pState.startKey, true, false);
						else
							pState.tempCursor.fromDbpos(recordSet, pState.tempCursor.capacity, recordSet.getDefinition().getPosKey(), true, false);                     					
					}	
	
					pState.tempCursor.capacity = pState.tempCursor.capacity + keyOffset ;
					pState.tempCursor.elementCount = pState.tempCursor.elementCount + keyOffset ;
					
	
					if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.DEVELOPMENT) >= 0 && 
											Logger.getInstance().getLevel() != Logger.LogLevel.BASIC && retCode == 0)
						SqlLogger.logSqlda(pState.tempCursor, "output sqlda for the sortkey");
					
					if (stmt.isDone == true) 
						executor.closeCursor(databasesByName.get(info.alias), stmt);
				}
	
				if (cursor.deltaInput != null)
					cursor.deltaInput.free();
				
				status = retCode;
		}
		if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.DEVELOPMENT) >= 0 && 
							Logger.getInstance().getLevel() != Logger.LogLevel.BASIC && status == 0)
			SqlLogger.logSqlda(pState.tempCursor, "output sqlda for the sortkey");
		
		Logger.getInstance().logDev("Sql3GetKeyForStartPos(): <<<<< retcode = %1$s", retCode);   			
		return retCode;
	}
	
	public int countStartposParams(RecordSet recordSet, int endVar	) {
	
		Holder<CursorState> cState = new Holder<> (null);
		cState.value = cursorStates.get(recordSet);
		CursorState pState = cState.value;
		
	    int cnt = pState.maxBound + pState.minBound;
	    int ixField = 0, cntFields = 0;
	    
	    Logger.getInstance().logDev("SQL3StartposCountParams(): >>>>> endvar = %1$s", endVar);
	
	    for (; cntFields < endVar;ixField++) {
	    	if ( pState.tempCursor.sqlvars.get(ixField).flag != -2) {
	            cntFields++;
	    	}
	        	    	
	        cnt = (pState.tempCursor.sqlvars.get(ixField).kind != 1) ? cnt + 1 : cnt;
	    }
	    
	    if ((endVar > 0) && (ixField < pState.tempCursor.capacity))
	        if ((pState.tempCursor.sqlvars.get(ixField).flag == -2) &&
	        	(pState.tempCursor.sqlvars.get(ixField).kind != 1)) {
	            ++cnt;
	        }
            
	    Logger.getInstance().logDev("SQL3StartposCountParams(): <<<<< cnt = %1$s", cnt);
	    return cnt;
	}
	
	public long getUniqueKey() {
		long rv;
	
		Logger.getInstance().logDev("Sql3GetUniqueKey(): >>>>> ");
		
		Random rnd = new Random();
		
		// seconds relative to noon
	    rv = DateUtils.today().getHours()*60*60 + DateUtils.today().getMinutes()*60 + DateUtils.today().getSeconds() - 43200L;
	    rv *= 32768L;
		rv += rnd.nextInt();
		Logger.getInstance().logDev("Sql3GetUniqueKey(): <<<<< Unique key - %1$s", rv);
	
		return rv;
	}

}
