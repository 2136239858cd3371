package com.mivorio.dev137436.app218649;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs each queued intent on one worker thread, one at a time. The status is also
 * persisted so the static checks and other instances can read it.
 */
public class Podcast16221_PlaylistManager extends IntentService {
	/**
	 * Constant used to retrieve persisted status from SharedPreferences
	 */
	private static final String PERSISTED_STATUS_KEY = "STATUS";
	
	/**
	 * Persisted status value for default unknown status.
	 */
	public static final String PERSISTED_STATUS_UNKNOWN = "UNKNOWN";
	
	/**
	 * Constant broadcast action name for playlist loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev137436.app218649.Podcast16221.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action name for playlist not loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev137436.app218649.Podcast16221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast action name for playlist expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev137436.app218649.Podcast16221.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast action name for playlist saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev137436.app218649.Podcast16221.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast action for error.
	 */
	public static final String BROADCAST_ERROR =
			"com.mivorio.dev137436.app218649.Podcast16221.PlaylistManager.broadcast.ERROR";

	/**
	 * Action name for load playlist intent.
	 */
	public static final String ACTION_LOAD =
			"com.mivorio.dev137436.app218649.Podcast16221.PlaylistManager.action.LOAD";

	/**
	 * Action name for expand playlist intent.
	 */
	public static final String ACTION_EXPAND =
			"com.mivorio.dev137436.app218649.Podcast16221.PlaylistManager.action.EXPAND";
	
	/**
	 * Action name for save playlist intent.
	 */
	public static final String ACTION_SAVE =
			"com.mivorio.dev137436.app218649.Podcast16221.PlaylistManager.action.SAVE";
	
	/**
	 * Action name for cancel playlist load/expand.
	 */
	public static final String ACTION_CANCEL =
			"com.mivorio.dev137436.app218649.Podcast16221.PlaylistManager.action.CANCEL";

	
	/**
	 * Intent extra name for filename of playlist to load or save.
	 */
	public static final String EXTRA_FILENAME =
			"com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME";
	
	/**
	 * Intent extra name for resource id of files string array.
	 */
	public static final String EXTRA_FILES_RES =
			"com.mivorio.dev137436.app218649.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra id name for resource id of titles string array.
	 */
	public static final String EXTRA_TITLES_RES =
			"com.mivorio.dev137436.app218649.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra id name for resource id of descriptions string array.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES =
			"com.mivorio.dev137436.app218649.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Extra id name for resource id of track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES =
			"com.mivorio.dev137436.app218649.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Extra name for save after expanding.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev137436.app218649.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Long extra in milliseconds. Zero or a negative value turns off the age check in
	 * loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev137436.app218649.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extra name for playlist id.
	 */
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev137436.app218649.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Extra name for playlist status (for broadcasts).
	 */
	public static final String EXTRA_STATUS =
			"com.mivorio.dev137436.app218649.PlaylistManager.extra.STATUS";
	
	/**
	 * Preference file name for saving status.
	 */
	private static final String PREFERENCES_FILENAME =
			"com.mivorio.dev137436.app218649.Podcast16221.PlaylistManager";
	
	/**
	 * Static variable holding current playlist; make it static so it persists across instantiations of the service
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Loader performing load or save of current playlist.
	 */
	private volatile Playlist.PlaylistStore loader;
	
	/**
	 * Expander performing expansion of current playlist.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Current status of loading.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Current cancelled status of load/expand.
	 */
	private volatile boolean cancelled;
	

