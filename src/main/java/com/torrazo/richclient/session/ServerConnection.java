package com.torrazo.richclient.session;

import android.net.Uri;
import android.util.Xml;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.http.HttpSessionHub;
import com.torrazo.http.HttpStatusException;
import com.torrazo.http.UrlEncoder;
import com.torrazo.richclient.ClientBootstrap;
import com.torrazo.richclient.ClientLogSequence;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.argument.ValueListener;
import com.torrazo.richclient.communication.CacheManager;
import com.torrazo.richclient.command.BaseCommand;
import com.torrazo.richclient.command.CachedFileQueryCommand;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.connection.ConnectionModeHandler;
import com.torrazo.richclient.cache2.AesCacheStorage;
import com.torrazo.richclient.cache2.Encryption;
import com.torrazo.richclient.data.ControlBinding;
import com.torrazo.richclient.data.MGData;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.event.RtEvent;
import com.torrazo.richclient.files.Base64Codec;
import com.torrazo.richclient.files.FileUtils;
import com.torrazo.richclient.files.FlowMonitorQueue;
import com.torrazo.richclient.files.StringShuffler;
import com.torrazo.richclient.files.XmlProperties;
import com.torrazo.richclient.offline.OfflineManager;
import com.torrazo.richclient.datasource.convert.ConversionException;
import com.torrazo.richclient.response.ServerErrorMessage;
import com.torrazo.richclient.response.SessionConfig;
import com.torrazo.richclient.source.SourceCommitException;
import com.torrazo.richclient.source.SourceManager;
import com.torrazo.support.DeviceInfo;
import com.torrazo.support.LabelKeys;
import com.torrazo.support.Logger;
import com.torrazo.support.MiscUtils;
import com.torrazo.markup.XmlCursor;
import com.torrazo.support.MagicConstants.AppState;
import com.torrazo.support.MagicConstants.SyncResult;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.PropertyDispatcher;
import com.torrazo.unipaas.link.Credentials;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Pattern;

public class ServerConnection extends com.torrazo.richclient.ServerConnection {
    private ControlFactory localContext;

    private enum ResponseStatus {
        HANDLED,
        RETRY,
        ABORT
    }

    private String sessionInfo;

    // keeps the last time at which response was received from the server
    private long lastResponseTime;
    private SyncResult syncState;

    // Application key used in synchronization mechanism
    private String serverKey;

    private ClientLogSequence pendingChanges;
    private Hashtable<String, String> cache;

    private void setSessionCounter(long i) {
        sessionId = i;
    }

    public void resetSessionCounter() {
        setSessionCounter(0);

        Logger.getInstance().logServer(String.format("Session Counter --> %d", sessionId), new Object[0]);
    }

    /**
     * A value of -1 means no new counter was received, which is valid only while the counter
     * itself is -1. Any other value must be exactly one more than the current counter. For
     * example, a counter of 5 accepts only 6.
     */
    public void advanceSessionCounter(long i) {
        // Have not received new session id yet?
        if (i == -1) {
            MiscUtils.assertTrue(getSessionId() == -1);
        } else {
            MiscUtils.assertTrue(i == (getSessionId() + 1));
            setSessionCounter(i);

            Logger.getInstance().logServer(String.format("Session Counter --> %d", sessionId), new Object[0]);
        }
    }

