/*
 * Models one task of a client program tree. It parses the task's markup from the shared text
 * buffer and builds its sub tasks, tables and handlers from it, then drives the task through
 * start, record-mode navigation, refresh of subform children, stop and abort. Parsing runs through
 * init, which reads attributes first and then calls handleElement in a loop until the closing task
 * tag, recursing into nested task elements. Start runs the controller hooks and then sends
 * dataview commands through the data sender in a fixed order: init, prepare, data control views,
 * first chunk. Stop and abort walk the sub tasks and raise internal events through the client
 * executor, and stop resets its executing flag in a finally block. Several helpers fill arrays
 * with the task and its ancestors so that global field and control indexes can be mapped onto the
 * task that owns them.
 */
package com.torrazo.richclient.data;

import android.util.SparseArray;
import android.util.Xml;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.ListFilter;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.ResizableList;
import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.ClientController;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.ServerConnection;
import com.torrazo.richclient.argument.Argument;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.argument.ArgumentSlot;
import com.torrazo.richclient.argument.HandlersTable;
import com.torrazo.richclient.argument.LinkTable;
import com.torrazo.richclient.argument.RecomputeTable;
import com.torrazo.richclient.cache.DataView;
import com.torrazo.richclient.cache.Field;
import com.torrazo.richclient.cache.FieldsTable;
import com.torrazo.richclient.cache.Record;
import com.torrazo.richclient.cache.ResultCache;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.DataviewCommand;
import com.torrazo.richclient.command.EventCommand;
import com.torrazo.richclient.command.SubformTaskCommand;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.FormNavigator;
import com.torrazo.richclient.control.Property;
import com.torrazo.richclient.data.sorting.SortAttributes;
import com.torrazo.richclient.data.sorting.SortParser;
import com.torrazo.richclient.data.views.CoreProvider;
import com.torrazo.richclient.data.views.CoreSource;
import com.torrazo.richclient.data.views.DefaultCoreProvider;
import com.torrazo.richclient.data.views.SwitchingProvider;
import com.torrazo.richclient.data.views.ModeProvider;
import com.torrazo.richclient.data.views.ModeSource;
import com.torrazo.richclient.event.EventStates;
import com.torrazo.richclient.event.Event;
import com.torrazo.richclient.event.EventHandler;
import com.torrazo.richclient.event.RtEvent;
import com.torrazo.richclient.event.UserEventsTable;
import com.torrazo.richclient.expression.Expression;
import com.torrazo.richclient.expression.ExpressionTable;
import com.torrazo.richclient.offline.OfflineManager;
import com.torrazo.richclient.dataview.ConfigParser;
import com.torrazo.richclient.dataview.TaskTableListener;
import com.torrazo.richclient.dataview.DataOperation;
import com.torrazo.richclient.dataview.SwitchingDataView;
import com.torrazo.richclient.dataview.UpdateController;
import com.torrazo.richclient.session.ServerException;
import com.torrazo.richclient.files.FlowMonitorQueue;
import com.torrazo.richclient.files.ScopeNode;
import com.torrazo.richclient.files.XmlParser;
import com.torrazo.support.FieldTypes;
import com.torrazo.support.Logger;
import com.torrazo.support.MiscUtils;
import com.torrazo.support.Predicate;
import com.torrazo.support.MagicConstants;
import com.torrazo.support.MagicConstants.IndexOrder;
import com.torrazo.support.MagicConstants.SortOrder;
import com.torrazo.support.StringUtils;
import com.torrazo.markup.XmlCursor;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.PropertyDispatcher;
import com.torrazo.unipaas.management.data.FieldBase;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.data.RowOperation;
import com.torrazo.unipaas.management.gui.BaseForm;
import com.torrazo.unipaas.management.gui.ControlCollection;
import com.torrazo.unipaas.management.gui.ControlProperty;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.task.TaskBase;
import com.torrazo.unipaas.management.task.TaskId;
import com.torrazo.unipaas.management.task.TaskInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Stack;
import java.util.Timer;

import lombok.SneakyThrows;

import org.apache.http.HttpException;

// Represents a task.
public class Task extends TaskBase {

	private final String TAG = "Task";

	/**
	 * Set by abort, except on a temporary task, and returned by hasPendingUpdate. While it is set,
	 * start, stop, showError, handleStartError and prepareLayout all treat the task as going away.
	 */
	private boolean aborted = false;

	/**
	 * The current navigation direction and step mode. setDirection and setStepMode overwrite them
	 * only when the old value or the new value is NONE. getFlowDirection combines the two into the
	 * key that appendTaskXml writes.
	 */
	private ControlEnums.Direction direction = ControlEnums.Direction.NONE;
	private ControlEnums.StepMode stepMode = ControlEnums.StepMode.NONE;

	/**
	 * Cleared by excludeFromServerData. While it is false, appendTaskXml writes nothing for this
	 * task.
	 */
	private boolean includeInServerData = true;

	/**
	 * Buffer of typed text, attached to one control at a time. abort cancels its timer.
	 */
	public KeyBuffer keyBuffer = new KeyBuffer();

	/**
	 * Returned by getInitialDirection. It starts as FORE and changes only through
	 * setInitialDirection.
	 */
	private ControlEnums.Direction lastDirection = ControlEnums.Direction.FORE;

	private int listIndex = -1;

	/** Holds data retrieved from server. */
	private ResultCache resultCache;

	/**
	 * Sends this task's dataview commands (init, prepare, first chunk, clear, subform). It also
	 * holds the data view and the record view, whose row models carry the sort slot and the
	 * transaction slot.
	 */
	private SwitchingDataView dataSender;

	/** Holds the server dataview for the task. */
	private List<ConfigParser> dataFields;

	/**
	 * Applies the transaction slot's mode at the end of init and runs the local updates during
	 * stop.
	 */
	private UpdateController chunkReader;

	/**
	 * Builds the helpers each task needs. The task starts as its own creator, with bypassed set to
	 * true. Parent, forms, tables and providers are filled in later by init and the parse methods.
	 */
	public Task() {
		stateManager = new EventStates(this);
		setTableInfo(new DataView(this));
		m_eventsMgr = FlowMonitorQueue.getInstance();
		setCreator(this);
		resultCache = new ResultCache(this);
		setBypassed(true);
		dataSender = new SwitchingDataView(this);
		dataFields = new ArrayList<>();
		chunkReader = new UpdateController(this);
	}

	/**
	 * Set while stop's main branch runs and cleared by clearStopFlags. While it is set, a further
	 * stop on this task returns false at once and checkLocate always answers false.
	 */
	private boolean executing;
	public final boolean isExecuting() { return executing; }

	/** The task caption. */
	private String caption;
	public final String getCaption() { return caption; }

	/** Whether the task is in view in the program tree. */
	private boolean inView;
	public final boolean isInView() { return inView; }
	public final void setInView(boolean inView) { this.inView = inView; }

	/**
	 * Snapshot of isFlowRunning, taken every time appendTaskXml runs, including when the task is
	 * left out of the request.
	 */
	private boolean lastFlowState;
	public final boolean getLastFlowState() { return lastFlowState; }

	private boolean dirty;
	public final boolean isDirty() { return dirty; }
	public final void setDirty(boolean dirty) { this.dirty = dirty; }

	/**
	 * Set at the beginning of start's first run and cleared once the sub tasks have started, or by
	 * handleStartError. While it is set, handleStartError stops the task instead of raising event
	 * 14, showError shows no form, and getDefaultChild returns the task itself.
	 */
	private boolean starting;
	public boolean isStarting() { return starting; }

	/** Task parent in program tree. */
	private Task parent;
	public Task getParent() { return parent; }

	/** Task creator, when the task is created by another task. */
	private Task creator;
	public Task getCreator() { return creator; }
	private void setCreator(Task creator) { this.creator = creator; }

	private boolean detached;
	public boolean isDetached() { return detached; }
	public void setDetached(boolean detached) { this.detached = detached; }

	private boolean exiting;
	public boolean isExiting() { return exiting; }
	public void setExiting(boolean exiting) { this.exiting = exiting; }

	/**
	 * Range lists that callers pass to appendRangeXml to be serialized.
	 */
	private ArrayList<Range> ranges;
	public final ArrayList<Range> getRanges() { return ranges; }
	public final void setRanges(ArrayList<Range> ranges) { this.ranges = ranges; }

	private ArrayList<Range> locates;
	public final ArrayList<Range> getLocates() { return locates; }
	public final void setLocates(ArrayList<Range> locates) { this.locates = locates; }

	/**
	 * Sorts waiting to be sent. appendSortXml writes them once and then clears and nulls the list.
	 */
	private ArrayList<SortAttributes> sorts;
	public final ArrayList<SortAttributes> getSorts() { return sorts; }
	public final void setSorts(ArrayList<SortAttributes> sorts) { this.sorts = sorts; }

	/**
	 * A new parser is created each time a sorts element is read.
	 */
	private SortParser sortBuilder;
	public SortParser getSortBuilder() { return sortBuilder; }

	private boolean stopped;
	public final boolean isStopped() { return stopped; }
	public final void setStopped(boolean stopped) { this.stopped = stopped; }

	private boolean suppressed;
	public final boolean isSuppressed() { return suppressed; }
	public final void setSuppressed(boolean suppressed) { this.suppressed = suppressed; }

	private boolean waiting;
	public final boolean isWaiting() { return waiting; }
	public final void setWaiting(boolean waiting) { this.waiting = waiting; }

	private int level;
	public final int getLevel() { return level; }
	public final void setLevel(int level) { this.level = level; }

	private String currentKey;
	public String getCurrentKey() { return currentKey; }
	public void setInteractive(String currentKey) { this.currentKey = currentKey; }

	private boolean bypassed;
	public boolean isBypassed() { return bypassed; }
	public void setBypassed(boolean bypassed) { this.bypassed = bypassed; }

	/**
	 * Set to FIRST_TIME while enterFirstRecord runs and to SET_FOCUS afterwards. enterRecordMode
	 * skips refreshing the sub tasks while it is FIRST_TIME.
	 */
	private ControlEnums.SubformAction focusState;
	public final ControlEnums.SubformAction getFocusState() { return focusState; }
	public final void setFocusState(ControlEnums.SubformAction focusState) { this.focusState = focusState; }

	/**
	 * Set by the AsParent attribute. checkSubTaskRefresh uses it to make a subform follow its
	 * parent's mode.
	 */
	private boolean updating;

	/** While set, the fields answer with the values their record had before it was modified. */
	private boolean evalOldValues;
	public final boolean isDirectAccess() { return evalOldValues; }
	public final void setEvalOldValues(boolean evalOldValues) { this.evalOldValues = evalOldValues; }
	public boolean isUpdating() { return updating; }
	public void setUpdating(boolean updating) { this.updating = updating; }

	public SwitchingDataView getDataSender() { return dataSender; }

	public UpdateController getChunkReader() { return chunkReader; }

	/**
	 * The arguments given to start. abort hands them back to the view controller.
	 */
	private ArgumentList recordSet;
	public ArgumentList getRecordSet() { return recordSet; }
	private void setRecordSet(ArgumentList recordSet) { this.recordSet = recordSet; }

	/**
	 * The field given to start to receive a result. abort passes it to the controller's
	 * onDataChanged.
	 */
	private Field returnField;

	/**
	 * checkSubTaskRefresh considers a sub task only while this flag is set on that sub task.
	 */
	private boolean forceAll;
	public boolean isForceAll() { return forceAll; }
	public void setForceAll(boolean forceAll) { this.forceAll = forceAll; }

	private boolean skipPost;
	public boolean isSkipPost() { return skipPost; }
	public void setSkipPost(boolean skipPost) { this.skipPost = skipPost; }

	private boolean terminal;
	public boolean isTerminal() { return terminal; }
	public void setTerminal(boolean terminal) { this.terminal = terminal; }

	/**
	 * Chosen in parseTaskAttributes. The main program gets a SwitchingProvider; other tasks get a
	 * ModeProvider built with the offline flag. getViewController therefore works only after the
	 * attributes have been parsed.
	 */
	private ModeSource modeSource;
	public ControlHandler getViewController() { return modeSource.getMode(); }

	/**
	 * Chosen next to modeSource. The main program uses the default provider and other tasks a
	 * CoreProvider that depends on the offline flag. getClientView goes through it.
	 */
	private CoreSource coreSource;
	public ServerConnection getClientView() { return coreSource.getConnection(); }

	/** The local copy of the server file that a name gives (translated); empty for a missing file. */
	public String getLocalFile(String name) {
		// The name is first formatted by the event hub with this task as context, then exchanged
		// through the client view with the final flag set to false.
		return getClientView().exchangeData(ClientEventHub.formatValue(name, this), this, false);
	}

	/** An empty view offers its row, the table's first, as LocateController.focusRow does for a local view. */
	public void prepareEmptyRow() {
		((DataView) getTableInfo()).prepareEmptyView();
		getTableInfo().onRowChanged(0);
		getDataSender().getDataView().getRangeBuilder().checkInsertMode();
	}

	public List<ConfigParser> getDataFields() { return dataFields; }

	public boolean isUpdateEnabled() {
		// Both conditions must hold: the dataview allows updates and task property 446 reads true.
		return ((DataView) getTableInfo()).isUpdateAllowed() && findItem(446).getBooleanValue();
	}

	public Task getContainingTask() {
		// A task that has no parentTask and is not the main program asks the GUI listener for the
		// task that matches its context id and component index. Every other task returns
		// parentTask as it is.
		return parentTask == null && !isMainProgram()
				? (Task) com.torrazo.unipaas.ClientManager.getGuiListener().findTask(getContextId(), getCtlIndex())
				: (Task) parentTask;
	}

	public boolean hasFields() {
		return getTableInfo().getFieldsTab().getFieldCount() > 0;
	}

	/**
	 * Used for nested task elements. Both parent references are set, and the path is built from
	 * the parent's path. pathParent stays null until resetPathParent runs in init.
	 */
	private Task(Task parentTask) {
		this();
		parentTask2 = parentTask;
		parent = parentTask;
		pathParent = null;
		buildTaskPath();
	}

	public final boolean isIncludedInServerData() { return includeInServerData; }

	/**
	 * Per sub task mark. checkSubTaskRefresh and restoreFromCache set it, refreshMarkedSubTasks
	 * acts on it, and clearRefreshMarks resets it.
	 */
	private boolean refreshNeeded;
	public final boolean isRefreshNeeded() { return refreshNeeded; }
	public final void setRefreshNeeded(boolean refreshNeeded) { this.refreshNeeded = refreshNeeded; }

	private boolean retainFocus;
	public final boolean isRetainFocus() { return retainFocus; }
	public final void setRetainFocus(boolean retainFocus) { this.retainFocus = retainFocus; }

	private boolean preloaded;
	public final boolean isPreloaded() { return preloaded; }
	public final void setPreloaded(boolean preloaded) { this.preloaded = preloaded; }

	private boolean frozen;
	public final boolean isFrozen() { return frozen; }
	public final void setFrozen(boolean frozen) { this.frozen = frozen; }

	private boolean handledByService;
	public final boolean isHandledByService() { return handledByService; }
	public final void setHandledByService(boolean handledByService) { this.handledByService = handledByService; }

	/**
	 * Taken from the first character of the TaskUniqueSort attribute.
	 */
	private IndexOrder uniqueSort;
	public IndexOrder getUniqueSort() { return uniqueSort; }
	public void setUniqueSort(IndexOrder uniqueSort) { this.uniqueSort = uniqueSort; }

	/**
	 * Second parent reference. For a nested element it is the task that contains the element;
	 * otherwise init takes the binding's second entry when the reference is still unset.
	 */
	private Task parentTask2;
	public final Task getParentTask2() { return parentTask2; }

	public final boolean isFormAttached() {
		return getForm() != null && getForm().hasPlacementControl();
	}

	/**
	 * The fallback slot used when the selected view has no sort slot. isFlowRunning, checkFlow,
	 * setFlowMode and isDirectionActive look at getSortSlot first and at this slot second.
	 */
	private ArgumentSlot currentSort;
	public ArgumentSlot getCurrentSort() { return currentSort; }
	public void setCurrentSort(ArgumentSlot currentSort) { this.currentSort = currentSort; }

	public final ArgumentSlot getSortSlot() {
		// Read again on each call from the row model of the view that selectView returns, so it
		// follows the data sender's current selection.
		return getDataSender().selectView().getRowModel();
	}

	/** Field indexes given by the "refreshon" attribute. */
	private int[] fieldIndexes;
	public final int[] getFieldIndexes() { return fieldIndexes; }

	/**
	 * Pairs of task tag and field index parsed from the DvPosDec attribute. It stays null when the
	 * attribute is absent or blank, and computeDvPosHash then hashes an empty string.
	 */
	private ArrayList<String[]> dvPosFields;

	/**
	 * Created on first use. Null means there are no sub tasks, and hasSubTasks treats null the
	 * same as an empty queue.
	 */
	private TaskQueue subTasks;
	public final TaskQueue getChildTasks() { return subTasks; }

	private ExpressionTable expressionTable;
	public final ExpressionTable getExpressionTable() { return expressionTable; }

	private UserEventsTable userEventsTable;
	public final UserEventsTable getUserEventsTable() { return userEventsTable; }

	/**
	 * Starts as an empty table and is replaced when a links element is parsed. At the end of init
	 * its local and remote links are copied to the data sender.
	 */
	private LinkTable links = new LinkTable(this);

	private HandlersTable eventHandlers;
	public final HandlersTable getEventHandlers() { return eventHandlers; }

