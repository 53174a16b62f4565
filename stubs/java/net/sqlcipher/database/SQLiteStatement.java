/* Stand-in for SQLCipher for Android (net.sqlcipher), whose native library cannot load in a JVM: hands on to android.database.sqlite, without encryption; only the members the app calls. */
package net.sqlcipher.database;

import android.database.SQLException;

public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindNull(int index) {
        statement.bindNull(index);
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        statement.bindDouble(index, value);
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void bindBlob(int index, byte[] value) {
        statement.bindBlob(index, value);
    }

    public void clearBindings() {
        statement.clearBindings();
    }

    public void execute() {
        try {
            statement.execute();
        } catch (SQLException e) {
            throw SQLiteException.of(e);
        }
    }

    public long executeInsert() {
        try {
            return statement.executeInsert();
        } catch (SQLException e) {
            throw SQLiteException.of(e);
        }
    }

    public long simpleQueryForLong() {
        try {
            return statement.simpleQueryForLong();
        } catch (SQLException e) {
            throw SQLiteException.of(e);
        }
    }

    public String simpleQueryForString() {
        try {
            return statement.simpleQueryForString();
        } catch (SQLException e) {
            throw SQLiteException.of(e);
        }
    }

    public void close() {
        statement.close();
    }
}
