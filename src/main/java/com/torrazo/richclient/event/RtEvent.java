/*
 * Runtime event that carries, on top of the inherited event data, the task and control it targets,
 * its arguments, flags that steer how it is run, and a dispatch priority. Constructors build it
 * from a task, a data field, a control (possibly reading event data stored in control property
 * 234), an internal event item, an OS command or a program menu item, and each one takes a fresh
 * instanceId. copy() and duplicate() make new event objects that share the referenced lists and
 * arguments, and compareTo orders events by dispatch priority and then by serial.
 */
package com.torrazo.richclient.event;

import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.control.Property;
import com.torrazo.richclient.data.MGData;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;
import com.torrazo.support.MagicConstants;
import com.torrazo.support.Totals;
import com.torrazo.markup.XmlCursor;
import com.torrazo.unipaas.gui.ComponentRef;
import com.torrazo.unipaas.management.data.DataField;
import com.torrazo.unipaas.management.gui.ControlProperty;
import com.torrazo.unipaas.management.gui.InternalEventItem;
import com.torrazo.unipaas.management.gui.OsCommandItem;
import com.torrazo.unipaas.management.gui.ProgramItem;

import java.util.ArrayList;

public final class RtEvent extends Event implements Comparable<Object>{
   private ArrayList<String> messages;
   /**
    * Sequence number from initId, counted over all constructed events starting at 0; clones made
    * by duplicate() keep the original's value.
    */
   public int                instanceId  = 0;
   private String            caption;
   private Task              task;
   private ControlNode       view;
   private DataField         origin;
   private int               rowIndex;
   /**
    * Integer.MIN_VALUE marks that no priority was given; the constructors that take a priority
    * overwrite it.
    */
   private int               priority    = Integer.MIN_VALUE;
   private boolean           active = true;
   private ArgumentList      snapshot;
   /**
    * HIGH by default; constructors given an initiated flag of true lower it to LOW, and compareTo
    * sorts on it before the serial.
    */
   private MagicConstants.Priority   dispatchPriority = MagicConstants.Priority.HIGH;
   private boolean           resolved;
   private Task              parentTask;
   private boolean           busy;
   private boolean           timedOut;
   private String            message;
   private int               minCount;
   private int               maxCount;
   private boolean           deferred;
   private Totals            dataContext;
   private int               heightHint;
   private int               widthHint;
   private boolean           stopped;
   private boolean           cancelable;
   private boolean           ignoreErrors;
   private int               depth;
   private MagicConstants.ExitCode exitMode         = MagicConstants.ExitCode.NORMAL;
   private char              mode;
   private boolean           redrawable = true;
   private boolean           blocking;
   private boolean           dirty;
   private boolean           forced;
   private ComponentRef      gui;
   private ArrayList<ControlProperty> children;
   private int[]             indexes;
   private boolean           initiated;

   public RtEvent() {
      initId();
   }

   /**
    * Takes the base event data from refEvent and selected runtime fields from copyEvent. Fields
    * not assigned here, such as messages, mode and blocking, keep their defaults, and the new
    * event gets its own instanceId.
    */
   public RtEvent(Event refEvent, RtEvent copyEvent) {
      super(refEvent);
      initId();
      caption = copyEvent.caption;
      task = copyEvent.task;
      setView(copyEvent.getView());
      origin = copyEvent.origin;
      rowIndex = copyEvent.rowIndex;
      priority = copyEvent.priority;
      active = copyEvent.active;
      snapshot = copyEvent.snapshot;
      resolved = copyEvent.resolved;
      parentTask = copyEvent.parentTask;
      dispatchPriority = copyEvent.dispatchPriority;
      initiated = copyEvent.initiated;
      timedOut = copyEvent.timedOut;
      message= copyEvent.message;
      minCount = copyEvent.minCount;
      maxCount= copyEvent.maxCount;
      children= copyEvent.children;
      depth = copyEvent.depth;
      setGui(copyEvent.getGui());
      dataContext= copyEvent.dataContext;
   }

   public RtEvent(Task newTask) {
      initId();
      initTask(newTask);
   }