	/**
	 * Created when a forms element is parsed. selectStartupForm and the form index conversions
	 * dereference it, so the tasks they touch need that element.
	 */
	private FormNavigator forms;

	private String name;

	private boolean hasLocate;
	public final boolean hasLocate() { return hasLocate; }
	public final void setHasLocate(boolean hasLocate) { this.hasLocate = hasLocate; }

	/** Task public name. */
	private String publicName;
	public final String getPublicName() { return publicName; }
	public final void setPublicName(String publicName) { this.publicName = publicName; }

	/**
	 * From the IsOffline attribute. When it is set, appendTaskXml leaves the task out of server
	 * requests. parseTaskAttributes passes it to both providers of a non-main task, so it must be
	 * parsed before them.
	 */
	private boolean offline;
	public boolean isOffline() { return offline; }

	private boolean modal;
	public boolean isModal() { return modal; }
	public void setModal(boolean modal) { this.modal = modal; }

	private boolean fullScreen;
	public boolean isFullScreen() { return fullScreen; }
	public void setFullScreen(boolean fullScreen) { this.fullScreen = fullScreen; }

	/**
	 * The key is built on the first getSessionKey call from the component index, the program and
	 * task numbers and the program flag. Later attribute changes do not rebuild it.
	 */
	TaskId taskId;

	private int programIsn;
	private int taskIsn;

	/** Returns the task key, created on first use. */
	public TaskId getSessionKey() {
		if (taskId == null) {
			taskId = new TaskId(getCtlIndex(), programIsn, taskIsn, isPrg());
		}
		return taskId;
	}

	/** Number of the task's return value expression. */
	private int returnValueExp;
	public int getReturnValueExp() { return returnValueExp; }

	private ControlNode mainForm;
	public ControlNode getMainForm() { return mainForm; }
	public void setMainForm(ControlNode mainForm) { this.mainForm = mainForm; }

	/**
	 * @return whether the sort according to which the records are sorted is descending.
	 */
	public boolean isDescendingSort() {
		// Properties 635 and 639 each supply a sort order code in the first character of their
		// value; a missing property counts as ascending. Only a descending 635 together with an
		// ascending 639 returns true, so both descending, or both absent, returns false.
		SortOrder defaultOrder = SortOrder.ASCENDING;
		SortOrder defaultControlsOrder = SortOrder.ASCENDING;
		SortOrder sbOrder = hasProperty(635) ? SortOrder.fromCode(findItem(635).getValue().charAt(0)) : defaultOrder;
		SortOrder sbControlsOrder = hasProperty(639) ? SortOrder.fromCode(findItem(639).getValue().charAt(0)) : defaultControlsOrder;

		return sbOrder == SortOrder.DESCENDING && sbControlsOrder == SortOrder.ASCENDING;
	}

	@Override
	public boolean hasPendingUpdate() {
		return aborted;
	}

	/** Tasks from the root of the tree down to this task. */
	private ArrayList<Task> taskPath;

	/**
	 * Copies the parent's path and appends this task, so the list runs from the root to this task.
	 * A parent whose path was never built contributes nothing. Requires parent to be set.
	 */
	private void buildTaskPath() {
		taskPath = new ArrayList<Task>();
		if (parent.taskPath != null)
			CoreApplication.AddRange(taskPath, parent.taskPath);
		taskPath.add(this);
	}

	/**
	 * Called once for each parsed task element, with the text buffer positioned at the start tag.
	 * It fixes the parent, reads the attributes, joins the queue and consumes the inner elements.
	 * It then derives the caption and the subform state and passes the links to the data sender.
	 * Attribute parsing must come before any call to getViewController, because it creates the
	 * providers that call uses.
	 */
	protected final void init(MGData taskQueue, ControlBinding scope) {
		// A task created outside a nested element takes the binding's first entry as parent,
		// builds its path and adds itself to that parent's sub tasks.
		if (!isMainProgram() && (parent == null) && (scope.getFirst() != null)) {
			parent = scope.getFirst();
			buildTaskPath();
			scope.getFirst().addSubTask(this);
		}

		if (parentTask2 == null && (scope.getSecond() != null))
			parentTask2 = scope.getSecond();

		// The inherited mark passes from parent to child at parse time only.
		if (parent != null && parent.hasInheritedMark())
			setInheritedMark();

		// parseTaskAttributes may replace this queue: the main program is always moved to queue 0,
		// which is the queue it is then added to.
		this.taskQueue = taskQueue;
		parseTaskAttributes();

		getViewController().onInit(this);

		this.taskQueue.addTask(this);

		// Forms parsed inside this element are placed under the parent's run context, or under no
		// form for a root task.
		BaseForm parentForm = parent != null ? parent.getRunContext() : null;
		// read the inner elements until the closing task tag
		while (handleElement(ClientManager.getInstance().getTextBuffer().getTagName(), parentForm)) {}

		// Only the ControlHandlerImpl controller marks dropdown handlers and applies the
		// transaction slot's mode. markDropDownHandlers asserts that an eventhandlers element was
		// parsed.
		if (getViewController() instanceof ControlHandlerImpl) {
			markDropDownHandlers();

			getChunkReader().applyMode(getDataSender().getRecordView().getRowModel(), false);
		}

		// Set the task caption
		if (getViewController() instanceof ControlHandlerImpl) {
			// pathParent gets the parent only here, so a task with another controller keeps a null
			// pathParent until resetPathParent is called.
			resetPathParent();
			updateCaption();
		}

		if (getForm() != null)
			getForm().setOwnerForm(scope.getControl());

		// A task that is neither the main program nor its queue's current task is flagged as a
		// subform.
		updateSubTaskFlag();
		// A subform looks up the subform control for its task id in the parent's form, passes the
		// id to the control's findField and stores the control on its own form.
		if (isSubForm()) {
			ControlNode subformControl = ((FormControl) getParentTask().getRunContext()).getSubformCtrl(getTaskId());
			if (subformControl != null)
				subformControl.findField(getTaskId());
			if (getForm() != null)
				((FormControl) getForm()).setSubformCtrl(subformControl);
		}

		// The data sender receives the links, and learns whether data elements exist, only now,
		// after all inner elements have been read.
		dataSender.setLocalLinks(getLinks().getLocalLinks());
		dataSender.setHasDataFields(hasDataElements());
		dataSender.setRemoteLinks(getLinks().getRemoteLinks());
	}

	/**
	 * True when the form has a data-bound control or any parsed table reports a data source. The
	 * cached form check runs first.
	 */
	boolean hasDataElements() {
		if (hasDataFieldControls()) {
			return true;
		} else {
			for (ConfigParser field : getDataFields()) {
				if (field.hasDataSource())
					return true;
			}
		}
		return false;
	}

	/** Caches the check for data field controls on the form. */
	private Boolean hasDataFieldControls = null;

	/**
	 * Check if the form contains controls with data elements.
	 *
	 * @return true if there is such a control, false otherwise.
	 */
	boolean hasDataFieldControls() {
		// The cache stays null while there is no form, so the check is repeated once a form
		// exists. After that the first answer is kept even if the controls change.
		if (hasDataFieldControls == null) {
			if (getForm() == null)
				return false;

			// Starts as false; only a data control with a non-null data field sets it to true and
			// ends the scan.
			hasDataFieldControls = false;

			Predicate dataControlFilter = new Predicate<ControlProperty>() {

				@Override
				public boolean test(ControlProperty control) {
					return ControlCollection.isDataControl(control);
				}
			};
			Iterator<ControlProperty> iterator = getForm().getControls().filter(dataControlFilter).iterator();

			while (iterator.hasNext()) {
				if (iterator.next().getDataField() != null) {
					hasDataFieldControls = true;
					break;
				}
			}
		}
		return hasDataFieldControls;
	}

	public boolean useLocalDataView() {
		return hasDataFieldControls() || (getDataSender().isFullyLocal());
	}

	/**
	 * The caption holds a task id, not display text. It is the id of the parent's default child
	 * when the parent has one and this task lives in a different queue from the parent; otherwise
	 * it is the parent's own id. With no parent it is left as it was.
	 */
	public void updateCaption() {
		if (parent != null && parent.getDefaultChild() != null && taskQueue != (parent.getTaskContainer())) {
			caption = parent.getDefaultChild().getTaskId();
		} else if (parent != null) {
			caption = parent.getTaskId();
		}
	}

	public void resetPathParent() {
		pathParent = parent;
	}

	/**
	 * Parses the raw taskTables markup and lets the listener fill dataFields from it.
	 */
	public void parseTaskTables(byte[] content) {
		TaskTableListener collector = new TaskTableListener(dataFields);
		new XmlParser(collector).parse(content);
	}

	@Override
	protected void parseTaskAttributes() {
		// Parses only when a '>' exists after the current buffer position. Otherwise it logs a
		// warning and leaves both providers unset.
		int indexOf = ClientManager.getInstance().getTextBuffer().getText().indexOf(">",
				ClientManager.getInstance().getTextBuffer().getPosition());
		if (indexOf != -1 && indexOf < ClientManager.getInstance().getTextBuffer().getText().length()) {
			super.parseTaskAttributes();

			// The main program is moved to queue 0 and gets the default providers. Every other
			// task gets providers that depend on the offline flag, which super.parseTaskAttributes
			// has just read through handleAttribute.
			if (isMainProgram()) {
				taskQueue = MGDataRegistry.getInstance().getMGData(0);

				modeSource = new SwitchingProvider();

				coreSource = new DefaultCoreProvider();
			} else {
				coreSource = new CoreProvider(offline);

				modeSource = new ModeProvider(offline);

				// The controller, now available, decides whether the server side handles this
				// task's id.
				setHandledByService(getViewController().isRemoteTask(getTaskId()));
			}
		} else {
			Logger.getInstance().warning("in Task.fillAttributes() out of string bounds");
		}
	}

	@Override
	protected boolean handleAttribute(String attribute, String value) {
		// Attributes the base class does not take are matched here by exact name.
		if (!super.handleAttribute(attribute, value)) {
			if (attribute.equals("refreshon")) {
				// A blank list leaves fieldIndexes null. isRefreshOnField then finds nothing, and
				// parentNeedsRefresh ignores the field comparison.
				if (!value.trim().equals("")) {
					setRefreshOn(value);
					return true;
				}
			} else if (attribute.equals("name")) {
				name = value;
				return true;
			} else if (attribute.equals("DvPosDec")) {
				if (!value.trim().equals("")) {
					setDvPosValues(value);
					return true;
				}
			} else if (attribute.equals("hasLocate")) {
				// The presence of the attribute alone sets hasLocate; its value is not read.
				setHasLocate(true);
				return true;
			} else if (attribute.equals("AsParent")) {
				// Likewise, the presence of AsParent alone sets the updating flag.
				setUpdating(true);
				return true;
			} else if (attribute.equals("TaskUniqueSort")) {
				// Only the first character is used, so an empty value makes charAt throw.
				setUniqueSort(IndexOrder.fromCode(value.charAt(0)));
				return true;
			} else if (attribute.equals("transId")) {
				// Joins an existing transaction slot with the same name, or creates one owned by
				// this task.
				setTransaction(value);
				return true;
			} else if (attribute.equals("public_name")) {
				setPublicName(XmlCursor.unescape(value));
				return true;
			} else if (attribute.equals("programIsn")) {
				// parseInt throws NumberFormatException on a value that is not a number. taskIsn
				// below behaves the same way.
				programIsn = Integer.parseInt(value);
				return true;
			} else if (attribute.equals("taskIsn")) {
				taskIsn = Integer.parseInt(value);
				return true;
			} else if (attribute.equals("IsOffline")) {
				offline = XmlCursor.parseBoolean(value);
				return true;
			} else if (attribute.equals("returnValueExp")) {
				returnValueExp = XmlCursor.parseInteger(value);
				return true;
			} else if (attribute.equals("menusFileName")) {
				menusFileName = value;
				return true;
			}
		}

		return (true);
	}

	@Override
	protected boolean handleElement(String key, BaseForm parentForm) {
		// Returning false ends init's loop. This happens for a null tag, for the closing task tag
		// and for any unknown tag, which is also logged. Each iteration reads the tag name at the
		// buffer's new position, so every branch moves the buffer past its own element.
		if (key == null) {
			return false;
		}

		boolean isFound = super.handleElement(key, parentForm);

		ClientManager clientManager = ClientManager.getInstance();

		if (!isFound) {
			if (key.equals("forms")) {
				forms = new FormNavigator(this, parentForm);
				Logger.getInstance().logDev("%1$s ...", key);
				forms.loadForms();
				isFound = true;
			} else if (key.equals("task")) {
				// A nested task is built with this task as parent and is added to the sub tasks
				// before its own init. Children of the main program join the main queue; other
				// children share this task's queue.
				if (subTasks == null)
					subTasks = new TaskQueue();
				Task subTask = new Task(this);
				subTasks.addTask(subTask);
				MGData currentQueue = this.taskQueue;
				// The binding is empty, so the child keeps the parent set by the private
				// constructor.
				subTask.init(isMainProgram() ? MGDataRegistry.getInstance().getMainMGData() : currentQueue, new ControlBinding());
				isFound = true;
			} else if (key.equals("taskURL")) {
				clientManager.expandTaskUrl();
				isFound = true;
			} else if (key.equals("exptable")) {
				// The expression table and the user events table are created once and filled again
				// if their element appears again.
				if (expressionTable == null)
					expressionTable = new ExpressionTable();
				Logger.getInstance().logDev("goes to exp");
				expressionTable.load(this);
				isFound = true;
			} else if (key.equals("userevents")) {
				if (userEventsTable == null)
					userEventsTable = new UserEventsTable();
				Logger.getInstance().logDev("goes to user event tab");
				userEventsTable.fill(this);
				isFound = true;
			} else if (key.equals("links")) {
				// Links are replaced, not merged, when the element appears again.
				links = new LinkTable(this);
				links.fill();
				isFound = true;
			} else if (key.equals("sorts")) {
				sortBuilder = new SortParser();
				sortBuilder.parseSorts(this);
				isFound = true;
			} else if (key.equals("taskTables")) {
				readTaskTables();
				isFound = true;
			} else if (key.equals("recompute")) {
				Logger.getInstance().logDev("goes to recompute");
				buildRecompute();
				isFound = true;
			} else if (key.equals("eventhandlers")) {
				Logger.getInstance().logDev("goes to eventhandlers");
				if (eventHandlers == null)
					eventHandlers = new HandlersTable();
				// The handlers table is filled, and the expression-event handlers are registered
				// in the queue straight away.
				eventHandlers.fill(this);

				collectEditHandlers();
				isFound = true;
			} else if (key.equals("/task")) {
				// The closing tag is skipped, so the buffer ends just after this task's markup.
				clientManager.getTextBuffer().skipTag();
				return false;
			}
		}

		if (!isFound) {
			Logger.getInstance().logDev("There is no such tag in Task.initInnerObjects . Enter case for " + key);
			return false;
		} else
			return true;
	}

	public void buildRecompute() {
		new RecomputeTable().fill((DataView) getTableInfo(), this);
	}

	/**
	 * Takes the raw text from the cursor up to the '>' that closes the /taskTables tag, parses it
	 * as UTF-8 bytes and moves the cursor past it. SneakyThrows lets the checked
	 * UnsupportedEncodingException from getBytes propagate without a throws clause.
	 */
	@SneakyThrows
	private void readTaskTables() {
		XmlCursor parser = ClientManager.getInstance().getTextBuffer();
		int indexOfTaskTables = parser.getText().indexOf("/taskTables", parser.getPosition());
		// Adding the length of '>' places the end index just past the closing bracket, so readText
		// includes the bracket.
		int indexOfTaskTablesEnd = parser.getText().indexOf(">", indexOfTaskTables) + ">".length();
		parseTaskTables(parser.readText(indexOfTaskTablesEnd).getBytes(Xml.Encoding.UTF_8.toString()));
		parser.setPosition(indexOfTaskTablesEnd);
	}

	/**
	 * Go over the task event handlers and mark the control of every handler of internal event 1007.
	 */
	protected final void markDropDownHandlers() {
		MiscUtils.assertTrue(eventHandlers != null);

		// Handlers of event 1007 that have no control are skipped.
		for (int i = 0; i < eventHandlers.getSize(); i++) {
			EventHandler handler = eventHandlers.getHandler(i);
			if (1007 == handler.getEvent().getInternalEventCode()) {
				ControlNode control = handler.getControl();
				if (control != null) {
					control.setPinned(true);
				}
			}
		}
	}

	/**
	 * Register the expression handlers (and user handlers of expression events) in the task queue, last handler first.
	 */
	private void collectEditHandlers() {
		// Walks the handlers from last to first, so the last matching handler gets order 0.
		// Handlers of type 'E' match, and so do user handlers whose user event type is 'E'.
		// Example: for handlers [E, I, U/E], the U/E handler is registered at order 0 and the E
		// handler at order 1.
		int order = 0;

		for (int i = (eventHandlers.getSize() - 1); i >= 0; i--) {
			EventHandler handler = eventHandlers.getHandler(i);
			Event event = handler.getEvent();

			if ((event.getType() == 'E') || ((event.getType() == 'U') && (event.getUserEventType() == 'E'))) {
				taskQueue.addRegistered(handler, order);
				order++;
			}
		}
	}

	/**
	 * Parse the comma separated list of the "refreshon" field indexes.
	 */
	public void setRefreshOn(String refreshOn) {
		// Splits on commas and parses each part. An empty part or a non-number throws
		// NumberFormatException. Example: "3,7" gives fieldIndexes {3, 7}.
		String[] values = StringUtils.splitLiteral(refreshOn, ",");
		ArrayList<Integer> indexes = new ArrayList<Integer>();

		for (int i = 0; i < values.length; i++)
			indexes.add(Integer.parseInt(values[i]));

		fieldIndexes = new int[indexes.size()];
		for (int i = 0; i < indexes.size(); i++) {
			fieldIndexes[i] = indexes.get(i);
		}
	}

