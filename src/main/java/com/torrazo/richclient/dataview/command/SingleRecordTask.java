/*
 * Adds a user locate range to the controller. The range's field id, made zero-based, picks a
 * LocateField from the engine segments. Read-only or visible fields add the raw range to pending
 * changes; other fields add a range built by buildRange to pending rows.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.AddUserLocateCommand;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.files.ScopeNode;
import com.torrazo.richclient.storage.sort.range.fields.LocateField;

/** Adds the range of a locate field to the controller's range lists. */
public class SingleRecordTask extends RangeCheck {

	@Override
	protected boolean isFormatted() {
		return true;
	}

	public SingleRecordTask(AddUserLocateCommand command) {
		super(command);

		// Field ids are one-based, so field id 1 gives index 0.
		index = (int) command.getRange().getFieldId() - 1;
		range = command.getRange();
	}

	@Override
	public Node execute() {
		LocateField field = (LocateField) getEngine().getSegments().get(index);

		if (field.isReadOnly() || field.isVisible()) {
			getController().getPendingChanges().add(range);
		} else {
			getController().getPendingRows().add(buildRange(range, field));
		}

		return new ScopeNode();
	}
}
