package com.torrazo.richclient.session;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the server files that a lookup (such as a folder browse) gets
 * cached on the client: the server's &lt;cachedFiles&gt; block enables the
 * collecting, and each &lt;cachedFile&gt; in it adds its path.
 */
public class ControlFactory {

    public final List<String> files = new ArrayList<String>();
    private boolean cachingEnabled;

    public void setCachingEnabled(boolean cachingEnabled) {
        this.cachingEnabled = cachingEnabled;
    }

    /**
     * @return true when the server answered the lookup with cached files
     */
    public boolean isOffline() {
        return cachingEnabled;
    }

    public void reset() {
        cachingEnabled = false;
        files.clear();
    }
}