   public RtEvent(DataField field) {
      initId();
      origin = field;
      initTask((field != null) ? (Task) field.getTask() : null);
   }

   public RtEvent(InternalEventItem item, Task newTask, ControlNode newView, int eventOrdinal) {
      super(item, eventOrdinal);
      initId();
      task = newTask;
      caption = newTask.getName();
      setView(newView);
   }

   public RtEvent(OsCommandItem item, Task newTask) {
      super(item);
      initId();
      task = newTask;
   }

   public RtEvent(ProgramItem event, Task newTask, boolean lock) {
      super('M');
      initId();
      mode = event.delimiter;
      publicName = event.libraryName;
      info = event.programName;
      blocking = event.stopOnError;
      messages = event.argList;
      ignoreErrors = lock;
      task = newTask;
      // The item's separator and timeout are reused as the width and height hints, and the lock
      // argument becomes ignoreErrors.
      widthHint = event.separator;
      heightHint= event.timeout;
      programItem = event;
   }

   private ProgramItem programItem;

   /** the program menu item the event runs */
   public final ProgramItem getProgramItem() {
      return programItem;
   }

   public RtEvent(boolean newInitiated) {
      initiated=newInitiated;
      if (initiated)
         dispatchPriority = MagicConstants.Priority.LOW;
      initId();
   }

   public boolean isCancelable() {
      return cancelable;
   }

   public boolean isIgnoreErrors() {
      return ignoreErrors;
   }

   public void setIgnoreErrors(boolean newIgnoreErrors) {
      ignoreErrors = newIgnoreErrors;
   }

   public char getMode() {
      return mode;
   }

   public void setMode(char newMode) {
      mode = newMode;
   }

   public boolean isBlocking() {
      return blocking;
   }

   public void setBlocking(boolean newBlocking) {
      blocking = newBlocking;
   }

   public ArrayList<String> getMessages() {
      return messages;
   }

   public void setMessages(ArrayList<String> newMessages) {
      messages = newMessages;
   }

   public boolean isDirty() {
      return dirty;
   }

   public void setDirty(boolean newDirty) {
      dirty = newDirty;
   }

   public RtEvent(Task defaultTask, ControlNode newView) {
      // The control's task wins over defaultTask. With no control, defaultTask is used, and if
      // that is null too, initTask falls back to the active MGData's current task.
      this((newView != null) ? (Task) newView.getTask() : defaultTask);
      setView(newView);
   }

