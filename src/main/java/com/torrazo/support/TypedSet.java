package com.torrazo.support;

import java.util.Hashtable;

/// <summary>
/// utility class for Set implementation to Hashtable
/// </summary>
/// <typeparam name="T"></typeparam>
public class TypedSet<T> {

	/**
	 * Hashtable rejects null, so add(null) and contains(null) throw NullPointerException.
	 */
	Hashtable<T, Boolean> map = new Hashtable<T, Boolean>();

	public void add(T value) {
		map.put(value, true);
	}

	public boolean contains(T value) {
		return map.containsKey(value);
	}
}
