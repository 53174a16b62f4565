package com.torrazo.richclient.events;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.ClientBootstrap;
import com.torrazo.richclient.ClientController;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.argument.CompMainPrgReader;
import com.torrazo.richclient.argument.ExecStack;
import com.torrazo.richclient.argument.ExecStackEntry;
import com.torrazo.richclient.argument.Operation;
import com.torrazo.richclient.cache.DataView;
import com.torrazo.richclient.cache.Field;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.RollbackCommand;
import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.data.ControlEnums;
import com.torrazo.richclient.data.MGData;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.data.sorting.SortAttributes;
import com.torrazo.richclient.event.EventConstants;
import com.torrazo.richclient.event.EventHandler;
import com.torrazo.richclient.event.EventHandlerPosition;
import com.torrazo.richclient.event.RtEvent;
import com.torrazo.richclient.offline.OfflineManager;
import com.torrazo.support.ImeParams;
import com.torrazo.support.Logger;
import com.torrazo.support.MiscUtils;
import com.torrazo.support.MagicConstants;
import com.torrazo.unipaas.PropertyDispatcher;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.KeyboardItem;
import com.torrazo.unipaas.link.UriLauncher;
import com.torrazo.unipaas.management.data.RowOperation;
import com.torrazo.unipaas.management.gui.BaseForm;
import com.torrazo.unipaas.management.gui.ControlProperty;
import com.torrazo.unipaas.management.task.TaskInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Stack;
import java.util.WeakHashMap;

/**
 * The engine's event loop. Events of the user (GUI thread) and of the server are queued and taken off by the worker
 * thread; each one is run through the handlers of its task chain and, when they let it through, carried out on the
 * task's data view and form, or sent to the server.
 */
public class EventsManager {

	private static final long WAIT_MS = 100L;

	private final LinkedList<RtEvent> queue = new LinkedList<RtEvent>();
	private RtEvent currentEvent;
	private RtEvent lastRtEvent;

	/** operations waiting for the events they raised (sent with server operations) */
	private ExecStack execStack = new ExecStack();
	/** operations the server asks the client to resume from */
	private ExecStack serverExecStack = new ExecStack();
	private ExecStack receivedExecStack = new ExecStack();
	private final Stack<Object[]> savedStates = new Stack<Object[]>();

	private CompMainPrgReader compMainPrg;
	private EventConstants.InteractionLevel interactionLevel = EventConstants.InteractionLevel.ALL;
	private final WeakHashMap<Task, Boolean> enteredTasks = new WeakHashMap<Task, Boolean>();

	private boolean stopExecution;
	private boolean endOfWork;
	private boolean ignoringEvents;
	private boolean waitForLock;
	private boolean blocked;
	private int updatesSuspended;
	private Task writing; // the task whose record suffix is writing its record
	private Task pressed; // the task of the last Window Hit (245), whose form a press without a control (564) was on
	private int gridRefreshDepth;
	/** when the outermost event the worker runs began; 0 while it waits for the user */
	private volatile long eventTime;

	public long getEventTime() {
		return eventTime;
	}

	public void initialize() {
		synchronized (queue) {
			queue.clear();
		}
		execStack = new ExecStack();
		serverExecStack = new ExecStack();
		receivedExecStack = new ExecStack();
		savedStates.clear();
		enteredTasks.clear();
		currentEvent = lastRtEvent = null;
		stopExecution = endOfWork = ignoringEvents = blocked = false;
		interactionLevel = EventConstants.InteractionLevel.ALL;
		ClientManager.getInstance().getEventManager().loadDefaults();
	}

	// ----------------------------------------------------------------- the queue

	public void addEvent(RtEvent evt) {
		addEvent(evt, false);
	}

	/**
	 * Queues an event; events of the user are dropped while the executor is blocked or doesn't interact.
	 */
	public void addEvent(RtEvent evt, boolean fromUser) {
		if (evt == null || (fromUser && (blocked || interactionLevel != EventConstants.InteractionLevel.ALL)))
			return;
		synchronized (queue) {
			int i = queue.size();
			while (i > 0 && queue.get(i - 1).getDispatchPriority().getCode() < evt.getDispatchPriority().getCode())
				i--;
			queue.add(i, evt);
			queue.notifyAll();
		}
	}

	public void submit(RtEvent evt) {
		addEvent(evt, true);
	}

	public void dispatch(RtEvent evt) {
		addEvent(evt, true);
	}

	public void addInternalEvent(TaskInfo task, int code) {
		RtEvent evt = new RtEvent((Task) task);
		evt.setInternalEvent(code);
		addEvent(evt);
	}

	public void addInternalEvent(ControlNode ctrl, int code) {
		RtEvent evt = new RtEvent(ctrl);
		evt.setInternalEvent(code);
		addEvent(evt, true);
	}

	public void dispatchItemEvent(ControlNode ctrl, int row, int code, boolean forced) {
		RtEvent evt = new RtEvent(ctrl, row, true);
		evt.setInternalEvent(code);
		evt.setForced(forced);
		addEvent(evt, true);
	}

