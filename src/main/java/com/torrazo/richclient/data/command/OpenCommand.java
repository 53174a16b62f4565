/*
 * Opens the data source's table through the gateway with write sharing and normal repair, and
 * acquires its cursor holder on success. A holder is created and bound to the connection when none
 * is found. When the holder is already in use, the gateway call is skipped, and the untouched
 * error decides whether acquire runs.
 */
package com.torrazo.richclient.data.command;

import com.torrazo.richclient.j.d.connection.CursorHolder;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.datasource.definition.FieldMeta;
import com.torrazo.support.MagicConstants;

import java.io.FileNotFoundException;

public class OpenCommand extends Command {

	private String tableName;

	public final String getTableName() {
		return tableName;
	}

	public final void setTableName(String tableName) {
		this.tableName = tableName;
	}

	private MagicConstants.AccessMode database;
	
	public final MagicConstants.AccessMode getDatabase() {
		return database;
	}

	public final void setDatabase(MagicConstants.AccessMode database) {
		this.database = database;
	}

	
	@Override
	public DbError execute() {
	    beforeExecute();

	    DbError err = new DbError();
	    CursorHolder cursor = getRowSet().findCursor(getDataSource());

	    if (cursor == null) {
	      cursor = new CursorHolder(getDataSource());
	      cursor.setConnection(getRowSet());
	    }

	    if (!cursor.isInUse()) {
	    	try {
	    		FieldMeta record = (FieldMeta) getCurrentRecord().clone();
	    		resolveRecordText(record);
	    		err.setErrorCode(getRowSet().getGateway().open(getDataSource(), record, getTableName(), getDatabase(), MagicConstants.ShareMode.WRITE, MagicConstants.RepairMode.NORMAL, null));
	    	}
	    	catch (FileNotFoundException ioEx) {
	    		// A missing database file surfaces as an unchecked RuntimeException, not as a
	    		// DbError.
	    		throw new RuntimeException("The SQLite database couldn't be opened.", ioEx);
	    	}
	    }
	    
	    // mark the cursor holder as in use once the table is open
	    if (err.isSuccess())
	      cursor.acquire();

	    handleResult(err);
	    return err;
	}

}
