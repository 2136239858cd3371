/*
 * Runs an Android service that holds an in-memory audio page cache and exposes it through the
 * PageCache interface, using FileDownloader, AudioCacheSaver and AudioCacheLoader as helper
 * services that it starts with intents and hears back from through broadcasts. Downloads are
 * queued in download(), and FileDownloaderReceiver writes each reported stage back into the map as
 * an item state. Every onItemStored call from the map is forwarded as a STATUS_CHANGE broadcast
 * and to the one registered listener. The saving, loading and pendingFile fields track the file in
 * flight for each helper, so that requestCache can save the current file first and load the
 * requested one after the save finishes. Receivers are registered in onCreate and removed in
 * onDestroy, which also saves the map under its current name and then drops it.
 */
package com.mivorio.dev137436.app218649;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements PageCache {

    /**
     * Receives AudioCacheSaver results. For SAVED, CANCELLED and ERROR alike it clears the saving
     * state and then starts any pending load, so a file switch requested through requestCache goes
     * ahead whatever the save outcome.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218649.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFile = intent.getStringExtra(EXTRA_FILENAME);
                // Only the save this service started is acted on. A result for any other name is
                // ignored, as is the save sent from onDestroy after this receiver is gone.
                // Example: savingFile "a.dat" with pendingFile "b.dat" leads to SAVED for "a.dat",
                // then loadCache("b.dat").
                if ((cacheFile != null) && cacheFile.equals(savingFile)) {
                    broadcastSaved(savingFile);
                    saving = false;
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev137436.app218649.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFile = intent.getStringExtra(EXTRA_FILENAME);
                if ((cacheFile != null) && cacheFile.equals(savingFile)) {
                    // The CANCELLED action is shared with load cancellation, so listeners can tell
                    // the two apart only by the filename extra.
                    broadcastCancelled(cacheFile);
                    saving = false;
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev137436.app218649.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFile = intent.getStringExtra(EXTRA_FILENAME);
                if ((cacheFile != null) && cacheFile.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheLoader results. Only LOADED changes which map backs the service;
     * cancellation and error leave the previous map in place.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218649.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFile = intent.getStringExtra(EXTRA_FILENAME);
                // A result whose name is not the file being loaded is ignored, which also drops a
                // late result after loadingFile has been reset.
                if ((cacheFile != null) && cacheFile.equals(loadingFile)) {
                    cacheFileName = cacheFile;
                    // The loaded map replaces the field outright. It therefore needs its own
                    // listener, attached below, because the one added in onCreate belongs to the
                    // previous map.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev137436.app218649.extra.AUDIO_CACHE");
                    if (cacheFile.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    cache.addListener(new PageCache.Listener() {

                        @Override
                        public void onItemStored(String uri, CacheItem.CacheState status) {
                            broadcastStatus(uri, status);
                            if (listener != null) {
                                listener.onItemStored(uri, status);
                            }
                        }
                    });
                    broadcastLoaded(cacheFile);
                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev137436.app218649.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFile = intent.getStringExtra(EXTRA_FILENAME);
                if ((cacheFile != null) && cacheFile.equals(loadingFile)) {
                    broadcastCancelled(cacheFile);
                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev137436.app218649.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFile = intent.getStringExtra(EXTRA_FILENAME);
                if ((cacheFile != null) && cacheFile.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Receives FileDownloader progress and writes it into the map as item states. Only URIs the
     * map already reports as cached are touched, and download() marks a URI QUEUED before starting
     * the downloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218649.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0) && cache.isCached(fromUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.putItemType(fromUri, CacheItem.CacheState.DOWNLOADING);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // The boolean stored under the URI is set true once the file is on disk. deleteItem
            // sets it back to false after removing the file.
            if ("com.mivorio.dev137436.app218649.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0) && cache.isCached(fromUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.putBoolean(fromUri, true);
                    cache.putItemType(fromUri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    broadcastDownloaded(fromUri, toPath, autoPlay);
                }
            }
            else if ("com.mivorio.dev137436.app218649.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Only the item state changes here. This branch sends no broadcast of its own.
                String fromUri =
                    intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0) && cache.isCached(fromUri)) {
                    cache.putItemType(fromUri, CacheItem.CacheState.CANCELLED);
                }
            }
            else if ("com.mivorio.dev137436.app218649.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0) && cache.isCached(fromUri)) {
                    cache.putItemType(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // An error with a message is rebroadcast with the URI and that message.
                    // Without a message it falls back to the generic ERROR, which carries an empty
                    // file extra.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        broadcastError(fromUri, errorMessage);
                    }
                    else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Actions accepted by onStartCommand.
     */
    public static final String ACTION_START = "com.mivorio.dev137436.app218649.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev137436.app218649.AudioCache.action.DELETE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev137436.app218649.AudioCache.action.SET_ITEM";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev137436.app218649.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev137436.app218649.AudioCache.action.LOAD_CACHE";

    /**
     * Extra keys shared with the helper services and with receivers of this service's broadcasts.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app218649.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app218649.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev137436.app218649.extra.AUTOPLAY";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app218649.extra.OVERWRITE";
    public static final String EXTRA_FILE = "com.mivorio.dev137436.app218649.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app218649.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev137436.app218649.extra.STATUS";
    /**
     * Used by onStartCommand when a save or load intent carries no filename or an empty one.
     */
    private static final String DEFAULT_CACHE_FILENAME = "com.mivorio.dev137436.app218649_cache.dat";
    /**
     * Broadcast actions sent by this service, each with CATEGORY_DEFAULT added.
     */
    public static final String ALREADY_IN_CACHE = "com.mivorio.dev137436.app218649.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String DELETED = "com.mivorio.dev137436.app218649.AudioCache.broadcast.DELETED";
    public static final String ERROR = "com.mivorio.dev137436.app218649.AudioCache.broadcast.ERROR";
    public static final String DOWNLOADING = "com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADING";
    public static final String DOWNLOADED = "com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADED";
    public static final String SAVED = "com.mivorio.dev137436.app218649.AudioCache.broadcast.SAVED";
    public static final String CANCELLED = "com.mivorio.dev137436.app218649.AudioCache.broadcast.CANCELLED";
    public static final String STATUS_CHANGE = "com.mivorio.dev137436.app218649.AudioCache.broadcast.STATUS_CHANGE";
    public static final String LOADED = "com.mivorio.dev137436.app218649.AudioCache.broadcast.LOADED";
    /**
     * Name of the file the current map was loaded from. It stays empty until a LOADED result
     * arrives, and while it is empty requestCache loads directly without saving first.
     */
    private String cacheFileName = "";
    private PageCache cache = new AudioCacheMap();

    /**
     * Holds a single listener. addListener replaces it rather than adding another.
     */
    private PageCache.Listener listener;
    private final Handler handler = new Handler();
    /**
     * savingFile and loadingFile are null until onCreate sets them to empty. The comparisons that
     * use them call equals on the other string, so null does not break them.
     */
    private boolean saving;
    private String savingFile;
    private boolean loading;
    private String loadingFile;
    /**
     * Filename to load once the current save ends. Empty means nothing is waiting.
     */
    private String pendingFile = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * This and the other PageCache delegates return fixed defaults once onDestroy has set the map
     * to null: an empty item, empty strings, false, -1 or NONE.
     */
    @Override
    public final CacheItem getItem(String uri) {
        CacheItem result = CacheItem.empty();
        if (cache != null) {
            result = cache.getItem(uri);
        }
        return result;
    }

    @Override
    public final String getStoragePath() {
        String result = "";
        if (cache != null) {
            result = cache.getStoragePath();
        }
        return result;
    }

    /**
     * Replaces any previous listener. Passing null stops forwarding, while STATUS_CHANGE
     * broadcasts still go out.
     */
    @Override
    public final void addListener(PageCache.Listener listener) {
        this.listener = listener;
    }

    @Override
    public final void putInt(String uri, int value) {
        if (cache != null) {
            cache.putInt(uri, value);
        }
    }

    @Override
    public final void putIntWithType(String uri, int value, CacheItem.CacheState status) {
        if (cache != null) {
            cache.putIntWithType(uri, value, status);
        }
    }

    @Override
    public final void putItemType(String uri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.putItemType(uri, status);
        }
    }

    @Override
    public final void putString(String uri, String value) {
        if (cache != null) {
            cache.putString(uri, value);
        }
    }

    @Override
    public final void putBoolean(String uri, boolean value) {
        if (cache != null) {
            cache.putBoolean(uri, value);
        }
    }

    /**
     * Returns true when the file is already available or a download was queued. It returns false
     * for a null or empty URI, a null map, or no network. The downloader is always told not to
     * overwrite; the overwrite argument only decides whether the existing-file shortcut is tried.
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean autoPlay) {
        boolean result = false;
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // Shortcut taken when overwrite is false, isExpired reports true for the URI, and the
            // path stored under it exists. The item is marked READY and ALREADY_IN_CACHE goes out
            // without any network use.
            if (!overwrite && cache.isExpired(fromUri)) {
                String fileName = cache.getString(fromUri);
                if (new File(fileName).exists()) {
                    cache.putItemType(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, fileName, autoPlay);
                    return true;
                }
            }
            // When offline, nothing is queued and the result stays false.
            if (NetworkState.isOnline()) {
                result = true;
                // QUEUED is set before the downloader starts, so the isCached checks in
                // FileDownloaderReceiver accept its later broadcasts for this URI.
                cache.putItemType(fromUri, CacheItem.CacheState.QUEUED);
                File dir = new File(cache.getStoragePath());
                // Creates the storage directory so the downloader has a place to write. The result
                // is ignored, and an existing directory is fine.
                dir.mkdirs();
                String url = cache.getFilePath(fromUri);
                // The file path for the URI is stored under it and then read back on the next
                // lines as the download target path.
                cache.putString(fromUri, url);
                Intent downloader = new Intent(AudioCacheService.this, FileDownloader.class);
                downloader.putExtra(EXTRA_FROM_URI, fromUri);
                downloader.putExtra(EXTRA_TO_PATH, cache.getString(fromUri));
                downloader.putExtra("com.mivorio.dev137436.app218649.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra(EXTRA_AUTOPLAY, autoPlay);
                downloader.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> errors = new ArrayList<String>();
                errors.add("text/html");
                downloader.putStringArrayListExtra("com.mivorio.dev137436.app218649.extra.UNACCEPTABLE_MIME_TYPES", errors);
                startService(downloader);
            }
        }
        return result;
    }

    /**
     * Carries the same extras as a DOWNLOADED broadcast, so a receiver can handle a cache hit the
     * same way as a finished download.
     */
    void broadcastAlreadyInCache(String fromUri, String toPath, boolean autoPlay) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(broadcastIntent);
    }

    /**
     * The state is sent as its enum name, so receivers can turn it back with
     * CacheItem.CacheState.valueOf.
     */
    void broadcastStatus(String uri, CacheItem.CacheState status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILE, uri);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Three ERROR overloads share one action. This one and the single-file one set EXTRA_FILE,
     * while the two-argument one sets EXTRA_FROM_URI and EXTRA_ERROR_MESSAGE instead.
     */
    void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        sendBroadcast(broadcastIntent);
    }

    @Override
    public final boolean isCached(String uri) {
        boolean result = false;
        if (cache != null) {
            result = cache.isCached(uri);
        }
        return result;
    }

    @Override
    public final boolean isExpired(String uri) {
        boolean result = false;
        if (cache != null) {
            result = cache.isExpired(uri);
        }
        return result;
    }

    @Override
    public final int getInt(String uri) {
        int result = -1;
        if (cache != null) {
            result = cache.getInt(uri);
        }
        return result;
    }

    @Override
    public final CacheItem.CacheState getItemType(String uri) {
        CacheItem.CacheState result = CacheItem.CacheState.NONE;
        if (cache != null) {
            result = cache.getItemType(uri);
        }
        return result;
    }

    @Override
    public final String getString(String uri) {
        String result = "";
        if (cache != null) {
            result = cache.getString(uri);
        }
        return result;
    }

    @Override
    public final String getFilePath(String filename) {
        String result = "";
        if (cache != null) {
            result = cache.getFilePath(filename);
        }
        return result;
    }

    @Override
    public final String getUrl(String remoteFilePath) {
        String result = "";
        if (cache != null) {
            result = cache.getUrl(remoteFilePath);
        }
        return result;
    }

    /**
     * Sends the whole map, parceled into the intent, to AudioCacheSaver. The cast requires the
     * field to hold an AudioCacheMap. A repeat request for the file already being saved is
     * dropped. savingFile is set before the service starts so the matching SAVED result is
     * recognised.
     */
    void saveCache(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if ((cache != null) && !filename.equals(savingFile)) {
                Intent saver = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                saver.putExtra("com.mivorio.dev137436.app218649.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                saver.putExtra(EXTRA_FILENAME, filename);
                saving = true;
                savingFile = filename;
                startService(saver);
            }
        }
    }

    /**
     * Asks AudioCacheLoader to read the file. The current map stays in use until LOADED arrives. A
     * repeat request for the file already loading is dropped.
     */
    void loadCache(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if ((cache != null) && !filename.equals(loadingFile)) {
                Intent loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loader.putExtra(EXTRA_FILENAME, filename);
                loading = true;
                loadingFile = filename;
                startService(loader);
                // Starting the pending file's load consumes the pending request.
                if (filename.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * The filename must not be null, because its length is read directly. Example: with
     * cacheFileName "a.dat", requesting "b.dat" saves "a.dat" and leaves "b.dat" pending.
     * Requesting "a.dat" again only clears any pending file. With no file loaded yet, the load
     * starts at once.
     */
    public final void requestCache(String filename) {
        if (filename.length() > 0) {
            if ((cacheFileName == null) || (cacheFileName.length() == 0)) {
                loadCache(filename);
            }
            else if (!filename.equals(cacheFileName)) {
                pendingFile = filename;
                saveCache(cacheFileName);
            }
            else {
                pendingFile = "";
            }
        }
    }

    /**
     * Sends a cancel only for an item in the DOWNLOADING state. The outcome comes back through
     * FileDownloader's CANCELLED broadcast, which sets the item to CANCELLED.
     */
    public final void cancelDownload(String uri) {
        if ((cache != null) && (uri != null) && (uri.length() > 0)) {
            CacheItem.CacheState status = cache.getItemType(uri);
            if (status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev137436.app218649.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever isExpired reports true for the URI. The actual deletion runs
     * asynchronously in DeleteTask, so its success or failure is reported only by the DELETED or
     * ERROR broadcast.
     */
    public final boolean deleteItem(final String fromUri) {
        boolean result = false;
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (cache.isExpired(fromUri)) {
                result = true;
                final String toPath = cache.getString(fromUri);
                if ((toPath != null) && (toPath.length() > 0)) {
                    if (new File(toPath).exists()) {
                        // On success the callback clears the on-disk flag and resets the item to
                        // READY, the same as the missing-file branch below. It then broadcasts
                        // DELETED with the removed path.
                        DeleteTask deleteTask = new DeleteTask(new DeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean deleted) {
                                if (deleted) {
                                    cache.putBoolean(fromUri, false);
                                    cache.putItemType(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, toPath);
                                }
                                else {
                                    // Here getString resolves to Context.getString(int,
                                    // Object...), which formats the resource with the path, not to
                                    // this class's PageCache getString(String).
                                    broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                }
                            }
                        });
                        deleteTask.execute(new String[]{toPath});
                    }
                    else {
                        // A stored path whose file is already gone is reset in the map without a
                        // broadcast.
                        cache.putBoolean(fromUri, false);
                        cache.putItemType(fromUri, CacheItem.CacheState.READY);
                    }
                }
            }
        }
        return result;
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(broadcastIntent);
    }

    void broadcastError(String file) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, file);
        sendBroadcast(broadcastIntent);
    }

    void broadcastError(String fromUri, String error) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        sendBroadcast(broadcastIntent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(broadcastIntent);
    }

    void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }

    void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(broadcastIntent);
    }

    void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }

    void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Each bind returns a binder wrapping this instance, so bound clients call the service's
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The map created at field initialisation is kept. A new one is made only if the field is null
     * or holds the shared empty cache.
     */
    @Override
    public void onCreate() {
        if ((cache == null) || (cache == AudioCacheMap.EMPTY_CACHE)) {
            cache = new AudioCacheMap();
        }
        // Relays every item store to the STATUS_CHANGE broadcast and then to the external
        // listener, which may be null.
        cache.addListener(new PageCache.Listener() {

            @Override
            public void onItemStored(String uri, CacheItem.CacheState status) {
                broadcastStatus(uri, status);
                if (listener != null) {
                    listener.onItemStored(uri, status);
                }
            }
        });
        // Each receiver is registered at most once. Its filter includes CATEGORY_DEFAULT, so it
        // matches broadcasts that add that category.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218649.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app218649.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app218649.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app218649.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218649.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app218649.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app218649.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerReceiver(saverReceiver, filter);
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218649.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app218649.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app218649.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * Receivers are removed before the final save, so the save's own result is never heard here.
     * saveCache must run before the map is set to null because it needs the map. With an empty
     * cacheFileName, nothing is saved.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // savingFile was just reset to empty, so this save is not dropped as a repeat of one
        // already in progress.
        saveCache(cacheFileName);
        if (cache != null) {
            cache.addListener(null);
        }
        cache = null;
    }

    /**
     * The action is read without a null check, so every start intent must carry one.
     * START_NOT_STICKY keeps the system from recreating the service with a null intent after it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // ACTION_START does no work here beyond starting the service, which runs onCreate if the
        // service was not already running.
        if (action.equals(ACTION_START)) {
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            // A save or load without a filename falls back to DEFAULT_CACHE_FILENAME.
            String cacheName = intent.getStringExtra(EXTRA_FILENAME);
            if ((cacheName == null) || (cacheName.length() == 0)) {
                cacheName = DEFAULT_CACHE_FILENAME;
            }
            saveCache(cacheName);
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String cacheName = intent.getStringExtra(EXTRA_FILENAME);
            if ((cacheName == null) || (cacheName.length() == 0)) {
                cacheName = DEFAULT_CACHE_FILENAME;
            }
            loadCache(cacheName);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            // The download and delete actions reuse the public methods, so the null and empty URI
            // checks there apply to these intents too.
            String mediaUrl = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            download(mediaUrl, overwrite, autoPlay);
        }
        else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(uri);
        }
        return Service.START_NOT_STICKY;
    }
}
