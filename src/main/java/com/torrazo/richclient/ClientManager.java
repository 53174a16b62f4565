/*
 * Holds the client's process-wide state as a lazily created singleton: execution properties, the
 * shared XML cursor for server responses, the events manager, the task table and the command
 * queues. Startup goes through handleArguments, which takes the properties from a raw resource,
 * the arguments, a local file or a URL fetched by UrlLoadTask. launchProgram then wires the
 * services and starts a worker thread whose workerTask calls startProg and runs the events loop
 * until the main MGData is loaded. Server responses enter through processResponse, and the parse
 * methods and expandTaskUrl read tags at the cursor's current position. Outgoing work is queued as
 * commands and sent by dispatchAction, and terminate sends a final command before exit.
 */
package com.torrazo.richclient;

import static com.prirara.java.elemnts.StringHelper.compareStrings;
import static com.prirara.java.elemnts.StringHelper.isNullOrEmpty;
import static com.prirara.java.elemnts.StringHelper.startsWithIgnoreCase;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.SparseArray;
import android.util.Xml;

import com.prirara.java.elemnts.Holder;
import com.torrazo.ResizableList;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.R;
import com.torrazo.http.ErrorListener;
import com.torrazo.http.HttpSessionHub;
import com.torrazo.http.UrlEncoder;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.argument.ResidentTable;
import com.torrazo.richclient.argument.ValueListener;
import com.torrazo.richclient.cache.Field;
import com.torrazo.richclient.cache.RangeMap;
import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.ExecOperCommand;
import com.torrazo.richclient.command.UnloadCommand;
import com.torrazo.richclient.communications.ServerError;
import com.torrazo.richclient.connection.ConnectionFactory;
import com.torrazo.richclient.connection.ConnectionModeHandler;
import com.torrazo.richclient.connection.SilentConnectionHandler;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.data.ControlBinding;
import com.torrazo.richclient.data.ControlHandler;
import com.torrazo.richclient.data.DefaultControlHandler;
import com.torrazo.richclient.data.MGData;
import com.torrazo.richclient.datasource.definition.DataSourceId;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.data.TaskQueue;
import com.torrazo.richclient.env.Environment2;
import com.torrazo.richclient.env.KeyboardTable;
import com.torrazo.richclient.env.LanguageData;
import com.torrazo.richclient.env.EnvironmentSettings.EnvironmentProvider;
import com.torrazo.richclient.event.EventConstants;
import com.torrazo.richclient.events.EventsManager;
import com.torrazo.richclient.event.RtEvent;
import com.torrazo.richclient.expression.Expression;
import com.torrazo.richclient.expression.GlobalParams;
import com.torrazo.richclient.files.DeviceId;
import com.torrazo.richclient.files.FileUtils;
import com.torrazo.richclient.files.XmlProperties;
import com.torrazo.richclient.communication.CacheManager;
import com.torrazo.richclient.offline.OfflineContext;
import com.torrazo.richclient.offline.OfflineManager;
import com.torrazo.richclient.user.UserRights;
import com.torrazo.support.LabelKeys;
import com.torrazo.support.Logger;
import com.torrazo.support.MagicConstants;
import com.torrazo.support.MiscUtils;
import com.torrazo.support.Network;
import com.torrazo.support.PermissionUtils;
import com.torrazo.markup.XmlCursor;
import com.torrazo.unipaas.PropertyDispatcher;
import com.prirara.java.elemnts.Bounds;
import com.torrazo.unipaas.gui.KeyboardItem;
import com.torrazo.unipaas.management.task.TaskInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.http.HttpException;

/**
 * Singleton class which contains various classes needed by other portions of the application.
 */
public class ClientManager
{
    /**
     * True when parseArguments saw a "StartedFromStudio" argument or an "/ini=" path with a
     * "|StartedFromStudio" suffix; handleException and launchProgram read it.
     */
    private static boolean startedFromStudio;
    /**
     * Assigned by the constructor itself through setInstance and cleared by resetInstance.
     */
    private static ClientManager instance;

    public static boolean debugEnabled = true;

    /**
     * Toggled through setRunning, which returns the previous value so a caller can restore it.
     */
    private boolean running;
    private boolean stopRequested;
    /**
     * Nesting depth of startProg calls. It is raised on entry and lowered in startProg's finally
     * block, so only the outermost call, at depth 1, handles the task start and the first events.
     */
    private int startDepth;
    private boolean interactive;
    private String applicationUrl;
    /**
     * Lifecycle state: the constructor sets INITIALIZING, the worker sets EXECUTING, and terminate
     * requires TERMINATING.
     */
    private MagicConstants.AppState executionState;

    // cache some arguments for fast access:
    private Uri applicationUri;
    /**
     * clearCachedValues resets server, protocol, requester, appName, prgName, arguments and
     * applicationUri to null, so the next getter call re-reads executionProperties. prgDescription
     * is not reset there, and a property that is absent stays null and is read again on every
     * call.
     */
    private String server;
    private String protocol;
    private String requester;
    private String appName;
    private String prgName;
    private String prgDescription;
    private String arguments;

    public KeyboardItem primaryKeyboardItem;

    /**
     * Read lazily from executionProperties like the values above, but clearCachedValues does not
     * reset these.
     */
    private String localId;
    private String debugClient;
    private String requestsPipeId;
    private String sessionLabel;
    private String secureRecentApps;

    public KeyboardItem secondaryKeyboardItem;

    // set when no application URL could be found
    private boolean connectionFlag;

    /**
     * Runs workerTask; startWorkerThread creates and starts it from launchProgram.
     */
    private Thread workerThread;

    private long startTime;

    private final String clientName = "ClientManager";

    private final int maxCount = -1;

    private final ArrayList<Integer> ctlIndexes = new ArrayList<>();

    /**
     * Maps a Class to a service object for getService and putService; the constructor replaces
     * this instance with another empty registry.
     */
    private ObjectRegistry registry = new ObjectRegistry();

    private Object lock = null;

