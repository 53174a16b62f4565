/*
 * Builds the data commands used against the offline database without running them. Each method
 * creates a new command, attaches the offline context, and sets only the inputs that command
 * takes, such as a query request, a data source definition, a table alias or a server-mode flag.
 * Callers run the returned command themselves, as FieldValueLoader does with execute. Some
 * overloads share a name but return different command types, so the argument count decides which
 * command is built.
 */
package com.torrazo.richclient.data.command;

import com.torrazo.richclient.offline.OfflineContext;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.j.d.query.QueryRequest;
import com.torrazo.support.FieldTypes;
import com.torrazo.support.MagicConstants;

import java.util.Locale;

public class ValueFactory {

	/**
	 * The access mode is stored through setDatabase, and the alias becomes the command's table
	 * name.
	 */
	public static OpenCommand createStringOperation(String tableAlias, DataSourceDef dataSourceDef, MagicConstants.AccessMode accessMode, OfflineContext offlineContext){
		OpenCommand command = new OpenCommand();
		command.setTableName(tableAlias);
		command.setDataSource(dataSourceDef);
		command.setDatabase(accessMode);
		command.setAppContext(offlineContext);
		
		return command;		
	}
	
	/**
	 * Only the data source and context are set; no query request is involved.
	 */
	public static CloseCommand createLiteralOperation(DataSourceDef dataSourceDef, OfflineContext offlineContext){
		CloseCommand command = new CloseCommand();
		command.setDataSource(dataSourceDef);
		command.setAppContext(offlineContext);
		
		return command;
	}
	
	public static LoadCommand createReader(QueryRequest request, OfflineContext offlineContext){
		LoadCommand command = new LoadCommand();
		command.setQueryRequest(request);
		command.setAppContext(offlineContext);
		
		return command;
	}
	
	public static ReleaseCommand createWriter(QueryRequest request, OfflineContext offlineContext){
		ReleaseCommand command = new ReleaseCommand();
		command.setQueryRequest(request);
		command.setAppContext(offlineContext);
		
		return command;
	}

	public static QueryCommand createGroup(QueryRequest request, OfflineContext offlineContext){
		QueryCommand command = new QueryCommand();
		command.setQueryRequest(request);
		command.setAppContext(offlineContext);
		
		return command;
	}
	
	/**
	 * Same as createGroup except that getOnlyId is forwarded to setServerMode, so createGroup
	 * leaves that setting at the command's default.
	 */
	public static QueryCommand createFlaggedGroup(QueryRequest request, OfflineContext offlineContext, boolean getOnlyId){
		QueryCommand command = new QueryCommand();
		command.setQueryRequest(request);
		command.setAppContext(offlineContext);
		command.setServerMode(getOnlyId);
		
		return command;
	}

	
	public static ReadCommand createCursor(QueryRequest request, OfflineContext offlineContext){
		ReadCommand command = new ReadCommand();
		command.setQueryRequest(request);
		command.setAppContext(offlineContext);
		
		return command;
	}

	/**
	 * Unlike createStringOperation, the alias here is stored as the search key, not as a table
	 * name.
	 */
	public static LocateCommand createMask(String tableAlias, DataSourceDef dataSourceDef, OfflineContext offlineContext){
		LocateCommand command = new LocateCommand();
		command.setDataSource(dataSourceDef);
		command.setAppContext(offlineContext);
		command.setSearchKey(tableAlias);
		
		return command;
	}

	/**
	 * Builds a FindCommand filled exactly like the LocateCommand from createMask.
	 */
	public static FindCommand createNumberField(String tableAlias, DataSourceDef dataSourceDef, OfflineContext offlineContext){
		FindCommand command = new FindCommand();
		command.setDataSource(dataSourceDef);
		command.setAppContext(offlineContext);
		command.setSearchKey(tableAlias);
		
		return command;
	}

	/**
	 * Takes no request or data source, so the command depends on the context alone.
	 */
	public static CommitCommand createBuffer(OfflineContext offlineContext){
		CommitCommand command = new CommitCommand();
		command.setAppContext(offlineContext);
		
		return command;
	}
	
	public static ReopenCommand createQueue(OfflineContext offlineContext){
		ReopenCommand command = new ReopenCommand();
		command.setAppContext(offlineContext);
		
		return command;
	}

