/* Stand-in for SQLCipher for Android (net.sqlcipher), whose native library cannot load in a JVM: hands on to android.database.sqlite, without encryption; only the members the app calls. */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
