/*
 * Delegates execute to one of three data views, chosen on each call by flags on this object: the
 * session view, the local record view, or the view the task's controller supplies. It also records
 * whether the task has local data fields and local or remote links. hasLocalData, hasRemoteData
 * and isFullyLocal are derived from those records.
 */
package com.torrazo.richclient.dataview;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.argument.LinkBase;
import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.data.ControlHandler;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.files.ScopeNode;
import com.torrazo.richclient.session.SessionDataView;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects the data view that executes commands
 * 
 */
public class SwitchingDataView extends DataView {
	private SessionDataView recordView;
	private RecordDataView dataView;
	private boolean readCache;
	private boolean batchMode;
	private boolean forceRefresh;
	private List<LinkBase> localLinks = new ArrayList<LinkBase>();
	private List<LinkBase> remoteLinks = new ArrayList<LinkBase>();
	private boolean hasDataFields;

	public SessionDataView getRecordView() {
		return recordView;
	}

	public RecordDataView getDataView() {
		return dataView;
	}

	public boolean isReadCache() {
		return readCache;
	}

	public void setReadCache(boolean readCache) {
		this.readCache = readCache;
	}

	public void setBatchMode(boolean batchMode) {
		this.batchMode = batchMode;
	}

	public boolean isForceRefresh() {
		return forceRefresh;
	}

	public void setForceRefresh(boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
	}

	public void setLocalLinks(List<LinkBase> links) {
		localLinks = links;
	}

	public void setRemoteLinks(List<LinkBase> links) {
		remoteLinks = links;
	}

	public void setHasDataFields(boolean hasDataFields) {
		this.hasDataFields = hasDataFields;
	}

	/** @return whether the task reads a local table or links to one */
	public boolean hasLocalData() {
		return hasDataFields || !localLinks.isEmpty();
	}

	/** @return whether the task links to tables of the server */
	public boolean hasRemoteData() {
		return !remoteLinks.isEmpty();
	}

	public boolean isFullyLocal() {
		// Data fields with no remote links count as fully local. Any remote link makes the task
		// not fully local, whatever the local side holds.
		return hasLocalData() && !hasRemoteData();
	}

	private ControlHandler getController() {
		return this.task.getViewController();
	}

	public SwitchingDataView(Task task) {
		super(task);
		this.recordView = new SessionDataView(task);
		this.dataView = new RecordDataView(task);
		// The record view's state is the layout cache of the richclient ClientManager.
		this.dataView.setState(ClientManager.getInstance().getLayoutCache());
	}

	public DataView selectView() {
		// batchMode wins over readCache, so with both set the session view is used. With neither
		// set, the task's controller is asked for a view on every call.
		return (this.batchMode ? this.recordView : (this.readCache ? this.dataView : this.createDefaultView()));
	}

	DataView createDefaultView() {
		return this.getController().getView(this.task);
	}

	@Override
	public ScopeNode execute(Command command) {
		return this.selectView().execute(command);
	}
}
