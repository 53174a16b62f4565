/*
 * Holds the client's GUI state in static fields and routes form and control operations to
 * PropertyDispatcher. Callers store shared references such as the command processor, data store
 * and active form through the setters. The static initializer creates the open-form list, the menu
 * manager and the key edit handler, and connects the active task to ClientEventHub. The form calls
 * openForm, closeForm, closeAllForms and finishForm change a form's locked and spare flags and the
 * application's open-form counter. Many dispatching methods end with
 * PropertyDispatcher.flushEvents so queued commands are applied at once, and the measuring helpers
 * turn pixel bounds into the task's or form's units.
 */
package com.torrazo.unipaas;

import android.content.Context;
import android.text.ClipboardManager;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.ResizableList;
import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.control.Property;
import com.torrazo.richclient.data.Task;
import com.torrazo.support.FieldTypes;
import com.torrazo.support.StringUtils;
import com.torrazo.support.TextWidth;
import com.torrazo.markup.XmlCursor;
import com.torrazo.unipaas.env.ColorTable;
import com.torrazo.unipaas.env.FontTable;
import com.prirara.java.elemnts.Bounds;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.IntPoint;
import com.torrazo.unipaas.gui.KeyEditHandler;
import com.torrazo.unipaas.gui.low.GuiThreadBridge;
import com.torrazo.unipaas.management.guiactions.GuiActions;
import com.torrazo.unipaas.management.scan.CharSource;
import com.torrazo.unipaas.management.gui.BaseForm;
import com.torrazo.unipaas.management.gui.ComponentList;
import com.torrazo.unipaas.management.gui.ControlProperty;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.FieldValidator;
import com.torrazo.unipaas.management.gui.MenuCollection;
import com.torrazo.unipaas.management.gui.MgMenu;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.task.TaskBase;
import com.torrazo.unipaas.management.task.TaskFinder;
import com.torrazo.unipaas.management.task.TaskInfo;

import java.util.Locale;

/**
 * Every member is static, so all callers share one copy of this state and nothing needs an
 * instance.
 */
public final class ClientManager
{
    private static boolean initialized = false;
    private static boolean debugMode = false;
    private static String rootPath;
    private static String appVersion;
    /**
     * Name of the last clicked item; setClickInfo and the static initializer reset it to the empty
     * string rather than null.
     */
    private static String clickedName;
    private static CharSource envSettings;
    private static GuiActions commandProcessor;
    private static XmlCursor dataStore;
    private static TaskFinder guiListener;
    private static BaseForm activeForm;
    private static ControlProperty focusedControl;
    private static ControlProperty lastControl;
    private static ComponentList openForms;
    private static String currentFormName;
    private static MenuManager eventHandler;
    /**
     * Shared monitor handed out by getLock; no method in this class synchronizes on it itself.
     */
    private static final Object lock = new Object();
    /**
     * Last click geometry in the order height, width, x, y, written by setClickInfo and read by
     * index through getClickProp.
     */
    private static final int[] clickProps = { 0, 0, 0, 0 };
    /**
     * Text gathered by appendPendingInput; flushPendingInput passes it on without clearing it.
     */
    private static String pendingInput = "";
    private static FontTable environment = new FontTable();
    /**
     * Color tables indexed by their table id; registerColorTable grows the list so the id is
     * always a valid slot before it is set.
     */
    private static ResizableList environmentTable = new ResizableList();     
    /**
     * Set to true by the static initializer and flipped by toggleEnabled.
     */
    private static boolean enabled;   
    /**
     * Read by the supplier the static initializer gives ClientEventHub, so changing it through
     * activate changes what the hub reports.
     */
    private static TaskBase activeTask;
    /**
     * Created in the static initializer; setSelectedText sends plain-text replacements through it.
     */
    public static KeyEditHandler inputHandler;
    
    public static boolean isInitialized()
	{
		return initialized;
	}

	public static void setInitialized(boolean initialized)
	{
		ClientManager.initialized = initialized;
	}

	public static void setDebugMode(boolean mode)
	{
		debugMode = mode;
	}

	public static String getRootPath()
	{
		return rootPath;
	}

