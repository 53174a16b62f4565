/*
 * Fetches the cursor's result record through the gateway and, on success, copies its values to the
 * cursor in view form.
 */
package com.torrazo.richclient.data.command;

import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.j.d.model.AccessFlag;
import com.torrazo.richclient.j.d.model.ErrorCode;
import com.torrazo.richclient.j.d.model.RecordSet;
import com.torrazo.support.MiscUtils;

public class FetchCommand extends RecordCommand
  {

  @Override
  public DbError execute()
  {
	    beforeExecute();

	    DbError err = new DbError();
	    RecordSet record = getRowSet().findResult(getCursor());
	    MiscUtils.assertTrue(record != null);

	    // mark the record for a dummy fetch
	    record.getDefinition().addAccess(AccessFlag.DUMMY_FETCH);

	    err.setErrorCode(getRowSet().getGateway().fetch(record));
	    if (err.isSuccess())
	    {
	    	copyRecordValues(record);
	    	
	      afterExecute();
	    }
	    else if (err.getErrorCode() != ErrorCode.NO_RECORD) {
	      // Reached for failures other than a missing record; a missing record is returned without
	      // error arguments.
	      handleResult(err);
	    }

	    return err;	  
  }
          
}
