/*
 * Writes the cursor's values to the registered result record, then updates it through the gateway
 * once update access is granted. Before the update, each time-string field that is flagged
 * modified and has a nonzero linked field id gets its linked field flagged modified too.
 */
package com.torrazo.richclient.data.command;

import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.j.d.model.AccessFlag;
import com.torrazo.richclient.j.d.model.RecordSet;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.support.MagicConstants;
import com.torrazo.support.MiscUtils;

public class UpdateCommand extends Command {

		@Override
		public DbError execute() {
		    DbError err = new DbError();

		    beforeExecute();

		    err = checkAccess(AccessFlag.UPDATE);

		    if (err.isSuccess())
		    {
		      RecordSet record = getRowSet().findResult(getCursor());
		      MiscUtils.assertTrue(record != null);
		      fillValues(record);

		      // mark the field linked to each modified time-string field as modified too
		      for (int i = 0; i < record.getDefinition().getFields().size(); i++)
		      {
		    	  DbField field = record.getDefinition().getFields().get(i);
		    	  // Check if we have a modified time-string field.
		         if (field.getType() == MagicConstants.FieldType.TIME_STRING)
		         {
		            if (field.getLinkedFieldId() != 0l)
		            {
		            	// Column flags are indexed like the fields and hold Boolean modified
		            	// marks.
		            	if (((Boolean)record.getDefinition().getColumnFlags().get(i)).booleanValue())
		            	 {
		                  // Found the time-string field, find the linked field ID inside the data source.
		            		int j;
		                  // The linked field is found by comparing each field's id, looked up in
		                  // the data source by its data source index, with the linked id; the
		                  // first match wins.
		                  for (j = 0; j < record.getDefinition().getFields().size(); j++)
		                  {
		                	  DbField nrField = record.getDefinition().getFields().get(j);
		                     if (getDataSource().fields.get(nrField.getDataSourceIndex()).getId() == field.getLinkedFieldId())
		                     {
		                        break;
		                     }
		                  }
		                  // When no field matches, j equals the field count and no flag changes.
		                  if (j < record.getDefinition().getFields().size())
		                  {
		                     record.getDefinition().getColumnFlags().set(j, true);
		                  }
		            	}
		            }
		         }
		      }

		      err.setErrorCode(getRowSet().getGateway().update(record));
		      handleResult(err);
		    }

		    return err;
	}

}
