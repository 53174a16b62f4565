/*
 * Keeps a local copy of a table's records and keys, parsed from a <cachedTable> element, for
 * resolving links. load reads the element's attributes, then field descriptors, keys and records
 * until </cachedTable>. updateSortOrder registers the cache in the data store on first use and
 * reorders the records. findRecord then scans them in that order for the first record matching a
 * link's boundaries.
 */
package com.torrazo.richclient.argument;

import com.torrazo.markup.XmlCursor;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.cache.FieldsTable;
import com.torrazo.richclient.cache.KeyTag;
import com.torrazo.richclient.cache.Record;
import com.torrazo.richclient.files.HeapSort;
import com.torrazo.support.Logger;

import java.util.ArrayList;

/**
 * Local cache of a table's records and keys, used to resolve cached table links.
 */
public class TableCache {
	private String uniqueId;
	private String tid;
	private ArrayList<KeyTag> keys;
	private char sortOrder;
	private int version;
	private FieldsTable descriptor;
	// local information of stored records
	private ArrayList<Record> records;
	/**
	 * Until the first updateSortOrder sets this, findRecord finds nothing.
	 */
	private boolean registered;// in datastore?

	protected TableCache(String id) {
		uniqueId = id;
		keys = new ArrayList<KeyTag>();
		records = new ArrayList<Record>();
		registered = false;
	}

	public FieldsTable getDescriptor() {
		return descriptor;
	}

	private void setDescriptor(FieldsTable table) {
		descriptor = table;
	}

	protected void setTid(String id) {
		// The first identifier wins; a later, different one is logged and ignored.
		if (tid == null)
			tid = id;
		else if (!tid.equals(id)) {
			Logger.getInstance().errorWithTrace(
					"in TableCache.setTableIdent()" + " already set and table identifier  does not match");
		}
	}

	protected void load() {
		XmlCursor buf = ClientManager.getInstance().getTextBuffer();
		parseAttributes(buf);
		String tag = buf.getTagName();
		while (parseTag(buf, tag))
			tag = buf.getTagName();
	}

	private void parseAttributes(XmlCursor buf) {

		int end = buf.getText().indexOf(">", buf.getPosition());
		if ((end == -1) || (end >= buf.getText().length())) {
			Logger.getInstance().errorWithTrace("in TableCache.fillAttributes() out of string bounds");
			return;
		} else {
			buf.advance(buf.readText(end).indexOf("cachedTable") + "cachedTable".length());
			ArrayList mem = XmlCursor.splitTokens(buf.readText(end), "\"");
			for (int i = 0; i < mem.size(); i += 2) {
				String param = (String) mem.get(i);
				String val = (String) mem.get(i + 1);
				if (param.equals("id")) {
					// A stored id that does not contain the parsed id is replaced by it, with an
					// error logged; tid is handled the same way but with an exact comparison.
					if (uniqueId.indexOf(val) == -1) {
						uniqueId = val;
						Logger.getInstance().errorWithTrace(
								"in TableCache.fillAttributes() table unique id does not match");
					}
				} else if (param.equals("name")) {
				} // discard
				else if (param.equals("tid")) {
					if (!tid.equals(val)) {
						tid = val;
						Logger.getInstance().errorWithTrace(
								"in TableCache.fillAttributes() table identifier id does not match");
					}
				} else {
					Logger.getInstance().errorWithTrace(
							"in TableCache.fillAttributes() unrecognized attribute: " + param);
				}
			}

			// move buffer to the next tag
			buf.setPosition(end + 1);
		}
	}

	// parse construct
	private boolean parseTag(XmlCursor buf, String tag) {
		if (tag == null)
			return false;
		if (tag.equals("fldh")) {
			setDescriptor(new FieldsTable());
			getDescriptor().loadFields();

		} else if (tag.equals("key")) {
			KeyTag key = new KeyTag(this);
			key.parse();
			keys.add(key);
		} else if (tag.equals("records")) {
			// Moves past the <records> opening tag so the following rec tags are read one at a
			// time.
			buf.setPosition(buf.getText().indexOf(">", ClientManager.getInstance().getTextBuffer().getPosition()) + 1);
		} else if (tag.equals("/records")) {
			buf.skipTag(); // advance to records end
		} else if (tag.equals("/cachedTable")) {
			buf.skipTag(); // advance to the end of the object
			return false;
		} else if (tag.equals("rec")) {
			// parse record and add to list
			Record record = new Record(this);
			record.parseRecord();
			records.add(record);
		} else {
			// Unknown tags are skipped rather than ending the parse.
			buf.skipTag();
		}

		return true;
	}

	protected String getUniqueId() {
		return uniqueId;
	}

	protected String getTid() {
		return tid;
	}

	public int getVersion() {
		return version;
	}

	/**
	 * Linear search by key id; returns null when no key matches.
	 */
	public KeyTag findKey(int id) {
		for (int i = 0; i < keys.size(); i++)
			if (((KeyTag) (keys.get(i))).getKeyId() == id)
				return keys.get(i);
		return null;
	}

	// registers the table in the data store once
	private void registerInCache() {
		if (!registered) {
			// The reload runs at most once per instance, guarded by the registered flag.
			ClientManager.getInstance().getDataStore().reload(uniqueId);
			registered = true;
		}
	}

	// set which key does the sorting
	protected void updateSortOrder(int index, char direction) {
		if (!registered)
			registerInCache();

		// Two calls with (3, 'A') sort only once, because the second returns here; any other index
		// or direction re-sorts all records in HeapSort order, reversed when the direction is 'D'.
		if (index == version && direction == sortOrder)
			return;

		sortOrder = direction;
		version = index;

		// Sorting works on an array copy, and the resulting order is then written back into the
		// list in place.
		Record[] sort = new Record[records.size()];
		for (int i = 0; i < records.size(); ++i)
			sort[i] = records.get(i);

		HeapSort.sort(sort);
		if (sortOrder == 'D')
			reverse(sort); // reverse sort order

		// Transfer sort order of local records to common collection of records
		for (int i = 0; i < records.size(); ++i)
			records.set(i, sort[i]);
	}

	protected Record findRecord(ArrayList<Boundary> children) {
		// With no boundaries, the first record in sort order is returned, or null when the cache
		// is empty; otherwise the first record that matches every boundary, or null.
		boolean test = children.size() != 0;
		if (!registered)
			return null;

		if (!test) {
			return records.size() != 0 ? records.get(0) : null;
		}

		for (int i = 0; i < records.size(); ++i) {
			Record record = records.get(i);
			if (matches(record, children))
				return record;
		}

		return null;
	}

	private static boolean matches(Record record, ArrayList<Boundary> children) {
		int i;
		for (i = 0; i < children.size(); ++i) {
			Boundary b = children.get(i);
			// Each boundary checks the record's text and null state at the index given by its
			// scale; an empty boundary list matches any record.
			if (!b.matches(record.getText(b.getScale()), record.isNull(b.getScale())))
				return false;
		}

		return true;
	}

	protected void reverse(Object[] arr) {
		int i, j;
		// For length 5, stop is 2, so positions 0 and 4 swap, then 1 and 3, while 2 stays; length
		// 0 or 1 swaps nothing.
		int stop = arr.length / 2;
		for (i = 0, j = arr.length - 1; i < stop; ++i, --j) {
			Object tmp = arr[i];
			arr[i] = arr[j];
			arr[j] = tmp;
		}
	}
}
