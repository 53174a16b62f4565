/*
 * Asks the gateway to locate the search key in the data source, using a copy of the record
 * definition with its description resolved. Failures carry the data source name and the field
 * name.
 */
package com.torrazo.richclient.data.command;

import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.datasource.definition.FieldMeta;

public class LocateCommand extends Command {

	private String searchKey;
	
  @Override
  public DbError execute()
  {
	  DbError err = new DbError();
	    FieldMeta record = (FieldMeta) getCurrentRecord().clone();
	    resolveRecordText(record);
	    err.setErrorCode(getRowSet().getGateway().locate(getDataSource(), record, getSearchKey()));
	    handleResult(err);
	    return err;
	  
  }

public final String getSearchKey() {
	return searchKey;
}

public final void setSearchKey(String searchKey) {
	this.searchKey = searchKey;
}
          
}
