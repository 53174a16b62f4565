package com.torrazo.unipaas.management.task;

import android.util.Xml;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.control.Property;
import com.torrazo.support.FieldTypes;
import com.torrazo.support.Logger;
import com.torrazo.support.XmlLoader;
import com.torrazo.markup.XmlCursor;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.KeyEventListener;
import com.torrazo.unipaas.PropertyDispatcher;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.link.AssemblyHandler;
import com.torrazo.unipaas.management.data.DataField;
import com.torrazo.unipaas.management.data.DataView;
import com.torrazo.unipaas.management.data.FieldBase;
import com.torrazo.unipaas.management.gui.BaseForm;
import com.torrazo.unipaas.management.gui.ControlProperty;
import com.torrazo.unipaas.management.gui.DefaultValues;
import com.torrazo.unipaas.management.gui.GuiContext;
import com.torrazo.unipaas.management.gui.HelpTable;
import com.torrazo.unipaas.management.gui.PropTable;
import com.torrazo.unipaas.management.guiactions.GuiFlagSetter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Base for tasks; reads its setup from the task node in the client data store and keeps mode,
 * flags and display state.
 */
public abstract class TaskBase implements GuiContext, TaskInfo{

    protected GuiFlagSetter stateManager;
    protected KeyEventListener m_eventsMgr;
    protected char renderMode = 'T';
    protected ControlProperty rootPanel;
    protected boolean needsRefresh;
    protected DataField prgInfo;
    protected TaskBase parentTask;
    private boolean interactive;
    private boolean openWin;
    private boolean isMainPrg;

    private PropTable propertyStore;
    private HelpTable helpTable;

    private String taskId;
    private BaseForm form = null;// the root form of the task
    private char nullArithmetic = ' ';

    private byte[] menusCache;
    private long instanceId;
    private boolean active;
    private DataView tableInfo;

    private char contextChar = ' ';

    private String ctlKey;
    private String iconFileName;

    // flags: high word holds the cleared bits, low word the set bits
    private int flags = 0xFFFF0000;
    private String menuPath;
    private int menuIndex = -1;

    private int depth;

    private String displayName;
    private char displayChar = '\0';
    private char displayFlag = ' ';

    private ControlProperty pendingPanel;
    private ControlProperty container;

    private int ctlIndex;
    private int progIndex;
    private boolean isPrg;
    private boolean isToolkitChild;
    public abstract void prepareLayout();
    private int systemContextMenu = 0;

    public abstract int getKind();

    public abstract boolean isModal();

    public boolean canHandle(int propId) {
        return false;
    }

    public abstract boolean accepts(FieldBase field);

    public abstract String formatValue(int param, FieldTypes.FieldType type, int size, boolean isCurrency, FieldTypes.FieldType fieldKind);

    public abstract void readValue(FieldBase modifyingField, Holder<String> value, Holder<Boolean> isBase64);

    public abstract void writeValue(FieldBase modifyingField, String value, boolean isBase64);

    public abstract boolean checkState();

    public abstract TaskInfo getChild(int index);

    public abstract TaskInfo getDefaultChild();

    public abstract BaseForm createForm(Holder<Boolean> noFlds2rows);

    public abstract void setLayoutMode(int itemParam);
    
    protected final int getCtlIndexInternal() {
		return ctlIndex;
	}

	protected final boolean isPrg() {
		return isPrg;
	}

    public final boolean isInteractive() {
        return interactive;
    }

    protected final boolean isOpenWin() {
        return openWin;
    }

    protected final boolean isMainPrgFlag() {
		return isMainPrg;
	}
	
	protected final void setPropertyStore(PropTable propertyStore) {
		this.propertyStore = propertyStore;
	}

	protected final String getTaskIdRaw() {
		return taskId;
	}
	
	/** Constructor */
    protected TaskBase() {
        // The constructor defaults null arithmetic to 'U', overriding the field's ' '.
        setNullArithmeticChar('U');
        setPropertyStore(new PropTable(this));
        // The pending depth is taken by this task and then reset to 0, so the next task created
        // does not inherit it.
        setDepth(ClientManager.getEventHandler().getPendingDepth());
        ClientManager.getEventHandler().setPendingDepth(0);
    }

