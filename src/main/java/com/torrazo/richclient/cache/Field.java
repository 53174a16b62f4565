package com.torrazo.richclient.cache;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.markup.XmlCursor;
import com.torrazo.richclient.ClientController;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.argument.Boundary;
import com.torrazo.richclient.argument.Recompute;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.event.RtEvent;
import com.torrazo.richclient.expression.BooleanProperty;
import com.torrazo.richclient.expression.Expression;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.LabelKeys;
import com.torrazo.support.MiscUtils;
import com.torrazo.support.StringUtils;
import com.torrazo.support.TextWidth;
import com.torrazo.unipaas.management.data.BlobType;
import com.torrazo.unipaas.management.data.DataField;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.data.VectorType;
import com.torrazo.unipaas.management.expression.ExpressionEvaluator;
import com.torrazo.unipaas.management.gui.ControlProperty;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.Picture;

import java.util.ArrayList;

/**
 * A data field of a task record. It caches the field's text, with its null state in active, and
 * reloads both from the record when needsRefresh is set. It writes values back through applyValue.
 */
public class Field extends DataField {

	private boolean isVirtual;
	private int linkIndex;
	private boolean isParam; // only a virtual field may be a parameter
	private boolean virAsReal;
	private boolean linkCreate;
	private BooleanProperty linkExpression;
	private String picture;
	private boolean savedFlag;
	private String savedValue;
	private String tableName; // the name of the table this field belongs to
	private boolean isLinkFld;
	public int cachedFieldId;

	public Boundary locator;
	Boundary range;

	private boolean pending;
	private boolean rejected;
	private Recompute clientView;
	/**
	 * Starts true so the first read loads from the record and captures savedValue and savedFlag as
	 * the baseline.
	 */
	private boolean needsRefresh = true;
	private int savedHandle;
	private boolean dirty;
	private FormControl rowContext;
	private boolean listPending;
	private boolean triggered;
	private boolean computing;

	private Expression formatter;

	public int getCachedFieldId() {
		return cachedFieldId;
	}

	{
		// linkIndex and indexInTable stay -1 when the "link" or "index_in_table" attribute is
		// absent.
		linkIndex = -1;
		indexInTable = -1;
	}
	/**
	 * Declared after the initializer block but with no initializer of its own, so it keeps the -1
	 * set above.
	 */
	private int indexInTable;
	private static NumericValue zeroValue, oneValue;
	/**
	 * Holds 0x7FFF (32767) spaces, so a pad in applyValue can be at most 32767 characters.
	 */
	private static final char[] blankChars = new char[0x7FFF]; // spaces that pad alpha values to the field size
	static {
		java.util.Arrays.fill(blankChars, ' ');
	}

	protected Field(DataView task, int fieldIndex) {
		super(fieldIndex);
		// Created by the first constructed field and shared by all fields afterwards.
		if (zeroValue == null) {
			zeroValue = new NumericValue();
			oneValue = new NumericValue();
			zeroValue.setValue(0);
			oneValue.setValue(1);
		}

		this.task = task;
		linkExpression = new BooleanProperty(false);
		// Uses getTask(), so it must come after task is assigned.
		defaultDate = FieldFormatter.getInstance().formatFieldChar("693961", null, new Picture("6", FieldType.NUMERIC, getTask().getProgramIndex()), getTask().getProgramIndex(),
				BlobType.TYPE_ISO_8859_1);
	}

	public Boundary getRange() {
		return range;
	}

	public boolean isVirAsReal() {
		return virAsReal;
	}

	public boolean isPending() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public boolean isVirtual() {
		return isVirtual;
	}

	// Returns the index of the field in its parent table
	public int getIndexInTable() {
		return indexInTable;
	}

	@Override
	public void parseAttributes(ArrayList<String> attributeList) {

		super.parseAttributes(attributeList);

		if (getType() == FieldType.DOTNET) {
		}
	}