	public static String getAppVersion()
	{
		return appVersion;
	}

	public static String getClickedName()
	{
		return clickedName;
	}

	public static void setClickedName(String name)
	{
		ClientManager.clickedName = name;
	}	

	public static CharSource getEnvSettings()
	{
		return envSettings;
	}

	public static void setEnvSettings(CharSource envSettings)
	{
		ClientManager.envSettings = envSettings;
	}

	public static GuiActions getCommandProcessor()
	{
		return commandProcessor;
	}

	public static void setCommandProcessor(GuiActions commandProcessor)
	{
		ClientManager.commandProcessor = commandProcessor;
	}

	public static XmlCursor getDataStore()
	{
		return dataStore;
	}

	public static void setDataStore(XmlCursor dataStore)
	{
		ClientManager.dataStore = dataStore;
	}

	public static TaskFinder getGuiListener()
	{
		return guiListener;
	}
	
	public static void setGuiListener(TaskFinder guiListener)
	{	
		ClientManager.guiListener = guiListener;
	}
	
	public static BaseForm getActiveForm()
	{
		return activeForm;
	}
	
	public static void setActiveForm(BaseForm activeForm)
	{
		ClientManager.activeForm = activeForm;
	}
	
	public static ControlProperty getFocusedControl()
	{
		return focusedControl;
	}
	
	public static void setFocusedControl(ControlProperty focusedControl)
	{
		ClientManager.focusedControl = focusedControl;
	}
	
	public static ControlProperty getLastControl()
	{
		return lastControl;
	}
	
	public static void setLastControl(ControlProperty lastControl)
	{
		ClientManager.lastControl = lastControl;
	}
	
	public static ComponentList getOpenForms()
	{
		return openForms;
	}
	
	/**
	 * Private because only the static initializer installs the list; other code reaches it through
	 * getOpenForms and changes only its contents, as closeAllForms does.
	 */
	private static void setOpenForms(ComponentList openForms)
	{
		ClientManager.openForms = openForms;
	}
	
	public static String getCurrentFormName()
	{
		return currentFormName;
	}

	public static void setCurrentFormName(String currentFormName)
	{
		ClientManager.currentFormName = currentFormName;
	}

	public static MenuManager getEventHandler()
	{
		return eventHandler;
	}
	
	private static void setEventHandler(MenuManager eventHandler)
	{
		ClientManager.eventHandler = eventHandler;
	}
	
	public static Object getLock()
	{
		return lock;
	}

	/**
	 * Stores the last click position and size
	 */
	public static void setClickInfo(String clickedName, int x, int y, int height,
			int width)
	{
		// The stored order puts height and width first, so getClickProp(0) is the height and
		// getClickProp(2) is x.
		clickProps[0] = height;
		clickProps[1] = width;
		clickProps[2] = x;
		clickProps[3] = y;
		// Cleared first, so a null or empty name leaves the empty string and never keeps the
		// previous click's name.
		ClientManager.clickedName = "";
		if (!StringHelper.isNullOrEmpty(clickedName))
			ClientManager.clickedName = clickedName;
	}

	/**
	 * Valid indexes are 0 to 3, one per clickProps slot; any other index throws a checked
	 * Exception instead of an array index error.
	 */
	public static int getClickProp(int index) throws Exception
	{
		if (index < 0 || index >= 4)
			throw new Exception(
					"in ClientManager.getClickProp() illegal index: " + index);

		return clickProps[index];
	}

	
	public static FontTable getEnvironment()
	{
		return environment;
	}
		
	/**
	 * The busy indicator is one shared instance: beginBusy shows it, endBusy hides it and isBusy
	 * reports whether it is showing.
	 */
	public static void endBusy() {
		GuiThreadBridge.BusyIndicator.getInstance().hide();
	}

	public static void beginBusy() {
		GuiThreadBridge.BusyIndicator.getInstance().show();
	}

	public static boolean isBusy() {
		return GuiThreadBridge.BusyIndicator.getInstance().isShowing();
	}	

