/*
 * Opens a task named by the server, either in a new execution entry (MGData) or inside a sub-form
 * control of the calling task. Attributes arrive first through addAttribute. setRecord then looks
 * up the caller and chooses a case, pauses the executor and processes the response for the task
 * name. It then starts the program and hands the MGData to the executor. A dit index keeps the
 * sub-form's existing MGData; a control name aborts the current sub-form task and replaces it;
 * with neither, or with no control found, a new entry is created.
 */
package com.torrazo.richclient.command2;

import com.torrazo.support.MiscUtils;
import com.torrazo.support.StringUtils;
import com.torrazo.markup.XmlCursor;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.ClientController;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.argument.ValueListener;
import com.torrazo.richclient.cache.Field;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.data.ControlBinding;
import com.torrazo.richclient.data.MGData;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;

import java.util.ArrayList;

/**
 * Responsible for creating new task from task.<br>
 */
public class CallTaskCommand extends BaseCommand {

	private String taskName;
	/**
	 * Integer.MIN_VALUE means no dit index was given; any other value selects the sub-form control
	 * by index in setRecord.
	 */
	int ditIndex = Integer.MIN_VALUE;
	/**
	 * Parsed from the "modal" attribute, then overwritten in setRecord with the completion flag of
	 * the chosen MGData, which getProcessId later reads.
	 */
	boolean isModal = true;
	boolean keepTask = false;
	
	String key;
	String callingTask;
	String newId;
	
	String newTransOwnerId;
	
	ArgumentList argList;
	Field contextData;
	String subformCtrl;
	String pathParentTask;
	
	public CallTaskCommand() {
		
	}
	
	/**
	 * Fills the command directly instead of through addAttribute; objectCdata becomes the task
	 * name that getActiveView returns.
	 */
	public CallTaskCommand(String key, String objectCdata, ArgumentList argList, Field contextData, 
			boolean keepTask, String callingTaskId, String pathParentTaskId, int ditIndex, String subformCtrl, String newId) {
		this.key=key;
		this.callingTask = callingTaskId;
		this.newId = newId;
		showHtml(objectCdata);
		this.keepTask = keepTask;
		this.argList = argList;
		this.contextData = contextData;
		this.ditIndex = ditIndex;
		this.subformCtrl = subformCtrl;
		this.pathParentTask = pathParentTaskId;
	}

	public void showHtml(String objectCdata) {
		this.taskName = objectCdata;
	}
	
