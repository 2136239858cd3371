/*
 * Background worker that loads the audio cache map from a private app file and broadcasts the
 * result. It reads the whole file as text and parses it as JSON into an AudioCacheMap, which it
 * sends under the AUDIO_CACHE extra with the action LOADED. A file that does not exist yet counts
 * as an empty cache. Any other read or parse failure, or a missing or empty file name, leaves the
 * action at ERROR.
 */
package com.mivorio.dev137436.app218649;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache map from the app's file named by extra.FILENAME and reports LOADED with
 * the map (an empty one when the file does not exist yet) or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public static final String LOADED = "com.mivorio.dev137436.app218649.AudioCacheLoader.broadcast.LOADED";
    public static final String CANCELLED = "com.mivorio.dev137436.app218649.AudioCacheLoader.broadcast.CANCELLED";
    public static final String ERROR = "com.mivorio.dev137436.app218649.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Starts as ERROR and switches to LOADED only once parsing succeeds, so every failure path
        // still sends a broadcast.
        Intent broadcast = new Intent(ERROR);
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheMap cache;
                try {
                    cache = AudioCacheMap.fromJson(new JSONObject(Playlist.readText(openFileInput(filename))));
                }
                catch (FileNotFoundException e) {
                    cache = new AudioCacheMap();
                }
                broadcast.setAction(LOADED);
                broadcast.putExtra("com.mivorio.dev137436.app218649.extra.AUDIO_CACHE", cache);
            }
            catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is echoed back, possibly null, so a receiver can match the reply to its
        // request.
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }
}
