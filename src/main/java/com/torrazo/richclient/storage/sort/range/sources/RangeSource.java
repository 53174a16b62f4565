package com.torrazo.richclient.storage.sort.range.sources;

import com.torrazo.richclient.j.d.model.Range;
import com.torrazo.richclient.storage.sort.range.items.SearchMode;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Supplies Range criteria for a sort segment, selected by SearchMode.
 */
public interface RangeSource {
  
  /**
   * Returns a list of range items appealing to filter.
   */
  ArrayList<Range> getRanges(EnumSet<SearchMode> filter);

}
