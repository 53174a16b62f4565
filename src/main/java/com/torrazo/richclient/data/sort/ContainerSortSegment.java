package com.torrazo.richclient.data.sort;

import com.torrazo.richclient.storage.sort.range.fields.LocateField;

public class ContainerSortSegment extends SortSegment {

	private boolean sortFlagged = false;

	@Override
	public boolean hasChanges() {
		return sortFlagged || getView().hasPendingWork();
	}

	/**
	 * Adds the segment and flags this block as changed if the segment has a
	 * start value and a length of -1.
	 *
	 * @param segment    the segment to add
	 * @param keysegment Position of the segment
	 */
	@Override
	public void addSortSegment(LocateField segment, int keysegment) {
		super.addSortSegment(segment, keysegment);
		// The flag is private and no code here clears it, so once it is set, hasChanges stays true
		// for the life of this block.
		if (segment.getStartValue() != null && segment.getLength() == -1)
			sortFlagged = true;
	}

	public final boolean hasKeyColumn(int col) {
		for (int segId : keyIndex.values()) {
			LocateField searchSegment = (LocateField) getView().getDataSet().getSegments().get(segId);
			// A column counts as a key column only when a segment of this block has a size equal
			// to col and a non-null start value. The keyIndex values are positions in the data
			// set's segment list.
			if (searchSegment.getSize() == col && searchSegment.getStartValue() != null)
				return true;
		}

		return false;
	}

}
