package com.torrazo.richclient.data.sort;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.j.d.model.ByteValue;

import java.util.Enumeration;
import java.util.Hashtable;

public class LocateCache {
	private boolean enabled;
    public final boolean isEnabled() {
		return enabled;
	}
    public final void setEnabled(boolean value) {
		enabled = value;
	}

	private boolean modified;
    public final boolean isModified() {
		return modified;
	}
    public final void setModified(boolean value) {
		modified = value;
	}

	/**
     * Stores mapping Row/Column -> ByteValue.
     */
    private Hashtable<CacheKey, ByteValue> cache = new Hashtable<CacheKey, ByteValue>();

    /**
	 * looks for the key in the cache and stores its value in the holder when found
	 */
	public final boolean lookupCached(CacheKey key, Holder<ByteValue> value) {
	    // The holder is filled only when the key is present; the comparison after the assignment
	    // always holds, so the result equals containsKey.
	    return ((cache.containsKey(key)) && (value.value = cache.get(key)) == value.value);
	}

	/**
     * puts a copy of the value into the cache
     * @param key
     * @param value
     */
    public final void putCache(CacheKey key, ByteValue value) {
    	// Stores value.copy(), not the caller's instance; a null value fails here, and Hashtable
    	// rejects null keys.
    	cache.put(key, value.copy()); 
    }

    /** 
     * @param key
     */
    public final void removeCache(CacheKey key) {
    	cache.remove(key);
    }

    public final int size() {
    	return cache.size();
    }

    /**
     * @param value 
     * @return position of the value in the cache's iteration order, or -1
     */    
    public int indexOfValue(ByteValue value) {
        // The position follows Hashtable enumeration order, which is not insertion order and can
        // shift after any put or remove.
        int index = -1;
        if (cache.containsValue(value)) {
	        int i = 0;
	        Enumeration<ByteValue> elements = cache.elements();
            while (elements.hasMoreElements()) {
                ByteValue current = elements.nextElement();
                if (current.equals(value)) {
                    index = i;
                    break;
                }
                i++;
	        }
        }
        return index;
    }

    public final void reset() {
		// Replaces the table instead of clearing it; enabled is then read from modified, so both
		// end false.
		cache = new Hashtable<CacheKey, ByteValue>();
		setModified(false);
		setEnabled(isModified());
	}

    /**
     * @param enabled
     */
    public final void toggleFlag(boolean enabled) {
    	// Only ever sets a flag to true: false sets modified, not enabled. Only reset clears them.
    	if (enabled)
    		setEnabled(true);
    	else
    		setModified(true);
	}

	/**
	 * @param value
	 * @param column
	 * @return the key holding the value in the given column, or a new key for row 0
	 */
	public final CacheKey findKey(ByteValue value, int column) {
		// Falls back to row 0, column -1 when no entry with this value has the given column.
		CacheKey key = new CacheKey(0);

		if (value != null && cache.containsValue(value)) {
	        Enumeration<CacheKey> keys = cache.keys();
	        while (keys.hasMoreElements()) {
	        	CacheKey cur = keys.nextElement();
	        	if (cache.get(cur).equals(value)) {
	        		if (cur.getColumn() == column) {
	                    return cur;
	                } 
	            }
	        }
	    }
        return key;
    }

	/**
	 * @param value
	 * @return true if value is currently cached 
	 */
	public final boolean containsValue(ByteValue value) {
	    if (value == null)
	        return false;
	    else
	        return cache.containsValue(value);
	}    
}