	public void executeEvent(ControlProperty ctrl, int row, int code, boolean forced) {
		dispatchItemEvent((ControlNode) ctrl, row, code, forced);
	}

	public void execute(ControlProperty ctrl, int row, int code, boolean forced) {
		dispatchItemEvent((ControlNode) ctrl, row, code, forced);
	}

	/** the keyboard's Previous (62) or Next (63) editor action on a control, reported by the GUI */
	public void dispatchText(ControlProperty ctrl, int code, int row) {
		dispatchItemEvent((ControlNode) ctrl, row, code, false);
	}

	public void dispatchMultiSelect(ControlNode ctrl, int code, ArrayList<ControlProperty> selected) {
		RtEvent evt = new RtEvent(ctrl, selected, true);
		evt.setInternalEvent(code);
		addEvent(evt, true);
	}

	public void addKeyboardEvent(BaseForm form, ControlNode ctrl, GuiEnums.KeyModifier modifier, int keyCode, int start, int end,
			String text, ImeParams ime, boolean isActChar, String suggestedValue, int code) {
		addEvent(createKeyEvent(form, ctrl, modifier, keyCode, text), true);
	}

	public void handleKeyStroke(BaseForm form, ControlNode ctrl, GuiEnums.KeyModifier modifier, int keyCode, int start, int end,
			String text, ImeParams ime, boolean isActChar, String suggestedValue, int code) {
		addKeyboardEvent(form, ctrl, modifier, keyCode, start, end, text, ime, isActChar, suggestedValue, code);
	}

	public void processKey(BaseForm form, ControlNode ctrl, GuiEnums.KeyModifier modifier, int keyCode, int start, int end,
			String text, ImeParams ime, boolean isActChar, String suggestedValue, int code) {
		addKeyboardEvent(form, ctrl, modifier, keyCode, start, end, text, ime, isActChar, suggestedValue, code);
	}

	/** builds a system (keyboard) event for the control, or for the form's task when there is no control */
	public RtEvent createKeyEvent(BaseForm form, ControlProperty ctrl, GuiEnums.KeyModifier modifier, int keyCode, String text) {
		Task task = ctrl != null ? (Task) ctrl.getManager() : form != null ? (Task) form.getTaskContext() : null;
		RtEvent evt = new RtEvent(task, (ControlNode) ctrl);
		evt.setSystemEvent(new KeyboardItem(keyCode, modifier));
		evt.setMessage(text);
		return evt;
	}