	/**
	 * Returns one dimension of a control in the run context's units, chosen by command: 248 width,
	 * 249 height, 566 left, 567 top. Any other command, a task without a run context, a missing
	 * root panel or an unknown control name yields 0.
	 */
	public static int getScrollPos(TaskBase task, int command, String controlName) {		
		ControlProperty c = null;
		Bounds bds;
		int result = 0;
		
		if (task.getRunContext() == null)
			return result;
		
		// A null or empty name selects the task's root panel, which is then looked up again by its
		// own name through the run context.
		if ((controlName == null) || (controlName.length() == 0))
		{
			c = task.getRootPanel();
			if (c == null)
				return result;
			controlName = c.getControlName();
		}
		
		c = task.getRunContext().getControlByName(controlName);
		if (c != null)
		{
			// Bounds start at zero and are handed to PropertyDispatcher.bindHandler before any
			// field is read.
			bds = new Bounds(0, 0, 0, 0);
			PropertyDispatcher.bindHandler(c, bds);
			
			// Horizontal values (width, left) are converted with true and vertical ones (height,
			// top) with false.
			switch (command)
			{
				case 248:
					result = task.getRunContext().pixelsToUnits(bds.width, true);
					break;

				case 249:
					result = task.getRunContext().pixelsToUnits(bds.height, false);
					break;

				case 566:
					result = task.getRunContext().pixelsToUnits(bds.left, true);
					break;

				case 567:
					result = task.getRunContext().pixelsToUnits(bds.top, false);
					break;

				default:
					break;
			}				
		}
		
		return result;
	}

