/*
 * Closes the data source's cursor through the connection gateway and releases the holder on
 * success. When no cursor is registered, an untouched error object is returned without reporting.
 */
package com.torrazo.richclient.data.command;

import com.torrazo.richclient.j.d.connection.CursorHolder;
import com.torrazo.richclient.j.d.connection.DbError;

public class CloseCommand extends Command {

	@Override
	public DbError execute() {
		beforeExecute();

		CursorHolder cursor = getRowSet().findCursor(getDataSource());
		DbError err = new DbError();

		if (cursor != null) {
			if (cursor.canClose())
				err.setErrorCode(getRowSet().getGateway().close(getDataSource()));

			if (err.isSuccess())
				cursor.release();

			handleResult(err);
		}

		return err;
	}

}
