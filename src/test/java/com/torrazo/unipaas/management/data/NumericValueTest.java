package com.torrazo.unipaas.management.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prirara.java.elemnts.Holder;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.unipaas.management.TestEnvironment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The numeric value that fields, properties and expressions carry: arithmetic, conversions and storage form. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NumericValueTest {

    @BeforeClass
    public static void environment() {
        TestEnvironment.install();
    }

    private static NumericValue num(String decimal) {
        NumericValue n = new NumericValue();
        n.setFromString(decimal);
        return n;
    }

    @Test
    public void arithmeticIsDecimalAndPropagatesNull() {
        assertEquals("0.3", NumericValue.add(num("0.1"), num("0.2")).toDecimalString());
        assertEquals("-1.25", NumericValue.subtract(num("1"), num("2.25")).toDecimalString());
        assertEquals("15241.383936", NumericValue.multiply(num("123.456"), num("123.456")).toDecimalString());
        assertEquals("2.5", NumericValue.divide(num("5"), num("2")).toDecimalString());
        assertEquals("-1", NumericValue.mod(num("-7"), num("3")).toDecimalString());
        assertTrue(NumericValue.divide(num("5"), num("0")).isZero());
        assertNull(NumericValue.add(num("1"), null));
        assertTrue(NumericValue.compare(num("-10"), num("9.99")) < 0);
        assertEquals(0, NumericValue.compare(num("2.50"), num("2.5")));
    }

    @Test
    public void conversionsRoundTruncateAndCut() {
        NumericValue n = new NumericValue();
        n.setValue(-42);
        assertEquals(-42, n.getValue());
        assertEquals(42, n.toUnsignedInt());

        n = num("1234.5678");
        n.round(2);
        assertEquals("1234.57", n.toDecimalString());
        n.truncate(1);
        assertEquals("1234.5", n.toDecimalString());
        n.setWhole(2);
        assertEquals("34.5", n.toDecimalString());
        assertEquals(34, n.toInt());
        assertEquals(0.1 + 0.2, NumericValue.fromDouble(0.1 + 0.2).getDoubleValue(), 0);
        assertEquals(6, NumericValue.bitOr(num("4"), num("2")).getValue());
        assertEquals(1, NumericValue.getBit(num("4"), num("2")).getValue());
    }

    @Test
    public void storageFormRoundTripsAndZeroIsTheFieldDefault() {
        NumericValue n = num("-98765.4321");
        String storage = n.toStorageString();
        assertEquals(40, storage.length());
        assertEquals(0, NumericValue.compare(n, new NumericValue(storage)));
        assertTrue(NumericValue.isValidNumber(storage));

        NumericValue zero = new NumericValue();
        zero.setValue(0);
        // the default value a numeric field starts with
        assertEquals("FF00000000000000000000000000000000000000", zero.toStorageString());
        assertTrue(new NumericValue("FF00000000000000000000000000000000000000").isZero());

        // a value cut to its leading (significant) bytes keeps its leading digits
        assertEquals("-98765.4321", new NumericValue(storage.substring(0, 20)).toDecimalString());
        assertEquals("123456789012345678000000",
                new NumericValue(num("123456789012345678901234").toStorageString().substring(0, 20)).toDecimalString());
    }

    @Test
    public void recordCodecSendsAndReadsTheSignificantBytes() {
        String storage = num("-98765.4321").toStorageString();
        Holder<Integer> end = new Holder<Integer>(0);

        String hex = RecordFieldCodec.encodeFieldData(storage, FieldType.NUMERIC, null, false);
        assertEquals(storage.substring(0, 20), hex);
        assertEquals("-98765.4321", new NumericValue(RecordFieldCodec.parseField(hex + "0004next", FieldType.NUMERIC, 0, true, null, end)).toDecimalString());
        assertEquals(20, (int) end.value);

        String base64 = RecordFieldCodec.encodeFieldData(storage, FieldType.NUMERIC, null, true);
        assertEquals("-98765.4321", new NumericValue(RecordFieldCodec.parseField(base64, FieldType.NUMERIC, 0, false, null, end)).toDecimalString());

        assertEquals(20, RecordFieldCodec.toBytes(storage, FieldType.NUMERIC).length);
    }
}
