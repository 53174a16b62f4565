/*
 * Groups three runtime stores: a DataStore, a Repository and a DatabaseCatalog, all created by
 * initialize from the constructor. Most getters are aliases. Four return the DataStore, five the
 * Repository and three the DatabaseCatalog, so callers that use different names share the same
 * objects.
 */
package com.torrazo.richclient.offline;

import com.torrazo.richclient.offline.data.DataStore;
import com.torrazo.richclient.databases.DatabaseCatalog;
import com.torrazo.richclient.offline.schema.repository.Repository;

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

    public DatabaseCatalog getDatabases() {
        return notifier;
    }

    /** the data source definitions (the DBHS of the initial response) */
    public Repository getDbhs() {
        return errorPolicies;
    }

    public Repository getDataSources() {
        return errorPolicies;
    }

    public Repository getDatabase() {
        return errorPolicies;
    }

    public Repository getDataSourceDefinitions() {
        return errorPolicies;
    }

    /** the task definitions that run locally */
    public DataStore getTaskDefinitionIds() {
        return cacheStore;
    }

    public DataStore getController() {
        return cacheStore;
    }

    public DataStore getTaskTable() {
        return cacheStore;
    }

    public DatabaseCatalog getNotifier() {
        return notifier;
    }

	public RuntimeContext() {
		initialize();
	}
		
 	/**
 	 * Replaces all three stores with new instances and drops their prior contents; a reference a
 	 * caller already got from a getter still points at the old object.
 	 */
 	public void initialize() {
		cacheStore = new DataStore();
		errorPolicies = new Repository();
		notifier = new DatabaseCatalog();
	}
}
