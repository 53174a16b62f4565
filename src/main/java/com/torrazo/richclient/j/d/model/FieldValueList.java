/*
 * Wraps an ArrayList of FieldValue with index-based accessors that read or change an element's
 * value and null flag in place; RecordSet fills one with a FieldValue per view column.
 */
package com.torrazo.richclient.j.d.model;

import java.util.ArrayList;
import java.util.List;

public class FieldValueList {
	
	ArrayList<FieldValue> values;
	
	/**
	 * Returns the backing list itself, so changes made through it show in this object.
	 */
	public List<FieldValue> getValues() {
		return values;
	}
	
	public FieldValue getValue(int index) {
		return values.get(index);
	}
	
	/**
	 * Returns the index just used, e.g. 0 for the first value added; add stores the same way
	 * without returning it.
	 */
	public int addValue(FieldValue value) {
		values.add(value);
		return values.size() - 1;
	}
	
	public void add(FieldValue value) {
		values.add(value);
	}

	public void setValue(int index, Object value) {
		values.get(index).setValue(value);
	}

	public Object getRawValue(int index) {
		return values.get(index).getValue();
	}

	public void setNull(int index, boolean isNull) {
		values.get(index).setNull(isNull);
	}

	public boolean isNull(int index) {
		return values.get(index).isNull();
	}
	
	public int size() {
		return values.size();
	}
	
	public FieldValueList() {
		values = new ArrayList<FieldValue>();
	}
}
