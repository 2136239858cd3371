package com.mivorio.dev137436.app218649;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags (title, artist, album, year) of a remote audio file off the main thread; the
 * result goes to the callback, a failure as TrackInfo.empty().
 */
public class RemoteTrackInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {
    private final InfoCallback callback;

    public RemoteTrackInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo.Builder()
                    .title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .artist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST))
                    .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .build();
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfoLoaded(trackInfo);
    }
}
