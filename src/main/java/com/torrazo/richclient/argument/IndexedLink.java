/*
 * Link to a data source addressed by its position in the owning task's data fields. getColumns and
 * getFormat derive the column list and key definition from that source and cache them; the key can
 * be replaced by an override or chosen by evaluating a numeric expression. isSatisfied asks the
 * task's data sender to run a recompute command built from this link and the record's id, and
 * reports whether the resulting node is the root.
 */
package com.torrazo.richclient.argument;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.cache.Field;
import com.torrazo.richclient.cache.Record;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.RecomputeUnitCommand;
import com.torrazo.richclient.dataview.ConfigParser;
import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.datasource.definition.KeyDef;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.files.ClassIdKeys;
import com.torrazo.richclient.files.ScopeNode;
import com.torrazo.support.MagicConstants.OpenMode;
import com.torrazo.support.MagicConstants.SortOrder;
import com.torrazo.unipaas.management.data.RecordNavigator;

import java.util.ArrayList;
import java.util.List;

public class IndexedLink extends LinkBase implements LinkNode {
	private int index;
	private KeyDef overrideRecord;

	/**
	 * Built once in getColumns and then reused as is on every later call.
	 */
	List<DbField> recordValues;
	KeyDef cachedRecord;
	/**
	 * Key position the cached definition was fetched for; a different computed position causes a
	 * new fetch.
	 */
	long cachedIndex;

	@Override
	public ConfigParser getTable() {
		return (ConfigParser) owner.getDataFields().get(index);
	}

	DataSourceDef getDefinition() {
		return getTable().getDataSource();
	}

	@Override
	public List<DbField> getColumns() {
		// Virtual fields are skipped; every other field maps to the source field at that field's
		// index in the table.
		if (recordValues == null) {
			recordValues = new ArrayList<DbField>();
			for (Field e : getEntities()) {
				if (!e.isVirtual()) {
					DbField v = getDefinition().fields.get(e.getIndexInTable());
					recordValues.add(v);
				}
			}
		}
		return recordValues;
	}

	@Override
	public KeyDef getFormat() {
		if (getOverrideRecord() != null) {
			return getOverrideRecord();
		}
		long index = this.key;
		if (keyExp > 0) {
			Holder holder = new Holder(index);

			if (owner.evaluateNumericExpression(keyExp, holder)) {
				// Expression results are 1-based, so a result of 3 selects key definition 2; when
				// evaluation fails the static key is used instead.
				index = ((Long) holder.value) - 1;
			} else {
				index = key;
			}
		}
		if (cachedRecord == null || index != cachedIndex) {
			cachedRecord = getDefinition().getKeyAt((int) index);
			cachedIndex = index;
		}
		return cachedRecord;
	}

	/** fills the link's fields of the record */
	public void setEntity(RecordNavigator record) {
		writeValuesTo(record);
	}

	public KeyDef getOverrideRecord() {
		return overrideRecord;
	}

	public void setOverrideRecord(KeyDef overrideRecord) {
		this.overrideRecord = overrideRecord;
	}

	@Override
	public SortOrder getMode() {
		return SortOrder.fromCode(direction);
	}

	@Override
	public boolean isReadOnly() {
		return linkMode == OpenMode.CREATE || linkMode == OpenMode.WRITE;
	}

	IndexedLink(Task owner, int index) {
		super(owner);
		this.index = index;
	}

	@Override
	protected void setAttribute(String name, String val) {
		super.setAttribute(name, val);
	}

	@Override
	public boolean isSatisfied(Record record) {

		RecomputeUnitCommand command = CommandFactory.createOperCommand(this.owner.getTaskId(),
				ClassIdKeys.fromQuery(this), record.getId());
		ScopeNode node = owner.getDataSender().execute(command);
		return node.isRoot();
	}
}
