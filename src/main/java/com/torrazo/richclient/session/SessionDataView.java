package com.torrazo.richclient.session;

import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.dataview.DataView;

/**
 * The view of a task's data that belongs to the session: it holds the row
 * model (transaction) that batch commands are executed on.
 */
public class SessionDataView extends DataView {

    public SessionDataView(Task task) {
        super(task);
    }
}
