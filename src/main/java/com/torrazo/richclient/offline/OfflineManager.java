package com.torrazo.richclient.offline;

import android.util.Xml;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.http.UrlEncoder;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.CommandQueue;
import com.torrazo.richclient.ServerConnection;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.argument.ValueListener;
import com.torrazo.richclient.cache2.AesCacheStorage;
import com.torrazo.richclient.communication.CacheManager;
import com.torrazo.richclient.cache2.CacheStorage;
import com.torrazo.richclient.cache2.Encryption;
import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.data.ControlBinding;
import com.torrazo.richclient.data.MGData;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.files.Base64Codec;
import com.torrazo.richclient.files.FileUtils;
import com.torrazo.richclient.files.FlowMonitorQueue;
import com.torrazo.richclient.files.StringShuffler;
import com.torrazo.richclient.files.XmlProperties;
import com.torrazo.richclient.command3.CommandFactory;
import com.torrazo.richclient.command3.TaskCommand;
import com.torrazo.richclient.offline.data.DataStore;
import com.torrazo.richclient.source.SourceCommitException;
import com.torrazo.richclient.source.SourceManager;
import com.torrazo.richclient.source.SyncStatus;
import com.torrazo.support.DeviceInfo;
import com.torrazo.support.LabelKeys;
import com.torrazo.support.MiscUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * Server connection used while offline; the application is run from the content stored in the
 * local cache.
 */
public class OfflineManager extends ServerConnection {

	public CommandFactory executor = new CommandFactory();
	private static OfflineManager instance = null;

	private XmlProperties cacheFile;

	private XmlProperties openCacheFile() {
		MiscUtils.assertTrue(new File(getCacheFilePath()).exists());
		if (cacheFile == null)
			cacheFile = new XmlProperties(getCacheFilePath());
		return cacheFile;
	}

	/**
	 * 
	 * @return true if the cache file exists.
	 */
	public boolean cacheExists() {
		return FileUtils.exists(getCacheFilePath());
	}

	// Ensure this class remains singleton
	public static OfflineManager getInstance() {
		if (instance == null)
			synchronized (OfflineManager.class) {
				if (instance == null)
					instance = new OfflineManager();
			}
		return instance;
	}

	private OfflineManager() {
	}

	/**
	 * Apply settings from cache file
	 * 
	 * @throws UnsupportedEncodingException
	 */
	public void applyEncryptionSettings() throws UnsupportedEncodingException {

		boolean disableEncryption = isFlagEnabled("DisableEncryption");
		String encryptionKey = openCacheFile().getValue("EncryptionKey");
		byte[] keyBytes = null;
		if (!StringHelper.isNullOrEmpty(encryptionKey)) {
			keyBytes = StringShuffler.unshuffle(encryptionKey, 0, encryptionKey.length() - 1)
                    .getBytes(Xml.Encoding.ISO_8859_1.toString());
		}
		AesCacheStorage.getInstance().configureEncryption(disableEncryption, keyBytes);
	}

	/**
	 * Ensure the current application corresponds to the content stored in the cache file.
	 * 
	 * If the check fails the cache shall be erased.
	 * 
	 * @throws UnsupportedEncodingException
	 */

	public void verifyCacheOwner() throws UnsupportedEncodingException {

		// Apply settings in order to be able to read the content
		applyEncryptionSettings();
		
		// Compare the cached startup program with the current program
		String startupProgName = getStartupProgramName();
		String programName = ClientManager.getInstance().getPrgName();
		if (!programName.equals(startupProgName))
			FileUtils.deleteFile(getCacheFilePath());
	}

	public String getStartupProgramName() throws UnsupportedEncodingException {
		String res = "";

		// Obtain intial response
		String initResp = getInitialResponse();

		// Searching for something like <StartupProgram publicName="mc_pro" hash="5786" />
		String name = "StartupProgram";
		String hash = "publicName";
		int posName = initResp.indexOf(name);
		if (posName > -1) {
			initResp = initResp.substring(posName + name.length());
			posName = initResp.indexOf(hash);
			MiscUtils.assertTrue(posName > -1);
			initResp = initResp.substring(posName + hash.length());
			posName = initResp.indexOf("\"");
			MiscUtils.assertTrue(posName > -1);
			int start = posName + "\"".length();
			initResp = initResp.substring(start);
			posName = initResp.indexOf("\"");
			MiscUtils.assertTrue(start > -1);
			res = initResp.substring(0, posName);
		}

		return res;
	}

	/**
	 * @return true if the cache file is marked as unsynchronized.
	 */
	public boolean isUnsynchronized() {

		String val = openCacheFile().getValue("UnsynchronizedMetadata");
		return !StringHelper.isNullOrEmpty(val) ? val.equalsIgnoreCase("Y") : false;
	}

