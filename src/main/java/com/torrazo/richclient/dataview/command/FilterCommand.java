/*
 * Locate step that checks whether any located record passes the rule set from getTableIterator.
 * When a record passes, it takes the cached record set for the current record's id as the filter
 * set, reloads data and sets that record back. Otherwise it selects the row of the record that was
 * current on entry, or Integer.MIN_VALUE when there was none. Subclasses supply the record set and
 * rule set through createRecordSet and getTableIterator, and read the result through getFilterSet,
 * which is only assigned when a record passed.
 */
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
		
		RecordNavigator current = getCurrentState().getCurrentRecord();

		if (hasFilter())
		{

			// Read again after hasFilter, because nextLocatedRecord can set the current record
			// while the located records are scanned.
			RecordNavigator save = getCurrentState().getCurrentRecord();

			Holder<ByteValue> holder = new Holder<>(null);
			getNavigator().lookupCached(new CacheKey(save.getId()), holder);
			setFilterSet(holder.value);
			
			getCurrentState().reloadData();

			// The matched record is set back after the reload, so it stays current.
			getCurrentState().setRecord(save);

		}
		else
			getCurrentState().selectRow(current != null ? current.getId() : Integer.MIN_VALUE);

		return new DbError();
	}


	// true when a located record satisfies the table iterator
	private boolean hasFilter()
	{
		// A zero record set skips the fetch and the block release, and the result is false.
		boolean hasFilter = true;

		if (!createRecordSet().isZero())
		{
			// The labelled block lets a match break out with hasFilter still true. A failed fetch,
			// or running out of records, falls through to the assignment that sets it false.
			found:
			{
				if (getEngine().fetchWithRange(isBlocking(), createRecordSet()).isRoot())
				{
					RecordNavigator current;
					do
					{
						current = nextLocatedRecord();
						if (current != null && getTableIterator().evaluate(current, true, false, false).isRoot())
							break found;
					}
					while (current != null);
				}
				hasFilter = false;
			}

			// releaseBlock runs after every non-zero fetch attempt, whether or not a record
			// matched.
			getEngine().releaseBlock();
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
		RecordNavigator current = getCurrentState().acquireRecord(false);

		// When findRecord does not succeed, the acquired record is made current and null is
		// returned, which ends the scan loop in hasFilter.
		if (getEngine().findRecord(current).isRoot() == false)
		{
			getCurrentState().setRecord(current);
			current = null;
		}
		return current;
	}

	@Override
	protected boolean isPositive(int index)
	{
		// Any index above 0 counts as positive; 0 and negative indexes are left to the inherited
		// rule.
		return (index > 0) ? true : super.isPositive(index);

	}

	
	
	
}
