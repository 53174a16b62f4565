package com.torrazo.richclient.data;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.dataview.DataView;
import com.torrazo.richclient.event.Event;

/**
 * The handler of the tasks that run locally: their data is read from the local data view and their texts and
 * logical names are translated on the client.
 */
public class ControlHandlerImpl extends ControlHandler {

	@Override
	public String translate(String str) {
		return ClientManager.getInstance().getPaintManager().translate(str);
	}

	@Override
	public DataView getView(Task task) {
		return task.getDataSender().getDataView();
	}

	@Override
	public boolean isSupported(int eventId) {
		return true;
	}

	@Override
	public boolean isRemoteTask(String taskId) {
		return false;
	}

	@Override
	public void markDirty(Task task) {
		task.setDirty(true);
	}

	@Override
	public void onInit(Task task) {
		task.getDataSender().setReadCache(true);
	}

	@Override
	public void onUpdate(Task task, ArgumentList args) {
		task.setArguments(args);
	}

	@Override
	public void onLink(Task task, Task to) {
		to.setCreatorTask(task);
	}

	@Override
	public String resolveText(Task task, String str, Event evt) {
		return translate(str);
	}
}
