package com.mivorio.dev137436.app218649;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt: banners are never loaded, so the ad layout
 * stays empty, and an interstitial is never available, so the action waiting on it runs at once.
 */
public final class AdLoader {
    /** The interstitial of the stand-in network: never loaded, so never available. */
    private static final class UnavailableInterstitial extends InterstitialHelperBase {
        @Override
        protected boolean isAvailable() {
            return false;
        }

        @Override
        protected int getState() {
            return InterstitialState.UNAVAILABLE;
        }

        @Override
        protected boolean isReady(Activity activity) {
            return false;
        }

        @Override
        protected boolean showInterstitial(Activity parentActivity) {
            return false;
        }

        @Override
        protected void load() {
            // no ad network: nothing to load
        }
    }

    private static final InterstitialHelperBase interstitial = new UnavailableInterstitial();

    private AdLoader() {}

    /** Shows an interstitial, then runs next (at once when none can show). */
    public static boolean showInterstitial(Activity activity, Runnable next) {
        return interstitial.show(activity, next);
    }

    /** A list screen came back: a new interstitial is loaded for its next show. */
    public static void onActivityRestarted() {
        interstitial.load();
    }

    /** An interstitial is done (shown or not): the next one is loaded. */
    public static void interstitialFinished() {
        interstitial.load();
    }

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
