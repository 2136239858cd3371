/*
 * Sets an item's audio file as the device's default ringtone, notification or alarm sound on the
 * IntentService worker thread. onHandleIntent reads the item, the asset folder and the
 * RingtoneManager type, then passes them to copy. copy picks the public folder, opens the source,
 * creates the target through the media store and streams the bytes into it. It returns the
 * media-store address, which becomes the system default for that type. Either way a broadcast
 * follows, whose action is RINGTONE_SET or ERROR.
 */
package com.mivorio.dev137436.app218649;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies an item's audio file (a bundled asset, a local file or a remote address) into the
 * ringtones, notifications or alarms folder for the RingtoneManager type given, and sets it as that
 * sound.
 * Reports RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Keys of the start intent: the item is read as a Parcelable AudioItem, and the folder is used
     * only to build an asset path.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev137436.app218649.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev137436.app218649.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev137436.app218649.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Result actions: the broadcast intent carries one of these two as its action and nothing
     * else.
     */
    public static final String RINGTONE_SET = "com.mivorio.dev137436.app218649.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mivorio.dev137436.app218649.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        // The name labels the worker thread that runs each queued intent in turn.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra falls back to the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR, so a missing item or file path is reported without attempting a copy.
        String result = ERROR;
        if (item != null && item.fileUri != null) {
            try {
                // Any IOException or RuntimeException, from copy or from setting the default,
                // reaches the catch and is reported as ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, copy(item, folder, type));
                result = RINGTONE_SET;
            }
            catch (IOException | RuntimeException e) {
                result = ERROR;
            }
        }
        Intent broadcast = new Intent(result);
        // Receivers match only if their filter lists CATEGORY_DEFAULT, since every category of an
        // intent must appear in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    /** Copies the item's file into the sound type's folder and enters it in the media store. */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        // TYPE_NOTIFICATION goes to the notifications folder and TYPE_ALARM to the alarms folder;
        // any other value, TYPE_RINGTONE included, goes to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // Only the last path segment is used, for example "sounds/tone.mp3" gives "tone.mp3", for
        // remote addresses too.
        String name = new File(item.fileUri).getName();
        // The type is guessed from the file extension; when it is unknown the guess is null, and
        // audio/mpeg is stored instead.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // A flag is set only when the type equals it exactly, so a type outside the three leaves
        // all three flags false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The source is opened before any media-store row is created, so a failure to open it
        // leaves nothing behind.
        InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.fileUri)
                : item.isLocalFile() ? new FileInputStream(item.fileUri)
                : HttpDownloader.openConnection(item.fileUri, "audio/*", null, 30000, 60000).getInputStream();
        Uri uri;
        OutputStream out;
        try {
            // From Android Q the media store chooses the file location from RELATIVE_PATH; older
            // versions need an explicit file path in the DATA column.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the file in the folder and hands out its stream.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            }
            else {
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The mkdirs result is ignored; a folder that already exists is fine.
                target.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                out = new FileOutputStream(target);
            }
        }
        catch (IOException | RuntimeException e) {
            // The finally block below is not reached yet, so the source stream must be closed here
            // before the exception is rethrown.
            in.close();
            throw e;
        }
        try {
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8 KB chunks until read reports the end of the stream.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            // Both streams are closed whether or not the copy succeeded.
            in.close();
            out.close();
        }
        // The returned value is the media-store row's address, not a file path.
        return uri;
    }
}
