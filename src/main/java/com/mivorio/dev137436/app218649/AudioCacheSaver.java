/*
 * Background worker that writes an AudioCacheMap, received as a Parcelable extra, to a private app
 * file as UTF-8 JSON text, then broadcasts SAVED or ERROR. MODE_PRIVATE replaces the file's
 * previous contents, so each save stores the whole map.
 */
package com.mivorio.dev137436.app218649;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the audio cache map of the intent to the app's file named by extra.FILENAME and reports
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public static final String SAVED = "com.mivorio.dev137436.app218649.AudioCacheSaver.broadcast.SAVED";
    public static final String CANCELLED = "com.mivorio.dev137436.app218649.AudioCacheSaver.broadcast.CANCELLED";
    public static final String ERROR = "com.mivorio.dev137436.app218649.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev137436.app218649.extra.AUDIO_CACHE");
        // Stays ERROR unless the write completes. A missing file name or map skips writing
        // altogether.
        String result = ERROR;
        if (filename != null && filename.length() > 0 && cache != null) {
            try {
                Writer out = new OutputStreamWriter(openFileOutput(filename, MODE_PRIVATE), "UTF-8");
                try {
                    out.write(cache.toJson().toString());
                }
                finally {
                    // Closed in finally so the file handle is freed even when serialising or
                    // writing throws. The exception then still reaches the catch below, and the
                    // result stays ERROR.
                    out.close();
                }
                result = SAVED;
            }
            catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }
}
