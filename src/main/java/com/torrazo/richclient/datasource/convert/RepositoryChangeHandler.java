/*
 * Detects which local data sources differ from a newly fetched remote repository and queues
 * commands that bring the local tables in line with it. handleRepositoryChanges drives the
 * process: fetchRemoteRepository parses the remote repository only when its bytes differ from
 * those given to setRepositoryBytes, and compareTables classifies each table that exists on both
 * sides. For a changed definition, convertDataSource copies the records into a new "cnv_" table
 * through a chain of ValueFactory commands, with prepareCursor and finishCursor around
 * copyRecords. Commands only collect in pendingChanges until applyChanges or commit runs them,
 * while clearChanges or rollback drops them.
 */
package com.torrazo.richclient.datasource.convert;

import android.util.SparseArray;
import android.util.Xml;

import com.torrazo.http.UrlEncoder;
import com.torrazo.markup.XmlCursor;
import com.torrazo.richclient.ClientBootstrap;
import com.torrazo.richclient.ClientBootstrap.BootMode;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.cache2.AesCacheStorage;
import com.torrazo.richclient.offline.OfflineManager;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.data.command.FetchCommand;
import com.torrazo.richclient.data.command.ValueFactory;
import com.torrazo.richclient.j.d.model.ByteValue;
import com.torrazo.richclient.j.d.model.ErrorCode;
import com.torrazo.richclient.j.d.model.FieldValue;
import com.torrazo.richclient.j.d.model.FieldValueList;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.DataSourceDef.DataSourceFlag;
import com.torrazo.richclient.datasource.definition.DataSourceId;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.datasource.definition.KeyDef;
import com.torrazo.richclient.datasource.definition.KeyDef.KeyFlag;
import com.torrazo.richclient.datasource.definition.KeySegment;
import com.torrazo.richclient.datasource.definition.KeySegment.SegmentFlag;
import com.torrazo.richclient.j.d.query.InsertQueryBuilder;
import com.torrazo.richclient.j.d.query.QueryRequest;
import com.torrazo.richclient.offline.schema.repository.BytesProvider;
import com.torrazo.richclient.offline.schema.repository.Repository;
import com.torrazo.richclient.offline.schema.repository.RepositoryParser;
import com.torrazo.richclient.tablecommands.Command;
import com.torrazo.richclient.tablecommands.DeleteCommand;
import com.torrazo.richclient.tablecommands.RenameCommand;
import com.torrazo.richclient.datasource.convert.field.AlphaNumericValueConverter;
import com.torrazo.richclient.datasource.convert.field.BlobValueConverter;
import com.torrazo.richclient.datasource.convert.field.DateToAlphaValueConverter;
import com.torrazo.richclient.datasource.convert.field.GuiValueConverter;
import com.torrazo.richclient.datasource.convert.field.NumericToAlphaValueConverter;
import com.torrazo.richclient.datasource.convert.field.PictureValueConverter;
import com.torrazo.richclient.datasource.convert.field.TimeToAlphaValueConverter;
import com.torrazo.richclient.datasource.convert.field.ValueConverter;
import com.torrazo.richclient.source.SourceCommitException;
import com.torrazo.richclient.source.SourceManager;
import com.torrazo.richclient.source.SyncStatus;
import com.torrazo.support.FieldTypes;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.LabelKeys;
import com.torrazo.support.Logger;
import com.torrazo.support.MagicConstants.AccessMode;
import com.torrazo.support.MiscUtils;
import com.torrazo.unipaas.PropertyDispatcher;
import com.torrazo.unipaas.gui.GuiEnums.CursorType;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

public class RepositoryChangeHandler
{
	/**
	 * Result of each comparison step, where FAILED means the two definitions differ in a way that
	 * counts for conversion.
	 */
	enum CompareResult
	{
		SUCCESS(1), FAILED(0);

		private static SparseArray<CompareResult> byValue = null;
		/**
		 * Creates the lookup map on first use with double-checked locking, because each constant's
		 * constructor calls this to register itself by its code.
		 */
		private static SparseArray<CompareResult> getByValue()
		{
			if (byValue == null)
			{
				synchronized(CompareResult.class)
				{
					if (byValue == null)
						byValue = new SparseArray<CompareResult>();
				}
			}
			return byValue;
		}

