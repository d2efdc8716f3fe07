/*
 * Keeps one process-wide instance holding the application context and its ConnectivityManager, and
 * reports whether the active network is connected.
 */
package com.braranix.hoclib.adlib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    private static NetworkUtils instance = null;
    private ConnectivityManager connectivityManager = null;
    private Context context = null;

    public static NetworkUtils getInstance(Context context) {
        // The first caller's context builds the instance; contexts passed on later calls are
        // ignored.
        if (instance == null) {
            instance = new NetworkUtils(context);
        }
        return instance;
    }

    private NetworkUtils(Context context) {
        // The application context outlives any Activity, so the static instance does not hold one.
        this.context = context.getApplicationContext();
        connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isNetworkConnected() {
        if (connectivityManager != null) {
            NetworkInfo netWorkInfo = connectivityManager.getActiveNetworkInfo();
            return netWorkInfo != null && netWorkInfo.isConnected();
        }
        return false;
    }
}
