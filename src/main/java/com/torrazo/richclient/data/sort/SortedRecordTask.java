package com.torrazo.richclient.data.sort;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.argument.IndexedLink;
import com.torrazo.richclient.argument.LinkNode;
import com.torrazo.richclient.data.sorting.SortParser;
import com.torrazo.richclient.dataview.UpdateController;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.data.command.DeleteCommand;
import com.torrazo.richclient.data.command.EditCommand;
import com.torrazo.richclient.data.command.UpdateCommand;
import com.torrazo.richclient.data.command.ValueFactory;
import com.torrazo.richclient.j.d.model.ByteValue;
import com.torrazo.richclient.j.d.model.ErrorCode;
import com.torrazo.richclient.datasource.definition.KeyDef;
import com.torrazo.richclient.j.d.query.QueryRequest;
import com.torrazo.richclient.storage.sort.range.sources.CompositeRangeSource;
import com.torrazo.support.MagicConstants.SortOrder;
import com.torrazo.unipaas.management.data.RecordNavigator;
import com.torrazo.unipaas.management.data.RowOperation;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Data block of a sortable view.
 * <p>
 * Handles insertion, updating, deletion, fetching, and cursor management.
 * Keeps the original records of the senders in a cache and applies sort ranges.
 * </p>
 */
public class SortedRecordTask extends Navigator {
	/** Cursor on the sort index, created by {@link #initSortOrder()}. */
	public QueryRequest cursor;
	private boolean dirty;

	private Hashtable<RowOperation, Locator> handlers = new Hashtable<RowOperation, Locator>();

	public SortedRecordTask() {
		handlers.put(RowOperation.INSERT, new Locator() {
			@Override
			public DbError locate(RecordNavigator dataSender) {
				return insertOperation(dataSender);
			}
		});

		handlers.put(RowOperation.UPDATE, new Locator() {
			@Override
			public DbError locate(RecordNavigator dataSender) {
				return updateOperation(dataSender);
			}
		});

		handlers.put(RowOperation.DELETE, new Locator() {
			@Override
			public DbError locate(RecordNavigator dataSender) {
				return deleteOperation(dataSender);
			}
		});
	}

	public final int getRecordIndex() {
		return ((LinkNode) getViewHolder()).getId();
	}

