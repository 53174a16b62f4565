/*
 * Holds one public static slot per GUI-side callback, plus static wrapper methods that client code
 * calls so it never reaches the implementations directly. Most wrappers go one of two ways. Some
 * check through MiscUtils.assertTrue that the slot is filled, often also checking that the caller
 * is on the GUI thread or the timer thread, and then forward. Others skip the call, or return a
 * fixed default, when the slot is null. The static fields are the only shared state, so a callback
 * must be installed before any wrapper that asserts on it runs. sendStringsToNamedItem is the one
 * method with real logic: it finds a user event by description across related tasks and submits it
 * to the executor with the strings as Unicode arguments.
 */
package com.torrazo.unipaas;

import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.control.Control;
import com.torrazo.richclient.control.ControlParent;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.event.Event;
import com.torrazo.richclient.event.RtEvent;
import com.torrazo.richclient.event.UserEventsTable;
import com.torrazo.support.DeviceInfo;
import com.torrazo.support.FieldTypes;
import com.torrazo.support.Logger;
import com.torrazo.support.MiscUtils;
import com.torrazo.support.Totals;
import com.torrazo.unipaas.gui.ComponentRef;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.MenuContainer;
import com.torrazo.unipaas.gui.MenuItemMap;
import com.torrazo.unipaas.management.expression.ExpressionEvaluator;
import com.torrazo.unipaas.management.gui.ControlProperty;
import com.torrazo.unipaas.management.gui.InternalEventItem;
import com.torrazo.unipaas.management.gui.OsCommandItem;
import com.torrazo.unipaas.management.gui.ProgramItem;
import com.torrazo.unipaas.management.task.PeriodicTask;
import com.torrazo.unipaas.management.task.TaskBase;
import com.torrazo.unipaas.management.task.TaskInfo;

import java.util.ArrayList;

/**
 * Only static members, so nothing here holds per-instance state; every wrapper reads the slot
 * fields at call time, so replacing a field takes effect on the next call.
 */
public final class ClientEventHub {
   /**
    * Read by setItemStringValue, which asserts that this is set and that it runs on the GUI
    * thread.
    */
   public static ItemStringSetter itemStringSetter;

   public interface ItemStringSetter {
      void setString(Control item, int index, String str);
   }

   public static WindowListener windowListener;

   public interface WindowListener {
   }

   public static KeyboardHandler keyboardHandler;

   public interface KeyboardHandler {
   }

   /**
    * Optional: resetAll does nothing while this is null.
    */
   public static ResetAction resetAction;

   public interface ResetAction {
      void reset();
   }

   public static SessionListener sessionListener;

   public interface SessionListener {
   }

   /**
    * guiActivator, managementGuiShower, managementGuiRefresher, osCommandHandler and guiBinder are
    * required by their wrappers, which assert they are set but make no thread check.
    */
   public static GuiActivator guiActivator;

   public interface GuiActivator {
      void activate(MenuContainer container, ControlParent parent, boolean flag);
   }

   public static ManagementGuiShower managementGuiShower;

   public interface ManagementGuiShower {
      void show(long taskId, ProgramItem item, ControlParent parent, boolean flag);
   }

   public static ManagementGuiRefresher managementGuiRefresher;

   public interface ManagementGuiRefresher {
      void refresh(long taskId, InternalEventItem item, ControlParent parent, int index);
   }

   public static OsCommandHandler osCommandHandler;

   public interface OsCommandHandler {
      void handle(long taskId, OsCommandItem item, ControlParent parent);
   }

   public static GuiBinder guiBinder;

   public interface GuiBinder {
      void bind(MenuItemMap items, ControlParent parent);
   }

   /**
    * resolveGui accepts either a ControlParent or a Control, while the control and component
    * resolvers below are asserted to receive a ControlParent only.
    */
   public static ObjectGuiResolver objectGuiResolver;

   public interface ObjectGuiResolver {
      MenuItemMap resolve(Object obj);
   }

   public static ControlGuiResolver controlGuiResolver;

   public interface ControlGuiResolver {
      MenuItemMap resolve(Object obj);
   }

   public static ComponentGuiResolver componentGuiResolver;

