package com.mivorio.dev137436.app218649;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt: banners are never loaded, so the ad layout
 * stays empty.
 */
public final class AdLoader {
    private AdLoader() {}

    public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdPosition position) {
        loadAd(activity, adLayout);
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        // no ad network: nothing to show
    }

    public static void activityStopped(Activity activity) {
        // no ad network: nothing to pause
    }
}
