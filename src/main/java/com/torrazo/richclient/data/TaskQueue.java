package com.torrazo.richclient.data;

import com.torrazo.ResizableList;
import com.torrazo.richclient.ClientManager;

/**
 * this class is a collection of task instances
 */
public class TaskQueue
{

	private ResizableList tasks;

	/**
	 * Create a new table structure
	 */
	public TaskQueue()
	{
		tasks = new ResizableList();
	}
	
	/**
	 * Adds one task per consecutive "task" tag and stops at any other tag or at null. The tag is
	 * read again each round, so the loop ends only once init has moved the buffer past each task.
	 */
	public final void loadTasks(MGData mgData, ControlBinding controlBinding)
	{
		while( addTaskOfType(ClientManager.getInstance().getTextBuffer().getTagName(), mgData, controlBinding) );
	}

	private boolean addTaskOfType(String type, MGData mgData, ControlBinding controlBinding)
	{
		boolean isTask = false;

		if (type != null) {
			if (type.equals("task")) {
				ClientManager.getInstance();
				Task newTask = new Task();
				// The task is in the list before init runs.
				tasks.add(newTask);
				newTask.init(mgData, controlBinding);
				isTask = true;
			}
		}
		return isTask;
	}
	
	public final void addTask(Task newTask) {
		tasks.add(newTask);
	}
	
	public final void removeTask( Task task)
	{
		tasks.remove(task);
	}
	
	public final Task findTask(String taskName)
	{
		Task task;
		
		for (int i = 0; i < tasks.size() ; i++ )
		{
			task =(Task) tasks.get(i);
			
			// Matches on task id, not name. A null argument never matches.
			if (taskName != null && taskName.equals(task.getTaskId()))
				return task;
			
		}

		task = null;
		
		return task;
	}
	
	/**
	 * Get task from appropriate entry
	 * 
	 * @param i
	 *            index in the task list
	 * @return the task at that index, or null if the index is out of range
	 */
	public final Task getTask(int i)
	{
		return (i >= 0 && i < tasks.size()) ? (Task) tasks.get(i) : null;
	}

	/**
	 * Get the size of task array
	 * 
	 * @return task array size
	 */
	public final int getSize()
	{
		return tasks.size();
	}

	public final void writeTo(StringBuilder buf)
	{
		for (int i = 0; i < getSize(); i++)
		{
			getTask(i).appendTaskXml(buf);
		}
	}

	/**
	 * @param task
	 * @param pos
	 */
	public final void setTask(Task task, int pos)
	{
		// Grows the list to pos + 1 when needed; e.g. size 2 and pos 4 gives size 5, and positions
		// 2 and 3 are left as resize fills them.
		if (tasks.size() <= pos)
			tasks.resize(pos + 1);
		tasks.set(pos, task);
	}
}
