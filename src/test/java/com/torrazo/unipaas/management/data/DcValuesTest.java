package com.torrazo.unipaas.management.data;

import static org.junit.Assert.assertArrayEquals;

import com.torrazo.support.FieldTypes.FieldType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The items of a choice control that a field's text selects. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DcValuesTest {

	@Test
	public void eachValueOfAMultipleSelectionFindsItsOwnPartialMatch() {
		DcValues items = new DcValues(false, false);
		items.setType(FieldType.ALPHA);
		items.setValues(new String[] { "Apple", "Banana", "Bandana" });
		assertArrayEquals(new int[] { 1, 0 }, items.findIndices("Bananas,Ap", false, false, null, null, true));
	}
}
