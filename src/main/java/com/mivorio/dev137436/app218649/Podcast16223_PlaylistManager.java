/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome by broadcast. Each step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so other components can read it through the static isLoading,
 * isSaving and isExpanding helpers. The current playlist lives in a process-wide static field: a
 * successful load or expand replaces it, expand reads it and save writes it out. Expanding
 * therefore needs a playlist to be loaded first or set through setLoadedPlaylist. A cancel intent
 * is acted on in onStartCommand, which sets a flag and cancels whichever store or expander is
 * active.
 */
package com.mivorio.dev137436.app218649;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast16223_PlaylistManager extends IntentService {
	
	private static final String A_PACKAGE_NAME = "com.mivorio.dev137436.app218649.";
	private static final String SHARED_PREFERENCES_NAME = A_PACKAGE_NAME + "Podcast16223.PlaylistManager";
	private static final String SP_STATUS = "STATUS";
public static final String	ACTION_LOAD_PLAYLIST = A_PACKAGE_NAME + "Podcast16223.PlaylistManager.action.LOAD",
							ACTION_EXPAND_PLAYLIST = A_PACKAGE_NAME + "Podcast16223.PlaylistManager.action.EXPAND",
							ACTION_SAVE_PLAYLIST = A_PACKAGE_NAME + "Podcast16223.PlaylistManager.action.SAVE",
							ACTION_CANCEL_PLAYLIST = A_PACKAGE_NAME + "Podcast16223.PlaylistManager.action.CANCEL",
							BCAST_LOADED = A_PACKAGE_NAME + "Podcast16223.PlaylistManager.broadcast.PLAYLIST_LOADED",
							BCAST_NOT_LOADED = A_PACKAGE_NAME + "Podcast16223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
							BCAST_EXPANDED = A_PACKAGE_NAME + "Podcast16223.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
							BCAST_SAVED = A_PACKAGE_NAME + "Podcast16223.PlaylistManager.broadcast.PLAYLIST_SAVED",
							BCAST_ERROR = A_PACKAGE_NAME + "Podcast16223.PlaylistManager.broadcast.ERROR",
							EXTRA_STATUS = A_PACKAGE_NAME + "PlaylistManager.extra.STATUS",
							EXTRA_FILENAME = A_PACKAGE_NAME + "PlaylistManager.extra.FILENAME",
							EXTRA_PLAYLIST_ID = A_PACKAGE_NAME + "PlaylistManager.extra.PLAYLIST_ID",
							EXTRA_FILES_RES_ID = A_PACKAGE_NAME + "PlaylistManager.extra.FILES_RES_ID",
							EXTRA_TITLES_RES_ID = A_PACKAGE_NAME + "PlaylistManager.extra.TITLES_RES_ID",
							EXTRA_DESCRIPTIONS_RES_ID = A_PACKAGE_NAME + "PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							EXTRA_TRACK_TYPES_RES_ID = A_PACKAGE_NAME + "PlaylistManager.extra.TRACK_TYPES_RES_ID",
							EXTRA_MAX_AGE_MILLISECS = A_PACKAGE_NAME + "PlaylistManager.extra.MAX_AGE_MILLISECS",
							EXTRA_SAVE_AFTER_EXPANDING = A_PACKAGE_NAME + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Static, so it is shared by every instance of the service and outlives each one for as long
	 * as the process runs.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Volatile because the worker thread assigns it and onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Once set by a cancel intent it is never reset, so later load or expand intents handled by
	 * this instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last persisted status, used for EXTRA_STATUS in broadcasts and by
	 * onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	public Podcast16223_PlaylistManager() {
		super("Podcast16223_PlaylistManager");
	}
	
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	
	/**
	 * Returns a playlist only when the store loads without cancellation or failure and the file is
	 * young enough; otherwise returns null with the reason left in status. Example: maxAgeMillis
	 * 86400000 and a file last modified two days ago gives age 172800000, so the status is STALE.
	 * A maxAgeMillis of 0 or less turns the age check off.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis){
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistStore();
		if(playlistLoader != null){
			try{
				// Taken before loading so the time spent loading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if(!playlistLoader.isCancelled() && !playlistLoader.isFailed()){
					final long age = now - playlistLoader.lastModified;
					// A negative age means the file's modification time is in the future, and it
					// is treated as stale too.
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)){
						setStatus(PlaylistStatus.STALE);
					}else{
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}else if(playlistLoader.isFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}catch(FileNotFoundException e){
				setStatus(PlaylistStatus.NOT_FOUND);
			}catch(IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored string matches no constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context){
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if(sp != null && sp.contains(SP_STATUS))
			s = PlaylistStatus.valueOf(sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
		return s;
	}


	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}


	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without calling the store. Otherwise the status moves from SAVING to SAVED and BCAST_SAVED
	 * is sent, or to ERROR_SAVING if the store throws.
	 */
	private void savePlaylist(final Playlist playlist, final String filename){
		if(playlist == null || filename == null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}else{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistStore(playlist);
			if(playlistLoader != null){
				try{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(BCAST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				}catch(IOException e){
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}


	/**
	 * commit() writes synchronously, so the new status can be read through getStatus as soon as
	 * this returns.
	 */
	private void setStatus(final PlaylistStatus status){
		this.status = status;
		final SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if(sp != null){
			final SharedPreferences.Editor e = sp.edit();
			if(e != null){
				e.putString(SP_STATUS, status.name());
				e.commit();
			}
		}
	}
	
	
	/**
	 * The current status goes with every error broadcast so receivers can tell the cause apart;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId){
		final Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}


	static boolean isExpanding(final ContextWrapper context){
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}


	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(final ContextWrapper context){
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSaving(final ContextWrapper context){
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}


	@Override
	public void onDestroy() {
		// The store is not cancelled while status is SAVING, so destroying the service does not
		// interrupt a save.
		if(this.status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())){
			playlistExpander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(final Intent intent) {
		if(intent != null){
			final String actionType = intent.getAction();
			if(ACTION_LOAD_PLAYLIST.equals(actionType)){
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}else{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled load is reported
					// as CANCELLED_LOADING even if a playlist came back.
					if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}else if(playlist != null){
						if(playlist != null){
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BCAST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// calling getLoadedPlaylist see the new one.
							loadedPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadedIntent);
						}
					}else{
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BCAST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notLoadedIntent);
					}
				}
			}else if(ACTION_EXPAND_PLAYLIST.equals(actionType)){
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = loadedPlaylist;
				if(playlist == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}else{
					// Taken before expanding so the error broadcasts below still carry the source
					// playlist's id.
					final String id = playlist.id;
					// All four array ids must be supplied: a missing extra gives 0, and
					// getStringArray(0) throws Resources.NotFoundException.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					if(cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}else if(playlist != null){
						final Resources resources = getResources();
						if(resources != null){
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(playlistExpander != null){
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descs = resources.getStringArray(descsId);
								final String[] types = resources.getStringArray(typesId);
								// The expander is created with only the id and title, so the
								// remaining metadata is copied over before expanding.
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.link = playlist.link;
								playlistExpander.imageUrl = playlist.imageUrl;
								newPlaylist = playlistExpander.expand(files, titles, descs, types).build();
							}
						}
					}
					// Cancellation takes precedence over a null result when choosing which failure
					// status to report.
					if(playlistExpander != null && playlistExpander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}else if(newPlaylist == null){
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}else{
						setStatus(PlaylistStatus.EXPANDED);
						if(newPlaylist != null){
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BCAST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = newPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(expandedIntent);
						}
						// Saving runs after the expanded broadcast, so the status goes EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if(save){
							savePlaylist(newPlaylist, filename);
						}
					}
				}
			}else if(ACTION_SAVE_PLAYLIST.equals(actionType)){
				setStatus(PlaylistStatus.SAVING);
				// With no loaded playlist, savePlaylist records ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}else if(ACTION_CANCEL_PLAYLIST.equals(actionType)){
				// Handled in onStartCommand.
			}
		}
	}


	/**
	 * Runs on the main thread even while onHandleIntent is busy, so a cancel reaches the running
	 * store or expander at once instead of waiting in the queue. The cancel intent is still passed
	 * to super and queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if(intent != null){
			final String actionType = intent.getAction();
			if(ACTION_CANCEL_PLAYLIST.equals(actionType)){
				cancelled = true;
				if(playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				if(playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
