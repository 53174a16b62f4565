/*
 * Event command whose event code comes from the caller; SubformTaskCommand passes 432. It holds a
 * LocateMode sort list, a keep-user-sort flag and several indexes. buildArgs writes the task id
 * and the event. It then writes the sort list through addRealRefresh unless noSortSent is set, and
 * adds keepUserSort=1 when that flag is true.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Holder;
import com.torrazo.support.MagicConstants.LocateMode;

public class SortCommand extends EventCommand {

	private LocateMode sortList;
	private boolean keepUserSort;
	private int sortId;
	private boolean noSortSent;
	private int stepIndex;

	public LocateMode getSortList() {
		return sortList;
	}

	public void setSortList(LocateMode sortList) {
		this.sortList = sortList;
	}

	/**
	 * These locate-mode accessors read and write the same sortList field as getSortList and
	 * setSortList.
	 */
	public LocateMode getLocateMode() {
		return sortList;
	}

	public void setLocateMode(LocateMode locateMode) {
		setSortList(locateMode);
	}

	/** index of the record to locate */
	public int getLocateIndex() {
		return sortId;
	}

	public int getStepIndex() {
		return stepIndex;
	}

	public void setEventId(int stepIndex) {
		this.stepIndex = stepIndex;
	}

	public boolean isRecordSet() {
		return keepUserSort;
	}

	public boolean isKeepUserSort() {
		return keepUserSort;
	}

	public void setKeepUserSort(boolean keepUserSort) {
		this.keepUserSort = keepUserSort;
	}

	public int getSortId() {
		return sortId;
	}

	public void setSortId(int sortId) {
		this.sortId = sortId;
	}

	public boolean isNoSortSent() {
		return noSortSent;
	}

	public void setNoSortSent(boolean value) {
		this.noSortSent = value;
	}

	public SortCommand(int eventCode) {
		super(eventCode);
	}

	@Override
	protected String buildArgs(Holder<Boolean> hasContent)
	{
		CommandXmlWriter writer = new CommandXmlWriter();
		writer.addTaskId(getTaskId());
		writer.addMagicEvent(getEventId());		
		// Setting noSortSent drops the refresh attribute, but keepUserSort is still decided
		// separately below.
		if (!isNoSortSent())
			writer.addRealRefresh(getSortList());
		if (isKeepUserSort())
			writer.appendAttribute("keepUserSort", "1");
		return writer.toXml();
	}
}
