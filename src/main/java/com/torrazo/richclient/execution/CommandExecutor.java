package com.torrazo.richclient.execution;

import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.dataview.command.Action;

/**
 * A data view action that carries out one client command.
 */
public abstract class CommandExecutor extends Action {

	private final Command command;

	public CommandExecutor(Command command) {
		super(command);
		this.command = command;
	}

	/** @return the command carried out */
	public Command getCommand() {
		return command;
	}

	/** @return the task whose data view the command works on */
	protected Task getDataView() {
		return getScreen();
	}
}
