package com.torrazo.unipaas.management.gui;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.ResizableList;
import com.torrazo.richclient.control.Control;
import com.torrazo.richclient.control.ControlParent;
import com.torrazo.richclient.control.Property;
import com.torrazo.richclient.data.Task;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.FieldTypes.FieldTypeChecks;
import com.torrazo.support.IntParser;
import com.torrazo.support.Logger;
import com.torrazo.support.MiscUtils;
import com.torrazo.support.StringUtils;
import com.torrazo.support.TextWidth;
import com.torrazo.support.MagicConstants.DeploymentMode;
import com.torrazo.support.MagicConstants.ItemLimit;
import com.torrazo.markup.XmlCursor;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.PropertyDispatcher;
import com.prirara.java.elemnts.Bounds;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.low.WindowStyleHandler;
import com.torrazo.unipaas.link.ObjectRef;
import com.torrazo.unipaas.management.data.BlobType;
import com.torrazo.unipaas.management.data.DataField;
import com.torrazo.unipaas.management.data.DataView;
import com.torrazo.unipaas.management.data.DcValues;
import com.torrazo.unipaas.management.data.FieldBase;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.data.VectorType;
import com.torrazo.unipaas.management.task.TaskBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public abstract class ControlProperty extends Control implements GuiContext
{
	private boolean						dataCtrl;
	private BaseForm					page;
	private boolean						itemsValid;
	private boolean						horAlignInherited;
	private boolean						prop71Set;
	private boolean						marked;
	private boolean						pending;
	private boolean						forced;
	private String						lastValue;
	private String						linkedParent;
	private boolean						rangeDirty;
	private String						text;
	private ValidationDetails			cachedTag;
	private boolean						updatable;
	private boolean						readOnlyFlag;
	private boolean						autoTrimmed;
	private ObjectRef					pictureDef;

	protected int						rowIndex;

	protected DataField					dataField;

	protected DataField					nodeIdField;

	protected DataField					parentNodeIdField;

	protected ArrayList<ControlProperty>	siblings;			// sibling controls of the same radio

	// items in combobox , radio buttons...
	protected ResizableList				items;

	protected ResizableList				itemIndexes;		// keep index of items

	protected ResizableList				itemValues;

	protected ResizableList				itemObjects;

	protected ResizableList				changedFlags;		// flags for visual cues of changes

	protected ResizableList				selectedIndex;		// combos

	protected boolean					organized;

	protected boolean					dirty;

	protected boolean					textArea;

	protected ResizableList				displayItems;

	protected ControlProperty			parentTable;		// link to the table of a column

	protected Picture					format;				// control's picture definition

	protected ResizableList				flags;				// flags for stored value

	protected ResizableList				values;				// stored values

	protected int						skipType;

	private String						rawValue;
	private int							ownIndex					= -1;
	private boolean						initialized					= true;
	private int							controlId					= -1;
	private int							parentIndex					= -1;
	private String						pendingText					= "";
	private int							fieldIndex					= -2;
	private String[]					itemKeys					= null;
	private String[]					itemNames					= null;
	private ArrayList<ControlProperty>	children					= new ArrayList<ControlProperty>();

	// collection of properties
	protected PropTable					properties;

	public ObjectRef getPictureDef()
	{
		return this.pictureDef;
	}

	/***
	 * Constructor - only for subclasses
	 */
	protected ControlProperty()
	{
		super();
	}

	public final boolean isMarked()
	{
		return marked;
	}

	public final void setMarked(final boolean marked)
	{
		this.marked = marked;
	}

	public final boolean isPending()
	{
		return pending;
	}

	public final void setPending(final boolean pending)
	{
		this.pending = pending;
	}

	protected ControlProperty(GuiEnums.ControlType ctrlType, BaseForm mrec, int ctlIdx)
	{
		this();
		attachPage(mrec);

		setControlType(ctrlType);

		ownIndex = ctlIdx;
		parentIndex = ctlIdx;

		// allocate property collection to save all properties
		properties = new PropTable(this);

		initBuffers(); // allocate buffers to hold data per row (in subforms)
	}

	protected final void setPage(BaseForm mrec)
	{
		this.page = mrec;

		this.setParent((ControlParent) page);
	}

	public final boolean isHorAlignInherited()
	{
		return horAlignInherited;
	}

	public final boolean isUpdatable()
	{
		return this.updatable;
	}

	public final void setUpdatable(final boolean updatable)
	{
		this.updatable = updatable;
	}

	public final boolean isReadOnlyFlag()
	{
		return this.readOnlyFlag;
	}

	public final void setReadOnlyFlag(final boolean readOnly)
	{
		this.readOnlyFlag = readOnly;
	}

	/** whether the user can't change the control's value; the runtime control adds its own reasons */
	public boolean isReadOnly()
	{
		return this.readOnlyFlag;
	}

	public final boolean isAutoTrimmed()
	{
		return this.autoTrimmed;
	}

	public final void setAutoTrimmed(final boolean autoTrimmed)
	{
		this.autoTrimmed = autoTrimmed;
	}

	public boolean hasProperty(int id)
	{
		return properties != null && properties.findById(id) != null;
	}

	/**
	 * Returns the property, creating a default one when it is not in the table yet
	 */
	@Override
	public Property findItem(int id)
	{
		Property prop = null;
		if (properties != null)
		{
			prop = properties.findById(id);
			if (prop == null)
			{
				try
				{
					prop = DefaultValues.createDefinition(id, 'C', this);
					if (prop != null)
					{
						properties.addProp(prop, false);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return prop;
	}

	/**
	 * Returns the property only if it is already in the table
	 */
	public Property peekProperty(int id)
	{
		return properties != null ? properties.findById(id) : null;
	}

	@Override
	public BaseForm getRunContext()
	{
		return this.page;
	}

	@Override
	public int getProgramIndex()
	{
		return getManager().getProgramIndex();
	}

	@Override
	public boolean isDesignMode()
	{
		return this.initialized;
	}

	@Override
	public String evaluate(int expId, FieldType resType, int length, boolean unicode, FieldType cellType, boolean flag, Holder<Boolean> wasEvaluated)
	{
		return getManager().evaluate(expId, resType, length, unicode, cellType, flag, wasEvaluated);
	}

	private void attachPage(BaseForm mrec)
	{
		setPage(mrec);
	}

	protected void initBuffers()
	{
		if (this.initialized)
		{
			if (hasItems())
			{
				selectedIndex = new ResizableList();
			}

			values = new ResizableList();
			changedFlags = new ResizableList();

			items = new ResizableList();
			displayItems = new ResizableList();
			itemValues = new ResizableList();
			itemObjects = new ResizableList();
			flags = new ResizableList();

			itemIndexes = new ResizableList();

			if (!isIndexed())
			{
				clearRow(1);
			}
		}
	}

	public void attachChild(ControlProperty ctrlChild, int ctlIdx, boolean loadedFromXml)
	{
		if (loadedFromXml)
		{
			ctrlChild.onAfterLoad();
		}

		try
		{
			ClientManager.setFocusControl(ctrlChild, ctlIdx);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * resize the per-row buffers
	 * 
	 * @param nMaxRows
	 */
	public void clearRow(int nMaxRows)
	{
		values.resize(nMaxRows);
		flags.resize(nMaxRows);

		changedFlags.resize(nMaxRows);
		items.resize(nMaxRows);

		displayItems.resize(nMaxRows);
		itemValues.resize(nMaxRows);
		itemIndexes.resize(nMaxRows);
		itemObjects.resize(nMaxRows);
		if (hasItems())
		{
			selectedIndex.resize(nMaxRows);
		}

		properties.applyMode(nMaxRows);
	}

	public void fillData(BaseForm mrec, int rowIndex)
	{
		if (!(getRunContext() != null))
		{
			attachPage(mrec);
		}
		this.rowIndex = rowIndex;

		// loop till end tag
		while (handleTag(ClientManager.getDataStore().getTagName()))
		{
			;
		}
		if (isRichEdit() && dataType.ordinal() != 0)
		{
			rawValue = "";
		}
		if ((rawValue != null) && (dataType.ordinal() != 0))
		{
			setRawValue(rawValue);
		}
		else
		{
			switch (getControlType())
			{
				case CTRL_TYPE_IMAGE:
				case CTRL_TYPE_BROWSER:
				case CTRL_TYPE_BUTTON:
					if (dataType.ordinal() == 0)
					{
						dataType = FieldType.ALPHA;
					}
					break;

				case CTRL_TYPE_TABLE:
				case CTRL_TYPE_COLUMN:
				case CTRL_TYPE_SUBFORM:
				case CTRL_TYPE_GROUP:
				case CTRL_TYPE_FRAME_SET:
				case CTRL_TYPE_FRAME_FORM:
				case CTRL_TYPE_CONTAINER:
				case CTRL_TYPE_LINE:
				case CTRL_TYPE_RICH_TEXT:
				case CTRL_TYPE_DOTNET:
					break;

				default:
					ClientEventHub.logDebug(String.format("in MgControlBase.fillData(): missing" + " datatype or picture string" + " for control: %s",
							getControlName()));
					break;
			}

		}

		if (isTable())
		{
			getRunContext().setTableControl(this);
		}
		else if (isTree())
		{
			getRunContext().setDefaultControl(this);
		}

		initBuffers();

		if (isContainer())
		{
			this.getRunContext().setHeaderControl(this);
		}

		if (isFrameForm())
		{
			this.getRunContext().setFooterControl(this);
		}
	}

	/**
	 * Handles a tag of the control's data
	 */
	protected boolean handleTag(String name)
	{

		boolean res = false;

		if (name != null)
		{
			if (name.equals("prop"))
			{
				if (null == properties)
				{
					properties = new PropTable(this);
				}
				// load properties
				properties.loadProps(this, 'C');

				// cache this value
				Property prop71 = findItem(71);
				if (prop71 != null)
				{
					prop71Set = prop71.getValueBoolean() == true ? true : false;
				}
			}
			else if (name.equals("control"))
			{
				readControlTag();
			}
			else if (name.equals("SourceTable"))
			{
				readSourceTable();
			}
			else if (name.equals("/control"))
			{
				ClientManager.getDataStore().skipTag(); // the control always ends with the "/control" tag
				return res;
			}
			else
			{
				ClientEventHub
						.logDebug(String.format("There is no such tag in Control. Insert else if to MgControlBase.initInnerObjects for %s", name));
				return res;
			}
			// tag handled successfully
			res = true;
		}

		return res;
	}

	void readSourceTable()
	{
		final XmlCursor xmlData = ClientManager.getDataStore();

		xmlData.skipTag();

		String pic = xmlData.readElement().trim();

		pictureDef = ObjectRef.parse(pic);

		xmlData.skipTag();
	}

	/**
	 * read the control tag attributes
	 */
	private void readControlTag()
	{
		int nEnd = ClientManager.getDataStore().getText().indexOf(">", ClientManager.getDataStore().getPosition());

		if ((nEnd != -1) && (nEnd < ClientManager.getDataStore().getText().length()))
		{
			String sAtr = ClientManager.getDataStore().readText(nEnd);

			// point to start of tag attribs
			int nStart = sAtr.indexOf("control") + "control".length();
			ClientManager.getDataStore().advance(nStart);

			// split the attributes into name, value pairs
			ArrayList<String> sAtribs = XmlCursor.splitTokens(ClientManager.getDataStore().readText(nEnd), "\"");

			for (int i = 0; i < sAtribs.size(); i = i + 2)
			{
				applyAttribute(sAtribs.get(i), sAtribs.get(i + 1));
			}

			// position on the next tag
			ClientManager.getDataStore().setPosition(nEnd + 1);
		}
		else
		{
			ClientEventHub.logDebug("in MgControlBase.FillName() out of string bounds");
		}
	}

	/**
	 * Template method, to be overridden in sub classes
	 * 
	 * @param sName
	 * @param sValue
	 * @return true iff attribute found and handled
	 */
	protected boolean applyAttribute(String sName, String sValue)
	{
		boolean bHandled = true;

		if (sName.equals("type"))
		{
			setControlType(GuiEnums.ControlType.fromValue(sValue.charAt(0)));

		}
		else
			if (sName.equals("data_ctrl"))
			{
				dataCtrl = XmlCursor.parseBoolean(sValue);
			}
			else
				if (sName.equals("text_area"))
				{
					textArea = XmlCursor.parseBoolean(sValue);

				}
				else
					if (sName.equals("linked_parent"))
					{
						setParentIndex(XmlCursor.parseInteger(sValue));

					}
					else
						if (sName.equals("container"))
						{
							linkParent(XmlCursor.parseInteger(sValue));

						}
						else
							if (sName.equals("id"))
							{
								controlId = XmlCursor.parseInteger(sValue);
							}
							else
								if (sName.equals("horAligmentIsInherited"))
								{
									this.horAlignInherited = XmlCursor.parseInteger(sValue) == 1 ? true : false;
								}
								else if (sName.equals("layer"))
								{
									// the tab page of a tab's child, the position of a table's column (getIndex)
									setIndex(XmlCursor.parseInteger(sValue));
								}
								else
								{
									bHandled = false;
								}

		return bHandled;
	}

	public void setImageFileName(String v)
	{
		if (v == null)
		{
			v = "";
		}

		Property prop89 = findItem(89);
		String p = ClientEventHub.formatDisplay(v);

		Property prop487 = findItem(487);

		try
		{
			// For server deployment the file name is resolved against the task
			if ((prop487 == null) || (prop487.getValueInt() == DeploymentMode.SERVER.getCode()))
			{
				v = ((Task) this.getRunContext().getTaskContext()).getLocalFile(p);
			}
			else
			{
				v = p;
			}

			PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_IMAGE_FILE_NAME, this, getCurrentRow(false), v, prop89.getValueInt());
		}
		catch (Exception e)
		{
			Logger.getInstance().error(e);
		}
	}

	public void setMobileImageList(String v)
	{
		if (v == null)
		{
			v = "";
		}

		String p = ClientEventHub.formatDisplay(v);
		String file = null;
		if (!p.startsWith("@"))
		{
			file = ((Task) this.getRunContext().getTaskContext()).getLocalFile(p);
		}
		else
		{
			file = p;
		}
		PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_MOBILE_IMAGE_LIST_FILE_NAME, this, getCurrentRow(false), file, getRunContext().pbImagesNumber);
	}

	/**
	 * @param nIndex
	 */
	private void linkParent(int nIndex)
	{
		ControlProperty pControl = null;

		ownIndex = nIndex;

		if (ownIndex != -1)
		{
			pControl = getRunContext().getControl(ownIndex);
		}

		if (pControl != null)
			if (pControl.getControlType() == GuiEnums.ControlType.CTRL_TYPE_TABLE)
			{
				parentTable = pControl;
			}

		// indexed if inside a table and not a column
		setIndexed((null != parentTable) && (!isColumn()));
	}

	protected ArrayList<ControlProperty> getChildren()
	{
		return this.children;
	}

	public boolean hasBinding()
	{
		return isIndexed() || isTree();
	}

	/**
	 * get the current row of the control: the selected row for indexed controls (and trees when asked), otherwise 0
	 * 
	 * @return int
	 */
	public int getCurrentRow(boolean isTreeCall)
	{
		int currentIndex = 0;

		if (isIndexed() || (isTreeCall && isTree()))
		{
			currentIndex = getRunContext().getSelectedRow();
		}
		return currentIndex;
	}

	public boolean isLocked()
	{
		return (isText() || isRichEdit() || (isTree() && getManager().hasFlag(8192)));
	}

	public boolean canShow()
	{
		boolean visible = getFlag(61, true);

		if (visible)
		{
			visible = isActionAllowed(61);
		}
		return visible;
	}

	public boolean canEnable()
	{
		boolean enabled = getFlag(62, true);

		if (enabled)
		{
			enabled = isActionAllowed(62);
		}

		return enabled;
	}

	public boolean hasListSelection()
	{
		boolean hasSelection = false;

		boolean fldDef = getFlag(53, true);

		boolean itemDefault = (getManager().getMode() != 'E');
		boolean force = getFlag(60, false);
		boolean selectable = fldDef && (itemDefault || force);

		if (selectable && dataField != null)
		{
			if (dataField.isDbModifiable() || getManager().getMode() == 'C')
			{
				hasSelection = true;
			}
		}
		else
		{
			hasSelection = selectable;
		}

		return hasSelection;
	}

	public boolean isProp71Set()
	{
		return prop71Set;
	}

	public TaskBase getManager()
	{
		return getRunContext().getTaskContext();
	}

	protected DcValues getFieldDef()
	{
		DataView thisTable = getManager().getTableInfo();
		DcValues retVal = null;
		if (fieldIndex == -2)
		{
			if (dataType == FieldType.BLOB_VECTOR)
			{
				retVal = thisTable.getAllValues();
			}
			else
			{
				retVal = thisTable.getDefaultValues();
			}
		}
		else if (fieldIndex > -1)
		{
			retVal = thisTable.getDcValues(fieldIndex);
		}
		return retVal;
	}

	/** return stored flag of the current row */
	public boolean getChangedFlag()
	{
		int ix = getCurrentRow(true);
		Object objChanged = flags.get(ix);
		boolean changedFlag;
		if (objChanged == null)
		{
			changedFlag = false;
			flags.set(ix, false);
		}
		else
		{
			changedFlag = ((Boolean) objChanged).booleanValue();
		}
		return changedFlag;
	}

	protected void setStoredFlag(boolean flag)
	{
		flags.set(getCurrentRow(true), flag);
	}

	public void setRawValue(String value)
	{
		if (isButton())
		{
			rawValue = isImageButton() ? "261" : ClientEventHub.convertString(value);
		}
		else
		{
			rawValue = value;
		}

		format = new Picture(rawValue, dataType, getManager().getProgramIndex());

		if (dataCtrl && rawValue.indexOf(72) > -1)
		{
			format.checkHidden();
		}
	}

	public Picture getFormat()
	{
		return format;
	}

	public boolean isChanged()
	{
		return dirty;
	}

	public void setChanged(boolean v)
	{
		dirty = v;
	}

	public DataField getNodeIdField()
	{
		return nodeIdField;
	}

	/**
	 * get parent control (or the form if there is no parent)
	 * 
	 * @return
	 */
	public Object getParentOrSelf()
	{
		Object selfOrParentControl = getRunContext();
		if (ownIndex != -1)
		{
			selfOrParentControl = getRunContext().getControl(ownIndex);
		}
		else if (getRunContext().hasPlacementControl())
		{
			selfOrParentControl = getRunContext().getPlacementControl();
		}
		return selfOrParentControl;
	}

	public DataField getDataField()
	{
		return this.dataField;
	}

	public void setDataField(DataField dtField)
	{
		this.dataField = dtField;

		if (dtField != null)
		{
			this.dataField.addRecord(this);
		}
	}

	public void setFieldName(String name)
	{
		try
		{
			DataField field = findField(name);
			if (field == null)
			{
				throw new Exception("in MgControlBase.setField(): illegal field identifier: " + name);
			}
			dataField = field;
			dataField.addRecord(this);
		}
		catch (final Throwable t)
		{
			throw rethrowUnchecked(t);
		}
	}

	public void setType(FieldType dt)
	{
		if (dt != FieldType.MEMO)
			dataType = dt;
		else
			dataType = FieldType.ALPHA;
	}

	/** the caption that the control shows */
	public void setCaption(String caption)
	{
		setText(caption);
	}

	/** limits the length of the text the user can type in the control */
	public void setTextSizeLimit(int limit)
	{
		PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_TEXT_SIZE_LIMIT, this, getCurrentRow(false), Integer.valueOf(limit));
	}

	public void setRawValueForced(String v, int forcedInt)
	{
		rawValue = v;
		if (forcedInt > 0)
			forced = true;
	}

	public void setLinkedParent(String v)
	{
		linkedParent = v;
		cachedTag = null;
	}

	public void setSkipType(int v)
	{
		skipType = v;
	}

	public String getTypeName()
	{
		return FieldBase.defaultValueFor(dataType);
	}

	public ValidationDetails beginUpdate(String var, String val)
	{

		ValidationDetails tag;

		// no update occurrence for table and column
		if (!isTable() && !isColumn())
		{
			tag = newUpdate();

			tag.setText(val);
			tag.setLabel(var);
		}
		else
		{
			tag = null;
		}

		return tag;
	}

	private ValidationDetails newUpdate()
	{
		return cachedTag == null ? new ValidationDetails(text, text, linkedParent, format, this) : new ValidationDetails(cachedTag);
	}

	private DataField findField(String identifier)
	{

		return (DataField) getManager().resolvePointer(identifier);

	}

	public void setNodeIdField(String name)
	{
		try
		{
			DataField field = findField(name);
			if (field == null)
			{
				throw new Exception("in MgControlBase.setNodeId(): illegal nodeIdfield identifier: " + name);
			}
			nodeIdField = field;
		}
		catch (final Throwable t)
		{
			throw rethrowUnchecked(t);
		}
	}

	public void setParentNodeIdField(String name)
	{
		try
		{
			DataField field = findField(name);
			if (field == null)
			{
				throw new Exception("in MgControlBase.setNodeId(): illegal parentNodeIdfield" + " identifier: " + name);
			}
			parentNodeIdField = field;
		}
		catch (final Throwable t)
		{
			throw rethrowUnchecked(t);
		}
	}

	public boolean hasOwnIndex()
	{
		return ownIndex != -1 ? true : false;
	}

	/**
	 * update and return picture format
	 * 
	 * @param p
	 * @return
	 */
	public Picture updateFormat(String p)
	{
		if ((p != null) && isButton())
		{
			p = ClientEventHub.convertString(p);
		}
		if ((lastValue == null) || (!lastValue.equals(p)))
		{
			format = new Picture(p, dataType, getManager().getProgramIndex());
			lastValue = p;
		}
		return format;
	}

	/**
	 * parse the comma separated indexes held in the text
	 * 
	 * @return int[]
	 */
	public int[] parseIndexes()
	{
		int nFldDefResult[] = { -1 }; // represents an empty array
		String relVal = getText();

		if (!StringHelper.isNullOrEmpty(relVal))
		{
			String[] arr = relVal.split(",");
			nFldDefResult = new int[arr.length];

			for (int i = 0; i < arr.length; i++)
			{
				int val = Integer.parseInt(arr[i]);

				if (val < 0) // negative values are mapped to -1
					val = -1;

				nFldDefResult[i] = val;
			}

		}
		return nFldDefResult;
	}

	public boolean isMultipleSelect()
	{
		boolean bIsMultiple = false;
		if (isList())
		{
			Property selection = findItem(288);
			if (selection != null && selection.getValueInt() == GuiEnums.SelectionMode.MULTIPLE.getValue())
			{
				bIsMultiple = true;
			}
		}
		return bIsMultiple;
	}

	/**
	 * load the items of a row and find the indexes of a value in them
	 * 
	 * @param entry
	 *            - row index
	 * @param asString
	 *            - get indexes as string
	 * @return
	 */
	private int[] computeItems(String text, int entry, boolean asString)
	{
		boolean multi = isMultipleSelect();

		loadItems(entry);

		boolean isStringVector = getDataField() != null && getDataField().getFieldType() == FieldType.BLOB_VECTOR;

		return getFieldDef().findIndices(text, isStringVector, asString, (String[]) itemValues.get(entry), (NumericValue[]) itemObjects.get(entry), multi);
	}

	public boolean hasItems(int entry)
	{
		String[] rel = getItems(entry, false);
		return ((findItem(303) != null) && (rel != null) && (rel.length > 0));
	}

	public String[] getItems(int entry, boolean forceLoad)
	{
		if (forceLoad)
			loadItems(entry);
		return isTab() ? (String[]) displayItems.get(entry) : (String[]) items.get(entry);
	}

	private void clearItems(int index)
	{
		String[] clearedArr = new String[0];
		items.set(index, clearedArr);
		displayItems.set(index, clearedArr);
		itemValues.set(index, clearedArr);
		itemIndexes.set(index, clearedArr);
	}

	/**
	 * load the display items and the item values of a row from the items and data properties
	 * 
	 * @param entry
	 *            - the row index
	 */
	private void loadItems(int entry)
	{
		boolean fieldOK;

		String[] odd = { "\\\\", "\\-", "\\," };
		String[] even = { "XX", "XX", "XX" };

		TaskBase tb = getManager();

		DcValues source = tb.getTableInfo().getDcValues(fieldIndex);

		int editingState = getFieldSlot();
		try
		{
			String thereIsData = null;
			String relation = "";

			if (itemValues.get(entry) != null && (!isDataCtrl() || editingState == fieldIndex))
			{
				fieldOK = true;
			}
			else
			{
				String[] dcDisplayValues = source.getDisplayValues();

				Property itemProp = findItem(303);
				Property data = findItem(45);

				if (itemProp != null)
				{
					thereIsData = itemProp.getValue();
				}
				if (data != null)
				{
					relation = data.getValue();
				}

				if ((relation == null) || (StringUtils.trimTrailingSpaces(relation).length() == 0))
				{
					relation = "";
				}

				boolean displayFlag;
				if ((thereIsData != null) && (StringUtils.trimTrailingSpaces(thereIsData).length() != 0))
				{
					displayFlag = false;
				}
				else
				{
					if (isDataCtrl() && dcDisplayValues != null && dcDisplayValues.length != 0)
					{
						relation = "";
						thereIsData = "";
					}
					else
					{
						thereIsData = relation;
					}
					displayFlag = true;
				}

				if (dataType == FieldType.NUMERIC)
				{
					relation = StringUtils.replaceAll(relation, "\\-", "-");
				}

				String replacedRelation = StringUtils.replaceEach(relation, odd, even);
				String[] relationStringArr = StringUtils.splitLiteral(replacedRelation, ",");
				int nCount = replacedRelation.equals("") ? 0 : relationStringArr.length;
				String replacedData = StringUtils.replaceEach(thereIsData, odd, even);
				String[] thereIsDataArr = StringUtils.splitLiteral(replacedData, ",");
				int tCount = replacedData.equals("") ? 0 : thereIsDataArr.length;

				if ((nCount != tCount) && (tCount != 0))
				{
					ClientEventHub.logInfo(getControlName() != null && getControlName().length() > 0 ? "The number of items in the items list and display list" + " does not match for control: " + getControlName() : "The number of items in the items list and display list does not match");
					displayFlag = true;
					thereIsData = relation;
				}

				String[] itemVals = new String[nCount];
				itemValues.set(entry, itemVals);

				if ((dataType == FieldType.NUMERIC || dataType == FieldType.DATE || dataType == FieldType.TIME))
				{
					itemObjects.set(entry, new NumericValue[nCount]);
				}
				// set the actual displayed items
				String[] itemlist = splitItems(thereIsData, true, !displayFlag);
				displayItems.set(entry, itemlist);
				itemlist = splitItems(thereIsData, true, !displayFlag);
				items.set(entry, itemlist);

				int dataLength;
				if (getDataField() != null)
				{
					dataLength = getDataField().getSize();
				}
				else
				{
					dataLength = -1;
				}

				int markIdx = 0;
				fieldOK = true;

				for (int nItem = 0; nItem < nCount && fieldOK; nItem++)
				{
					String newValue;
					String processed;
					int comaIndex = replacedRelation.indexOf(',', markIdx);
					if (comaIndex == markIdx)
					{
						newValue = "";
						processed = "";
					}
					else if (comaIndex == -1)
					{
						newValue = relation.substring(markIdx);
						processed = replacedRelation.substring(markIdx);
					}
					else
					{
						newValue = relation.substring(markIdx, comaIndex);
						processed = replacedRelation.substring(markIdx, comaIndex);
					}

					markIdx = comaIndex + 1;
					switch (dataType)
					{
						case ALPHA:
						case MEMO:
						case UNICODE:
						case BLOB_VECTOR:
						{
							String trimmedValue = StringUtils.trimLeadingSpaces(newValue);
							String trimmedProcessed = StringUtils.trimLeadingSpaces(processed);
							if (trimmedProcessed.indexOf(92) >= 0)
							{
								StringBuilder trimedString = new StringBuilder();

								for (int j = 0; j < trimmedProcessed.length(); j++)
								{
									if (trimmedProcessed.charAt(j) != '\\')
									{
										trimedString.append(trimmedValue.charAt(j));
									}
									else if (j == trimmedProcessed.length() - 1)
									{
										trimedString.append(' ');
									}
								}
								trimmedValue = trimedString.toString();
							}
							String itemValue = StringUtils.escapeSpecialChars(trimmedValue, '\u0005');
							if (isComboOrList() || isTab())
							{
								itemValue = stripAmpersands(new StringBuilder(itemValue));
							}
							if (TextWidth.isMultiByte() && dataType == FieldType.ALPHA)
							{
								if ((dataLength != -1) && (TextWidth.displayWidth(itemValue) > dataLength))
									itemValue = TextWidth.leftByWidth(itemValue, dataLength);
							}
							else if ((dataLength != -1) && (itemValue.length() > dataLength))
							{
								itemValue = itemValue.substring(0, dataLength);
							}
							itemVals[nItem] = itemValue;
							break;
						}
						case NUMERIC:
						case DATE:
						case TIME:
						{
							Picture itemFormat = Picture.buildPicture(dataType, newValue, tb.getProgramIndex());

							fieldOK = validateNumeric(newValue);

							itemVals[nItem] = FieldFormatter.getInstance().formatFieldChar(newValue.trim(), relation, itemFormat, tb.getProgramIndex(), BlobType.TYPE_ISO_8859_1);
							((NumericValue[]) itemObjects.get(entry))[nItem] = new NumericValue(itemVals[nItem]);
							break;
						}
						case BOOLEAN:
							itemVals[nItem] = Integer.toString(1 - nItem);
							break;
						default:
							break;
					}
				}

				if (!fieldOK)
				{
					clearItems(entry);
				}
			}
		}
		catch (final Exception e)
		{
			fieldOK = false;
			clearItems(entry);
		}
		itemsValid = fieldOK;

	}

	public BaseForm getOwnerPage()
	{
		return getRunContext().getRootForm(); // the form at the top of the placements, never null
	}

	private void openUrl()
	{
		PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_URL, this, 0, text, 0);
	}

	public void openComboDropDown(int row)
	{
		if (canEditWith(true, false) && getCurrentRow(true) == row && hasListSelection())
		{
			PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.COMBO_DROP_DOWN, this, row, false);
			PropertyDispatcher.flushEvents();
		}
	}

	public void openDatePicker(int row)
	{
		PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.DATE_PICKER_OPEN, this, row, false);
		PropertyDispatcher.flushEvents();
	}

	public void openEditDialog(int row)
	{
		PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.EDIT_DIALOG_OPEN, this, row, false);
		PropertyDispatcher.flushEvents();
	}

	public String getDisplayText()
	{
		return toDisplayText(getText());
	}

	public String toDisplayText(String value)
	{
		if (!isCheckbox())
		{
			if (!isComboOrList() && !isTab() && !isRadio())
			{
				char contentType = dataField != null ? dataField.getContentType() : BlobType.TYPE_ISO_8859_1;
				value = FieldFormatter.getInstance().formatFieldChar(value, linkedParent, format, getManager().getProgramIndex(), contentType);
			}
			else
			{
				int row = getCurrentRow(true);
				if (row < 0)
				{
					row = 0;
				}
				String mapped;
				if ("".equals(value))
				{
					mapped = value;
				}
				else
				{
					mapped = mapItems(value, row);
				}
				if (mapped == null)
				{
					if (dataField != null)
					{
						mapped = dataField.getTranslatedNullDisplay();
					}
					else if (skipType > 0)
					{
						Holder<Boolean> wasEvaluated = new Holder<Boolean>(false);
						mapped = evaluate(skipType, dataType, format.getDisplayLength(), true, FieldType.SKIP, false, wasEvaluated);
					}
				}
				value = mapped;
			}
		}
		return value;
	}

	/**
	 * map the comma separated indexes to the item values
	 */
	private String mapItems(String indexes, int entry)
	{
		String result = "";
		loadItems(entry);
		String[] itemVals = (String[]) itemValues.get(entry);
		int length;
		if (itemVals != null)
		{
			length = itemVals.length;
		}
		else
		{
			length = 0;
		}
		for (int idx : mapItemsToIndexes(MiscUtils.parseIntArray(indexes)))
		{
			String item = idx >= length ? getFieldDef().getValue(idx - length) : idx >= 0 && idx < itemVals.length ? itemVals[idx] : "";
			if (result.length() > 0)
			{
				result = result + ",";
			}
			result = result + item;
		}
		if (dataType == FieldType.BLOB_VECTOR)
		{
			String[] cells = result.split(",");
			VectorType vector = new VectorType(getDataField());
			for (int i = 0; i < cells.length; i++)
			{
				vector.setValue(i + 1, cells[i], cells[i] == null);
			}
			result = vector.toString();
		}
		return result.equals("") ? null : result;
	}

	private void sendText()
	{
		MiscUtils.assertTrue(MiscUtils.isGuiThread());
		int row = getCurrentRow(true);
		String value = text;
		if (isButton())
		{
			value = ClientEventHub.convertString(text);
		}
		if (dataField == null)
		{
			PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_TEXT, this, row, value, 0);
		}
		else
		{
			try
			{
				PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_TEXT, this, row, value, (String) values.get(row < 0 ? 0 : row)); // the stored value, for the picker
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private void setOrigText(String value)
	{
		pendingText = value;
	}

	private void checkItem(int index)
	{
		if (siblings != null && index >= 0)
		{
			for (int i = 0; i < siblings.size(); i++)
			{
				siblings.get(i).sendChecked(-1, "0");
			}
		}
		sendChecked(index, "1");
		if (index != -999999)
		{
			updateField();
		}
	}

	private void sendChecked(int index, String value)
	{
		PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_CHECKED, this, getCurrentRow(false), Integer.valueOf(index),
				Boolean.valueOf(FieldFormatter.isOne(value)));
		PropertyDispatcher.flushEvents();
	}

	public void updateField()
	{
		if (getDataField() != null)
		{
			getDataField().setCurrentRecord(this);
		}
	}

	public void sendImageData()
	{
		String value = text;
		if (value == null)
		{
			value = "";
		}
		Property prop89 = findItem(89);
		if (getDataType() == FieldType.BLOB)
		{
			try
			{
				PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_IMAGE_DATA, this, getCurrentRow(false),
						BlobType.getBlobBytes(value), prop89.getValueInt());
			}
			catch (Exception e)
			{
				Logger.getInstance().error(e);
			}
		}
		else
		{
			setImageFileName(value);
		}
	}

	private void setCheckBoxState(int row, String value)
	{
		GuiEnums.CheckState uncheckedState = GuiEnums.CheckState.UNCHECKED;
		GuiEnums.CheckState state = Boolean.valueOf(getFlagOrDefault(390, false)).booleanValue() && dirty ? GuiEnums.CheckState.INDETERMINATE
				: FieldFormatter.isOne(value) ? GuiEnums.CheckState.CHECKED : GuiEnums.CheckState.UNCHECKED;
		PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_CHECK_BOX_CHECKED, this, row, state);
		PropertyDispatcher.flushEvents();
	}

	private boolean resolveFlag(int row, boolean changed)
	{
		if (hasItems())
		{
			int slot = getFieldSlot();
			if (rangeDirty)
			{
				changed = true;
			}
			rangeDirty = false;
			if (isDataCtrl() && slot != fieldIndex)
			{
				setEnabled(row, true);
				setSelectedIndex(fieldIndex);
				changed = true;
			}
		}
		return changed;
	}

	public void setSelectedIndex(int index)
	{
		selectedIndex.set(getIndexedRow(), index);
	}

	public String getText()
	{
		return text;
	}

	public void sendImageList(String v)
	{
		String p = ClientEventHub.formatDisplay(v == null ? "" : v);
		String file = !p.startsWith("@") ? ((Task) getRunContext().getTaskContext()).getLocalFile(p) : p;
		PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_IMAGE_LIST, this, getCurrentRow(false), file, getRunContext().pbImagesNumber);
	}

	public void applyAction(int propId, GuiEnums.ControlCommand command, boolean value, boolean send)
	{
		boolean notDesign = false;
		if (value && isParentLinked())
		{
			value = isActionAllowed(propId);
		}
		if (value && isSubform() && command == GuiEnums.ControlCommand.PROP_SET_VISIBLE)
		{
			send = canRefreshVisibility();
			if (keepsHidden())
			{
				value = false;
			}
		}
		if (send)
		{
			if (command == GuiEnums.ControlCommand.PROP_SET_VISIBLE)
			{
				PropertyDispatcher.dispatchEvent(command, this, getCurrentRow(false), value, !isDesignMode() ? true : notDesign);
			}
			else
			{
				PropertyDispatcher.dispatchEvent(command, this, getCurrentRow(false), value);
			}
		}
		applyToChildren(propId, command, value);
	}

	public boolean canRefreshVisibility()
	{
		return true;
	}

	public boolean keepsHidden()
	{
		return false;
	}

	public boolean isDescendantOf(ControlProperty control)
	{
		boolean result = false;
		if (control != null)
		{
			Object parent = getParentOrSelf();
			if (parent instanceof ControlProperty && parent != this)
			{
				if (parent.equals(control))
				{
					result = true;
				}
				else
				{
					ControlProperty parentControl = (ControlProperty) parent;
					result = control.getControlType() == GuiEnums.ControlType.CTRL_TYPE_COLUMN && parentControl != null
							&& parentControl.getControlType() == GuiEnums.ControlType.CTRL_TYPE_TABLE
							&& control.getIndex() == getIndex() ? true : ((ControlProperty) parent).isDescendantOf(control);
				}
			}
		}
		return result;
	}

	public void applyToChildren(int propId, GuiEnums.ControlCommand command, boolean value)
	{
		if (!isTable())
		{
			for (int i = 0; i < children.size(); i++)
			{
				ControlProperty child = children.get(i);
				if (!child.isDesignMode())
				{
					boolean childValue = child.getFlag(propId, true) & value;
					if (childValue)
					{
						childValue = isLayerVisible(child);
					}
					PropertyDispatcher.dispatchEvent(command, child, child.getCurrentRow(false), childValue);
					child.applyToChildren(propId, command, childValue);
				}
			}
			if (isSubform())
			{
				applyToSubformChildren(propId, command, value);
			}
		}
	}

	protected void applyToSubformChildren(int propId, GuiEnums.ControlCommand command, boolean value)
	{
	}

	public boolean isLayerVisible(ControlProperty child)
	{
		boolean result = false;
		if (isSelectionControl() && !isTab())
		{
			int layer = text != null ? getSelectedLayer() + 1 : 0;
			int childLayer = child.getIndex();
			if (layer != childLayer && childLayer != 0)
			{
				return result;
			}
		}
		return true;
	}

	protected int getSelectedLayer()
	{
		return isSelectionControl() ? mapItemsToIndexes(parseIndexes())[0] : 0;
	}

	protected int[] mapIndexesToItems(int[] indexes)
	{
		int[] mapped = new int[indexes.length];
		for (int i = 0; i < indexes.length; i++)
		{
			int index = indexes[i];
			mapped[i] = index;
			if (isTab() && index >= 0)
			{
				int row = getCurrentRow(false);
				if (row < 0)
				{
					row = 0;
				}
				String[] layers = (String[]) itemIndexes.get(row);
				if (layers != null && layers.length > 0)
				{
					mapped[i] = -1;
					for (int j = 0; j < layers.length; j++)
					{
						if (layers[j].equals(Integer.toString(index + 1)))
						{
							mapped[i] = j;
							break;
						}
					}
				}
			}
		}
		return mapped;
	}

	private int[] mapItemsToIndexes(int[] indexes)
	{
		int[] mapped = new int[indexes.length];
		for (int i = 0; i < indexes.length; i++)
		{
			int index = indexes[i];
			mapped[i] = index;
			if (isTab())
			{
				if (index < 0)
				{
					mapped[i] = 0;
				}
				else
				{
					int row = getCurrentRow(false);
					if (row < 0)
					{
						row = 0;
					}
					String[] layers = (String[]) itemIndexes.get(row);
					if (layers != null && layers.length > 0 && index < layers.length)
					{
						mapped[i] = Integer.parseInt(layers[index]) - 1;
					}
				}
			}
		}
		return mapped;
	}

	public boolean isActionAllowed(int propId)
	{
		ControlProperty owner = getRunContext().getColumnFor(this);
		ControlProperty parent = getParentControl(true);
		return parent != null
				? !parent.getFlag(propId, true) ? false : !parent.isLayerVisible(this) ? false : owner != null && !owner.getFlag(propId, true) ? false : parent.isActionAllowed(propId)
				: true;
	}

	public ControlProperty getParentControl(boolean usePlacement)
	{
		return parentIndex != -1 ? getRunContext().getControl(parentIndex) : usePlacement && getRunContext().hasPlacementControl() ? getRunContext().getPlacementControl() : null;
	}

	public boolean isChangedFlag()
	{
		int ix = getCurrentRow(true);
		Object objChanged = changedFlags.get(ix);
		Boolean changed;
		if (objChanged == null)
		{
			changed = false;
			changedFlags.set(ix, changed);
		}
		else
		{
			changed = (Boolean) objChanged;
		}
		return changed;
	}

	public boolean isDataCtrl()
	{
		return dataCtrl;
	}

	private int getFieldSlot()
	{
		int row = getIndexedRow();
		Object slot = selectedIndex.get(getIndexedRow());
		Integer value;
		if (slot == null)
		{
			value = -2;
			selectedIndex.set(row, value);
		}
		else
		{
			value = (Integer) slot;
		}
		return value;
	}

	private int getIndexedRow()
	{
		return isIndexed() ? getRunContext().getSelectedRow() : 0;
	}

	/**
	 * remove the '&' marks, a doubled '&' stays as a single one
	 */
	private String stripAmpersands(StringBuilder builder)
	{
		if (builder != null)
		{
			int i = 0;
			while (i < builder.length())
			{
				if (builder.charAt(i) == '&')
				{
					if (i < builder.length() - 1 && builder.charAt(i + 1) == '&')
					{
						i++;
					}
					builder = builder.delete(i, i + 1);
					continue;
				}
				i++;
			}
		}
		return builder != null ? builder.toString() : null;
	}

	private boolean validateNumeric(String value)
	{
		boolean valid = true;
		if (dataType == FieldType.NUMERIC && value.length() > 0 && value.indexOf(48) == -1)
		{
			NumericValue number = new NumericValue();
			number.setFromString(value);
			if (number.isZero())
			{
				valid = false;
			}
		}
		return valid;
	}

	private String[] splitItems(String list, boolean stripMarks, boolean trim)
	{
		String[] odd = { "\\\\", "\\-", "\\," };
		String[] even = { "XX", "XX", "XX" };
		Character[] characters = { ' ' };
		String replaced = StringUtils.replaceEach(list, odd, even);
		String[] parts = StringUtils.splitLiteral(replaced, ",");
		int length;
		if (replaced != "")
		{
			length = parts.length;
		}
		else
		{
			length = 0;
		}
		String[] result = new String[length];
		int markIdx = 0;
		for (int i = 0; i < length; i++)
		{
			int comaIndex = replaced.indexOf(44, markIdx);
			String item;
			String processed;
			if (comaIndex == markIdx)
			{
				item = "";
				processed = "";
			}
			else if (comaIndex == -1)
			{
				item = list.substring(markIdx);
				processed = replaced.substring(markIdx);
			}
			else
			{
				item = list.substring(markIdx, comaIndex);
				processed = replaced.substring(markIdx, comaIndex);
			}
			markIdx = comaIndex + 1;
			if (item != null)
			{
				item = StringUtils.trimLeadingSpaces(item);
				if (stripMarks && (isComboOrList() || isTab()))
				{
					item = stripAmpersands(new StringBuilder(item));
				}
				processed = StringUtils.trimLeadingSpaces(processed);
				if (stripMarks && (isComboOrList() || isTab()))
				{
					processed = stripAmpersands(new StringBuilder(processed));
				}
			}
			if (processed.indexOf(92) >= 0)
			{
				StringBuilder builder = new StringBuilder();
				for (int j = 0; j < processed.length(); j++)
				{
					if (processed.charAt(j) != '\\')
					{
						builder.append(item.charAt(j));
					}
					else if (j == processed.length() - 1)
					{
						builder.append(' ');
					}
				}
				item = builder.toString();
			}
			String escaped = StringUtils.escapeSpecialChars(item, '\u0005');
			if (trim)
			{
				if (StringHelper.trimTrailing(escaped, characters).length() == 0)
				{
					result[i] = " ";
				}
				else
				{
					result[i] = StringHelper.trimTrailing(escaped, characters);
				}
			}
			else
			{
				result[i] = escaped;
			}
		}
		return result;
	}

	/**
	 * keep only the items listed in the visible layers list and remember their layer numbers
	 */
	private String[] filterItems(String[] itemList, int row)
	{
		String layers = "";
		ArrayList<String> visibleItems = new ArrayList<String>();
		ArrayList<String> visibleLayers = new ArrayList<String>();
		Property prop = findItem(476);
		if (prop != null)
		{
			layers = prop.getValue();
		}
		if (layers == null || StringUtils.trimTrailingSpaces(layers).length() == 0)
		{
			layers = "";
		}
		if (layers.length() > 0 && itemList.length > 0)
		{
			String[] layerList = layers.split(",");
			Integer layer = -1;
			for (int i = 0; i < layerList.length; i++)
			{
				String layerText = layerList[i].trim();
				if (visibleLayers.indexOf(layerText) == -1)
				{
					Holder<Integer> holder = new Holder<Integer>(layer);
					boolean parsed = IntParser.parseInto(layerText, holder);
					layer = (Integer) holder.value;
					if (parsed && layer.intValue() > 0 && layer.intValue() <= itemList.length)
					{
						visibleItems.add(itemList[layer.intValue() - 1].trim());
						visibleLayers.add(layerText);
					}
				}
			}
		}
		if (visibleItems.size() == 0)
		{
			itemIndexes.set(row, new String[0]);
			itemIndexes.set(row, new String[itemList.length]);
			for (int i = 0; i < itemList.length; i++)
			{
				((String[]) itemIndexes.get(row))[i] = String.valueOf(i + 1);
			}
		}
		else
		{
			itemList = new String[visibleItems.size()];
			for (int i = 0; i < visibleItems.size(); i++)
			{
				itemList[i] = visibleItems.get(i);
			}
			itemIndexes.set(row, new String[visibleLayers.size()]);
			for (int i = 0; i < visibleLayers.size(); i++)
			{
				((String[]) itemIndexes.get(row))[i] = visibleLayers.get(i);
			}
		}
		if (getControlType() == GuiEnums.ControlType.CTRL_TYPE_TAB)
		{
			PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.SET_TAB_LAYER_LIST, this, 0, (String[]) itemIndexes.get(0));
		}
		return itemList;
	}

	public int computeStyle()
	{
		int style;
		if (isTable() && findItem(130).getValueBoolean())
		{
			style = 32;
		}
		else
		{
			style = 0;
		}
		if (isFrameSet())
		{
			GuiEnums.FramesetStyle framesetStyle = GuiEnums.FramesetStyle.fromValue(findItem(461).getValueInt());
			switch (framesetStyle)
			{
				case FRAMESET_STYLE_VERTICAL:
					style |= 0x80000000;
					break;
				case FRAMESET_STYLE_HORIZONTAL:
					style |= 0x40000000;
					break;
				case FRAMESET_STYLE_NONE:
					MiscUtils.assertTrue(false);
					break;
				default:
					break;
			}
		}
		return style;
	}

	private static String escapeAmpersand(String value)
	{
		return value.replace("&", "&&");
	}

	public void clearValue()
	{
		int row = getCurrentRow(true);
		int ix = row < 0 ? 0 : row;
		values.set(ix, null);
		clearStoredFlag();
	}

	protected void clearStoredFlag()
	{
		flags.set(getCurrentRow(true), null);
	}

	public boolean hasDefaultValue()
	{
		return this.skipType > 0;
	}

	/**
	 * Clear Items of control
	 * 
	 * @param index
	 */
	public void clearItemsAt(int index)
	{
		displayItems.set(index, null);
		this.items.set(index, null);
		itemValues.set(index, null);
		itemIndexes.set(index, null);
	}

	public boolean isParentLinked()
	{
		return parentIndex != -1 && (!isSelfParent() || getRunContext().getControl(parentIndex).isTab() || getRunContext().getControl(parentIndex).isGroup());
	}

	protected boolean isSelfParent()
	{
		return ownIndex != -1 && ownIndex == parentIndex;
	}

	/*
	 * Combine 2 arrays into one
	 */
	private static String[] concatArrays(String[] a, String[] b)
	{
		int aLen = a == null ? 0 : a.length;
		int bLen = b == null ? 0 : b.length;
		String[] c = new String[aLen + bLen];
		if (aLen > 0)
		{
			copyArray(a, 0, c, 0, aLen);
		}
		if (bLen > 0)
		{
			copyArray(b, 0, c, aLen, bLen);
		}
		return c;
	}

	public static void copyArray(String[] sourceArr, int sourcePos, String[] destArr, int destPos, int len)
	{
		for (int i = 0; i < len; i++)
		{
			destArr[destPos + i] = sourceArr[sourcePos + i];
		}
	}

	/**
	 * Build the context menu of the control
	 */
	public MgMenu buildContextMenu(boolean autoCreate)
	{
		MgMenu ctxMenu = null;
		int nMenuID = getMenuId();
		if (nMenuID > 0)
		{
			BaseForm underlyingMrec = getRunContext();
			BaseForm contextRun = getRunContext().hasPlacementControl() ? getRunContext().getPlacementControl().getOwnerPage() : underlyingMrec;

			ctxMenu = ClientManager.getMenu(getManager().getInstanceId(), getManager().getCtlIndex(), nMenuID, GuiEnums.MenuStyle.MENU_STYLE_CONTEXT, contextRun, autoCreate);
		}
		return ctxMenu;

	}

	/** Returns the Context Menu ID */
	public int getMenuId()
	{
		int ctxMenuId = 0;
		boolean activate = true;
		Property prop;
		// Subform - get property from surrounding control
		if (isSubform() && (getEnclosingControl() != null))
		{
			prop = getEnclosingControl().getLoadedProperty(442);
		}
		else
		{
			prop = peekProperty(442);
		}
		if (prop != null)
		{
			if (getControlType() != GuiEnums.ControlType.CTRL_TYPE_BUTTON)
			{
				if (!getFlag(62, true) || (!getFlag(315, true)))
				{
					activate = false;
				}
			}
			else
			{
				activate = getFlag(62, true);
			}

			if (activate)
			{
				ctxMenuId = prop.getRawInt();
			}
		}
		return ctxMenuId;
	}

	public boolean getFlag(int id, boolean bDefault)
	{
		Property p = peekProperty(id);
		return (p == null) ? bDefault : p.getBooleanValue();
	}

	public boolean getFlagOrDefault(int id, boolean defaultBool)
	{
		Property prop = findItem(id);
		return ((prop == null) ? defaultBool : prop.getValueBoolean());
	}

	/**
	 * Resolves the flag value of a property for a given row
	 * 
	 * @param pId
	 *            property id
	 * @param flag
	 *            default flag
	 * @param nValue
	 *            row
	 * @return updated flag value
	 */
	public boolean resolveFlagForValue(int pId, boolean flag, int nValue)
	{

		if ((canShowProperty(pId)) && (getRunContext().getSelectedRow() != nValue))
		{
			Property prop = findItem(pId);
			if (prop != null)
			{
				String currentValue = prop.getValueAt(nValue);
				if (currentValue != null)
				{
					flag = FieldFormatter.isOne(currentValue);
				}
			}
		}
		else
		{
			flag = getFlagOrDefault(pId, flag);
		}
		return flag;
	}

	/**
	 * Alias for getChangedFlag().
	 *
	 * @return boolean
	 */
	public boolean isStoredChanged()
	{
		return getChangedFlag();
	}

	public boolean canShowProperty(int pId)
	{
		return isIndexed() || (isTree() && Property.isListProperty(pId));
	}

	public String getValueAt(int entry)
	{
		return (String) values.get(entry);
	}

	public void copyFrom(final ControlProperty source)
	{
		int ix = getCurrentRow(true);
		String oldText = text;
		String oldVal = (String) values.get(ix);
		boolean wasDirty = dirty;
		boolean wasChanged = getChangedFlag();

		String newText = source.toDisplayText(ClientManager.getControlText(source));

		clearValue();

		setDisplay(newText, Boolean.valueOf(isBlankFlag(newText)), true);

		setValues(oldText, oldVal, wasDirty, wasChanged);
	}

	/**
	 * set values + state
	 */
	public void setValues(String txt2, String val2, boolean dirty2, boolean changed)
	{
		setText(txt2);
		values.set(getCurrentRow(true), val2);
		dirty = dirty2;
		setStoredFlag(changed);
	}

	protected void setText(final String text)
	{
		this.text = text;
	}

	/**
	 * set display value and update control state
	 * 
	 * @param val
	 *            to set
	 * @param dbRead
	 *            null-value flag of the value
	 * @param pathOnly
	 *            true to keep the given value even when the field has a null display
	 */
	public void setDisplay(String val, Boolean dbRead, boolean pathOnly)
	{
		boolean notMapped = true;

		if (!isDotnet())
		{
			String displayVal;
			if (val == null)
			{
				setText("");
				if (dbRead)
				{
					val = FieldBase.emptyValueFor(this.dataType);
				}
				else
				{
					val = FieldBase.defaultValueFor(this.dataType);
				}

				if (val == null)
				{
					return;
				}
				displayVal = val;
			}
			else if (isSelectionControl())
			{
				int entry = getCurrentRow(true);
				if (entry < 0)
				{
					entry = 0;
				}
				int[] index = mapIndexesToItems(computeItems(val, entry, dbRead.booleanValue()));

				if ((index[0] < 0) && isTab())
				{
					index[0] = 0;

					val = mapItems(Integer.toString(index[0]), entry);
					dbRead = false;

					if (dataField != null && val != null)
					{
						((TaskBase) dataField.getTask()).writeValue(dataField, val, dbRead.booleanValue());
					}
				}
				setText(MiscUtils.intArrayToString(index));
				notMapped = false;
				displayVal = val;
			}
			else
			{
				displayVal = val;
			}

			if (notMapped)
			{
				if (!isCheckbox() && (dataField == null || !dbRead || !dataField.hasNullDisplay() || pathOnly))
				{
					try
					{
						if ((isImage() && getDataType() == FieldType.BLOB) || isImageButton())
							setText(displayVal);
						else if ((dataField == null) && (dbRead)
								&& ((dataType == FieldType.NUMERIC) || (dataType == FieldType.DATE) || (dataType == FieldType.TIME) || (dataType == FieldType.BOOLEAN)))
						{
							setText(displayVal);
						}
						else
						{
							boolean commandLineFlag = autoTrimmed;

							setText(FieldFormatter.getInstance().formatFieldBool(displayVal, linkedParent, format, isComboOrList(), getManager().getProgramIndex(), commandLineFlag));
						}
						normalizeText();
					}
					catch (final Exception e)
					{
						setText("");
						displayVal = FieldBase.defaultValueFor(dataType);
					}
				}
				else
				{
					if (dbRead && !format.isBlob() && displayVal.length() > format.getStoredLength())
					{
						displayVal = displayVal.substring(0, format.getStoredLength());
					}
					setText(displayVal);
				}
			}

			dirty = dbRead;
			refreshDisplayValue(displayVal);
		}
	}

	protected void markChanged(final String text)
	{
		boolean changed = false;

		if (!isImageButton() && !isImage())
		{
			boolean wasDirty = isChanged();
			boolean valueChanged = isValueChanged(text, false, false);

			if (!valueChanged && hasDefaultFlag())
			{
				if (wasDirty != isBlankFlag(text))
					changed = true;
			}
			else
			{
				changed = valueChanged;
			}
			if (changed || marked)
			{
				pending = true;
			}
		}
	}

	private void normalizeText()
	{
		if ((isImage() && getDataType() == FieldType.BLOB) || isImageButton())
		{
			setText(StringHelper.trimTrailing(getText(), new Character[] {}));
		}
		else
		{
			int n = findCutPoint();
			if (text.length() > n)
			{
				String blanks = text.substring(n);
				setText(text.substring(0, n));
				setText(text + StringUtils.trimTrailingSpaces(blanks));
			}
			if (isText() && (getDataType() == FieldType.NUMERIC))
			{
				setText(StringHelper.trimTrailing(getText(), new Character[] {}));
			}
		}
	}

	private int findCutPoint()
	{
		int n;
		for (n = format.getStoredLength(); n > 0; --n)
		{
			if (format.isFilled(n - 1))
				break;
		}
		return n;
	}

	/**
	 * check whether a value is considered a blank flag
	 * 
	 * @param val
	 * @return
	 */
	public boolean isBlankFlag(String val)
	{
		return hasDefaultFlag() && (val.equals(""));
	}

	/**
	 * return true iff property 390 is turned on for an editable control
	 * 
	 * @return
	 */
	public boolean hasDefaultFlag()
	{
		return isCheckbox() ? getFlagOrDefault(390, false) : false;
	}

	public boolean hasItemAt(int v)
	{

		return v >= 0 ? getFieldDef().getBool(v) : false;
	}

	public void setPropertyValue(int itemType, String newValue)
	{
		if (properties == null)
		{
			properties = new PropTable(this);
		}

		properties.updateProp(itemType, newValue, this, 'C');
	}

	public void onAfterLoad()
	{
		if (findItem(57) != null)
		{
		}
	}

	/**
	 * refresh display - load the value of the expression or the field into the display.
	 * 
	 * @param clearMe
	 *            if true, first clear current display
	 */
	public void refreshValue(boolean clearMe)
	{
		if (clearMe)
			clearValue();
		try
		{
			if (!isDotnet())
			{
				if (skipType > 0)
				{
					Holder<Boolean> wasEvaluated = new Holder<Boolean>(false);
					String fieldValue = evaluate(skipType, dataType, format.getDisplayLength(), true, FieldType.SKIP, false, wasEvaluated);
					setDisplay(fieldValue, Boolean.valueOf(fieldValue == null), false);
				}
				else if (dataField != null)
				{
					Boolean hidden = false;

					Holder<Boolean> bHidden = new Holder<Boolean>(hidden);
					Holder<String> value = new Holder<String>("");
					((TaskBase) dataField.getTask()).readValue(dataField, value, bHidden);

					setDisplay(value.value, bHidden.value, false);
				}
				else if (!isTable() && !isColumn() && !isFrameSet())
				{
					refreshDisplayValue(text);
				}
			}
		}
		catch (final Exception e)
		{
			Logger.getInstance().error(e);
		}
	}

	public boolean isDateField()
	{
		return (getControlType() == GuiEnums.ControlType.CTRL_TYPE_TEXT) && (getDataField() != null) && ((getDataField().getFieldType() == FieldType.DATE) || (getDataField().getFieldType() == FieldType.TIME) || (getDataField().getFieldType() == FieldType.NUMERIC));
	}

	/**
	 * refresh display field using the given value - redraw if display value was changed
	 * 
	 * @param contents
	 */
	protected void refreshDisplayValue(String contents)
	{
		int row = getCurrentRow(true);

		if (row < 0)
			row = 0;

		if (!isTree() || !getManager().getTableInfo().isEmptyDataview())
		{
			boolean changed;
			String temp = (String) values.get(row);
			boolean previous = getChangedFlag();

			if (FieldTypeChecks.isCharacterType(dataType))
			{
				changed = StringUtils.trimTrailingSpaces(contents) != StringUtils.trimTrailingSpaces(temp)
						&& (contents == null || !StringUtils.trimTrailingSpaces(contents).equals(StringUtils.trimTrailingSpaces(temp)));

				// a change in the stored flag also needs an update
				if (previous != dirty)
					changed = true;

			}
			else
			{
				changed = contents != temp && (contents == null || !contents.equals(temp));
				if (previous != dirty)
					changed = true;
			}
			values.set(row, contents);
			setStoredFlag(dirty);

			try
			{
				switch (getControlType())
				{
					case CTRL_TYPE_IMAGE:
					case CTRL_TYPE_SB_IMAGE:
						if (changed && (text != null) && (text.length() >= 0))
							sendImageData();
						return;

					case CTRL_TYPE_BROWSER:
						if (changed && (text != null) && (text.length() >= 0))
							openUrl();
						return;

					case CTRL_TYPE_BUTTON:
					case CTRL_TYPE_RICH_TEXT:
					case CTRL_TYPE_TEXT:
					case CTRL_TYPE_RICH_EDIT:
						if (changed)
						{
							if (isImageButton())
							{
								sendImageList(text);
							}
							else
							{
								sendText();
							}

							if (isRichEdit())
							{
								setOrigText(ClientManager.getControlText(this));
							}
							break;
						}
						return;

					case CTRL_TYPE_TABLE:
					case CTRL_TYPE_COLUMN:
					case CTRL_TYPE_SUBFORM:
					case CTRL_TYPE_GROUP:
					case CTRL_TYPE_FRAME_SET:
					case CTRL_TYPE_FRAME_FORM:
					case CTRL_TYPE_CONTAINER:
					case CTRL_TYPE_LINE:
					case CTRL_TYPE_DOTNET:
					case CTRL_TYPE_LABEL:
					case CTRL_TYPE_STATUS_BAR:
					case CTRL_TYPE_SB_LABEL:
						return;

					case CTRL_TYPE_CHECKBOX:
						if (!changed && !ClientManager.getCommandProcessor().conditionHolds())
							return;
						setCheckBoxState(row, contents);
						break;

					case CTRL_TYPE_TAB:
					case CTRL_TYPE_COMBO:
					{
						boolean resolved = resolveFlag(row, changed);

						if (resolved)
						{
							int newIndexes[] = changed == resolved && temp != null ? mapIndexesToItems(computeItems(temp, row, previous)) : null;
							WindowStyleHandler.getInstance().post(GuiEnums.ControlCommand.PROP_SET_SELECTION, this, row, text, newIndexes);
							changed = resolved;
							break;
						}
						changed = resolved;
						break;
					}

					case CTRL_TYPE_TREE:
						if (changed && getRunContext().getSelectedRow() > 0)
							sendText();
						break;

					case CTRL_TYPE_RADIO:
					{
						changed = resolveFlag(row, changed);

						ControlProperty lastControl = ClientManager.getLastControl();

						if (!changed && (!ClientManager.getCommandProcessor().conditionHolds() || lastControl != this))
							return;
						checkItem(Integer.parseInt(text));
						break;
					}

					default:
						ClientEventHub.logDebug(String.format("in MgControlBase.RefreshDisplayValue() unknown type: %s", getControlType()));
						break;
				}

				if (isSelectionControl() && changed)
				{
					applyAction(62, GuiEnums.ControlCommand.PROP_SET_ENABLE, getFlagOrDefault(62, true), false);

					applyAction(61, GuiEnums.ControlCommand.PROP_SET_VISIBLE, getFlagOrDefault(61, true), false);
				}

			}
			catch (final Exception e)
			{
				ClientEventHub.logDebug(String.format("in MgControlBase.RefreshDisplayValue() for control: %s", this.getControlName()));
			}
		}
	}

	public void refreshAll()
	{
		updateDisplay(false);
	}

	/**
	 * update the display of the control and its state
	 * 
	 * @param forEntry
	 */
	public void updateDisplay(boolean forEntry)
	{
		boolean isInactive = false;

		if ((!isSubform() || getEnclosingControl() == null || !getEnclosingControl().isBuilt()) && (!isTree() || getRunContext().getScroller() != null))
		{
			applyProperties(forEntry);
			if (isAutoUpdate())
			{
				refreshValue(false);
			}

			if (!canEditWith(false, false) || !hasListSelection())
			{
				isInactive = true;
			}
			if (isChangedFlag() != isInactive)
			{
				setChangedAt(isInactive);
				ClientManager.setReadOnly(this, isInactive);
			}
		}
	}

	public boolean isAutoUpdate()
	{
		return true;
	}

	/**
	 * apply the properties stored in the control's property table
	 */
	public void applyProperties(boolean forEntry)
	{
		if (properties != null)
		{
			try
			{
				// load defaults only once
				if (initialized)
				{
					applyDefaults();
				}

				if (!properties.applyFlags(false, false, forEntry))
				{
					ClientEventHub.logDebug(String.format("MgControlBase '%s': Not all properties could be set", getControlName()));
				}

				if (initialized)
				{

					if (isRichText())
					{
						findItem(19).refreshDisplayDefault(true);
					}

					if (this.isParentControl() || this.isFrameSet())
					{
						applyPlacement();
					}
					if (!isTree() || !forEntry)
					{
						initialized = false;
					}
				}

			}
			catch (final Exception e)
			{
				ClientEventHub.logDebug(new StringBuilder(String.format("Control '%s': %s", getControlName(), e.getMessage())).toString());
			}

		}
	}

	public void resetRow(int nEntry)
	{
		String val = null;

		if (getRunContext().isLocked())
		{
			val = mapItems(Integer.toString(parseIndexes()[0]), nEntry);
		}

		setEnabled(nEntry, false);

		if (getRunContext().isLocked())
		{
			setDisplay(val, Boolean.valueOf(isChanged()), false);
		}
	}

	/**
	 * @param doClear
	 *            should items be cleared
	 */
	protected void updateItemsStyle(int entry, boolean doClear)
	{
		String[] stringItems = getItemStrings(doClear);

		for (int i = 0; i < stringItems.length; i++)
		{
			stringItems[i] = escapeAmpersand(stringItems[i]);
		}

		if (!isIndexed())
		{
			findItem(63).refreshDisplayDefault(true);

			if (findItem(88) != null)
			{
				findItem(88).refreshDisplayDefault(true);
			}

			findItem(65).refreshDisplayDefault(true);
			findItem(66).refreshDisplayDefault(true);
			findItem(401).refreshDisplayDefault(true);
		}
	}

	/**
	 * send the items list of the row to the control
	 */
	public void setEnabled(final int index, final boolean refresh)
	{
		if (refresh)
		{
			clearItemsAt(index);
		}
		String[] stringItems = getItemStrings(refresh);

		if (isTab() && findItem(303) == null)
		{
			Arrays.fill(stringItems, "");
		}
		if (isComboOrList() || isTab() || isRadio())
		{
			PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_ITEMS_LIST, this, index, stringItems);
		}
		else if (isRadio())
		{
			updateItemsStyle(index, refresh);
		}
		if (getControlType() == GuiEnums.ControlType.CTRL_TYPE_COMBO)
		{
			findItem(68).refreshDisplayDefault(true);
		}
		else if (isTab())
		{
			findItem(356).refreshDisplayDefault(true);
		}
	}

	/**
	 * Return the display items of the current row
	 * 
	 * @param doClear
	 *            should items be reloaded
	 * @return
	 */
	public String[] getItemStrings(boolean doClear)
	{
		int row = 0;
		String[] relatedItems;
		String[] itemStrings = new String[0];
		int currentRow = getCurrentRow(true);
		if (currentRow >= 0)
		{
			row = currentRow;
		}

		if (hasItems())
		{
			DcValues source = getManager().getTableInfo().getDcValues(fieldIndex);
			String[] rowItems = getItems(row, doClear);
			relatedItems = itemsValid ? concatArrays(rowItems, source.getDisplayValues()) : itemStrings;
		}
		else
		{
			relatedItems = getItems(row, doClear);
		}

		rangeDirty = true;

		return filterItems(relatedItems, row);
	}

	/**
	 * Return the item values of the current row
	 * 
	 * @param doClear
	 *            should items be reloaded
	 * @return
	 */
	public String[] getItemsFromItems(boolean doClear)
	{
		MiscUtils.assertTrue(hasItems());

		String[] itemStrings = new String[0];

		int selectedRow = getCurrentRow(false);
		if (selectedRow < 0)
		{
			selectedRow = 0;
		}
		if (doClear)
		{
			loadItems(selectedRow);
		}
		String[] relatedItems = (String[]) itemValues.get(selectedRow);

		DcValues source = getRunContext().getTaskContext().getTableInfo().getDcValues(fieldIndex);

		return filterItems(itemsValid ? concatArrays(relatedItems, source.getValues()) : itemStrings, selectedRow);
	}

	public String[] safeItems()
	{
		String[] strItems = null;

		try
		{
			strItems = getItemsFromItems(false);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return strItems;
	}

	public String[] safeItemStrings()
	{
		String[] strItems = null;

		try
		{
			strItems = getItemStrings(false);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return strItems;
	}

	private void applyDefaults()
	{
		findItem(61);
		if (isImageButton())
		{
			findItem(51);
		}
		if (isTree() && (getCurrentRow(true) == 1))
		{
			ensureTreeImages();
		}
		if (isRichText())
		{
			setPropertyValue(315, "0");
			setPropertyValue(53, "0");
		}
		if (isTable())
		{
			findItem(77);
		}
	}

	private void ensureTreeImages()
	{
		if ((findItem(88) == null) && (hasTreeNode()))
		{
			setPropertyValue(88, "@treeimages");
		}
	}

	private boolean hasTreeNode()
	{
		return hasFlag(256) || hasFlag(257) || hasFlag(258) || hasFlag(290);
	}

	private boolean hasFlag(int itemType)
	{
		Property prop = findItem(itemType);
		return ((prop != null) && ((prop.hasExpression()) || (prop.getValueInt() != 0)));
	}

	public void applyPlacement()
	{
		if (this.isFrameSet())
		{
			System.out.print("FIXME");
		}
		else
		{
			Bounds b;
			if (this.isContainer())
			{
				// Parent control must be a frame form
				ControlProperty parent = getParentControl(false);
				MiscUtils.assertTrue(parent.isFrameForm());
				b = GuiEnums.AutoFitMode.fromValue(parent.findItem(313).getValueInt()) == GuiEnums.AutoFitMode.AUTO_FIT_NONE ? parent.buildPlacement()
						: Property.getBounds(this);
			}
			else
			{
				b = Property.getBounds(this);
			}
			PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.CREATE_PLACEMENT_LAYOUT, this, 0, b.left, b.top, b.width, b.height, false, false);
		}
	}

	public void setChangedAt(boolean modified)
	{
		this.changedFlags.set(getCurrentRow(true), modified);
	}

	private void setParentIndex(int newValue)
	{
		parentIndex = newValue;
	}

	public FieldBase getParentNodeField()
	{
		return this.parentNodeIdField;
	}

	/**
	 * create or reuse the cached update object
	 * 
	 * @param label
	 * @param text
	 * @return the update object, or null for table and column
	 */
	public ValidationDetails createUpdate(String label, String text)
	{
		ValidationDetails tag = null;
		if (!isTable() && !isColumn()) // no update occurrence for table & column
		{
			if (forced)
				cachedTag = null;
			if (cachedTag == null)
			{
				cachedTag = new ValidationDetails(label, text, linkedParent, format, this);
			}
			else
			{
				cachedTag.setText(text);
				cachedTag.setLabel(label);
			}
			tag = cachedTag;
		}
		return tag;
	}

	/**
	 * check whether the value differs from the current display value (or, when allowed, whether the flags differ)
	 * 
	 * @param newValue
	 * @param dirty
	 *            flag value to compare
	 * @param allowFlagCheck
	 *            compare the flags when the values are equal
	 * @return
	 */
	public boolean isValueChanged(String newValue, boolean dirty, boolean allowFlagCheck)
	{
		boolean isChanged;
		try
		{
			isChanged = true;

			String currentValue = isRichEdit() ? getPendingText() : (getControlType() == GuiEnums.ControlType.CTRL_TYPE_TEXT && FieldValidator.isTextType(dataType)) ? getDisplayText() : getText();

			boolean previous = isChanged();
			boolean valueChanged = !StringUtils.trimTrailingSpaces(newValue).equals(StringUtils.trimTrailingSpaces(currentValue));

			if (!valueChanged && allowFlagCheck)
			{
				if (dirty == previous)
				{
					isChanged = false;
				}
			}
			else
			{
				isChanged = valueChanged;
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			isChanged = false;
		}

		return isChanged;
	}

	public boolean isWidthFixed()
	{

		return (getControlType() == GuiEnums.ControlType.CTRL_TYPE_COLUMN && properties.containsId(134)) ? properties.findById(134).getValueBoolean() : false;
	}

	/**
	 * Return the control placed in this column, if any
	 * 
	 * @return
	 */
	public ControlProperty findColumnControl()
	{
		ControlProperty control = null;

		if (getControlType() == GuiEnums.ControlType.CTRL_TYPE_COLUMN)
		{
			Iterator<ControlProperty> iterator = (children.isEmpty() ? parentTable.getChildren() : children).iterator(); // the controls linked to the column, else the table's
			while (iterator.hasNext())
			{
				control = iterator.next();
				if ((control.getIndex() == getIndex()) && (control.getControlType() != GuiEnums.ControlType.CTRL_TYPE_COLUMN))
				{
					return control;
				}
			}
			control = null;
			return control;
		}

		return control;
	}

	public String getColumnName()
	{
		ControlProperty gui = findColumnControl();
		return gui != null ? gui.getControlName() : getControlName();
	}

	public void setSiblings(final ArrayList<ControlProperty> ctrls)
	{
		siblings = ctrls;
	}

	public void addChild(final ControlProperty cControl)
	{
		children.add(cControl);
	}

	public Bounds buildPlacement()
	{
		Bounds bounds = new Bounds();

		bounds.left = Integer.parseInt(findItem(21).getValue());
		bounds.top = Integer.parseInt(findItem(22).getValue());
		bounds.width = Integer.parseInt(findItem(23).getValue());
		bounds.height = Integer.parseInt(findItem(24).getValue());
		// Transform for current shell
		return getRunContext().convertRectangle(bounds);
	}

	/**
	 * Create the control in the GUI
	 * 
	 * @param alreadyInTheForm
	 */
	public void updateWidth(boolean alreadyInTheForm)
	{
		if (!isIndexed())
		{
			ArrayList<Control> columns = null;
			int columnCount = 0;
			boolean autoFit = false;
			ItemLimit limit = ItemLimit.UnlimitedItems;
			int style = computeStyle();

			switch (getControlType())
			{
				case CTRL_TYPE_TABLE:
					columns = getRunContext().getBindables();
					columnCount = getRunContext().countColumns();
					limit = getItemLimit();
					break;

				case CTRL_TYPE_SUBFORM:
					if (getEnclosingControl() != null && getEnclosingControl().isSubformAutoFit())
					{
						autoFit = true;
					}
					break;
				case CTRL_TYPE_CHECKBOX:
					style = resolveCheckboxStyle().getValue();
					break;
				default:
					break;
			}

			PropertyDispatcher.dispatchEvent(getCreateType(), getParentOrSelf(), this, 0, style, null, columns, columnCount, autoFit, alreadyInTheForm, 0, null, 0, limit);

			if (getControlType() == GuiEnums.ControlType.CTRL_TYPE_DOTNET)
			{
				getManager().setLayoutMode(rowIndex);
			}
			if (getControlType() == GuiEnums.ControlType.CTRL_TYPE_TAB)
			{
				setEnabled(0, true);
			}

			if (isColumn())
			{
				applyColumnWidth();
				getRunContext().setColumnStartPos(getIndex() - 1);
			}
			else if (isTable())
			{
				applyRowHeight();
				applyRowPlacement();
			}
		}
	}

	private void applyRowPlacement()
	{
		MiscUtils.assertTrue(isTable());

		boolean isDynamic;
		try
		{
			isDynamic = findItem(572).getValueBoolean();
		}
		catch (final Exception ex)
		{
			ex.printStackTrace();
			isDynamic = false;
		}

		if (isDynamic)
		{
			PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_ROW_PLACEMENT, this, 0, isDynamic);
		}
	}

	private void applyRowHeight()
	{
		MiscUtils.assertTrue(isTable());

		try
		{
			final int units = Integer.parseInt(findItem(80).getValue());
			int pixels = page.unitsToPixels(units, false);

			PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.SET_TABLE_ORG_ROW_HEIGHT, this, 0, pixels);
		}
		catch (final Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void setOrganized(boolean organized)
	{
		this.organized = organized;
	}

	private void applyColumnWidth()
	{
		final int value = Integer.parseInt(findItem(23).getValue());
		int width = getRunContext().unitsToPixels(value, true);

		PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.SET_COLUMN_ORG_WIDTH, this, 0, width);
	}

	public String getPendingText()
	{
		return pendingText;
	}

	public void detachField()
	{
		if (dataField != null)
		{
			dataField.removeRecord(this);
		}
	}

	public int getColumnWidth()
	{
		return Integer.parseInt(findItem(23).getValue());
	}

	public boolean isFocusable()
	{
		return isEnabled();
	}

	public int getDisplayRow()
	{
		return rowIndex;
	}

	public boolean isEditableNoChange()
	{
		boolean isEditableNoChange = false;

		if (isLocked())
		{
			switch (dataType)
			{
				case ALPHA:
				case MEMO:
				case UNICODE:
					if ((properties.containsId(85) && getFlagOrDefault(85, false)) || isProp71Set() || (format.getDisplayLength() != format.getOutputLength()))
						break;
					isEditableNoChange = true;
					break;

				default:
					break;
			}
		}
		return isEditableNoChange;
	}

	public boolean togglePopup(Boolean close)
	{
		boolean result = true;
		BaseForm form = getOwnerPage();
		if (close)
		{
			if (form.isPopupOpen())
			{
				form.closePopup();
			}
			else
			{
				result = false;
			}
		}
		else if (form.isPopupOpen())
		{
			form.closePopup();
		}
		else
		{
			form.openPopup(this);
		}
		return result;
	}

	/**
	 * initialize this control as a copy of another control placed at the given bounds
	 */
	protected void copyControl(BaseForm form, ControlProperty source, Bounds bounds)
	{
		setMarked(true);
		setPage(form);
		setDataField(source.getDataField());
		updateField();
		source.detachField();
		format = source.getFormat();
		dataType = source.dataType;
		NumericValue number = new NumericValue();
		number.setInt(bounds.left);
		setPropertyValue(21, number.toStorageString());
		number.setInt(bounds.top);
		setPropertyValue(22, number.toStorageString());
		number.setInt(bounds.width);
		setPropertyValue(23, number.toStorageString());
		number.setInt(bounds.height);
		setPropertyValue(24, number.toStorageString());
		setPropertyValue(71, "0");
		setPropertyValue(61, "1");
		setPropertyValue(53, source.hasListSelection() ? "1" : "0");
		setPropertyValue(452, "1");
		setPropertyValue(130, format.getHidden() ? "1" : "0");
		number.setInt(GuiEnums.ScrollBarMode.HORIZONTAL_SCROLL_BAR_WORD_WRAP.getValue());
		setPropertyValue(455, number.toStorageString());
		setPropertyValue(71, "1");
		number.setInt(source.findItem(51).getValueInt());
		setPropertyValue(51, number.toStorageString());
		number.setInt(source.findItem(50).getValueInt());
		setPropertyValue(50, number.toStorageString());
		number.setInt(source.findItem(132).getValueInt());
		setPropertyValue(132, number.toStorageString());
	}

	public void handleAction(int action)
	{
		if (getFlagOrDefault(392, false))
		{
			int handled = 1;
			switch (action)
			{
				case 1:
				case 4:
				case 5:
				case 6:
				case 7:
				case 9:
				case 10:
				case 43:
				case 44:
				case 47:
				case 48:
				case 54:
				case 59:
				case 60:
				case 240:
				case 410:
					break;
				default:
					handled = 0;
					break;
			}
		}
	}

	/** @return true while the control is attached to a form */
	public boolean isValid()
	{
		return getRunContext() != null;
	}

	public void setFieldIndex(int index)
	{
		fieldIndex = index;
	}

	public void setActive(boolean active)
	{
	}

	public void prepare()
	{
	}

	protected ItemLimit getItemLimit()
	{
		MiscUtils.assertTrue(false);
		return ItemLimit.UnlimitedItems;
	}

	public boolean canEdit(boolean checkParent)
	{
		return canEditWith(true, checkParent);
	}

	public boolean canEditWith(boolean checkVisibility, boolean checkParkable)
	{
		boolean result = true;
		boolean canEdit;
		if (!isTable() && !isColumn() && !isFrameSet())
		{
			canEdit = true;
		}
		else
		{
			canEdit = false;
		}
		TaskBase task = getManager();
		if (canEdit)
		{
			canEdit = task.isEditingAllowed();
		}
		if (canEdit && task.getTableInfo().isEmptyDataview() && dataField != null && dataField.isPartOfDataview())
		{
			canEdit = false;
		}
		if (checkParkable)
		{
			canEdit = canEdit && getFlag(269, true);
		}
		if (canEdit)
		{
			canEdit = getFlag(62, true) && getFlag(315, true);
			if (canEdit)
			{
				if (!isSubform())
				{
					canEdit = dataField != null && dataField.getTask() == task || isButton();
				}
				if (canEdit && checkVisibility)
				{
					canEdit = canEnable() && canShow();
				}
				if (canEdit && parentTable != null && checkVisibility)
				{
					if (parentTable.getFlag(62, true) && parentTable.getFlag(61, true))
					{
						return result;
					}
					return false;
				}
			}
		}
		result = canEdit;
		return result;
	}

	public void markDisabled()
	{
		getRunContext().findItem(408).refreshDisplayDefault(true);
	}

	protected boolean usesCustomCheck()
	{
		return false;
	}

	protected boolean checkCustom(final boolean canUseButtons)
	{
		return false;
	}

	protected boolean canDirectInput()
	{
		return !isHypertextButton() && !isRadio() && !isTab();
	}

	public boolean canAcceptInput(final boolean canUseButtons)
	{
		return usesCustomCheck() ? checkCustom(canUseButtons) : canUseButtons && canDirectInput();
	}

	public void openEditor()
	{
		ClientManager.getCommandProcessor().bindTarget(getRunContext().getTaskContext(), 245);
	}

	public BaseForm getEnclosingControl()
	{
		return null;
	}

	public boolean hasPropertyId(int id)
	{
		return this.properties.containsId(id);
	}

	public boolean hasPendingUpdate()
	{
		return ((cachedTag != null) && (cachedTag.isValid()));
	}

	@Override
	public String toString()
	{
		return "{" + this.getClass().getName() + ": " + getControlType().toString() + "}";
	}

	/**
	 * Return the "default alignment" option of the style property
	 * 
	 * @return
	 */
	public boolean isDefaultAligned()
	{
		boolean rc = false;
		if (isText())
		{
			if (findItem(671) != null && findItem(671).getValueInt() != 1)
			{
				if (findItem(671).getValueInt() == 0)
				{
				}
			}
			else
			{
				Property prop = findItem(573);
				if (prop != null)
				{
					String[] styles = prop.getStyleTokens();
					for (String string : styles)
					{
						String[] attr = string.split("=");
						if (attr.length >= 2)
						{
							String name = attr[0];
							String value = attr[1];
							if (GuiEnums.ControlProperty.parse(name) == GuiEnums.ControlProperty.DEFAULTALIGNMENT)
							{
								return value.equalsIgnoreCase("y");
							}
						}
					}
				}
			}
		}
		return rc;
	}

	/**
	 * @return the index of the top control that this control belongs to
	 */
	public int getTopRow()
	{
		int top;

		ControlProperty parentControl = getParentControl(true);
		if ((parentControl != null) && (parentControl.getControlType() != GuiEnums.ControlType.CTRL_TYPE_TAB))
			top = parentControl.getTopRow();
		else
			top = getIndex();

		return top;
	}

	public boolean isPlainText()
	{
		return !isButton() && !isCombo() && !isCheckbox() && !isTab() && !isImage() && !isRadio();
	}

	public boolean isBlankPrefix(String text)
	{

		boolean isBlank = false;

		int n = Math.min(format.getOutputLength(), text.length());
		for (int i = 0; i < n; ++i)
		{
			if (!format.isFilled(i) && text.charAt(i) != ' ')
			{
				return isBlank;
			}
		}
		isBlank = true;
		return isBlank;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