   public interface ComponentGuiResolver {
      MenuItemMap resolve(Object obj);
   }

   public static ItemFilter itemFilter;

   public interface ItemFilter {
      boolean isAcceptable(Control item, int index);
   }

   public static StringConverter stringConverter;

   public interface StringConverter {
      String convert(String text);
   }

   public static ItemActivator itemActivator;

   public interface ItemActivator {
      void activate(Control item);
   }

   public static ItemNotifier itemNotifier;

   public interface ItemNotifier {
      void notify(Control item);
   }

   public static ItemHandler itemHandler;

   public interface ItemHandler {
      void handle(Control item);
   }

   /**
    * When null, conditionHolds answers false instead of failing.
    */
   public static ConditionProvider conditionProvider;

   public interface ConditionProvider {
      boolean test();
   }

   public static MouseHandler mouseHandler;

   public interface MouseHandler {
   }

   /**
    * When null, currentTime returns 0, so callers cannot tell an unset clock from a clock reading
    * of zero.
    */
   public static ClockSource clockSource;

   public interface ClockSource {
      long now();
   }

   public static NameFilter nameFilter;

   public interface NameFilter {
      boolean isAcceptable(String name);
   }

   public static ControlProcessor controlProcessor;

   public interface ControlProcessor {
      void process(ControlParent parent, Control item, int extra);
   }

   public static RecordHandler recordHandler;

   public interface RecordHandler {
      void handle(Control item);
   }

   public static RepaintListener repaintListener;

   public interface RepaintListener {
   }

   public static EntityValueFormatter entityValueFormatter;

   public interface EntityValueFormatter {
      String format(String fieldValue, TaskBase entity);
   }

   public static ItemBoolUpdater itemBoolUpdater;

   public interface ItemBoolUpdater {
      void update(Control item, int index, boolean flag);
   }

   public static EntityLookup entityLookup;

   public interface EntityLookup {
      TaskBase lookup(long taskId, int entityType);
   }

   /**
    * Same interface as stringConverter but a separate slot: formatDisplay passes every value
    * through it, whereas convertString skips null and empty text.
    */
   public static StringConverter displayStringConverter;

   /**
    * formatLabel post-processes the result of this formatter by appending a space to labels that
    * end in a colon.
    */
   public static MagicLabelFormatter labelFormatter;

   public interface MagicLabelFormatter {
      String transform(String label);
   }

   public static EntityEventHandler entityEventHandler;

   public interface EntityEventHandler {
      void handle(TaskInfo entity, ControlProperty cp);
   }

   public static ActiveEntitySupplier activeEntitySupplier;

   public interface ActiveEntitySupplier {
      TaskInfo get();
   }

   /**
    * Both start null: logWarning asserts warnSink is installed, while logError just drops the text
    * when errorSink is missing.
    */
   public static MessageSink warnSink;
   public static MessageSink errorSink;
   /**
    * Default routes to the logger's error level, so logInfo output appears as errors unless this
    * slot is replaced.
    */
   public static MessageSink logSink = new MessageSink() {
      @Override
      public void write(String s) {
         Logger.getInstance().error(s);
      }
   };
   /**
    * Default adds a stack trace through errorWithTrace; logException reaches the logger through
    * this sink.
    */
   public static MessageSink debugSink = new MessageSink() {
      @Override
      public void write(String s) {
         Logger.getInstance().errorWithTrace(s);
      }
   };
   /**
    * Default logs with the thread flag set to true and an empty argument array, so the text is
    * passed without format arguments.
    */
   public static MessageSink traceSink = new MessageSink() {
      @Override
      public void write(String s) {
         Logger.getInstance().logWithThread(true, s, new Object[0]);
      }
   };

   public interface MessageSink {
      void write(String msg);
   }

   /**
    * Required by invokeControl, which forwards all five arguments unchanged and makes no thread
    * check.
    */
   public static ControlInvoker controlInvoker;

   public interface ControlInvoker {
      void invoke(ControlParent ctrl, Control item, Object[] args, boolean requireResponse, int handler);
   }

   public static ActivationHook activationHook;

   public interface ActivationHook {
   }

   public static ScrollHandler scrollHandler;

   public interface ScrollHandler {
   }

