/*
 * Holds one recompute rule parsed from XML: an entry field that triggers it, the dependent fields,
 * links and object links, and the sub-form tasks that refresh with it. refill reads the first
 * <fld> opening tag for the entry and mode, then nested tags until </fld>. execute either
 * recomputes everything on the client and refreshes ready sub-tasks, or sends an indexed flag
 * command to the server and then runs the pending sub-form tasks.
 */
package com.torrazo.richclient.argument;

import android.util.SparseArray;

import com.torrazo.markup.XmlCursor;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.CommandQueue;
import com.torrazo.richclient.ServerConnection.TaskMode;
import com.torrazo.richclient.cache.DataView;
import com.torrazo.richclient.cache.Field;
import com.torrazo.richclient.cache.FieldsTable;
import com.torrazo.richclient.cache.Record;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.data.TaskQueue;
import com.torrazo.richclient.files.FlowMonitorQueue;
import com.torrazo.richclient.session.ServerConnection;
import com.torrazo.support.Logger;
import com.torrazo.support.XmlLoader;
import com.torrazo.unipaas.management.gui.PropTable;
import com.torrazo.unipaas.management.task.TaskInfo;

import java.util.ArrayList;

/**
 * Contains recompute data: which item should be recomputed and how
 *
 */
public class Recompute {

	private Task task;
	private ArrayList<Task> pendingTasks;

	/**
	 * A mixed list of Field, LinkBase and ObjectLink entries in parsed order; execute dispatches
	 * on the runtime type.
	 */
	@SuppressWarnings("rawtypes")
	private ArrayList items;

	private boolean subFormRecomp;
	private boolean hasLinkRecomputes;

	// value of the recompute_by attribute
	public enum RecomputeMode {

		CLIENT('C'), SERVER_ON_CHANGE('O');

		private int code;
		private static SparseArray<RecomputeMode> valueMap;

		/**
		 * Enum constants are constructed before static field initializers run, so a map assigned
		 * in an initializer would not exist yet when the constructor registers each code; creating
		 * it lazily avoids that.
		 */
		private static SparseArray<RecomputeMode> getValueMap() {
			if (valueMap == null) {
				synchronized (RecomputeMode.class) {
					if (valueMap == null) {
						valueMap = new SparseArray<RecomputeMode>();
					}
				}
			}
			return valueMap;
		}

		private RecomputeMode(int code) {
			this.code = code;
			getValueMap().put(code, this);
		}

		/**
		 * Codes are character values, so 'C' gives CLIENT; an unknown character gives null, and a
		 * null mode is then treated as a server mode by execute and isServer.
		 */
		public static RecomputeMode fromCode(int code) {
			return getValueMap().get(code);
		}

	}

	public RecomputeMode mode;

	// field that triggers the recompute
	private Field entry;
	private boolean firstField = true;

	private PropTable propertiesPanel;
	private PropTable controlPanel;

	public Field getEntry() {
		return entry;
	}

	public void setEntry(Field entry) {
		this.entry = entry;
	}

	public void refill(DataView caller, Task task) {
		setTask(task);
		firstField = true;

		XmlCursor buf = ClientManager.getInstance().getTextBuffer();
		String tag = buf.getTagName();
		// Stops when parseTag returns false: at </fld>, which is skipped, or at an unrecognized
		// tag, which is logged.
		while (parseTag(buf, tag, caller))
			tag = buf.getTagName();
	}

	public RecomputeMode getMode() {
		return mode;
	}

	public void setMode(RecomputeMode mode) {
		this.mode = mode;
	}

	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	private boolean parseTag(XmlCursor buf, String tag, DataView caller) {
		if (tag.equals("fld"))
			if (firstField) {
				// fillData reads firstField to pick its terminator, so the flag may only be
				// cleared after it returns: the first <fld> is an opening tag ending at '>', and
				// later ones are self-closing.
				fillData(buf, caller);
				firstField = false;
			} else
				fillData(buf, caller);
		else if (tag.equals("link"))
			fillLink(buf, caller);
		else if (tag.equals("control")) {
			if (controlPanel == null)
				controlPanel = new PropTable();
			controlPanel.loadControls(getTask());
			// A virtual entry without a formatter is marked dirty only when the panel's owner is a
			// data control; the entry must already be set, so <control> has to follow the first
			// <fld>.
			if ((controlPanel.getOwner() != null) && controlPanel.getOwner().isDataCtrl() && getEntry().isVirtual())
				if (!getEntry().hasFormatter())
					getEntry().setDirty(true);
		} else if (tag.equals("propertiesForm")) {
			if (propertiesPanel == null)
				propertiesPanel = new PropTable();
			propertiesPanel.loadControls(getTask());
		} else if (tag.equals("/fld")) {
			// move buffer to the next tag
			buf.skipTag();
			return false;
		} else if (tag.equals("dcvalues")) {
			String data = buf.readElement();
			// fill the information from dcvalues
			LinkHandler handler = new LinkHandler(getTask());
			XmlLoader.parseXml(data, handler);
			addItem(handler.getLink());
		} else {
			Logger.getInstance().errorWithTrace(
					"There is no such tag in Recompute. Insert else if to "
							+ "Recompute.initInnerObjects for " + tag);
			return false;
		}
		// move buffer to the next tag
		return true;
	}

