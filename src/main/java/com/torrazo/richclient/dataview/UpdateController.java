/*
 * Manages a task's transaction slot, which is an ArgumentSlot kept as the row model of the task's
 * selected view, and sends transaction commands for it. ensureTable gives the view a slot by
 * reusing one found on the task or its parents, or by creating one when the task's mode property
 * allows it. readMode, isUpdateMode and applyMode decide which mode letter is used. The command
 * methods then send only when the slot meets their checks, several of which require the slot to
 * belong to the task. activeCount and pendingCount are static and are shared by every controller.
 */
package com.torrazo.richclient.dataview;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.ServerConnection;
import com.torrazo.richclient.argument.ArgumentSlot;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.DataviewCommand;
import com.torrazo.richclient.command.RollbackCommand;
import com.torrazo.richclient.command.TransactionCommand;
import com.torrazo.richclient.control.Property;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.files.ScopeNode;

/** Controls operations related to Updater operations. */
public class UpdateController {

	/** The task that owns this controller. */
	private Task owner;
	/**
	 * Static and shared across controllers; isActive and executeCommand act only while it is above
	 * zero.
	 */
	public static int activeCount;
	public static int pendingCount;

	/** returns the owner task. */
	public Task getOwner() {
		return owner;
	}

	public UpdateController(Task owner) {
		this.owner = owner;
	}

	public static boolean isActive() {
		return activeCount > 0;
	}

	/**
	 * Returns null only when neither the owner nor any parent has a row model; the first
	 * assignment matches the loop's first step.
	 */
	private ArgumentSlot findCurrentTable() {
		ArgumentSlot result = owner.getDataSender().selectView().getRowModel();
		Task currentTask = owner;

		// walks up the parent tasks; the outermost one that has a transaction wins
		while (currentTask != null) {
			ArgumentSlot model = currentTask.getDataSender().selectView().getRowModel();
			result = model != null ? model : result;
			currentTask = currentTask.getParent();
		}

		return result;
	}

	public void ensureTable() {
		// Acts only while the view has no slot, so an existing slot is never replaced.
		if (owner.getDataSender().selectView().getRowModel() == null) {
			ArgumentSlot transaction = findCurrentTable();
			// A new slot is made only when no task in the chain has one and the assigned mode
			// letter is 'T' or 'P'. Otherwise the view gets the found slot, or null.
			if (transaction == null && isUpdateMode(readMode(true), true)) {
				transaction = new ArgumentSlot(owner, owner.getTaskId(), true);
				applyMode(transaction, true);
			}

			owner.getDataSender().selectView().setRowModel(transaction);
		}
	}

	/**
	 * Checks whether the given transaction mode is accepted.
	 */
	public boolean isUpdateMode(char mode, boolean assigned) {
		// With assigned true, 'O' is rejected, so readMode's default 'O' never leads ensureTable
		// to create a slot.
		if (assigned)
			return mode == 'T' || mode == 'P';
		else
			return mode == 'T' || mode == 'P' || mode == 'O';
	}

	public void applyMode(ArgumentSlot transaction, boolean assigned) {
		char mode = readMode(assigned);
		if (transaction != null && isUpdateMode(mode, assigned))
			transaction.setMode(mode);
	}

	public char readMode(boolean assigned) {
		// 'O' is used when property 207 is missing or its chosen value is null; otherwise only the
		// first char counts, so a value "TX" gives 'T'.
		char result = 'O';
		Property mode = owner.findItem(207);
		if (mode != null) {
			// assigned selects the property's studioValue; otherwise its current getValue result
			// is used.
			String value = assigned ? mode.studioValue : mode.getValue();
			if (value != null)
				result = value.charAt(0);
		}

		return result;
	}

	public ScopeNode cancelIfNeeded(Task server) {
		ScopeNode result = new ScopeNode();

		ArgumentSlot transaction = owner.getDataSender().selectView().getRowModel();
		// The rollback runs through the given server task's chunk reader only when the owner's
		// slot belongs to that server task; otherwise an empty ScopeNode is returned.
		return transaction != null && transaction.isOwner(server)
				? server.getChunkReader().executeCommand(RollbackCommand.RollbackType.CANCEL) : result;
	}

	public ScopeNode openTransaction(char mode) {
		ScopeNode result = new ScopeNode();

		if (owner.getDataSender().hasLocalData()) {
			ensureTable();
			ArgumentSlot transaction = owner.getDataSender().selectView().getRowModel();
			// Mode 'F' accepts any slot mode; any other letter must equal the slot's mode.
			if (transaction != null && transaction.isOwner(getOwner()) && (mode == 'F' || transaction.getMode() == mode)) {
				DataviewCommand command = CommandFactory.createDataviewCommand(owner.getTaskId(), DataOperation.OPEN_TRANSACTION);
				result = owner.getDataSender().selectView().execute(command);
			}
		}

		return result;
	}

