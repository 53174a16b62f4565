package com.torrazo.unipaas.management.gui;

import static org.junit.Assert.assertEquals;

import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.LabelKeys;
import com.torrazo.support.TextWidth;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.management.TestEnvironment;
import com.torrazo.unipaas.management.data.NumericValue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/** Formatting stored values by picture masks, and reading typed input back into the stored form. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PictureFormatTest {

    private static FieldFormatter fmt;

    @BeforeClass
    public static void environment() {
        TestEnvironment.install();
        fmt = FieldFormatter.getInstance();
    }

    private static String stored(int value) {
        NumericValue n = new NumericValue();
        n.setValue(value);
        return n.toStorageString();
    }

    private static String stored(String decimal) {
        NumericValue n = new NumericValue();
        n.setFromString(decimal);
        return n.toStorageString();
    }

    /** the display text of a stored value */
    private static String show(String stored, String picture, FieldType type) {
        return fmt.formatField(stored, "", new Picture(picture, type, 0), 0, false);
    }

    /** typed text to its stored form */
    private static NumericValue read(String typed, String picture, FieldType type) {
        return new NumericValue(fmt.formatFieldChar(typed, "", new Picture(picture, type, 0), 0, '0'));
    }

    @Test
    public void numbersFollowTheirPicture() {
        assertEquals("-1,234.50", show(stored("-1234.5"), "7.2C", FieldType.NUMERIC));
        assertEquals("1235", show(stored("1234.5"), "7", FieldType.NUMERIC));
        assertEquals("0.00", show(stored(0), "N7.2", FieldType.NUMERIC));
        assertEquals("**-1234.50", show(stored("-1234.5"), "P*7.2", FieldType.NUMERIC));
        assertEquals("(1234.50)", show(stored("-1234.5"), "-(,);7.2", FieldType.NUMERIC));
        // a number that doesn't fit its picture
        assertEquals("***", show(stored(12345), "3", FieldType.NUMERIC));
        // mask literals stay between the digits, and blank to the left of the number
        assertEquals("123/4567", show(stored(1234567), "#3/#4", FieldType.NUMERIC));
        assertEquals("4567", show(stored(4567), "#3/#4", FieldType.NUMERIC).trim());

        assertEquals("-1234.5", read("-1,234.50", "7.2C", FieldType.NUMERIC).toDecimalString());
        assertEquals("-1234.5", read("(1234.50)", "-(,);7.2", FieldType.NUMERIC).toDecimalString());
        assertEquals("1234567", read("123/4567", "#3/#4", FieldType.NUMERIC).toDecimalString());
    }

    @Test
    public void datesFormatAndValidate() {
        int leapDay = fmt.dateToSerial(2024, 2, 29, 0, false);
        assertEquals("29/02/2024", show(stored(leapDay), "DD/MM/YYYY", FieldType.DATE));
        assertEquals("2024-02-29", show(stored(leapDay), "YYYY-MM-DD", FieldType.DATE));
        assertEquals(leapDay, read("29/02/2024", "DD/MM/YYYY", FieldType.DATE).toInt());
        assertEquals(leapDay, fmt.dateToSerial(2024, 0, 0, 60, true));
        // a two digit year falls in the century window that starts at 1920
        assertEquals(fmt.dateToSerial(1924, 3, 1, 0, false), read("01/03/24", "DD/MM/YYYY", FieldType.DATE).toInt());
        assertEquals(fmt.dateToSerial(2019, 3, 1, 0, false), read("01/03/19", "DD/MM/YYYY", FieldType.DATE).toInt());
        // no such day
        assertEquals(1000000000, read("29/02/2023", "DD/MM/YYYY", FieldType.DATE).toInt());
        assertEquals(1000000000, fmt.dateToSerial(2023, 13, 1, 0, false));
        assertEquals(0, read("  /  /    ", "DD/MM/YYYY", FieldType.DATE).toInt());
    }

    @Test
    public void typedMonthNamesReadBack() {
        // month names come from the client's labels
        ClientEventHub.labelFormatter = key -> {
            for (LabelKeys.Message m : LabelKeys.defaultMessages)
                if (m.key.equals(key))
                    return m.value;
            return null;
        };
        assertEquals(fmt.dateToSerial(2024, 3, 15, 0, false), read("15 March 2024", "DD MMMMM YYYY", FieldType.DATE).toInt());
    }

    @Test
    public void ordinalDaysReadBack() {
        assertEquals(fmt.dateToSerial(2024, 3, 15, 0, false), fmt.parseDateText("15th/03/2024", "DDDD/MM/YYYY", 0));
    }

    @Test
    public void japaneseEraDates() throws Exception {
        Field japanese = TextWidth.class.getDeclaredField("japanese");
        Field multiByte = TextWidth.class.getDeclaredField("multiByte");
        japanese.setAccessible(true);
        multiByte.setAccessible(true);
        japanese.set(null, true);
        multiByte.set(null, true);
        try {
            int lastShowa = fmt.dateToSerial(1989, 1, 7, 0, false);
            assertEquals("\u662d\u548c64/01/07", show(stored(lastShowa), "JJJJYY/MM/DD", FieldType.DATE));
            assertEquals("H01.01.08", show(stored(lastShowa + 1), "JYY.MM.DD", FieldType.DATE));
            assertEquals(lastShowa + 1, read("\u5e73\u621001/01/08", "JJJJYY/MM/DD", FieldType.DATE).toInt());
            assertEquals(fmt.dateToSerial(2000, 2, 29, 0, false), read("H12.02.29", "JYY.MM.DD", FieldType.DATE).toInt());
        } finally {
            japanese.set(null, false);
            multiByte.set(null, false);
        }
    }

    @Test
    public void timesFormatAndValidate() {
        int afternoon = 13 * 3600 + 30 * 60 + 9;
        assertEquals("13:30:09", show(stored(afternoon), "HH:MM:SS", FieldType.TIME));
        assertEquals(afternoon, read("13:30:09", "HH:MM:SS", FieldType.TIME).toInt());
        // the twelve hour clock, with its blank tens of hours, reads back
        String pm = show(stored(afternoon - 9), "HH:MM PM", FieldType.TIME);
        assertEquals(" 1:30 pm", pm);
        assertEquals(afternoon - 9, read(pm, "HH:MM PM", FieldType.TIME).toInt());
        assertEquals(15 * 60, read("12:15 AM", "HH:MM PM", FieldType.TIME).toInt());
        assertEquals(0, read("10:75", "HH:MM", FieldType.TIME).toInt());
        // an empty time picture is the whole default one
        assertEquals("13:30:09", show(stored(afternoon), "", FieldType.TIME));
    }

    @Test
    public void logicalsUseTheirLabels() {
        Picture picture = new Picture("5", FieldType.BOOLEAN, 0);
        assertEquals("Yes  ", fmt.formatField("1", "Yes,No", picture, 0, false));
        assertEquals("No   ", fmt.formatField("0", "Yes,No", picture, 0, false));
        assertEquals("False", fmt.formatField("0", "", picture, 0, false));
        assertEquals("1", fmt.formatFieldChar("y", "Yes,No", picture, 0, '0'));
        assertEquals("0", fmt.formatFieldChar("No", "Yes,No", picture, 0, '0'));
    }
}