		private int value;
		private CompareResult(int code) 
		{
			value = code;
			getByValue().put(value,  this);
		}
	}

	/**
	 * Kind of change found for one table, ordered from no action needed to the cases that only
	 * need a rename.
	 */
	enum ChangeType
	{
		NOT_NEEDED(0), 
		DEFINITION_MODIFIED(1),
		TABLE_DB_NAME_MODIFIED(2), 
		KEY_DB_NAME_MODIFIED(3);

		private static SparseArray<ChangeType> byCode = null;
		private static SparseArray<ChangeType> getCodeMap() 
		{
			if (byCode == null) 
			{
				synchronized(CompareResult.class) 
				{
					if (byCode == null) 
						byCode = new SparseArray<ChangeType>();
				}
			}
			
			return byCode;
		}
		
		private int code;
		private ChangeType(int code) 
		{
			this.code = code;
			getCodeMap().put(code, this);
		}

	}

	/**
	 * Maps each target column position to the source column position holding the same field
	 * number.
	 */
	private static class ColumnMapping
	{
		private Hashtable<Integer, Integer> indexMap = new Hashtable<Integer, Integer>();
		
		public ColumnMapping(ArrayList<DbField> sourceColumns, ArrayList<DbField> targetColumns)
		{
			int i = 0;
			int j = 0;
			// For example, target field numbers [5, 2] against source field numbers [2, 7, 5] give
			// the map 0→2 and 1→0; the first source match wins.
			for (i = 0; i < targetColumns.size(); i++) 
			{
				for (j = 0; j < sourceColumns.size(); j++) 
					if (targetColumns.get(i).getFieldNumber() == sourceColumns.get(j).getFieldNumber()) 
					{
						indexMap.put(i, j);
						break;
					}
			}
		}

		/**
		 * Returns -1 for a target column with no source column of the same field number.
		 */
		public final int getMappedIndex(int index)
		{
			return indexMap.containsKey(index) ? indexMap.get(index) : -1;
		}
	}

	/**
	 * Commands queued by handleRepositoryChanges, run in insertion order by applyChanges.
	 */
	private List<Command> pendingChanges = new ArrayList<Command>();
	/**
	 * Local repository image compared against the remote bytes; it must be set before
	 * fetchRemoteRepository and is cleared there once it has been used.
	 */
	private byte[] repositoryBytes;

	public RepositoryChangeHandler()
	{
	}

	public void setRepositoryBytes(byte[] bytes)
	{
		this.repositoryBytes = bytes;
	}

	/**
	 * Lets the parsed remote repository load any further entries it needs through OfflineManager.
	 */
	private byte[] loadRemoteBytes(String key) 
	{
		return OfflineManager.getInstance().fetchBytes(key, true);
	}

	/**
	 * Returns null when no cached remote entry exists or its bytes equal the local ones; otherwise
	 * returns a freshly parsed Repository. Any failure is logged and rethrown as
	 * ConversionException carrying dataIds, and boot mode is switched to REMOTE on both paths.
	 */
	private Repository fetchRemoteRepository(String dataIds) throws ConversionException
	{
		Repository rep = null;

		try 
		{
		    String baseId = null;
		  	baseId = readDataIdsUrl();
		  	// With no data-ids URL in the cached initial response, the id is the first
		  	// "|"-separated part of dataIds after space encoding, so "base|extra" yields "base".
		  	if (null == baseId) 
		  	{
		  		dataIds = UrlEncoder.encodeSpaces(dataIds);
		  		baseId = dataIds.split("\\|")[0];
		  	}
		  	
			// Remote bytes are read only when the AES cache already holds an entry for the id.
			byte[] remoteBytes = (AesCacheStorage.getInstance().hasEntry(baseId) ? OfflineManager.getInstance().fetchBytes(baseId, true) : null);
			// Differs when the lengths differ or the remote bytes do not start with the local
			// ones; two 100-byte arrays with equal contents count as unchanged.
			boolean isChanged = ((remoteBytes != null) && (remoteBytes.length != repositoryBytes.length || !MiscUtils.bytesStartWith(remoteBytes, repositoryBytes, repositoryBytes.length)));
		    
			rep = (isChanged ? new Repository() : null);
			if (isChanged)
			{
			    rep.getProvider().setProvider
			    (
			        new BytesProvider() 
			        { 
			            @Override
			        	public byte[] getBytes(String key) 
			        	{ 
			        		return loadRemoteBytes(key);
			        	} 
			        }
			    );
			    // The parser fills rep from the remote bytes; later lookups go through the
			    // provider set above.
			    new RepositoryParser(remoteBytes, rep);
			}
			// the local repository bytes are released
			repositoryBytes = null; 
		}
		catch (Exception e) 
		{
			Logger.getInstance().errorWithTrace(e.getMessage()); 
			// The REMOTE switch happens on the failure path here and again after a normal return.
			ClientBootstrap.setMode(BootMode.REMOTE); // switch to remote mode
			throw new ConversionException(dataIds, e.getMessage());
		}
		ClientBootstrap.setMode(BootMode.REMOTE); // switch to remote mode
		return rep;
	}

