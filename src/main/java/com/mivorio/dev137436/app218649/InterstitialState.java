package com.mivorio.dev137436.app218649;

/** States of an interstitial, as InterstitialHelperBase.getState() reports them. */
final class InterstitialState {
    static final int UNAVAILABLE = 0;
    static final int READY = 1;
    static final int SHOWN = 2;
    static final int DISMISSED = 3;

    private InterstitialState() {}
}