   public static ShutdownHook shutdownHook;

   public interface ShutdownHook {
   }

   public static MarkerHandler markerHandler;

   public interface MarkerHandler {
   }

   /**
    * Optional: handleItemList skips the call when this is null.
    */
   public static MultiSelectHandler multiSelectHandler;

   public interface MultiSelectHandler {
      void handle(Control container, ArrayList<Control> items);
   }

   public static ResizeHandler resizeHandler;

   public interface ResizeHandler {
   }

   public static TextEventHandler textEventHandler;

   public interface TextEventHandler {
      void handle(Control item, String value);
   }

   public static ItemTextHandler itemTextHandler;

   public interface ItemTextHandler {
      void handle(Control item, String value);
   }

   public static ItemIndexListener itemIndexListener;

   public interface ItemIndexListener {
      void handle(Control item, int index);
   }

   public static ItemIndexHandler itemIndexHandler;

   public interface ItemIndexHandler {
      void handle(Control item, int index);
   }

   public static ItemIntNotifier itemIntNotifier;

   public interface ItemIntNotifier {
      void notify(Control item, int value);
   }

   public static ItemStringHandler itemStringHandler;

   public interface ItemStringHandler {
      void handle(String value, Control item, int index, boolean flag);
   }

   /**
    * Shared by validateControl and validateControlSimple, which fill different subsets of its
    * eleven parameters.
    */
   public static ControlValidator controlValidator;

   public interface ControlValidator {
      boolean validate(ControlParent ctrl, Control item, GuiEnums.KeyModifier mod, int keyCode, int mouseButton,
            int mouseIndex, String text, Totals totals, boolean flag, String msg, boolean flag2);
   }

   public static ItemRefresher itemRefresher;

   public interface ItemRefresher {
      void refresh(Control item);
   }

   public static ItemUpdater itemUpdater;

   public interface ItemUpdater {
      void update(Control item);
   }

   public static ControlPredicate controlPredicate;

   public interface ControlPredicate {
      boolean test(ControlParent ctrl);
   }

   public static ControlNotifier controlNotifier;

   public interface ControlNotifier {
      void notify(ControlParent ctrl);
   }

   /**
    * The only slot whose wrapper asserts the timer thread rather than the GUI thread.
    */
   public static TimerHandler timerHandler;

   public interface TimerHandler {
      void handle(PeriodicTask task);
   }

   public static ControlHandler controlHandler;

   public interface ControlHandler {
      void handle(ControlParent ctrl);
   }

   public static ItemIntUpdater itemIntUpdater;

   public interface ItemIntUpdater {
      void update(Control item, int value);
   }

   public static EventMarker eventMarker;

   public interface EventMarker {
   }

   public static ItemFlagUpdater itemFlagUpdater;

   public interface ItemFlagUpdater {
      void update(Control item, int flag, boolean value, ComponentRef compRef);
   }

   public static MarkerListener markerListener;

   public interface MarkerListener {
   }

   public static StateHook stateHook;

   public interface StateHook {
   }

   /**
    * Asserts the updater is installed but, unlike most item wrappers, does not check the calling
    * thread.
    */
   public static void updateItemBool(Control item, int index, boolean value) {
      MiscUtils.assertTrue(itemBoolUpdater != null);
      itemBoolUpdater.update(item, index, value);
   }

   public static void invokeControl(ControlParent ctrl, Control item, Object[] args, boolean requireResponse,
         int handler) {
      MiscUtils.assertTrue(controlInvoker != null);
      controlInvoker.invoke(ctrl, item, args, requireResponse, handler);
   }

   public static void handleItemList(Control container, ArrayList<Control> items) {
      if (ClientEventHub.multiSelectHandler != null)
         ClientEventHub.multiSelectHandler.handle(container, items);
   }

   /**
    * Requires the GUI thread, yet a missing handler is tolerated and the text is dropped.
    */
   public static void notifyItemText(Control item, String value) {
      MiscUtils.assertTrue(MiscUtils.isGuiThread());
      if (ClientEventHub.textEventHandler != null)
         ClientEventHub.textEventHandler.handle(item, value);
   }

