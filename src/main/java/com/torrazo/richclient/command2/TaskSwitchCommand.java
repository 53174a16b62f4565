/*
 * Closes a client task named by the server. setRecord aborts the task, marks its MGData loaded and
 * repaints its form, then restores the current registry index. When the closed task is the current
 * task of the current MGData, it first terminates the client. addAttribute excludes the task from
 * server data as soon as its task id is parsed.
 */
package com.torrazo.richclient.command2;

import com.torrazo.support.MagicConstants;
import com.torrazo.support.MiscUtils;
import com.torrazo.richclient.ClientController;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.argument.ValueListener;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.data.MGData;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;
import com.torrazo.unipaas.gui.low.ViewRegistry;

import lombok.SneakyThrows;

/**
 * Responsible for closing a task on the client.<br>
 */
public class TaskSwitchCommand extends BaseCommand {

	/**
	 * Set from "newTransOwner"; that task gets attachSortSlot before the close.
	 */
	private String getTransOwnerId;

	public TaskSwitchCommand() {
	}

	public TaskSwitchCommand(String oldTaskId) {
		super.setApplicationUrl(oldTaskId);
	}

	@Override
	@SneakyThrows
	public void setRecord(ValueListener valueListener) {
		MGDataRegistry mgDataTable = MGDataRegistry.getInstance();
		// The index that is current before the close. It is restored afterwards unless the closed
		// MGData was at that level, in which case its parent's level becomes current. E.g. prev 2,
		// closed level 2 with parent 1: index ends at 1; closed level 3: ends at 2.
		int prevIndex = MGDataRegistry.getInstance().getCurrentIndex();
		Task task = (Task) mgDataTable.findTaskByName(getLayoutCache());

		if (getTransOwnerId != null) {
			Task transOwner = (Task) mgDataTable.findTaskByName(getTransOwnerId);
			if (transOwner != null)
				transOwner.attachSortSlot();
		}

		boolean oldGUI = true;
		// Runs when the task exists or the session is inactive; in the second case the assert
		// still requires the task.
		if (task != null || !ClientManager.getInstance().getExecutor().isSessionActive()) {
			MiscUtils.assertTrue(task != null);

			MGData mgData = task.getTaskContainer();
			// the server ends the program the client runs: the session ends with it
			if (task == mgDataTable.getCurrentMGData().getCurrentTask() && ClientManager.getInstance().getExecutionState() != MagicConstants.AppState.TERMINATING) {
				ClientManager.getInstance().setExecutionState(MagicConstants.AppState.TERMINATING);
				ClientManager.getInstance().terminate();
			}
			task.abort();
			mgData.markLoaded();

			MGDataRegistry.getInstance().setCurrentIndex(mgData.getLevel());
			// oldGUI is true when the task is task 0 of the active MGData, read while the closed
			// task's level is current.
			oldGUI = task == MGDataRegistry.getInstance().getActiveMGData().getTask(0);
			ClientController.getInstance().repaintControl((FormControl) task.getForm(), oldGUI);
			MGDataRegistry.getInstance().setCurrentIndex(mgData.getLevel() == prevIndex && mgData.getParent() != null ? mgData.getParent().getLevel() : prevIndex);
			// its window, closed by the task's stop, was disposed before this abort: the dispose left the level (not loaded then)
			if (oldGUI && task.getForm() != null && ViewRegistry.getInstance().get(task.getForm()) == null)
				mgDataTable.deleteMGData(mgData.getLevel());

			// When no view is ready, the currently focused control becomes the active view.
			if (!ClientManager.getInstance().isViewReady()) {
				ControlNode focusedControl = ClientController.getFocusedControl();
				ClientManager.getInstance().setActiveView(focusedControl);
			}

		}

	}

	@Override
	public void addAttribute(String aKey, String aValue) {
		if (aKey.equals("newTransOwner"))
			getTransOwnerId = aValue;
		else
			super.addAttribute(aKey, aValue);

		// This runs after the superclass has stored the task id, so the lookup uses the new value.
		if (aKey.equals("taskid")) {
			Task task = (Task) MGDataRegistry.getInstance().findTaskByName(getLayoutCache());
			if (task != null)
				task.excludeFromServerData();
		}
	}

}
