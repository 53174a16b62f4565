/*
 * Enumerates the access bits a view can ask for, each constant holding an int bit value and
 * registering itself under that value in a SparseArray as the enum is initialized.
 */
package com.torrazo.richclient.j.d.model;

import android.util.SparseArray;

public enum AccessFlag {
	
	/**
	 * CURSOR_LOCK's 0x0007 is UPDATE, DELETE and INSERT ORed together (1 | 2 | 4), the three flags
	 * ViewSettings.hasAccess checks in its place.
	 */
	UPDATE(0x0001), DELETE(0x0002), INSERT(0x0004), CURSOR_LOCK(0x0007), KEY_CHECK(0x0008), START_POS(0x0010), READ_BLOBS(0x0020), DIR_REVERSED(0x0040), CURSOR_LINK(0x0080), 
	LOCATE_CURSOR(0x0100), DUMMY_FETCH(0x0200), SYNC_DATA(0x0400), PRE_LOAD_VIEW_ARR_FETCH(0x0800), CLIENT_LINK_GET_CURR(0x1000);
	
	private int code;
	private static SparseArray<AccessFlag> lookup;
	
	/**
	 * Creates the map on first use because the constructors run before any static initializer of
	 * the enum; since the field has no initializer, nothing resets it after the constants have
	 * filled it.
	 */
	private static SparseArray<AccessFlag> getLookup() {
		if (null == lookup) { 
			synchronized (AccessFlag.class) {
				if (null ==  lookup) {
					lookup = new SparseArray<AccessFlag>();
				}
			}
		}

		return lookup;
	}
	
	private AccessFlag(int code) {
		this.code = code;
		getLookup().put(code, this);
	}
}