   /**
    * No thread check and no required handler; it differs from notifyItemText only in which slot it
    * uses.
    */
   public static void notifyExternalEvent(Control item, String value) {
      if (ClientEventHub.itemTextHandler != null)
         ClientEventHub.itemTextHandler.handle(item, value);
   }

   /**
    * send strings to event that its internal name is strEventName
    * 
    * @param strEventName
    *           the name of the event to call
    * @param strings
    *           strings to pass to the event
    */
   public static void sendStringsToNamedItem(String strEventName, String[] strings) {
      // Stays null until a user event whose description equals strEventName is found; once set,
      // each remaining search loop is skipped.
      Event event = null;

      // find the event in the current entity, or any parent entity
      Task currentTask = ClientManager.getInstance().getCurrentTask();
      // Captured before the upward walk reassigns currentTask, because the child search below keys
      // on the starting task's id; a current task must exist, since its id is read before any null
      // check.
      long currentTaskID = currentTask.getInstanceId();
      
      // Nearest scope wins: with current task C, parent P and root R, the search checks C, then P,
      // then R, and stops at the first match.
      while (event == null && currentTask != null)
      {
         event = findItemByName(currentTask, strEventName);
         currentTask = currentTask.getParentTask();
      }
      
      // find the event in the first child such that contains this event
       TaskBase childTask = (TaskBase) com.torrazo.unipaas.ClientManager.getGuiListener().findTask(currentTaskID, 0);
       int position = 0;
       // Probes positions 0, 1, 2 and so on until a task holds the event or findTask returns null;
       // if only the child at position 1 has it, position 0 is checked first.
       while (event == null && childTask != null)
       {
          event = findItemByName(childTask, strEventName);
          childTask = (TaskBase) com.torrazo.unipaas.ClientManager.getGuiListener().findTask(currentTaskID, ++position);
       }
   
      // If no task in either search has the event, nothing is submitted and the caller gets no
      // indication.
      if (event != null)
      {
         try {
            // A null strings array fails here inside the try and is caught below; an empty array
            // still submits the event with zero arguments.
            ExpressionEvaluator.ExpressionValue[] expressions = new ExpressionEvaluator.ExpressionValue[strings.length];

            for (int index = 0; index < strings.length; index++) {
               // Each string becomes one Unicode expression value, kept in the same order as the
               // input array.
               ExpressionEvaluator.ExpressionValue expressionStr = new ExpressionEvaluator.ExpressionValue(
                     FieldTypes.FieldType.UNICODE, false, strings[index]);
               expressions[index] = expressionStr;
            }

            ArgumentList argumentList = new ArgumentList(expressions);

            // prepare the event to pass to the executor:
            RtEvent rtEvent = new RtEvent();
            rtEvent.setExpression(argumentList);
            // set the event type to user, so it will be called
            rtEvent.setUserEvent(event);
            // The trigger type must match the user event set just above for the executor to treat
            // this as a user-event run.
            rtEvent.setTriggerType('U');

            // send the event to the executor
            ClientManager.getInstance().getExecutor().submit(rtEvent);
         } catch (Exception e) {
            // Any failure while building or submitting the event is printed to standard error and
            // swallowed.
            e.printStackTrace();
         }
      }
   }

   /**
    * Casts to Task, so every task passed in, including children returned by findTask, must be a
    * Task. The method scans the table from index 0 and returns the first event whose description
    * equals the name exactly, case-sensitive. It returns null when the table is null or nothing
    * matches.
    */
   private static Event findItemByName(TaskBase task, String strEventName) {

      UserEventsTable userEventsTable = ((Task) task).getUserEventsTable();

      if (userEventsTable != null) {
         for (int index = 0; index < userEventsTable.getCount(); index++) {
            UserEventsTable uut = userEventsTable;
            if (uut.getEvent(index).getDescription().equals(strEventName))
               return uut.getEvent(index);
         }
      }
      return null;
   }

   /**
    * notifyItemIndex and handleItemIndex share a signature but go to separate slots; both require
    * the GUI thread and an installed callback.
    */
   public static void notifyItemIndex(Control item, int index) {
      MiscUtils.assertTrue(MiscUtils.isGuiThread());
      MiscUtils.assertTrue(ClientEventHub.itemIndexListener != null);
      ClientEventHub.itemIndexListener.handle(item, index);
   }