    /** @return the form */
    public final BaseForm getForm() {
        return form;
    }

    /** @param form the form to set */
    protected final void setForm(BaseForm form) {
        this.form = form;
    }

    protected final void setNullArithmeticChar(char val) {
        nullArithmetic = val;

    }

    public final long getInstanceId() {
        return instanceId;
    }

    public final boolean isActive() {
        return active;
    }

    /** Sets the activation state of the <c>Task</c>. */
    public final void setActive(boolean value) {
        active = value;
    }

    public final DataView getTableInfo() {
        return tableInfo;
    }

    /** @param tableInfo the tableInfo to set */
    protected final void setTableInfo(DataView tableInfo) {
        this.tableInfo = tableInfo;
    }

    public final GuiFlagSetter getStateManager() {
        return stateManager;
    }

    public final int getDepth() {
        return depth;
    }

    public final void setDepth(int depth) {
        this.depth = depth;
    }

    /** Saves the parent of this task */
    public void setParentTask(TaskBase parent) {
        parentTask = parent;
    }

    /** Check if this task was given a toolkit parent task */
    public boolean isToolkitChildFlag() {
        return isToolkitChild;
    }

    /** @return the showOnLoad */
    public boolean isShowOnLoad() {
        return showOnLoad;
    }

    /** @param showOnLoad the showOnLoad to set */
    public void setShowOnLoad(boolean showOnLoad) {
        this.showOnLoad = showOnLoad;
    }

    private boolean showOnLoad;

    /**
     * @return the taskId
     */
    @Override
    public final String getTaskId() {
        return taskId;
    }

    /**
     * @return the ctlIndex
     */
    public final int getCtlIndex() {
        return ctlIndex;
    }

    @Override
    public final int getProgramIndex() {
        return progIndex;
    }

    public final boolean isMainProgram() {
        return isMainPrg;
    }

    public final BaseForm getFormRoot() {
        return form != null ? getForm().getRootForm() : null;
    }

    /** @return panel (<c>SubformGui</c>) by index */
    public final ControlProperty getPanelAt(int index) {
        return form.getControl(index);
    }

    public void clearMenusCache() {
        menusCache = null;
    }

    /** Save last mode char */
    public final void setMode(char val) {
    	// The mode is stored as property 197 before the panel is attached again, so the panel sees
    	// the new mode.
    	boolean modeChanged = false;
        if (getMode() != val) {
        	setProperty(197, Character.valueOf(val).toString());
        	modeChanged = true;

            if (m_eventsMgr != null)
            	m_eventsMgr.onKeyPressed(instanceId, val);
        }
        
        // Only a real mode change reattaches the root panel; setting the same mode does nothing.
        if (modeChanged) {
        	stateManager.attachPanel(getRootPanel());
        }
    }

    /** @return mode char, 'M' if the mode property is missing */
    @Override
    public final char getMode() {
        // Only the first char of property 197 counts. findItem may create a default property 197
        // on a miss.
        char mode = 'M';
        Property prop = findItem(197);
        if (prop != null)
            mode = prop.getValue().charAt(0);
        return mode;
    }

    /** @return true if the task's mode lets its controls be edited (not in query mode) */
    public final boolean isEditingAllowed() {
        return getMode() != 'E';
    }

    /** @return the ctlKey */
    public final String getCtlKey() {
        return ctlKey;
    }

    /**
     * The only way to set 'N'; setRenderMode ignores it.
     */
    public final void setRenderModeNone() {
        renderMode = 'N';

    }

    /** @return the render mode */
    public final char getRenderMode() {
        return renderMode;
    }

    /** Sets the render mode; only 'T', 'F', 'R' and 'C' are accepted */
    public final void setRenderMode(char value) {
        // Any other value is ignored and the previous mode stays.
        switch (value) {
            case 'T':
                renderMode = value;
                break;
            case 'F':
            case 'R':
            case 'C':
                renderMode = value;
                break;
        }
    }

