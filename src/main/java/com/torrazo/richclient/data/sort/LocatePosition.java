/*
 * Two positions with integer codes; each constructor registers its constant by code in a
 * SparseArray that getLookup creates on first use under a class lock.
 */
package com.torrazo.richclient.data.sort;

import android.util.SparseArray;

public enum LocatePosition {
	BEFORE(66), AFTER(65);

	private static SparseArray<LocatePosition> lookup;

	private static SparseArray<LocatePosition> getLookup() {
		if (lookup == null) {
			synchronized (LocatePosition.class) {
				if (lookup == null) {
					lookup = new SparseArray<LocatePosition>();
				}
			}
		}
		return lookup;
	}

	private LocatePosition(int code) {
		this.code = code;
		getLookup().put(code, this);
	}

	private int code;

	public int getCode() {
		return code;
	}

}
