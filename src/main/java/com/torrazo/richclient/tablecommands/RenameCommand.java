/*
 * Renames a table by running the operation that ValueFactory.createPair builds from the source and
 * target definitions and the client's layout cache. Any unsuccessful result throws
 * ConversionException. DeleteCommand excuses a missing file, but no error code is excused here.
 * The exit is logged only after success.
 */
package com.torrazo.richclient.tablecommands;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.data.command.ValueFactory;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.convert.ConversionException;
import com.torrazo.support.Logger;

//---------------------------------------------------------------------------------------------
public class RenameCommand implements Command {

	DataSourceDef sourceTable;
	DataSourceDef targetTable;

	public RenameCommand(DataSourceDef sourceTable,  DataSourceDef targetTable)
	{
		this.sourceTable = sourceTable; 
		this.targetTable = targetTable;
	}

	@Override
	public void execute() throws ConversionException 
	{
		Logger.getInstance().logSupport(true, "RenameCommand.Execute():>>>>> ");
		// %1$s and %2$s are positional format specifiers that take the source and target names in
		// that order.
		Logger.getInstance().logSupport(true, "RenameCommand.Execute(): renaming table %1$s to %2$s", sourceTable.getName(), targetTable.getName());

		// Both definitions are passed whole, so the data layer gets the old and new table from the
		// objects themselves.
		DbError dbError = ValueFactory.createPair(sourceTable, targetTable, ClientManager.getInstance().getLayoutCache()).execute();
		
		// The exception carries the target table's name, not the source's, together with the data
		// layer's message.
		if (!dbError.isSuccess())
			throw new ConversionException(targetTable.getName(), dbError.getErrorMessage());

		Logger.getInstance().logSupport(true, "RenameCommand.Execute():<<<< ");
	}
}
//---------------------------------------------------------------------------------------------
