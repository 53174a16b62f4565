package com.torrazo.richclient.j.d.query;

import com.torrazo.richclient.j.d.model.FieldValueList;
import com.torrazo.richclient.j.d.model.Range;

import java.util.ArrayList;

public class RequestMetadata {
	private ArrayList<Range> columns;
	private FieldValueList primaryKeys;
	private FieldValueList sortKeys;

	public final ArrayList<Range> getColumns() {
		return this.columns;
	}

	public final void setColumns(ArrayList<Range> value) {
		this.columns = value;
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
