/*
 * Runs the engine's validateAll and returns its node unchanged as this action's result.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.DataviewCommand;
import com.torrazo.richclient.files.Node;

public class ProcessCommand extends Action
{
	public ProcessCommand(DataviewCommand command)
	{
		super(command);
	}

	@Override
	public Node  execute()
	{
		return getEngine().validateAll();
	}
}
