package com.torrazo.richclient.data;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.cache.DataView;
import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.files.FlowMonitorQueue;
import com.torrazo.support.MiscUtils;
import com.torrazo.support.Predicate;
import com.torrazo.unipaas.management.task.TaskFinder;
import com.torrazo.unipaas.management.task.TaskInfo;

import java.util.ArrayList;
import java.util.List;

/***
 *         MGDataRegistry holds the table of MGData's and maintains it.
 * 
 *         operations on the table includes add, delete (set to null), size and so on. The class also includes select
 *         dependent methods - for example find Task in the table of tasks.
 * 
 */
public class MGDataRegistry implements TaskFinder {

	// singleton instance
	private static MGDataRegistry instance = null;

	// holds all the MGData objects; a slot may hold null after its MGData was deleted
	private final java.util.ArrayList<MGData> mgDataList = new java.util.ArrayList<MGData>();

	/**
	 * currentMGData and currentIndex are set independently, so they may refer to different slots.
	 */
	private MGData currentMGData;
	private int currentIndex;
	/**
	 * Cursor for nextTask: iterIndex is the slot in mgDataList, iterSlot the task position inside
	 * that MGData.
	 */
	private int iterIndex;
	private int iterSlot;

	private MGDataRegistry() {
	}

	public final int getCurrentIndex() {
		return currentIndex;
	}

	public final void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	public final MGData getCurrentMGData() {
		return currentMGData;
	}

	public final void setCurrentMGData(MGData currentMGData) {
		this.currentMGData = currentMGData;
	}

	@Override
	public final TaskInfo findTaskByName(String taskName) {
		Task task = null;
		// Stops at the first MGData that yields a match. Null slots are skipped.
		for (int i = 0, c = size(); i < c && task == null; i++) {
			MGData mgData = getMGData(i);
			if (mgData != null) {
				task = mgData.findTask(taskName);
				// if search succeeded then break
			}
		}
		return task;
	}

	/**
	 * Drops the singleton, so the next getInstance builds an empty registry.
	 */
	public static void reset() {
		if (instance != null)
			instance = null;
	}

	public static MGDataRegistry getInstance() {
		if (instance == null) {
			synchronized (MGDataRegistry.class) {
				if (instance == null)
					instance = new MGDataRegistry();
			}
		}

		return instance;
	}

	public final void setMGDataAt(MGData mgData, int index, boolean isCurrent) {
		try {
			// The index may equal size() to append. Anything larger would leave a gap and is
			// refused.
			if (index < 0 || index > size()) {
				throw new Exception("Illegal MGData requested");
			}

			// This runs only after the index check passes.
			if (isCurrent) {
				setCurrentMGData(mgData);
			}

			if (index == size()) {
				mgDataList.add(mgData);
			} else {
				MGData old = getMGData(index);
				// An old MGData that is not yet loaded has its current task aborted and is marked
				// loaded before the slot is overwritten.
				if (old != null && !old.getLoaded()) {
					Task current = old.getCurrentTask();
					if (current != null) {
						current.abort();
					}
					old.markLoaded();
				}

				// put the new MGData instead
				mgDataList.set(index, mgData);
			}
		} catch (Throwable e) {
			// Rethrows the original throwable unchanged, so this method needs no throws clause.
			throw rethrowUnchecked(e);
		}
	}

	public final MGData getMGData(int i) {
		// An out-of-range index gives null, the same as a deleted slot.
		if (i >= 0 && i < size())
			return (mgDataList.get(i));
		else
			return null;
	}

	/**
	 * Returns the first null slot, or size() when there is none. Either value is accepted by
	 * setMGDataAt.
	 */
	public final int firstFreeIndex() {
		int i = 0;
		while (i < mgDataList.size() && mgDataList.get(i) != null)
			i++;
		return i;
	}

	public final int indexOfMGData(MGData mgData) {
		return mgDataList.indexOf(mgData);
	}

	/**
	 * Delete MGData and everything that depends on it.
	 * 
	 * @param mgdIdx
	 */
	public final void deleteMGData(int mgdIdx) throws Exception {
		if (mgdIdx < 0 || mgdIdx >= size()) {
			throw new Exception("in deleteMGData() illegal index: " + mgdIdx);
		}

		MGData mgd = getMGData(mgdIdx);
		if (mgd != null) {
			// Slot 0 and an MGData without a parent keep their slot; only their dependents are
			// deleted.
			if (mgdIdx > 0 && mgd.getParent() != null) {
				mgDataList.set(mgdIdx, null); // replace the item with null value.
				ClientManager.getInstance().removeTask(mgdIdx);
			}

			// delete all MGDatas that were linked to this mgd MGData.
			for (int i = 0; i < size(); i++) {
				// Recursion also removes grandchildren. Slots are nulled, never removed, so i
				// stays valid during the loop.
				MGData mgData = getMGData(i);
				if (mgData != null && mgData.getParent() == mgd)
					deleteMGData(i);
			}
		}
	}

