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

	boolean locateFlag = true;

	@Override
	protected RuleSet getTableIterator()
	{
		return getEngine().isLocating() ? getEngine().getLocateRules() : getEngine().getRangeRules();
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
			if ((getEngine().getRecordStore() != null) && (getEngine().getRecordStore().isSearching() || getEngine().getLocateSource().isSearching()|| getScreen().hasFlag(634)) && getScreen().isLocateRequested())
			{
				filter = getEngine().getRecordStore().resolveView(isBlocking(), new ByteValue(true), EnumSet.of(SearchMode.LOCATE, SearchMode.RANGE));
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
		if (getEngine().isActive() && (getEngine().getRecordStore() != null))
		{
			getEngine().getRecordStore().setRangeSource(getEngine().getRecordStore().savedRangeSource);

			super.execute();
			locateFlag = (getFilterSet() == null || getFilterSet().isZero()) ? false : true;
			getEngine().getRecordStore().setRangeSource(getEngine().getRecordStore().activeRangeSource);
		}

		return locateFlag ? new ScopeNode() : new ScopeNode(LabelKeys.LOCATE_NOT_FOUND);
	}

}
