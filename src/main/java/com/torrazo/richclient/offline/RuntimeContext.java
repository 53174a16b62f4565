package com.torrazo.richclient.offline;

import com.torrazo.richclient.offline.data.DataStore;
import com.torrazo.richclient.databases.DatabaseCatalog;
import com.torrazo.richclient.offline.data.datasource.Repository;

public class RuntimeContext {
	private DataStore cacheStore;
	private Repository errorPolicies;
	private DatabaseCatalog notifier;
	
	public DataStore getCacheStore() {
		return cacheStore;
	}

    public Repository getErrorPolicies() {
        return errorPolicies;
    }

    /** the database definitions, by database name */
    public DatabaseCatalog getDataDefinitions() {
        return notifier;
    }

    public DatabaseCatalog getNotifier() {
        return notifier;
    }

	public RuntimeContext() {
		initialize();
	}
		
 	public void initialize() {
		cacheStore = new DataStore();
		errorPolicies = new Repository();
		notifier = new DatabaseCatalog();
	}
}