	public final MGData getActiveMGData() {
		return (getMGData(getCurrentIndex()));
	}

	/**
	 * Search the flow for the task with the given id.
	 *
	 * @param taskId
	 * @param fieldsTableId
	 * @return the found task if found or null if not found
	 */
	@Override
	public final TaskInfo findTask(long taskId, int fieldsTableId) {
		Task task = null;
		for (int i = 0, c = size(); i < c && task == null; i++) {
			MGData mgData = getMGData(i);
			if (mgData != null) {
				// Only fieldsTableId is used for matching; taskId plays no part.
				task = mgData.findTaskByCode(fieldsTableId);
				// if search succeeded then break
			}
		}
		return task;
	}

	/**
	 * Get Task by its ID.
	 * 
	 * @param taskId
	 *            ID to search.
	 * @return Task found, if not found return null.
	 */
	public final Task getTaskById(int taskId) {
		// The id is passed as the code; the first argument is not used by findTask.
		return (Task) findTask(-1, taskId);
	}

	/**
	 * reset iterator to start task
	 */
	public final void resetIterator() {
		iterIndex = iterSlot = 0;
	}

	/**
	 * Get next task.
	 * 
	 * @return next task.
	 */
	public final Task nextTask() {
		// When the current MGData has no task at iterSlot, moves to the next non-null slot and
		// restarts at task 0. It returns null once past the last slot. Slots [A with 2 tasks,
		// null, B with 1] give A0, A1, B0, then null.
		MGData mgData = getMGData(iterIndex);
		if (mgData == null) {
			return null;
		} else {
			Task nextTask = mgData.getTask(iterSlot);
			// A null task inside an MGData also ends that MGData's walk.
			if (nextTask == null) {
				do {
					iterIndex++;
				} while (iterIndex < this.size() && getMGData(iterIndex) == null);

				// start over with the next MGData
				iterSlot = 0;
				return nextTask();
			} else {
				iterSlot++;
			}
			return nextTask;
		}
	}

	/**
	 * create xml with data of all mgData items
	 * 
	 * @param buf
	 *            StringBuilder
	 * @param fullXML
	 *            boolean
	 */
	public final void appendTo(StringBuilder buf, boolean fullXML) {
		// copy to xml only MGData items that are not marked as loaded
		for (int i = 0; i < size(); i++) {
			// Loaded MGData and null slots are left out. The flow monitor queue is written after
			// all of them.
			MGData mgData = getMGData(i);
			if (mgData != null && !mgData.getLoaded()) {
				mgData.writeTo(buf, fullXML);
			}
		}

		FlowMonitorQueue.getInstance().writeTo(buf);
	}

	public void cleanup() {
		// clear all mgData items (for GC to collect them)
		// the list itself is not cleared, so its size and indexes stay
		for (int i = 0; i < size(); i++) {
			MGData mgData = getMGData(i);
			if (mgData != null)
				mgData.getDataItems().clear();
		}
	}

	/**
	 * @return the number of MGData slots
	 */
	public final int size() {
		return mgDataList.size();
	}

	/**
	 * refresh all tasks data
	 */
	public final void refreshAll() {
		for (int i = 0; i < size(); i++) {
			MGData mgData = getMGData(i);
			if (mgData != null) {
				for (int t = 0; t < mgData.getTaskCount(); t++) {
					Task task = mgData.getTask(t);
					if (task != null) {
						((DataView) task.getTableInfo()).endTransaction();
					}
				}
			}
		}
	}

	/**
	 * Find all tasks in current flow whose name is the same as the given task's id.
	 * 
	 * @param task
	 *            Task.
	 * @return array list of tasks found.
	 */
	public final ArrayList<Task> findSameNamedTasks(Task task) {
		ArrayList<Task> sameNamedTasks = new ArrayList<Task>();
		String taskId = task.getTaskId();

		// Shares the registry cursor, so calling this restarts any walk in progress.
		resetIterator();
		for (Task nextTask = nextTask(); nextTask != null; nextTask = nextTask()) {
			// Compares the given task's id with each task's name. The task itself is included if
			// its name equals its id.
			if (taskId.equals(nextTask.getName())) {
				sameNamedTasks.add(nextTask);
			}
		}
		return sameNamedTasks;
	}

