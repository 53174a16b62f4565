/*
 * Package-private base for query commands. It writes the query type, sends no focus attributes,
 * and opens query_type with a quote that getQueryType must close.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Holder;

abstract class QueryCommand extends BaseCommand {

	@Override
	protected String getCommandName() {
		return "query";
	}

	@Override
	protected String buildArgs(Holder<Boolean> hasContent) {
		return " query_type=\"" + getQueryType();
	}

	@Override
	protected boolean includesFocus() {
		return false;
	}
	
	protected abstract String getQueryType();
}
