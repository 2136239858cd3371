/*
 * Runs playlist jobs for the app in the background: LOAD reads a playlist file, EXPAND builds a
 * larger playlist from string-array resources, and SAVE writes the current playlist. LOAD, EXPAND
 * and SAVE run one at a time on the IntentService worker thread. CANCEL is caught earlier in
 * onStartCommand on the main thread, where it cancels the loader and expander fields. Every status
 * change is also written to shared preferences, so other components can poll it through the static
 * helpers. The resulting playlist is kept in the static currentPlaylist, and each outcome is
 * announced with a broadcast.
 */
package com.mivorio.dev137436.app218649;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast16226_PlaylistManager extends IntentService {
  /**
   * Shared by every caller in the process. This class replaces it only after a successful load or
   * expansion; setCurrentPlaylist can also replace it.
   */
  private static Playlist currentPlaylist;
  
  /**
   * These fields are volatile because the worker thread writes them while onStartCommand and
   * onDestroy read them on the main thread.
   */
  private volatile Playlist.PlaylistStore loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by CANCEL and never cleared, so any LOAD or EXPAND handled later by this same
   * instance reports cancellation.
   */
  private volatile boolean cancelled;

  public Podcast16226_PlaylistManager() {
    super("Podcast16226_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING, when the file is too
   * old, missing or unreadable. If the store reports it was cancelled or failed, it also returns
   * null and leaves the status as the caller set it. A maxAge of zero or less turns off the age
   * check.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistStore();
    
    if (loader == null) {
      return null;
    }
    
    try {
      // The time is taken before loading, so time spent reading the file is not added to the age.
      long now = System.currentTimeMillis();
      
      loader.load(this, filename);
      
      if (!loader.isCancelled() && !loader.isFailed()) {
        // Example: with the one-day default of 86400000 ms, a file modified 25 hours ago gives an
        // age of 90000000 ms, so the status becomes STALE and no playlist is read. A negative age
        // means lastModified is in the future.
        long age = now - loader.lastModified;

        if (maxAge > 0 &&
            (age < 0 || age > maxAge)) {
          // Expired (or invalid system clock)
          setStatus(PlaylistStatus.STALE);
        } else {
          playlist = loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        }
      }
    } catch (FileNotFoundException fnfe) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    
    return playlist;
  }

  /**
   * Reads the persisted status instead of the instance field, so it works without a reference to
   * the running service. It returns UNKNOWN when nothing has been stored yet. A stored name that
   * matches no constant makes valueOf throw.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences statePrefs = context.getSharedPreferences("com.mivorio.dev137436.app218649.Podcast16226.PlaylistManager", 0);
    if (statePrefs != null) {
      if (statePrefs.contains("STATUS")) {
        status = PlaylistStatus.valueOf(statePrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    
    return status;
  }
  
  /**
   * On success the status ends as SAVED and a PLAYLIST_SAVED broadcast carries the filename. A
   * null playlist, null filename or empty filename skips the write and reports ERROR_SAVING
   * instead.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null ||
        filename == null ||
        "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    
    // SAVING is set before the write so that onDestroy leaves this store alone and does not cancel
    // the save.
    setStatus(PlaylistStatus.SAVING);
    // The loader field now holds this save's store, so a CANCEL that arrives during the save marks
    // this store as cancelled.
    loader = new Playlist.PlaylistStore(playlist);
    
    if (loader == null) {
      return;
    }
    
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      
      // Broadcast message
      Intent playlistSavedIntent = new Intent();
      playlistSavedIntent.setAction("com.mivorio.dev137436.app218649.Podcast16226.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      playlistSavedIntent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME", filename);
      sendBroadcast(playlistSavedIntent);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * commit writes synchronously, so a getStatus call made after this returns already sees the new
   * value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences statePrefs = getSharedPreferences("com.mivorio.dev137436.app218649.Podcast16226.PlaylistManager", 0);
    if (statePrefs != null) {
      SharedPreferences.Editor se = statePrefs.edit();
      if (se != null) {
        se.putString("STATUS", status.name());
        se.commit();
      }
    }
  }
  
  /**
   * The broadcast reads the status field, so callers must call setStatus first for the broadcast
   * to carry the right reason.
   */
  private void broadcastError(String filename, String id) {
    // Broadcast message
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev137436.app218649.Podcast16226.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcastIntent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME", filename);
    }
    if (id != null) {
      broadcastIntent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.PLAYLIST_ID", id);
    }
    sendBroadcast(broadcastIntent);
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING);
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
 
  @Override
  public void onCreate() {
    super.onCreate();
  }
  
  /**
   * A save in progress is left to finish, while a running or pending load or expansion is
   * cancelled.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING &&
        loader != null) {
      if (loader.isRunning() || loader.isPending()) {
        loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
      }
    }
    
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    
    final String action = intent.getAction();
    if ("com.mivorio.dev137436.app218649.Podcast16226.PlaylistManager.action.LOAD".equals(action)) {
      Playlist playlist = null;
      
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME");
      // When the intent has no max-age extra, a load accepts files up to 24 hours old.
      final long maxAge = intent.getLongExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      } else {
        playlist = loadPlaylist(filename, maxAge);
        
        // Cancellation counts if the CANCEL flag is set or if either the loader or the expander
        // reports cancelled.
        if (cancelled ||
            (loader != null &&
            loader.isCancelled()) ||
            (expander != null &&
                expander.isCancelled())) {
          // Cancelled
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else {
          // A null result here carries the status loadPlaylist left, so receivers can tell a stale
          // file from a missing or unreadable one.
          if (playlist == null) {
            // Report why the playlist wasn't loaded
            Intent playlistBroadcastIntent = new Intent();
            playlistBroadcastIntent.setAction("com.mivorio.dev137436.app218649.Podcast16226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistBroadcastIntent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.STATUS", status.name());
            playlistBroadcastIntent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(playlistBroadcastIntent);
          } else {
            if (playlist != null) {
              // Broadcast message
              Intent playlistLoadedIntent = new Intent();
              playlistLoadedIntent.setAction("com.mivorio.dev137436.app218649.Podcast16226.PlaylistManager.broadcast.PLAYLIST_LOADED");
              playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is assigned before sending, so receivers can fetch the new
              // playlist through getCurrentPlaylist.
              currentPlaylist = playlist;
              playlistLoadedIntent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(playlistLoadedIntent);
            }
          }
        }
      }
    } else if ("com.mivorio.dev137436.app218649.Podcast16226.PlaylistManager.action.EXPAND".equals(action)) {
      Playlist playlist = null;
      Playlist current = null;
      
      setStatus(PlaylistStatus.EXPANDING);
      
      // Use a temporary copy of the playlist
      current = currentPlaylist;
      if (current != null) {
        final String playlistId = current.id;
      
        // Each extra is a resource ID for a string array, and it defaults to 0 when absent.
        // Expansion reads all four arrays.
        final int paths = intent.getIntExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILES_RES_ID", 0);
        final int titles = intent.getIntExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.TITLES_RES_ID", 0);
        final int descs = intent.getIntExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        final int types = intent.getIntExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        final String filename = intent.getStringExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME");
        // Saving after expansion needs both the flag and a filename that is not the empty string.
        final boolean save = (!"".equals(filename) &&
            intent.getBooleanExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        
        // The flag is captured once, so the later check reports this early cancellation only once.
        final boolean cancelledBeforeExpand = cancelled;
        if (cancelledBeforeExpand) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, current.id);
        } else {
          if (current != null) {
            Resources res = getResources();
            if (res != null) {
              expander = new Playlist.PlaylistExpander(current.id, current.title);
              if (expander != null) {
                final String[] resPaths = res.getStringArray(paths);
                final String[] resTitles = res.getStringArray(titles);
                final String[] resDescs = res.getStringArray(descs);
                final String[] resTypes = res.getStringArray(types);
                // Playback state is copied from the current playlist, so the expanded playlist
                // keeps its index, position, shuffle mode and repeat mode.
                expander.currentIndex = current.getCurrentIndex();
                expander.position = current.position;
                expander.shuffleMode = current.shuffleMode;
                expander.repeatMode = current.repeatMode;

                playlist = expander.expand(resPaths, resTitles, resDescs, resTypes).build();
              }
            }
          }
        }
        
        // The expander is checked after expand returns, because a CANCEL may have arrived while it
        // was running.
        if (cancelledBeforeExpand) {
          // Already reported above
        } else if (expander != null && expander.isCancelled()) {
          // Cancelled
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          
          broadcastError(null, playlistId);
        } else {
          if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            
            if (playlist != null) {
              // Broadcast message
              Intent playlistExpandedIntent = new Intent();
              playlistExpandedIntent.setAction("com.mivorio.dev137436.app218649.Podcast16226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              playlistExpandedIntent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              sendBroadcast(playlistExpandedIntent);
            }
            
            // savePlaylist sets its own statuses, so with saving turned on the final status is
            // SAVED or ERROR_SAVING, not EXPANDED.
            if (save) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      } else {
        // With no current playlist there is nothing to expand, so the error broadcast carries no
        // playlist ID.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null); // No ID
      }
    } else if ("com.mivorio.dev137436.app218649.Podcast16226.PlaylistManager.action.SAVE".equals(action)) {
      // savePlaylist may replace this status with ERROR_SAVING when currentPlaylist is null or the
      // filename is missing.
      setStatus(PlaylistStatus.SAVING);
      
      String saveFilename = intent.getStringExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME");
      savePlaylist(currentPlaylist, saveFilename);
    } else if ("com.mivorio.dev137436.app218649.Podcast16226.PlaylistManager.action.CANCEL".equals(action)) {
      // Handled in onStartCommand
    }
  }

  /**
   * This runs on the main thread before the intent is queued, so a CANCEL takes effect even while
   * the worker is busy. The CANCEL intent is still queued by super, but onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev137436.app218649.Podcast16226.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        
        if (loader != null) {
          loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        
        if (expander != null) {
          expander.cancel();
        }
        
        // stopSelf ends the service, which leads to onDestroy.
        stopSelf();
      }
    }
    
    return super.onStartCommand(intent, flags, startId);
  }
}