    /** @return root <c>SubformGui></c> */
    public final ControlProperty getRootPanel() {
        return rootPanel;
    }

    /** @return the OpenWin flag */
    public final boolean isOpenWinEnabled() {
        return openWin;
    }

    /** @return the OpenWin flag, or false for the main program */
    public final boolean isLayoutOpen() {
        // The main program never reports an open layout, whatever OpenWin holds.
        return isMainProgram() ? false : openWin;
    }

    /**
     * @param param form property
     * @param value default value
     * @return form property(true/false) or default value if property not found
     */
    public final boolean getBoolProperty(int param, boolean value) {
        Property prop = findItem(param);
        if (prop != null)
            value = prop.getValueBoolean();
        return value;
    }

    /** @return focused gui panel if it belongs to this task, otherwise null */
    public final ControlProperty getCurrentPanel() {
        ControlProperty panel = ClientManager.getFocusedControl();
        // Focus may sit in a control owned by another task; that case gives null.
        if (panel != null && panel.getManager() != this) {
            panel = null;
        }
        return panel;
    }

    /**
     * @return the flags
     */
    public final int getFlags() {
        return flags;
    }

    /** Check if the flag is set. */
    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    /** Set or clear any flags */
    public final void setFlag(int flag, boolean state) {
        // Flags must fit in 16 bits, or a set would spill into the high word. Example:
        // setFlag(0x0001, true) on 0xFFFF0000 gives 0xFFFE0001; setFlag(0x0001, false) then
        // restores 0xFFFF0000.
        flags = state ? packWords(highWord(flags) & ~flag, lowWord(flags) | flag) : packWords(highWord(flags) | flag,
                lowWord(flags) & ~flag);
    }

    /** extract high word */
    public static int highWord(int i) {
        // The arithmetic shift yields -1 for 0xFFFF0000, not 0xFFFF; packWords still works because
        // its left shift drops the sign bits.
        return (i & 0xFFFF0000) >> 16;
    }

    /** extract low word */
    public static int lowWord(int i) {
        return i & 0x0000FFFF;
    }

    /** pack words */
    public static int packWords(int high, int low) {
        // low must be 16 bits or less, or it overwrites high bits.
        return (high << 16) | low;
    }

    /** @return help entry */
    public final HelpTable.HelpItem getHelpEntry(int helpKey) {
        return helpTable != null ? helpTable.getHelpItem(helpKey) : null;
    }

    /** Set program property value. */
    public final void setProperty(int propertyType, String propertyValue) {
        propertyStore.updateProp(propertyType, propertyValue, this, 'T');
    }

    public final void setContextChar(char ch) {
        contextChar = ch;
    }

    /**
     * @return the contextChar
     */
    public final char getContextChar() {
        return contextChar;
    }

    /**
     * @return True if context char is set
     */
    public final boolean hasContextChar() {
        return getContextChar() != ' ';
    }

    /** Sets the menu path and index */
    public final void setMenuPath(String path, int index) {
        menuPath = path;
        // Path and index are always stored; the display name changes only if the path passes
        // setDisplayName's filter.
        menuIndex = index;
        setDisplayName(path);
    }

    /**
     * @return the menuPath
     */
    public final String getMenuPath() {
        return menuPath;
    }

    /**
     * @return the menuIndex
     */
    public final int getMenuIndex() {
        return menuIndex;
    }

    /** Sets the display name of the current task */
    protected final void setDisplayName(String name) {
        if (name != null) {
            if (name.length() > 0) {
                char ch = name.charAt(0);
                // Only names starting with ' ', 'T' or 'R' are kept; null, empty or other names
                // leave the previous display name.
                if (ch == ' ' || ch == 'T' || ch == 'R') {
                    displayName = name;
                }
            }
        }
    }

    /**
     * @return display name
     */
    public final String getDisplayName() {
        return displayName;
    }

