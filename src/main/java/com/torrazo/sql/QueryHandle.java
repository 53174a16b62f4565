package com.torrazo.sql;

import android.database.Cursor;

import net.sqlcipher.database.SQLiteStatement;

/**
 * Holds the statement, result cursor and state flags of one query.
 */
public class QueryHandle {
	public String url;
	public SQLiteStatement statement; 
	public boolean isPrepared;
	public boolean isOpen;
	public boolean isDone; 
	public String query; 
	/** the statement with its parameter values, for the log */
	public String sqlText;
	public String tableName;
	public Cursor resultCursor;
	public int cursorId;
}
