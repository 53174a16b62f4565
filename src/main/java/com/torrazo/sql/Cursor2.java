package com.torrazo.sql;

/**
 * An SQL cursor of the gateway: the statement it runs, its parameter and output sqldas
 * and its start position state.
 */
public class Cursor2 {
	public String name;
	public String cursorName;
	public boolean isAllocated;
	public boolean isActive;
	public boolean isOpen;
	public int dbCursorIndex = 9999;
	public int statementIndex = 9999;
	public Sqlda inputSqlda;
	public Sqlda outputSqlda;
	/** parameters bound when the cursor's statement is executed */
	public Sqlda sqlda;
	public boolean hasRange;
	public boolean needsOpen;
	public boolean reuseCursor;
	public boolean canReuse;
	public boolean isStartPos;
	public int startPosLevel;
	public boolean used;
	public int status;
}
