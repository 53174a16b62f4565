package com.torrazo.richclient;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Random;

/** Scrambled messages: what the client scrambles (encodeSegment), the connection reads back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServerConnectionScrambleTest {

    @Test
    public void dataSectionsTheClientScramblesReadBack() {
        Random random = new Random(7);
        for (int length = 1; length < 3000; length += 1 + random.nextInt(40)) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < length; i++) {
                text.append((char) (' ' + random.nextInt(95)));
            }
            String plain = text.toString();
            String block = "<xml id=\"MGDATA\">" + plain + "</xml>";

            assertEquals(block, ServerConnection.decodeDataSection("<xml id=\"MGDATA\">" + ServerConnection.encodeSegment(plain) + "</xml>"));
        }
    }
}
