package com.torrazo.richclient.data.sort;

import com.torrazo.richclient.data.sorting.SortAttributes;
import com.torrazo.richclient.data.sorting.SortParser;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.datasource.definition.KeyDef;
import com.torrazo.richclient.datasource.definition.KeySegment;
import com.torrazo.richclient.storage.sort.range.fields.LocateField;
import com.torrazo.support.FieldTypes;
import com.torrazo.support.MagicConstants;

/**
 * Constructs a runtime key definition (KeyDef) for a sortable view based on sort parameters.
 * <p>
 * Evaluates the columns that require a sort segment, creates key segments accordingly,
 * and returns no key when no segment is needed.
 * </p>
 */
public class SortRangeFilter {
	private SortedRecordTask owner;
	private SortParser range;

	public SortRangeFilter(SortedRecordTask owner, SortParser range) {
		super();
		this.owner = owner;
		this.range = range;
	}

	/**
	 * Builds a virtual key for sorting.
	 * This method constructs a key with sort flags and segments based on the sorting
	 * configuration provided in {@code range}.
	 *
	 * @return the custom-built KeyDef for sorting, or {@code null} if no segments are needed
	 */
	public final KeyDef buildRange() {
		KeyDef rangeKey = new KeyDef();
		rangeKey.setFlag(KeyDef.KeyFlag.KEY_SORT_MASK);
		rangeKey.setFlag(KeyDef.KeyFlag.KEY_TYPE_VIRTUAL);
		/* the key mode follows the index order of the task */
		if (owner.getView().getTask().getUniqueSort() == MagicConstants.IndexOrder.UNIQUE)
			rangeKey.setFlag(KeyDef.KeyFlag.UNIQUE_KEY_MODE_MASK);
		else
			rangeKey.setFlag(KeyDef.KeyFlag.DUPLICATE_KEY_MODE_MASK);

		/* add a segment for every sorted column that needs one */
		for (int idx = 0; idx < range.getSortCount(); idx++) {
			if (needsSegment(range.getSort(idx).getId())) {
				SortAttributes attrs = range.getSort(idx);
				// Segments are appended in sort order, so the key segment order follows the order
				// of the range.
				KeySegment segment = createSegment(attrs.isAscending(), attrs.getId());
				rangeKey.segments.add(segment);
			}
		}

		// Null means no column needed a segment. applySortRange then leaves the current override
		// key as it is.
		return ((rangeKey.segments.size() == 0) ? null : rangeKey);
	}

	/**
	 * Creates a new {@link KeySegment} based on the provided sort direction and sort identifier.
	 * The segment is configured with the appropriate field and sort direction flag.
	 *
	 * @param ascending {@code true} for ascending sort order; {@code false} for descending
	 * @param sort the 1-based sort identifier used to lookup the associated field location
	 * @return a fully configured {@link KeySegment} with sorting metadata applied
	 */
	public final KeySegment createSegment(boolean ascending, int sort) {
		KeySegment segment = new KeySegment();
		// getSortIndex unboxes a Hashtable lookup. A sort id whose index was never registered
		// throws NullPointerException.
		int fieldLoc = owner.getSortIndex(sort - 1);
		segment.setField(owner.getLocateItem(fieldLoc));
		segment.setFlag(ascending ? KeySegment.SegmentFlag.SEG_DIR_ASCENDING_MASK
				: KeySegment.SegmentFlag.SEG_DIR_DESCENDING_MASK);
		return segment;
	}

	/* check for conditions which require creating a segment for the key */
	private boolean needsSegment(int col) {
		boolean noSegment = false;

		// Sort ids are 1-based. For example, sort id 1 reads segment 0 and sort index 0.
		LocateField currSegment = (LocateField) owner.getView().getDataSet().getSegments().get(col - 1);
		// Read-only segments, and segments whose length is not -1, never get a key segment.
		if (!currSegment.isReadOnly() && currSegment.getLength() == -1) {
			int fieldLoc = owner.getSortIndex(col - 1);
			DbField currField = owner.getLocateItem(fieldLoc);
			/*
			 * A time field with a related field number needs a segment only
			 * when the related field is sorted as well.
			 */
			if (currField.getPaddingChar() == (char) FieldTypes.FieldType.TIME.getCode() && currField.getSequenceNumber() > 0L) {
				for (int idx = 0; idx < range.getSortCount(); idx++) {
					SortAttributes attrs = range.getSort(idx);
					int ourLoc = owner.getSortIndex(attrs.getId() - 1);
					if (owner.getLocateItem(ourLoc).getFieldNumber() == currField.getSequenceNumber()) {
						noSegment = true;
						break;
					}
				}
			} else {
				noSegment = true;
			}
		}

		return noSegment;
	}

}
