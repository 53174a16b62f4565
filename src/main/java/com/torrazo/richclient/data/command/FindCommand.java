/*
 * Asks the gateway to find the search key in the data source. It uses a copy of the record
 * definition whose description has been resolved.
 */
package com.torrazo.richclient.data.command;

import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.datasource.definition.FieldMeta;

public class FindCommand extends Command
  {
  private String searchKey;
   
  public final String getSearchKey()
  {
    return searchKey;
  }

  public final void setSearchKey(String searchKey)
  {
    this.searchKey = searchKey;
  }

  
  @Override
  public DbError execute()
  {
    DbError err = new DbError();
    FieldMeta record = (FieldMeta) getCurrentRecord().clone();
    resolveRecordText(record);
    err.setErrorCode(getRowSet().getGateway().find(getDataSource(), record, getSearchKey()));
    handleResult(err);
    return err;
  }
  
  @Override
  protected void handleResult(DbError err)
  {
    // After the base fills the arguments on failure, the first one, the data source name, is
    // replaced with the search key.
    super.handleResult(err);
    if (!err.isSuccess())
      err.getArguments()[0] = getSearchKey();
  }
          
}