	/**
	 * Walks every remote table and queues commands for it. A table missing locally is queued for
	 * deletion only when no local table shares its name. A table that fails the accessibility
	 * check is skipped. A changed definition is converted now and queued as a delete followed by a
	 * rename, while name-only changes get just a rename.
	 */
	public void handleRepositoryChanges(Repository rep, String dataIds) throws ConversionException, CloneNotSupportedException 
	{
		ChangeType changeType = ChangeType.NOT_NEEDED;
		Logger.getInstance().logSupport(true, "HandleRepositoryChanges():>>>> ");
		// Refresh repository; null when the remote one did not change
		Repository remoteRep = fetchRemoteRepository(dataIds);
		// Nothing changed remotely, so no command is queued and the cursor stays as it was.
		if (remoteRep == null)
			return;
		PropertyDispatcher.setCursor(CursorType.WAITCURSOR);

		for (Map.Entry<DataSourceId, DataSourceDef> pair : remoteRep.tables.entrySet()) 
		{
			DataSourceDef remoteDs = pair.getValue();
			DataSourceDef localDs = rep.findTable(remoteDs.getDataSourceId());

			// data source does not exist locally
			if (null == localDs) 
			{

			    // A table whose id is unknown locally but whose name exists locally gets no
			    // command.
			    if (isNewTable(remoteDs.getName(), rep))
			        pendingChanges.add(new DeleteCommand(remoteDs));
			    continue;
			}

			// data source exists. Let's see if it is changed
			if (!isTableValid(remoteDs)) 
			{
				// The accessibility check runs on the remote definition; a table that fails it is
				// left untouched.
				continue;
			}

			// NOT_NEEDED has no case, so unchanged tables add nothing.
			changeType = compareTables(remoteDs, localDs);
			switch (changeType)
			{

				// The conversion runs immediately, before any command executes; the converted
				// table is the source of the rename onto the local definition.
				case DEFINITION_MODIFIED:
					DataSourceDef remoteTable = convertDataSource(remoteDs, localDs);
				    pendingChanges.add(new DeleteCommand(remoteDs));
				    pendingChanges.add(new RenameCommand(remoteTable, localDs));
				    break;
				    
					case KEY_DB_NAME_MODIFIED:
					case TABLE_DB_NAME_MODIFIED:
						pendingChanges.add(new RenameCommand(remoteDs, localDs));
						break;
			}
		}
		PropertyDispatcher.setCursor(CursorType.ARROW);
		Logger.getInstance().logSupport(true, "HandleRepositoryChanges():<<<< ");
	}

	/**
	 * Checks run from coarse to fine. Differing field counts or real-key counts are tested first,
	 * which guarantees equal field list sizes for compareFieldList. Field, key or location
	 * differences also mean a definition change. Name-only changes come last.
	 */
	private ChangeType compareTables(DataSourceDef remoteDs, DataSourceDef localDs) 
	{
		// a column was added / removed, or the number of real keys changed - significant table definition change
	    if (remoteDs.fields.size() != localDs.fields.size() || compareKeys(remoteDs.keys, localDs.keys) == CompareResult.FAILED) 
	    {
	        return ChangeType.DEFINITION_MODIFIED;
	    }
	    // a column, a key or the data source location changed - significant table definition change
	    if (compareFieldList(remoteDs.fields, localDs.fields) == CompareResult.FAILED || 
	    		compareKeyList(remoteDs.keys, localDs.keys) == CompareResult.FAILED || 
	        !remoteDs.getLocation().equals(localDs.getLocation())) 
	    {
	        return ChangeType.DEFINITION_MODIFIED;
	    }
	    // A real key's name change takes precedence over a table name change when both occur.
	    if (hasKeyNameChange(remoteDs.keys, localDs.keys)) 
	    {
	        return ChangeType.KEY_DB_NAME_MODIFIED;
	    }
	    if (!remoteDs.getName().equals(localDs.getName())) 
	    {
	        return ChangeType.TABLE_DB_NAME_MODIFIED;
	    }
	    
	    return ChangeType.NOT_NEEDED;
	}

