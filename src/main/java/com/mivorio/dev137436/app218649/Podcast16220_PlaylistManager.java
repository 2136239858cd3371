/*
 * Runs playlist load, expand, save and cancel requests as an IntentService: onHandleIntent handles
 * each queued action on one worker thread, while onStartCommand sees a cancel at once on the main
 * thread. A loaded or expanded playlist is kept in a static field that getPlaylist and setPlaylist
 * share with the rest of the app. Expanding works on whatever playlist that field holds, so a load
 * or setPlaylist has to come first. Each setStatus call writes the status to a private preferences
 * file, so the static getStatus helpers can read it synchronously from any context. Results and
 * failures go out as broadcasts with the default category, carrying filename, playlist id or
 * status as extras.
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

/**
 * Manages loading, expanding and saving a playlist in a separate thread.
 *
 */
public class Podcast16220_PlaylistManager extends IntentService 
{
// ------------------------------ FIELDS ------------------------------

   private static Playlist playlist;
   /**
    * Store used by the latest load or save, kept in a field so onStartCommand and onDestroy can
    * cancel it from the main thread; hence volatile.
    */
   private volatile Playlist.PlaylistStore loader;
   /**
    * Expander of the current EXPAND request, likewise kept so a cancel from the main thread can
    * stop it mid-expansion.
    */
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set by a CANCEL intent and never cleared in this class, so later LOAD and EXPAND requests to
    * the same instance end as cancelled.
    */
   private volatile boolean cancelled;
   /**
    * In-memory copy of the last status passed to setStatus; it feeds the STATUS extra of
    * broadcasts and the check in onDestroy.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

// --------------------------- CONSTRUCTORS ---------------------------

   public Podcast16220_PlaylistManager()
   {
      // The name is given to the IntentService worker thread that runs onHandleIntent.
      super("Podcast16220_PlaylistManager");
   }

// ------------------------ STATIC METHODS ------------------------

   /**
    * Return the playlist currently held by the manager.
    * @return  The playlist, or null if it's not loaded yet.
    */
   static Playlist getPlaylist()
   {
      // Static, so it is shared by every instance and caller in the process; null until a load, an
      // expand or setPlaylist stores one.
      return playlist;
   }

// -------------------------- OTHER METHODS --------------------------

