/*
 * Names the kinds of ranges a caller can request; each constant carries an int code and registers
 * itself, while it is constructed, in a lazily created SparseArray keyed by that code.
 */
package com.torrazo.richclient.storage.sort.range.items;

import android.util.SparseArray;

public enum SearchMode {
  NONE(0),
  RANGE(1),
  LOCATE(2);
  
  private int value;
  private static SparseArray<SearchMode> cache;
  
  private static SparseArray<SearchMode> getCache() {
    if (cache == null) {
      synchronized (SearchMode.class) {
        if (cache == null) cache = new SparseArray<SearchMode>();
      }
    }
    return cache;
  }
  
  private SearchMode(int value) {
    this.value = value;
    getCache().put(value, this);
  }
}
