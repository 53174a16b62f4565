/*
 * Returns 1, 2, 3 and so on, each OR-ed with a fixed mask; mask 256 yields 257, 258.
 */
package com.torrazo.support;

public class Sequencer {
	int count=0;
	int mask;

	public Sequencer(int mask) {
		this.mask=mask;
	}
	public Sequencer() {
		this(0);
	}

	public int next() {
		return (++count) | mask;
	}

}
