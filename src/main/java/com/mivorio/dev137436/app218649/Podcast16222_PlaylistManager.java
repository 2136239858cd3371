/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while cancel requests are caught on the main thread in onStartCommand. Each stage records its
 * progress as a PlaylistStatus. setStatus keeps that status in a field and also commits it to
 * private shared preferences, so the static getStatus and is* helpers can query it from any
 * context. A successful load or expansion replaces the static current playlist before
 * broadcasting, so receivers that call getPlaylist see the new one. Failures send BROADCAST_ERROR
 * or BROADCAST_PLAYLIST_NOT_LOADED carrying the status name.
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

public class Podcast16222_PlaylistManager extends IntentService {

	/**
	 * Shared with all callers through getPlaylist and setPlaylist. Expand and save read it as
	 * their input, and load and expand overwrite it only on success.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Holds the latest store and expander so that onStartCommand and onDestroy, on the main
	 * thread, can cancel work running on the worker thread; volatile makes those writes visible
	 * across the two threads.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set only by a cancel request and never cleared for the life of this instance; onHandleIntent
	 * checks it after loading and after expansion.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static final String ACTION_LOAD = "com.mivorio.dev137436.app218649.Podcast16222.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev137436.app218649.Podcast16222.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev137436.app218649.Podcast16222.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev137436.app218649.Podcast16222.PlaylistManager.action.CANCEL";
	/**
	 * The success and failure prefixes are the same string, so only the suffix tells these
	 * broadcasts apart.
	 */
	public static final String BROADCAST_SUCCESS_PREFIX = "com.mivorio.dev137436.app218649.Podcast16222.PlaylistManager.broadcast.";
	public static final String BROADCAST_FAILURE_PREFIX = "com.mivorio.dev137436.app218649.Podcast16222.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_SUCCESS_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_SUCCESS_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_SUCCESS_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_FAILURE_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_FAILURE_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String EXTRA_STATUS = "com.mivorio.dev137436.app218649.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app218649.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app218649.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app218649.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app218649.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app218649.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app218649.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app218649.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public Podcast16222_PlaylistManager() {
		super("Podcast16222_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the stored playlist only when the store loads without cancellation or failure and
	 * the file is young enough. Otherwise it returns null and sets status NOT_FOUND, ERROR_LOADING
	 * or STALE, or leaves status at LOADING when the store reports cancelled or failed without
	 * throwing.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist tempPlaylist = null;

		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				// The time is taken before load, so the load's own duration does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					long ageMillisecs = now - playlistStore.lastModified;
					// A max age of zero or less turns off the age check. With the default
					// 86,400,000 ms, a file modified two hours ago has age 7,200,000 and is fresh.
					// A lastModified in the future gives a negative age and counts as stale.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						tempPlaylist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return tempPlaylist;
	}

	/**
	 * Reads the status that setStatus committed, so it works from any component without this
	 * service instance; it returns UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev137436.app218649.Podcast16222.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}

		return status;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist, or a null or empty file name, with ERROR_SAVING before touching
	 * storage. On success it broadcasts BROADCAST_PLAYLIST_SAVED with the file name; on
	 * IOException it sets ERROR_SAVING and sends an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			boolean error = false;
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, fileName);
				}
				catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}

			if (!error) {
				setStatus(PlaylistStatus.SAVED);

				Intent intentToSend = new Intent();
				intentToSend.setAction(BROADCAST_PLAYLIST_SAVED);
				intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
				intentToSend.putExtra(EXTRA_FILENAME, fileName);
				sendBroadcast(intentToSend);
			}
			else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so a status query made right after this call returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app218649.Podcast16222.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name comes from the field, so setStatus must run first for receivers to learn
	 * which stage failed. File name and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String plid) {
		Intent intentToSend = new Intent();
		intentToSend.setAction(BROADCAST_ERROR);
		intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
		intentToSend.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			intentToSend.putExtra(EXTRA_FILENAME, fileName);
		}
		if (plid != null) {
			intentToSend.putExtra(EXTRA_PLAYLIST_ID, plid);
		}
		sendBroadcast(intentToSend);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A store is left alone while saving, so destroying the service does not cut off a write.
		// A pending or running load is marked cancelled, and a pending or running expander is
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			if (playlistStore.isPending() || playlistStore.isRunning()) {
				playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if (expandTask != null&& (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 60*60*1000*24 = 86,400,000 ms, one day, which fits in an int
				// before widening to long.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 1000 * 24);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					Playlist tempPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
					// A cancel that arrives during the load wins over any result, so a loaded
					// playlist is discarded and never published.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (tempPlaylist != null) {
						if (tempPlaylist != null) {
							Intent intentToSend = new Intent();
							intentToSend.setAction(BROADCAST_PLAYLIST_LOADED);
							intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = tempPlaylist;
							intentToSend.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(intentToSend);
						}
					}
					else {
						// Reached for stale, missing, unreadable or store-failed loads; the status
						// extra tells these cases apart.
						Intent intentToSend = new Intent();
						intentToSend.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
						intentToSend.putExtra(EXTRA_STATUS, status.name());
						intentToSend.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(intentToSend);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works from a snapshot of the current playlist, so a setPlaylist call
				// during expansion does not change the input.
				Playlist playlistToExpand = currentPlaylist;
				String plid = null;
				if (playlistToExpand != null) {
					boolean expanded;
					Playlist tempPlaylist = null;
					plid = playlistToExpand.id;
					// Each resource id defaults to 0. Callers must supply all four string arrays,
					// which are passed to the expander in this order.
					final int filesResid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionResid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check; savePlaylist then rejects it with
					// ERROR_SAVING after the expanded broadcast has gone out.
					boolean save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						expanded = false;
					}
					else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							expandTask = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expandTask != null) {
								String[] inputFiles = resources.getStringArray(filesResid);
								String[] inputTitles = resources.getStringArray(titlesResid);
								String[] inputDescriptions = resources.getStringArray(descriptionResid);
								String[] inputTrackTypes = resources.getStringArray(trackTypesResid);

								// Metadata that the resource arrays do not carry is copied from
								// the source playlist onto the expander before build.
								expandTask.author = playlistToExpand.author;
								expandTask.imageUrl = playlistToExpand.imageUrl;
								expandTask.description = playlistToExpand.description;
								expandTask.link = playlistToExpand.link;

								tempPlaylist = expandTask.expand(inputFiles, inputTitles, inputDescriptions, inputTrackTypes).build();
								if (tempPlaylist != null) {
									expanded = true;
								}
								else {
									expanded = false;
								}
							}
							else {
								expanded = false;
							}
						}
						else {
							expanded = false;
						}
					}
					else {
						expanded = false;
					}

					// Cancellation is checked after expansion finishes, so even a successful
					// result is dropped and currentPlaylist keeps the old playlist.
					if (cancelled || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plid);
					}
					else if (expanded) {
						setStatus(PlaylistStatus.EXPANDED);

						if (tempPlaylist != null) {
							Intent intentToSend = new Intent();
							intentToSend.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = tempPlaylist;
							intentToSend.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);
							sendBroadcast(intentToSend);
						}

						// Saving after the expanded broadcast moves the stored status on to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(tempPlaylist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plid);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plid);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
				// playlist or file name.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlistToSave = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while an
		// earlier load or expand is still inside onHandleIntent. The cancel intent is still passed
		// to super and later reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
