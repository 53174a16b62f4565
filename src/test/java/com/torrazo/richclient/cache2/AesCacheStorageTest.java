package com.torrazo.richclient.cache2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.communication.CacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The encrypted cache of server files. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.torrazo.core.CoreApplication.class)
public class AesCacheStorageTest {

    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.ISO_8859_1);

    @Test
    public void readsWhatTheServerEncryptsAndStaysPlainWhenDisabled() throws Exception {
        AesCacheStorage.createInstance();
        AesCacheStorage storage = AesCacheStorage.getInstance();
        byte[] plain = "<xml id=\"MGDATA\"><colortable /></xml>".getBytes(StandardCharsets.UTF_8);

        storage.configureEncryption(false, KEY);
        Cipher server = Cipher.getInstance("AES");
        server.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        assertArrayEquals(plain, storage.decrypt(server.doFinal(plain)));
        assertArrayEquals(plain, storage.decrypt(storage.encrypt(plain)));
        assertTrue(storage.isKeyMissing());

        storage.configureEncryption(true, null);
        assertArrayEquals(plain, storage.encrypt(plain));
    }

    @Test
    public void anEntryIsServedOnlyForTheTimeItWasStoredWith() {
        String url = "http://127.0.0.1/richclient?CTX=1&SESSION=2&CACHE=Images/Logo.png|01/05/2024%2010:30:00&ENCRYPTED=N";
        Holder<String> entry = new Holder<String>(null);
        Holder<String> lastModified = new Holder<String>(null);
        Holder<Boolean> encrypted = new Holder<Boolean>(true);
        CacheManager.parseCacheEntry(url, entry, lastModified, encrypted);
        assertEquals("Images/Logo.png|01/05/2024 10:30:00&ENCRYPTED=N", entry.value);
        assertEquals("01/05/2024 10:30:00", lastModified.value);
        assertFalse(encrypted.value);

        String path = CacheManager.getEncryptedCachePath(url);
        assertTrue(path.endsWith("/images/logo.png"));
        CacheStorage cache = AesCacheStorage.getInstance();
        byte[] data = { 1, 2, 3 };
        cache.writeEntry(path, data, lastModified.value);

        assertArrayEquals(data, cache.readValidatedEntry(url, "01/05/2024 10:30:00"));
        assertNull(cache.readValidatedEntry(path, "02/05/2024 10:30:00"));
    }
}
