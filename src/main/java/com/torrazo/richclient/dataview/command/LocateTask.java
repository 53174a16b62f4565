package com.torrazo.richclient.dataview.command;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.cache.DataView;
import com.torrazo.richclient.command.SortCommand;
import com.torrazo.richclient.data.sorting.SortParser;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.j.d.model.ByteValue;
import com.torrazo.richclient.local.dataview.sort.RecordLocator;
import com.torrazo.support.MagicConstants.LocateMode;

/** Finds records and connects them to a specific task. */
public class LocateTask extends FirstChunkCommand {

	boolean hasRecordSet;
	private boolean inLocate = false;
	private StartingRecordMode locateState = StartingRecordMode.ON_STARTING_RECORD;

	LocateMode locateMode;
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
	protected boolean isInLocate() {
		return inLocate;
	}

	@Override
	protected ByteValue createFilter() {
		ByteValue result;

		switch (locateMode) {
		case USE_TASK_LOCATE:
			result = super.createFilter();
			break;
		case FIRST_RECORD:
			result = getController().hasRecords() ? super.createFilter() : new ByteValue(true);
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
	protected StartingRecordMode getStartingRecordMode() {
		return locateState;
	}

	@Override
	protected boolean isDone(int count) {
		return locateMode == LocateMode.CURRENT_LOCATION && inLocate ? count == locateIndex || isAtEnd() : super.isDone(count);
	}

	@Override
	public Node execute() {
		if (getController().getRecordSet() != null)
			getEngine().setRecordSet(getController().getRecordSet());
		else if (!isRecordSet())
			getEngine().setRecordSet(getScreen().getRecordSet());

		getEngine().prepareFetch();
		adjustMode();
		Node result;

		if (locateMode == LocateMode.CURRENT_LOCATION) {
			loadLocateFilter();
			if (filter != null) {
				result = runPreviousRecord();
				if (result.isSuccess()) {
					getController().getRanges().clear();
					getController().getPendingRanges().clear();
					getController().setSortParser((SortParser) null);
				}
				return result;
			}
		}

		getController().resetRecords();

		if (getEngine().getDataSource() != null) {
			getEngine().getDataSource().close();
			getEngine().getDataSource().reset();
		}

		result = super.execute();
		if (result.isSuccess()) {
			getCurrentState().setCurrentIndex(0);
			getController().getRanges().clear();
			getController().getPendingRanges().clear();
			getController().setSortParser((SortParser) null);
		}

		getScreen().prepareLayout();

		return result;
	}

	protected void adjustMode() {
		if (getScreen().getMode() == 'C')
			getScreen().setMode('M');
	}

	private Node runPreviousRecord() {
		int recordId;
		Node finalResult;
		Node result = new DbError();

		getController().resetRecords();

		if (getController().hasRecords())
			filter = null;

		if (getEngine().getDataSource() != null) {
			getEngine().getDataSource().close();
			getEngine().getDataSource().reset();
		}

		setCurrentLocation(false);

		if (getLocateMode() == LocateMode.CURRENT_LOCATION) {
			result = locateAndRun();
		}
		finalResult = result.isSuccess() ? super.execute() : result;
		setCurrentLocation(true);

		recordId = findRecordIndex();
		if (recordId != 0) {
			getCurrentState().setPosition(recordId);
		} else {
			if (((DataView) getScreen().getTableInfo()).getOldRecCount() == 0) {
				setLocateMode(LocateMode.FIRST_RECORD);
				finalResult = execute();
			} else {
				// the locate index is limited to the number of records
				setLocateIndex((locateIndex > ((DataView) getScreen().getTableInfo()).getOldRecCount()) ? ((DataView) getScreen().getTableInfo()).getOldRecCount() : locateIndex);
				getCurrentState().setCurrentIndex(locateIndex - 1);
			}
		}
		getScreen().prepareLayout();

		return finalResult;
	}

	private int findRecordIndex() {
		return getNavigator().find(filter, -1).getId();
	}

	private Node locateAndRun() {
		inLocate = true;
		Node result = super.execute();
		setFirstChunk(false);
		inLocate = false;

		if (getNavigator().contains(filter))
			locateState = StartingRecordMode.AFTER_STARTING_RECORD;

		return result;
	}

	private void loadLocateFilter() {
		Holder<ByteValue> wrapper = new Holder<>(filter);
		getNavigator().moveLocate(new RecordLocator(stepIndex), wrapper);

		filter = wrapper.value;
	}

}