	public final LocateCache getTransactionData() {
		return getView().getChunkLoader();
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public final ArrayList<Boolean> getChangedFlags() {
		return (ArrayList<Boolean>) getController().getTracker().getSortInfo();
	}

	public final DbError deleteRecord(RecordNavigator dataSender) {
		DbError status = checkModifyAllowed();
		if (status.isSuccess()) {
			ByteValue current = fetchRecord(dataSender);

			DeleteCommand cmd = new DeleteCommand();
			cmd.setController(getController());
			// The cached original is registered with the tracker before the command runs. Its
			// cache entry is dropped only after success, through queueUpdate.
			getController().getTracker().addRecord(current);
			cmd.setState(getView().getState());
			status = cmd.execute();
			if (status.isSuccess()) {
				queueUpdate(dataSender);
			}
		}

		return status;
	}

	/**
	 * Discards the cached original record of the given sender, unless the
	 * block is dirty.
	 * 
	 * @param dataSender
	 *            the record sender, providing cursor and field access
	 */
	public final void queueUpdate(RecordNavigator dataSender) {
		// While the block is dirty, cache entries are neither removed here nor added by
		// insertRecord or resetRecord.
		if (!isDirty()) {
			CacheKey key = buildRecordKey(dataSender);
			getTransactionData().removeCache(key);
		}
	}

	private DbError checkModifyAllowed() {
		DbError status = new DbError();

		if (!UpdateController.isActive()) {
			// Modifications are refused unless UpdateController is active. The arguments are the
			// data source name and an empty string.
			status.setErrorCode(ErrorCode.MODIFY_WITHIN_TRANSACTION);
			status.setArguments(new String[] { getViewHolder().getRecordSource().getDataSource().getName(), "" });
		}
		return status;
	}

	public final DbError insertRecord(RecordNavigator sender) {
		DbError status = checkModifyAllowed();
		if (status.isSuccess()) {
			// forceCopy marks every key as changed for an insert.
			fillKeyValues(sender, true);
			status = ValueFactory.createFilter(getController(), getView().getState()).execute();
			if (status.isSuccess() && !isDirty()) {
				CacheKey key = buildRecordKey(sender);
				// After a successful insert, the record key is cached so later updates and deletes
				// can fetch the original.
				getTransactionData().putCache(key, this.getRecordKey());
			}
		}

		return status;
	}

	/**
	 * Applies an edit command with the given record to the current record
	 * context.
	 * 
	 * @param record
	 *            the record value to apply to the edit command
	 * 
	 * @return a DbError indicating the result of the operation
	 */
	public DbError editRecord(ByteValue record) {
		EditCommand cmd = new EditCommand();

		// set the data
		getController().getTracker().addRecord(record);
		cmd.setController(getController());
		cmd.setState(getView().getState());
		DbError status = cmd.execute();
		return status;
	}

	/**
	 * Extracts key field values from the data sender into the key buffer.
	 * 
	 * @param dataSender
	 *            the source record sender providing field values
	 * @param forceCopy
	 *            if true, marks every key field as changed
	 * @return true if any key field was marked as changed, false otherwise
	 */
	protected final boolean fillKeyValues(RecordNavigator dataSender, boolean forceCopy) {
		boolean modified = false;
		for (int keyIdx = 0; keyIdx < getKeys().size(); keyIdx++) {
			int fieldIdx = keyIndex.get(keyIdx);
			// Each flag is reset, then set only when forceCopy is true or the sender reports the
			// field as read-only. modified is only ever assigned true, so it reports whether any
			// key was flagged. The changed-flag list must hold at least one entry per key.
			getChangedFlags().set(keyIdx, false);

			if (forceCopy || dataSender.isReadOnly(fieldIdx)) {
				getChangedFlags().set(keyIdx, true);
				modified = getChangedFlags().get(keyIdx);
			}

			getKeys().getValue(keyIdx).setNull(dataSender.isNull(fieldIdx));
			// A null key stores null text rather than the sender's text.
			String sValue = (getKeys().getValue(keyIdx).isNull()) ? null : dataSender.getText(fieldIdx);
			getKeys().getValue(keyIdx).setValue(sValue);
		}

		return modified;
	}

	protected final CacheKey buildRecordKey(RecordNavigator dsSender) {
		// The key combines the sender id with this block's link id, so the same sender gets a
		// separate entry in each block.
		return new CacheKey(dsSender.getId(), ((LinkNode) getViewHolder()).getId());
	}

	/**
	 * Fetches the cached original record of the given sender.
	 * 
	 * @return the cached original record value, or null if none is cached
	 */
	public final ByteValue fetchRecord(RecordNavigator dsSender) {
		CacheKey key = buildRecordKey(dsSender);
		// The holder stays null when the cache has no entry for the key.
		Holder<ByteValue> savedRecord = new Holder<ByteValue>(null);
		getTransactionData().lookupCached(key, savedRecord);
		return savedRecord.value;
	}

	/**
	 * Creates the cursor on the sort index, ordered by the code held in task
	 * property 635 or ascending by default. Call this after construction of
	 * this block.
	 */
	public final void initSortOrder() {
		SortOrder order = SortOrder.ASCENDING;

		boolean hasUpdSortOrder = getView().getTask().hasProperty(635);
		if (hasUpdSortOrder) {
			// Only the first character of the property value is read as the order code.
			char code = getView().getTask().findItem(635).getValue().charAt(0);
			order = SortOrder.fromCode(code);
		}

		cursor = getFetcher().createCursor(this, order);
	}

	/* Override the basic save and fetch routines */
	/**
	 * Saves changes, then repeats the save on the sort cursor if there is one.
	 * 
	 * @return the resulting DbError or success status
	 */
	@Override
	public DbError saveWithCursor() {
		DbError status = super.saveWithCursor();
		if (status.isSuccess() && cursor != null) {
			// swap the cursor
			setController(cursor);
			status = super.saveWithCursor();
			setController(locator);
		}
		return status;
	}

	/**
	 * Repeats the superclass behavior on the sort cursor if there is one.
	 */
	@Override
	public DbError getLocateIndex() {
		DbError status = super.getLocateIndex();
		if (status.isSuccess() && cursor != null) {
			// swap the cursor
			setController(cursor);
			status = super.getLocateIndex();
			setController(locator);
		}
		return status;
	}

	/* Handlers of the row operations */
	protected DbError insertOperation(RecordNavigator record) {
		return insertRecord(record);
	}

	protected DbError deleteOperation(RecordNavigator record) {
		return deleteRecord(record);
	}

	protected DbError updateOperation(RecordNavigator record) {
		return updateRecord(record);
	}

	/**
	 * Calls appropiate cache method according to the row operation
	 * 
	 * @param record
	 *            the record sender providing cursor and context data
	 * 
	 * @return DbError indicating success or failure of the operation
	 */
	public final DbError dispatchOperation(RecordNavigator record) {
		// Handlers exist only for INSERT, UPDATE and DELETE. Any other cursor value, or null, ends
		// in a NullPointerException.
		return handlers.get(record.getCursor()).locate(record);
	}

	/**
	 * Updates an existing database record based on the provided record sender.
	 * This checks if key fields have changed and verifies if modification is
	 * allowed.
	 *
	 * @param record
	 *            The record sender providing field data and control flags.
	 * 
	 * @return A DbError object indicating success or failure of the operation.
	 *         Returns success if no key fields were changed.
	 *
	 */
	public final DbError updateRecord(RecordNavigator record) {
		DbError status = new DbError();

		// Updates proceed only when some key was flagged. With forceCopy false, that means a
		// read-only key field. Otherwise success is returned without a command.
		if (fillKeyValues(record, false)) {
			status = checkModifyAllowed();
			if (status.isSuccess()) {
				UpdateCommand cmd = new UpdateCommand();
				// set the data
				cmd.setController(getController());

				// The old record comes from the cache and is null when nothing was cached for this
				// sender.
				ByteValue oldRecord = fetchRecord(record);
				getController().getTracker().addRecord(oldRecord);
				cmd.setState(getView().getState());
				status = cmd.execute();
			}
		}

		return status;
	}

	/* Caches the record value after the reset, unless the block is dirty */
	@Override
	public DbError resetRecord(RecordNavigator dataSender) {
		DbError status = super.resetRecord(dataSender);
		if (status.isSuccess() && !isDirty()) {
			CacheKey key = buildRecordKey(dataSender);
			getTransactionData().putCache(key, this.getRecordKey());
		}

		return status;
	}

	/* builds a virtual key from the sort range; a null or empty range clears it */
	public boolean applySortRange(SortParser range) {
		// A null or empty range clears the override. A non-empty range that yields no key leaves
		// the previous override unchanged and returns false.
		if (range != null && range.getSortCount() > 0) {
			SortRangeFilter builder = new SortRangeFilter(this, range);
			KeyDef key = builder.buildRange();
			if (key != null) {
				((IndexedLink) getViewHolder()).setOverrideRecord(key);
				return true;
			}
		} else {
			((IndexedLink) getViewHolder()).setOverrideRecord((KeyDef) null);
		}
		return false;
	}

	public void refreshSortState() {
		((CompositeRangeSource) getBuilder()).minRanges = getView().getRangeRows();
		((CompositeRangeSource) getBuilder()).maxRanges = getView().getPendingRows();

		// The data set is marked changed only when pending rows exist and are non-empty.
		if (getView().getPendingRows() != null && getView().getPendingRows().size() > 0)
			getView().getDataSet().setChanged(true);
	}

	@Override
	public DbError onLostRecord(RecordNavigator dataSender) {
		DbError status = new DbError();
		// LOST_RECORD is returned unchanged when nothing is cached for the sender. Otherwise the
		// edit result replaces it.
		status.setErrorCode(ErrorCode.LOST_RECORD);

		ByteValue origRecord = fetchRecord(dataSender);
		if (origRecord != null) {
			// apply the original record
			status = editRecord(origRecord);
			if (status.isSuccess()) {
				// The keys are written back only after the original record was applied
				// successfully. The base hook's result is not used.
				writeKeys(dataSender);
				super.onLostRecord(dataSender);

			}
		}

		return status;
	}

}