	/**
	 * Does the same as setHandledByService.
	 */
	public void setServiceFlag(boolean handledByService) {
		this.handledByService = handledByService;
	}

	/**
	 * Get field by name.
	 */
	public final Field getField(String fieldName) {
		return ((DataView) getTableInfo()).getField(fieldName);
	}

	/**
	 * Get expression by its ID.
	 */
	public final Expression getExpressionById(int id) {
		// Returns null and logs a warning when no exptable element was parsed.
		Expression expression;
		if (getExpressionTable() != null)
			expression = getExpressionTable().getExpression(id);
		else {
			Logger.getInstance().warning("in Task.GetExpById(): no expression table");
			expression = null;
		}
		return expression;
	}

	@Override
	public String formatValue(int id, FieldTypes.FieldType resultType, int length, boolean contentTypeUnicode,
			FieldTypes.FieldType resultCellType) {
		String value = null;
		// Ids of 0 or less return null without evaluating anything. A positive id must name an
		// existing expression, which is asserted. Only the result type and length reach the
		// expression.
		if (id > 0) {
			Expression expression = getExpressionById(id);
			MiscUtils.assertTrue(expression != null);
			value = expression.evaluate(resultType, length);
		}
		return value;
	}

	/**
	 * Evaluate an expression as a unicode string.
	 *
	 * @return whether the expression was evaluated
	 */
	public boolean evaluateStringExpression(int id, Holder<String> result) {
		// wasEvaluated starts as false, so the method reports false unless the base evaluate sets
		// it.
		Holder<Boolean> wasEvaluated = new Holder<>(false);
		result.value = evaluate(id, FieldTypes.FieldType.UNICODE, 0, false, FieldTypes.FieldType.NONE, true,
				wasEvaluated);

		return wasEvaluated.value;
	}

	/**
	 * Evaluate a numeric expression.
	 *
	 * @return true if expression was evaluated, false otherwise
	 */
	public boolean evaluateNumericExpression(int id, Holder<Long> result) {
		// result is set to 0 before the id check, so a non-positive id yields 0 and false.
		result.value = 0L;
		if (id > 0) {
			Expression expression = getExpressionById(id);
			MiscUtils.assertTrue(expression != null);
			// toInt cuts the numeric result to an int before it is widened to long.
			result.value = (long) expression.evaluateResult(FieldTypes.FieldType.NUMERIC).getNumeric().toInt();
			return true;
		}
		return false;
	}

	/**
	 * Reset task records info.
	 *
	 * @param clearCache - whether the cache is cleared
	 */
	public final void clearRecordsCache(boolean clearCache) {
		// Before the records are cleared, a cache-enabled subform with records saves them. Without
		// locate, a view with rows is cached as a copy, or its entry is evicted if the view is
		// refreshing. With locate, swapCachedRecord decides. Clearing always happens; the
		// refreshing flag is reset only when clearCache is true.
		if (isCacheEnabled() && !((DataView) getTableInfo()).isEmptyDataview() && clearCache) {
			if (!hasLocate()) {
				if (getTableInfo().getTotal() > 0) {
					if (!((DataView) getTableInfo()).isRefreshing())
						resultCache.put(((DataView) getTableInfo()).copyForSubview());
					else {
						resultCache.remove(((DataView) getTableInfo()).getDvPosValue(), true);
					}
				}
			} else
				swapCachedRecord();
		}

		((DataView) getTableInfo()).clearRecords();
		Record currentRecord = (Record) getTableInfo().getRecord();

		if (clearCache)
			((DataView) getTableInfo()).setRefreshing(false);
	}

	/**
	 * Append the task data to the server request.
	 */
	public final void appendTaskXml(StringBuilder builder) {
		// The flow state is captured before the inclusion check. The task element carries the task
		// id, the level and the flow direction key's code as one character, followed by the
		// dataview's own XML.
		lastFlowState = isFlowRunning();
		if (isIncludedInServerData() && !offline) {
			builder.append("\n   <task");
			builder.append(" taskid=\"" + getTaskId() + "\"");
			builder.append(" mainlevel=\"" + getLevel() + "\"");
			builder.append(" taskFlowDir=\"" + ((char) getFlowDirection().getCode()) + "\"");
			builder.append(">");
			((DataView) getTableInfo()).appendXml(builder);
			builder.append("\n   </task>");
		}
	}

	/**
	 * Append the ranges or locates to the request.
	 *
	 * @param isLocate - close the tag as <locates> or as <ranges>
	 */
	public final void appendRangeXml(StringBuilder builder, ArrayList<Range> rangesList, boolean isLocate) {
		// The caller writes the opening tag without its '>'; this method closes it and writes the
		// matching closing tag. Field ids are 1-based, so the type is looked up at fieldId - 1.
		// Example: a range on field 2 with min "A" and an unbounded max writes one rng element
		// with fld="2" and a formatted min only.
		FieldTypes.FieldType taskTimeFormatType = FieldTypes.FieldType.SKIP;
		// Encoding versions up to 1 ask Record.formatXmlValue to separate values by comma.
		boolean separateByComma = ClientManager.getInstance().getStateManager().getEncodingVersion() <= 1;

		builder.append(">");
		for (int i = 0; i < rangesList.size(); i++) {
			builder.append("\n   <rng");
			Range currentRange = rangesList.get(i);
			builder.append(" fld=\"" + String.valueOf(currentRange.fieldId) + "\"");
			FieldTypes.FieldType fieldType = ((Field) getTableInfo().getField((int) currentRange.fieldId - 1)).getType();
			if (currentRange.nullMin) {
				builder.append(" isNullMin=\"1\"");
			}

			// A bound is written only when it is bounded and has a value. The null flags are
			// written independently of the bounds.
			if (!currentRange.minUnbounded && currentRange.min != null) {
				builder.append(" min=\"" + Record.formatXmlValue(currentRange.min, fieldType, taskTimeFormatType, separateByComma) + "\"");
			}
			if (currentRange.nullMax) {
				builder.append(" isNullMax=\"1\"");
			}
			if (!currentRange.maxUnbounded && currentRange.max != null) {
				builder.append(" max=\"" + Record.formatXmlValue(currentRange.max, fieldType, taskTimeFormatType, separateByComma) + "\"");
			}

			builder.append("/>");
		}
		if (isLocate) {
			builder.append("</locates>");
		} else {
			builder.append("</ranges>");
		}
	}

	/**
	 * Append the sorts to the request and clear them.
	 */
	public final void appendSortXml(StringBuilder builder) {
		// Like appendRangeXml, it closes the caller's open tag. With no sorts it writes nothing at
		// all. Ascending sorts omit dir; descending ones write dir="1".
		if (sorts != null && sorts.size() > 0) {
			builder.append(">");
			for (int i = 0; i < sorts.size(); i++) {
				SortAttributes sort = sorts.get(i);
				builder.append("\n   <srt");
				builder.append(" fld=\"" + String.valueOf(sort.getId()) + "\"");
				if (!sort.isAscending()) {
					builder.append(" dir=\"1\"");
				}
				builder.append("/>");
			}
			// Clearing and nulling the list means each sort is sent in one request only.
			sorts.clear();
			sorts = null;
			builder.append("</sorts>");
		}
	}

	public final boolean hasUserEvents() {
		return userEventsTable != null && userEventsTable.getCount() > 0;
	}

	public final Event getUserEvent(int index) {
		return userEventsTable != null ? userEventsTable.getEvent(index) : null;
	}

	private void prepareForm(boolean callByDestSubForm) {
		// The form is marked as in refresh when the call comes from a destination subform or the
		// task is not a subform. prepareStart reads the parent form's flag to decide whether a
		// subform shares its parent's contextId.
		if ((callByDestSubForm || !isSubForm()) && getForm() != null && !((FormControl) getForm()).isInRefresh()) {
			((FormControl) getForm()).setInRefresh(true);
		}
	}

	/**
	 * The full startup runs only while started is false; a repeated call goes straight to starting
	 * the sub tasks. Each failed step (init, tab structure, focus result, abort, first chunk)
	 * returns null. On success it returns the single non-interactive task found among the sub
	 * tasks, or else the task that openForm returned.
	 */
	public final TaskInfo start(boolean moveToFirstControl, boolean callByDestSubForm, ArgumentList args,
			Field returnField, boolean isNested) {
		Task nonInteractiveTask = null;
		Task openedTask;
		if (!started) {
			// started is set before the steps so a nested start skips them. clearStopFlags resets
			// it only after a successful stop.
			started = true;
			prepareStart(args, returnField);
			starting = true;
			ScopeNode initResult = initTask(args);
			// The form's tab structure is checked even when initTask failed, and a tab structure
			// failure is reported and returned first.
			if (getRunContext() != null) {
				ScopeNode formResult = getRunContext().checkTabStructure();
				if (!formResult.isRoot()) {
					handleStartError(formResult, true);
					return nonInteractiveTask;
				}
			}
			if (!initResult.isRoot()) {
				return nonInteractiveTask;
			}
			// The executor's ignore-events flag is saved here and restored at the end of stop.
			savedEventFlag = ClientManager.getInstance().getExecutor().isIgnoringEvents();
			ClientManager.getInstance().getExecutor().setIgnoringEvents(false);
			enableActions();
			// A task that never opens a window, or has no form, gets its menus now.
			if (isTemporary() || getForm() == null) {
				com.torrazo.unipaas.ClientManager.getEventHandler().getTaskMenus(this);
			}
			openedTask = openForm(callByDestSubForm, isNested, moveToFirstControl, null);
			setOpened(true);
			getViewController().onFlag(this, isNested);

			// the main program loads its data without its sub tasks
			TaskQueue savedSubTasks = this.subTasks;
			// The sub tasks are put back even when the focus result failed.
			if (isMainProgram()) {
				this.subTasks = null;
			}
			ScopeNode loadResult = getViewController().getFocusResult(this);
			if (isMainProgram()) {
				this.subTasks = savedSubTasks;
			}
			if (!loadResult.isRoot() || aborted) {
				return nonInteractiveTask;
			}
			// The first data chunk is requested only after the focus step and the abort check have
			// passed.
			DataviewCommand firstChunkCommand = CommandFactory.createDataviewCommand(getTaskId(),
					DataOperation.FIRST_CHUNK);
			if (!dataSender.execute(firstChunkCommand).isRoot()) {
				return nonInteractiveTask;
			}
			getViewController().onShow(this);
			getViewController().onCompleted(this);
		} else {
			openedTask = null;
		}
		// On a repeated call openedTask is null, so only the sub tasks can supply a result.
		nonInteractiveTask = startSubTasks(moveToFirstControl, callByDestSubForm, args, returnField, openedTask, isNested);
		starting = false;
		return nonInteractiveTask;
	}

	/**
	 * Stores the arguments and the return field for abort. It then chooses contextId: a subform
	 * whose parent form is in refresh reuses the parent's contextId; anything else takes the
	 * current start depth, which isSameEpoch compares against later.
	 */
	private void prepareStart(ArgumentList args, Field returnField) {
		setMenuPath("RM", -1);
		inStartProcess = true;
		setRecordSet(args);
		if (isSubForm()) {
			getViewController().enable(this);
		}
		this.returnField = returnField;
		contextId = isSubForm() && ((FormControl) getParentTask().getRunContext()).isInRefresh()
				? getParentTask().contextId
				: ClientManager.getInstance().getStartDepth();
	}

	/**
	 * Only a task with a form opens a window; without one, defaultTask is returned, and start
	 * passes null there. The window is opened inside a pushed executor stack, and pending property
	 * events are flushed after the queue is attached.
	 */
	private Task openForm(boolean callByDestSubForm, boolean isNested, boolean moveToFirstControl, Task defaultTask) {
		Task openedTask;
		if (getForm() != null) {
			if (!isTemporary()) {
				// Non-temporary tasks first clear uncommitted state. For a subform this starts at
				// the nearest non-subform ancestor.
				clearUncommitted();
			}
			prepareForm(callByDestSubForm);
			ClientManager.getInstance().getExecutor().pushExecStack();
			openedTask = (Task) openFormWindow(isNested, moveToFirstControl);
			ClientManager.getInstance().getExecutor().popExecStack();
			getTaskContainer().attachOnce();
			PropertyDispatcher.flushEvents();
		} else {
			openedTask = defaultTask;
		}
		return openedTask;
	}

	public void moveToControl(ControlNode control) {
		getViewController().onEvent(this, control);
	}

	/**
	 * Starts each sub task in order with the same arguments. The first non-null result is kept,
	 * and a second one fails the condition check for more than one non-interactive task. Example:
	 * with openedTask null and sub tasks returning null and T2, the result is T2.
	 */
	private Task startSubTasks(boolean moveToFirstControl, boolean callByDestSubForm, ArgumentList args,
			Field returnField, Task nonInteractiveTask, boolean isNested) {
		if (hasSubTasks()) {
			for (int i = 0; i < subTasks.getSize(); i++) {
				Task subTaskResult = (Task) subTasks.getTask(i).start(moveToFirstControl, callByDestSubForm, args,
						returnField, isNested);
				if (nonInteractiveTask == null) {
					nonInteractiveTask = subTaskResult;
				} else if (subTaskResult != null) {
					MiscUtils.checkCondition("more than 1 non interactive in task.start", false);
				}
			}
		}
		return nonInteractiveTask;
	}

	private void enableActions() {
		// A form with a placement control gets only the cancel events enabled, other tasks all
		// events. The remaining rules apply only when the form has no placement control.
		int[] actions = isFormAttached() ? EventStates.cancelEventIds : EventStates.allEventIds;
		stateManager.applyFlags(actions, true, false);
		if (isSubForm()) {
			stateManager.setState(559, true);
		}
		if (!isFormAttached()) {
			if (getForm() != null && getForm().getDefaultControl() != null) {
				stateManager.setState(459, true);
			}
			enableOnDemandActions();
			// With boolean property 200 set, state 42 is enabled either unconditionally, when
			// property 408 of the form is empty, or only when the control named by 408 gives an
			// internal event 42.
			if (getBoolProperty(200, false)) {
				if (!getForm().findItem(408).getValue().equals("")) {
					String controlName = getForm().findItem(408).getValue();
					ControlNode control = (ControlNode) getForm().getControlByName(controlName);
					RtEvent event = new RtEvent(control);
					if (event.getType() == 'I' && event.getInternalEventCode() == 42) {
						stateManager.setState(42, true);
					}
				} else {
					stateManager.setState(42, true);
				}
			}
			// State 160 follows property 488, which defaults to false.
			boolean enabled = getBoolProperty(488, false);
			stateManager.setState(160, enabled);
		}
	}

	public void showError(String message) {
		// The dialog is placed on the form root only while the task is neither starting nor
		// aborted; otherwise a null form is passed. Both the title and the message are translated.
		FormControl form = !starting && !hasPendingUpdate() ? (FormControl) getFormRoot() : null;
		String translated = ClientManager.getInstance().getDataManager().translate(message);
		PropertyDispatcher.queryInt(form, ClientManager.getInstance().getDataManager().translate("Error"), translated, 16);
	}

	/**
	 * A successful result, or an aborted task, does nothing and returns false. During start the
	 * task is stopped without its sub tasks and its starting flag is cleared, and true is
	 * returned. After start, internal event 14 is raised on the task instead and false is
	 * returned.
	 */
	public boolean handleStartError(ScopeNode result, boolean showMessage) {
		boolean stoppedTask = false;
		if (!result.isRoot() && !hasPendingUpdate()) {
			if (isStarting()) {
				stop(false, false, false);
				if (showMessage) {
					showError(result.getLabel());
				}
				starting = false;
				stoppedTask = true;
			} else {
				if (showMessage) {
					showError(result.getLabel());
				}
				ClientManager.getInstance().getExecutor().handleInternalEvent((TaskInfo) this, 14);
			}
		}
		return stoppedTask;
	}

	/**
	 * Runs the controller hooks, then the INIT, PREPARE and INIT_DATA_CONTROL_VIEWS dataview
	 * commands, stopping at the first result that is not root. INIT is sent even when the
	 * controller's execute step failed, but that failure is the result returned.
	 */
	private ScopeNode initTask(ArgumentList args) {
		getViewController().onCreate(this);
		getViewController().markDirty(this);
		setFullScreen(false);
		getViewController().applyState(this);
		getViewController().onBeforeAction(this, args);
		ScopeNode prepareResult = getViewController().execute(this);
		DataviewCommand initCommand = CommandFactory.createDataviewCommand(getTaskId(), DataOperation.INIT);
		ScopeNode result = dataSender.execute(initCommand);
		if (!prepareResult.isRoot()) {
			handleStartError(prepareResult, true);
			result = prepareResult;
		} else if (result.isRoot()) {
			// pending commands of this task are executed again without their task
			ResizableList pendingCommands = ClientManager.getInstance().getPendingActions();
			for (int i = 0; i < pendingCommands.size(); i++) {
				EventCommand command = (EventCommand) pendingCommands.get(i);
				if (command.getTaskId().equals(getTaskId())) {
					command.setTaskId(null);
					ClientManager.getInstance().execute(command);
				}
			}
			DataviewCommand prepareCommand = CommandFactory.createDataviewCommand(getTaskId(),
					DataOperation.PREPARE);
			result = dataSender.execute(prepareCommand);
			// Validation runs only after PREPARE succeeded. A failed validation is reported
			// through handleStartError and returned.
			if (result.isRoot()) {
				result = getViewController().validate(this);
				if (!result.isRoot()) {
					handleStartError(result, true);
				}
			}
			if (result.isRoot()) {
				DataviewCommand viewsCommand = CommandFactory.createDataviewCommand(getTaskId(),
						DataOperation.INIT_DATA_CONTROL_VIEWS);
				result = dataSender.execute(viewsCommand);
			}
		}
		return result;
	}