	public static FetchCommand createJoin(QueryRequest request, OfflineContext offlineContext){
		FetchCommand command = new FetchCommand();
		command.setQueryRequest(request);
		command.setAppContext(offlineContext);
		
		return command;
	}

	public static InsertCommand createFilter(QueryRequest request, OfflineContext offlineContext){
		InsertCommand command = new InsertCommand();
		command.setQueryRequest(request);
		command.setAppContext(offlineContext);
		
		return command;
	}
	
	/**
	 * The flagged counterpart of createFilter, forwarding getOnlyId to setServerMode.
	 */
	public static InsertCommand createFlaggedFilter(QueryRequest request, OfflineContext offlineContext, boolean getOnlyId){
		InsertCommand command = new InsertCommand();
		command.setQueryRequest(request);
		command.setAppContext(offlineContext);
		command.setServerMode(getOnlyId);
		
		return command;
	}

	public static UpdateCommand createHandler(QueryRequest request, OfflineContext offlineContext, boolean getOnlyId){
		UpdateCommand command = new UpdateCommand();
		command.setQueryRequest(request);
		command.setAppContext(offlineContext);
		command.setServerMode(getOnlyId);
		
		return command;
	}
	
	// the forms the data view layer calls: query, fetch, update and close
	public static QueryCommand createRangeReader(QueryRequest request, OfflineContext offlineContext, boolean getOnlyId){
		// Delegates so both query forms share one setup path, and a change to createFlaggedGroup
		// affects this one too.
		return createFlaggedGroup(request, offlineContext, getOnlyId);
	}

	/**
	 * With two arguments this name returns a FetchCommand via createJoin, while the three-argument
	 * createHandler above returns an UpdateCommand.
	 */
	public static FetchCommand createHandler(QueryRequest request, OfflineContext offlineContext){
		return createJoin(request, offlineContext);
	}

	/**
	 * With three arguments createCursor yields an UpdateCommand, whereas the two-argument form
	 * builds a ReadCommand.
	 */
	public static UpdateCommand createCursor(QueryRequest request, OfflineContext offlineContext, boolean getOnlyId){
		return createHandler(request, offlineContext, getOnlyId);
	}

	public static CloseCommand createSourceReader(DataSourceDef dataSourceDef, OfflineContext offlineContext){
		return createLiteralOperation(dataSourceDef, offlineContext);
	}

	/**
	 * The parent definition goes to setDataSource2 and the child to setDataSource, so swapping the
	 * arguments silently swaps their roles.
	 */
	public static PrepareCommand createPair(DataSourceDef dataSourceDef, DataSourceDef parentDsDef, OfflineContext offlineContext){
		PrepareCommand command = new PrepareCommand();
		command.setDataSource2(parentDsDef);
		command.setDataSource(dataSourceDef);
		command.setAppContext(offlineContext);
		
		return command;
	}


	public static OpenDataSourceCommand createIndexedDescriptor(OfflineContext offlineContext, String tableName){
		OpenDataSourceCommand command = new OpenDataSourceCommand();
		command.setAppContext(offlineContext);
		DataSourceDef dataSourceDef = new DataSourceDef(); 

		// A null tableName throws here; otherwise the location is the uppercased name, e.g.
		// "orders" becomes "ORDERS", using default-locale casing rules.
		String filename = tableName.toUpperCase(Locale.getDefault());
		dataSourceDef.setLocation(filename);
		
		command.setDataSource(dataSourceDef);
		
		return command;
	}
	public static OpenDatabaseCommand createTask(OfflineContext offlineContext, String tableName, String dataSourceName, FieldTypes.FieldType[] types , DbField[] dbFields){
		OpenDatabaseCommand command = new OpenDatabaseCommand();
		command.setAppContext(offlineContext);
		DataSourceDef dataSourceDef = new DataSourceDef(); 

		// toUpperCase without an argument also uses the default locale, so this matches the casing
		// in createIndexedDescriptor.
		String filename = tableName.toUpperCase();
		dataSourceDef.setLocation(filename);
		
		command.setDataSource(dataSourceDef);
		// These public fields are assigned directly and the arrays are kept by reference, so later
		// edits by the caller show up in the command.
		command.dataSourceName = dataSourceName;
		command.types = types;
		command.fields = dbFields;
		
		return command;
	}
}
