package com.torrazo.richclient.dataview;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.data.ControlHandler;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.files.ScopeNode;
import com.torrazo.richclient.session.SessionDataView;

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

	private ControlHandler getController() {
		return this.task.getViewController();
	}

	public SwitchingDataView(Task task) {
		super(task);
		this.recordView = new SessionDataView(task);
		this.dataView = new RecordDataView(task);
		this.dataView.setState(ClientManager.getInstance().getLayoutCache());
	}

	public DataView selectView() {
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
