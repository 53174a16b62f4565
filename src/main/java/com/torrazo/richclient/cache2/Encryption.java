package com.torrazo.richclient.cache2;

/**
 * Encryption of the files and responses the client keeps in its cache.
 */
public interface Encryption {

    /**
     * @return true when cache encryption is disabled
     */
    boolean isPlainText();

    /**
     * @return true when the key is one the server handed over, which the
     *         client can only know again if it keeps it
     */
    boolean isKeyMissing();

    byte[] getEncryptionKey();

    byte[] encrypt(byte[] data);

    byte[] decrypt(byte[] data);
}
