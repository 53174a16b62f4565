/*
 * Ties a task panel to a query key derived from it. evaluate sends a recompute command for the
 * task, query and record id through the task's data sender, refreshes the panel when the resulting
 * node is the root, and returns that same result.
 */
package com.torrazo.richclient.argument;

import com.torrazo.richclient.cache.Record;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.RecomputeUnitCommand;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.files.ClassIdKey;
import com.torrazo.richclient.files.ClassIdKeys;
import com.torrazo.richclient.files.ScopeNode;
import com.torrazo.unipaas.management.gui.ControlProperty;

public class ObjectLink {
	ControlProperty guiObject; // GUI element
	private ClassIdKey query;

	public ObjectLink(Task task, int index) {
		guiObject = task.getPanelAt(index);
		query = ClassIdKeys.fromPanel(guiObject);
	}

	public final boolean evaluate(Task task, Record record) {
		RecomputeUnitCommand command = CommandFactory.createOperCommand(task.getTaskId(), query,
				record.getId());

		ScopeNode node = task.getDataSender().execute(command);

		if (node.isRoot()) {
			guiObject.refreshAll();
		}

		return node.isRoot();
	}
}
