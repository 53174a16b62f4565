/*
 * Refreshes a subform task. It always notifies the parent's view controller. Only when the command
 * forces it, or the parent reports that the subform needs a refresh, does it align the subform's
 * mode and run the inherited locate. An active subform takes the parent's mode when item 475 is
 * true and the mode is allowed. An inactive one refreshes property 197 and falls back to 'M' if
 * its mode is not allowed. Without a refresh, an empty DbError is returned.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.SubformTaskCommand;
import com.torrazo.richclient.control.Property;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.j.d.connection.DbError;

/**
 * Refreshes a subform task, setting its mode before its records are located.
 */
public class ModeSwitchTask extends LocateTask {

	private boolean keepCurrent;

	public ModeSwitchTask(SubformTaskCommand command) {
		super(command);

		keepCurrent = command.isSubformFlag();
	}

	@Override
	protected void adjustMode() {
		// Does not change the task mode.
	}

	@Override
	public Node execute() {
		Node result = new DbError();

		Task task = getScreen().getParent();
		task.getViewController().onUpdate(getScreen(), getScreen().getRecordSet());

		if (keepCurrent || task.checkSubTaskRefresh(getScreen())) {
			if (getScreen().isActive()) {
				char mode = task.getMode();
				if (mode != getScreen().getMode() && getScreen().findItem(475).getValueBoolean() && getScreen().isModeAllowed(mode)) {
					boolean needsRefresh = getScreen().isNeedsRefresh();

					// Change mode with the refresh flag turned off.
					getScreen().setNeedsRefresh(false);
					getScreen().setMode(mode);
					// The saved flag is put back, so the mode change leaves the refresh flag as it
					// was.
					getScreen().setNeedsRefresh(needsRefresh);
				}
			} else {
				Property.refreshProperty(getScreen(), 197);

				char mode = getScreen().getMode();
				if (getScreen().isModeAllowed(mode))
					getScreen().setMode(mode);
				else
					getScreen().setMode('M');
			}

			result = super.execute();
			getScreen().prepareLayout();
		}

		return result;
	}
}
