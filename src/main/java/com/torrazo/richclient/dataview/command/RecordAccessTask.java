package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.cache.Field;
import com.torrazo.richclient.command.ExecOperCommand;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.files.ScopeNode;
import com.torrazo.richclient.data.sort.LocateSearch;
import com.torrazo.support.LabelKeys;
import com.torrazo.support.MagicConstants.OpenMode;
import com.torrazo.unipaas.management.data.RecordNavigator;

/**
 * This class checks the record modification access rights for tables accessed
 * by the task.
 */
public class RecordAccessTask extends Action {

	Field table;

	public Field getTable() {
		return table;
	}

	public RecordAccessTask(ExecOperCommand command) {
		super(command);

		table = command.getOperationLocator().getField();
	}

	/**
	 * Virtual fields are always allowed. A link field is allowed with CREATE, or with WRITE when
	 * the current row has no linked record. Everything else is refused.
	 */
	@Override
	public Node execute() {
		Node result;

		if (getTable().isVirtual()) { // always allowed
			result = new ScopeNode();

		} else {
			if (table.isLinkField()) {
				// A block must be mapped at the link index.
				LocateSearch navigator = getEngine().getBlockMap().get(table.getLinkIndex());

				RecordNavigator currentPosition = getCurrentState().getCurrentRecord();

				// Allowed with WRITE access when there is no linked record, or
				// with CREATE access.
				if ((navigator.checkModifyAllowed().getLinkMode() == OpenMode.WRITE && navigator.fetchRecord(currentPosition) == null)
						|| navigator.checkModifyAllowed().getLinkMode() == OpenMode.CREATE)
					return new ScopeNode();
			}

			result = new ScopeNode(LabelKeys.RECORD_MODIFY_NOT_ALLOWED);
		}

		return result;
	}
}