    /**
     * Set the display char of the current task
     */
    public final void setDisplayChar(char ch) {
        displayChar = ch;

        // 'R' marks the task for refresh; other chars never clear needsRefresh.
        if (displayChar == 'R')
            needsRefresh = true;
    }

    /**
     * @return the displayChar
     */
    public final char getDisplayChar() {
        return displayChar;
    }

    /** Method for layout changes notification; does nothing by default */
    public void onLayoutChanged(boolean layoutOpen) {
    }

    @Override
    public final char getNullArithmetic() {
        return nullArithmetic;
    }

    /** sets the display flag from one char string */
    public final void setDisplayFlag(String val) {
        // Only the first char is used; an empty string throws StringIndexOutOfBoundsException.
        displayFlag = val.charAt(0);
    }

    public final void setDisplayFlagChar(char val) {
        displayFlag = val;
    }

    /**
     * @return the displayFlag
     */
    public final char getDisplayFlag() {
        return displayFlag;
    }

    /**
     * @return the pendingPanel
     */
    public final ControlProperty getPendingPanel() {
        return pendingPanel;
    }

    /**
     * @param panel the pendingPanel to set; ignored if it has no data field
     */
    public final void setPendingPanel(ControlProperty panel) {
        // null clears the pending panel; a panel without a data field leaves the previous one in
        // place.
        if (panel == null || panel.getDataField() != null) {
            pendingPanel = panel;
        }
    }

    /** Sets the root panel, takes its data field and makes it the container. */
    public void setRootPanel(ControlProperty subform) {
        rootPanel = subform;
        // The program info and the container both follow the root panel, so this replaces any
        // earlier setContainer.
        prgInfo = rootPanel != null ? rootPanel.getDataField() : null;
        setContainer(rootPanel);
    }

    /** Get task main container panel. */
    public ControlProperty getContainer() {
        return container;
    }

    public void setContainer(ControlProperty panel) {
        container = panel;
    }

    /**
     * @return the prgInfo
     */
    public final DataField getPrgInfo() {
        return prgInfo;
    }

    /** @param dataField the prgInfo to set */
    public final void setPrgInfo(DataField dataField) {
        prgInfo = dataField;
    }

    /** @return prgInfo key or -1 */
    public final int getPrgInfoKey() {
        return prgInfo != null ? prgInfo.getFieldIndex() : -1;
    }

    /**
     * <summary> Parse the path to get the field. Supported format: <br/>
     * level,pos - level 0 is this task </summary>
     *
     * @param path
     * @return the field or null if the path has no level part
     */
    public final FieldBase resolvePointer(String path) {
        FieldBase field = null;

        // Example: "2,5" reads field 5 two levels up. "5" or ",5" has no level and gives null;
        // non-numeric parts throw NumberFormatException.
        int idx = path.indexOf(",");

        if (idx > 0) {
            int lvl = Integer.parseInt(path.substring(0, idx));
            idx++;
            int pos = Integer.parseInt(path.substring(idx));
            field = (lvl != 0) ? getEntry(lvl, pos) : getTaskEntry(pos);
        }

        return field;
    }

    /**
     * <summary> Search for field in the table by field's position</summary>
     *
     * @return field object
     */
    public final FieldBase getTaskEntry(int fieldPos) {
        return getTableInfo().getField(fieldPos);
    }

