/*
 * Collects a sort field index and direction into a SortAttributes object through addAttribute.
 * setRecord then wraps it in an add-user-sort command and sends it through the data sender of the
 * task named by "taskid".
 */
package com.torrazo.richclient.command2;

import com.torrazo.markup.XmlCursor;
import com.torrazo.richclient.argument.ValueListener;
import com.torrazo.richclient.command.AddUserSortCommand;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.data.sorting.SortAttributes;

/**
 * Responsible for adding a user sort on client.<br>
 */
public class LocateCommand extends BaseCommand {
	
	/** A data view sort */
	private SortAttributes locate;

	public SortAttributes getActiveView() {
		return locate;
	}

	private void setLocate(SortAttributes locate) {
		this.locate = locate;
	}

	@Override
	public void setRecord(ValueListener valueListener) {
		Task task = (Task) MGDataRegistry.getInstance().findTaskByName(getLayoutCache());

		AddUserSortCommand addUserSortCommand = CommandFactory.createAddUserSortCommand(getLayoutCache(), getActiveView());
		
		// Send the command to server.
		task.getDataSender().execute(addUserSortCommand);
	}

	@Override
	public void addAttribute(String aKey, String aValue) {
		// The first "fieldindex" creates the SortAttributes object, so "dir" must follow it; a
		// "dir" arriving first finds the object null.
		if (aKey.equals("fieldindex")) {
			if (getActiveView() == null)
				setLocate(new SortAttributes());

			getActiveView().setId(XmlCursor.parseInteger(aValue));
		} else if (aKey.equals("dir"))
			getActiveView().setAscending((XmlCursor.parseInteger(aValue) == 1 ? true : false));
		else
			super.addAttribute(aKey, aValue);
	}

}
