/*
 * Blocking priority queue over a BinaryHeap, guarded by this object's monitor. Producers call
 * offer or put, which insert and wake waiting threads, and a consumer calls awaitElement before
 * pop. timestamp records when the first non-LOWEST element arrived since the last reset; it
 * returns to 0 when awaitElement finds the queue empty or when pop returns a LOWEST event.
 */
package com.torrazo.richclient.files;

import com.torrazo.richclient.event.RtEvent;
import com.torrazo.support.MagicConstants;
import com.torrazo.support.MiscUtils;

public class SynchronizedQueue {
	private BinaryHeap queue = new BinaryHeap();
	private long timestamp;

	private boolean isLowest(Object oNewElm) {
		return (oNewElm instanceof RtEvent && (((RtEvent) oNewElm).getDispatchPriority() == MagicConstants.Priority.LOWEST));
	}

	public boolean offer(Object oNewElm) {
		synchronized (this) {
			if (oNewElm == null)
				throw sneakyThrow(new Exception());
		}
		synchronized (this) {
			try {
				boolean isInserted = queue.insert(oNewElm);

				if ((timestamp == 0) && !isLowest(oNewElm))
					timestamp = MiscUtils.currentTimeOffset();

				MiscUtils.assertTrue(isInserted);
				notifyAll();
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	public void put(Object oNewElm) {
		offer(oNewElm);
	}

	public void awaitElement() {
		synchronized (this) {
			try {
				if (queue.size() == 0)
					timestamp = 0;

				while (queue.size() == 0) {
					wait();
				}
			} catch (InterruptedException e) {
				// An interrupt while waiting ends in an Error, after waking one other waiting
				// thread.
				notify();
				throw new Error("In waitForElement");
			}
		}
	}

	public long getTimestamp() {
		synchronized (this) {
			synchronized (this) {
				return timestamp;
			}
		}
	}

	public Object pop() {
		synchronized (this) {
			synchronized (this) {
				Object ret = queue.poll();
				if (isLowest(ret))
					timestamp = 0;
				return ret;
			}
		}
	}

	public void clear() {
		synchronized (this) {
			synchronized (this) {
				queue.clear();
			}
		}
	}

	public boolean isEmpty() {
		synchronized (this) {
			synchronized (this) {
				return queue.isEmpty();
			}
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
