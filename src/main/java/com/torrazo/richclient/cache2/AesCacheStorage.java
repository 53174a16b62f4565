package com.torrazo.richclient.cache2;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.communication.CacheManager;
import com.torrazo.richclient.files.FileUtils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The client's cache of server files, kept as files under the cache directory
 * with the server's modification time as their timestamp, and the AES
 * encryption of its contents. The content is stored as the server sent it;
 * with cache encryption on, the server encrypts it with the session's key.
 */
public class AesCacheStorage implements CacheStorage, Encryption {

    /** The key of a session whose server does not hand one over. */
    private static final String DEFAULT_KEY = "TorrazoRichCache";
    private static final String CIPHER = "AES/ECB/PKCS5Padding";

    private static AesCacheStorage instance;

    private boolean plainText = true;
    private byte[] key;

    public static synchronized void createInstance() {
        instance = new AesCacheStorage();
    }

    public static synchronized AesCacheStorage getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    public static synchronized void clearInstance() {
        instance = null;
    }

    /**
     * @param disable
     *            true to keep the cache in plain text
     * @param encryptionKey
     *            the key the server handed over, or null for the default key
     */
    public void configureEncryption(boolean disable, byte[] encryptionKey) {
        plainText = disable;
        key = encryptionKey;
    }

    @Override
    public boolean isPlainText() {
        return plainText;
    }

    @Override
    public boolean isKeyMissing() {
        return key != null;
    }

    @Override
    public byte[] getEncryptionKey() {
        try {
            return key != null ? key : DEFAULT_KEY.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] encrypt(byte[] data) {
        return plainText ? data : crypt(Cipher.ENCRYPT_MODE, data);
    }

    @Override
    public byte[] decrypt(byte[] data) {
        return plainText ? data : crypt(Cipher.DECRYPT_MODE, data);
    }

    private byte[] crypt(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(mode, new SecretKeySpec(getEncryptionKey(), "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cache encryption failed: " + e.getMessage(), e);
        }
    }

    /**
     * Gives the name of a cached file's entry (what precedes its modification
     * time) and the path of the file.
     */
    public void parseCacheKeys(String url, Holder<String> entryKey, Holder<String> path) {
        Holder<String> entry = new Holder<String>(url);
        if (url.indexOf("CACHE=") != -1) {
            CacheManager.parseCacheEntry(url, entry, new Holder<String>(null), new Holder<Boolean>(false));
        }
        entryKey.value = entry.value.split("\\|")[0];
        path.value = CacheManager.getEncryptedCachePath(url);
    }

    /** The file of an entry named by its cache path or by its URL. */
    private static String toFile(String name) {
        return name.startsWith(CacheManager.getEncryptedFilePath("")) ? name : CacheManager.getEncryptedCachePath(name);
    }

    @Override
    public boolean hasEntry(String name) {
        return FileUtils.exists(toFile(name));
    }

    @Override
    public boolean hasValidEntry(String name, String lastModified) {
        String file = toFile(name);
        return FileUtils.exists(file) && FileUtils.isSameTimestamp(FileUtils.getFileTimestamp(file), lastModified);
    }

    @Override
    public byte[] readEntry(String name) {
        String file = toFile(name);
        return FileUtils.exists(file) ? FileUtils.readFileBytes(file, "") : null;
    }

    @Override
    public byte[] readValidatedEntry(String name, String lastModified) {
        return hasValidEntry(name, lastModified) ? readEntry(name) : null;
    }

    @Override
    public void writeEntry(String name, byte[] data, String lastModified) {
        String file = toFile(name);
        FileUtils.createParentDirectories(file);
        FileUtils.writeFileBytes(file, data);
        if (lastModified != null) {
            FileUtils.setFileTimestamp(file, lastModified);
        }
    }
}
