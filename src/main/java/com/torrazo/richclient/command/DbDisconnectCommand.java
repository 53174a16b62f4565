/*
 * Dataview command tagged DB_DISCONNECT, built with the connection to close. The constructor
 * stores the connection before it sets the operation source.
 */
package com.torrazo.richclient.command;

import com.torrazo.richclient.dataview.DataOperation;

public class DbDisconnectCommand extends DataviewCommand {

	private String dbConnection;

	public DbDisconnectCommand(String dbConnection){
		setDbConnection(dbConnection);
		setDataviewCommandSource(DataOperation.DB_DISCONNECT);
	}

	public String getDbConnection() {
		return dbConnection;
	}

	public void setDbConnection(String dbConnection) {
		this.dbConnection = dbConnection;
	}
}
