/*
 * Locate variant of FilterCommand whose search only runs when the engine needs a refresh and has a
 * primary block. During a refresh its rule set is the descending plan. It builds its record set
 * from the primary block's locate cache when changes or screen flag 634 coincide with a requested
 * locate. It reports LOCATE_NOT_FOUND when no record set results.
 */
package com.torrazo.richclient.dataview.command;

import com.prirara.java.elemnts.CastUtils;
import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.command.SortCommand;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.files.ScopeNode;
import com.torrazo.richclient.locate.rule.RuleSet;
import com.torrazo.richclient.storage.sort.range.items.SearchMode;
import com.torrazo.richclient.j.d.model.ByteValue;
import com.torrazo.support.LabelKeys;

import java.util.EnumSet;

public class LocateCommand extends FilterCommand
{

	/**
	 * Starts true and is cleared when the record set is zero or when the filter set ends up null
	 * or zero. It decides which ScopeNode execute returns.
	 */
	boolean locateFlag = true;

	@Override
	protected RuleSet getTableIterator()
	{
		return getEngine().needsRefresh() ? getEngine().getDescendingPlan() : getEngine().getAscendingPlan();
	}

	public LocateCommand(Command command)
	{
		super(command);
		SortCommand sortCommand = CastUtils.safeCast(SortCommand.class, command);
		if (sortCommand != null)
			this.stepIndex = sortCommand.getEventKey();
	}

	@Override
	protected ByteValue createRecordSet()
	{
		if (filter == null)
		{
			// All of these must hold: a primary block exists, the primary or container block has
			// changes or flag 634 is set, and a locate is requested.
			if ((getEngine().getPrimaryBlock() != null) && (getEngine().getPrimaryBlock().hasChanges() || getEngine().getContainerBlock().hasChanges()|| getScreen().hasFlag(634)) && getScreen().isLocateRequested())
			{
				filter = getEngine().getPrimaryBlock().locateAndGetCache(isBlocking(), new ByteValue(true), EnumSet.of(SearchMode.LOCATE, SearchMode.RANGE));
			}
			else
				filter = super.createRecordSet();

			if (filter.isZero())
				locateFlag = false;
		}

		return filter;
	}

	@Override
	public Node execute()
	{
		if (getEngine().needsRefresh() && (getEngine().getPrimaryBlock() != null))
		{
			// The primary block's controller is switched to its cursor for the inherited search
			// and back to its locator afterwards.
			getEngine().getPrimaryBlock().setController(getEngine().getPrimaryBlock().cursor);

			super.execute();
			locateFlag = (getFilterSet() == null || getFilterSet().isZero()) ? false : true;
			getEngine().getPrimaryBlock().setController(getEngine().getPrimaryBlock().locator);
		}

		// Without a refresh, locateFlag keeps its initial true, so a plain ScopeNode is returned.
		return locateFlag ? new ScopeNode() : new ScopeNode(LabelKeys.LOCATE_NOT_FOUND);
	}

}
