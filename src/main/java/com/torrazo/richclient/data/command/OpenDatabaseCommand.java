/*
 * Opens a database through the gateway by data source name, passing the field types, fields and
 * values. The values array the gateway returns replaces the public values field, and each non-null
 * entry is converted to view form. The public fields must be set before execute.
 */
package com.torrazo.richclient.data.command;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.j.d.model.ErrorCode;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.datasource.definition.FieldMeta;
import com.torrazo.support.FieldTypes;

public class OpenDatabaseCommand extends Command {

	public String dataSourceName;
	public FieldTypes.FieldType[] types;
	public Object[] values;
	public DbField[] fields;

	@Override
	public DbError execute() {
		DbError err = new DbError();
		try {
			if (getCurrentRecord() != null) {
				FieldMeta record = (FieldMeta) getCurrentRecord().clone();
				resolveRecordText(record);
				Holder<Object[]> fieldHolder = new Holder<Object[]>(values);
				err.setErrorCode(getRowSet().getGateway().openDatabase(record, dataSourceName, types, fieldHolder,
						fields));
				values = fieldHolder.value;

				// Convert the returned values from DB values to view values.
				for (int i = 0; i < values.length; i++) {
					if (values[i] != null) {
						// Values and fields are matched by index, so fields needs at least as many
						// entries as the returned values array.
						values[i] = getRowSet().getSqlStore().convertToView(fields[i], values[i]);
					}
				}
			} else {
				err.setErrorCode(ErrorCode.BAD_OPEN);
			}
		} catch (Exception e) {
			throw new UnsupportedOperationException();
		}
		if(getCurrentRecord() !=null) {
			handleResult(err);
		}
		return err;
	}

	@Override
	protected void handleResult(DbError err) {
		super.handleResult(err);

	}

}
