/*
 * Dataview command tagged RECOMPUTE_UNIT that holds the ClassIdKey of the record and the id of the
 * unit to recompute. It declares no buildArgs of its own.
 */
package com.torrazo.richclient.command;

import com.torrazo.richclient.dataview.DataOperation;
import com.torrazo.richclient.files.ClassIdKey;

public class RecomputeUnitCommand extends DataviewCommand {
	
	private ClassIdKey record;
	private int unitId;
	
	public ClassIdKey getRecord() {
		return record;
	}

	public void setRecord(ClassIdKey record) {
		this.record = record;
	}

	public int getUnitId() {
		return unitId;
	}

	public void setUnitId(int unitId) {
		this.unitId = unitId;
	}

	public RecomputeUnitCommand(){
		setDataviewCommandSource(DataOperation.RECOMPUTE_UNIT);
	}
}
