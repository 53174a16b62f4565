/*
 * Sends a reset-user-range data view command for the task named by the "taskid" attribute; the
 * command holds no other state.
 */
package com.torrazo.richclient.command2;

import com.torrazo.richclient.argument.ValueListener;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.DataviewCommand;
import com.torrazo.richclient.dataview.DataOperation;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;

/**
 *  Responsible for applying reset range command<br>
 */
public class ResetRangeCommand extends BaseCommand {

	@Override
	public void setRecord(ValueListener valueListener) {
		Task task = (Task) MGDataRegistry.getInstance().findTaskByName(getLayoutCache());

		// Only the task id and the operation go into the command, and the server applies the
		// reset.
		DataviewCommand dataViewCommand = CommandFactory.createDataviewCommand(getLayoutCache(), DataOperation.RESET_USER_RANGE);
		
		// Send the command to server.
		task.getDataSender().execute(dataViewCommand);
	}

}
