package com.torrazo.richclient.offline.schema.repository;

import com.prirara.java.elemnts.NameValueList;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.datasource.definition.KeyDef;
import com.torrazo.richclient.datasource.definition.KeySegment;
import com.torrazo.richclient.files.XmlParser;
import com.torrazo.support.MagicConstants.FieldType;
import com.torrazo.support.MagicConstants.ValueKind;
import com.torrazo.support.ValueListener;

/**
 * Reads data source definitions into a repository:
 * &lt;DataSource isn ctl name location flags posType posKey size [url]&gt; holding
 * &lt;Field number name type attr size length dec nullable dbtype picture default diffUpdate displayName suffix alias/&gt; and
 * &lt;Key number name flags&gt; with &lt;Segment field flags/&gt;. A data source with a url and no fields is
 * read from the source the repository's provider gives for that url.
 */
public class RepositoryParser implements ValueListener {
	private final Repository repository;
	private DataSourceDef table = new DataSourceDef();
	private KeyDef key = new KeyDef();
	/** the document was read to its end (its root closed): a document that does not parse is not an empty repository */
	boolean complete;

	public RepositoryParser(byte[] xml, Repository repository) {
		this.repository = repository;
		if (xml != null)
			new XmlParser(this).parse(xml);
	}

	@Override
	public void onValue(String tag, String value, NameValueList attrs) {
		if (tag.equals("Field")) {
			DbField field = readField(attrs);
			field.setPosition(table.fields.size());
			table.fields.add(field);
		}
		else if (tag.equals("Segment")) {
			KeySegment segment = new KeySegment();
			int number = toInt(attrs.getValues("field"));
			for (DbField field : table.fields)
				if (field.getFieldNumber() == number)
					segment.setField(field);
			segment.setFlags(toInt(attrs.getValues("flags")));
			key.segments.add(segment);
			table.segments.add(segment);
		} else if (tag.equals("Key")) {
			key.setNumber(toInt(attrs.getValues("number")));
			key.setName(attrs.getValues("name"));
			key.setFlags(toInt(attrs.getValues("flags")));
			table.keys.add(key);
			key = new KeyDef();
		} else if (tag.equals("DataSource")) {
			String url = attrs.getValues("url");
			if (table.fields.isEmpty() && url != null)
				new RepositoryParser(repository.getProvider().getBytes(url), repository);
			else {
				readTable(attrs);
				repository.addTable(table);
			}
			table = new DataSourceDef();
		} else if (tag.equals("DBHS"))
			complete = true;
	}

	private void readTable(NameValueList attrs) {
		table.getDataSourceId().setDataSourceNumber(toInt(attrs.getValues("isn")));
		table.getDataSourceId().setInstanceNumber(toInt(attrs.getValues("ctl")));
		table.setName(attrs.getValues("name"));
		String location = attrs.getValues("location");
		table.setLocation(location == null ? null : location.toUpperCase());
		table.setOptions(toInt(attrs.getValues("flags")));
		String posType = attrs.getValues("posType");
		table.setSeparator(posType == null || posType.isEmpty() ? 'R' : posType.charAt(0));
		table.setVersion(toInt(attrs.getValues("posKey")));
		table.setCount(attrs.getValues("size") == null ? -1 : toInt(attrs.getValues("size")));
	}

	private static DbField readField(NameValueList attrs) {
		DbField field = new DbField();
		field.setFieldNumber(toInt(attrs.getValues("number")));
		field.setName(attrs.getValues("name"));
		field.setType(FieldType.fromCode(toInt(attrs.getValues("type"))));
		String attr = attrs.getValues("attr");
		field.setPaddingChar(attr == null || attr.isEmpty() ? 'A' : attr.charAt(0));
		field.setSize(toInt(attrs.getValues("size")));
		field.setLength(toInt(attrs.getValues("length")));
		field.setOffset(toInt(attrs.getValues("dec")));
		field.setNullable("Y".equalsIgnoreCase(attrs.getValues("nullable")));
		field.setPrefix(attrs.getValues("dbtype") == null ? "" : attrs.getValues("dbtype"));
		field.setComment(attrs.getValues("picture"));
		field.setDefaultValue(attrs.getValues("default"));
		field.setDefaultValueField(attrs.getValues("default") == null ? "" : attrs.getValues("default"));
		field.setFormat(ValueKind.NORMAL);
		String diff = attrs.getValues("diffUpdate");
		field.setDelimiter(diff == null || diff.isEmpty() ? 'N' : diff.charAt(0));
		field.setDisplayName(attrs.getValues("displayName") == null ? "" : attrs.getValues("displayName"));
		field.setSuffix(attrs.getValues("suffix") == null ? "" : attrs.getValues("suffix"));
		field.setAlias(attrs.getValues("alias") == null ? "" : attrs.getValues("alias"));
		return field;
	}

	private static int toInt(String value) {
		return value == null || value.isEmpty() ? 0 : Integer.parseInt(value.trim());
	}
}
