package com.torrazo.richclient.connection;

/*
 * Switches between local and remote server access.
 */
public interface ConnectionModeHandler {
	/**
	 * Implementations choose whether the client uses local or remote server access.
	 */
	void switchToLocal();
	void switchToRemote();
}
