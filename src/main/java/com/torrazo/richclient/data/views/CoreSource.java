/*
 * Declares a single accessor that supplies a ServerConnection.
 */
package com.torrazo.richclient.data.views;

import com.torrazo.richclient.ServerConnection;

public interface CoreSource {
   ServerConnection getConnection();
}
