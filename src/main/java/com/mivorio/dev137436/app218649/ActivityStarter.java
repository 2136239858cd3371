package com.mivorio.dev137436.app218649;

import android.app.Activity;
import android.content.Intent;

/** Starts a screen when run, e.g. once an interstitial is done. */
final class ActivityStarter implements Runnable {
    private final Activity activity;
    private final Intent intent;

    ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
