/*
 * Error listener that ignores each error and always reports neither ready nor cancelled.
 */
package com.torrazo.richclient.connection;

import com.torrazo.http.ErrorListener;

public class SilentConnectionHandler implements ErrorListener 
{
	@Override
	public void onError(String url, Exception t) {}
	@Override
	public boolean isReady(){ return false; }
	@Override
	public boolean isCancelled(){ return false; }	
}
