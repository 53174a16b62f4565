/*
 * A query command with no fields that supplies only its query type text.
 */
package com.torrazo.richclient.command;

public class GlobalParamsCommand extends QueryCommand {
	
	GlobalParamsCommand() {
	}

	@Override
	protected String getQueryType() {
		return "globalparams\"";
	}

}