	/**
	 * Assigns the arguments in order to the active fields of the window that starts at getRmPosX
	 * and spans getRmPosY fields. Inactive fields are skipped without using up an argument, and a
	 * skipped argument marks its field for refresh instead of writing a value. Example: a window
	 * over fields 3 to 5 with field 4 inactive puts arguments 0 and 1 into fields 3 and 5.
	 */
	public void setArguments(ArgumentList args) {
		FieldsTable fields = (FieldsTable) getTableInfo().getFieldsTab();
		int argsCount;
		if (args != null) {
			argsCount = args.getSize();
		} else {
			argsCount = 0;
		}
		// Whether the positional fields were touched decides which fields count as active.
		boolean fullParameters = ((DataView) getTableInfo()).hasTouchedRmPosFields();
		if (argsCount > 0) {
			int fieldIndex = ((DataView) getTableInfo()).getRmPosX();
			int lastFieldIndex = ((DataView) getTableInfo()).getRmPosX() + ((DataView) getTableInfo()).getRmPosY();
			int argIndex = 0;
			for (; fieldIndex < lastFieldIndex && argIndex < argsCount; fieldIndex++) {
				Field field = (Field) fields.getField(fieldIndex);
				if (field.isActive(fullParameters)) {
					Argument arg = args.getArgument(argIndex);
					if (arg.isSkipped()) {
						field.markRefresh(true, true);
						field.updateValue(false);
					} else {
						arg.setValueToField(field);
					}
					argIndex++;
				}
			}
		}
	}

	/**
	 * Temporary tasks skip this. Inside its own executor stack it raises task event 1003 and syncs
	 * the pending record. A subform then shows and enters its subform children recursively and
	 * raises internal event 1004 on itself, unless execution was stopped.
	 */
	public final void enterFirstRecord() {
		if (!isTemporary()) {
			ClientManager.getInstance().getExecutor().pushExecStack();
			focusState = ControlEnums.SubformAction.FIRST_TIME;
			ClientManager.getInstance().getExecutor().handleTaskEvent(this, 1003, isSubForm());
			if (((DataView) getTableInfo()).getCurrRec() != null) // the record as entered, whose values Cancel (33) gives back
				((DataView) getTableInfo()).syncPendingRec();
			if (!ClientManager.getInstance().getExecutor().isStopExecution() && isSubForm()) {
				if (hasSubTasks()) {
					for (int i = 0; i < subTasks.getSize(); i++) {
						Task subTask = subTasks.getTask(i);
						if (subTask.isSubForm()) {
							((FormControl) subTask.getRunContext()).setVisible(true);
							subTask.enterFirstRecord();
						}
					}
				}
				ClientManager.getInstance().getExecutor().handleInternalEvent((TaskInfo) this, 1004);
			}
			focusState = ControlEnums.SubformAction.SET_FOCUS;
			ClientManager.getInstance().getExecutor().popExecStack();
		}
	}

	private void updateSubTaskFlag() {
		setSubTaskFlag(!isMainProgram() && this != taskQueue.getCurrentTask());
	}

	public final boolean isInParentForm() {
		return isSubForm() && parent.getRunContext().isEnabled();
	}

	public final void repaintForm(boolean refreshAll) {
		((FormControl) getForm()).refresh(false, refreshAll);
	}

	/**
	 * A non-temporary task runs this once, with aborted as the guard. Sub tasks are aborted first.
	 * Then the form is closed, the task leaves its parent, the flow and the key timer stop, and
	 * finally the controller is told and a CLEAR command is sent.
	 */
	public final void abort() {
		// The run context is read before anything is released, and it is the form closed below.
		BaseForm form = getRunContext();
		if (!aborted) {
			if (hasSubTasks()) {
				// every sub task removes itself from this task when aborted
				while (true) {
					// The loop ends only when getTask(0) returns null.
					Task subTask = subTasks.getTask(0);
					if (subTask == null) {
						break;
					}
					// Each child takes over this task's stop-children flag before it aborts.
					subTask.setStopChildrenFlag(stopChildrenFlag);
					subTask.abort();
				}
			}
			// A temporary task is never marked aborted, so hasPendingUpdate stays false for it and
			// abort can run again.
			if (!isTemporary()) {
				aborted = true;
			}
			if (form != null) {
				((FormControl) form).close();
			}
			if (parent != null) {
				parent.removeSubTask(this);
				// A subform also leaves its queue. The registered events are captured before the
				// task is removed and unregistered, and then restored against what remains. Its
				// form is closed, and treated as current when the task is the current queue's
				// current task.
				if (isSubForm()) {
					ArrayList emptyEvents = new ArrayList<>();
					ArrayList emptyRemainingEvents = new ArrayList<>();
					MGData queue = getTaskContainer();
					// A queue with no registered items contributes an empty list.
					ArrayList pendingEvents = queue.getRegisteredItems() != null ? queue.getRegisteredItems().getList() : emptyEvents;
					queue.removeTask(this);
					queue.unregisterTask(this);
					queue.restoreEvents(pendingEvents,
							queue.getRegisteredItems() != null ? queue.getRegisteredItems().getList() : emptyRemainingEvents);
					queue.unlinkTask(this);
					ClientController.getInstance().closeForm((FormControl) getRunContext(),
							this == MGDataRegistry.getInstance().getCurrentMGData().getCurrentTask());
				}
			}
			clearFlow();
			keyBuffer.cancelTimer();
			if (getCurrentPanel() != null) {
				com.torrazo.unipaas.ClientManager.setLastControl((ControlProperty) null);
			}
			if (getForm() != null) {
				((FormControl) getForm()).release();
			}
			// A subform is unbound from its subform control and its form is removed from the
			// parent. Focus moves to the parent if this task had it last.
			if (isSubForm()) {
				ControlNode subformControl = ((FormControl) getForm()).getSubformCtrl();
				subformControl.findField((String) null);
				subformControl.resetSubformTask();
				((FormControl) getForm()).removeFromParent();
				if (ClientManager.getInstance().getLastFocusedTask() == this) {
					ClientManager.getInstance().setLastFocusedTask(parent);
				}
				if (subformControl.canShow()) {
					subformControl.findItem(61).clearDirty();
				}
			}
			// The controller receives the start arguments and the return field before the CLEAR
			// command is sent.
			getViewController().onUpdate(this, getRecordSet());
			getViewController().onDataChanged(this, returnField);
			DataviewCommand clearCommand = CommandFactory.createDataviewCommand(getTaskId(), DataOperation.CLEAR);
			getDataSender().execute(clearCommand);
		}
	}

	public final void resetTaskQueue() {
		getTaskContainer().getDataItems().clear();
	}

	public final boolean hasSubTasks() {
		return subTasks != null && subTasks.getSize() > 0;
	}

	/**
	 * With byParents the depth counts the parents and adds an extra level at each component
	 * boundary. Otherwise it starts from the default child and follows path parents, adding one
	 * for the main program of a non-zero component. This is the array size fillTaskHierarchy needs
	 * for the same flag.
	 */
	public final int getTaskDepth(boolean byParents) {
		int depth;
		if (byParents) {
			depth = computeDepth(byParents);
		} else {
			depth = ((Task) getDefaultChild()).computeDepth(byParents);
			if (isMainProgram() && getCtlIndex() != 0) {
				depth++;
			}
		}
		return depth;
	}

	/**
	 * The root counts 1, and each step up adds 1, or 2 when byParents crosses into another
	 * component. Example by parents: root 1, a child in the same component 2, a grandchild in
	 * another component 4. The extra level matches the component's main program that
	 * fillTaskHierarchy inserts.
	 */
	private int computeDepth(boolean byParents) {
		Task pathParentTask = getPathParent();
		if (pathParentTask != null && !byParents)
			return pathParentTask.computeDepth(byParents) + 1;
		if (parent == null)
			return 1;
		if (byParents && getCtlIndex() != parent.getCtlIndex())
			return parent.computeDepth(byParents) + 2; // find level according to parents and programs
		return parent.computeDepth(byParents) + 1; // find level according to parents only
	}

	@Override
	public TaskInfo getChild(int generation) {
		return findAncestor(generation);
	}

	/**
	 * Generation 0 is this task, and each further generation prefers the path parent over the
	 * parent. A generation beyond the root gives null.
	 */
	private TaskInfo findAncestor(int generation) {
		TaskInfo ancestor = this;
		if (generation != 0) {
			Task next = getPathParent();
			if (next == null)
				next = parent;
			ancestor = next != null ? next.findAncestor(generation - 1) : null;
		}
		return ancestor;
	}

	@Override
	public int getKind() {
		// The kind reported to the base class is the depth along the default child's path.
		return getTaskDepth(false);
	}

	public final boolean isInPath(Task task) {
		// The path includes the task itself, so a task is always in its own path.
		return taskPath.contains(task);
	}

	public final void setCreatorTask(Task task) {
		setCreator(task);
	}

	@Override
	public TaskInfo getDefaultChild() {
		// Outside start, a task whose current record is missing, or invalid and not nullable,
		// returns its creator unless its form must be modal; otherwise it returns itself. The
		// creator defaults to the task itself.
		Record currentRecord = (Record) getTableInfo().getRecord();
		return !starting && (currentRecord == null || !currentRecord.isValid() && !currentRecord.isNullable())
				&& (getForm() == null || !getForm().shouldBeModal()) ? getCreator() : this;
	}

	/** Task parent as seen from the task path; reset to the parent once the parent's queue is aborting. */
	private Task pathParent;

	public final Task getPathParent() {
		// The reset happens once the path parent's container reports getLoaded, and it is stored,
		// so every later call returns the parent.
		if (pathParent != null && pathParent.getTaskContainer().getLoaded())
			pathParent = parent;
		return pathParent;
	}

	@Override
	public void setContainer(ControlProperty control) {
		super.setContainer(control);
		ClientController.setCurrentForm(this, control);
	}

	/**
	 * Get all form names used in the task hierarchy from top to bottom.
	 */
	public final StringBuilder getFormNames() {
		// The array is filled from the bottom up and read backwards, so names go from the top task
		// down. Main programs and empty names are skipped. Example: forms A, empty and B from top
		// to bottom give "A;B".
		StringBuilder builder = new StringBuilder(7936);
		Task[] tasks = new Task[getTaskDepth(false)];
		fillTaskHierarchy(tasks, false);

		int count = 0;
		for (int i = tasks.length - 1; i >= 0; i--) {
			Task task = tasks[i];
			if (!task.isMainProgram()) {
				Property formName = task.findItem(46);
				if (formName != null) {
					String value = formName.getValue();
					if (!StringHelper.isNullOrEmpty(value)) {
						if (count++ != 0) // appending the delimiter if needed
							builder.append(';');

						builder.append(value);
					}
				}
			}
		}
		return builder;
	}

	/**
	 * Get the field according to its id in the hierarchy.
	 */
	public final Field getFieldInHierarchy(int fieldId) {
		// Field ids are global over the parent chain, top task first, and each task covers a run
		// as long as its field count. Example: counts 3 at the top and 4 here map id 5 to local
		// field 2 of this task. An id past the total gives null.
		Task[] tasks = new Task[getTaskDepth(true)];
		fillTaskHierarchy(tasks, true);

		int sum = 0;
		int lastSum = 0;
		for (int i = tasks.length - 1; i >= 0; i--) {
			Task task = tasks[i];
			sum += ((DataView) task.getTableInfo()).getFieldsTab2().getFieldCount();
			if (fieldId < sum) {
				return (Field) task.getTableInfo().getField(fieldId - lastSum);
			}
			lastSum = sum;
		}
		return null;
	}

	/**
	 * Get the place in the flow of the control that is in charge of the field.
	 */
	public final int getControlFlowIndex(int fieldId) {
		// Returns the 1-based position of the field's control among the controls of all hierarchy
		// forms, top first. It returns 0 when findRecord gives no control or the id is out of
		// range. Example: a top form with 10 controls and the control at index 2 of the next form
		// give 13.
		Task[] tasks = new Task[getTaskDepth(false)];
		fillTaskHierarchy(tasks, false);
		int pageStartFlow = 0;
		int subformStartFlow = 0;
		int sum = 0;
		for (int i = tasks.length - 1; i >= 0; i--) {
			Task task = tasks[i];
			sum += ((DataView) task.getTableInfo()).getFieldsTab2().getFieldCount();
			if (fieldId < sum) {
				Field field = (Field) task.getTableInfo().getField(fieldId - subformStartFlow);
				return field.findRecord() != null
						? task.getRunContext().indexOfControl(field.findRecord()) + pageStartFlow + 1
						: 0;
			}
			// Tasks without a run context add no controls to the offset.
			pageStartFlow = task.getRunContext() != null ? task.getRunContext().getControlCount() + pageStartFlow : pageStartFlow;
			subformStartFlow = sum;
		}
		return 0;
	}

	/**
	 * Get the control at the given index of the hierarchy controls.
	 *
	 * @param groupIndex - out parameter: the number of context changes before the task of the control (-1 if not found)
	 */
	public final ControlNode getControlForField(int controlIndex, Holder<Integer> groupIndex) {
		// Maps a global control index to a control by subtracting each form's control count, top
		// task first; tasks without a run context are skipped. groupIndex then counts component
		// changes from the bottom of the array until the owner's component is reached. Example:
		// components [1, 1, 0, 0] from the bottom with owner component 0 give 1. A negative index
		// returns null with -1.
		groupIndex.value = -1;
		if (controlIndex >= 0) {
			Task[] tasks = new Task[getTaskDepth(false)];
			fillTaskHierarchy(tasks, false);

			int countControls = 0;
			Task ownerTask;
			ControlNode control;

			int i = tasks.length - 1;
			while (true) {
				if (i < 0) {
					ownerTask = null;
					control = null;
					break;
				}
				ownerTask = tasks[i];
				if (ownerTask.getRunContext() != null) {
					int numControls = ownerTask.getRunContext().getControlCount();
					if (controlIndex < countControls + numControls) {
						control = (ControlNode) ownerTask.getRunContext().getControl(controlIndex - countControls);
						break;
					}
					countControls += numControls;
				}
				i--;
			}

			if (control != null) {
				groupIndex.value = 0;
				int other = tasks[0].getSessionKey().ctlIdx;

				for (int j = 0; j < tasks.length - 1; j++) {
					Task current = tasks[j];
					if (other != current.getSessionKey().ctlIdx)
						groupIndex.value = groupIndex.value + 1;
					if (ownerTask.getSessionKey().ctlIdx == current.getSessionKey().ctlIdx)
						return control;
					other = current.getSessionKey().ctlIdx;
				}
				return control;
			}
			return control;
		}
		return null;
	}

	/**
	 * Add the fields count of the hierarchy tasks above the task of the given index.
	 */
	public final int getFieldsOffset(int taskIndex, int fieldsCount) {
		// Adds to fieldsCount the field counts of the parent-chain tasks above the one at
		// taskIndex. Index 32768 is resolved by findTaskIndex. A zero fieldsCount, or another
		// index not below the depth, returns fieldsCount unchanged. Example: depth 3, taskIndex 1
		// and 5 fields in tasks[2] add 5.
		int numSubtasks = getTaskDepth(true);
		if (taskIndex == 32768 || numSubtasks > taskIndex) {
			Task[] tasks = new Task[numSubtasks];
			if (fieldsCount != 0) {
				fillTaskHierarchy(tasks, true);
				int correctTaskIndex = findTaskIndex(taskIndex, tasks);

				for (int i = tasks.length - 1; i > correctTaskIndex; i--)
					fieldsCount += ((DataView) tasks[i].getTableInfo()).getFieldsTab2().getFieldCount();
			}
		}
		return fieldsCount;
	}

	protected final int findTaskIndex(int taskIndex, Task[] tasks) {
		// The search for the main program of this task's component starts at index 1, and 0 is
		// returned when none matches.
		if (taskIndex == 32768) {
			// find the main program of this task's context
			for (taskIndex = 1; taskIndex < tasks.length; taskIndex++) {
				if (tasks[taskIndex].isMainProgram() && (getCtlIndex() == tasks[taskIndex].getCtlIndex())) {
					return taskIndex;
				}
			}
			return 0;
		}
		return taskIndex;
	}

	/**
	 * Get the field by its id, starting at the context task.
	 */
	public final Field getFieldById(String fieldId) {
		return ((Task) getDefaultChild()).findField(fieldId);
	}

	/**
	 * Get the field by its id. If the field is not found in the current task, search in the parent tasks.
	 */
	private Field findField(String fieldId) {
		// Searches this task first. If the field is not found there and the next task up is in
		// another component, the main program of this task's component is searched, for tasks that
		// are not main programs. The search then recurses through the path parent, or the parent
		// if there is none.
		if (fieldId == null)
			return null;
		Field field = getField(fieldId);
		if (field == null) {
			Task nextTask;
			if (getPathParent() != null)
				nextTask = getPathParent();
			else
				nextTask = parent;

			if (nextTask != null) {
				if (!isMainProgram() && getCtlIndex() != nextTask.getCtlIndex()) {
					field = MGDataRegistry.getInstance().getTaskById(getCtlIndex()).findField(fieldId);
				}
				if (field == null)
					field = nextTask.findField(fieldId);
			}
		}
		return field;
	}