	/**
	 * Counts only keys flagged KEY_TYPE_REAL, so two real keys against one real key plus any
	 * number of virtual keys fails.
	 */
	private CompareResult compareKeys(List<KeyDef> tableKeys1, List<KeyDef> tableKeys2) 
	{
	    int keysTypeReal1 = 0, keysTypeReal2 = 0;

	    for (int i = 0; i < tableKeys1.size(); i++)
	        keysTypeReal1 = (tableKeys1.get(i).hasFlag(KeyFlag.KEY_TYPE_REAL) ? ++keysTypeReal1 : keysTypeReal1);

	    for (int i = 0; i < tableKeys2.size(); i++)
	        keysTypeReal2 = (tableKeys2.get(i).hasFlag(KeyFlag.KEY_TYPE_REAL) ? ++keysTypeReal2 : keysTypeReal2);

	    return (keysTypeReal1 != keysTypeReal2) ? CompareResult.FAILED : CompareResult.SUCCESS;
	}

	/**
	 * Compares by position and assumes list2 is at least as long as list1, which compareTables
	 * ensures by checking sizes first.
	 */
	private CompareResult compareFieldList(List<DbField> list1, List<DbField> list2) 
	{
	    for (int i = 0; i < list1.size(); i++) 
	    {
	        if (compareFields(list1.get(i), list2.get(i)) == CompareResult.FAILED) 
	        {
	            return CompareResult.FAILED;
	        }
	    }

	    return CompareResult.SUCCESS;
	}

	private CompareResult compareFields(DbField dbField1, DbField dbField2) 
	{
	    return (dbField1.getType() == dbField2.getType() && dbField1.getName().equals(dbField2.getName()) &&
	            dbField1.getPrefix().equalsIgnoreCase(dbField2.getPrefix()) && dbField1.getDisplayName().equals(dbField2.getDisplayName()) &&
	            dbField1.getSequenceNumber() == dbField2.getSequenceNumber() && dbField1.getSuffix().equals(dbField2.getSuffix()) &&
	            dbField1.isNullable() == dbField2.isNullable() && dbField1.getAlias().equals(dbField2.getAlias()) &&
	            dbField1.isModified() == dbField2.isModified() && dbField1.getSize() == dbField2.getSize()) ? CompareResult.SUCCESS
	                    : CompareResult.FAILED;
	}

	/**
	 * Compares keys by position only up to the shorter list; extra keys on either side do not
	 * cause a failure here.
	 */
	private CompareResult compareKeyList(List<KeyDef> list1, List<KeyDef> list2) 
	{
	    for (int i = 0; i < list1.size(); i++) 
	    {
	        if (i < list2.size()) 
	        {
	            if (compareKeyDefs(list1.get(i), list2.get(i)) == CompareResult.FAILED)
	                return CompareResult.FAILED;
	        }
	    }

	    return CompareResult.SUCCESS;
	}

