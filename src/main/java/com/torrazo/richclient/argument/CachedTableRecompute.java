/*
 * Resolves a link's field values from a TableCache shared through the client's data store.
 * Attributes bind the link to a cache by id. isSatisfied resolves the locator boundaries of the
 * link fields, sorts the cache by the link's key and direction, and takes the first matching
 * record. A hit copies the cached texts into the caller record; a miss or a false condition clears
 * the values instead, and lastKey records the outcome for getKey.
 */
package com.torrazo.richclient.argument;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.cache.Field;
import com.torrazo.richclient.cache.FieldsTable;
import com.torrazo.richclient.cache.Record;
import com.torrazo.richclient.data.Task;
import com.torrazo.unipaas.management.data.RecordNavigator;

import java.util.ArrayList;

/**
 * Link whose values are resolved from a cached table
 */
public class CachedTableRecompute extends LinkBase {

	private TableCache tableCache;
	private String lastKey;
	
	
	public CachedTableRecompute(Task owner) {
		super(owner);
	}

	@Override
	protected void setAttribute(String param, String val) {
		if (param.equals("cached_table")) {
			// Links naming the same cached table share one TableCache instance, so sort state set
			// by one link is seen by the others.
			if (ClientManager.getInstance().getDataStore().contains(val)) {
				tableCache = ClientManager.getInstance().getDataStore().find(val);
			} else {
				tableCache = new TableCache(val);
				ClientManager.getInstance().getDataStore().add(tableCache);
			}
		} else if (param.equals("tid"))
			tableCache.setTid(val);
		else
			super.setAttribute(param, val);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean isSatisfied(Record caller) {

		ArrayList<Field> le;
		// get all the fields of the link
		le = ((FieldsTable) getOwner().getTableInfo().getFieldsTab()).getFieldsByLink(id);
		//
		// if link should be used
		//
		
		boolean matched = false;
		if (condition.getValue()) {
			//
			// first time: collect the locators of the link fields
			//
			if (children == null) {
				// Built once and reused: later calls only re-resolve these boundaries, so a field
				// that gains a locator afterwards is not picked up.
				children = new ArrayList<Boundary>();
				Field e;
				for (int i = 0; i < le.size(); i++) {
					Boundary b;
					e = le.get(i);
					if (e.locator != null) {
						b = e.locator;
						children.add(b);
						b.resolve(false);
					}
				}
			} else { // resolve the collected locators again
				for (int i = 0; i < children.size(); i++) {
					children.get(i).resolve(false);
				}
			}
			
			// Must precede findRecord, which returns null until this call has registered the cache
			// and then returns the first match in the order set here.
			tableCache.updateSortOrder(key, direction);
			Record record = tableCache.findRecord(children);
			if (record == null)
			{
				applyNoMatch(caller, le, false);
				}
			else
			{
				applyCachedRecord(caller, le, record, true);
				matched = true;
			}
		} else //skip link condition
			applyNoMatch(caller, le, false);
		
		return matched;
	}
	
	private void applyCachedRecord(Record rec, java.util.List<Field> fields, Record cached, boolean match)
	{
		// The stored position is what getKey returns afterwards; each link field takes the cached
		// text at its own cachedFieldId.
		lastKey = cached.getDbPos();
		int i;
		for (i = 0; i < fields.size(); ++i)
		{
			Field field = fields.get(i);
			rec.setFieldValue(field.getFieldIndex(), cached.getText(field.cachedFieldId), false);
			rec.removeFlag(field.getFieldIndex(), (byte) 2);
			field.markRefresh(true, false);
		}
		
		setEntityValue(rec, match, true);
	}

	private void applyNoMatch(Record rec, java.util.List<Field> fields, boolean match)
	{
		//record not found clear everything
		lastKey = "#";
		writeValuesTo((RecordNavigator) rec);
		Field entity = getEntity();
		if (entity != null)
		{
			// Both callers pass false, so on a miss or a skipped condition the entity field is
			// always set to "0".
			rec.setFieldValue(entity.getFieldIndex(), match? "1" : "0", false);
			entity.markRefresh(true, false);
		}
	}
	
	public String getKey()
	{
		return lastKey;
	}
}
