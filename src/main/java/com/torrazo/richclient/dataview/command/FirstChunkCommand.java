/*
 * In mode 'C' it only finishes. Otherwise, if the screen has fields, it builds the record set once
 * through a LocateCommand, notes whether a locate was requested and runs the inherited locate. In
 * every case the current state's locate request is reset before returning. While a locate is
 * pending, isPositive answers from isAtEnd, and each fetchNext that returns a root node refreshes
 * the view.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.j.d.model.ByteValue;

/** processes the first display request for data */
public class FirstChunkCommand extends BaseRecordCommand
{

	private boolean firstChunkPending;

	private boolean isFirstChunkPending()
	{
		return firstChunkPending;
	}

	protected void setFirstChunkPending(boolean firstChunkPending)
	{
		this.firstChunkPending = firstChunkPending;
	}

	Command command;
	
	/** @return the command */
	public Command getCommand()
	{
		return this.command;
	}

	public FirstChunkCommand(Command command)
	{
		super(command);
		setRecordFlag(true);
		this.command = command;
	}

	@Override
	protected ByteValue createRecordSet()
	{
		// The record set is built at most once. If prepareFetch left filter null, the inherited
		// fresh ByteValue(true) is used instead.
		if (filter == null)
			filter = super.createRecordSet();
		return filter;
	}

	@Override
	public Node execute()
	{
		Node scopeNode = new DbError();
		if (getScreen().getMode() == 'C')
		{
			scopeNode =  finish();
		}
		else if (getScreen().hasFields())
		{

			if (filter == null)
			{
				prepareFetch();
			}

			setFirstChunkPending(getScreen().isLocateRequested());

			scopeNode = super.execute();

		}

		getCurrentState().resetLocate();
		
		return scopeNode;
	}

	/**
	 * runs a locate command and keeps the record set it produced
	 */
	private void prepareFetch()
	{
		// The locate runs with this command's context and session, and its result goes to the
		// controller's tracker for error handling. Its filter set, possibly null, becomes this
		// command's filter.
		LocateCommand lcmd = new LocateCommand(getCommand());
		lcmd.setContext(getContext());
		lcmd.setSession(getSession());
		getController().getTracker().handleError(lcmd.execute());
		filter = lcmd.getFilterSet();
		getEngine().setChanged(false);
	}

	@Override
	protected boolean isPositive(int index)
	{
		return isFirstChunkPending() ? hasPendingRecords(index) : super.isPositive(index);
	}

	private boolean hasPendingRecords(int index)
	{
		return isAtEnd();
	}

	@Override
	protected Node fetchNext()
	{
		Node scope = super.fetchNext();
		if (scope.isRoot())
			getCurrentState().updateView();
		return scope;
	}

}
