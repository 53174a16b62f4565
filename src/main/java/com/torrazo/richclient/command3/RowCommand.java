/*
 * Launches a task after pushing a grid control's edited text into its data field, which it then
 * sends as the only argument.
 */
package com.torrazo.richclient.command3;

import com.torrazo.richclient.argument.Argument;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.cache.Field;
import com.torrazo.richclient.command.ExecOperCommand;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.data.Task;
import com.torrazo.support.MiscUtils;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.management.task.TaskId;

public class RowCommand extends TaskCommand {

  ControlNode tableView;

  public RowCommand(TaskId taskId, com.torrazo.richclient.commands.Command command) {
    super(taskId);
    ExecOperCommand execOperCommand = (ExecOperCommand) command;
    // A null command passes the cast and is caught here; a command of another class fails the cast
    // first.
    MiscUtils.assertTrue(execOperCommand != null);
    Task task = (Task) ClientManager.getGuiListener().findTaskByName(execOperCommand.getTaskId());
    FormControl form = (FormControl) task.getRunContext();
    this.tableView = (ControlNode) form.getControls().getControl(execOperCommand.getHandlerIndex());

    this.setTaskKey(execOperCommand.getTaskId());
    this.setPageTitle(this.getTaskKey());
    // Row commands always open modally, while TaskCommand starts non-modal.
    this.setModal(true);
  }

  @Override
  public void execute() {
    // Get the field associated with the table view
    Field field = (Field) this.tableView.getDataField();

    // Get the control value as string
    String newValue = ClientManager.getControlText(tableView);
    String sqlValue = tableView.toDisplayText(newValue);

    // Set the null/not null indicator for the new value
    boolean isNull = (sqlValue == null);

    // Set the value into the data field
    try {
      final boolean isTriggerEvent = false;
      // The value is stored without triggering events. On failure the error is printed and the
      // task still launches with the field as it stands.
      field.setValue(sqlValue, isNull, false, isTriggerEvent, false);
    } catch (Exception e) {
      e.printStackTrace();
    }
    Argument argument = new Argument(field);
    // The field gets its new value before the argument is built from it, and this replaces any row
    // set given earlier.
    this.setRowSet(new ArgumentList(argument));
    super.execute();
  }

}
