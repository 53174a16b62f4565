package com.torrazo.richclient.connection;

import com.torrazo.flags.ConfigurableFlag;

/*
 * Creates a handler for switching between local and remote modes.
 */
public class ConnectionFactory {
	static ConfigurableFlag localStore;
	static ConfigurableFlag remoteStore;

	
	public enum ConnectionState { Unknown, Connected, Disconnected}	
	
	/**
	 * Each call replaces both static flags with new ones set to true, and the switch starts in the
	 * Unknown state.
	 */
	public static ConnectionModeHandler create() {
		// Configured connection store
		localStore = new ConfigurableFlag(true);
		remoteStore = new ConfigurableFlag(true);

		return new LocalRemoteSwitch(ConnectionState.Unknown, localStore, remoteStore);
	}
	
}
