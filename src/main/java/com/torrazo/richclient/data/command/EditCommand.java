/*
 * Puts the cursor's result record into edit mode through the gateway, then copies its values to
 * the cursor in view form whether or not the gateway succeeded.
 */
package com.torrazo.richclient.data.command;

import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.j.d.model.RecordSet;
import com.torrazo.support.MiscUtils;

public class EditCommand extends RecordCommand
  {

  @Override
  public DbError execute()
  {
	  beforeExecute();

	    DbError err = new DbError();
	    RecordSet record = getRowSet().findResult(getCursor());
	    MiscUtils.assertTrue(record != null);
	    err.setErrorCode(getRowSet().getGateway().edit(record));
	    copyRecordValues(record);  
	    afterExecute();
	    handleResult(err);
	    return err;	  
  }
          
}
