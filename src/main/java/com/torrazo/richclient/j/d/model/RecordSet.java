/*
 * Pairs a ViewSettings with current and old FieldValueLists, a list of Ranges, a list of loose
 * data objects and a link type. The constructor gives both value lists one empty FieldValue per
 * column of the view, so index i in values belongs to column i; indexOf finds that index for a
 * column.
 */
package com.torrazo.richclient.j.d.model;

import com.torrazo.richclient.datasource.definition.DbField;

import java.util.ArrayList;

public class RecordSet {
	
	private LinkType linkType;
	private FieldValueList values;
	private FieldValueList oldValues; 
	private ArrayList<Range> ranges;
	public ArrayList<Object> data;
	
	public EmptyMarker marker;
	/** ranges linking the record set to its parent record; null when it is not linked */
	public ArrayList<Range> linkCondition;
	
	private ViewSettings viewSettings;
		
	public ViewSettings getDefinition() {
		return viewSettings;
	}

	public ViewSettings getViewSettings() {
		return viewSettings;
	}
	
	public void setViewSettings(ViewSettings viewSettings) {
		this.viewSettings = viewSettings;
	}

	public LinkType getLinkType() {
		return linkType;
	}

	public void setLinkType(LinkType linkType) {
		this.linkType = linkType;
	}

	public ArrayList<Range> getRanges() {
		return ranges;
	}

	public FieldValueList getValues() {
		return values;
	}

	/**
	 * viewSettings and its column list must be non-null; columns added to the view afterwards get
	 * no value slots.
	 */
	public RecordSet(ViewSettings viewSettings) {
		this.viewSettings = viewSettings;

		values = new FieldValueList();
		ranges = new ArrayList<Range>();
		data = new ArrayList<Object>();
		oldValues = new FieldValueList();
		
		for (DbField field : this.viewSettings.getColumns()) {
			values.addValue(new FieldValue());
			oldValues.addValue(new FieldValue());
		}
	}
	
	/**
	 * Matches by reference, not equals, so an equal but distinct DbField instance gives -1, as
	 * does any field that is not a view column.
	 */
	public int indexOf(DbField field) {
		int index = -1;
		
		for(int i = 0; i < viewSettings.getColumns().size(); ++i) {
			if (field == viewSettings.getColumns().get(i)) {
				index = i;
				break;
			}
		}
		
		return index;
	}
}
