package com.mivorio.dev137436.app218649;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * PLACEHOLDER of the data branch, only so that Playlist.playbackState compiles: the playback
 * branch owns AudioService, and its file replaces this one whole when the branches are merged.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
