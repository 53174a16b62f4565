package com.torrazo.richclient;

import com.torrazo.richclient.cache2.AesCacheStorage;
import com.torrazo.richclient.communication.CacheManager;
import com.torrazo.richclient.argument.Operation;
import com.torrazo.richclient.connection.ConnectionModeHandler;
import com.torrazo.richclient.connection.RetryConnectionHandler;
import com.torrazo.richclient.connection.SilentConnectionHandler;
import com.torrazo.richclient.data.ControlHandler;
import com.torrazo.richclient.data.ControlHandlerImpl;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.files.Callback;
import com.torrazo.richclient.offline.OfflineManager;
import com.torrazo.richclient.session.ServerException;
import com.torrazo.richclient.source.SourceCommitException;
import com.torrazo.richclient.source.SourceManager;
import com.torrazo.support.Logger;
import com.torrazo.support.MagicConstants;
import com.torrazo.unipaas.management.task.TaskId;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * ClientBootstrap is responsible to perform pre-logon, logon and post logon phases.
 */
public class ClientBootstrap {
	
 public enum BootMode {
	UNINITIALIZED,
	REMOTE,
	LOCAL
 };
 
 private static BootMode mode = BootMode.UNINITIALIZED;
	
 public static BootMode getMode() {
	 return mode;
 }

 public static void setMode(BootMode mode) {
	 ClientBootstrap.mode = mode;
 }
 
 public static ServerConnection getConnector() {
    if (mode == BootMode.LOCAL) {
        ClientManager.getInstance().putService(ControlHandler.class, new ControlHandlerImpl());
        return OfflineManager.getInstance();
    }
    return com.torrazo.richclient.session.ServerConnection.getInstance();
 }

 public static byte[] fetchBytes(String baseUrl, boolean b) {
	return getConnector().fetchBytes(baseUrl, b);	 
 }

public static ServerConnection connectorFor(TaskId taskId) {
    if (ClientManager.getInstance().getLayoutCache().getTaskCache().getTaskTable().isLocalTask(taskId)) {
        return OfflineManager.getInstance();
    }
    return com.torrazo.richclient.session.ServerConnection.getInstance();
}

  /**
   * Helper function to decide whether Operation Request to be sent to Local or RemoteServer
   * @param operation
   * @return
   */
public static ServerConnection connectorFor(Operation operation) {
  final ServerConnection connector;
  if (operation.isProgramCall()) {
    connector = connectorFor(operation.getResult());
  } else {
    connector = connectorFor(operation.getTask());
  }

  return connector;
}