	/**
	 * Default constructor.
	 */
	public Podcast16221_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super("Podcast16221_PlaylistManager");	
	}
	
	/**
	 * @return current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Set the current playlist variable.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Get the stored status.  This might have been set by another instance of this service.
	 * 
	 * @return saved status
	 */
	static PlaylistStatus getSavedStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// retrieve persisted status
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PERSISTED_STATUS_KEY)) {
			String statusString = prefs.getString(PERSISTED_STATUS_KEY, PERSISTED_STATUS_UNKNOWN);
			// Only setStatus writes this key, using name(), so valueOf maps it back to the same
			// constant.
			status = PlaylistStatus.valueOf(statusString);
		}
		
		return status;
	}
	
	/**
	 * @return true if status is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted value, not the field, so the result follows whichever instance last
		// called setStatus.
		return (getSavedStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @return true if loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getSavedStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @return true if saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getSavedStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Load a playlist from file.
	 * 
	 * @param filename - filename of playlist
	 * @param maxAge - maximum age of stored playlist
	 * 
	 * @return loaded playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		// create a loader
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// now is taken before loading, so the time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				
				// attempt to load playlist
				loader.load(this, filename);
				// On cancel or failure the status is left as it was and null is returned.
				if (loader.isCancelled() || loader.isFailed()) {
					// loading failed or cancelled
				} else {
					// check for expired
					long age = now - loader.lastModified;
					// A negative age means the timestamp is in the future and is treated as stale.
					// With maxAge 86400000, a copy saved 90000000 ms ago is STALE and null is
					// returned.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// cached copy too old to use
						setStatus(PlaylistStatus.STALE);
					} else {
						// it's still fresh
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// This must come before the IOException catch, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Save a playlist to a file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// check for valid playlist
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set here so that onDestroy does not cancel the loader while it is writing.
			setStatus(PlaylistStatus.SAVING);
			
			// create a loader
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null) {
				try {
					// save playlist
					loader.save(this, filename);
					// The status is persisted before the broadcast, so receivers that read it see
					// SAVED.
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
					
					// saved; skip the error handling below
					if (true) return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on a null playlist, a null or empty filename, or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// we reached here due to an error
		broadcastError(filename, null);
	}
	
	/**
	 * Set current status for this service, and persist it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads the field, not the preference.
		status = newStatus;
		
		// persist status for other instances of this service
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PERSISTED_STATUS_KEY, newStatus.name());
				// commit writes synchronously, so the status is stored before any broadcast sent
				// afterwards.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error, with the current status, for a failed or cancelled
	 * load/save/expand.
	 * 
	 * @param filename - name of playlist file as attempted, or null
	 * @param playlistId - playlist id, if known, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
    public void onDestroy() {
    	// attempt to cancel any thread currently running
		// do not cancel the loader if saving, because playlist may not get saved!
    	if (status != PlaylistStatus.SAVING) {
	    	if (loader != null) {
	    		if (loader.isPending() || loader.isRunning()) {
	    			loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
	    		}
	    	}
    	}
    	if (expander != null) {
    		if (expander.isPending() || expander.isRunning()) {
    			expander.cancel();
    		}
    	}
    	
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so that isLoadingOrExpanding reports true while the
				// load runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// if filename is not set to anything, consider this to be an error
				// because it likely means that the file resource id was not set
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load returns, because onStartCommand may set these flags
					// on the main thread during the load.
					if (cancelled 
							|| (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so that receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							intent.putExtra(EXTRA_FILENAME, filename);
							
							sendBroadcast(intent);
						}
					} else {
						// The status sent is the one loadPlaylist set, or LOADING if the loader
						// failed without throwing.
						intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_STATUS, status.name());
						intent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(intent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so the whole expansion works on the same playlist.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// Captured before expanding so that error broadcasts can still name the source
					// playlist.
					final String playlistId = playlist.id;
					
					// Each resource id is 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
							&& (!"".equals(filename));
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.link = playlist.link;
								expander.author = playlist.author;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
								.build();
							}
						}
					}
					
					// Checked after expand returns, because a cancel may arrive while it runs.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported above
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so that receivers see the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							sendBroadcast(intent);
						}
						// The save runs after the EXPANDED broadcast, and its own status then
						// replaces EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before the work starts so that onDestroy leaves the loader
				// running.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing here; this intent exists to cancel whatever other
				// intent is being executed
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL reaches the intent
		// that is currently being handled.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null && status != PlaylistStatus.SAVING) {
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() without a start id stops the service even when other intents are still
			// queued.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
