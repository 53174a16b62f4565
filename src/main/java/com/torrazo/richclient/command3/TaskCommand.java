/*
 * Describes a task to open and, on execute, turns it into a task URL and dispatches the input
 * command built from it. The description holds a TaskId plus row set, data context, key, title,
 * page name, record index and modality. The session controller decides whether the task may run.
 * If it may not, a cannot-run dialog is shown for the task registered under the task key.
 */
package com.torrazo.richclient.command3;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.cache.Field;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.offline.tasks.TaskController;
import com.torrazo.support.LabelKeys;
import com.torrazo.unipaas.management.task.TaskId;

public class TaskCommand extends Command {

  // The caller program id
  private TaskId taskInfo;

  private ArgumentList rowSet;

  private Field dataContext;

  public TaskId getTaskInfo() {
    return taskInfo;
  }

  public void setTaskInfo(TaskId taskInfo) {
    this.taskInfo = taskInfo;
  }

  public ArgumentList getRowSet() {
    return rowSet;
  }

  public void setRowSet(ArgumentList rowSet) {
    this.rowSet = rowSet;
  }

  public Field getDataContext() {
    return dataContext;
  }

  public void setDataContext(Field dataContext) {
    this.dataContext = dataContext;
  }

  // Determines if this task is modal or not
  protected boolean isModal() {
    return modal;
  }

  protected void setModal(boolean modal) {
    this.modal = modal;
  }

  protected String getTaskKey() {
    return taskKey;
  }

  protected void setTaskKey(String taskKey) {
    this.taskKey = taskKey;
  }

  public String getPageTitle() {
    return pageTitle;
  }

  public void setPageTitle(String pageTitle) {
    this.pageTitle = pageTitle;
  }

  public String getPageName() {
    return pageName;
  }

  public void setPageName(String pageName) {
    this.pageName = pageName;
  }

  public int getRecordIndex() {
    return recordIndex;
  }

  public void setRecordIndex(int recordIndex) {
    this.recordIndex = recordIndex;
  }

  private boolean modal;

  private String taskKey;

  private String pageTitle;

  private String pageName;

  private int recordIndex;

  public TaskCommand(TaskId taskId) {
    this.setTaskInfo(taskId);
    this.setModal(false);
    // createInputCommand receives Integer.MIN_VALUE here unless setRecordIndex is called.
    this.recordIndex = Integer.MIN_VALUE;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void execute() {
    // check whether the task can be executed
    if (ClientManager.getInstance().getLayoutCache().getSession().getController().canExecute(taskInfo)) {

      // The same session controller that approved the task supplies its xml id and tag list.
      String taskURL = buildTaskUrl(ClientManager.getInstance().getLayoutCache().getSession().getController(), this.getTaskInfo());

      // curCmd stays null when buildTaskUrl finds no xml id, and it is dispatched either way.
      com.torrazo.richclient.commands.Command curCmd = taskURL != null ?
          CommandFactory.createInputCommand(taskURL, this.getRowSet(), this.getDataContext(), this.isModal(), this.getTaskKey(), this.getPageTitle(),
              this.getRecordIndex(), this.getPageName()) : null;

      super.dispatch(curCmd);

    } else {// show the message that the user cannot run this task
      // The task key names the task the dialog is shown for. The ClientManager used for the dialog
      // is the unipaas one, not the richclient ClientManager used above.
      Task cu = (Task) MGDataRegistry.getInstance().findTaskByName(taskKey);
      com.torrazo.unipaas.ClientManager.showDialogByName(cu, LabelKeys.CANNOT_RUN_TASK, ClientManager.isStartedFromStudio());
    }
  }

  /**
   * Returns null when the controller has no xml id for the task. Otherwise, for xml id 12 and tag
   * list ab, the result is <taskURL xmlId="12" tagList="ab"></taskURL>.
   */
  public static String buildTaskUrl(TaskController pc, TaskId taskInfo) {

    String xmlId = pc.getXmlId(taskInfo);

    if (xmlId == null) {
      return null;
    }

    return "<taskURL xmlId=\"" + xmlId + "\" tagList=\"" + pc.getTagList(taskInfo) + "\"></taskURL>";

  }
}
