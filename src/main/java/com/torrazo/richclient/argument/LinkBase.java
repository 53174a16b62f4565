/*
 * Shared state and behavior of task links, configured from markup name/value attributes.
 * setAttributes passes each attribute to setAttribute, which subclasses may extend, and unknown
 * names are logged. The owning task resolves the link's fields by link id and the return-value
 * field by its id, the latter cached after the first successful lookup. setEntityValue writes a
 * 1/0 flag into that return field, and writeValuesTo copies each link field's computed value and
 * null flag into a record.
 */
package com.torrazo.richclient.argument;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.NameValue;
import com.prirara.java.elemnts.NameValueList;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.cache.Field;
import com.torrazo.richclient.cache.FieldsTable;
import com.torrazo.richclient.cache.Record;
import com.torrazo.richclient.expression.BooleanProperty;
import com.torrazo.richclient.data.Task;
import com.torrazo.support.Logger;
import com.torrazo.support.MagicConstants.LocateScope;
import com.torrazo.support.MagicConstants.OpenMode;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.markup.XmlCursor;
import com.torrazo.unipaas.management.data.RecordNavigator;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.Picture;

import java.util.ArrayList;
import java.util.List;

public abstract class LinkBase {
	protected OpenMode linkMode;
	protected char direction;

	protected LocateScope evalCondition;
	private int beginAfterField;
	/**
	 * Resolved lazily from retVal; while it is still null the lookup is tried again on each
	 * getEntity call.
	 */
	private Field cachedEntity;
	private String retVal = null;
	protected Task owner;
	protected int id;
	protected int key;
	protected int keyExp;
	protected BooleanProperty condition;
	public ArrayList<Boundary> children;

	public Field getEntity() {
		if ((cachedEntity == null) && (retVal != null)) {
			// entity needs to be set and has not been set yet
			this.cachedEntity = (Field) getOwner().getFieldById(retVal);

		}
		return cachedEntity;
	}

	public int getBeginAfterField() {
		return this.beginAfterField;
	}

	public OpenMode getLinkMode() {
		return this.linkMode;
	}

	public boolean isRoot() {
		return id == -1;
	}

	public Task getOwner() {
		return owner;
	}

	public List<Field> getEntities() {
		return (((FieldsTable) getOwner().getTableInfo().getFieldsTab()).getFieldsByLink(id));
	}

	public LinkBase(Task owner) {
		this.owner = owner;
		// Stays -1 until a key attribute is parsed.
		this.key = -1;
		// The condition starts as true, so hasCondition reports true until a cndExp or tskCndRes
		// attribute configures it.
		condition = new BooleanProperty(true);
	}

	public void setAttributes(NameValueList attrs) {
		for (NameValue nv : attrs) {
			final String name = nv.getName();
			final String val = attrs.getValues(name);
			setAttribute(name, val);
		}
	}

	protected void setAttribute(String name, String val) {
		// Numeric attributes go through XmlCursor.parseInteger, while dir, evalCondition and
		// linkmode keep only the first character, so an empty value for those three throws
		// StringIndexOutOfBoundsException.
		if (name.equals("id"))
			this.id = XmlCursor.parseInteger(val);
		else if (name.equals("key"))
			this.key = XmlCursor.parseInteger(val);
		else if (name.equals("key_exp"))
			this.keyExp = XmlCursor.parseInteger(val);
		else if (name.equals("dir"))
			this.direction = val.charAt(0);
		else if (name.equals("cndExp") || name.equals("tskCndRes"))
			condition.configure(this.owner, val);
		else if (name.equals("retVal"))
			this.retVal = val;
		else if (name.equals("evalCondition"))
			evalCondition = LocateScope.fromCode(val
					.charAt(0));
		else if (name.equals("linkmode")) {
			this.linkMode = OpenMode.fromCode(val.charAt(0));
		} else if (name.equals("linkBeginAfterField")) {
			beginAfterField = XmlCursor.parseInteger(val);
		} else {
			Logger.getInstance().errorWithTrace(
					String.format("Unrecognized attribute: '%s'", name));
		}
	}

	public void setEntityValue(RecordNavigator navigator, boolean isNull, boolean raiseEvent) {
		Field field = this.getEntity();

		if (field != null) {
			// A field owned by another task is set as remote and is also refreshed directly at the
			// end.
			boolean isRemote = (field.getTask() != this.getOwner());

			ClientManager.getInstance().getExecutor().suspendUpdates();

			// The field receives "1" when isNull is true and "0" otherwise; for a numeric field
			// that string is first passed through the formatter with a numeric picture named after
			// the field.
			String sval = isNull ? "1" : "0";

			if (field.getType() == FieldType.NUMERIC)
				sval = FieldFormatter.getInstance().formatDateValue(sval,
						new Picture(field.getName(), FieldType.NUMERIC, 0), 0);

			field.setValue(sval, false, raiseEvent, false, false, isRemote);
			ClientManager.getInstance().getExecutor().resumeUpdates();

			// markError is called only when the value was set without raising an event.
			if (!raiseEvent)
				field.markError();
			field.markRefresh(true, false);
			if (field.getTask() != this.getOwner())
				field.refreshField();
		}
	}

	public int getId() {
		return this.id;
	}

	public LocateScope getEvalCondition() {
		return this.evalCondition;
	}

	public boolean hasCondition() {
		return condition.getValue();
	}

	public void writeValuesTo(RecordNavigator navigator) {

		for (Field f : getEntities()) {
			// Starts from the field's current flag and text, which computeValueOrDefault may
			// replace through the holders before they are written.
			boolean isNull   = f.isFlagSet();
			String  value    = f.getValueText(false);
			Holder<String>  holder  = new Holder<String> (value);
			Holder<Boolean> boolHolder= new Holder<Boolean>(isNull);
			
			// The navigator is cast to Record when writing, so any other navigator type throws
			// ClassCastException.
			f.computeValueOrDefault(holder, boolHolder);
			
			value = (String) holder.value;
			isNull = (Boolean) boolHolder.value;
			
			((Record) navigator).setValueFlagged(
					f.getFieldIndex(), isNull, value);

			f.markRefresh(true, false);
		}
	}

	public abstract boolean isSatisfied(Record record);

}
