/*
 * Reads attribute name and value pairs and keeps three results: table id, access mode and the data
 * source definition resolved from the session. parseAttributes passes each pair to applyAttribute,
 * which returns false and changes nothing for names it does not handle.
 */
package com.torrazo.richclient.dataview;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.NameValue;
import com.prirara.java.elemnts.NameValueList;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.DataSourceId;
import com.torrazo.support.IntParser;
import com.torrazo.support.MagicConstants.AccessMode;
import com.torrazo.support.MiscUtils;
import com.torrazo.support.StringUtils;

/**
 * Parses data source definition attributes
 */
public class ConfigParser {
	private int tableId;
	private DataSourceDef dataSource;
	private AccessMode accessMode;

	public int getTableId() {
		return tableId;
	}

	public AccessMode getAccessMode() {
		return accessMode;
	}

	public DataSourceDef getDataSource() {
		return dataSource;
	}

	public boolean hasDataSource() {
		return dataSource != null;
	}

	public ConfigParser() {
	}

	public ConfigParser(DataSourceDef dataSource, AccessMode accessMode) {
		this.dataSource = dataSource;
		this.accessMode = accessMode;
	}

	public void parseAttributes(NameValueList list) {
		for (NameValue item : list) {
			String key = item.getName();
			// The value is fetched from the list by name, not taken from the entry itself.
			this.applyAttribute(key, list.getValues(key));
		}
	}

	protected boolean applyAttribute(String attr, String value) {
		boolean ret = false;
		if (attr.equals("tableNameExp")) {
			ret = true;
			// The holder is seeded with 0, which tableId receives unless the parser stores another
			// value.
			Holder<Integer> id = new Holder<Integer>(0);
			IntParser.parseInto(value, id);
			this.tableId = id.value;
		} else if (attr.equals("access")) {
			ret = true;
			// Only the first character is decoded, so an empty value throws
			// StringIndexOutOfBoundsException.
			this.accessMode = AccessMode.fromCode(value.charAt(0));
		} else if (attr.equals("dataSourceIdentifier")) {
			ret = true;
			this.parseDataSourceIdentifier(value);
		}

		return ret;
	}

	/**
	 * For "3,1", the data source number is 3 and the instance number is 1. Parts after the second
	 * are ignored, and fewer than two parts fail the assertion. The pair then selects the
	 * definition from the session's data sources.
	 */
	private void parseDataSourceIdentifier(String value) {
		String[] ids = StringUtils.splitLiteral(value, ",");
		MiscUtils.assertTrue(ids.length > 1);

		Holder<Integer> dataSource = new Holder<Integer>(0);
		IntParser.parseInto(ids[0], dataSource);
		int dataSourceNumber = dataSource.value;

		Holder<Integer> instanceNumber = new Holder<Integer>(0);
		IntParser.parseInto(ids[1], instanceNumber);
		int instance = instanceNumber.value;

		DataSourceId id = new DataSourceId();
		id.setDataSourceNumber(dataSourceNumber);
		id.setInstanceNumber(instance);

		this.dataSource = ClientManager.getInstance().getLayoutCache().getSession().getDataSources().getDefinition(id);
	}

}
