/*
 * Numbered data-view operations. Each constant registers itself under its code in a shared
 * SparseArray as it is constructed.
 */
package com.torrazo.richclient.dataview;

import android.util.SparseArray;

public enum DataOperation {
	INIT(0), 
	CLEAR(1), 
	PREPARE(2), 
	FIRST_CHUNK(3), 
	RECOMPUTE_UNIT(4), 
	EXECUTE_LOCAL_UPDATES(5), 
	INIT_DATA_CONTROL_VIEWS(6), 
	FETCH_ALL(7), 
	OPEN_TRANSACTION(8), 
	CLOSE_TRANSACTION(9), 
	SET_TRANSACTION_STATE(10), 
	ADD_USER_RANGE(11), 
	RESET_USER_RANGE(12), 
	DB_DISCONNECT(13), 
	ADD_USER_LOCATE(14), 
	RESET_USER_LOCATE(15), 
	ADD_USER_SORT(16), 
	RESET_USER_SORT(17), 
	DATAVIEW_TO_DATASOURCE(18), 
	DB_DELETE(19), 
	SQL_EXECUTE(20);

	private static SparseArray<DataOperation> codeMap;

	/**
	 * The constructors run while the class is still initializing and codeMap is still null, so the
	 * map is created on first use here.
	 */
	private static SparseArray<DataOperation> getCodeMap() {
		if (DataOperation.codeMap == null)
			synchronized (DataOperation.class) {
				if (DataOperation.codeMap == null)
					DataOperation.codeMap = new SparseArray<DataOperation>();
			}
		return DataOperation.codeMap;
	}

	private int code;

	private DataOperation(int code) {
		this.code = code;
		getCodeMap().put(code, this);
	}

}
