package com.torrazo.richclient.event;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.argument.HandlersTable;
import com.torrazo.richclient.data.MGData;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;
import com.torrazo.support.Logger;

/**
 * Iterates over the event handlers for an RtEvent, starting with the event's task,
 * and when no handler is found climbs up the task chain (goUpTaskChain).
 */
public class EventHandlerPosition {
   /**
    * FAMILY and SPACE climb the parent chain. At the top, FAMILY turns into GLOBAL_FALLBACK and
    * SPACE turns into GLOBAL. GLOBAL_FALLBACK restarts as SPACE from the root task once the
    * container has no further tasks, and GLOBAL then ends the walk.
    */
   private static final int PHASE_FAMILY          = 1;
   private static final int PHASE_SPACE           = 2;
   private static final int PHASE_GLOBAL          = 3;
   private static final int PHASE_GLOBAL_FALLBACK = 4;

   private int             currentIndex;
   private HandlersTable   handlers;
   private Task            savedTask;
   private Task            rootTask;
   private int             phase;
   private Task            pendingTask;
   private RtEvent         event;
   private Task            currentTask;

   /**
    * Initializes the iteration for the given event.
    */
   public void start(RtEvent event) {
      this.event = event;
      currentTask = (Task) event.getTask();
      // A pending task comes from the event's parent task only when the event's own task has no
      // parent. It is dropped when that parent task is itself at the top.
      if (currentTask.getParent() == null) {
         pendingTask = (Task) event.getParentTask();
         if (pendingTask != null && pendingTask.getParent() == null)
            pendingTask = null;
      }

      // 'F' events skip the FAMILY phase and start with handlers that match without a target.
      if (event.getEventType() == 'F') {
         phase = PHASE_SPACE;
      } else if (event.getEventType() == 'F') {
         phase = PHASE_SPACE;
      } else {
         phase = PHASE_FAMILY;
      }
      // These are kept so GLOBAL_FALLBACK can restart the SPACE walk from the original position.
      rootTask = currentTask;
      savedTask = pendingTask;
      handlers = currentTask.getEventHandlers();
      if (handlers == null) {
         goUpTaskChain();
      }
      // -1 means not started, so the first moveBack begins at the last handler of the table.
      currentIndex = -1;
   }

   protected EventHandler getNextFor(RtEvent rtEvent) {
      this.event = rtEvent;
      return getNext();
   }

   /**
    * @return next event handler if found, null if iterator reaches the top
    */
   public EventHandler getNext() {
      EventHandler result = null;
      if (handlers != null) {

         // Internal events 1001 to 1007 look only in the current task's table, from the last
         // handler back, and accept either predicate. After a match the index is no longer -1, so
         // the next call returns null.
         if (event.getEventType() == 'I' && event.getInternalEventCode() != 1008) {
            switch (event.getInternalEventCode()) {
            case 1001:
            case 1002:
            case 1003:
            case 1004:
            case 1005:
            case 1006:
            case 1007:
               // only the handlers of the current task are searched, once
               if (currentIndex == -1) {
                  currentIndex = handlers.size() - 1;
                  while (currentIndex >= 0) {
                     EventHandler handler = handlers.get(currentIndex);
                     if (handler.matchesNoTarget(event) || handler.isApplicable(event))
                        return handler;
                     currentIndex--;
                  }
               }
               return result;
            }
         }

         // Within each table handlers are tried from last to first, and the current phase decides
         // which match is used.
         while (moveBack()) {
            EventHandler handler = (EventHandler) handlers.get(currentIndex);
            switch (phase) {
            case PHASE_FAMILY: {
               if (handler.isApplicable(event)) {
                  return handler;
               }
            }
               break;

            case PHASE_SPACE: {
               if (handler.matchesNoTarget(event)) {
                  return handler;
               }
            }
               break;

            case PHASE_GLOBAL: {
               if (handler.matchesGlobalOnly(event)) {
                  return handler;
               }
            }
               break;

            case PHASE_GLOBAL_FALLBACK: {
               if (handler.matchesGlobalControl(event)) {
                  return handler;
               }
            }
               break;

            default:
               Logger.getInstance().errorWithTrace("in EventHandlerPosition.getNext() invalid phase: " + phase);
               break;
            }
         }
      }
      return result;
   }

