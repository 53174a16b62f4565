/*
 * Emits a bare unload command holding only its type and BaseCommand's focus attributes.
 */
package com.torrazo.richclient.command;

public class UnloadCommand extends BaseCommand {

	@Override
	protected String getCommandName() {
		return "unload";
	}
}
