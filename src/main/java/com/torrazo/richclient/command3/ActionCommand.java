/*
 * Carries a rollback request to a task's chunk reader. The constructor copies the task id and
 * rollback type from a RollbackCommand. execute looks the task up by name when it runs and hands
 * that type over.
 */
package com.torrazo.richclient.command3;

import com.torrazo.richclient.command.RollbackCommand;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;

public class ActionCommand extends Command {

  String taskId;
  private RollbackCommand.RollbackType actionType;

  public RollbackCommand.RollbackType getActionType() {
    return actionType;
  }

  public void setActionType(RollbackCommand.RollbackType actionType) {
    this.actionType = actionType;
  }
  
  public ActionCommand(RollbackCommand command) {
    this.taskId = command.getTaskId();
    this.setActionType(command.getRollbackType());
  }

  @Override
  public void execute() {

    Task task = (Task) MGDataRegistry.getInstance().findTaskByName(this.taskId);
    task.getChunkReader().executeCommand(this.getActionType());
  }

}