	/**
	 * Returns the form measure named by key, 'X' left, 'Y' top, 'W' width or 'H' height, in the
	 * form's units. Any other key, or a conversion that throws, returns 0 because retVal is never
	 * assigned.
	 */
	public static int getScrollPosByKey(BaseForm form, char key) {
		int retVal = 0;
		Bounds bds;

		bds = new Bounds(0, 0, 0, 0);
		// The bounds come from the placement control if the form has one, from Property.getBounds
		// for an unlocked form, and otherwise PropertyDispatcher.releaseHandler fills the zeroed
		// bounds of a locked form.
		if (form.hasPlacementControl())
			PropertyDispatcher.bindHandler(form.getPlacementControl(), bds);
		else 
		if (!form.isLocked())
			bds = Property.getBounds(form);
		else
			PropertyDispatcher.releaseHandler(form, bds);

		switch (key)
		{
		case 'X':
			try {
				retVal = form.pixelsToUnits(bds.left, true);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			break;
		case 'Y':
			try {
				retVal = form.pixelsToUnits(bds.top, false);
			} catch (Exception e) {
				e.printStackTrace();
			}		
			break;
		case 'W':			
			try {
				retVal = form.pixelsToUnits(bds.width, true);			
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 'H':
			try {
				retVal = form.pixelsToUnits(bds.height, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		
		return retVal;
	}	

	/**
	 * Returns null for an unlocked control or an empty selection; otherwise it cuts the range from
	 * getControlRange out of the control's text.
	 */
	public static String getSelectedText(ControlProperty ctrl) {

		String retVal = null;
		if (!ctrl.isLocked())
			return retVal;
		IntPoint startEndPos = getControlRange(ctrl);
		if (startEndPos.x == startEndPos.y)
			return retVal;

		String value = getControlText(ctrl);
		// For rich edit controls the range indexes the unescaped text instead of the stored value.
		if (ctrl.isRichEdit()) {
			String unescapedValue = StringUtils.unescapeString(value);
			// The end index x + (y - x) equals y, so a range of 3 to 7 returns characters 3 to 6,
			// four in all.
			retVal = unescapedValue.substring(startEndPos.x, startEndPos.x
					+ (startEndPos.y - startEndPos.x));
		} else {
			retVal = value.substring(startEndPos.x, startEndPos.x
					+ (startEndPos.y - startEndPos.x));
		}
		return retVal;
	}

	/**
	 * Copies the text, or the control's selected text when no text is given, to the clipboard
	 */
	@SuppressWarnings("deprecation")
	public static void copyToClipboard(ControlProperty ctrl, String text) {
		if (text == null)
			text = getSelectedText(ctrl);
		// With no given text and no selection nothing is copied, and the clipboard keeps its
		// previous content.
		if (text != null)
			((ClipboardManager) CoreApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
	}

	/**
	 * Returns false for an unlocked control or an empty selection. Rich edit controls are changed
	 * through PropertyDispatcher.clearItem and report true, while other controls report the result
	 * of inputHandler.sendText.
	 */
	public static boolean setSelectedText(ControlProperty ctrl, String text) {
		IntPoint startEndPos;
		boolean retVal = true;

		if (!ctrl.isLocked())
			retVal = false;
		else {
			startEndPos = getControlRange(ctrl);
			if (startEndPos.x == startEndPos.y)
				retVal = false;
			else {
				if (ctrl.isRichEdit()) {
					PropertyDispatcher.clearItem(ctrl, ctrl.getCurrentRow(true), text);
				} else {
					retVal = inputHandler.sendText(ctrl, text);
				}
			}
		}
		return retVal;
	}

	/**
	 * Closes the root form's text control and rebuilds the task menus, then either closes the
	 * form's window or, for a form shown in a placement control, removes its subform controls.
	 */
	public static void closeForm(BaseForm form, TaskBase runningTask, boolean unlockFlag) {
		MenuCollection mgMenu = eventHandler.getTaskMenus(runningTask);

		try {
			BaseForm root = form.getRootForm();
			if (root.hasTextControl())
				root.closeTextControl();
			if (mgMenu != null)
				mgMenu.createAllMenus(form);
			// A top-level modal form lowers the nesting depth of its top-level form, undoing the
			// increase that openForm makes.
			if (form.getPlacementControl() == null) {
				if (form.shouldBeModal()) {
					BaseForm topLevelForm = form.findTopLevelForm();
					if (topLevelForm != null)
						topLevelForm.adjustNestingDepth(false);
				}
				PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.CLOSE_FORM, form, unlockFlag);				
			} else {
				// A header control, when present, has its subform controls removed before those of
				// the placement control.
				if (form.getHeaderControl() != null) {
					PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.REMOVE_SUBFORM_CONTROLS, form.getHeaderControl());
				}
				
				PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.REMOVE_SUBFORM_CONTROLS, form.getPlacementControl());				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Runs even when the teardown above threw; openForm raises the same counter for
		// non-interactive forms that it does not show.
		if (!form.getTaskContext().isInteractive() && !form.getTaskContext().isOpenWinEnabled())
			CoreApplication.getInstance().g_openForms--;
		
		PropertyDispatcher.flushEvents();
	}

	/**
	 * Finds the task for the id and command through ClientEventHub, then asks the menu manager for
	 * the item that matches the class, style and form.
	 */
	public static MgMenu getMenu(long Id, int command, int menuClass,
			GuiEnums.MenuStyle style, BaseForm form, boolean text) {
		MgMenu result = null;
		TaskBase task = ClientEventHub.lookupEntity(Id, command);
		result = eventHandler.findMenuItem(task, menuClass, style, form, text);
		return result;
	}

	/**
	 * An id past the end grows the list first: id 5 in a list of size 3 resizes it to 6 before the
	 * set. A table registered again with the same id replaces the earlier one.
	 */
	public static void registerColorTable(ColorTable colorTable) {

		if (colorTable.getColorTableId() >= environmentTable.size())
			environmentTable.resize(colorTable.getColorTableId() + 1);

		environmentTable.set(colorTable.getColorTableId(), colorTable);
	}

	/**
	 * Looks the entry up by the enum's numeric value and casts it to ColorTable, the type
	 * registerColorTable stores.
	 */
	public static ColorTable getEnvironmentEntry(GuiEnums.ResourceTableType id) {
		return (ColorTable) environmentTable.get(id.getValue());
	}
	
	public static ColorTable getApplTable() {
		return getEnvironmentEntry(GuiEnums.ResourceTableType.APPL_TBL);
	}	
	public static String getControlText(ControlProperty ctrl) {
		return PropertyDispatcher.getText(ctrl, ctrl.getCurrentRow(true));
	}

	/**
	 * Only tree-or-text, rich edit and rich text controls are affected; all others return at once
	 * without dispatching.
	 */
	public static void setReadOnly(ControlProperty ctrl, boolean readOnly)
	{
		if (!ctrl.isTreeOrText() && 
			ctrl.isRichEdit() == false && 
			!ctrl.isRichText())
				return;
		try {
			// In multibyte mode, boolean property 486 of the control's manager can veto the
			// change, with false as its default. An exception while reading it is printed and the
			// change goes ahead.
			if (TextWidth.isMultiByte()) {
				boolean doNotOverrideUserDefProps = false;
				doNotOverrideUserDefProps = ctrl.getManager().getBoolProperty(486, doNotOverrideUserDefProps);
				if (doNotOverrideUserDefProps)
					return;
			}
		} catch (Exception e) {			
			e.printStackTrace();
		}

		PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_READ_ONLY, ctrl, ctrl.getCurrentRow(false), readOnly);
		
		PropertyDispatcher.flushEvents();
	}

	/**
	 * Ignored unless the control is locked; sends the range and step for the control's current
	 * row.
	 */
	public static void setControlValues(ControlProperty ctrl, int low, int high, int step) {
		if (ctrl.isLocked()) {
			PropertyDispatcher.setBounds(ctrl, ctrl.getCurrentRow(true), low,high, step);
		}
	}

	/**
	 * high is added to low: low 5 and high 10 send a range of 5 to 15 with a step of 15.
	 */
	public static void setControlValueRange(ControlProperty ctrl, int low,
											int high) {
		if (ctrl.isLocked()) {
			setControlValues(ctrl, low, low + high, low + high);
		}
	}

	/**
	 * Makes the task the active one, the task that ClientEventHub.currentEntity() reports
	 */
	public static void activate(TaskBase task) {
		activeTask = task;
	}

	public static void setFocusControl(ControlProperty ctrl, int instanceId) {
		setFocusInternal(ctrl.getManager(), ctrl, instanceId);
	}

	/**
	 * The task info is cast to TaskBase, so callers must pass a TaskBase; while that task has a
	 * pending update nothing happens.
	 */
	public static void setFocusInternal(TaskInfo taskInf, ControlProperty ctrl,
			int instanceId) {
		TaskBase task = (TaskBase) taskInf;
		// Rich edit and rich text controls are skipped
		if (ctrl != null
				&& (ctrl.getControlType() == GuiEnums.ControlType.CTRL_TYPE_RICH_EDIT || ctrl
						.getControlType() == GuiEnums.ControlType.CTRL_TYPE_RICH_TEXT))
			return;

		if (!task.hasPendingUpdate()) {

			// ClientEventHub learns of the new focus before the control checks, so it is told even
			// when the control then proves not editable.
			ClientEventHub.handleEntity(taskInf, ctrl);
			if (ctrl != null) {
				if (!ctrl.canEditWith(true, false))
					return;
				// A read-only control has its flag cleared before it receives focus.
				if (ctrl.isReadOnly())
					ctrl.setReadOnlyFlag(false);

				int currentRow;
				// A negative instanceId falls back to the control's current row, so -1 uses
				// getCurrentRow(false) while 3 targets row 3.
				if (instanceId < 0) {
					currentRow = ctrl.getCurrentRow(false);
				} else {
					currentRow = instanceId;
				}
				PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.SET_FOCUS, ctrl, currentRow, 0);

				// Reformat the displayed text of a text control with a list selection
				if (ctrl.isEditableNoChange()) {
					FieldTypes.FieldType ft = ctrl.getDataType();
					if (FieldValidator.isTextType(ft) && !ctrl.hasPendingUpdate() && ctrl.hasListSelection() && ctrl.canEditWith(false, false)) {
						// The stored length is written as a decimal string in the US locale, so
						// the picture's digits do not depend on the device locale.
						Picture tempPic = new Picture(String.format(Locale.US, "%d", ctrl.getFormat().getStoredLength()), ft, 0);
						String tempStr = FieldFormatter.getInstance().formatFieldBool(ctrl.getDisplayText(), null, tempPic, false, 0, false);
						PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROP_SET_TEXT, ctrl, currentRow, tempStr, 0);
					}
				}
			} else {
				Object parent;

				// With no control, focus goes to the run context's placement control for an active
				// task, or to the run context itself otherwise.
				if (task.isActive()) {
					parent = task.getRunContext().getPlacementControl();
				} else {
					parent = task.getRunContext();
				}

				PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.SET_FOCUS, parent, 0, 0);
			}
		}
	}

	public static void onControlUpdate(ControlProperty ctrl) {

	}

	/**
	 * Returns (0,0) for a null or unlocked control; otherwise PropertyDispatcher.setItem fills the
	 * point, which callers read as start x and end y.
	 */
	public static IntPoint getControlRange(ControlProperty ctrl) {
		IntPoint startEndItemsIndexes = new IntPoint(0, 0);
		if (ctrl != null && ctrl.isLocked())
		{
			PropertyDispatcher.setItem(ctrl, ctrl.getCurrentRow(true), startEndItemsIndexes);
		}		
		return startEndItemsIndexes;
	}

	/**
	 * Shows an unlocked form whose task is interactive or allows open windows, then locks it so a
	 * later call skips it. For any other form it only raises the open-form counter, and only when
	 * the task is not interactive.
	 */
	public static void openForm(BaseForm form) {	

		// The window position is computed for every form, whether or not it is then shown.
		form.computeWindowPosition();
		// check if the task is interactive 
		if (!form.isLocked() && (form.getTaskContext().isInteractive() || form.getTaskContext().isOpenWinEnabled()))
		{
			if (!form.hasPlacementControl())
			{
				if (form.shouldBeModal())
				{
					BaseForm topLevelForm = form.findTopLevelForm();
					if (topLevelForm != null)
						topLevelForm.adjustNestingDepth(true);
				}
			}
			
			if (!form.hasPlacementControl())
			{
				// The open command carries the modal flag, the form name and the current open-form
				// count.
				PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.OPEN_FORM, form, form.shouldBeModal(), form.getFormName(), CoreApplication.getInstance().g_openForms);
			}				
			
			// The selection index is refreshed only after the scroller has been moved, and only
			// when both a default control and a scroller exist.
			if (form.hasDefaultControl() && (form.getScroller() != null))
			{
				form.getScroller().setCurrent(1); //position slider in the top
				form.updateSelectionIndex(true);
			}
			
			form.setLocked(true);

			PropertyDispatcher.flushEvents();			
		}
		else
			if (!form.getTaskContext().isInteractive())
				CoreApplication.getInstance().g_openForms++;
	}
	
