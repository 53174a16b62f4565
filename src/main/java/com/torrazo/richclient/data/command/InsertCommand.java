/*
 * Inserts the cursor's values as a new row. Once insert access is granted, cursor values are
 * copied into the registered result record and passed to the gateway.
 */
package com.torrazo.richclient.data.command;

import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.j.d.model.AccessFlag;
import com.torrazo.richclient.j.d.model.RecordSet;
import com.torrazo.support.MiscUtils;

public class InsertCommand extends Command
  {

  
  @Override
  public DbError execute()
  {
	  DbError err = new DbError();
	    beforeExecute();

	    err = checkAccess(AccessFlag.INSERT);

	    if (err.isSuccess())
	    {
	      RecordSet record = getRowSet().findResult(getCursor());
	      MiscUtils.assertTrue(record != null);
	      fillValues(record);  
	      err.setErrorCode(getRowSet().getGateway().insert(record));
	      handleResult(err);
	    }

	    return err;
  }
          
}
