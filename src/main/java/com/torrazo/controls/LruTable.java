package com.torrazo.controls;

import com.torrazo.support.MiscUtils;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This class is a hashtable with configurable limitations on entries and size.
 * In case the limits would be exceeded as a result of a put operation, keys are
 * removed in a least-recently-used order.
 */
public class LruTable extends Hashtable {
	private static LruTable instance;

	// change these for finer control over memory limits
	public final long maxBytes = Integer.MAX_VALUE;
	public final int maxEntries = Integer.MAX_VALUE;

	private KeyOrder order;
	private long currentBytes;

	@Override
	public Object get(Object key) {
		return getEntry(key);
	}
	
	@Override
	public Object put(Object key, Object value) {
		// Keys must be Strings and values ColumnImages, or the casts throw.
		return putEntry((String)key, (ColumnImage)value);
	}
	
	private LruTable() {
		order = new KeyOrder();
		currentBytes = 0;
	}

	public static LruTable getInstance() {
		if (instance == null) {
			synchronized (LruTable.class) {
				if (instance == null)
					instance = new LruTable();
			}
		}

		return instance;
	}

	/**
	 * Adds a column image to the hashtable.
	 * 
	 * @param key - key for the entry evaluating to a string
	 * @param value - the image to store
	 */
	public synchronized ColumnImage putEntry(String key, ColumnImage value) {
		// Keys enter the eviction order only through getEntry, not when they are put.
		ColumnImage val = (ColumnImage)super.put(key, value);
		if (value != null) {
			evict();
		}

		return val;
	}

	public synchronized ColumnImage getEntry(Object key) {
		ColumnImage val = (ColumnImage)super.get(key);
		// Every read, hit or miss, moves the key to the newest end.
		order.touch((String)key);

		return val;
	}

	/**
	 * Due to memory constraints we would like to limit the size and amount of
	 * entries of the table. This would prevent using an unreasonable amount of
	 * bitmaps in memory.
	 */
	private void evict() {
		// maxBytes is in kilobytes, because currentBytes is compared with maxBytes * 1024.
		while (super.size() > maxEntries || currentBytes > maxBytes * 1024) {
			String key = order.removeOldest();
			if (key != null)
				super.remove(key);
			else {
				// The limits are still exceeded but no tracked key is left. The loop stops instead
				// of spinning.
				MiscUtils.assertTrue(false);
				break;
			}
		}
	}

	private class KeyOrder {
		private ArrayList<String> keys;

		public KeyOrder() {
			keys = new ArrayList<String>();
		}

		public void touch(String key) {
			synchronized (this) {
				// Removing before adding keeps each key once, with the least recently touched key
				// first.
				keys.remove(key);
				keys.add(key);
			}
		}

		public String removeOldest() {
			synchronized (this) {
				String oldest = null;
				if (keys.size() > 0) {
					oldest = keys.get(0);
					keys.remove(0);
				}
				return oldest;
			}
		}
	}
}
