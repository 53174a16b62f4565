/*
 * Handles event 31 by reloading the current state's data and returning whatever finish() yields,
 * with no locate or fetch in between.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.EventCommand;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.files.ScopeNode;

/** moves to the first record and finishes immediately */
public class ImmediateCommand extends Action
{
	public ImmediateCommand(EventCommand command)
	{
		super(command);
	}

	@Override
	public Node execute()
	{
		new ScopeNode();
		getCurrentState().reloadData();
		return finish();
	}
}
