package com.torrazo.richclient.cache;

import com.torrazo.markup.XmlCursor;
import com.torrazo.richclient.ClientManager;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.Logger;
import com.torrazo.unipaas.management.data.FieldBase;

import java.util.ArrayList;

/**
 * The fields of a task, with the sizes of its main and secondary record.
 */
public class FieldsTable extends com.torrazo.unipaas.management.data.FieldsTable {

	private int recordMainSize = -1;
	private int recordSecondarySize;
	private boolean initialized;

	/**
	 * Process all the fields (and link fields) for the current task.
	 */
	public void loadFields() {
		XmlCursor xmlCursor = ClientManager.getInstance().getTextBuffer();

		// Loads fields until the current tag is not "fldh" or there is no tag.
		while (addFieldOfType(xmlCursor.getTagName())) {
		}
	}

	/**
	 * Adds a placeholder field for a "fldh" tag.
	 * 
	 * @return whether a field was added
	 */
	private boolean addFieldOfType(String tagName) {

		boolean fieldAdded = false;

		if (tagName != null) {
			if (tagName.equals("fldh")) {
				FieldBase rdm = createPlaceholderField();
				fields.add(rdm);
				fieldAdded = true;
			}
		}
		return fieldAdded;
	}

	@Override
	protected FieldBase createField(com.torrazo.unipaas.management.data.DataView task) {

		// The index is the current count, so fields are numbered 0 to n-1 in load order.
		Field field = new Field((DataView) task, fields.size());
		field.loadFieldHeader();

		return field;
	}

	protected FieldBase createPlaceholderField() {

		FieldBase field = new FieldBase(fields.size());
		field.loadFieldHeader();
		return field;
	}

	/**
	 * @return - the number of fields that are part of the main record of this task.
	 */
	public int getRecordMainSize() {
		// -1 means not set, so every field counts as part of the main record.
		return recordMainSize == -1 ? fields.size() : recordMainSize;
	}

	/**
	 * @return - the number of fields in the secondary record
	 */
	public int getRecordSecondarySize() {
		return recordSecondarySize;
	}

	/**
	 * Set the sizes of fields in the primary / secondary record.
	 * 
	 * @param mainSize
	 * @param secondarySize
	 */
	public void setRecordSizes(int mainSize, int secondarySize) {

		// The sizes can be set once. A later call logs an error and keeps the first values.
		if (mainSize < 0 && recordMainSize != -1) {
			Logger.getInstance().errorWithTrace("in FieldsTable.setRMSize(): illegal record main size: " + mainSize);

		} else if (recordMainSize >= 0) {

			Logger.getInstance().errorWithTrace("in FieldsTable.setRMSize(): record main size already set !");

		} else {

			recordMainSize = mainSize;
			recordSecondarySize = secondarySize;
		}
	}

	protected FieldType getFieldType(int fieldIndex) {
		 return getField(fieldIndex).getFieldType();
	}
	
	/**
	 * Mark all the fields for reloading from the record.
	 * 
	 * @param isFrame
	 *            - also mark virtual fields
	 * @param fromDbo
	 *            - also clear the record flags of the fields
	 */
	public void markAllRefresh(boolean isFrame, boolean fromDbo) {
		// Every entry must be a Field here; a placeholder FieldBase would fail the cast.
		for (FieldBase field : fields) {
			Field realField = (Field)field;
			realField.markRefresh(isFrame, fromDbo);
		}
	}

	/**
	 * Load the contents of the fields from the current record.
	 */
	public void loadAll() {
		for (FieldBase field : fields) {
			Field realField = (Field)field;
			realField.loadFromRecord();
		}
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	/**
	 * @param linkIndex
	 * @return the fields of the given link
	 */
	public ArrayList<Field> getFieldsByLink(int linkIndex) {

		ArrayList<Field> res = new ArrayList<Field>();

		for (FieldBase field : fields) {
			Field realField = (Field)field;
			// A linkIndex of -1 returns the fields without a "link" attribute.
			if (realField.getLinkIndex() == linkIndex) {
				res.add(realField);
			}
		}
		return res;
	}

	public void clearClientViews() {
		for (FieldBase field : fields) {
			Field realField = (Field)field;
			// Dropping the view makes the next addToClient create a new one.
			realField.setClientView(null);
		}
	}
}
