package com.torrazo.richclient.session;

import com.torrazo.richclient.command.AddUserLocateCommand;
import com.torrazo.richclient.command.AddUserRangeCommand;
import com.torrazo.richclient.command.AddUserSortCommand;
import com.torrazo.richclient.command.DataviewCommand;
import com.torrazo.richclient.command.SortCommand;
import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.dataview.DataOperation;
import com.torrazo.richclient.dataview.DataView;
import com.torrazo.richclient.data.sorting.SortAttributes;
import com.torrazo.richclient.files.ScopeNode;

import java.util.ArrayList;

/**
 * The view of a task's data that belongs to the session: it holds the row
 * model (transaction) that batch commands are executed on.
 */
public class SessionDataView extends DataView {

    public SessionDataView(Task task) {
        super(task);
    }

    /** the data is the server's: the command goes to the server with the other commands of the task's level */
    @Override
    public ScopeNode execute(Command command) {
        if (command instanceof AddUserSortCommand) { // a user sort goes with the task's data of the next request
            if (task.getSorts() == null)
                task.setSorts(new ArrayList<SortAttributes>());
            task.getSorts().add(((AddUserSortCommand) command).getSort());
        }
        if (command instanceof AddUserLocateCommand) { // AddUserLocateCommand extends AddUserRangeCommand
            if (task.getLocates() == null)
                task.setLocates(new ArrayList<Task.Range>());
            task.getLocates().add(((AddUserLocateCommand) command).getRange());
        } else if (command instanceof AddUserRangeCommand) {
            if (task.getRanges() == null)
                task.setRanges(new ArrayList<Task.Range>());
            task.getRanges().add(((AddUserRangeCommand) command).getRange());
        }
        DataOperation operation = command instanceof DataviewCommand ? ((DataviewCommand) command).getDataviewCommandSource() : null;
        if (operation == DataOperation.RESET_USER_RANGE) { // a reset drops what was added before it: the request writes its mark
            task.setSuppressed(true);
            task.setRanges(null);
        } else if (operation == DataOperation.RESET_USER_LOCATE) {
            task.setStopped(true);
            task.setLocates(null);
        } else if (operation == DataOperation.RESET_USER_SORT) {
            task.setWaiting(true);
            task.setSorts(null);
        }
        if (!(command instanceof DataviewCommand)) { // the client's own data view commands are not sent
            task.getTaskContainer().getDataItems().add(command);
            task.getClientView().execute(ServerConnection.TaskMode.TASKS_AND_COMMANDS);
        }
        // the first chunk or a refresh (a local view's LocateTask) left the view empty: it offers its row, the table's first, as
        // LocateController.focusRow and resetPosition do for a local view; a refresh then raises its Create Line as LocateTask
        // does (Task.prepareLayout), the first chunk's is raised by onShow
        if ((operation == DataOperation.FIRST_CHUNK || command instanceof SortCommand) && task.getTableInfo().isOpen()) {
            task.prepareEmptyRow();
            if (command instanceof SortCommand)
                task.prepareLayout();
        }
        return super.execute(command);
    }
}
