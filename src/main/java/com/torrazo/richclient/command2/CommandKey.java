package com.torrazo.richclient.command2;

import android.util.SparseArray;

/**
 * Mapping between the server command ASCII code and its matching enum value.<br>
 */
public enum CommandKey {
	ABORT(0x41), OPEN_URL(0x50), VERIFY(0x56), ENHANCED_VERIFY(0x45), RESULT(0x53),
	ADD_RANGE(0x52), CLIENT_REFRESH(0x43), ADD_LOCATE(0x4C), ADD_SORT(0x54), 
	RESET_RANGE(0x47), RESET_LOCATE(0x4F), RESET_SORT(0x55);
	
	private int code;
	/**
	 * There is no initializer because enum constants are constructed before static initializers
	 * run. An initializer would replace the filled map with an empty one.
	 */
	private static SparseArray<CommandKey> keyMap; //Map between ASCII code and enum value

	/** Returns mapping between ASCII code and enum value, and instantiates if not exists */
	private static SparseArray<CommandKey> getKeyMap() {
		if (null == keyMap) {
			synchronized (CommandKey.class) {
				if (null == keyMap) {
					keyMap = new SparseArray<>();
				}
			}
		}
		return keyMap;
	}

	/** Constructor, registers the enum value by its code */
	CommandKey(int code) {
		this.code = code;
		getKeyMap().put(Integer.valueOf(code), this);
	}

	/** 
	 * Returns command enum value by given code 
	 */
	public static CommandKey fromCode(int code) {
		// Returns null for any code that has no constant.
		return getKeyMap().get(Integer.valueOf(code));
	}
}
