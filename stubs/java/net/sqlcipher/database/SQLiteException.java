/* Stand-in for SQLCipher for Android (net.sqlcipher), whose native library cannot load in a JVM: hands on to android.database.sqlite, without encryption; only the members the app calls. */
package net.sqlcipher.database;

public class SQLiteException extends RuntimeException {
    public SQLiteException(String message) {
        super(message);
    }

    /** The SQLCipher exception for one that android.database.sqlite threw. */
    static SQLiteException of(android.database.SQLException e) {
        String m = e.getMessage();
        SQLiteException r;
        if (e instanceof android.database.sqlite.SQLiteAbortException) r = new SQLiteAbortException(m);
        else if (e instanceof android.database.sqlite.SQLiteConstraintException) r = new SQLiteConstraintException(m);
        else if (e instanceof android.database.sqlite.SQLiteDatabaseCorruptException) r = new SQLiteDatabaseCorruptException(m);
        else if (e instanceof android.database.sqlite.SQLiteDiskIOException) r = new SQLiteDiskIOException(m);
        else if (e instanceof android.database.sqlite.SQLiteDoneException) r = new SQLiteDoneException(m);
        else if (e instanceof android.database.sqlite.SQLiteFullException) r = new SQLiteFullException(m);
        else if (e instanceof android.database.sqlite.SQLiteMisuseException) r = new SQLiteMisuseException(m);
        else r = new SQLiteException(m);
        r.initCause(e);
        return r;
    }
}