	/**
	 * Register the cache as being unsynchronized..
	 */
	public void markUnsynchronized() {
		String cacheFilePath = getCacheFilePath();
		String timeStamp = FileUtils.getFileTimestamp(cacheFilePath);

		XmlProperties copy = openCacheFile().copy();
		copy.addValue("UnsynchronizedMetadata", "Y");
		String initResponse = copy.getValues("InitialResponse");
		if (isFlagEnabled("DisableEncryption")) {
			copy.setValue("InitialResponse", "<![CDATA[" + DeviceInfo.LINE_SEPARATOR + initResponse + DeviceInfo.LINE_SEPARATOR
					+ "]]>");
		}
		copy.save(cacheFilePath);

		FileUtils.setFileTimestamp(cacheFilePath, timeStamp);
	}

	/**
	 * Maintain the latest Initial Response
	 * 
	 * @param response
	 */
	public void saveInitialResponse(String response) {
		String path = getCacheFilePath();
		String timeStamp = FileUtils.getFileTimestamp(path);

		cacheFile.setValue("InitialResponse", response);
		cacheFile.save(path);

		FileUtils.setFileTimestamp(path, timeStamp);
	}

	/**
	 * Handle offline startup
	 * 
	 * This method does the following:
	 * 
	 * If no cache exists, returns false, true otherwise.
	 * 
	 * When a cache exists, cache compatibility is checked and if compatible, the startup program
	 * in the cache is invoked.
	 * 
	 */
	public boolean startOffline() throws UnsupportedEncodingException, SourceCommitException {

		// Disable source handling
		SourceManager.getInstance().disableRemote();

		// Verify owner
		if (cacheExists())
			verifyCacheOwner();

		// Check whether a cache is available
		boolean ret = cacheExists();

		// If cache exists proceed to load application
		if (ret) {

			// Update message encryption according to application settings
			ClientManager.getInstance().setShouldScrambleMessages(isSecureMessages());

			try {
				runStartupProgram();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Fetch the initial response and run it
	 * 
	 * @throws SourceCommitException
	 * @throws UnsupportedEncodingException
	 */
	private void runStartupProgram() throws SourceCommitException, UnsupportedEncodingException {

		// Detect modifications in table versions
		SyncStatus status = SourceManager.getInstance().getSyncStatus();
		ClientManager clientManager = ClientManager.getInstance();
		if (status.getTablesIncompatible()) {
			String msg = clientManager.getResourceString(LabelKeys.TABLES_INCOMPATIBLE);
			throw new SourceCommitException(msg, null);
		}

		// Detect inconsistency in source versions
		if (status.getInvalidSources()) {
			String msg = clientManager.getResourceString(LabelKeys.INVALID_SOURCES);
			throw new SourceCommitException(msg, null);
		} else {
			// Fetch start-up application
			String initResponse = getInitialResponse();

			// Disable flow monitoring
			FlowMonitorQueue.getInstance().setEnabled(false);

			clientManager.processResponse(initResponse, 0, new ControlBinding(), null);
		}
	}

	@Override
	public boolean isOnline() {
		return false;
	}

	/**
	 * Run the selected application
	 * 
	 * @throws Exception
	 */
	public void runSelectedProgram() throws Exception {
		MiscUtils.assertTrue(activeConnector != null);

		ClientManager clientManager = ClientManager.getInstance();
		DataStore store = clientManager.getLayoutCache().getContext().getCacheStore();
		
		if (!store.contains(activeConnector))
		{
			String errorMessage = clientManager.getResourceString(LabelKeys.PROGRAM_NOT_AVAILABLE);
			throw new Exception(errorMessage);
		}
		
		// Load the program in the task scope
		Task mgdTask = MGDataRegistry.getInstance().getTaskById(0);
		int scopeTaskId = MGDataRegistry.getInstance().getMainMGData().getLevel();

		DataStore cacheStore = clientManager.getLayoutCache().getContext().getCacheStore();
		String strCommand = TaskCommand.buildTaskUrl(cacheStore, activeConnector);
		clientManager.processResponse(strCommand, scopeTaskId, new ControlBinding(mgdTask, mgdTask, null),
				null);
	}

	/**
	 * Run commands within a registered data item.
	 * 
	 * @param retryNum
	 *            - not used
	 * @param phase
	 *            - not used
	 * @param valueListener
	 *            - not used
	 */
	@Override
	public void sendTasks(TaskMode retryNum, ConnectionPhase phase, ValueListener valueListener) {

		// Iterate over all MGDatas that are not loaded and execute their commands one by one
		// according to their order in the command queue.
		MGDataRegistry mgdRegistry = MGDataRegistry.getInstance();

		for (int ndx = 0; ndx < mgdRegistry.size(); ndx++) {
			MGData mgData = mgdRegistry.getMGData(ndx);
			if (mgData != null && !mgData.getLoaded()) {
				CommandQueue dataItems = mgData.getDataItems();
				while (dataItems.size() > 0) {
					Command command = dataItems.removeAndGet(0);
					executor.create(command).execute();
				}

				MiscUtils.checkCondition("Not all commands were executed",
						mgData.getPendingItems().size() == 0);
			}
		}

	}

	/**
	 * Fetch content from cache, including decryption
	 */
	@Override
	public byte[] fetchBytes(String filePath, boolean shouldDecrypt) {
		try {
			MiscUtils.assertTrue(filePath.indexOf("CACHE=") != -1);

			// Obtain the entry reference
			String[] keys = UrlEncoder.decodeString(filePath, Xml.Encoding.UTF_8).split("\\|");
			String path = CacheManager.getEncryptedCachePath(keys[0]);
			String key = null;
			if (keys.length > 1 && keys[1] != null) {
				key = keys[1];

				int ndx = key.indexOf("ENCRYPTED=N");
				if (ndx != -1) {
					key = key.substring(0, ndx - 1);
					shouldDecrypt = false;
				}
			}

			// Try reading content
			CacheStorage cache = AesCacheStorage.getInstance();
			byte[] bytes = (key == null) ? cache.readEntry(path) : cache.readValidatedEntry(path, key);

			if (bytes == null) {
				throw new OfflineException(
						"Some of the required files are missing. Please restart the application when connected to the network.");
			}
			// Decrypt the cache content if encryption is enabled
			if (shouldDecrypt)
				bytes = AesCacheStorage.getInstance().decrypt(bytes);

			return bytes;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * 
	 * @return the version of cache file storage format.
	 */
	private int getFileVersion() {
		int version = 0;
		try {
			String val = openCacheFile().getValues("FileVersion");
			version = Integer.valueOf(val);
		} catch (Exception e) {
		}
		return version;
	}

	/**
	 * 
	 * @return the latest initial response taken from cache.
	 * @throws UnsupportedEncodingException
	 */
	public String getInitialResponse() throws UnsupportedEncodingException {
		Encryption encryption = AesCacheStorage.getInstance();

		// Different storage formats require different processing
		int fileVersion = getFileVersion();

		// Read encrypted message response
		byte[] encBytes = openCacheFile().getValues("InitialResponse").getBytes(
				Xml.Encoding.ISO_8859_1.toString());

		// Obtain plain-text message
		String msg;
		if (encryption.isPlainText()) {
			msg = new String(encBytes, 0, encBytes.length, Xml.Encoding.UTF_8.toString());
		} else {

			if (fileVersion == 1) {
				// Applications of version one require one additional step in order to obtain the
				// plain text
				encBytes = Base64Codec.decodeToBytes(new String(encBytes, 0, encBytes.length,
                        Xml.Encoding.US_ASCII.toString()));
			}

			// Obtain plain text message decoded as XML string
			byte[] plainBytes = encryption.decrypt(encBytes);
			msg = new String(plainBytes, 0, plainBytes.length, Xml.Encoding.UTF_8.toString());
		}
		return msg;
	}

	/**
	 * 
	 * Check the status the flag
	 * 
	 * @param key
	 * @return true if a flag is enabled, false otherwise.
	 */
	private boolean isFlagEnabled(String key) {

		String val = openCacheFile().getValue(key);
		return !StringHelper.isNullOrEmpty(val) ? val.equalsIgnoreCase("Y") : false;
	}

	/**
	 * Verify whether messages should be secured
	 * 
	 * @return the SecureMessages flag if set, otherwise true unless encryption is disabled.
	 */
	private boolean isSecureMessages() {
		String val = openCacheFile().getValue("SecureMessages");
		return !StringHelper.isNullOrEmpty(val) ? val.equalsIgnoreCase("Y") : !isFlagEnabled("DisableEncryption");
	}

	/**
	 * 
	 * @return absolute path to a cached properties file.
	 */
	public String getCacheFilePath() {

		String name = ClientManager.getInstance().getSessionLabel();
		String file = (name != null) ? name : "execution.properties";

		file = String.format("%1$s_%2$s", file, "LastOffline");
		return CacheManager.getAppCacheDirectory() + "/" + file.toLowerCase();
	}

	/**
	 * Returns the path of the cached file that matches the given key if it exists, an empty
	 * string otherwise.
	 */
	@Override
	public String exchangeData(String dataFromClient, Task task, boolean shouldParse) {

		String encryptedFilename = "";
		if (!StringHelper.isNullOrEmpty(dataFromClient)) {
			if (MiscUtils.isUrl(dataFromClient, getBaseUrl())) {
				// The key is a URL
				encryptedFilename = CacheManager.getEncryptedCachePath(dataFromClient);
			} else {
				// The key is a file name
				encryptedFilename = CacheManager.getEncryptedFilePath(dataFromClient);
			}
			if (!FileUtils.exists(encryptedFilename))
				encryptedFilename = "";
		}
		return encryptedFilename;
	}

	@Override
	public void disconnect() {
	}

	@Override
	public ArgumentList getRequestInfo() {
		ArgumentList result = null;
		String args = ClientManager.getInstance().getArguments();
		if (args != null) {
			result = new ArgumentList();
			result.parseCommaSeparated(args);
		}
		return result;
	}

	public static void resetInstance() {
		if (instance != null) {
			instance = null;
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
