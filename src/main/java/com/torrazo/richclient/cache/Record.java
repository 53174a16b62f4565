package com.torrazo.richclient.cache;

import android.util.Xml;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.markup.XmlCursor;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.argument.LinkTable;
import com.torrazo.richclient.argument.TableCache;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.TreeController;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.expression.ExpressionEvaluator;
import com.torrazo.richclient.files.Base64Codec;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.FieldTypes.FieldTypeChecks;
import com.torrazo.support.Logger;
import com.torrazo.support.TextWidth;
import com.torrazo.unipaas.management.data.DcValues;
import com.torrazo.unipaas.management.data.FieldBase;
import com.torrazo.unipaas.management.data.RecordFieldCodec;
import com.torrazo.unipaas.management.data.RecordNavigator;
import com.torrazo.unipaas.management.data.ReferenceList;
import com.torrazo.unipaas.management.data.RowOperation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Record extends RecordFieldCodec implements RecordNavigator {

	
	/**
	 * The argument decides where metadata comes from: a DataView sets context, and anything else
	 * is cast to TableCache. The owner must be set before the arrays, because getMetaData reads
	 * it. A null argument leaves both unset, and getMetaData then throws.
	 */
	public Record(Object obj) {
		// the record belongs either to a DataView or to a TableCache
		if (obj instanceof DataView)
			context = (DataView)obj;
		else
			m_provider = (TableCache) obj;

		// initialize state flags
		m_values = new String[getMetaData().getFieldCount()];
		m_flags = new byte[getMetaData().getFieldCount()];
		m_originalFlags = new byte[getMetaData().getFieldCount()];

		for (int fldIndex = 0; fldIndex < m_flags.length; fldIndex++) {
			FieldBase fld = getMetaData().getField(fldIndex);
			// Fields with a display value and BLOB_VECTOR fields start with bit 1, the null bit
			// that isNull reads.
			m_flags[fldIndex] = (byte) ((fld.hasUseDisplayValue() || fld.getType() == FieldType.BLOB_VECTOR) ? 1 : 0);
			
			// a virtual field takes the read-only flag of the current record
			if (context != null) {
				Field rtFld = (Field)fld;
				if (rtFld.isVirtual()) {
					Record recFromView = context.getCurrRecOrFail();
					if (recFromView != null) 
						 if (recFromView.isReadOnly(fldIndex))
							 addFlag(fldIndex, (byte)(1 << 6) );// read-only flag
				}
			}
			// The originals take their snapshot after the read-only bit has been copied.
			m_originalFlags[fldIndex] = m_flags[fldIndex];
		}

		fields = new ReferenceList();

		markNew();
	}

	/**
	 * constructor
	 * 
	 * @param id
	 * @param context
	 */
	public Record(int id, DataView context, boolean defaultValue) {
		this(id, context, defaultValue, false);
	}

	/**
	 * constructor
	 * 
	 * @param id
	 * @param context
	 * @param skipDefault - skip default initialization of fields
	 */
	protected Record(int id, DataView context, boolean defaultValue, boolean skipDefault) {
		// Delegates to the Record(Object) constructor. The id is set before fillValues runs.
		this(context);
		setId(id);
		// When skipDefault is true, flag states of virtual fields are not reset.
		fillValues(defaultValue, !skipDefault);
	}

	/**************** accessors ********************/

	public final boolean isModified() {
		return m_modified;
	}

	public final boolean isDirty() {
		return m_dirty;
	}
	
	public final boolean isLocked() {
		return m_locked;
	}
	
	public final void setLocked(boolean locked) {
		m_locked = locked;
	}
	
	public final boolean isEnabled() {
		return m_enabled;
	}
	
	public final boolean isReadOnly() {
		return m_readOnly;
	}
	
	public final void setReadOnly(boolean m_readOnly) {
		this.m_readOnly = m_readOnly;
	}

	public byte[] buildFieldData(int fieldIndex) throws Exception {
		String fieldValue = getText(fieldIndex);

		if (fieldValue == null)
			throw new Exception(
					"in Record.buildFieldsData() null field value!\nField id: " + fieldIndex);

		return RecordFieldCodec.toBytes(fieldValue, getMetaData().getFieldType(fieldIndex));
	}

	// returns the formatted field value, or the field's display value when requested
	@Override
	public String getValue(int fieldIndex, boolean getDisplayVal) {
		try {
			String fieldValue;
			if (!getDisplayVal)
				fieldValue = getText(fieldIndex);
			else {
				// The display value comes from the Field, not from this record's stored values.
				Field fld = (Field) getMetaData().getField(fieldIndex);
				fieldValue = fld.getDisplayValue2();
			}

			if (fieldValue == null)
				throw new Exception(
						"in Record.buildFieldsData() null field value!\nField id: " + fieldIndex);

			return formatFieldValue(fieldIndex, fieldValue);
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	public final FieldsTable getMetaData() {
		return context != null ? context.getFieldsTab2() : m_provider.getDescriptor();
	}

	@Override
	protected void finalize() {
		releaseMetaData();
	}

	protected void fillValues(boolean defaultValue, boolean resetFlagStates) {

		// Only slots that are still null are filled, so values already decoded are kept.
		int cnt = getFieldCount(true);

		for (int fldIndex = 0; fldIndex < cnt; fldIndex++) {
			if (m_values[fldIndex] == null) {
				Field fld = (Field) getMetaData().getField(fldIndex);
				String def = fld.getDefaultValue(defaultValue);
				m_values[fldIndex] = def;

				// clear the null flag of virtual fields whose field flag is not set
				if (resetFlagStates && fld.isVirtual() && !fld.isFlagSet())
					removeFlag(fld.getFieldIndex(), (byte) 1);

				if (fld.isVirtual() && fld.isRejected()) {
					addFlag(fld.getFieldIndex(), (byte) (1 << 6));
				}
				// Fallback when the field gives no default value.
				if (m_values[fldIndex] == null)
					m_values[fldIndex] = fld.getValueString();
			}
		}
	}

	/**
	 * set id
	 * 
	 * @param id
	 */
	public void setId(int id) {
		order = id;
		m_originalId = order;
	}

	/**
	 * set view row index
	 * 
	 * @param idx
	 */
	public void setDbViewRowIdx(int idx) {
		count = idx;
	}

	/**
	 * @return the view row index
	 */
	public int getDbViewRowIdx() {
		return count;
	}

	/**
	 * parse record from the xml
	 */
	public final boolean parseRecord() {
		boolean currRec = false;
		XmlCursor tb = ClientManager.getInstance().getTextBuffer();
		
		// The end of the rec element is searched from the current cursor position. The text is
		// split on quotes, so al alternates names and values.
		int recordEnd = tb.getText().indexOf("/>", tb.getPosition());// find the end of the
																				// record
		if (recordEnd != -1 && recordEnd < tb.getText().length()) {
			tb.advance(tb.readText(recordEnd).indexOf("rec")
					+ "rec".length());
			ArrayList<String> al = XmlCursor.splitTokens(tb.readText(recordEnd), "\"");
			currRec = parseAttributes(al);
			
			// The cursor moves past "/>" so the next parse starts at the next record. When no end
			// is found, the position is unchanged and false is returned.
			tb.setPosition(recordEnd + "/>".length());// update index to recordEnd
			
		}
		else
			Logger.getInstance().errorWithTrace("in Record.FillInnerData() out of bounds");
		return currRec;
	}

	/**
	 * Initialize the record instance from an array of its attributes
	 * 
	 * @param al
	 */
	protected boolean parseAttributes(ArrayList<String> al) {
		try {
			String val = null;
			String flags = null;

			// curr_rec is read before the main loop because decodeValues needs it to pick the
			// field range, whatever the attribute order.
			boolean currRec = parseCurrRec(al);

			// Tokens alternate name and value. An odd count makes al.get(i + 1) throw, and rethrow
			// passes that on unchanged.
			for (int i = 0; i < al.size(); i += 2) {
				String attrName = al.get(i);
				String attrVal = al.get(i + 1);

				if (attrName.equals("mode"))
					type = RowOperation.fromCode(attrVal.charAt(0));
				else if (attrName.equals("id"))
					setId(XmlCursor.parseInteger(attrVal));
				else if (attrName.equals("db_view_rowidx"))
					setDbViewRowIdx(XmlCursor.parseInteger(attrVal));
				else if (attrName.equals("val")) {
					if (xmlFormat)
						val = Base64Codec.encode(attrVal);
					else
						val = XmlCursor.unescape(attrVal);
				} else if (attrName.equals("curr_rec"))
					continue;// skip flag that already tested before
				else if (attrName.equals("add_after"))
					m_addAfter = XmlCursor.parseInteger(attrVal);
				else if (attrName.equals("flags"))
					flags = attrVal;
				else if (attrName.equals("modi"))
					m_modified = true;
				else if (attrName.equals("dc_refs")) {
					parseFieldList(attrVal);
				} else if (attrName.equals("db_pos"))
					m_dbPos = attrVal;
				else
					Logger.getInstance().errorWithTrace("in Record.initElements() unknown attribute: "
							+ attrName);
			}

			// In xmlFormat the Base64 text goes as ISO-8859-1 bytes to setRawValues, which does
			// nothing unless a subclass overrides it.
			if (xmlFormat)
				setRawValues(val.getBytes(Xml.Encoding.ISO_8859_1.toString()), flags);
			else
				decodeValues(val, flags, currRec);
			return currRec;
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	protected boolean parseCurrRec(ArrayList<String> al) {
		// look for the 'curr_rec' flag in the attributes list
		boolean currRec = false;
		for (int i = 0; i < al.size(); i += 2) {
			String attrName = al.get(i);
			if (attrName.equals("curr_rec")) {
				String attrVal = al.get(i + 1);
				currRec = XmlCursor.parseBoolean(attrVal);
				break;
			}
		}
		return currRec;
	}

	/**
	 * raw values are ignored by default
	 */
	protected void setRawValues(byte[] rawValues, String flags) {
		return;
	}

	private void decodeValues(String val, String flags, boolean currRec) {
		int pos = 0;
		int fldId = getFirstIndex(currRec);

		String curr = val;
		for (int cnt = 0, cnt2 = getFieldCount(currRec); cnt < cnt2; cnt++, fldId++) {
			FieldBase field = getMetaData().getField(fldId);
			FieldType type = field.getType();
			String fieldValue;
			// parseField reports the consumed length through pos2, and curr is cut so the next
			// field starts at its beginning.
			Holder<Integer> pos2 = new Holder<Integer>(pos);

			// Every field counts as multi-byte when the encoding version is above 1; otherwise
			// only ALPHA, UNICODE and boolean fields do.
			boolean multiByte = ClientManager.getInstance().getStateManager()
					.getEncodingVersion() > 1 ||
					type == FieldType.ALPHA || type == FieldType.UNICODE ||
					FieldTypeChecks.isBooleanType(type);
			// extract flags for the field
			if ((byte) flags.charAt(cnt) == 46)
				m_flags[fldId] = (byte) 0;// 00000000
			else if ((byte) flags.charAt(cnt) == 47)
				m_flags[fldId] = (byte) 1;// 0001
			else {
				byte flagsVal = (byte) StringHelper.parseRadix(flags.substring(cnt * 2, cnt * 2 + 2), 16);
				m_flags[fldId] = flagsVal;
			}

			// Bit 0x20 in an incoming flag means the value was left out of val. It is read here
			// and then cleared, so neither flag array ever stores it from parsing.
			boolean refFlag = 0x20 == (byte) (m_flags[fldId] & 0x20);
			m_flags[fldId] &= ~0x20; // drop the flag
			m_originalFlags[fldId] = m_flags[fldId];

			if (8 == (byte) (m_flags[fldId] & 8))
				m_dirty = true;

			// An omitted value is rebuilt locally. A field with the null bit takes the field's own
			// value string; any other field copies the view's current record, so context must be
			// set.
			if (refFlag) {
				if (1 == (byte) (m_flags[fldId] & 1)) {
					fieldValue = field.getValueString();
				} else
					fieldValue = context.getCurrRecOrFail().getText(fldId);
			} else {
				fieldValue = parseField(curr, type, field.getSize(), multiByte,
						field.getEffectiveType(), pos2);
				pos = pos2.value;
				curr = curr.substring(pos); // move to next field
			}

			// handle the field value
			m_values[fldId] = fieldValue;
		}

		// fill in the fields that still have no value
		try {
			// Fields outside the decoded range are filled with non-default values, and their flags
			// are not reset.
			fillValues(false, false);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public static String formatValue(String val, FieldType fldType) {

		boolean multiByte = ClientManager.getInstance().getStateManager()
				.getEncodingVersion() > 1
				|| fldType == FieldType.ALPHA || fldType == FieldType.UNICODE
				|| FieldTypeChecks.isBooleanType(fldType);

		// remove the length prefix
		if (fldType == FieldType.ALPHA || fldType == FieldType.UNICODE || fldType == FieldType.BLOB
				|| fldType == FieldType.BLOB_VECTOR)
			val = val.substring(4);

		return parseFieldValue(val, fldType, multiByte);
	}

	/**
	 * The bytes of all sent fields are concatenated and Base64-encoded as one block. The 0x20 bits
	 * set here stay in m_flags.
	 */
	private void appendValues(StringBuilder sb) throws Exception {
		byte[] values = new byte[] {};
		List<Byte> valuesList = new ArrayList<Byte>();
		// add field data
		int fstIndex = getFirstIndex(false);
		int fieldCount = getFieldCount(false);
		for (int fld = fstIndex; fld < fstIndex + fieldCount; fld++) {
			// dot-net fields are never sent
			if (FieldType.DOTNET == getMetaData().getField(fld).getType())
				m_flags[fld] |= 0x20;

			// skip the fields that are marked as not to be sent
			if (0x20 != (m_flags[fld] & 0x20)) {
				values = buildFieldData(fld);
				for (byte b : values) {
					valuesList.add(b);
				}
			}
		}

		Byte[] vlist = valuesList.toArray(new Byte[valuesList.size()]);
		byte[] decodedValues = new byte[valuesList.size()];
		decodedValues = org.apache.commons.lang3.ArrayUtils.toPrimitive(vlist);
		byte[] enc = Base64Codec.encodeBytes(decodedValues);
		String encvalues = new String(enc, ClientManager.getInstance().getStateManager()
				.getEncoding().toString());
		sb.append(encvalues);
	}

	private void appendFields(StringBuilder sb, boolean currRec, boolean valueOfcurrentRecord) {
		StringBuilder csvBuilder = new StringBuilder();
		// add the field data
		int fstIndex = getFirstIndex(currRec);
		int fieldCount = getFieldCount(currRec);
		for (int fldIndx = fstIndex; fldIndx < fstIndex + fieldCount; fldIndx++) {
			// dot-net fields are never sent
			if (FieldType.DOTNET == getMetaData().getField(fldIndx).getType())
				m_flags[fldIndx] |= 0x20;

			// skip the fields that are marked as not to be sent
			if (0x20 != (m_flags[fldIndx] & 0x20)) {
				// valueOfcurrentRecord selects the field's display value instead of the stored
				// text.
				csvBuilder.append(getValue(fldIndx, valueOfcurrentRecord));
			}
		}

		// an empty value list is sent as a single space
		if (csvBuilder.length() == 0) {
			csvBuilder.append(" ");
		}

		sb.append(csvBuilder);
	}

	/**
	 * Formats the value for the XML transfer. The formating is done by the {@link RecordFieldCodec}
	 * class, and it is further extended by escaping the XML specific charecters.
	 * 
	 * @param fieldInx
	 *            - the field index
	 * @param value
	 *            - the field value
	 * @return - the formatted value
	 */
	public final String formatFieldValue(int fieldInx, String value) {
		FieldType contentType = FieldType.SKIP;

		FieldType fieldType = getMetaData().getFieldType(fieldInx);

		if (fieldType == FieldType.BLOB_VECTOR) {
			contentType = getMetaData().getField(fieldInx).getEffectiveType();
		}

		boolean multiByte = ClientManager.getInstance().getStateManager()
				.getEncodingVersion() > 1;
		// The value counts as single-byte when the encoding version is 1 or lower. contentType is
		// taken only for BLOB_VECTOR and stays SKIP otherwise.
		return formatXmlValue(value, fieldType, contentType, !multiByte);
	}

	// in regular mode all fields are scanned from the beginning, otherwise
	// only the data fields are scanned
	protected int getFirstIndex(boolean regularMode) {
		// For example, with main size 3 and secondary size 5, advanced mode covers fields 3 to 7.
		// Regular mode covers 0 to field count minus one.
		return regularMode ? 0 : getMetaData().getRecordMainSize();
	}

	protected int getFieldCount(boolean regularMode) {
		return regularMode ? getMetaData().getFieldCount() : getMetaData().getRecordSecondarySize();
	}

	/**
	 * writes the record xml in 'regular' or 'advanced' mode
	 */
	public void toXml(StringBuilder sb, boolean i_isRegularMode) {
		writeRecordXml(sb, i_isRegularMode, false);
	}

	/**
	 * writes the record xml with Base64 encoded values
	 */
	public void hexToChars(StringBuilder sb) throws Exception {
		sb.append("\n            <rec");
		if (order > Integer.MIN_VALUE)
			sb.append(" id=\"" + order + "\"");
		sb.append(" mode=\"" + (char) type.getCode() + "\"");
		if ((type == RowOperation.INSERT) && m_addAfterRecord != null)
			sb.append(" add_after=\"" + m_addAfterRecord.getId() + "\"");
	
		sb.append(" val=\"");
		appendValues(sb);
		sb.append("\"");
	
		StringBuilder flagsAsChars = new StringBuilder();
	
		// append fields states flags
		int fstIndex = getFirstIndex(false);
		int fieldCount = getFieldCount(false);
		for (int fld = fstIndex; fld < fstIndex + fieldCount; fld++)
			flagsAsChars.append(String.format("%02X",
												(byte)(m_flags[fld] |
				  									   (m_originalFlags[fld] & // keep the stored 0x10 flag
				  											   				   0x10))));
	
		sb.append(" flags=\"" + flagsAsChars + "\"");
	
	
		if (m_dbPosition != null)
			sb.append(" db_pos"
					+ "=\"" + XmlCursor.escape(m_dbPosition) + "\" ");
		sb.append("/>");
	}

	/**
	 * Creates record xml .
	 * 
	 * @param sb
	 *            - xml string
	 * @param regularMode
	 *            - 'regular'|' advanced' mode
	 * @param onViewCreation
	 *            - when set, the record is written whatever its mode and the mode is not reset
	 */
	public void writeRecordXml(StringBuilder sb, boolean regularMode, boolean onViewCreation) {

		// Outside view creation, advanced mode writes only inserted, updated or deleted records;
		// regular mode writes every record.
		if (!onViewCreation)
			if (type != RowOperation.INSERT && type != RowOperation.UPDATE
					&& type != RowOperation.DELETE && !regularMode)
				return;
		sb.append("\n            <rec");
		if (order > Integer.MIN_VALUE)
			sb.append(" id=\"" + order + "\"");
		sb.append(" mode=\"" + (char) type.getCode() + "\"");
		if ((type == RowOperation.INSERT) && m_addAfterRecord != null)
			sb.append(" add_after=\"" + m_addAfterRecord.getId() + "\"");

		// The mode is reset only after it has been written, so later setMode calls can move the
		// record out of NONE again. On view creation the mode is left as it is.
		if (!onViewCreation) {
			if (!regularMode)
				resetMode();
		}
		sb.append(" val=\"");

		// This must run before appendFields, which leaves out every field carrying 0x20.
		if (!onViewCreation && regularMode)
			flagUnchangedFields(); // mark the fields that are not to be sent

		// display values are taken for the current record of a task in 'R' or 'C' mode
		boolean fieldsFromDef = !isReadOnly();
		if (fieldsFromDef) {
			Task currentTask = context.getTaskInstance();
			fieldsFromDef = (!regularMode &&
					((currentTask.getDisplayChar() == 'R') || (currentTask.getDisplayChar() == 'C')) && context
						.getCurrRecOrFail() != null
				&& context.getCurrRecOrFail().getId() == order);
		}
		appendFields(sb, regularMode, fieldsFromDef);
		sb.append("\"");

		StringBuilder flagsAsChars = new StringBuilder();

		// append fields states flags
		int fstIndex = getFirstIndex(regularMode);
		int fieldCount = getFieldCount(regularMode);
		// Each field gives two hex digits: its flags plus the 0x10 bit kept in the originals.
		// Formatting a byte with %02X stays two digits even when negative. For example, m_flags
		// 0x01 with original 0x11 writes "11".
		for (int fld = fstIndex; fld < fstIndex + fieldCount; fld++) {
			flagsAsChars.append(String.format("%02X", (byte)
							(m_flags[fld] |
							(m_originalFlags[fld] & // keep the stored 0x10 flag
							 		0x10))));
			
			// The 0x20 bits from flagUnchangedFields and from DOTNET fields are written into the
			// flags first and only then cleared. A skipped field is skipped for this one write,
			// and the receiver still sees which values are missing from val.
			if (regularMode)
				m_flags[fld] &= ~0x20; // clear the 'don't send' flag
		}

		sb.append(" flags=\"" + flagsAsChars + "\"");

		// adding a 'curr_rec' attribute
		if (regularMode) {
			sb.append(" curr_rec=\"1\"");

			if (isModified())
				sb.append(" modi=\"1\"");
			
			TreeController tree = (TreeController)context.getGridView(); 
			
			if (tree != null){
				int rowNum = context.getForm().getCurrentRecordIdx();
				String pathIds = tree.getPathIds(rowNum);
				String pathValues = tree.getPathNames(rowNum);
				String isnulls = tree.getPathFlags(rowNum);
				
				if (pathIds != null)
					sb.append(" treePath=\"" + pathIds + "\"");
				if (pathValues != null)
					sb.append(" treeValues=\"" + pathValues + "\"");
				if (pathValues != null)
					sb.append(" treeIsNulls=\"" + isnulls + "\"");
			}		
		}

		if (m_dbPosition != null)
			sb.append(" db_pos"
					+ "=\"" + XmlCursor.escape(m_dbPosition) + "\" ");
		sb.append("/>");
	}

	/**
	 * marks the fields that are equal to the original record, or that are null,
	 * as not to be sent
	 */
	protected void flagUnchangedFields() {
		int fieldCount = getFieldCount(true);

		// With no model record nothing is flagged and every field is sent. Null fields are flagged
		// as well as equal ones.
		Record modelRec = context.getPendingOrCurrRec();
		if (modelRec == null)
			return;

		for (int fld = 0; fld < fieldCount; fld++) {
			if (isFieldEqual(modelRec, fld)
					|| (1 == (m_flags[fld] & 1)))
				m_flags[fld] |= 0x20;
		}
		return;
	}

	/**
	 * marks the field as not to be sent
	 * @param fieldIndx 
	 */
	public void markFieldSent(int fieldIndx) {
		m_flags[fieldIndx] |= 0x20;
	}

	@Override
	public void setValueFlagged(int fieldIndx, boolean setNull, String value) {
		Field fld = (Field) getMetaData().getField(fieldIndx);

		fld.setRecordFlag(setNull, this);
		String normalizedVal = normalizeValue(value, setNull, fld);// handles length of value and set default value as
		// needed

		m_values[fieldIndx] = normalizedVal;
		fld.loadFromRecord();
		// Bit 2 is cleared after the new value has been loaded into the field.
		removeFlag(fld.getFieldIndex(), (byte) 2);
		fld.markRefresh(true, false);
		return;
	}

	/**************** public interface ****************/

	/**
	 * set field value as string
	 */
	public final void setFieldValue(int index, String value, boolean issueModify) {

		Field fld = (Field) getMetaData().getField(index);

		// nothing to do when neither the null state nor the value changed
		if ((fld.getSavedFlag() == fld.isFlagSet()) && (value == getText(index))) {
			return;
		}

		String normalizedVal = normalizeValue(value, fld.isFlagSet(), fld);// handles length of value and set default value as
		// needed

		// set new value and set event data
		if (index >= 0 && index < getMetaData().getFieldCount()) {
			m_values[index] = normalizedVal;

			// setModified applies only to dataview fields. setMode(UPDATE) changes the mode only
			// from NONE.
			if (issueModify) {
				// update record state
				if (fld.isPartOfDataview())
					setModified();

				context.setRefreshing(true);

				// set Update mode
				setMode(RowOperation.UPDATE);
			}

		} else
			Logger.getInstance().errorWithTrace(
					"in Record.setFieldValue() illegal field index: " + index);
	}

	/**
	 * For example, with size 5, "abcdefg" becomes "abcde". Multi-byte text is cut by display
	 * width, except in UNICODE fields.
	 */
	protected String normalizeValue(String value, boolean setNull, Field fld) {
		if (value == null || setNull == true) {
			value = fld.getNullValue();

			// set default value
			if (value == null)
				value = fld.getTypedValue();
		}

		int fieldLength = fld.getSize();
		if (TextWidth.isMultiByte() && fld.getType() != FieldType.UNICODE) {
			// fit database field length to display
			if (value != null && TextWidth.displayWidth(value) > fieldLength)
				value = TextWidth.leftByWidth(value, fieldLength);
		} else {
			// fit database field length to display
			if (value != null && value.length() > fieldLength)
				value = value.substring(0, fieldLength);
		}
		return value;
	}

	protected final void setModified() {
		m_modified = true;
	}

	public final void clearModified() {
		m_modified = false;
	}

	protected final void markDirty() {
		m_dirty = true;
	}

	public final void clearDirty() {
		m_dirty = false;
	}

	/**
	 * get the field value as string (raw representation)
	 */
	@Override
	public final String getText(int index) {
		// An out-of-range index gives null instead of throwing, and buildFieldData turns that into
		// an exception.
		return (index >= 0 && index < m_values.length) ? m_values[index]
				: null;
	}

	/**
	 * copy record's fields
	 */
	public final Record copyRecord() {
		// A shallow copy: the value and flag arrays and the field list are shared, so writes
		// through one record show in the other.
		Record copy = new Record();
		copy.m_locked = m_locked;
		copy.m_readOnly = m_readOnly;
		copy.m_addAfter = m_addAfter;
		copy.m_skipped = m_skipped;
		copy.m_fromDb = m_fromDb;
		copy.m_dbPos = m_dbPos;
		copy.m_hidden2 = m_hidden2;
		copy.m_originalId = m_originalId;
		copy.order = order;
		copy.selected = selected;
		copy.valid = valid;
		copy.nullable = nullable;
		copy.keepFlag = keepFlag;
		copy.m_dbPosition = m_dbPosition;
		copy.type = type;
		copy.m_modified = m_modified;
		copy.hidden = hidden;
		copy.m_enabled = m_enabled;
		copy.m_dirty = m_dirty;
		copy.context = context;
		copy.fields = fields;
		copy.m_values = m_values;
		copy.m_flags = m_flags;
		copy.m_originalFlags = m_originalFlags;
		copy.m_parentRecord = m_parentRecord;
		copy.m_addAfterRecord = m_addAfterRecord;
		copy.m_provider = m_provider;
		return copy;
	}

	/**
	 * clone record (not as reference)
	 */
	public final Record cloneRecord() {
		Record copy;
		try {
			copy = (Record) this.clone();
		} catch (CloneNotSupportedException e) {
			copy = copyRecord();
		}
		// The arrays and field list are replaced with copies, so the clone owns its own state.
		copy.m_values = m_values.clone();
		copy.m_flags = m_flags.clone();
		copy.m_originalFlags = m_originalFlags.clone();
		copy.fields = (ReferenceList) fields.copy();
		return copy;
	}

	/**
	 * copy data from od record
	 */
	protected final void copyFromWithId(Record prev, boolean fromEmpty, int id) {

		copyFrom(prev, fromEmpty);

		setId(id);
	}

	/**
	 * copy data from record
	 */
	protected final void copyFrom(Record prev, boolean fromEmpty) {

		order = prev.order;
		m_originalId = prev.m_originalId;

		// The mode is copied only when task direction P is not active, and setMode's transition
		// rules still apply.
		if (!context.getTaskInstance().isDirectionActive('P')) {
			setMode(prev.type);
		}
		m_addAfter = prev.m_addAfter;

		// copy only non-virtual fields
		if (fromEmpty) {
			for (int cnt = 0; cnt < getMetaData().getFieldCount(); cnt++) {
				if (!((Field) (prev.getMetaData().getField(cnt))).isVirtual()) {
					m_values[cnt] = prev.m_values[cnt];
					m_flags[cnt] = prev.m_flags[cnt];
					m_originalFlags[cnt] = prev.m_originalFlags[cnt];
				}
			}
		} else { // copying the record fields
			m_values = prev.m_values;
			m_flags = prev.m_flags;
			m_originalFlags = prev.m_originalFlags;
		}

		m_modified = prev.m_modified;

		context = prev.context;
		m_fromDb = prev.m_fromDb;
		m_dirty = prev.m_dirty;

		// setSortList copies the list and reapplies the tree states.
		setSortList(prev.fields);

		// don't let the record refer to itself
		if (!(prev.m_parentRecord == this))
			m_parentRecord = prev.m_parentRecord;
		if (!(prev.m_addAfterRecord == this))
			m_addAfterRecord = prev.m_addAfterRecord;
		return;
	}

	/**
	 * check whether the field data of the other record is the same
	 * 
	 * @param other
	 * @return
	 */
	public final boolean isSameAs(Record other, boolean regularMode, boolean check_nvalue_flag) {

		int fieldCount = getFieldCount(regularMode);
		int firstIdx = getFirstIndex(regularMode);

		if (this == other)
			return true;

		FieldsTable fstab = getMetaData();

		// compare field counts
		try {
			// Any exception during the comparison makes the records count as different.
			if (other.getFieldCount(regularMode) != fieldCount)
				return false;

			// compare field data
			if (other.getFirstIndex(regularMode) != firstIdx)
				return false;

			for (int idx = firstIdx; idx < firstIdx + fieldCount; idx++) {
				Field fld = (Field) fstab.getField(idx);
				// With check_nvalue_flag set, fields that are not part of the dataview are
				// ignored.
				if (check_nvalue_flag && !fld.isPartOfDataview())
					continue;

				if (!isFieldEqual(other, idx))
					return false;
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	public final boolean isFieldEqual(Record other, int i) {
		FieldsTable fstab = getMetaData();

		FieldBase fld = fstab.getField(i);
		FieldType type = fld.getType();
		return ExpressionEvaluator.compareValues(getText(i), isNull(i), type,
				other.getText(i), other.isNull(i), type);
	}

	/**
	 * @return the originalId
	 */
	protected final int getOriginalId() {
		return m_originalId;
	}

	/**
	 * @param parentRecord
	 *            the parent record to set
	 */
	protected final void setParentRecord(Record parentRecord) {
		this.m_parentRecord = parentRecord;
	}

	protected final void setAddAfterRecord(Record m_addAfterRecord) {
		this.m_addAfterRecord = m_addAfterRecord;
	}

	public final Record getAddAfterRecord() {
		return m_addAfterRecord;
	}

	public final Record getParentRecord() {
		return m_parentRecord;
	}

	/**
	 * @return the fields
	 */
	protected final ReferenceList getSortList() {
		return fields.copy(); // create copy of the list
	}

	/**
	 * @param fields
	 *            the fields to set
	 */
	protected final void setSortList(ReferenceList fields) {
		releaseMetaData(); // release previous list
		this.fields = fields.copy();
		applyTreeStates();
	}

	public final boolean hasUnsavedFields() {
		int cnt = getMetaData().getFieldCount();
		for (int fld = 0; fld < cnt; fld++) {

			// Bit 4 is the bit isFieldModified reads. Only non-virtual fields count.
			if ((m_flags[fld] & 4) == 4) {
				if ((!((Field) getMetaData().getField(fld)).isVirtual())) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		try {
			// onViewCreation is true, so the mode and the unchanged-field marks are left alone. In
			// regular mode the 0x20 bits are still cleared. Exceptions are printed, and the
			// partial text is returned.
			writeRecordXml(sb,
					(context.getCurrRecOrFail()
							.getId() == order) ? true : false, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	public final void setEnabled(boolean enabled) {
		m_enabled = enabled;
	}

	/**
	 * calculate the length of record by summation of fields room
	 * 
	 * @return
	 */
	protected final int getTotalLength() {
		// For example, sizes 10, 4 and 8 give 22.
		int ret = 0;
		for (int cnt = 0; cnt < getMetaData().getFieldCount(); cnt++) {
			ret = ret + ((Field) getMetaData().getField(cnt)).getSize();
		}
		return ret;
	}

	public final String getDbPos() {
		return m_dbPos;
	}

	public final void loadDbPos() {
		LinkTable links = context.getTaskInstance().getLinks();
		if (links != null)
			m_dbPosition = links.toKey();
	}

	public final void setHidden(boolean hidden2) {
		m_hidden2 = hidden2;
	}

	public final boolean isHidden() {
		return m_hidden2;
	}


	public final boolean isSkipped() {
		return m_skipped;
	}
	
	public final void setSkipped(boolean skipped) {
		m_skipped = skipped;
	}

	public final boolean isFromDb() {
		return m_fromDb;
	}

	public final void setFromDb(boolean fromDb) {
		m_fromDb = fromDb;
	}

	public final void setWriteEnabled(boolean writeEnabled) {
		// Disabling write also marks the record as from the database; enabling does not clear that
		// mark.
		if (!writeEnabled) setFromDb(true);
		valid = writeEnabled;
	}
	

	public final void setTrackable(boolean trackable) {
		nullable = trackable;
	}


	
	public final void setMode(RowOperation mode) {
		switch (mode) {
		case NONE:
		case INSERT:
		case UPDATE:
		case DELETE:
			// Only two transitions take effect: from NONE to any mode, and from UPDATE to DELETE.
			// For example, INSERT followed by UPDATE stays INSERT.
			if ((type == RowOperation.NONE) || (
					(type == RowOperation.UPDATE) && (mode == RowOperation.DELETE)))
				type = mode;
			break;
		default:
			Logger.getInstance().errorWithTrace("in Record.setMode(): illegal mode: " + mode);
			break;
		}
	}

	public final void resetMode() {
		type = RowOperation.NONE;
	}

	@Override
	public final void clear() {
		hidden = false;
	}

	/**
	 * mark this record as new record
	 */
	public final void markNew() {
		hidden = true;
	}

	/**
	 * encodes the value and escapes the XML specific characters
	 */
	public static String formatXmlValue(String value, FieldType fldType,
			FieldType contentType, boolean isSingleByte) {
		return XmlCursor.escape(
				RecordFieldCodec.encodeFieldData(value, fldType, contentType, isSingleByte).toString());
	}

	/**
	 * passes the referenced values to the controls of their fields
	 */
	public final void applyTreeStates() {
		FormControl form = (FormControl) (context.getTaskInstance().getForm());
		if (form == null || fields == null)
			return;
		Iterator<FieldRef> it = ((Iterable<FieldRef>) (Iterable) fields).iterator();
		while (it.hasNext()) {
			FieldRef ref = it.next();
			int index = ref.index;
			ControlNode fldCtrl = (ControlNode) form.getControlByField(index);
			if (fldCtrl != null)
				fldCtrl.setFieldIndex(ref.getTarget().getFlags());
		}
	}

	/**
	 * resets the referenced values of the controls of the fields
	 */
	public final void resetTreeStates() {

		FormControl form = (FormControl) (context.getTaskInstance().getForm());
		if (form == null || fields == null)
			return;
		Iterator<FieldRef> it = ((Iterable<FieldRef>) (Iterable) fields).iterator();
		while (it.hasNext()) {
			FieldRef ref = it.next();
			int index = ref.index;
			ControlNode fldCtrl = (ControlNode) form.getControlByField(index);
			if (fldCtrl != null){
				// -2 replaces the value that applyTreeStates set.
				fldCtrl.setFieldIndex(-2);
			}
			}
	}

	@Override
	public int compareTo(Object other) {
		Record record = (Record) other;
		KeyTag key = null;
		int res = 0;
		ArrayList<FieldBase> keylist = null;
		// Without a key the result is -1 whatever the order of the operands.
		key = m_provider.findKey(m_provider.getVersion());
		if (key == null)
			return -1;
		
		keylist = key.getColumns();
		for (int i = 0; i < keylist.size(); i++) {
			FieldBase field = keylist.get(i);
			int fieldIdx = field.getFieldIndex();
			// case that both are null is treat as equal
			if (isNull(fieldIdx) && record.isNull(fieldIdx))
				continue;
			// A null value sorts after a non-null one.
			if (isNull(fieldIdx) && !record.isNull(fieldIdx))
				return 1;
			if (!isNull(fieldIdx) && record.isNull(fieldIdx))
				return -1;

			com.torrazo.unipaas.management.expression.ExpressionEvaluator.ExpressionValue res1 = null, res2 = null;
			try {
				res1 = new com.torrazo.unipaas.management.expression.ExpressionEvaluator.ExpressionValue(
						field.getType(), false, getText(fieldIdx));
				res2 = new com.torrazo.unipaas.management.expression.ExpressionEvaluator.ExpressionValue(
						field.getType(), false, record.getText(fieldIdx));
				res = ExpressionEvaluator.compare(res1, res2, false);
				if (res != 0)
					break;
			} catch (ExpressionEvaluator.EvaluationException e) {
				// A failed field comparison is logged, and the loop moves on to the next key
				// column.
				Logger.getInstance().errorWithTrace(" in Record.CompareTo null value was reached");
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return res;
	}

	@Override
	public void setValueAt(int fieldNum, int valId) {
		DcValues value = context.getDcValues(valId);
		FieldRef fldReference = new FieldRef(fieldNum, value);

		// The no-argument constructor leaves the list null, so it is created on first use.
		if (fields == null)
			fields = new ReferenceList();
		fields.addItem(fldReference);
	}

	/**************** protected interface ****************/

	/**
	 * add flag to the field
	 */
	protected final void addFlag(int index, byte flag) {
		validateIndex(index);
		m_flags[index] |= flag;
		// The 0x10 bit is also stored in the originals, which every written flag string ORs back
		// in. A later removeFlag of 0x10 therefore does not hide it in the output.
		if (flag == 16)
			m_originalFlags[index] |= flag;
	}

	/**
	 * remove flag to the field
	 */
	public final void removeFlag(int index, byte flag) {
		validateIndex(index);
		m_flags[index] &= ~flag;
	}

	/**
	 * clears the original flags of all fields
	 */
	public final void clearFieldStates() {
		// Both flag arrays are sized from the field count, so they have the same length.
		for (int cnt = 0; cnt < m_flags.length; cnt++) {
			m_originalFlags[cnt] = (byte) 0;
		}
	}

	/**
	 * removes the flag from all non-virtual fields
	 */
	public void applyFlag(byte flag) {

		for (int cnt = 0; cnt < m_flags.length; cnt++)
			if (!((Field) getMetaData().getField(cnt)).isVirtual())
				removeFlag(cnt, flag);
	}

	/**
	 * clears the original flags of the field
	 */
	public final void clearFieldState(int index) {
		if (m_originalFlags != null && index < getMetaData().getFieldCount() && index >= 0)
			m_originalFlags[index] = 0;
		return;
	}

	/**
	 * validate field index
	 * 
	 * @param index
	 *            (of the field)
	 */
	protected void validateIndex(int index) {
		try {
			if (m_flags == null || index >= getMetaData().getFieldCount() || index < 0) {
				throw new Exception("Cannot find flags");
			}
		} catch (Throwable throwable) {
				throw rethrow(throwable);
		}
	}

	/**
	 * set record mode and mark an inserted record as new
	 * 
	 * @param mode
	 */
	public final void setModeAndInit(RowOperation mode) {

		Task task = context.getTaskInstance();

		// determine the mode
		if (mode == RowOperation.NONE) {
			Record currRec = context.getCurrRecOrFail();
			boolean isCurrentRecord = (currRec != null && currRec.getId() == order) ? true : false;
			
			// determine add mode
			if (context.getTaskInstance().getMode() == 'C') {
				if (!isCurrentRecord || task.isFrozen() || !task.isUpdateEnabled() ||
						context.isEmptyDataview())
					mode = RowOperation.INSERT;
				else
					mode = RowOperation.UPDATE;
			} else {
				mode = RowOperation.UPDATE;
			}
		}

		// set the record mode
		setMode(mode);

		// markNew follows the resolved mode even when setMode ignored it.
		if (mode == RowOperation.INSERT)
			markNew();
	}

	/**
	 * @param keepFlag
	 *            the keepFlag to set
	 */
	public final void setKeep(boolean keepFlag) {
		this.keepFlag = keepFlag;
	}

	protected final boolean isKeep() {
		return keepFlag;
	}

	/**
	 * @param selected
	 *            the selected to set
	 */
	public final void setSelected(boolean selected) {
		this.selected = selected;
	}

	public final boolean isSelected() {
		return selected;
	}

	/**
	 * releases the field references of the record
	 */
	protected final void releaseMetaData() {
		if (fields != null) {
			fields.perform();
		}
	}

	@Override
	public boolean isNull(int index) {
		try {
			// For a bad index the error is printed, and the array access below still throws.
			validateIndex(index);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (m_flags[index] & 1) == 1;
	}

	public final boolean isFieldModified(int index) {
		validateIndex(index);
		return (m_flags[index] & 4) == 4;
	}

	/**
	 * Returns if field state is ReadOnly
	 */
	@Override
	public boolean isReadOnly(int index) {
		validateIndex(index);
		return (m_flags[index] & 0x40) == 0x40;
	}

	public Record() {
		super();
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	protected boolean m_enabled = true;
	
	private String[] m_values;
	protected byte[]  m_flags;
	protected byte[]  m_originalFlags; // original field flags, the 0x10 flag is kept here
	protected TableCache m_provider;
	protected boolean m_fromDb;
	private boolean m_locked;
	private boolean m_readOnly;
	protected int  	 m_addAfter;
	protected boolean    m_skipped;
	protected boolean    m_hidden2;
	protected int		 	 m_originalId;
	protected boolean	 selected;
	protected String	 m_dbPos; 		// db_pos attribute parsed from the xml
	protected boolean  m_dirty;
	public boolean xmlFormat;  // values are parsed as raw bytes
	protected boolean m_modified;
	protected String m_dbPosition;	 // position taken from the task links, written as db_pos
	protected boolean keepFlag;
	protected Record m_parentRecord;
	protected Record  m_addAfterRecord;
}
