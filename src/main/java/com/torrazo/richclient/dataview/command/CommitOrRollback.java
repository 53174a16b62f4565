package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.command.RollbackCommand;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.dataview.UpdateController;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.data.command.CommitCommand;
import com.torrazo.richclient.data.command.ValueFactory;
import com.torrazo.richclient.j.d.model.ErrorCode;
import com.torrazo.richclient.j.d.model.TransactionAction;

/**
 * Complete a transaction and push changes
 * 
 */
public class CommitOrRollback extends Action {
	/**
	 * The request itself; execute reads only its rollback type.
	 */
	private RollbackCommand mode;
	private Task transaction;
	/**
	 * Cleared before the ROLLBACK passes and set by commitOne when it changes the executor's
	 * wait-for-lock flag; decides whether the saved flag is written back.
	 */
	private boolean restoreLock;

	public RollbackCommand getMode() {
		return mode;
	}

	public void setMode(RollbackCommand mode) {
		this.mode = mode;
	}

	public Task getTransaction() {
		return transaction;
	}

	public boolean isRestoreLock() {
		return restoreLock;
	}

	public void setRestoreLock(boolean value) {
		this.restoreLock = value;
	}

	/**
	 * Creates a command to complete a transaction
	 * 
	 * @param command
	 */
	public CommitOrRollback(RollbackCommand command) {
		super(command);
		this.setMode(command);
	}

	@Override
	public Node execute() {
		DbError result = new DbError();

		// With no active transaction nothing is done and the empty DbError is returned.
		if (UpdateController.activeCount > 0) {
			result = abortTransaction(); // terminate current transaction
			// Later steps run only if the abort succeeded; otherwise the result is marked
			// TRANSACTION_ABORT.
			if (result.isRoot()) {
				if (getContext().getRowModel() != null) {
					// The requesting task is skipped by rollbackOne and commitOne, and commitOne
					// only changes the lock flag for its descendants.
					transaction = getContext().getRowModel().getTask();
					transaction.cancelEdit();
				}

				result = ValueFactory.createQueue(this.getSession()).execute();

				// perform rollback and commit on all pending rows
				//
				switch (getMode().getRollbackType()) {
					case CANCEL:
						// Every qualifying task is rolled back before any is refreshed in the
						// second pass.
						MGDataRegistry.getInstance().forEachTask(new MGDataRegistry.TaskVisitor() {
							@Override
							public void visit(Task task, Object param) {
								rollbackOne(task, param);
							}
						}, transaction);
						MGDataRegistry.getInstance().forEachTask(new MGDataRegistry.TaskVisitor() {
							@Override
							public void visit(Task task, Object param) {
								commitOne(task, param);
							}
						}, transaction);
						break;

					case ROLLBACK:
						// keep the executor flag so it can be restored afterwards
						boolean executorFlag = ClientManager.getInstance().getExecutor().isWaitForLock();
						setRestoreLock(false);
						// With a null parameter no task is excluded and every qualifying task
						// updates the lock flag.
						MGDataRegistry.getInstance().forEachTask(new MGDataRegistry.TaskVisitor() {
							@Override
							public void visit(Task task, Object param) {
								rollbackOne(task, param);
							}

						}, null);
						MGDataRegistry.getInstance().forEachTask(new MGDataRegistry.TaskVisitor() {
							@Override
							public void visit(Task task, Object param) {
								commitOne(task, param);
							}
						}, null);
						if (transaction != null) {
							getTransaction().fetchNonInteractiveSubTasks();
						}
						// The saved flag is written back only if commitOne changed it during this
						// pass.
						if (isRestoreLock()) {
							ClientManager.getInstance().getExecutor().setWaitForLock(executorFlag);
						}
						break;

					default:
						break;
				}
			}
			else {
				result.setErrorCode(ErrorCode.TRANSACTION_ABORT);
			}
		}

		return result;
	}

	/**
	 * Commit changes made in one data record of node(transaction) in blocks state
	 * 
	 * @param node
	 * @param param
	 */
	void commitOne(Task node, Object param) {
		// Exceptions are printed and swallowed per task so the registry walk continues.
		try {
			// a local table too: refreshView re-reads only a view with local data
			if (((com.torrazo.richclient.cache.DataView) node.getTableInfo()).hasMainTable() // not virtual
			&& !node.isTemporary() // not stream
			&& (node != (Task)param)) // not the one which requested the rollback
			{
				node.refreshView(true);

				if ((param == null) || node.isDescendantOf((Task)param)) {
					// commit if given node is null or is descendant of node that
					// started a transaction
					boolean waitForLock = (node.getMode() != 'D'
					&& node.isExclusive());
					ClientManager.getInstance().getExecutor().setWaitForLock(waitForLock);
					setRestoreLock(true);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rollback changes made in one data record of a node(transaction) in block state
	 * 
	 * @param node
	 * @param param
	 */
	void rollbackOne(Task node, Object param) {
		// Exceptions are printed and swallowed per task so the registry walk continues.
		try {
			if (((com.torrazo.richclient.cache.DataView) node.getTableInfo()).hasMainTable() // not virtual
			&& !node.isTemporary() // not stream
			&& (node != (Task)param)) // not the one which requested the rollback
			{
				node.cancelEdit();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return result of the abort request
	 */
	private DbError abortTransaction() {
		// Always asks for ABORT, whatever the rollback type, using this command's session.
		com.torrazo.richclient.data.command.Command command = new CommitCommand(TransactionAction.ABORT);
		command.setAppContext(this.getSession());
		return command.execute();
	}
}
