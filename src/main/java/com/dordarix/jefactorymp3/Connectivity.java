package com.dordarix.jefactorymp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network connection. It takes no context of its own: AudioCacheService
 * hands it the application context when it is created.
 */
final class Connectivity {
    static Context context;

    private Connectivity() {
    }

    /**
     * False until a context was handed over, and while no network is connected.
     */
    static boolean isConnected() {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
