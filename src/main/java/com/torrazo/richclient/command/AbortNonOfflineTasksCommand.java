/*
 * Builds the abortNonOfflineTasks server command. Its one argument is shouldPreProcess set to Y,
 * and BaseCommand adds the focus attributes as usual.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Holder;

public class AbortNonOfflineTasksCommand extends BaseCommand {

	@Override
	protected String getCommandName() {
		return "abortNonOfflineTasks";
	}
	
	@Override
	protected String buildArgs(Holder<Boolean> hasContent)
	{
		CommandXmlWriter writer = new CommandXmlWriter();
		writer.appendAttribute("shouldPreProcess", "Y");
		return writer.toXml();
	}
}
