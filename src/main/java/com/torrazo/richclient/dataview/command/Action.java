/*
 * Base for data view commands. Each accessor reaches the engine, chunk loader or range builder
 * through the command's context cast to RecordDataView, so a subclass works only after setContext
 * has been given such a view. The offline session is held separately and must be set with
 * setSession before a subclass that passes it on runs.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.offline.OfflineContext;
import com.torrazo.richclient.dataview.RecordDataView;
import com.torrazo.richclient.data.sort.DataViewModel;
import com.torrazo.richclient.data.sort.LocateCache;
import com.torrazo.richclient.data.sort.LocateController;

/**
 * Base class for application requests
 * 
 */

public abstract class Action extends Command {
	private OfflineContext session;

	/**
	 * @return the task of the data view
	 */
	protected Task getScreen() {
		return this.getContext().getTask();
	}

	/**
	 * @return the data view of this command
	 */
	public final RecordDataView getController() {
		// The cast throws ClassCastException if the context is some other kind of DataView.
		return (RecordDataView)this.getContext();
	}

	public final OfflineContext getSession() {
		return this.session;
	}

	public final void setSession(OfflineContext value) {
		this.session = value;
	}

	protected final DataViewModel getEngine() {
		return this.getController().getDataSet();
	}

	protected final LocateCache getNavigator() {
		return this.getController().getChunkLoader();
	}

	protected final LocateController getCurrentState() {
		return this.getController().getRangeBuilder();
	}

	/**
	 * @param command
	 */
	public Action(com.torrazo.richclient.commands.Command command) {
	}

	/**
	 * Resets the loader and range builder so the next command starts from the first row, then sets
	 * both the task's display character and mode to 'C'; the node returned is whatever focusRow
	 * gives for Integer.MIN_VALUE.
	 */
	public Node finish() {
		// prepare for next command
		this.getNavigator().setEnabled(true);
		this.getNavigator().setModified(true);
		this.getCurrentState().focusFirst();
		this.getScreen().setDisplayChar('C');
		this.getScreen().setMode('C');
		return this.getCurrentState().focusRow(Integer.MIN_VALUE);
	}
}