	private RtEvent take(long timeout) {
		synchronized (queue) {
			if (queue.isEmpty() && timeout > 0 && !endOfWork) {
				try {
					queue.wait(timeout);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			return queue.isEmpty() ? null : queue.removeFirst();
		}
	}

	// ----------------------------------------------------------------- the loops

	/** runs the events of the user and of the server until the given level is closed */
	public void eventsLoop(MGData mgd) {
		RtEvent savedEvent = currentEvent;
		boolean savedStop = stopExecution;
		long savedTime = eventTime;
		eventTime = 0;
		try {
			while (!endOfWork && !mgd.getLoaded()) {
				RtEvent evt = take(WAIT_MS);
				if (evt != null)
					runQueued(evt);
			}
		} finally {
			currentEvent = savedEvent;
			stopExecution = savedStop;
			eventTime = savedTime;
		}
	}

	/** runs a batch task: its records one after the other, and the task's exit at the end of the data */
	public void nonInteractiveEventsLoop(MGData mgd, Task task) {
		RtEvent savedEvent = currentEvent;
		boolean savedStop = stopExecution;
		try {
			while (!endOfWork && !mgd.getLoaded()) {
				handleEvents(mgd, 0L);
				if (endOfWork || mgd.getLoaded())
					break;
				stopExecution = false;
				DataView dv = (DataView) task.getTableInfo();
				if (dv.getCurrRec() == null || !moveToRecord(task, dv.getCount() + 1)) {
					boolean failed = stopExecution;
					stopExecution = false;
					exitTask(task, failed ? MagicConstants.ExitCode.EXIT_DUE_TO_ERROR : MagicConstants.ExitCode.NORMAL);
					handleEvents(mgd, 0L);
					if (!mgd.getLoaded())
						mgd.markLoaded(); // the task ended its data, the level is done
				}
				PropertyDispatcher.flushEvents();
			}
		} finally {
			currentEvent = savedEvent;
			stopExecution = savedStop;
		}
	}

	/** runs the events waiting in the queue, waiting up to timeout ms for the first one */
	public void handleEvents(MGData mgd, long timeout) {
		RtEvent evt;
		while (!endOfWork && (mgd == null || !mgd.getLoaded()) && (evt = take(timeout)) != null) {
			runQueued(evt);
			timeout = 0L;
		}
	}

	public void processEvents(MGData mgd, long timeout) {
		handleEvents(mgd, timeout);
	}

	private void runQueued(RtEvent evt) {
		if (ignoringEvents)
			return;
		if (evt.isInitiated() || evt.getEventType() == 'S')
			lastRtEvent = evt;
		if (evt.getInternalEventCode() != 564) // a Window Hit's form is for the press queued with it (ClientEventHandler.processSelection)
			pressed = null;
		stopExecution = false;
		boolean outermost = eventTime == 0;
		if (outermost)
			eventTime = MiscUtils.currentTimeOffset();
		try {
			handleEvent(evt, false);
		} catch (RuntimeException e) {
			Logger.getInstance().error(e);
			ClientManager.getInstance().handleException(e);
		}
		PropertyDispatcher.flushEvents();
		if (outermost)
			eventTime = 0;
	}

	public void setEndOfWork(boolean endOfWork) {
		this.endOfWork = endOfWork;
		synchronized (queue) {
			queue.notifyAll();
		}
	}

	/** a modal task was called: run its level until it is closed */
	public void addMgData(MGData mgd) {
		eventsLoop(mgd);
	}

	public void addMgData(MGData mgd, Task task) {
		nonInteractiveEventsLoop(mgd, task);
	}

	// ----------------------------------------------------------------- handling

	/**
	 * Runs an event now: its handlers, then what the event does.
	 * 
	 * @param keepStop
	 *            whether a stop of the execution raised by the event remains for the caller
	 */
	public void handleEvent(RtEvent evt, boolean keepStop) {
		RtEvent saved = currentEvent;
		boolean savedStop = stopExecution;
		currentEvent = evt;
		try {
			MGData active = MGDataRegistry.getInstance().getActiveMGData();
			if (evt.getTask() == null && active != null)
				evt.setTask(active.getCurrentTask()); // events of no task go to the current one
			if (evt.getTask() != null)
				dispatchEvent(evt);
		} finally {
			currentEvent = saved;
			if (!keepStop)
				stopExecution = savedStop;
		}
	}

	public void handleInternalEvent(RtEvent evt, boolean keepStop) {
		handleEvent(evt, keepStop);
	}

	public void handleInternalEvent(TaskInfo task, int code) {
		if (task != null)
			handleEvent(createEvent((Task) task, code, MagicConstants.ExitCode.NORMAL), true);
	}

	public void handleInternalEvent(TaskInfo task, int code, boolean repaint) {
		handleTaskEvent((Task) task, code, repaint);
	}

	/** runs an internal event of the task, repainting its form afterwards when asked to */
	public void handleTaskEvent(Task task, int code, boolean repaint) {
		handleInternalEvent(task, code);
		if (repaint && !stopExecution && task.getForm() != null)
			task.repaintForm(false);
	}

	public void handleEventWithSubType(Task task, int code, MagicConstants.ExitCode exitCode) {
		handleEvent(createEvent(task, code, exitCode), true);
	}

	public void executeTaskWithExit(Task task, int code, MagicConstants.ExitCode exitCode) {
		handleEventWithSubType(task, code, exitCode);
	}

	public void executeTask(TaskInfo task, int code) {
		handleInternalEvent(task, code);
	}

	public void executeTask(Task task, int code, boolean repaint) {
		handleTaskEvent(task, code, repaint);
	}

	public void startTask(TaskInfo task, int code) {
		handleInternalEvent(task, code);
	}

	/** runs a control's internal event (control prefix, suffix ...) now */
	public void execute(ControlNode ctrl, int code) {
		RtEvent evt = new RtEvent(ctrl);
		evt.setInternalEvent(code);
		handleEvent(evt, true);
	}

	/** @return the operation index at which the server asks to resume the given operation's handler, or -1 */
	public int execute(Operation oper, boolean pop) {
		return indexOfOperation(oper, pop);
	}

	private RtEvent createEvent(Task task, int code, MagicConstants.ExitCode exitCode) {
		RtEvent evt = new RtEvent(task);
		evt.setInternalEvent(code);
		evt.setExitMode(exitCode);
		return evt;
	}

	/** the task prefix and the first record of a task that starts */
	public void handleTaskStart(boolean async, Task task) {
		enterTask(task);
	}

	public void handleFormEntry(TaskInfo task) {
		enterTask((Task) task);
	}

	private void enterTask(Task task) {
		if (task == null || enteredTasks.containsKey(task))
			return;
		enteredTasks.put(task, Boolean.TRUE);
		handleInternalEvent(task, 1001);
		if (!stopExecution)
			task.enterFirstRecord();
	}

	private void dispatchEvent(RtEvent evt) {
		Task task = evt.getTask();
		int code = evt.getInternalEventCode();
		if (code == 245)
			pressed = task;
		if (isGuiCode(code)) {
			handleGuiEvent(evt, task, code);
			return;
		}
		if (!runHandlers(evt) || stopExecution)
			return;
		switch (evt.getEventType()) {
		case 'I':
			runInternal(evt, task, code);
			break;
		case 'S':
			int action = translateToInternalEvent(task, evt.getSystemEvent(), true);
			if (action > 0 && evt.getView() == null) { // a key of the form (Back): the field is left first, as when a button is tapped
				ControlNode left = ClientController.getFocusedControl();
				if (left != null)
					execute(left, 1006);
			}
			if (action > 0 && !stopExecution) {
				RtEvent internal = new RtEvent(task, evt.getView());
				internal.setInternalEvent(action);
				handleEvent(internal, true);
			}
			break;
		case 'M': // a program of a menu: the server runs it (the item's uid, its menu's component)
			sendToServer(task, CommandFactory.createSizedCommand(task.getTaskId(), evt.getProgramItem().getId(), evt.getProgramItem().getMenu().getId()));
			break;
		case 'O':
			Holder<String> error = new Holder<String>(null);
			UriLauncher.launch(evt.getTaskDefinitionId(), evt.getUserFlag(), evt.getCategory(), error);
			if (error.value != null)
				task.showError(error.value);
			break;
		default:
			break;
		}
	}

	/**
	 * Runs the handlers that match the event, from its task up the task chain, as long as they let it through.
	 * 
	 * @return whether the event goes on to what it does by itself
	 */
	private boolean runHandlers(RtEvent evt) {
		EventHandlerPosition position = new EventHandlerPosition();
		position.start(evt);
		EventHandler handler;
		while ((handler = position.getNext()) != null) {
			EventHandler.Result result = handler.execute(evt, false, false);
			if (!result.isRepeat() || stopExecution)
				return false;
		}
		return true;
	}

	private static boolean isGuiCode(int code) {
		return code == 242 || code == 572 || code == 560 || (code >= 2000 && code < 2100);
	}

	/** events reported by the GUI: they become moves, focus changes, values and the control's own event */
	private void handleGuiEvent(RtEvent evt, Task task, int code) {
		ControlNode ctrl = evt.getView();
		switch (code) {
		case 242:
		case 2001: // control hit: the row, the focus, then the control's own event
			if (ctrl == null)
				break;
			int row = evt.getPriority();
			boolean otherRow = isOtherRow(task, ctrl, row);
			ControlNode focused = ClientController.getFocusedControl();
			if (focused != null && (focused != ctrl || otherRow)) // the field is left before its record (a column's cells are one control)
				execute(focused, 1006);
			if (stopExecution || otherRow && !moveToRecord(task, row))
				break;
			if (focused != ctrl || otherRow)
				execute(ctrl, 1005);
			RtEvent own = new RtEvent(ctrl);
			if (!stopExecution && !ctrl.isButton() && own.getEventType() != '\0') // a button (or link) raises it when clicked (2005)
				handleEvent(own, true);
			break;
		case 2004: // timer
			MGData mgd = MGDataRegistry.getInstance().getMGData(evt.getRowIndex());
			if (mgd != null && !mgd.getLoaded()) {
				evt.setTimerData(evt.getSeconds(), evt.getRowIndex(), evt.isTimedOut());
				runHandlers(evt);
			}
			break;
		case 2005: // a value selected or typed in the control; a button raises its own event
			if (ctrl == null)
				break;
			ControlNode left = ClientController.getFocusedControl(); // the field is left first, as when another one is tapped
			int at = evt.getPriority(); // a cell of another row: its record first, as a hit on it (2001)
			boolean otherRec = isOtherRow(task, ctrl, at);
			if (left != null && (left != ctrl || otherRec)) // a check box too: the text typed before it is kept
				execute(left, 1006);
			if (ctrl.isButton()) {
				RtEvent raised = new RtEvent(ctrl);
				if (!stopExecution && raised.getEventType() != '\0')
					handleEvent(raised, true);
			} else if (!stopExecution && (!otherRec || moveToRecord(task, at)) && ctrl.applyText(evt.getMessage(), true))
				execute(ctrl, 544);
			else if (stopExecution) // the field (or the record) was not left: the control shows its record's value again
				ctrl.refreshOrRedraw();
			break;
		case 572:
			if (ctrl != null)
				execute(ctrl, 544);
			break;
		case 2006: // the rows a page of the table shows
			task.getForm().setVisibleRowCount(evt.getPriority());
			break;
		case 2007: // the table asks for the rows of its page from the given one on; the text being typed stays
			((FormControl) task.getForm()).refreshPage(evt.getPriority(), evt.isDeferred());
			if (evt.getGui() != null)
				PropertyDispatcher.applyOption(evt.getGui().getRichType(), evt.getGui().getIndex(), evt.getGui().name);
			break;
		case 2002: // a tap on a column's header: the view is sorted by the field of the column's control and read again
			ControlProperty cell = ctrl == null ? null : ctrl.findColumnControl();
			if (cell == null || cell.getDataField() == null)
				break;
			SortAttributes sort = new SortAttributes();
			sort.setId(cell.getDataField().getFieldIndex() + 1);
			sort.setAscending(evt.getPriority() == 0);
			task.getDataSender().execute(CommandFactory.createAddUserSortCommand(task.getTaskId(), sort));
			handleInternalEvent(task, 295);
			PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.CHANGE_COLUMN_SORT_MARK, ctrl, evt.getPriority(), false);
			break;
		case 2020: // a tap on a date or time control with a picker (TextBoxHandler)
			if (ctrl != null)
				ctrl.openDatePicker(evt.getPriority());
			break;
		case 2021: // a tap on a text control with an edit dialog
			if (ctrl != null)
				ctrl.openEditDialog(evt.getPriority());
			break;
		default: // the control's display is refreshed
			if (ctrl != null)
				ctrl.refreshOrRedraw();
			else if (task.getForm() != null)
				task.repaintForm(false);
			break;
		}
	}

	/** what an internal event does once its handlers let it through */
	private void runInternal(RtEvent evt, Task task, int code) {
		DataView dv = (DataView) task.getTableInfo();
		switch (code) {
		case 13:
		case 14:
		case 42:
		case 393:
			exitTask(task, evt.isExitDueToError() ? MagicConstants.ExitCode.EXIT_DUE_TO_ERROR : MagicConstants.ExitCode.NORMAL);
			break;
		case 28:
			Task root = task;
			while (root.getParentTask() != null)
				root = root.getParentTask();
			exitTask(root, MagicConstants.ExitCode.NORMAL);
			break;
		case 30:
		case 31:
		case 32:
			char mode = code == 30 ? 'M' : code == 31 ? 'C' : 'E';
			if (task.isModeAllowed(mode))
				task.changeMode(mode);
			break;
		case 33:
			if (dv.getCurrRec() != null)
				dv.saveCurrRec(false, false);
			if (evt.isRollbackOnCancel() && task.getDataSender().hasLocalData()) // its data view reads the record again (Task.cancelEdit)
				task.getDataSender().getDataView().execute(CommandFactory.createEventCommand(task.getTaskId(), 293));
			if (task.getForm() != null) { // the controls, and the form's own properties given by an expression (title, colour), from the record given back
				task.repaintForm(false);
				task.getForm().reinitIfNeeded();
			}
			if (evt.isCancelIsQuit())
				exitTask(task, MagicConstants.ExitCode.CANCEL_IS_QUIT);
			break;
		case 36:
			deleteLine(task, dv);
			break;
		case 37:
			createLine(task, dv);
			break;
		case 62:
		case 63:
			moveToField(evt.getView(), code == 63 ? ControlEnums.Direction.FORE : ControlEnums.Direction.BACK);
			break;
		case 64:
		case 65:
			moveToRecord(task, dv.getCount() + (code == 65 ? 1 : -1));
			break;
		case 66:
		case 67:
			int rows = task.getForm() != null ? Math.max(1, ((FormControl) task.getForm()).getRowsCount()) : 1;
			moveToRecord(task, dv.getCount() + (code == 67 ? rows : -rows));
			break;
		case 70: // the first and last rows of the screen
		case 71:
			int screenRows = task.getForm() != null ? Math.max(1, ((FormControl) task.getForm()).getRowsCount()) : 1;
			moveToRecord(task, dv.getColumnCount() + (code == 71 ? screenRows - 1 : 0));
			break;
		case 72:
		case 73:
			moveToRecord(task, code == 72 ? Integer.MIN_VALUE : Integer.MAX_VALUE);
			break;
		case 545: // a subform control is shown: its task is asked for
			if (evt.getView() != null)
				sendToServer(task, CommandFactory.createIndexCommand(task.getTaskId(), evt.getView().getRunContext().indexOfControl(evt.getView())));
			break;
		case 295:
			// a changed or new current record is written first, as a move runs its suffix; a refused one stays
			// and stays current: LocateTask finds its cached position by its id
			boolean keep = dv.getCurrRec() != null && dv.getCurrRec().isModified();
			if (dv.getCurrRec() != null)
				handleInternalEvent(task, 1004);
			if (stopExecution)
				break;
			// the current record's row: the rows before it are read too
			int locate = (keep || evt.isRefreshViewUseCurrentRow()) && dv.getCurrRec() != null ? dv.getCount() + 1 : 0;
			task.getDataSender().execute(CommandFactory.createLocateWithParamsCommand(task.getTaskId(), 295,
					keep ? dv.getCurrRec().getId() : 0, evt.getCache(), locate));
			// the table shows the records of the answer, its items count and the current record
			if (task.getForm() != null && ((FormControl) task.getForm()).hasTableControl())
				((FormControl) task.getForm()).refreshTable('F');
			if (!stopExecution && dv.getCurrRec() != null)
				handleInternalEvent(task, 1003);
			if (dv.getCurrRec() != null) // the record as entered, as a move keeps it (moveToRecord)
				dv.syncPendingRec();
			break;
		case 165: // Locate Next goes to the task's data view: the server's, or the local one (DataViewCommandFactory: NoOpTask)
			task.getDataSender().execute(CommandFactory.createEventCommand(task.getTaskId(), code));
			break;
		case 34:
		case 122:
		case 123:
		case 125:
			// a local task's offline server (command3.CommandFactory) knows none of them; its data view answers 122
			// only with a typed search text (SearchCommand), 123 and 125 not at all
			if (code == 34 || !(ClientBootstrap.connectorFor(task) instanceof OfflineManager))
				sendToServer(task, CommandFactory.createEventCommand(task.getTaskId(), code));
			break;
		case 564:
			// a press that no handler took: the control's own long press goes on at its row (GuiCommandProcessor.processPressEvent);
			// with no control, the form's (one view: row 0) of the task of the Window Hit before it while that task runs, else
			// of this task; a hit serves one press
			PropertyDispatcher.dispatchEvent(GuiEnums.ControlCommand.PROCESS_PRESS_EVENT,
					evt.getView() != null ? evt.getView() : (pressed != null && pressed.isReady() ? pressed : task).getForm(),
					evt.getView() != null ? evt.getPriority() : 0, (Object) null);
			pressed = null;
			break;
		case 387:
			sendToServer(task, CommandFactory.createBoundCommand(task.getTaskId(), RollbackCommand.RollbackType.ROLLBACK));
			break;
		case 1004:
			// the record suffix: a changed record goes to the view's modified records and is written in the open
			// transaction, one record at a time (DataView.getFirstOldRec); once written it has no operation left
			if (dv.getCurrRec() != null && dv.getCurrRec().isModified()
					&& dv.getCurrRec().getCursor() != RowOperation.NONE) {
				// a refused write's own handling (the view's recovery move, the task's stop) runs the suffix again:
				// the record is not written twice, and it stays current (the suffix fails)
				if (writing == task) {
					stopExecution = true;
					break;
				}
				writing = task;
				try {
					dv.flush();
					task.getChunkReader().executeLocalUpdates(false, 'P', false);
				} finally {
					writing = null;
				}
			}
			break;
		case 1005:
			if (evt.getView() != null) {
				ClientController.setCurrentForm(task, evt.getView());
				com.torrazo.unipaas.ClientManager.setFocusControl(evt.getView(), -1); // the GUI focus follows, as in moveToField
			}
			break;
		case 1006: // leaving a text control: the text typed in it goes to its field; a text it refuses stops what follows
			if (evt.getView() != null && evt.getView().isText()
					&& !evt.getView().applyText(com.torrazo.unipaas.ClientManager.getControlText(evt.getView()), true))
				stopExecution = true;
			break;
		default: // the event has its handlers only; an editing action edits its text control
			if (code < 1000 && evt.getView() != null && evt.getView().isText())
				com.torrazo.unipaas.ClientManager.inputHandler.handleKeyEvent(evt.getView(), code, evt.getMessage(), null);
			break;
		}
	}

	/** stops the task; the outermost task that stops sends its exit (or abort) to the server */
	private void exitTask(Task task, MagicConstants.ExitCode exitCode) {
		if (task.stop(true, false, false)) {
			Task parent = task.getParentTask();
			if (parent == null || !parent.isExecuting())
				task.endTask(exitCode != MagicConstants.ExitCode.EXIT_DUE_TO_ERROR, false);
		}
	}

	/** whether the row is a cell of a table column on a row other than the current record's (a column's cells are one control) */
	private static boolean isOtherRow(Task task, ControlNode ctrl, int row) {
		return row >= 0 && ctrl.getNextNode() != null && row != ((DataView) task.getTableInfo()).getCount();
	}

	/**
	 * Moves the task to the record at the index (Integer.MIN_VALUE: first, Integer.MAX_VALUE: last); the record suffix
	 * of the record left is run by the data view, the record prefix of the new one here.
	 * 
	 * @return whether the task moved to another record
	 */
	private boolean moveToRecord(Task task, int index) {
		DataView dv = (DataView) task.getTableInfo();
		Object before = dv.getCurrRec(), top = dv.getFirstRec();
		try {
			dv.setFieldValues(index, true, false, true, Integer.MIN_VALUE);
			if (dv.getCurrRec() != before) // the fields read the record moved to, and the form shows it in its row
				dv.getFieldsTab2().markAllRefresh(false, false);
			FormControl form = (FormControl) task.getForm();
			int row = form != null && form.hasTableControl() ? form.getCurrentRecordRow() : 0;
			if (form != null && row >= form.getRowsCount()) // a row past the table's items: they grow to the records loaded, as the page refresh does
				form.setItemsCount(dv.getTotal() - dv.getColumnCount(), true);
			// the view was read again (First after a kept View Refresh): each row shows its record, as after the refresh
			if (dv.getFirstRec() != top && form != null && form.hasTableControl())
				form.refreshTable('F');
			else if (dv.getCurrRec() != before && form != null && !form.hasTableControl()) // no row to show it in: the fields and the controls' properties from the record
				form.refreshTable('R');
			else if (dv.getCurrRec() != before && form != null)
				form.refreshRows(row, false, true);
			if (dv.getCurrRec() != before && form != null) // the form's own properties given by an expression (title, colour) from the record
				form.reinitIfNeeded();
		} catch (Exception e) { // out of the data, or the record suffix failed
			return false;
		}
		if (stopExecution || dv.getCurrRec() == null || dv.getCurrRec() == before)
			return false;
		handleInternalEvent(task, 1003);
		if (dv.getCurrRec() != null) // the record as entered, whose values Cancel (33) gives back, as DataView.gotoRec keeps it
			dv.syncPendingRec();
		return !stopExecution;
	}

	private void createLine(Task task, DataView dv) {
		if (!task.isModeAllowed('C'))
			return;
		boolean emptyView = dv.isEmptyDataview() && dv.getCurrRec() != null; // its record is the new one
		int index;
		try {
			index = emptyView ? 0 : dv.addRecord(true, false);
		} catch (Exception e) {
			return;
		}
		if (index < 0 || stopExecution)
			return;
		task.setMode('C');
		if (emptyView) {
			dv.getCurrRec().setModeAndInit(RowOperation.NONE);
			dv.checkWriteLock();
		}
		if (task.getForm() != null)
			task.repaintForm(true);
		handleInternalEvent(task, 1003);
	}

	private void deleteLine(Task task, DataView dv) {
		if (dv.getCurrRec() == null || !task.isModeAllowed('D'))
			return;
		char mode = task.getMode();
		task.setMode('D');
		handleInternalEvent(task, 1004);
		task.setMode(mode);
		if (stopExecution)
			return;
		dv.flush(); // the record goes to the modified records, as deleted
		dv.deleteCurrRec();
		// the deletion is written in the open transaction, one record at a time (DataView.getFirstOldRec)
		task.getChunkReader().executeLocalUpdates(false, 'P', false);
		// no record left: the empty table offers its row as when it opened (LocateController.focusRow); a local view is read
		// again, a server's view prepares its row (the table's first) at once and the deletion goes with the next request
		if (dv.getCurrRec() == null) {
			if (task.getDataSender().hasLocalData()) {
				handleInternalEvent(task, 295);
			} else {
				task.prepareEmptyRow();
				task.setRenderMode('R'); // in create mode (463 off) the row is no empty view: prepareLayout shows it again
				task.prepareLayout();
			}
			return;
		}
		if (task.getForm() != null)
			task.repaintForm(true);
		handleInternalEvent(task, 1003);
	}

	/** moves the focus to the next (or previous) control that can be entered */
	private void moveToField(ControlNode from, ControlEnums.Direction direction) {
		if (from == null)
			from = ClientController.getFocusedControl();
		if (from != null)
			execute(from, 1006); // the field is left with its value, as when another one is tapped
		if (stopExecution)
			return;
		ControlNode to = from == null ? null : from.getNeighbor(direction);
		for (int i = 0; to != null && to != from && !to.canMoveTo(true, false, false) && i < 1000; i++)
			to = to.getNeighbor(direction);
		if (to == null || to == from)
			return;
		ClientController.setCurrentForm(to.getTask(), to);
		com.torrazo.unipaas.ClientManager.setFocusControl(to, 0);
	}

	private void sendToServer(Task task, Command command) {
		ClientManager.getInstance().dispatchAction(task.getTaskContainer().getDataItems(), command, null, task);
	}

	/**
	 * @return the internal event the keyboard table maps the key to, 0 if none (disabled actions are skipped when
	 *         enabledOnly)
	 */
	public int translateToInternalEvent(Task task, KeyboardItem key, boolean enabledOnly) {
		ArrayList<KeyboardItem> items = key == null ? null
				: ClientManager.getInstance().getEventManager().getKeyboardItems(key.getKeyCode(), key.getModifier());
		if (items != null) {
			for (KeyboardItem item : items) {
				int action = item.getExtraData();
				if (!enabledOnly || task == null || task.getStateManager() == null || task.getStateManager().isItemFlagged(action))
					return action;
			}
		}
		return 0;
	}

	/** the containers of the control that the focused control is not in */
	public void collectAncestors(ArrayList<ControlProperty> ancestors, ControlNode lastFocused, ControlNode ctrl) {
		for (ControlProperty parent = ctrl.getParentControl(true); parent != null; parent = parent.getParentControl(true)) {
			if (!(parent instanceof ControlNode) || lastFocused == null || !lastFocused.isDescendantOf((ControlNode) parent))
				ancestors.add(parent);
		}
	}

	/** opens an URL from the task */
	public void navigate(Task task, String url) {
		if (url.equals(ClientManager.getInstance().getApplicationUrl())) { // the errors local data operations collected
			ClientManager.getInstance().getLayoutCache().getConsole().show();
			return;
		}
		Holder<String> error = new Holder<String>(null);
		UriLauncher.launch(url, false, GuiEnums.WindowShowState.SHOW_NORMAL, error);
		if (error.value != null && task != null)
			task.showError(error.value);
	}

	/** whether the record the data view writes is the one of the task's running record suffix */
	public boolean executeCheck(Task task) {
		return currentEvent != null && currentEvent.getInternalEventCode() == 1004 && currentEvent.getTask() == task;
	}

	public void finishTransaction(boolean repaint, boolean updateActions) {
		Task task = ClientManager.getInstance().getCurrentTask();
		if (task == null)
			return;
		if (repaint && task.getForm() != null)
			task.repaintForm(false);
		if (updateActions)
			task.updateModeActions();
	}

	// ----------------------------------------------------------------- execution stacks

	public ExecStack getExecStack() {
		return execStack;
	}

	/** starts fresh execution stacks (for a nested execution), kept until popExecStack */
	public void pushExecStack() {
		savedStates.push(new Object[] { execStack, serverExecStack });
		execStack = new ExecStack();
		serverExecStack = new ExecStack();
	}

	public void popExecStack() {
		if (!savedStates.isEmpty()) {
			Object[] state = savedStates.pop();
			execStack = (ExecStack) state[0];
			serverExecStack = (ExecStack) state[1];
		}
	}

	public void pushExecutionStacks() {
		pushExecStack();
	}

	public void popExecutionStacks() {
		popExecStack();
	}

	/** a handler runs inside an expression: its stacks and stop state are its own */
	public void beginExecution() {
		pushExecStack();
		savedStates.push(new Object[] { Boolean.valueOf(stopExecution) });
		stopExecution = false;
	}

	public void endExecution() {
		if (!savedStates.isEmpty())
			stopExecution = (Boolean) savedStates.pop()[0];
		popExecStack();
	}

	/** an operation waits for the event it raises */
	public void setWaitingFor(String taskId, String handlerId, int operIdx) {
		execStack.push(taskId, handlerId, operIdx);
	}

	public void waitForResponse() {
		if (!execStack.isEmpty())
			execStack.pop();
	}

	public void addExecStackEntry(String taskId, String handlerId, int operIdx) {
		receivedExecStack.push(taskId, handlerId, operIdx);
	}

	/** the entries were read top first */
	public void startExecStack() {
		receivedExecStack.reverse();
	}

	public void endExecStack() {
		serverExecStack = receivedExecStack;
		receivedExecStack = new ExecStack();
	}

	/**
	 * @return the index of the operation to resume at when the top of the server's stack is in the operation's handler,
	 *         else -1
	 */
	public int indexOfOperation(Operation oper, boolean pop) {
		if (oper == null || serverExecStack.isEmpty())
			return -1;
		ExecStackEntry top = (ExecStackEntry) serverExecStack.getStack().peek();
		String taskId = oper.getTaskId();
		boolean sameTask = top.getTaskId().equals(taskId) || top.getTaskId().equals(MGDataRegistry.getInstance().resolveName(taskId));
		if (!sameTask || !top.getHandlerId().equals(oper.getHandlerId()))
			return -1;
		if (pop)
			serverExecStack.pop();
		return top.getOperIdx();
	}

	// ----------------------------------------------------------------- state

	public boolean isStopExecution() {
		return stopExecution;
	}

	public void setStopExecution(boolean stop) {
		stopExecution = stop;
	}

	public void setStopRequested(boolean stop) {
		stopExecution = stop;
	}

	public boolean isDone() {
		return stopExecution;
	}

	public boolean isRunning() {
		return stopExecution;
	}

	public void setRefreshRequired(boolean stop) {
		stopExecution = stop;
	}

	/** stopped, or inside an update that must not trigger more */
	public boolean isBusy() {
		return stopExecution || updatesSuspended > 0;
	}

	public void setBusy(boolean busy) {
		stopExecution = busy;
	}

	/** no handler runs until setBusy(false) */
	public void pause() {
		stopExecution = true;
	}

	public void suspendUpdates() {
		updatesSuspended++;
	}

	public void resumeUpdates() {
		if (updatesSuspended > 0)
			updatesSuspended--;
	}

	public boolean isIgnoringEvents() {
		return ignoringEvents;
	}

	public void setIgnoringEvents(boolean ignore) {
		ignoringEvents = ignore;
	}

	public void setAllowEvents(boolean allow) {
		ignoringEvents = !allow;
	}

	public boolean isWaitForLock() {
		return waitForLock;
	}

	public void setWaitForLock(boolean wait) {
		waitForLock = wait;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public EventConstants.InteractionLevel getInteractionLevel() {
		return interactionLevel;
	}

	public void setInteractionLevel(EventConstants.InteractionLevel level) {
		interactionLevel = level;
	}

	public void beginGridRefresh() {
		gridRefreshDepth++;
	}

	public void endGridRefresh() {
		if (gridRefreshDepth > 0)
			gridRefreshDepth--;
	}

	public boolean isFormRefreshAllowed() {
		return gridRefreshDepth == 0;
	}

	public boolean isSessionActive() {
		return ClientManager.getInstance().isSessionActive();
	}

	public RtEvent getCurrentEvent() {
		return currentEvent;
	}

	public RtEvent getLastRtEvent() {
		return lastRtEvent;
	}

	/** @return the task of the event being handled, or null */
	public Task getCurrentTask() {
		return currentEvent != null ? currentEvent.getTask() : null;
	}

	public Task getCurrTask() {
		return getCurrentTask();
	}

	public ControlNode getCurrentControl() {
		return ClientController.getFocusedControl();
	}

	public Field getCurrentField() {
		ControlNode ctrl = getCurrentControl();
		return ctrl != null ? (Field) ctrl.getDataField() : null;
	}

	/** the client's context (its last focused task) */
	public ClientManager getCurrentContext() {
		return ClientManager.getInstance();
	}

	public CompMainPrgReader getCompMainPrg() {
		return compMainPrg;
	}

	public void setCompMainPrg(CompMainPrgReader compMainPrg) {
		this.compMainPrg = compMainPrg;
	}

	public CompMainPrgReader getMainTaskIds() {
		return compMainPrg;
	}
}
