/*
 * Rebuilds the ranges of the cursor's result set from the cursor metadata, then runs the gateway
 * query. Bound values are converted to database form unless in server mode. The previous ranges
 * are cleared first, so a null range list queries with no ranges.
 */
package com.torrazo.richclient.data.command;

import com.torrazo.richclient.j.d.connection.DbError;
import com.torrazo.richclient.j.d.model.BoundaryValue;
import com.torrazo.richclient.j.d.model.Range;
import com.torrazo.richclient.j.d.model.RangeType;
import com.torrazo.richclient.j.d.model.RecordSet;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.support.MiscUtils;

/**
 * Runs a query on the cursor's record set using the ranges of the cursor.
 */
public class QueryCommand extends Command {

	@Override
	public DbError execute() {
		beforeExecute();

		DbError err = new DbError();

		RecordSet set = getRowSet().findResult(getCursor());

		MiscUtils.assertTrue(set != null);

		set.getRanges().clear();

		if (getCursor().getMetadata().getRanges() != null) {
			for (Range range : getCursor().getMetadata().getRanges()) {
				Range newRange = new Range(range);
				copyRangeBounds(newRange, range, set);

				set.getRanges().add(newRange);
			}
		}

		err.setErrorCode(getRowSet().getGateway().query(set));
		handleResult(err);

		return err;
	}

	private void copyRangeBounds(Range newRange, Range range, RecordSet set) {

		// The field is chosen by the range's index in the result set's definition, and it supplies
		// the type for converting both bounds. The target bounds come from the copied range, and
		// the values are read from the source range.
		DbField field = set.getDefinition().getFields().get(newRange.getIndex());
		copyRangeValue(newRange.getFrom(), range.getFrom(), field);
		copyRangeValue(newRange.getTo(), range.getTo(), field);
	}

	private void copyRangeValue(BoundaryValue newRange, BoundaryValue range, DbField field) {
		// boundaries without a value or marked inclusive are left unchanged
		if (newRange.getType() != RangeType.RANGE_NO_VAL && !newRange.isInclusive()) {
			if (serverMode)
				newRange.getValue().setValue(range.getValue().getValue());
			else
				newRange.getValue().setValue(getRowSet().getSqlStore().convertToDb(field, range.getValue().getValue()));
		}
	}
}
