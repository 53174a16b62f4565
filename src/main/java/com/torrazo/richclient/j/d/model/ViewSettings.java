/*
 * Holds how a record set views its data source: columns, page size, two ByteValue positions, sort
 * order, exec mode, a set of access flags, options, and per-column and per-key boolean lists.
 * Several methods are second names for one field: getFields, setChunkSize, getSortInfo and
 * getSetFlags map to columns, pageSize and columnFlags; setKeyValue and setFlagValue write
 * primarySort; setRecordKey, setValue and addRecord write secondarySort. Access lives in an
 * EnumSet that setFlag(flag) replaces and the other access methods change or read.
 */
package com.torrazo.richclient.j.d.model;

import com.torrazo.richclient.datasource.definition.DataSourceDef;
import com.torrazo.richclient.datasource.definition.DbField;
import com.torrazo.richclient.datasource.definition.KeyDef;
import com.torrazo.support.MagicConstants.SortOrder;

import java.util.EnumSet;
import java.util.List;

public class ViewSettings {

	private List<DbField> columns;
	private int pageSize;
	private ByteValue primarySort;
	private ByteValue secondarySort;
	public SortOrder sortOrder;
	private ExecMode lockInfo;
	private EnumSet<AccessFlag> flags;
	public DataSourceDef dataSource;
	private int options;
	
	private List<Boolean> columnFlags;
	private List<Boolean> keyFlags;	
	public KeyDef key;

	public List<DbField> getColumns() {
		return columns;
	}

	public void setColumns(List<DbField> columns) {
		this.columns = columns;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public ByteValue getPrimarySort() {
		return primarySort;
	}

	public void setPrimarySort(ByteValue primarySort) {
		this.primarySort = primarySort;
	}

	public ByteValue getSecondarySort() {
		return secondarySort;
	}

	public void setSecondarySort(ByteValue secondarySort) {
		this.secondarySort = secondarySort;
	}

	public ExecMode getLockInfo() {
		return lockInfo;
	}

	public void setLockInfo(ExecMode lockInfo) {
		this.lockInfo = lockInfo;
	}
	
	public int getOptions() {
		return options;
	}

	public List<Boolean> getColumnFlags() {
		return columnFlags;
	}

	public void setColumnFlags(List<Boolean> columnFlags) {
		this.columnFlags = columnFlags;
	}

	public List<Boolean> getKeyFlags() {
		return keyFlags;
	}

	public void setKeyFlags(List<Boolean> keyFlags) {
		this.keyFlags = keyFlags;
	}
	
	/**
	 * Replaces the whole set with just this flag and is the only place the set is created, so it
	 * must run before addAccess, removeAccess, setAccess or hasAccess.
	 */
	public void setFlag(AccessFlag flag) {
		flags = EnumSet.of(flag);
	}

	public void setSortOrder(SortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}

	public void addAccess(AccessFlag flag) {
		flags.add(flag);
	}

	public void removeAccess(AccessFlag flag) {
		flags.remove(flag);
	}

	// CURSOR_LOCK counts as granted when any of UPDATE, DELETE or INSERT is set
	public boolean hasAccess(AccessFlag flag) {
		// For example, a set of {INSERT} answers true for CURSOR_LOCK but false for UPDATE, while
		// CURSOR_LOCK stored in the set by itself answers false.
		return (AccessFlag.CURSOR_LOCK != flag) ? flags.contains(flag) : 
																							flags.contains(AccessFlag.UPDATE) ||
																							flags.contains(AccessFlag.DELETE) ||
																							flags.contains(AccessFlag.INSERT);
	}

	public void setAccess(AccessFlag flag, boolean value) {
		if (value) {
			addAccess(flag);
		} else {
			removeAccess(flag);
		}
	}

	public List<DbField> getFields() {
		return columns;
	}

	/**
	 * Unlike setFlag(flag), this overload adds or removes one flag and leaves the others in place.
	 */
	public void setFlag(AccessFlag flag, boolean value) {
		setAccess(flag, value);
	}

	/**
	 * Counts columns whose isBlob is true; columns must be set and hold no null entries.
	 */
	public int getBlobCount() {
		int count = 0;
		for (DbField field : columns)
			if (field.isBlob())
				count++;
		return count;
	}

	// the position the cursor is opened at (primarySort) and the position of its current record (secondarySort)
	public void setKeyValue(ByteValue value) {
		primarySort = value;
	}

	public void setFlagValue(ByteValue value) {
		primarySort = value;
	}

	public ByteValue getRecordKey() {
		return secondarySort;
	}

	public void setRecordKey(ByteValue value) {
		secondarySort = value;
	}

	public void setValue(ByteValue value) {
		secondarySort = value;
	}

	// the record's cached position is copied: the cursor writes the position of each record it fetches into its own
	public void addRecord(ByteValue value) {
		// A null argument clears the position instead of copying it.
		secondarySort = value == null ? null : value.copy();
	}

	public List<Boolean> getSortInfo() {
		return columnFlags;
	}

	public void setChunkSize(int size) {
		pageSize = size;
	}

	public List<Boolean> getSetFlags() {
		return columnFlags;
	}
}
