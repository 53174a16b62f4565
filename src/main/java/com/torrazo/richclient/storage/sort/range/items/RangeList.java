/*
 * Collects RangeItems for a sort segment and turns them into Range lists filtered by SearchMode.
 * addItems creates up to two items per field: a min item from its search value and a max item from
 * its start value. It marks the list changed once a max item is added. getRanges refills
 * rangeIndexes, and linkLocateIndexes depends on that map being filled in the same call.
 */
package com.torrazo.richclient.storage.sort.range.items;

import com.torrazo.richclient.j.d.model.Range;
import com.torrazo.richclient.data.sort.Navigator;
import com.torrazo.richclient.data.sort.SortSegment;
import com.torrazo.richclient.storage.sort.range.fields.LocateField;

import java.util.ArrayList;
import java.util.EnumSet;

public class RangeList {

  private SortSegment parent;
  private ArrayList<RangeItem> items = new ArrayList<RangeItem>();
  /**
   * Parallel to items: one entry per item, giving the position of that item's first emitted Range
   * or -1, refilled on every getRanges call.
   */
  private final ArrayList<Integer> rangeIndexes = new ArrayList<Integer>();

  private boolean changed;
  public final SortSegment getParent() {
    return parent;
  }
  
  public final void setParent(SortSegment value) {
    parent = value;
  }

  public final boolean isChanged() {
    return changed;
  }

  private RangeItem createItem(LocateField field, int size) {
    RangeItem result = new RangeItem();
    result.setDescending(field.isVisible());

    // Locate items are looked up only when the parent is a Navigator; otherwise the value stays
    // null and the date and time values read 0.
    Navigator nav = parent instanceof Navigator ? (Navigator) parent : null;

    result.setIndex(size);
    result.setType(field.getDataType());
    if (nav != null)
      result.setValue(nav.getLocateItem(result.getIndex()));
    return result;
  }

  public final RangeItem createMinItem(LocateField field, int size) {
    RangeItem result = null;
    if (field.getSearchValue() != null) {
      result = createItem(field, size);
      result.setMin(field.getSearchValue());
    }
    return result;
  }

  public final RangeItem createMaxItem(LocateField field, int size) {
    RangeItem result = null;
    if (field.getStartValue() != null) {
      result = createItem(field, size);
      result.setMax(field.getStartValue());
    }
    return result;
  }

  public final void addItems(LocateField field, int size) {
    RangeItem item = createMinItem(field, size);
    if (item != null)
      items.add(item);
    
    item = createMaxItem(field, size);
    if (item != null) {
      items.add(item);
      changed = true;
    }
  }

  public final ArrayList<Range> getRanges(EnumSet<SearchMode> filter) {
    ArrayList<Range> result = new ArrayList<Range>();
    rangeIndexes.clear();
    for (RangeItem item : items) {
      int first = result.size();
      if (filter.contains(SearchMode.RANGE) && item.getMin() != null)
        result.add(item.createRange());
      if (filter.contains(SearchMode.LOCATE) && item.getMax() != null)
        result.add(item.createLocate());
      // Example: an item that added ranges at positions 2 and 3 records 2; an item that added none
      // records -1.
      rangeIndexes.add(result.size() > first ? first : -1);
    }

    // Link locate items
    linkLocateIndexes(result);
    return result;
  }

  private void linkLocateIndexes(ArrayList<Range> ranges) {
    for (int i = 0; i < items.size(); ++i) {
      // Finds the first item with a nonzero date value whose time value is matched by another
      // item, provided both have emitted ranges. The first item's range gets count j+1, the
      // matched range gets -1, and only that one pair is linked.
      long min = items.get(i).getDateValue();
      if (min != 0 && rangeIndexes.get(i) >= 0) {
        Integer j = findItemIndex(min);
        if (j != null && rangeIndexes.get(j) >= 0) {
          ranges.get(rangeIndexes.get(i)).setCount(rangeIndexes.get(j) + 1);
          ranges.get(rangeIndexes.get(j)).setCount(-1);
          return;
        }
      }
    }
  }

  private Integer findItemIndex(long value) {
    for (int i = 0; i < items.size(); ++i) {
      if (items.get(i).getTimeValue() == value)
        return i;
    }
    return null;
  }

}
