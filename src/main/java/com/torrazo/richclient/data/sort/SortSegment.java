package com.torrazo.richclient.data.sort;

import com.torrazo.richclient.dataview.RecordDataView;
import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.j.d.model.FieldValue;
import com.torrazo.richclient.j.d.model.FieldValueList;
import com.torrazo.richclient.storage.sort.range.fields.LocateField;
import com.torrazo.richclient.storage.sort.range.items.RangeList;
import com.torrazo.unipaas.management.data.RecordNavigator;

import java.util.Hashtable;

/**
 * Block of sort segments of a data view.
 * <p>
 * Manages key fields and their field values.
 * Maintains the mapping between key positions and segment indexes.
 * Supports record resets and lifecycle hooks for lost record scenarios.
 * </p>
 */
public class SortSegment {

	private RecordDataView view;

	private FieldValueList keys = new FieldValueList();
	private FieldValueList values = new FieldValueList();
	/**
	 * keyIndex maps key position to segment index, and indexKey is its inverse. addSortSegment
	 * keeps them in step.
	 */
	protected Hashtable<Integer, Integer> keyIndex = new Hashtable<Integer, Integer>();
	protected Hashtable<Integer, Integer> indexKey = new Hashtable<Integer, Integer>();
	private RangeList listeners = new RangeList();

	public SortSegment() {
		listeners.setParent(this);
	}

	public final LocateController getSegmentResult() {
		return getView().getRangeBuilder();
	}

	public RecordDataView getView() {
		return view;
	}

	public final void setView(RecordDataView view) {
		this.view = view;
	}

	public FieldValueList getKeys() {
		return keys;
	}
	
	public int getSortIndex(int key) {
		return indexKey.get(key);
	}

	public final RangeList getListeners() {
		return listeners;
	}

	public boolean hasChanges() {
		// Pending work in the view counts as a change, even when no listener has changed.
		return getListeners().isChanged() || getView().hasPendingWork();
	}
	
	public void addSortSegment(LocateField key,  int index) {
		int keyPos = keys.addValue(new FieldValue());
		// writeKeys and fillKeyValues look up positions 0 to size-1. The positions returned by
		// addValue must therefore cover that range, or unboxing a missing entry throws
		// NullPointerException.
		keyIndex.put(keyPos, index);
		indexKey.put(index, keyPos);
	}

	/**
	 * Writes the key values into the provided RecordNavigator.
	 *
	 * <p>
	 * For each key position, this method retrieves the field index from
	 * {@code keyIndex} and sets the corresponding field value in the
	 * {@code RecordNavigator}, passing its null state and raw value.
	 * </p>
	 *
	 * @param record
	 *            the {@code RecordNavigator} whose fields should be updated
	 */
	public final void writeKeys(RecordNavigator record) {
		for (int i = 0; i < getKeys().size(); i++) {
			int value = keyIndex.get(i);
			// The raw key value is cast to String, so a non-string value throws
			// ClassCastException.
			record.setValueFlagged(value, getKeys().isNull(i), (String) getKeys().getRawValue(i));
		}
	}

	/**
	 * Resets the provided {@code RecordNavigator} to a cleared state and
	 * selects its row in the segment result.
	 *
	 * <p>
	 * This method first calls {@code clear()} on the {@code record}, and then
	 * passes the record's count to {@code selectRow} of the segment result.
	 * </p>
	 *
	 * @param record
	 *            the {@code RecordNavigator} instance to be reset and repositioned
	 * @return an empty {@code DbError} object indicating successful completion
	 */
	public DbError resetRecord(RecordNavigator record) {
		// The record is cleared before its row is selected, so the selection starts from a cleared
		// record.
		record.clear();
		getSegmentResult().selectRow(record.getId());
		return new DbError();
	}

	/**
	 * Handles the event when an expected record is not found during a locate
	 * operation.
	 *
	 * @return a {@code DbError} instance representing the outcome of the
	 *         handling operation; default implementation returns an empty
	 *         error
	 */
	public DbError onLostRecord(RecordNavigator vd) {
		return new DbError();
	}

}
