/*
 * Adds a user range from a request to the data view. The range's one-based field id picks a
 * segment of the engine. Read-only or visible segments get the raw range added to the range
 * columns; other segments get a Range built with both bounds filled, added to the range rows.
 * isFormatted is a hook that a subclass may override to pad alpha values before the wildcard step.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.AddUserRangeCommand;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.files.Node;
import com.torrazo.richclient.files.ScopeNode;
import com.torrazo.richclient.j.d.model.BoundaryValue;
import com.torrazo.richclient.j.d.model.Range;
import com.torrazo.richclient.j.d.model.RangeType;
import com.torrazo.richclient.storage.sort.range.fields.LocateField;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.StringUtils;
import com.torrazo.unipaas.management.gui.FieldFormatter;

/**
 * Adds a user range to the range list
 * 
 */

public class RangeCheck extends Action {
	protected int index;
	protected Task.Range range;

	protected boolean isFormatted() {
		return false;
	}

	/**
	 * Creates item for a user range
	 * 
	 * @param command
	 */
	public RangeCheck(AddUserRangeCommand command) {
		super(command);

		// Field ids are one-based and segments zero-based, so field id 3 selects segment 2.
		this.index = (int)command.getRange().getFieldId() - 1;
		this.range = command.getRange();
	}

	@Override
	public Node execute() {
		LocateField segment = (LocateField)getEngine().getSegments().get(index);

		if (segment.isReadOnly() || segment.isVisible()) {
			getController().getRangeColumns().add(range);
		}
		else {
			Range item = this.buildRange(this.range, segment);
			getController().getRangeRows().add(item);
		}

		return new ScopeNode();
	}

	/**
	 * Generate Range include segment details
	 * 
	 * @param range_
	 * @param segment
	 * @return
	 */
	public Range buildRange(Task.Range range_, LocateField segment) {
		Range item = new Range();
		// The sort index comes from the primary block and is keyed by the segment's size.
		item.setIndex(getEngine().getPrimaryBlock().getSortIndex(segment.getSize()));
		this.fillRange(item.getFrom(), segment.getDataType(), range_.isMinUnbounded(), range_.getMin(), segment.getOrder(), '\0');
		this.fillRange(item.getTo(), segment.getDataType(), range_.isMaxUnbounded(), range_.getMax(), segment.getOrder(), '\uffff');

		return item;
	}

	/**
	 * assign range element with values
	 * 
	 * @param slot
	 * @param dataType
	 * @param isOpen
	 * @param value
	 * @param order
	 * @param wildcard
	 */
	private void fillRange(BoundaryValue slot, FieldType dataType, boolean isOpen, String value, int order, char wildcard) {
		// An unbounded side is typed RANGE_NO_VAL with a null value; a bounded side is always
		// typed RANGE_PARAM, even when its value is null.
		if (isOpen) {
			slot.setType(RangeType.RANGE_NO_VAL);
			slot.getValue().setNull(true);
		}
		else {
			if (value == null) {
				slot.getValue().setNull(true);
			}
			else {
				// Alpha and unicode values are padded only when isFormatted returns true, which it
				// does not in this class, and are then always turned into a wildcard pattern;
				// values of other types are always padded.
				if ((dataType == FieldType.ALPHA) || (dataType == FieldType.UNICODE)) {
					if (this.isFormatted()) {
						slot.getValue().setValue(FieldFormatter.padValue(value, dataType, wildcard, order));
					}
					else {
						slot.getValue().setValue(value);
					}
					slot.getValue().setValue(StringUtils.toWildcardPattern((String)slot.getValue().getValue(), order, wildcard));
				}
				else {
					slot.getValue().setValue(FieldFormatter.padValue(value, dataType, wildcard, order));
				}
			}
			slot.setType(RangeType.RANGE_PARAM);
		}
	}
}
