/*
 * Bundles the objects the offline run shares: a RuntimeContext, a ConnectionPool and an
 * OfflineConsole, each created with the instance, plus a RepositoryChangeHandler that stays null
 * until set. The getters return the same objects on every call, and five extra getters are aliases
 * of getContext.
 */
package com.torrazo.richclient.offline;

import com.torrazo.richclient.datasource.convert.RepositoryChangeHandler;
import com.torrazo.richclient.j.d.connection.ConnectionPool;

public class OfflineContext {

	/**
	 * getLocalTransaction/setLocalTransaction and getDatabase/setDatabase all use this field, so a
	 * value set through either setter is returned by both getters.
	 */
	private RepositoryChangeHandler database;
	private RuntimeContext context = new RuntimeContext();
	private ConnectionPool requests = new ConnectionPool();
	private OfflineConsole console = new OfflineConsole();
	
	public RuntimeContext getContext() {
		return context;
	}

	// the callers' names for the runtime context
	public RuntimeContext getResources() {
		return context;
	}

	public RuntimeContext getSession() {
		return context;
	}

	public RuntimeContext getTaskCache() {
		return context;
	}

	public RuntimeContext getLocalResources() {
		return context;
	}

	public RuntimeContext getDataSourceManager() {
		return context;
	}

	/** the pending conversion of the local tables to changed definitions */
	public RepositoryChangeHandler getLocalTransaction() {
		return database;
	}

	public void setLocalTransaction(RepositoryChangeHandler value) {
		database = value;
	}

	public OfflineConsole getConsole() {
		return console;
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
