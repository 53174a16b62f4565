package com.torrazo.richclient.data.views;

import com.torrazo.richclient.ClientBootstrap;
import com.torrazo.richclient.ServerConnection;

/**
 * Default CoreSource: returns the connector of the ClientBootstrap.
 */
public class DefaultCoreProvider implements CoreSource {

   @Override
   public ServerConnection getConnection() {
      // Looked up on every call, so it follows whatever connector ClientBootstrap currently holds.
      return ClientBootstrap.getConnector();
   }
}
