/*
 * Hash key pairing a class with an int code; two keys are equal only when they hold the same Class
 * object and the same code.
 */
package com.torrazo.richclient.files;

public class ClassIdKey {
	private Class type;
	private int code;

	public ClassIdKey(Class type, int code) {
		this.type = type;
		this.code = code;
	}

	@Override
	public int hashCode() {
		int h = ((Integer) code).hashCode(); // int hashcode
		h = h + 851;
		// The hash is (code + 851) * 37 + type.hashCode(), since an Integer hashes to its own
		// value.
		h = h * 37 + type.hashCode();
		return h;
	}

	@Override
	public boolean equals(Object oIn) {
		ClassIdKey o = oIn instanceof ClassIdKey ? (ClassIdKey) oIn : null;
		return o != null ? (o.type == type) && (code == o.code) : false;
	}

	@Override
	public String toString() {
		return "{" + type + "," + code + "}";
	}
}
