package com.torrazo.richclient.session;

import com.torrazo.richclient.command.DataviewCommand;
import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.dataview.DataView;
import com.torrazo.richclient.files.ScopeNode;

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
        if (command instanceof DataviewCommand)
            return super.execute(command); // the client's own data view commands are not sent
        task.getTaskContainer().getDataItems().add(command);
        task.getClientView().execute(ServerConnection.TaskMode.TASKS_AND_COMMANDS);
        return super.execute(command);
    }
}
