/*
 * Enumerates four transaction actions, each a distinct bit value, and converts both ways between
 * constant and int through getValue and fromValue, backed by a SparseArray each constant fills
 * during enum initialization.
 */
package com.torrazo.richclient.j.d.model;

import android.util.SparseArray;

public enum TransactionAction {
	OPEN_READ(0x0001), OPEN_WRITE(0x0004), COMMIT(0x0008), ABORT(0x0010);
	
	private int value;
	private static SparseArray<TransactionAction> lookup;
	
	private static SparseArray<TransactionAction> getLookup() {
		if (null == lookup) { 
			synchronized (TransactionAction.class) {
				if (null ==  lookup) {
					lookup = new SparseArray<TransactionAction>();
				}
			}
		}

		return lookup;
	}
	
	private TransactionAction(int value) {
		this.value = value;
		getLookup().put(value, this);
	}

	public int getValue() {
		return value;
	}
	
	/**
	 * Returns null for any int that is not exactly one constant's value, including combinations
	 * such as 0x0005.
	 */
	public static TransactionAction fromValue(int value) {
		return getLookup().get(value);
	}
}