	/**
	 * The DataField attributes are tried first. Returns false for an unknown attribute. Checked
	 * exceptions leave unchecked through rethrow.
	 */
	@Override
	protected boolean applyAttribute(String attribute, String attributeValue, String id, Integer parentTag) {

		try {
			boolean res = false;

			// parse DataField attributes
			res = super.applyAttribute(attribute, attributeValue, id, parentTag);

			// parse Field class attributes
			if (!res) {

				// Only "cachedFldId", "locate" and "range" use the tokens. For "3,7",
				// cachedFieldId becomes 7.
				String[] tok = StringUtils.splitLiteral(attributeValue, ",");

				res = true;
				if (attribute.equals("virtual")) {
					isVirtual = XmlCursor.parseInteger(attributeValue) != 0;
				} else if (attribute.equals("param")) {
					// Relies on "virtual" being applied before "param". If the order is reversed,
					// a virtual parameter is rejected.
					isParam = XmlCursor.parseInteger(attributeValue) != 0 ? true : false;
					if (!isVirtual && isParam) {
						throw new Exception("in Field.initElements(): non virtual field is defined as a parameter");
					}
				} else if (attribute.equals("vir_as_real")) {
					virAsReal = XmlCursor.parseBoolean(attributeValue);
				} else if (attribute.equals("link_create")) {
					linkCreate = XmlCursor.parseBoolean(attributeValue);
				} else if (attribute.equals("link_exp")) {
					linkExpression.configure((Task) getTask(), attributeValue);
				} else if (attribute.equals("table_name")) {
					tableName = XmlCursor.unescape(attributeValue);
				} else if (attribute.equals("index_in_table")) {
					indexInTable = XmlCursor.parseInteger(attributeValue);
				} else if (attribute.equals("init")) {
					int fmtId = XmlCursor.parseInteger(attributeValue);
					formatter = ((Task) getTask()).getExpressionById(fmtId);
				} else if (attribute.equals("name")) { // the name is not used here
				} else if (attribute.equals("picture")) {
					picture = XmlCursor.unescape(attributeValue);
				} else if (attribute.equals("cachedFldId")) {
					cachedFieldId = Integer.parseInt(tok[1]);
				} else if (attribute.equals("locate")) {
					// Uses getCachedFieldId(), so "cachedFldId" must come earlier to be seen. The
					// second token is passed before the first.
					locator = new Boundary((Task) getTask(), Integer.parseInt(tok[1]), Integer.parseInt(tok[0]), getFieldType(), getSize(), getCachedFieldId());
				} else if (attribute.equals("range")) {
					range = new Boundary((Task) getTask(), Integer.parseInt(tok[1]), Integer.parseInt(tok[0]), getFieldType(), getSize(), getCachedFieldId());
				} else if (attribute.equals("link")) {
					linkIndex = Integer.parseInt(attributeValue);
				} else if (attribute.equals("isLinkFld")) {
					isLinkFld = XmlCursor.parseBoolean(attributeValue);
				} else
					res = false;
			}

			return res;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public void setClientView(Recompute control) {
		clientView = control;
	}

	public void removeFromClient(Task task) {

		if (clientView != null)
			clientView.removeTask(task);
	}

	/**
	 * The Recompute is created lazily in CLIENT mode and bound to this field's own task. Each
	 * caller task is then added to it.
	 */
	public void addToClient(Task task) {

		if (clientView == null) {
			clientView = new Recompute();
			clientView.setTask((Task) getTask());
			clientView.setEntry(this);
			clientView.setMode(Recompute.RecomputeMode.CLIENT);
		}
		clientView.addTask(task);
	}

	@Override
	public void addRecord(ControlProperty controlProperty) {

		super.addRecord(controlProperty);
		// A virtual field shown in a data control with no init expression becomes dirty. Later
		// changes to its value then mark the record skipped.
		if (isVirtual && controlProperty.isDataCtrl() && formatter == null) {
			dirty = true;
		}
	}

	// Recomputes the value of the field from the current record and applies it.
	public void updateValue(boolean noDefault) {

		String value = getValueText(false);
		// Starts from the cached null state and is replaced only when the init expression is
		// evaluated.
		boolean isNullField = active;
		Record rec = (Record) task.getRecord();
		Task dv = (Task) getTask();
		boolean computeLinkExp;

		if (linkCreate && rec.isEmpty() && !noDefault && dv.getMode() == 'C') {
			computeLinkExp = true;
		} else {
			computeLinkExp = false;
		}

		if (rowContext == null) {
			rowContext = (FormControl) dv.getRunContext();
		}

		// Don't compute the link expression when the form is edit locked or the executor is busy.
		if ((rowContext != null && rowContext.isEditLocked()) || (ClientManager.getInstance().getExecutor().isBusy())) {
			computeLinkExp = false;
		}
		RtEvent currentEvent = ClientManager.getInstance().getExecutor().getCurrentEvent();
		boolean calledByRefresh = false;
		if (currentEvent != null && currentEvent.getInternalEventCode() == 33) {
			calledByRefresh = true;
		}
		// The value is recomputed only if all four groups hold. Otherwise the current text is
		// applied unchanged.
		if ((!virAsReal && (rowContext == null || !rowContext.isEditLocked()))
				&& (isVirtual || (dv.getMode() == 'C' && calledByRefresh) || noDefault || computeLinkExp || (rec.isValid() && !rec.isFromDb()))
				&& (!dv.getTableInfo().isEmptyDataview() || (dv.getTableInfo().isEmptyDataview() && !isPartOfDataview()))
				&& (isVirtual || dv.getMode() == 'C' || ((DataView) task).isInsertState() || !rec.isEmpty() || computeLinkExp || rec.isKeep())) {

			if (formatter != null) {
				Holder<String> valueHolder = new Holder<String>(value);
				Holder<Boolean> isNullHolder = new Holder<Boolean>(isNullField);
				computeValue(valueHolder, isNullHolder);
				value = valueHolder.value;
				isNullField = isNullHolder.value;
			} else if (computeLinkExp) {
				value = getValueString();
			}
		}

		// Outside direct access, getValueText above has already cleared needsRefresh while
		// loading.
		if (needsRefresh) { // save value if this is the first time after refresh
			savedValue = value;
			savedFlag = isNullField;
		}

		// Only a real field applied with noDefault gets the link flag.
		applyValue(value, isNullField, noDefault, false, noDefault && !isVirtual, false, false);
	}

	/**
	 * Requires an init expression. computing is true during evaluation and is reset even if
	 * evaluation throws.
	 */
	public void computeValue(Holder<String> valueHolder, Holder<Boolean> isNullHolder) {
		MiscUtils.assertTrue(formatter != null);

		try {
			computing = true;
			valueHolder.value = formatter.evaluate(getType(), size);
		} finally {
			computing = false;
		}

		// A null result takes the current text when empty values are allowed.
		if ((isNullHolder.value = (valueHolder.value == null)) && isEmptyAllowed()) {

			valueHolder.value = getValueText(false);
		}
	}

	public void computeValueOrDefault(Holder<String> valueHolder, Holder<Boolean> isNullHolder) {

		if (formatter != null) {
			computeValue(valueHolder, isNullHolder);
		} else {
			valueHolder.value = getValueString();
		}
	}

	// Return the contents of the field as text
	public String getValueText(boolean isMagicExp) {
		String res;

		// If it's a direct access to the DB field don't care about updating the value
		if (((Task) getTask()).isDirectAccess()) {
			res = getDisplayValue2();
		} else {
			// Lazy load: the record is read on the first access after markRefresh.
			if (needsRefresh) {
				loadFromRecord();
			}

			if (active) {
				text = computeText(isMagicExp);
			}

			res = text;
		}

		return res;
	}

	/**
	 * Reports no change while no value has been saved since construction.
	 */
	private boolean isChanged(String text, boolean isNull) {
		boolean changed = savedValue != null && (!savedValue.equals(text) || savedFlag != isNull);

		return changed;
	}

	/**
	 * Fill the member data with the appropriate value from the record.
	 */
	public void loadFromRecord() {
		boolean changed;
		Record rec = (Record) task.getRecord();

		if (rec != null) {
			if (getType() != FieldType.DOTNET) {
				text = rec.getText(fieldIndex);
				active = rec.isNull(fieldIndex);
			} else {
				int handle = 0;
				String handleStr = rec.getText(fieldIndex);

				changed = false;
				// Check if the handle we read has changed
				if (BlobType.hasPrefix(handleStr)) {
					handle = BlobType.getLength(handleStr);
					if ((handle != 0) && (handle != BlobType.getLength(text))) {
						hasChangedAt(handle, true);
						savedHandle = handle;
						changed = true;
					}
				}

				if (!changed) {
					if (!StringHelper.isNullOrEmpty(BlobType.decodeBlob(handleStr))) {
						checkValue(null, true);
					}
				}
			}
		}

		// If this is the first time we access the field since the last refresh, save its value
		if (needsRefresh) {
			// On the first load after a refresh, a dirty field whose record value differs from the
			// saved one marks the record skipped. The loaded value then becomes the new baseline.
			if (rec != null && dirty && isChanged(text, active) && rowContext != null) {
				rec.setSkipped(true);
			}

			savedValue = text;
			savedFlag = active;
			needsRefresh = false;
		}

		// Dropped so the vector cache is rebuilt from the new text.
		valueBuffer = null;
	}

	/**
	 * Returns the value of the field in the pending or current record.
	 */
	public String getDisplayValue2() {

		Record rec = ((DataView) task).getPendingOrCurrRec();
		return (rec.isNull(fieldIndex) ? getTypedValue() : rec.getText(fieldIndex));
	}

	public boolean hasRecordFlag() {
		Record rec = ((DataView) task).getPendingOrCurrRec();

		return rec.isNull(fieldIndex);

	}

	public String getRecordText(int mGrid) {
		Record rec;
		String recValStr;

		rec = (Record) task.getFieldTab(mGrid);
		recValStr = rec.getText(fieldIndex);
		// a null value takes the computed text
		if (rec.isNull(fieldIndex)) {
			recValStr = computeText(false);
		}

		return recValStr;
	}

	public boolean isRejected() {
		return rejected;
	}

	public boolean isValueSetAt(int mGrid) {
		Record rec = (Record) task.getFieldTab(mGrid);

		return rec.isNull(fieldIndex);
	}

	public boolean isValidFor(String value, boolean isNull, FieldType type, int mGrid) {
		boolean res = false;
		Record rec = (Record) task.getFieldTab(mGrid);

		if (rec != null) {
			res = com.torrazo.richclient.expression.ExpressionEvaluator.compareValues(rec.getText(fieldIndex), rec.isNull(fieldIndex), getType(), value, isNull, type);
		}

		return res;
	}

	/**
	 * @return the text of a virtual field without a formatter, otherwise the value string, or null for a display value
	 */
	protected String getDefaultValue(boolean displayValue) {
		return (isVirtual && formatter == null ? text : !displayValue ? getValueString() : null);
	}

	// Sets the value of the field in the current record.
	public void setValue(String valueAsString, boolean isNull, boolean includeEvent, boolean scopeToEntryOrRefresh, boolean internalEvent, boolean isCalculated) {
		boolean fireEvent;
		Task task = (Task) getTask();
		if (task != null) {
			task.setLevel(task.getLevel() + 1);
		}

		try {
		boolean res = applyValue(valueAsString, isNull, includeEvent, scopeToEntryOrRefresh, !isVirtual, internalEvent, isCalculated);

		if (task != null) {
			if (task.getLevel() == 1) {
				if (rowContext != null) {
					if (!pending) {
						fireEvent = (includeEvent && res);
						if (fireEvent) {
							rowContext.refreshDisplay();
						}
						if (task.isInteractive()) {
							rowContext.setDirty(true);
						}
					}
				}
			}
		}

		} finally {
			if (task != null) {
				task.setLevel(task.getLevel() - 1);
			}
		}
	}

	public void setValue(String valueAsString, boolean isNull, boolean includeEvent, boolean scopeToEntryOrRefresh, boolean internalEvent) {
		setValue(valueAsString, isNull, includeEvent, scopeToEntryOrRefresh, internalEvent, false);
	}

	// sets the value of the field in the current record.
	// @returns - true if the value differs from the previous one
	private boolean applyValue(String valueAsString, boolean isNull, boolean includeEvent, boolean scopeToEntryOrRefresh, boolean addLinkFlag, boolean internalEvent, boolean isCalculated) {
		try {
			ControlNode node = findRecord();
			boolean listPostEvent = includeEvent || isCalculated; //when the value was calculated, execute post list event as well.
			boolean tmpRes;
			Task task;
			boolean isChanged = false;
			boolean applyLink = false;
			ArgumentList argList;

			task = (Task) getTask();
			if (rowContext == null) {
				rowContext = (FormControl) task.getRunContext();
			}

			// BLOB_VECTOR is exempt, so a vector field may be set to null even when empty values
			// are not allowed.
			if (isNull && !isEmptyAllowed() && getType() != FieldType.BLOB_VECTOR) {
				// do not allow setting null in a non-nullable field
				valueAsString = getValueString();
				isNull = false;
			}
			// Text that is not already a valid number is parsed and rounded to the fraction digits
			// of the field picture.
			if (getType() == FieldType.NUMERIC && valueAsString != null && !NumericValue.isValidNumber(valueAsString)) {
				NumericValue nVal = new NumericValue(valueAsString);
				nVal.round((new Picture(picture, getType(), getTask().getProgramIndex()).getFractionDigits()));
				valueAsString = nVal.toText();
			}

			Record rec = null;
			rec = (Record) this.task.getRecord();
			if (rec == null) {
				throw new Exception(ClientManager.getInstance().getResourceString(LabelKeys.RECORD_MISSING));
			}

			// A real field is left unwritten in mode 'E' without the environment update-in-query
			// setting, or in a locked empty record. The call still reports true.
			if (!isVirtual() && ((task.getMode() == 'E' && !ClientManager.getInstance().getStateManager().isEnvUpdateInQuery(task.getCtlIndex())) || (rec.isLocked() && rec.isEmpty()))) {
				return true;
			}

			// Built before text is overwritten, so the second argument carries the previous value.
			// The first argument is 0 when the node is open and 1 otherwise.
			if (listPostEvent && isListPending()) {
				ExpressionEvaluator.ExpressionValue[] linkEventParams = new ExpressionEvaluator.ExpressionValue[] { new ExpressionEvaluator.ExpressionValue(FieldType.NUMERIC, false, node != null && node.isOpen() ? zeroValue.toText() : oneValue.toText()),
						new ExpressionEvaluator.ExpressionValue(getFieldType(), isFlagSet(), getValueText(false)) };

				argList = new ArgumentList(linkEventParams);
			} else {
				argList = null;
			}

			if (node != null) {
				node.setDirty(false);
			}

			// Fit the new value to the size of the field
			if (getType() == FieldType.ALPHA && TextWidth.isMultiByte()) {
				if (valueAsString != null && TextWidth.displayWidth(valueAsString) != size) {
					text = TextWidth.padToWidth(valueAsString, size);
				} else {
					text = valueAsString;
				}
			} else {
				int padLength;
				if (valueAsString != null) {
					padLength = size - valueAsString.length();
				} else {
					padLength = 0;
				}
				// A longer value is cut to size; for size 5, "abcdefg" becomes "abcde". Blob,
				// vector and DOTNET values are kept whole.
				if (valueAsString != null && getType() != FieldType.BLOB && getType() != FieldType.BLOB_VECTOR && padLength < 0 && getType() != FieldType.DOTNET) {
					text = valueAsString.substring(0, size);
				} else if (getType() != FieldType.ALPHA && getType() != FieldType.UNICODE || padLength <= 0) {
					if (getType() == FieldType.BLOB) {
						if (text == null) {
							text = getTypedValue();
						}
						text = BlobType.convertBlob(text, valueAsString);
					} else {
						text = valueAsString;
					}
				} else {
					// A shorter alpha or unicode value is padded with spaces; for size 5, "ab"
					// becomes "ab" plus three spaces.
					text = valueAsString + new String(blankChars, 0, padLength);
				}
			}

			// Compare the new value with the one in the record
			if (getType() != FieldType.DOTNET) {
				String oldValue = rec.getText(fieldIndex);

				// Takes the old null state from the record for a plain set without events or an
				// init expression. Otherwise it uses the cached state.
				boolean oldIsNull = !includeEvent && !internalEvent && formatter == null ? rec.isNull(fieldIndex) : active;
				boolean areEqual = true;
				try {
					areEqual = com.torrazo.richclient.expression.ExpressionEvaluator.compareValues(text, isNull, getType(), oldValue, oldIsNull, getType());
				} catch (Exception e) {
					// A failed comparison resets the text to the type's value and counts as a
					// change.
					text = getTypedValue();
					areEqual = false;
				}
				isChanged = !areEqual;
			} else {
				isChanged = true;
			}

			// setBlobElement clears nullAllowed during its own write, which keeps the vector
			// buffer it just filled.
			if (nullAllowed) {
				valueBuffer = null;
			}

			if (needsRefresh) {
				// Cleared here so a later read does not reload the record over the value being
				// written.
				needsRefresh = false;
				try {
					rec.removeFlag(fieldIndex, (byte) 8);
					rec.removeFlag(fieldIndex, (byte) 4);
				} catch (Exception e) {
				}
			}

			applyLink = (linkCreate && rec.isEmpty() && !includeEvent && (rowContext == null || !rowContext.isEditLocked()) && !ClientManager.getInstance().getExecutor().isBusy());

			// a virtual or link field whose value changed while the record has no pending values
			boolean isModified = (isVirtual || applyLink) && !rec.isValid() && isChanged;

			try {
				if (listPostEvent || isModified || rec.isValid()) {
					setRecordFlag(isNull, rec);
					if (addLinkFlag) {
						rec.addFlag(fieldIndex, (byte) 16);
					}
					rec.setFieldValue(fieldIndex, text, scopeToEntryOrRefresh);

					ArrayList pendingGuiActions = ClientManager.getInstance().getPendingCallbacks();
					// Measured before queuing. Only the call that found the queue empty drains it,
					// after any nested calls have added theirs.
					int size = pendingGuiActions.size();

					// The queue holds pairs of field and event. contains(this) keeps a field from
					// being queued twice.
					if (listPostEvent && isListPending() && !pendingGuiActions.contains(this) && isChanged) {
						RtEvent linkEvent = new RtEvent(this);
						linkEvent.setInternalEvent(1008);
						linkEvent.setExpression(argList);
						pendingGuiActions.add(this);
						pendingGuiActions.add(linkEvent);
					}

					if (clientView != null && (includeEvent || isModified) && !((DataView) this.task).isSelectionPending()) {
						try {
							// the record stays locked while it is recomputed
							if (isModified) {
								// The lock is held only during recompute and released in finally.
								rec.setLocked(true);
							}
							clientView.execute(rec);
						} finally {
							if (isModified) {
								rec.setLocked(false);
							}
						}
					}

					if (dirty && isChanged(text, isNull)) {
						rec.setSkipped(true);
					}

					if ((includeEvent || isModified) && !((DataView) this.task).isSelectionPending() && node != null) {
						if (node.sendText())
							refreshField();
						else if (node.isChanged()) {
							refreshField();
						}
					}

					// The outermost call dispatches the queued link events.
					boolean first = size == 0;
					if (first && listPostEvent) {
						if (isListPending()) {

							while (pendingGuiActions.size() > 0) {
								// Each pass consumes one pair by reading index 1 and then removing
								// index 0 twice.
								RtEvent linkEvent = (RtEvent) (pendingGuiActions.get(1)); // the event follows its field in the queue
								pendingGuiActions.remove(0);
								pendingGuiActions.remove(0);
								// With no current task, the field's own task receives the event.
								if (ClientManager.getInstance().getCurrentTask() == null) {
									linkEvent.setTask((Task) getTask());
								} else {
									Task currTask = ClientManager.getInstance().getCurrentTask();

									// A nested task hands the event to its parent task.
									if (currTask.isInParentForm() && currTask.getParentTask() != null) {
										currTask = currTask.getParentTask();
									}
									linkEvent.setTask(currTask);
								}
								linkEvent.setParentTask(ClientManager.getInstance().getLastFocusedTask());
								ClientManager.getInstance().getExecutor().addEvent(linkEvent, false);
							}
						}
					}
				}

				if (includeEvent && isChanged) {
					markError();
				}

				tmpRes = isChanged;
			} catch (Exception e) {
				// Any failure while writing is printed and reported as no change.
				e.printStackTrace();
				tmpRes = false;
			}

			return tmpRes;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Sets or clears the null flag of the field in the record.
	 * 
	 * @param isNull
	 * @param rec
	 */
	public void setRecordFlag(boolean isNull, Record rec) {
		if (isNull)
			rec.addFlag(fieldIndex, (byte) 1);
		else
			rec.removeFlag(fieldIndex, (byte) 1);

		// we also need to update the local active member for getValueString
		active = isNull;
	}

	/**
	 * @param index
	 *            - the index of the element to set
	 * @param value
	 * @param isNull
	 * @return - whether the value was set
	 */
	public boolean setBlobElement(int index, String value, boolean isNull) {

		boolean tmpRes = false;
		FieldType cellsType;

		if (getType() == FieldType.BLOB_VECTOR) {

			if (valueBuffer == null) {

				// A null vector is rebuilt from its default cells. Otherwise the buffer is rebuilt
				// from the current text.
				valueBuffer = isFlagSet() ? new VectorType(getVecCellsAttr(), cellContentType, getDefaultValue(), hasUseDisplayValue(), isEmptyAllowed(), getVecCellsSize()) : new VectorType(text);
			}

			cellsType = getVecCellsAttr();

			value = cellsType == FieldType.BLOB ? BlobType.convertBlob(getRawValue(), value) : value;

			tmpRes = valueBuffer.setValue(index, value, isNull);

			if (tmpRes) {
				// Turned off so applyValue keeps valueBuffer, then restored.
				nullAllowed = false;
				setValue(valueBuffer.toString(), false, true, false, false);
				nullAllowed = true;
			}
		}

		return tmpRes;
	}

	/**
	 * @param mGridRow
	 * @return - the string value of the given blob element (or NULL if none)
	 */
	public String getBlobElement(int mGridRow) {

		String res = null;
		if (getType() == FieldType.BLOB_VECTOR) {

			if (valueBuffer == null) {

				valueBuffer = new VectorType(text);
			}

			res = valueBuffer.getValue(mGridRow);
		}

		return res;
	}

	private boolean hasChangedAt(int handle, boolean assumeNull) {

		return false;
	}

	private boolean checkValue(Object o, boolean assumeNull) {

		return false;
	}

	public void clearState() {
	}

	/**
	 * Mark the field as "need update" so it is reloaded from the record on its next read.
	 */
	public void markRefresh(boolean isFrame, boolean fromDbo) {

		Record rec = (Record) task.getRecord();

		// A virtual field keeps its in-memory value unless it is vir_as_real, has an init
		// expression, or isFrame is set.
		if (isVirtual) {
			if (virAsReal || formatter != null || isFrame) {
				needsRefresh = true;
			}
		} else {
			needsRefresh = true; // all real fields are reloaded if rec is changed
		}
		if (fromDbo && rec != null) {
			try {
				rec.removeFlag(fieldIndex, (byte) 8);
				rec.removeFlag(fieldIndex, (byte) 4);
			} catch (Exception e) {
			}
		}

	}

	public String getTableName() {
		return tableName == null ? "" : tableName;
	}

	/**
	 * Returns the label of the field.
	 * 
	 * @return String - "Parameter.", "Virtual." or the table name, followed by the field name.
	 */
	@Override
	public String getLabel() {
		String res;
		if (isParam) {
			res = "Parameter." + getVarNameOrEmpty();
		} else {
			if (isVirtual) {
				res = "Virtual." + getVarNameOrEmpty();
			} else {
				res = getTableName() + "." + getVarNameOrEmpty();
			}
		}
		return res;
	}

	/**
	 * @return whether the value of the field is null
	 */
	public boolean isFlagSet() {

		boolean res = false;

		// If it's a direct access to the DB field don't care about updating the value
		if (((Task) getTask()).isDirectAccess()) {
			res = hasRecordFlag();
		} else {
			if (needsRefresh) {
				loadFromRecord();
			}
			res = active;
		}
		return res;
	}

	/**
	 * @return the value saved when the field was first loaded after a refresh
	 */
	public String getOriginalValue() {
		return savedValue;
	}

	/**
	 * @return the null state saved when the field was last loaded
	 */
	public boolean getSavedFlag() {
		return savedFlag;
	}

	/**
	 * @return whether the field is marked as modified in the current record; false on error.
	 */
	public boolean isLocked() {

		Record rec = (Record) task.getRecord();
		boolean lock = false;
		try {
			lock = rec.isFieldModified(fieldIndex);
		} catch (Exception e) {
		}

		return lock;
	}

	/**
	 * @return whether the field is read only in the current record, or in the saved record if there is no current one.
	 */
	public boolean isFlagged() {

		Record rec;

		rec = ((DataView) task).getCurrRecOrFail();
		if (rec == null)
			rec = ((DataView) task).getSavedRec();

		return rec == null ? false : rec.isReadOnly(fieldIndex);
	}

	/**
	 * Marks the field in the current record and rejects a virtual field.
	 */
	public void markError() {

		try {
			Record rec = (Record) task.getRecord();
			rec.addFlag(fieldIndex, (byte) 4);
			rec.addFlag(fieldIndex, (byte) 64);

			if (isVirtual) {
				rejected = true;
			}

		} catch (Exception e) {
		}
		;
	}

	/**
	 * Sets a flag of the field in the current record and marks the record dirty.
	 */
	public void clearFlags() {

		try {
			Record rec = (Record) task.getRecord();
			rec.addFlag(fieldIndex, (byte) 8);
			rec.markDirty();
		} catch (Exception e) {
		}
	}

	/**
	 * @return
	 */
	public boolean isParam() {
		return isParam;
	}

	/**
	 * @return whether the init expression of this field is being evaluated right now.
	 */
	public boolean isComputing() {

		return computing;
	}

	/**
	 * @return - whether this field has an init expression
	 */
	public boolean hasFormatter() {

		return formatter != null;
	}

	protected boolean isClientDirty() {

		return clientView != null && clientView.isServer();
	}

	@Override
	public String getName() {
		return picture;
	}

	public int getLinkIndex() {
		return linkIndex;
	}

	public boolean isLinkField() {
		return isLinkFld;
	}

	public void addToClientList() {

		listPending = true;
	}

	private boolean isListPending() {
		return listPending;
	}

	public void markTriggered() {
		triggered = true;
	}

	public boolean isTriggered() {
		return triggered;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	// Compute the displayed text for the field
	// @param isMagicExp
	// true if the call was issued from a magic expression
	// @return
	protected String computeText(boolean isMagicExp) {
		String res;
		if (isEmptyAllowed()) {
			// With null arithmetic 'N', an expression read yields null instead of a display value.
			if (isMagicExp && (getTask().getNullArithmetic() == 'N')) {
				res = null; // NULL propagate in expressions
			} else {
				if (getDisplayValue() == null) { // null value was not yet set - just set it to text value
					setDisplayValue(getTypedValue());
				}
				res = getDisplayValue();
			}
		} else {
			res = getTypedValue();
		}
		return res;
	}

	
	// search record list for Row ControlNode of the current task
	public ControlNode findRecord() {

		// Returns the first node whose manager is this field's task, or null.
		if (recordList != null) {
			for (int i = 0; i < recordList.count(); i++) {
				ControlNode rc = (ControlNode) recordList.getControl(i);
				if (rc.getManager() == getTask()) {
					return rc;
				}
			}
		}
		return null;
	}

	public void refreshField() {

		updateRecords(getCurrentValue(), isFlagSet(), false);
	}

	public String getCurrentValue() {

		// A null value shows the translated null display if one is set, otherwise the typed value.
		String newVal = isFlagSet() ? (getNullDisplay() != null) ? getTranslatedNullDisplay() : getTypedValue() : getValueText(false);
		return newVal;
	}
	
	public boolean isLinkedOrVirtual(){		
		return isLinkField() || (isVirtual && ((DataView) task).hasMainTable());		
	}
	
	public boolean isActive(boolean checkOnlyParams){
		return checkOnlyParams ? isParam() : isVirtual();
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
