/*
 * Enumerates five ways a record set can be linked, numbered 1 to 5, each registering itself in a
 * lazily created SparseArray; RecordSet holds one as its link type.
 */
package com.torrazo.richclient.j.d.model;

import android.util.SparseArray;

public enum LinkType {

	REGULAR(1), JOIN(2), PART_OF_JOIN(3), MAIN_PART_OF_JOIN(4), PART_OF_OUTER(5);

	private int code;
	private static SparseArray<LinkType> lookup;
	
	private static SparseArray<LinkType> getLookup() {
		if (null == lookup) { 
			synchronized (LinkType.class) {
				if (null ==  lookup) {
					lookup = new SparseArray<LinkType>();
				}
			}
		}

		return lookup;
	}
	
	private LinkType(int code) {
		this.code = code;
		getLookup().put(code, this);
	}

}