	/**
	 * Get the field serial number in the hierarchy.
	 */
	public final int getFieldSerialNumber(String fieldId) {
		// Returns a 1-based global number: the field's index plus one, plus the field counts of
		// the tasks above the field's owner. An unknown id gives 0. A field whose task is not in
		// the array gives the total count of all the tasks.
		int index = 0;
		int numSubtasks = getTaskDepth(true);
		Field field = getFieldById(fieldId);
		if (field != null) {
			Task[] tasks = new Task[numSubtasks];
			fillTaskHierarchy(tasks, true);

			for (int i = numSubtasks - 1; i >= 0; i--) {
				Task task = tasks[i];
				if (task == field.getTask()) {
					// fields numbers start from 1
					return field.getFieldIndex() + 1 + index;
				}
				index += ((FieldsTable) task.getTableInfo().getFieldsTab()).getFieldCount();
			}
			return index;
		}
		return index;
	}

	/**
	 * Fill the array with the task and its ancestors, from this task up.
	 */
	public void fillTaskHierarchy(Task[] tasks, boolean byParents) {
		// Index 0 holds the starting task and higher indexes go up the chain. By parents it starts
		// at this task, follows parents only and inserts the component's main program between
		// tasks of different components. Otherwise it starts at the default child and prefers path
		// parents over parents. The array size must come from getTaskDepth with the same flag.
		Task current = byParents ? this : (Task) getDefaultChild();

		for (int i = 0; i < tasks.length; i++) {
			tasks[i] = current;
			int currentCtl = current.getCtlIndex();
			Task next;
			if (byParents)
				next = null;
			else
				next = current.getPathParent();
			if (next != null) {
				current = next;
			} else {
				current = current.getParentTask();
				if (current == null) {
					// A child program with no parent is appended once more, matching the extra
					// level getTaskDepth counts for it.
					if (!byParents && isMainProgram() && getCtlIndex() != 0) {
						i++;
						tasks[i] = this;
					}
					return;
				}
				if (byParents && currentCtl != current.getCtlIndex()) {
					// add the main program of the component
					i++;
					tasks[i] = MGDataRegistry.getInstance().getTaskById(currentCtl);
				}
			}
		}
	}

	private boolean parentNeedsRefresh() {
		DataView parentView = (DataView) parent.getTableInfo();
		// True when the parent's view is refreshing, or when the saved record differs from the
		// current one in any refresh-on field.
		return parent == null || parentView.isRefreshing() || (fieldIndexes != null && !parentView.isSavedRecEqual(fieldIndexes));
	}

	public final boolean hasSubTasksToRefresh() {
		// Calling it runs checkSubTaskRefresh on every sub task when auto refresh (property 592)
		// is on. That resets and may set their refresh marks, change their mode, or mark subform
		// controls as updatable.
		return isAutoRefreshEnabled() && getSubTasksToRefresh().size() > 0;
	}

	private List<Task> getSubTaskList() {
		List<Task> list = new ArrayList<Task>();
		if (hasSubTasks())
			for (int i = 0; i < subTasks.getSize(); i++)
				list.add(subTasks.getTask(i));
		return list;
	}

	public List<Task> getSubTasksToRefresh() {
		List<Task> list = getSubTaskList();
		return ListFilter.filter(new Predicate<Task>() {
			@Override
			public boolean test(Task subTask) {
				return Task.this.checkSubTaskRefresh(subTask);
			}
		}, list);
	}

	public void refreshSubTasks() {
		// Marks are cleared first; the filter then sets fresh marks while it selects the sub tasks
		// to refresh.
		clearRefreshMarks();

		for (Task subTask : getSubTasksToRefresh()) {
			refreshSubTask(subTask, false);
		}
	}

	/**
	 * Only a sub task that has a subform control, is not dirty and has forceAll set is considered.
	 * An updating subform whose mode differs from a parent in record view follows the parent's
	 * mode. Otherwise it is needed when its control's flag 312 and parentNeedsRefresh both agree.
	 * A control that is not a new update and lacks flag 472 is only made updatable.
	 */
	public boolean checkSubTaskRefresh(Task subTask) {
		boolean isTaskNeeded = false;
		ControlNode subformControl = ((FormControl) subTask.getRunContext()).getSubformCtrl();

		subTask.setRefreshNeeded(false);
		if (subformControl != null && !subTask.isDirty() && subTask.forceAll) {
			char parentMode = getMode();
			// The parent's mode selects the property that must allow the change: 'E' uses 456, 'M'
			// uses 201 and anything else 202.
			int parentModeEvent = parentMode == 'E' ? 456 : parentMode == 'M' ? 201 : 202;

			if (subTask.isUpdating() && parentMode != subTask.getMode() && getViewMode() == 'R'
					&& subTask.findItem(475).getBooleanValue() && subTask.getBoolProperty(parentModeEvent, true)) {
				if (!subformControl.newUpdate() && !subformControl.getFlagOrDefault(472, false)) {
					subformControl.setUpdatable(true);
					isTaskNeeded = false;
				} else {
					isTaskNeeded = true;
				}
				subTask.changeMode(parentMode);
			} else {
				boolean needsRefresh = subformControl.getFlagOrDefault(312, true) && subTask.parentNeedsRefresh();

				if (needsRefresh && !subformControl.newUpdate() && !subformControl.getFlagOrDefault(472, false)) {
					subformControl.setUpdatable(true);
				} else {
					isTaskNeeded = needsRefresh;
				}
			}

			if (isTaskNeeded) {
				subTask.setRefreshNeeded(true);
			}
		}
		return isTaskNeeded;
	}

	/**
	 * Switching to 'C' sends event command 31. Leaving 'C' raises internal event 295 with the
	 * mode-change and skip-parent-refresh flags set around it. It then keeps the new mode only if
	 * a current record exists that is not being inserted, and otherwise stays in 'C'. The controls
	 * and the mode actions are updated last in every case.
	 */
	public void changeMode(char mode) {
		enableOnDemandActions();

		if (mode == 'C') {
			EventCommand command = CommandFactory.createEventCommand(getTaskId(), 31);
			getDataSender().execute(command);
		} else if (getMode() == 'C') {
			setModeChangeInProgress(true);
			setSkipParentRefresh(true);
			ClientManager.getInstance().getExecutor().handleInternalEvent((TaskInfo) this, 295);
			setModeChangeInProgress(false);
			setSkipParentRefresh(false);
			DataView dataView = (DataView) getTableInfo();
			if (!dataView.isEmptyDataview() && (dataView.getCurrRec().getCursor() != RowOperation.INSERT))
				setMode(mode);
			else
				setMode('C');
			((FormControl) getRunContext()).refreshTable('C');
		} else
			setMode(mode);

		applyMode(mode);
		updateModeActions();
	}

	/**
	 * For each marked sub task it raises task event 1003, then internal event 1004 unless
	 * execution stopped. The marks are not cleared here.
	 */
	public final void refreshMarkedSubTasks() {
		for (Task subTask : getSubTaskList()) {
			if (subTask.isRefreshNeeded()) {
				ClientManager.getInstance().getExecutor().handleTaskEvent(subTask, 1003, true);
				if (!ClientManager.getInstance().getExecutor().isStopExecution())
					ClientManager.getInstance().getExecutor().handleInternalEvent((TaskInfo) subTask, 1004);
			}
		}
	}

	public void clearRefreshMarks() {
		for (Task subTask : getSubTaskList()) {
			subTask.setRefreshNeeded(false);
		}
	}

	protected final void addSubTask(Task subTask) {
		if (subTasks == null)
			subTasks = new TaskQueue();
		subTasks.addTask(subTask);
	}

	protected final void removeSubTask(Task subTask) {
		if (subTasks != null)
			subTasks.removeTask(subTask);
	}

	private boolean directionActive;

	/**
	 * Clearing the flag also drops currentSort.
	 */
	public final void setDirectionActive(boolean active) {
		directionActive = active;
		if (!active)
			setCurrentSort((ArgumentSlot) null);
	}

	/**
	 * Mode 'O' matches whatever slot exists. Any other mode counts only when the sort slot, or
	 * else the current sort, is in that mode. Example: after the local updates, stop fails if a
	 * 'T' flow is still active.
	 */
	public final boolean isDirectionActive(char mode) {
		if ((mode == 'O') || ((getSortSlot() != null) && (getSortSlot().getMode() == mode)))
			return directionActive;
		if ((getCurrentSort() != null) && (getCurrentSort().getMode() == mode))
			return directionActive;
		return false;
	}

	/**
	 * Writes the mode to the sort slot when there is one. Otherwise '\0' drops currentSort and any
	 * other mode is written into it.
	 */
	public final void setFlowMode(char mode) {
		if (getSortSlot() != null)
			getSortSlot().setCode(mode);
		else if (getCurrentSort() != null) {
			if (mode == '\0') {
				setCurrentSort((ArgumentSlot) null);
			} else {
				getCurrentSort().setCode(mode);
			}
		}
	}

	public final boolean isFlowRunning() {
		if (getSortSlot() != null)
			return getSortSlot().isActive();
		if (getCurrentSort() != null)
			return getCurrentSort().isActive();
		return false;
	}

	public final boolean checkFlow(char mode) {
		if (getSortSlot() != null)
			return getSortSlot().isModeAllowed(mode);
		if (getCurrentSort() != null)
			return getCurrentSort().isModeAllowed(mode);
		return false;
	}

	private boolean locateRequested;

	public final boolean isLocateRequested() {
		return locateRequested;
	}

	public final void clearLocateRequest() {
		locateRequested = false;
	}

	public final void requestLocate() {
		locateRequested = true;
	}

