/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome by broadcast. Load reads a stored playlist and accepts it only if its file is younger
 * than a maximum age. Expand builds a fuller playlist from the current one plus four string-array
 * resources, and can then save it. Save writes the current playlist to a named file. The loaded or
 * expanded playlist is kept in a static field shared with same-package code, and every setStatus
 * call also writes the status to shared preferences so the static readStatus helpers can report
 * progress from any context. Cancel requests come through onStartCommand on the main thread and
 * mark the store and expander as cancelled, which the worker checks after loading or expanding.
 */
package com.mivorio.dev137436.app218649;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast16224_PlaylistManager extends IntentService {

	/**
	 * The worker replaces this after a successful load or expand, before it sends the matching
	 * broadcast.
	 */
	private static Playlist sCurrentPlaylist;
	private static final String BROADCAST_NS = "com.mivorio.dev137436.app218649.Podcast16224.PlaylistManager.broadcast.";
	private static final String PREFS_FILE_NAME = "com.mivorio.dev137436.app218649" + "." + "Podcast16224.PlaylistManager";	
    private static final String PREFS_KEY_STATUS = "STATUS";
    public static final String ACTION_LOAD = "com.mivorio.dev137436.app218649.Podcast16224.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev137436.app218649.Podcast16224.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev137436.app218649.Podcast16224.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev137436.app218649.Podcast16224.PlaylistManager.action.CANCEL";
    private static final String EXTRA_NS = "com.mivorio.dev137436.app218649" +".PlaylistManager.extra.";
    public static final String EXTRA_STATUS = EXTRA_NS + "STATUS";    
    public static final String EXTRA_FILENAME = EXTRA_NS + "FILENAME";    
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_NS + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_NS + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_NS + "TITLES_RES_ID";    
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NS + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NS + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_NS + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NS + "SAVE_AFTER_EXPANDING";
	public static final String ACTION_PLAYLIST_LOADED = BROADCAST_NS + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_NS + "PLAYLIST_NOT_LOADED";	
	public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_NS + "PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = BROADCAST_NS + "PLAYLIST_SAVED";	
	public static final String ACTION_ERROR = BROADCAST_NS + "ERROR";
	/**
	 * These fields are volatile because onStartCommand and onDestroy use them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;	
	private volatile boolean cancelled;

	public Podcast16224_PlaylistManager() {
		super("Podcast16224_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {		
		return sCurrentPlaylist;
	}	

	static void setCurrentPlaylist(Playlist playlist) {		
		Podcast16224_PlaylistManager.sCurrentPlaylist = playlist;
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call from another component sees the new
	 * value once this returns; mode 0 keeps the preferences file private to the app.
	 */
	private void setStatus(PlaylistStatus status) {		
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status name tells receivers which step failed or was cancelled; filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());					
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * Returns the playlist only when it is fresh; otherwise it returns null with status STALE,
	 * NOT_FOUND or ERROR_LOADING. If the store reports cancel or failure, it returns null and
	 * leaves the status unchanged. The new store is kept in the field so a cancel can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				long tNow = System.currentTimeMillis();
				store.load(this, filename);
				if (store.isCancelled() || store.isFailed()) {
					return playlist;
				}
				long tLastModified = store.lastModified;
				boolean fresh = true;
				long age = tNow - tLastModified;
				// A max age of zero or less turns the check off. With the one-day default of
				// 86,400,000 ms, a file modified 90,000,000 ms ago is stale. A negative age, from
				// a modification time after now, is also stale.
				if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
					fresh = false;
				}
				if (fresh) {
					playlist = store.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Stored values are enum names written by setStatus, so valueOf maps them back; with no stored
	 * key the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_FILE_NAME, 0);	
		if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS)) {
			return PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, defaultStatus.name()));
		} else {
			return defaultStatus;
		}		
	}
		
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);	
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));					
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));					
	}
	
	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
	 * before anything is written. An IOException from the write has the same result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		if ((filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		store = new Playlist.PlaylistStore(playlist);
		if (store == null)
			return;
		try {
			store.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);					
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * While the status is SAVING the store is not cancelled, so a write in progress is not
	 * interrupted; a pending or running load or expansion is cancelled, for example after stopSelf
	 * in onStartCommand.
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (store != null) && (store.isPending() || store.isRunning()))
			store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		if((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);				
				final String filename = intent.getStringExtra(Podcast16224_PlaylistManager.EXTRA_FILENAME);
				// The default is one day: 3,600,000 ms per hour times 24 is 86,400,000 ms, which
				// fits in an int.
				final long maxAgeMillisecs = intent.getLongExtra(Podcast16224_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 3600000 * 24);				
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// This is checked after the load returns, so a cancel that arrived during loading
				// is reported as CANCELLED_LOADING rather than as a not-loaded result.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status extra tells receivers why nothing was loaded, for example STALE or
				// NOT_FOUND, or LOADING if the store reported failure.
				if (playlist == null) {					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());					
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);		
				} else if (playlist != null) {
					if (playlist != null) {
						final Playlist loadedPlaylist = playlist;
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is set before the broadcast, so receivers that call
						// getCurrentPlaylist get the new playlist.
						sCurrentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist left by an earlier load or expand; if there
				// is none, the outer else reports ERROR_EXPANDING with no id.
				final Playlist seedPlaylist = sCurrentPlaylist;
				if (seedPlaylist != null) {
					final String playlistId = seedPlaylist.id;
					final int filesResId = intent.getIntExtra(Podcast16224_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Podcast16224_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Podcast16224_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Podcast16224_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String expansionFilename = intent.getStringExtra(Podcast16224_PlaylistManager.EXTRA_FILENAME);		
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = intent.getBooleanExtra(Podcast16224_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) && (!"".equals(expansionFilename));
					Playlist playlist = null;
					// A cancel received before this point stops the expansion before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, seedPlaylist.id);
						return;
					} else if (seedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {							
							expander = new Playlist.PlaylistExpander(seedPlaylist.id, seedPlaylist.title);
							if(expander == null) {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, seedPlaylist.id);
								return;
							}
							String[] files = res.getStringArray(filesResId);												
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.station = seedPlaylist.station;
							expander.title = seedPlaylist.title;
							expander.imageUrl = seedPlaylist.imageUrl;
							expander.description = seedPlaylist.description;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
					// This is checked before the null check, so a cancelled expansion is reported
					// as CANCELLED_EXPANDING, not ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							final Playlist expandedPlaylist = playlist;
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sCurrentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);	
						}
						// The save runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(playlist, expansionFilename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist replaces SAVING with ERROR_SAVING when there is no current playlist
				// or no filename.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(sCurrentPlaylist, filename);						
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}		
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches a load or
	 * expansion already running on the worker instead of waiting behind it; the cancel intent is
	 * still passed to super and queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {			
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();				
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
