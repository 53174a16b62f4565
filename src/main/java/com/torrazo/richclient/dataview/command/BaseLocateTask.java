package com.torrazo.richclient.dataview.command;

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
	protected int stepIndex = 0;
	private boolean recordSetFlag;

	private ArrayList<Integer> recordIndexes;

	protected RuleSet getTableIterator() {
		return getEngine().getRuleSet();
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

	protected abstract boolean isInLocate();

	protected abstract StartingRecordMode getStartingRecordMode();

	protected abstract ByteValue createFilter();

	protected final boolean isPastEnd(int count) {
		return count >= getController().getRecordCount() || isAtEnd();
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

	protected boolean isDone(int count) {
		return isPastEnd(count);
	}

	@Override
	public Node execute() {
		getCurrentState().setInLocate(isInLocate());
		int count = 0;

		DbError lastError = prepareLocate();
		Node result = lastError;

		if (lastError.isSuccess()) {
			while (!isDone(count)) {
				RecordNavigator record = nextLocatedRecord();
				if (record != null && getTableIterator().evaluate(record, true, false, false).isSuccess())
					count++;
			}
		} else {
			updateLocationState(lastError);
		}

		getEngine().complete();

		if (lastError.isSuccess() && (isCurrentLocation() || count > 0))
			result = fetchNext();

		return result;
	}

	protected Node fetchNext() {
		Node result = getCurrentState().fetch(stepIndex);

		if (result.isSuccess())
			afterFetch();

		return result;
	}

	protected RecordNavigator nextLocatedRecord() {
		// Locate next record
		RecordNavigator record = getCurrentState().locate(getRecordSetFlag());
		setRecordSetFlag(false);

		DbError lastError = getEngine().getRecordAccess().read(record);
		updateLocationState(lastError);

		// The record is released and dropped if it could not be read.
		if (!lastError.isSuccess()) {
			getCurrentState().unlock(record);
			record = null;
		}

		return record;
	}

	protected void afterFetch() {
	}

	private DbError prepareLocate() {
		updateLocateFlags(createFilter());

		DbError result = getEngine().locate(isInLocate(), createFilter());

		if (result.isSuccess()) {
			if (getStartingRecordMode() == StartingRecordMode.AFTER_STARTING_RECORD) {
				if (getNavigator().contains(filter)) {
					RecordNavigator currentPosition = getCurrentState().getCurrentPosition();
					result = getEngine().locate(currentPosition);
				}
			}
		}

		return result;
	}

	private void updateLocateFlags(ByteValue filter) {
		if (filter.isZero()) {
			if (isInLocate()) {
				getNavigator().setFilterActive(true);
				getNavigator().setAllActive(false);
			} else {
				getNavigator().setFilterActive(false);
				getNavigator().setAllActive(true);
			}
		}
	}

	private void updateLocationState(DbError lastError) {
		if (lastError.getErrorCode() == ErrorCode.NO_RECORD && !getEngine().getDataSource().isEmpty())
			getNavigator().setLocateAt(isInLocate());
	}

	protected final boolean isAtEnd() {
		return isInLocate() ? getNavigator().isFlagSet() : getNavigator().isEmptyState();
	}

}
