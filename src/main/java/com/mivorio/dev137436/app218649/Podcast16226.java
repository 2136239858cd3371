/*
 * Drives a podcast episode list screen. It builds or loads a playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and passes play, pause, download, rewind, share and set-as-sound
 * requests to AudioService, AudioCacheService, SetRingtoneService and the PlaylistManager service,
 * mostly by starting them with action intents. onStart binds the audio and cache services and
 * registers four broadcast receivers; onStop saves the playlist, cancels the cache sync task,
 * unbinds and unregisters, so service connections and receivers hold only between those two calls.
 * Loaded or expanded playlists come back as broadcasts that replace the shared playlist field,
 * give it to the audio service and refresh the list, while CacheSyncTask reconciles each item's
 * cache state on a background thread. Track-info requests run through two managed dialogs: a
 * progress dialog starts a metadata task, and its callback fills the info fields and opens the
 * info dialog.
 */
package com.mivorio.dev137436.app218649;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the player buttons and as the adapter's item-click and
 * context-menu listener, so PlaylistAdapter rows call back into onItemClick and
 * onCreateItemContextMenu with their row position.
 */
public class Podcast16226 extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	/**
	 * Holds -1 until onCreate looks up the activity id; the share actions pass it to
	 * AppResources.getActivityName to build the fallback share text when no track label can be
	 * made.
	 */
	int appNameId = -1;
	private boolean blinkVisible = false;
	/**
	 * Set from the binder in onServiceConnected and set to null in onDestroy, so it can still hold
	 * the last service after onStop unbinds; most callers null-check it before use.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called. Together with serviceBound it stops startAndBindAudioService
	 * from binding twice, and onStop unbinds when either flag is set and then clears both.
	 */
	private boolean serviceBindPending = false;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * A value of -1 in both fields means no set-as-sound request is waiting. Otherwise they hold
	 * the request code (1 ringtone, 2 notification, 3 alarm) and the list position across the
	 * rationale dialog, the write-settings screen and the permission callback, each of which reads
	 * them back.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private MenuItem refreshMenuItem;
	private PlayerType playerPreference = PlayerType.STREAM;
	/**
	 * Last text given to setStatusText. It is kept even when the title view is missing, so
	 * onSaveInstanceState can store it and onCreate can show it again.
	 */
	private String statusText;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean cacheBindPending;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private PageCache cacheData;
	protected RecyclerView recyclerView;
	/**
	 * The list shown and handed to the audio service. Playlist manager broadcasts replace it
	 * wholesale, and CacheSyncTask reads it from its background thread.
	 */
	private Playlist playlist;
	/**
	 * True when the track resources allow expansion according to Playlist.isExpandable. The list
	 * then comes from the playlist manager service and is saved in onStop; otherwise onCreate
	 * builds it straight from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * Remembers a refresh spinner that was asked for before the options menu existed;
	 * onCreateOptionsMenu starts it once the refresh item has been found.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
	 * the instance state.
	 */
	private boolean refreshPending;
	/**
	 * onCreate sets this to false. When it is true, the first service connection or list refresh
	 * starts track 0 and then clears it.
	 */
	private boolean startPlaybackPending;
	private boolean retainingInstance;
	/**
	 * Gate the ringtone, notification-sound and alarm-sound actions and the share action in
	 * onContextItemSelected. Their initial values turn share on and the three sound actions off.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * One Toast shared by setRepeatMode calls. It is created on first use and given new text each
	 * time it is shown.
	 */
	private Toast toast = null;
	/**
	 * Content of the track-info dialog. setTrackInfo fills it, the instance state saves and
	 * restores it, and onPrepareDialog renders it, hiding every section whose string is null or
	 * empty. trackInfoScrollY is the vertical scroll offset of the dialog's scroll view.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info has been requested. It is set before showDialog(3) and saved in the instance
	 * state, so a recreated activity picks the request up again; results and cancels clear it.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task, kept so that cancelling the progress dialog or onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose info came back empty. isNewHtml compares against it, so a
	 * second request for the same stream shows empty info without fetching again.
	 */
	volatile String lastHtml;
	private boolean showShareAction = true;
	/**
	 * True while the info dialog should be visible. Its OK and cancel handlers clear it, and it is
	 * saved so onCreate can restore the dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * Static switch that onCreateItemContextMenu checks before it offers the download entries.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Shared by all instances; isParentReachable queries it with a fixed key string.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	protected LinearLayoutManager layoutManager;
	private int seekPositionMarker = -536870913;
	private int durationMarker = -536870913;
	private View trackInfoView;
	private int toolbarColor;
	/**
	 * Created with the looper of the thread that constructs the activity, which is the main
	 * thread, so runnables posted from the metadata callbacks change dialogs there.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * On connect, adopts the service's playlist when it is the same list, so the rows and the
	 * player share one object, or hands this activity's list to a service that holds none. It then
	 * starts a cache sync and any pending playback. On disconnect only the serviceBound flag is
	 * reset, and audioService keeps its last reference.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Stores whatever serviceReference.get() returns; if that is null, the playlist setup
			// below is skipped.
			Podcast16226.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Podcast16226.this.serviceBound = true;
			Podcast16226.hasPlayerControls();
			if (Podcast16226.this.playlist != null && Podcast16226.this.audioService != null) {
				Playlist servicePlaylist = Podcast16226.this.audioService.getCurrentPlaylist();
				// A non-empty service playlist is replaced only by being adopted, and only when it
				// is the same playlist; a different non-empty list is left alone. A missing or
				// empty one means nothing is queued, so this list is installed instead.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Podcast16226.this.playlist.isSamePlaylist(servicePlaylist)) {
						Podcast16226.this.playlist = servicePlaylist;
						Podcast16226.this.audioService.playerType = 2;
						Podcast16226.this.audioService.setPlayOnReady(Podcast16226.usesAudioCache());
						Podcast16226.usesAudioCache();
						PlaylistAdapter adapter = (PlaylistAdapter) Podcast16226.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Podcast16226.this.audioService.setPlaylist(Podcast16226.this.playlist);
					Podcast16226.this.audioService.playerType = 2;
					Podcast16226.this.audioService.setPlayOnReady(Podcast16226.usesAudioCache());
				}
				Podcast16226.usesAudioCache();
				// Runs whichever branch was taken, so the cache states in the rows reflect the
				// bound service's current item.
				Podcast16226.this.startCacheSync();
				if (Podcast16226.this.startPlaybackPending) {
					Podcast16226.this.playItem(0);
					Podcast16226.this.startPlaybackPending = false;
				}
			}
			// Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
			// item now that the service is known.
			Podcast16226.this.supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Podcast16226.this.serviceBound = false;
		}
	};

	/**
	 * On connect, asks the cache service for this screen's cache file, lets playback start as soon
	 * as it is ready if the audio service already plays this list, and points the adapter at the
	 * cache so rows can show download state. On disconnect, the adapter loses its cache source.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Podcast16226.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Podcast16226.this.cacheBound = true;
			// This file name is the one AudioCacheServiceReceiver waits for in its LOADED branch,
			// where it starts another sync and redraws the list.
			Podcast16226.this.audioCacheService.requestCache("Podcast16226_cache.dat");
			Podcast16226.usesAudioCache();
			if (Podcast16226.this.audioService != null && Podcast16226.this.playlist != null
					&& Podcast16226.this.playlist.isSamePlaylist(Podcast16226.this.audioService.getCurrentPlaylist())) {
				Podcast16226.this.audioService.setPlayOnReady(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) Podcast16226.this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(Podcast16226.this.audioCacheService);
			}
			Podcast16226.this.startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Podcast16226.this.cacheBound = false;
			Podcast16226.this.cacheData = null;
			Podcast16226.usesAudioCache();
			PlaylistAdapter adapter = (PlaylistAdapter) Podcast16226.this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(null);
			}
		}
	};

	// Toggles the visibility of the current time text
	private BlinkTask blinkTask = new BlinkTask(new Runnable() {
		@Override
		public final void run() {
			// Shows the view while blinkVisible is true and hides it otherwise, then flips the
			// flag, so successive runs alternate. Nothing happens while the time view is missing.
			boolean off = false;
			if (Podcast16226.this.timeCurrentView != null) {
				if (Podcast16226.this.blinkVisible) {
					Podcast16226.this.timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					Podcast16226.this.timeCurrentView.setVisibility(View.INVISIBLE);
				}
				Podcast16226.this.blinkVisible = !Podcast16226.this.blinkVisible ? true : off;
			}
		}
	});

	/**
	 * Copies the service position to the seek bar and the time text once, then posts itself again
	 * one second later only while the service is playing, so a pause ends the loop until something
	 * posts it again. A position of -1 is shown as 0:00.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Podcast16226.this.audioService != null) {
				if (Podcast16226.this.seekBar != null) {
					int position = Podcast16226.this.audioService.getCurrentPosition();
					if (position != -1) {
						Podcast16226.this.seekBar.setProgress(position);
						Podcast16226.this.setTimeText(Podcast16226.formatPosition(position));
					} else {
						Podcast16226.this.seekBar.setProgress(position);
						Podcast16226.this.setTimeText("0:00");
					}
					if (Podcast16226.this.audioService.isPlaying()) {
						Podcast16226.this.seekBar.postDelayed(Podcast16226.this.seekBarUpdater, 1000L);
					}
				} else {
					Podcast16226.hasPlayerControls();
				}
			}
		}
	};

	private static boolean hasPlayerControls() {
		return false;
	}

	private static boolean showsNowPlayingText() {
		return false;
	}

	/**
	 * Returns true, so every setPlayOnReady(usesAudioCache()) call asks the service to start
	 * playback as soon as it is ready.
	 */
	private static boolean usesAudioCache() {
		return true;
	}

	private static boolean hasPlaylistHeader() {
		return false;
	}

	/**
	 * Applied to each playlist the manager delivers, so a loaded or expanded list always starts
	 * with repeat off, whatever mode it was saved with.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	private static String formatPosition(int position) {
		return TimeFormatter.formatTime(position);
	}

	/**
	 * True only when the cache service is bound, the URL is non-empty and the local path the cache
	 * maps it to exists on disk. CacheSyncTask clears an item's downloaded flag when this is
	 * false.
	 */
	private boolean isCachedFileAvailable(String url) {
		return this.audioCacheService != null && url != null && url.length() > 0
				&& new File(this.audioCacheService.getString(url)).exists();
	}

	/**
	 * Looks up the time view on first use and keeps it; when the layout has no such view, the text
	 * is dropped.
	 */
	private void setTimeText(String text) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(text);
		}
	}

	/**
	 * Each call cancels the task the field holds and starts a new one, which onStop cancels.
	 */
	private void startCacheSync() {
		// A cancelled task checks isCancelled between items and skips the list refresh in
		// onPostExecute, so only the newest task's result reaches the adapter.
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
		}
		this.cacheSyncTask = new CacheSyncTask();
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.execute(new Void[0]);
		}
	}

	/**
	 * Stores the request first, because the rationale dialog, onRequestPermissionsResult and
	 * onActivityResult all read it back from the fields. If storage permission is already held it
	 * acts at once: code 3 sets an alarm sound (type 4), 2 a notification sound and 1 a ringtone,
	 * and then the pending pair is cleared.
	 */
	private void requestStorageAccess(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		// Until the permission check returns 0, it either explains first through a dialog whose
		// confirm button asks again, or asks the system directly. Either way the result arrives in
		// onRequestPermissionsResult under the same request code.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						// A value of -1 requests the permission with the saved code. A value of -2
						// or any other value drops the pending request, and so does cancelling the
						// dialog.
						switch (which) {
						case -2: {
							Podcast16226.this.pendingRequestCode = -1;
							Podcast16226.this.pendingTrackIndex = -1;
							break;
						}
						case -1:
							ActivityCompat.requestPermissions(Podcast16226.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast16226.this.pendingRequestCode);
							break;
						default: {
							Podcast16226.this.pendingRequestCode = -1;
							Podcast16226.this.pendingTrackIndex = -1;
							break;
						}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Podcast16226.this.pendingRequestCode = -1;
						Podcast16226.this.pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		// Codes other than 1 to 3 set nothing but still clear the pending pair below.
		switch (requestCode) {
		default: {
			break;
		}
		case 3: {
			this.setTrackAsSound(trackIndex, 4);
			break;
		}
		case 2: {
			this.setTrackAsSound(trackIndex, 2);
			break;
		}
		case 1: {
			this.setTrackAsSound(trackIndex, 1);
		}
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
		return;
	}

	/**
	 * Builds a label of the form title (artist, album, date) followed by the file URI, using
	 * whichever of artist, album and publication date are non-empty; the date is parsed by
	 * DateParser and formatted by DateUtils. With title Ep 5, artist Ann and no album or date, the
	 * label is "Ep 5 (Ann) " followed by the URI. Without a title the label is the URI alone, and
	 * without an item or URI it is empty. The result is always wrapped in the listening_to string.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String label;
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String date = audioItem.pubDate;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				// Parentheses appear only when at least one detail exists, and a comma goes before
				// a detail only when another detail precedes it.
				if (hasArtist || hasAlbum || hasDate) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasDate) {
							details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasDate) {
							details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
						}
					} else if (hasDate) {
						details = details + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
					}
					title = details + ")";
				}
				label = (title.length() > 0 ? title + " " : title) + audioItem.fileUri;
			} else {
				String url = audioItem.fileUri;
				if (url != null && url.length() > 0) {
					label = audioItem.fileUri;
				} else {
					label = "";
				}
			}
		} else {
			label = "";
		}
		return this.getString(R.string.listening_to, label);
	}

	/**
	 * Asks the playlist manager service to load this screen's saved JSON playlist, passing the
	 * allowed age in milliseconds; callers pass 86,400,000 (24 hours) or 0. The outcome arrives as
	 * a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which makes the receiver expand the
	 * list from resources.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev137436.app218649.Podcast16226.PlaylistManager.action.LOAD", null, this, Podcast16226_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME", "Podcast16226_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/** Drops the finished info request (Podcast16226TrackInfoCallback, Podcast16226ShowInfoTask). */
	void clearGetInfoTask() {
		// Clears both fields so that later cancels and onSaveInstanceState see no request in
		// flight.
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
	}

	/** The info dialog's fields are new: it opens at the top. */
	void refreshTrackInfoViews() {
		this.trackInfoScrollY = 0;
	}

	/** Nothing to arrange before the info dialog shows. */
	void scheduleDismissTrackInfo() {
	}

	/**
	 * Clears the request at once and posts the dialog work to the handler. The runnable replaces
	 * the progress dialog with the info dialog, filled from setTrackInfo and scrolled to the top.
	 * When a live stream returned no info, its URL becomes lastHtml, so the next request for it
	 * skips the fetch and shows the empty dialog right away.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Podcast16226.this.removeDialog(3);
					Podcast16226.this.setTrackInfo(item, info);
					Podcast16226.this.trackInfoScrollY = 0;
					Podcast16226.this.showingTrackInfo = true;
					Podcast16226.this.showDialog(2);
					if (((info == null) || (info == TrackInfo.empty())) && item.trackType.isLiveStream() && Podcast16226.this.isNewHtml(item.fileUri)) {
						Podcast16226.this.lastHtml = item.fileUri;
					}
				}
			});
		}
	}

	/**
	 * With real info, the title gets the current song title after a blank line, and the station
	 * block lists status, current and unique listeners, peak, maximum and bitrate, one per line.
	 * With null or the instance TrackInfo.empty() returns, only the item title is set. Artist,
	 * album and year are always emptied, so onPrepareDialog hides those sections, and the
	 * description always comes from the item.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo info) {
		if (info != null && info != TrackInfo.empty()) {
			String separator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
			} else {
				this.trackInfoTitle = item.title;
			}
			this.trackInfoShoutcast = new StringBuilder()
					.append(info.streamStatus != 0
					? this.getString(R.string.metadata_status_online)
					: this.getString(R.string.metadata_status_offline))
					.append(separator)
					.append(this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(separator)
					.append(this.getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
					.append(this.getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
					.append(this.getString(R.string.metadata_bitrate, info.bitrate)).toString();
		} else {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Returns true below API 23 without asking; from API 23 on it asks Settings.System.canWrite
	 * whether this app may change system settings.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument;
	 * dismissing the dialog any other way goes to the cancel listener.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Takes the shuffle mode from the playlist if there is one, else from the audio service, else
	 * SEQUENTIAL. The shuffle toggle, both playlist builders and both manager broadcasts read the
	 * mode here.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * A null URL counts as not new, so onPrepareDialog shows empty info instead of starting a
	 * fetch.
	 */
	private boolean isNewHtml(String url) {
		if (url != null) {
			boolean isLastHtml = url.equals(this.lastHtml);
			return !isLastHtml;
		}
		return false;
	}

	/**
	 * True only when the service is known and its current playlist is the same list as this one.
	 * The previous and next buttons and AudioServiceReceiver use it to decide whether the service
	 * or the local playlist handles the event.
	 */
	private boolean isServiceOnThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist());
	}

	/**
	 * Keeps the pending request and, on confirm, opens the system screen where this package can be
	 * allowed to write settings, using request code 50. onActivityResult then checks again and
	 * continues with requestStorageAccess.
	 */
	private void requestWriteSettingsAccess(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
				case -2: {
					Podcast16226.this.pendingRequestCode = -1;
					Podcast16226.this.pendingTrackIndex = -1;
					break;
				}
				case -1: {
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev137436.app218649"));
					Podcast16226.this.startActivityForResult(intent, 50);
					break;
				}
				default: {
					Podcast16226.this.pendingRequestCode = -1;
					Podcast16226.this.pendingTrackIndex = -1;
					break;
				}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				Podcast16226.this.pendingRequestCode = -1;
				Podcast16226.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Makes a freshly loaded list continue what the service is playing. When the service holds a
	 * different instance, it returns early if the lists are different playlists; otherwise it
	 * carries the playing position over. If the service list reports index 2 and that entry is the
	 * playing item, index 2 is set on the new list as it is. Only when the index is -1 or points
	 * at another item is the playing item searched for in the new list, first as an item and then
	 * by URL.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getCurrentPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.isSameInstance(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.fileUri);
							}
						} else {
							index = -1;
						}
					}
					// An index that the search could not find, or that is out of range, leaves the
					// new list's current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copied whenever the service has a playlist, so savePreferences records what the
				// service is actually doing.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			// Reached when the service has no playlist, or after the index carry-over, so the new
			// list is installed in every case except the early return.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 2;
		}
	}

	/**
	 * Hands the playlist to the manager through its static holder, then starts the SAVE action for
	 * the same JSON file that loadPlaylistIfStale reads.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app218649.Podcast16226.PlaylistManager.action.SAVE", null, this, Podcast16226_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME", "Podcast16226_playlist.json");
		Podcast16226_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Stores the first fully visible row (0 when no row is fully visible), so refreshList can
	 * scroll back to it, plus the playlist's playback state name and current index, in the
	 * activity's private preferences. It returns without writing until the layout manager exists.
	 */
	private void savePreferences() {
		if (this.layoutManager == null) {
			return;
		}
		int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == -1) {
			position = 0;
		}
		SharedPreferences preferences = this.getPreferences(0);
		if (preferences == null) {
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) {
			return;
		}
		editor.putInt("listIndex", position);
		if (this.playlist != null) {
			editor.putString("playerState", this.playlist.playbackState.name());
			editor.putInt("currentTrack", this.playlist.getCurrentIndex());
		}
		editor.commit();
	}

	/**
	 * Applies the mode to the service and to the playlist, and stores its name under REPEAT_MODE
	 * in a shared preferences file named after another activity. The toast appears only for a
	 * non-empty message, so the options-menu items, which pass null, change the mode without one.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev137436.app218649.SoundBoardActivity", 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0 && message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Starts playback of one row. It marks the row current, installs this list in the service and
	 * sends a play intent with the track index. If the cache holds a resume point of 0 or more for
	 * the item's URL, it goes along as SEEK_TO: row 4 with a stored 90000 sends TRACK_INDEX 4 and
	 * SEEK_TO 90000, while a negative stored value sends no seek.
	 */
	private void playItem(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		// The item is looked up through the adapter, so nothing plays before refreshList has
		// installed one or while the audio service is unknown.
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem = adapter == null ? null : (AudioItem) adapter.getItem(trackIndex);
		if (audioItem == null) {
			return;
		}
		if (this.audioService == null) {
			return;
		}
		this.audioService.setPlaylist(this.playlist);
		this.audioService.playerType = 2;
		this.audioService.setPlayOnReady(true);
		Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
		intent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
		if (this.audioCacheService != null) {
			int seekTo = this.audioCacheService.getInt(audioItem.fileUri);
			if (seekTo >= 0) {
				intent.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", seekTo);
			}
		}
		this.startService(intent);
		// Dropped so the next setStatusText call looks the title view up again.
		this.trackTitleView = null;
		// Binds with the same play intent when no connection exists yet, so the connection
		// callback can finish the playlist setup.
		if (!this.serviceBound) {
			this.serviceBindPending = true;
			this.bindService(intent, this.audioConnection, 1);
		}
	}

	/**
	 * On the first call, installs an adapter built on this playlist and the cache service, which
	 * may still be null; later calls swap in the current playlist and, once it is bound, the
	 * cache. It then scrolls back to the row savePreferences stored.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast16226));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
				if (this.audioCacheService != null) {
					playlistAdapter.setCacheSource(this.audioCacheService);
				}
			}
		}
		SharedPreferences sharedPreferences = this.getPreferences(0);
		if (sharedPreferences != null) {
			int listIndex = sharedPreferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		// Pending playback starts track 0 only if the service is preparing, or is paused while on
		// another playlist. Either way the flag is cleared, so it takes effect at most once.
		if (this.startPlaybackPending && this.playlist != null && this.audioService != null) {
			boolean onThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist());
			if (this.audioService.isPreparing() || this.audioService.isPaused() && !onThisPlaylist) {
				this.playItem(0);
			}
			this.startPlaybackPending = false;
		}
	}

	private void setStatusText(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Each check that fails shows a toast and stops, in this order: external storage must be
	 * mounted, a playlist must exist, the index must hold an item, and the item must not be a live
	 * stream. Only then is the work handed to SetRingtoneService.
	 */
	private void setTrackAsSound(int trackIndex, int soundType) {
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (this.playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.trackType.isLiveStream()) {
			Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		// A device whose TelephonyManager reports phone type 0 is refused only for ringtones;
		// notification and alarm sounds still go ahead. When no TelephonyManager is returned, the
		// device is treated as having a phone.
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		boolean noPhone = telephonyManager != null && telephonyManager.getPhoneType() == 0;
		if (noPhone && soundType == 1) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		// The service receives the whole item, the playlist's asset folder and the sound type; its
		// outcome comes back as a RINGTONE_SET or ERROR broadcast.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev137436.app218649.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.mivorio.dev137436.app218649.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
		intent.putExtra("com.mivorio.dev137436.app218649.SetRingtoneService.RINGTONE_TYPE", soundType);
		this.startService(intent);
	}

	/**
	 * Binds with the START action and the player-type extra. The two flags make repeated onStart
	 * calls, or a bind that is still in progress, a no-op.
	 */
	private void startAndBindAudioService() {
		if (this.serviceBound) {
			return;
		}
		if (this.serviceBindPending) {
			return;
		}
		this.serviceBindPending = true;
		Intent intent = new Intent("com.mivorio.dev137436.app218649.audio.action.START", null, this, AudioService.class);
		intent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
		this.bindService(intent, this.audioConnection, 1);
	}

	/**
	 * Without a refresh menu item, it only records the request in progressPending, and
	 * onCreateOptionsMenu replays it once the item exists.
	 */
	private void startRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			this.progressPending = false;
			return;
		}
		this.progressPending = true;
	}

	/**
	 * Clears progressPending in any case, so a spinner requested before the menu existed is not
	 * replayed.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, null);
		}
		this.progressPending = false;
	}

	/**
	 * Maps sound types 4, 2 and 1 to the alarm, notification and ringtone names; any other value
	 * throws IllegalArgumentException, so callers must pass one of these three.
	 */
	private String getSoundTypeName(int soundType) {
		String name;
		switch (soundType) {
		default: {
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		case 4: {
			name = this.getString(R.string.alarm_sound);
			break;
		}
		case 2: {
			name = this.getString(R.string.notification_sound);
			break;
		}
		case 1: {
			name = this.getString(R.string.ringtone);
		}
		}
		return name;
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Puts an empty template playlist, carrying the name, source type, current shuffle mode and
	 * detail screen, into the manager's static holder. It then asks the service to fill the
	 * template from the track resource arrays and save the result to the JSON file. The spinner
	 * runs until a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with status ERROR_EXPANDING,
	 * stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app218649.Podcast16226.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast16226_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.playlistName = "Podcast16226/podcast_playlist_218649_137436_16226";
		playlistExpander.sourceType = Playlist.SourceType.MANUAL;
		playlistExpander.shuffleMode = this.getPlaybackMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.detailActivityClassName = "com.mivorio.dev137436.app218649.Podcast16226_Episode";
		Podcast16226_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast16226_track_files);
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast16226_track_titles);
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast16226_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast16226_track_types);
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME", "Podcast16226_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * Negative positions are ignored. The playlist goes into the manager's static holder for the
	 * episode screen to pick up, and the launch is passed to AdLoader.showInterstitial wrapped in
	 * an ActivityStarter.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			Intent intent = new Intent(this, Podcast16226_Episode.class);
			intent.addFlags(67108864);
			intent.putExtra("TRACK_INDEX", position);
			Podcast16226_PlaylistManager.setCurrentPlaylist(this.playlist);
			AdLoader.showInterstitial(this, new ActivityStarter(this, intent));
		}
	}

	/**
	 * Handles the screen's player buttons by view id. Play, pause and stop need a known audio
	 * service and otherwise do nothing.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (this.audioService == null) return;
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 2;
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			// Plays the playlist's current index, or 0 when there is no playlist, after this list
			// has been installed in the service.
			int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
			intent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
			this.startService(intent);
			Podcast16226.getEventName();
			this.getActivityTitleForAnalytics();
		} else if (id == R.id.pause) {
			if (this.audioService == null) return;
			this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
		} else if (id == R.id.stop) {
			if (this.audioService == null) return;
			this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
		} else if (id == R.id.prev) {
			// When the service plays this list, the service moves to the previous track. Otherwise
			// only the local current index steps back and the rows redraw, and nothing starts
			// playing; next below works the same way.
			if (this.isServiceOnThisPlaylist()) {
				this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				return;
			}
			if (this.playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			this.playlist.previous();
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter == null) return;
			adapter.notifyDataSetChanged();
		} else if (id == R.id.next) {
			if (this.isServiceOnThisPlaylist()) {
				this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				return;
			}
			if (this.playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			this.playlist.advance(Playlist.AdvanceType.MANUAL);
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter == null) return;
			adapter.notifyDataSetChanged();
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode;
			String message;
			// Toggles between SEQUENTIAL and SHUFFLE. The new mode is stored only on the playlist,
			// not passed to the service, and the toast shows even when there is no playlist.
			if (this.getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				message = this.getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				message = this.getString(R.string.audio_shuffle_is_off);
			}
			if (this.playlist != null) {
				this.playlist.shuffleMode = shuffleMode;
			}
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		} else if (id == R.id.indicator_repeat) {
			// Steps the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating
			// a null mode as OFF.
			Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			default:
				return;
			case OFF:
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
				return;
			case ONE_TRACK:
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
				return;
			case ALL_TRACKS:
				this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
			}
		}
	}

	/**
	 * Menu items carry the row position as their item id and the action as their group id, as
	 * onCreateItemContextMenu adds them. An item id of -1 or an unknown group goes to the
	 * superclass; handled groups return true even when a guard stops the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
		default: {
			return super.onContextItemSelected(menuItem);
		}
		// Rewinds a row. For the track the service is playing, it seeks to 0 and resets the stored
		// resume point; for any other row it only resets the stored resume point, which needs the
		// cache service. The rows redraw only if one of these happened.
		case 18: {
			if (this.audioService == null) break;
			if (this.playlist == null) break;
			boolean rewound;
			if (this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist()) && this.playlist.isCurrentIndex(position)) {
				this.audioService.playerType = 2;
				this.audioService.setPlayOnReady(true);
				this.audioService.seekTo(0);
				if (this.audioCacheService != null) {
					this.audioCacheService.putInt(this.playlist.getUrl(position), 0);
				}
				rewound = true;
			} else if (this.audioCacheService != null) {
				this.audioCacheService.putInt(this.playlist.getUrl(position), 0);
				rewound = true;
			} else {
				rewound = false;
			}
			if (!rewound) break;
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter == null) break;
			adapter.notifyDataSetChanged();
			break;
		}
		// Stop and pause act only on the row the service is playing in this list; on any other row
		// they do nothing.
		case 17: {
			if (this.audioService == null) break;
			if (this.playlist == null) break;
			if (this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist()) && this.playlist.isCurrentIndex(position)) {
				this.audioService.playerType = 2;
				this.audioService.setPlayOnReady(true);
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			break;
		}
		case 16: {
			if (this.audioService == null) break;
			if (this.playlist == null) break;
			if (this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist()) && this.playlist.isCurrentIndex(position)) {
				this.audioService.playerType = 2;
				this.audioService.setPlayOnReady(true);
				this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
			break;
		}
		// Play and stream both go through playItem, which sends the stored resume point along when
		// there is one.
		case 15: {
			this.playItem(position);
			Podcast16226.getEventName();
			this.getActivityTitleForAnalytics();
			break;
		}
		case 14: {
			this.playItem(position);
			Podcast16226.getEventName();
			this.getActivityTitleForAnalytics();
			break;
		}
		// Cancels the row's download; it needs both a playlist and a bound cache service.
		case 13: {
			if (this.playlist == null) break;
			if (this.audioCacheService == null) break;
			AudioItem audioItem = this.playlist.getItem(position);
			if (audioItem == null) break;
			this.audioCacheService.cancelDownload(audioItem.fileUri);
			break;
		}
		// Downloads without autoplay, only for downloadable items that are not live streams. A
		// bound cache service is called directly; otherwise a DOWNLOAD intent starts the service.
		case 12: {
			if (this.playlist == null) break;
			AudioItem audioItem = this.playlist.getItem(position);
			if (audioItem == null) break;
			if (!audioItem.isDownloadable()) break;
			if (audioItem.trackType.isLiveStream()) break;
			if (this.audioCacheService != null) {
				this.audioCacheService.download(audioItem.fileUri, false, false);
				break;
			}
			Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", audioItem.fileUri);
			intent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
			this.startService(intent);
			break;
		}
		// Same as plain download, but with autoplay requested. AudioCacheServiceReceiver then
		// starts playback of the row when a DOWNLOADED or ALREADY_IN_CACHE broadcast for its URL
		// arrives.
		case 11: {
			if (this.playlist == null) break;
			AudioItem audioItem = this.playlist.getItem(position);
			if (audioItem == null) break;
			if (!audioItem.isDownloadable()) break;
			if (audioItem.trackType.isLiveStream()) break;
			if (this.audioCacheService != null) {
				this.audioCacheService.download(audioItem.fileUri, false, true);
			} else {
				Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", audioItem.fileUri);
				intent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", true);
				this.startService(intent);
			}
			Podcast16226.getEventName();
			this.getActivityTitleForAnalytics();
			break;
		}
		// Stores the item and opens the progress dialog; onPrepareDialog for id 3 then starts the
		// fetch that fills the info dialog.
		case 6: {
			if (this.playlist == null) break;
			AudioItem audioItem = this.playlist.getItem(position);
			if (audioItem == null) break;
			audioItem.trackType.isLiveStream();
			this.pendingTrackItem = audioItem;
			this.showDialog(3);
			break;
		}
		// Shares the row's label as plain text; when the label is empty, the fallback text is
		// listening_to with the activity name. A missing playlist or item shows a toast and shares
		// nothing.
		case 4: {
			if (!this.shareEnabled) break;
			Intent intent = null;
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(position);
				if (audioItem != null) {
					String label = this.buildTrackLabel(audioItem);
					String shareText = label.length() == 0
							? this.getString(R.string.listening_to, AppResources.getActivityName(this, this.appNameId)) : label;
					intent = new Intent("android.intent.action.SEND");
					intent.setType("text/plain");
					intent.putExtra("android.intent.extra.TEXT", shareText);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			if (intent != null) {
				this.startActivity(intent);
			}
			break;
		}
		// The alarm, notification and ringtone entries first need the write-settings grant and
		// then storage permission; every path that succeeds ends in setTrackAsSound.
		case 3: {
			if (!this.alarmSoundEnabled) break;
			if (this.canWriteSettings()) {
				this.requestStorageAccess(3, position);
				break;
			}
			this.requestWriteSettingsAccess(3, position);
			break;
		}
		case 2: {
			if (!this.notificationSoundEnabled) break;
			if (this.canWriteSettings()) {
				this.requestStorageAccess(2, position);
				break;
			}
			this.requestWriteSettingsAccess(2, position);
			break;
		}
		case 1: {
			if (!this.ringtoneEnabled) break;
			if (this.canWriteSettings()) {
				this.requestStorageAccess(1, position);
				break;
			}
			this.requestWriteSettingsAccess(1, position);
			break;
		}
		// Deletes the cached copy of the row, calling the bound cache service directly or starting
		// it with a DELETE intent.
		case 19: {
			if (this.playlist == null) break;
			AudioItem audioItem = this.playlist.getItem(position);
			if (audioItem == null) break;
			if (this.audioCacheService != null) {
				this.audioCacheService.deleteItem(audioItem.fileUri);
				break;
			}
			Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", audioItem.fileUri);
			this.startService(intent);
			break;
		}
		}
		return true;
	}

	/**
	 * Sets up the list view, restores the track-info and menu state from the bundle, and picks
	 * where the playlist comes from. If the playlist manager is already loading or expanding, it
	 * waits for that broadcast. An expandable list is loaded from the saved JSON, and any other
	 * list is built at once from the resource arrays and shown.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.setToolbarTitle(R.string.Podcast16226_activity_title);
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appNameId == -1) {
			this.appNameId = AppResources.getActivityId(this);
		}
		boolean trackInfoPending = false;
		if (bundle != null) {
			boolean showing;
			this.showingTrackInfo = showing = bundle.getBoolean("ShowingTrackInfo");
			this.lastHtml = bundle.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			// A saved info request counts as pending even when the dialog was not marked as
			// showing, so the load below takes the zero-age path.
			trackInfoPending = showing;
			if (this.pendingTrackItem != null) {
				trackInfoPending = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setStatusText(this.statusText);
			}
			this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
			this.refreshPending = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		this.startPlaybackPending = false;
		if (Podcast16226_PlaylistManager.isLoadingOrExpanding(this)) {
			// Only on a fresh start is the expandable flag computed here; after recreation the
			// saved flag stands. The spinner restarts only while an expansion is in progress.
			if (bundle == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16226_track_types, R.array.Podcast16226_track_files);
				this.refreshPending = this.playlistExpandable;
			}
			if (Podcast16226_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		} else {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16226_track_types, R.array.Podcast16226_track_files);
			if (this.playlistExpandable) {
				this.refreshPending = true;
				// Allows a saved list up to 86,400,000 ms (24 hours) old, or passes 0 while a
				// track-info dialog is being restored or requested.
				this.loadPlaylistIfStale(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// Non-expandable lists never go through the manager: the list is built straight
				// from the resource arrays and shown at once.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.playlistName = "Podcast16226/podcast_playlist_218649_137436_16226";
				playlistExpander = playlistExpander.withResources(this, R.array.Podcast16226_track_files, R.array.Podcast16226_track_titles, R.array.Podcast16226_track_descriptions, R.array.Podcast16226_track_types);
				playlistExpander.sourceType = Playlist.SourceType.MANUAL;
				playlistExpander.shuffleMode = this.getPlaybackMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.detailActivityClassName = "com.mivorio.dev137436.app218649.Podcast16226_Episode";
				this.playlist = playlistExpander.build();
				this.refreshList();
			}
		}
		this.setVolumeControlStream(3);
		AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast16226_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the return from the write-settings screen. If the grant now holds and a
	 * request is pending, it continues with the storage-permission step; otherwise the pending
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.requestStorageAccess(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Builds the long-press menu for one row, using the row position as every item's id so
	 * onContextItemSelected can find the row. Without a bound cache service, only Share is offered
	 * when it is enabled. Invalid positions get an empty menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if (this.playlist == null) {
			return;
		}
		if (!this.playlist.isValidIndex(position)) {
			return;
		}
		AudioItem audioItem = this.playlist.getItem(position);
		if (audioItem != null) {
			contextMenu.setHeaderTitle(audioItem.title);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (this.audioCacheService != null) {
			// Remote downloadable items that have not expired get the download-aware entries;
			// local, non-downloadable or expired items fall to the simpler play-state branch
			// below.
			if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocalFile() && !this.audioCacheService.isExpired(audioItem.fileUri)) {
				if (Podcast16226.downloadEnabled) {
					CacheItem.CacheState state;
					// Download is offered unless the item is already queued, downloading,
					// downloaded or playing.
					boolean canDownload = this.audioCacheService != null
							&& (state = this.audioCacheService.getItemType(audioItem.fileUri)) != CacheItem.CacheState.QUEUED
							&& state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED
							&& state != CacheItem.CacheState.PLAYING;
					if (canDownload) {
						// Download-and-play is left out while the item is streaming, but plain
						// download is still offered.
						if (this.audioCacheService.getItemType(audioItem.fileUri) != CacheItem.CacheState.STREAMING) {
							contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						}
						contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
					}
				}
				if (this.audioCacheService != null && this.audioCacheService.getItemType(audioItem.fileUri) == CacheItem.CacheState.DOWNLOADING) {
					contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheState streamState;
				// Stream is offered unless the item is already streaming, downloading, downloaded
				// or playing.
				boolean canStream = this.audioCacheService != null
						&& (streamState = this.audioCacheService.getItemType(audioItem.fileUri)) != CacheItem.CacheState.STREAMING
						&& streamState != CacheItem.CacheState.DOWNLOADING
						&& streamState != CacheItem.CacheState.DOWNLOADED
						&& streamState != CacheItem.CacheState.PLAYING;
				if (canStream) {
					contextMenu.add(14, position, 0, R.string.audio_context_menu_stream);
				}
				// Active means that the service plays this list and this row is its current index.
				boolean isActive = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist()) && this.playlist.isCurrentIndex(position);
				if (isActive && this.audioService.isPlaying()) {
					contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				// Stop appears for the active row while it plays or is paused, and Rewind appears
				// with it once the position is past 0. An inactive row shows Rewind only when the
				// cache stores a resume point above 0.
				if (isActive && (this.audioService.isPlaying() || this.audioService.isPaused())) {
					contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
					if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
						contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (this.audioCacheService.getInt(audioItem.fileUri) > 0) {
					contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
			} else {
				// This branch reads the playlist's own playback state rather than asking the
				// service. Play is hidden only for the active row while it is Playing.
				boolean isActive = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist()) && this.playlist.isCurrentIndex(position);
				AudioService.PlaybackState playbackState = this.playlist.playbackState;
				if (!isActive || playbackState != AudioService.PlaybackState.Playing) {
					contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
				}
				if (isActive) {
					if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
						contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (playbackState != AudioService.PlaybackState.Stopped) {
						contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
					}
					if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
						contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioItem != null && this.audioCacheService.getInt(audioItem.fileUri) > 0) {
					contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
				// Only expired items get Delete in this branch.
				if (audioItem != null && this.audioCacheService.isExpired(audioItem.fileUri)) {
					contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		if (this.shareEnabled) {
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Shows the share item as an action with its icon when showShareAction holds, and removes it
	 * otherwise. The refresh item is kept only when refreshPending holds; it is then remembered,
	 * so the spinner methods can swap its action view.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (this.showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(2);
				if (menuItem != null) {
					menuItem.setShowAsAction(2);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.refreshPending) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressPending) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Id 3 is an indeterminate progress dialog whose cancel also cancels the metadata task and
	 * removes the dialog, so the next request builds a fresh one. Id 2 is the info dialog, whose
	 * OK and cancel both clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		default: {
			return super.onCreateDialog(id);
		}
		case 3: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(this.getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (Podcast16226.this.trackInfoTask == null) return;
					Podcast16226.this.trackInfoTask.cancel(true);
					Podcast16226.this.trackInfoTask = null;
					Podcast16226.this.pendingTrackItem = null;
					Podcast16226.this.removeDialog(3);
				}
			});
			return dialog;
		}
		case 2: {
			// Kept in a field so onPrepareDialog can fill its rows and onSaveInstanceState can
			// read its scroll offset.
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {
					Podcast16226.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					Podcast16226.this.showingTrackInfo = false;
				}
			}).create();
		}
		}
	}

	/**
	 * Repeat and shuffle items need a playlist and otherwise go to the superclass. The repeat
	 * items pass no message, so they change the mode without a toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		default: {
			return super.onOptionsItemSelected(menuItem);
		}
		case R.id.repeat_mode_single: {
			if (this.playlist == null) return super.onOptionsItemSelected(menuItem);
			this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			return true;
		}
		case R.id.repeat_mode_off: {
			if (this.playlist == null) return super.onOptionsItemSelected(menuItem);
			this.setRepeatMode(Playlist.RepeatMode.OFF, null);
			return true;
		}
		case R.id.repeat_mode_all: {
			if (this.playlist == null) return super.onOptionsItemSelected(menuItem);
			this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			return true;
		}
		case R.id.goto_current_track: {
			// Opens the episode screen at the current index only when the service plays this list
			// and an index is set; otherwise it shows the no-current-track toast.
			if (this.playlist != null && this.audioService != null) {
				boolean onThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist());
				int currentIndex = this.playlist.getCurrentIndex();
				if (!onThisPlaylist || currentIndex == -1) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					return true;
				}
				Intent intent = new Intent(this, Podcast16226_Episode.class);
				intent.addFlags(67108864);
				intent.putExtra("TRACK_INDEX", currentIndex);
				Podcast16226_PlaylistManager.setCurrentPlaylist(this.playlist);
				this.startActivity(intent);
				return true;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return true;
		}
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			if (this.playlist == null) return super.onOptionsItemSelected(menuItem);
			this.playlist.shuffleMode = shuffleMode;
			return true;
		}
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			if (this.playlist == null) return super.onOptionsItemSelected(menuItem);
			this.playlist.shuffleMode = shuffleMode;
			return true;
		}
		case R.id.preferences: {
			this.startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		}
		case R.id.stop: {
			if (this.audioService == null) return true;
			Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
			this.startService(intent);
			return true;
		}
		// Saves the scroll position before expanding, so the rebuilt list can scroll back to the
		// same row.
		case R.id.refresh: {
			this.savePreferences();
			this.expandPlaylist();
			Podcast16226.getEventName();
			this.getActivityTitleForAnalytics();
			return true;
		}
		case R.id.share: {
			// With the service on a track, the text is listening_to with the now-playing text,
			// then a space and the file URI. When the now-playing text is missing, empty or equal
			// to no_track, only the URI remains. Without a service track, the playlist's current
			// item goes through buildTrackLabel, and an empty result falls back to listening_to
			// with the activity name.
			String shareString = "";
			if (this.audioService != null && this.audioService.hasCurrentTrack()) {
				String track = this.audioService.getNowPlayingText();
				if (track != null && track.length() > 0
						&& !track.equals(this.getString(R.string.no_track))) {
					shareString = this.getString(R.string.listening_to, track);
				}
				AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null) {
					if (shareString.length() > 0) {
						shareString = shareString + " ";
					}
					shareString = shareString + currentItem.fileUri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				shareString = this.buildTrackLabel(this.playlist.getCurrentItem());
			}
			String shareComment = shareString.length() == 0
					? this.getString(R.string.listening_to, AppResources.getActivityName(this, this.appNameId)) : shareString;
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", shareComment);
			this.startActivity(intent);
			return true;
		}
		}
	}

	/**
	 * Saves the scroll position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePreferences();
		this.retainingInstance = false;
	}

	/**
	 * Runs each time a managed dialog is about to show. For id 2, it fills the info dialog while
	 * showingTrackInfo holds. For id 3, it starts the fetch that matches the pending item: ICY
	 * metadata for live streams, an asset loader for bundled files and a remote task for anything
	 * else.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// A restored dialog that is no longer meant to be shown keeps its old content.
			if (!this.showingTrackInfo) return;
			if (this.trackInfoView == null) return;
			TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				// An empty title falls back to the track_has_no_title string; every other section
				// is hidden whole, heading, divider and text, when its string is empty.
				if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
					titleText.setText(this.trackInfoTitle);
				} else {
					titleText.setText(this.getString(R.string.track_has_no_title));
				}
			}
			View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(this.trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(this.trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
			View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(this.trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(this.trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(this.trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll runs after the view is laid out, since scrolling before
						// layout would have no height to scroll within.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, Podcast16226.this.trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
			return;
		}
		if (id != 3) return;
		final AudioItem audioItem = this.pendingTrackItem;
		// With no pending item, for example after a restore that lost it, the progress dialog is
		// closed on the next loop pass.
		if (audioItem == null) {
			if (this.handler == null) return;
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Podcast16226.this.removeDialog(3);
					Podcast16226.this.showingTrackInfo = false;
				}
			});
			return;
		}
		// Live streams are fetched only when their URL differs from lastHtml; a repeat request
		// shows empty info straight away.
		if (audioItem.trackType.isLiveStream()) {
			if (this.isNewHtml(audioItem.fileUri)) {
				this.pendingTrackItem = audioItem;
				IcyMetadataFetchCallback icyMetadataFetchCallback = new IcyMetadataFetchCallback(audioItem);
				MetadataFetchTask metadataFetchTask = new MetadataFetchTask(icyMetadataFetchCallback);
				this.trackInfoTask = metadataFetchTask;
				metadataFetchTask.execute(new String[]{audioItem.fileUri});
				return;
			}
			this.showTrackInfo(audioItem, TrackInfo.empty());
			return;
		}
		this.pendingTrackItem = audioItem;
		FileMetadataCallback fileMetadataCallback = new FileMetadataCallback(audioItem);
		// Asset paths join the playlist's asset folder and the file name: folder podcasts and file
		// ep1.mp3 give podcasts/ep1.mp3, and a null or empty folder gives the file name alone.
		if (audioItem.isAsset()) {
			MetadataLoader metadataLoader = new MetadataLoader(fileMetadataCallback);
			this.trackInfoTask = metadataLoader;
			try {
				String url = audioItem.fileUri;
				String folder = this.playlist.assetFolder;
				String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
				metadataLoader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
			} catch (IOException e) {
				e.printStackTrace();
				this.trackInfoTask = null;
				this.pendingTrackItem = null;
				if (this.handler != null) {
					this.handler.post(new Runnable() {
						@Override
						public final void run() {
							Podcast16226.this.removeDialog(3);
							Podcast16226.this.showingTrackInfo = false;
						}
					});
				}
			}
		} else {
			RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(fileMetadataCallback);
			this.trackInfoTask = remoteTrackInfoTask;
			remoteTrackInfoTask.execute(new String[]{audioItem.fileUri});
		}
	}

	/**
	 * Shows the go-to-current-track item only when the service plays this list and the list has a
	 * current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			if (this.playlist != null && this.audioService != null) {
				boolean onThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getCurrentPlaylist());
				int currentIndex = this.playlist.getCurrentIndex();
				boolean visible = onThisPlaylist && currentIndex != -1;
				menuItem.setVisible(visible);
			} else {
				menuItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Uses the saved track index rather than anything in the result, mapping code 3 to sound type
	 * 4. A denial does nothing, and the pending pair is cleared in every case, even for codes the
	 * superclass handles.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.setTrackAsSound(this.pendingTrackIndex, 4);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.setTrackAsSound(this.pendingTrackIndex, 2);
			}
			break;
		}
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.setTrackAsSound(this.pendingTrackIndex, 1);
			}
		}
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Only expandable lists react. A list the manager reports as EXPANDED is expanded again, and a
	 * SAVED one is reloaded if older than 24 hours.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (!this.playlistExpandable) {
			return;
		}
		AdLoader.onActivityRestarted();
		PlaylistStatus playlistStatus = Podcast16226_PlaylistManager.getStatus(this);
		if (playlistStatus == PlaylistStatus.EXPANDED) {
			this.expandPlaylist();
			return;
		}
		if (playlistStatus == PlaylistStatus.SAVED) {
			this.loadPlaylistIfStale(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys match those onCreate reads; LastBad7Html stores lastHtml. The scroll offset is read
	 * from the view and saved only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		bundle.putString("LastBad7Html", this.lastHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View view = this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				this.trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
		bundle.putBoolean("NeedRefreshAction", this.refreshPending);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	/**
	 * Binds both services and registers the four receivers. Each step is guarded by its flag or a
	 * null field, so a repeated onStart does not bind or register twice, and onStop undoes each of
	 * them.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerPreference = PodcastPreferences.getDefaultPlayerType(this);
		this.startAndBindAudioService();
		if (!this.cacheBound && !this.cacheBindPending) {
			this.cacheBindPending = true;
			this.bindService(new Intent("com.mivorio.dev137436.app218649.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, 1);
		}
		if (this.audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (this.audioCacheServiceReceiver != null) {
				this.registerReceiver(this.audioCacheServiceReceiver, intentFilter);
			}
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app218649.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app218649.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app218649.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app218649.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.mivorio.dev137436.app218649.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev137436.app218649.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.mivorio.dev137436.app218649.Podcast16226.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app218649.Podcast16226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app218649.Podcast16226.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev137436.app218649.Podcast16226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev137436.app218649.Podcast16226.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the cache sync, unbinds both services and unregisters every receiver. The adapter loses its
	 * cache source before the cache service is unbound, and the cached views are dropped so they
	 * are looked up again after a restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Podcast16226_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.serviceBound || this.serviceBindPending) {
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBindPending = false;
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if (playlistAdapter != null) {
			playlistAdapter.setCacheSource(null);
		}
		if (this.cacheBound || this.cacheBindPending) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheBindPending = false;
		}
		if (this.audioCacheServiceReceiver != null) {
			this.unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}
		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	/**
	 * Cancels any info fetch still running and drops the service reference the connection callback
	 * stored.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
	}

	/**
	 * A swatch color of -1 leaves the previous toolbar color in place.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Registered for the set-ringtone outcome broadcasts; its handler reads the action and takes
	 * no further step.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev137436.app218649.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev137436.app218649.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the playlist manager. LOADED and EXPANDED adopt the delivered list with the
	 * default repeat mode and the current shuffle mode, sync it with the service and redraw; only
	 * LOADED also saves it again. NOT_LOADED starts an expansion, and an ERROR with status
	 * ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Starts true and turns false when there is no service or the service holds a playlist
			// other than the one about to be replaced; a service without a playlist keeps it true.
			boolean sameAsService = true;
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app218649.Podcast16226.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (Podcast16226.this.audioService == null
						|| Podcast16226.this.audioService.getCurrentPlaylist() != null && !Podcast16226.this.audioService.getCurrentPlaylist().isSamePlaylist(Podcast16226.this.playlist)) {
					sameAsService = false;
				}
				Playlist.RepeatMode repeatMode = Podcast16226.getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = Podcast16226.this.getPlaybackMode();
				Playlist loadedPlaylist = Podcast16226_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Podcast16226.this.playlist = loadedPlaylist;
					Podcast16226.this.playlist.repeatMode = repeatMode;
					Podcast16226.this.playlist.shuffleMode = shuffleMode;
					Podcast16226.this.syncPlaylistWithService(Podcast16226.this.playlist);
					Podcast16226.this.refreshList();
					Podcast16226.this.savePlaylist();
					if (sameAsService) {
						Podcast16226.this.audioService.setPlaylist(Podcast16226.this.playlist);
						Podcast16226.this.audioService.playerType = 2;
					}
					Podcast16226.hasPlaylistHeader();
					Podcast16226.hasPlayerControls();
					Podcast16226.usesAudioCache();
					Podcast16226.this.supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev137436.app218649.Podcast16226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Podcast16226.this.expandPlaylist();
			} else if ("com.mivorio.dev137436.app218649.Podcast16226.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Podcast16226.this.audioService == null
						|| Podcast16226.this.audioService.getCurrentPlaylist() != null && !Podcast16226.this.audioService.getCurrentPlaylist().isSamePlaylist(Podcast16226.this.playlist)) {
					sameAsService = false;
				}
				Playlist.RepeatMode repeatMode = Podcast16226.getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = Podcast16226.this.getPlaybackMode();
				Playlist expandedPlaylist = Podcast16226_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					Podcast16226.this.playlist = expandedPlaylist;
					Podcast16226.this.playlist.repeatMode = repeatMode;
					Podcast16226.this.playlist.shuffleMode = shuffleMode;
					Podcast16226.this.syncPlaylistWithService(Podcast16226.this.playlist);
					Podcast16226.this.refreshList();
					if (sameAsService) {
						Podcast16226.this.audioService.setPlaylist(Podcast16226.this.playlist);
						Podcast16226.this.audioService.playerType = 2;
					}
					Podcast16226.usesAudioCache();
					Podcast16226.this.supportInvalidateOptionsMenu();
				}
				Podcast16226.this.stopRefreshAnimation();
			} else if (!"com.mivorio.dev137436.app218649.Podcast16226.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev137436.app218649.Podcast16226.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						Podcast16226.this.stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache broadcasts. STATUS_CHANGE redraws the rows. DOWNLOADED and ALREADY_IN_CACHE
	 * may autoplay the row, and DELETED toasts when the URL belongs to this list. LOADED for this
	 * screen's cache file resyncs and redraws, ERROR toasts its message, and CANCELLED does
	 * nothing.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Podcast16226.usesAudioCache();
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = Podcast16226.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (!"com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADED".equals(action)
					&& !"com.mivorio.dev137436.app218649.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.DELETED".equals(action)) {
					String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
					if (fromUri != null && fromUri.length() > 0 && Podcast16226.this.playlist != null
							&& Podcast16226.this.playlist.indexOfUrl(fromUri) != -1) {
						Toast.makeText(Podcast16226.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				} else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.LOADED".equals(action)) {
					String filename = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILENAME");
					if (filename != null && filename.equals("Podcast16226_cache.dat")) {
						Podcast16226.this.startCacheSync();
						RecyclerView.Adapter adapter = Podcast16226.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				} else if (!"com.mivorio.dev137436.app218649.AudioCache.broadcast.CANCELLED".equals(action)
						&& "com.mivorio.dev137436.app218649.AudioCache.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Toast.makeText(Podcast16226.this, errorMessage, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				// Autoplay needs both the extra and a row whose URL is in this list. The play
				// intent starts the service and, with startAndBindAudioService, binds it if
				// needed.
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					int index;
					if (Podcast16226.this.playlist != null) {
						index = Podcast16226.this.playlist.indexOfUrl(fromUri);
					} else {
						index = -1;
					}
					if (index != -1 && intent.getBooleanExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false)) {
						if (Podcast16226.this.audioService != null) {
							Podcast16226.this.audioService.setPlaylist(Podcast16226.this.playlist);
							Podcast16226.this.audioService.playerType = 2;
							Podcast16226.this.audioService.setPlayOnReady(Podcast16226.usesAudioCache());
						}
						Intent playIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null,
								Podcast16226.this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
						Podcast16226.this.startService(playIntent);
						Podcast16226.this.startAndBindAudioService();
					}
				}
			}
		}
	}

	/**
	 * Acts only while the service plays this list. State changes redraw the rows, position changes
	 * move the seek bar when it exists, and errors go into the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Podcast16226.this.isServiceOnThisPlaylist()) {
				if ("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.mivorio.dev137436.app218649.extra.STATE");
					intent.getIntExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = Podcast16226.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev137436.app218649.broadcast.POSITION_CHANGED".equals(action)) {
					if (Podcast16226.this.seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.SEEK_POSITION", 0);
						Podcast16226.this.seekBar.setProgress(position);
						Podcast16226.this.setTimeText(Podcast16226.formatPosition(position));
					} else {
						Podcast16226.hasPlayerControls();
					}
				} else if ("com.mivorio.dev137436.app218649.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					Podcast16226.showsNowPlayingText();
				} else if (!"com.mivorio.dev137436.app218649.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev137436.app218649.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						Podcast16226.this.setStatusText(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's record of every playlist item with the disk and the player on
	 * a background thread. The result is a Boolean telling whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			// Reads the field once, so the loop works on a single list even if a broadcast
			// replaces the field during the run.
			final Playlist playlist = Podcast16226.this.playlist;
			if (playlist != null && Podcast16226.this.audioCacheService != null) {
				boolean cacheEnabled = StorageUtils.isExternalStorageMounted();
				boolean autoDownloadEnabled = StorageUtils.isAutoDownloadEnabled();
				if (Podcast16226.this.audioService != null) {
					boolean onThisPlaylist = playlist.isSamePlaylist(Podcast16226.this.audioService.getCurrentPlaylist());
					// When the service plays another list, a placeholder current item is used;
					// with onThisPlaylist false, every row is treated as not current anyway.
					AudioItem currentItem = onThisPlaylist ? Podcast16226.this.audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.fileUri;
							boolean isCurrent = audioItem.isSameTrack(currentItem);
							if (Podcast16226.this.audioCacheService.isCached(url)) {
								CacheItem cacheItem = Podcast16226.this.audioCacheService.getItem(url);
								// A downloaded flag is cleared when external storage is not
								// mounted or the cached file is gone.
								if (cacheItem.downloaded && !(cacheEnabled && Podcast16226.this.isCachedFileAvailable(url))) {
									Podcast16226.this.audioCacheService.putBoolean(url, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued items that are downloadable and
								// not live streams start downloading. Otherwise, a playing or
								// streaming record that is not the service's current item is reset
								// to STOPPED.
								if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
										Podcast16226.this.audioCacheService.download(audioItem.fileUri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!onThisPlaylist || !isCurrent)) {
									Podcast16226.this.audioCacheService.putItemType(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current item gets STREAMING or PLAYING while it plays,
							// depending on isStreaming, and PAUSED while it is paused; in any
							// other state its record is left as it is.
							if (onThisPlaylist && isCurrent) {
								if (Podcast16226.this.audioService.isPlaying()) {
									if (Podcast16226.this.audioService.isStreaming()) {
										Podcast16226.this.audioCacheService.putItemType(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										Podcast16226.this.audioCacheService.putItemType(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (Podcast16226.this.audioService.isPaused()) {
									Podcast16226.this.audioCacheService.putItemType(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no audio service, only the downloaded-flag check runs.
					int size = playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.fileUri;
							if (Podcast16226.this.audioCacheService.isCached(url) && Podcast16226.this.audioCacheService.getItem(url).downloaded
									&& !(cacheEnabled && Podcast16226.this.isCachedFileAvailable(url))) {
								Podcast16226.this.audioCacheService.putBoolean(url, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (Podcast16226.this.playlist != null) {
					AudioCacheService service = Podcast16226.this.audioCacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the rows only when the run was not cancelled, something changed and the list
		 * view still exists.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && Podcast16226.this.recyclerView != null) {
				RecyclerView.Adapter adapter = Podcast16226.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Both an empty and a real result open the info dialog; for the empty one, showTrackInfo
	 * records the stream URL in lastHtml so it is not fetched again.
	 */
	public class IcyMetadataFetchCallback implements InfoCallback {
		final AudioItem item;

		IcyMetadataFetchCallback(AudioItem audioItem) {
			this.item = audioItem;
		}

		@Override
		public final void onTrackInfoLoaded(TrackInfo trackInfo) {
			if (trackInfo == TrackInfo.empty()) {
				Podcast16226.this.trackInfoTask = null;
				Podcast16226.this.showTrackInfo(this.item, TrackInfo.empty());
				return;
			}
			Podcast16226.this.trackInfoTask = null;
			Podcast16226.this.showTrackInfo(this.item, trackInfo);
		}
	}

	/**
	 * An empty result only closes the progress dialog and clears showingTrackInfo; a real result
	 * goes to showTrackInfo, which opens the info dialog.
	 */
	public class FileMetadataCallback implements InfoCallback {
		final AudioItem item;

		FileMetadataCallback(AudioItem audioItem) {
			this.item = audioItem;
		}

		@Override
		public final void onTrackInfoLoaded(TrackInfo trackInfo) {
			if (trackInfo == TrackInfo.empty()) {
				Podcast16226.this.trackInfoTask = null;
				if (Podcast16226.this.handler != null) {
					Podcast16226.this.handler.post(new Runnable() {
						@Override
						public final void run() {
							Podcast16226.this.removeDialog(3);
							Podcast16226.this.showingTrackInfo = false;
						}
					});
				}
				return;
			}
			Podcast16226.this.trackInfoTask = null;
			Podcast16226.this.showTrackInfo(this.item, trackInfo);
		}
	}
}
