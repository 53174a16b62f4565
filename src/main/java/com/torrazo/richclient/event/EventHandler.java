package com.torrazo.richclient.event;

import android.util.SparseArray;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.argument.Argument;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.argument.Operation;
import com.torrazo.richclient.argument.OperationTable;
import com.torrazo.richclient.cache.DataView;
import com.torrazo.richclient.cache.Field;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.data.ControlEnums.Direction;
import com.torrazo.richclient.data.ControlEnums.StepMode;
import com.torrazo.richclient.data.MGData;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.expression.BooleanProperty;
import com.torrazo.richclient.files.FlowMonitorQueue;
import com.torrazo.richclient.session.ServerException;
import com.torrazo.support.FieldTypes.FieldTypeChecks;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.Logger;
import com.torrazo.support.Logger.LogLevel;
import com.torrazo.markup.XmlCursor;
import com.torrazo.unipaas.management.expression.ExpressionEvaluator.ExpressionValue;

import java.util.ArrayList;

/** Handler of a single user event. */
public class EventHandler
{

	/** control for the handler - null if no control */
	private ControlNode			control;
	private String				objectName;
	/** field for the handler - null if no field */
	private Field				variable;
	/** Task that owns the handler */
	private Task				task;

	/** scope of the handler */
	private Scope				scope				= Scope.values()[0];
	/** handler ID in scope of task. */
	private int					handlerId;
	/** List of operations for the handler. */
	private OperationTable		chain				= new OperationTable();

	/** event for handling for the handler. */
	private Event				event;
	/** Task level on which the event occurs */
	private int					taskLevel			= -1;
	/** Indicates if the handler should be executed on client or server */
	private boolean				handledByClient;
	private boolean				handlerOnForm;
	
	/** Specifies the starting index of the DataView fields that we need to apply / propagate their value from /to the corresponding DVCTE */
	private int                 dvStart;
	/** Specifies the length of all the DataView fileds that we need to apply / propagate their value from /to the corresponding DVCTE */
	private int                 dvLength;
	/**
	 * Specifies if only the parameter fields of the DataView range take part when the values are applied / propagated.
	 */
	private boolean             dvValid;
	
	/** Description of level values */
	private char				level;

	private final BooleanProperty	enabledProps	= new BooleanProperty(true);
	private final BooleanProperty	propagateProps	= new BooleanProperty(true);

	/** Results of handler execution. */
	public class Result {
		private boolean success;
		/** Indicates that this is last call of handling event - other calls were stopped. */
		private boolean finished;
		/** CommanfExecutor index for resume if call did not finish. */
		private int resumeIndex;
		/** True - request to repeat processing of the event. */
		private boolean repeat;
		/** True - one of the handlers for the event was executed. */
		private boolean handled;

		public Result(boolean repeat, boolean finished) {
			this.repeat = repeat;
			this.finished = finished;
			resumeIndex = 0;
			handled = false;
			success = false;
		}

		public Result(int resumeIndex, boolean handled, boolean success) {
			repeat = false;
			finished = true;
			this.resumeIndex = resumeIndex;
			this.handled = handled;
			this.success = success;
		}

		public final boolean isSuccess() {
			return success;
		}

		public final void setSuccess(boolean success) {
			this.success = success;
		}

		public final boolean isFinished() {
			return finished;
		}

		public final void setFinished(boolean finished) {
			this.finished = finished;
		}

		public final int getResumeIndex() {
			return resumeIndex;
		}

		public final void setResumeIndex(int resumeIndex) {
			this.resumeIndex = resumeIndex;
		}

		public final boolean isRepeat() {
			return repeat;
		}

		public final void setRepeat(boolean repeat) {
			this.repeat = repeat;
		}

		public final boolean isHandled() {
			return handled;
		}

		public final void setHandled(boolean handled) {
			this.handled = handled;
		}
	}

	/** Internal class for to store of a reference value true/false. */
	private class Flag {

		private boolean flag;

		public Flag(boolean initial) {
			setFlag(initial);
		}

		public final void setFlag(boolean flag) {
			this.flag = flag;
		}

		public final boolean isFlag() {
			return flag;
		}
	}

	/** Variable scope for event handlers. */
	private enum Scope {

		TASK(84), // 'T'
		GLOBAL(71); // 'G'
		private int code;
		private static SparseArray<Scope> lookup;

		/**
		 * The map is created here rather than in a field initializer because enum constants are
		 * constructed before the enum's static initializers run. An initializer would still be
		 * null inside the constructor, or would replace the map after the constants had
		 * registered.
		 */
		private static SparseArray<Scope> getLookup() {
			if (lookup == null) {
				synchronized (EventHandler.Scope.class) {
					if (lookup == null) {
						lookup = new SparseArray<Scope>(); // lookup.get(key) returns null value by default
					}
				}
			}
			return lookup;
		}

		Scope(int code) {
			this.code = code;
			getLookup().put(code, this);
		}

		/**
		 * Returns null for a code that no constant registered, so an unknown scope letter leaves
		 * the handler's scope null.
		 */
		public static Scope fromCode(int i) {
			return getLookup().get(i);
		}
	}

	/** Constructor */
	public EventHandler() {
		
		
	}
	
