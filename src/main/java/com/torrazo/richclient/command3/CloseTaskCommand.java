/*
 * Closes a task by dispatching the command built for its id. If the closing task is the current
 * task of the current MGData, the client is terminated first.
 */
package com.torrazo.richclient.command3;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;

public class CloseTaskCommand extends Command {

  String taskId;

  public CloseTaskCommand(String commId) {
    this.taskId = commId;
  }
  
  @Override
  public void execute() {
    // terminate the client when the closed task is the current task
    Task dying = (Task) MGDataRegistry.getInstance().findTaskByName(taskId);
    Task curr = MGDataRegistry.getInstance().getCurrentMGData().getCurrentTask();
    if (dying == curr){
      ClientManager.getInstance().terminate();
    }

    // CommandFactory here is the one in com.torrazo.richclient.command, not the factory in this
    // package.
    this.dispatch(CommandFactory.createCommand(taskId));
  }

}