	public String getActiveView() {
		return taskName;
	}
	@Override
	public void setRecord(ValueListener valueListener) {
		MGDataRegistry registry = MGDataRegistry.getInstance();
		
		ControlNode subFormDitContainer = null;

		ArrayList<Integer> oldLinkedItems = new ArrayList<Integer>();
		ArrayList<Integer> newLinkedItems = new ArrayList<Integer>();

		if (callingTask!=null) {
			Task caller1 = (Task)registry.findTaskByName(callingTask);
		}

		// The sub-form parent, when given, is one of the three parts of the ControlBinding passed
		// to processResponse.
		Task callerSubform = pathParentTask != null ? (Task)registry.findTaskByName(pathParentTask) : null;
		
		Task activeTask = ClientManager.getInstance().getCurrentTask();  
		// The active task's form is used as the main window only while that form is visible;
		// otherwise null goes into the binding.
		FormControl mainWindow = (activeTask != null && activeTask.isFormVisible()) ? (FormControl)activeTask.getForm() : null;
		
		Task caller2 = (Task)registry.findTaskByName(callingTask);
		MGData caller = caller2 != null ? caller2.getTaskContainer() : null;
		
		// The executor is paused before the new task's data is processed; the finally block below
		// clears its busy flag even if processResponse throws.
		ClientManager.getInstance().getExecutor().pause();

		int level = 0;
		boolean replaceSubform = false;
		boolean useNewMGData = true;
		boolean callerReady = true;
		Task parsingTask = caller2;
		MGData newExec = null;

		// a sub-form call: find the sub-form control by its dit index or by its name
		if (subformCtrl != null || ditIndex != Integer.MIN_VALUE) {
			// A dit index takes precedence when both it and a control name are set; caller2's form
			// is read here, so the calling task must be found.
			if (ditIndex != Integer.MIN_VALUE)
				subFormDitContainer = (ControlNode)caller2.getForm().getControl(ditIndex);
			else
				subFormDitContainer = (ControlNode) caller2.getForm().getControlByName(subformCtrl);

			if (subFormDitContainer != null) {
				// save the current sub form data before it is replaced.
				Task subformData = subFormDitContainer.getSubformData();

				// When the control already holds a sub-form task, its default child supplies the
				// reused queue id and MGData; otherwise the caller itself does.
				if (subformData != null)
					parsingTask = (Task)subformData.getDefaultChild();

				level = parsingTask.getTaskQueueId();
				newExec = parsingTask.getTaskContainer();
				// Linked item ids are saved now so syncIds can compare them with those present
				// after the new task loads.
				if (newExec.getLinkedItems()!= null)
					oldLinkedItems = newExec.getLinkedItems().getItems();
	
				// Dit-index case: the existing MGData is kept and callerReady is false, so no new
				// execution entry is created below.
				if (ditIndex != Integer.MIN_VALUE) {
					useNewMGData = false;
					callerReady = false;
				} else {
					
					if (newTransOwnerId != null) {
						Task transOwner = (Task)registry.findTaskByName(newTransOwnerId);
						if (transOwner != null)
							transOwner.attachSortSlot();
					}

					// the current sub-form task is replaced, so close it here.
					if (subformData != null) {
						// The old sub-form task is flagged to stop its children and then aborted
						// before its replacement is loaded.
						subformData.setStopChildrenFlag(true);
						subformData.abort(); 
					}
	
					// When no view is ready, the currently focused control becomes the active
					// view.
					if (!ClientManager.getInstance().isViewReady()) {
						ControlNode control = ClientController.getFocusedControl(); 
						ClientManager.getInstance().setActiveView(control);
					}
	
					replaceSubform = true;
				}

				subFormDitContainer.findField(newId);
			}
		}

		// With no calling task, the MGData at index 0 becomes the parent of any new entry.
		MGData parentMGData = caller2 == null ? MGDataRegistry.getInstance().getMGData(0) : caller2.getTaskContainer();

		// create a new execution table entry unless an existing sub-form is used
		if (!replaceSubform && useNewMGData) {
			// A new entry takes the level returned by firstFreeIndex, which the assert requires to
			// be above 0, is stored at that level and becomes the current index.
			level = registry.firstFreeIndex();
			MiscUtils.assertTrue(level > 0);

			caller = new MGData(level, parentMGData, isModal, keepTask);
			caller.flushPending();

			MGDataRegistry.getInstance().setMGDataAt(caller, level, false);

			// set the current form index to this one.
			MGDataRegistry.getInstance().setCurrentIndex(level);
		}
		
		// The key is moved into the parent id field and cleared, so a later run of setRecord
		// passes null.
		parseLogLevel(key);
		key= null;

		try {
			Runtime r = Runtime.getRuntime();
			long totalMemory = r.totalMemory();

			// A garbage collection is requested only when the heap the JVM currently holds exceeds
			// 30,000,000 bytes.
			if (totalMemory > 30000000) {
				Runtime.getRuntime().gc();
			}

			// level is either the reused sub-form's queue id or the newly assigned registry slot.
			ClientManager.getInstance().processResponse(getActiveView(), level, new ControlBinding(caller2, callerSubform,mainWindow), null);
		} finally {
			ClientManager.getInstance().getExecutor().setBusy(false);
		}
		
		// update the GUI 
		if (caller2 != null && subFormDitContainer != null)
			caller2.setMainForm(subFormDitContainer);

		// subFormDitContainer is non-null here, because both flags change only after it was found.
		// Only a replaced sub-form sets focus: callerReady becomes false when the caller retains
		// focus, and the new sub-form task is set to retain it.
		if (replaceSubform || !useNewMGData) {
			subFormDitContainer.applyColumnWidth();
			
			if (replaceSubform) {
				Task curr = subFormDitContainer.getSubformData();
				callerReady = !caller2.isRetainFocus();
				curr.setRetainFocus(true);
			}
		}

		// newExec is set whenever subFormDitContainer is. If the new MGData has no linked items,
		// the old ids are compared with an empty list.
		if (subFormDitContainer != null) {
			// update the linked items of the sub-form MGData
			newExec.syncIds(oldLinkedItems, newExec.getLinkedItems() != null
					? newExec.getLinkedItems().getItems()
					: newLinkedItems);
		}

		// The third flag is true only in the dit-index case.
		Task newTask1 = ClientManager.getInstance().startProg(replaceSubform, callerReady, !useNewMGData, argList, contextData);
		if (replaceSubform || !useNewMGData) {
			parsingTask.repaintForm(true);
		}
		
		// caller is the new MGData when one was created, otherwise the caller's own container.
		isModal = caller.getComplete();
		// With no started task, the MGData goes to the executor only for a modal call that created
		// a new entry, or when the caller is not interactive; a started task is always added with
		// it.
		if (newTask1 == null) {
			if (caller2 != null && ((isModal && !replaceSubform && useNewMGData) || !caller2.isInteractive()))
				ClientManager.getInstance().getExecutor().addMgData(
						caller);
		} else
			ClientManager.getInstance().getExecutor().addMgData(caller, newTask1);
	}
	
	@Override
	public boolean getProcessId() {
		// True for a modal call that has no "oldid" and no sub-form control name.
		return isModal && !getExecutor() && subformCtrl==null;
	}

	@Override
	public void addAttribute(String aKey, String aValue) {
		if (aKey.equals("callingtask")) {
			callingTask = aValue;
		} else if (aKey.equals("path_parent_task")) {
			pathParentTask = aValue;
		} else if (aKey.equals("subformCtrl")) {
			subformCtrl = aValue;
		} else if (aKey.equals("ditidx")) {
			ditIndex = XmlCursor.parseInteger(aValue);
		} else if (aKey.equals("modal")) {
			// Only a leading '1' means modal; an empty value throws
			// StringIndexOutOfBoundsException.
			isModal = aValue.charAt(0) == '1' ? true : false;  
		} else if (aKey.equals("newTransOwner")) {
			newTransOwnerId = aValue;
		} else if (aKey.equals("newid")) {
			newId = StringUtils.trimTrailingSpaces(aValue);
		}
		else if (aKey.equals("key"))
			key = aValue; 
		else if (aKey.equals("arglist")) {
			argList = new ArgumentList();
			// The task for argument parsing is looked up by whatever "taskid" has been parsed by
			// this point.
			argList.parseArguments(aValue,(Task)MGDataRegistry.getInstance().findTaskByName(getLayoutCache()));
		} 
		else if (aKey.equals("object"))
			parseLogLevel(aValue);
		else
			super.addAttribute(aKey, aValue);

	}

}
