package com.torrazo.richclient.data.sort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.j.d.model.ByteValue;

import org.junit.Test;

/** The positions of the fetched records, by record and link, and the ends of the data reached by the fetches. */
public class LocateCacheTest {

	private static ByteValue position(int b) {
		ByteValue value = new ByteValue();
		value.setBytes(new byte[] { (byte) b });
		return value;
	}

	@Test
	public void keepsACopyOfOnePositionPerRecordAndLink() {
		LocateCache cache = new LocateCache();
		ByteValue fetched = position(7);
		cache.putCache(new CacheKey(5, 2), fetched);
		fetched.setBytes(new byte[] { 9 }); // the cursor moves on

		Holder<ByteValue> found = new Holder<ByteValue>(null);
		assertTrue(cache.lookupCached(new CacheKey(5, 2), found));
		assertEquals(position(7), found.value);
		assertFalse(cache.lookupCached(new CacheKey(5), new Holder<ByteValue>(null)));
		// a located position leads back to its record, in its link only
		assertEquals(5, cache.findKey(position(7), 2).getRow());
		assertEquals(0, cache.findKey(position(7), -1).getRow());
		cache.removeCache(new CacheKey(5, 2));
		assertFalse(cache.containsValue(position(7)));
	}

	@Test
	public void marksTheEndReachedInEachDirectionUntilReset() {
		LocateCache cache = new LocateCache();
		cache.toggleFlag(true); // a reverse fetch found no more records: the first one is in the view
		assertTrue(cache.isEnabled());
		assertFalse(cache.isModified());
		cache.toggleFlag(false); // a forward fetch found no more records: the last one is in the view
		assertTrue(cache.isModified());

		cache.putCache(new CacheKey(1), position(1));
		cache.reset();
		assertEquals(0, cache.size());
		assertFalse(cache.isEnabled() || cache.isModified());
	}
}
