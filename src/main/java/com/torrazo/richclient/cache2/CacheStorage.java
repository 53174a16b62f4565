package com.torrazo.richclient.cache2;

/**
 * The client's cache of server files. An entry is named by its cache path or
 * by the URL it was fetched from, and is valid for one modification time.
 */
public interface CacheStorage {

    boolean hasEntry(String name);

    boolean hasValidEntry(String name, String lastModified);

    /**
     * @return the entry's bytes, or null when it is not in the cache
     */
    byte[] readEntry(String name);

    /**
     * @return the entry's bytes, or null when it is missing or was stored for
     *         another modification time
     */
    byte[] readValidatedEntry(String name, String lastModified);

    void writeEntry(String name, byte[] data, String lastModified);
}