	public List<Task> findMatching(Predicate<Task> taskPredicate) {
		List<Task> matchingTasks = new ArrayList<Task>();
		for (MGData mgData : mgDataList) {
			// Loaded MGData are skipped here, unlike in forEachTask.
			if (mgData != null && !mgData.getLoaded()) {
				for (int i=0; i<mgData.getTaskCount(); i++) { 
					Task task = mgData.getTask(i);
					if (task != null && taskPredicate.test(task)) {
						matchingTasks.add(task);
					}
				}
			}
		}
		return matchingTasks;
	}

	/**
	 * Converts a task name to an id.
	 * 
	 * @param taskNameOrId
	 *            task name or an id.
	 * @return an id.
	 */
	public final String resolveName(String taskNameOrId) {
		TaskInfo taskInfo = findTaskByName(taskNameOrId);
		String res = taskInfo != null ? taskInfo.getTaskId() : taskNameOrId;
		return res;
	}
	
	public boolean isAnyRunning() {
		boolean result = false;
		// Stops at the first MGData with an unfinished current task. An empty registry gives
		// false.
		for (MGData mgData : mgDataList) {
			boolean mgDataRunning = mgData != null && mgData.hasUnfinishedCurrent();
			result = mgDataRunning;
			if (mgDataRunning)
				break;
		}
		return result;
	}
	
	public MGData getMainMGData() {
		MiscUtils.checkCondition("The main program must be processed before invoking this method.", mgDataList.size() > 0);
		Task task0 = getTaskById(0);
		MiscUtils.checkCondition("The main program must be processed before invoking this method.", task0 != null);
		// Requires task 0 to exist and sit on queue 0.
		MiscUtils.checkCondition("Main program is expected to be on MGData 0. Is this an error?", task0.getTaskQueueId() == 0);
		
		MGData res;
		if (!task0.isChildProgram()) {
			// Standard, direct execution of the main program
			res = mgDataList.get(0);
		} else {
			// the main program runs as a child program: use MGData 1, creating it if needed
			if (mgDataList.size() >= 2) {
				res = mgDataList.get(1);
			} else {
				// Reached only when exactly one slot exists, so index 1 equals size(): the new
				// MGData is appended and made current.
				res = new MGData(1, null, false);
				setMGDataAt(res, 1, true);				
			}
		}
		return res;
	}
	
	public void prepareAll() {
		
		for(int i = 0; i < mgDataList.size(); i++){
			MGData mgData = mgDataList.get(i);
			if (mgData != null && !mgData.getLoaded()) {
				Task currentTask = mgData.getCurrentTask();
				// Only the current task of each unloaded MGData is prepared, and only if it is not
				// ready and has no pending update.
				if (currentTask != null && !currentTask.isReady() && !currentTask.hasPendingUpdate())
					prepareTask(mgData.getCurrentTask());
				
			}
		}
	}

	/**
	 * Returns true when the task was inactive and a command for it was queued and processed.
	 */
	private boolean prepareTask(Task task) {
		boolean active = false;
		
		if (task.hasSubTasks()) {
			// check children; a child is visited again as long as it reports being prepared
			int j = 0;
			// j advances only when the child was already active. Each child is revisited until
			// processing its command has made it active.
			while (j < task.getChildTasks().getSize()) {
				if (!prepareTask(task.getChildTasks().getTask(j)))
					j++;
			}			
		}
		if (!task.isActive())
		{
			MGData container = task.getTaskContainer(); 
			Command command = CommandFactory.createCommand(task.getTaskId());
			container.getPendingItems().add(command);
			// The command is processed right away with a null argument.
			container.getPendingItems().process(null);
			active = true;
		}
		return active;
	}
	
	public interface TaskVisitor {
		void visit(Task task, Object parameter);
	}

	public void forEachTask(TaskVisitor taskVisitor, Object parameter) {
		// Tasks are collected first, so the visitor runs over a fixed list even if it changes
		// mgDataList. Any null returned by getTask is passed to the visitor as well.
		List<Task> tasks = new ArrayList<Task>();
		for (MGData mgData : mgDataList) {
			if (mgData != null) {
				for (int t = 0; t < mgData.getTaskCount(); t++) {
					tasks.add(mgData.getTask(t));
				}
			}
		}
		for (Task task : tasks) {
			taskVisitor.visit(task, parameter);
		}
	}

	// rethrows any throwable, checked or not, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original throwable propagates. The return
		// type only lets callers write throw.
		throw (T) thrown;
	}
}
