/*
 * Translates commands from com.torrazo.richclient.commands into the executable commands of this
 * package. create picks a builder by runtime type, and event commands are then routed by event id.
 * Each builder reads registry, GUI listener or menu state to fill a TaskCommand, RowCommand,
 * CloseTaskCommand, ActionCommand or CloseAllCommand. A type or event id without a mapping ends in
 * UnsupportedOperationException.
 */
package com.torrazo.richclient.command3;

import com.prirara.java.elemnts.CastUtils;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.argument.Argument;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.command.EventCommand;
import com.torrazo.richclient.command.ExecMenuCommand;
import com.torrazo.richclient.command.ExecOperCommand;
import com.torrazo.richclient.command.LocateCommand;
import com.torrazo.richclient.command.RollbackCommand;
import com.torrazo.richclient.command.UnloadCommand;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.Property;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;
import com.torrazo.support.Logger;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.management.gui.ProgramItem;
import com.torrazo.unipaas.management.task.TaskId;

public class CommandFactory {

  public Command create(com.torrazo.richclient.commands.Command command) {

    Command c = null;
    // Types are tested in this order, so an object matching more than one check takes the first
    // matching branch.
    if (command instanceof ExecOperCommand) {
      c = createFromRecord((ExecOperCommand) command);
    } else if (command instanceof EventCommand) {
      c = createFromQuery((EventCommand) command);
    } else if (command instanceof ExecMenuCommand) {
      c = createTaskCommand((ExecMenuCommand) command);
    } else if (command instanceof UnloadCommand) {
      c = createDefault(command);
    } else {
      Logger.getInstance().errorWithTrace(String.format("Unsupported command: %s", command.toString()));
      throw new UnsupportedOperationException();
    }
    return c;
  }

  /**
   * The parent task comes from the menu component id. The program item is found by menu UUID among
   * that parent's menus, and the TaskId is built from the item's flags2 and retries with 0 and
   * true.
   */
  public Command createTaskCommand(ExecMenuCommand command) {
    Task parent = MGDataRegistry.getInstance().getTaskById(command.getMenuComp());

    ProgramItem prg = (ProgramItem) ClientManager.getEventHandler().getTaskMenus(parent).findItemById(command.getMenuUuid());
    TaskId task = new TaskId(prg.flags2, prg.retries, 0, true);

    ArgumentList recordSet = buildRecordSet(command, prg, parent);

    TaskCommand cmd = new TaskCommand(task);
    cmd.setRowSet(recordSet);
    // Both the task key and the page title are the command's task id.
    cmd.setTaskKey(command.getTaskId());
    cmd.setPageTitle(command.getTaskId());
    return cmd;
  }

  private ArgumentList buildRecordSet(com.torrazo.richclient.commands.Command command, ProgramItem prg, Task parent) {
    ExecOperCommand execPublic = CastUtils.safeCast(ExecOperCommand.class, command);

    ArgumentList recordSet;
    // The locator's arguments are used when the cast gives an ExecOperCommand with a locator.
    // Otherwise the program item's argList is used, and null is returned when it has none.
    if (execPublic != null && execPublic.getOperationLocator() != null) {
      recordSet = execPublic.getOperationLocator().getArgs();
    } else if (prg.argList != null) {
      recordSet = new ArgumentList();
      Argument tmp;
      for (String s : prg.argList) {
        tmp = new Argument();
        try {
          tmp.fillData(s, parent);
        } catch (Exception e) {
          e.printStackTrace();
        }
        recordSet.add(tmp);
      }
    } else {
      recordSet = null;
    }
    return recordSet;
  }

