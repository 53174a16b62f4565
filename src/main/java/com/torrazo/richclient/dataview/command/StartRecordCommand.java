/*
 * Blocking locate task for the on-starting-record phase. Unlike BaseRecordCommand, it always
 * reloads the current state's data before the inherited execute. It resets the record position to
 * 0 and uses a fresh ByteValue(true) as its record set on each call.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.j.d.model.ByteValue;

public class StartRecordCommand extends BaseLocateTask
{
	public StartRecordCommand(Command command)
	{
		super(command);
	}

	@Override
	protected boolean isBlocking()
	{
		return true;
	}

	@Override
	protected ByteValue createRecordSet()
	{
		return new ByteValue(true);
	
	}

	@Override
	protected void resetPosition()
	{
		getCurrentState().setRecordPosition(0);
	}

	@Override
	protected StartingRecordMode getPhase()
	{
		return StartingRecordMode.ON_STARTING_RECORD;
	}

	@Override
	public Node execute()
	{
		getCurrentState().reloadData();
		return super.execute();
	}

}
