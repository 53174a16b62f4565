package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.j.d.connection.DbError;

/** Command that does nothing and returns an empty result. */
public class NoOpTask extends Action {

	public NoOpTask(Command command) {
		super(command);
	}

	@Override
	public Node execute() {
		// Every call returns a new DbError and locates nothing.
		return new DbError();
	}

}