	/**
	 * spareFlag makes this run once per form: the first call sets it and resets the visible rows,
	 * and later calls do nothing.
	 */
	public static void finishForm(BaseForm form) {
		if (form != null && !form.spareFlag) {
			form.spareFlag = true;
			form.resetVisibleRows();
		}
	}	

	/**
	 * For each open form that passes the epoch test, opens it, finishes it and removes it from the
	 * list; forms that fail the test stay in the list.
	 */
	public static void closeAllForms(boolean relayoutFlag) {
		ComponentList forms = openForms;
		BaseForm lastForm = null;
		if (forms.count() > 0 ) {
			BaseForm form;
			// The index moves on only when a form stays, because remove shifts the next form into
			// slot i. With forms A, B, C where only A passes, A is removed at i 0 and B is then
			// checked at i 0.
			for (int i = 0; i < forms.count(); ) {
				form = forms.get(i);
				boolean sameEpoch;
				// A placed form tests whether its placement control's run context is locked; a
				// standalone form asks its task, cast to Task, whether it is in the same epoch.
				if (form.hasPlacementControl())
					sameEpoch = form.getPlacementControl().getRunContext().isLocked();
				else
					sameEpoch = ((Task)form.getTaskContext()).isSameEpoch();
				if (sameEpoch)
				{
					openForm(form);
					finishForm(form);
					// Only the root form of the last placed form is kept, and only when relayout
					// is requested, so executeLayout runs once after the loop.
					lastForm = relayoutFlag && form.hasPlacementControl() ? form.getRootForm() : lastForm;
					forms.remove(form);
				}
				else 
					i++;
			}
			
			if (relayoutFlag && lastForm != null)
			{
				lastForm.executeLayout();
			}
		}
	}	