   /**
    * Move to previous index in table of handlers in the current task
    * @return true if moved, false if reached the top or the bottom of the chain
    */
   private boolean moveBack() {
      // When a table is used up, the walk moves on to the next task that has handlers.
      // goUpTaskChain resets the index to -1, so the recursive call starts at that table's last
      // entry. An empty table just leads to another climb.
      if (currentIndex < 0) {
         currentIndex = handlers.size() - 1;
      } else {
         currentIndex--;
      }
      if (currentIndex >= 0)
         return true;

      if (goUpTaskChain()) {
         return moveBack();
      }
      return false;
   }

   /**
    * Move up the chain of tasks, until a task with an handlers table is found
    * @return true if a new task is found, false on bottom or top
    */
   private boolean goUpTaskChain() {
      boolean result = false;

      // The container and ctl index are read before currentTask is replaced below.
      MGData container = currentTask.getTaskContainer();
      int oldLevelIdx = currentTask.getCtlIndex();
      int levelIdx;

      switch (phase) {
      case PHASE_FAMILY:
      case PHASE_SPACE:
         if (currentTask.getParent() != null) {
            stepToParent();
         } else
         // events of type P, I, S or U in a context other than 0 continue in the context chain
         if ((event.getEventType() == 'P' || event.getEventType() == 'I' || event.getEventType() == 'S' || event.getEventType() == 'U')
               && oldLevelIdx != 0) {
            // When a task is pending, the walk resumes at its parent instead of the next task in
            // the container.
            if (pendingTask == null) {
               currentTask = container.findNextTask(oldLevelIdx);
               if (currentTask == null && oldLevelIdx != 0) {
                  // no next task, switch to the main task
                  levelIdx = ClientManager.getInstance().getExecutor().getMainTaskIds().getValue(0);
                  currentTask = MGDataRegistry.getInstance().getTaskById(levelIdx);
               }
            } else {
               currentTask = pendingTask.getParent();
               pendingTask = null;
            }
            event.setParentTask((Task) null);
         } else {
            // The top of the chain has been reached, so switch to the global variant of the
            // current phase.
            if (phase == PHASE_FAMILY) {
               phase = PHASE_GLOBAL_FALLBACK;
            } else {
               phase = PHASE_GLOBAL;
            }
            // Reached top of chain, step to main task
            levelIdx = ClientManager.getInstance().getExecutor().getMainTaskIds().getValue(0);
            currentTask = MGDataRegistry.getInstance().getTaskById(levelIdx);
            event.setParentTask(currentTask);
            if (currentTask == null)
               return result;
         }
         break;
      case PHASE_GLOBAL:
      case PHASE_GLOBAL_FALLBACK:
         // In the global phases the walk steps through the container's tasks by ctl index.
         currentTask = container.findNextTask(oldLevelIdx);
         if (currentTask == null) {
            // GLOBAL_FALLBACK goes around once more in SPACE phase from the root task, with the
            // saved pending task restored. GLOBAL stops here.
            if (phase != PHASE_GLOBAL) {
               phase = PHASE_SPACE;
               currentTask = rootTask;
               pendingTask = savedTask;
            } else
               return result;
         }
         break;
      default:
         Logger.getInstance().errorWithTrace("in EventHandlerPosition.goUpTaskChain() invalid phase: " + phase);
         break;
      }

      // Tasks without a handlers table are skipped by recursing. A null task ends the walk with
      // false.
      if (currentTask != null) {
         handlers = (HandlersTable) currentTask.getEventHandlers();
         if (handlers == null)
            result = goUpTaskChain();
         else {
            currentIndex = -1;
            result = true;
         }
      }
      return result;
   }

   /**
    * This remembers the task being left in pendingTask. When the parent is in another ctl index,
    * the walk goes to the task whose id is the old ctl index, and the task just left becomes the
    * event's parent task.
    */
   private void stepToParent() {
      int oldLevelIdx = currentTask.getCtlIndex();
      pendingTask = currentTask;
      Task parent = currentTask.getParent();
      if (parent == null) {
         currentTask = null;
      } else {
         if (oldLevelIdx != parent.getCtlIndex()) {
            event.setParentTask(currentTask);
            currentTask = MGDataRegistry.getInstance().getTaskById(oldLevelIdx);
         } else {
            event.setParentTask((Task) null);
            currentTask = parent;
         }
      }
   }
}
