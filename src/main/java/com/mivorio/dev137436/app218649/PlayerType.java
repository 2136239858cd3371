package com.mivorio.dev137436.app218649;

/**
 * How a remote episode is played: streamed, or downloaded into the cache first. Stored by name
 * under the preference DEFAULT_PLAY_MODE.
 */
public enum PlayerType {
    STREAM, DOWNLOAD
}
