package com.mivorio.dev137436.app218649;

import android.content.Context;

/**
 * One entry of the audio cache, keyed by the episode's address: its state, whether its file is
 * downloaded, where the file is stored and the saved play position.
 */
public class CacheItem {

    public enum CacheState {
        NONE(R.string.cache_state_none), READY(R.string.cache_state_ready), QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading), DOWNLOADED(R.string.cache_state_downloaded),
        CANCELLED(R.string.cache_state_cancelled), ERROR(R.string.cache_state_error),
        STREAMING(R.string.cache_state_streaming), PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused), STOPPED(R.string.cache_state_stopped);

        private final int textId;

        CacheState(int textId) {
            this.textId = textId;
        }

        /** Text of the status line. */
        public CharSequence getDisplayText(Context context) {
            return context.getText(textId);
        }
    }

    public CacheState state = CacheState.NONE;
    /** True once the file is stored. */
    public boolean downloaded;
    public String filePath = "";
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
