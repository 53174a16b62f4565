/*
 * Reads the cursor's registered result record through the gateway and reports any failure through
 * handleResult. The record must already be registered for the cursor.
 */
package com.torrazo.richclient.data.command;

import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.j.d.model.RecordSet;
import com.torrazo.support.MiscUtils;

/**
 * Reads a record of the cursor.
 */
public class ReadCommand extends Command  {
  
  @Override
  public DbError execute() {
    beforeExecute();

    DbError err = new DbError();
    RecordSet record = getRowSet().findResult(getCursor());
    MiscUtils.assertTrue(record != null);
    err.setErrorCode(getRowSet().getGateway().read(record));
      
    if (err.isSuccess()) {
    }
    handleResult(err);
    return err;
  }
      
}
