/*
 * Turns a move request into a one-column sort and a follow-up locate. The constructor builds a
 * SortParser holding one SortAttributes for the command's first index. It also builds a LocateTask
 * for event 295 that is set to the current location. execute applies the sort through the engine,
 * and runs the locate only when the dataview is not empty and applyRange succeeds. In every case
 * execute returns a new DbError.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.MoveCommand;
import com.torrazo.richclient.command.SortCommand;
import com.torrazo.richclient.data.sorting.SortAttributes;
import com.torrazo.richclient.data.sorting.SortParser;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.support.MagicConstants.LocateMode;

public class ChangeLocationCommand extends Action
{

	SortParser locationPredicate;
	LocateTask locationCommand;

	public ChangeLocationCommand(MoveCommand command)
	{
		super(command);
		locationPredicate = new SortParser();
		SortAttributes sortAttr = new SortAttributes();

		sortAttr.setId(command.getFirstIndex());

		// Direction 0 gives ascending; any other value, for example 1, gives descending.
		boolean direction = command.getDirection() == 0 ? true : false;

		sortAttr.setAscending(direction);

		locationPredicate.addSort(sortAttr);

		// locate command that is run once the sort is applied
		SortCommand sortCmd = CommandFactory.createLocateWithParamsCommand(command.getTaskId(), 295, 0, null, command.getEventKey());
		locationCommand = new LocateTask(sortCmd);
		locationCommand.setLocateMode(LocateMode.CURRENT_LOCATION);
		locationCommand.setRecordSet(true);
	}

	@Override
	public Node execute()
	{
		Node scope = new DbError();
	
		if (!getScreen().getTableInfo().isEmptyDataview())
		{
			if (getEngine().applyRange(locationPredicate))
			{
				// The locate task is created in the constructor without context or session, so
				// both are copied from this command just before it runs.
				locationCommand.setContext(getContext());
				locationCommand.setSession(getSession());
				locationCommand.execute();
			}

		}
		return scope;
	}

	

}
