/*
 * Enumerates three execution modes numbered 1 to 3, each registering itself under its number in a
 * lazily created SparseArray; ViewSettings stores one as its lock info.
 */
package com.torrazo.richclient.j.d.model;

import android.util.SparseArray;

public enum ExecMode {
	ONLINE(1), BATCH(2), UNKNOWN(3);
	
	private int code;
	private static SparseArray<ExecMode> lookup;
	
	private static SparseArray<ExecMode> getLookup() {
		if (null == lookup) { 
			synchronized (ExecMode.class) {
				if (null ==  lookup) {
					lookup = new SparseArray<ExecMode>();
				}
			}
		}

		return lookup;
	}
	
	private ExecMode(int code) {
		this.code = code;
		getLookup().put(code, this);
	}
}
