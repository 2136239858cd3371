package com.mivorio.dev137436.app218649;

/** Receives the result of a track-info task on the main thread; a failure is TrackInfo.empty(). */
public interface InfoCallback {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
