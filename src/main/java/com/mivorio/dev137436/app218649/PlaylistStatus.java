package com.mivorio.dev137436.app218649;

/**
 * State of a playlist manager's last job; stored by name() and read back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN, FRESH, STALE, NOT_FOUND, LOADING, EXPANDING, SAVING, EXPANDED, SAVED, ERROR_LOADING,
    ERROR_EXPANDING, ERROR_SAVING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
