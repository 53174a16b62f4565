/*
 * Switches the client between local and remote access by setting the global boot mode in
 * ClientBootstrap; each call sets the mode directly, without checking the current one.
 */
package com.torrazo.richclient.connection;

import com.torrazo.flags.ConfigurableFlag;
import com.torrazo.richclient.ClientBootstrap;

class LocalRemoteSwitch implements ConnectionModeHandler {
	
   ConfigurableFlag remoteStore;
   ConfigurableFlag localStore;

  public LocalRemoteSwitch(Object state, ConfigurableFlag localStore, ConfigurableFlag remoteStore) {
	  this.remoteStore = remoteStore;
	  this.localStore = localStore;
  }	

  @Override
  public void switchToLocal() {
    ClientBootstrap.setMode(ClientBootstrap.BootMode.LOCAL);
   }
	  
	@Override
	public void switchToRemote() {
	    ClientBootstrap.setMode(ClientBootstrap.BootMode.REMOTE);
	}
}
