/*
 * A range condition on a column index: a lower and an upper BoundaryValue plus a count, with
 * getFieldIndex, getMin and getMax as second names for index, from and to. Both constructors give
 * non-null ends, and the copy constructor copies each end through BoundaryValue's copy
 * constructor, so the new Range's bound values and flags can change without touching the source.
 * RecordSet keeps a list of these.
 */
package com.torrazo.richclient.j.d.model;

public class Range {
	private int index;
	private BoundaryValue from;
	private BoundaryValue to;
	private int count;
	
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public BoundaryValue getFrom() {
		return from;
	}
	public void setFrom(BoundaryValue from) {
		this.from = from;
	}
	public BoundaryValue getTo() {
		return to;
	}
	public void setTo(BoundaryValue to) {
		this.to = to;
	}
	public int getFieldIndex() {
		return index;
	}
	public BoundaryValue getMin() {
		return from;
	}
	public BoundaryValue getMax() {
		return to;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	
	public Range() {
		from = new BoundaryValue();
		to = new BoundaryValue();
	}
	
	public Range(Range range) {
		index = range.index;
		from = new BoundaryValue(range.from);
		to = new BoundaryValue(range.to);
		count = range.count; 		
	}

	@Override
	public String toString() {
		// An end that is null prints as an empty string, e.g. only the to part appears when from
		// has been set to null.
		return String.format("{{Range on #{%d} {%s}{%s}}}", getIndex(),
				getFrom() == null ? "" : "from " + getFrom(),
				getTo() == null ? "" : " to " + getTo());
	}
	@Override
	public boolean equals(Object object) {
		boolean flag = false;
		boolean check = object != null && object instanceof Range;
		if (check) {
			Range range = (Range)object;
			if (getCount() != range.getCount()) {
				flag = false;
			} else if (getIndex() != range.getIndex()) {
				flag = false;
			} else if (!getTo().equals(range.getTo())) {
				flag = false;
			} else if (!getFrom().equals(range.getFrom())) {
				flag = false;
			} else {
				flag = true;
			}
		} else {
			flag = false;
		}
		
		return flag;
	}
	@Override
	public int hashCode() {
		com.torrazo.support.HashBuilder hasher = new com.torrazo.support.HashBuilder();
		// Hashes the same four parts equals compares, so equal ranges give equal inputs.
		hasher.append(getCount()).append(getIndex()).append(getTo()).append(getFrom());
		return hasher.getHash();
	}
	
}
