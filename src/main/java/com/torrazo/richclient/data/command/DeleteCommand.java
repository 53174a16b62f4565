/*
 * Deletes the cursor's result row through the gateway once delete access is granted. A denied
 * check returns the read-only error without calling the gateway.
 */
package com.torrazo.richclient.data.command;

import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.j.d.model.AccessFlag;
import com.torrazo.richclient.j.d.model.RecordSet;
import com.torrazo.support.MiscUtils;

public class DeleteCommand extends Command {

@Override
public DbError execute() {
	 DbError err = new DbError();
	 beforeExecute();
	    err = checkAccess(AccessFlag.DELETE);

	      if (err.isSuccess())
	      {
	        // The cursor must already have a registered result set.
	        RecordSet row = getRowSet().findResult(getCursor());
	        MiscUtils.assertTrue(row != null);
	        err.setErrorCode(getRowSet().getGateway().delete(row));
	        handleResult(err);
	      }
	    
	    return err;
	 
}


}
