/*
 * Builds and applies a range for one search field and text, leaving the matched record set in the
 * inherited filter set. For a read-only or visible field it builds a rule tree from the field and
 * value. Otherwise it temporarily replaces the primary block's builder with an incremental locate
 * source and uses the inherited rule set. The search runs with the primary block's controller
 * switched to its cursor and then back to its locator.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.SearchCommand;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.storage.sort.range.fields.LocateField;
import com.torrazo.richclient.storage.sort.range.sources.IncrementalLocateSource;
import com.torrazo.richclient.storage.sort.range.sources.RangeSource;
import com.torrazo.richclient.locate.rule.KeyRuleTreeBuilder;
import com.torrazo.richclient.locate.rule.RuleSet;
import com.torrazo.richclient.storage.sort.range.items.SearchMode;
import com.torrazo.richclient.j.d.model.ByteValue;

import java.util.EnumSet;

public class RangeCommand extends FilterCommand
{
	/**
	 * Returned by getTableIterator and assigned only in execute, so the inherited search sees
	 * whichever rule set execute chose.
	 */
	private RuleSet rangeOperation;

	private int rangeIndex;
	private String rangeValue;

	
	@Override
	protected RuleSet getTableIterator()
	{
		return rangeOperation;
	}

	@Override
	protected ByteValue createRecordSet()
	{
		if (filter == null)
		{
			// Uses the range search mode alone, unlike LocateCommand, which combines LOCATE and
			// RANGE.
			filter = getEngine().getPrimaryBlock().locateAndGetCache(isBlocking(), new ByteValue(true), EnumSet.of(SearchMode.RANGE));
		}
		return filter;
	}

	public RangeCommand(SearchCommand command, String value)
	{
		super(command);
		this.rangeIndex = command.getSearchFieldId();
		this.rangeValue = value;
		setRecordFlag(false);
	}

	@Override
	public Node execute()
	{
		LocateField locateField = getEngine().getSegments().get(rangeIndex);
		RangeSource rangeSource = null;
		if (locateField.isReadOnly() || locateField.isVisible())
		{
			KeyRuleTreeBuilder builder = new KeyRuleTreeBuilder(locateField, rangeValue);

			builder.setContext(getController());
			builder.setMetaData(getEngine());

			rangeOperation = builder.buildRuleTree();

		}
		else
		{
			// The current builder is kept in rangeSource so it can be restored after the search.
			// On the rule-tree branch rangeSource stays null, and the restore is skipped.
			rangeSource = getEngine().getPrimaryBlock().getBuilder();
			getEngine().getPrimaryBlock().setBuilder(new IncrementalLocateSource(getEngine().getPrimaryBlock().getListeners(), rangeValue,locateField));
			rangeOperation = super.getTableIterator();

		}
	
		getEngine().getPrimaryBlock().setController(getEngine().getPrimaryBlock().cursor);

		super.execute();
		getEngine().getPrimaryBlock().setController(getEngine().getPrimaryBlock().locator);
		// restore the range source that was replaced above
		if (rangeSource != null)
			getEngine().getPrimaryBlock().setBuilder(rangeSource);

		// The result is always a new DbError, so callers such as CharInputCommand read
		// getFilterSet to learn whether the range matched.
		return new DbError();
	}

}
