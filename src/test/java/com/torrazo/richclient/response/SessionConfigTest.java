package com.torrazo.richclient.response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrazo.richclient.files.StringShuffler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The handshake reply as the server scrambles it and the client reads it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SessionConfigTest {

    @Test
    public void readsTheScrambledReply() {
        String reply = StringShuffler.shuffle("<Richclient><ContextID>17</ContextID><SessionID>5f2c0a</SessionID>"
                + "<HttpTimeout>60</HttpTimeout><StartProgramModifiedTime>01/05/2024 10:30:00</StartProgramModifiedTime>"
                + "<InputPassword>1</InputPassword><SystemLogin>D</SystemLogin><ScrambleMessages>1</ScrambleMessages>"
                + "<MaxLogLevel>Server</MaxLogLevel><EncryptCache>1</EncryptCache>"
                + "<EncryptionKey>AAECAwQFBgcICQoLDA0ODw==</EncryptionKey></Richclient>");
        SessionConfig config = new SessionConfig(StringShuffler.unshuffle(reply, 0, reply.length() - 1));

        assertEquals(17, Long.parseLong(config.getContextId()));
        assertEquals("5f2c0a", config.getSessionId());
        assertEquals(60, config.getHttpTimeout());
        assertEquals("01/05/2024 10:30:00", config.getStartProgramModifiedTime());
        assertTrue(config.isInputPassword());
        assertEquals('D', config.getSystemLogin());
        assertTrue(config.isScrambleMessages());
        assertEquals("Server", config.getMaxLogLevel());
        assertTrue(config.isEncryptCache());
        assertArrayEquals(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 }, config.getEncryptionKey());
    }

    @Test
    public void absentSettingsAreOff() {
        SessionConfig config = new SessionConfig("<Richclient><ContextID>3</ContextID><HttpTimeout>30</HttpTimeout>"
                + "<ScrambleMessages>0</ScrambleMessages></Richclient>");

        assertFalse(config.isScrambleMessages());
        assertFalse(config.isInputPassword());
        assertFalse(config.isEncryptCache());
        assertNull(config.getEncryptionKey());
        assertNull(config.getSessionId());
        assertEquals('N', config.getSystemLogin());
    }
}
