package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.DataviewCommand;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.dataview.ConfigParser;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.data.command.ValueFactory;

/**
 * Close the data sources of the task and refresh the engine
 * 
 */

public class CloseWindows extends Action {
	public CloseWindows(DataviewCommand command) {
		super(command);
	}

	@Override
	public Node execute() {
		// When the engine is null both refreshes are skipped, but data sources are still closed.
		if (this.getEngine() != null) {
			this.getEngine().refreshAll();
		}
		// release the data sources used by this task
		this.closeAll();

		return new DbError();
	}

	/**
	 * Close all data sources of the task fields and refresh the engine's children
	 * 
	 * 
	 */
	private void closeAll() {
		// Each field with a data source gets its own operation, run with this command's session;
		// fields without one are skipped.
		for (ConfigParser field : this.getScreen().getDataFields()) {
			if (field.hasDataSource()) {
				ValueFactory.createLiteralOperation(field.getDataSource(), this.getSession()).execute();
			}
		}

		if (this.getEngine() != null) {
			this.getEngine().refreshChildren();
		}
	}
}
