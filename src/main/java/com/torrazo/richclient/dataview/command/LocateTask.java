/*
 * Locate command for a task's records, steered by the locate mode taken from the SortCommand. For
 * CURRENT_LOCATION with a cached filter, execute goes through runPreviousRecord. That first runs a
 * blocking pass that stops after locateIndex matches, then runs the inherited locate again and
 * selects the filter's row. If that row is not found, it falls back to a clamped index or to a
 * FIRST_RECORD re-run. Other modes reset the controller and locate once. On both paths a root
 * result clears the controller's pending rows, pending changes and cache store.
 */
package com.torrazo.richclient.dataview.command;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.cache.DataView;
import com.torrazo.richclient.command.SortCommand;
import com.torrazo.richclient.data.sorting.SortParser;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.j.d.model.ByteValue;
import com.torrazo.richclient.data.sort.CacheKey;
import com.torrazo.support.MagicConstants.LocateMode;

/** Finds records and connects them to a specific task. */
public class LocateTask extends FirstChunkCommand {

	boolean hasRecordSet;
	private boolean inLocate = false;
	/**
	 * Becomes AFTER_STARTING_RECORD once a blocking pass leaves the filter in the navigator, and
	 * is never set back in this class.
	 */
	private StartingRecordMode locateState = StartingRecordMode.ON_STARTING_RECORD;

	LocateMode locateMode;
	/**
	 * One-based target for CURRENT_LOCATION: the blocking pass stops after this many matches, and
	 * the fallback moves to index locateIndex - 1.
	 */
	int locateIndex;

	public LocateMode getLocateMode() {
		return locateMode;
	}

	public void setLocateMode(LocateMode locateMode) {
		this.locateMode = locateMode;
	}

	public int getLocateIndex() {
		return locateIndex;
	}

	public void setLocateIndex(int locateIndex) {
		this.locateIndex = locateIndex;
	}

	public boolean isRecordSet() {
		return hasRecordSet;
	}

	public void setRecordSet(boolean recordSetFlag) {
		this.hasRecordSet = recordSetFlag;
	}

	public LocateTask(SortCommand command) {
		super(command);

		stepIndex = command.getStepIndex();
		setRecordSetFlag(false);
		locateMode = command.getLocateMode();
		locateIndex = command.getLocateIndex();
		setRecordSet(command.isRecordSet());
	}

	@Override
	protected boolean isBlocking() {
		return inLocate;
	}

	@Override
	protected ByteValue createRecordSet() {
		ByteValue result;

		// USE_TASK_LOCATE always uses the inherited filter, FIRST_RECORD uses it only while the
		// controller has pending work, and CURRENT_LOCATION uses a copy of the cached filter.
		// Every other case, or a missing filter, gives new ByteValue(true).
		switch (locateMode) {
		case USE_TASK_LOCATE:
			result = super.createRecordSet();
			break;
		case FIRST_RECORD:
			result = getController().hasPendingWork() ? super.createRecordSet() : new ByteValue(true);
			break;
		case CURRENT_LOCATION:
			result = filter == null ? new ByteValue(true) : filter.copy();
			break;
		default:
			result = new ByteValue(true);
		}

		return result;
	}

	@Override
	protected StartingRecordMode getPhase() {
		return locateState;
	}

	@Override
	protected boolean isPositive(int count) {
		// Applies only in the blocking CURRENT_LOCATION pass: locateIndex 3 stops after the third
		// match, or earlier at the end. Otherwise the inherited rule applies.
		return locateMode == LocateMode.CURRENT_LOCATION && inLocate ? count == locateIndex || isAtEnd() : super.isPositive(count);
	}

