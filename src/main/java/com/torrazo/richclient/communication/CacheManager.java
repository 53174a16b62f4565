package com.torrazo.richclient.communication;

import android.util.Xml;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.http.ErrorListener;
import com.torrazo.http.HttpSessionHub;
import com.torrazo.http.MagicHttpClient;
import com.torrazo.http.UrlEncoder;
import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.files.Base64Codec;
import com.torrazo.richclient.cache2.AesCacheStorage;
import com.torrazo.richclient.cache2.CacheStorage;
import com.torrazo.richclient.cache2.Encryption;
import com.torrazo.richclient.files.FileUtils;
import com.torrazo.support.Logger;
import com.torrazo.support.MiscUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Sends requests to the server and manages a client-side cache of the responses.
 */
public class CacheManager {

  public static int defaultTimeout = 2000;
  private int cacheTimeout = 5000;
  private String baseUrl;
  private String cacheDir;
  private MagicHttpClient store;
  private static volatile CacheManager instance;
  private static ConnectionSettings connSettings;
  private CacheStatistics stats;

  private CacheManager() {
    store = new MagicHttpClient();
    setupDefaults();

    if (!StringHelper.isNullOrEmpty(cacheDir)) {
      setCacheDir(cacheDir);
    }
    registerTimeoutProvider();
  }

  public int getCacheTimeout() {
    return cacheTimeout;
  }

  public void setCacheTimeout(int value) {
    cacheTimeout = value;
  }

  public final String getBaseUrl() {
    return baseUrl;
  }

  public ConnectionSettings getConnectionSettings() {
    if (connSettings == null) {
      connSettings = new ConnectionSettings();
    }
    return connSettings;
  }

  public static void resetConnectionSettings() {
    if (connSettings != null) {
      connSettings = null;
    }
  }

  public CacheStatistics getStatistics() {
    if (stats == null) {
      stats = new CacheStatistics();
    }
    return stats;
  }

  /** Provides the cache timeout to the HTTP layer. */
  private void registerTimeoutProvider() {
    HttpSessionHub.timeoutProvider = new HttpSessionHub.TimeoutProvider() {
      @Override
      public int getTimeout() {
        return getCacheTimeout();
      }
    };
  }

  public String getCompressionLevel() {
    return MagicHttpClient.getCompressionMode();
  }

  public void addStore(ErrorListener errorHandler) {
    store.setAuthHandler(errorHandler);
  }

  public ErrorListener getStore() {
    return store.getAuthHandler();
  }

  private final void setCacheDir(String dir) {
    MiscUtils.assertTrue(dir != null);
    store.loadCookies(dir);
  }

  public static void resetInstance() {
    if (instance != null) {
      instance = null;
    }
  }

  public static CacheManager getInstance() {
    // double-checked locking
    if (instance == null) {
      synchronized (CacheManager.class) {
        if (instance == null) {
          instance = new CacheManager();
        }
      }
    }
    return instance;
  }

  public class CacheOptions {
    private boolean useCache;
    private boolean storeResult;
    private boolean hit;
    private boolean stale;

    public boolean getUseCache() {
      return useCache;
    }

    public void setUseCache(boolean value) {
      useCache = value;
    }

    public boolean getStoreResult() {
      return storeResult;
    }

    public void setStoreResult(boolean value) {
      storeResult = value;
    }

    public boolean getHit() {
      return hit;
    }

    public void setHit(boolean value) {
      hit = value;
    }

    public boolean getStale() {
      return stale;
    }

    public void setStale(boolean value) {
      stale = value;
    }
  }

  private void setupDefaults() {
  }

