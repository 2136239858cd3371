/*
 * Reports whether the device is connected by asking ConnectivityManager for the active network.
 * Because no Context is passed in, it finds the running Application by calling
 * ActivityThread.currentApplication through reflection. It answers false whenever that lookup or
 * the network query gives nothing.
 */
package com.mivorio.dev137436.app218649;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network connection. Callers pass no Context, so the running
 * application's is used.
 */
public final class NetworkState {
    private NetworkState() {}

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            // Any failure of the reflective call counts as having no application, so isOnline()
            // then answers false.
            return null;
        }
    }

    public static boolean isOnline() {
        Application application = currentApplication();
        if (application == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