	/**
	 * Two virtual keys always match without looking at their segments; otherwise segment count,
	 * duplicate/unique mode, virtual/real type and primary flag must agree before segments are
	 * compared pairwise.
	 */
	private CompareResult compareKeyDefs(KeyDef keyDef1, KeyDef keyDef2) 
	{
	    // first check virtual key
	    if (keyDef1.hasFlag(KeyFlag.KEY_TYPE_VIRTUAL) && keyDef2.hasFlag(KeyFlag.KEY_TYPE_VIRTUAL))
	        return CompareResult.SUCCESS;

	    // Equal segment counts also keep the pairwise loop below within both lists.
	    if (keyDef1.segments.size() != keyDef2.segments.size())
	        return CompareResult.FAILED;

	    // check key type matches
	    if ((keyDef1.hasFlag(KeyFlag.DUPLICATE_KEY_MODE_MASK) && keyDef2.hasFlag(KeyFlag.UNIQUE_KEY_MODE_MASK)) ||
	            (keyDef2.hasFlag(KeyFlag.DUPLICATE_KEY_MODE_MASK) && keyDef1.hasFlag(KeyFlag.UNIQUE_KEY_MODE_MASK)))
	        return CompareResult.FAILED;

	    if ((keyDef1.hasFlag(KeyFlag.KEY_TYPE_VIRTUAL) && keyDef2.hasFlag(KeyFlag.KEY_TYPE_REAL)) ||
	            (keyDef2.hasFlag(KeyFlag.KEY_TYPE_VIRTUAL) && keyDef1.hasFlag(KeyFlag.KEY_TYPE_REAL)))
	        return CompareResult.FAILED;

	    if ((keyDef1.hasFlag(KeyFlag.KEY_PRIMARY_MASK) && !keyDef2.hasFlag(KeyFlag.KEY_PRIMARY_MASK) ||
	            (keyDef2.hasFlag(KeyFlag.KEY_PRIMARY_MASK) && !keyDef1.hasFlag(KeyFlag.KEY_PRIMARY_MASK))))
	        return CompareResult.FAILED;

	    for (int i = 0; i < keyDef1.segments.size(); i++) 
	    {
	        if (compareKeySegments(keyDef1.segments.get(i), keyDef2.segments.get(i)) == CompareResult.FAILED)
	            return CompareResult.FAILED;
	    }

	    return CompareResult.SUCCESS;
	}

	/**
	 * Segments match when they point at the same field number and do not have opposite direction
	 * flags; a segment with neither direction flag matches either.
	 */
	private CompareResult compareKeySegments(KeySegment segDef1, KeySegment segDef2) 
	{
	    if (segDef1.getField().getFieldNumber() != segDef2.getField().getFieldNumber())
	        return CompareResult.FAILED;

	    // direction
	    if ((segDef1.hasFlag(SegmentFlag.SEG_DIR_ASCENDING_MASK) && segDef2.hasFlag(SegmentFlag.SEG_DIR_DESCENDING_MASK) ||
	            (segDef2.hasFlag(SegmentFlag.SEG_DIR_ASCENDING_MASK) && segDef1.hasFlag(SegmentFlag.SEG_DIR_DESCENDING_MASK))))
	        return CompareResult.FAILED;

	    return CompareResult.SUCCESS;
	}

	/**
	 * Pairs keys by key number and reports a change only for a real key in keysDef1 whose paired
	 * key has a different name; keys without a partner are ignored.
	 */
	private boolean hasKeyNameChange(List<KeyDef> keysDef1, List<KeyDef> keysDef2) 
	{
	    boolean ret = false;
	    KeyDef key2 = null;

	    for (int i = 0; i < keysDef1.size(); i++) 
	    {
	        KeyDef key1 = keysDef1.get(i);
	        key2 = null;

	        // find a key from keysDef2 which is the same as key1
	        for (int j = 0; j < keysDef2.size(); j++) 
	        {
	            if (keysDef2.get(j).getNumber() == key1.getNumber()) 
	            {
	                key2 = keysDef2.get(j);
	                break;
	            }
	        }

	        if (key1.hasFlag(KeyFlag.KEY_TYPE_REAL) && (null != key2) && !key1.getName().equals(key2.getName())) 
	        {
	            ret = true;
	            break;
	        }
	    }

	    return ret;
	}

	/**
	 * True when no table in rep has exactly this name, using a case-sensitive comparison.
	 */
	private boolean isNewTable(String tableName, Repository rep) 
	{
		boolean isNew = true;

		for (Map.Entry<DataSourceId, DataSourceDef> pair : rep.tables.entrySet()) 
		{
			DataSourceDef ds = pair.getValue();

			if (ds.getName().equals(tableName)) 
			{
				isNew = false;
				break;
			}
		}

		return isNew;
	}

