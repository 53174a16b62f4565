/* Stand-in for SQLCipher for Android (net.sqlcipher), whose native library cannot load in a JVM: hands on to android.database.sqlite, without encryption; only the members the app calls. */
package net.sqlcipher.database;

import android.content.Context;
import android.database.SQLException;

public class SQLiteDatabase {
    public interface CursorFactory {
    }

    private static class CursorWrapper extends android.database.CursorWrapper implements net.sqlcipher.Cursor {
        CursorWrapper(android.database.Cursor cursor) {
            super(cursor);
        }
    }

    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native libraries here; android.database.sqlite needs none. */
    public static void loadLibs(Context context) {
    }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] args) {
        try {
            return new CursorWrapper(db.rawQuery(sql, args));
        } catch (SQLException e) {
            throw SQLiteException.of(e);
        }
    }

    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            throw SQLiteException.of(e);
        }
    }

    public SQLiteStatement compileStatement(String sql) {
        try {
            return new SQLiteStatement(db.compileStatement(sql));
        } catch (SQLException e) {
            throw SQLiteException.of(e);
        }
    }

    public void beginTransaction() {
        try {
            db.beginTransaction();
        } catch (SQLException e) {
            throw SQLiteException.of(e);
        }
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        try {
            db.endTransaction();
        } catch (SQLException e) {
            throw SQLiteException.of(e);
        }
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    public void close() {
        db.close();
    }
}
