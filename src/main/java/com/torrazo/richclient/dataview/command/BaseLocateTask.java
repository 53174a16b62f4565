/*
 * Drives a shared locate loop in which subclasses supply the blocking direction, the starting
 * phase and the record filter. execute prepares the engine with a range fetch, reads located
 * records one at a time until isPositive reports the limit, and counts those that pass the
 * ascending rule set. By default the limit is the table's chunk size or the navigator's end flag.
 * execute then releases the engine block and, if allowed, focuses a row through fetchNext. The
 * navigator flags set by updateLocateFlags and updateLocationState are what isAtEnd reads back.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.cache.DataView;
import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.j.d.model.ByteValue;
import com.torrazo.richclient.j.d.model.ErrorCode;
import com.torrazo.richclient.locate.rule.RuleSet;
import com.torrazo.unipaas.management.data.RecordNavigator;

import java.util.ArrayList;

/** Finds records and connects them to a specific task. */
public abstract class BaseLocateTask extends Action {

	private boolean isCurrentLocation;

	/** Filter of the selected records. */
	protected ByteValue filter;
	/**
	 * Row passed to focusRow by fetchNext; LocateTask sets it from its command.
	 */
	protected int stepIndex = 0;
	/**
	 * Consumed by the next acquireRecord call and cleared right after, so it affects only one
	 * read.
	 */
	private boolean recordSetFlag;

	private ArrayList<Integer> recordIndexes;

	protected RuleSet getTableIterator() {
		return getEngine().getAscendingPlan();
	}

	protected boolean isCurrentLocation() {
		return isCurrentLocation;
	}

	protected void setCurrentLocation(boolean isCurrentLocation) {
		this.isCurrentLocation = isCurrentLocation;
	}

	public BaseLocateTask(Command command) {
		super(command);

		setCurrentLocation(true);
		setRecordIndexes(new ArrayList<Integer>());
	}

	protected abstract boolean isBlocking();

	protected abstract StartingRecordMode getPhase();

	protected abstract ByteValue createRecordSet();

	protected final boolean isPastEnd(int count) {
		// With a chunk size of 50, the loop stops after 50 matching records even if more exist.
		return count >= ((DataView) getScreen().getTableInfo()).getChunkSize() || isAtEnd();
	}

	protected boolean getRecordSetFlag() {
		return recordSetFlag;
	}

	protected void setRecordSetFlag(boolean recordSetFlag) {
		this.recordSetFlag = recordSetFlag;
	}

	protected final void setRecordIndexes(ArrayList<Integer> recordIndexes) {
		this.recordIndexes = recordIndexes;
	}

	protected boolean isPositive(int count) {
		return isPastEnd(count);
	}

	@Override
	public Node execute() {
		getCurrentState().setInsertPosition(isBlocking());
		int count = 0;

		// A failed preparation skips the loop but still updates the location state and releases
		// the block; the error node is then returned.
		DbError lastError = prepareLocate();
		Node result = lastError;

		if (lastError.isSuccess()) {
			// count grows only for records that pass the rule set, so rejected records do not use
			// up the chunk.
			while (!isPositive(count)) {
				RecordNavigator record = nextLocatedRecord();
				if (record == null)
					break;
				if (record != null && getTableIterator().evaluate(record, true, false, false).isRoot())
					count++;
			}
		} else {
			updateLocationState(lastError);
		}

		getEngine().releaseBlock();

		// fetchNext runs only after a successful preparation, and only if the task is at its
		// current location or at least one record matched.
		if (lastError.isSuccess() && (isCurrentLocation() || count > 0))
			result = fetchNext();

		return result;
	}

	protected Node fetchNext() {
		Node result = getCurrentState().focusRow(stepIndex);

		// resetPosition does nothing in this class.
		if (result.isRoot())
			resetPosition();

		return result;
	}

	protected RecordNavigator nextLocatedRecord() {
		// Locate next record
		RecordNavigator record = getCurrentState().acquireRecord(getRecordSetFlag());
		setRecordSetFlag(false);

		DbError lastError = getEngine().findRecord(record);
		updateLocationState(lastError);

		// The record is released and dropped if it could not be read.
		if (!lastError.isSuccess()) {
			getCurrentState().setRecord(record);
			record = null;
		}

		return record;
	}

	protected void resetPosition() {
	}

	private DbError prepareLocate() {
		// createRecordSet is called once here for the flags and again for the fetch.
		updateLocateFlags(createRecordSet());

		DbError result = getEngine().fetchWithRange(isBlocking(), createRecordSet());

		if (result.isSuccess()) {
			// Only in the AFTER_STARTING_RECORD phase, and only when the navigator holds the
			// filter, is the engine moved to the table's last record before the loop.
			if (getPhase() == StartingRecordMode.AFTER_STARTING_RECORD) {
				if (getNavigator().containsValue(filter)) {
					// the located record, below the rows read before it
					RecordNavigator currentPosition = ((DataView) getScreen().getTableInfo()).getLastRec();
					result = getEngine().findRecord(currentPosition);
				}
			}
		}

		return result;
	}

	private void updateLocateFlags(ByteValue filter) {
		// With a zero filter, blocking sets enabled false and non-blocking sets modified false. In
		// both cases isAtEnd then starts out false.
		if (filter.isZero()) {
			if (isBlocking()) {
				getNavigator().setModified(true);
				getNavigator().setEnabled(false);
			} else {
				getNavigator().setModified(false);
				getNavigator().setEnabled(true);
			}
		}
	}

	private void updateLocationState(DbError lastError) {
		// A NO_RECORD error changes the navigator flag only while the primary block is not dirty.
		if (lastError.getErrorCode() == ErrorCode.NO_RECORD && !getEngine().getPrimaryBlock().isDirty())
			getNavigator().toggleFlag(isBlocking());
	}

	protected final boolean isAtEnd() {
		return isBlocking() ? getNavigator().isEnabled() : getNavigator().isModified();
	}

}
