/*
 * Releases the cursor's result set through the gateway and unregisters it even if the gateway
 * fails. With no result set registered, nothing is released.
 */
package com.torrazo.richclient.data.command;

import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.j.d.model.RecordSet;

public class ReleaseCommand extends Command
{

  @Override
  public DbError execute()
  {
	  beforeExecute();
	    DbError err = new DbError();
	    RecordSet record = getRowSet().findResult(getCursor());
	    if (record != null)
	    {
	      err.setErrorCode(getRowSet().getGateway().releaseRecordSet(record));
	      getRowSet().removeResult(getCursor());
	    }
	    
	    handleResult(err);
	    return err;
	  
  }

          
}
