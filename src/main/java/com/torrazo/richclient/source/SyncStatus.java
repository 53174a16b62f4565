package com.torrazo.richclient.source;

import com.torrazo.richclient.communication.CacheManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Whether the local data still matches the application's sources; kept in a file of the application's
 * cache directory so that an offline start refuses tables left half converted.
 */
public class SyncStatus {
	private static final String TABLES_INCOMPATIBLE = "TablesIncompatible";
	private static final String INVALID_SOURCES = "InvalidSources";

	private final Properties values = new Properties();

	public SyncStatus() {
		File file = getFile();
		if (file.exists()) {
			try (FileInputStream in = new FileInputStream(file)) {
				values.load(in);
			} catch (IOException e) {
				values.clear();
			}
		}
	}

	private static File getFile() {
		return new File(CacheManager.getAppCacheDirectory(), "syncstatus.properties");
	}

	public boolean getTablesIncompatible() {
		return Boolean.parseBoolean(values.getProperty(TABLES_INCOMPATIBLE));
	}

	public void setTablesIncompatible(boolean value) {
		values.setProperty(TABLES_INCOMPATIBLE, String.valueOf(value));
	}

	public boolean getInvalidSources() {
		return Boolean.parseBoolean(values.getProperty(INVALID_SOURCES));
	}

	public void setInvalidSources(boolean value) {
		values.setProperty(INVALID_SOURCES, String.valueOf(value));
	}

	public boolean isIncompatible() {
		return getTablesIncompatible() || getInvalidSources();
	}

	public void save() throws IOException {
		File file = getFile();
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			values.store(out, null);
		}
	}
}