  /**
   * Helper function to return the Connector instance for specified task.
   * @param task
   * @return
   */
public static ServerConnection connectorFor(Task task) {
  if(task.isHandledByService())
    return com.torrazo.richclient.session.ServerConnection.getInstance();

  final ServerConnection clientView = task.getClientView();
  return clientView;
}

/**
 * Starts up the client, either locally from the cache or by connecting to the server.
 * @throws Exception 
 */
public static boolean startClient() throws Exception {
  boolean startOffline = false;
  AesCacheStorage.createInstance();

  // Check if we can start locally
  // We will make this check only if we have cache
  boolean offlineDemo = false;
  if (!OfflineManager.getInstance().cacheExists() || ClientManager.getInstance().isConnectOnStartup()) {
    startOffline = false;
  } else {
    OfflineManager.getInstance().verifyCacheOwner();
    // In case the cache in not compatible thus deleted
    if (!OfflineManager.getInstance().cacheExists()){
    	// Set Startoffline to false because there is no cache in that folder, so we cannot run locally
    	startOffline = false;
    }else{
        offlineDemo  = OfflineManager.getInstance().isUnsynchronized();
        startOffline = !offlineDemo;
    }
  }

  // add new store handler for the connection manager
  CacheManager.getInstance().addStore(
		  OfflineManager.getInstance().cacheExists() ? new SilentConnectionHandler() : new RetryConnectionHandler());

  // prevent logging of temporary info
  Callback cb = Logger.getInstance().beginNestedLog();

  // Create cache directory
  new File(CacheManager.getEncryptedFilePath("")).mkdirs();
  if(CacheManager.hasPackageChanged() && CacheManager.hasCacheListAsset()){
	  CacheManager.copyAssetsDir("cache");
	  //When finished copying the cache directory load cachelist file
	  CacheManager.loadCacheList();
  }

  if (startOffline) {
    startOffline = startOffline();
  } else { // start online
    try {
      // Here we have to enable the source cache in order to write files from server response to files system.
      SourceManager.getInstance().getCache().setEnabled(true);

      //Server connection should be enabled when we are NOT working locally.
      if (ClientManager.getInstance().isConnectionFailed()){
        //Set connector mode to offline mode
        ((ConnectionModeHandler) ClientManager.getInstance().getService(ConnectionModeHandler.class)).switchToLocal();

        com.torrazo.richclient.session.ServerConnection.getInstance().setSyncState(MagicConstants.SyncResult.INACCESSIBLE_WEB_SERVER);
        throw new ServerException("Cannot access the server.");
      } else {
        startOffline = com.torrazo.richclient.session.ServerConnection.getInstance().handshake();

        ((ConnectionModeHandler) ClientManager.getInstance().getService(ConnectionModeHandler.class)).switchToRemote();
      }
    } catch (Exception ex) {
      // Process must be stopped if sources failed to commit.
      if (ex instanceof SourceCommitException) {
        throw ex;
      }
      if (offlineDemo) {
        com.torrazo.richclient.session.ServerConnection.getInstance().setSyncState(MagicConstants.SyncResult.UNSYNCHRONIZED_META_DATA);
      }
      // Commit messages and rollback any that don't need committing.
      Logger.getInstance().logServer( "Failed connecting to the server: " + ex.getMessage());

      if (OfflineManager.getInstance().cacheExists()) {
        // Commit
        if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.NONE) > 0){
          Logger.getInstance().commitNestedLog();
        } else {
          Logger.getInstance().rollbackNestedLog();
        }
        Logger.getInstance().popNestedLog(); //Stop the logging

        Logger.getInstance().logServer("Attempting to start locally (Offline mode)");

        startOffline = OfflineManager.getInstance().startOffline();
      }

      if (!startOffline) {
        Logger.getInstance().logServer("Cannot start locally. Terminating client.");
        throw ex;
      }
    } finally {
      // clear log if something was cached
      if (Logger.getInstance().hasNestedLog()){
        Logger.getInstance().commitNestedLog();
      }

      SourceManager.getInstance().getCache().setEnabled(false);

      cb.perform();
    }
  } // end start online
  if (getConnector().isConnectorActive()) {
    OfflineManager.getInstance().runSelectedProgram();
  }

  // set the default connection handler
  CacheManager.getInstance().addStore(new RetryConnectionHandler());
	return startOffline;
}

  // Starts the client locally, without connecting to the server.
private static boolean startOffline() throws UnsupportedEncodingException, SourceCommitException {
  boolean startOffline;
  SourceManager.getInstance().getCache().setEnabled(true);
  //Now when we run "Offline", we should disable server connection.
  ((ConnectionModeHandler) ClientManager.getInstance().getService(ConnectionModeHandler.class)).switchToLocal();

  Logger.getInstance().logServer("Attempting to start locally (Offline mode)");
  startOffline = OfflineManager.getInstance().startOffline();
  if (startOffline) {
    com.torrazo.richclient.session.ServerConnection.getInstance().setSyncState(MagicConstants.SyncResult.SKIPPED_CONNECTION_TO_SERVER);
  } else {
    Logger.getInstance().logServer("Cannot start locally. Terminating client.");
  }
  if (Logger.getInstance().hasNestedLog()){
    Logger.getInstance().commitNestedLog();
  }
  SourceManager.getInstance().getCache().setEnabled(false);
  return startOffline;
}
}
