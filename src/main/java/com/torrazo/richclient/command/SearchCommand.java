package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Holder;
import com.torrazo.markup.XmlCursor;

public class SearchCommand extends EventCommand {
	/**
	 * field id
	 */
	private int searchFieldId;

	private int searchIndex;

	/**
	 * @return the searchFieldId
	 */
	public int getSearchFieldId() {
		return searchFieldId;
	}

	/**
	 * @param searchFieldId
	 *            the searchFieldId to set
	 */
	public void setSearchFieldId(int searchFieldId) {
		this.searchFieldId = searchFieldId;
	}

	/**
	 * @return the searchIndex
	 */
	public int getSearchIndex() {
		return searchIndex;
	}

	/**
	 * @param searchIndex
	 *            the searchIndex to set
	 */
	public void setSearchIndex(int searchIndex) {
		this.searchIndex = searchIndex;
	}

	/**
	 * search string
	 */
	private String searchString;
	
	private boolean resetSearch;

	/**
	 * @return the searchString
	 */
	public String getSearchString() {
		return searchString;
	}

	/**
	 * @param searchString
	 *            the searchString to set
	 */
	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	/**
	 * @return the resetSearch
	 */
	public boolean isResetSearch() {
		return resetSearch;
	}

	/**
	 * @param resetSearch
	 *            the resetSearch to set
	 */
	public void setResetSearch(boolean resetSearch) {
		this.resetSearch = resetSearch;
	}

	/**
	 * Every search command uses event 122.
	 */
	public SearchCommand() {
		super(122);

	}

	@Override
	 protected String buildArgs(Holder<Boolean> shouldPreProcess) {
		CommandXmlWriter writer = new CommandXmlWriter();
		
		writer.addTaskId(getTaskId());
		// The field id is always written, and it is 0 when never set.
		writer.addFieldId(getSearchFieldId());
		writer.addMagicEvent(getEventId());

		// The default index of 0 is still written, because only Integer.MIN_VALUE is omitted.
		writer.addDitIndex(getSearchIndex());
		// A non-null search string is escaped before it is written.
		writer.appendAttribute("searchStr", getSearchString() != null
				? XmlCursor.escape(getSearchString()) : null);
		
		if (isResetSearch()) 
			writer.appendAttribute("resetSearch", "1");
		
		return writer.toXml();
	}

}
