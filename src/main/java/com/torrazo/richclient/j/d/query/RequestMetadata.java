/*
 * Holds a query's ranges and two value lists, primary keys and sort keys, which QueryBuilder sizes
 * to one slot per column. getColumns, getValues and getValueList all return the primary-key list.
 * Writing current record values through any of them therefore changes the primary keys.
 */
package com.torrazo.richclient.j.d.query;

import com.torrazo.richclient.j.d.model.FieldValue;
import com.torrazo.richclient.j.d.model.FieldValueList;
import com.torrazo.richclient.j.d.model.Range;

import java.util.ArrayList;
import java.util.List;

public class RequestMetadata {
	/**
	 * Not set at construction; stays null until setRanges is called.
	 */
	private ArrayList<Range> ranges;
	private FieldValueList primaryKeys;
	private FieldValueList sortKeys;

	public final ArrayList<Range> getRanges() {
		return this.ranges;
	}

	public final void setRanges(ArrayList<Range> value) {
		this.ranges = value;
	}

	/** the values of the current record, one per column */
	public final List<FieldValue> getColumns() {
		return this.primaryKeys.getValues();
	}

	public final FieldValueList getValues() {
		return this.primaryKeys;
	}

	public final FieldValueList getValueList() {
		return this.primaryKeys;
	}

	public final FieldValueList getPrimaryKeys() {
		return this.primaryKeys;
	}

	public final void setPrimaryKeys(FieldValueList value) {
		this.primaryKeys = value;
	}

	public final FieldValueList getSortKeys() {
		return this.sortKeys;
	}

	public final void setSortKeys(FieldValueList value) {
		this.sortKeys = value;
	}
}
