package com.torrazo.richclient.data;

import android.util.Xml;

import com.torrazo.ResizableList;
import com.torrazo.richclient.ClientBootstrap;
import com.torrazo.richclient.ClientController;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.CommandQueue;
import com.torrazo.richclient.argument.CompMainPrgReader;
import com.torrazo.richclient.argument.HandlersTable;
import com.torrazo.richclient.argument.RecomputeTable;
import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.TreeXmlHandler;
import com.torrazo.richclient.event.EventHandler;
import com.torrazo.richclient.event.RtEvent;
import com.torrazo.richclient.files.FlowMonitorQueue;
import com.torrazo.richclient.session.ServerConnection;
import com.torrazo.richclient.user.UserDetails;
import com.torrazo.support.Logger;
import com.torrazo.support.MiscUtils;
import com.torrazo.support.XmlLoader;
import com.torrazo.markup.XmlCursor;
import com.torrazo.unipaas.env.ColorTable;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class MGData {

  private final String name = "MGData";

  private int level;
  private MGData parent;
  private boolean loaded;
  private boolean complete;
  private boolean readonly;
  private boolean attached;
  private CommandQueue dataItems = new CommandQueue();
  private CommandQueue pendingItems = new CommandQueue();
  private HandlersTable linkedItems = new HandlersTable();
  private HandlersTable registeredItems = new HandlersTable();
  private TaskQueue allTasks = new TaskQueue();
  private TaskQueue tasks = new TaskQueue();

  public MGData(int level, MGData parent, boolean complete) {
    this.level = level;
    this.parent = parent;

    // create a new instance of the compiled main program if it has not been created yet
    if (ClientManager.getInstance().getExecutor().getCompMainPrg() == null) {
      CompMainPrgReader reader = new CompMainPrgReader();
      ClientManager.getInstance().getExecutor().setCompMainPrg(reader);
    }

    setComplete(complete);
  }

  public MGData(int level, MGData parent, boolean complete, boolean readonly) {
    this(level, parent, complete);
    this.readonly = readonly;
  }

  public final boolean getComplete() {
    return this.complete;
  }

  public final void setComplete(boolean complete) {
    this.complete = complete;
  }

  public final boolean getLoaded() {
    return loaded;
  }

  public final void setLoaded(boolean loaded) {
    this.loaded = loaded;
  }

  public boolean isReadonly() {
    return readonly;
  }

  public final int getLevel() {
    return level;
  }

  /**
   * Checks for unfinished tasks of the MGData object
   */
  public final boolean hasUnfinishedTasks() {
    Task task;
    FormControl form;
    int taskCount = getTaskCount();

    for (int i = 0; i < taskCount; ++i) {
      task = getTask(i);
      form = (FormControl) task.getForm();
      // A task counts as unfinished only while its form is open and not closing. Tasks without a
      // form are ignored.
      if (form != null && form.isOpened() && !form.isClosing())
        return true;
    }

    return false;
  }

  /**
   * Attaches the handler, loads it if isn't loaded yet. This is done only once.
   */
  public final void attachOnce() {
    // The attached flag makes repeated calls attach the handlers only once.
    if (linkedItems != null && !attached) {
      linkedItems.attachTo(this);
      attached = true;
    }
  }

  public final void fillData(ControlBinding componentBinding) {
    XmlCursor textBuffer = ClientManager.getInstance().getTextBuffer();
    // keep reading until the operation is finished (we have parsed all the pending tags)
    boolean isNestedTag = true;
    // Each parseTag call consumes one tag from the shared buffer. The loop runs until a call
    // returns false, on /xml, an unknown tag or no tag.
    while (isNestedTag)
      isNestedTag = parseTag(textBuffer, textBuffer.getTagName(), componentBinding);
    Logger.getInstance().logDev("MGData.FillData(): THE END of the parsing " + textBuffer.getPosition() + " characters");
  }

  private boolean parseTag(XmlCursor textBuffer, String tagName, ControlBinding componentBinding) {
    // A null tag name means the buffer has no more tags, which also ends the loop.
    boolean isNestedTag = tagName != null;
    if (tagName != null) {
      if (tagName.equals("xml")) {
        textBuffer.setPosition(textBuffer.getText().indexOf(">", textBuffer.getPosition()) + 1);
      }
      else if (tagName.equals("dataview")) {
        if (!parseDataView(textBuffer)) {
          // The task was not found, so the whole dataview element is skipped up to its closing
          // tag. Without this, the loop would read the nested tags as top-level ones.
          textBuffer.setPosition(textBuffer.getText().indexOf("/dataview", textBuffer.getPosition()));
          textBuffer.skipTag();
        }
      }
      else if (tagName.equals("CompleteDataView")) {
        Task task = null;
        int tagStart = textBuffer.getText().indexOf(">", textBuffer.getPosition()), tagEnd = textBuffer.getText().indexOf("CompleteDataView", textBuffer.getPosition())
            + "CompleteDataView".length();
        String tagText = textBuffer.getText().substring(tagEnd, tagStart); // get string between CompleteDataView and >
        ArrayList<String> tags = XmlCursor.splitTokens(tagText, "\"");

        // Only the first attribute is checked. If it is not taskid, task stays null and the view
        // text is skipped without being applied.
        if (tags.get(0).equals("taskid")) {// for single view the first tag is taskId
          String taskId = tags.get(1);
          // in case we allow nested form, it can be that task with same id exists in main form, so
          // first we need to check the current form
          task = findTask(taskId);
          if (task == null) // if task not found in current form, try to find in MGData registry
            task = (Task) MGDataRegistry.getInstance().findTaskByName(taskId);
        }

        // the size of the > symbol itself is added to point to the position after it.
        int start = tagStart + 1;
        // end is the start of the closing tag, so the task gets only the text between the opening
        // tag's > and </CompleteDataView.
        int end = textBuffer.getText().indexOf("</CompleteDataView", textBuffer.getPosition());
        if (task != null)
          task.setInteractive(textBuffer.getText().substring(start, end));

        textBuffer.setPosition(end);// move the textBuffer to the start of the tags </CompleteDataView
        textBuffer.skipTag(); // skip the CompleteDataView setting the textBuffer to the next tag
      }
      else if (tagName.equals("tree")) {
        int startPos = textBuffer.getPosition();
        textBuffer.setPosition(textBuffer.getText().indexOf("/tree", textBuffer.getPosition()));
        textBuffer.skipTag();
        // The captured text runs from the opening tag through the end of the closing tag, so the
        // loader receives one whole element.
        String treeData = textBuffer.getText().substring(startPos, textBuffer.getPosition());
        try {
          new XmlLoader(new TreeXmlHandler()).loadXml(treeData.getBytes(Xml.Encoding.UTF_8.toString()));
        } catch (Exception e) {
          // The buffer has already moved past the tree, so a load failure is logged and parsing
          // goes on with the next tag.
          Logger.getInstance().error(e);
          MiscUtils.printException(e, System.err);
        }
      }
      /* Format: a session context object */
      else if (tagName.equals("context")) {
        // looks for the end of the context object
        int end = textBuffer.getText().indexOf("/>", textBuffer.getPosition());
        if (end != -1 && end < textBuffer.getText().length()) {
          int contextPos = textBuffer.readText(end).indexOf("context") + "context".length();
          textBuffer.advance(contextPos); // text buffer(position) - to the position of the
                                          // context value
          textBuffer.setPosition(end + "/>".length()); // the size of the /> symbol itself is
                                                        // added to point to the
                                                        // position after it.
        }
      }
      else if (tagName.equals("recompute")) {
        new RecomputeTable().fillData();
      }
      else if (tagName.equals("command")) {
        Logger.getInstance().logDev("goes to command");
        pendingItems.processCommands();
      }
      else if (tagName.equals("language")) {
        Logger.getInstance().logDev("goes to language data");
        ClientManager.getInstance().getDataManager().init();
      }
      else if (tagName.equals("kbdmapurl")) {
        Logger.getInstance().logDev("goes to keyBoard");
        int resPos = ClientManager.getInstance().getTextBuffer().getText().indexOf("/>", ClientManager.getInstance().getTextBuffer().getPosition());
        resPos =
            ClientManager.getInstance().getTextBuffer().getText().indexOf("<", resPos);

        if (resPos != -1) {// looks for the end of the value
          ClientManager.getInstance().getTextBuffer().setPosition(resPos);
        }

        ClientManager.getInstance().getEventManager().loadDefaults();
      }
      else if (tagName.equals("kbdmap")) {
        Logger.getInstance().logDev("goes to keyBoard");
        int startPos = textBuffer.getPosition();
        textBuffer.setPosition(textBuffer.getText().indexOf("/kbdmap", textBuffer.getPosition()));
        textBuffer.skipTag();
        String data = textBuffer.getText().substring(startPos, textBuffer.getPosition());
        try {
          ClientManager.getInstance().getEventManager().parseKeyboardMap(data.getBytes(Xml.Encoding.UTF_8.toString()));
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
      }
      else if (tagName.equals("ColorTblurl")) {
        Logger.getInstance().logDev("goes to color");
        try {
          // The tag name itself is passed as the key of the cached file to load.
          ClientManager.getInstance().getStateManager().loadCachedFile(tagName);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      else if (tagName.equals("colortable")) {
        Logger.getInstance().logDev("goes to color");
        int startPos = textBuffer.getPosition();
        textBuffer.setPosition(textBuffer.getText().indexOf("/colortable", textBuffer.getPosition()));
        textBuffer.skipTag();
        String data = textBuffer.getText().substring(startPos, textBuffer.getPosition());
        ColorTable colorTbl = new ColorTable(ClientManager.getInstance().getStateManager());
        try {
          colorTbl.load(data.getBytes(Xml.Encoding.UTF_8.toString()));
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
        // The table is registered even when load threw, so it may be empty.
        com.torrazo.unipaas.ClientManager.registerColorTable(colorTbl);
      }
      else if (tagName.equals("fontTblurl")) {
        Logger.getInstance().logDev("goes to font");
        try {
          ClientManager.getInstance().getStateManager().loadCachedFile(tagName);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      else if (tagName.equals("fonttable")) {
        Logger.getInstance().logDev("goes to font");
        int startPos = textBuffer.getPosition();
        textBuffer.setPosition(textBuffer.getText().indexOf("/fonttable", textBuffer.getPosition()));
        textBuffer.skipTag();
        String fonts = textBuffer.getText().substring(startPos, textBuffer.getPosition());
        try {
          com.torrazo.unipaas.ClientManager.getEnvironment().load(fonts.getBytes(Xml.Encoding.UTF_8.toString()));
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
      }
      else if (tagName.equals("compmainprg")) {
        Logger.getInstance().logDev("goes to compmainprg");
        ClientManager.getInstance().getExecutor().getCompMainPrg().fillData();
      }
      else if (tagName.equals("eventsqueue")) {
        Logger.getInstance().logDev("goes to eventsqueue");
        parseEventsQueue(textBuffer);
      }
      else if (tagName.equals("taskURL")) {
        ClientManager.getInstance().expandTaskUrl();
      }
      else if (tagName.equals("task")) {
        Logger.getInstance().logDev("goes to task");
        int index;
        int count;
        int start = allTasks.getSize();
        
        // start was taken before loading, so only the tasks added by this tag are copied up to
        // level 0 below.
        allTasks.loadTasks(this, componentBinding);

        // If this MGData belongs to a linked child we need to add the gather tasks array
        // to that of our parent.
        // Add the linked tasks also to level (0).
        if (this.level != 0) {
          Task nextTask;
          count = allTasks.getSize();
          MGData parentMGData = MGDataRegistry.getInstance().getMGData(0);
          
          for (index = start; index < count; index++) {
            nextTask = allTasks.getTask(index);
            // Only main programs go up to level 0, and the findTask check keeps a task already
            // there from being added twice.
            if (nextTask.isMainProgram() && parentMGData.allTasks.findTask(nextTask.getTaskId()) == null) {
              parentMGData.allTasks.addTask(nextTask);
              // The task goes into both lists of level 0, so its findTask and getCurrentTask can
              // see it as well as findTaskByCode.
              parentMGData.addTask(nextTask);
            }
          }

        }
      }
      else if (tagName.equals("env")) {
        Logger.getInstance().logDev("goes to environment");
        ClientManager.getInstance().getStateManager().fillData();
      }
      else if (tagName.equals("flwmtr_config")) {
        FlowMonitorQueue.getInstance().fillData();
      }
      else if (tagName.equals("/xml")) {
        textBuffer.skipTag(); // skip end tag
        // The closing xml tag is the normal end of fillData's loop.
        isNestedTag = false;// already got all the items (parsed all nested tags), return false to
                                    // the caller telling him that there are no more nested tags
      }
      /* parse global values */
      else if (tagName.equals("userRights")) {
        ClientManager.getInstance().parseUserRights();
      }
      else if (tagName.equals("dbhRealIdxs")) {
        ClientManager.getInstance().parseSourceRanges();
      }
      else if (tagName.equals("globalParamChanges")) {
        Logger.getInstance().logDev("applying global params changes from the server (Set/GetParams)");
        ClientManager.getInstance().getViewState().fillData();
      }
      else if (tagName.equals("globalparams")) {
        Logger.getInstance().logDev("processing base64 encoded image of all global params from the server");
        ClientManager.getInstance().parseGlobalParams();
      }
      else if (tagName.equals("cachedFiles")) {
        ServerConnection.getInstance().getLocalContext().setCachingEnabled(true);
        // set text buffer position after the > of the <cachedFiles> tag
        textBuffer.setPosition(org.apache.commons.lang3.StringUtils.indexOf(textBuffer.getText(), ">", textBuffer.getPosition()) + 1);
      }
      else if (tagName.equals("/cachedFiles")) {
        // set text buffer position after the > of the </cachedFiles> tag
        textBuffer.setPosition(org.apache.commons.lang3.StringUtils.indexOf(textBuffer.getText(), ">", textBuffer.getPosition()) + 1);
      }
      else if (tagName.equals("cachedFile")) {
        ClientManager.getInstance().parseCachedFile();
      }
      else if (tagName.equals("envparamurl")) {
        Logger.getInstance().logDev("goes to env params name ");
        try {
          ClientManager.getInstance().getStateManager().loadCachedFile(tagName);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      else if (tagName.equals("environment")) {
        Logger.getInstance().logDev("goes to env params name ");
        ClientManager.getInstance().getPaintManager().fillData();
      }
      else if (tagName.equals("userDetails")) {
        UserDetails.getInstance().fillData();
      }
      else if (tagName.equals("DBHS")) {
        ClientManager.getInstance().getLayoutCache().getResources().getDbhs().fillData();
      }
      else if (tagName.equals("dbhDataIdsUrl")) {
        ClientManager.getInstance().getLayoutCache().getResources().getDbhs().fillFromUrl();
      }
      else if (tagName.equals("databaseUrl")) {
        ClientManager.getInstance().getLayoutCache().getResources().getDatabases().fillFromUrl();
      }
      else if (tagName.equals("Databases")) {
        ClientManager.getInstance().getLayoutCache().getResources().getDatabases().fillData();
      }
      else if (tagName.equals("taskDefinitionIdsUrl")) {
        Logger.getInstance().logDev("goes to task definition ids");
        ClientManager.getInstance().getLayoutCache().getResources().getTaskDefinitionIds().fillFromUrl(tagName);
      }
      else if (tagName.equals("StartupProgram")) {
        ClientBootstrap.getConnector().parseTasks(textBuffer);
      }
      else if (tagName.equals("ContextID")) {
        textBuffer.setPosition(textBuffer.getText().indexOf(">", textBuffer.getPosition()) + 1);
        int resPos = textBuffer.getText().indexOf("<", textBuffer.getPosition());
        // The value is the trimmed text between '>' and the next '<'. A non-numeric value makes
        // parseLong throw out of fillData.
        String ProcessId = textBuffer.readText(resPos).trim();
        textBuffer.setPosition(resPos);
        textBuffer.skipTag();
        ClientManager.getInstance().setProcessId(Long.parseLong(ProcessId));
      }
      else if (tagName.equals("SessionID")) {
        textBuffer.setPosition(textBuffer.getText().indexOf(">", textBuffer.getPosition()) + 1);
        int resPos = textBuffer.getText().indexOf("<", textBuffer.getPosition());
        String sessionId = textBuffer.readText(resPos).trim();
        ServerConnection.getInstance().setSessionInfo(sessionId);
        textBuffer.setPosition(resPos);
        textBuffer.skipTag();
      } else if (tagName.equals("HttpTimeout")) {
        textBuffer.setPosition(textBuffer.getText().indexOf(">", textBuffer.getPosition()) + 1);
        int resPos = textBuffer.getText().indexOf("<", textBuffer.getPosition());
        int httpTimeout = Integer.parseInt(textBuffer.readText(resPos));
        textBuffer.setPosition(resPos);
        textBuffer.skipTag();
        ClientManager.getInstance().setCompressionLevel(httpTimeout * 1000);
      }
      else if (tagName.equals("Menus")) {
        Logger.getInstance().logDev("goes to Menus");
        int startPos = textBuffer.getPosition();
        textBuffer.setPosition(textBuffer.getText().indexOf("/Menus", textBuffer.getPosition()));
        textBuffer.skipTag();
        String menusString = textBuffer.getText().substring(startPos, textBuffer.getPosition());

        MenuUpdater.getInstance().loadFromString(menusString, Xml.Encoding.UTF_8);
      }
      else { // something that was not identified above
        // An unknown tag ends the loop, so the rest of the buffer is left unparsed by this call.
        isNestedTag = false;// there will be no more items to parse, end of while loop and return

        Logger.getInstance().errorWithTrace("There is no such tag name in MGData, add case to MGData.initInnerObjects and case to while of MGData.FillData  " + tagName);
      }
    }

    return isNestedTag;
  }

  /* Parses the attributes of a dataview tag; returns false if its task was not found */
  private boolean parseDataView(XmlCursor textBuffer) {
    boolean found = false;
    int start = textBuffer.getText().indexOf(">", textBuffer.getPosition()), tagEnd =
        textBuffer.getText().indexOf("dataview", textBuffer.getPosition()) + "dataview".length();
    String tagText = textBuffer.getText().substring(tagEnd, start); // get string between dataview and >
    ArrayList<String> tags = XmlCursor.splitTokens(tagText, "\"");

    Task task = null;
    boolean invalidate = false;
    // parse tag text
    for (int i = 0; i < tags.size(); i++) {
      String cTag = tags.get(i);
      if (cTag.equals("taskid")) {
        String taskID = tags.get(i + 1);
        task = findTask(taskID);
        if (task == null)
          task = (Task) MGDataRegistry.getInstance().findTaskByName(taskID); // try finding the task
      }

      if (cTag.equals("invalidate")) {
        String invalidateStr = tags.get(i + 1);
        invalidate = XmlCursor.parseBoolean(invalidateStr);
        // Scanning stops at invalidate, so a taskid that comes after it in the tag is never read.
        break;
      }
      // The attribute list alternates name and value, so this extra step plus the loop's own step
      // moves i from one name to the next. For example, the tokens taskid, 12, invalidate, true
      // are checked at i = 0 and i = 2.
      i++; // points to the next element in the data of the reponse
    }

    if (task != null) {
      task.refreshRowState(invalidate);
      found = true;
    }

    return found;
  }

  public final void addTask(Task task) {
    tasks.addTask(task);
  }

  public final void removeTask(Task task) {
    // The task leaves both the direct list and the full list.
    tasks.removeTask(task);
    allTasks.removeTask(task);
  }

  public final int getTaskCount() {
    return tasks != null ? tasks.getSize() : 0;
  }

  public final Task findTask(String taskId) {
    return tasks != null ? tasks.findTask(taskId) : null;
  }

  public final Task getTask(int idx) {
    return tasks.getTask(idx);
  }

  public final void writeTo(StringBuilder stringBuilder, boolean sendTaskData) {
    // Data items are always written first. Task data is added only when sendTaskData is true.
    if (dataItems != null) {
      dataItems.appendTo(stringBuilder);
    }

    if (sendTaskData) {
      if (tasks != null) {
        tasks.writeTo(stringBuilder);
      }
    }
  }

  public final CommandQueue getPendingItems() {
    return pendingItems;
  }

  public final CommandQueue getDataItems() {
    return dataItems;
  }

  /**
   * true - when the execution of the current level has finished
   */
  public boolean isDone() {
    boolean done = true;
    Task task;

    for (int i = 0; i < tasks.getSize(); ++i) {
      task = tasks.getTask(i);
      if (!task.isMainProgram()) {
        // Only the first task that is not a main program decides the result. With none, or only
        // main programs, the level counts as done.
        done = task.hasPendingUpdate();
        break;
      }
    }
    return done;
  }

  public final Task getCurrentTask() {
    Task found = null, task;
    // The first task that is not a main program wins at once. Among main programs, the last ready
    // one in list order is remembered.
    for (int i = 0; i < tasks.getSize(); ++i) {
      task = tasks.getTask(i);
      if (task.isMainProgram()) {
        if (task.isReady())
          found = task;
        continue;
      }
      // the first task that is not a main program is the current one
      return task;
    }

    // if no such task was found, on level 0 the last started main program is the current one
    return level == 0 ? found : null;
  }

  /**
   * Finds the main program task with the specified program code by searching the whole hierarchy and not only the
   * tasks contained within this MGData object
   */
  public final Task findTaskByCode(int progCode) {
    Task task;

    // This searches allTasks, which also holds the main programs copied up from linked levels.
    for (int i = 0; i < allTasks.getSize(); ++i) {
      task = allTasks.getTask(i);
      if (task.getCtlIndex() == progCode && task.isMainProgram())
        return task;
    }
    return null;
  }

  public final Task findNextTask(int progCode) {
    // Get the next parent task code of the given task from the parent calling task table
    CompMainPrgReader compMainReader = ClientManager.getInstance().getExecutor().getCompMainPrg();
    // The code stored right after progCode in the calling table is the next one. For example,
    // progCode found at index 3 looks up the code at index 4. A -1 there means there is no next
    // task.
    int nextPrograIdx = compMainReader.indexOf(progCode);
    int nextTaskCode = compMainReader.getValue(nextPrograIdx + 1);
    return nextTaskCode == -1 ? null : findTaskByCode(nextTaskCode);
  }

  public final HandlersTable getLinkedItems() {
    return linkedItems;
  }

  public final void addLinked(EventHandler handler) {
    linkedItems.add(handler);
  }

  public final void unlinkTask(Task task) {
    EventHandler handler;
    Task parentTask;

    int i = 0;
    // i advances only when nothing is removed, so the handler that moves into slot i is checked
    // next. Descendants that belong to another MGData are kept.
    while (i < linkedItems.size()) {
      handler = linkedItems.get(i);
      parentTask = handler.getTask();
      if (parentTask.isDescendantOf(task)) {
        if (parentTask.getTaskContainer() == this)
          linkedItems.removeAt(i);// remove the handler of a task that belongs to this MGData
        else
          ++i;
      }
      else
        ++i;
    }
  }

  public final void unregisterTask(Task task) {
    EventHandler handler;
    Task parentTask;

    int i = 0;
    // Same walk as unlinkTask, applied to the registered handlers.
    while (i < registeredItems.size()) {
      handler = registeredItems.get(i);
      parentTask = handler.getTask();
      if (parentTask.isDescendantOf(task)) {
        if (parentTask.getTaskContainer() == this)
          registeredItems.removeAt(i);// remove the handler of a task that belongs to this MGData
        else
          ++i;
      }
      else
        ++i;
    }
  }

  public final HandlersTable getRegisteredItems() {
    return registeredItems;
  }

  /**
   * registers again the handlers of the first list that the second lacks, unless their task is aborted
   */
  public final void restoreEvents(ArrayList<EventHandler> before, ArrayList<EventHandler> after) {
    for (EventHandler handler : before) {
      // Handlers are compared with contains, so equality follows EventHandler's equals.
      if (!after.contains(handler) && !handler.getTask().hasPendingUpdate())
        registeredItems.add(handler);
    }
  }

  public final void addRegistered(EventHandler handler, int at) {
    registeredItems.insert(handler, at);
  }

  /**
   * Syncs timer identifiers between the client and the server.<br>
   * => there might be timers defined on the client which were expired and deleted on the server side <br>
   * => there might be timers defined on the server which became active (were started) <br>
   * So we need to handle this synchronization after a user event operation in order to update the client's timers.<br>
   * At this point both arrays are sorted.
   * update the timer according to the data from the server
   */

  public final void syncIds(ArrayList<Integer> clientIds, ArrayList<Integer> serverIds) {
    int clientId;
    int serverId;
    int clientIdx = 0;
    int serverIdx = 0;
    ClientController controller = ClientController.getInstance();

    // go over the 2 lists
    while (clientIdx < clientIds.size() && serverIdx < serverIds.size()) {
      clientId = clientIds.get(clientIdx);
      serverId = serverIds.get(serverIdx);
      // A smaller server id means the server has a timer the client lacks; the client id is
      // compared again on the next pass.
      if (clientId > serverId) { // in that case there are more timers on the server
        // these timers should start
        controller.startTimer(this, serverId, false);

        // we need to increase only the serverIdx since the clientIdx remains the same
        ++serverIdx;
      } else if (clientId < serverId) { // in that case there are more timers on the client
        // these timers should end
        controller.scheduleTimer(this, clientId, false);

        // we need to increase only the clientIdx since the serverIdx remains the same
        ++clientIdx;
      } else { // both sides have it, there is nothing to do just need to increase both idx
        ++clientIdx;
        ++serverIdx;
      }
    }

    // if we still have timers in the clientIds, it means we need to end them on the client
    for (int j = clientIdx; j < clientIds.size(); j++) {
      clientId = clientIds.get(j);
      controller.scheduleTimer(this, clientId, false);
    }

    // if we still have timers in the serverIds, it means we need to start them on the client
    for (int j = serverIdx; j < serverIds.size(); j++) {
      serverId = serverIds.get(j);
      controller.startTimer(this, serverId, false);
    }
  }

  private void parseEventsQueue(XmlCursor textBuffer) {
    boolean isNestedTag = true; // current tag has been parsed -> its nested tags can be parsed
                                  // - set flags so that we keep reading until the operation is finished (we have parsed all the
                                  // pending tags)
    while (isNestedTag)
      isNestedTag = parseEvent(textBuffer, textBuffer.getTagName());
  }

  private boolean parseEvent(XmlCursor textBuffer, String tagName) {
    boolean isNestedTag = tagName != null; // current tag has been parsed -> its nested tags can be parsed
    if (tagName != null) {
      if (tagName.equals("event")) {
        /* event node */
        RtEvent event = new RtEvent((ControlNode) null);
        try {
          event.fillData(textBuffer, null);
        } catch (Exception e) {
          // A fill error is only printed, so the event is still queued with whatever data was
          // read.
          e.printStackTrace();
        }
        event.detachState();
        event.setTask((Task) null);
        event.markBusy();

        // Before it is queued, the event is detached, has no task and is marked busy.
        ClientManager.getInstance().getExecutor().addEvent(event);
      } else if (tagName.equals("eventsqueue")) {
        /* eventsqueue node */
        // set text buffer position after the > of the <eventsqueue> -> look for next event
        textBuffer.setPosition(textBuffer.getText().indexOf(">", textBuffer.getPosition()) + 1);

      } else if (tagName.equals("/eventsqueue")) {
        /* eventsqueue node end tag */
        textBuffer.skipTag(); // skip end tag
        isNestedTag = false; // all events were parsed (there are no more nested tags pending)
      } else { // something that was not identified above
        // An unknown tag ends the event loop and leaves the buffer at that tag.
        isNestedTag = false;// there will be no more items to parse, end of while loop and return
        Logger.getInstance().errorWithTrace("There is no such tag in EventsQueue: " + tagName);
      }
    }

    return isNestedTag;
  }

  public final MGData getParent() {
    return parent;
  }

  public final void markLoaded() {
    setLoaded(true);
  }

  // ---------------------------------------------------------------------------
  // Transfer to the data the pending actions that should be sent to the server
  // ---------------------------------------------------------------------------
  public final void flushPending() {
    ResizableList allNotSentActions = ClientManager.getInstance().getPendingActions();
    for (int i = 0; i < allNotSentActions.size(); i++) {
      Command cmd = (Command) allNotSentActions.get(i);
      pendingItems.add(cmd);
    }
    // after transferring the actions we want to remove them from the pending list
    allNotSentActions.resize(0);
  }

  // return true if the current task is open and has not reached its end
  public boolean hasUnfinishedCurrent() {
    Task task = getCurrentTask();

    // A main program never counts as an unfinished current task.
    return task != null && !task.isMainProgram() && !task.hasPendingUpdate();
  }

  /**
   * Returns the max task code of this level. That code grows when a new task is created. If no tasks were created, 0
   * will be returned.
   */
  public int getMaxCode() {
    int maxCode = 0;

    // Returns 0 when there are no tasks, and null entries are skipped.
    for (int i = 0; i < tasks.getSize(); ++i) {
      Task task = tasks.getTask(i);
      if (task != null) {
        maxCode = Math.max(maxCode, task.getCtlIndex());
      }
    }
    return maxCode;
  }

}