	/**
	 * Always false while stop is executing. A pending request wins. Otherwise property 199 must be
	 * 'I' or the given mode, ignoring case, and property 198 must read as one; that also records
	 * the request, so later calls return true without checking again.
	 */
	public final boolean checkLocate(String mode) {
		boolean result = false;
		Property locateMode = findItem(199);
		if (!executing) {
			if (locateRequested)
				result = true;
			else if (locateMode != null
					&& (locateMode.getValue().equalsIgnoreCase("I") || locateMode.getValue().equalsIgnoreCase(mode))) {
				Property locateCondition = findItem(198);
				if (locateCondition != null && FieldFormatter.isOne(locateCondition.getValue())) {
					locateRequested = true;
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Sub tasks are updated before the task itself.
	 */
	public final void setInViewRecursive(boolean inView) {
		if (hasSubTasks()) {
			for (int i = 0; i < subTasks.getSize(); i++) {
				subTasks.getTask(i).setInViewRecursive(inView);
			}
		}
		setInView(inView);
	}

	private boolean displayUpdated;

	public final boolean isDisplayUpdated() {
		return displayUpdated;
	}

	/**
	 * Returns true only when the stored value actually changes. setLayoutUpdated works the same
	 * way.
	 */
	public final boolean setDisplayUpdated(boolean displayUpdated) {
		boolean isUpdated = false;
		if (displayUpdated != this.displayUpdated) {
			this.displayUpdated = displayUpdated;
			isUpdated = true;
		}
		return isUpdated;
	}

	private boolean layoutUpdated;

	public final boolean setLayoutUpdated(boolean layoutUpdated) {
		boolean isUpdated = false;
		if (layoutUpdated != this.layoutUpdated) {
			this.layoutUpdated = layoutUpdated;
			isUpdated = true;
		}
		return isUpdated;
	}

	public final boolean isLayoutUpdated() {
		return layoutUpdated;
	}

	public final boolean stop(boolean stopSubTasks, boolean skipSave, boolean stopAll) {
		// Delegates with ownSubform false, so a subform hands the stop to its parent.
		return stop(stopSubTasks, skipSave, false, stopAll);
	}

	@SneakyThrows
	public final boolean stop(boolean stopSubTasks, boolean skipSave, boolean ownSubform, boolean stopAll) {
		boolean succeeded;
		MGDataRegistry manager = MGDataRegistry.getInstance();

		if (isSubForm() && !ownSubform && !parent.executing) {
			succeeded = parent.stop(stopSubTasks, skipSave, stopAll);
		} else if (!hasPendingUpdate() && !executing) {
			succeeded = true;
			try {
				executing = true;
				// The task is put in view before stopping. A failed stop with stopSubTasks puts it
				// and its children out of view again in clearStopFlags.
				if (!isInView()) {
					setInView(true);
				}

				if (stopSubTasks) {
					if (hasSubTasks()) {
						boolean hasSubformChild = false;
						// The loop ends at the first sub task whose event leaves execution
						// stopped, unless stopAll is set.
						for (int i = 0; (i < subTasks.getSize()) && succeeded; i++) {
							Task subTask = subTasks.getTask(i);
							hasSubformChild = hasSubformChild || subTask.isSubForm();
							ClientManager.getInstance().getExecutor().handleInternalEvent((TaskInfo) subTask, 14);
							succeeded = !ClientManager.getInstance().getExecutor().isStopExecution() || stopAll;
						}
					}

					// the first task of the current queue stops the tasks of the other queues
					if (this == manager.getCurrentMGData().getCurrentTask()) {
						// Only the current queue's current task does this. It visits queues from
						// the highest index down and never queue 0.
						for (int i = manager.size() - 1; (i > 0) && succeeded; i--) {
							if (manager.getMGData(i) != null) {
								ClientManager.getInstance().getExecutor()
										.handleInternalEvent((TaskInfo) manager.getMGData(i).getCurrentTask(), 14);
								succeeded = !(ClientManager.getInstance().getExecutor().isStopExecution() && !stopAll);
							}
						}
					}
				}

				if (succeeded) {
					if (stopSubTasks && !stopAll) {
						if (!isFormAttached()) {
							// Property 206 is switched off while event 1004 runs in mode 'C' and
							// switched back on afterwards, unless a mode change is in progress.
							boolean hourGlass = getBoolProperty(206, false);
							if (!isModeChangeInProgress() && hourGlass && getMode() == 'C')
								setProperty(206, "0");

							ClientManager.getInstance().getExecutor().handleInternalEvent((TaskInfo) this, 1004);

							if (!isModeChangeInProgress() && hourGlass && getMode() == 'C')
								setProperty(206, "1");
						}
					}

					boolean canContinue = !(ClientManager.getInstance().getExecutor().isStopExecution() && !stopAll);
					succeeded = canContinue;

					if (canContinue && !skipSave)
						clearArgumentSlots();

					// Final events run only for a modal task that is not full screen, has no form
					// placement, is not a subform stopped through its parent, and is stopping its
					// children without stopAll or skipSave.
					if (canContinue && !skipSave && stopSubTasks && !stopAll && (!isSubForm() || ownSubform)
							&& !isFormAttached() && isModal() && !isFullScreen()) {
						succeeded = runFinalEvents(true);
					}

					// Non-subform sub tasks receive event 14 again here, and the stop flag is
					// checked again afterwards.
					if (stopSubTasks && hasSubTasks()) {
						for (int i = 0; i < subTasks.getSize(); i++) {
							Task subTask = subTasks.getTask(i);
							if (!subTask.isSubForm()) {
								ClientManager.getInstance().getExecutor().handleInternalEvent(subTask, 14);
							}
						}
					}

					if (stopSubTasks) {
						succeeded = !(ClientManager.getInstance().getExecutor().isStopExecution() && !stopAll);
					}

					// Once stopping may go on, the executor stops accepting further events.
					if (canContinue) {
						ClientManager.getInstance().getExecutor().setAllowEvents(false);
					}

					setFlowMode('\0');

					if (!hasPendingUpdate() && succeeded && !skipSave) {
						if (stopSubTasks) {
							setDirectionActive(false);

							// Local updates run for flow 'T'. A 'T' flow still active afterwards
							// counts as a failure.
							getChunkReader().executeLocalUpdates(false, 'T', false);

							succeeded = (!ClientManager.getInstance().getExecutor().isStopExecution() || stopAll)
									&& !hasPendingUpdate() && !isDirectionActive('T');
						}
						setFlowMode('\0');

						if (succeeded) {
							MGData currentQueue = MGDataRegistry.getInstance().getCurrentMGData();
							// When this task is its queue's current task, the pending events are
							// drained with events ignored.
							if (stopSubTasks && currentQueue.getCurrentTask().getTaskId().equals(getTaskId())) {
								ClientManager.getInstance().getExecutor().setIgnoringEvents(true);
								ClientManager.getInstance().getExecutor().processEvents(currentQueue, 0L);
								ClientManager.getInstance().getExecutor().setIgnoringEvents(false);

								// If those events aborted the task, stop returns true at once, and
								// the finally block still runs.
								if (hasPendingUpdate()) {
									return true;
								}
							}
							visitFields();

							getViewController().setFlags(this, stopSubTasks, ownSubform);

							// A task directly under the main program queues internal event 13 for
							// the current task when main program property 198 is on and this task
							// is not that current task.
							if (parent != null && parent.isMainProgram()) {
								Task mainProgram = MGDataRegistry.getInstance().getMGData(0).getTask(0);
								Task firstTask = MGDataRegistry.getInstance().getCurrentMGData().getCurrentTask();
								boolean locateEnabled = mainProgram.getBoolProperty(198, false);
								if (this != firstTask && locateEnabled) {
									RtEvent event = new RtEvent(firstTask);
									event.setInternalEventCode(13);
									event.setControl((ControlNode) null);
									event.setArguments((ArgumentList) null);
									ClientManager.getInstance().getExecutor().addEvent(event);
								}
							}
							com.torrazo.unipaas.ClientManager.getEventHandler().refreshMenus(this);
						}
					}
				}
			} finally {
				// Being in finally, executing is reset even when an event throws. A subform
				// stopped through its parent leaves this to the parent, which clears its children
				// recursively.
				if (!isSubForm() || ownSubform) {
					clearStopFlags(succeeded, stopSubTasks);
				}
			}
		} else {
			// An aborted task that is not executing reports success; one that is already executing
			// reports failure, so a nested stop returns false.
			succeeded = !executing;
		}

		// Restores the flag that start saved, which is false if start never ran.
		ClientManager.getInstance().getExecutor().setIgnoringEvents(savedEventFlag);
		return succeeded;
	}

	/**
	 * Clear the argument slots of the data sender that belong to this task.
	 */
	private void clearArgumentSlots() {
		// Only slots owned by this task and in mode 'P' are released. Releasing the transaction
		// slot also marks the dataview's transaction as cleared.
		ArgumentSlot locateSlot = getDataSender().getDataView().getRowModel();
		if (locateSlot != null && locateSlot.isOwnedBy(this) && locateSlot.getMode() == 'P') {
			getDataSender().getDataView().setRowModel((ArgumentSlot) null);
		}

		ArgumentSlot transactionSlot = getDataSender().getRecordView().getRowModel();
		if (transactionSlot != null && transactionSlot.isOwnedBy(this) && transactionSlot.getMode() == 'P') {
			getDataSender().getRecordView().setRowModel((ArgumentSlot) null);
			((DataView) getTableInfo()).markTransCleared();
		}
	}

	@SneakyThrows
	public void endTask(boolean exit, boolean deferSend) {
		// If this is the current queue's current task, the application state becomes TERMINATING,
		// which later selects terminate instead of a normal send.
		if (this == MGDataRegistry.getInstance().getCurrentMGData().getCurrentTask())
			ClientManager.getInstance().setExecutionState(MagicConstants.AppState.TERMINATING);

		EventCommand command;
		if (exit) {
			command = CommandFactory.createExitCommand(getTaskId(), getServerExitFlag(), deferSend);
		} else {
			command = CommandFactory.createAbortCommand(getTaskId(), deferSend);
		}

		taskQueue.getDataItems().add(command);

		if (!deferSend) {
			try {
				if (ClientManager.getInstance().getExecutionState() == MagicConstants.AppState.TERMINATING)
					ClientManager.getInstance().terminate(); // the exit goes with the unload that closes the server's context
				else
					getClientView().execute(ServerConnection.TaskMode.TASKS_AND_COMMANDS);
			} catch (ServerException e) {
				if (!isMainProgram()) {
					throw e;
				}
				// keep the command to be sent later
				taskQueue.getDataItems().add(command);
				OfflineManager.getInstance().execute(ServerConnection.TaskMode.TASKS_AND_COMMANDS);
			}
		}
	}

	/**
	 * Clear the marking of stop-processing for this task and its children, the marking was done in Task.stop.
	 */
	private void clearStopFlags(boolean succeeded, boolean stopSubTasks) {
		// Children are reset first. started is cleared only on success, so a failed stop leaves
		// the task started and a later start skips its setup.
		if (hasSubTasks()) {
			for (int i = 0; i < subTasks.getSize(); i++) {
				subTasks.getTask(i).clearStopFlags(succeeded, stopSubTasks);
			}
		}

		executing = false;
		if (succeeded)
			started = false;

		if (!succeeded && stopSubTasks && isInView()) {
			setInViewRecursive(false);
		}
	}

	/**
	 * Raise internal event 1002 on the task, after raising it on the sub tasks.
	 */
	public boolean runFinalEvents(boolean includeSubTasks) {
		boolean subTasksSucceeded = true;

		if (includeSubTasks && hasSubTasks()) {
			for (int i = 0; i < subTasks.getSize() && subTasksSucceeded; i++) {
				subTasksSucceeded = subTasks.getTask(i).runFinalEvents(includeSubTasks);
			}
		}

		if (subTasksSucceeded) {
			ClientManager.getInstance().getExecutor().handleInternalEvent((TaskInfo) this, 1002);
		}

		boolean result = !ClientManager.getInstance().getExecutor().isStopExecution();

		setFullScreen(true);

		return result;
	}

	/**
	 * A new mode other than NONE replaces only NONE, while NONE always resets the mode. Example:
	 * STEP and then FAST leaves STEP and returns false. setDirection follows the same rule.
	 */
	public final boolean setStepMode(ControlEnums.StepMode newStepMode) {
		boolean isSet = false;

		if (newStepMode == ControlEnums.StepMode.NONE || stepMode == ControlEnums.StepMode.NONE) {
			stepMode = newStepMode;
			isSet = true;
		}
		return isSet;
	}

	public final boolean setDirection(ControlEnums.Direction newDirection) {
		boolean isSet = false;

		if (newDirection == ControlEnums.Direction.NONE || direction == ControlEnums.Direction.NONE) {
			direction = newDirection;
			isSet = true;
		}

		return isSet;
	}

	/**
	 * Check whether one of the navigation keys of the string matches the current direction and step mode.
	 */
	public final boolean isNavigationPending(String keys) {
		// Characters that map to no key are ignored, and the first match ends the scan.
		boolean contains = false;

		for (int i = 0; (i < keys.length()) && !contains; i++) {
			NavigationKey key = NavigationKey.fromCode(keys.charAt(i));
			if (key != null) {
				switch (key) {
				case STEP_FORWARD:
					contains = (direction == ControlEnums.Direction.FORE) && (stepMode == ControlEnums.StepMode.STEP);
					break;
				case FAST_FORWARD:
					contains = (direction == ControlEnums.Direction.FORE) && (stepMode == ControlEnums.StepMode.FAST);
					break;
				case STEP_BACKWARD:
					contains = (direction == ControlEnums.Direction.BACK) && (stepMode == ControlEnums.StepMode.STEP);
					break;
				case FAST_BACKWARD:
					contains = (direction == ControlEnums.Direction.BACK) && (stepMode == ControlEnums.StepMode.FAST);
					break;
				default:
					break;
				}
			}
		}

		return contains;
	}

	private boolean inSubformMove;

	public final void setInSubformMove(boolean inSubformMove) {
		this.inSubformMove = inSubformMove;
	}

	public final boolean isInSubformMove() {
		return inSubformMove;
	}

	public final ControlEnums.StepMode getFlowMode() {
		return stepMode;
	}

	public final ControlEnums.Direction getDirection() {
		return direction;
	}

	/**
	 * Raise the given internal event on the tasks that run on the same flow and return the task that stopped the
	 * execution, if there is one.
	 */
	public final Task refreshTasks(int eventCode) {
		Task blocked = null;
		MGDataRegistry manager = MGDataRegistry.getInstance();
		ArrayList<Task> list = manager.findSameNamedTasks(this);
		boolean gridPresentation = getSortSlot() != null && getSortSlot().isOwnedBy(this);

		ArrayList<Task> gridTasks;
		Task current;

		if (gridPresentation) {
			ClientManager.getInstance().getExecutor().beginGridRefresh();
			gridTasks = new ArrayList<Task>();
			manager.resetIterator();
			while ((current = manager.nextTask()) != null) {
				boolean sameSlot = current.getSortSlot() != null && Objects.equals(getSortSlot().getName(), current.getSortSlot().getName());
				if (current != this && sameSlot && current.caption != null && manager.findTaskByName(current.caption) == null) {
					gridTasks.add(current);
				}
			}
		} else {
			gridTasks = null;
			current = null;
		}

		boolean refreshAllowed = ClientManager.getInstance().getExecutor().isFormRefreshAllowed();

		boolean handled = false;
		for (int i = 0; (i < list.size()) && !ClientManager.getInstance().getExecutor().isStopExecution(); i++) {
			current = list.get(i);
			boolean sameSlot = getSortSlot() != null && current.getSortSlot() != null
					&& Objects.equals(getSortSlot().getName(), current.getSortSlot().getName());
			if (!current.isSubForm() && refreshAllowed && sameSlot && current.isReady()) {
				// For event 1003 on a task in task view that has a table control, updates on its
				// dataview are disabled first.
				if (current.getRunContext().hasTableControl() && eventCode == 1003 && current.getViewMode() == 'T') {
					((DataView) current.getTableInfo()).setUpdateAllowed(false);
				}
				ClientManager.getInstance().getExecutor().handleInternalEvent((TaskInfo) current, eventCode);
				handled = true;
			}
		}

		for (int i = 0; gridPresentation && (i < gridTasks.size())
				&& !ClientManager.getInstance().getExecutor().isStopExecution(); i++) {
			current = gridTasks.get(i);
			if (current.getRunContext().hasTableControl() && eventCode == 1003 && current.getViewMode() == 'T') {
				((DataView) current.getTableInfo()).setUpdateAllowed(false);
			}
			ClientManager.getInstance().getExecutor().handleInternalEvent((TaskInfo) current, eventCode);
			handled = true;
		}

		if (handled && ClientManager.getInstance().getExecutor().isStopExecution())
			blocked = current;

		if (gridPresentation) {
			ClientManager.getInstance().getExecutor().endGridRefresh();
		}

		return blocked;
	}

	/**
	 * Recomputes the navigation states from the dataview counts. An empty, clean view enables 72,
	 * 66 and 64. Otherwise these states depend on whether the view is open and has records. Forms
	 * without a table control derive 66 and 67 from the column count and the visible rows instead.
	 */
	public final void enableNavigationActions() {
		updateModeActions();
		if (getTableInfo().getTotal() == 0 && !getTableInfo().getDirty()) {
			stateManager.setState(72, true);
			stateManager.setState(66, true);
			stateManager.setState(64, true);
		} else {
			if (!getTableInfo().isOpen() && getTableInfo().getCount() != 0) {
				stateManager.setState(64, true);
				stateManager.setState(72, true);
				if (getForm().hasTableControl()) {
					stateManager.setState(66, true);
				}
			} else {
				stateManager.setState(64, false);
				if (getTableInfo().getDirty()) {
					stateManager.setState(72, true);
				} else {
					stateManager.setState(72, false);
				}
				if (getForm().hasTableControl()) {
					stateManager.setState(66, false);
				}
			}
			if (!getForm().hasTableControl()) {
				if (!getTableInfo().isOpen() && getTableInfo().getCount() != 0
						&& getTableInfo().getColumnCount() != 0) {
					stateManager.setState(66, true);
				} else {
					stateManager.setState(66, false);
				}
			}
		}

		if (!getTableInfo().getDeleted()) {
			// Enabled when the mode is not 'E' and the view is closed, and either the mode is not
			// 'M' or creating in modify is allowed together with property 202. They are also
			// enabled whenever count + 1 differs from the total.
			if (getMode() != 'E' && !getTableInfo().isOpen()
					&& (getMode() != 'M' || ClientManager.getInstance().getStateManager().isEnvCreateInModify(getCtlIndex())
							&& getBoolProperty(202, true))
					|| getTableInfo().getCount() + 1 != getTableInfo().getTotal()) {
				stateManager.setState(65, true);
				stateManager.setState(73, true);
				if (getForm().hasTableControl()) {
					stateManager.setState(67, true);
				}
			} else {
				stateManager.setState(65, false);
				stateManager.setState(73, false);
				if (getForm().hasTableControl()) {
					stateManager.setState(67, false);
				}
			}

			if (!getForm().hasTableControl()) {
				if (!getTableInfo().isOpen()
						&& getTableInfo().getTotal() - getTableInfo().getColumnCount() > getForm().getVisibleRowCount()) {
					stateManager.setState(67, true);
				} else {
					stateManager.setState(67, false);
				}
			}
		} else {
			stateManager.setState(65, true);
			stateManager.setState(67, true);
			stateManager.setState(73, true);
		}

		// For a form with a table control, the insert and update flags are on only while the view
		// is not open.
		if (getForm().getTableControl() != null) {
			if (getTableInfo().isOpen()) {
				stateManager.setInsertFlag(false);
				stateManager.setUpdateFlag(false);
			} else {
				stateManager.setInsertFlag(true);
				stateManager.setUpdateFlag(true);
			}
		}

		if (getTableInfo().isOpen()) {
			stateManager.setState(33, false);
		} else {
			stateManager.setState(33, true);
		}
	}

	/** Whether the task is shown inside its parent's form; set once the task is parsed. */
	private boolean subForm;

	public final boolean isSubForm() {
		return subForm;
	}

	private void setSubTaskFlag(boolean subForm) {
		this.subForm = subForm;
	}

	/** A batch task without a window of its own: its form is never opened. */
	public final boolean isTemporary() {
		return !isInteractive() && !isOpenWinEnabled();
	}

	/** The level the task is at: 'T' task, 'R' record, 'C' control. */
	private char viewMode = 'T';

	public final char getViewMode() {
		return viewMode;
	}

	public final void setViewMode(char viewMode) {
		this.viewMode = viewMode;
	}

	public final boolean isNeedsRefresh() {
		return needsRefresh;
	}

	/**
	 * Setting the flag also chooses the render mode: 'F' with sub tasks, 'R' without. Clearing it
	 * leaves the render mode as it was.
	 */
	public final void setNeedsRefresh(boolean needsRefresh) {
		this.needsRefresh = needsRefresh;
		if (needsRefresh)
			setRenderMode(hasSubTasks() ? 'F' : 'R');
	}

	private boolean opened;

	public final boolean isOpened() {
		return opened;
	}

	private void setOpened(boolean opened) {
		this.opened = opened;
	}

	public final int getContextId() {
		return contextId;
	}

	public final String getName() {
		return name;
	}

	/**
	 * Builds the form window and queues it to be opened with the other forms of this start.
	 *
	 * @return the task itself when it is non interactive and its events run without a window
	 */
	private TaskInfo openFormWindow(boolean isNested, boolean moveToFirstControl) {
		FormControl form = (FormControl) getForm();
		TaskInfo opened = relayout(isNested, moveToFirstControl);
		form.setMoveToFirstControl(moveToFirstControl);
		// Only interactive tasks that are not nested ask for their window to be activated.
		form.setNeedsActivation(isInteractive() && !isNested);
		return opened;
	}

	/** Applies the task mode to the modifiable controls of the form. */
	public final void applyMode(char mode) {
		if (getForm() != null) {
			for (int i = 0; i < getForm().getControlCount(); i++)
				((ControlNode) getForm().getControl(i)).applyModeState(mode == 'M' || mode == 'C');
		}
	}

	private boolean visible = true;

	public final boolean isVisible() {
		return visible;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** Closes the task's form when the task stops; a subform closes only with its own stop. */
	public final void closeForm(boolean stopSubTasks, boolean ownSubform) {
		if (getForm() != null && (!isSubForm() || ownSubform))
			ClientController.getInstance().closeForm((FormControl) getForm(), stopSubTasks);
	}

	/** The main program of a component other than the application's own. */
	public final boolean isChildProgram() {
		return isMainProgram() && getCtlIndex() != 0;
	}

	/** Loads the dataview tag at the cursor into the task's records; an invalidated view is redrawn whole. */
	public final void refreshRowState(boolean invalidate) {
		((DataView) getTableInfo()).loadDataView();
		if (invalidate)
			setNeedsRefresh(true);
	}

	/** The recovery the server asked for in the dataview: '\0' none, 'R' rollback, 'T' transaction. */
	private char recoveryMode = '\0';
	/**
	 * Set by startRecovery and cleared when a recovery mode is set.
	 */
	private boolean recoveryPending;

	public final void setRecoveryMode(char recoveryMode) {
		this.recoveryMode = recoveryMode;
		recoveryPending = false;
	}

	public final boolean isRecovering() {
		return recoveryMode != '\0';
	}

	/**
	 * True when the stored mode differs from the given one.
	 */
	public final boolean isNoRecovery(char mode) {
		return recoveryMode != mode;
	}

	public final boolean isRecoveryPending() {
		return recoveryPending;
	}

	/** A recovery announced by the server: it stays pending until its mode is set. */
	public final void startRecovery() {
		recoveryMode = '\0';
		recoveryPending = true;
	}

	/**
	 * Reported by isReady. writeValue, prepareLayout and refreshTasks act only on started tasks.
	 */
	private boolean started;

	@Override
	public boolean isReady() {
		return started;
	}

	public final TaskQueue getSubTasks() {
		return subTasks;
	}

	/**
	 * Check if the field index is one of the "refreshon" fields.
	 */
	public final boolean isRefreshOnField(int fieldIndex) {
		boolean found = false;
		// A linear scan; a null list gives false. The loop condition stops at the first match, so
		// the else branch never undoes it.
		for (int i = 0; !found && fieldIndexes != null && i < fieldIndexes.length; i++) {
			if (fieldIndexes[i] == fieldIndex)
				found = true;
			else
				found = false;
		}

		return found;
	}

	private void clearFlow() {
		// Both row models are dropped too, so the sort and transaction slots no longer hang off
		// this task's views.
		getChunkReader().cancelIfNeeded(this);

		getDataSender().getDataView().setRowModel((ArgumentSlot) null);
		getDataSender().getRecordView().setRowModel((ArgumentSlot) null);
	}

	private boolean modeChangeInProgress;

	public final void setModeChangeInProgress(boolean inProgress) {
		modeChangeInProgress = inProgress;
	}

	public final boolean isModeChangeInProgress() {
		return modeChangeInProgress;
	}

	private boolean skipParentRefresh;

	public final void setSkipParentRefresh(boolean skip) {
		skipParentRefresh = skip;
	}

	public final boolean isSkipParentRefresh() {
		return skipParentRefresh;
	}

	public final void excludeFromServerData() {
		includeInServerData = false;
	}

	/**
	 * Compute the hash of the values of the "DvPosDec" fields.
	 */
	protected final long computeDvPosHash() {
		String recordHash = "";

		if (dvPosFields == null) {
			try {
				return NumericValue.hash("".getBytes(Xml.Encoding.UTF_8.toString()));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		boolean first = true;
		for (int i = 0; i < dvPosFields.size(); i++) {
			if (!first)
				recordHash += ";";

			String[] fieldPosition = dvPosFields.get(i);
			String taskTag = fieldPosition[0];
			int fieldIndex = Integer.parseInt(fieldPosition[1]);

			Field field = (Field) ((Task) MGDataRegistry.getInstance().findTaskByName(taskTag)).getTableInfo()
					.getField(fieldIndex);

			String value = field.getValueText(false);

			if (field.isFlagSet())
				value = "";

			switch (field.getType()) {
			case BOOLEAN:
			case ALPHA:
			case UNICODE:
			case BLOB:
			case BLOB_VECTOR:
			case DOTNET:
				recordHash += value;
				break;

			case DATE:
			case TIME:
				if (!value.equals("")) {
					Picture picture = new Picture(field.getName(), field.getType(), 0);
					recordHash += FieldFormatter.getInstance().formatField(value, "", picture, getCtlIndex(), false);
				}
				break;

			case NUMERIC:
				if (!value.equals("")) {
					recordHash += new NumericValue(value)
							.toDisplayValue(new Picture(field.getName(), field.getType(), 0));
				}
				break;

			default:
				break;
			}

			first = false;
		}
		// The joined text is hex encoded before hashing, so equal values always give the same key.
		String hexValue = StringUtils.toHex(recordHash, 4);
		long hash;
		try {
			hash = NumericValue.hash(hexValue.getBytes(Xml.Encoding.UTF_8.toString()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			hash = 0L;
		}

		return hash;
	}

	/**
	 * Fill the "DvPosDec" fields list: pairs of task tag and field index.
	 */
	protected final void setDvPosValues(String value) {
		if (!value.trim().equals("")) {
			String[] values = StringUtils.splitLiteral(value, ";");

			dvPosFields = new ArrayList<String[]>();
			for (int i = 0; i < values.length; i++) {
				String[] fieldPosition = new String[2];
				String[] subValues = StringUtils.splitLiteral(values[i], ",");
				fieldPosition[0] = subValues[0];
				fieldPosition[1] = subValues[1];
				dvPosFields.add(fieldPosition);
			}
		}
	}

	public final ResultCache getResultCache() {
		return resultCache;
	}

	/**
	 * Check whether the task and its sub tasks can use the cached records.
	 */
	public final boolean canReuseCache(boolean fullReconnect) {
		boolean isInitialized;

		if (!fullReconnect) {
			if (isCacheEnabled()) {
				if (((DataView) getTableInfo()).isRefreshing()) {
					resultCache.remove(((DataView) getTableInfo()).getDvPosValue(), true);
					isInitialized = false;
				} else {
					isInitialized = true;
				}
			} else if (isSubForm() && !isCacheEnabled()) {
				isInitialized = false;
			} else {
				isInitialized = true;
			}
		} else {
			isInitialized = true;
		}

		if (hasSubTasks()) {
			for (int i = 0; i < subTasks.getSize(); i++)
				if (!subTasks.getTask(i).canReuseCache(false))
					isInitialized = false;
		}
		return isInitialized;
	}

	/**
	 * @return true for success, false when the record is not found in the cache.
	 */
	public final boolean restoreFromCache(boolean fullReconnect) {
		if (!fullReconnect && isCacheEnabled()) {
			long recordKey = computeDvPosHash();
			if (recordKey != ((DataView) getTableInfo()).getDvPosValue()) {
				DataView cachedRecord = resultCache.get(recordKey);
				if (cachedRecord == null)
					return false;

				replaceRecord(cachedRecord);
			}

			setRefreshNeeded(true);
		}

		if (hasSubTasks()) {
			for (int i = 0; i < subTasks.getSize(); i++) {
				if (!subTasks.getTask(i).restoreFromCache(false)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * The outgoing records are cached first, or swapped when locate is used. The cached view is
	 * then copied in and repainted. A form with row states refreshes its table with 'R'; a form
	 * without them goes back to row 0 and refreshes with 'F'.
	 */
	private void replaceRecord(DataView cachedRecord) {
		if (!hasLocate()) {
			if (!((DataView) getTableInfo()).isRefreshing() && getTableInfo().getTotal() > 0) {
				resultCache.put(((DataView) getTableInfo()).copyForSubview());
			}
		} else {
			swapCachedRecord();
		}

		((DataView) getTableInfo()).setSameAs(cachedRecord);
		((DataView) getTableInfo()).repaintFields();

		ResizableList dataArea = getForm().getRowStates();

		if (dataArea != null) {
			dataArea.clear();

			ResizableList newDataArea = cachedRecord.getDataArea();
			getForm().setRowStates(newDataArea);
			getTableInfo().setDataArea(newDataArea);

			((FormControl) getForm()).refreshTable('R');
		} else {
			getForm().setSelectedRow(0);

			((FormControl) getForm()).setLastRefresh(false);
			((FormControl) getForm()).refreshTable('F');
		}

		applyMode(getMode());
	}

	/**
	 * Only subforms cache, and only when flag 286 of their subform control is set; the default is
	 * false.
	 */
	public final boolean isCacheEnabled() {
		return isSubForm() ? ((FormControl) getForm()).getSubformCtrl().getFlagOrDefault(286, false) : false;
	}

	/**
	 * Swap between the current record and the cached record with the same key.
	 */
	private void swapCachedRecord() {
		DataView cachedRecord = resultCache.get(((DataView) getTableInfo()).getDvPosValue());

		if (cachedRecord != null) {
			if (((DataView) getTableInfo()).hasRecAt(cachedRecord.getLocateFirstRecIdx())
					&& !((DataView) getTableInfo()).isRefreshing()) {
				((DataView) getTableInfo()).setLocateFirstRecIdx(cachedRecord.getLocateFirstRecIdx());
				resultCache.put(((DataView) getTableInfo()).copyForSubview());
			} else {
				resultCache.remove(((DataView) getTableInfo()).getDvPosValue(), true);
			}
		} else if (!((DataView) getTableInfo()).isRefreshing()) {
			resultCache.put(((DataView) getTableInfo()).copyForSubview());
		}
	}

	/**
	 * Share the transaction slot with another task of the same transaction, or create a new one.
	 */
	private void setTransaction(String transactionId) {
		MGDataRegistry manager = MGDataRegistry.getInstance();
		manager.resetIterator();

		Task task;
		boolean found;
		while (true) {
			task = manager.nextTask();
			if (task == null) {
				found = false;
				break;
			}
			if (task.getDataSender().getRecordView().getRowModel() != null
					&& task.getDataSender().getRecordView().getRowModel().getName().equals(transactionId)) {
				found = true;
				break;
			}
		}

		getDataSender().getRecordView().setRowModel(found
				? task.getDataSender().getRecordView().getRowModel()
				: new ArgumentSlot(this, transactionId, false));
	}

	/**
	 * Requires a sort slot, hands it to this task and sets its status to 'T'.
	 */
	public final void attachSortSlot() {
		getSortSlot().setTask(this);
		getSortSlot().setStatus('T');
	}

	/**
	 * One counter per pushCounter. getCurrentCounter reports the top of the stack only while
	 * useCounter is set, and 0 otherwise.
	 */
	private Stack<Integer> counterStack;
	private boolean useCounter;

	public final int getCurrentCounter() {
		return useCounter && counterStack != null && counterStack.size() != 0 ? counterStack.peek().intValue() : 0;
	}

	public final void pushCounter() {
		if (counterStack == null) {
			counterStack = new Stack<>();
		}

		counterStack.push(0);
	}

	public final void popCounter() {
		popCounterValue();
	}

	public final int popCounterValue() {
		return counterStack != null && counterStack.size() != 0 ? counterStack.pop().intValue() : 0;
	}

	/**
	 * Pops the top and pushes it plus one; on an empty stack it pushes 1. pushCounter must have
	 * created the stack first.
	 */
	public final void incrementCounter() {
		counterStack.push(popCounterValue() + 1);
	}

	public final int getCounterDepth() {
		return counterStack != null ? counterStack.size() : 0;
	}

	public final void setUseCounter(boolean useCounter) {
		this.useCounter = useCounter;
	}

	public final boolean isIndexEnabled() {
		return useCounter;
	}

	public final LinkTable getLinks() {
		return links;
	}

	private boolean inStartProcess;

	public final boolean isInStartProcess() {
		return inStartProcess;
	}

	public final void setInStartProcess(boolean inStartProcess) {
		this.inStartProcess = inStartProcess;
	}

	/**
	 * Reads property 592 as a boolean.
	 */
	public final boolean isAutoRefreshEnabled() {
		return findItem(592).getBooleanValue();
	}

	/**
	 * The value of property 440, or "" when the property is missing.
	 */
	public final String getDescription() {
		Property property = findItem(440);
		return property != null ? property.getValue() : "";
	}

	public final int getListIndex() {
		return listIndex;
	}

	public final void setListIndex(int listIndex) {
		this.listIndex = listIndex;
	}

	/** The index of the operation that runs in a handler of the task (EventHandler.executeRange). */
	private int operIndex = -1;
	public final int getOperIndex() { return operIndex; }
	public final void setOperIndex(int operIndex) { this.operIndex = operIndex; }

	public final ControlEnums.Direction getInitialDirection() {
		return lastDirection;
	}

	public final void setInitialDirection(ControlEnums.Direction lastDirection) {
		this.lastDirection = lastDirection;
	}

	public final boolean isSortSlotOwner() {
		return getSortSlot() != null && getSortSlot().isOwnedBy(this);
	}

	public final boolean isSortSlotMode(char mode) {
		return isSortSlotOwner() && getSortSlot().getMode() == mode;
	}

	public final boolean isMainProgramTask() {
		return isPrg();
	}

	public final void enableOnDemandActions() {
		// Copies task properties, each defaulting to true, into action states: 201 to 30, 202 to
		// 31 (also off in browse mode), 456 to 32, 489 to 123, 490 to both 122 and 165, and 491 to
		// 125.
		boolean modifyEnabled = getBoolProperty(201, true);
		stateManager.setState(30, modifyEnabled);
		boolean createEnabled = !(getForm() != null && ((FormControl) getForm()).isBrowseMode()) && getBoolProperty(202, true);
		stateManager.setState(31, createEnabled);
		boolean editEnabled = getBoolProperty(456, true);
		stateManager.setState(32, editEnabled);
		boolean gotoEnabled = getBoolProperty(489, true);
		stateManager.setState(123, gotoEnabled);
		boolean repeatEnabled = getBoolProperty(490, true);
		stateManager.setState(122, repeatEnabled);
		stateManager.setState(165, repeatEnabled);
		boolean filterEnabled = getBoolProperty(491, true);
		stateManager.setState(125, filterEnabled);
	}

	private boolean inheritedMark;

	public final void setInheritedMark() {
		inheritedMark = true;
	}

	public final boolean hasInheritedMark() {
		return inheritedMark;
	}

	public final void clearMark() {
		inheritedMark = false;
	}

	private boolean stopChildrenFlag;

	/**
	 * abort passes this flag on to each child before aborting it.
	 */
	public final void setStopChildrenFlag(boolean stopChildrenFlag) {
		this.stopChildrenFlag = stopChildrenFlag;
	}

	private boolean preloadFlag;

	public final void setPreloadFlag(boolean preloadFlag) {
		this.preloadFlag = preloadFlag;
	}

	public final void setActionEnabled(int action, boolean enable) {
		if (getForm() != null) {
			((FormControl) getForm()).enableAction(action, enable);
		}
	}

	public final void clearUncommitted() {
		// Climbs to the nearest non-subform ancestor, then clears from there down through subform
		// children only.
		if (isSubForm()) {
			parent.clearUncommitted();
		} else {
			clearUncommittedLocal();
		}
	}

	private void clearUncommittedLocal() {
		((FormControl) getRunContext()).clearUncommitted();
		if (hasSubTasks()) {
			for (int i = 0; i < getChildTasks().getSize(); i++) {
				Task subTask = getChildTasks().getTask(i);
				if (subTask.isSubForm()) {
					subTask.clearUncommittedLocal();
				}
			}
		}
	}

	private boolean refreshRequested;

	public final void setRefreshRequested(boolean refreshRequested) {
		this.refreshRequested = refreshRequested;
	}

	public final boolean isRefreshRequested() {
		return refreshRequested;
	}

	public final void enableExport(boolean enable) {
		stateManager.setState(37, enable);
		stateManager.setState(380, enable);
	}

	/**
	 * State 36 needs a closed view, property 203, mode 'M' and update permission. The export
	 * states 37 and 380 need property 202 and either mode 'C', or mode 'M' with update permission
	 * and creation in modify.
	 */
	public final void updateModeActions() {
		if (!getTableInfo().isOpen() && getBoolProperty(203, true) && getMode() == 'M'
				&& ((DataView) getTableInfo()).isUpdateAllowed()) {
			stateManager.setState(36, true);
		} else {
			stateManager.setState(36, false);
		}

		if (getBoolProperty(202, true) && (((DataView) getTableInfo()).isUpdateAllowed() && getMode() == 'M'
				&& ClientManager.getInstance().getStateManager().isEnvCreateInModify(getCtlIndex())
				|| getMode() == 'C')) {
			enableExport(true);
		} else {
			enableExport(false);
		}
	}

	/**
	 * Acts only in task view. A subform raises event 521 synchronously when raiseEvent is set,
	 * while other tasks queue it. The view mode then becomes 'R'. Except on the first entry,
	 * hasSubTasksToRefresh marks the sub tasks, the current record is saved, and
	 * refreshMarkedSubTasks runs the marked ones.
	 */
	public final void enterRecordMode(boolean raiseEvent) {
		if (getViewMode() == 'T') {
			stateManager.setState(521, true);

			if (isSubForm()) {
				if (raiseEvent) {
					RtEvent event = new RtEvent(this);
					event.setInternalEventCode(521);
					event.setSubType(MagicConstants.ExitCode.NORMAL);
					ClientManager.getInstance().getExecutor().handleEvent(event, false);
				}
			} else
				ClientManager.getInstance().getExecutor().addInternalEvent(this, 521);
			setViewMode('R');
			if (getFocusState() != ControlEnums.SubformAction.FIRST_TIME && raiseEvent && hasSubTasksToRefresh()) {
				((DataView) getTableInfo()).saveCurrAsSaved();
				refreshMarkedSubTasks();
			}

			enableNavigationActions();
			stateManager.setState(293, false);
			stateManager.setState(294, false);
		}
	}

	public final void exitRecordMode() {
		stateManager.setState(521, false);
		setViewMode('T');
		stateManager.setState(293, true);
		stateManager.setState(294, true);
	}

	/**
	 * First closes the record level from the focused task up to the sub task, then on the sub task
	 * itself if it is in record view, and sends a subform command. With refreshData, task event
	 * 1003 runs with bypass temporarily cleared. Afterwards the focused form is repainted if any
	 * 1004 ran, or else, with refreshData, event 1004 is raised and the saved record updated. Any
	 * stop returns early.
	 */
	public final void refreshSubTask(Task subTask, boolean refreshData) {
		Task focusedTask = ClientManager.getInstance().getLastFocusedTask();

		boolean wasExecuted = subTask.runSuffixUpTo(focusedTask);

		if (!ClientManager.getInstance().getExecutor().isStopExecution()) {
			if (subTask.getViewMode() != 'T' && !ClientManager.getInstance().getExecutor().isStopExecution()) {
				ClientManager.getInstance().getExecutor().pushExecStack();
				ClientManager.getInstance().getExecutor().handleTaskEvent(subTask, 1004, true);
				ClientManager.getInstance().getExecutor().popExecStack();

				if (ClientManager.getInstance().getExecutor().isStopExecution())
					return;
				wasExecuted = true;
			}
			SubformTaskCommand command = CommandFactory.createSubformTaskCommand(getTaskId(), subTask.getTaskId(),
					refreshData);
			subTask.getDataSender().execute(command);

			if (!subTask.hasPendingUpdate()) {
				if (refreshData) {
					ClientManager.getInstance().getExecutor().pushExecStack();

					boolean wasBypassed = subTask.isBypassed();
					subTask.setBypassed(false);

					ClientManager.getInstance().getExecutor().handleTaskEvent(subTask, 1003, true);

					subTask.setBypassed(wasBypassed);
					ClientManager.getInstance().getExecutor().popExecStack();

					if (ClientManager.getInstance().getExecutor().isStopExecution())
						return;
				}

				if (wasExecuted) {
					if (!ClientManager.getInstance().getExecutor().isStopExecution() && !subTask.isSkipParentRefresh()
							&& focusedTask != null) {
						focusedTask.repaintForm(false);
					}
				} else if (!ClientManager.getInstance().getExecutor().isStopExecution() && refreshData) {
					ClientManager.getInstance().getExecutor().handleInternalEvent((TaskInfo) subTask, 1004);
					if (focusedTask != null) {
						((DataView) focusedTask.getTableInfo()).saveCurrAsSaved();
					}
					// The mark is cleared only in this branch. In the repaint branch it stays as
					// it was.
					subTask.refreshNeeded = false;
				}
			}
		}
	}

	/**
	 * Raise internal event 1004 on the given task and its parents, up to this task.
	 *
	 * @return whether the event was raised at least once
	 */
	public boolean runSuffixUpTo(Task fromTask) {
		boolean wasRun = false;

		if (fromTask != null && (getViewMode() == 'T' || fromTask.getTaskQueueId() == getTaskQueueId())) {
			for (; fromTask != this && fromTask.isInPath(this) && fromTask.getViewMode() != 'T'; fromTask = fromTask.getParentTask()) {
				ClientManager.getInstance().getExecutor().pushExecStack();
				ClientManager.getInstance().getExecutor().handleInternalEvent((TaskInfo) fromTask, 1004);
				ClientManager.getInstance().getExecutor().popExecStack();

				wasRun = true;
			}
		}

		return wasRun;
	}

	/**
	 * FAST gives a fast key and treats any direction other than BACK as forward. Otherwise BACK
	 * and FORE give step keys and NONE gives NONE.
	 */
	private NavigationKey getFlowDirection() {
		NavigationKey key = NavigationKey.NONE;
		if (stepMode == ControlEnums.StepMode.FAST) {
			key = direction == ControlEnums.Direction.BACK ? NavigationKey.FAST_BACKWARD : NavigationKey.FAST_FORWARD;
		} else {
			switch (direction) {
			case BACK:
				key = NavigationKey.STEP_BACKWARD;
				break;
			case FORE:
				key = NavigationKey.STEP_FORWARD;
				break;
			default:
				break;
			}
		}
		return key;
	}

	/**
	 * Raise internal event 1004 on the tasks of the path until a task that is also in the given task's path.
	 *
	 * @return the index of the common task in the given task's path
	 */
	public final int exitToCommonParent(Task task) {
		int size = taskPath.size();
		int commonIndex;
		while (true) {
			if (size <= 0) {
				commonIndex = 0;
				break;
			}
			Task current = taskPath.get(size - 1);
			if (task.taskPath.contains(current)) {
				commonIndex = task.taskPath.indexOf(current);
				break;
			}
			ClientManager.getInstance().getExecutor().handleInternalEvent((TaskInfo) current, 1004);
			if (ClientManager.getInstance().getExecutor().isStopExecution()) {
				commonIndex = 0;
				break;
			}
			if (current.getMode() == 'C' && !((DataView) current.getTableInfo()).getCurrRec().isEmpty()) {
				current.setMode('M');
			}
			size--;
		}
		MiscUtils.assertTrue(size > 0);
		return commonIndex;
	}

	private int runCounter;

	public final int getRunCounter() {
		return runCounter;
	}

	public final int incrementRunCounter() {
		return ++runCounter;
	}

	/**
	 * Set in prepareStart, and compared with the current start depth by isSameEpoch.
	 */
	private int contextId;

	public final boolean isSameEpoch() {
		return contextId == ClientManager.getInstance().getStartDepth();
	}

	private void visitFields() {
		FieldsTable fields = ((DataView) getTableInfo()).getFieldsTab2();
		for (int i = 0; i < fields.getFieldCount(); i++) {}
	}

	private String menusFileName;

	@Override
	public String getMenusCacheFileName() {
		return menusFileName != null ? menusFileName : super.getMenusCacheFileName();
	}

	public void setMenusFileName(String menusFileName) {
		this.menusFileName = menusFileName;
	}

	/**
	 * Takes the menus from the base cache and, when they are absent, fetches them by file name and
	 * stores them in the base. An HttpException is rethrown through SneakyThrows; other errors are
	 * printed and the result stays null.
	 */
	@Override
	@SneakyThrows
	public byte[] getMenusCache() {
		byte[] menusContent = super.getMenusCache();

		if (menusContent == null) {
			MiscUtils.assertTrue(getMenusCacheFileName() != null);
			try {
				menusContent = getClientView().fetchBytes(getMenusCacheFileName(), true);
				super.setMenusCache(menusContent);
			} catch (Exception e) {
				if (e instanceof HttpException) {
					throw (HttpException) e;
				}
				e.printStackTrace();
			}
		}

		return menusContent;
	}

	/**
	 * True for exactly two tokens separated by ", " whose first token is 32768, as in "32768, 5".
	 * A first token that is not a number throws.
	 */
	public static boolean isMainProgramReference(String value) {
		ArrayList<String> tokens = XmlCursor.splitTokens(value, ", ");

		return (tokens.size() == 2) && (Integer.parseInt(tokens.get(0)) == 32768);
	}

	@Override
	public String toString() {
		// Example: task 5 named A gives (task 5-"A"), and a main program also gets " ctl " with
		// its component index.
		return String.format("(task %s-\"%s\"%s)", getTaskId(), name, (isMainProgram() ? (" ctl " + getCtlIndex()) : ""));
	}

	/**
	 * Chooses between the exit and abort command flags that endTask passes to the command factory.
	 */
	private boolean serverExitFlag;

	public final void setServerExitFlag(boolean serverExitFlag) {
		this.serverExitFlag = serverExitFlag;
	}

	public final boolean getServerExitFlag() {
		return serverExitFlag;
	}

	public final String getMenusFile() {
		return menusFileName;
	}

	@Override
	public boolean hasMenusCache() {
		// True when the base reports a cache or a menus file name was given.
		boolean result = false;
		try {
			if (!super.hasMenusCache() && getMenusFile() == null) {
				return result;
			}
			result = true;
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public BaseForm createForm(Holder<Boolean> created) {
		// Always builds a new form under the parent's run context, or under none for a root task,
		// and reports it as created.
		FormControl form = new FormControl();
		form.setParentForm((parent != null) ? parent.getRunContext() : null);
		created.value = true;

		return form;
	}

	public final int getTaskQueueId() {
		return taskQueue.getLevel();
	}

	private MGData taskQueue;

	public final MGData getTaskContainer() {
		return taskQueue;
	}

	/**
	 * Acts for a started, non-aborted task with a form. An empty, closed dataview outside browse
	 * mode raises 37 when the mode is not 'E', 31 in 'E' with property 202, and 14 otherwise. Any
	 * other view refreshes its table by render mode: 'R' partially, any mode except 'N' fully. The
	 * render mode is reset once applied.
	 */
	@Override
	public void prepareLayout() {
		if (getForm() != null && !hasPendingUpdate() && isReady()) {
			FormControl form = (FormControl) getForm();

			Logger.getInstance().logDev("Start task.RefreshDisplay()");

			boolean refreshApplied;

			if (getTableInfo().isEmptyDataview() && !getTableInfo().isOpen() && !form.isBrowseMode()) {
				if (getMode() != 'E') {
					ClientManager.getInstance().getExecutor().handleInternalEvent((TaskInfo) this, 37);
					refreshApplied = true;
				} else if (getBoolProperty(202, true)) {
					ClientManager.getInstance().getExecutor().handleInternalEvent((TaskInfo) this, 31);
					refreshApplied = true;
				} else {
					ClientManager.getInstance().getExecutor().handleInternalEvent((TaskInfo) this, 14);
					refreshApplied = true;
				}
			} else {
				if (getRenderMode() != 'N') {
					refreshApplied = (getRenderMode() == 'R') ? form.refreshTable('R') : form.refreshTable('F');
				} else {
					refreshApplied = true;
				}
			}

			if (refreshApplied)
				setRenderModeNone();

			Logger.getInstance().logDev("End task.RefreshDisplay()");
		}
	}

	@Override
	public void readValue(FieldBase field, Holder<String> value, Holder<Boolean> isNull) {
		value.value = ((Field) field).getValueText(false);
		isNull.value = ((Field) field).isFlagSet();
	}

	@Override
	public void writeValue(FieldBase field, String value, boolean isNull) {
		// Writes are ignored until the task has started.
		if (isReady())
			((Field) field).setValue(value, isNull, true, false, false);
	}

	@Override
	public boolean accepts(FieldBase field) {
		return ((Field) field).isFlagSet();
	}

	@Override
	public boolean checkState() {
		return true;
	}

	public final Task getParentTask() {
		return parent;
	}

	/**
	 * Is the current instance the given task or one of its descendants.
	 */
	public boolean isDescendantOf(Task task) {
		// Walks up through the parents recursively; a null task gives false.
		if (task == this)
			return true;
		else if (task != null && parent != null)
			return parent.isDescendantOf(task);

		return false;
	}

	/** Whether one of the task's tables is opened for writing, so that its records are locked. */
	public final boolean isExclusive() {
		for (ConfigParser table : dataFields)
			if (table.getAccessMode() == MagicConstants.AccessMode.WRITE)
				return true;
		return false;
	}

	public boolean isDataFieldSet(int index) {
		// Negative indexes give false, and indexes past the list throw.
		return (index >= 0) ? dataFields.get(index).hasDataSource() : false;
	}

	@Override
	public boolean canHandle(int eventId) {
		return getViewController().isSupported(eventId);
	}

	public void detachForm() {
		// Only temporary tasks drop their form, and not one that is both embedded and locked.
		if (isTemporary() && getForm() != null && (!getForm().isEmbedded() || !getForm().isLocked())) {
			setForm((BaseForm) null);
		}
	}

	/**
	 * Converts the global form index in property 457 to a local index, shows that form, then lets
	 * detachForm drop it for temporary tasks.
	 */
	public void selectStartupForm() {
		Property formProperty = findItem(457);
		int formIndex = toLocalFormIndex(getViewController() instanceof ControlHandlerImpl
				? formProperty.getValueInt()
				: formProperty.getValueInt());
		forms.showForm(formIndex);
		detachForm();
	}

	public ScopeNode startWithService() {
		ControlHandler.updateVisibility(this);
		return ControlHandler.checkState(this);
	}

	/**
	 * Whether the task form should be displayed.
	 */
	public boolean isFormVisible() {
		return isMainProgram() || getRunContext().isLocked();
	}

	/**
	 * Get the global form index from the index within the current task.
	 */
	public int toGlobalFormIndex(int formIndex) {
		for (Task current = getContainingTask(); current != null; current = current.getContainingTask()) {
			formIndex += current.forms.getFormCount();
		}
		return formIndex;
	}

	/**
	 * Get the form index within the current task from the global index, reverse to toGlobalFormIndex.
	 */
	public int toLocalFormIndex(int formIndex) {
		if (formIndex > 1) {
			for (Task current = getContainingTask(); current != null; current = current.getContainingTask()) {
				formIndex -= current.forms.getFormCount();
			}
		}
		return formIndex;
	}

	/**
	 * Get task by its id.
	 */
	public Task findTask(TaskId id) {
		if (!id.isProgram()) {
			for (Task current = this; current != null; current = current.parent) {
				if (current.getSessionKey().equals(id))
					return current;
			}
			return null;
		}
		return (Task) com.torrazo.unipaas.ClientManager.getGuiListener().findTask(getContextId(), id.getCtlIdx());
	}

	public void setControlForm(int controlIndex, int formIndex) {
		getRunContext().getControl(controlIndex).setFieldIndex(formIndex);
	}

	public void invokeCommand(String command) {
		// The dialog is placed on the context task, or on the last focused task when the context
		// task has no run context.
		Task contextTask = (Task) getDefaultChild();
		com.torrazo.unipaas.ClientManager.showDialogInternal(contextTask.getRunContext() == null
				? ClientManager.getInstance().getLastFocusedTask()
				: contextTask, command, true);
	}

	/**
	 * Blocks a nested refreshView while event 295 is being handled.
	 */
	boolean refreshViewInProgress;

	public void refreshView(boolean refresh) {
		if (getDataSender().hasLocalData() && getRunContext() != null && refresh && !refreshViewInProgress) {
			refreshViewInProgress = true;
			ClientManager.getInstance().getExecutor().handleEventWithSubType(this, 295,
					MagicConstants.ExitCode.RT_REFRESH_VIEW_USE_CURRENT_ROW);
			refreshViewInProgress = false;
		}
	}

	public void cancelEdit() {
		// Acts only for tasks with local data and a run context. It raises 33 with
		// cancel-without-rollback, then sends event command 293 to the data view.
		if (getDataSender().hasLocalData() && getRunContext() != null) {
			ClientManager.getInstance().getExecutor().handleEventWithSubType(this, 33,
					MagicConstants.ExitCode.CANCEL_WITH_NO_ROLLBACK);
			EventCommand command = CommandFactory.createEventCommand(getTaskId(), 293);
			getDataSender().getDataView().execute(command);
		}
	}

	public void fetchNonInteractiveSubTasks() {
		// The non-subform sub tasks are collected first and event 14 is raised afterwards, so
		// changes the events make to the sub task queue do not change which tasks are visited.
		if (hasSubTasks()) {
			List<Task> nonInteractiveTasks = new ArrayList<Task>();
			for (int i = 0; i < subTasks.getSize(); i++) {
				Task subTask = getChildTasks().getTask(i);
				if (!subTask.isSubForm()) {
					nonInteractiveTasks.add(subTask);
				}
			}

			for (Task subTask : nonInteractiveTasks) {
				ClientManager.getInstance().getExecutor().handleInternalEvent((TaskInfo) subTask, 14);
			}
		}
	}

	/**
	 * Check whether the given mode is allowed by the task properties.
	 */
	public boolean isModeAllowed(char mode) {
		// The caller must resolve 'P' first, which the condition check enforces. 'C', 'E' and 'M'
		// read properties 202, 456 and 201. 'D' reads 203 unless a mode change is in progress, and
		// that case, like unknown modes, returns false.
		boolean result = false;
		int propertyId;

		MiscUtils.checkCondition("'As Parent' task mode must be handled before calling this method.", (mode != 'P'));

		switch (mode) {
			case 'C':
				propertyId = 202;
				break;

			case 'D':
				if (!isModeChangeInProgress()) {
					propertyId = 203;
				} else {
					propertyId = 0;
				}
				break;

			case 'E':
				propertyId = 456;
				break;

			case 'M':
				propertyId = 201;
				break;

			default:
				propertyId = 0;
				break;
		}

		if (propertyId != 0) {
			result = findItem(propertyId).getBooleanValue();
		}

		return result;
	}

	@Override
	public void setLayoutMode(int eventCode) {}

	/**
	 * Saved by start and restored by stop.
	 */
	private boolean savedEventFlag;

	/**
	 * One range or locate bound for a field, with a 1-based field id. The unbounded flags suppress
	 * min and max, while appendRangeXml writes the null flags independently.
	 */
	public static class Range {
		private long fieldId;
		private String min;
		private String max;
		private boolean nullMax;
		private boolean nullMin;
		private boolean maxUnbounded;
		private boolean minUnbounded;

		public final long getFieldId() {
			return fieldId;
		}

		public final void setFieldId(long fieldId) {
			this.fieldId = fieldId;
		}

		public final String getMin() {
			return min;
		}

		public final void setMin(String min) {
			this.min = min;
		}

		public final String getMax() {
			return max;
		}

		public final void setMax(String max) {
			this.max = max;
		}

		public final boolean isNullMax() {
			return nullMax;
		}

		public final void setNullMax(boolean nullMax) {
			this.nullMax = nullMax;
		}

		public final boolean isNullMin() {
			return nullMin;
		}

		public final void setNullMin(boolean nullMin) {
			this.nullMin = nullMin;
		}

		public final boolean isMaxUnbounded() {
			return maxUnbounded;
		}

		public final void setMaxUnbounded(boolean maxUnbounded) {
			this.maxUnbounded = maxUnbounded;
		}

		public final boolean isMinUnbounded() {
			return minUnbounded;
		}

		public final void setMinUnbounded(boolean minUnbounded) {
			this.minUnbounded = minUnbounded;
		}
	}

	/**
	 * Collects typed text for the attached control. attach resets position and activation unless
	 * resetOnAttach was turned off, and it always empties the text and cancels the timer.
	 */
	public class KeyBuffer {
		public ControlNode control;
		public Timer timer;
		private boolean active;
		private int position;
		private boolean resetOnAttach = true;
		public StringBuilder text = new StringBuilder();

		public boolean isActive() {
			return active;
		}

		public void setActive(boolean active) {
			this.active = active;
		}

		public void setResetOnAttach(boolean resetOnAttach) {
			this.resetOnAttach = resetOnAttach;
		}

		public int getPosition() {
			return position;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		public void cancelTimer() {
			if (timer != null) {
				timer.cancel();
			}
		}

		public void clear() {
			text.delete(0, text.length());
		}

		// removes the last character; an empty buffer or a trailing '\u00ff' gets another '\u00ff'
		public void backspace() {
			if (text.length() != 0) {
				if (text.charAt(text.length() - 1) == '\u00ff') {
					text.append('\u00ff');
				} else {
					// Deletes exactly the last character.
					text.delete(text.length() - 1, text.length() - 1 + 1);
				}
			} else {
				text.append('\u00ff');
			}
		}

		public void attach(ControlNode control) {
			if (resetOnAttach) {
				active = true;
				position = 0;
			}
			clear();
			this.control = control;
			cancelTimer();
		}
	}

	/**
	 * Each constant registers itself by code from its constructor, in a map created on first use.
	 * byCode has no initializer, so the map built while the constants are constructed is not
	 * overwritten afterwards. fromCode returns null for unknown codes.
	 */
	private enum NavigationKey {
		NONE(32),
		FAST_BACKWARD(82),
		FAST_FORWARD(70),
		STEP_BACKWARD(80),
		STEP_FORWARD(78);

		private static SparseArray<NavigationKey> byCode;
		private int code;

		private static SparseArray<NavigationKey> getMap() {
			if (byCode == null) {
				synchronized (NavigationKey.class) {
					if (byCode == null) {
						byCode = new SparseArray<>();
					}
				}
			}
			return byCode;
		}

		NavigationKey(int code) {
			this.code = code;
			getMap().put(code, this);
		}

		public int getCode() {
			return code;
		}

		public static NavigationKey fromCode(int code) {
			return (NavigationKey) getMap().get(code);
		}
	}
}
