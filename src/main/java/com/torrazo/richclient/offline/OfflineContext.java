package com.torrazo.richclient.offline;

import com.torrazo.richclient.datasource.convert.RepositoryChangeHandler;
import com.torrazo.richclient.j.d.connection.ConnectionPool;

public class OfflineContext {

	private RepositoryChangeHandler database;
	private RuntimeContext context = new RuntimeContext();
	private ConnectionPool requests = new ConnectionPool();
	
	public RuntimeContext getContext() {
		return context;
	}

	public ConnectionPool getRequests() {
		return requests;
	}

	public RepositoryChangeHandler getDatabase() {
		return database;
	}

	public void setDatabase(RepositoryChangeHandler database) {
		this.database = database;
	}
}
