/*
 * Refreshes a task at the server's request: setRecord either marks the task to skip its post or
 * has the parent refresh it, unless a global switch suppresses this.
 */
package com.torrazo.richclient.command2;

import com.torrazo.support.MiscUtils;
import com.torrazo.richclient.argument.ValueListener;
import com.torrazo.richclient.cache.DataView;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;

/**
  * Responsible for refreshing the task on client.<br>
 */
public class RefreshCommand extends BaseCommand{

	/**
	 * Shared by all instances; while it is true, setRecord does nothing after its assert.
	 */
	public static boolean suppressRefresh = false;

	@Override
	public void setRecord(ValueListener valueListener) {
		Task task = (Task) MGDataRegistry.getInstance().findTaskByName(getLayoutCache());

		MiscUtils.assertTrue(task.isActive());
		
		if (!RefreshCommand.suppressRefresh && task.isForceAll() && !task.isExecuting()) 
		{
			// A valid current record only sets skip-post. Otherwise bypass is cleared, the parent
			// refreshes this task, and then bypass is set again.
			if (((DataView) task.getTableInfo()).getCurrRecOrFail().isValid())
				task.setSkipPost(true);
			else 
			{
				task.setBypassed(false); 
				task.getParentTask().refreshSubTask(task, true);
				task.setBypassed(true);
			}
		}
		
	}

}
