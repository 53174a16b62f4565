package com.torrazo.richclient.argument;

import android.util.Xml;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.ServerConnection;
import com.torrazo.support.MiscUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/*
 * Maintains for every total table a current in-memory copy. Every cache entry is identified by the
 * UniqueId and contains the data of the total table.
 */
public class ResidentTable {

  // Hashtable is synchronized, HashMap is not
  private Hashtable<String, TableCache> entries = new Hashtable<String, TableCache>();

  /*
   * Return the residentTable for a given table
   */
  protected TableCache find(String tableName) {
    TableCache entry = entries.get(tableName);
    return entry;
  }

  /*
   * Check if a given residentTable exists
   */
  protected boolean contains(String tableName) {
    TableCache entry = find(tableName);
    return entry == null ? false : true;
  }

  /*
   * Add a new object to the list
   */
  protected boolean add(TableCache entry) {
    boolean added = false;

    // A duplicate unique id keeps the existing entry and returns false.
    if (!contains(entry.getUniqueId())) {
      // Hashtable rejects null keys, so a null unique id throws NullPointerException.
      entries.put(entry.getUniqueId(), entry);
      added = true;
    }

    return added;
  }

  /*
   * Get data of a total table from the server
   */
  protected void reload(String tableName) {
    // Only cached tables are reloaded; an unknown name does nothing beyond getting the connection.
    ServerConnection conn = com.torrazo.richclient.session.ServerConnection.getInstance();

    // if total table exists in the cache refresh its data
    if (contains(tableName)) {
      TableCache entry = entries.get(tableName);

      // read data from server
      try {
        byte[] responseBuffer = conn.fetchBytes(tableName, true);

        // parse data from server
        try {
          String utf8Data =
              new String(responseBuffer, 0, responseBuffer.length, Xml.Encoding.UTF_8.name());
          // The decoded text goes into the client's shared text buffer before entry.load() runs.
          ClientManager.getInstance().getTextBuffer().reset(utf8Data);
        } catch (Exception e) {
          throw new Exception("Unable to parse resident table " + tableName
              + ", due to unsupported encoding.", e);
        }

      } catch (Exception e) {
        MiscUtils.printException(e, System.err);
        // A failed fetch or decode is printed. The cached data stays as it was and no other
        // entries are removed.
        return;
      }

      // update nonResidentTable data
      entry.load();

      // remove all redundant entries from the cache
      ArrayList<String> tempList = new ArrayList<String>();
      Iterator<TableCache> iterator = entries.values().iterator();
      while (iterator.hasNext()) {
        TableCache other = iterator.next();
        // if the entry has the same Tid and a different UniqueId, remove it
        if (other.getTid().equals(entry.getTid()) && !other.getUniqueId().equals(tableName)) {
          // Ids are collected first and removed afterwards, because removing from the map while
          // iterating its values view would break the iteration. Afterwards the reloaded entry is
          // the only one left for its Tid.
          tempList.add(other.getUniqueId());
        }
      }

      // remove elements that we found in the previous collection
      for (int i = 0; i < tempList.size(); i++)
        entries.remove(tempList.get(i));
    }
  }
}
