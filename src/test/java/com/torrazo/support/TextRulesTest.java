package com.torrazo.support;

import static org.junit.Assert.assertEquals;

import com.torrazo.support.MagicConstants.SortOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** String and code rules the client's data and SQL handling rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TextRulesTest {

    @Test
    public void replaceEachSwapsWithoutReplacingTwice() {
        // the reversal of an SQL statement's comparisons and sort directions
        String sql = StringUtils.replaceEach("a > 1 AND b < 2", new String[] { ">", "<" }, new String[] { "<", ">" });
        sql = StringUtils.replaceEach(sql + " ORDER BY a ASC, b DESC", new String[] { " ASC", " DESC", " DESC," },
                new String[] { " DESC", " ASC", " ASC, " });

        assertEquals("a < 1 AND b > 2 ORDER BY a DESC, b ASC", sql);
    }

    @Test
    public void unescapeTurnsEscapesIntoCharacters() {
        assertEquals("a\tb\\c\nA", StringUtils.unescapeString("a\\tb\\\\c\\n\\u0041"));
        assertEquals("50\\x", StringUtils.unescapeString("50\\x"));
        assertEquals("plain", StringUtils.unescapeString("plain"));
    }

    @Test
    public void padToWidthCountsDoubleWidthCharacters() {
        assertEquals("ab  ", TextWidth.padToWidth("ab", 4));
        // a double-width character that no longer fits leaves a blank
        assertEquals("\u65e5\u672c ", TextWidth.padToWidth("\u65e5\u672c\u8a9e", 5));
    }

    @Test
    public void aSingleByteLocaleCountsOneByteACharacter() {
        assertEquals(65, TextWidth.firstByteValue("A"));
        assertEquals("A", TextWidth.byteToString(65));
    }

    @Test
    public void spliceWidthPadsTheShortPartInItsPlace() {
        assertEquals("aX  ef", TextWidth.spliceWidth("abcdef", "X", 2, 3));
    }

    @Test
    public void defaultMonthAndDayNamesFitTheirSegments() {
        String months = null, days = null;
        for (LabelKeys.Message message : LabelKeys.defaultMessages) {
            if (message.key.equals(LabelKeys.MONTH_NAMES))
                months = message.value;
            if (message.key.equals(LabelKeys.DAY_NAMES))
                days = message.value;
        }

        assertEquals("February  ", StringSegments.segmentsOf(months)[2]);
        assertEquals("December  ", StringSegments.segmentsOf(months)[12]);
        assertEquals("Saturday  ", StringSegments.altSegmentsOf(days)[7]);
    }

    @Test
    public void protocolCodesMapToTheirConstants() {
        assertEquals(SortOrder.DESCENDING, SortOrder.fromCode('D'));
        assertEquals(MagicConstants.FieldType.DATE_STRING, MagicConstants.FieldType.fromCode(19));
        assertEquals(FieldTypes.FieldType.NUMERIC, FieldTypes.FieldType.fromCode('N'));
    }
}