  /**
   * Return the data for the resource given by url, from the local cache when possible.
   * 
   * @param url
   *          the requested url
   * @param payload
   *          if non-null, the POST data (or null for GET)
   * @param mimeType
   *          the content type of payload
   * @param encrypted
   *          whether the response is to be decrypted
   * @param allowRetry
   *          passed on to the HTTP client
   * @param cachingOptions
   *          cache options of the request; the found-in-cache state is set in it
   * @param isCached
   *          set to true when the server answered with an error response
   * @return the response, or null
   */
  public final byte[] fetchWithCache(String url, Object payload, String mimeType, boolean encrypted,
      boolean allowRetry, CacheOptions cachingOptions, Holder<Boolean> isCached) {
    byte[] buf = null;
    try {
      String rewrittenUrl = null;
      String cacheParam;
      String lastModified;
      boolean isRichClientEntry = false;

      Logger.getInstance().logServer("*************************************************************************************************");

      cachingOptions.setStale(false);
      isCached.value = false;
      long startTime = MiscUtils.currentTimeOffset();

      if (payload == null) {
        int position = url.indexOf("CACHE=");
        if (position != -1) {
          String encodedUrl = UrlEncoder.encodeSpaces(url);
          cacheParam = getEncryptedCachePath(encodedUrl);
          // the encoded CACHE param holds the cache entry, its last modification and the encryption flag
          Holder<String> cache2 = new Holder<String>("");
          Holder<String> lastModifiedHolder = new Holder<String>(null);
          Holder<Boolean> isEncrypted = new Holder<Boolean>(!AesCacheStorage.getInstance().isPlainText());
          parseCacheEntry(encodedUrl, cache2, lastModifiedHolder, isEncrypted);
          encrypted = isEncrypted.value;
          lastModified = lastModifiedHolder.value;
          String cache = cache2.value;
          byte[] cacheInBytes;

          try {
            // replacing the cache with encoded value
            cacheInBytes = cache.getBytes("UTF-8");
            Encryption encryption = AesCacheStorage.getInstance();

            if (!encryption.isPlainText()) {
              byte[] encryptedCahces = encryption.encrypt(cache.getBytes("UTF-8"));
              cacheInBytes = Base64Codec.encodeBytes(encryptedCahces);
            }

            String encodedCache = UrlEncoder.encodeToString(cacheInBytes);
            rewrittenUrl = encodedUrl.substring(0, encodedUrl.indexOf("CACHE=")) + "RICHCLIENT=Y&CACHE=" + encodedCache;
            isRichClientEntry = true;
          } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            throw ex;
          }
        } else if (url.indexOf('?') == -1) {
          lastModified = store.getLastModified(url);
          cacheParam = url;
        } else {
          lastModified = null;
          cacheParam = url;
        }
      } else {
        lastModified = null;
        cacheParam = url;
      }

      Logger.getInstance().logServer(cacheParam);

      byte[] errorResponse;
      if ((lastModified == null || lastModified.equals("")) && !isRichClientEntry) {
        // Get from server - without Cache
        logTransfer("", payload);
        buf = store.getContent(cacheParam, payload, mimeType, allowRetry);
        MiscUtils.assertTrue(buf != null);
        errorResponse = extractErrorResponse(buf);
      } else {
        CacheStorage cacheStore = AesCacheStorage.getInstance();
        if (!cachingOptions.getUseCache()) {
          // The cache shouldn't be read, only checked for an entry.
          MiscUtils.assertTrue(cacheParam.indexOf('|') == -1);
          cachingOptions.setStale((!cachingOptions.getHit() && lastModified != null) ? cacheStore.hasValidEntry(
              cacheParam, lastModified) : cacheStore.hasEntry(cacheParam));
        } else {
          if (lastModified == null) {
            buf = cacheStore.readEntry(cacheParam);
          } else {
            buf = cacheStore.readValidatedEntry(cacheParam, lastModified);
          }

          cachingOptions.setStale(buf != null);
        }

        if (cachingOptions.getStale()) {
          // in cache
          Logger.getInstance().logServer("Found in cache.");
          errorResponse = null;
        } else {
          // cached page not found - get it from the server
          logTransfer(String.format("Not in cache%s!", cachingOptions.getHit() ? "" : " or outdated"), payload);
          buf = store.getContent(rewrittenUrl != null ? rewrittenUrl : cacheParam, payload, mimeType, allowRetry);

          if (buf != null) {
            errorResponse = extractErrorResponse(buf);

            if (errorResponse == null && cachingOptions.getStoreResult()) {
              cacheStore.writeEntry(cacheParam, buf, lastModified);
            }
          } else {
            errorResponse = null;
          }
        }
      }

      if (errorResponse != null) {
        isCached.value = true;
        buf = errorResponse;
      } else if (encrypted && buf != null) {
        buf = AesCacheStorage.getInstance().decrypt(buf);
      }

      int elapsed = (int) (MiscUtils.currentTimeOffset() - startTime);
      CacheStatistics stats = CacheManager.getInstance().getStatistics();

      if (!cachingOptions.getStale()) {
        stats.recordRequest(elapsed, (payload != null ? MagicHttpClient.lengthOf(payload) : 0),
            (buf != null ? buf.length : 0));
      }

      if (!cachingOptions.getStale()) {
        ClientManager.getInstance().isDisplayStatisticInformation();
      }
    } catch (RuntimeException e) {
      // the failure is passed on to the caller
      throw e;
    } catch (UnsupportedEncodingException e) {
      throw sneakyThrow(e);
    }
    return buf;
  }

  private byte[] extractErrorResponse(byte[] data) throws UnsupportedEncodingException {

    byte[] ret = null;
    final String errorMsg = "<RIA_ERROR_RESPONSE>";

    if (data.length >= errorMsg.length()) {

      String str = new String(data, 0, errorMsg.length(), Xml.Encoding.UTF_8.toString());

      if (str.startsWith(errorMsg)) {
        ret = Arrays.copyOfRange(data, errorMsg.length(), data.length);
      }
    }
    return ret;
  }

  /*
   * add to the server log (when server logging is on) the amount of data to be transferred to the server via POST
   */
  private static void logTransfer(String msg, Object payload) {
    if (Logger.getInstance().isServerLogging()) {
      if (!StringHelper.isNullOrEmpty(msg)) {
        msg += "; accessing server ...";
      }

      if (payload == null) {
        if (!StringHelper.isNullOrEmpty(msg)) {
          Logger.getInstance().logServer(msg);
        }
      } else {
        // we need to state # of bytes to be transfered
        if (!StringHelper.isNullOrEmpty(msg)) {
          msg += " ";
        }
        msg += "uploading " + MagicHttpClient.lengthOf(payload) + " bytes";
        Logger.getInstance().logServer(msg);
      }
    }
  }

  public static boolean isContextUrl(String url) {
    String contextUrl = "/" + ClientManager.getInstance().getRequester() + "?CTX=";

    return url.toLowerCase(Locale.getDefault()).startsWith(contextUrl.toLowerCase(Locale.getDefault()));
  }

  /** The directory of the application's cache: the offline files and the server files. */
  public static String getAppCacheDirectory() {
    return CoreApplication.getInstance().getCacheDir().getPath();
  }

  /** The directory of the client log sequences, which holds nothing else. */
  public static String getRiaCacheDirectory() {
    File dir = new File(getAppCacheDirectory(), "ria");
    dir.mkdirs();
    return dir.getPath();
  }

  /** The cached file of a file name: under the cache's files directory, lower-cased (the directory itself for ""). */
  public static String getEncryptedFilePath(String fileName) {
    String name = fileName.replace('\\', '/').toLowerCase(Locale.US);
    while (name.startsWith("/")) {
      name = name.substring(1);
    }
    String root = getAppCacheDirectory() + "/files";
    return name.length() == 0 ? root : root + "/" + name;
  }

  /** The cached file of a url: named by its CACHE= entry, else by its host and path. */
  public static String getEncryptedCachePath(String url) {
    String name;
    if (url.indexOf("CACHE=") != -1) {
      Holder<String> entry = new Holder<String>(null);
      parseCacheEntry(url, entry, new Holder<String>(null), new Holder<Boolean>(false));
      name = entry.value.split("[|&]")[0];
    } else {
      int query = url.indexOf('?');
      name = (query == -1 ? url : url.substring(0, query)).replaceFirst("^[A-Za-z]+://", "").replace(':', '_');
    }
    return getEncryptedFilePath(name);
  }

  /** A path of the program's file functions: relative paths are taken in the cache's files directory. */
  public static String resolveCachePath(String path) {
    return path.startsWith("/") ? path : getEncryptedFilePath(path);
  }

  /**
   * Reads the CACHE= parameter of a url, "CACHE=name|lastModified[&ENCRYPTED=N]".
   *
   * @param entry
   *          the url-decoded parameter, as it is sent back to the server
   * @param lastModified
   *          the modification time after '|', or null
   * @param isEncrypted
   *          cleared when the entry is marked ENCRYPTED=N
   */
  public static void parseCacheEntry(String url, Holder<String> entry, Holder<String> lastModified,
      Holder<Boolean> isEncrypted) {
    String value = UrlEncoder.decodeString(url.substring(url.indexOf("CACHE=") + "CACHE=".length()), Xml.Encoding.UTF_8);
    entry.value = value;
    int separator = value.indexOf('|');
    int end = value.indexOf('&', separator + 1);
    lastModified.value = separator == -1 ? null : value.substring(separator + 1, end == -1 ? value.length() : end);
    if (value.indexOf("ENCRYPTED=N") != -1) {
      isEncrypted.value = false;
    }
  }

  private static final String CACHE_LIST = "cachelist";
  private static final String PACKAGE_TIME = "CachedPackageTime";

  private static long getPackageTime() {
    Context context = CoreApplication.getInstance();
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
    } catch (Exception e) {
      return -1;
    }
  }

  /** @return true when the installed package is not the one whose cache assets were copied last */
  public static boolean hasPackageChanged() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getInstance());
    return prefs.getLong(PACKAGE_TIME, 0) != getPackageTime();
  }

  /** @return true when the package holds the list of its cache assets */
  public static boolean hasCacheListAsset() {
    return FileUtils.assetExists(CACHE_LIST);
  }

  /** Copies an asset directory, with its sub-directories, into the cache's files directory. */
  public static void copyAssetsDir(String dir) throws IOException {
    copyAssets(dir.length() + 1, dir);
  }

  private static void copyAssets(int rootLength, String path) throws IOException {
    String[] names = CoreApplication.getInstance().getAssets().list(path);
    if (names == null || names.length == 0) {
      FileUtils.copyAssetToFile(path, getEncryptedFilePath(path.substring(rootLength)));
    } else {
      for (String name : names) {
        copyAssets(rootLength, path + "/" + name);
      }
    }
  }

  /**
   * Gives the copied cache assets the modification times of the cache list, whose lines read
   * "name|dd/MM/yyyy HH:mm:ss", and records the package as copied.
   */
  public static void loadCacheList() throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(
        CoreApplication.getInstance().getAssets().open(CACHE_LIST), "UTF-8"));
    try {
      for (String line; (line = reader.readLine()) != null;) {
        int separator = line.indexOf('|');
        String file = separator == -1 ? null : getEncryptedFilePath(line.substring(0, separator).trim());
        if (file != null && FileUtils.exists(file)) {
          FileUtils.setFileTimestamp(file, line.substring(separator + 1).trim());
        }
      }
    } finally {
      reader.close();
    }
    PreferenceManager.getDefaultSharedPreferences(CoreApplication.getInstance()).edit()
        .putLong(PACKAGE_TIME, getPackageTime()).commit();
  }

  public void storeEntry(String name, String value) {
    store.setExtraHeader(name, value);
  }

  // throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
