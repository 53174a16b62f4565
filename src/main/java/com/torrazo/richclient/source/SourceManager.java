package com.torrazo.richclient.source;

import com.torrazo.richclient.ClientBootstrap;
import com.torrazo.richclient.offline.OfflinePropertyCache;
import com.torrazo.support.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The application's sources (repository, task definitions, tables of colours and fonts): read through the
 * current connector; while source handling is on, each source read is pending until commit() enters it in the
 * cache of sources the client holds, or clearPending() forgets it.
 */
public class SourceManager {
	private static SourceManager instance;

	private final OfflinePropertyCache cache = new OfflinePropertyCache();
	private final List<String> pending = new ArrayList<String>();
	private SyncStatus syncStatus;
	private boolean remoteEnabled = true;

	public static synchronized SourceManager getInstance() {
		if (instance == null)
			instance = new SourceManager();
		return instance;
	}

	public OfflinePropertyCache getCache() {
		return cache;
	}

	public synchronized SyncStatus getSyncStatus() {
		if (syncStatus == null)
			syncStatus = new SyncStatus();
		return syncStatus;
	}

	public byte[] readSource(String url, boolean decode) {
		byte[] bytes = ClientBootstrap.fetchBytes(url, decode);
		if (remoteEnabled && bytes != null && !pending.contains(url))
			pending.add(url);
		return bytes;
	}

	/** keeps the sources read; the local tables now match them (a failed conversion never gets here) */
	public void commit() {
		for (String url : pending)
			cache.loadEntry(url);
		pending.clear();
		if (getSyncStatus().getTablesIncompatible()) {
			getSyncStatus().setTablesIncompatible(false);
			try {
				getSyncStatus().save();
			} catch (IOException e) {
				Logger.getInstance().error(e);
			}
		}
	}

	public void clearPending() {
		pending.clear();
	}

	public void disableRemote() {
		remoteEnabled = false;
	}
}