	/**
	 * Initialize the handler with data from textbuffer: current position in textbuffer is set in appropriate handler tag.
	 * 
	 * @param task
	 *            - task that owns the handler.
	 */
	public final void initialize(Task task)
	{
		XmlCursor buf = ClientManager.getInstance().getTextBuffer();
		//read the tags that are belong to this handler (till the /handler tag) 
		if (this.task == null) {
			this.task = task;
			taskLevel = this.task.getTaskQueueId();
			this.task.getTaskContainer().getDataItems();
			
			// Reads consecutive tags until processTag returns false, which happens at the closing
			// handler tag, at an unknown tag, or when no tag is left.
			for(;;) {
				String tag = buf.getTagName();
				if (processTag(buf, tag) == false)
				{
					break;
				}
			}
		}
		else {
			for(;;) {
				String tag = buf.getTagName();
				if (processTag(buf, tag) == false)
				{
					break;
				}
			}
		}
		
		// Computed only after every tag is read, because dvStart and dvLength come from the
		// "dvpos" attribute of the handler tag.
		dvValid = ((DataView)this.task.getTableInfo()).hasTouchedFields(dvStart, dvLength);
	}

	private boolean processTag(XmlCursor buf, String tag)
	{
		boolean rc = false;
		
		if (tag != null)
		{
			rc = true;
			if (tag.equals("handler"))
			{
				fillData(buf, task);
			}
			else if (tag.equals("oper"))
			{
				chain.load(task, this);
			}
			else if (tag.equals("event") && event == null)
			{
				// Only the first event tag is used; a later one falls through to the unknown-tag
				// branch and ends the read.
				event = new Event();
				try
				{
					event.fillData(buf, task);
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
				
				if ((event.getEventType() == 'T')
						|| (event.getEventType() == 'U' && event.getEffectiveType() == 'T'))
				{
					// add new linked event of task owner only         
					task.getTaskContainer().addLinked(this);
				}

				// Relies on the handler tag having been read first, so that variable or control is
				// already set. The mark goes to the variable if there is one, else to the control,
				// else to the task. Nothing is marked when the task already has its inherited
				// mark.
				if ( ((event.getEventType() == 'I' && 
						event.getInternalEventCode() == 34) ||
						(event.getEventType() == 'U' && 
								event.getUserEvent() != null && 
								event.getEffectiveType() == 'I' && 
								event.getUserEvent().getInternalEventCode() == 34))
						&& 
						!task.hasInheritedMark()) {
					if (this.variable != null) {
						this.variable.markTriggered();	
					}
					else if (this.control != null) {
						this.control.setPinned(true);
					}
					else{
						task.setInheritedMark();
					}
				}
			}
			else if (tag.equals("/handler"))
			{
				// The closing tag is consumed here so the caller's cursor is left after it.
				buf.skipTag();
				rc = false;
			}
			else
			{
				Logger.getInstance().errorWithTrace("there is no such tag in EventHandler.initInnerObjects() " + tag);
				rc = false;
			}
		}
		return rc;
	}

	/** Get data of the handler from textbuffer. */
	private void fillData(XmlCursor buf, Task task2)
	{
		// extract token string
		int endPos = buf.getText().indexOf(">", buf.getPosition());
		if (endPos == -1 || endPos >= buf.getText().length())
		{
			Logger.getInstance().errorWithTrace("in Handler.FillData() out of string bounds");
			return;
		}
		
		String handlerTxt = buf.readText(endPos);
		// Moves past the word "handler" so that the split below sees only the attribute tokens up
		// to '>'.
		buf.advance(handlerTxt.indexOf("handler") + "handler".length());
		try
		{
			initElements(XmlCursor.splitTokens(buf.readText(endPos), "\""), task2);
			buf.setPosition(endPos + 1); //go beyond the > of the handler
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			Logger.getInstance().errorWithTrace("in Handler.FillData() out of string bounds");
		}
	}

	/**
	 * Initialize elements of the handler from array of descriptive tokens.
	 */
	private void initElements(ArrayList<String> al, Task task2)
	{
		// Tokens come in name/value pairs. An odd count makes the last get(i + 1) throw.
		for (int i = 0; i < al.size(); i += 2)
		{
			String token1 = al.get(i);
			String token2 = al.get(i + 1);
			if (token1.equals("handledby"))
			{
				// Any value equal to "C", ignoring case, means client-side handling; every other
				// value means server-side.
				handledByClient = token2.toUpperCase().equals(new String("C").toUpperCase());
				continue;
			}
			if (token1.equals("id"))
			{
				handlerId = XmlCursor.parseInteger(token2);
				continue;
			}

			if (token1.equals("level"))
			{	
				level = token2.charAt(0);
				continue;
			}
			if (token1.equals("object"))
			{
				// The name is unescaped twice and upper-cased before the control lookup, and
				// isApplicable compares it ignoring case.
				objectName = XmlCursor.unescape(XmlCursor.unescape(token2)).toUpperCase();
				findControl(task2);
				continue;
			}
			if (token1.equals("variable"))
			{
				// Uses this.task, not task2, so the owning task must already be set, as initialize
				// does before reading tags.
				this.variable = (Field)task.getTableInfo().getField(XmlCursor.parseInteger(token2));
				this.variable.addToClientList();
				continue;
			}
			if (token1.equals("scope"))
			{
				this.scope = Scope.fromCode(token2.charAt(0));
				continue;
			}
			if (token1.equals("propagate"))
			{
				propagateProps.configure(task2, token2);
				continue;
			}
			if (token1.equals("enabled"))
			{
				enabledProps.configure(task2, token2);
				continue;
			}
			if (token1.equals("dvpos")) {
				int commaPos = token2.indexOf(",");
				if (commaPos > -1) {
					// The value is "length,start". For example, "3,10" gives dvLength 3 and
					// dvStart 10, so fields 10, 11 and 12 allow empty values. Without a comma,
					// both stay as they were.
					this.dvLength = XmlCursor.parseInteger(token2.substring(0, commaPos));
					this.dvStart = XmlCursor.parseInteger(token2.substring(commaPos + 1));
					
					for(int i1 = this.dvStart; i1 < this.dvStart + this.dvLength; ++i1) {
						Field field = (Field) this.task.getTableInfo().getField(i1);
						field.setEmptyAllowed(true);
					}
				}
				continue;
			}
			if (token1.equals("HandlerOnForm")) {
				boolean hasHandlerOnForm = XmlCursor.parseBoolean(token2);
				this.handlerOnForm = hasHandlerOnForm;
				continue;
			}
			Logger.getInstance().errorWithTrace(
					"There is no such tag in EventHandler class. Insert case to EventHandler.initElements for " + token1);
		}
	}

	/**
	 * Looks for the requested control on the task's form and sets it on this object.
	 */
	public void findControl(Task correspondingTask)
	{
		if (!StringHelper.isNullOrEmpty(objectName))
		{
			// Without a run context, the control is cleared even when a name is given.
			control = correspondingTask.getRunContext() != null ? (ControlNode) correspondingTask.getRunContext().getControlByName(objectName) : null;
		}
	}

	/**
	 * Find if the event handler is applicable to the event.
	 * 
	 * @param evt
	 *            - the event that occurred.
	 * @return TRUE - if the event handler is applicable to this event, FALSE - otherwise.
	 */
	protected final boolean isApplicable(RtEvent evt)
	{
		boolean result = false;
		// Only handlers bound to a variable, an object name or the form get here; handlers with no
		// target go through matchesNoTarget.
		if (control != null || objectName != null || variable != null || handlerOnForm)
		{	
			if ((scope != Scope.TASK || task.equals(evt.getTask())) && event.equalsEvent(evt))
			{
				if (variable != null)
				{
					// A variable handler matches only the very field the event came from
					// (identity, not equality).
					result = variable == evt.getOrigin();
				}
				else if ((evt.getView() != null) && !handlerOnForm)
				{
					String objectName = evt.getView().getControlName();
					if (objectName != null && this.objectName.equalsIgnoreCase(objectName)){
						result = true;
					}
				}
				else if ((evt.getView() == null) && handlerOnForm)
				{
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * ! Find if an the event handler is applicable to the event.
	 * 
	 * @param evt
	 *            - The event that occurred.
	 * @return TRUE - if the event has no control, FALSE - otherwise.
	 */
	protected final boolean matchesNoTarget(RtEvent evt)
	{
		boolean result = false;
		if ((control == null) && (objectName == null) && (variable == null) && (!handlerOnForm))
		{
			// A TASK handler matches events of its own task or any 'T' event. A GLOBAL handler
			// matches only its own task. A null scope passes both tests.
			if ((scope != Scope.TASK || task.equals(evt.getTask()) || evt.getEventType() == 'T')
					&& (scope != Scope.GLOBAL || task.equals(evt.getTask())))
			{
				// The user event is resolved lazily before comparing; a failure to resolve is
				// ignored and the comparison still runs.
				if (event.getEventType() == 'U' && event.getEffectiveType() == 'X')
				{
					try
					{
						event.resolveUserEvent();
					}
					catch (Exception e1)
					{
					}
				}

				result = event.equalsEvent(evt);
			}
		}
		return result;
	}

	/**
	 * Find if an event can be handled by the global event handler.
	 * 
	 * @param evt
	 *            - The event that occurred.
	 * @return TRUE - if the event can be globally handled, FALSE - otherwise.
	 */
	protected final boolean matchesGlobalOnly(RtEvent evt)
	{
		boolean result = false;
		if (scope == Scope.GLOBAL && control == null && objectName == null && variable == null && !handlerOnForm)
		{
			result = event.equalsEvent(evt);
		}
		return result;
	}

	/**
	 * Find if the global event handler is applicable to the event.
	 * 
	 * @param evt
	 *            - The event that occurred.
	 * @return TRUE - if the event handler is applicable to the event, FALSE - otherwise.
	 */
	protected final boolean matchesGlobalControl(RtEvent evt)
	{
		boolean result = false;
		// Although variable or control alone pass this test, the result is true only when an
		// object name is set and equals the event control's name, ignoring case.
		if (scope == Scope.GLOBAL && (control != null || objectName != null || variable != null))
		{
			if (event.equalsEvent(evt))
			{
				// compare the handler's object name with the name of the control on which the event occurred
				if (objectName != null && evt.getView() != null && objectName.equalsIgnoreCase(evt.getView().getControlName()))
				{
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Execute the event handler function.
	 */
	public final Result execute(RtEvent evt, boolean forceExecTachTime, boolean keepDesc)
	{
		/* Save the menu position; it is restored when the handler is done */
		String savedPath = task.getMenuPath();
		// The menu position is overwritten below and always restored in the outer finally, even on
		// early return or exception.
		int savedMenuIndex = task.getMenuIndex();
		int oldDepth = 0;
		// With no runtime event, or for handler events 'E' and 'D' or a user event over 'E' or
		// 'T', the handler's own description is used. Otherwise the runtime event's text is used,
		// except for 'F', which keeps the current path.
		if (evt != null && 
			event.getEventType() != 'E' && 
			event.getEventType() != 'D' &&
			!(event.getEventType() == 'U' && (event.getUserEvent().getEventType() == 'E' || event.getUserEvent().getEventType() == 'T')))
		{
			if (event.getEventType() != 'F')
			{
				task.setMenuPath(evt.getDescriptionText(), handlerId);
			}
		}
		else
		{
			task.setMenuPath(event.getDescriptionText(), handlerId);
		}

		ArgumentList args = evt.getCache();
		try
		{			
			FlowMonitorQueue flowQueue = FlowMonitorQueue.getInstance();
			int serverIndex = -1;
			if (forceExecTachTime)
			{
				serverIndex = ClientManager.getInstance().getExecutor().indexOfOperation(chain.get(0), false);
			}
			// Note: in case of executing handler in auto-mode, we don't check the expression result.
			if (serverIndex == -1 && !keepDesc && !isEnabled())
			{
				// In the first constructor, the first argument is the repeat flag, and execute
				// uses it to carry propagation. Here: repeat, not finished. When the first
				// operation is pending on the executor (forced run) or keepDesc is set, the
				// enabled check is skipped.
				return new Result(true, false);
			}
			// A task-scoped handler for 'T' or 'E' runs only while its task is current; otherwise
			// the event is passed on.
			if (scope == Scope.TASK && (evt.getEventType() == 'T' || evt.getEventType() == 'E'))
			{
				Task currentTask = ClientManager.getInstance().getCurrentTask();
				if (task != currentTask)
				{
					return new Result(true, true);
				}
			}
			if (!handledByClient)
			{
				return new Result(false, true);
			}
			if (evt.getEventType() != 'U' && !event.isExpressionTrue())
			{
				return new Result(false, true);
			}

			// Internal event 1002 runs in resume mode, which keeps the task's interactive mode
			// untouched.
			boolean resumeCallTarget = false;
			if ((evt.getEventType() == 'I') && (evt.getInternalEventCode() == 1002)) {
				resumeCallTarget = true;
			}
			// The second trace argument is 0 on entry and 1 on exit (below).
			if (evt.getEventType() == 'I')
				switch (evt.getInternalEventCode())
				{
					case 1002:
						flowQueue.addTaskRecordTrace(1002, 0);
						break;
					case 1003:
						flowQueue.addTaskRecordTrace(1003, 0);
						break;
					case 1004:
						flowQueue.addTaskRecordTrace(1004, 0);
						break;

					case 1005:
						flowQueue.addControlTrace(1005, evt.getView().getControlName(), 0);
						break;
					case 1006:
						flowQueue.addControlTrace(1006, evt.getView().getControlName(), 0);
						break;
					case 1007:
						flowQueue.addControlTrace(1007, evt.getView().getControlName(), 0);
						break;
					case 1008:
						flowQueue.addControlTrace(1008, evt.getOrigin().getName(), 0);
						break;
						
					default:						
						flowQueue.addEventHandling(event.buildDescription(true), 0);
						break;
				}
			else
			{
				flowQueue.addEventHandling(event.buildDescription(true), 0);
			}

			ControlNode current;
			Result result = null;
			boolean propagated;
			try
			{
				Direction savedDirection = task.getDirection();
				current = evt != null ? evt.getView() : null;

				// If the current record is different than the one in which the event
				// occurred, use the event's record to execute the handler.
				int currRecord = MGDataRegistry.getInstance().getCurrentIndex();
				Flag changeToSaved = new Flag(false);
				// For 'T' events, the event's own record is made current while the handler runs.
				// The Flag lets nested ranges report a change back.
				if (event.getEventType() == 'T' && currRecord != evt.getRowIndex())
				{
					MGDataRegistry.getInstance().setCurrentIndex(evt.getRowIndex());
					changeToSaved.setFlag(true);
				}

				// For user event, copy the relevant args to the handler context.
				applyValues(args);

				// Execute the operations that correspond to the handler.
				oldDepth = task.getCounterDepth();
				// An empty chain runs nothing but still applies and propagates values.
				if (chain.size() > 0)
				{
					result = executeRange(0, chain.size() - 1, resumeCallTarget, currRecord, 0, changeToSaved, false, false, -1);
				}

				// Direction and list index are reset before any return, so a non-null range result
				// does not leave the task mid-walk.
				task.setListIndex(-1);
				task.setInitialDirection(Direction.FORE);
				task.setDirection(Direction.NONE);
				task.setDirection(savedDirection);
				if (result != null)
				{
					return result;
				}

				if (!resumeCallTarget)
				{
					task.setInteractive("I");
				}

				// If record has been changed during execution, restore the
				// current record to the saved record.
				if (changeToSaved.isFlag())
				{
					// The saved record is restored only if it still exists and is not marked as
					// loaded.
					MGData tcRecord = MGDataRegistry.getInstance().getMGData(currRecord);

					if ((tcRecord != null) && !tcRecord.getLoaded())
					{
						MGDataRegistry.getInstance().setCurrentIndex(currRecord);
					}
				}
			}
			catch (ServerException ex)
			{
				// Server errors are rethrown. All other exceptions end the handler as finished
				// without repeat, and values are not propagated back.
				if (Logger.getInstance().getLevel() != LogLevel.BASIC)
				{
					Logger.getInstance().error(ex);
				}
				throw ex;
			}
			catch (Exception ex)
			{
				Logger.getInstance().error(ex);
				return new Result(false, true);
			}
			finally
			{
				// Read in finally so the propagate value is taken even when the body returns
				// early.
				propagated = propagateProps.getValue();

				// Restore the index depth to its state before the execution (drop any scopes opened during the execution).
				for (int depth = task.getCounterDepth(); depth > oldDepth; depth--)
				{
					// Drops counter scopes left open by blocks when the range returned or failed
					// partway.
					task.popCounter();
				}
			}

			if (args != null)
			{
				propagateValues(args);
			}
		
			// debugger's flow
			if (evt.getEventType() == 'I')
				switch (evt.getInternalEventCode())
				{
					case 1001:
						flowQueue.addTaskRecordTrace(1001, 1);
						break;
					case 1002:
						flowQueue.addTaskRecordTrace(1002, 1);
						break;
					case 1003:
						flowQueue.addTaskRecordTrace(1003, 1);
						break;
					case 1004:
						flowQueue.addTaskRecordTrace(1004, 1);
						break;

					case 1005:
						flowQueue.addControlTrace(1005, current.getControlName(), 1);
						break;
					case 1006:
						flowQueue.addControlTrace(1006, current.getControlName(), 1);
						break;
					case 1007:
						flowQueue.addControlTrace(1007, current.getControlName(), 1);
						break;
					case 1008:
						flowQueue.addControlTrace(1008, evt.getOrigin().getName(), 1);
						break;
						
					default:						
						flowQueue.addEventHandling(event.buildDescription(true), 1);
						break;
				}
			else
			{
				flowQueue.addEventHandling(event.buildDescription(true), 1);
			}
			
			// Repeat is set from the propagate property: true lets the event go on to further
			// handlers.
			return new Result(propagated, true);
		}finally{
			// restore the menu position saved on entry
			task.setMenuPath(savedPath, savedMenuIndex);
		}
	}

	/**
	 * Execute a range of operations.
	 * 
	 * @param min
	 *            - Index of the first operation in the range.
	 * @param max
	 *            - Index of the last operation in the range.
	 * @param currRecord
	 *            - The index of the original current record upon entry to the handler.
	 * @param takeLength
	 *            - Nesting level of the range, zero at the top level of the handler.
	 * @param changeToSaved
	 *            - A Flag object to report back to the executing Execute() method on whether the current record has been changed.
	 * @param resumeAtServerIndex
	 *            - Server index to resume from when checkResume is set.
	 */
	private Result executeRange(final int min, final int max, boolean resume, final int currRecord, final int takeLength,
			Flag changeToSaved, boolean resumeUnderHandler, boolean checkResume, final int resumeAtServerIndex)
	{
		MGData tcRecord = task.getTaskContainer();
		// In BACK direction the range is walked from max down to min.
		int i = (task.getInitialDirection() == Direction.BACK) ? max : min;
		int serverIndex = resumeAtServerIndex;
		FlowMonitorQueue flowQueue = FlowMonitorQueue.getInstance();
		boolean endHandler;

		// When the caller gives no resume point, the executor is asked whether the first operation
		// has a pending server index (-1 means none).
		if (!checkResume)
		{
			Operation oper = chain.get(i);
			serverIndex = ClientManager.getInstance().getExecutor().indexOfOperation(oper, true);
			
			if (serverIndex > -1)
			{
				checkResume = true;
				endHandler = resumeUnderHandler;
			}
			else
			{
				checkResume = false;
				endHandler = false;
			}
		}
		else
		{
			endHandler = false;
		}

		// The walk stops at the end of the range, when the executor is done with no break target
		// pending, when the record is loaded, or, when resuming under a handler, once the last
		// operation's server id is below the resume index.
		for (; ((task.getInitialDirection() == Direction.BACK) ? i >= min : i <= max) && (!ClientManager.getInstance().getExecutor().isDone() || task.getListIndex() > -1) &&
				!tcRecord.getLoaded() && (!resumeUnderHandler || !endHandler || chain.get(max).getServerId() >= serverIndex);
				i += (task.getInitialDirection() == Direction.BACK) ? -1 : 1)
		{
			Operation oper = chain.get(i);
			int status = oper.getType();
			task.setOperIndex(i);

			endHandler = false;
			
			// operations that were already executed before the resume point are skipped
			if (checkResume && oper.getServerId() < serverIndex)
			{
				// Operations before the resume point are skipped, except a block (type 5) whose
				// end lies at or after that point, since the resume point is inside it.
				if (status != 5)
				{
					continue;
				}
				if (chain.get(oper.getEnd()).getServerId() < serverIndex)
				{
					continue;
				}
			}

			if (!resume)
			{
				task.setInteractive("I");
			}
			// If the current record has changed, we might have to change it
			// back to the saved one before exiting.
			if (taskLevel != currRecord)
			{
				changeToSaved.setFlag(true);
			}

			if (task.isLayoutOpen())
			{
				MGDataRegistry.getInstance().setCurrentIndex(taskLevel);
			}

			Result result;
			switch (status)
			{
				case 2:
					
					// A true result requests a stop unless the menu path is "TS". The range
					// returns unless a break target (list index) is pending.
					if (oper.execute(checkResume))
					{
						if (!task.getMenuPath().equals("TS"))
						{
							ClientManager.getInstance().getExecutor().setStopRequested(true);
							ControlNode ctrlView = (this.control != null) ? this.control : ClientManager.getInstance().getExecutor().getCurrentControl();
							if (ctrlView != null)
								com.torrazo.unipaas.ClientManager.setControlValues(ctrlView, 0, -1, -1);
						}
						if (task.hasUserEvents() && task.getDisplayChar() == 'T')
						{
							task.setDisplayChar('R');
						}
						if (task.getListIndex() == -1)
						{
							return new Result(false, true);
						}
					}
					break;
				case 5:
				{
					int nextOperIndex;
					if (oper.isExecOnServer() && (!checkResume || oper.getServerId() >= serverIndex))
					{
						task.setUseCounter(takeLength > 0);

						// The server-side block head is executed first; the executor then reports
						// whether a resume index is pending inside it.
						oper.executeHandler((Task) null);

						serverIndex = ClientManager.getInstance().getExecutor().indexOfOperation(oper, true);
						if (serverIndex > -1)
						{
							endHandler = resumeUnderHandler;
							nextOperIndex = i;

							// move to the part of the block that contains the resume point
							if (serverIndex < chain.get(oper.getEnd()).getServerId())
							{
								// Follows the chain of close links to the branch whose range holds
								// the resume index.
								while (chain.get(oper.getClose()).getServerId() < serverIndex)
								{
									nextOperIndex = oper.getClose();
									oper = chain.get(nextOperIndex);
								}
							}
							checkResume = true;
						}
						else
						{
							endHandler = false;
							nextOperIndex = -1;
							checkResume = false;
						}
					}
					else
					{
						task.setUseCounter(true);
						if (checkResume && oper.getServerId() < serverIndex)
							nextOperIndex = findEnclosingBlock(i, serverIndex);
						else
							nextOperIndex = findNextBlock(i, oper.getEnd());
					}
					if (nextOperIndex != -1)
					{
						oper = chain.get(nextOperIndex);

						// if we are under specific resume execution mode and
						// this part was done - don't execute it
						boolean runNextBlock = true;
						// A branch whose close operation is at or before the resume index has
						// already run, so it is skipped and the handler is ended.
						if (checkResume && chain.get(oper.getClose()).getServerId() <= serverIndex)
						{
							runNextBlock = false;
							endHandler = true;
						}

						if (runNextBlock)
						{
							result = executeRange(nextOperIndex + 1, oper.getClose() - 1, resume, currRecord, takeLength + 1, changeToSaved, true, checkResume,
												  serverIndex);

							if (result != null)
							{
								if (result.isHandled())
								{
									// handled carries checkResume and success carries endHandler,
									// matching the Result built at the end of this method.
									checkResume = result.isHandled();
									serverIndex = result.getResumeIndex();
									endHandler = result.isSuccess();
									// go to end if in FORE mode
									if (task.getInitialDirection() != Direction.BACK)
									{
										// Minus one because the loop step then lands on the
										// block's end operation.
										i = oper.getEnd() - 1;
									}
									continue;
								}
								else
									return result;
							}
						}
					}
					// In BACK direction the walk continues from the block head downward, without
					// jumping to its end.
					if (task.getInitialDirection() == Direction.BACK)
					{
						break;
					}
					// go to end if in FORE mode
					i = oper.getEnd() - 1;
					break;
				}
				case 6:
					if (task.getInitialDirection() == Direction.BACK)
					{
						// Plus one because the loop step of -1 then lands on the block head. If no
						// head is found, i becomes 0 and the step ends the loop.
						i = findBlockStart(i) + 1;
						break;
					}
					flowQueue.addFlowOperation(oper, StepMode.NONE, Direction.NONE, true);
					break;
				case 97:
				{
					// Start a new context level for the block.
					task.pushCounter();
					// Each loop block gets its own counter scope, pushed before and counted once
					// per pass; popCounterValue below closes it.
					task.incrementCounter();
					task.setUseCounter(true);
									
					flowQueue.addFlowOperation(oper, StepMode.NONE, Direction.NONE, true);
					// true - stay inside the block instead of jumping to its end
					boolean checkTaskNode = false;
					if (!oper.isExecOnServer())
					{
						// Execute at the client side.
						while (oper.execute(false))
						{
							// Enter an inner block
							result = executeRange(i + 1, oper.getClose() - 1, resume, currRecord, takeLength + 1, changeToSaved, false, false, -1);
							if (result != null)
								return result;

							// A break target inside the body, or a loaded record, ends the loop.
							// Only in FORE direction is the target consumed (cleared); in BACK it
							// stays set for the enclosing loops.
							if (task.getListIndex() > -1 && task.getListIndex() >= i+1 && task.getListIndex() <= (oper.getEnd() - 1) || tcRecord.getLoaded())
							{
								// a BreakLoop's index: the loops around go on (a Verify's revert runs back)
								if (task.getInitialDirection() == Direction.FORE)
									task.setListIndex(-1);
								break;
							}
							if (ClientManager.getInstance().getExecutor().isDone() && task.getListIndex() == -1)
							{
								break;
							}
							task.incrementCounter();

							task.setUseCounter(true);
						}
					}
					else if (oper.execute(false))
					{
						checkTaskNode = true;
					}
					// A server-side loop head that executes true makes the walk enter the block
					// instead of jumping to its end.
					if (task.getInitialDirection() == Direction.FORE && !checkTaskNode)
					{
						i = oper.getEnd() - 1;
					}
					task.popCounterValue();
					break;
				}
				default:
					// At the top level (takeLength 0) operations do not use the counter.
					task.setUseCounter(takeLength > 0);
					oper.execute(checkResume);
					break;
			}

			// Once a nested range ended the handler, the resume state from its result is kept
			// instead of being queried again.
			if (!endHandler)
			{
				serverIndex = ClientManager.getInstance().getExecutor().indexOfOperation(oper, true);

				if (serverIndex > -1)
				{
					checkResume = true;
					if (resumeUnderHandler)
						endHandler = true;
				}
				else
					checkResume = false;
			}
		} // for

		if (endHandler)
		{
			// A non-null result tells the caller to resume at serverIndex. A null result means the
			// range ran without a pending resume.
			return new Result(serverIndex, checkResume, endHandler);
		}
		else
			return null;
	}

	/**
	 * Find the next block in a given range whose operation executes successfully.
	 */
	private int findNextBlock(int min, int max)
	{
		int nextblock = -1; // -1 means not found nextblock
		int i = min;
		Operation oper;

		while (i < max)
		{
			// Find the next block
			oper = chain.get(i);
			int type = oper.getType();
			// Only block, 98 and 99 operations are evaluated. The first other type ends the search
			// with -1.
			if (type != 5 && type != 98 && type != 99)
			{
				break;
			}
			// Executing evaluates the branch condition, so each branch up to the first true one is
			// evaluated once.
			if (oper.execute(false))
			{
				nextblock = i;
				break;
			}
			// Jumps to the next branch of the same block.
			i = oper.getClose();
		}

		return nextblock;
	}

	/// Find the head of a block from its end operation.
	private int findBlockStart(int min)
	{
		Operation oper;
		boolean foundStartBlock = false;
		int startBlock = -1;

		// Searches backward for a type 5 or 97 head whose end is min; -1 if none.
		for (int i = min - 1; i >= 0 && !foundStartBlock; i--) // go up
		{
			oper = chain.get(i);
			switch (oper.getType())
			{
				case 5:
				case 97:
					if (oper.getEnd() == min)
					{
						startBlock = i;
						foundStartBlock = true;
					}
					break;
			}
		}

		return startBlock;
	}


	/// Find the block opening operation that shares the end of the given operation.
	private int findOpeningBlock(int min)
	{
		Operation oper;
		boolean foundStartBlock = false;
		int startBlock = -1;
		int endTag = chain.get(min).getEnd();

		for (int i = min - 1; i >= 0 && !foundStartBlock; i--) // go up
		{
			oper = chain.get(i);
			switch (oper.getType())
			{
				case 5:
				
					if (oper.getEnd() == endTag)
					{
						startBlock = i;
						foundStartBlock = true;
					}
					break;
			}
		}
		return startBlock;
	}

	/// Find the operation at index i again while walking back from the operation at serverIndex, or -1 if it is not reached
	private int findEnclosingBlock(int i, int serverIndex)
	{
		boolean foundContext = false;
		int nextBlockIndex = -1;
		int currIndex = chain.indexOfOp(serverIndex, i);

		currIndex--; // we look first for what starts before found operation
		// indexOfOp returns -1 when the operation is not found, which the decrement makes -2; then
		// the search starts from the operation after serverIndex.
		if (currIndex == -2)
		{
			currIndex = chain.indexOfOpAfter(serverIndex, i);
			currIndex--;
		}

		while (currIndex >= 0 && !foundContext)
		{
			int type = chain.get(currIndex).getType();
			switch (type)
			{
				case 5:
					if (currIndex == i) {
						foundContext = true;
						nextBlockIndex = currIndex;
					}
					else {
						currIndex--;
					}
					break;

				case 98:
					int openingBlock = findOpeningBlock(currIndex);
				
					// now check what we have found
					if (openingBlock == i) {
						foundContext = true;  //we are at a starting point
						nextBlockIndex = currIndex;
					}
					else {
						currIndex = openingBlock - 1; // we search before the opening block
					}		
					break;

				// An end operation makes the walk skip the whole block to just before its head.
				case 6:
					currIndex = findBlockStart(currIndex);
					currIndex--;
					break;

				default:
					currIndex--;
					break;
			}
		}

		return nextBlockIndex;
	}	

	/** Get event for handling by this handler. */
	public final Event getEvent()
	{
		return event;
	}

	/** Get handler ID in scope of the task. */
	public final int getHandlerId()
	{
		return handlerId;
	}

	/**
	 * Get control with which the handler is associated.
	 * 
	 * @return The control with which the handler is associated. If this handler is associated with another object, or if there is no associated 
	 * 		   object, then <b>null</b> is returned.
	 */
	public final ControlNode getControl()
	{
		return control;
	}

	/** Check if handler should be executed "in normal mode" - if the related expression is true */
	public final boolean isEnabled()
	{
		return enabledProps.getValue();
	}

	/**
	 * Apply parameter values.
	 * 
	 * @param args
	 *            - Argument list holding the values that should be applied.
	 */
	private void applyValues(ArgumentList args)
	{
		DataView dataView = (DataView)task.getTableInfo();
		// A runtime exception stops the loop; fields already handled keep their new values.
		try {
			int currArg = 0;

			// Arguments are matched to fields in order. With dvValid set, non-parameter fields
			// consume no argument and are refreshed instead. For example: dvStart 10, dvLength 3,
			// field 11 not a parameter, and two arguments give arg 0 to field 10, a refresh to
			// field 11, and arg 1 to field 12.
			for (int i = dvStart; i <  dvStart + dvLength; ++i)
			{
				Field field = (Field)dataView.getField(i);
				boolean skipOnSrv = dvValid ? !field.isParam() : false;
				if (args != null && currArg < args.size() && !skipOnSrv)
				{
					if (!args.get(currArg).isSkip())
					{
						args.get(currArg).applyTo(field);
					}
					else
					{
						// A skipped argument, or a field with no argument left, is refreshed from
						// its own value instead of receiving one.
						field.markRefresh(true, true);
						field.updateValue(false);
					}
					currArg++;
				}
				else
				{
					field.markRefresh(true, true);
					field.updateValue(false);
				}
				field.refreshField();
			}
		}
		catch (RuntimeException e)
		{
		}
	}

	/**
	 * Propagate parameter values to the task to which they belong.
	 * 
	 * @param args
	 *            - Argument list holding the values that should be returned.
	 */
	private void propagateValues(ArgumentList args)
	{
		DataView dataView = (DataView)task.getTableInfo();
		int currArg = 0;

		for (int i = dvStart; i <  dvStart + dvLength && currArg < args.size(); ++i)
		{
			Field field = (Field)dataView.getField(i);
			boolean skipOnSrv = dvValid ? !field.isParam() : false;
			if (skipOnSrv) {
				continue;
			}
			// Every non-skipped field consumes an argument, but only field-kind ('F') arguments
			// are written back.
			Argument arg = args.get(currArg++);
			if (arg.getKind() == 'F')
			{
				Field srcField = arg.getField();
				// The value is written back only when the source field's task exists and is
				// visible.
				if (srcField.getTask() != null && ((Task)srcField.getTask()).isVisible())
				{
					srcField.setValue(field.getValueText(false), field.isFlagSet(), true, field.isLocked(), false);
					srcField.refreshField();
				}
			}
		}
	}

	/** Get task that owns the handler. */
	public final Task getTask()
	{
		return task;
	}

	/** Get operations array for the handler. */
	public final OperationTable getChain()
	{
		return chain;
	}

	/**
	 * Check if types of parameters are compatible with specified types by length and types.
	 * 
	 * @param types
	 *            - Collection of types which should be compatible with types of handler parameters.
	 * @return True - types are compatbile, False - there is no compatibility.
	 */
	public final boolean matchesTypes(ExpressionValue[] types)
	{
		boolean retval = false;
		boolean res = true;
		int cnt = 0;
		
		DataView dataView = (DataView)task.getTableInfo();
		// only parameter fields are checked
		for (int i = dvStart; i < dvStart + dvLength; ++i)
		{
			Field field = (Field)dataView.getField(i);
			if (!field.isParam())
			{
				continue;
			}
			cnt++;

			// Types beyond the parameter count are not checked, but they still make the count
			// differ.
			if (cnt - 1 < types.length)
			{
				FieldType destType = field.getFieldType();
				FieldType sourceType = types[cnt - 1].getType();
				if (!FieldTypeChecks.areTypesCompatible(destType, sourceType) && !FieldTypeChecks.isTextBlobCompatible(destType, sourceType))
				{
					res = false;
					break;
				}
			}
		}

		// True only when the counts are equal and every type is compatible. For example, 2
		// parameters and 3 types give false, and no parameters with an empty array give true.
		if (cnt == types.length)
		{
			retval = res;
		}
		return retval;
	}

	@Override
	public String toString()
	{
		return String.format("(Hanlder for %s on task %s, scope %s)", event, task, scope);
	}
}
