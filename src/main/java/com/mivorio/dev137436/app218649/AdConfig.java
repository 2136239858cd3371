package com.mivorio.dev137436.app218649;

/** Where a banner goes. */
public final class AdConfig {
    private AdConfig() {}

    public enum AdPosition { CONTENT }
}