	/**
	 * Runs a command built for the table and treats its success as proof that the table is
	 * accessible.
	 */
	private boolean isTableValid(DataSourceDef localDs) 
	{
		// verify if table is valid - is accessible
		DbError dbError = ValueFactory.createNumberField(localDs.getName(), localDs, ClientManager.getInstance().getLayoutCache()).execute();
		return dbError.isSuccess();
	}

	/**
	 * Builds a copy of the local definition named "cnv_<instance>_<number>" and creates it as a
	 * table. It then opens the copy for writing and the remote table for reading, copies every
	 * record across, and runs the closing operation on both. Any failing step throws
	 * ConversionException with the remote table's name.
	 */
	private DataSourceDef convertDataSource(DataSourceDef dataSourceRemote, DataSourceDef dataSourceLocal) throws ConversionException, CloneNotSupportedException
	{
		Logger.getInstance().logSupport(true, "convertDataSource():>>>> ");
		Logger.getInstance().logSupport(true, "convertDataSource(): converting table %1$s", dataSourceRemote.getName());
		// Generate the name of the table for converting
		String convertedTablename = buildConvertedName(dataSourceRemote.getDataSourceId());

		// Create new data source with local columns for converting
		DataSourceDef convertedTable = (DataSourceDef)dataSourceLocal.copy();
		convertedTable.setName(convertedTablename);
		
		// Every key of the copy is marked with the magic flag before the table is created.
		for (int i = 0; i < convertedTable.keys.size(); i++)
			convertedTable.keys.get(i).setFlag(KeyFlag.MAGIC_KEY_MASK);
		
		DbError dbError = ValueFactory.createMask(convertedTablename, convertedTable, ClientManager.getInstance().getLayoutCache()).execute();     
		// FILE_NOT_EXIST from this step is tolerated, so conversion continues.
		if (!dbError.isSuccess() && dbError.getErrorCode() != ErrorCode.FILE_NOT_EXIST)
			throw new ConversionException(dataSourceRemote.getName(), dbError.getMessage());

		convertedTable.setFlag(DataSourceFlag.CHECK_EXIST_MASK);
			
		// WRITE
		dbError = ValueFactory.createStringOperation(convertedTablename, convertedTable, AccessMode.WRITE, ClientManager.getInstance().getLayoutCache()).execute();   
		// The remote table is opened for reading only after the write open succeeded; either
		// failure reaches the check below.
		if (dbError.isSuccess())
			// READ
			dbError = ValueFactory.createStringOperation(dataSourceRemote.getName(), dataSourceRemote, AccessMode.READ, ClientManager.getInstance().getLayoutCache()).execute();     

		if (!dbError.isSuccess())
			throw new ConversionException(dataSourceRemote.getName(), dbError.getMessage());

		copyRecords(dataSourceRemote, convertedTable);
		// The second closing operation runs only if the first succeeded, and its own result is not
		// inspected.
		dbError = ValueFactory.createLiteralOperation(convertedTable, ClientManager.getInstance().getLayoutCache()).execute();
		if (dbError.isSuccess())
			ValueFactory.createLiteralOperation(dataSourceRemote, ClientManager.getInstance().getLayoutCache()).execute();
		if (!dbError.isSuccess())
			throw new ConversionException(dataSourceRemote.getName(), dbError.getMessage());
		
		
		Logger.getInstance().logSupport(true, "convertDataSource():<<<< ");
		return convertedTable;
	}

	/**
	 * Reads every source record in turn and inserts a mapped copy into dest. Both cursors must be
	 * prepared first and are finished only after the loop ends normally. An error other than
	 * NO_RECORD aborts the copy with a ConversionException.
	 */
	private void copyRecords(DataSourceDef source, DataSourceDef dest) throws ConversionException
	{
		InsertQueryBuilder queryBuilder = new InsertQueryBuilder(null);
		// source
		QueryRequest sourceContext = queryBuilder.fetchContextFor(source, AccessMode.READ);
		// dest
		QueryRequest destContext = queryBuilder.fetchContextFor(dest, AccessMode.WRITE);
		
		prepareCursor(sourceContext, true);
		prepareCursor(destContext, false);
		
		FetchCommand command = ValueFactory.createJoin(sourceContext, ClientManager.getInstance().getLayoutCache());

		// Each successful fetch refreshes sourceContext's values, which are mapped into
		// destContext and written by the filter command.
		while (true) 
		{
			DbError dbError = command.execute();

			if (dbError.isSuccess()) 
			{
				mapFields(source, dest, sourceContext.getMetadata().getValues(), destContext.getMetadata().getValues());
				// Every destination column is flagged so the insert writes all of them.
				for (int i = 0; i < dest.fields.size(); i++)
					destContext.getRecord().getColumnFlags().set(i, true);
				ValueFactory.createFilter(destContext, ClientManager.getInstance().getLayoutCache()).execute();

			} 
			else if (dbError.getErrorCode() == ErrorCode.NO_RECORD) 
			{
				break;
			} 
			else 
			{
				throw new ConversionException(source.getName(), dbError.getMessage());
			}

		}

		// Only the source side is finished with the buffer step.
		finishCursor(sourceContext, true);
		finishCursor(destContext, false);
	}

