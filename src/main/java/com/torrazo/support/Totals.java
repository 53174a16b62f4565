/*
 * Holds four counters that start at zero and are all zeroed together by reset.
 */
package com.torrazo.support;

public class Totals {
	public Integer lowest = 0;
	public int total;
	public Integer latest = 0;
	public Integer highest = 0;

	public Totals() {
		reset();
	}

	public final void reset() {
		latest = total = lowest = highest = 0;
	}
}
