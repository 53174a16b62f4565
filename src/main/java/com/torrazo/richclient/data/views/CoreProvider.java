package com.torrazo.richclient.data.views;

import com.torrazo.richclient.ServerConnection;
import com.torrazo.richclient.offline.OfflineManager;

/**
 * Strategy for obtaining a ServerConnection
 */
public class CoreProvider implements CoreSource {
   ServerConnection connection;

   /**
    * The connection is chosen once here, so a later change of offline mode does not affect this
    * instance.
    */
   public CoreProvider(boolean offlineMode) {
      if (offlineMode) {
         // Offline data always uses the OfflineManager
         connection = OfflineManager.getInstance();
      } else {
         // Online data uses the server
         connection = com.torrazo.richclient.session.ServerConnection.getInstance();
      }
   }

   @Override
   public ServerConnection getConnection() {
      return connection;
   }
}