	/**
	 * Fills each destination column from the source column with the same field number when the
	 * types derived from their padding chars are assignable. Otherwise the column gets its default
	 * value and is marked null only if it is a key column.
	 */
	private void mapFields(DataSourceDef source, DataSourceDef dest, FieldValueList sourceValues, FieldValueList destValues)
	{
		ColumnMapping clmMapping = new ColumnMapping(source.fields, dest.fields);
		// dest
		for (int clmNumber = 0; clmNumber < dest.fields.size(); clmNumber++) 
		{
			int mappedIndex = clmMapping.getMappedIndex(clmNumber);
			DbField destColumn = dest.fields.get(clmNumber);
			FieldValue destValue = destValues.getValue(clmNumber);

			//if source column not exist in converting - we get column default value
			if (mappedIndex != -1) 
			{
				DbField sourceColumn = source.fields.get(mappedIndex);
				FieldValue sourceValue = sourceValues.getValue(mappedIndex);
				// For example, a target column whose field number is missing from the source takes
				// the default branch below without this check.
				if (FieldTypes.FieldTypeChecks.isAssignable(FieldType.fromCode(sourceColumn.getPaddingChar()), 
						FieldType.fromCode(destColumn.getPaddingChar())))
				{
					convert(sourceColumn, destColumn, sourceValue, destValue);
				}
				else
				{
					destValue.setValue(destColumn.getDefaultValueField());
					destValue.setNull(destColumn.isKey());
				}
			} 
			else
			{
				destValue.setValue(destColumn.getDefaultValueField());
				destValue.setNull(destColumn.isKey());
			}
		}    		    	
	}

	/**
	 * Copies the null state first. A null source into a non-nullable destination becomes the
	 * destination's default value, made non-null. A non-null value goes through a converter chosen
	 * by the source field type.
	 */
	public void convert(DbField sourceField, DbField destField, FieldValue sourceValue, FieldValue destValue) 
	{
		destValue.setNull(sourceValue.isNull());
		
		if (sourceValue.isNull()) 
		{
			if (destField.isNullable() == false) 
			{
				destValue.setValue(destField.getDefaultValueField());
				destValue.setNull(false);
			}

		} 
		else 
		{

			ValueConverter converter = null;
			
		// The converter depends only on the source type; the destination type is left to the
		// converter itself.
		switch (FieldType.fromCode(sourceField.getPaddingChar()))
		{
			case ALPHA:
				converter = new GuiValueConverter();
				break;

			case UNICODE:
				converter = new PictureValueConverter();
				break;

			case NUMERIC:
				converter = new NumericToAlphaValueConverter();
				break;

			case BOOLEAN:
				converter = new AlphaNumericValueConverter();
				break;

			case DATE:
				converter = new DateToAlphaValueConverter();
				break;

			case TIME:
				converter = new TimeToAlphaValueConverter();
				break;

			case BLOB:
				converter = new BlobValueConverter();
				break;

			default:
				break;
			}

			converter.convert(sourceField, destField, sourceValue, destValue);
		}

	}