   public RtEvent(ControlNode newView) {
      this((Task) null, newView);

      // An event type of 0 means nothing has set the type yet, so the event data is read from the
      // XML held in control property 234. A failure while reading is printed and otherwise
      // ignored.
      if (newView!=null && this.getEventType() == 0)// no type yet
      {
         // read the event data kept in the control's property
         Property prop = newView.findItem(234);
         if (prop != null) {
            XmlCursor cursor = new XmlCursor(prop.getValue());
            try {
               // extract properties
               fillData(cursor, (Task) newView.getTask());
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
   }

   public RtEvent(ControlNode newView, boolean newInitiated) {
      this(newView);
      // This is set after the chained constructor has run, so the LOW dispatch priority here
      // replaces the default HIGH.
      initiated=newInitiated;
      if (initiated)
         dispatchPriority = MagicConstants.Priority.LOW;
   }

   public RtEvent(Task newTask, boolean newInitiated) {
      this(newTask);
      initiated=newInitiated;
      if (initiated)
         dispatchPriority = MagicConstants.Priority.LOW;
   }

   public RtEvent(ControlNode newView, int newPriority) {
      this(newView);
      priority = newPriority;
   }

   public RtEvent(ControlNode newView, int newPriority, boolean newInitiated) {
      this(newView, newInitiated);
      priority = newPriority;
   }

   public RtEvent(ControlNode newView, ArrayList<ControlProperty> newChildren, boolean ui) {
      this(newView, ui);
      children = newChildren;
   }

   public RtEvent(ControlNode newView, int ordinal, int totalChars) {
      // Always marked initiated, and so given LOW dispatch priority; the ordinal is kept as depth.
      this(newView, true);
      depth = ordinal;
   }

   public final ControlNode getView() {
      return view;
   }

   public final void setView(ControlNode newView) {
      view = newView;
   }

   public final ComponentRef getGui() {
      return gui;
   }

   public final void setGui(ComponentRef guiRef) {
      gui=guiRef;
   }

   public final ArrayList<ControlProperty> getChildren() {
      return children;
   }

   public final int getDepth() {
      return depth;
   }

   public RtEvent copy() {
      // Copies field by field into an event made by the no-argument constructor, so the copy gets
      // a new instanceId. Messages, children, indexes, snapshot and the other references are
      // shared with this event, not duplicated.
      RtEvent copy = new RtEvent();
      copy.internalCode = internalCode;
      copy.info = info;
      copy.ignoreErrors = ignoreErrors;
      copy.blocking = blocking;
      copy.cancelable = cancelable;
      copy.stopped = stopped;
      copy.mode = mode;
      copy.depth = depth;
      copy.priority = priority;
      copy.busy = busy;
      copy.initiated = initiated;
      copy.resolved = resolved;
      copy.timedOut = timedOut;
      copy.redrawable = redrawable;
      copy.heightHint = heightHint;
      copy.widthHint = widthHint;
      copy.rowIndex = rowIndex;
      copy.attribute = attribute;
      copy.paramCount = paramCount;
      copy.nullsSpec = nullsSpec;
      copy.forced = forced;
      copy.active = active;
      copy.timerSeconds = timerSeconds;
      copy.maxCount = maxCount;
      copy.minCount = minCount;
      copy.deferred = deferred;
      copy.caption = caption;
      copy.serial = serial;
      copy.eventType = eventType;
      copy.userEventIndex = userEventIndex;
      copy.userTaskId = userTaskId;
      copy.message = message;
      copy.expression = expression;
      copy.systemEvent = systemEvent;
      copy.gui = gui;
      copy.messages = messages;
      copy.userEvent = userEvent;
      copy.indexes   = indexes;
      copy.snapshot = snapshot;
      copy.children = children;
      copy.view = view;
      copy.origin = origin;
      copy.forceExit = forceExit;
      copy.dataContext = dataContext;
      copy.parentTask = parentTask;
      copy.values = values;
      copy.dispatchPriority = dispatchPriority;
      copy.task = task;
      copy.dirty = dirty;
      copy.exitMode = exitMode;
      return copy;
   }

   public final RtEvent duplicate() {
      RtEvent copy;
      try {
         // Object.clone gives a shallow copy that keeps instanceId and shares every referenced
         // object; if cloning is refused, copy() is used instead.
         copy = (RtEvent)this.clone();
      } catch (CloneNotSupportedException e) {
         copy = copy();
      }
      copy.assignSerial();
      return copy;
   }

   private void initTask(Task newTask) {
      // A null task falls back to the current task of the active MGData, and the caption is left
      // empty only when that is null too.
      task = (newTask != null) ? newTask : MGDataRegistry.getInstance().getActiveMGData().getCurrentTask();
      caption = (task != null) ? task.getName() : "";
      parentTask = null;
   }

   /**
    * Moves the parameters of the event into a new argument list and clears them.
    */
   public final void convertParamsToArgs() {
      snapshot = new ArgumentList();
      // The four parameter fields are handed to the new ArgumentList and then cleared, so
      // paramCount is 0 afterwards and detachState will not convert them a second time.
      snapshot.initArguments(paramCount, attribute, values, nullsSpec);
      paramCount = 0;
      attribute = null;
      values = null;
      nullsSpec = null;
   }

   public final Task getTask() {
      resolveUserEvent();
      return task;
   }

   /** the task that defines the event: the user event's task, else the event's own task, the current one when it has none */
   public final Task getSourceTask() {
      // A 'U' event with a userTaskId is looked up by that name. Otherwise getTask is used, and
      // the active MGData's current task is the last fallback.
      return (eventType == 'U' && userTaskId != null) ? (Task) MGDataRegistry.getInstance().findTaskByName(userTaskId)
            : getTask() != null ? getTask() : MGDataRegistry.getInstance().getActiveMGData().getCurrentTask();
   }

   public final Task getTaskOfEvent() {
      return getTask();
   }

   public final void setTask(Task newTask) {
      task = newTask;
      // A null task sets the caption to null, whereas initTask uses the empty string.
      if (task != null)
         caption = task.getName();
      else
         caption = null;
   }

   /**
    * Sets the timer value, the row index and the timed-out flag.
    * @param interval
    * @param orderNumber
    * @param isXml
    */
   public final void setTimerData(int interval, int orderNumber, boolean isXml) {
      // The order number becomes the row index and the third argument is kept as the timed-out
      // flag.
      setTimer(interval);
      rowIndex = orderNumber;
      timedOut=isXml;
   }

   public final int getPriority() {
      return priority;
   }

   public final int getRowIndex() {
      return rowIndex;
   }

   @Override
   protected String getDescriptionText() {
      String descr = super.getDescriptionText();
      // Internal events 1005 to 1007 append the control name and 1008 appends the origin field's
      // variable name, so such events need a view or an origin respectively.
      if (eventType == 'I') {
         switch (internalCode) {
         case 1005:
         case 1006:
         case 1007:
            descr += getView().getControlName();
            break;
         case 1008:
            descr += origin.getVarName();
            break;
         }
      }
      return descr;
   }

   public final void setSourceView(ControlNode newSrcView) {
      this.view = newSrcView;
   }

   public final ControlNode getControl() {
      return view;
   }

   public final void setControl(ControlNode control) {
      setView(control);
   }

   public final void setParentControl(ControlNode control) {
      setSourceView(control);
   }

   public final void setEventCode(int code) {
      // All four of these code setters forward to the inherited setInternalEvent.
      setInternalEvent(code);
   }

   public final void setInternal(int code) {
      setInternalEvent(code);
   }

   public final void setInternalCode(int code) {
      setInternalEvent(code);
   }

   public final void setInternalEventCode(int code) {
      setInternalEvent(code);
   }

   public final int getInternalCode() {
      return getInternalEventCode();
   }

   public final void setEventMode(char type) {
      setEventType(type);
   }

   public final void setTriggerType(char type) {
      setEventType(type);
   }

   public final void setRowInfo(int interval, int rowIndex, boolean timedOut) {
      setTimerData(interval, rowIndex, timedOut);
   }

   public final void setSubType(MagicConstants.ExitCode exitCode) {
      setExitMode(exitCode);
   }

   /** the event's arguments, as set by one of the setters below */
   public final ArgumentList getCache() {
      // Same field as getSnapshot; setArguments, setExpression and the ArgumentList form of
      // setDataContext all replace it.
      return snapshot;
   }

   public final void setArguments(ArgumentList args) {
      setSnapshot(args);
   }

   public final void setExpression(ArgumentList args) {
      setSnapshot(args);
   }

   public final void setDataContext(ArgumentList args) {
      setSnapshot(args);
   }

   /** keeps a text value sent with the event (edit events) */
   public final void readValues(String value) {
      setMessage(value);
   }

   /** moves the event's parameter values to its arguments */
   public final void detachState() {
      if (paramCount > 0)
         convertParamsToArgs();
   }

   public final void deactivate() {
      this.active = false;
   }

   public final boolean isActive() {
      return this.active;
   }

   public final ArgumentList getSnapshot() {
      return this.snapshot;
   }

   public final boolean setSnapshot(ArgumentList newSnapshot) {
      // Returns true only when no snapshot was set before, even if newSnapshot is null.
      boolean first = snapshot == null;
      this.snapshot = newSnapshot;
      return first;
   }

   public final void setResolved(boolean stillActive) {
      this.resolved = stillActive;
   }

   public final boolean isResolved() {
      return this.resolved;
   }

   public final void setParentTask(Task parent) {
      this.parentTask = parent;
   }

   /**
    * @return the parent task set for this event, or null
    */
   public final Task getParentTask() {
      return this.parentTask;
   }

   public final void setRedrawable(boolean canShow) {
      redrawable = canShow;
   }

   public final boolean isRedrawable() {
      return redrawable;
   }

   public final void markBusy() {
      busy = true;
   }

   public final void clearBusy() {
      busy = false;
   }

   public final boolean isBusy() {
      return busy;
   }

   public final boolean isCancelIsQuit() {
      return exitMode == MagicConstants.ExitCode.CANCEL_IS_QUIT;
   }

   /**
    * Whether a cancel rolls back (true unless the exit mode is CANCEL_WITH_NO_ROLLBACK)
    */
   public final boolean isRollbackOnCancel() {
      // True also for the default NORMAL exit mode; only CANCEL_WITH_NO_ROLLBACK turns it off.
      return exitMode != MagicConstants.ExitCode.CANCEL_WITH_NO_ROLLBACK;
   }

   /**
    * @return true if the exit mode is EXIT_DUE_TO_ERROR
    */
   public boolean isExitDueToError() {
      return exitMode == MagicConstants.ExitCode.EXIT_DUE_TO_ERROR;
   }

   public final boolean isRefreshViewUseCurrentRow() {
      return exitMode == MagicConstants.ExitCode.RT_REFRESH_VIEW_USE_CURRENT_ROW;
   }

   public void setExitMode(MagicConstants.ExitCode flag) {
      exitMode = flag;
   }

   public final DataField getOrigin() {
      return origin;
   }

   public final boolean isInitiated() {
      return initiated;
   }

   public final MagicConstants.Priority getDispatchPriority() {
      return dispatchPriority;
   }

   public final void setDispatchPriority(MagicConstants.Priority ordering) {
      dispatchPriority=ordering;
   }

   public final boolean isTimedOut() {
      return timedOut;
   }

   public final String getMessage() {
      return message;
   }

   public final void setMessage(String newMessage) {
      message=newMessage;
   }

   public final int getWidthHint() {
      return widthHint;
   }

   public final int getHeightHint() {
      return heightHint;
   }

   public final int getMinCount() {
      return minCount;
   }

   public final int getMaxCount() {
      return maxCount;
   }

   /**
    * The key argument is stored as the event's message, replacing any message set before.
    */
   public final void setCounts(int newMinCount, int newMaxCount, String newKey) {
      minCount=newMinCount;
      maxCount=newMaxCount;
      setMessage(newKey);
   }

   public final void setDataContext(Totals totals) {
      dataContext=totals;
   }

   public final Totals getDataContext() {
      return dataContext;
   }

   public final boolean isForced() {
      return forced;
   }

   public final void setForced(boolean returnImmediately) {
      forced =returnImmediately;
   }

   public final int[] getIndexes() {
      return indexes;
   }

   public final boolean isDeferred() {
      return deferred;
   }

   public final void setDeferred(boolean newDeferred) {
      this.deferred = newDeferred;
   }

   /**
    * Return true if the first task of the given record space is a descendant of this event's task
    * @param recordSpace - to check
    */
   public final boolean matchesContext(MGData recordSpace) {
      boolean matchCtx = false;
      // An incomplete MGData never matches. A complete one matches when its task 0 is not the
      // event's own task and descends from it, so an event on that very task gives false.
      if (recordSpace.getComplete()) {
         Task taskA = (Task)getTask();
         Task taskB = (Task)recordSpace.getTask(0);
         if (taskA != taskB) {
            if (taskB.isDescendantOf(taskA))
               matchCtx = true;
         }
      }
      return matchCtx;
   }

   @Override
   public String toString() {
      return String.format("(RTEvent %s %d, type %s%s)", getDescriptionText(), internalCode, eventType, (task==null) ? "" : " on "+task);
   }

   @Override
   public int compareTo(Object obj) {
      // The argument must be an RtEvent; any other object fails the cast.
      RtEvent that = (RtEvent)obj;
      // Higher dispatch priority codes sort first. If this event's code is 2 and the other's is 1,
      // then 1 - 2 = -1 puts this event first. Equal codes fall back to the smaller serial first.
      int compare = that.dispatchPriority.getCode() - this.dispatchPriority.getCode();
      return (compare == 0) ? (int)(this.serial - that.serial) : compare;
   }

   static int instanceCount = 0;
   /**
    * Each constructor reaches this exactly once, directly or through a chained constructor, so ids
    * rise by one per event.
    */
   private void initId() {
      this.instanceId = instanceCount;
      instanceCount++;
   };
}
