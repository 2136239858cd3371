package com.mivorio.dev137436.app218649;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Runs a caller's action once an interstitial is finished or cannot be shown. Also holds shared
 * static audio state.
 */
public abstract class InterstitialHelperBase
{
    boolean enabled = true;

    final public boolean show(Activity activity, Runnable onNextAction)
    {
        // Replaces any earlier action that has not run yet.
        this.pendingAction = onNextAction;           // this is our call back

        // When unavailable, the action runs now and no show is attempted.
        if (getState() == InterstitialState.UNAVAILABLE)           // if unavailable, run the call back instead of trying to show
        {
            runPendingAction();
            AdLoader.interstitialFinished();
            return false;
        }

        boolean didShow = this.showInterstitial(activity);

        // If nothing showed or it is already SHOWN, the action runs now. Otherwise completeIfReady
        // or completeOnDismiss runs it later.
        if (!didShow || getState() == InterstitialState.SHOWN)     // if we failed to show, or are already done, run the call back
        {
            runPendingAction();
            AdLoader.interstitialFinished();
        }

        return didShow;
    }

    protected abstract boolean isAvailable();                   // check if the interstitial is available
    abstract protected int getState();                          // get the interstitial state
    abstract protected boolean isReady(Activity activity);      // check if the interstitial is ready

    protected abstract boolean showInterstitial(Activity parentActivity);     // show the interstitial

    abstract protected void load();                              // starts a new load
    protected void onHidden(){}

    protected final void completeIfReady()
    {
        // interstitialFinished is always called, whether or not the action ran.
        if (getState() == InterstitialState.READY || getState() == InterstitialState.DISMISSED)      // if ready or dismissed, call the call back
            runPendingAction();

        AdLoader.interstitialFinished();
    }

    protected final void completeOnDismiss()
    {
        if (getState() == InterstitialState.DISMISSED)               // run the call back only if the interstitial is dismissed
            runPendingAction();

        AdLoader.interstitialFinished();
    }

    private Runnable pendingAction;

    /**
     * The action runs at most once per show() call.
     */
    private void runPendingAction()
    {
        if (pendingAction != null)
        {
            pendingAction.run();    // run the runnable
            pendingAction = null;   // clear the runnable
        }
    }

    // region Audio state
    static AudioItem pausedItem;

    static boolean isPlaying;
    static boolean resumePending;
    static Context appContext;

    private static AudioServiceReceiver stateReceiver;

    /**
     * Keeps at most one receiver registered. Repeat calls do nothing until
     * unregisterStateReceiver.
     */
    static void registerStateReceiver(Context context)
    {
        if (stateReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterStateReceiver(Context context)
    {
        if (stateReceiver != null)
        {
            try
            {
                context.unregisterReceiver(stateReceiver);
            }
            catch (IllegalArgumentException ex)
            {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(ex.getMessage());
                ex.printStackTrace();
            }
            // Cleared even if unregistering threw, so a later register creates a fresh receiver.
            stateReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null)
            {
                String action = intent.getAction();
                if ("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.STATE");
                    // Enum.valueOf throws if the extra is missing or names no PlaybackState.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state)
                    {
                        case Paused:
                            // Only a pause that arrives while a resume is pending records the
                            // item. The flag is then reset, so later pauses are ignored.
                            if (resumePending)
                            {
                                pausedItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev137436.app218649.extra.CURRENT_ITEM");
                                resumePending = false;
                            }
                            break;
                    }
                }
            }
        }
    }
    // endregion
}
