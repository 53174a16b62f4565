/*
 * When the connection at position 10 has cursors, marks it connected, takes the first cursor's key
 * as the data source, and starts a write transaction through the gateway.
 */
package com.torrazo.richclient.data.command;

import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.j.d.model.TransactionAction;

public class ReopenCommand extends Command {

	@Override
	public DbError execute() {
		DbError err = new DbError();

		setRecordPosition(10);

		boolean hasTransaction = getRowSet().hasCursors();

		if (hasTransaction) {
			setDataSource(getRowSet().firstCursorKey());
			beforeExecute();
			getRowSet().setConnected(hasTransaction);
			err.setErrorCode(getRowSet().getGateway().performTransaction(TransactionAction.OPEN_WRITE.getValue()));
			handleResult(err);
		}

		return err;
	}

}
