/*
 * Deletes one table through the client's data layer. execute builds an operation with
 * ValueFactory.createMask from the table name, the table definition and the client's layout cache,
 * then runs it at once. A failed result becomes ConversionException. The entry is logged first,
 * and the exit is logged only when nothing was thrown.
 */
package com.torrazo.richclient.tablecommands;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.data.command.ValueFactory;
import com.torrazo.richclient.j.d.model.ErrorCode;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.convert.ConversionException;
import com.torrazo.support.Logger;

//---------------------------------------------------------------------------------------------
public class DeleteCommand implements Command {

	DataSourceDef table;

	public DeleteCommand(DataSourceDef table )
	{
		this.table = table;
	}

	@Override
	public void execute() throws ConversionException 
	{
		Logger.getInstance().logSupport(true, "DeleteCommand.Execute():>>>>> ");
		// %1$s is a positional format specifier that takes the table name.
		Logger.getInstance().logSupport(true, "DeleteCommand.Execute(): deleting table %1$s", table.getName());

		// The operation is built and run in one expression, and its result gives the success flag,
		// error code and message checked below.
		DbError dbError = ValueFactory.createMask(table.getName(),table,ClientManager.getInstance().getLayoutCache()).execute();
		
		// a table that does not exist counts as deleted
		if ((!dbError.isSuccess()) && (dbError.getErrorCode() != ErrorCode.FILE_NOT_EXIST)) 
			throw new ConversionException(table.getName(), dbError.getErrorMessage());

		// Reached when deletion succeeded or the table did not exist.
		Logger.getInstance().logSupport(true, "DeleteCommand.Execute():<<<< ");
	}

}
//---------------------------------------------------------------------------------------------
