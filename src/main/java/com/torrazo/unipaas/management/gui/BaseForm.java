/*
 * Abstract base for a runtime form. It reads its attributes, properties and controls from the
 * client data store, links the controls to each other, opens its window through
 * PropertyDispatcher, and then tracks table rows, scrolling, menus and an in-place text box.
 * attachTaskContext must run first: it stores the task and consumes the form's tags through
 * processTag. prepareForOpen then prepares each control, links parents, radio groups and table
 * columns, and calls openFormWindow to configure and register the window. Property reads go
 * through findItem, which creates a missing property from its default definition and adds it to
 * propertyStore. Per-row table state is kept in rowStates as TableRowState entries.
 */
package com.torrazo.unipaas.management.gui;

import com.prirara.java.elemnts.Holder;
import com.torrazo.ResizableList;
import com.torrazo.richclient.communication.CacheManager;
import com.torrazo.richclient.control.Control;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.control.ControlParent;
import com.torrazo.richclient.control.Property;
import com.torrazo.richclient.files.ScopeNode;
import com.torrazo.support.MiscUtils;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.LabelKeys;
import com.torrazo.support.StringUtils;
import com.torrazo.support.MagicConstants.Priority;
import com.torrazo.markup.XmlCursor;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.PropertyDispatcher;
import com.prirara.java.elemnts.Bounds;
import com.torrazo.unipaas.gui.GeoPoint;
import com.torrazo.unipaas.gui.GuiEnums.AutoFitMode;
import com.torrazo.unipaas.gui.GuiEnums.ControlCommand;
import com.torrazo.unipaas.gui.GuiEnums.ControlType;
import com.torrazo.unipaas.gui.GuiEnums.MeasureUnit;
import com.torrazo.unipaas.gui.GuiEnums.MenuStyle;
import com.torrazo.unipaas.gui.GuiEnums.TransitionAnimation;
import com.torrazo.unipaas.gui.GuiEnums.WindowPosition;
import com.torrazo.unipaas.gui.GuiEnums.WindowState;
import com.torrazo.unipaas.gui.GuiEnums.WindowType;
import com.torrazo.unipaas.gui.IntPoint;
import com.torrazo.unipaas.gui.KeyboardItem;
import com.torrazo.unipaas.gui.low.GuiUtils;
import com.torrazo.unipaas.management.data.DataField;
import com.torrazo.unipaas.management.data.DataView;
import com.torrazo.unipaas.management.data.FieldBase;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.task.TaskBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * Subclasses supply the root control and the factory used for every created control, including the
 * temporary text box made by createTextControl. The GuiContext overrides below (evaluate,
 * findItem, getProgramIndex, isDesignMode, getRunContext) let controls resolve expressions and
 * properties against this form.
 */
public abstract class BaseForm extends ControlParent implements GuiContext
{
	private ControlProperty headerControl; 
	private ControlProperty footerControl;
	/**
	 * Filled on the first getBindables call from getChildControls. It is kept afterwards, so
	 * controls added later do not appear in it.
	 */
	private ArrayList<Control> bindables;
	/**
	 * Both open-state flags are reset and then read from properties by loadWindowFlags, and only
	 * for top-level forms.
	 */
	private boolean maximizeOnOpen; 
	private boolean iconizeOnOpen;
	/**
	 * Indexed controls only; null until loadChildControls runs, which getChildControls triggers
	 * lazily.
	 */
	private ArrayList<ControlProperty> childControls;
	/**
	 * Built by collectColumns only when a table control exists; it stays null otherwise, and
	 * getColumnFor and refreshLayout check for that.
	 */
	private ArrayList<ControlProperty> columnControls;
	/**
	 * The control the in-place text box is attached to; attachTextControl sets it before any
	 * bounds are computed.
	 */
	private ControlProperty currentRowControl;
	/**
	 * Starts false; while it is false, shouldBeModal consults the form's properties.
	 */
	private boolean built;
	private boolean displayed;
	/**
	 * Set when controls load without a table control, or by resetVisibleRows. updateSelectionIndex
	 * and warnRowOutOfRange act only while it is true.
	 */
	private boolean pendingLayout;
	/**
	 * Indexed by table row; each slot holds a TableRowState or null.
	 */
	private ResizableList rowStates;
	/**
	 * Changed only through adjustNestingDepth, which asserts a top-level form.
	 */
	private int nestingDepth;
	private String formName;
	private boolean locked; 
	/**
	 * refreshLayout and updateSelectionIndex treat Integer.MIN_VALUE as no selected row.
	 */
	private int selectedRow;
	/**
	 * Read from the isFrameSet attribute in fillFormAttributes. It decides whether a header row
	 * position is used for the text box and whether a hosted form builds its placement layout.
	 */
	private boolean frameSet; 
	private BaseForm parentForm;
	private BaseForm ownerForm;
	protected int sortOrder;
	protected boolean embedded; 	
	protected boolean suspended;
	/**
	 * Used by updateSelectionIndex to select descendants when the active control is a tree.
	 */
	protected NodeTree scroller;
	/**
	 * getRoot returns this while it is non-null and valid; otherwise getRoot climbs to the calling
	 * form.
	 */
	protected MenuExtension rootCache;
	/**
	 * When set, this form is hosted inside another form's control, and window creation,
	 * positioning and window flags are skipped.
	 */
	protected ControlProperty placementControl;
	protected ControlProperty tableControl;
	protected int itemCount;
	protected boolean updating;
	protected TaskBase taskContext;
	protected boolean processing;
	protected boolean warningShown;
	protected ControlProperty defaultControl;
	/**
	 * Exists only while an in-place text box is open; createTextControl adds it to controls and
	 * disposeTextControl removes it again.
	 */
	protected ControlProperty textControl;
	/**
	 * Non-null exactly while a popup is open; openPopup and closePopup are the only writers.
	 */
	private ControlProperty popupControl;
	
	protected ControlCollection controls;

	
	public boolean legalRcForm;
	public int pbImagesNumber; 
	public int spareIndex;
	public boolean spareFlag;
	
	/**
	 * Character size used for dialog-unit scaling; it is cached together with cachedUomKey so that
	 * it is measured again only when the font key changes.
	 */
	private GeoPoint unitSize;
	private boolean enabled ;
	/**
	 * Starts at Integer.MIN_VALUE; moveToRow assigns it around each row move.
	 */
	protected int rowIndex;
	/**
	 * True until the first initializeProperties call finishes; isDesignMode reports it.
	 */
	private boolean firstLoad;
	/**
	 * -1 means not yet read; getCharWidth and getUnitScale fill it from property 35 (charHeight
	 * from property 34).
	 */
	private int charWidth;
	protected int lastValidRow;
	/**
	 * Font key for which unitSize was last measured; -1 forces the first measurement.
	 */
	private int cachedUomKey;
	/**
	 * Last index sent with SET_SELECTION_INDEX. setItemsCount sets it to -2 so that the next
	 * update always dispatches.
	 */
	private int lastSelectionIndex;
	protected int renderState;
	/**
	 * Starts at 1; resetVisibleRows sets it from the table widget's count, and getMaxScrollRow is
	 * bounded by it.
	 */
	protected int visibleRowCount;
	private String userStateId;
	private int charHeight;
	protected PropTable propertyStore ;
	private Hashtable cache; 
	private ArrayList<ControlProperty> pendingControls;
	protected Hashtable menus;
	/**
	 * getFormType treats the value WindowType.fromValue(0) as not yet resolved and computes the
	 * real type on first use.
	 */
	private WindowType formType;	
	
	
	/**
	 * Per-row flags for the table widget. created can be set only through the constructor, while
	 * validated is switched on by validateRow.
	 */
	public class TableRowState{
		private boolean created;
		private boolean validated;
		public final boolean isCreated() {
			return created;
		}
		private void setCreated(boolean created) {
			this.created = created;
		}
		public final boolean isValidated() {
			return validated;
		}
		public final void setValidated(boolean validated) {
			this.validated = validated;
		}
		public TableRowState(boolean created, boolean validated){
			setCreated(created);
			setValidated(validated);
		}
	}

	/**
	 * Sets the -1 and Integer.MIN_VALUE markers that the lazy readers (getCharWidth, getUnitScale,
	 * getFormType, updateSelectionIndex) test for before they compute real values.
	 */
	public BaseForm(){
		unitSize = new GeoPoint(0.0, 0.0);
		enabled = true;
		rowIndex = Integer.MIN_VALUE;
		firstLoad = true;
		charWidth = -1;
		lastValidRow = -1;
		cachedUomKey = -1;
		lastSelectionIndex = -1;
		renderState = -1;
		visibleRowCount = 1;
		userStateId = "";
		charHeight = -1;
		propertyStore = new PropTable(this);
		cache = new Hashtable();
		pendingControls = new ArrayList();
		menus = new Hashtable();
		formType = WindowType.fromValue(0);
		
		setControls(new ControlCollection());
		setRowStates(new ResizableList());
		setParentForm((BaseForm)null);		
		setBuilt(false);
	}
	
	public final boolean isBuilt() {
		return built;
	}
	private void setBuilt(boolean built) {
		this.built = built;
	}
	/**
	 * Factory hooks; createControl is called with the task and a position, as createTextControl
	 * does with the header position.
	 */
	public abstract ControlProperty createRootControl();
	public abstract ControlProperty createControl(ControlType controlType, TaskBase taskContext, int amNodeIndex);
	