	/**
	 * Sets both sort values and opens a reader. For the source it then runs the queue step, and
	 * for both it runs the group step. The first failing step stops the chain and throws with the
	 * data source's name.
	 */
	private void prepareCursor(QueryRequest context, boolean sourceQueue) throws ConversionException
	{
		DbError dbError;
		context.getRecord().setPrimarySort(new ByteValue(true));
		context.getRecord().setSecondarySort(new ByteValue(true));

		// create reader
		dbError = ValueFactory.createReader(context, ClientManager.getInstance().getLayoutCache()).execute();          

		if (dbError.isSuccess()) 
		{
			if (sourceQueue)
				dbError = ValueFactory.createQueue(ClientManager.getInstance().getLayoutCache()).execute();
			if (dbError.isSuccess())
				dbError = ValueFactory.createGroup(context, ClientManager.getInstance().getLayoutCache()).execute();
		}

		if (!dbError.isSuccess())
			throw new ConversionException(context.getRecord().dataSource.getName(), dbError.getMessage());
	}

	/**
	 * Mirrors prepareCursor in closing order: cursor, then the buffer step when requested, then
	 * writer, stopping at the first failure.
	 */
	private void finishCursor(QueryRequest context, boolean buffer) throws ConversionException
	{
		DbError dbError;

		dbError = ValueFactory.createCursor(context, ClientManager.getInstance().getLayoutCache()).execute();

		if (dbError.isSuccess()) 
		{
			if (buffer)
				dbError = ValueFactory.createBuffer(ClientManager.getInstance().getLayoutCache()).execute();
			if (dbError.isSuccess())
				dbError = ValueFactory.createWriter(context, ClientManager.getInstance().getLayoutCache()).execute();
		}

		if (!dbError.isSuccess())
			throw new ConversionException(context.getRecord().dataSource.getName(), dbError.getMessage());
	}

	/**
	 * SneakyThrows lets the SourceCommitException leave this method without being declared.
	 */
	@SneakyThrows
	public void applyChanges() 
	{

		SyncStatus syncStatus = SourceManager.getInstance().getSyncStatus();
		// The incompatible flag is saved before any command runs, so it stays set if execution
		// stops partway.
		if (pendingChanges.size() > 0) 
		{
		    syncStatus.setTablesIncompatible(true);
		    syncStatus.save();
		}

		try
		{
			for (Command cmd : pendingChanges) 
			{
				cmd.execute();
			}
		}
		catch (Exception ce)
		{
			// Any command failure stops the remaining commands and is wrapped with the localized
			// "apply changes failed" text, keeping the original as the cause.
			String message = ClientManager.getInstance().getResourceString(LabelKeys.APPLY_CHANGES_FAILED);
			SourceCommitException ex = new SourceCommitException(message, ce);
			throw ex;
		}

	}

	/**
	 * The applied commands stay in the list until this is called.
	 */
	public void clearChanges() 
	{
		pendingChanges.clear();
	}

	// the pending changes as a local transaction
	public void commit()
	{
		applyChanges();
	}

	public void rollback()
	{
		clearChanges();
	}

	
	/**
	 * Looks in the cached initial response for the "dbhDataIdsUrl" attribute and returns its
	 * unescaped value, or null when no cache exists. The cursor skips the label plus one
	 * character, reads up to the next ">", and expects the first quote-separated token to be "val"
	 * and the second to hold the value.
	 */
	private String readDataIdsUrl() throws UnsupportedEncodingException 
	{
		final String DATA_IDS_LABEL = "dbhDataIdsUrl";
		String ret = null;

		if (OfflineManager.getInstance().cacheExists()) 
		{
			String repositoryMarkup = OfflineManager.getInstance().getInitialResponse();
		    XmlCursor cur = new XmlCursor(repositoryMarkup);
	    
		    int curValIdx = cur.getText().indexOf(DATA_IDS_LABEL, cur.getPosition());
		    cur.setPosition(curValIdx + DATA_IDS_LABEL.length() + 1);
		    String str = cur.readText(cur.getText().indexOf(">", cur.getPosition()));
		    List<String> res = XmlCursor.splitTokens(str, "\"");
		    MiscUtils.assertTrue(res.get(0).equals("val"));
		    ret = XmlCursor.unescape(res.get(1));
		}

		return ret;
	}

	/**
	 * For example, instance 3 and data source number 12 give "cnv_3_12".
	 */
	private String buildConvertedName(DataSourceId sourceDataSourceId) 
	{
		return String.format("cnv_%1$s_%2$s", sourceDataSourceId.getInstanceNumber(), sourceDataSourceId.getDataSourceNumber());
	}
}
