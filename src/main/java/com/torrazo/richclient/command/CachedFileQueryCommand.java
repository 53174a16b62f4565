/*
 * Query for a cached file. getQueryType returns cachedFile plus a closing quote, which completes
 * the query_type attribute that QueryCommand opened, then appends the filepath attribute.
 */
package com.torrazo.richclient.command;

public class CachedFileQueryCommand extends QueryCommand {

	private String filePath;	

	CachedFileQueryCommand() {

	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	@Override
	protected String getQueryType() {
		CommandXmlWriter writer = new CommandXmlWriter();
		writer.appendAttribute("filepath", getFilePath());
		return "cachedFile\"" + writer.toXml();
	}
}