	public final ControlCollection getControls() {
		return controls;
	}
	private void setControls(ControlCollection controls) {
		this.controls = controls;
	}
	public final boolean isDisplayed() {
		return displayed;
	}
	public final void setDisplayed(boolean displayed) {
		this.displayed = displayed;
	}
	public final ResizableList getRowStates() {
		return rowStates;
	}
	public final void setRowStates(ResizableList rowStates) {
		this.rowStates = rowStates;
	}
	public final int getNestingDepth() {
		return nestingDepth;
	}
	private void setNestingDepth(int nestingDepth) {
		this.nestingDepth = nestingDepth;
	}
	public final String getFormName() {
		return formName;
	}
	public final void setFormName(String formName) {
		this.formName = formName;
	}
	public final boolean isLocked() {
		return locked;
	}
	public final void setLocked(boolean locked) {
		this.locked = locked;
	}
	public final int getSelectedRow() {
		return selectedRow;
	}
	public final void setSelectedRow(int selectedRow) {
		this.selectedRow = selectedRow;
	}
	public boolean isFrameSet() {
		return frameSet;
	}
	public boolean isIconizeOnOpen() {
		return iconizeOnOpen;
	}
	/**
	 * Loads lazily, so the first call scans all controls; later calls return the same list.
	 */
	public ArrayList<ControlProperty> getChildControls() {
		if(childControls == null) {
			loadChildControls();
		}
		return childControls;
	}
	public String getUserStateId() {
		return userStateId;
	}
	
	public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isMaximizeOnOpen() {
		return maximizeOnOpen;
	}
	/**
	 * Top level means SDI or MDI frame, as isTopLevelKind decides.
	 */
	public boolean isTopLevel(){
		return isTopLevelKind(getFormType());		
	}

	public boolean isMdiFrame(){
		return getFormType() == WindowType.MDI_FRAME;
	}
	
	/**
	 * Resolves and caches the type on the first call. The raw type from property 358 is adjusted:
	 * CHILD_WINDOW without a parent becomes DEFAULT, and becomes MDI_CHILD under an MDI frame
	 * whose task allows open windows. DEFAULT becomes FLOATING without a parent, MDI_CHILD in the
	 * MDI case, and otherwise copies the parent's cached formType field. For example, CHILD_WINDOW
	 * under such an MDI frame yields MDI_CHILD; if shouldBeModal is true, the cached result is
	 * MODAL.
	 */
	public final WindowType getFormType(){
		if (formType == WindowType.fromValue(0)) {
			WindowType tempFormType = WindowType.fromValue(findItem(358).getValueInt());
			boolean inMdiChild = (getParentForm() != null) && (getParentForm().getFormType() == WindowType.MDI_FRAME) && getParentForm().getTaskContext().isOpenWinEnabled();
			
			if (tempFormType == WindowType.CHILD_WINDOW){
				if (getParentForm() == null)
					tempFormType = WindowType.DEFAULT;
				else
					if (inMdiChild)
						tempFormType = WindowType.MDI_CHILD;
			}
				
			if (tempFormType == WindowType.DEFAULT){
				if (getParentForm() != null){
					if (inMdiChild){
						tempFormType = WindowType.MDI_CHILD;
					}else{
						tempFormType = ((BaseForm)getParentForm()).formType;
					}
				}else{
					tempFormType = WindowType.FLOATING;
				}
			}
			
			// Only child kinds (MDI_CHILD or FIT_TO_MDI) can be turned into MODAL here.
			formType = (isChildKind(tempFormType) && shouldBeModal()) ? WindowType.MODAL : tempFormType;
		}
		
		return formType;
	}
	public void setFormType(WindowType formType) {
		this.formType = formType;
	}

	public final boolean isChildType(){
		return isChildKind(getFormType());
	}
	public final BaseForm getParentForm() {
		return parentForm;
	}
	public final void setParentForm(BaseForm parentForm) {
		this.parentForm = parentForm;
	}

	public final void setOwnerForm(BaseForm ownerForm){
		this.ownerForm = ownerForm;
	}

	/**
	 * Valid only on SDI or MDI frame forms; each call moves the depth by exactly one.
	 */
	public final void adjustNestingDepth(boolean add){
	
		MiscUtils.assertTrue(isTopLevelKind(getFormType()));
		
		if (add){
			setNestingDepth(getNestingDepth() + 1);
		}else{
			setNestingDepth(getNestingDepth() - 1);
		}
	}
	
	/**
	 * Evaluate an expression in the context of the task to which this form belongs
	 */
	@Override
	public final String evaluate(int sourceIndex, FieldType sourceDesiredType,
			int sourceDesiredSize, boolean sourceNumericUnstring,
			FieldType targetDesiredType, boolean isDefaultEvent, 
			Holder<Boolean> evaluationError) {
		// Needs an attached task context, or this throws NullPointerException. The call always
		// passes true as the default-event flag to the task.
		return taskContext.evaluate(sourceIndex, sourceDesiredType,
				sourceDesiredSize, sourceNumericUnstring, targetDesiredType,
				true, evaluationError);
	}
	
	/**
	 * whether the Form has a property with given id
	 */
	public boolean hasProperty(int propId) {
		// Looks the property up without creating it, unlike findItem.
		if (propertyStore == null)
			return false;
		
		return propertyStore.findById(propId) != null;
	}
	
	/**
	 * find a property in this form by its ID; a missing property is created
	 * from its default definition and added to the form
	 */
	@Override
	public final Property findItem(int propId) {
		if (propertyStore == null)
			return null;
		
		// The 'F' argument selects the form scope for default definitions. A created default is
		// added to the store so later lookups find it. The result is null only when there is no
		// store or no default exists for the id.
		Property p = propertyStore.findById(propId);
		if (p == null) {
			p = DefaultValues.createDefinition(propId, 'F', this);
			if (p != null)
				propertyStore.addProp(p, false);
		}
		return p;
	}
	
	/**
	 * Get form property according to its id
	 * 
	 * @param propId
	 *            - property id
	 * @return the form property, null if not found
	 */
	public Property getLoadedProperty(int propId) {
		return (propertyStore != null) ? propertyStore.findById(propId) : null;
	}

	@Override
	public final int getProgramIndex() {
		// Returns 0 while no task is attached.
		return getTaskContext() == null ? 0 : getTaskContext().getProgramIndex();
	}

	@Override
	public final boolean isDesignMode() {
		return firstLoad;
	}

	@Override
	public final BaseForm getRunContext() {
		return this;
	}


	protected final DataView getTableContext(){
		return (taskContext != null) ? taskContext.getTableInfo() : null;
	}

	/**
	 * Keeps the first non-null task and ignores later ones. The data store must be positioned at
	 * this form's tags, because the loop consumes tags until processTag declines one.
	 */
	public final void attachTaskContext(TaskBase taskBase) {
		if ((taskContext == null) && (taskBase != null))
			taskContext = taskBase;

		// read the next tags until one is not handled by the form
		while (processTag(ClientManager.getDataStore().getTagName())){
			;
		}
		
		 // Runs after all tags are read, so property 442 reflects the loaded properties.
		 ensureMenuIdProperty();
	}

	/**
	 * Returns true to keep reading. The form end tag is skipped and then stops the loop; any other
	 * unknown tag stops it without being consumed, so the caller can read that tag next.
	 */
	protected boolean processTag(String tag) {
		if (tag == null)
			return false;

		if (isFormTag(tag)) {
			fillFormAttributes(tag);
		} else if (tag.equals("prop")) {
			propertyStore.loadProps(this, 'F');
		} else if (tag.equals("control")) {
			// Loads every control, then touches property 442 on each one so the property exists
			// before it is used.
			controls.load(this);
			
			refreshChildren();

			if (!hasTableControl())	pendingLayout = true;
		} else if (isFormEndTag(tag)) {
			ClientManager.getDataStore().skipTag();
			return false;
		} else {
			return false;
		}
		return true;
	}

	
	

	/**
	 * findItem creates property 442 from its default when a control lacks it; the returned value
	 * is ignored.
	 */
	public final void refreshChildren(){
		for (int i = 0; i < controls.count(); i++){
			ControlProperty ctl = controls.getControl(i);
			ctl.findItem(442);
		}
	}

	/**
	 * The order matters: controls are prepared and the subclass hook runs before the links are
	 * built, and the links must exist before openFormWindow computes tab order from the child
	 * lists.
	 */
	public final void prepareForOpen()
	{
		for (int i = 0; i < controls.count(); i++) {
			ControlProperty control = controls.getControl(i);
			control.prepare();
		}
		
		onPrepare();
		
		// Only a non-hosted top-level form checks property 361 before calling the onTopLevelOpen
		// hook.
		if (isTopLevel() && (! hasPlacementControl())){
			Property prop = findItem(361);
			
			if (prop.getValueBoolean()){
				onTopLevelOpen();
			}
		}
				
		// Define logical relationships between created controls
		
		linkControlsToParents();
		linkRadioGroups();
		collectColumns();
				
		openFormWindow();	
		
		// Task flag 1 records that there is neither a table nor a default control. Flag 2 is the
		// inverse of property 130.
		if (isWithoutActiveControl())
			taskContext.setFlag(1, true);
		else			
			taskContext.setFlag(1, false);

		boolean disabled = findItem(130).getValueBoolean();
		
		if (disabled)
			taskContext.setFlag(2, false);
		else			
			taskContext.setFlag(2, true);

		if (taskContext.getCtlKey() != null){
		}
	}
	
	public void onTopLevelOpen()
	{
	}

