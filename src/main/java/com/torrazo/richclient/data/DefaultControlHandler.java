/*
 * Default ControlHandler that returns text unchanged, uses the record view of the task's data
 * sender and supports no property types. Its execute forces a refresh when the sender has no local
 * data, runs the base execute, sends property 303 to all controls of the run context, and makes
 * the window modal once the task container reports complete. Cancel runs a CANCEL rollback through
 * the chunk reader.
 */
package com.torrazo.richclient.data;

import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.cache.FieldsTable;
import com.torrazo.richclient.command.RollbackCommand;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.dataview.DataView;
import com.torrazo.richclient.event.Event;
import com.torrazo.richclient.files.ScopeNode;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.management.gui.PropTableAdapter;

public class DefaultControlHandler extends ControlHandler {

	@Override
	public String translate(String str) {
		return str;
	}

	@Override
	public DataView getView(Task task) {
		return task.getDataSender().getRecordView();
	}

	@Override
	public boolean isSupported(int propType) {
		return false;
	}

	@Override
	public void markDirty(Task task) {
		task.setNeedsRefresh(true);
	}

	@Override
	public void onInit(Task task) {
	}

	@Override
	public void onLink(Task task, Task to) {
		FieldsTable fieldsTable = (FieldsTable) task.getTableInfo()
				.getFieldsTab();
		fieldsTable.clearClientViews();
	}

	@Override
	public void onUpdate(Task task, ArgumentList args) {
		// This is the same test as in the base execute, but the parent's sender is checked first.
		// An active task must therefore have a non-null parent here.
		if (task.isActive() && (task.getParent().getDataSender().hasLocalData() || task.getDataSender().hasLocalData())) {
			task.setArguments(((ControlNode)task.getRunContext().getPlacementControl()).getLayout());
		}	
	}

	@Override
	public ScopeNode execute(Task task) {
		if (!task.getDataSender().hasLocalData())
			task.getDataSender().setForceRefresh(true);
		ScopeNode res = super.execute(task);
		notifyWindow(task, 303, new PropTableAdapter(task.getRunContext()));
		if (task.getTaskContainer().getComplete() && task.getRunContext() != null)
			task.getRunContext().setFormType(GuiEnums.WindowType.MODAL);
		return res;
	}

	@Override
	public Task getParent(Task task) {
		// Gives the task that owns the selected view's row model. When there is no row model, the
		// task itself is returned.
		return task.getDataSender().selectView().getRowModel() != null ? task
				.getDataSender().selectView().getRowModel().getTask() : task;
	}

	@Override
	public String resolveText(Task task, String str, Event evt) {
		return str;
	}
	
	@Override
	public void onCancel(Task task) {
		task.getChunkReader().executeCommand(RollbackCommand.RollbackType.CANCEL);
	}
}
