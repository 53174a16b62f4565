package com.torrazo.richclient.cache;

import com.torrazo.richclient.datasource.definition.DataSourceId;
import com.torrazo.support.MiscUtils;

import java.util.Hashtable;

/**
 * A map class used for relating coordinates of row/column cells with data source and table numbers.
 */
public class RangeMap {

	private Hashtable<PositionKey, DataSourceId> entries = new Hashtable<PositionKey, DataSourceId>();

	/**
	 * Load a range map string, replacing the current entries.
	 * @param dataViewsStr the range map string.
	 */
	public void load(String dataViewsStr) {
		entries.clear();
		// Blank or whitespace-only text leaves the map empty after the clear above.
		if (dataViewsStr.trim().length() > 0) {
			//extract the range maps
			String[] ranges = dataViewsStr.split(";");
			// Starts at 1, so the text before the first ";" is never read. For
			// "h;1,2,3,4;5,6,7,8", cells (1,2) and (5,6) are mapped.
			for (int i = 1; i < ranges.length; ++i) {
				//assume format "row_num,col_num,data_source_num,table_num"
				String[] numbers = ranges[i].split(",");
				// Each entry must hold exactly four numbers. A non-numeric part makes parseInt
				// throw.
				MiscUtils.assertTrue(numbers.length == 4);
				
				PositionKey viewKey = new PositionKey(Integer.parseInt(numbers[0]), Integer.parseInt(numbers[1]));
				DataSourceId cellId = new DataSourceId(Integer.parseInt(numbers[2]), Integer.parseInt(numbers[3]));
				// A repeated row/column pair keeps the last entry.
				entries.put(viewKey, cellId);
			}
		}
	}

	/**
	 * Get the data source Id for a given row and column.
	 * @param rowNumber the row number.
	 * @param columnNumber the column number in the range.
	 * @return a DataSourceId object which contains the data source Id and table Id numbers values, or null if none is mapped.
	 */
	public DataSourceId get(int rowNumber, int columnNumber) {
		PositionKey key = new PositionKey(rowNumber, columnNumber);
		return entries.get(key);
	}
}