	private void addItem(Object object) {
		if (items == null)
			items = new ArrayList();
		items.add(object);
	}

	// reads a <link> element and adds the referenced link
	@SuppressWarnings("unchecked")
	private void fillLink(XmlCursor buf, DataView caller) {
		ArrayList<String> mem;
		int link;
		// The element ends at the next "/>" after the cursor; when no terminator is found, nothing
		// is read and the cursor does not move.
		int end = buf.getText().indexOf("/>", buf.getPosition());
		if ((end == -1) || (end >= buf.getText().length())) {
			Logger.getInstance().errorWithTrace("in Recompute.fillLink() out of bounds");
			return;
		} else {
			// Skips past the tag name so that the text up to the terminator splits into
			// alternating attribute name and value tokens.
			buf.advance(buf.readText(end).indexOf("link") + "link".length());
			mem = XmlCursor.splitTokens(buf.readText(end), "\"");
			for (int i = 0; i < mem.size(); i += 2) {
				String param = mem.get(i);
				String val = mem.get(i + 1);
				if (param.equals("id")) {
					link = XmlCursor.parseInteger(val);
					addItem(caller.getTaskInstance().getLinks().get(link));
				} else {
					Logger.getInstance().errorWithTrace(
							"There is no such tag in Recompute class. Insert case to "
									+ "Recompute.fillLink for " + param);
				}
			}
			// move buffer to the next tag: 2 is the length of '/>'
			buf.setPosition(end + "/>".length());
		}
	}

	// reads a <fld> element
	@SuppressWarnings("unchecked")
	private void fillData(XmlCursor buf, DataView caller) {
		ArrayList<String> mem;
		// The first field element ends at '>' because it wraps the nested tags, while later ones
		// end at "/>"; the cursor is then set just past whichever terminator was found.
		int end = buf.getText().indexOf((firstField ? ">" : "/>"), buf.getPosition());
		if ((end == -1) || (end >= buf.getText().length())) {
			Logger.getInstance().errorWithTrace("in Command.FillData() out of bounds");
			return;
		} else {
			buf.advance(buf.readText(end).indexOf("fld") + "fld".length());
			mem = XmlCursor.splitTokens(buf.readText(end), "\"");

			initElements(mem, caller);

			if (firstField) // move buffer past '>'
				buf.setPosition(end + 1);
			else
				// move buffer to the next tag: 2 is the length of '/>'
				buf.setPosition(end + "/>".length());
		}

	}

	@SuppressWarnings("unchecked")
	private void initElements(ArrayList<String> mem, DataView caller) {
		int value;
		for (int i = 0; i < mem.size(); i += 2) {
			String param = mem.get(i);
			String val = mem.get(i + 1);
			// Because firstField flips only after this method returns, all attributes of the first
			// element describe the entry; ids in later elements are dependent fields, which are
			// cleared and then queued.
			if (param.equals("id")) {
				Field e;
				value = XmlCursor.parseInteger(val);
				e = (Field) caller.getField(value);
				if (firstField) {
					setEntry(e);
					getEntry().setClientView(this);
				} else {
					e.clearState();
					addItem(e);
				}
			} else if (param.equals("recompute_by")) {
				setMode(RecomputeMode.fromCode(val.charAt(0)));
			} else if (param.equals("sub_form_recomp")) {
				// Only the presence of these attributes turns the flags on; their values are not
				// read.
				subFormRecomp = true;
			} else if (param.equals("has_link_recomputes")) {
				hasLinkRecomputes = true;
			} else if (param.equals("name")) {// not need anything from it
			} else {
				Logger.getInstance().errorWithTrace(
						"There is no such tag in Recompute class. Insert case to "
								+ "Recompute.initElements for " + param);
			}
		}

	}