    public void setSessionInfo(String sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    public String getSessionInfo() {
        return sessionInfo;
    }

    public SyncResult getSyncState() {
        return syncState;
    }

    public void setSyncState(SyncResult result) {
        syncState = result;
    }

    private static ServerConnection instance = null;

    /**
     * @return returns singleton instance
     */
    public static ServerConnection getInstance() {
        if (instance == null) {
            synchronized (ServerConnection.class) {
                // Double check singleton not created
                if (instance == null) {
                    instance = new ServerConnection();
                }
            }
        }
        return instance;
    }

    private ServerConnection() {
        baseUrl = null;

        Uri uri = ClientManager.getInstance().getApplicationUri();
        int port = uri.getPort();
        String requester = ClientManager.getInstance().getRequester();
        String portPart = (port == -1) ? "" : ":" + port;

        // With an empty host, baseUrl stays null, and every sendMessageToServer call then aborts
        // with a null result.
        if (uri.getHost().length() > 0) {
            // If requester is a URL there is no need to construct it explicitly
            if (requester != null && StringHelper.startsWithIgnoreCase(requester, "http")) {
                baseUrl = requester;
            } else {
                baseUrl = uri.getScheme() + "://" + uri.getHost() + portPart;
                if (!baseUrl.endsWith("/") && requester != null && !requester.startsWith("/")) {
                    baseUrl += "/";
                }
                if (requester != null) baseUrl += requester;
            }
        }
        cache = new Hashtable<String, String>();

        // Init CacheManger singleton
        CacheManager.getInstance();
        // Provide callbacks for returning the current sessionId and advancing
        // session counter.
        installCallbacks();
    }

    public String lookupString(String url, Task task, Boolean clearCache) {
        String key = ClientManager.getInstance().getPaintManager().translate(url);
        if (!StringHelper.isNullOrEmpty(key) && !MiscUtils.isUrl(key, getBaseUrl())
                && !ClientEventHub.acceptName(key)) {
            // clearCache should be set to true if request is here because of
            // cache full situation
            if (clearCache && cache.containsKey(key)) {
                // remove the key,value pair we wish to reload
                // so that next time the value will be taken using the
                // command
                cache.remove(key);
            }
            // Sending request to server only if entry not available at
            // client
            if (!cache.containsKey(key)) {
                CachedFileQueryCommand cmd = CommandFactory.createNamedCommand(key);
                task.getTaskContainer().getDataItems().add(cmd);
                // send command is used instead of updateDisplay to make
                // sure request will be sent to server
                execute(TaskMode.ONLY_COMMANDS);
            }
            // If the round trip did not add the key, an empty string is returned, which
            // exchangeData treats as nothing to fetch.
            if (cache.containsKey(key)) {
                key = cache.get(key);
            } else {
                key = "";
            }
        }
        return key;
    }

    private void syncMetaData() throws UnsupportedEncodingException {
        // Callers must check that the cache exists first. The handshake calls this only under that
        // check.
        MiscUtils.assertTrue(OfflineManager.getInstance().cacheExists());

        // now verify that cache data is up to date:
        // -- If the server transmitted a different programId, recycle the cache
        // -- If the server transmitted a different key, recycle the cache.

        OfflineManager.getInstance().applyEncryptionSettings();
        String startProgramName = OfflineManager.getInstance().getStartupProgramName();
        String metaDataPath = OfflineManager.getInstance().getCacheFilePath();

        if (!ClientManager.getInstance().getPrgName().equals(startProgramName)
                || (serverKey != null && !serverKey.equals(FileUtils.getFileTimestamp(metaDataPath)))) {
            FileUtils.deleteFile(metaDataPath);
        }
    }

    private static StringBuilder buildChangesXml() {
        String requestData;
        boolean isSecure = ClientManager.getInstance().shouldScrambleMessages();
        FlowMonitorQueue flowMonitorQueue = FlowMonitorQueue.getInstance();
        StringBuilder output = new StringBuilder(1000);

        // When scrambling is on, only the flow monitor text is shuffled. The MGDATA envelope tags
        // stay readable in both branches.
        if (!isSecure) {
            output.append("<xml id=\"MGDATA\">");
            flowMonitorQueue.writeTo(output);
        } else {
            flowMonitorQueue.writeTo(output);
            requestData = output.toString();
            output = new StringBuilder(1000);
            requestData = StringShuffler.shuffle(requestData);
            output.append("<xml id=\"MGDATA\">" + requestData);

        }
        output.append("</xml>");
        return output;
    }

    private boolean sendPendingChanges() {
        StringBuilder output = new StringBuilder(1000);
        FlowMonitorQueue flowMonitorQueue = FlowMonitorQueue.getInstance();
        Iterator<String> it = ClientLogSequence.iterateFiles();
        while (it.hasNext()) {
            String fileName = it.next();
            // The log file's description is queued before buildChangesXml drains the monitor
            // queue, so each file travels with its own description in front of its content.
            flowMonitorQueue.addInfo(ClientLogSequence.describeLogFile(fileName));
            output.append(buildChangesXml().append(FileUtils.readTextFile(fileName)));
        }

        AppState prevState = ClientManager.getInstance().getExecutionState();
        String response;
        try {
            // In the HANDELING_LOGS state, server errors are ignored by handleServerError. The
            // previous state is always restored in the finally block.
            ClientManager.getInstance().setExecutionState(AppState.HANDELING_LOGS);
            Holder<ResponseStatus> holder = new Holder<ResponseStatus>(null);
            response = sendMessageToServer(baseUrl, output.toString(), ConnectionPhase.NORMAL, holder);
        } catch (Exception e) {
            response = null;
        } finally {
            ClientManager.getInstance().setExecutionState(prevState);
        }
        // The log files are deleted by the caller only when some reply came back. An exception, or
        // a null reply, keeps them for the next initial request.
        return response != null;
    }

    private static void processPendingFiles() {
        for (Iterator<String> it = ClientLogSequence.iterateFiles(); it.hasNext(); /* Empty */) {
            String fileName = it.next();

            FileUtils.deleteFile(fileName);
        }
    }

    private String buildRequestQuery(boolean sendData, boolean initialHandshake) {
        String request = "RICHCLIENT=Y";
        request += "&CTX=" + ClientManager.getInstance().getProcessId();

        if (!StringHelper.isNullOrEmpty(sessionInfo)) {
            request += "&SI=" + sessionInfo;
        }

        if (initialHandshake) {
            String arguments = ClientManager.getInstance().getArguments();
            if (arguments != null) {
                request += "&arguments=";
                // The split is on commas not preceded by a backslash. "a\,b,c" gives "a\,b" and
                // "c", and the escaped comma stays inside the first argument.
                String[] argumentsArr = arguments.split("(?<!\\\\),");
                for (int i = 0; i < argumentsArr.length; i++) {
                    String param = argumentsArr[i];

                    // parameters without a known prefix are passed as arguments
                    if (!param.startsWith("-A") && !param.startsWith("-C")
                            && !param.startsWith("-N") && !param.startsWith("-D")
                            && !param.startsWith("-L") && !param.startsWith("-U")) {
                        request += "-A";
                    }

                    String encodedParam = UrlEncoder.encodeLogged(param, Xml.Encoding.UTF_8);
                    request += encodedParam;

                    if ((i + 1) < argumentsArr.length)
                        request += ",";
                }
            }

            String envVarNames = ClientManager.getInstance().getEnvVars();
            if (!StringHelper.isNullOrEmpty(envVarNames)) {
                // The limit of -1 keeps empty names, so "A,,B" also sends a parameter for the
                // empty name.
                String[] envVarNamesArr = envVarNames.split(Pattern.quote(","), -1);
                for (int i = 0; i < envVarNamesArr.length; i++) {
                    String value = DeviceInfo.getSystemProperty(envVarNamesArr[i]);
                    request += "&" + UrlEncoder.encodeLogged(envVarNamesArr[i], Xml.Encoding.UTF_8) + "=" + UrlEncoder.encodeLogged(value, Xml.Encoding.UTF_8);
                }
            }

            // Provide useful information concerning the current cache usage;
            CacheManager cache = CacheManager.getInstance();
            MiscUtils.assertTrue(cache != null);

            if (!StringHelper.isNullOrEmpty(cache.getBaseUrl())) {
                request += "&" + cache.getBaseUrl();
            }

            // add global params if were set
            String globalParams = ClientManager.getInstance().getGlobalParams();
            if (globalParams != null) {
                // The plus signs are escaped so a literal '+' is not read back as a space by form
                // decoding.
                request += "&globalparams=" + globalParams.replace("+", "%2B");
            }
        }
        // Declare offline initial request
        else if (getSessionId() == 0) {
            request += "&OFFLINERCINITIALREQUEST=Y";
            request += "&appname=" + UrlEncoder.encodeLogged(ClientManager.getInstance().getAppName(), Xml.Encoding.UTF_8);
        }

        // "DATA=" must come last, because sendMessageToServer appends the encoded XML directly
        // after it.
        if (sendData) {
            request += "&SESSION=" + getSessionId();
            request += "&DATA=";
        }
        return request;
    }

    /**
     * Sends the client flow monitor log to the server, or writes it to the
     * client log sequence when logging of the client sequence is enabled.
     */
    public void flushClientLog() {
        boolean writeToFile = false;
        MGDataRegistry mgDataRegistry = MGDataRegistry.getInstance();
        FlowMonitorQueue flowMonitorQueue = FlowMonitorQueue.getInstance();
        // The log is flushed only when MGData 0 exists and is not yet loaded, and the monitor
        // queue holds entries.
        if (mgDataRegistry != null && mgDataRegistry.getMGData(0) != null && !mgDataRegistry.getMGData(0).getLoaded()
                && !flowMonitorQueue.isEmpty()) {
            StringBuilder output = buildChangesXml();
            boolean logSequence = ClientManager.getInstance().isLogClientSequence();
            if (logSequence) {
                if (pendingChanges == null) {
                    pendingChanges = new ClientLogSequence(ClientManager.getInstance().getProcessId());
                }
                if (!pendingChanges.isDeactivated()) {
                    writeToFile = true;
                }
            }
            // A deactivated log sequence falls back to sending the log to the server. Send
            // failures are dropped without retry.
            if (writeToFile) {
                pendingChanges.write(output.toString());
            } else {
                AppState prevState = ClientManager.getInstance().getExecutionState();
                try {
                    ClientManager.getInstance().setExecutionState(AppState.HANDELING_LOGS);
                    Holder<ResponseStatus> holder = new Holder<ResponseStatus>(null);
                    sendMessageToServer(baseUrl, output.toString(), ConnectionPhase.NORMAL, holder);
                } catch (Exception e) {
                    return;
                } finally {
                    ClientManager.getInstance().setExecutionState(prevState);
                }
            }
        }
    }

    @Override
    public String exchangeData(String url, Task task, boolean clearCache) {
        String ret = "";
        url = lookupString(url, task, clearCache);
        if (!StringHelper.isNullOrEmpty(url)) {
            try {
                sendAsyncMessage(url);
                // On failure the error is logged and an empty path is returned.
                ret = CacheManager.getEncryptedCachePath(url);
            } catch (Exception e) {
                Logger.getInstance().error(e);
            }
        }
        return ret;
    }

    /**
     * Do the handshake session with the server and initialize the servers data
     * if this is the first request.
     * 
     * @return true if handshake success.
     * @throws Exception
     */
    public boolean handshake() throws Exception {
        // Store the RIA build number when logging at the basic level
        if (Logger.getInstance().getLevel() == Logger.LogLevel.BASIC) {
            CacheManager.getInstance().storeEntry("MgxpaRIABuildNumber", "3.3.0.292");
        }

        try {
            // Log the Client's encoding, device, properties, etc.
            ClientManager.getInstance().logExecutionProperties();

            // calc the server url
            boolean isSecure = StringHelper.startsWithIgnoreCase(baseUrl, "https");

            String subUrl;

            StringBuilder data = new StringBuilder();
            data.append("UTF8TRANS=Y&appname=" + UrlEncoder.encodeLogged(ClientManager.getInstance().getAppName(), Xml.Encoding.UTF_8)
                    + "&prgname=" + UrlEncoder.encodeLogged(ClientManager.getInstance().getPrgName(), Xml.Encoding.UTF_8));

            if (ClientManager.getInstance().getLocalId() != null) {
                data.append("|" + ClientManager.getInstance().getLocalId());
                if (ClientManager.getInstance().getDebugClient() != null) {
                    data.append("&" + ClientManager.getInstance().getDebugClient());
                }
            }

            String args = "-A<Richclient><Requires EncryptionKey=\"" + isSecure + "\"/><ClientOS=\"Android\""
                    + "/><DeviceConfiguration=\"" + PropertyDispatcher.getConnection().toString() + "\""
                    + "/><RIAProtocolVersion=\"14000\"" + "/></Richclient>";
            data.append("&arguments=" + args);
            Logger.getInstance().logDev("Handshake request #1 (not scrambled) : %1$s", baseUrl + "?RICHCLIENT=INITIAL&" + data);

            subUrl = baseUrl + "?RICHCLIENT=INITIAL&" + "DATA=" + UrlEncoder.encodeLogged(StringShuffler.shuffle(data.toString()), Xml.Encoding.UTF_8);

            Logger.getInstance().logServerMessages("", new Object[0]);

            String requestWithHandshakeData = subUrl;
            Logger.getInstance().logServerMessages("Handshake request #1: %1$s", new Object[] { requestWithHandshakeData });

            // This is important when we use uri resolver in which
            // there might be more than one context group, and we use
            // a different context group name for each group
            String ctxGroup = ClientManager.getInstance().getCtxGroup();

            // Each pass restarts with request #1. The only "continue" is the -157 retry for
            // password-input sessions, so a failed login starts a fresh context.
            while (true) // the program will break out of loop using
                         // conditions or exceptions
            {
                String bytesReceived;

                // send the initial request.
                Holder<ResponseStatus> holder = new Holder<ResponseStatus>(null);
                bytesReceived = sendMessageToServer(requestWithHandshakeData, null, ConnectionPhase.HANDSHAKE, holder);

                // parse incoming XML and fetch information from it
                if (StringHelper.isNullOrEmpty(bytesReceived)) {
                    String errorMessage = "Client failed to initialize a session." + DeviceInfo.LINE_SEPARATOR
                            + "Empty response was received from the web server." + DeviceInfo.LINE_SEPARATOR + DeviceInfo.LINE_SEPARATOR + baseUrl;
                    throw new ServerException(errorMessage);
                }

                Logger.getInstance().logServerMessages("Handshake response #1: %1$s", new Object[] { bytesReceived });

                Logger.getInstance().logServerMessages("", new Object[0]);

                SessionConfig sessionConfig = new SessionConfig(bytesReceived);

                // get ctx information from response
                String ctx = sessionConfig.getContextId();
                // A non-numeric context id throws here and reaches the outer catch, which turns it
                // into a ServerException.
                ClientManager.getInstance().setProcessId(Long.parseLong(ctx));
                sessionInfo = sessionConfig.getSessionId();
                serverKey = sessionConfig.getStartProgramModifiedTime();

                // Support synchronization only if cache directory exists
                if (OfflineManager.getInstance().cacheExists()) {
                    syncMetaData();
                }

                ClientManager.getInstance().setCompressionLevel(sessionConfig.getHttpTimeout() * 1000);

                // take the context group from the response if not already set.
                if (StringHelper.isNullOrEmpty(ClientManager.getInstance().getCtxGroup())) {
                    // When no context group was configured, the context id doubles as the group
                    // for every following context URL.
                    ctxGroup = sessionConfig.getContextId();
                }

                // Encountered incompatible context.
                if (SourceManager.getInstance().getSyncStatus().isIncompatible()) {
                    // Close incompatible context
                    closeIncompatibleContext(ctx, ctxGroup);
                }

                Credentials creds = null;

                if (ClientManager.getInstance().isSkipAuthentication()) {
                    if (ClientManager.getInstance().getUserName() != null) {
                        creds = new Credentials(ClientManager.getInstance().getUserName(), ClientManager.getInstance().getPassword());
                        // The stored name and password are blanked once they are captured. They
                        // are written back only after the server accepts them.
                        ClientManager.getInstance().setUserName("");
                        ClientManager.getInstance().setPassword("");

                    }
                }
                else if (sessionConfig.isInputPassword()) {
                    if (!(sessionConfig.getSystemLogin() == 'D') & (creds != null)) {
                        PropertyDispatcher.queryInt(null, ClientManager.getInstance().getResourceString(LabelKeys.ERROR_CAPTION),
                                ClientManager.getInstance().getResourceString(LabelKeys.LOGIN_FAILED), 16);
                    }
                }

                long sessionId = getSessionId();
                String authContextUrl = buildAuthContextUrl(sessionConfig.getContextId(), ctxGroup, sessionId);

                try {
                    // send the second initial request.
                    String str = "";
                    if (creds != null) {
                        str += creds.getUserName() + ":";
                        if (!StringHelper.isNullOrEmpty(creds.getPassword()))
                            str += creds.getPassword() + ":";
                        // The credentials are sent as "user:password:ctx", or as "user:ctx" when
                        // the password is empty. They are shuffled, Base64-encoded and then
                        // URL-encoded, and the log shows only "USERNAME=***".
                        String paramsVal = str + sessionConfig.getContextId();

                        // encrypt username and password on client side
                        paramsVal = Base64Codec.encode(StringShuffler.shuffle(paramsVal), true, Xml.Encoding.UTF_8.toString());
                        String subUrl2 = authContextUrl + "&USERNAME=" + UrlEncoder.encodeLogged(paramsVal, Xml.Encoding.UTF_8);
                        Logger.getInstance().logServerMessages("Handshake request #2: %1$s", new Object[] { authContextUrl + "&USERNAME=***" });
                        bytesReceived = sendMessageToServer(subUrl2, null, ConnectionPhase.HANDSHAKE, holder);
                        // Login counts as successful only when the second reply contains the
                        // context id.
                        if (bytesReceived.indexOf(sessionConfig.getContextId()) == -1) {
                            // failed to authenticate
                            throw new ServerException(ClientManager.getInstance().getResourceString(LabelKeys.LOGIN_FAILED));
                        }
                        ClientManager.getInstance().setUserName(creds.getUserName());
                        ClientManager.getInstance().setPassword(creds.getPassword());
                    } else {
                        Logger.getInstance().logServerMessages("Handshake request #2: %1$s", new Object[] { authContextUrl });
                        bytesReceived = sendMessageToServer(authContextUrl, null, ConnectionPhase.HANDSHAKE, holder);
                    }
                    Logger.getInstance().logServerMessages("Handshake response #2: %1$s", new Object[] { bytesReceived });
                    Logger.getInstance().logServerMessages("", new Object[0]);
                } catch (ServerException e) {
                    if (ClientManager.getInstance().isSkipAuthentication()) {
                        switch (e.getErrorCode()) {
                        // With skipped authentication, codes -157 and -133 turn skipping off
                        // before rethrowing, so the next handshake does not resend the same stored
                        // credentials.
                        case -157:
                        case -133:
                            // Disable duplicate handshake request.
                            ClientManager.getInstance().setSkipAuthentication(false);
                            throw e;
                        default:
                            break;
                        }
                    }
                    if (sessionConfig.isInputPassword()) {
                        if (e.getErrorCode() == -157) {
                            continue;
                        } else
                            throw e;
                    } else
                        throw e;
                }

                // From here on, later handshakes reuse the stored user name and password instead
                // of asking again.
                ClientManager.getInstance().setSkipAuthentication(true);
                ClientManager.getInstance().setCtxGroup(ctxGroup);
                ClientManager.getInstance().setShouldScrambleMessages(sessionConfig.isScrambleMessages());

                // When the current log level is not the basic level, check the
                // server's log level must not be exceeded:
                if (Logger.getInstance().getLevel() != Logger.LogLevel.BASIC) {
                    // The server-transmitted log level, extracted from the
                    // second handshake response:
                    String sServerLogLevel = sessionConfig.getMaxLogLevel();

                    if (sServerLogLevel != null) {
                        Logger.LogLevel serverLogLevel = ClientManager.getInstance().parseLogLevel(sServerLogLevel);

                        // Levels are compared by declaration order. The client level is lowered to
                        // the server's limit only when the server's level comes earlier, and it is
                        // never raised.
                        if (serverLogLevel.compareTo(Logger.getInstance().getLevel()) < 0) {
                            // Signal the log decision by updating the
                            // internally-set log level and issuing a
                            // corresponding notification:
                            ClientManager.getInstance().setInternalLogLevel(sServerLogLevel);

                            Logger.getInstance().write(
                                    String.format("Internal log level was restricted to '%1$s' by the Magic xpa server.", sServerLogLevel), false,
                                    4);

                            Logger.getInstance().setLevel(serverLogLevel);
                        }
                    }
                }

                // Apply cache encryption.
                AesCacheStorage.getInstance().configureEncryption(!sessionConfig.isEncryptCache(), sessionConfig.getEncryptionKey());

                CacheManager.getInstance().setCacheTimeout(sessionConfig.getHttpTimeout() * 1000);

                // get the context id from response
                ctx = sessionConfig.getContextId();
                ClientManager.getInstance().setProcessId(Long.parseLong(ctx));
                try {
                    sendInitialRequest();
                } catch (ConversionException e) {
                    // An unhandled conversion failure is rethrown as a new ConversionException
                    // built from the data source name and the formatted message.
                    if (!handleConversionException(e))
                        throw new ConversionException(e.getDataSourceName(), e.formatFailureMessage());
                }
                return true;
            }
        } catch (Exception e) {
            // Wrap any exception that is not of the expected types
            if ((e instanceof ServerException) || (e instanceof SourceCommitException) || (e instanceof ConversionException)) {
                throw e;
            }
            throw new ServerException(e.getMessage(), e.getCause());
        }
    }

    /**
     * Handle conversion exceptions while sending the initial request.
     * 
     * @param e
     *            - the ConversionException
     * @return true if conversion exception was fully handled (i.e. should
     *         continue without re-throwing) and false otherwise.
     */
    private boolean handleConversionException(ConversionException e) {
        boolean retVal = false;
        Logger.getInstance().errorWithTrace(e.getMessage());
        ClientManager.getInstance().getLayoutCache().getLocalTransaction().rollback();
        SourceManager.getInstance().clearPending();
        ClientManager.getInstance().getLayoutCache().setLocalTransaction(null);
        // The local transaction is rolled back and dropped even when no message is shown. Only an
        // active session turns the failure into a -271 server error, which marks the offline data
        // unsynchronized. That error may itself be rethrown when the client is not executing.
        if (ClientManager.getInstance().isSessionActive()) {
            PropertyDispatcher.queryInt(null, ClientManager.getInstance().getResourceString(LabelKeys.ERROR_CAPTION), e.formatFailureMessage(),
                    16);
            // Display error in console.
            ClientManager.getInstance().getLayoutCache().getConsole().show();
            handleServerError(new ServerException(e.getMessage(), -271));
            retVal = true;
        }

        return retVal;
    }

    /**
     * Close incompatible context. Send close context request to server to close
     * the current context.
     * 
     * @param ctx
     * @param ctxGroup
     */
    private void closeIncompatibleContext(String ctx, String ctxGroup) throws SourceCommitException {
        // The close-context request is sent with SESSION=-1. This also keeps
        // advanceSessionCounter's -1 case consistent while the reply is handled.
        setSessionCounter(-1);
        String requestWithHandshakeData = buildContextUrl(ctx, ctxGroup, getSessionId());
        Logger.getInstance().logServerMessages("Local database table structures incompatible with sources. Close context %1$s",
                new Object[] { "request : " + requestWithHandshakeData });
        try {
            Holder<ResponseStatus> holder = new Holder<ResponseStatus>(null);
            requestWithHandshakeData = sendMessageToServer(requestWithHandshakeData, null, ConnectionPhase.HANDSHAKE, holder);
            Logger.getInstance().logServerMessages("Local database table structures incompatible with sources. Close context %1$s",
                    new Object[] { "response : " + requestWithHandshakeData });
        } catch (ServerException e) {
        }
        String msg = ClientManager.getInstance().getResourceString(LabelKeys.INCOMPATIBLE_SOURCES);
        throw new SourceCommitException(msg, null);
    }

    private String buildContextUrl(String ctx, String ctxGroup, long sessionId) {
        String url = baseUrl + "?RICHCLIENT=Y&UTF8TRANS=Y&CTX=" + ctx;
        if (!StringHelper.isNullOrEmpty(sessionInfo)) {
            url += "&SI=" + sessionInfo;
        }
        url += "&SESSION=" + sessionId;
        url += "&CTXGROUP=" + ctxGroup;
        return url;
    }

    private String buildAuthContextUrl(String ctx, String ctxGroup, long sessionId) {
        String url = baseUrl + "?RICHCLIENT=Y&UTF8TRANS=Y&CTX=" + ctx;
        if (!StringHelper.isNullOrEmpty(sessionInfo)) {
            url += "&SI=" + sessionInfo;
        }
        url += "&SESSION=" + sessionId;
        url += "&CTXGROUP=" + ctxGroup;
        url += "&RCAUTHENTICATIONREQUEST=Y";
        return url;
    }

    private void sendInitialRequest() throws ConversionException {
        sendTasks(TaskMode.TASKS_AND_COMMANDS, ConnectionPhase.INITIAL, null);
    }

    private String buildTaskXml() {
        StringBuilder outputRequestXml = new StringBuilder();
        // build xml for all tasks

        if (ClientManager.getInstance().getProcessId() == -1) {
            // Task XML is built only while there is no process id, starting from task code 0 and
            // following findNextTask. Otherwise the result is an empty string.
            MGData mgData = MGDataRegistry.getInstance().getMGData(0);

            for (Task task = mgData.findTaskByCode(0); task != null; task = mgData.findNextTask(task.getCtlIndex())) {
                task.appendTaskXml(outputRequestXml);
            }

            if (ClientManager.getInstance().shouldScrambleMessages()) {
                String requestXml = StringShuffler.shuffle(outputRequestXml.toString());
                outputRequestXml = new StringBuilder(requestXml);
            }
            outputRequestXml.insert(0, "<xml id=\"MGDATA\">");
            outputRequestXml.append("</xml>");
        }

        return outputRequestXml.toString();
    }

    private String buildLocalData() {
        StringBuilder output;
        String requestXml;
        MiscUtils.assertTrue(ClientBootstrap.getMode() == ClientBootstrap.BootMode.LOCAL);
        Hashtable<String, String> cache;
        BaseCommand cmd = null;
        // With a known process id, only the default command is sent. Without one, the source cache
        // must be non-empty, and all of its entries are sent as a map command.
        if (ClientManager.getInstance().getProcessId() != -1) {
            cmd = CommandFactory.createDefaultCommand();
        } else {
            cache = SourceManager.getInstance().getCache().getEntries();
            MiscUtils.assertTrue(cache != null && cache.size() > 0);
            cmd = CommandFactory.createMapCommand(cache);
        }
        output = new StringBuilder(cmd.toXml());
        if (ClientManager.getInstance().shouldScrambleMessages()) {
            requestXml = output.toString();
            requestXml = StringShuffler.shuffle(requestXml);
            output = new StringBuilder(requestXml);
        }
        output.insert(0, "<xml id=\"MGDATA\">");
        output.append("</xml>");
        return output.toString();
    }

    /**
     * Send the tasks and commands to the server and process its response.
     */
    @Override
    public void sendTasks(TaskMode xmlMode, ConnectionPhase phase, ValueListener valueListener) {
        boolean isInitial = phase == ConnectionPhase.INITIAL;

        // In case handshake failed while synchronizing meta-data.xml.
        if (getSyncState() == SyncResult.UNSYNCHRONIZED_META_DATA) {
            MGDataRegistry.getInstance().cleanup();
            return;
        }

        String changesXml = null;
        if (xmlMode != TaskMode.NO_TASKS_OR_COMMANDS) {
            // pass component true only if there are dataview/dvcon as first
            // level
            changesXml = ClientManager.getInstance().getXmlData(xmlMode == TaskMode.TASKS_AND_COMMANDS);

            if (!isInitial) {
                StringBuilder style = new StringBuilder();
                StringBuilder extras = new StringBuilder(changesXml);

                // Pending log content is read into this request here. It is deleted only after a
                // non-null response, further below.
                if (pendingChanges != null && !pendingChanges.isEmpty()) {
                    extras.append(pendingChanges.readAndClose());
                }
                style.append(ClientManager.getInstance().getViewState().getChanges());
                style.append(ClientManager.getInstance().getPaintManager().getChanges());
                if (style.length() > 0) {
                    style.insert(0, "<changes>");
                    style.append("</changes>");

                    if (ClientManager.getInstance().shouldScrambleMessages()) {
                        String styleXml = StringShuffler.shuffle(style.toString());
                        style = new StringBuilder(styleXml);
                    }
                    style.insert(0, "<xml id=\"MGDATA\">");
                    style.append("</xml>");
                    // glue the data & events together and send them to server
                    extras.append(style);
                }
                changesXml = extras.toString();
            }
        }

        String response;
        ResponseStatus status;
        do {
            // prepare task XML when running locally
            String requestXml = (ClientBootstrap.getMode() == ClientBootstrap.BootMode.LOCAL)
                    ? buildLocalData() + changesXml + buildTaskXml()
                    : changesXml;

            Holder<ResponseStatus> holder = new Holder<ResponseStatus>(null);
            try {
                response = sendMessageToServer(baseUrl, requestXml, phase, holder);
                status = holder.value;
            } catch (ServerException e) {
                // A ServerException here leaves the loop with no response processed.
                throw e;
            }
        } while (status == ResponseStatus.RETRY);

        // The response is null when baseUrl is null or when a server error was handled. In both
        // cases nothing is processed, synchronized or unmarked.
        if (response != null) // means that data has been received from server
        {
            FlowMonitorQueue.getInstance().setEnabled(false);
            // process the data/commands/events received from the server
            ClientManager.getInstance().processResponse(response, MGDataRegistry.getInstance().getCurrentIndex(), new ControlBinding(), valueListener);

            if (isInitial) {
                if (ClientManager.getInstance().isLogClientSequence() && ClientLogSequence.hasLogs()) {
                    // send previous logs
                    boolean processed = sendPendingChanges();
                    if (processed) {
                        // Remove all previous log-files, as they were
                        // successfully sent to Magic Server
                        processPendingFiles();
                    }
                }

                CacheManager.getInstance().getConnectionSettings().loadSettings();

                // client must commit pending changes after handshake in order
                // to open changes table
                if (ClientManager.getInstance().getLayoutCache().getLocalTransaction() != null) {
                    ClientManager.getInstance().getLayoutCache().getLocalTransaction().commit();
                    SourceManager.getInstance().commit();
                    SourceManager.getInstance().disableRemote();
                }
            } else {
                if (pendingChanges != null && !pendingChanges.isEmpty()) {
                    pendingChanges.delete();
                }
            }

            if (xmlMode == TaskMode.TASKS_AND_COMMANDS) {
                // after change records, unmark all marked tasks
                MGDataRegistry mgDataRegistry = MGDataRegistry.getInstance();
                mgDataRegistry.resetIterator();
                Task curTask;
                while ((curTask = mgDataRegistry.nextTask()) != null) {
                    if (curTask.hasInheritedMark())
                        curTask.clearMark();
                }
            }

            // at this point global params was already sent to server
            if (isInitial) {
                // Global parameters go out only with the initial request, so they are cleared once
                // it has succeeded.
                ClientManager.getInstance().setGlobalParams(null);
            }

            // write to offline data
            sendSynchronizationData(response, isInitial);
        }

    }

    /**
     * Handle external error and act accordingly
     * 
     * @param e
     *            External error
     */
    private ResponseStatus handleServerError(ServerException e) {
        ResponseStatus retVal = ResponseStatus.ABORT;

        MiscUtils.assertTrue(ClientManager.getInstance().isSessionActive());

        // errors while sending the client logs are ignored
        if (ClientManager.getInstance().getExecutionState() == AppState.HANDELING_LOGS) {
            return retVal;
        }

        // handle specific errors
        if (e.getErrorCode() == -197) {
            // Reset the current context and session counter.
            ClientManager.getInstance().setProcessId(-1);
            resetSessionCounter();
        } else if (e.getErrorCode() == -271) {
            OfflineManager.getInstance().markUnsynchronized();
        }

        setErrorState(e);

        // try to change to offline mode
        ConnectionModeHandler connectionHandler = (ConnectionModeHandler) ClientManager.getInstance().getService(ConnectionModeHandler.class);
        // The switch to local mode happens before any message is shown. It covers every error code
        // that gets past the log check above.
        connectionHandler.switchToLocal();

        if (ClientManager.getInstance().getExecutionState() == AppState.EXECUTING) {
            // A retry is offered only while executing and only when no MGData is running, so a
            // context lost mid-run is not silently resent.
            if (e.getErrorCode() == -197 && !MGDataRegistry.getInstance().isAnyRunning()) {
                return ResponseStatus.RETRY;
            }

            if (CacheManager.getInstance().getStore().isCancelled()) {
                String caption = ClientManager.getInstance().getResourceString(LabelKeys.ERROR_CAPTION);
                String msg = null;
                msg = e.getMessage();

                // if the message begins with the <HTML tag:
                if (msg.startsWith("<HTML")) {
                    ClientManager.getInstance().showHtml(msg);
                } else {
                    PropertyDispatcher.queryInt(null, caption, msg, 16);
                }

            }
            MGDataRegistry.getInstance().prepareAll();
        }
        refreshTaskView();
        // Outside the EXECUTING state, the error is rethrown after the state updates and the task
        // view refresh. Only while executing does the caller get a status back.
        if (ClientManager.getInstance().getExecutionState() != AppState.EXECUTING) {
            throw e;
        }

        return retVal;
    }

    private void setErrorState(ServerException e) {
        SyncResult applicationState = SyncResult.REQUEST_NOT_SERVERD_BY_SERVER;

        switch (e.getErrorCode()) {
        case -271:
            applicationState = SyncResult.UNSYNCHRONIZED_META_DATA;
            break;
        case -272:
            applicationState = SyncResult.INVALID_DEPLOYMENT_MODE;
            break;
        case -197:
            applicationState = SyncResult.UNAVAILABLE_CONTEXT;
            break;
        default:
            // if there is http exception it is a problem with the access to
            // the server
            if (e.getCause() != null && e.getCause() instanceof HttpStatusException) {
                applicationState = SyncResult.INACCESSIBLE_WEB_SERVER;
            }
            break;
        }

        setSyncState(applicationState);
    }

    private void refreshTaskView() {
        // The refresh is skipped while initializing, when there may be no focused task to start
        // the walk from.
        if (ClientManager.getInstance().getExecutionState() != AppState.INITIALIZING) {
            Task task;
            // walk up from the current task to the main program
            for (task = ClientManager.getInstance().getEventsManager().getCurrentContext().getLastFocusedTask(); !task.isMainProgram(); task = task
                    .getParentTask()) {
            }
            RtEvent event = new RtEvent(task, false);
            event.setInternal(569);
            ClientManager.getInstance().getEventsManager().addEvent(event, false);
        }
    }

    /**
     * Save the server response for the next offline session.
     * 
     * @param endResponse
     *            - response from the server
     * @param isFullSync
     *            - true if it is initial request, false otherwise
     */

    private void sendSynchronizationData(String endResponse, boolean isFullSync) {
        try {
            // meta-data is saved only when the current MGData is done
            if (!MGDataRegistry.getInstance().getCurrentMGData().isDone()) {
                return;
            }

            Encryption enc = AesCacheStorage.getInstance();

            // A full sync replaces the whole cache file: the version, the encryption settings, the
            // message security flag and the initial response. A partial sync only patches the user
            // fragments inside the stored initial response.
            if (isFullSync) {
                XmlProperties xmlFile = new XmlProperties();

                xmlFile.setValue("FileVersion", String.valueOf(1));
                String value, data = endResponse;
                if (enc.isPlainText()) {
                    xmlFile.setValue("DisableEncryption", "Y");
                } else if (enc.isKeyMissing()) {
                    MiscUtils.assertTrue(enc.getEncryptionKey() != null);
                    String encKey = StringShuffler.shuffle(new String(enc.getEncryptionKey(), 0, enc.getEncryptionKey().length, Xml.Encoding.ISO_8859_1
                            .toString()));
                    xmlFile.setValue("EncryptionKey", encKey);
                }
                // Save security level of message.
                value = (ClientManager.getInstance().shouldScrambleMessages()) ? "Y" : "N";
                xmlFile.setValue("SecureMessages", value);

                byte[] rawBytes;
                // remove dataview and eventsqueue
                data = XmlCursor.removeElements(data, new String[] { "dataview", "eventsqueue" });
                if (enc.isPlainText()) {
                    // Wrap up the section with CData tag, which stands for
                    // An xml Element that shall not be parsed by the xml parser,
                    // its data is simple text.
                    data = "<![CDATA[\n" + data + "\n]]>";
                } else {
                    // Encrypted caches store the UTF-8 bytes encrypted and then Base64-encoded,
                    // which keeps the stored value within ASCII.
                    rawBytes = Base64Codec.encodeBytes(enc.encrypt(data.getBytes(Xml.Encoding.UTF_8.toString())));
                    data = new String(rawBytes, 0, rawBytes.length, Xml.Encoding.US_ASCII.toString());
                }
                xmlFile.setValue("InitialResponse", data);

                String filePath = OfflineManager.getInstance().getCacheFilePath();

                xmlFile.save(filePath);
                if (serverKey != null) {
                    // This timestamp is what syncMetaData compares with the server key on the next
                    // handshake. A mismatch there deletes this file.
                    FileUtils.setFileTimestamp(filePath, serverKey);
                }
            } else {
                // Synchronize 'initial' response @ offline mode, when the user
                // information was updated due to user or role rights changes.
                final String[] fragment = { "userRights", "userDetails" };
                HashMap<String, String> data = XmlCursor.extractElements(endResponse, fragment);

                if (data.size() > 0) {
                    // Update 'initial' element (i.e. with userRights updates):
                    String initResp = OfflineManager.getInstance().getInitialResponse();
                    HashMap<String, String> currUserInfo = XmlCursor.extractElements(initResp, fragment);
                    if (data.containsKey("userRights")) {
                        initResp = initResp.replace(currUserInfo.get("userRights"), data.get("userRights"));
                    }
                    if (data.containsKey("userDetails")) {
                        initResp = initResp.replace(currUserInfo.get("userDetails"), data.get("userDetails"));
                    }

                    // Encrypt and save:
                    byte[] rawBytes;
                    if (enc.isPlainText()) {
                        // Wrap up the section with CData tag, which stands for
                        // An xml Element that shall not be parsed by the xml
                        // parser, its data is simple text.
                        initResp = "<![CDATA[\n" + initResp + "\n]]>";

                    } else {
                        rawBytes = Base64Codec.encodeBytes(enc.encrypt(initResp.getBytes(Xml.Encoding.UTF_8.toString())));
                        initResp = new String(rawBytes, 0, rawBytes.length, Xml.Encoding.US_ASCII.toString());
                    }
                    OfflineManager.getInstance().saveInitialResponse(initResp);
                }
            }
        } catch (Throwable t) {
            // Checked exceptions from encoding and encryption escape here without being wrapped or
            // declared.
            throw rethrow(t);
        }
    }

    /**
     * send changes and FS File to server.
     * 
     * @param changesXml
     *            changesXml xml which contains dataviews, events, styletags and
     *            x-tags
     * @param phase
     *            phase
     * @param status
     *            status
     * @return the result of query to server
     */
    private String sendMessageToServer(String url, String changesXml, ConnectionPhase phase, Holder<ResponseStatus> status) {
        String requestSent = null, bytesReceived = null;

        if (url == null) {
            Logger.getInstance().errorWithTrace("in sendMsgToSrvr() unknown server");
            status.value = ResponseStatus.ABORT;
            return null;
        }

        if (phase != ConnectionPhase.HANDSHAKE) {
            // Handshake requests carry everything in the URL and send no body. All other phases
            // build a query whose trailing "DATA=" receives the URL-encoded XML.
            requestSent = buildRequestQuery(changesXml != null, phase == ConnectionPhase.INITIAL);
            if (changesXml != null)
                requestSent += UrlEncoder.encodeLogged(changesXml, Xml.Encoding.UTF_8);
        }

        try {
            if (Logger.getInstance().isServerMessagesEnabled()) {
                Logger.getInstance().logServerMessages("MESSAGE TO SERVER:\n URL: {0}\n BODY: {1}", new Object[] { url, requestSent });
            }

            bytesReceived = requestString(url, requestSent);

            if (!StringHelper.startsWithIgnoreCase(bytesReceived, "<HTML")) {
                // find the start of data and drop the information preceding it
                int dataIdx = bytesReceived.indexOf("<xml id=\"MGDATA\">");
                // This is index > 0, not >= 0. A reply that already starts with the envelope is
                // kept whole, and a reply without the envelope (index -1) is kept unchanged.
                if (dataIdx > 0) {
                    bytesReceived = bytesReceived.substring(dataIdx);
                }
            }
            Logger.getInstance().logServerMessages("MESSAGE FROM SERVER: " + bytesReceived, new Object[0]);

            // Handshake replies are always decoded. Other replies are decoded only when message
            // scrambling is on and the reply is neither empty nor the bare empty MGDATA envelope,
            // which arrives unscrambled.
            if (phase == ConnectionPhase.HANDSHAKE
                    || (bytesReceived.length() > 0 && ClientManager.getInstance().shouldScrambleMessages() && !bytesReceived.equals("<xml id=\"MGDATA\">\n</xml>"))) {
                if (phase == ConnectionPhase.HANDSHAKE) {
                    // The scrambled handshake response is not empty and does not begin with '<':
                    MiscUtils.assertTrue(bytesReceived.length() > 0 && bytesReceived.charAt(0) != '<');
                }
                bytesReceived = decodeDataSection(bytesReceived);
            }

            Logger.getInstance().logDev("MESSAGE FROM SERVER: (size = " + bytesReceived.length() + ')' + DeviceInfo.LINE_SEPARATOR + bytesReceived);

            // Save last response time (of a message that was received
            // successfully from the server)
            lastResponseTime = MiscUtils.currentTimeOffset();

            // Try to switch to remote state.
            ConnectionModeHandler connectionHandler = (ConnectionModeHandler) ClientManager.getInstance().getService(ConnectionModeHandler.class);
            // The counterpart is handleServerError, which switches to local mode. Each reply
            // therefore decides the connection mode.
            connectionHandler.switchToRemote();

            status.value = ResponseStatus.HANDLED;
            setSyncState(SyncResult.SUCCESS);

        } catch (ServerException e) {
            // setting the status to abort initially
            // so that if we get some other exception during handling of this
            // one nobody will catch it and end up cycling
            status.value = ResponseStatus.ABORT;
            // handleServerError asserts that the session is active. Before the session starts, the
            // error therefore goes straight to the caller, with the status left at ABORT.
            if (!ClientManager.getInstance().isSessionActive()) {
                throw e;
            }
            status.value = handleServerError(e);
        }
        return bytesReceived;
    }

    private void handleRawResponse(byte[] rawBytes) {
        String response = null;

        try {
            response = new String(rawBytes, 0, rawBytes.length, Xml.Encoding.UTF_8.toString());

            Logger.getInstance().logServerMessages("MESSAGE FROM SERVER: " + response, new Object[0]);

            response = decodeDataSection(response);
        } catch (Exception e1) {
        }

        // Check for an error at the level of the underlying HTTP infra:
        if (response.startsWith("<xmlerr")) {
            ServerErrorMessage retMessage = new ServerErrorMessage(this, response);
            throw new ServerException(retMessage.buildErrorText(), retMessage.getErrorCode());
        } else if (StringHelper.startsWithIgnoreCase(response, "<HTML")) {
            // When an HTTP level error occurs, the server sends back a
            // textual response, typically containing HTML lines describing
            // the error.
            throw new ServerException(response);
        }

    }

    /**
     * request string from server
     * 
     * @param url
     *            - our server
     * @param urlParams
     *            - request
     * @return the string returned from server
     */
    public String requestString(String url, String urlParams) {
        byte[] rawBytes;
        String strMsg = null;

        rawBytes = requestBytesWithParams(url, urlParams, null, false);

        if (rawBytes != null) {
            try {
                strMsg = new String(rawBytes, 0, rawBytes.length, Xml.Encoding.UTF_8.toString());
            } catch (UnsupportedEncodingException e) {
                throw rethrow(e);
            }
        }

        return strMsg;
    }

    /**
     * Requests the given url, storing the result without using the cache.
     * 
     * @param urlParams
     *            parameters
     */
    public void sendAsyncMessage(String urlParams) {
        CacheManager.CacheOptions options = CacheManager.getInstance().new CacheOptions();
        options.setStoreResult(true);
        // Unlike requestBytesWithParams, this always goes to the server but still stores the
        // result.
        options.setUseCache(false);

        options.setHit(false);

        sendHttpRequest(urlParams, null, null, false, options);
    }

    @Override
    public byte[] fetchBytes(String url, boolean decode) {
        return requestBytesWithParams(url, null, null, decode);
    }

    /**
     * Retrieves the server's reply for a request, using the cache.
     * 
     * @param query
     *            The requested operation
     * @param decode
     *            false for binary, true for text
     * @return the reply, in the properly formatted structure.
     */

    public byte[] requestBytesWithParams(String limitsOrUrl, Object query, String ifModifiedSinceStr, boolean decode) {
        CacheManager.CacheOptions options = CacheManager.getInstance().new CacheOptions();
        options.setStoreResult(true);
        options.setUseCache(true);
        return sendHttpRequest(limitsOrUrl, query, ifModifiedSinceStr, decode, options);
    }

    /**
     * http request with decoding option; if binary data returned decode will
     * be false.
     * 
     * @param limitsOrUrl
     * @param query
     * @param ifModifiedSinceStr
     * @param decode
     *            - decode data
     * @param options
     *            - options for caching and for parsing
     * @return
     */
    public byte[] sendHttpRequest(String limitsOrUrl, Object query, String ifModifiedSinceStr, boolean decode, CacheManager.CacheOptions options) {
        String encodedUrlParams = null;
        byte[] rawBytes = null;

        Holder<Boolean> modified = new Holder<Boolean>(false);

        try {
            // A leading '/' is resolved against the client's protocol and server, and a leading
            // '?' against the application URI. Anything else must already be absolute.
            if (limitsOrUrl.startsWith("/")) {
                limitsOrUrl = ClientManager.getInstance().getProtocol() + "://" + ClientManager.getInstance().getServer() + limitsOrUrl;
            } else if (limitsOrUrl.startsWith("?")) {
                limitsOrUrl = ClientManager.getInstance().getApplicationUri() + limitsOrUrl;
            }

            encodedUrlParams = ServerConnection.normalizeUrl(limitsOrUrl, getSessionId(), sessionInfo);

            rawBytes = CacheManager.getInstance().fetchWithCache(encodedUrlParams, query, ifModifiedSinceStr, decode, true, options, modified);
            // Only replies that came from the server, rather than from the cache, are checked for
            // error markup.
            if (modified.value) {
                // Check for errors, in case the reply was delivered
                // from the server rather than via the cache.
                handleRawResponse(rawBytes);
            }
            return rawBytes;
        } catch (Exception e) {
            // report the normalized URL once it was built
            if (encodedUrlParams != null) {
                limitsOrUrl = encodedUrlParams;
            }
            // At the basic log level, ServerExceptions are passed on without logging. Everything
            // else is logged with the normalized URL when one was built.
            if (!(e instanceof ServerException) || Logger.getInstance().getLevel() != Logger.LogLevel.BASIC) {
                Logger.getInstance().errorInContext(e, String.format("requested URL = \"%s\"", limitsOrUrl));
            }

            // propagate exception to caller, unless it was already of the
            // desired type:
            throw (e instanceof ServerException) ? (ServerException) e
                    : new ServerException(e.getMessage(), (e.getCause()) != null ? e.getCause() : e);
        } finally {
            // This runs after every request, whether it succeeded or failed, and whether or not
            // the reply came from the cache.
            onRequestFinished();
        }
    }

    /**
     * Uploads file to server
     * 
     * @param targetFileName
     *            target file name in server's session directory
     * @param data
     *            - binary data of uploaded file
     * @return server response as byte array
     */
    public byte[] uploadFile(String targetFileName, byte[] data, String headers) {
        byte[] bytesReceived = null;
        String request;

        try {
            // prepare request
            String encodedFileName = UrlEncoder.encodeLogged(targetFileName, Xml.Encoding.UTF_8);
            request = "?RICHCLIENT=Y" + "&CTX=" + ClientManager.getInstance().getProcessId();
            if (!StringHelper.isNullOrEmpty(sessionInfo)) {
                request += "&SI=" + sessionInfo;
            }
            request += "&SESSION=" + getSessionId();
            request += "&TARGETFILE=" + encodedFileName;

            String requestUrl = baseUrl + request;
            bytesReceived = requestBytesWithParams(requestUrl, data, headers, false);
        } catch (Exception e) {
            Logger.getInstance().error(e);
        }
        return bytesReceived;
    }

    /**
     * Rebuilds the url with an encoded host; an empty context id in the query
     * is filled with the current context, session info and session counter.
     */
    public static String normalizeUrl(String url, long sessionId, String sessionInfo) {
        Xml.Encoding encoding = Xml.Encoding.UTF_8;
        Uri uri = Uri.parse(url);
        try {
            // An AssertionError for an unexpected scheme is only printed, so URLs with other
            // schemes are still rebuilt and returned.
            MiscUtils.assertTrue(uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https")
                    || uri.getScheme().equalsIgnoreCase("file"));
        } catch (AssertionError e) {
            e.printStackTrace();
        }
        StringBuilder builder = new StringBuilder(uri.getScheme() + "://");
        // Only the host is URL-encoded here. The path segments and the encoded query are copied as
        // they are.
        builder.append(UrlEncoder.encodeLogged(uri.getHost(), encoding));
        int port = uri.getPort();
        if (port != -1) {
            builder.append(":" + String.valueOf(port));
        }
        String path = uri.getPath();
        if (!path.startsWith("/")) {
            builder.append("/");
        }
        // The limit of -1 keeps empty segments, so the rebuilt path keeps doubled and trailing
        // slashes until the trimming below. For "/a/b", the segments "", "a" and "b" give "/a/b/",
        // and dropping the last character leaves "/a/b". For "/a/", the trim leaves "/a/" and the
        // next step removes the trailing slash.
        String[] segments = path.split(Pattern.quote("/"), -1);
        for (int i = 0; i < segments.length; i++) {
            builder.append(segments[i] + "/");
        }
        String built = builder.toString();
        // Removes the '/' appended after the last segment. Every segment, including the last one,
        // was followed by a slash.
        String trimmed = built.substring(0, built.length() - 1);
        String result = (trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed).replace("\\+", "%20");
        if (uri.getQuery() != null) {
            String query = "?" + uri.getEncodedQuery();
            // Only an empty CTX value followed by another parameter ("CTX=&") is filled in. A
            // non-empty CTX, or an empty CTX at the very end of the query, is passed on unchanged.
            int ctxIdx = uri.getEncodedQuery().indexOf("CTX=&");
            if (ctxIdx > -1) {
                String ctxValue = String.valueOf(ClientManager.getInstance().getProcessId());
                String params = (sessionInfo != null ? ctxValue + String.format("&%s%s", "SI=", sessionInfo) : ctxValue)
                        + String.format("&%s%s", "SESSION=", Long.valueOf(sessionId));
                // The insert index is ctxIdx + 5 - 1, which points at the '&' right after "CTX=".
                // For the query "a=1&CTX=&x=2", ctxIdx is 4 and the index is 8, so the context id,
                // optional SI and SESSION land between "CTX=" and "&x=2".
                query = "?" + StringHelper.insertAt(uri.getEncodedQuery(), "CTX=&".length() + ctxIdx - 1, params);
            }
            result = result + query;
        }
        return result;
    }

    /**
     * Called after each request to server is finished. Used for derived classes
     * to perform processing after request to server.
     */
    public void onRequestFinished() {
    }

    /**
     * Checks whether the server should be deemed timed out based on prolonged
     * inactivity.
     * 
     * @return true if the current server is timed out.
     */
    public boolean isServerTimedOut() {

        // A timeout of 0 or less never times out. Otherwise, the elapsed offset since the last
        // good reply is compared with the timeout multiplied by 100.
        return (ClientManager.getInstance().getStateManager().getContextInactivityTimeout() > 0 && ((MiscUtils.currentTimeOffset() - lastResponseTime) > ClientManager.getInstance()
                .getStateManager().getContextInactivityTimeout() * 100));
    }

    /**
     * Forgets the server context, so that the next request opens a new one.
     */
    @Override
    public void disconnect() {
        // After this, the next non-initial request has process id -1 and session counter 0.
        ClientManager.getInstance().setProcessId(-1);
        sessionInfo = null;
        resetSessionCounter();
    }

    /**
     * Generate new singleton instance
     */
    public static void resetInstance() {
        if (instance != null) {
            // Only the reference is cleared. The callbacks already installed in HttpSessionHub
            // still point at the old instance until a new instance is constructed.
            instance = null;
        }

    }

    /**
     * Provide callbacks for returning the current sessionId and advancing
     * session counter.
     */
    public void installCallbacks() {
        HttpSessionHub.timeSource = new HttpSessionHub.TimeSource() {
            @Override
            public long now() {
                // Pass-by the server's session ID for stamping the
                // outbound request.
                return getSessionId();
            }
        };

        HttpSessionHub.sessionCounterListener = new HttpSessionHub.SessionCounterListener() {
            @Override
            public void onSessionCounter(long iSessionCount) {
                ServerConnection.this.advanceSessionCounter(iSessionCount);
            }
        };
    }

    public Hashtable<String, String> getCache() {
        return cache;
    }

    public ControlFactory getLocalContext() {
        return localContext;
    }

    public void setLocalContext(ControlFactory localContext) {
        this.localContext = localContext;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable is thrown unchanged, checked or
        // not. The return type only lets callers write "throw rethrow(t)" so that their own
        // control flow visibly ends there.
        throw (T) thrown;
    }
}
