package com.torrazo.unipaas.management.gui;

import java.util.ArrayList;

public class ProgramItem extends MenuItem2 {
	/** program name or script link */
	public String programName;
	/** textual representation of arguments data */
	public ArrayList<String> argList;
	/** textual representation of library name or script */
	public String libraryName;
	/** whether the program stops on any error */
	public boolean stopOnError;
	/** the number of retries */
	public int retries;
	/** additional flags */
	public int flags2;
	/** the repeat count; an item whose count is not positive is disabled */
	public int repeatCount;
	/** the delimiter character */
	public char delimiter;
	/** the separator character */
	public char separator;
	/** the parent line number */
	public int lineNumber;
	/** the start line */
	public int startLine;
	/** time out parameter */
	public int timeout;
	/** the entry point */
	public String entryPoint;

	public ProgramItem(MgMenu menu) {
		// Created with kind PROGRAM. applyEnabled keeps such an item disabled while repeatCount is
		// zero or less, and 0 is its default.
		super(ItemKind.PROGRAM, menu);
	}
}
