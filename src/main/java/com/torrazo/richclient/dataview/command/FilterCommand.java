package com.torrazo.richclient.dataview.command;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.data.sort.CacheKey;
import com.torrazo.richclient.j.d.model.ByteValue;
import com.torrazo.unipaas.management.data.RecordNavigator;

public class FilterCommand extends BaseRecordCommand
{
	private ByteValue filterSet;

	
	/**
	 * @return the filterSet
	 */
	public final ByteValue getFilterSet()
	{
		return filterSet;
	}

	/**
	 * @param filterSet the filterSet to set
	 */
	protected final void setFilterSet(ByteValue filterSet)
	{
		this.filterSet = filterSet;
	}

	public FilterCommand(Command command)
	{
		super(command);
	}

	@Override
	public Node execute()
	{
		
		RecordNavigator current = getCurrentState().getRecordNavigator();

		if (hasFilter())
		{

			RecordNavigator save = getCurrentState().getRecordNavigator();

			Holder<ByteValue> holder = new Holder<>(null);
			getNavigator().findCachedValue(new CacheKey(save.getCount()), holder);
			setFilterSet(holder.value);
			
			getController().refreshController();

			getCurrentState().restoreNavigator(save);

		}
		else
			getCurrentState().setRecordPosition(current != null ? current.getCount() : Integer.MIN_VALUE);

		return new DbError();
	}


	// true when a located record satisfies the table iterator
	private boolean hasFilter()
	{
		boolean hasFilter = true;

		if (!createRecordSet().isZero())
		{
			found:
			{
				if (getEngine().applyFilter(isBlocking(), createRecordSet()).isZero())
				{
					RecordNavigator current;
					do
					{
						current = nextLocatedRecord();
						if (current != null && getTableIterator().evaluate(current, true, false, false).isZero())
							break found;
					}
					while (current != null);
				}
				hasFilter = false;
			}

			getEngine().resetFilterState();
		}
		else
		{
			hasFilter = false;
		}

		return hasFilter;
	}


	@Override
	protected RecordNavigator nextLocatedRecord()
	{
		RecordNavigator current = getCurrentState().getNextRecordNavigator(false);

		if (getEngine().getRecordLookup().lookup(current).isZero() == false)
		{
			getCurrentState().restoreNavigator(current);
			current = null;
		}
		return current;
	}

	@Override
	protected boolean isPositive(int index)
	{
		return (index > 0) ? true : super.isPositive(index);

	}

	
	
	
}