	@SuppressWarnings("unchecked")
	public void execute(Record caller) {
		boolean doCommand;
		CommandQueue queue = getTask().getTaskContainer()
				.getDataItems();

		try {
			// Tracking stays on for the whole recompute; the finally block turns it off and
			// reloads the db position, even when the server path throws.
			caller.setTrackable(true);

			// With no link recomputes, sub-tasks present and needsRefresh false, doCommand is
			// false and the client path runs even in a server mode.
			doCommand = hasLinkRecomputes || (getTask().hasSubTasks() && needsRefresh());

			if ((getMode() == RecomputeMode.CLIENT) || !doCommand) {
				try {
					// log the recompute
					FlowMonitorQueue.getInstance().addRecomputeTrace(getEntry().getVarName());

					if (propertiesPanel != null)
						propertiesPanel.applyFlags(false, false, false);
					if (controlPanel != null)
						controlPanel.applyFlags(false, false, false);
					if (items != null)
						for (int i = 0; i < items.size(); i++) {
							if (items.get(i) instanceof Field)
								recomputeEntry((Field) items.get(i), true);
							else if (items.get(i) instanceof LinkBase) {
								// recompute other entities in current view
								LinkBase link = (LinkBase) items.get(i);
								link.isSatisfied(caller);

								ArrayList<Field> le = ((FieldsTable) getTask().getTableInfo()
										.getFieldsTab()).getFieldsByLink(link
										.getId());
								// Link fields are rewritten with writing enabled and the lock
								// lifted; the earlier lock state is restored after the loop, and
								// writing is disabled again once the entity has been recomputed.
								caller.setWriteEnabled(true);

								boolean lockValue = caller.isLocked();
								caller.setLocked(false);
								for (int j = 0; j < le.size(); ++j) {
									// With forceCheck false, the value that isSatisfied already
									// wrote is set again rather than re-evaluated.
									this.recomputeEntry(le.get(j), false);

									caller.removeFlag(le.get(j).getFieldIndex(), (byte) 8);
									caller.removeFlag(le.get(j).getFieldIndex(), (byte) 4);
									caller.removeFlag(le.get(j).getFieldIndex(), (byte) 16);
									caller.clearFieldState(le.get(j).getFieldIndex());
								}
								caller.setLocked(lockValue);

								Field linkEntity = link.getEntity();
								if (linkEntity != null)
									recomputeEntry(linkEntity, false);

								caller.setWriteEnabled(false);
								caller.setFromDb(true);
							} else if (items.get(i) instanceof ObjectLink) {
								((ObjectLink) items.get(i)).evaluate(getTask(), caller);
							}
						}

					recomputeVisibleTasks();
				} catch (Exception e) {
					Logger.getInstance().errorWithTrace("in Recompute.execute(): " + e.getMessage());
				}
			} else {
				// for a sub form recompute the current row is saved first;
				// the command is sent to the server only when nothing was saved
				boolean result = subFormRecomp;
				// Skip-post is reset before the round trip, so only what happens during this call
				// decides which branch runs below.
				getTask().setSkipPost(false);

				if (subFormRecomp) {
					result = getTask().canReuseCache(true);
					if (result) {
						result = getTask().restoreFromCache(true);
					}
				}

				if (!result) {
					((DataView) getTask().getTableInfo()).getFieldsTab2().setInitialized(true);

					queue.add(CommandFactory.createIndexedFlagCommand(getTask()
							.getTaskId(), getEntry().getFieldIndex(),
							!getTask().hasSubTasks()));

					// only commands are sent, without appending of tasks
					ServerConnection
							.getInstance()
							.execute(
									TaskMode.TASKS_AND_COMMANDS);
				}

				if (getTask().isSkipPost()) {
					recomputeVisibleTasks();
				} else {

					// Server-side execution runs only when the client-side runs left the executor
					// idle; refresh marks are cleared in both cases.
					boolean success = executeTasksOnClient();

					if (success) {
						success = executeTasksOnServer();
					}
					getTask().clearRefreshMarks();
				}
			}
		} finally {
			caller.loadDbPos();
			caller.setTrackable(false);
		}
	}

	/**
	 * Moves to all possible tasks marked as ready that are visible
	 */
	private void recomputeVisibleTasks() {
		// Without sub-tasks nothing is refreshed; otherwise each task returned by
		// collectReadyTasks is refreshed in list order.
		if (getTask().hasSubTasks()) {
			ArrayList<Task> tasks = collectReadyTasks();
			for (Task task : tasks)
				getTask().refreshSubTask(task, true);
		}
	}

	private void recomputeEntry(Field e, boolean forceCheck) {
		// Non-virtual fields are left unchanged when the task mode is 'E' and the state manager
		// reports no environment update in query for the task's control index.
		if (!e.isVirtual() && (getTask().getMode() == 'E') && !ClientManager.getInstance().getStateManager().isEnvUpdateInQuery(getTask().getCtlIndex()))
			return;
		// skip entries that are being computed
		if (e.isComputing())
			return;

		// forceCheck re-evaluates the field; otherwise its current text and flag are set again, so
		// a value already written into the record is passed on without recalculation.
		if (forceCheck)
			e.updateValue(true);
		else
			e.setValue(e.getValueText(false), e.isFlagSet(), true, false, false);
		e.refreshField();
	}

