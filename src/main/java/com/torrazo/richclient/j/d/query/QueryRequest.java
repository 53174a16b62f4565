/*
 * Carries the view settings and metadata of one query, plus a number that acts as its identity.
 * hashCode returns that number, and equals accepts any non-null object whose hashCode matches it.
 * Requests therefore work as Hashtable keys by number alone.
 */
package com.torrazo.richclient.j.d.query;

import com.torrazo.richclient.j.d.model.ViewSettings;

public class QueryRequest {
	private ViewSettings record;
	private RequestMetadata metadata;
	private int hashValue;

	public final ViewSettings getRecord() {
		return this.record;
	}

	/**
	 * Returns the same object as getRecord.
	 */
	public final ViewSettings getTracker() {
		return this.record;
	}

	public final void setRecord(ViewSettings value) {
		this.record = value;
	}

	public final RequestMetadata getMetadata() {
		return this.metadata;
	}

	public final void setMetadata(RequestMetadata value) {
		this.metadata = value;
	}

	public final int getHashValue() {
		return this.hashValue;
	}

	public final void setHashValue(int value) {
		this.hashValue = value;
	}

	@Override
	public int hashCode() {
		return this.getHashValue();
	}

	@Override
	public boolean equals(Object obj) {
		return (obj == null) ? false : (obj.hashCode() == this.hashCode());
	}
}
