/*
 * Row and column pair used as a hash key; the one-argument constructor sets column -1, and neither
 * value changes after construction.
 */
package com.torrazo.richclient.data.sort;

public class CacheKey {
	private int row; 
	private int column; 

	public final int getRow() {
		return row;
	}

	public final int getColumn() {
		return column;
	}

	public CacheKey(int row, int column) {
		this.row = row; 
		this.column = column;
	}

	public CacheKey(int row) {
		this(row, -1);
	}

	@Override
	public int hashCode() {
		// Integer hash codes equal their values, so row 2, column 3 gives (2 + 851) * 37 + 3 =
		// 31564.
		int hash = Integer.valueOf(getRow()).hashCode() + 851;
		hash = hash * 37 + Integer.valueOf(getColumn()).hashCode();
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		return (object != null && object instanceof CacheKey  
				&& getRow() == ((CacheKey) object).getRow()
				&& getColumn() == ((CacheKey) object).getColumn());
	}

};
