package com.torrazo.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torrazo.core.CoreApplication;

/**
 * State of the device's network connection.
 */
public final class Network {

    /** true when the device has a connected network */
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) CoreApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private Network() {
    }
}