    // Launching application with the worker thread.
    Runnable workerTask = new Runnable()
        {
            @Override
            public void run()
            {
                MiscUtils.setWorkThreadName();

                // Precondition: launchProgram starts this thread only when the execution
                // properties are non-empty.
                MiscUtils.assertTrue(executionProperties.size() > 0);

                // The connection mode handler is registered as a service before startClient, so
                // code reached during startup can look it up by class.
                ConnectionModeHandler connectionModeHandler = ConnectionFactory.create();
                ClientManager.getInstance().putService(ConnectionModeHandler.class, connectionModeHandler);

                try
                {
                    // When startClient returns false the loop is skipped, but the finally block
                    // below still runs.
                    if (ClientBootstrap.startClient())
                    {
                        ServerConnection connector = ClientBootstrap.getConnector();
                        MGDataRegistry mgdRegistry = MGDataRegistry.getInstance();
                        MGData mgd = mgdRegistry.getCurrentMGData();
                        // Makes the main MGData's level the current index before the loop starts.
                        mgdRegistry.setCurrentIndex(mgd.getLevel());
                        setExecutionState(MagicConstants.AppState.EXECUTING);

                        // Each pass either sends startprg and runs the matching events loop or,
                        // when the main MGData is already loaded, skips startprg. The loop ends
                        // once the main MGData reports loaded.
                        do
                        {
                            Task task;
                            // skip sending the 'startprg' command if the task has already been loaded
                            if (!mgd.getLoaded())
                            {
                                task = startProg(false, false, false, connector.getRequestInfo(), null);
                            }
                            else
                            {
                                task = null;
                            }

                            // When startProg returns no task, the regular events loop runs on the
                            // main MGData; when it returns one, nonInteractiveEventsLoop drives
                            // that task.
                            if (task == null)
                            {
                                // Only the session ServerConnection type is told that the request
                                // finished before the events loop starts.
                                if (connector instanceof com.torrazo.richclient.session.ServerConnection)
                                {
                                    ((com.torrazo.richclient.session.ServerConnection)connector).onRequestFinished();
                                }
                                executor.eventsLoop(mgd);
                            }
                            else
                            {
                                executor.nonInteractiveEventsLoop(mgd, task);
                            }

                        } while (!mgd.getLoaded());

                        executor.setEndOfWork(true);
                    }
                }
                catch (Exception exp)
                {
                    exp.printStackTrace();

                    // A ServerError with code -11 skips handleException. Every other exception is
                    // reported through it, and a failure while reporting only prints a stack
                    // trace.
                    if (!((exp instanceof ServerError) && (((ServerError)exp).getCode() == -11)))
                    {
                        try
                        {
                            handleException(exp);
                        }
                        catch (Exception e)
                        {
                            exp.printStackTrace();
                        }

                    }
                    // An HttpException also shows a fixed connection error through
                    // PropertyDispatcher.queryInt with icon type 16.
                    if (exp instanceof HttpException)
                    {
                        final String title = ClientManager.getInstance().getResourceString(LabelKeys.ERROR_CAPTION);
                        final String msg = "Application not found or failed to connect to application URL.";
                        PropertyDispatcher.queryInt(null, title, msg, 16);
                    }
                    // Marks the executor's work as ended before returning; the finally block below
                    // still runs after this return.
                    executor.setEndOfWork(true);
                    return;
                }
                catch (Error ex)
                {
                    // Errors are printed, but this path does not set the executor's end-of-work
                    // flag.
                    ex.printStackTrace();
                    return;
                }
                finally
                {
                    // wait until all the windows are closed
                    while (CoreApplication.getInstance().g_Windows.size() > 0)
                    {

                    }
                    // Reached once the loop above sees g_Windows empty. That loop has an empty
                    // body, so this thread spins until the windows are closed elsewhere.
                    com.torrazo.unipaas.ClientManager.beginBusy();
                    // In the TERMINATING state ExitProgram is posted to the current activity's UI
                    // thread instead of being called on this worker thread.
                    if (executionState == MagicConstants.AppState.TERMINATING)
                        CoreApplication.getInstance().currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CoreApplication.getInstance().ExitProgram();
                            }
                        });
                }
            }
        };

    /**
     * Holds at most one fetch: loadUrl cancels the previous task before starting a new one.
     */
    UrlLoadTask urlLoadTask = null;

    /**
     * -1 means no server process id is set. handleException treats any other value as a request in
     * progress, terminate sends online only when it differs from -1, and the user agent callback
     * reports it as text.
     */
    private long processId;

    /**
     * Shared cursor over server response text. processResponse loads each response into it, and
     * the parse methods below read tags from its current position.
     */
    private XmlCursor textBuffer;

    private EventsManager executor;

    private Environment2 stateManager;

    private LanguageData dataManager;

    private KeyboardTable eventManager;

    private EnvironmentProvider paintManager;

    private GlobalParams.GlobalParamChanges viewState;

    private OfflineContext layoutCache;

    /**
     * Commands added through addPendingAction, exposed as the same list by getPendingActions.
     */
    private ResizableList pendingActions;

    /** queue of completed commands */
    private final ResizableList completedActions;

    /** cumulative count of the number of requests made so far */
    private int counter;

    /**
     * Tasks indexed by task queue id: addTask fills a slot, removeTask clears it with null, and
     * getTask and getCurrentTask read it.
     */
    private TaskQueue taskTable;

    private ControlNode activeView;

    /**
     * Lets startProg start the idle timer for the main MGData only on its first run.
     */
    private boolean programStarted;

    /** should the communication with the server be encrypted? */
    private boolean scrambleMessages;

    private ArrayList pendingCallbacks;

    /** Data store for resident fields */
    private ResidentTable dataStore;

    /**
     * Main configuration for the session. parseArguments fills it, applyProperties replaces it
     * wholesale, and every property getter below reads it.
     */
    private XmlProperties executionProperties;

    private boolean resumed;

    private UserRights guiResources;

    /**
     * Filled by parseSourceRanges from a server tag and queried by getRangeEntry.
     */
    private final RangeMap sourceRanges;

    /** Identifier of the current ClientManager instance. */
    private String clientId;

    private ClientEventHandler stateHolder;

    /**
     * Set by UrlLoadTask: true when fetching the properties URL failed and the cached copy was
     * used, false after a successful fetch.
     */
    private boolean connectionFailed;

    /**
     * Builds all managers and queues and derives clientId. It then publishes itself as the
     * instance before creating the event handler and installing the HTTP callbacks.
     */
    private ClientManager()
    {
        setExecutionState(MagicConstants.AppState.INITIALIZING);

        registry = new ObjectRegistry();

        // Starts with no process id, matching the -1 checks in handleException and terminate.
        processId = -1;
        textBuffer = new XmlCursor();
        executor = new EventsManager();

        stateManager = new Environment2();
        dataManager = new LanguageData();
        eventManager = new KeyboardTable();
        paintManager = new EnvironmentProvider();
        viewState = new GlobalParams.GlobalParamChanges();

        layoutCache = new OfflineContext();
        pendingActions = new ResizableList();
        completedActions = new ResizableList();
        counter = 0;

        taskTable = new TaskQueue();
        activeView = null;
        programStarted = false;
        // Messages are scrambled by default; getXmlData reads this flag when it builds outgoing
        // data.
        scrambleMessages = true;
        pendingCallbacks = new ArrayList<>();
        dataStore = new ResidentTable();

        executionProperties = new XmlProperties();

        resumed = false;

        guiResources = new UserRights();
        sourceRanges = new RangeMap();

        try {
        	// Combines the device key with the application object's hash code, so key K and hash
        	// 123 give "K_123". If the device key throws UnknownHostException, only the hash code
        	// is used.
        	clientId = DeviceId.getDeviceKey() + "_" + CoreApplication.getInstance().hashCode();
        } catch (UnknownHostException e) {
        	clientId = "" + CoreApplication.getInstance().hashCode();
        	e.printStackTrace();
        }
        // Publishing here means any getInstance call made while the event handler is built or the
        // callbacks are registered returns this object instead of starting a second construction.
        setInstance(this);

        stateHolder  = new ClientEventHandler();

        this.connectionFailed = false;
        // Installs the static HttpSessionHub hooks last, after clientId and the other fields they
        // read are set.
        registerCallbacks();
    }

    public long getProcessId()
    {
        return processId;
    }

    public void setProcessId(long processId)
    {
        this.processId = processId;
    }

    public final XmlCursor getTextBuffer()
    {
        return textBuffer;
    }

    public final EventsManager getExecutor()
    {
        return executor;
    }

    public final EventsManager getEventsManager()
    {
        return executor;
    }

    public OfflineContext getLayoutCache()
    {
        return layoutCache;
    }

    public final long getStartTime()
    {
        return startTime;
    }

    public final void setStartTime(long value)
    {
        startTime = value;
    }

    public final ControlNode getActiveView()
    {
        return activeView;
    }

    public final void setActiveView(ControlNode view)
    {
        activeView = view;
    }

    public final boolean isRunning()
    {
        return running;
    }

    public final int getStartDepth()
    {
        return startDepth;
    }

    public final boolean isInteractive()
    {
        return interactive;
    }

    /**
     * Every read and every write of the flag is logged through the error channel.
     */
    public boolean shouldScrambleMessages()
    {
        String msg =
            String.format("ShouldScrambleAndUnscrambleMessages.Get: {0}", Boolean.valueOf(scrambleMessages));
        Logger.getInstance().error(msg);
        return scrambleMessages;
    }

    public void setShouldScrambleMessages(boolean shouldScramble)
    {
        scrambleMessages = shouldScramble;
        String msg =
            String.format("ShouldScrambleAndUnscrambleMessages.Set: {0}", Boolean.valueOf(scrambleMessages));
        Logger.getInstance().error(msg);
    }

    public static boolean isStartedFromStudio()
    {
        return startedFromStudio;
    }

    public static void setStartedFromStudio(boolean startedFromStudio)
    {
        ClientManager.startedFromStudio = startedFromStudio;
    }

    public String getApplicationUrl()
    {
        return applicationUrl;
    }

    public void setApplicationUrl(String value)
    {
        applicationUrl = value;
    }

    public boolean isConnectionFailed()
    {
        return connectionFailed;
    }

    /**
     * True when an offline cache exists or the current task of the current MGData is handled by a
     * service. Otherwise false, including when no MGData is current.
     */
    public boolean isSessionActive()
    {
        MGData currTabMgd = MGDataRegistry.getInstance().getCurrentMGData();
        if (OfflineManager.getInstance().cacheExists() ||
            (currTabMgd != null && currTabMgd.getCurrentTask() != null && currTabMgd.getCurrentTask().isHandledByService()))
        {
            return true;
        }
        return false;
    }

    public MagicConstants.AppState getExecutionState()
    {
        return executionState;
    }

    public void setExecutionState(MagicConstants.AppState value)
    {
        executionState = value;
    }

    public final Environment2 getStateManager()
    {
        return stateManager;
    }

    public final LanguageData getDataManager()
    {
        return dataManager;
    }

    public final KeyboardTable getEventManager()
    {
        return eventManager;
    }

    public final EnvironmentProvider getPaintManager()
    {
        return paintManager;
    }

    public final GlobalParams.GlobalParamChanges getViewState()
    {
        return viewState;
    }

    public final ResizableList getPendingActions()
    {
        return pendingActions;
    }

    protected final void incrementCounter()
    {
        counter++;
    }

    protected final int getCounter()
    {
        return counter;
    }

    protected final void addPendingAction(Command command)
    {
        pendingActions.add(command);
    }

    /**
     * add command to queue of completed commands.
     */
    protected void addCompletedAction(Command command)
    {
        completedActions.add(command);
    }

    public ResizableList getCompletedActions()
    {
        return completedActions;
    }

    public void removeCompletedAction(Command command)
    {
        completedActions.remove(command);
    }

    public final boolean isViewReady()
    {
        // A view is ready when none is active or when its task is no longer starting. The view's
        // task is cast to Task, so it must be one.
        return activeView == null || !((Task)activeView.getTask()).isStarting();
    }

    /**
     * parse client's log level string which can be: (S)UPPORT, (Q), (G)UI, (D)EVELOPMENT, (B)ASIC, SERVER or SERVER# (server and server messages)
     * 
     * @param value
     *            the log level value to parse
     * @return the equivalent log level in the Logger enumeration (Logger.LogLevel)
     */
    public Logger.LogLevel parseLogLevel(String value)
    {
        // A null or empty value, or one matching no prefix, leaves NONE; for example "X" gives
        // NONE.
        Logger.LogLevel logLevel = Logger.LogLevel.NONE;
        if (!isNullOrEmpty(value))
        {
            // "SERVER" is tested before "S", since any server value also starts with S and would
            // otherwise map to SUPPORT. Examples: "q" gives SUPPORT, "Gui" gives GUI, "dev" gives
            // DEVELOPMENT.
            if (startsWithIgnoreCase(value, "SERVER"))
            {
                // Only a trailing '#' selects SERVER_MESSAGES, so "server#" and "SERVER" map to
                // different levels.
                logLevel = value.endsWith("#") ? Logger.LogLevel.SERVER_MESSAGES : Logger.LogLevel.SERVER;
            }
            else if (startsWithIgnoreCase(value, "S") || startsWithIgnoreCase(value, "Q"))
            {
                logLevel = Logger.LogLevel.SUPPORT;
            }
            else if (startsWithIgnoreCase(value, "G"))
            {
                logLevel = Logger.LogLevel.GUI;
            }
            else if (startsWithIgnoreCase(value, "D"))
            {
                logLevel = Logger.LogLevel.DEVELOPMENT;
            }
            else if (startsWithIgnoreCase(value, "B"))
            {
                logLevel = Logger.LogLevel.BASIC;
            }
        }
        return logLevel;
    }

    public void processResponse(String data, int ctlIndex, ControlBinding ctlBind, ValueListener valueListener)
    {
        // Parses one response through the active MGData's fillData, processes that MGData's
        // pending items with the listener, then refreshes all MGData. The elapsed time is written
        // to the development log.
        long initDuration = MiscUtils.currentTimeOffset();
        // Null or whitespace-only data returns before the current index or the cursor is touched.
        if ((data == null || data.trim().length() == 0))
            return; // nothing to process
        MGDataRegistry mgdRegistry = MGDataRegistry.getInstance();
        // The current index switches to ctlIndex before parsing and is not restored afterwards.
        mgdRegistry.setCurrentIndex(ctlIndex);
        // push and pop bracket the parse: the cursor's prior state is saved before this response's
        // text replaces it at position 0 for fillData to read.
        getTextBuffer().push();
        getTextBuffer().setText(data);
        getTextBuffer().setPosition(0);
        MGData mgd = mgdRegistry.getActiveMGData();

        mgd.fillData(ctlBind);
        // Clears the text, then pop pairs with the push above.
        getTextBuffer().setText(null);
        getTextBuffer().pop();

        initDuration = MiscUtils.currentTimeOffset() - initDuration;
        String msg = "<-- ProcessResponse finished --> (" + initDuration + ")";
        Logger.getInstance().logDev(msg);

        mgd.getPendingItems().process(valueListener);

        refreshState();
    }

    /**
     * refresh the state after a blocking call (like startProg)
     */
    public void refreshState()
    {

        MGDataRegistry mgdRegistry = MGDataRegistry.getInstance();

        // refreshAll is wrapped in pushExecutionStacks and popExecutionStacks, the same bracketing
        // startProg and reopenTasks use around event handling.
        getExecutor().pushExecutionStacks();

        mgdRegistry.refreshAll();

        getExecutor().popExecutionStacks();

    }

    public Task startTasks(boolean isNewServerTask, boolean parkIfCompleted, ArgumentList argList, Field programToExecute)
    {
        // Starts the task of each tab index from 1 to the main MGData's max code that has a task,
        // leaving index 0 to the caller. Returns the first non-null start result, or null if none
        // produced a task.
        Task interactiveTask = null;
        MGDataRegistry mgdRegistry = MGDataRegistry.getInstance();
        Holder<Task> task = new Holder<>(null);
        Holder<Task> interactiveTsk = new Holder<>(null);

        // go over the tab index starting with 1 (0 is the main MGData)
        int maxTabIndex = mgdRegistry.getMGData(0).getMaxCode();
        // Indexes without a task are skipped. With max code 3 and tasks only at 1 and 3, startTask
        // runs twice.
        for (int tabIndex = 1; tabIndex <= maxTabIndex; ++tabIndex)
        {

            if (mgdRegistry.getTaskById(tabIndex) != null)
            {
                startTask(tabIndex, isNewServerTask, parkIfCompleted, argList, programToExecute, task, interactiveTsk);
                // New holders carry the values forward: task keeps the last start's result and
                // interactiveTsk keeps the first non-null one.
                task = new Holder<>(task.value);
                interactiveTsk = new Holder<>(interactiveTsk.value);
            }
        } // end for

        interactiveTask = interactiveTsk.value;
        return interactiveTask;
    }

    private static void startTask(int tabIndex, boolean isNewServerTask, boolean parkIfCompleted, ArgumentList argList, Field programToExecute, Holder<Task> task, Holder<Task> interactiveTask)
    {
        // The task at tabIndex must exist, since it is dereferenced. Its start result goes into
        // task; the first non-null result is copied into interactiveTask, and a further non-null
        // result while one is held triggers checkCondition with a false condition.
        Task tsk = MGDataRegistry.getInstance().getTaskById(tabIndex);
        String msg = "  ClientManager.startProg: ctlIdx=%d, task=%s";
        Logger.getInstance().logDev(msg, Integer.valueOf(tabIndex), tsk);

        // isNewServerTask is passed twice, as the second and the fifth arguments of start.
        task.value = (Task)tsk.start(parkIfCompleted, isNewServerTask, argList, programToExecute, isNewServerTask);

        if (interactiveTask.value == null)
            interactiveTask.value = task.value;
        else if (task.value != null)
        {
            MiscUtils.checkCondition("more than 1 non interactive tasks in startProg", false);
        }
    }

    /**
     * starts the tasks of all the MGData objects
     * 
     * @return the task which was started
     */
    public final Task startProg(boolean newServerTask, boolean parkIfCompleted, boolean runBackground, ArgumentList argList, Field progToExecute)
    {
        // The stop-execution flag and interaction level are saved for restoring later; the level
        // is forced to ALL while tasks start.
        boolean wasBusy = executor.isStopExecution();
        EventConstants.InteractionLevel prevInteractionLevel = executor.getInteractionLevel();
        executor.setInteractionLevel(EventConstants.InteractionLevel.ALL);

        Task interactiveTask = null;
        Task task;
        @SuppressWarnings("unused")
        Task nonInteractiveTask;
        try
        {
            Logger.getInstance().logDev("Start \"startProg\"");

            // Depth rises before any task starts, so nested calls see a depth above 1 and skip the
            // event handling block below.
            startDepth++;

            executor.setStopExecution(false);

            // Tab tasks start before the main task.
            interactiveTask = startTasks(newServerTask, parkIfCompleted, argList, progToExecute);

            MGDataRegistry mgdRegistry = MGDataRegistry.getInstance();

            int mainTaskTabIndex = 0;

            // start main task
            Holder<Task> taskHolder = new Holder<>(interactiveTask);
            Holder<Task> nonInteractiveTaskHolder = new Holder<>(null);
            // The holders are passed crosswise: taskHolder, holding the tab result, fills the
            // interactive slot, so the main task's result lands there only when no tab task
            // returned one. nonInteractiveTaskHolder always receives the main task's own result.
            startTask(mainTaskTabIndex, newServerTask, parkIfCompleted, argList, progToExecute, nonInteractiveTaskHolder, taskHolder);

            interactiveTask = taskHolder.value;
            nonInteractiveTask = nonInteractiveTaskHolder.value;

            // Only the first successful start runs the idle timer for MGData 0 with that
            // environment's idle time.
            if (!programStarted)
            {
                ClientController.getInstance().startTimer(mgdRegistry.getMGData(mainTaskTabIndex), stateManager.getEnvIdleTime(mainTaskTabIndex), true);
                programStarted = true;
            }

            // Forms are closed and finished, prepareTasks raises first-time events, and
            // refreshTasks activates pending forms, in that order, before the returned task is
            // handled.
            com.torrazo.unipaas.ClientManager.closeAllForms(newServerTask);

            com.torrazo.unipaas.ClientManager.finishAllForms();

            prepareTasks();
            refreshTasks(newServerTask);

            task = interactiveTask;

            // Only the outermost call handles the task start and runs events. A modal task makes
            // async false and skips handleEvents. No task, or a non-modal one, lets handleEvents
            // run on the active MGData when a current task exists.
            if (getStartDepth() == 1)
            {
                boolean async = true;
                if (task != null)
                {
                    executor.handleTaskStart(!task.isModal(), task);
                    async = !task.isModal();
                }

                if (getCurrentTask() != null && async)
                {
                    executor.pushExecutionStacks();
                    executor.handleEvents(mgdRegistry.getActiveMGData(), 0L);
                    executor.popExecutionStacks();
                }

                Logger.getInstance().logDev("End \"startProg\"");

                // The saved interaction level is restored only when a task was returned; otherwise
                // ALL stays in effect.
                if (task != null)
                    executor.setInteractionLevel(prevInteractionLevel);
            }
        }
        catch (Exception e)
        {
            // Exceptions are logged and rethrown unchanged, and the finally block still lowers the
            // depth.
            String msg = "While starting the program...";
            Logger.getInstance().error(msg);

            try
            {
                e.printStackTrace();
            }
            catch (Exception ex)
            {
            }
            throw e;
        }
        finally
        {
            // The stop flag is put back only when it was set on entry and the start cleared it:
            // wasBusy true and a now-false flag give true again. A stop raised during the start is
            // kept.
            --startDepth;
            if (wasBusy && !executor.isStopExecution())
                executor.setStopExecution(wasBusy);
        }
        return task;
    }

    /**
     * activate the forms of the tasks which are pending activation
     * 
     * @param isNewServerTask
     */
    private void refreshTasks(boolean isNewServerTask)
    {
        // Scans every unloaded MGData. Forms needing activation whose entry event was already
        // handled get handleFormEntry. The first form whose entry was not handled is activated and
        // ends the scan of that MGData.
        MGDataRegistry mgdRegistry = MGDataRegistry.getInstance();
        for (int i = 0; i < mgdRegistry.size(); i++)
        {
            MGData mgd = mgdRegistry.getMGData(i);
            if (mgd == null || mgd.getLoaded())
            {
                continue;
            }

            int len = mgd.getTaskCount();

            for (int j = 0; j < len; j++)
            {
                Task task = mgd.getTask(j);
                FormControl fc = (FormControl)task.getForm();
                if (task.isSameEpoch() && fc != null && fc.needsActivation())
                {
                    // The flag is cleared before activation so the same form is not picked by a
                    // later scan.
                    fc.setNeedsActivation(false);

                    if (!fc.isEntryEventHandled())
                    {
                        executor.pushExecutionStacks();
                        fc.activate(false, !isNewServerTask);
                        executor.popExecutionStacks();
                        break; // handling single form at a time
                    }
                    else
                        executor.handleFormEntry((TaskInfo)task);
                }
            }
        }
    }

    /**
     * Generates the xml tag that contain the tasks and their data
     * 
     * @param sendTaskNumbers
     *            whether to send start/end task number tags
     */
    public final String getXmlData(boolean sendTaskNumbers)
    {
        // The output is always wrapped as <xml id="MGDATA">...</xml>; with no active MGData the
        // result is only the empty wrapper.
        StringBuilder buf = new StringBuilder();
        buf.append("<xml id=\"MGDATA\">");

        MGDataRegistry mgdRegistry = MGDataRegistry.getInstance();
        if (mgdRegistry.getActiveMGData() != null)
        {
            StringBuilder str = new StringBuilder();
            mgdRegistry.appendTo(str, sendTaskNumbers);
            // When scrambling is on, only the body from appendTo goes through encodeSegment, and
            // the wrapper stays readable.
            if (scrambleMessages)
            {
                // scramble all what we send except for the header:
                buf.append(ServerConnection.encodeSegment(str.toString()));
            }
            else
            {
                buf.append(str);
                if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.SERVER_MESSAGES) >= 0)
                {
                    str.toString();
                }
            }

        }

        buf.append("</xml>");

        return buf.toString();
    }

    private void startWorkerThread()
    {
        // The thread runs in the application's thread group and requests a stack size of 32768
        // bytes.
        workerThread = new Thread(CoreApplication.getInstance().g_ThreadGroup, workerTask, "WorkerThread", 32768L);
        workerThread.start();
    }

    /**
     * called when the program terminates. sends the pending commands to the server in order to terminate the server session.
     */
    public void terminate()
    {
        // onErrorSource ends true only when the online send completes without a ServerError;
        // otherwise the command goes through OfflineManager below.
        boolean onErrorSource = false;
        MGDataRegistry mgdRegistry = MGDataRegistry.getInstance();

        MiscUtils.assertTrue(executionState == MagicConstants.AppState.TERMINATING);

        // Nothing is sent unless isSessionActive reports an offline cache or a service-handled
        // current task.
        if (isSessionActive())
        {
            UnloadCommand loadCommand = CommandFactory.createEmptyCommand();

            // The online path needs a process id; with -1 only the offline path runs.
            if (getProcessId() != -1)
            {
                // The CacheManager store is swapped for a SilentConnectionHandler during the send.
                // finally puts the saved store back, even after a ServerError.
                ErrorListener savedStore = CacheManager.getInstance().getStore();
                try
                {
                    setExecutionState(MagicConstants.AppState.TERMINATING);
                    CacheManager.getInstance().addStore(new SilentConnectionHandler());

                    mgdRegistry.getCurrentMGData().getDataItems().add(loadCommand);
                    com.torrazo.richclient.session.ServerConnection.getInstance().execute(ServerConnection.TaskMode.ONLY_COMMANDS);
                    onErrorSource = true;
                }
                catch (ServerError ex)
                {
                    // ignore any runtime error occurred
                }
                finally
                {
                    CacheManager.getInstance().addStore(savedStore);
                }
            }
            if (!onErrorSource)
            {
                // The state is switched to EXECUTING only around the offline execute and set back
                // to TERMINATING afterwards.
                setExecutionState(MagicConstants.AppState.EXECUTING);
                mgdRegistry.getCurrentMGData().getDataItems().add(loadCommand);
                OfflineManager.getInstance().execute(ServerConnection.TaskMode.ONLY_COMMANDS);
                setExecutionState(MagicConstants.AppState.TERMINATING);
            }
        }
    }

    /** @return should display message box dialog when error occur on client side */
    public boolean shouldDisplayGenericError()
    {
        // Only "N", in any case, turns it off; a missing property or any other value keeps true.
        // registerCallbacks also uses this as HttpSessionHub's connection check.
        boolean displayGenericError = true;
        String property = executionProperties.getValue("DisplayGenericError");
        if (property != null && property.equalsIgnoreCase("N"))
        {
            displayGenericError = false;
        }
        return displayGenericError;
    }

    public final void handleException(Exception e)
    {
        String exceptionMessage;
        // response starts at 7 and the HTML branch never sets it, so that branch cannot reach the
        // save block at the end.
        int response = 7;
        boolean sendCommand = false;

        // The message is the ServerError's message, else the exception message, else the
        // exception's class.
        if (e instanceof ServerError)
        {
            exceptionMessage = ((ServerError)e).getMessage();
        }
        else if (e.getMessage() != null)
        {
            exceptionMessage = e.getMessage();
        }
        else
        {
            exceptionMessage = e.getClass().toString();
        }

        // With a cause, the error is logged in context. Without one, it is logged unless it is a
        // ServerError while the log level is BASIC.
        if (e.getCause() != null)
        {
            Logger.getInstance().errorInContext(e, e.getMessage());
        }
        else if (!((e instanceof ServerError) && (Logger.getInstance().getLevel() == Logger.LogLevel.BASIC)))
        {
            Logger.getInstance().error(exceptionMessage);
        }

        // save the info whether we are processing a request
        boolean handlingRequest = this.processId != -1;

        // A non-interactive client refreshes the display before the error is shown.
        if (!ClientManager.getInstance().isInteractive())
        {
            com.torrazo.unipaas.ClientManager.refreshDisplay();
        }

        // The current MGData index is reset to 0 before reporting.
        MGDataRegistry.getInstance().setCurrentIndex(0);

        final String title = getInstance().getResourceString(LabelKeys.ERROR_CAPTION);

        // With a requests pipe id set and a cause whose class name equals that string, the message
        // becomes the pipe error resource plus the id after its first '_'. Id "abc_7" appends "
        // 7"; an id without '_' is appended whole.
        if (getInstance().getRequestsPipeId() != null && e.getCause() != null && e.getCause().getClass().getName().equals("System.IO.EndOfStreamException")) // For RequestPipe errors
        {
            String pipeId = getInstance().getRequestsPipeId();
            exceptionMessage = getInstance().getResourceString(LabelKeys.PIPE_ERROR_MESSAGE);
            exceptionMessage = exceptionMessage + " " + pipeId.substring(pipeId.indexOf('_') + 1);
        }

        final String error = exceptionMessage;
        // A message starting with "<HTML", in any case, is shown through showHtml instead of a
        // dialog.
        if (startsWithIgnoreCase(e.getMessage(), "<HTML"))
        {
            showHtml(e.getMessage());
        }
        else
        {
            final int iconType = 16;
            response = PropertyDispatcher.queryInt(null, title, error, iconType);
        }
        // A command is sent only if a request was in progress and the exception is not a
        // ServerError or is one with code -11. Code -197 always suppresses it.
        if (!(e instanceof ServerError) || ((ServerError)e).getCode() == -11)
        {
            sendCommand = handlingRequest;
        }
        if (e instanceof ServerError && ((ServerError)e).getCode() == -197)
        {
            sendCommand = false;
        }
        if (sendCommand)
        {
            try
            {
                // The empty command is queued on MGData 0 and sent with tasks; a failure here is
                // logged and reporting continues.
                UnloadCommand crashedCommand = CommandFactory.createEmptyCommand();
                MGData mainMgData = MGDataRegistry.getInstance().getMGData(0);
                mainMgData.getDataItems().add(crashedCommand);
                ClientBootstrap.getConnector().execute(ServerConnection.TaskMode.TASKS_AND_COMMANDS);
            }
            catch (Exception ex)
            {
                Logger.getInstance().error(ex);
            }
        }

        ClientController.getInstance().endUpdate();
        // When the answer is 6: in REMOTE mode CtxGroup is removed if it equals the process id as
        // text, and a studio start sets DisplayStatisticInformation to "N". The properties are
        // then saved.
        if (response == 6)
        {
            if (ClientBootstrap.getMode() == ClientBootstrap.BootMode.REMOTE && ClientManager.getInstance().executionProperties.getValues("CtxGroup").equals(Long.toString(processId)))
            {
                ClientManager.getInstance().executionProperties.removeValue("CtxGroup");
            }
            if (isStartedFromStudio())
                getInstance().executionProperties.setValue("DisplayStatisticInformation", "N");
            getInstance().saveExecutionProperties();
        }
    }

    /**
     * Instructs the interactive client application which html it should display to the user.
     * 
     * @param content
     *            The html to display to the user.
     */
    public void showHtml(String content)
    {
        // When a current task exists, its form is bound with zero bounds before the text goes to
        // ClientController.handleText.
        Task currentTask = getInstance().getExecutor().getCurrTask();

        if (currentTask != null)
        {
            Bounds bounds = new Bounds(0, 0, 0, 0);
            PropertyDispatcher.bindHandler(currentTask.getForm(), bounds);
        }
        ClientController.getInstance().handleText(content);
    }

    /**
     * writes the execution properties to the log
     */
    public final void logExecutionProperties()
    {
        // Writes only when logging is enabled or statistics display is on. Each key is
        // left-aligned in 35 columns, and the password value is masked.
        if (Logger.getInstance().isLoggingEnabled() || getInstance().isDisplayStatisticInformation())
        {
            Logger.getInstance().logWithThread(false, "-----------------------------------------------------------------------------",
                new Object[0]);
            // isPublishHtmlEnabled returns false, so these two lines are not written.
            if (isPublishHtmlEnabled())
            {
                Logger.getInstance().logWithThread(false, "Publish HTML containing the execution properties:", new Object[0]);
                Logger.getInstance().logWithThread(false, "-----------------------------------------------------------------------------",
                    new Object[0]);
            }
            Logger.getInstance().logWithThread(false, "Execution Properties:", new Object[0]);
            for (String key : executionProperties.getNames())
            {
                String line;
                if (key.equalsIgnoreCase("password"))
                {
                    line = String.format("%1$-35s : ***", key);
                }
                else
                {
                    String value = executionProperties.getValues(key);
                    if (key.equalsIgnoreCase("prgname"))
                    {
                        String description = getPrgDescription();
                        // For prgname, a non-empty description that differs is shown first:
                        // description Orders and value ORD1 give "Orders" ("ORD1").
                        if (!isNullOrEmpty(description) && !value.equals(description))
                        {
                            value = String.format("\"%1$s\" (\"%2$s\")", description, value);
                        }
                    }
                    else if (key.equalsIgnoreCase("HTTPCompressionLevel"))
                    {
                        // The configured level is shown next to CacheManager's actual compression
                        // level.
                        value = String.format("%1$s (actual: %2$s)", value, CacheManager.getInstance().getCompressionLevel());
                    }
                    line = String.format("%1$-35s : %2$s", key, value);
                }
                Logger.getInstance().logWithThread(false, line, new Object[0]);
            }
            Logger.getInstance().logWithThread(false, "-----------------------------------------------------------------------------",
                new Object[0]);
        }
    }

    private Task lastFocusedTask;

    public final Task getLastFocusedTask()
    {
        return lastFocusedTask;
    }

    public final void setLastFocusedTask(Task task)
    {
        lastFocusedTask = task;
    }

    /**
     * queues the command in the current MGData, to be sent with the next request
     */
    public final void execute(Command command)
    {
        MGDataRegistry.getInstance().getCurrentMGData().getDataItems().add(command);
    }

    public final Task getCurrentTask()
    {
        // The current MGData index is used as the task id looked up in taskTable.
        return getTask(MGDataRegistry.getInstance().getCurrentIndex());
    }

    public final Task getTask(int taskId)
    {
        return taskTable.getTask(taskId);
    }

    /**
     * @return the task of the last event's control, or the current task
     */
    public final Task getLastEventTask()
    {
        // The control's manager is cast to Task and its task queue id is looked up. If the event,
        // its control or the manager is missing, the current task is returned instead.
        RtEvent lastEvent = getExecutor().getLastRtEvent();
        return lastEvent != null && lastEvent.getControl() != null && lastEvent.getControl().getManager() != null
            ? getTask(((Task)lastEvent.getControl().getManager()).getTaskQueueId()) : getCurrentTask();
    }

    public final void saveExecutionProperties()
    {
        // The properties are serialised to XML, URL-encoded as UTF-8 and written to the private
        // file that loadCachedProperties reads.
        StringBuilder builder = new StringBuilder();
        executionProperties.appendXml(builder);
        cacheExecutionProperties(UrlEncoder.encodeLogged(builder.toString(), Xml.Encoding.UTF_8));
    }

    public final void addTask(TaskInfo taskInfo)
    {
        // The TaskInfo must be a Task. It is stored in the slot of its own task queue id,
        // replacing any earlier task there.
        Task task = (Task)taskInfo;
        int taskId = task.getTaskQueueId();
        taskTable.setTask(task, taskId);
    }

    public final void attachView(ControlNode view)
    {
        ClientController.setCurrentForm((Task)view.getTask(), view);
    }

    public final String getResourceString(String key)
    {
        return getDataManager().getResourceString(key);
    }

    public final void removeTask(int taskId)
    {
        // The control entry is removed before the table slot is cleared.
        ClientController.removeControl(taskId);
        if (taskTable != null)
        {
            taskTable.setTask(null, taskId);
        }
    }

    public final ResidentTable getDataStore()
    {
        return dataStore;
    }

    /**
     * @return the previous value
     */
    public final boolean setRunning(boolean value)
    {
        boolean previous = running;
        running = value;
        return previous;
    }

    public final ArrayList getPendingCallbacks()
    {
        return pendingCallbacks;
    }

    public static void resetInstance()
    {
        // Clears the singleton so the next getInstance builds a new manager.
        if (instance != null)
        {
            instance = null;
        }
    }

    public static ClientManager getInstance()
    {
        // Double-checked creation takes the lock only while no instance exists. The constructor
        // publishes itself through setInstance, so a getInstance made during construction returns
        // the object being built.
        if (instance == null)
        {
            synchronized (ClientManager.class)
            {
                if (instance == null)
                {
                    instance = new ClientManager();
                }
            }
        }
        return instance;
    }

    private static void setInstance(ClientManager clientManager)
    {
        instance = clientManager;
    }

    boolean hasMissingConfig()
    {
        // Settings count as missing when app name, program name, requester, server or protocol is
        // null or empty. The requester is checked raw; the others go through the caching getters.
        return isNullOrEmpty(getAppName()) || isNullOrEmpty(getPrgName()) || isNullOrEmpty(getRequesterProperty()) || isNullOrEmpty(getServer()) || isNullOrEmpty(getProtocol());
    }

    private String getRequesterProperty()
    {
        return executionProperties.getValue("requester");
    }

    /**
     * Finds the URL of the execution properties: from the execution properties, from the application URL query string or from the settings.
     * 
     * @return
     */
    private UrlInfo createStartInfo()
    {
        UrlInfo info = new UrlInfo();

        String url = executionProperties.getValues("url");
        if (!isNullOrEmpty(url))
        {
            info.url = url;
            info.source = ExecutionSource.EXECUTION_PROPERTIES;
        }
        else
        {
            Uri appURL = CoreApplication.getInstance().applicationURL;
            if (appURL != null && appURL.getQuery() != null && appURL.getQuery().toLowerCase().startsWith("url="))
            {
                url = appURL.getQuery().substring(4);
            }
            if (!isNullOrEmpty(url))
            {
                info.url = url;
                info.source = ExecutionSource.COMMAND_LINE;
            }
            else
            {
                String savedUrl = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getInstance()
                    .getBaseContext()).getString("URL", "");

                if (!isNullOrEmpty(savedUrl))
                {
                    info.url = savedUrl;
                    info.source = ExecutionSource.SETTINGS;
                }
                else
                {
                    connectionFlag = true;
                }
            }
        }
        return info;
    }

    private void cacheExecutionProperties(String payload)
    {
        // Writes the payload as UTF-8 to the app-private file "URL_execution.properties",
        // replacing earlier content; IO errors are only printed.
        FileOutputStream outputStream;
        try
        {
            outputStream = CoreApplication.getInstance().openFileOutput("URL_execution.properties", Context.MODE_PRIVATE);
            outputStream.write(payload.toString().getBytes(Xml.Encoding.UTF_8.toString()));
            outputStream.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }

    private String loadCachedProperties()
    {
        FileInputStream inputStream;
        String payload = null;
        try
        {
            inputStream = CoreApplication.getInstance().openFileInput("URL_execution.properties");
            // The buffer is sized from available() and filled by reading until end of stream. A
            // missing file or a read error yields null.
            byte[] buffer = new byte[inputStream.available()];
            while (inputStream.read(buffer) != -1)
                ;
            payload = new String(buffer, 0, buffer.length, Xml.Encoding.UTF_8.toString());
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return payload;
    }

    private boolean applyProperties(String payload)
    {
        // Returns false for a null or empty payload, leaving the current properties in place.
        boolean valid = false;
        if (!isNullOrEmpty(payload))
        {
            // Cached getter values are cleared first so that hasMissingConfig reads the new
            // properties instead of values cached from the old ones.
            clearCachedValues();
            executionProperties = new XmlProperties();
            executionProperties.saveUtf8(payload);

            if (!hasMissingConfig())
            {
                valid = true;
            }
        }

        return valid;
    }

    private void loadUrl(UrlInfo info)
    {
        try
        {
            // The connector resolves the URL first; then any earlier UrlLoadTask is cancelled and
            // a new one fetches in the background. An exception from either step shows the error
            // dialog, whose OK button exits.
            ClientBootstrap.getConnector().resolveUrl(info.url);
            if (urlLoadTask != null)
                urlLoadTask.cancel(true);
            urlLoadTask = new UrlLoadTask();
            urlLoadTask.execute(new UrlInfo[] { info });
        }
        catch (Exception e)
        {
            final String error = "Application not found or failed to connect to application URL.";
            showErrorDialog(error);
        }
    }

    private void showErrorDialog(String error)
    {
        // The dialog cannot be dismissed by back or outside touches, and its only button exits the
        // program.
        AlertDialog.Builder builder = new AlertDialog.Builder(CoreApplication.getInstance().currentActivity);
        builder.setMessage(error);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    CoreApplication.getInstance().ExitProgram();
                }
            });
        builder.setTitle(getResourceString(LabelKeys.ERROR_CAPTION));
        builder.setIcon(android.R.drawable.ic_delete);
        builder.setCancelable(false);
        builder.show();
    }

    private void showUrlDialog(boolean errorFlag)
    {
        String title = "Application URL";
        String message = "Please enter the application URL:";
        if (errorFlag)
        {
            message = "Application not found or failed to connect to application URL.\n" + message;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(CoreApplication.getInstance().currentActivity);
        builder.setTitle(title);
        builder.setMessage(message);

        final Context context= CoreApplication.getInstance().getBaseContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit();

        final AppCompatEditText input = new AppCompatEditText(CoreApplication.getInstance().currentActivity);
        input.setSingleLine();
        input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setId(R.id.UrlID);
        builder.setView(input);

        String ip = prefs.getString("URL", "http://");
        input.setText(ip);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // OK saves the typed URL and loads it with source SETTINGS; Cancel exits the
                    // program.
                    String url = input.getText().toString();
                	saveUrl(url);
                    dialog.dismiss();
                    UrlInfo info = new UrlInfo();
                    info.url = url;
                    info.source = ExecutionSource.SETTINGS;
                    loadUrl(info);
                }

            });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    CoreApplication.getInstance().ExitProgram();
                }
            });
        builder.setCancelable(false);
        builder.show();

    }

	private void saveUrl(String url) {
		// Stores the URL under the "URL" key that createStartInfo and showUrlDialog read; commit
		// writes synchronously.
		final Context context= CoreApplication.getInstance().getBaseContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("URL", url);
        editor.commit();

    }

    private void launchProgram()
    {
        // Runs on the GUI thread. Services and runtime are set up first, and with empty execution
        // properties nothing else happens.
        MiscUtils.setGuiThreadName();
        CoreApplication.getInstance().StartProgram = true;
        getInstance().initServices();
        initRuntime();
        if (getInstance().executionProperties.size() != 0)
        {
            // The first-request timeout goes through setCompressionLevel, which passes it to
            // CacheManager.setCacheTimeout; the executor and logger are initialised next.
            getInstance().setCompressionLevel(getInstance().getFirstHttpRequestTimeout());
            getInstance().getExecutor().initialize();
            Logger.getInstance().init(getInstance().getInternalLogFile(), getInstance().parseLogLevel(getInstance().getInternalLogLevel()), getInstance().getInternalLogSync(), isStartedFromStudio());
            // new session
            MGData mgData = new MGData(0, null, false);
            // A new MGData 0 is registered before the worker starts, since workerTask reads the
            // current MGData from the registry.
            MGDataRegistry.getInstance().setMGDataAt(mgData, 0, true);

            getInstance().startWorkerThread();
        }
    }

    private void initServices()
    {
        ClientManager clientManager = ClientManager.getInstance();

        // Hands this manager's environment, text buffer and the MGData registry to the static
        // GUI-side ClientManager. Debug mode there is on when no internal log file is configured,
        // and the initialized flag follows UseWindowsXPThemes.
        com.torrazo.unipaas.ClientManager.setEnvSettings(clientManager.stateManager);
        com.torrazo.unipaas.ClientManager.setCommandProcessor(new com.torrazo.richclient.event.CommandProcessor());
        com.torrazo.unipaas.ClientManager.setDataStore(clientManager.getTextBuffer());
        com.torrazo.unipaas.ClientManager.setGuiListener(MGDataRegistry.getInstance());

        com.torrazo.unipaas.ClientManager.setInitialized(ClientManager.isUseWindowsXPThemes());
        com.torrazo.unipaas.ClientManager.setDebugMode(isNullOrEmpty(clientManager.getInternalLogFile()));

        putService(ControlHandler.class, new DefaultControlHandler());
    }

    public void handleArguments(String args[])
    {
        // Without a raw properties resource, checkPermission may swap in an "/ini=" argument for a
        // local file or a REQUEST_PERMISSION marker. The marker ends handling here.
        if (CoreApplication.getInstance().MainAct.getExecutionPropertiesResource() == -1)
        {
            Holder<String[]> arguments = new Holder<>(args);
            checkPermission(arguments);
            args = arguments.value;
            if (args.length == 1 && args[0] == "REQUEST_PERMISSION")
                return;
        }

        // With no arguments and no resource, the URL dialog opens with its error line. When
        // parseArguments reports loaded properties that still lack required settings, the
        // createStartInfo sources are tried. Otherwise, including when parseArguments returns
        // false, launchProgram runs directly.
        if (args.length <= 0 && CoreApplication.getInstance().MainAct.getExecutionPropertiesResource() == -1)
        {
            showUrlDialog(true);
        }
        else if (parseArguments(args) && hasMissingConfig())
        {
            UrlInfo info = createStartInfo();
            if (!isNullOrEmpty(info.url))
            {
                loadUrl(info);
            }
            else
            {
                showUrlDialog(false);
            }
        }
        else
        {
            launchProgram();
        }

    }

    /**
     * Checks if we have permission to read from external storage, necessary for reading from the 'execution.properties' file
     */
    private static void checkPermission(Holder<String[]> args)
    {
        // If no earlier request is flagged and the permission is missing, it is requested with
        // request code 200 and the arguments become the single marker. Otherwise, with no
        // arguments, an existing execution.properties file is passed as "/ini=<path>".
        if (!CoreApplication.getInstance().MainAct.externalStoragePermissionRequested &&
        	!PermissionUtils.hasPermission(CoreApplication.getInstance().getApplicationContext(), "android.permission.READ_EXTERNAL_STORAGE"))
        {
            PermissionUtils.requestPermissions(((CoreApplication)CoreApplication.getInstance().getApplicationContext()).currentActivity, new String[] { "android.permission.READ_EXTERNAL_STORAGE" }, 200);
            args.value = new String[] { "REQUEST_PERMISSION" };
        }
        else if (args.value.length == 0)
        {
            // check if 'execution.properties' file exists
            String executionPropertiesPath = getExecutionPropertiesPath();
            if (FileUtils.exists(executionPropertiesPath))
            {
                args.value = new String[] { "/ini=" + executionPropertiesPath };
            }
        }
    }

	public static void initRuntime() {
		// Calls endBusy only when isBusy reports false.
		if (!com.torrazo.unipaas.ClientManager.isBusy()) {
			com.torrazo.unipaas.ClientManager.endBusy();
		}
	}

    public final Uri getApplicationUri()
    {
        boolean needInitialize = (applicationUri == null);
        needInitialize = needInitialize || (applicationUri != null && applicationUri.toString().contains("null"));
        if (needInitialize)
        {
            String appUrl = getProtocol() + "://" + getServer() + "/" + getRequester();

            try
            {
                applicationUri = Uri.parse(appUrl);
            }
            catch (Exception exp)
            {
            }
        }
        return applicationUri;
    }
    
    public final boolean parseArguments(String[] args)
	{
        boolean result = true;
        Xml.Encoding encoding = Xml.Encoding.UTF_8;
    
        // A raw properties resource wins: it is loaded and true is returned, whatever args hold.
        if (CoreApplication.getInstance().MainAct.getExecutionPropertiesResource() != -1)
        {
            String propertiesData = FileUtils.readRawResourceText(CoreApplication.getInstance().MainAct.getExecutionPropertiesResource(), CoreApplication.getInstance().getApplicationContext(), encoding);
            executionProperties.write(propertiesData, encoding.toString());
        }
        else
        {
            // Otherwise true is returned only if an XML argument or an "/ini=" file loaded;
            // key=value and StartedFromStudio arguments alone leave it false.
            result = false;
            for (int i = 0; i < args.length; i++)
    		{
    			// an argument which starts with '<' (plain or encoded) is an XML of properties
    				if (args[i].startsWith("%3c") || args[i].startsWith("<"))
    			{
                    // Arguments starting with "<" or "%3c" are decoded as UTF-8 and written as
                    // properties XML. A RuntimeException is logged and leaves result unchanged.
                    try
                    {
                        String propertiesData = UrlEncoder.decodeString(args[0], encoding);
                        executionProperties.write(propertiesData, encoding.toString());
                        result = true;
                    }
                    catch (RuntimeException e)
                    {
                        Logger.getInstance().error(e);
                    }
    			}
    				else if (args[i].toLowerCase().startsWith("/ini="))
    			{
    				// read the configuration from the provided file
                    String filePath = args[i].substring("/ini=".length()); // (to handle '=' in the file name)

                    // A path such as "a.properties|StartedFromStudio" is split at '|' and asserted
                    // to have exactly two parts with the studio marker second. It leaves
                    // "a.properties" as the path and sets the studio flag.
                    if (filePath.contains("|"))
                    {
                        String[] splitData = filePath.split("[|]", -1); // -1 to keep trailing blanks

                        MiscUtils.assertTrue(splitData.length == 2 && splitData[1].startsWith("StartedFromStudio"));
                        filePath = splitData[0];
                        setStartedFromStudio(true);
                    }

    				AlertDialog.Builder builder = new AlertDialog.Builder(CoreApplication.getInstance());
                    builder.setMessage("Arguments start with \"/ini=\"");
                    try
                    {
                        // A read or parse RuntimeException is logged and leaves result as it was.
                        String propertiesData = FileUtils.readTextFileWithEncoding(filePath, encoding);
                        executionProperties.write(propertiesData, encoding.toString());
                        result = true;
                    }
                    catch (RuntimeException e)
                    {
                        Logger.getInstance().error(e);
                    }
    			}
    				else if (args[i].equals("StartedFromStudio"))
    			{
    				setStartedFromStudio(true);
    			}
    			else {
    				// Other arguments need exactly one '='. "server=host" sets server to host, and
    				// "key=" sets an empty value thanks to the -1 limit; "a=b=c" and "flag" are
    				// ignored.
    				String[] arg = args[i].split(Pattern.quote("="), -1); // -1 to keep trailing blanks
    				if (arg.length == 2)
    				{
    					executionProperties.setValue(arg[0], arg[1]);
    				}
    			}
    		}
    	}
        return result;
    }

    public final XmlProperties getExecutionProperties()
    {
        return executionProperties.copy();
    }

    public final void setUserName(String userName)
    {
        executionProperties.setValue("userName", userName);
    }

    public final void setPassword(String password)
    {
        executionProperties.setValue("password", password);
    }

    public final void setSkipAuthentication(boolean bSkip)
    {
        // Stores "true" or "false", matching the exact "true" test in isSkipAuthentication.
        executionProperties.setValue("SkipAuthentication", Boolean.valueOf(bSkip).toString());
    }

    public final void setGlobalParams(String globalParams)
    {
        // A null value removes the property instead of storing it.
        if (globalParams != null)
            executionProperties.setValue("globalparams", globalParams);
        else
            executionProperties.removeValue("globalparams");
    }

    public final boolean isLogClientSequence()
    {
        String str = executionProperties.getValue("LogClientSequenceForActivityMonitor");

        // A case-insensitive "Y" enables it; any other value, or none, disables it.
        return (str != null && str.compareToIgnoreCase("Y") == 0);
    }

    public final String getGlobalParams()
    {
        return executionProperties.getValue("globalparams");
    }

    public final String getProtocol()
    {
        // A null property is not cached, so it is read again on the next call.
        if (protocol == null)
        {
            protocol = executionProperties.getValue("protocol");
        }
        return protocol;
    }

    public final String getServer()
    {
        if (server == null)
        {
            server = executionProperties.getValue("server");
        }
        return server;
    }

    public final String getRequester()
    {
        if (requester == null)
        {
            // Leading and trailing slashes are stripped in loops, so "//app/req/" becomes
            // "app/req", matching the single '/' joins in getApplicationUri.
            requester = executionProperties.getValue("requester");
            if (requester != null)
            {
                while (requester.startsWith("/"))
                {
                    requester = requester.substring(1);
                }
                while (requester.endsWith("/"))
                {
                    requester = requester.substring(0, requester.length() - 1);
                }
            }
        }
        return requester;
    }

    public final String getAppName()
    {
        if (appName == null)
        {
            appName = executionProperties.getValue("appname");
        }
        return appName;
    }

    public final void clearCachedValues()
    {
        // prgDescription, localId, debugClient, requestsPipeId and secureRecentApps are left
        // untouched.
        appName = null;
        prgName = null;
        arguments = null;
        requester = null;
        protocol = null;
        applicationUri = null;
        server = null;
    }

    public final String getPrgName()
    {
        if (prgName == null)
        {
            prgName = executionProperties.getValue("prgname");
        }
        return prgName;
    }

    public final String getPrgDescription()
    {
        if (prgDescription == null)
        {
            prgDescription = executionProperties.getValue("prgdescription");
        }
        return prgDescription;
    }

    public final String getArguments()
    {
        if (arguments == null)
        {
            arguments = executionProperties.getValue("arguments");
        }
        return arguments;
    }
    
    public final String getSecureRecentApps()
    {
        if (secureRecentApps == null)
        {
            // A missing property is cached as "N".
            secureRecentApps = executionProperties.getValue("SecureRecentApps");
            if (secureRecentApps == null)
            {
                secureRecentApps = "N";
            }
        }
        return secureRecentApps;
    }

    public final String getLocalId()
    {
        if (localId == null)
        {
            localId = executionProperties.getValue("localid");
        }
        return localId;
    }

    public final String getDebugClient()
    {
        if (debugClient == null)
        {
            // Only the exact text "true" yields "DEBUG_CLIENT=1"; any other value leaves the field
            // null, so it is read again next time.
            String value = executionProperties.getValue("debugclient");
            if (value != null && value.equals("true"))
            {
                debugClient = "DEBUG_CLIENT=1";
            }
        }
        return debugClient;
    }

    public final boolean isDisplayStatisticInformation()
    {
        String str = executionProperties.getValue("DisplayStatisticInformation");
        boolean val = (str != null && str.compareToIgnoreCase("Y") == 0);
        return val;
    }

    /**
     * @return Whether to execute the main program.
     */
    public boolean isConnectOnStartup()
    {
        String str = executionProperties.getValue("ConnectOnStartup");
        // Only "n", in any case, turns it off; a missing or any other value means connect.
        return (str == null || compareStrings(str.toLowerCase(Locale.getDefault()), "n") != 0);
    }

    // Log
    public final String getInternalLogFile()
    {
        return executionProperties.getValues("InternalLogFile");
    }

    public final String getInternalLogLevel()
    {
        return executionProperties.getValues("InternalLogLevel");
    }

    public final void setInternalLogLevel(String logLevel)
    {
        executionProperties.setValue("InternalLogLevel", logLevel);
    }

    public final String getInternalLogSync()
    {
        return executionProperties.getValues("InternalLogSync");
    }

    public static boolean isUseWindowsXPThemes()
    {
        String str = getInstance().executionProperties.getValue("UseWindowsXPThemes");
        // Only an exact, case-sensitive "Y" counts.
        return str != null ? str.equals("Y") : false;
    }

    // Security
    public final String getUserName()
    {
        return executionProperties.getValue("userName");
    }

    public final String getPassword()
    {
        return executionProperties.getValue("password");
    }

    public final String getCtxGroup()
    {
        return executionProperties.getValue("CtxGroup");
    }

    public final void setCtxGroup(String ctxGroup)
    {
        executionProperties.setValue("CtxGroup", ctxGroup);
    }

    public final boolean isSkipAuthentication()
    {
        String str = executionProperties.getValue("SkipAuthentication");
        // Only the exact lowercase text "true" counts.
        return !isNullOrEmpty(str) && Boolean.toString(true).equals(str);
    }

    // Advanced
    public final String getEnvVars()
    {
        return executionProperties.getValue("envvars");
    }

    // Named Pipe
    public final String getRequestsPipeId()
    {
        if (requestsPipeId == null)
        {
            requestsPipeId = executionProperties.getValue("requestsPipeID");
        }
        return requestsPipeId;
    }

    /**
     * @return the timeout (msec) of the first http request, taken from the execution properties (sec)
     */
    public int getFirstHttpRequestTimeout()
    {
        // The property is in seconds: "30" gives 30000 ms. Zero or a negative value uses
        // CacheManager.defaultTimeout, and a non-numeric value throws NumberFormatException from
        // parseInt.
        if (executionProperties.getValue("FirstHTTPRequestTimeout") != null)
        {
            int timeoutTmp = Integer.parseInt(executionProperties.getValue("FirstHTTPRequestTimeout"));
            if (timeoutTmp > 0) // User defined timeout
            {
                return timeoutTmp * 1000; // Convert timeout from sec to msec
            }
        }

        return CacheManager.defaultTimeout;
    }
    
    /**
     * This method returns the timeout for the Http request that retrieves the url
     * which will provide the xml with the execution properties
     * 
     * @return
     */
    public int getUrlRetrievalTimeout()
    {
        // Follows the same rules as getFirstHttpRequestTimeout with a 2000 ms default, so "5"
        // gives 5000.
        if (executionProperties.getValue("URLRetrievalTimeout") != null)
        {
            int timeoutTmp = Integer.parseInt(executionProperties.getValue("URLRetrievalTimeout"));
            if (timeoutTmp > 0) // User defined timeout
            {
                return timeoutTmp * 1000; // Convert timeout from sec to msec
            }
        }

        return 2000;
    }

    public void setCompressionLevel(int timeout)
    {
        // launchProgram passes the first-request timeout here, and it is handed to CacheManager as
        // the cache timeout.
        CacheManager.getInstance().setCacheTimeout(timeout);
    }

    /**
     * called prior to taking any action affected by pending tasks.
     */
    public final void prepareTasks()
    {
        // Only unloaded MGData entries are visited, and null tasks are skipped.
        MGDataRegistry mgdRegistry = MGDataRegistry.getInstance();

        for (int i = 0; i < mgdRegistry.size(); i++)
        {
            MGData mgd = mgdRegistry.getMGData(i);
            if (mgd != null && !mgd.getLoaded())
            {
                for (int j = 0; j < mgd.getTaskCount(); j++)
                {
                    Task task = mgd.getTask(j);

                    if (task == null)
                    {
                        continue;
                    }

                    FormControl formCtrl = (FormControl)task.getForm();

                    // Visible forms with no pending update are marked for refresh.
                    if (formCtrl != null && !task.hasPendingUpdate() && task.isVisible())
                        formCtrl.setRefreshNeeded(true);

                    // fire the first time event of the form
                    if (formCtrl != null && task.isSameEpoch() && !formCtrl.isFirstTimeEventRaised())
                    {
                        // The flag is set before enterFirstRecord so the first-time event fires at
                        // most once per form, even if entering the record leads back here.
                        formCtrl.setFirstTimeEventRaised(true);
                        task.enterFirstRecord();
                    }
                }
            }
        }
    }

    /**
     * reset task-related flags before a new command-send was made
     */
    public final void resetTaskFlags()
    {
        // dispatchAction calls this before each send. It clears preloaded on every task of every
        // unloaded MGData.
        MGDataRegistry mgdRegistry = MGDataRegistry.getInstance();
        for (int i = 0; i < mgdRegistry.size(); i++)
        {
            MGData mgd = mgdRegistry.getMGData(i);
            if (mgd != null && !mgd.getLoaded())
            {
                int len = mgd.getTaskCount();

                for (int j = 0; j < len; j++)
                {
                    mgd.getTask(j).setPreloaded(false);
                }
            }
        }
    }

    /**
     * reopen the tasks which were closed
     */
    public final void reopenTasks()
    {
        // For each ready task with a pending update, internal event 1003 is handled at once under
        // pushed execution stacks. Unless that stopped execution, event 1004 is queued; the task
        // is unbypassed only for this span.
        MGDataRegistry mgdRegistry = MGDataRegistry.getInstance();
        for (int i = 0; i < mgdRegistry.size(); i++)
        {
            MGData mgd = mgdRegistry.getMGData(i);
            if (mgd != null && !mgd.getLoaded())
            {
                int len = mgd.getTaskCount();
                for (int j = 0; j < len; j++)
                {
                    Task task = mgd.getTask(j);

                    if (task.hasPendingUpdate() && task.isReady())
                    {
                        task.setBypassed(false);
                        executor.pushExecutionStacks();
                        executor.handleInternalEvent(task, 1003, true);
                        if (!executor.isStopExecution())
                            executor.addInternalEvent((TaskInfo)task, 1004);
                        executor.popExecutionStacks();
                        task.setBypassed(true);
                    }
                }
            }
        }
    }

    /**
     * adds the command to the queue and sends the tasks and commands to the server
     * 
     * @param cmdQueue
     *            the commands already ready to be sent to the server
     * @param newCmd
     *            the new command which motivated this request
     * @param conditionalParkExp
     *            How to treat error when returning from the new request
     */
    public final void dispatchAction(CommandQueue cmdQueue, Command newCmd, Expression conditionalParkExp, Task task)
    {
        // Steps run in order: flags reset, the new command queued, a connector chosen, tasks and
        // commands sent, then tasks reopened.
        resetTaskFlags();
        cmdQueue.add(newCmd);

        ServerConnection connector;
        // An ExecOperCommand with an operation locator picks its connector by that locator; any
        // other command uses the task's connector.
        if (newCmd instanceof ExecOperCommand && ((ExecOperCommand)newCmd).getOperationLocator() != null)
            connector = ClientBootstrap.connectorFor(((ExecOperCommand)newCmd).getOperationLocator());
        else
            connector = ClientBootstrap.connectorFor(task);

        connector.sendTasks(ServerConnection.TaskMode.TASKS_AND_COMMANDS, ServerConnection.ConnectionPhase.NORMAL, conditionalParkExp);

        reopenTasks();
    }

    /**
     * finish task #0
     */
    public final void finishTask()
    {
        MGDataRegistry mgdRegistry = MGDataRegistry.getInstance();
        // Ends task 0 when it exists; the GUI event handler is flushed either way.
        Task task = mgdRegistry.getTaskById(0);
        if (task != null)
            task.endTask(true, false);

        com.torrazo.unipaas.ClientManager.getEventHandler().flush();
    }

    public final UserRights getGuiResources()
    {
        return guiResources;
    }

    public DataSourceId getRangeEntry(int first, int second)
    {
        return sourceRanges.get(first, second);
    }

    public final void setStopRequested(boolean value)
    {
        stopRequested = value;
    }

    /**
     * reads the user rights from the 'val' attribute of the current tag
     */
    public final void parseUserRights()
    {
        // Reads up to the next "/>" from the cursor position. indexOf("val") + 5 skips the text
        // val=" and the last character is dropped, so a tag read as <r val="RW" yields RW. Without
        // "/>" nothing is read or skipped.
        int endIndex = getInstance().getTextBuffer().getText().indexOf("/>", getInstance().getTextBuffer().getPosition());
        if (endIndex != -1 && endIndex < getInstance().getTextBuffer().getText().length())
        {
            String tag = getInstance().getTextBuffer().readText(endIndex);
            String value = tag.substring(tag.indexOf("val") + 5);
            String rights = value.substring(0, value.length() - 1) + value.substring(value.length());
            guiResources.setRights(rights);
            getInstance().getTextBuffer().skipTag();
        }
    }

    /**
     * reads the source ranges from the 'val' attribute of the current tag
     */
    public void parseSourceRanges()
    {
        // Uses the same layout as parseUserRights: the val text minus its last character is loaded
        // into sourceRanges, then the tag is skipped.
        int endIndex = getInstance().getTextBuffer().getText().indexOf("/>", getInstance().getTextBuffer().getPosition());
        if (endIndex != -1 && endIndex < getInstance().getTextBuffer().getText().length())
        {
            String tag = getInstance().getTextBuffer().readText(endIndex);
            String value = tag.substring(tag.indexOf("val") + 5);
            String ranges = value.substring(0, value.length() - 1);
            sourceRanges.load(ranges);
            getInstance().getTextBuffer().skipTag();
        }
    }

    public final void parseGlobalParams()
    {
        // After advancing past "globalparams", the rest of the tag is split on double quotes and
        // must start with the token "val"; the next token becomes the global params.
        String text = getInstance().getTextBuffer().getText();
        int endIndex = getInstance().getTextBuffer().getText().indexOf("/>", getInstance().getTextBuffer().getPosition());
        if (endIndex != -1 && endIndex < text.length())
        {
            String tag = getInstance().getTextBuffer().readText(endIndex);
            getInstance().getTextBuffer().advance(tag.indexOf("globalparams") + "globalparams".length());
            ArrayList<String> tokens = XmlCursor.splitTokens(getInstance().getTextBuffer().readText(endIndex), "\"");
            MiscUtils.assertTrue(tokens.get(0).equals("val"));
            setGlobalParams(tokens.get(1));
            // The cursor moves to the next '<' after the tag, or to the end of the text when there
            // is none.
            int nextTagIndex = text.indexOf("<", endIndex);
            int position = nextTagIndex == -1 ? text.length() : nextTagIndex;
            getInstance().getTextBuffer().setPosition(position);
        }
    }

    public final void parseCachedFile()
    {
        String text = getInstance().getTextBuffer().getText();
        // The tokens after "cachedFile" must read filepath, its value, cacheUrl, its value.
        int endIndex = text.indexOf("/>", getInstance().getTextBuffer().getPosition());
        if (endIndex != -1 && endIndex < getInstance().getTextBuffer().getText().length())
        {
            String tag = getInstance().getTextBuffer().readText(endIndex);
            getInstance().getTextBuffer().advance(tag.indexOf("cachedFile") + "cachedFile".length());
            ArrayList<String> tokens = XmlCursor.splitTokens(getInstance().getTextBuffer().readText(endIndex), "\"");
            MiscUtils.assertTrue(tokens.get(0).equals("filepath"));
            MiscUtils.assertTrue(tokens.get(2).equals("cacheUrl"));
            String filePath = tokens.get(1);
            String cacheUrl = tokens.get(3);
            // A blank cache URL stores nothing. Otherwise the path maps to the URL in the session
            // cache, and an offline local context also records the path.
            if (!isNullOrEmpty(cacheUrl.trim()))
            {
                com.torrazo.richclient.session.ServerConnection processor = com.torrazo.richclient.session.ServerConnection.getInstance();
                processor.getCache().put(filePath, cacheUrl);
                if (processor.getLocalContext() != null && processor.getLocalContext().isOffline())
                {
                    processor.getLocalContext().files.add(filePath);
                }
            }
            int nextTagIndex = text.indexOf("<", endIndex);
            int position = nextTagIndex == -1 ? text.length() : nextTagIndex;
            getInstance().getTextBuffer().setPosition(position);
        }
    }

    public static boolean isPublishHtmlEnabled()
    {
        return false;
    }

    public final String getClientId()
    {
        return clientId;
    }

    private static String getExecutionPropertiesPath()
    {
        // checkPermission passes this path as "/ini=<path>" when the file exists.
        return Environment.getExternalStoragePublicDirectory("MagicSetup").getPath() + "/execution.properties";
    }

    public final ArrayList<Integer> getCtlIndexes()
    {
        return ctlIndexes;
    }

    public final void setResumed(boolean value)
    {
        resumed = value;
    }

    public final boolean isResumed()
    {
        return resumed;
    }

    /**
     * replaces the 'taskURL' tag in the text buffer with the task content, in which each "[:" is replaced by the next argument
     */
    public final void expandTaskUrl()
    {
        // Any failure, checked exceptions included, is rethrown unchanged through sneakyThrow.
        try
        {
            String text = getInstance().getTextBuffer().getText();
            int endIndex = text.indexOf(">", getTextBuffer().getPosition());
            MiscUtils.assertTrue(endIndex != -1 && endIndex < text.length());
            String tag = getTextBuffer().readText(endIndex);
            getTextBuffer().advance(tag.indexOf("taskURL") + "taskURL".length());
            ArrayList<String> tokens = XmlCursor.splitTokens(getTextBuffer().readText(endIndex), "\"");
            // The second and fourth quote-split tokens are taken as the task URL and the argument
            // list.
            String taskUrl = tokens.get(1);
            String taskArguments = tokens.get(3);
            // The task content is fetched from the URL and decoded as UTF-8.
            byte[] content = ClientBootstrap.fetchBytes(taskUrl, true);
            String taskContent;
            try
            {
                try
                {
                    taskContent = new String(content, 0, content.length, Xml.Encoding.UTF_8.toString());
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                    throw new Exception("Unable to parse task info, due to unsupported encoding.");
                }
            }
            catch (RuntimeException e)
            {
                throw new Exception("Unable to parse task info, due to unsupported encoding.");
            }
            // The cursor sits just after "taskURL", so the kept prefix ends that length plus one
            // character earlier, dropping the tag name and the character before it.
            StringBuilder builder = new StringBuilder(text.substring(0, getTextBuffer().getPosition() - ("taskURL".length() + 1)));
            // Arguments are split on ';' with '\' escapes, skipping the first character. Content
            // "a[:b[:c" with arguments ";1;2" gives "a1b2c".
            Iterator iterator = splitEscaped(taskArguments, ';', true, -1);
            int placeholderIndex = taskContent.indexOf("[:");
            int start = 0;
            for (; placeholderIndex != -1; placeholderIndex = taskContent.indexOf("[:", start))
            {
                iterator.hasNext();
                builder.append(taskContent.substring(start, placeholderIndex));
                builder.append(iterator.next());
                start = placeholderIndex + 2;
            }
            // The text after the first '>' beyond the tag's end is appended, so everything up to
            // and including that '>' is replaced along with the tag.
            String newText = builder.append(taskContent.substring(start)).append(text.substring(text.indexOf(">", endIndex + 1) + 1))
                .toString();
            Logger.getInstance().logDev(String.format("%s -------> %s", taskUrl, newText));
            getTextBuffer().setText(newText);
            // The cursor moves back by the same amount so parsing resumes where the tag began, now
            // at the inserted content.
            getTextBuffer().setPosition(getTextBuffer().getPosition() - ("taskURL".length() + 1));
        }
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * splits the string by the delimiter, handling '\' as an escape character. The first character is skipped.
     */
    private Iterator splitEscaped(String source, char delimiter, boolean removeEscape, int maxTokens)
    {
        // ";a;b\;c" with ';' and removeEscape true gives "a" and "b;c". With removeEscape false, a
        // backslash is kept unless the next character is the delimiter. A maxTokens of -1 never
        // equals the count, so there is no limit, and the final token is always added, even when
        // empty.
        StringBuilder builder = new StringBuilder();
        ArrayList list = new ArrayList<>();
        int tokenCount = 0;
        for (int i = 1; i < source.length(); i++)
        {
            char charAt = source.charAt(i);
            if (charAt != '\\' && charAt != delimiter)
            {
                builder.append(charAt);
            }
            else if (charAt == delimiter)
            {
                list.add(builder.toString());
                builder = new StringBuilder();
                if (++tokenCount == maxTokens)
                {
                    break;
                }
            }
            else if (charAt == '\\')
            {
                if (!removeEscape && source.charAt(i + 1) != delimiter)
                {
                    builder.append(source.charAt(i));
                }
                i++;
                builder.append(source.charAt(i));
            }
        }
        list.add(builder.toString());
        return list.iterator();
    }

    public void registerCallbacks()
    {
        // Installs static hooks on HttpSessionHub: URLs resolve through an execution property
        // lookup by key, the user agent is the process id as text, the session id is clientId, and
        // the connection check returns shouldDisplayGenericError. Each call replaces the hooks.
        HttpSessionHub.urlResolver = new HttpSessionHub.UrlResolver()
            {
                @Override
                public String resolve(String url)
                {
                    return getProperty(url);
                }
            };
        HttpSessionHub.userAgentProvider = new HttpSessionHub.UserAgentProvider()
            {
                @Override
                public String getUserAgent()
                {
                    return getProcessIdString();
                }
            };
        HttpSessionHub.sessionIdProvider = new HttpSessionHub.SessionIdProvider()
            {
                @Override
                public String getSessionId()
                {
                    return getClientId();
                }
            };
        HttpSessionHub.connectionChecker = new HttpSessionHub.ConnectionChecker()
            {
                @Override
                public boolean isConnected()
                {
                    return shouldDisplayGenericError();
                }
            };
        // The network event and connection listeners are empty implementations.
        HttpSessionHub.networkEventListener = new HttpSessionHub.NetworkEventListener()
            {
            };
        HttpSessionHub.connectionListener = new HttpSessionHub.ConnectionListener()
            {
            };

    }

    public String getProperty(String key)
    {
        return executionProperties.getValue(key);
    }

    public String getProcessIdString()
    {
        // Reads "-1" until a process id is set.
        return String.valueOf(getInstance().getProcessId());
    }

    public Object getService(Class class1)
    {
        return registry.get(class1);
    }

    public void putService(Class class1, Object obj)
    {
        registry.put(class1, obj);
    }

    public String getSessionLabel()
    {
        return sessionLabel;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }

    private class UrlInfo
    {
        /**
         * The URL to fetch and where it came from; source COMMAND_LINE makes fetchUrl save the
         * URL.
         */
        private String url;
        private ExecutionSource source;
    }

    private enum ExecutionSource
    {
        /**
         * Each constant registers itself under its code in byValue while it is being constructed.
         */
        EXECUTION_PROPERTIES(1), COMMAND_LINE(2), SETTINGS(3);

        private static SparseArray<ExecutionSource> byValue;

        private int code;

        /**
         * Created lazily because enum constants are built before static initializers run; an
         * initializer on byValue would run afterwards and replace the filled map.
         */
        private static SparseArray<ExecutionSource> getCodeMap()
        {
            if (byValue == null)
            {
                synchronized (ExecutionSource.class)
                {
                    if (byValue == null)
                    {
                        byValue = new SparseArray<>();
                    }
                }
            }
            return byValue;
        }

        ExecutionSource(int code)
        {
            this.code = code;
            getCodeMap().put(code, this);
        }
    }

    private class UrlLoadTask extends AsyncTask
    {

        /**
         * doInBackground fetches off the UI thread, and onPostExecute handles the result back on
         * the UI thread.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            return fetchUrl((UrlInfo[])params);
        }

        @Override
        protected void onPostExecute(Object payload)
        {
            handleResult((String)payload);
        }

        protected String fetchUrl(UrlInfo... params)
        {
            // Only the first UrlInfo is used.
            UrlInfo info = params[0];
            String urlString = info.url;
            String result;
            try
            {
            	// With no network available, the thrown exception goes straight to the cached-copy
            	// fallback.
            	if(!Network.isAvailable()){
            		throw new Exception();
            	}
                // Spaces in the URL are encoded before connecting, and the connect timeout comes
                // from getUrlRetrievalTimeout.
                String encodedUrl = UrlEncoder.encodeSpaces(urlString);
                URLConnection urlConn = new URL(encodedUrl).openConnection();
                urlConn.setConnectTimeout(getUrlRetrievalTimeout());
                InputStream urlIn = urlConn.getInputStream();
                byte[] buffer = CoreApplication.getInstance().g_tempByteArray;
                StringBuilder bld = new StringBuilder("");
                while (true)
                {
                    // Reads into the shared application byte array until read returns 0 or less,
                    // decoding each chunk with the platform charset.
                    int rb = urlIn.read(buffer);
                    if (rb <= 0)
                    {
                        break;
                    }
                    bld.append(new String(buffer, 0, rb));
                }
                urlIn.close();
                // if the user provided the URL on startup, store it for later use
                if (info.source == ExecutionSource.COMMAND_LINE)
                {
                    // The space-encoded form of the URL is the one saved.
                    saveUrl(encodedUrl);
                }
                result = bld.toString();
                // A successful fetch is cached to the private file so a later failure can fall
                // back to it, and connectionFailed is reset.
                cacheExecutionProperties(result);
                connectionFailed = false;
                return result;
            }
            catch (Exception e)
            {
                // On any failure the cached copy is returned, or null if none was ever stored.
                connectionFailed = true;
                result = loadCachedProperties();
            }

            return result;
        }

        protected void handleResult(String payload)
        {
            super.onPostExecute(payload);
            // Valid properties resolve the default URL and launch the program, and a launch
            // failure is only printed. Otherwise connectionFlag shows the URL dialog, an empty
            // payload shows "Cannot access the server.", and a payload lacking required settings
            // shows the not-found error.
            if (applyProperties(payload))
            {
                ClientBootstrap.getConnector().resolveDefaultUrl();
                try
                {
                    launchProgram();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else if (connectionFlag)
            {
                showUrlDialog(true);
            }
            else if (isNullOrEmpty(payload))
            {
                final String error = "Cannot access the server.";
                showErrorDialog(error);
            }
            else
            {
                final String error = "Application not found or failed to connect to application URL.";
                showErrorDialog(error);
            }
        }

        @Override
        protected void onCancelled()
        {
            // A cancelled fetch shows the same not-found dialog, whose OK button exits.
            super.onCancelled();
            final String error = "Application not found or failed to connect to application URL.";
            showErrorDialog(error);
        }
    }
}