	/**
	 * Runs the local updates and, when they succeed, the transaction command on
	 * the record view and then on the task view.
	 * 
	 * @return always false
	 */
	public boolean executeLocalUpdates(boolean flag, char mode, boolean isUpdate) {
		int type;

		// Cast to char when sent: 65 becomes 'A' for an update and 67 becomes 'C' otherwise.
		type = isUpdate ? 65 : 67;

		ScopeNode result = buildExecuteCommand();

		// If the local updates give no root result and the owner has no pending update, execution
		// is stopped and no transaction command is sent.
		if (!result.isRoot() && !getOwner().hasPendingUpdate()) {
			ClientManager.getInstance().getExecutor().setStopExecution(true);
		} else {
			if (result.isRoot()) {
				Holder<ScopeNode> wrapper = new Holder<>(result);
				// The record view goes first; the task view runs only if the result in the holder
				// is still root, so a non-root record-view result skips it.
				boolean isDatabasePresent = executeOnView(owner.getDataSender().getRecordView(), flag, mode, (char) type, wrapper);
				if (wrapper.value.isRoot())
					executeOnView(owner.getDataSender().selectView(), flag, mode, (char) type, wrapper);

				// When the record view sent nothing, the mode is 'P' and the table reports
				// server-computed old records, the client view runs while the task is detached;
				// finally restores detached even if execute throws.
				if (!isDatabasePresent && mode == 'P' && ((com.torrazo.richclient.cache.DataView) owner.getTableInfo()).getOldRecCount() > 0
						&& ((com.torrazo.richclient.cache.DataView) owner.getTableInfo()).isComputedOnServer()) {
					try {
						owner.setDetached(true);
						owner.getClientView().execute(ServerConnection.TaskMode.TASKS_AND_COMMANDS);
					} finally {
						owner.setDetached(false);
					}
				}
			}
		}

		return false;
	}

	public ScopeNode buildExecuteCommand() {
		DataviewCommand command = CommandFactory.createDataviewCommand(owner.getTaskId(), DataOperation.EXECUTE_LOCAL_UPDATES);
		ScopeNode result = owner.getDataSender().execute(command);
		return result;
	}

	public boolean executeOnView(DataView view, boolean flag, char mode, char type, Holder<ScopeNode> result) {
		// Returns whether the command was sent; the caller's result holder changes only in that
		// case.
		boolean result1 = true;
		Holder<ScopeNode> wrapper = new Holder<>(null);

		ArgumentSlot table = view.getRowModel();
		// The slot must exist, be checked, belong to the owner and have the given mode. The owner
		// must also not be detached, so a nested send on the same owner is refused while one runs.
		if (table != null && !owner.isDetached() && table.isChecked() && table.isOwner(owner) && table.getMode() == mode) {
			TransactionCommand command = CommandFactory.createCharCommand(type, owner.getTaskId(), flag, mode);
			try {
				owner.setDetached(true);
				result.value = view.execute(command);
			} finally {
				owner.setDetached(false);
			}
		} else
			result1 = false;

		return result1;
	}

	public ScopeNode executeCommand(RollbackCommand.RollbackType type) {
		ScopeNode result = new ScopeNode();

		ArgumentSlot table = owner.getDataSender().selectView().getRowModel();
		// Uses the task id of the slot's owner, which can be a parent task when ensureTable reused
		// a parent's slot, and falls back to this owner's id when there is no slot.
		String taskId = table != null ? table.getOwner().getTaskId() : owner.getTaskId();

		if (activeCount > 0) {
			RollbackCommand command = CommandFactory.createBoundCommand(taskId, type);
			result = owner.getDataSender().selectView().execute(command);
		}

		return result;
	}

	/**
	 * Promotes the task to a pending update if needed by the specified
	 * transaction type.
	 */
	public void promoteToPending(Holder<Character> mode) {
		final Task task = owner;
		// Only a task with no initial direction and mode 'O' changes. It gets a fresh record-view
		// slot set to 'P', and the caller's holder becomes 'P' too.
		if (task.getInitialDirection() == null && mode.value.equals('O')) {
			task.getDataSender().getRecordView().setRowModel(new ArgumentSlot(task, task.getTaskId(), false));
			task.getDataSender().getRecordView().getRowModel().setMode('P');
			mode.value = 'P';
		}
	}

}
