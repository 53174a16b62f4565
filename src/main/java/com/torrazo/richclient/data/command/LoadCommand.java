/*
 * Loads a regular-linked record set built from the cursor's record through the gateway and
 * registers it under the cursor, so later commands can look it up. Nothing is registered on
 * failure.
 */
package com.torrazo.richclient.data.command;

import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.j.d.model.LinkType;
import com.torrazo.richclient.j.d.model.RecordSet;
import com.torrazo.richclient.datasource.definition.FieldMeta;

/**
 * Creates a record set for the cursor and registers it with the connection.
 */
public class LoadCommand extends Command {

	@Override
	public DbError execute() {
		beforeExecute();

		RecordSet set = new RecordSet(getCursor().getRecord());
		set.setLinkType(LinkType.REGULAR);
		DbError err = new DbError();
		FieldMeta record = (FieldMeta) getCurrentRecord().clone();
		resolveRecordText(record);
		err.setErrorCode(getRowSet().getGateway().load(set, record));

		if (err.isSuccess())
			getRowSet().addResult(getCursor(), set);

		handleResult(err);
		return err;
	}

}