    /**
     *
     * @param forceLayout
     * @param noWait
     * @return this task if it is neither interactive nor the main program, otherwise null
     *
     */
    protected TaskBase relayout(boolean forceLayout, boolean noWait) {
        TaskBase openTask = null;
        if (form == null)
            return null;
        form.prepareForOpen();
        // Layout is suspended and the placement control hidden while the form is rebuilt, so
        // partial states are not drawn.
        if (form.getPlacementControl() != null) {
            // suspend layout and hide the placement control while the form is rebuilt
            PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.SUSPEND_LAYOUT, form.getPlacementControl()
                    .getParentOrSelf(), true);
            PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_VISIBLE, form.getPlacementControl(), 0,
                    false, !form.isDesignMode());
        }

        // 'R' when the form has a default control, 'F' otherwise.
        setRenderMode(form.hasDefaultControl() ? 'R' : 'F');
        form.onInitialized();

        // Runs after the form is initialized and before the placement layout is built, so
        // subclasses see an initialized form.
        prepareLayout();

        form.createPlacementLayout();
        
        // Centered MDI children skip computing a window position.
        if (!form.isCenteredMdiChild())
            form.computeWindowPosition();

        // Only a task that is neither interactive nor the main program is returned to the caller.
        if (!isInteractive() && !isMainPrg)
            openTask = this;

        if (!active && iconFileName != null)
            ClientEventHub.convertString(iconFileName);
            
        if (form.getPlacementControl() == null) {
        	final int INV_WRAP = -999999;
        	// Property 24 is in form units and is converted to pixels; the other three bounds get
        	// INV_WRAP.
        	int ch = form.unitsToPixels(form.findItem(24).getValueInt(), false);
			PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_BOUNDS, form, 0, INV_WRAP, 
		        	INV_WRAP, INV_WRAP, ch, false, false);
        }
		else {
			if (forceLayout || noWait) {
				PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.TRIGGER_PLACEMENT_LAYOUT, form.getPlacementControl(), false);				
			}
			// set the placement visible
			ControlProperty formGui = form.getPlacementControl();
			PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_VISIBLE, formGui, 0, formGui.canShow(),
			    !form.isDesignMode());
		}		
		// Flushes every event queued above before returning.
		PropertyDispatcher.flushEvents();

		return openTask;
    }

    /** @return Sub form caption by position as display string */
    public final String getPanelTitle(int position) {
        final TaskBase program = (TaskBase) getChild(position);
        // Stays empty when there is no child at that position or it has no root panel.
        String title = "";
        if (program != null) {
            if (program.rootPanel != null)
                title = program.rootPanel.getText();
        }
        return title;
    }

    /**
     * @return the form
     */
    @Override
    public final BaseForm getRunContext() {
        return form;
    }

    /** @return if property exist */
    public boolean hasProperty(int param) {
        // Unlike findItem, this never creates a default property.
        return propertyStore != null && (propertyStore.findById(param) != null);
    }

    /**
     * @return property item or null
     */
    @Override
    public final Property findItem(int index) {
        Property res = null;
        if (propertyStore != null) {
            res = propertyStore.findById(index);
            // create a default property when none is stored
            if (res == null) {
                // A missing property is built from its default and stored, so later lookups and
                // hasProperty find it. Null if there is no store or no default for the id.
                res = DefaultValues.createDefinition(index, 'T', this);
                if (null != res) {
                    // save property value
                    res.studioValue = res.getDefaultValue();
                    propertyStore.addProp(res, false);
                }
            }
        }

        return res;
    }

    @Override
    public final boolean isDesignMode() {
        // Always throws; sneakyThrow lets the checked Exception escape undeclared.
        throw sneakyThrow(new Exception("NotImplementedException()"));
    }

	@Override
	public String evaluate(int fieldType, FieldTypes.FieldType retType, int dbIdx,
			boolean updateName, FieldTypes.FieldType updateType, boolean allFields,
			Holder<Boolean> isEmpty) {
		String res = null;
		isEmpty.value = false;
		if (allFields || this.isShowOnLoad()) {
			res = formatValue(fieldType, retType, dbIdx, updateName, updateType);
			isEmpty.value = true;
		}
		return res;
	}

    public boolean isReady() {
        return true;
    }

	public boolean hasPendingUpdate(){
		return false;
	}
	
	public void setMenusCache(byte[] menusCache) {
		this.menusCache = menusCache;		
	}
	
	public byte[] getMenusCache() {
		return menusCache;		
	}

	public String getMenusCacheFileName() {
		// An array's hashCode is identity-based, so each new cache array gives a new file name
		// even with the same content.
		return menusCache != null ? String.format("nocache_%1$s_Menus.xml", menusCache.hashCode()) : null;
	}
	
	public boolean hasMenusCache() {
		return getMenusCache() != null;
	}
	
	/**
	 * Locate and return an entry in data structure. Job is to scan the chain and find the correct handle.
	 */
	public FieldBase getEntry(int iLevel, int pos) {
		FieldBase field = null;
		switch (iLevel) {
			case 0:
				field = getTaskEntry(pos);
				break;
			// Level 32768 reads from the task found by this task's instance id and control index,
			// not from the parent chain.
			case 32768:
				TaskBase calcTask = (TaskBase)ClientManager.getGuiListener().findTask(instanceId, ctlIndex);
				field = calcTask.getTaskEntry(pos);
				break;
			default:
				// Each level up moves to the parent; a chain that ends before level 0 gives null.
				field = parentTask != null ? parentTask.getEntry(iLevel-1, pos) : null;
				break;
		}
		return field;
	}

	/*
	 * Parses main attributes of xml node 'task'
	 */
	protected void parseTaskAttributes() {
		// Read the attributes
		int n = ClientManager.getDataStore().getText().indexOf(
				">", ClientManager.getDataStore().getPosition());
		// No closing '>' after the cursor means no attributes are read and the cursor stays put.
		if (n == -1 || n >= ClientManager.getDataStore().getText().length())
			return;
		
		String text = ClientManager.getDataStore().readText(n);
		// Moves the cursor past the tag name before the attribute text is split.
		ClientManager.getDataStore().advance(text.indexOf("task") + "task".length());
		String token;
		ArrayList<String> tokens = XmlCursor.splitTokens(
				ClientManager.getDataStore().readText(n), "\"");
		// Tokens split on quotes alternate attribute name and value.
		for (int i = 0; i < tokens.size(); i+=2 ) {
			token = tokens.get(i);
			handleAttribute(token, tokens.get(i+1));
		}
		
		// move cursor to the end of current tag
		ClientManager.getDataStore().setPosition(
			ClientManager.getDataStore().getText().indexOf(">", ClientManager.getDataStore().getPosition())+1);
	}
	
	/** @return if the attribute is known */
	protected boolean handleAttribute(String attribute, String val) {
		boolean res = false;
		if (attribute.equals("toolkit_parent_task")) {
			// A value of 0 still marks the task as a toolkit child, but no parent is looked up.
			if (Integer.parseInt(val) != 0)
				parentTask = (TaskBase) ClientManager.getGuiListener().findTaskByName(val);
			isToolkitChild = true;
			res = true;
		} else if (attribute.equals("taskid")) {
			setTaskId(val);
			Logger.getInstance().logDev("TASK: " +getTaskId());
			res = true;
		} else if (attribute.equals("ctl_idx")) {
			setCtlIndexPair(val);
			res = true;
		} else if (attribute.equals("mainprg")) {
			setMainPrg(val);
			res = true;
		} else if (attribute.equals("nullArithmetic")) {
			setNullArithmetic(val);
			res = true;
		} else if (attribute.equals("interactive")) {
			setInteractive(val);
			res = true;
        } else if (attribute.equals("OpenWin")) {
            setOpenWin(val);
            res = true;
        } else if (attribute.equals("isPrg")) {
			setPrgFlag(val);
			res = true;
        } else if (attribute.equals("iconFileName")) {
        	iconFileName = val;
            res = true;
		} else if (attribute.equals("systemContextMenu")) {
			systemContextMenu = Integer.parseInt(val);
			res = true;

		}
		// False for unknown attributes, so subclasses can handle them.
		return res;
	}
	
	/** Handles the child nodes of the task definitions */
	protected boolean handleElement(String elemname, BaseForm parentForm) {
		boolean res = true;
		if (elemname.equals("helptable")) {
			if (helpTable == null)
				helpTable = new HelpTable();
			helpTable.fillData();
		} else if (elemname.equals("dvheader")) {
			getTableInfo().refreshView();
		} else if (elemname.equals("prop")) {
			propertyStore.loadProps(this, 'T');
		} else if (elemname.equals("form")) {
			form = attachForm(parentForm);
		} else if (elemname.equals("assemblies")){
			int posStart = ClientManager.getDataStore().getPosition();
			// The assemblies block is cut out up to the end of its closing tag and loaded by a
			// separate XmlLoader.
			int posEnd = ClientManager.getDataStore().getText().indexOf("/assemblies", ClientManager.getDataStore().getPosition());
			ClientManager.getDataStore().setPosition(posEnd);
			ClientManager.getDataStore().skipTag();//to jump over the closing assemblies tag
			String assembliesText = ClientManager.getDataStore().getText().substring(posStart, ClientManager.getDataStore().getPosition());
			try {
				XmlLoader xmlLoader = new XmlLoader(new AssemblyHandler());
				xmlLoader.loadXml(assembliesText.getBytes());
			} catch (Exception e) {
				// A load error is logged only; parsing the task goes on.
				ClientEventHub.logDebug(e.getMessage() + ":" + e.toString());
			}
		} else if (elemname.equals("MenusContent")) {
			int n;
			// Skips past the tag name and one more char, the '>' of the opening tag.
			ClientManager.getDataStore().setPosition(ClientManager.getDataStore().getText().indexOf(
					"MenusContent", ClientManager.getDataStore().getPosition())+"MenusContent".length()+1);
			n = ClientManager.getDataStore().getText().indexOf("</MenusContent", ClientManager.getDataStore().getPosition());
			try {
				menusCache = ClientManager.getDataStore().readText(n).getBytes(Xml.Encoding.UTF_8.toString());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			ClientManager.getEventHandler().getTaskMenus(this);
			// move cursor to the end of current tag
			ClientManager.getDataStore().setPosition(n);
			ClientManager.getDataStore().skipTag();
			
			//after loading menuXml we have systemContextMenu
			if (systemContextMenu > 0)
				ClientManager.getEventHandler().getTaskMenus(this).setSelection(systemContextMenu);
			
		} else
			res = false;
        return res;
    }

    /** Attaches a new form to this task */
    public BaseForm attachForm(BaseForm parentForm) {
        BaseForm form = null;
        boolean noFlds2rows = false;
        // The form is created only once; later calls reuse it, and then noFlds2rows stays false.
        if (this.form == null) {
        	Holder<Boolean> noFlds2rowsH = new Holder<Boolean>(noFlds2rows);
            this.form = createForm(noFlds2rowsH);
            noFlds2rows = noFlds2rowsH.value;
        }
        form = this.form;

        // When createForm reports noFlds2rows, the form keeps its own parent form.
        if (!noFlds2rows) {
            form.setParentForm(parentForm);
        }
        Logger.getInstance().logDev("form");
        form.attachTaskContext(this);

        return form;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setCtlIndexPair(String attrStr) {
        // Example: "3,7" gives ctlIndex 3 and progIndex 7; without a comma both keep their values.
        int point = attrStr.indexOf(",");
        if (point > -1) {
            ctlIndex = Integer.parseInt(attrStr.substring(0, point));
            point++;// to skip ,
            progIndex = Integer.parseInt(attrStr.substring(point));
        }
    }

    public void setMainPrg(String val) {
        isMainPrg = XmlCursor.parseBoolean(val);
    }

    public void setNullArithmetic(String val) {
        // Only the first char is used; an empty value throws StringIndexOutOfBoundsException.
        nullArithmetic = val.charAt(0);
    }

    private void setInteractive(String val) {

        interactive = XmlCursor.parseBoolean(val);
    }
    
    public void setOpenWin(String val) {
        openWin = XmlCursor.parseBoolean(val);
    }

    public void setOpenWinFlag(boolean val) {
        openWin = val;
    }
    
    public void setPrgFlag(String val) {
    	isPrg = XmlCursor.parseBoolean(val);
    }

    /** Rethrows a checked exception without declaring it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure turns the cast into a no-op, so a checked exception escapes without a
        // throws clause.
        throw (T) thrown;
    }
}
