package com.torrazo.sql;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Opens the database file of a connection; the gateway creates the tables itself when they are
 * first opened, so a new or upgraded file needs no schema work here.
 */
public class OpenHelper extends SQLiteOpenHelper {

	public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// tables are created by CursorHandler.open() on demand
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// the schema is converted by the repository change handler, not by version
	}
}
