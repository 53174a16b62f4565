/*
 * Static registry of optional callbacks that the HTTP layer reads settings from and reports
 * traffic to. Every field is public and starts null, so callers install implementations by
 * assigning them directly. Each accessor checks its field and falls back to a fixed default when
 * nothing is installed. The defaults are a 5000 ms timeout, an empty session id and user agent, a
 * connected state of true, an elapsed time of 0 and a null resolved URL. Each notify method does
 * nothing when its listener is unset, and NetworkEventListener and ConnectionListener declare no
 * methods and are never read here.
 */
package com.torrazo.http;

import org.apache.http.HttpResponse;

public final class HttpSessionHub {

    public static TimeoutProvider timeoutProvider;
    public static TransferListener transferListener;
    public static SessionCounterListener sessionCounterListener;
    public static ResponseListener responseListener;
    public static UrlResolver urlResolver;
    public static SessionIdProvider sessionIdProvider;
    public static ConnectionChecker connectionChecker;
    public static NetworkEventListener networkEventListener;
    public static ConnectionListener connectionListener;
    public static UserAgentProvider userAgentProvider;
    public static TimeSource timeSource;

    /**
     * MagicHttpClient.sendWithRetries uses this value both as the connection timeout and as the
     * whole retry window, so the 5000 default also caps retrying at about five seconds.
     */
    public static int getTimeout() {
        return HttpSessionHub.timeoutProvider != null
                ? HttpSessionHub.timeoutProvider.getTimeout()
                : 5000;
    }

    public static void notifyTransfer(long written, long read) {
        if (HttpSessionHub.transferListener != null)
            HttpSessionHub.transferListener.onTransfer(written, read);
    }

    public static void notifyResponse(HttpResponse response) {
        if (HttpSessionHub.responseListener != null)
            HttpSessionHub.responseListener.onResponse(response);
    }

    /**
     * Returns null when no resolver is installed; MagicHttpClient asks for the key "RSACookies"
     * here, so without a resolver no saved cookies are loaded.
     */
    public static String resolveUrl(String sourceUrl) {
        return HttpSessionHub.urlResolver != null
                ? HttpSessionHub.urlResolver.resolve(sourceUrl)
                : null;
    }

    public static String getSessionId() {
        return HttpSessionHub.sessionIdProvider != null
                ? HttpSessionHub.sessionIdProvider.getSessionId()
                : "";
    }

    /**
     * Defaulting to true makes MagicHttpClient log "-" instead of the request host when no checker
     * is installed.
     */
    public static boolean isConnected() {
        return HttpSessionHub.connectionChecker != null
                ? HttpSessionHub.connectionChecker.isConnected()
                : true;
    }

    public static String getUserAgent() {
        return HttpSessionHub.userAgentProvider != null
                ? HttpSessionHub.userAgentProvider.getUserAgent()
                : "";
    }

    public static long getElapsed() {
        return HttpSessionHub.timeSource != null
                ? HttpSessionHub.timeSource.now()
                : 0;
    }

    public static void notifySessionCounter(long sessionCounter) {
        if (HttpSessionHub.sessionCounterListener != null)
            HttpSessionHub.sessionCounterListener.onSessionCounter(sessionCounter);
    }

    public interface NetworkEventListener {}
    public interface TimeSource {
        long now();
    }
    public interface ConnectionListener {}
    public interface SessionCounterListener {
        void onSessionCounter(long sessionCounter);
    }
    public interface UserAgentProvider {
        String getUserAgent();
    }
    public interface ResponseListener {
        void onResponse(HttpResponse response);
    }
    public interface TimeoutProvider {
        int getTimeout();
    }
    public interface TransferListener {
        void onTransfer(long written, long read);
    }
    public interface UrlResolver {
        String resolve(String sourceUrl);
    }
    public interface SessionIdProvider {
        String getSessionId();
    }
    public interface ConnectionChecker {
        boolean isConnected();
    }
}
