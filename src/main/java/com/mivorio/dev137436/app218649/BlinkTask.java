package com.mivorio.dev137436.app218649;

import android.os.Handler;
import android.os.Looper;

/** Runs a toggle on the main thread every half second between start() and stop(), to blink a view. */
public class BlinkTask {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTask(Runnable toggle) {
        this.toggle = toggle;
    }

    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
