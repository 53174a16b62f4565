/*
 * Maps keys to weakly held values. getOrCreate builds a new value through the subclass's create
 * when nothing is cached, or when the old value was collected or enqueued, and then replaces the
 * stored reference.
 */
package com.torrazo.unipaas.gui.low;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public abstract class WeakValueCache<KEY, VALUE> {
	
	private Hashtable<KEY, WeakReference> references;
	
	protected WeakValueCache() {
		references = new Hashtable<KEY, WeakReference>();
	}
	
	public VALUE getOrCreate(KEY key) {
		VALUE object = null;
		WeakReference reference = references.get(key);
		if (reference != null) {
			object = (VALUE) reference.get();
			if (reference.isEnqueued()) object = null;
		}
		if (object == null) {
			// The new value is returned as a strong reference, so it stays alive while the caller
			// holds it.
			object = create(key);
			if (reference != null) references.remove(key);
			reference = new WeakReference(object);
			references.put(key, reference);
		}
		return object;
	}
	
	protected abstract VALUE create(KEY key);
}