	// load tasks from child view that depend on the entry
	private void loadPendingTasks() {
		// The scan runs only while the list is null, so once addTask has created it the child
		// tasks are never scanned; a child qualifies when its form has a subform control and it
		// refreshes on the entry's field index.
		if (pendingTasks == null) {
			pendingTasks = new ArrayList<Task>();
			Task t;

			TaskQueue childTasks = (getTask()).getChildTasks();
			if (childTasks != null) {
				for (int j = 0; j < childTasks.getSize(); ++j) {
					t = childTasks.getTask(j);
					if ((((FormControl) t.getForm()).getSubformCtrl() != null) && t.isRefreshOnField(getEntry().getFieldIndex())) {
						pendingTasks.add(t);
					}
				}
			}
		}
	}

	public void removeTask(Task task) {
		pendingTasks.remove(task);
	}

	public void addTask(Task task) {
		if (pendingTasks == null) {
			pendingTasks = new ArrayList<Task>();
		}
		if (!pendingTasks.contains(task)) {
			pendingTasks.add(task);
		}
	}

	// executes the ready pending tasks on the server
	private boolean executeTasksOnServer() {
		boolean ret = true;

		loadPendingTasks();
		// Stops at the first task whose execution leaves the executor busy, so later tasks are not
		// run in this pass.
		for (int i = 0; ret && (i < pendingTasks.size()); ++i) {
			Task t = pendingTasks.get(i);
			ControlNode cc = ((FormControl) t.getForm()).getSubformCtrl();

			if ((t.isReady()) && (!cc.isReadOnly()) && (cc.getFlagOrDefault(312, true))
					&& (!t.isDirty()) && t.isInStartProcess()) {
				ClientManager.getInstance().getExecutor().executeTask((TaskInfo)t, 1004);
				ret = !(ClientManager.getInstance().getExecutor().isBusy());
			}
		}

		((DataView) getTask().getTableInfo()).saveCurrAsSaved();

		return ret;
	}

	private boolean needsRefresh() {
		// When this is not a sub-form recompute the result is true regardless; a sub-form
		// recompute needs at least one ready pending task.
		boolean ret = !subFormRecomp;
		if (collectReadyTasks().size() > 0) {
			ret = true;
		}
		return ret;
	}

	// pending tasks that are ready to be refreshed; the others are marked as skipped
	private ArrayList<Task> collectReadyTasks() {
		ArrayList<Task> ret = new ArrayList<Task>();
		loadPendingTasks();
		for (Task t : pendingTasks) {
			ControlNode cc = ((FormControl) t.getForm()).getSubformCtrl();
			// A task qualifies when it is ready, not dirty and not executing, and flag 312 of its
			// subform control is on or absent.
			if ((t.isReady())
					&& (cc.getFlagOrDefault(312, true)) && (!t.isDirty()) && !t.isExecuting()) {
				cc.getFlagOrDefault(61, true);
				// Controls that report no new update and lack flag 472 are set updatable and left
				// out of the result instead of being refreshed.
				if (!cc.newUpdate() && !cc.getFlagOrDefault(472, false)) {
					cc.setUpdatable(true);
					continue;
				}
				ret.add(t);
			}
		}

		return ret;
	}

	// handle each task from list of tasks in the order they were defined
	private boolean executeTasksOnClient() {
		boolean ret = true;

		loadPendingTasks();
		for (int i = 0; ret && (i < pendingTasks.size()); ++i) {
			Task t = pendingTasks.get(i);
			ControlNode cc = ((FormControl) t.getForm()).getSubformCtrl();

			// Uses the same eligibility as executeTasksOnServer: ready, in its start process, not
			// dirty, with a writable subform control whose flag 312 is on or absent.
			if ((t.isReady()) && (!cc.isReadOnly()) && (cc.getFlagOrDefault(312, true))
					&& (!t.isDirty()) && t.isInStartProcess()) {
				ClientManager.getInstance().getExecutor().executeTask(t, 1003, true);
				ret = !(ClientManager.getInstance().getExecutor().isBusy());
				// A form is marked refreshed only if it is open and the run left the executor
				// idle.
				if (ret && ((FormControl) t.getForm()).isOpened()) {
					((FormControl) t.getForm()).setRefreshed(true);
				}
			}
		}
		return ret;
	}

	public boolean isServer() {
		return getMode() != RecomputeMode.CLIENT;
	}
}
