/*
 * Gives fetch and edit commands a shared step that copies each result record value to the cursor
 * metadata by index. Non-null values are converted to view form; null ones only get the null flag
 * and keep their previous value.
 */
package com.torrazo.richclient.data.command;

import com.torrazo.richclient.j.d.model.FieldValue;
import com.torrazo.richclient.j.d.model.FieldValueList;
import com.torrazo.richclient.j.d.model.RecordSet;

/**
 * Base class for commands that copy the record values back to the cursor.
 */
public abstract class RecordCommand extends Command {
	protected void copyRecordValues(RecordSet record) {
		FieldValueList recordValues = record.getValues();
		FieldValueList cursorValues = getCursor().getMetadata().getValues();

		for (int i = 0; i < recordValues.size(); i++) {
			FieldValue cursorValue = cursorValues.getValue(i);
			cursorValue.setNull(recordValues.isNull(i));

			if (!cursorValue.isNull())
				cursorValue
						.setValue(getRowSet().getSqlStore().convertToView(
								record.getDefinition().getFields().get(i),
								recordValues.getValue(i).getValue()));
		}
	}
}