	/**
	 * Reads the form tag's attributes in place. It finds the next '>' from the current position,
	 * moves past the first occurrence of the tag name, and splits the remaining attribute text on
	 * double quotes. The tokens are then taken as name and value pairs, so an even token count is
	 * expected. Finally the position moves past '>', so the next tag can be read.
	 */
	public final void fillFormAttributes(String tagLine){
		int fwdPos = ClientManager.getDataStore().getText().indexOf(">", ClientManager.getDataStore().getPosition());
		
		if ((fwdPos != -1) && (fwdPos < ClientManager.getDataStore().getText().length())){
			int startPos = ClientManager.getDataStore().getPosition();
			String s = ClientManager.getDataStore().readText(fwdPos);
			String tag = tagLine;
			
			ClientManager.getDataStore().setPosition(startPos + s.indexOf(tag) + tag.length());
			
			ArrayList<String> tokens = XmlCursor.splitTokens(ClientManager.getDataStore().readText(fwdPos), "\"");
			
			// Names sit at even indexes and values at the following odd index; names other than
			// the five matched are ignored.
			for (int i = 0; i < tokens.size(); i+=2){
				String name = tokens.get(i);
				String value = tokens.get(i + 1);
				
				if (name.equals("name") )
					setFormName(XmlCursor.unescape(value));
				else if (name.equals("isFrameSet"))
					frameSet = XmlCursor.parseBoolean(value);
				else if (name.equals("isLegalRcForm"))
					legalRcForm = XmlCursor.parseBoolean(value);
				else if (name.equals("PBImagesNumber"))
					pbImagesNumber = XmlCursor.parseInteger(value);
				else if (name.equals("userStateId"))
					userStateId = XmlCursor.unescape(value);
			}
			
			//	assign back the current pos
			
			ClientManager.getDataStore().setPosition(fwdPos + 1);
		}else{
			ClientEventHub.logDebug("in Form.FillName() out of bounds");
		}
	}
	
	/**
	 * Adds each control to the child list of its parent control. Controls without a parent stay
	 * unattached, and sortControlsByOrder walks from them.
	 */
	private void linkControlsToParents()
	{
		for (int i = 0; i < controls.count(); i++) {
			ControlProperty control = controls.getControl(i);
			
			if (control != null){
				ControlProperty parent = control.getParentControl(false);
				
				if (parent != null)	parent.addChild(control);
			}
		}
		
		if (rootCache != null) {
		}
	}
	
	/**
	 * Groups radio buttons bound to the same data field. For example, three radios on field index
	 * 4 each receive a list of the other two. A radio that shares its field with no other radio
	 * gets no list.
	 */
	private void linkRadioGroups()
	{
		for (int i = 0; i < controls.count(); i++) {
			ControlProperty radio = controls.getControl(i);
			
			if ((radio.getControlType() == ControlType.CTRL_TYPE_RADIO) && (radio.getDataField() != null)){
				ArrayList<ControlProperty> list = new ArrayList<ControlProperty>();
				int fieldIndex = radio.getDataField().getFieldIndex();
				
				for (int j = 0; j < controls.count(); j++) {
					ControlProperty sibling = controls.getControl(j);
					
					if (sibling.getControlType() == ControlType.CTRL_TYPE_RADIO){
						FieldBase field = sibling.getDataField();
						
						// The identity check keeps a radio out of its own sibling list.
						if ((radio != sibling) && (field != null) && (fieldIndex == field.getFieldIndex()))
							list.add(sibling);
					}
				}
				
				if (list.size() > 0)
					radio.setSiblings(list);
			}
		}
	}
	
	/**
	 * Copies the whole collection in its stored order, chains tab neighbours, and then sends the
	 * list to the GUI.
	 */
	private void sortControlsByOrder(){
		ArrayList<ControlProperty> topLevel = new ArrayList<ControlProperty>();
		for (int i = 0; i < controls.count(); i ++){
			topLevel.add(controls.getControl(i));
		}

		assignTabGroups(topLevel);
		PropertyDispatcher.dispatchEvent(ControlCommand.SET_GUI_TAB_ORDER, topLevel, 0, false); // the text boxes' return key follows the order
	}

	/**
	 * Links consecutive controls that share a parent into a back and forward chain, and recurses
	 * into each child list. Example: A, B and C under P, then D under Q, then E under P. This
	 * chains A, B, C and E, while D stays unlinked. solid advances only when the parent matches,
	 * so it remains C when D is skipped.
	 */
	private void assignTabGroups(ArrayList<ControlProperty> controls){
		ControlProperty solid = null;

		for (int i = 0; i < controls.size(); i ++){
			ControlProperty ctrl = controls.get(i);

			if (solid != null){
				if (ctrl.getParentOrSelf() == solid.getParentOrSelf()) {
					((ControlNode) solid).setForeNode((ControlNode) ctrl); // the tab order Next/Previous Field (63/62) follows
					((ControlNode) ctrl).setBackNode((ControlNode) solid);
					solid = ctrl;
				}
			}else{
				solid = ctrl;
			}

			if (ctrl.getChildren().size() > 0){
				assignTabGroups(ctrl.getChildren());
			}
		}
	}

	/**
	 * Runs only when a table exists; columns are kept in collection order, which setColumnStartPos
	 * uses as positions.
	 */
	private void collectColumns()
	{
		if (tableControl != null) {
			columnControls = new ArrayList<ControlProperty>();
			
			for (int i = 0; i < controls.count(); i++) {
				ControlProperty column = controls.getControl(i);
				
				if (column.getControlType() == ControlType.CTRL_TYPE_COLUMN) {
					columnControls.add(column);
				}
			}
		}
	}

	public void onInitialized(){
		initializeProperties();
	}

	/**
	 * For a non-hosted form it resolves the GUI objects and reads visibility, transitions, the
	 * main menu, the appearing style and popup mode, then configures the window. Every form is
	 * then added to the open-forms list, its control widths are updated, tab order is set, window
	 * flags are read and the table count is reset. Queued GUI events are flushed at the end.
	 */
	private void openFormWindow()
	{
		boolean parentForm = true;
		TransitionAnimation appearingTransitionType = TransitionAnimation.DEFAULT;
		TransitionAnimation disappearingTransitionType = TransitionAnimation.DEFAULT;
		String appearingStyle = ""; 
		
		if (isMdiFrame()) {
			ClientManager.setActiveForm(this);
		}
		
		if (!hasPlacementControl()){
			ClientEventHub.resolveComponentGui((Object)this);

			ClientEventHub.resolveControlGui((Object)this);
			
			Object parent = null;
			BaseForm parentForm1 = getParentForm();
			
			// The parent is the host form's placement control if there is one, otherwise the
			// parent form. Child-type forms, and forms that end up without a parent, use the
			// active form.
			if ((parentForm1 != null) && parentForm1.hasPlacementControl())
				parent = parentForm1.getPlacementControl();
			
			if (parent == null)	parent = parentForm1;
			
			if (isChildType() || (parent == null))	parent = ClientManager.getActiveForm();
			
			boolean restoredVisible = findItem(26).getValueBoolean();
			
			if (findItem(660) != null){
				appearingTransitionType = TransitionAnimation.fromValue(findItem(660).getValueInt());
			}

			if (findItem(661) != null) {
				disappearingTransitionType = TransitionAnimation.fromValue(findItem(661).getValueInt());
			}

			int mainMenuId = (findItem(662) != null) ? findItem(662).getValueInt() : 0;
				
			if (findItem(311) != null) {
				appearingStyle = ClientEventHub.convertString(findItem(311).getValue());
				}
				
			boolean popup;
			// Property 658 equal to 1 forces popup mode. Otherwise the style tokens of property
			// 573 are split on '='. A pair whose key parses to POPUP sets popup from a
			// case-insensitive "y", and the last such pair wins. Tokens with fewer than two parts
			// are ignored.
			if ((findItem(658) != null) && (findItem(658).getValueInt() == 1))
			{
					popup = true;
			}
			else
			{
				
				Property p = findItem(573);
				
				if (p != null) {
					
					String[] tokens = p.getStyleTokens();
					popup = false;
					for (String token : tokens)
					{
						String[] _tokens = token.split("=");
						if (_tokens.length >= 2)
						{
							String key = _tokens[0];
							String value = _tokens[1];
							if (com.torrazo.unipaas.gui.GuiEnums.ControlProperty.parse(key) == com.torrazo.unipaas.gui.GuiEnums.ControlProperty.POPUP) {
							    popup = value.equalsIgnoreCase("y");
							}
						}
						
					}
				
				}
				else 
					popup = false;
			}
			
			
			// A main menu id of 0 passes false for the menu flag; any other id passes true.
			PropertyDispatcher.configure(this, popup, 
					(mainMenuId == 0) ? false : parentForm, restoredVisible, 
					appearingTransitionType, disappearingTransitionType, 
					appearingStyle);
		}
		
		// The form registers itself here even when it is hosted, so hosted forms are listed too.
		ClientManager.getOpenForms().add(this);
		
		for (int i = 0; i < controls.count(); i++) {
			ControlProperty control = controls.getControl(i);
			control.updateWidth(false);
		}
		
		
		checkRows();
		sortControlsByOrder();
		
		loadWindowFlags();
		
		if (hasTableControl()){
			resetItemsCount();
		}

		PropertyDispatcher.flushEvents();
	}
	
