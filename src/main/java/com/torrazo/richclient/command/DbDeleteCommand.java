/*
 * Dataview command tagged DB_DELETE that carries the id and name of the data source to delete.
 * Both keep their default values until they are set.
 */
package com.torrazo.richclient.command;

import com.torrazo.richclient.dataview.DataOperation;

public class DbDeleteCommand extends DataviewCommand {

	private int dbId;
	private String dbName;

	public int getDbId() {
		return dbId;
	}

	public void setDbId(int dbId) {
		this.dbId = dbId;
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public DbDeleteCommand(){
		setDataviewCommandSource(DataOperation.DB_DELETE);
	}
}
