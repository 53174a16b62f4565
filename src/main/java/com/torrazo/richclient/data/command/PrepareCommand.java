/*
 * Asks the gateway to prepare the data source together with a second data source. It uses a copy
 * of the record definition whose description has been resolved, and reports failures like the
 * other commands.
 */
package com.torrazo.richclient.data.command;

import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.FieldMeta;

public class PrepareCommand extends Command {
 
	private DataSourceDef dataSource2;

	public final DataSourceDef getDataSource2() {
		return dataSource2;
	}

	public final void setDataSource2(DataSourceDef searchDsn) {
		this.dataSource2 = searchDsn;
	}

	@Override
	public DbError execute() {
    DbError err = new DbError();
    FieldMeta record = (FieldMeta) getCurrentRecord().clone();
    resolveRecordText(record);
    err.setErrorCode(getRowSet().getGateway().prepare(getDataSource(), getDataSource2(), record));
    handleResult(err);
    return err;
	}

}
