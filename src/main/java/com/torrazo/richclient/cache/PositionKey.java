/*
 * Pairs a row and column number as a lookup key; equals and hashCode both use only these two ints,
 * so keys built from equal coordinates find the same hash-table entry.
 */
package com.torrazo.richclient.cache;

import com.torrazo.support.HashBuilder;

public class PositionKey {
	
	private int row;
	private int column;

	public PositionKey(int row, int column) {
		this.row = row;
		this.column = column;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if(obj != null && (obj instanceof PositionKey)){
			PositionKey objPositionKey = (PositionKey)obj;
			if (this.row == objPositionKey.row && this.column == objPositionKey.column)
				result = true;
		}
		return result;
	}

	@Override
	public int hashCode() {
		HashBuilder hd = new HashBuilder();
		hd.append(row).append(column);
		return hd.getHash();
	}
}
