/*
 * Enumerates three boundary kinds numbered 0 to 2, each registering itself in a lazily created
 * SparseArray; BoundaryValue.hashCode feeds the number from getValue into its hash.
 */
package com.torrazo.richclient.j.d.model;

import android.util.SparseArray;

public enum RangeType {
	RANGE_NO_VAL(0), RANGE_PARAM(1), RANGE_MIN_MAX(2);
	
	private int value;
	private static SparseArray<RangeType> lookup;
	
	private static SparseArray<RangeType> getLookup() {
		if (null == lookup) { 
			synchronized (RangeType.class) {
				if (null ==  lookup) {
					lookup = new SparseArray<RangeType>();
				}
			}
		}

		return lookup;
	}
	
	private RangeType(int value) {
		this.value = value;
		getLookup().put(value, this);
	}
		
	public int getValue() {
		return value;
	}
}
