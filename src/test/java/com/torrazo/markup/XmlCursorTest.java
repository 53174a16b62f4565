package com.torrazo.markup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The cursor that walks the server's XML replies element by element. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XmlCursorTest {

    @Test
    public void walksElementsInOrder() {
        XmlCursor cursor = new XmlCursor("<command type=\"X\" val=\"a b\"/><task>body</task>");

        assertEquals("command", cursor.getTagName());
        assertEquals("<command type=\"X\" val=\"a b\"/>", cursor.readElement());
        assertEquals("task", cursor.getTagName());
        assertEquals("body", cursor.readInnerContent());
        assertNull(cursor.getTagName());
    }

    @Test
    public void attributesSplitIntoNameValuePairs() {
        assertEquals(Arrays.asList("name", "Form 1", "isFrameSet", "1"),
                XmlCursor.splitTokens(" name=\"Form 1\" isFrameSet=\"1\" ", "\""));
    }

    @Test
    public void escapedTextReadsBackUnchanged() {
        String text = "a\"b'c<d>e=f\\g";
        String escaped = XmlCursor.escape(text);

        assertEquals(-1, escaped.indexOf('"'));
        assertEquals(-1, escaped.indexOf('<'));
        assertEquals(text, XmlCursor.unescape(escaped));
    }
}