   public static void handleItemIndex(Control item, int index) {
      MiscUtils.assertTrue(MiscUtils.isGuiThread());
      MiscUtils.assertTrue(ClientEventHub.itemIndexHandler != null);
      ClientEventHub.itemIndexHandler.handle(item, index);
   }

   public static void notifyItemInt(Control item, int value) {
      MiscUtils.assertTrue(MiscUtils.isGuiThread());
      MiscUtils.assertTrue(ClientEventHub.itemIntNotifier != null);
      ClientEventHub.itemIntNotifier.notify(item, value);
   }

   public static void notifyItemString(String value, Control item, int index, boolean flag) {
      MiscUtils.assertTrue(MiscUtils.isGuiThread());
      MiscUtils.assertTrue(ClientEventHub.itemStringHandler != null);
      ClientEventHub.itemStringHandler.handle(value, item, index, flag);
   }

   /**
    * Passes null for the totals and false for the final flag; text and msg go to the validator's
    * text and message positions.
    */
   public static boolean validateControl(ControlParent ctrl, Control item, GuiEnums.KeyModifier mod, int keyCode,
         int mouseButton, int mouseIndex, String text, boolean flag, String msg) {
      MiscUtils.assertTrue(MiscUtils.isGuiThread());
      MiscUtils.assertTrue(ClientEventHub.controlValidator != null);
      return ClientEventHub.controlValidator.validate(ctrl, item, mod, keyCode, mouseButton, mouseIndex, text, null,
            flag, msg, false);
   }

   /**
    * Zeros the mouse button and index and passes null text and totals; this method's text argument
    * lands in the validator's message position and its flag in the final flag, so
    * validateControlSimple(c, i, m, 13, "x", true) calls validate(c, i, m, 13, 0, 0, null, null,
    * false, "x", true).
    */
   public static boolean validateControlSimple(ControlParent ctrl, Control item, GuiEnums.KeyModifier mod, int keyCode,
         String text, boolean flag) {
      MiscUtils.assertTrue(MiscUtils.isGuiThread());
      MiscUtils.assertTrue(ClientEventHub.controlValidator != null);
      return ClientEventHub.controlValidator.validate(ctrl, item, mod, keyCode, 0, 0, null, null, false, text, flag);
   }

   public static void refreshItem(Control item) {
      MiscUtils.assertTrue(MiscUtils.isGuiThread());
      MiscUtils.assertTrue(ClientEventHub.itemRefresher != null);
      ClientEventHub.itemRefresher.refresh(item);
   }

   public static void updateItem(Control item) {
      MiscUtils.assertTrue(MiscUtils.isGuiThread());
      MiscUtils.assertTrue(ClientEventHub.itemUpdater != null);
      ClientEventHub.itemUpdater.update(item);
   }

   public static boolean testControl(ControlParent ctrl) {
      MiscUtils.assertTrue(MiscUtils.isGuiThread());
      MiscUtils.assertTrue(ClientEventHub.controlPredicate != null);
      return ClientEventHub.controlPredicate.test(ctrl);
   }

   public static void notifyControl(ControlParent ctrl) {
      MiscUtils.assertTrue(MiscUtils.isGuiThread());
      MiscUtils.assertTrue(ClientEventHub.controlNotifier != null);
      ClientEventHub.controlNotifier.notify(ctrl);
   }

   /**
    * Must be called from the timer thread, per the assertion, with timerHandler installed.
    */
   public static void handleExternalEntity(PeriodicTask task) {
      MiscUtils.assertTrue(MiscUtils.isTimerThread());
      MiscUtils.assertTrue(ClientEventHub.timerHandler != null);
      ClientEventHub.timerHandler.handle(task);
   }

   public static void handleControl(ControlParent ctrl) {
      MiscUtils.assertTrue(MiscUtils.isGuiThread());
      MiscUtils.assertTrue(ClientEventHub.controlHandler != null);
      ClientEventHub.controlHandler.handle(ctrl);
   }

