/*
 * Holds the server URL, project name, session id and license key, which loadSettings fills from
 * the client manager's resource strings.
 */
package com.torrazo.richclient.communication;

import com.torrazo.richclient.ClientManager;
import com.torrazo.support.LabelKeys;

import org.apache.http.HttpException;

public class ConnectionSettings {
  private String serverUrl;
  private String projectName;
  private String sessionId;
  private String licenseKey;

  /**
   * Reads the four values in order, so when one read fails the fields before it keep their new
   * values and the later ones keep their old ones; only an HttpException reaches the caller.
   */
  public final void loadSettings() {
    try {
      serverUrl = ClientManager.getInstance().getResourceString(LabelKeys.SERVER_URL);
      projectName = ClientManager.getInstance().getResourceString(LabelKeys.PROJECT_NAME);
      sessionId = ClientManager.getInstance().getResourceString(LabelKeys.SESSION_ID);
      licenseKey = ClientManager.getInstance().getResourceString(LabelKeys.LICENSE_KEY);
    } catch (Exception ex) {
      // only an HttpException is passed on, other failures are ignored
      if (ex instanceof HttpException) {
        throw sneakyThrow(ex);
      }
    }
  }

  // throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
