/*
 * Loads, expands and saves playlists one request at a time on the background worker thread of an
 * IntentService. Results go out as broadcasts carrying the filename, playlist id or status name.
 * The current playlist lives in a static field. A successful load or expand sets it, and expand
 * and save read it, so an expand needs a load (or setLoadedPlaylist) first. Each status change is
 * also written to shared preferences, so other components can query progress through the static
 * helpers without binding. A cancel request arrives through onStartCommand and sets volatile flags
 * that the worker checks after loading or expanding.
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
 * {@link IntentService} that loads, expands and saves playlists on a background
 * thread and reports the results through broadcasts.
 */
public class Podcast16227_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.mivorio.dev137436.app218649.Podcast16227.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev137436.app218649.Podcast16227.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev137436.app218649.Podcast16227.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev137436.app218649.Podcast16227.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app218649.Podcast16227.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app218649.Podcast16227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app218649.Podcast16227.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app218649.Podcast16227.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app218649.Podcast16227.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev137436.app218649.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app218649.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app218649.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app218649.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app218649.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app218649.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app218649.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev137436.app218649.PlaylistManager.extra.STATUS";

	private static final String SHARED_PREFS_NAME = "com.mivorio.dev137436.app218649.Podcast16227.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms, used when a LOAD intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000;

	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getLoadedPlaylist; a later successful load or expand replaces it.
	 */
	private static Playlist loadedPlaylist = null;
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }

	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast16227_PlaylistManager() {
		super("Podcast16227_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the store loads without cancel or failure and the file's age is
	 * within the limit. Otherwise it returns null, and the status set here tells why. On cancel or
	 * failure the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist ret = null;

		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file is not counted
				// toward its age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.lastModified;
					// A maxAgeMillis of zero or less turns off the age check. With the one-day
					// default, a file modified 90,000,000 ms ago gives age > 86,400,000, so it is
					// STALE and not read. A lastModified in the future makes age negative, and
					// that also counts as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// File is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						// File is fresh
						ret = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException F) {
				// File wasn't found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN if none was ever written.
	 * valueOf throws IllegalArgumentException if the stored string is not an enum name.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				ret = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return ret;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise it
	 * ends in either a SAVED broadcast with the filename or an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistStore(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name goes into every error broadcast, so receivers can tell a cancel from
	 * a load, expand or save failure.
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

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() { super.onCreate(); }

	@Override
	public void onDestroy() {
		// A store is not marked cancelled while the status is SAVING, so a save in progress is
		// left to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()) ) {
			loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_MAX_AGE_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked after loading and wins over any other outcome, even
					// if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(Podcast16227_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before broadcasting, so a receiver calling
							// getLoadedPlaylist gets the new playlist.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// This local hides the static field of the same name. The later assignment at the
				// end of the expand path qualifies it with the class name to reach the static one.
				Playlist loadedPlaylist = getLoadedPlaylist();
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String loadedPlaylistId = loadedPlaylist.id;

					// A missing resource-id extra reads as 0, which is never a valid resource id,
					// so getStringArray would throw Resources.NotFoundException.
					final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off. A null filename with the flag set
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (loadedPlaylist != null && resources != null) {
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							if (expander != null) {
								String[] fileArray = resources.getStringArray(files);
								String[] titleArray = resources.getStringArray(titles);
								String[] descriptionArray = resources.getStringArray(descriptions);
								String[] trackTypeArray = resources.getStringArray(trackTypes);
								expander.author = loadedPlaylist.author;
								expander.imageUrl = loadedPlaylist.imageUrl;
								expander.link = loadedPlaylist.link;
								expander.description = loadedPlaylist.description;
								// The four arrays are passed in parallel; the new playlist keeps
								// the loaded playlist's id, title, author, image, link and
								// description.
								playlist = expander.expand(fileArray, titleArray, descriptionArray, trackTypeArray).build();
							}
						}
					}
					// An expander cancelled during expand takes precedence over a null or built
					// result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(Podcast16227_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before the broadcast,
							// so later SAVE or EXPAND requests work on the expanded version.
							Podcast16227_PlaylistManager.loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// first and then SAVED or an error.
						if (saveAfterExpansion) {
							savePlaylist(playlist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds. If nothing was loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread because onHandleIntent runs requests one
			// by one, and a cancel queued behind a running load or expand would arrive too late.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// stopSelf ends the service, and onDestroy then cancels any store or expander that
				// is still pending or running.
				stopSelf();
			}
		}
		// The CANCEL intent is still handed to the superclass and so reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
