/*
 * Carries a name/value pair from a database operation together with its outcome: a success flag, a
 * result code, any exception, and the SQLCipher database handle.
 */
package com.torrazo.sql;

import net.sqlcipher.database.SQLiteDatabase;

public class DbResult {
	public String name;
	public String value;
    public boolean success;
    public Exception error;
    public int resultCode;
    public SQLiteDatabase database;
    
	/**
	 * Sets only name and value, so success starts false, resultCode starts at 0, and error and
	 * database start null.
	 */
	public DbResult(String name, String value) {
		super();
		this.name = name;
		this.value = value;
	}
}
