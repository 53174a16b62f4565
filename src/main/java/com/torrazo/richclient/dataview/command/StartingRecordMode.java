package com.torrazo.richclient.dataview.command;

/**
 * Chooses whether the starting record itself can be the first match of a move.
 */
public enum StartingRecordMode {

	/***
	 * Moving to the first record forward or to the last record backwards, excluding the current record
	 */
	AFTER_STARTING_RECORD,
	/**
	 * Moving to the first record forward or to the last record backwards, including the current record
	 */
	ON_STARTING_RECORD
}
