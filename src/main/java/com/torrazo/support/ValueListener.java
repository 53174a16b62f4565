package com.torrazo.support;

import com.prirara.java.elemnts.NameValueList;

/**
 * Delegate that is used when XML values are read by the reader for the
 * listeners
 * 
 */
public interface ValueListener {
	
	/**
	 * Receives the path of each value read, the value, and the properties read with it.
	 */
	void onValue(String valuePath, String value, NameValueList props);
}