   /**
    * Load a playlist XML file.
    * @param filename           Filename of XML file.
    * @param maxFileAgeMilliSecs Maximum age of file in millisecs.  If the file is older, it is ignored.
    *                           Zero or any negative value means there is no maximum age.
    * @return   The playlist or null if cannot be loaded.
    */
   private Playlist loadPlaylist(String filename, long maxFileAgeMilliSecs)
   {
      // Stays null unless the file loads without cancel or failure and is recent enough; only the
      // FRESH branch reads a playlist.
      Playlist playlist = null;
      loader = new Playlist.PlaylistStore();
      if (loader != null) {
         try {
            // The time is taken before loading, so a slow load does not add to the file's measured
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled or failed load sets no status here, so the status stays as the caller
            // left it, which is LOADING for a LOAD request.
            if (!loader.isCancelled() && !loader.isFailed()) {
               long fileAge = now - loader.lastModified;
               // Example: with a maximum of 86400000 ms, a file modified two hours earlier has
               // fileAge 7200000 and is FRESH; a lastModified later than now gives a negative age
               // and is STALE.
               if ((maxFileAgeMilliSecs <= 0L) || ((fileAge >= 0L) && (fileAge <= maxFileAgeMilliSecs))) {
                  playlist = loader.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               }
               else {
                  setStatus(PlaylistStatus.STALE);
               }
            }
         } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Return current status of playlist.  This method is sychronous.
    * @param context  Context of caller, for example: "this" in an Activity.
    * @return         Current status of playlist.
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // The file name must match the one setStatus writes, or this would always report UNKNOWN.
      SharedPreferences sp= context.getSharedPreferences(
              "com.mivorio.dev137436.app218649.Podcast16220.PlaylistManager", Context.MODE_PRIVATE);
      // valueOf accepts only exact enum constant names, which is what setStatus stores through
      // name().
      if (sp != null && sp.contains("STATUS"))
         status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

      return status;
   }

   /**
    * Set the playlist programmatically.  Call the getPlaylist method to get the current playlist.
    * @param playlist  The playlist.
    */
   static void setPlaylist(Playlist playlist)
   {
      // Replaces the shared playlist directly, with no status change and no broadcast.
      Podcast16220_PlaylistManager.playlist = playlist;
   }

// -------------------------- OTHER METHODS --------------------------

   /**
    * Save the playlist XML file.
    * @param playlist  Build playlist.
    * @param filename  Filename for playlist.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      // A null playlist, a null filename or an empty filename skips saving and falls through to
      // ERROR_SAVING.
      if (!(playlist == null || filename == null || "".equals(filename))) {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistStore(playlist);
         if (loader != null) {
            try {
               loader.save(this, filename);
               // SAVED is stored before the broadcast, so a receiver that calls getStatus already
               // sees it.
               setStatus(PlaylistStatus.SAVED);
               Intent intent = new Intent();
               intent.setAction("com.mivorio.dev137436.app218649.Podcast16220.PlaylistManager.broadcast.PLAYLIST_SAVED");
               intent.addCategory(Intent.CATEGORY_DEFAULT);
               intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME", filename);
               sendBroadcast(intent);
               // Returning here keeps a successful save from reaching the error status and
               // broadcast below.
               return;
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      // Reached on bad arguments or on an IOException from save.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * Set current status of playlist.
    * @param status  Current status of playlist.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      // Same private preferences file that getStatus reads; commit writes synchronously, so the
      // status is persisted before this method returns.
      SharedPreferences sp= getSharedPreferences("com.mivorio.dev137436.app218649.Podcast16220.PlaylistManager",
              Context.MODE_PRIVATE);
      if (sp != null) {
         SharedPreferences.Editor editor = sp.edit();
         if (editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }

   /**
    * Broadcast an error.
    * @param filename   Filename of playlist.
    * @param playlistId Id of playlist.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev137436.app218649.Podcast16220.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status at the time of the error lets receivers tell which step failed, for example
      // CANCELLED_LOADING versus ERROR_LOADING.
      intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.STATUS", status.name());
      // Filename and playlist id are added only when known: load and save errors pass a filename,
      // expand errors pass a playlist id or nothing.
      if (filename != null)
         intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME", filename);
      if (playlistId != null)
         intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      sendBroadcast(intent);
   }

   /**
    * Returns true if it is currently expanding a playlist's file list.  This method is synchronous.
    * @param context  Context of caller, for example: "this" in an Activity.
    * @return   Returns true if it is currently expanding.
    */
   static boolean isExpanding(ContextWrapper context)
   {
      return (getStatus(context) == PlaylistStatus.EXPANDING);
   }

   /**
    * Returns true if it is currently loading or expanding a playlist.  This method is synchronous.
    * @param context  Context of caller, for example: "this" in an Activity.
    * @return   Returns true if it is currently loading or expanding.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      // The status is read once, so both comparisons test the same stored value.
      PlaylistStatus status = getStatus(context);
      return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
   }

   /**
    * Returns true if it is currently saving or expanding a playlist.  This method is synchronous.
    * @param context  Context of caller, for example: "this" in an Activity.
    * @return   Returns true if it is currently saving or expanding.
    */
   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
   }