   /**
    * Optional: updateItemInt and updateItemFlag do nothing while their slots are null.
    */
   public static void updateItemInt(Control item, int value) {
      if (itemIntUpdater != null)
         itemIntUpdater.update(item, value);
   }

   public static void updateItemFlag(Control item, int flag, boolean value, ComponentRef compRef) {
      if (itemFlagUpdater != null)
         itemFlagUpdater.update(item, flag, value, compRef);
   }

   /**
    * Set the string value displayed in the item.
    */
   public static void setItemStringValue(Control item, int index, String str) {
      MiscUtils.assertTrue(MiscUtils.isGuiThread());
      MiscUtils.assertTrue(ClientEventHub.itemStringSetter != null);

      itemStringSetter.setString(item, index, str);
   }

   /**
    * Invoke the registered reset action, if any.
    */
   public static void resetAll() {
      // Safe to call before any GUI layer registers; the call is simply skipped.
      if (ClientEventHub.resetAction != null)
         ClientEventHub.resetAction.reset();
   }

   public static void activateGui(MenuContainer menuContainer, ControlParent screen, boolean flag) {
      MiscUtils.assertTrue(ClientEventHub.guiActivator != null);
      ClientEventHub.guiActivator.activate(menuContainer, screen, flag);
   }

   public static void showManagementGui(long taskId, ProgramItem item, ControlParent screen, boolean flag) {
      MiscUtils.assertTrue(ClientEventHub.managementGuiShower != null);
      ClientEventHub.managementGuiShower.show(taskId, item, screen, flag);
   }

   public static void refreshManagementGui(long taskId, InternalEventItem item, ControlParent screen, int caller) {
      MiscUtils.assertTrue(ClientEventHub.managementGuiRefresher != null);
      ClientEventHub.managementGuiRefresher.refresh(taskId, item, screen, caller);
   }

   public static void updateManagementGui(long taskId, OsCommandItem item, ControlParent screen) {
      MiscUtils.assertTrue(ClientEventHub.osCommandHandler != null);
      ClientEventHub.osCommandHandler.handle(taskId, item, screen);
   }

   public static void bindGui(MenuItemMap itemMap, ControlParent screen) {
      MiscUtils.assertTrue(ClientEventHub.guiBinder != null);
      ClientEventHub.guiBinder.bind(itemMap, screen);
   }

   /**
    * A single assertion covers both the installed resolver and the argument type, which must be a
    * ControlParent or a Control.
    */
   public static MenuItemMap resolveGui(Object obj) {
      MiscUtils.assertTrue(ClientEventHub.objectGuiResolver != null
            && (obj instanceof ControlParent || obj instanceof Control));
      return ClientEventHub.objectGuiResolver.resolve(obj);
   }

   public static MenuItemMap resolveControlGui(Object ctrl) {
      MiscUtils.assertTrue(ClientEventHub.controlGuiResolver != null && ctrl instanceof ControlParent);
      return ClientEventHub.controlGuiResolver.resolve(ctrl);
   }

   public static MenuItemMap resolveComponentGui(Object comp) {
      MiscUtils.assertTrue(ClientEventHub.componentGuiResolver != null && comp instanceof ControlParent);
      return ClientEventHub.componentGuiResolver.resolve(comp);
   }

   /**
    * Rejects every item when no filter is installed.
    */
   public static boolean filterItem(Control item, int index) {
      if (ClientEventHub.itemFilter != null)
         return ClientEventHub.itemFilter.isAcceptable(item, index);
      return false;
   }

   public static String convertString(String text) {
      MiscUtils.assertTrue(ClientEventHub.stringConverter != null);
      // Null or empty text is returned as given without calling the converter, though the
      // assertion above still requires one to be installed; "" comes back as "".
      if (text != null && text.length() > 0)
         text = ClientEventHub.stringConverter.convert(text);
      return text;
   }

   public static void activateItem(Control item) {
      MiscUtils.assertTrue(ClientEventHub.itemActivator != null);
      ClientEventHub.itemActivator.activate(item);
   }

   public static void notifyItem(Control item) {
      MiscUtils.assertTrue(ClientEventHub.itemNotifier != null);
      ClientEventHub.itemNotifier.notify(item);
   }

