package com.torrazo.richclient.files;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The scrambling of the messages exchanged with the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StringShufflerTest {

    @Test
    public void scrambledMessagesReadBack() {
        StringBuilder text = new StringBuilder();
        for (int n = 1; n <= 80; n++) {
            text.append((char) ('a' + n % 26));
            for (int round = 0; round < 5; round++) {
                String scrambled = StringShuffler.shuffle(text.toString());
                assertEquals(n + 2, scrambled.length());
                assertEquals('_', scrambled.charAt(n + 1));
                assertEquals(text.toString(), StringShuffler.unshuffle(scrambled, 0, scrambled.length() - 1));
            }
        }
    }

    @Test
    public void serverFormatWithoutOffsetIsRead() {
        // 'Q' means offset 0: the text is taken in steps of floor(sqrt(10)) = 3
        assertEquals("abcdefghij", StringShuffler.unshuffle("Qadgjbehcfi_", 0, 11));
        assertEquals("<xml id=\"MGDATA\">", StringShuffler.unshuffle("Q< \"A>xiMTmdGAl=D\"_", 0, 18));
    }
}
