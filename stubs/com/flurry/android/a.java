// Stand-in for the analytics service (obfuscated com.flurry.android.a, the agent). No served
// package does this: it keeps a session open and writes each event to the Android log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class a {
    private static final String TAG = "Analytics";
    private static boolean sessionActive;

    private a() {}

    /** Opens the session and tells the listener, once it is active. */
    public static void a(Context context, b listener) {
        if (!sessionActive) {
            sessionActive = true;
            Log.i(TAG, "session started for " + context.getPackageName());
            if (listener != null) {
                listener.a();
            }
        }
    }

    /** Whether the session is open. */
    public static boolean a() {
        return sessionActive;
    }

    public static void a(String event, Map<String, String> params) {
        Log.i(TAG, "event " + event + " " + params);
    }

    public static void a(String name, String value) {
        Log.i(TAG, "session property " + name + "=" + value);
    }

    /** Ends the session. */
    public static void b() {
        sessionActive = false;
        Log.i(TAG, "session ended");
    }
}
