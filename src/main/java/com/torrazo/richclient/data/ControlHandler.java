/*
 * Base class for handlers that a Task calls back into at points such as init, show, update,
 * execute, cancel, hide and destroy. Subclasses must supply translation, the data view, property
 * support, dirty marking, linking and text resolution. The other hooks are empty or return fixed
 * defaults, for example DEFAULT from validate, false from accepts and true from canClose. execute
 * and applyState run in sequence: execute may first reset a placement property, then always calls
 * applyState to reinitialize the chunk size of the task's table view.
 */
package com.torrazo.richclient.data;

import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.cache.Field;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.Property;
import com.torrazo.richclient.dataview.DataView;
import com.torrazo.richclient.event.Event;
import com.torrazo.richclient.event.RtEvent;
import com.torrazo.richclient.files.ScopeNode;
import com.torrazo.support.LabelKeys;
import com.torrazo.unipaas.management.gui.MenuMarker;

public abstract class ControlHandler {

	public abstract String translate(String str);
	public abstract DataView getView(Task task);
	public abstract boolean isSupported(int propType);
	public abstract void markDirty(Task task);
	public abstract void onInit(Task task);
	public abstract void onUpdate(Task task, ArgumentList args);
	public abstract void onLink(Task task, Task to);

	public void enable(Task task) {
		task.setForceAll(true);
	}
	public void onCancel(Task task) {
	}
	
	public ScopeNode getFocusResult(Task task) {
		return task.getChunkReader().openTransaction('T');
	}
	
	public void onBeforeAction(Task task, ArgumentList args) {
	}

	public ScopeNode execute(Task task) {

        // Only an active task is handled. The parent's data sender is read only when the task's
        // own sender has no local data, so getParent must be non-null in that case.
        if (task.isActive() && (task.getDataSender().hasLocalData() || task.getParent().getDataSender().hasLocalData())) {
			task.getRunContext().getPlacementControl().peekProperty(286).setValue("0");
		}
		applyState(task);
		return ScopeNode.DEFAULT;
	}

	protected void notifyWindow(Task task, int propType, MenuMarker value)
	{
		if (task.getRunContext() != null) {
			task.getRunContext().setPropertyOnAll(propType, value);
		}
	}
	
	public void onCompleted(Task task) {
	}

	public ScopeNode validate(Task task) {
		return ScopeNode.DEFAULT;
	}

	public void applyState(Task task) {
		((com.torrazo.richclient.cache.DataView) task.getTableInfo()).initChunkSize();
	}

	public static void updateVisibility(Task task) {
		Property vis = task.findItem(619);
		// The task takes the boolean value of property 619 when it is not ready or has no
		// subtasks. A ready task with subtasks is set invisible whatever the property holds.
		task.setVisible(!task.isReady() ||  !task.hasSubTasks() ? vis.getValueBoolean() : false);
	}

	public void onHide(Task task) {
	}

	public void onDestroy(Task task) {
	}

	public static ScopeNode checkState(Task task) {
		task.selectStartupForm();
		// A hidden task gives TASK_HIDDEN. A visible one keeps DEFAULT unless its view controller
		// refuses to close it while its run context, cast to FormControl, is editing, which gives
		// FORM_EDITING.
		ScopeNode res = task.isVisible() ? ScopeNode.DEFAULT : new ScopeNode(LabelKeys.TASK_HIDDEN);
		if (res.isRoot() && !task.getViewController().canClose(task)) {
			FormControl form = (FormControl) task.getRunContext();
			if (form != null && form.isEditing()) {
				res = new ScopeNode(LabelKeys.FORM_EDITING);
			}
		}
		return res;
	}
	
	/**
	 * after the first chunk the task's records are in, and its controls' property expressions are computed from then on
	 * (TaskBase.evaluate); an empty view refreshes the display, which raises its Create Line (the rows are shown already)
	 */
	public void onShow(Task task) {
		task.setShowOnLoad(true);
		if (task.getTableInfo().isEmptyDataview())
			task.prepareLayout();
		else if (task.getForm() != null && !((FormControl) task.getForm()).hasTableControl()) // no rows to give them (FormControl.refreshPage)
			((FormControl) task.getForm()).refreshTable('R');
	}

	public void onEvent(Task task, ControlNode control) {
	}

	public boolean accepts(RtEvent evt) {
		return false;
	}

	public Task getParent(Task task) {
		return null;
	}
	public void onCreate(Task task) {
	}
	public void onDataChanged(Task task, Field field)
	{
	}

	public void onFlag(Task task, boolean flag) {
	}
	
	public void setFlags(Task task, boolean flag, boolean flag2) {
		task.closeForm(flag, flag2);
	}
	
	public abstract String resolveText(Task task, String str, Event evt);

	/** whether the task with the given id runs on the server */
	public boolean isRemoteTask(String taskId) {
		return true;
	}

	public boolean canClose(Task task) {
		return true;
	}
}
