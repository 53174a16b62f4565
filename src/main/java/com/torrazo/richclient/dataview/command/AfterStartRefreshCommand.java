/*
 * Runs a blocking locate pass in the after-starting-record phase and refreshes the current view
 * before the inherited execute runs. Its record set is looked up once in the navigator's cache
 * under the event key and kept in the inherited filter, so later calls reuse it.
 */
package com.torrazo.richclient.dataview.command;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.command.EventCommand;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.data.sort.CacheKey;
import com.torrazo.richclient.j.d.model.ByteValue;

public class AfterStartRefreshCommand extends BaseLocateTask
{

	public AfterStartRefreshCommand(EventCommand eventCommand)
	{
		super(eventCommand);
		// The event key becomes stepIndex, which createRecordSet uses as the cache key.
		this.stepIndex = eventCommand.getEventKey();
	}

	@Override
	protected boolean isBlocking()
	{
		return true;
	}

	@Override
	protected ByteValue createRecordSet()
	{
		if (filter == null)
		{
			Holder<ByteValue> holder = new Holder<ByteValue>(filter);
			boolean hasCached = getNavigator().lookupCached(new CacheKey(stepIndex), holder);
			filter = holder.value;
			// On a cache miss the holder's value is dropped and a fresh ByteValue(true) becomes
			// the record set.
			if (hasCached == false)
				filter = new ByteValue(true);

		}
		return filter;
	}

	@Override
	protected StartingRecordMode getPhase()
	{
		return StartingRecordMode.AFTER_STARTING_RECORD;
	}

	@Override
	public Node execute()
	{
		getCurrentState().updateView();		
		return super.execute();
	}

	

}
