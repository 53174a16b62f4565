package com.torrazo.richclient.dataview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.torrazo.richclient.datasource.definition.DataSourceId;
import com.torrazo.richclient.j.d.model.Range;
import com.torrazo.richclient.j.d.model.RangeType;
import com.torrazo.richclient.storage.sort.range.items.SearchMode;
import com.torrazo.richclient.storage.sort.range.sources.RangeSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;

/** The key under which the values of a data control are kept: its table, the ranges of its view and its index. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CacheKeyTest {

	private static Range from(String value) {
		Range range = new Range();
		range.getFrom().setType(RangeType.RANGE_PARAM);
		range.getFrom().getValue().setValue(value);
		range.getTo().setType(RangeType.RANGE_NO_VAL); // an open bound, as RangeCheck builds it
		range.getTo().getValue().setNull(true);
		return range;
	}

	private static RangeSource ranges(final Range... items) {
		return filter -> {
			assertEquals(EnumSet.of(SearchMode.RANGE), filter); // locates don't change the values of a control
			return new ArrayList<Range>(Arrays.asList(items));
		};
	}

	@Test
	public void valuesAreReusedOnlyForTheSameTableRangesAndIndex() {
		DataSourceId table = new DataSourceId(3, 1);
		CacheKey key = new CacheKey(table, ranges(from("A")), 2);

		CacheKey same = new CacheKey(table, ranges(from("A")), 2);
		assertEquals(key, same);
		assertEquals(key.hashCode(), same.hashCode());
		assertNotEquals(key, new CacheKey(table, ranges(from("B")), 2));
		assertNotEquals(key, new CacheKey(table, ranges(from("A"), from("B")), 2));
		assertNotEquals(key, new CacheKey(table, ranges(from("A")), 3));
		assertNotEquals(key, new CacheKey(new DataSourceId(4, 1), ranges(from("A")), 2));
	}
}
