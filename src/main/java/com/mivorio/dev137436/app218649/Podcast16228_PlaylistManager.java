/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a broadcast carrying a filename or playlist id plus the
 * status name. Load reads a stored file through Playlist.PlaylistStore and rejects it when it is
 * older than a maximum age. Expand rebuilds the current playlist from four string-array resources
 * with Playlist.PlaylistExpander and can save the result right after, while save writes the
 * current playlist. The loaded or expanded playlist is kept in a static field that other classes
 * read and set. Status is copied into private SharedPreferences so any ContextWrapper can query it
 * statically, and a cancel intent handled on the main thread flags the running store or expander.
 */
package com.mivorio.dev137436.app218649;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast16228_PlaylistManager extends IntentService
{
    /**
     * In-memory copy of the last status passed to setStatus, read by broadcastError and onDestroy.
     * It is volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent on the main thread and checked by the load and expand branches;
     * nothing shown resets it, so later load and expand requests handled by this instance also
     * report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Store of the most recent load or save, replaced on each one, and kept in a field so
     * onStartCommand and onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * Expander of the most recent expand, kept in a field for the same cross-thread cancellation.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;


    /**
     * Playlist shared with the rest of the app: set after a successful load or expand and used as
     * the input of expand and save. Because it is static, it outlives this service instance.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the status written by setStatus, so callers outside the service can query it without
     * binding. Returns UNKNOWN when the preference file has no STATUS entry. The stored string
     * must be a PlaylistStatus constant name, because valueOf throws IllegalArgumentException for
     * anything else.
     */
    static PlaylistStatus getStatus(ContextWrapper ctxWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences statusPrefs = ctxWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains(PREF_STATUS))
        {
            result = PlaylistStatus.valueOf(statusPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper ctxWrapper)
    {
        return (getStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Groups two statuses: true for LOADING or EXPANDING, and false for end states such as FRESH
     * or EXPANDED; isSavingOrExpanding does the same for SAVING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper)
    {
        PlaylistStatus status = getStatus(ctxWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
    {
        PlaylistStatus status = getStatus(ctxWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist currPlaylist)
    {
        currentPlaylist = currPlaylist;
    }

    private static final String SHARED_PREFS_NAME = "com.mivorio.dev137436.app218649.Podcast16228.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Updates the in-memory status and persists its name with a synchronous commit, so the write
     * has finished when this returns and a getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences statusPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null)
        {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }


    /**
     * Intent actions accepted by onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev137436.app218649.Podcast16228.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev137436.app218649.Podcast16228.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev137436.app218649.Podcast16228.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev137436.app218649.Podcast16228.PlaylistManager.action.CANCEL";

    /**
     * Extras read from request intents; FILENAME is also put on the outgoing load, save and error
     * broadcasts.
     */
    private static final String EXTRA_FILENAME  = "com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.mivorio.dev137436.app218649.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPAND = "com.mivorio.dev137436.app218649.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Resource ids of the four string arrays that the expander combines; a missing extra reads as
     * 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app218649.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app218649.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app218649.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app218649.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Actions of the result broadcasts, each sent with CATEGORY_DEFAULT.
     */
    static final String BROADCAST_ERROR = "com.mivorio.dev137436.app218649.Podcast16228.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app218649.Podcast16228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app218649.Podcast16228.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app218649.Podcast16228.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app218649.Podcast16228.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Extras set on those broadcasts: PLAYLIST_ID for expand results and expand errors, and STATUS
     * with the PlaylistStatus name.
     */
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app218649.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev137436.app218649.PlaylistManager.extra.STATUS";


    public Podcast16228_PlaylistManager()
    {
        // The name given to IntentService is used for its worker thread.
        super("Podcast16228_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (playlistStore != null)
                {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }

                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }
        // Every intent is queued for the worker thread, including cancel, which then reaches the
        // empty CANCEL branch of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistStore != null)
            {
                if (playlistStore.isPending() || playlistStore.isRunning())
                {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null)
        {
            if (playlistExpander.isRunning() || playlistExpander.isPending())
            {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 86400000 ms, which is 24 hours. A value of 0 or less
                // turns off the age check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after loading and wins over any result, so a
                    // playlist read before the cancel is dropped and CANCELLED_LOADING is reported
                    // instead.
                    if (cancelled ||
                        (playlistStore != null && playlistStore.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent bdcstIntent = new Intent();
                            bdcstIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bdcstIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current playlist before the
                            // broadcast goes out, so receivers can fetch it with
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            bdcstIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(bdcstIntent);
                        }
                    }
                    else
                    {
                        // No playlist and no cancel: the status that loadPlaylist left, such as
                        // STALE or NOT_FOUND, travels in the broadcast so receivers can tell why
                        // nothing was loaded.
                        Intent bdcstIntent = new Intent();
                        bdcstIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bdcstIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bdcstIntent.putExtra(EXTRA_STATUS, status.name());
                        bdcstIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(bdcstIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expands whatever playlist the last load or expand left in the shared field. With
                // none, it ends with ERROR_EXPANDING and a null playlist id.
                final Playlist unexpandedPlaylist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (unexpandedPlaylist != null)
                {
                    playlistId = unexpandedPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A missing extra gives null, which is not
                    // equal to the empty string, so doSave then depends only on SAVE_AFTER_EXPAND,
                    // and savePlaylist rejects the null name with ERROR_SAVING.
                    final boolean overwrite = !"".equals(filename);
                    final boolean doSave = overwrite && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);

                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    }
                    else if (unexpandedPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before expanding, so a cancel from
                            // onStartCommand can reach it mid-expand.
                            playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,
                                                                             unexpandedPlaylist.title);
                            if (playlistExpander != null)
                            {
                                // getStringArray throws Resources.NotFoundException for an id with
                                // no array, and the default id 0 is never valid.
                                final String[] fileNames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the source playlist's title, author, album and
                                // description onto the expander, so the built playlist keeps them.
                                final Playlist.PlaylistExpander expander = playlistExpander;
                                expander.title = unexpandedPlaylist.title;
                                expander.author = unexpandedPlaylist.author;
                                expander.album = unexpandedPlaylist.album;
                                expander.description = unexpandedPlaylist.description;
                                expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes)
                                                           .build();
                            }
                        }
                    }

                    // A cancel during the expand takes precedence over a built result.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null)
                        {
                            Intent bdcstIntent = new Intent();
                            bdcstIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bdcstIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast.
                            currentPlaylist = expandedPlaylist;
                            bdcstIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(bdcstIntent);
                        }

                        // Saving runs only after the EXPANDED broadcast, and moves the status on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (doSave)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves the shared current playlist. savePlaylist sets SAVING again and reports
                // ERROR_SAVING when there is no playlist or no filename.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Loads the named file through a new store and returns the playlist only when the load was
     * neither cancelled nor failed and the file is fresh; otherwise it returns null and leaves the
     * reason in status. A cancelled store returns null without changing status, which stays
     * LOADING until the caller's cancel check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist result = null;

        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null)
        {
            try
            {
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                final long currTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed())
                {
                    final long loadTime = playlistStore.lastModified;
                    // Age is now minus the store's lastModified. Example: with the default maximum
                    // of 86400000, a file modified 90000000 ms ago is STALE. A lastModified in the
                    // future gives a negative age, which is also STALE.
                    final long age = (currTime - loadTime);

                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistStore.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // A missing file gets its own NOT_FOUND status instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes the playlist with a new store that replaces the field, so cancel and onDestroy act on
     * this save. A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename)
    {
        if (playlistToSave != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            playlistStore = new Playlist.PlaylistStore(playlistToSave);
            if (playlistStore != null)
            {
                try
                {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent bdcstIntent = new Intent();
                    bdcstIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    bdcstIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bdcstIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(bdcstIntent);

                    // Returning here skips the error reporting at the end.
                    return;
                }
                catch (IOException exc)
                {
                    exc.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the ERROR broadcast with the current status name, so the failing status must be set
     * before the call. Filename and playlist id are added only when non-null: load and save errors
     * carry a filename, and expand errors carry a playlist id.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent bdcstIntent = new Intent();
        bdcstIntent.setAction(BROADCAST_ERROR);
        bdcstIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bdcstIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            bdcstIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            bdcstIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(bdcstIntent);
    }
}
