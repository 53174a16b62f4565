/*
 * String-keyed wrapper over a HashMap that subclasses reach through the protected map field; get
 * returns null for a missing key.
 */
package com.torrazo.richclient.files;

import java.util.HashMap;

public class KeyedMap<TValue> {
	protected HashMap<String, TValue> map = new HashMap<String, TValue>();

	public TValue get(String key) {

		return map.containsKey(key) ? (TValue) map.get(key) : null;
	}

	public void put(String key, TValue value) {
		map.put(key, value);
	}

	public void remove(String key) {
		map.remove(key);
	}

}
