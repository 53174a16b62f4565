/*
 * A raw ArrayList that resize pads with nulls or cuts down to an exact element count.
 */
package com.torrazo;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class ResizableList extends ArrayList {
	/**
	 * Overridden as a final no-op, so capacity hints have no effect.
	 */
	@Override
	public final void ensureCapacity(int minCapacity) {}

	/**
	 * For example, size 2 resized to 4 appends two nulls, and size 4 resized to 1 removes the
	 * elements from index 1 to the end.
	 */
	public final void resize(int i) {
      while (size() <i)
    	  add(null);

    	if (size() > i)
    		removeRange(i, size());
		
	}
}
