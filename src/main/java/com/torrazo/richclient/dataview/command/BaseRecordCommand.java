/*
 * Non-blocking locate task for the on-starting-record phase that resets the record position to 0
 * and builds a fresh ByteValue(true) record set on each call. Before delegating to the inherited
 * execute, it reloads the current state's data when its record flag is set. Subclasses clear that
 * flag through setRecordFlag to skip the reload.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.j.d.model.ByteValue;

public class BaseRecordCommand extends BaseLocateTask
{

	private boolean recordFlag;


	public BaseRecordCommand(Command command)
	{
		super(command);
		setRecordFlag(true);
	}

	/**
	 * @return the recordFlag
	 */
	protected final boolean prepareLocate()
	{
		return recordFlag;
	}

	/**
	 * @param recordFlag the recordFlag to set
	 */
	protected final void setRecordFlag(boolean recordFlag)
	{
		this.recordFlag = recordFlag;
	}

	@Override
	protected boolean isBlocking()
	{
		return false;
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
		// The reload happens only when the record flag is true and the inherited record-set flag
		// is false; if either check fails, execution goes straight to the inherited locate.
		if (prepareLocate() && (getRecordSetFlag() == false))
		{
			getCurrentState().reloadData();
		}

		return super.execute();
	}

}
