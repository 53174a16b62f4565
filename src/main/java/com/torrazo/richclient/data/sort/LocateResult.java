package com.torrazo.richclient.data.sort;

import com.torrazo.richclient.argument.RecordSource;
import com.torrazo.richclient.dataview.ConfigParser;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.datasource.definition.KeyDef;
import com.torrazo.richclient.storage.sort.range.sources.RangeSource;
import com.torrazo.support.MagicConstants;

import java.util.ArrayList;
import java.util.List;

public class LocateResult implements RecordSource {
	private ConfigParser owner;

	@Override
	public List getColumns() {
		// Columns and rows are the same list, so rows added by findOrAddRow appear as columns too.
		return getRows();
	}

    @Override
    public final ConfigParser getTable() {
        return owner;
    }

    private ArrayList<DbField> rows;
    public final ArrayList<DbField> getRows() {
        return rows;
    }

    private KeyDef source;
    @Override
    public final KeyDef getFormat() {
        return source;
    }

    @Override
    public final MagicConstants.SortOrder getMode() {
        // Always ascending and writable, whatever the key.
        return MagicConstants.SortOrder.ASCENDING;
    }

    @Override
    public final boolean isReadOnly() {
        return false;
    }

    private int index;
    public final int getIndex() {
        return index;
    }

    private RangeSource sortInfo;
    public final RangeSource getSortInfo() {
        return sortInfo;
    }

    public final void setSortInfo(RangeSource value) {
        sortInfo = value;
    }

    /**
     * @param table
     * @param index
     *            Key index.
     * @param keyIndex
     *            Segment index of the second row, or -1 to use the start segment again.
     * @param start
     *            Segment index of the first row.
     * @param end
     *            Value kept as the result index.
     */
    public LocateResult(ConfigParser table, int index,
            int keyIndex, int start, int end) {
        owner = table;

        source = table.getDataSource().getKeyAt(index);
        rows = new ArrayList<DbField>();

        // the start segment first, then the segment at keyIndex (or the start segment again)
        DbField item;
        item = table.getDataSource().fields.get(start);
        getRows().add(item);
        // Example: start 3, keyIndex -1 gives rows [field 3, field 3]; keyIndex 5 gives [field 3,
        // field 5].
        keyIndex = (keyIndex != -1) ? keyIndex : start;
        item = table.getDataSource().fields.get(keyIndex);
        getRows().add(item);

        // The end argument is kept as the index; sort info starts null.
        this.index = end;

        setSortInfo(null);
    }

    /**
     * @param row
     * @return the index of the row, after appending it if it was not present
     */
    public final int findOrAddRow(DbField row) {
        // Matches by equals; with two rows, a new field is appended and gets index 2.
        int rowIndex = getRows().indexOf(row);
        if (rowIndex == -1) {
            rowIndex = getRows().size();
            getRows().add(row);
        }
        return rowIndex;
    }

}
