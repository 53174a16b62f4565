package com.torrazo.richclient.offline;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.cache2.AesCacheStorage;
import com.torrazo.richclient.files.FileUtils;
import com.torrazo.support.MiscUtils;

import java.util.Hashtable;

/**
 * Records cached entries with their file timestamps. It does nothing until setEnabled(true),
 * because enabled defaults to false.
 */
public class OfflinePropertyCache {
	private boolean enabled;
	private Hashtable<String, String> properties;

	private final boolean isEnabled() {
		return enabled;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final Hashtable<String, String> getProperties() {
		return properties;
	}

	/** the cached sources: entry key and timestamp */
	public final Hashtable<String, String> getEntries() {
		// Returns the same table as getProperties.
		return properties;
	}

	private final void setProperties(Hashtable<String, String> properties) {
		this.properties = properties;
	}

	public OfflinePropertyCache() {
		reset();
	}

	/**
	 * This method loads an entry into the property cache.
	 * 
	 *
	 * @param key
	 *            the entry identifier
	 */
	public final void loadEntry(final String key) {
		if (isEnabled()) {
			Holder<String> keyRef = new Holder<String>(null);
			Holder<String> pathRef = new Holder<String>(null);
			AesCacheStorage.getInstance().parseCacheKeys(key, keyRef, pathRef);

			String fullPath = pathRef.value;
			// The parsed path must exist. A repeated key overwrites the earlier timestamp.
			MiscUtils.assertTrue(FileUtils.exists(fullPath));

			// Store the timestamp of the cached file under its key
			getProperties().put(keyRef.value, FileUtils.getFileTimestamp(fullPath));
		}
	}

	/**
	 * Discards any values stored in the cache.
	 */
	public final void reset() {
		// Replaces the table, so tables returned earlier keep their old contents.
		setProperties(new Hashtable<String, String>());
	}
}
