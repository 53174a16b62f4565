/*
 * Opens a data source named by the given command's getDbConnection value, with the client
 * manager's layout cache as context, and returns the Node that opening produces.
 */
package com.torrazo.richclient.data.command;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.command.DbDisconnectCommand;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.dataview.command.Action;

public class FieldValueLoader extends Action{
	private String searchKey;
	private DbDisconnectCommand context; 

	
	public FieldValueLoader(DbDisconnectCommand context) {
		super(context);
		searchKey = context.getDbConnection();
		this.context = context;
	}
	
	@Override
	public Node execute() {
		new DbError();
		// The factory uppercases the name, so a key like "orders" opens location "ORDERS".
		return ValueFactory.createIndexedDescriptor(ClientManager.getInstance().getLayoutCache(), searchKey)
				.execute();
	}
}