	/**
	 * Fetches the menu in context style and formats each item text against the task. Texts that
	 * start with the application cache directory are left unformatted. Any exception is printed,
	 * and whatever menu was already fetched, possibly null, is returned.
	 */
	private MgMenu loadMenu(int menuId){
		TaskBase task = getTaskContext();
		MgMenu rootMenu = null;
		
		try {
			rootMenu = ClientManager.getMenu(task.getInstanceId(), task.getCtlIndex(), menuId, MenuStyle.MENU_STYLE_CONTEXT, this, true);
			
			if (rootMenu != null) {
				Iterator<MenuItem2> it = rootMenu.itemIterator();
				
				while (it.hasNext()) {
					MenuItem2 item = it.next();
					if ((item.getText() != null) && !item.getText().startsWith(CacheManager.getAppCacheDirectory())){
						item.setText(ClientEventHub.formatValue(item.getText(), getTaskContext()));
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return rootMenu;
	}

	private void checkRows()
	{
		for (int i = 0; i < controls.count(); i++) {
			if (controls.getControl(i).isFrameSet()) {
			}
		}
	}

	/**
	 * Resets both flags first, so a form that stops being top level loses them.
	 */
	private void loadWindowFlags()
	{
		iconizeOnOpen = false;
		maximizeOnOpen = false;

		if (isTopLevel()){
			if (findItem(396) != null)
				iconizeOnOpen = findItem(396).getValueBoolean();
			
			if (findItem(360) != null)
				maximizeOnOpen = findItem(360).getValueBoolean();
		}
	}

	/**
	 * FIT_TO_MDI counts as a child kind just like MDI_CHILD.
	 */
	public static boolean isChildKind(WindowType windowType){
		return (windowType == WindowType.MDI_CHILD) || (windowType == WindowType.FIT_TO_MDI);
	}
	
	public static boolean isTopLevelKind(WindowType windowType){
		return (windowType == WindowType.SDI) || (windowType == WindowType.MDI_FRAME);
	}

	/**
	 * is this menu the pulldown menu.
	 */
	public final boolean isPulldownMenu(MgMenu menu)
	{
		return getPulldownMenu() == menu;
	}

	/**
	 * Menus are keyed by their MenuStyle; setMenu stores them.
	 */
	public final MgMenu getPulldownMenu()
	{
		return (MgMenu)menus.get(MenuStyle.MENU_STYLE_PULLDOWN);
	}

	/**
	 * Indicates whether the form can be scrolled
	 */
	public final boolean isScrollable()
	{
		return false;
	}

	public final boolean isPendingLayout(){
		return pendingLayout;
	}

	public final boolean isWithoutActiveControl(){
		return !hasActiveControl();
	}

	public final boolean hasActiveControl(){
		return getActiveControl() != null;
	}

	protected final boolean hasTableOrDefault(){
		return (tableControl != null) || (defaultControl != null);
	}

	/**
	 * Returns false once the form is built. Before that it returns true for a MODAL or
	 * APPLICATION_MODAL type in property 358. A non-interactive task that is not the main program
	 * decides through checkState(). A calling task that is non-interactive and not the main
	 * program also gives true; every other case gives false.
	 */
	public final boolean shouldBeModal(){
		boolean val = true;
	
		if (!built){
			WindowType customFormType = WindowType.fromValue(findItem(358).getValueInt());
			
			if ((customFormType == WindowType.MODAL) || (customFormType == WindowType.APPLICATION_MODAL)){
				return val;
			}
			
			if (!taskContext.isInteractive() && !taskContext.isMainProgram()){
				return taskContext.checkState();
			}
			
			TaskBase callingTask = (getParentForm() != null) ? getParentForm().getTaskContext() : null;
			
			if ((callingTask != null) && !callingTask.isInteractive() && !callingTask.isMainProgram()){
				return val;
			}
		}
		
		return false;
	}
	
	public final boolean hasPlacementControl(){
		return placementControl != null;
	}
	
	public final boolean hasTableControl(){
		return tableControl != null;
	}

	public final boolean hasDefaultControl(){
		return defaultControl != null;
	}

	public final MgMenu getMenu(MenuStyle menuStyle){
			
		return (MgMenu)(MgMenu)menus.get(menuStyle);
	}

	/**
	 * Climbs while the current form is hosted and has a parent. It stops at the first form that is
	 * not hosted, or at a hosted form with no parent.
	 */
	public final BaseForm getRootForm(){
		BaseForm form = this;
		
		while (form.hasPlacementControl() && (form.getParentForm() != null))
			form = form.getParentForm();
		
		return form;
	}

	/**
	 * Returns null when no ancestor, including this form, is top level.
	 */
	public final BaseForm findTopLevelForm(){
		BaseForm form = this;
		
		while ((form != null) && !form.isTopLevel()){
			form = (form.getParentForm() != null) ? form.getParentForm() : null;
		}
	
		return form;
	}

	public final ControlProperty getPlacementControl(){
		return placementControl;
	}

	public final ControlProperty getControl(int index){
		return controls.getControl(index);
	}
	
	public final ControlProperty getControlByName(String name){
		return controls.findByName(name);
	}

	public final ControlProperty getFooterControl(){
		return footerControl;
	}

	/**
	 * Joins the control's display items into one escaped string. Date and time fields yield an
	 * empty string. A radio collects the items of every visible record of its field. Numeric
	 * fields are normalised by joinEscaped, and the control must be valid or the assertion fails.
	 */
	public String getDisplayValue(ControlProperty control){
		MiscUtils.assertTrue(control.isValid());
		
		ArrayList<String> items = new ArrayList<String>();
		DataField field = control.getDataField();
		FieldType type = field.getEffectiveType();
		boolean numeric = type == FieldType.NUMERIC;
		String value;
		
		if ((type == FieldType.DATE) || (type == FieldType.TIME)){
			value = "";
		} else {
			if (!control.isRadio()) {
				items.addAll(Arrays.asList(control.safeItems()));
			} else {
				for (ControlProperty r : field.getVisibleRecords()) {
					items.addAll(Arrays.asList(r.safeItems()));
				}
			}
			
			value = joinEscaped(items, numeric);
		}
		
		return value;
	}
	
	/**
	 * Same path as getDisplayValue but uses the raw item strings and never applies numeric
	 * normalisation.
	 */
	public String getRawValue(ControlProperty control){
		MiscUtils.assertTrue(control.isValid());
		
		ArrayList<String> items = new ArrayList<String>();
		DataField field = control.getDataField();
		FieldType type = field.getEffectiveType();
		String value;
		
		if ((type == FieldType.DATE) || (type == FieldType.TIME)){
			value = "";
		}else{
			if (!control.isRadio()) {
				items.addAll(Arrays.asList(control.safeItemStrings()));
			} else {
				for (ControlProperty r : field.getVisibleRecords()) {
					items.addAll(Arrays.asList(r.safeItemStrings()));
				}			
			}
			
			value = joinEscaped(items, false);
		}

		return value;
	}

	/**
	 * Escapes backslash, hyphen and comma with a backslash and joins the items with ", ". For
	 * example, ["a-b", "c,d"] gives "a\-b, c\,d". In numeric mode each item is first parsed into a
	 * NumericValue and replaced in the caller's list by the string of its value.
	 */
	private String joinEscaped(ArrayList<String> items, boolean numeric)
	{
		String[] searchList = new String[] { "\\", "-", "," };
		String[] replacementList = new String[] { "\\\\", "\\-", "\\," };
		
		String value = new String();
		for (int i = 0; i < items.size(); i++) {
			if (numeric) {
				
				  NumericValue numericValue = new NumericValue((String)items.get(i));
				  String 	      formattedValue = String.valueOf(numericValue.getValue());
				  items.set(i, formattedValue);
			}
			
			value = value.concat(StringUtils.replaceEach(items.get(i), searchList, replacementList));
			if (i < (items.size() - 1)) {
				value = value.concat(", ");
			}
		}
		
		return value;
	}
	
	/**
	 * Control indexes are 1-based here: a control with index 3 maps to columnControls.get(2).
	 * Non-indexed controls, or a form without columns, give null.
	 */
	public final ControlProperty getColumnFor(ControlProperty controlEx) {
		return controlEx.isIndexed() && (columnControls != null) ? columnControls.get(controlEx.getIndex() - 1) : null;
	}
	
	public final ControlProperty getHeaderControl() {
		return headerControl;
	}
	
	public final TaskBase getTaskContext(){
		return taskContext;
	}
	
	public final Bounds convertRectangle(Bounds bounds){
		return new Bounds(unitsToPixels(bounds.left, true), unitsToPixels(bounds.top, false), unitsToPixels(bounds.width, true), unitsToPixels(bounds.height, false));
	}
	
	/**
	 * Computes pixels per form unit on one axis. Dialog units measure the character size of font
	 * key 50 again when the key changes or a cached size is missing. Millimetres and inches use
	 * the screen DPI, and pixels use DPI / 96. The size is divided by the character width or
	 * height, and millimetres are divided again by 2.54. Example: pixels at 144 DPI with charWidth
	 * 8 gives 1.5 / 8 = 0.1875. An unsupported unit throws, and the exception is rethrown
	 * unchecked.
	 */
	private float getUnitScale(boolean horizontal){
		try{
			GeoPoint size1;
			int key = findItem(50).getValueInt();
			
			if (horizontal){
				if (charWidth == -1){
					charWidth = findItem(35).getValueInt();
				}
			}else{
				if (charHeight == -1){
					charHeight = findItem(34).getValueInt();
				}
			}
			
			MeasureUnit uom = MeasureUnit.fromValue(findItem(33).getValueInt());
			Object control = hasPlacementControl() ? placementControl : this;
			float scale;
			
			switch (uom){
				case DIALOG_UNITS:
					if ((key != cachedUomKey) || (charWidth <= 0) || (charHeight <= 0) || (unitSize.x == 0)){
						unitSize = PropertyDispatcher.getCharSize(ClientManager.getEnvironment().getFont(key), control);
						
						cachedUomKey = key;
						
						// Only a missing cached size is replaced, so a size loaded from property
						// 35 or 34 wins over the measured one.
						if (horizontal){
							if (charWidth <= 0){
								charWidth = (int)unitSize.x;
							}
						}else{
							if (charHeight <= 0){
								charHeight = (int)unitSize.y;
							}
						}
					}
					
					size1 = unitSize;
					break;
				case MILLIMETERS:
				case INCHES:
					size1 = new GeoPoint(GuiUtils.getDpiX(), GuiUtils.getDpiY());
					break;
				case PIXELS:
					size1 = new GeoPoint(GuiUtils.getDpiX() / 96.0F, GuiUtils.getDpiY() / 96.0F);
					break;
				default:
					throw new Exception("prepareUOMConversion() --- unsupported uom.");
				}
			
			if (horizontal)
				scale = size1.x / charWidth;
			else
				scale = size1.y / charHeight;
			
			if (uom == MeasureUnit.MILLIMETERS)
				scale /= 2.54F;
	
				return scale;
			} catch (Throwable localThrowable){
					throw sneakyThrow(localThrowable);
			}
	}
	
	/**
	 * A length of 0 returns 0 without reading any property. Otherwise it rounds half up: 100 units
	 * at scale 0.1875 gives 18.75 + 0.5, which is 19. Dialog units are then passed through
	 * GuiUtils.toPixels.
	 */
	public final int unitsToPixels(long length, boolean horizontal)
	{
		int size = 0;
		if (length != 0){
			float scale = getUnitScale(horizontal);
			MeasureUnit uom = MeasureUnit.fromValue(findItem(33).getValueInt());
			size = (int)(scale * length + 0.5);
			
			if (uom == MeasureUnit.DIALOG_UNITS){
				size = GuiUtils.toPixels(size, horizontal);
			}
		}
		
		return size;
	}
	
	public final int pixelsToUnits(long length, boolean horizontal){
		int size = 0;
		if (length != 0){
			// Rounds half away from zero: 19 / 0.1875 = 101.33 gives 101, and -19 gives -101.
			float value = length / getUnitScale(horizontal);
			size = (int)((value > 0 ? 0.5 : -0.5) + value);
			MeasureUnit uom = MeasureUnit.fromValue(findItem(33).getValueInt());
			
			if (uom == MeasureUnit.DIALOG_UNITS){
				size = GuiUtils.toDip(size, horizontal);
			}
		}

		return size;
	}

	/**
	 * Chooses a window position from property 275. Centred modes use the active form, or this form
	 * as a fallback, and produce pixels directly. The customised mode reads x and y from
	 * properties 21 and 22 in form units and converts them. Any position that is set is clamped to
	 * be non-negative, so a custom x that converts to a negative value becomes 0.
	 */
	public final void computeWindowPosition(){
		BaseForm parentForm = null;
		boolean positionSet; 	// flag that indicates whether the position for the form was set.
		IntPoint displayPos;
		boolean relative;   	// whether the position is still in form units

		if (!hasPlacementControl()){
			WindowPosition defaultWindowType = WindowPosition.fromValue(findItem(275).getValueInt());
			displayPos = new IntPoint(0, 0);
			Bounds rcWindow = new Bounds(0,0,0,0);

			switch (defaultWindowType)	{
				case WIN_POS_CENTERED_TO_MAGIC:
				case WIN_POS_CENTERED_TO_PARENT:
					if (defaultWindowType == WindowPosition.WIN_POS_CENTERED_TO_MAGIC)
						parentForm = ClientManager.getActiveForm();

					if (parentForm == null)
						parentForm = getRunContext();

					if (parentForm != null){
						if (parentForm.getPlacementControl() == null) {
							WindowState windowState = WindowState.fromValue(parentForm.findItem(362).getValueInt());
							if (!parentForm.isLocked() && (windowState == WindowState.MAXIMIZE)){
							}
						}

						displayPos = computeCenteredLocation(rcWindow, false);
						positionSet = true;
						relative = false;
						break;
					}

					positionSet = false;
					relative = true;
					break;
				case WIN_POS_CUSTOMIZED:
					displayPos.x = findItem(21).getValueInt();
					displayPos.y = findItem(22).getValueInt();
					positionSet = true;
					relative = true;
					break;
				case WIN_POS_DEFAULT:
					positionSet = false;
					relative = true;
					break;
				case WIN_POS_CENTERED_TO_DESKTOP:
					displayPos = computeCenteredLocation(rcWindow, true);
					positionSet = true;
					relative = false;
					break;
				default:
					positionSet = false;
					relative = true;
					break;
			}
		}else{
			relative = true;
			displayPos = null;
			positionSet = false;
		}

		if (positionSet){
			if (relative){ 
				// translate the units measured point into pixels
				displayPos.x = unitsToPixels(displayPos.x, true);
				displayPos.y = unitsToPixels(displayPos.y, false);
			}
			displayPos.x = Math.max(displayPos.x, 0);
			displayPos.y = Math.max(displayPos.y, 0);
		}
	}

	/**
	 * Centres the display rectangle on the window rectangle. For example, a window 800 wide at
	 * left 0 and a display 200 wide give a left of 300.
	 */
	private IntPoint computeCenteredLocation(Bounds rcWindow, boolean relative){
		Bounds displayRect = new Bounds(0,0,0,0);

		int left = (rcWindow.width - displayRect.width) / 2 + rcWindow.left;
		int top = (rcWindow.height - displayRect.height) / 2 + rcWindow.top;
		IntPoint location = new IntPoint(left, top);

		if (isChildType() && (getParentForm() != null) && getRunContext().hasPlacementControl()){
		}
		return location;
	}

	public final NodeTree getScroller()
	{
		return scroller;
	}

	/**
	 * Returns the cached root while it is valid. Otherwise, for hosted or child-type forms, or
	 * when allowCyclic is set, it finds the calling task (the active form's task for child types,
	 * else child 1 of this task) and asks that task's form. If no calling form is found, the stale
	 * cached value is returned.
	 */
	public final MenuExtension getRoot(boolean allowCyclic){
		MenuExtension candidate = this.rootCache;
		
		if (((candidate == null) || !candidate.isValid()) && (hasPlacementControl() || isChildType() || allowCyclic)){
			TaskBase callingTask = null;
			
			if (isChildType()){
				if (ClientManager.getActiveForm() != null){
					callingTask = ClientManager.getActiveForm().getTaskContext();
				}
			}else{
				callingTask = (TaskBase)getTaskContext().getChild(1);
			}

			if (callingTask != null){
				BaseForm callingForm = callingTask.getForm();
				
				if (callingForm != null){
					candidate = callingForm.getRoot(allowCyclic);
				}
			}
		}
		
		return candidate;
	}
	public final ControlProperty getTableControl(){
		return tableControl;
	}
	/**
	 * The table control takes precedence; the default control is used only when there is no table.
	 */
	protected final ControlProperty getActiveControl(){
		ControlProperty table = this.tableControl;
		
		return (table == null) ? defaultControl : table;
	}
	public final ControlProperty getDefaultControl(){
		return defaultControl;
	}
	public final ControlProperty findControl(String name, ControlType type){
		return controls.findByNameAndType(name, type);
	}

	/**
	 * Property 442 gives the id. A hosted form whose id is 0 inherits its parent's context menu
	 * id, recursively up the host chain.
	 */
	public final int getContextMenuId(){
		int menuId = (findItem(442) != null) ? findItem(442).getValueInt() : 0;
		
		if (menuId == 0){
			if (hasPlacementControl() && (getParentForm() != null)){
				menuId = getParentForm().getContextMenuId();
			}
		}
			
		return menuId;
	}

	/**
	 * Returns null when the resolved id is not positive.
	 */
	public final MgMenu createContextMenu(boolean showDeleteMenuItem)
	{
		int menuId = getContextMenuId();
		return (menuId > 0) ? ClientManager.getMenu(getTaskContext().getInstanceId(), getTaskContext().getCtlIndex(), menuId, MenuStyle.MENU_STYLE_CONTEXT, this, showDeleteMenuItem) : null;
	}

	/**
	 * The secondary menu comes from property 683 and the main menu below from property 662. Both
	 * go through loadMenu, so their item texts are formatted.
	 */
	public final MgMenu createSecondaryMenu()
	{
		int mainMenuId = (findItem(683) != null) ? findItem(683).getValueInt() : 0;
		return (mainMenuId > 0) ? loadMenu(mainMenuId) : null;
	}

	public final MgMenu createMainMenu()
	{
		int mainMenuId = (findItem(662) != null) ? findItem(662).getValueInt() : 0;
		return (mainMenuId > 0) ? loadMenu(mainMenuId) : null;
	}

	/**
	 * move to a row in a table
	 */
	protected final void moveToRow(int row, boolean callOnRow, boolean ignoreOnRowException, int reason){
		try {
			DataView dv = getTableContext();
			
			if ((dv != null) && (hasTableOrDefault() || (row == 0))){
				try{
					rowIndex = row;
					getTableContext().setFieldValues(row, callOnRow, ignoreOnRowException, true, reason);
				}finally{
					rowIndex = row - getTableContext().getColumnCount();
				}
			}else{
				throw new Exception("in Form.setCurrRow() no table ");
			}
		}catch (Throwable localThrowable){
			throw sneakyThrow(localThrowable);
		}
	}

	protected final void ensureRowCreated(int row){
		if ((tableControl != null) && !isRowCreated(row)){
			createTableRow(row);
		}
	}

	/**
	 * Grows rowStates to row + 1 when needed, so the slot exists before it is set. A newly created
	 * row is marked both created and validated.
	 */
	private void createTableRow(int row)
	{
		PropertyDispatcher.dispatchEvent(ControlCommand.CREATE_TABLE_ROW, tableControl, 0, row);
		
		if (rowStates.size() <= row)
			rowStates.resize(row + 1);
		
		rowStates.set(row, new TableRowState(true, true));
	}

	// making sure that the table widget is filled with the controls' contents
	public final void validateRow(int row)
	{
		if (tableControl != null){
			TableRowState state = (TableRowState)rowStates.get(row);
			
			if (!state.isValidated()){
				PropertyDispatcher.dispatchEvent(ControlCommand.VALIDATE_TABLE_ROW, tableControl, 0, row);
				
				state.setValidated(true);
			}
		}
	}

	/**
	 * Returns true if there was a call to validate row for row index. False otherwise. 
	 */
	public final boolean isRowValidated(int row){
		// Bounds-checked and null-safe, unlike validateRow.
		boolean val = false;
		
		if ((tableControl != null) && (row >= 0) && (row < rowStates.size())){
			TableRowState state = (TableRowState)rowStates.get(row);
			val = (state != null) ? state.isValidated() : false;
		}
		
		return val;
	}
	
	/**
	 * On the first run it touches several properties, plus 42 for a hosted form, so that they
	 * exist before applyFlags runs. Clearing firstLoad afterwards ends design mode.
	 */
	public final void initializeProperties(){
		if (firstLoad){
			findItem(26);
			findItem(27);
			findItem(28);
			findItem(29);
			findItem(64);
				
			if (hasPlacementControl()){
				findItem(42);
			}
		}	
		
		propertyStore.applyFlags(false, false, false);
				
		if (firstLoad){
			firstLoad = false;			
		}
	}

	/**
	 * Runs only with a selected row or on an MDI frame. It refreshes the table, then the columns
	 * unless in fast mode, then makes sure the selected row exists. Other controls follow, except
	 * tables, columns and rich edit or text controls; fast mode refreshes only indexed ones. The
	 * row is validated last.
	 */
	public final void refreshLayout(boolean isFastRefresh){
		if ((getSelectedRow() != Integer.MIN_VALUE) || isMdiFrame()){
			if (tableControl != null) tableControl.refreshAll();
			
			if ((columnControls != null) && !isFastRefresh){
				for (int i = 0; i < columnControls.size(); i++){
					columnControls.get(i).refreshAll();
				}
			}
			
			ensureRowCreated(getSelectedRow());
			
			Stack<ControlProperty> framSetStack = new Stack<ControlProperty>();
			
			for (int i = 0; i < controls.count(); i++){
				ControlProperty control = controls.getControl(i);

				// frame-sets are refreshed last, in reverse order
				if (control.getControlType() == ControlType.CTRL_TYPE_FRAME_SET){
					framSetStack.push(control);
				}else{
					if ((control.getControlType() != ControlType.CTRL_TYPE_TABLE) && (control.getControlType() != ControlType.CTRL_TYPE_COLUMN) &&
							(control.getControlType() != ControlType.CTRL_TYPE_RICH_EDIT) && (control.getControlType() != ControlType.CTRL_TYPE_RICH_TEXT) && (control.isIndexed() || !isFastRefresh)){
						
						control.refreshAll();
					}
				}
			}
			
			// Popping reverses the order: frame sets F1 then F2 are refreshed as F2, then F1.
			while (framSetStack.size() > 0){
				framSetStack.pop().refreshAll();
			}
			
			validateRow(getSelectedRow());
	}
}

	protected final boolean isRowCreated(int row){
		boolean val;
		
		if ((rowStates.size() > row) && (row >= 0)){
			TableRowState rowState = (TableRowState)rowStates.get(row);
			val = (rowState == null) ? false : rowState.isCreated();
		}else{
			val = false;
		}
		
		return val;
	}
	
	/**
	 * The undo command is always sent. The state is reset, and per-row property values are
	 * cleared, only for a row inside rowStates.
	 */
	protected final void undoCreateRow(int row){
		PropertyDispatcher.dispatchEvent(ControlCommand.UNDO_CREATE_TABLE_ROW, tableControl, 0, row);
		
		if ((rowStates.size() > row) && (row >= 0)){
			rowStates.set(row, new TableRowState(false, false));
			// the row's new cells are given the properties again (a colour the row's record gives too)
			for (ControlProperty control : getChildControls())
				for (int i = 0; i < control.properties.size(); i++)
					control.properties.getPropAt(i).clearValueAt(row);
		}
	}

	protected final void refreshSelection()
	{
		updateSelectionIndex(false);
	}

	/**
	 * Acts only with an active control and a pending layout. No selection maps to row 0, and an
	 * empty data view maps to Integer.MIN_VALUE. SET_SELECTION_INDEX is sent only when refresh is
	 * requested or the index differs from the last one sent, so the -2 set by setItemsCount forces
	 * one dispatch.
	 */
	public void updateSelectionIndex(boolean refresh)
	{
		ControlProperty activeCtrl = getActiveControl();
		
		if ((activeCtrl != null) && pendingLayout){
			int index = getSelectedRow();

			index = (index != Integer.MIN_VALUE) ? index : 0;

			if (taskContext.getTableInfo().isEmptyDataview())
				index = Integer.MIN_VALUE;

			if (activeCtrl.isTree() && (scroller != null)){
				scroller.selectDescendants(index);
			}
			
			if (refresh || (index != lastSelectionIndex)){
				lastSelectionIndex = index;
				
				PropertyDispatcher.dispatchEvent(ControlCommand.SET_SELECTION_INDEX, activeCtrl, 0, index);
			}
		}
	}

	public final boolean isCenteredMdiChild()
	{
		return getFormType() == WindowType.MDI_CHILD && WindowPosition.fromValue(findItem(275).getValueInt()) == WindowPosition.WIN_POS_CENTERED_TO_PARENT;
	}
	
	public final int getVisibleRowCount()
	{
		return visibleRowCount;
	}
	
	public final void setVisibleRowCount(int value)
	{
		visibleRowCount = value;
	}
	
	/**
	 * Counts column controls directly from the collection, so it works even when columnControls
	 * was never built.
	 */
	public final int countColumns() {
		int count = 0;
		
		if (controls != null) {
			for (int i = 0; i < controls.count(); i++) {
				ControlProperty control = controls.getControl(i);

				if (control.getControlType() == ControlType.CTRL_TYPE_COLUMN)	count++;
			}
		}

		return count;
	}

	public final void clearCache()
	{
		cache.clear();
	}

	public final boolean isEmbedded()
	{
		return embedded;
	}

	/**
	 * Removes the control from the collection before disposing its GUI object, then forgets it so
	 * hasTextControl can report false.
	 */
	private void disposeTextControl()
	{
		if (textControl != null) {
			controls.remove(textControl);

			PropertyDispatcher.dispatchEvent(ControlCommand.DISPOSE_OBJECT, textControl);

			textControl = null;
		}
	}
	
	/**
	 * Checks the root form's text control, so a hosted form reports its host's text box.
	 */
	public final boolean hasTextControl() {
		return getRootForm().textControl != null;
	}
	
	public final ControlProperty getTextControl() {
		return textControl;
	}

	public final ControlProperty getCurrentRowControl() {
		return currentRowControl;
	}
	
	public final void executeLayout(){
		PropertyDispatcher.dispatchEvent(ControlCommand.EXECUTE_LAYOUT, this, true);
	}
	
	public final void onSelectionChanged(int selectedRow, boolean doDispatch){
	}

	/**
	 * Clamps lastValidRow to the last rowStates index, then posts event 2008 once while
	 * warningShown is false. Example: 50 total rows, 20 row states and lastValidRow 30 gives a
	 * clamp to 19, and since 19 < 49 the event is posted.
	 */
	protected final void warnRowOutOfRange() {
		if (tableControl != null && isLocked() && pendingLayout) {
			DataView dv = getTableContext();
			int count = dv.getTotal();
			if (lastValidRow >= rowStates.size()) {
				lastValidRow = rowStates.size() - 1;
			}
			if (lastValidRow < count - 1 && !warningShown) {
				try {
					ClientManager.getCommandProcessor().postEvent(tableControl, 2008, Priority.LOWEST);
				} catch (Exception e) {
					e.printStackTrace();
				}
				warningShown = true;
			}
		}
	}

	/**
	 * MDI frames get no placement layout. Without a placement control, the form's own bounds are
	 * used. A hosted form that is not a frame set uses its placement control, with buildPlacement
	 * bounds when that control's auto-fit mode is none.
	 */
	public final void createPlacementLayout(){
		
		if (!isMdiFrame()){
			Bounds placement = Property.getBounds(this);
			
			if (placementControl == null) {
				PropertyDispatcher.dispatchEvent(ControlCommand.CREATE_PLACEMENT_LAYOUT, this, 0, placement.left, placement.top, placement.width, placement.height, false, false);
			} else if (!frameSet) {
				if (AutoFitMode.fromValue(placementControl.findItem(313).getValueInt()) == AutoFitMode.AUTO_FIT_NONE) {
					placement = placementControl.buildPlacement();
				}
	
				PropertyDispatcher.dispatchEvent(ControlCommand.CREATE_PLACEMENT_LAYOUT, placementControl, 0, placement.left, placement.top, placement.width, placement.height, false, false);
			}
		}
	}

	private void ensureMenuIdProperty()
	{
		NumericValue numericValue = new NumericValue();
		Property prop = findItem(442);
		
		// Acts only when property 442 is missing or has no expression.
		if ((prop == null) || !prop.hasExpression()){
			int menuId = (prop != null) ? prop.getValueInt() : 0;
			
			if ((menuId == 0) && (menuId > 0)){
				numericValue.setValue(menuId);
				
				setProperty(442, numericValue.getValueString());
			}
		}
	}
	
	/**
	 * Creates the store on demand, so a later findItem on the same id finds the updated value.
	 */
	private void setProperty(int propId, String newValue)
	{
		if (propertyStore == null)
			propertyStore = new PropTable(this);
		
		propertyStore.updateProp(propId, newValue, this, 'F');
	}

	/**
	 * get index of a control in the controls list of the form
	 */
	public final int indexOfControl(ControlProperty ctrlEx){
		return controls.indexOf(ctrlEx, true);
	}
	
	public final void setMenu(MgMenu menu, MenuStyle menuStyle) {
		menus.put(menuStyle, menu);
	}

	/**
	 * How many rows or items we have (if default)
	 */
	public int getActiveControlSize()
	{
		// Must be called on the work thread; without a table or default control it returns 0.
		MiscUtils.assertTrue(MiscUtils.isWorkThread());
		
		return hasTableOrDefault() ? PropertyDispatcher.getCount(getActiveControl()) : 0;
	}

	public final void setDefaultControl(ControlProperty control){
		defaultControl = control;
	}
	
	/**
	 * Sums property 23 widths of the first colIndex columns and picks the width of the column
	 * whose 1-based index equals colIndex. Both edges are converted to pixels and their difference
	 * returned. Example: widths 10, 20, 30 and colIndex 2 give edges x + 30 and x + 10, i.e. the
	 * pixel width of 20 units. If no scanned column has that index, the result is 0.
	 */
	public final int computeColumnPosition(int colIndex){
		int colLogicalStart = 0;
		int colLogicalWidth = 0;
		
		for (int i = 0; i < colIndex; i++){
			ControlProperty column = columnControls.get(i);
			int colWidth = column.findItem(23).getValueInt();
			
			colLogicalStart += colWidth;
			colLogicalWidth = (column.getIndex() == colIndex) ? colWidth : colLogicalWidth;
		}
		
		int tableControlX = tableControl.findItem(21).getValueInt();
		int tableRight = tableControlX + colLogicalStart;
		int tableLeft = tableControlX + colLogicalStart - colLogicalWidth;
		
		int colPixelStart = unitsToPixels(tableRight, true);
		int colPixelStop = unitsToPixels(tableLeft, true);
		
		
		return colPixelStart - colPixelStop;
	}

	public final int getCharWidth(){
		if (charWidth == -1)	charWidth = findItem(35).getValueInt();
		
		return charWidth;
	}

	/**
	 * Max row that can be scrolled to
	 */
	public final int getMaxScrollRow()
	{
		// Example: 10 visible rows, 25 total and a column count of 2 give min(9, 22) = 9.
		return Math.min(visibleRowCount - 1, getTableContext().getTotal() - 1 - getTableContext().getColumnCount());
	}

	/**
	 * Get the scrolling offset
	 */
	public final int getScrollOffset()
	{
		return findItem(441) != null ? findItem(441).getValueInt() : 0;
	}

	/**
	 * Set the scrolling offset
	 * 
	 * @param value
	 *            new scrolling offset
	 * @param changeProperty
	 *            whether the property should also be changed
	 */
	public final void setScrollOffset(int value, boolean changeProperty)
	{
		// The property is always updated. A GUI refresh happens only with changeProperty, and in
		// that case offset 0 also clears the cache.
		NumericValue numericValue = new NumericValue();
		numericValue.setValue(value);
		setProperty(441, numericValue.getValueString());
		
		if (changeProperty) {
			findItem(441).refreshDisplayFull(true, Integer.MIN_VALUE, false);
			if (value == 0) {
				clearCache();
			}
		}
	}

	/**
	 * Get of amount of items in active control
	 */
	public final int getItemCount()
	{
		return itemCount;
	}

	public final int getCharHeight(){
		if (charHeight == -1){
			charHeight = findItem(34).getValueInt();
		}
		
		return charHeight;
	}

	public final void setScroller(NodeTree scroller){
		this.scroller = scroller;
	}
	
	/**
	 * Collects indexed controls and tracks the smallest property 314 value among them. That
	 * minimum is copied to sortOrder only when isScrollable() is true.
	 */
	public final void loadChildControls(){
		if (childControls == null) {
			childControls = new ArrayList<ControlProperty>();	
			int minimalSortOrder = Integer.MAX_VALUE;

			if (controls != null) {
				for (int i = 0; i < controls.count(); i++) {
					ControlProperty control = controls.getControl(i);
					
					if (control.isIndexed()){
						childControls.add(control);
						
						Property prop = control.findItem(314);
						if (prop != null) {
							int sortOrderVal = prop.getValueInt();
							
							if (sortOrderVal < minimalSortOrder) {
								minimalSortOrder = sortOrderVal;
							}
						}
					}
				}
		  }
			
			if (minimalSortOrder != Integer.MAX_VALUE){
				if (isScrollable()) {
					sortOrder = minimalSortOrder;
				}
			}
		}
	}
	
	/**
	 * @return true if this form is placed in a subform control that fits itself to the called form
	 */
	public final boolean isSubformAutoFit(){
		return hasPlacementControl() && AutoFitMode.fromValue(placementControl.findItem(313).getValueInt()) == AutoFitMode.AUTO_FIT_AS_CALLED_FORM;
	}
	
	public final boolean isPopupOpen(){
		return popupControl != null;
	}
	
	public final void openPopup(ControlProperty control){
		popupControl = control;
	}
	
	public final void closePopup(){
		popupControl = null;
	}
	
	/**
	 * Works with a 0-based position in columnControls. When the table's property 130 is true, the
	 * start is measured from the right. With widths 10, 20, 30, columnIndex 1 and a table width of
	 * 80, the total is max(60, 80) = 80, the width after it is 30, and the start is 50. Otherwise
	 * the start is the sum of the earlier widths, here 10. The start is converted to pixels before
	 * dispatch.
	 */
	public final void setColumnStartPos(int columnIndex){
		int left2right = 0;
		
		if (tableControl.findItem(130).getValueBoolean()){
			int tableTotalWidth = 0;
			int colWidthOnLeft = 0;
			
			for(int i = columnControls.size() - 1; i >= 0; i--){
				int colWidth = columnControls.get(i).getColumnWidth();
				
				colWidthOnLeft = (i > columnIndex) ? colWidthOnLeft + colWidth : colWidthOnLeft;
				tableTotalWidth += colWidth;
			}
			
			int tableControlWidth = tableControl.getColumnWidth();
			
			tableTotalWidth = Math.max(tableTotalWidth, tableControlWidth);
			left2right = tableTotalWidth - colWidthOnLeft;
		}else{
			for (int i = 0; i < columnIndex; i++){
				left2right += columnControls.get(i).getColumnWidth();
			}
		}
		
		left2right = unitsToPixels(left2right, true);
		
		PropertyDispatcher.dispatchEvent(ControlCommand.SET_COLUMN_START_POS, columnControls.get(columnIndex), 0,	left2right);
	}

	public final ArrayList<Control> getBindables()
	{
		if (bindables == null) {
			bindables = new ArrayList<Control>();
			
			for (ControlProperty controlEx : getChildControls()) {
				bindables.add(controlEx);
			}
		}
		
		return bindables;
	}

	public final void setTableControl(ControlProperty tableControl){
		this.tableControl = tableControl;
	}
	
	public final void setFooterControl(ControlProperty footerControl) {
		// The footer, like the header below, may be set only once and only to a non-null control;
		// the assertion fails otherwise.
		MiscUtils.assertTrue((this.footerControl == null) && (footerControl != null));
		this.footerControl = footerControl;
	}
	
	public final void setHeaderControl(ControlProperty headerControl) {
		MiscUtils.assertTrue((this.headerControl == null) && (headerControl != null));
		this.headerControl = headerControl;
	}
	
	public final int getControlCount(){
		return controls.count();
	}
	
	/**
	 * Copies the source control's state, then clears the target's cached values for the source's
	 * display row.
	 */
	private void copyPlacement(ControlProperty from, ControlProperty to){
		to.copyFrom(from);
		to.clearRow(from.getDisplayRow());
	}
	
	/**
	 * Re-initialises at most once: the loop stops at the first property that has an expression.
	 */
	public final void reinitIfNeeded()
	{
		boolean invalidatedProp = false;
		int propNum = ((propertyStore == null) ? 0 : propertyStore.size());
		
		for (int i = 0; ((i < propNum) && !invalidatedProp); i++) {
			Property prop = propertyStore.getPropAt(i);
			if (prop.hasExpression()){
				invalidatedProp = true;

				initializeProperties();
			}
		}
	}
	

	public final void setCurrentRowControl(ControlProperty currentRowControl) {
		this.currentRowControl = currentRowControl;
	}
	
	/**
	 * Returns the first enabled item bound to the key in the menu of that style, or null when the
	 * menu or an enabled match is missing.
	 */
	public final MenuItem2 findEnabledMenuItem(KeyboardItem ctlKey, MenuStyle menuType)
	{
		MgMenu menu = (MgMenu)menus.get(menuType);

		if (menu != null) {
			ArrayList<MenuItem2> keyboardItemList = menu.getItemsByKey(ctlKey);
			
			if (keyboardItemList != null && keyboardItemList.size() > 0) {
				for (int j = 0; j < keyboardItemList.size(); j++) {
					MenuItem2 item = keyboardItemList.get(j);
					
					if (item.isEnabled()) {
						return item;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Sizes the text box in pixels and returns it in form units. A line holds between 5 and 60
	 * characters. The box goes below the host, or above it when it would overflow the display, and
	 * x moves left to stay inside. Height is whole lines plus 10 pixels: an output length of 130
	 * with 60 per line and a 12-pixel character gives (2 + 1) × 12 + 10 = 46.
	 */
	public final Bounds computeTextBoxBounds()
	{
		int totalMaxVisibleChars = currentRowControl.getFormat().getOutputLength();
		Bounds refRect = new Bounds(0,0,0,0);
		Bounds hostRect = new Bounds(0,0,0,0);
		Bounds displayRect = new Bounds(0,0,0,0);  // rectangle of current display

		if (currentRowControl.getRunContext().hasPlacementControl() || !frameSet){
		}

		if (currentRowControl.getRunContext().hasPlacementControl()){
		}

		new GeoPoint(0.0, 0.0);

		int fontId = currentRowControl.findItem(50).getValueInt();
		GeoPoint sz = PropertyDispatcher.getCharSize(ClientManager.getEnvironment().getFont(fontId), this);

		// number of characters in a single line: at least 5, at most 60
		int maxNumChars = Math.max(5, Math.min(60, (displayRect.width - 2) / (int)sz.x ));
		int openWinWidth = maxNumChars * (int)sz.x;

		int x = hostRect.left - 5 - 1;
		x = Math.max(x + openWinWidth > displayRect.width ? Math.max(0, displayRect.width - openWinWidth - 10) : x, 0);

		int openWinHeight = (totalMaxVisibleChars / maxNumChars + 1) * (int)sz.y + 6 + 2 + 2;

		int y = Math.max(hostRect.top + openWinHeight > displayRect.height ? Math.max(0, hostRect.top - openWinHeight) : hostRect.top + hostRect.height, 0);

		// shrink the height to whole lines that fit into the display
		if (y == 0 && displayRect.height < openWinHeight)
			openWinHeight = (int)(openWinHeight - (openWinHeight - displayRect.height + sz.y - 1.0F) / sz.y * sz.y);

		// convert back relative position to units.
		refRect.left = pixelsToUnits((long)x, true);
		refRect.top = pixelsToUnits((long)y, false);
		refRect.width = pixelsToUnits((long)openWinWidth, true);
		refRect.height = pixelsToUnits((long)openWinHeight, false);

		return refRect;
	}
	
	/**
	 * The header position is -1 unless the form is a frame set and the row's form is not hosted.
	 * The text box is added to this form's collection before it copies the row control.
	 */
	public final void createTextControl(Bounds refRect)
	{
		int pos = getHeaderPosition(currentRowControl);
		
		textControl = createControl(ControlType.CTRL_TYPE_TEXT, currentRowControl.getManager(), pos);
		controls.add(textControl);
		textControl.copyControl(currentRowControl.getRunContext(), currentRowControl, refRect);
	}
	
	/***
	 * Retrieve header position
	 * 
	 * @param column control
	 * @return header position
	 */
	private int getHeaderPosition(ControlProperty column)
	{
		return (frameSet && !column.getRunContext().hasPlacementControl()) ? getHeaderControl().getDisplayRow() : -1;
	}

	protected void onPrepare() {

	}
	
	/**
	 * Reverses attachTextControl. It copies the placement back, refocuses the row control, and
	 * moves the data field back to it before refreshing. The root panel is restored before
	 * disposal, and a tree row also gets event 382 posted for the selected row.
	 */
	public void closeTextControl()
	{
		if (hasTextControl()) {
			copyPlacement(textControl, currentRowControl);
			
			textControl.setAutoTrimmed(false);
			
			ClientManager.setFocusControl(currentRowControl, -1);
			textControl.detachField();
			currentRowControl.setDataField(textControl.getDataField());
			currentRowControl.refreshValue(false);
			currentRowControl.getManager().setRootPanel(currentRowControl);			
			
			disposeTextControl();
			
			if (currentRowControl.isTree()) {
				ClientManager.getCommandProcessor().postEvent(currentRowControl, getSelectedRow(), 382);
			}
			
			PropertyDispatcher.flushEvents();
		}
	}
	
	/**
	 * Takes the visible row count from the table widget and marks the layout pending, so selection
	 * updates start dispatching.
	 */
	public void resetVisibleRows(){
		if (tableControl != null) {
			int rows = PropertyDispatcher.getCount(tableControl);
			
			visibleRowCount = rows;
			pendingLayout = true;
		}
	}
	
	/**
	 * currentRowControl must be set first, because computeTextBoxBounds and createTextControl both
	 * read it. Focus moves only after the placement has been copied.
	 */
	protected void attachTextControl(ControlProperty row)
	{
		setCurrentRowControl(row);
		
		createTextControl(computeTextBoxBounds());
		row.getManager().setRootPanel(textControl);
		textControl.updateWidth(true);
		textControl.refreshAll();
				
		copyPlacement(currentRowControl, textControl);
		ClientManager.setFocusControl(textControl, -1);
		textControl.setAutoTrimmed(true);		
		
		PropertyDispatcher.flushEvents();
	}

	/**
	 * updateItemsCount forwards its arguments unchanged, while resetItemsCount sets the count to
	 * 1.
	 */
	public void updateItemsCount(int count, boolean alwaysUpdate){
		setItemsCount(count, alwaysUpdate);
	}

	public void resetItemsCount(){
		setItemsCount(1, false);
	}
	
	/**
	 * Does nothing without a table control. It sends the count and the first and last inclusion
	 * flags, then sets the -2 markers so the next render and selection updates are not skipped.
	 * rowStates is resized to the count, and each indexed control clears its values for row count.
	 */
	public void setItemsCount(int count, boolean alwaysUpdate){
		if (tableControl != null){
			PropertyDispatcher.dispatchEvent(ControlCommand.SET_TABLE_ITEMS_COUNT,	tableControl, 0, count);
			PropertyDispatcher.dispatchEvent(ControlCommand.SET_TABLE_INCLUDES_FIRST, tableControl, getTableContext().getDirty());
			PropertyDispatcher.dispatchEvent(ControlCommand.SET_TABLE_INCLUDES_LAST, tableControl, getTableContext().getDeleted());
			
			itemCount = count;
			renderState = -2;
			lastSelectionIndex = -2;
			
			rowStates.resize(count);

			ArrayList<ControlProperty> controls = getChildControls();
			if (controls != null) {
				for (int i = 0; i < controls.size(); i++) {
					controls.get(i).clearRow(count);
				}
			}
		}
	}
	
	/**
	 * Clears the given row's cached values on each indexed control.
	 */
	public void setChildRows(int selectedRow){
		List<ControlProperty> children = getChildControls();
		
		if(children != null){
			for (int i = 0; i < children.size(); i++) {
				children.get(i).clearRow(selectedRow);
			}
		}
	}

	public final void onRefresh(){
	}
	
	public static boolean isFormTag(String tag){ 
		return tag.equals("form") || tag.equals("propertiesForm"); 
	}

	public static boolean isFormEndTag(String tag){ 
		return tag.equals("/form") || tag.equals("/propertiesForm"); 
	}

	/**
	 * findItem may create the property on a control; only a non-null result gets the owner.
	 */
	public void setPropertyOnAll(int propertyId, MenuMarker menuMarker){
		int numItems = controls.count();
		
		for (int i = 0; i < numItems; i++) {
			Property prop = controls.getControl(i).findItem(propertyId);
			if (prop != null){	prop.setOwner(menuMarker);	}
		}
	}

	@Override
	public String toString(){
		return "{" + getClass().getName() + ": Id=" + userStateId + "}";
	}
	
	/*
	 * check the tab structure of the form. error cases: - more than one tab
	 * control - tab control not placed directly on the form - controls on the
	 * form other than in the tab control - a control with index 0 on a tab
	 * 
	 * returns an error result if the structure is invalid, else an empty one
	 */
	public ScopeNode checkTabStructure(){
		// Returns an empty ScopeNode when the structure is valid. Any exception is printed and
		// also treated as valid. Order matters: for example, a control without its own index
		// placed before the tab control gives TAB_STRUCTURE_MIXED when the tab is reached.
		ScopeNode result = null;
		boolean isTabControlFound = false;
		boolean isControlFoundOutsideTab = false;
		int controlCount;
			
		MiscUtils.assertTrue(getControls() != null);
			
		controlCount = getControls().count();
	
		try{
			for (int i=0 ; i < controlCount ; i++){
				ControlProperty currentControl = getControls().getControl(i);
				
				if (currentControl.getControlType() == ControlType.CTRL_TYPE_TAB){
					
					if (isTabControlFound){
						// too many tab controls (one is allowed)
						result = new ScopeNode(com.torrazo.richclient.ClientManager.getInstance().getResourceString(LabelKeys.TAB_STRUCTURE_MIXED), null);
						break;
					}

					// the tab control must be placed directly on the form
					if (hasPlacementControl() || !(currentControl.getParentOrSelf() instanceof BaseForm)) {
						result = new ScopeNode(com.torrazo.richclient.ClientManager.getInstance().getResourceString(LabelKeys.TAB_NOT_ON_FORM), null);
						break;
					}

					if (isControlFoundOutsideTab){ 
						// tab control found after controls that are not in tab
						result = new ScopeNode(com.torrazo.richclient.ClientManager.getInstance().getResourceString(LabelKeys.TAB_STRUCTURE_MIXED), null);
						break;
					}

					isTabControlFound = true;
				}else if (currentControl.hasOwnIndex()){
					// A control with its own index fails only when its parent is the tab control
					// and its index is 0.
					if ((((ControlProperty)currentControl.getParentOrSelf()).getControlType() == ControlType.CTRL_TYPE_TAB) && (currentControl.getIndex() == 0)){
						result = new ScopeNode(com.torrazo.richclient.ClientManager.getInstance().getResourceString(LabelKeys.TAB_INDEX_ZERO), null);
						break;
					}
				}else{
					// a control not in a tab
					if (isTabControlFound){ 
						// controls found outside tab, after tab
						result = new ScopeNode(com.torrazo.richclient.ClientManager.getInstance().getResourceString(LabelKeys.TAB_STRUCTURE_MIXED), null);
						break;
					} 

					isControlFoundOutsideTab = true;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			result = null;
		}
		
		return (result == null) ? new ScopeNode() : result;
	}

	/**
	 * Refreshes property 50 on each control that has it, and recurses into the form enclosed by
	 * each subform control. Table fonts and the form's own property 50 are refreshed after that,
	 * and events are flushed once per form level.
	 */
	public void recalculateFonts(){

		for(int indexCtr=0; indexCtr<controls.count(); indexCtr++)
		{
			ControlProperty control = controls.getControl(indexCtr);
			
			if(control.hasPropertyId(50)){
				Property fontId = control.findItem(50);
				fontId.refreshDisplayDefault(true);
			}
			
			if(control.getControlType() == ControlType.CTRL_TYPE_SUBFORM){
        BaseForm subForm = control.getEnclosingControl();
        
				if(subForm != null)
					subForm.recalculateFonts();
			}
		}

		if(hasTableControl())
			PropertyDispatcher.dispatchEvent(ControlCommand.RECALCULATE_TABLE_FONTS, tableControl);
	
		findItem(50).refreshDisplayDefault(true);
		
		PropertyDispatcher.flushEvents();
	}

	/**
	 * Same walk as recalculateFonts but over properties 51, 665 and 667, ending with the form's
	 * own property 51.
	 */
	public void recalculateColors(){
		int[] colorTags = {51, 665, 667};
		
		for(int indexCtr=0; indexCtr<controls.count(); indexCtr++){
			ControlProperty control = controls.getControl(indexCtr);
			
			for(int colorInfo : colorTags){
				if(control.hasPropertyId(colorInfo))
					control.findItem(colorInfo).refreshDisplayDefault(true);	
			}
				
			if(control.getControlType() == ControlType.CTRL_TYPE_SUBFORM){
        BaseForm subForm = control.getEnclosingControl();
        
				if(subForm != null)
					subForm.recalculateColors();
			}
		}

		if(hasTableControl())
			PropertyDispatcher.dispatchEvent(ControlCommand.RECALCULATE_TABLE_COLORS, tableControl);
	
		findItem(51).refreshDisplayDefault(true);
		
		PropertyDispatcher.flushEvents();
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