	@Override
	public Node execute() {
		// The task's own record set wins; the screen's record set is used only when the task has
		// none and the command did not carry one.
		if (getController().getTask().getRecordSet() != null)
			getScreen().setArguments(getController().getTask().getRecordSet());
		else if (!isRecordSet())
			getScreen().setArguments(getScreen().getRecordSet());

		getEngine().refreshBlocks();
		adjustMode();
		Node result;

		// Without a cached filter, CURRENT_LOCATION falls through to the ordinary path below.
		if (locateMode == LocateMode.CURRENT_LOCATION) {
			loadLocateFilter();
			if (filter != null) {
				result = runPreviousRecord();
				if (result.isRoot()) {
					getController().getPendingRows().clear();
					getController().getPendingChanges().clear();
					getController().setCacheStore((SortParser) null);
				}
				return result;
			}
		}

		getController().reset();

		if (getEngine().getPrimaryBlock() != null) {
			getEngine().getPrimaryBlock().getLocateRows();
			getEngine().getPrimaryBlock().refreshSortState();
		}

		result = super.execute();
		if (result.isRoot()) {
			getCurrentState().moveToIndex(0);
			getController().getPendingRows().clear();
			getController().getPendingChanges().clear();
			getController().setCacheStore((SortParser) null);
		}

		getScreen().prepareLayout();

		return result;
	}

	protected void adjustMode() {
		// Mode 'C' becomes 'M' before locating; ModeSwitchTask overrides this to leave the mode as
		// it is.
		if (getScreen().getMode() == 'C')
			getScreen().setMode('M');
	}

	private Node runPreviousRecord() {
		int recordId;
		Node finalResult;
		Node result = new DbError();

		getController().reset();

		// Pending work discards the cached filter before either pass runs.
		if (getController().hasPendingWork())
			filter = null;

		if (getEngine().getPrimaryBlock() != null) {
			getEngine().getPrimaryBlock().getLocateRows();
			getEngine().getPrimaryBlock().refreshSortState();
		}

		// Both passes run with current location off; it is turned back on afterwards.
		setCurrentLocation(false);

		if (getLocateMode() == LocateMode.CURRENT_LOCATION) {
			result = locateAndRun();
		}
		// The second, non-blocking pass runs only when the blocking pass gave a root result;
		// otherwise that pass's node is returned.
		finalResult = result.isRoot() ? super.execute() : result;
		setCurrentLocation(true);

		recordId = findRecordIndex();
		// When findKey gives row 0, an empty table re-runs as FIRST_RECORD; otherwise the locate
		// index is clamped.
		if (recordId != 0) {
			getCurrentState().selectRow(recordId);
		} else {
			if (((DataView) getScreen().getTableInfo()).getOldRecCount() == 0) {
				setLocateMode(LocateMode.FIRST_RECORD);
				// The mode is now FIRST_RECORD, so this nested execute takes the ordinary path and
				// cannot come back here.
				finalResult = execute();
			} else {
				// the locate index is limited to the number of records
				setLocateIndex((locateIndex > ((DataView) getScreen().getTableInfo()).getOldRecCount()) ? ((DataView) getScreen().getTableInfo()).getOldRecCount() : locateIndex);
				// For example, 10 old records and locateIndex 12 give locateIndex 10 and
				// moveToIndex(9).
				getCurrentState().moveToIndex(locateIndex - 1);
			}
		}
		getScreen().prepareLayout();

		return finalResult;
	}

	private int findRecordIndex() {
		return getNavigator().findKey(filter, -1).getRow();
	}

	private Node locateAndRun() {
		// inLocate makes isBlocking true and switches isPositive to the locateIndex rule, for this
		// pass only.
		inLocate = true;
		Node result = super.execute();
		setRecordFlag(false);
		inLocate = false;

		if (getNavigator().containsValue(filter))
			locateState = StartingRecordMode.AFTER_STARTING_RECORD;

		return result;
	}

	private void loadLocateFilter() {
		Holder<ByteValue> wrapper = new Holder<>(filter);
		// The holder starts with the current filter, and the lookup keyed by stepIndex leaves its
		// result in the holder.
		getNavigator().lookupCached(new CacheKey(stepIndex), wrapper);

		filter = wrapper.value;
	}

}