	/**
	 * Does what finishForm does for each open form except main-program forms, and leaves the list
	 * unchanged, so reading the count once is enough.
	 */
	public static void finishAllForms() {		
		BaseForm form;
		int i, numOfForms;
		
		numOfForms = openForms.count();
		if (numOfForms > 0 )
		for (i = 0; i < numOfForms; i++ )
		{		
			form = openForms.get(i);
			if (form != null && !form.spareFlag && !form.getTaskContext().isMainProgram()) 
			{
				form.spareFlag = true;
				form.resetVisibleRows();
			}
		}
	}	
	
	public static int getControlIndex(ControlProperty ctrl)
	{
		int index = 0;
		return index;
	}	
		
	public static void showDialog(TaskBase task) {
		showDialogInternal(task, getCurrentFormName(), false);
	}

	public static void showDialogByName(TaskBase task, String name,
			boolean updateEnvName) {
		showDialogInternal(task, ClientEventHub.formatLabel(name), updateEnvName);
	}

	/**
	 * Does nothing for a null name. Otherwise the label is formatted, falling back to the raw name
	 * when formatting gives null, translated by the rich client's data manager and passed to
	 * PropertyDispatcher.queryInt; exceptions are printed and swallowed.
	 */
	public static void showDialogInternal(TaskBase task, String name,
			boolean updateEnvName) {
		if ((name != null) && (name != getCurrentFormName())) {
			try {
				String currentForm = ClientEventHub.formatLabel(name);
				if (currentForm == null)
					currentForm = name;
				
				PropertyDispatcher.queryInt(null, "", com.torrazo.richclient.ClientManager.getInstance().getDataManager().translate(currentForm), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void refreshDisplay() 	{		
		PropertyDispatcher.flushEvents();
	}	
	
	/**
	 * Always returns true; null text is ignored, and a null buffer starts again from the empty
	 * string.
	 */
	public static boolean appendPendingInput(String text) {
		if (text != null) {
			if (pendingInput == null)
				pendingInput = "";
			pendingInput = pendingInput + text;
		}
		
		return true;
	}

	/**
	 * Passes the whole buffer with no control and leaves the buffer as it is; always returns true.
	 */
	public static boolean flushPendingInput() {
		onControlTextSet(null, pendingInput);
		
		return true;
	}

	public static void onControlTextSet(ControlProperty ctrl, String text) {
	}
	
	public static String getStatusText() {
		return PropertyDispatcher.getCurrentText();
	}
	
	public static void setControlText(ControlProperty ctrl, String text) {
		PropertyDispatcher.applyOption(ctrl, ctrl.getCurrentRow(true), text);
	}		

	public static boolean isEnabled() {
		return enabled;
	}
	
	public static void toggleEnabled() {
		enabled = !enabled;
	}	
	
	public static String getDefaultText() { return ""; }
	public static String getDefaultValue() { return ""; }
	
	public static void onControlStateCleared(ControlProperty cntrl, int mask) {
		
	}
	
	public static void onControlStateChanged(ControlProperty cntrl, int state) {
		
	}
	
	public static void requestFocus() {
		PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.FORM_REQUEST_FOCUS);
	}	
		
	/**
	 * Runs once when the class loads, before any static method is used. Because setOpenForms and
	 * setEventHandler are private and called only here, getOpenForms and getEventHandler always
	 * return these objects.
	 */
	static
	{
		 //reset the clicked name
		setClickedName("");
		
		setOpenForms(new ComponentList());
		
		enabled = true;
		
		setEventHandler( new MenuManager());
		
		inputHandler = new KeyEditHandler();

		// The supplier reads activeTask on every call, so the hub sees the task most recently
		// passed to activate, or null before the first call.
		ClientEventHub.activeEntitySupplier = new ClientEventHub.ActiveEntitySupplier() {
			public TaskInfo get() {
				return activeTask;
			}
		};
	}	

}
