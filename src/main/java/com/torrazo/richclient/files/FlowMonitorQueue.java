/*
 * Collects timestamped trace entries about task mode keys, events, task, record and control
 * prefixes and suffixes, recomputes, updates and flow operations, and writes them as an XML
 * <flwmtr_msg> block. One shared instance is created lazily by getInstance. fillData reads the
 * flwmtr_config tag from the client's text buffer and sets a master enabled flag plus one flag per
 * category. Each add method returns without queuing unless the master flag and its own category
 * flag are on. writeTo drains the queue, so each entry is emitted once.
 */
package com.torrazo.richclient.files;

import android.text.format.DateFormat;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.argument.Operation;
import com.torrazo.richclient.data.ControlEnums.Direction;
import com.torrazo.richclient.data.ControlEnums.StepMode;
import com.torrazo.support.DateText;
import com.torrazo.support.Logger;
import com.torrazo.support.MiscUtils;
import com.torrazo.markup.XmlCursor;
import com.torrazo.unipaas.KeyEventListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FlowMonitorQueue implements KeyEventListener {
   
   /**
    * Pending entries in insertion order; writeTo removes them with poll as it writes them.
    */
   private final SyncList<Entry> entries;
   /**
    * Gates writeTo output. setEnabled keeps it equal to enabled, but setActive can change it on
    * its own.
    */
   private boolean active;
   /**
    * Master switch checked first by every add method.
    */
   private boolean enabled;
   private DateFormat dateFormat;
   /**
    * Set from the "task" attribute; gates onKeyPressed and addEventTrace.
    */
   private boolean taskEnabled;
   /**
    * Set from "taskflw"; gates addTaskRecordTrace, addControlTrace and addEventHandling.
    */
   private boolean taskFlowEnabled;
   /**
    * Set from "recomp"; gates addRecomputeTrace.
    */
   private boolean recomputeEnabled;
   /**
    * Set from "flwop"; gates addFlowOperation and addUpdateTrace.
    */
   private boolean flowEnabled;
   private static FlowMonitorQueue instance;

   private FlowMonitorQueue() {
      super();
      entries = new SyncList<Entry>();
      dateFormat = new DateFormat();
   }

   /**
    * Returns a flag value indicating whether the object is active.
    */
   public boolean isActive() {
      return active;
   }

   /**
    * Sets a flag indicating whether the object is active.
    */
   public void setActive(boolean active) {
      this.active = active;
   }

   /**
    * Existing references keep their queue, but the next getInstance builds a fresh one with no
    * entries and every flag false.
    */
   public static void reset() {
    if (instance != null)
      instance = null;
   }

   /**
    * Gets the one and only flow monitor queue, creating it if needed.
    */
   public static FlowMonitorQueue getInstance() {
      
    if (instance == null) {
       synchronized (FlowMonitorQueue.class) {
          // Checked again under the class lock so that a thread that waited for the lock does not
          // build a second queue.
          if (instance == null) {
            instance = new FlowMonitorQueue();
          }
       }
    }
      
      return instance;
   }

   /********************************************************************
    * Called on a key event; adds a task mode change entry
    *******************************************************************/
   @Override
   public final void onKeyPressed(Long tabId, char key) {
      
      if (!enabled || !taskEnabled) {
         return;
      }
      
      // Task mode entries are type 'T' with id 8.
      Entry act = new Entry(this, 'T', Entry.TASK_MODE_ENTRY);

      String infoMsg = null;
      // C, M, D and E map to Create, Modify, Delete and Query. Any other key leaves infoMsg null,
      // so the entry is still queued but written without an info attribute.
      switch (key) {
      case 'C':
         infoMsg = "Task Mode Change - " + "Create";
         break;
      case 'M':
         infoMsg = "Task Mode Change - " + "Modify";
         break;
      case 'D':
         infoMsg = "Task Mode Change - " + "Delete";
         break;
      case 'E':
         infoMsg = "Task Mode Change - " + "Query";
      }

      act.setInfo(infoMsg);
      entries.add(act);
   }

   /********************************************************************
    * Init the monitor queue
    *******************************************************************/
   public final void fillData() {
      
      int endIdx;

      XmlCursor textBuffer = ClientManager.getInstance().getTextBuffer();

      // The first "/>" after the cursor marks the end of the flwmtr_config tag, and its attributes
      // lie before it.
      endIdx = textBuffer.getText().indexOf("/>", textBuffer.getPosition());
      if (endIdx != -1 && endIdx < textBuffer.getText().length()) {
         // Skips the tag name so that the tokens start with the first attribute name.
         textBuffer.advance(textBuffer.readText(endIdx).indexOf("flwmtr_config")
               + "flwmtr_config".length());
         try {
            ArrayList<String> elements = XmlCursor.splitTokens(textBuffer.readText(endIdx),
                  "\"");

            Logger.getInstance().logDev("in FlowMonitorQueue.FillData: "+MiscUtils.collectionToString(elements) );
            // Flags are applied before the cursor moves, so a parsing exception leaves the cursor
            // where it was.
            initElements(elements);
            // advance to end of buffer
            textBuffer.setPosition(endIdx + "/>".length());
            // Returning here skips the error log below.
            return;
         } catch (Exception e) {
            // A parse failure falls through to the error log with the cursor not advanced.
            e.printStackTrace();
         }       
      }
      
      // illegal starting position
      String errorStr = "in  FlowMonitorQueue.FillData() out of string bounds";
      // Reached when no "/>" follows the cursor or when parsing threw.
      Logger.getInstance().errorWithTrace(errorStr);

   }

   /**
    * Initialize data in flow monitor queue.
    * 
    * @param elements
    *           - list of attribute name + value
    */
   private void initElements(List<String> elements) {

      // Names sit at even indexes and each value follows its name; any number of pairs is
      // accepted, and a name that appears twice takes its last value.
      for (int elementIdx = 0; elementIdx < elements.size(); elementIdx += 2) {
         String fldName = elements.get(elementIdx);
         String fldValue = elements.get(elementIdx + 1);
         Logger.getInstance().logDev(fldName + " value: " + fldValue);

         if (fldName.equals("task")) {
            taskEnabled = XmlCursor.parseBoolean( fldValue);
         } else if (fldName.equals("taskflw")) {
            taskFlowEnabled = XmlCursor.parseBoolean( fldValue);
         } else if (fldName.equals("recomp")) {
            recomputeEnabled = XmlCursor.parseBoolean(fldValue);

         } else if (fldName.equals("flwop")) {
            flowEnabled = XmlCursor.parseBoolean( fldValue);
         } else if (fldName.equals("enabled")) {
            // Goes through setEnabled so that active follows enabled.
            setEnabled(XmlCursor.parseBoolean( fldValue));
         } else {
            String errorStr = "in FlowMonitorQueue.initElements(): unknown  attribute: " + fldName;
            // An unknown attribute is logged and the remaining pairs are still read.
            Logger.getInstance().errorWithTrace(errorStr);
            
         }
      }

   }

   /********************************************************************
    * Write the monitor message as xml
    *******************************************************************/
   public final void writeTo(StringBuilder str) {
      // While inactive, nothing is written and entries stay queued for a later call.
      if (!isEmpty() && isActive()) {
         str.append("\n   <flwmtr_msg>");
         // Drains every entry, so the queue is empty when the closing tag is appended.
         while (!isEmpty()) {
            FlowMonitorQueue.Entry entry = (FlowMonitorQueue.Entry) entries.poll();
            entry.writeTo(str);
         }
         str.append("</flwmtr_msg>");
      }
   }

   /********************************************************************
    * Returns a boolean indicating whether this queue is empty
    *******************************************************************/
   public final boolean isEmpty() {
      return entries.isEmpty();
   }

   /****************************************************************************
    * Enable/disable the FlowMonitorQueue
    * 
    * @param enbl
    * @return boolean - the previous status
    ***************************************************************************/
   public final boolean setEnabled(boolean enbl) {

      // The previous value is returned so a caller can restore it later.
      boolean bOldEnabled = enabled;
      enabled = enbl;
      // Enabling also activates output, and disabling deactivates it.
      setActive(enabled);

      return bOldEnabled;
   }

   /********************************************************************
    * Add a trace message created when an event is begins/ends
    *******************************************************************/
   public final void addEventTrace(String desc, int info) {
      if (!enabled || !taskEnabled) {
         return;
      }
      Entry entry = new Entry(this, 'T', Entry.EVENT);

      String infoMsg = null;
      // info 0 gives start, 1 gives end, 2 gives propagated. For example desc "Click" with info 0
      // gives ">>Starts Click Event". Any other info value queues the entry without info.
      switch (info) {
      case 0:
         infoMsg = ">>Starts " + desc + " Event";
         break;
      case 1:
         infoMsg = "<<Ends Event" + desc;
         break;
      case 2:
         infoMsg = "Event was propagated";
         break;
      }
      entry.setInfo(infoMsg);
      entries.add(entry);
   }

   /********************************************************************
    * Add a trace message created when a task/record prefix/suffix starts in ends.
    ********************************************************************/
   public final void addTaskRecordTrace(int id, int info) {
      if (!enabled || !taskFlowEnabled) {
         return;
      }

      String infoMsg = null;

      // Source ids are replaced by entry ids: prefixes 1001 and 1003 become 15, and suffixes 1002
      // and 1004 become 16. info 0 means start and any other value means end. An unlisted id keeps
      // its value and gets no info.
      switch (id) {
      case 1001:
         infoMsg = (info == 0) ? "Starts Task Prefix" : "Ends Task Prefix";
         id = 15;
         break;
      case 1002:
         infoMsg = (info == 0) ? "Starts Task Suffix" : "Ends Task Suffix";
         id = 16;
         break;
      case 1003:
         infoMsg = (info == 0) ? "Starts Record Prefix" : "Ends Record Prefix";
         id = 15;
         break;
      case 1004:
         infoMsg = (info == 0) ? "Starts Record Suffix" : "Ends Record Suffix";
         id = 16;
         break;
      }
      // Task-flow entries use type 'F'.
      Entry entry = new Entry(this, 'F', id);
      entry.setInfo(infoMsg);
      entries.add(entry);
   }

   /********************************************************************
    * Add a trace message created when a control prefix/suffix or control verification starts in ends.
    *******************************************************************/
   public final void addControlVerificationTrace(int id, String desc, int info) {
      // Delegates unchanged, so verification traces share the taskFlowEnabled gate and map 1007 to
      // id 19.
      addControlTrace(id, desc, info);
   }

   /********************************************************************
    * Add a trace message created when a control prefix/suffix starts in ends.
    *******************************************************************/
   public final void addControlTrace(int id, String desc, int info) {
      if (!enabled || !taskFlowEnabled) {
         return;
      }

      String infoMsg = null;

      // Maps 1005 to 18, 1006 and 1007 to 19, and 1008 to 119.
      switch (id) {
      case 1005:
         infoMsg = (info == 0) ? "Starts Control Prefix - " : "Ends Control Prefix - ";
         id = 18;
         break;
      case 1006:
         infoMsg = (info == 0) ? "Starts Control Suffix - " : "Ends Control Suffix - ";
         id = 19;
         break;
      case 1007:
         infoMsg =
               (info == 0) ? "Starts Control Verification for Control - "
                     : "Ends Control Verification for Control - ";
         id = 19;
         break;
      case 1008:
         infoMsg =
               (info == 0) ? "Starts Variable Change - " : "Ends Variable Change - ";
         id = 119;
         break;
      }
      Entry entry = new Entry(this, 'F', id);
      // For an unlisted id the entry is still queued, but desc is dropped and no info is written.
      if (infoMsg != null) {
         String extendInfoMsg = infoMsg + desc;
         // Only the start of a variable change gets the reason suffix. For example id 1008, info 0
         // and desc "X" give "Starts Variable Change - X - Reason - Previous value".
         if (id == 119) {
            if (info == 0)
               // for start variable change add the reason of the change
               extendInfoMsg += " - Reason - Previous value";
         }
         entry.setInfo(extendInfoMsg);
      }
      entries.add(entry);
   }

   /********************************************************************
    * Add a trace message created when an event handles starts in ends.
    *******************************************************************/
   public final void addEventHandling(String desc, int info) {
      if (!enabled || !taskFlowEnabled) {
         return;
      }
      // Event handling entries are type 'F' with id 20.
      Entry entry = new Entry(this, 'F', 20);

      String infoMsg = null;
      switch (info) {
      case 0:
         infoMsg = String.format("Starts handling event %1$s", desc);
         break;
      case 1:
         infoMsg = String.format("Ends handling event %1$s", desc);
         break;
      }
      // An info value other than 0 or 1 leaves the entry without info.
      if (infoMsg != null)
         entry.setInfo(infoMsg);
      entries.add(entry);
   }

   /**
    * Add a trace message created when an recompute is invoked.
    **/
   public final void addRecomputeTrace(String desc) {
      if (!enabled || !recomputeEnabled) {
         return;
      }
      // Recompute entries are type 'R' with id 31.
      Entry entry = new Entry(this, 'R', Entry.RECOMPUTE_OPERATION);
      entry.setInfo("Recomputes - " + desc);
      entries.add(entry);
   }

   /********************************************************************
    * Collects the relevant data and writes the operation stamp.
    *******************************************************************/
   public final void addFlowOperation(Operation operation, StepMode flowMode, Direction operationDirection,
         boolean execute) {
      if (!enabled || !flowEnabled) {
         return;
      }
      String infoMsg;
      // Built before the mode switch; if the default branch returns, this entry is dropped and
      // never queued.
      Entry entry = new Entry(this, 'T', Entry.FLOW_OPERATION);

      StringBuilder sb = new StringBuilder(64);
      sb.append("Flow - ");

      // describe the operation
      operation.describe(sb);
      sb.append(' ');
      // With FAST or STEP and a direction other than FORE or BACK, no mode text is added. NONE
      // always reads "(Step Forward)".
      switch (flowMode) {
      case FAST:
         if (operationDirection == Direction.FORE) {
            sb.append("(Fast Forward)");
         } else if (operationDirection == Direction.BACK) {
            sb.append("(Fast Backward)");
         }
         break;
      case STEP:
         if (operationDirection == Direction.FORE) {
            sb.append("(Step Forward)");
         } else if (operationDirection == Direction.BACK) {
            sb.append("(Step Backward)");
         }
         break;
      case NONE:
         sb.append("(Step Forward)");
         break;
      default:
         String errorStr = "FlowMonitorQueue.addFlowFieldOperation unknown flow mode " + flowMode;
         Logger.getInstance().errorWithTrace(errorStr);
         // An unknown flow mode logs an error and queues nothing.
         return;
      }

      // The marker follows the mode text with no space. For example STEP, BACK and execute false
      // give "Flow - <operation> (Step Backward)[Not Executed]".
      if (!execute)
         sb.append("[Not Executed]");
      infoMsg = sb.toString();

      entry.setInfo(infoMsg);
      entries.add(entry);
   }

   /********************************************************************
    * Add a trace message created when an update operation starts in ends.
    *******************************************************************/
   public final void addUpdateTrace(int info) {
      if (!enabled || !flowEnabled) {
         return;
      }
      // Update traces share the flow operation id 41 and are gated by flowEnabled.
      Entry entry = new Entry(this, 'T', Entry.FLOW_OPERATION);
      if (info == 0) {
         entry.setInfo("Starts Update");
      } else {
         entry.setInfo("Ends Update");
      }
      entries.add(entry);
   }

   /********************************************************************
    * Add a regular program statement to the queue
    *******************************************************************/
   public final void addInfo(String info) {
      addInformation(info);
   }

   /********************************************************************
    * Add a message to log in the monitor queue
    *******************************************************************/
   public final void addMessage(String msg) {
      addInformation(msg);
   }

   /********************************************************************
    * Common message adding function
    *******************************************************************/
   private void addInformation(String info) {
      // Only the master flag applies here; no category flag is checked.
      if (!enabled) {
         return;
      }
      Entry entry = new Entry(this, 'T', Entry.FLOW_OPERATION);
      StringBuilder sb = new StringBuilder("");
      // An empty message still queues an entry, with info built from an empty builder rather than
      // null.
      if (!info.equals("")) {
         sb.append(" >> INFORMATION >> ");
         sb.append(info);
      }
      entry.setInfo(sb.toString());
      entries.add(entry);
   }

   /********************************************************************
    * Flow Monitor Queue Entry class
    *******************************************************************/
   private class Entry {
      // entry id
      private static final int TASK_MODE_ENTRY = 8; // 0x08, Task Mode Entry
      /**
       * Entry ids written into the id attribute; flow operations, updates and plain information
       * messages all use 41.
       */
      private static final int FLOW_OPERATION = 41; // 0x29, Flow Operation
      private static final int EVENT = 7; // 0x07
      private static final int RECOMPUTE_OPERATION = 31;

      private FlowMonitorQueue owner; // the queue that contains this entry
      private char type; // entry type
      private int id; // entry id
      private String info; // action info (command, etc)
      /**
       * Formatted as HH:mm:ss:SSS, e.g. 14:05:09:042.
       */
      private String time; // time stamp of the entry

      /********************************************************************
       * Creates a new queue entry
       *******************************************************************/
      public Entry(FlowMonitorQueue queue, char type, int id) {
         this.owner = queue;
         this.type = type;
         this.id = id;
         // The time is taken when the entry is created, not when it is written.
         stampTime();
      }

      /********************************************************************
       * Stamps the current time for this entry
       *******************************************************************/
      private void stampTime() {
         time = DateText.formatDate(new Date(), "HH:mm:ss:SSS");
      }

      /********************************************************************
       * Sets the action info string
       *******************************************************************/
      protected final void setInfo(String info) {
         // Escaped here so that writeTo can append the text as is; null stays null so the
         // attribute is left out.
         this.info = (info != null) ? XmlCursor.escape(info) : info;
      }

      /********************************************************************
       * Writes out the entry in XML format
       *******************************************************************/
      public final void writeTo(StringBuilder str) {
         str.append("\n   <act");

         // type
         str.append(" type=\"");
         str.append(type);
         str.append("\"");

         // id
         str.append(" id=\"");
         str.append(id);
         str.append("\"");

         // info
         if (info != null) {
            // The info attribute is written only when info was set to non-null.
            str.append(" info=\"");
            str.append(info);
            str.append("\"");
         }
         // The time value is written after a leading space, giving output like <act type="T"
         // id="41" info="Starts Update" time=" 14:05:09:042"/>.
         str.append(" time=\" ");
         str.append(time);
         str.append("\"");
         str.append("/>");
      }
   }
}