   @Override
   public void onDestroy()
   {
      // While saving, the loader is left alone so a save in progress is not cut off; otherwise a
      // pending or running load is marked cancelled.
      if (status != PlaylistStatus.SAVING) {
         if (loader != null) {
            if (loader.isPending() || loader.isRunning()) {
               loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
         }
      }
      // An unfinished expansion is cancelled whatever the status is.
      if (expander != null) {
         if (expander.isPending() || expander.isRunning()) {
            expander.cancel();
         }
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      // Runs on the worker thread, one queued intent at a time, so load, expand and save requests
      // never overlap within one instance.
      if (intent != null) {
         final String action = intent.getAction();
         if ("com.mivorio.dev137436.app218649.Podcast16220.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored first so that isLoadingOrExpanding reports true for the whole
            // load.
            setStatus(PlaylistStatus.LOADING);
            Playlist playlist = null;
            String filename =
                    intent.getStringExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME");
            long maxFileAgeMilliSecs =
                    intent.getLongExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((filename != null) && !"".equals(filename)) {
               playlist = loadPlaylist(filename, maxFileAgeMilliSecs);
               // A cancel counts whether it came through the flag, the loader's state or the
               // expander, and it takes precedence over any loaded result.
               if (cancelled || (loader != null && loader.isCancelled()) ||
                       (expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else {
                  if (playlist != null) {
                     if (playlist != null) {
                        Intent outIntent = new Intent();
                        outIntent.setAction("com.mivorio.dev137436.app218649.Podcast16220.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast so receivers can
                        // fetch it with getPlaylist.
                        Podcast16220_PlaylistManager.playlist = playlist;
                        outIntent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(outIntent);
                     }
                  }
                  else {
                     // A null result without a cancel is reported as not loaded, with the status
                     // naming why, for example STALE, NOT_FOUND or ERROR_LOADING.
                     Intent outIntent = new Intent();
                     outIntent.setAction("com.mivorio.dev137436.app218649.Podcast16220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     outIntent.putExtra(
                             "com.mivorio.dev137436.app218649.PlaylistManager.extra.STATUS", status.name());
                     outIntent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME", filename);
                     sendBroadcast(outIntent);
                  }
               }
            }
            else {
               // A missing or empty filename is reported as an error, not as a not-loaded result.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if ("com.mivorio.dev137436.app218649.Podcast16220.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            // Expansion starts from the playlist already held in the shared field, so a LOAD or
            // setPlaylist must have run before.
            Playlist playlist = Podcast16220_PlaylistManager.playlist;
            if (playlist != null) {
               // The id is captured before expansion so that error broadcasts can name the source
               // playlist.
               String playlistId = playlist.id;
               // Each of the four extras must be a string-array resource id, since each one is
               // passed straight to getStringArray.
               int filesId =
                       intent.getIntExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesId =
                       intent.getIntExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsId =
                       intent.getIntExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesId = intent.getIntExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename =
                       intent.getStringExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME");
               // Saving after expansion needs the SAVE_AFTER_EXPANDING flag, and an empty filename
               // turns it off.
               boolean saveAfterExpanding =
                       (!"".equals(filename)) &&
                               intent.getBooleanExtra(
                                       "com.mivorio.dev137436.app218649.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               // A cancel received earlier stops the request before any expander is created.
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               }
               else {
                  if (playlist != null) {
                     Resources resources = getResources();
                     if (resources != null) {
                        // The expander gets id and title here and description, link, author and
                        // image URL from the source playlist, then builds the new playlist from
                        // the four arrays.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                           String[] files = resources.getStringArray(filesId);
                           String[] titles = resources.getStringArray(titlesId);
                           String[] descriptions = resources.getStringArray(descriptionsId);
                           String[] trackTypes = resources.getStringArray(trackTypesId);
                           expander.description = playlist.description;
                           expander.link = playlist.link;
                           expander.author = playlist.author;
                           expander.imageUrl = playlist.imageUrl;
                           expandedPlaylist =
                                   expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                     }
                  }
               }
               // Checked after expand returns, so a cancel that arrived during expansion wins over
               // any built result.
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else {
                  if (expandedPlaylist != null) {
                     setStatus(PlaylistStatus.EXPANDED);
                     if (expandedPlaylist != null) {
                        Intent outIntent = new Intent();
                        outIntent.setAction("com.mivorio.dev137436.app218649.Podcast16220.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As with loading, the shared playlist is swapped before broadcasting so
                        // receivers see the expanded one.
                        Podcast16220_PlaylistManager.playlist = expandedPlaylist;
                        outIntent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        sendBroadcast(outIntent);
                     }
                     // Saving runs on the same worker thread after the EXPANDED broadcast, moving
                     // the status on to SAVING and then to SAVED or ERROR_SAVING.
                     if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                  }
                  else {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistId);
                  }
               }
            }
            else {
               // No playlist has been loaded or set, so there is nothing to expand and no id to
               // report.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if ("com.mivorio.dev137436.app218649.Podcast16220.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename =
                    intent.getStringExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME");
            // Saves whatever playlist the shared field holds; when it holds none, savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(playlist, filename);
         }
         else if ("com.mivorio.dev137436.app218649.Podcast16220.PlaylistManager.action.CANCEL".equals(action)) {
            // nothing to do here
         }
      }
   }

// ------------------------ CANONICAL METHODS ------------------------

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // This runs on the main thread as the intent arrives, ahead of queued work, so a CANCEL can
      // reach a load or expansion already running on the worker thread.
      if ((intent != null) && "com.mivorio.dev137436.app218649.Podcast16220.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         cancelled = true;
         if (loader != null)
            loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
         if (expander != null)
            expander.cancel();
         stopSelf();
      }
      // Every intent, CANCEL included, is passed on to the IntentService handling.
      return super.onStartCommand(intent, flags, startId);
   }
}
