/*
 * Opens a data source through the gateway using the resolved description of the record definition.
 * The information string the gateway returns is kept for a later data-source-open error message.
 */
package com.torrazo.richclient.data.command;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.j.d.model.ErrorCode;
import com.torrazo.richclient.datasource.definition.FieldMeta;

public class OpenDataSourceCommand extends Command {

	String dataSourceInfo = "";

	@Override
	public DbError execute() {
		DbError err = new DbError();
		try {
			if (getCurrentRecord() != null) {
				FieldMeta record = (FieldMeta) getCurrentRecord().clone();
				resolveRecordText(record);
				Holder<String> fieldHolder = new Holder<String>(dataSourceInfo);
				err.setErrorCode(getRowSet().getGateway().openDataSource(record.getDescription(), fieldHolder));
				dataSourceInfo = fieldHolder.value;
			} else {
				// With no record definition for the location, the command gives a does-not-exist
				// error without calling the gateway.
				err.setErrorCode(ErrorCode.DATASOURCE_NOT_EXIST);
			}
		} catch (Exception e) {
			throw new UnsupportedOperationException();
		}
		handleResult(err);
		return err;
	}

	@Override
	public void handleResult(DbError err) {
	  super.handleResult(err);
	  // For this error, the first argument is replaced with the stored information string.
	  if (err.getErrorCode() == ErrorCode.DATASOURCE_OPEN) {
		err.setArgument(", data source: " + dataSourceInfo, 0);
	  }
	}

}