   public static void handleItem(Control item) {
      MiscUtils.assertTrue(ClientEventHub.itemHandler != null);
      ClientEventHub.itemHandler.handle(item);
   }

   public static boolean conditionHolds() {
      if (ClientEventHub.conditionProvider != null)
         return ClientEventHub.conditionProvider.test();
      return false;
   }

   public static long currentTime() {
      if (ClientEventHub.clockSource != null)
         return ClientEventHub.clockSource.now();
      return 0;
   }

   public static boolean acceptName(String name) {
      if (ClientEventHub.nameFilter != null)
         return ClientEventHub.nameFilter.isAcceptable(name);
      return false;
   }

   public static void handleControlEvent(ControlParent source, Control item, int flag) {
      if (ClientEventHub.controlProcessor != null)
         ClientEventHub.controlProcessor.process(source, item, flag);
   }

   public static void handleRecord(Control item) {
      if (ClientEventHub.recordHandler != null)
         ClientEventHub.recordHandler.handle(item);
   }

   /**
    * With no formatter installed, the field value is returned unchanged.
    */
   public static String formatValue(String fieldValue, TaskBase entity) {
      if (ClientEventHub.entityValueFormatter != null)
         return ClientEventHub.entityValueFormatter.format(fieldValue, entity);
      return fieldValue;
   }

   public static TaskBase lookupEntity(long taskId, int entityType) {
      MiscUtils.assertTrue(ClientEventHub.entityLookup != null);
      return ClientEventHub.entityLookup.lookup(taskId, entityType);
   }

   public static String formatDisplay(String value) {
      MiscUtils.assertTrue(ClientEventHub.displayStringConverter != null);
      return ClientEventHub.displayStringConverter.convert(value);
   }

   /**
    * Transforms first, then appends a space to a label ending in a colon: "Name:" becomes "Name:
    * ", "Name" stays as is, and a null result stays null.
    */
   public static String formatLabel(String label) {
      MiscUtils.assertTrue(ClientEventHub.labelFormatter != null);
      label = ClientEventHub.labelFormatter.transform(label);
      if (label != null && label.endsWith(":"))
         label += " ";
      return label;
   }

   public static void handleEntity(TaskInfo task, ControlProperty cp) {
      if (ClientEventHub.entityEventHandler != null)
         ClientEventHub.entityEventHandler.handle(task, cp);
   }

   /**
    * Returns null when no supplier is installed.
    */
   public static TaskInfo currentEntity() {
      if (activeEntitySupplier != null)
         return activeEntitySupplier.get();
      return null;
   }

   public static void logInfo(String text) {
      MiscUtils.assertTrue(ClientEventHub.logSink != null);
      ClientEventHub.logSink.write(text);
   }

   public static void logDebug(String text) {
      MiscUtils.assertTrue(ClientEventHub.debugSink != null);
      ClientEventHub.debugSink.write(text);
   }

   /**
    * Sent to the debug sink as the exception's class, a line separator, the stack trace string,
    * another separator and then the message, e.g. "class java.io.IOException : ", newline, trace,
    * newline, "disk full".
    */
   public static void logException(Exception exception) {
      ClientEventHub.logDebug(String.format("%1$s : %2$s%3$s%4$s%5$s", exception.getClass(), DeviceInfo.LINE_SEPARATOR,
            CoreApplication.StackTraceToString(exception.getStackTrace()), DeviceInfo.LINE_SEPARATOR,
            exception.getMessage()));
   }

   /**
    * Asserts warnSink is set; it starts null, so a warning sink must be installed before the first
    * warning.
    */
   public static void logWarning(String text) {
      MiscUtils.assertTrue(ClientEventHub.warnSink != null);
      ClientEventHub.warnSink.write(text);
   }

   public static void logError(String text) {
      if (ClientEventHub.errorSink != null)
         ClientEventHub.errorSink.write(text);
   }

   /**
    * Writes only when traceSink is non-null; the default sink is replaced only by assigning the
    * field.
    */
   public static void logTrace(String text) {
      MiscUtils.assertTrue(ClientEventHub.traceSink != null);
      if (ClientEventHub.traceSink != null)
         ClientEventHub.traceSink.write(text);
   }
}
