/*
 * Builds the verifyCache command from a map of cached file entries. buildArgs passes the
 * hasContent holder from BaseCommand to addCacheFiles. If that sets it true, toXml ends the tag
 * with > instead of />. The constructor is package-private.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Holder;
import java.util.Map;

/**
 * The verifyCache command, listing the cached file entries.
 */
public class VerifyCacheCommand extends BaseCommand {

	private Map<String, String> cacheEntries;

	VerifyCacheCommand() {

	}

	public Map<String, String> getCacheEntries() {
		return cacheEntries;
	}

	public void setCacheEntries(Map<String, String> cacheEntries) {
		this.cacheEntries = cacheEntries;
	}

	@Override
	protected String getCommandName() {
		return "verifyCache";
	}

	@Override
	protected String buildArgs(Holder<Boolean> hasContent) {
		CommandXmlWriter writer = new CommandXmlWriter();
		writer.addCacheFiles(getCacheEntries(), hasContent);
		return writer.toXml();
	}
}
