/*
 * Callback for reporting a failed URL and asking about readiness or cancellation.
 */
package com.torrazo.http;

public interface ErrorListener {
    public void onError(String url, Exception exc);
    public boolean isReady();
    public boolean isCancelled();
}
