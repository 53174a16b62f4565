/*
 * Min-priority heap of Comparable objects kept in a 1-based array, so slot 0 is never used and the
 * children of slot i are 2i and 2i+1. insert places the new item at slot size and sifts it up.
 * poll takes slot 1, moves the last item there and sifts it down, so it returns the smallest item
 * by compareTo, or null when the heap is empty.
 */
package com.torrazo.richclient.files;

public class BinaryHeap {
	private Object[] items = new Object[12];
	private int size;

	public int size() {
		return size;
	}

	/**
	 * Quadruples the capacity until it exceeds needed, capping it at Integer.MAX_VALUE; for
	 * example, length 12 and needed 12 gives 48.
	 */
	private void grow(int needed) throws Exception {
		int index = items.length;
		if (needed >= index) {
			if (needed == Integer.MAX_VALUE)
				throw new Exception();
			while (index <= needed) {
				if (index >= 0x3FFFFFFF)
					index = Integer.MAX_VALUE;
				else
					index <<= 2;
			}

			Object[] newItems = new Object[index];
			for (int i = 0; i < items.length; i++)
				newItems[i] = items[i];
			items = newItems;
		}
	}

	public boolean insert(Object newItem) throws Exception {
		if (newItem == null)
			throw new Exception();
		++size;
		if (size >= items.length)
			grow(size);
		items[size] = newItem;
		siftUp(size);
		return true;
	}
	
	public boolean isEmpty()
	{
		return size == 0;
	}

	public void clear() {
		for (int i = 1; i <= size; i++)
			items[i] = null;
		size = 0;
	}

	public Object poll() {
		Object top = null;
		if (size != 0) {
			top = items[1];
			items[1] = items[size];
			items[size--] = null;
			if (size > 1)
				siftDown(1);
		}
		return top;
	}

	private void siftUp(int index) {
		while (index > 1) {
			int half = index >> 1;
			if (((Comparable) items[half]).compareTo((Comparable) items[index]) <= 0)
				break;
			Object tmp = items[half];
			items[half] = items[index];
			items[index] = tmp;
			index = half;
		}
	}

	private void siftDown(int index) {
		while (true) {
			int leftIndex = index << 1;
			// leftIndex > 0 stops the loop if the shift overflows; the next check then picks the
			// smaller of the two children to swap with.
			if ((leftIndex <= size) && (leftIndex > 0)) {
				if (((leftIndex < size) && ((Comparable) items[leftIndex])
						.compareTo((Comparable) items[leftIndex + 1]) > 0))
					++leftIndex;
				if (((Comparable) items[index]).compareTo((Comparable) items[leftIndex]) > 0) {
					Object tmp = items[leftIndex];
					items[leftIndex] = items[index];
					items[index] = tmp;
					index = leftIndex;
				} else
					break;
			} else
				break;
		}
	}

}
