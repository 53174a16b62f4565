/*
 * Combines ranges from a RangeList with the externally supplied minRanges and maxRanges lists.
 * When maxRanges has entries, the RangeList contributes only RANGE ranges, so its own locates give
 * way to maxRanges. The extra lists are then appended according to the filter.
 */
package com.torrazo.richclient.storage.sort.range.sources;

import com.torrazo.richclient.dataview.RecordDataView;
import com.torrazo.richclient.j.d.model.Range;
import com.torrazo.richclient.storage.sort.range.items.RangeList;
import com.torrazo.richclient.storage.sort.range.items.SearchMode;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class CompositeRangeSource implements RangeSource 
{
  public List<Range> minRanges;
  public List<Range> maxRanges;
  
  private RangeList range;
  

  RecordDataView dataSource;
  
  public CompositeRangeSource(RangeList ranges, RecordDataView dataSource) {
    this.range = ranges;
    this.dataSource = dataSource;
  }

  @Override
  public final ArrayList<Range> getRanges(EnumSet<SearchMode> filter) 
  {
    ArrayList<Range> result = new ArrayList<Range>();
    if (maxRanges == null || maxRanges.size() == 0) {
      result = range.getRanges(filter);
    } else {
      result = range.getRanges(EnumSet.of(SearchMode.RANGE));
    }

    // Appended after the RangeList output, so the RangeList's ranges keep the first positions; a
    // null list is skipped.
    if (filter.contains(SearchMode.RANGE) && this.minRanges != null) {
      result.addAll(this.minRanges);
    }
    if (filter.contains(SearchMode.LOCATE) && this.maxRanges != null) {
      result.addAll(this.maxRanges);
    }
    
    return result;
  }
  
}