  /**
   * A keyed operation locator yields a TaskCommand. With no locator, a handler index other than
   * Integer.MIN_VALUE yields a RowCommand. Anything else throws UnsupportedOperationException.
   */
  private Command createFromRecord(ExecOperCommand command) {
    TaskCommand cmd = null;
    if (command.getOperationLocator() != null) {
      if (command.getOperationLocator().hasKey()) {
        // the locator refers to an already existing task
        String taskId = command.getOperationLocator().getKey();

        // With a page name, the key is both task key and page title, and the page name and locator
        // arguments are passed on.
        if (!StringHelper.isNullOrEmpty(command.getOperationLocator().getPageName())) {
          cmd = new TaskCommand(command.getOperationLocator().getResult());
          cmd.setTaskKey(taskId);
          cmd.setPageTitle(taskId);
          cmd.setPageName(command.getOperationLocator().getPageName());
          cmd.setRowSet(command.getOperationLocator().getArgs());

        } else {
          // search location data
          Task existingTask = (Task) MGDataRegistry.getInstance().findTaskByName(taskId);
          // Without a page name, the task must already be registered under the key. Its creator's
          // id becomes the task key, while the key stays the page title and the locator's data
          // context is carried along.
          String creatorTaskId = existingTask.getCreator().getTaskId();// Id

          cmd = new TaskCommand(command.getOperationLocator().getResult());
          cmd.setRowSet(command.getOperationLocator().getArgs());
          cmd.setDataContext(command.getOperationLocator().getDataContext());
          cmd.setTaskKey(creatorTaskId);
          cmd.setPageTitle(taskId);
        }
      } else {
        throw new UnsupportedOperationException();
      }
    } else if (command.getHandlerIndex() != Integer.MIN_VALUE) {
      TaskId handler = buildRequest(command);
      cmd = new RowCommand(handler, command);
    } else
      throw new UnsupportedOperationException();
    return cmd;
  }

  /**
   * Resolves the task through the GUI listener and treats its run context as a form. Returns the
   * definition of item 58 of the control at the handler index; RowCommand repeats the same control
   * lookup.
   */
  private TaskId buildRequest(ExecOperCommand command) {
    Task task = (Task) ClientManager.getGuiListener().findTaskByName(command.getTaskId());
    FormControl form = (FormControl) task.getRunContext();
    ControlNode grid = (ControlNode) form.getControls().getControl(command.getHandlerIndex());
    // read the properties that define the detail program
    Property p = grid.findItem(58);
    return p.getDefinition();
  }

  /**
   * Item 183 of the control at the locate id gives the TaskId, and the control's layout becomes
   * the row set. The parent's id is used as key and title, and the parent's modality is copied.
   */
  private Command createFromDetail(LocateCommand command) {
    Task parent = (Task) ClientManager.getGuiListener().findTaskByName(command.getTaskId());
    // search for the detail program
    ControlNode actionControl = (ControlNode) ((FormControl) parent.getRunContext()).getControls().getControl(command.getLocateId());
    Property prop = actionControl.findItem(183);
    TaskCommand cmd = new TaskCommand(prop.getDefinition());
    cmd.setRowSet(actionControl.getLayout());
    cmd.setTaskKey(parent.getTaskId());
    cmd.setPageTitle(parent.getTaskId());
    cmd.setModal(parent.isModal());
    return cmd;
  }

  private Command createFromQuery(EventCommand command) {
    Command c = null;
    // Events 14 and 340 both close the task. 387 and 545 cast to RollbackCommand and
    // LocateCommand, so an object of another class with those ids throws ClassCastException.
    switch (command.getEventId()) {
      case 14:
      case 340:{
        c = new CloseTaskCommand(command.getTaskId());
        break;
      }
      case 387: {
        c = new ActionCommand((RollbackCommand) command);
        break;
      }
      case 545:{
        c = createFromDetail((LocateCommand) command);
        break;
      }
      default:
        throw new UnsupportedOperationException();
    }
    return c;
  }

  /**
   * The incoming command is not read; every UnloadCommand yields a new CloseAllCommand.
   */
  private Command createDefault(com.torrazo.richclient.commands.Command command) {
    CloseAllCommand task = new CloseAllCommand();
    return task;
  }
}
