/*
 * Shows one podcast's episode list and lets the user play, stream, download and share episodes
 * through a bound playback service (AudioService) and a bound download cache service
 * (AudioCacheService). The `playlist` field is the shared model: Podcast16227_PlaylistManager
 * loads or expands it in the background and returns it through a static slot plus a broadcast,
 * after which the receivers swap the field, hand it to the playback service and rebind the list
 * adapter. Row state such as queued, downloading, playing or paused is stored in the cache service
 * per URL, and CacheCleanupTask brings those flags in line with the player, so broadcasts from
 * either service end in an adapter redraw. onStart binds both services and registers four
 * receivers; onStop saves, cancels the cleanup task, unbinds and unregisters in a fixed order.
 * Setting a track as ringtone, notification or alarm may take up to two permission round trips,
 * with the chosen action kept in pending fields until the result returns.
 */
package com.mivorio.dev137436.app218649;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Podcast16227 extends MivorioActivity implements
	View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	/**
	 * One checker shared by every instance of this screen; isParentReachable is its only caller
	 * here.
	 */
	private static final MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
	/**
	 * Static, so it is shared by every instance; when false, onCreateItemContextMenu offers no
	 * Download or Download-and-play items. Nothing in this file changes it.
	 */
	private static boolean downloadEnabled = true;

	// Context menu groups; the first three are also used as permission request codes
	private static final int SET_AS_RINGTONE = 1;
	private static final int SET_AS_NOTIFICATION = 2;
	private static final int SET_AS_ALARM = 3;
	/**
	 * Groups from here down are only menu groups and never reach the permission callbacks;
	 * onContextItemSelected switches on the group, while the menu item id carries the track index.
	 */
	private static final int SHARE_SELECTED_TRACK = 4;
	private static final int GET_TRACK_INFO = 6;
	private static final int DOWNLOAD_AND_PLAY = 11;
	private static final int DOWNLOAD = 12;
	private static final int CANCEL_DOWNLOAD = 13;
	private static final int STREAM = 14;
	private static final int PLAY_ON_DEMAND = 15;
	private static final int PAUSE_ACTIVE = 16;
	private static final int STOP_ACTIVE = 17;
	private static final int RESET_POSITION = 18;
	private static final int DELETE_DOWNLOADED_ITEM = 19;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it, apart
	 * from the runtime permission codes 1 to 3.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Sent as the service's playerType field and as the PLAYER_TYPE extra each time this screen
	 * hands its playlist to the playback service.
	 */
	private static final int AUDIO_PLAYER_TYPE = 2;

	/**
	 * Turns cache service broadcasts into list redraws, toasts or auto-play. It is registered in
	 * onStart and unregistered in onStop, so broadcasts sent while the screen is stopped are never
	 * seen.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Row appearance is read from the cache source, so any status change redraws every
				// row instead of one.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app218649.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// Downloaded and already-in-cache are handled alike: the source URL is matched to
				// an index in this playlist, and a URL that is missing, empty or from another
				// playlist is ignored.
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					int trackIndex = playlist != null ? playlist.indexOfUrl(fromUri) : -1;
					if (trackIndex != -1)
					{
						boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
						if (autoPlay)
						{
							// The playlist goes to the service before the PLAY command so that
							// TRACK_INDEX refers to this playlist and not to whatever the service
							// held before.
							if (audioService != null)
							{
								audioService.setPlaylist(playlist);
								audioService.playerType = AUDIO_PLAYER_TYPE;
								audioService.setPlayOnReady(true);
							}

							Intent playIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, Podcast16227.this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);

							// startService delivers the play command; startAudioService then binds
							// only if no binding exists or is pending, so a repeat broadcast does
							// not bind twice.
							startService(playIntent);
							startAudioService();
						}
					}
				}
			}
			else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					// Only deletions of this playlist's episodes show a toast; deletions made for
					// other playlists pass silently.
					int trackIndex = playlist != null ? playlist.indexOfUrl(fromUri) : -1;
					if (trackIndex != -1)
					{
						Toast.makeText(Podcast16227.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILENAME");
				// The cache service loads one file per screen; only this screen's file counts, and
				// a finished load reruns the cleanup pass because the per-URL flags are only now
				// available.
				if (fileName != null && fileName.equals("Podcast16227_cache.dat"))
				{
					// Cancel-then-replace keeps at most one cleanup run tied to the field; the old
					// run's onPostExecute sees isCancelled() and skips its redraw.
					if (cacheTask != null) cacheTask.cancel(true);
					cacheTask = new CacheCleanupTask();
					if (cacheTask != null) cacheTask.execute();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.ERROR".equals(action))
			{
				// Empty or missing messages show nothing, so the user never gets a blank toast.
				String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(Podcast16227.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Every broadcast is dropped unless the playback service is on this screen's playlist
	 * (isPlaylistPlaying), so playback started elsewhere does not move this seek bar or status
	 * line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlaylistPlaying())
			{
				if ("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 0);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev137436.app218649.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev137436.app218649.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// A missing SEEK_POSITION extra reads as 0. seekBar is nulled in onStop,
						// so positions arriving after that are ignored.
						int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.SEEK_POSITION", 0);

						seekBar.setProgress(seekPosition);

						if (timeCurrentView == null)
						{
							// The time view is found lazily and kept, since the receiver can fire
							// before anything else has looked it up.
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}

						if (timeCurrentView != null)
						{
							timeCurrentView.setText(getTimeText(seekPosition));
						}
					}
				}
				else if ("com.mivorio.dev137436.app218649.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev137436.app218649.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						// Errors go through setStatusText, which also stores the text so
						// onSaveInstanceState can restore it after recreation.
						setStatusText(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Listens for the ringtone service's success and error broadcasts while the screen is started;
	 * registration follows the same onStart/onStop pairing as the other receivers.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app218649.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev137436.app218649.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies results from the playlist manager service: a loaded or expanded playlist replaces
	 * the field, a missing one triggers expansion, and expansion errors stop the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app218649.Podcast16227.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the field is replaced, against the old playlist. It is also
				// true when the service has a connection but no playlist yet, so a fresh service
				// is given the new list.
				boolean playlistPlaying = audioService != null && (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSamePlaylist(playlist));

				// Repeat is forced to OFF on every reload, while shuffle is carried over;
				// getPlayMode must run before the field changes so it still reads the old
				// playlist's mode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayMode();

				// The manager hands the playlist back through a static slot rather than the
				// broadcast; a null slot leaves the current list untouched.
				Playlist loaded = Podcast16227_PlaylistManager.getLoadedPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync first so the new list keeps the service's current track and playback
					// state, then rebind the adapter, then write the merged list back to storage.
					syncServicePlaylist(playlist);

					refreshList();

					savePlaylist();

					// When the service had no playlist or this one, it receives the new object
					// again and the player type is restated.
					if (playlistPlaying)
					{
						// Update the audio service with the latest version of the playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = AUDIO_PLAYER_TYPE;
					}

					// Rebuilds the options menu so onPrepareOptionsMenu can show or hide
					// go-to-current-track for the new list.
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev137436.app218649.Podcast16227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With nothing loaded, the list is rebuilt from the resource arrays;
				// expandPlaylist also starts the refresh spinner.
				expandPlaylist();
			}
			else if ("com.mivorio.dev137436.app218649.Podcast16227.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same merge as the loaded case, but without savePlaylist here, because
				// expandPlaylist already asked the manager to save after expanding.
				boolean playlistPlaying = audioService != null && (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayMode();

				Playlist loaded = Podcast16227_PlaylistManager.getLoadedPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					if (playlistPlaying)
					{
						// Update the audio service with the latest version of the playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = AUDIO_PLAYER_TYPE;
					}

					supportInvalidateOptionsMenu();
				}

				// The spinner stops even when the slot was empty, so a failed expansion does not
				// leave it turning.
				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev137436.app218649.Podcast16227.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev137436.app218649.Podcast16227.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						// Only expansion errors end the spinner; the other statuses need no change
						// on screen.
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Set when the playback service connects and cleared in onDestroy; it stays set after an
	 * unbind, so code here checks for null rather than relying on audioBound.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * audioBindRequested covers the gap between bindService and onServiceConnected, so no second
	 * bind starts while the first is still pending; onStop resets both flags after unbinding.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Holds the chosen ringtone action (1 to 3) and the track across a permission prompt; -1 means
	 * nothing is pending. Every accept, refuse or cancel path resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean playlistExpandable;
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * When true, the next service connection or list refresh with a service present starts track 0
	 * and clears the flag; onCreate always begins with false.
	 */
	private boolean pendingPlay;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean configChanging;

	/**
	 * These three flags gate the set-as actions in onContextItemSelected; when one is false the
	 * menu selection is consumed and does nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = true;
	private boolean showShareButton = true;

	private int primaryTextColor = -536870913;
	private int secondaryTextColor = -536870913;

	/**
	 * -1 marks "not yet known"; onCreate fills it from AppResources.getActivityId, and share text
	 * uses it to name the activity.
	 */
	int themeColor = -1;
	private int toolbarColor;
	private int lastRotation = -1;
	private String statusText;
	private Toast toast = null;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private CacheCleanupTask cacheTask;
	private MenuItem refreshItem;
	/**
	 * refreshSpinning remembers a spinner request made before the options menu existed;
	 * needsRefreshAction decides whether the refresh item stays in the menu. Both survive
	 * recreation through the saved state.
	 */
	private boolean refreshSpinning;
	private boolean needsRefreshAction;
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PageCache cacheSnapshot;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	/**
	 * Info dialog state; these fields are written to the saved state so an open dialog comes back
	 * with the same text after recreation.
	 */
	boolean showingTrackInfo;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
	 * reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; non-null means the progress dialog is active, and onCreate
	 * treats a restored value as a reason to reload at once.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * Last live-stream URL for which no metadata came back; isNewBadHtml uses it to skip fetching
	 * again for the same URL. Volatile makes each write visible to other threads that read it.
	 */
	volatile String lastBadHtml;

	/**
	 * Created with the activity, so its runnables run on the thread that built it, the main
	 * thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Background pass that brings the per-URL cache flags in line with the playlist and the
	 * player. It returns a Boolean telling whether any flag changed, so the list is redrawn only
	 * when needed. Each new run cancels the run the field holds and replaces it, and onStop
	 * cancels the run the field holds.
	 */
	final class CacheCleanupTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Copied once into a local so a playlist swap on the main thread during the run does
			// not change the list being walked.
			final Playlist playlist = Podcast16227.this.playlist;
			boolean changed = false;
			if (playlist != null && cacheService != null)
			{
				// A downloaded item keeps its flag only if both checks hold: the storage check
				// passes and its file still exists on disk, so a deleted file clears the flag.
				boolean wifiOnly = StorageUtils.isExternalStorageMounted();
				boolean autoDownload = StorageUtils.isAutoDownloadEnabled();

				// With no playback service there is no current track, so only downloaded flags are
				// checked.
				if (audioService == null)
				{
					int size = playlist.size();
					// Checking isCancelled each step lets a replaced or stopped run end early
					// instead of finishing the whole list.
					for (int i = 0; i < size && isCancelled() == false; i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String url = item.fileUri;

							if (cacheService.isCached(url) && cacheService.getItem(url).downloaded)
							{
								boolean allow = wifiOnly && hasCachedFile(url);

								if (allow == false)
								{
									// Mark the item as no longer cached, since the file has expired
									cacheService.putBoolean(url, false);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// The service's current item is used only when it plays this playlist;
					// otherwise AudioItem.empty() stands in, so matching a row against it depends
					// on how isSameTrack treats that empty item.
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
					AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int size = playlist.size();
					for (int i = 0; i < size && isCancelled() == false; i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String url = item.fileUri;
							boolean matches = item.isSameTrack(currentItem);

							if (cacheService.isCached(url))
							{
								CacheItem cacheItem = cacheService.getItem(url);
								// Holds the item's downloaded flag, and the block below clears it
								// in the same way as the branch without a service.
								boolean expired = cacheItem.downloaded;

								if (expired)
								{
									boolean allow = wifiOnly && hasCachedFile(url);

									if (allow == false)
									{
										// Mark the item as no longer cached, since the file has expired
										cacheService.putBoolean(url, false);
										changed = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued rows are downloaded here using the
								// same arguments as the plain Download menu action; items that
								// cannot be downloaded and live streams stay queued.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.trackType.isLiveStream())
									{
										cacheService.download(item.fileUri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (samePlaylist == false || matches == false))
								{
									cacheService.putItemType(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Only the service's current track gets its live state; a stopped
							// service leaves the flag alone. The changed flag is set even when the
							// stored state was already right, so a playing track redraws the list
							// on every run.
							if (samePlaylist && matches)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheService.putItemType(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										cacheService.putItemType(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (audioService.isPaused())
								{
									cacheService.putItemType(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
			}
			else
			{
				if (playlist != null)
				{
					AudioCacheService cache = cacheService;
				}
			}
			// The boxed result goes to onPostExecute, which casts it back.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Cancelled runs never touch the adapter, and an unchanged pass skips the redraw.
			Boolean changed = (Boolean) result;
			if (isCancelled() == false && changed && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Connection to the cache service: on connect it asks for this screen's cache file, feeds the
	 * adapter and starts a cleanup pass; on disconnect it detaches the adapter.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service instance, so calls below go straight
			// to the service object.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// Loading is asynchronous; its completion arrives as the LOADED broadcast, which
			// starts another cleanup pass once the flags are in memory.
			cacheService.requestCache("Podcast16227_cache.dat");

			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()))
			{
				audioService.setPlayOnReady(true);
			}

			// Rows read download and resume state from the cache source, so the adapter needs it
			// as soon as it exists.
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null)
			{
				playlistAdapter.setCacheSource(cacheService);
			}

			if (cacheTask != null) cacheTask.cancel(true);
			cacheTask = new CacheCleanupTask();
			if (cacheTask != null) cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// The adapter loses its source here so rows stop reading from the released service.
			cacheBound = false;
			cacheSnapshot = null;
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null)
			{
				playlistAdapter.setCacheSource(null);
			}
		}
	};

	/**
	 * Connection to the playback service; on connect it reconciles the service's playlist with
	 * this screen's before any cleanup or pending play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioBound = true;

			if (playlist != null && audioService != null)
			{
				Playlist loaded = audioService.getCurrentPlaylist();
				// Three cases: an empty service takes this playlist; a service on the same
				// playlist keeps its own object, which this screen then adopts so both share one
				// current index and state; a service on a different non-empty playlist is left as
				// it is.
				if (loaded == null || loaded.size() == 0)
				{
					// Connect the audio service to the playlist and cause it to reset
					audioService.setPlaylist(playlist);
					audioService.playerType = AUDIO_PLAYER_TYPE;
					audioService.setPlayOnReady(true);
				}
				else if (playlist.isSamePlaylist(loaded))
				{
					playlist = loaded;
					audioService.playerType = AUDIO_PLAYER_TYPE;
					audioService.setPlayOnReady(true);

					PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (playlistAdapter != null)
					{
						playlistAdapter.setPlaylist(loaded);
					}
				}

				// A cleanup pass now sees the player, so play marks become correct; a deferred
				// play request then starts track 0.
				if (cacheTask != null) cacheTask.cancel(true);
				cacheTask = new CacheCleanupTask();
				if (cacheTask != null) cacheTask.execute();

				if (pendingPlay)
				{
					playTrack(0);
					pendingPlay = false;
				}
			}

			// Rebuilt so the go-to-current-track item reflects the connected service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			audioBound = false;
		}
	};

	/**
	 * Each run flips the time label between visible and invisible, starting from hidden, which
	 * makes the label blink; BlinkTask decides when runs happen.
	 */
	private BlinkTask timeBlinker = new BlinkTask(new Runnable() {
		private boolean visible = false;

		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (visible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				visible = !visible;
			}
		}
	});

	/**
	 * Polls the service position once a second and copies it to the seek bar and time label. A
	 * position of -1 shows "0:00". Rescheduling stops as soon as the service is not playing, so a
	 * paused player ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekTo = audioService.getCurrentPosition();
					if (seekTo != -1) {
						seekBar.setProgress(seekTo);
						if (timeCurrentView == null) {
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText(getTimeText(seekTo));
						}
					} else {
						seekBar.setProgress(seekTo);
						if (timeCurrentView == null) {
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText("0:00");
						}
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast16227_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	/**
	 * Builds share text as "title (artist, album, date) url" inside the listening_to string,
	 * leaving out absent parts. Example: title "Intro", artist "Ann", album "Pilot", no date gives
	 * "Intro (Ann, Pilot) " followed by the file URI. With no title only the URI is used, and a
	 * null item passes an empty text.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String date = item.pubDate;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;

				// The bracket is added only when at least one of artist, album or date is present,
				// so a bare title has no empty "()".
				if (hasArtist || hasAlbum || hasDate)
				{
					title += " (";

					if (hasArtist)
					{
						title += artist;

						if (hasAlbum)
						{
							title += ", " + album;
						}

						if (hasDate)
						{
							// The date text is parsed and then shown as an abbreviated date in the
							// device locale.
							long dateLong = DateParser.parse(date).getTime();
							title += ", " + DateUtils.formatDateTime(this, dateLong, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasAlbum)
					{
						title += album;

						if (hasDate)
						{
							long dateLong = DateParser.parse(date).getTime();
							title += ", " + DateUtils.formatDateTime(this, dateLong, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasDate)
					{
						long dateLong = DateParser.parse(date).getTime();
						title += DateUtils.formatDateTime(this, dateLong, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					title += ")";
				}

				// The title is non-empty in this branch, so a space always separates it from the
				// URI.
				if (title.length() > 0)
				{
					title += " ";
				}

				text = title + item.fileUri;
			}
			else
			{
				String url = item.fileUri;
				if (url != null && url.length() > 0)
				{
					text = item.fileUri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * True for a non-null URL that differs from the last URL with no metadata; a null URL never
	 * counts as new.
	 */
	private boolean isNewBadHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	private static String getTimeText(int seekPosition)
	{
		return TimeFormatter.formatTime(seekPosition);
	}

	/**
	 * The cache service maps a URL to a local path; true only when a cache service is bound, the
	 * URL is non-empty and that file exists.
	 */
	private boolean hasCachedFile(String url)
	{
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getString(url)).exists();
	}

	/**
	 * Stores the request, then either explains and asks, asks directly, or, when the storage
	 * permission is already granted, runs the action at once. The runtime request code is the
	 * action itself (1 to 3), so onRequestPermissionsResult can tell which action to finish.
	 */
	private void ensureStoragePermission(int ringtoneType, int trackIndex)
	{
		// Writing the sound file needs the external storage permission

		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (showRationale)
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is read from the field, which still holds
									// the action stored on entry.
									ActivityCompat.requestPermissions(Podcast16227.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
									break;
								// Negative button and any other choice drop the pending request.
								default:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
		else
		{
			// Maps the menu action to a RingtoneManager type; any other value runs nothing but
			// still clears the pending fields.
			switch (ringtoneType)
			{
				case SET_AS_RINGTONE:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_AS_NOTIFICATION:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_AS_ALARM:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/** Drops the finished info request (Podcast16227TrackInfoCallback, Podcast16227ShowInfoTask). */
	void clearLoadingState()
	{
		trackInfoTask = null;
		gettingTrackInfo = null;
	}

	/** The info dialog's fields are new: it opens at the top. */
	void refreshTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/** Nothing to prepare before the info dialog shows. */
	void prepareTrackInfoView()
	{
	}

	/**
	 * Called when an info fetch finishes. The task fields are cleared at once, and the dialog work
	 * is posted to the handler so showDialog and removeDialog run on its thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info)
	{
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Info equal to TrackInfo.empty() is treated as no metadata. Only the item's
					// own title is then shown, and the stream section stays empty and hidden.
					if (info != null && info != TrackInfo.empty())
					{
						// The platform line separator joins the item title, a blank line and the
						// stream's song title.
						String newLine = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0)
						{
							trackTitle = item.title + newLine + newLine + info.getSongTitle();
						}
						else
						{
							trackTitle = item.title;
						}

						// A non-zero stream status reads as online; listener counts and bitrate
						// follow, one per line.
						trackShoutcast = info.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						trackShoutcast += newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						trackShoutcast += newLine + getString(R.string.metadata_peak_listeners, info.peakListeners);
						trackShoutcast += newLine + getString(R.string.metadata_max_listeners, info.maxListeners);
						trackShoutcast += newLine + getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackTitle = item.title;
						trackShoutcast = "";
					}

					// Year, album and artist are always blanked, so onPrepareDialog hides those
					// sections; only title, stream details and description can show.
					trackYear = "";
					trackAlbum = "";
					trackArtist = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// Recording the URL of a live stream that gave no metadata makes isNewBadHtml
					// false for it, so the next request for the same stream shows the dialog
					// directly without fetching.
					if (((info == null) || (info == TrackInfo.empty())) && item.trackType.isLiveStream() && isNewBadHtml(item.fileUri))
					{
						lastBadHtml = item.fileUri;
					}
				}
			});
		}
	}

	/**
	 * Sets the repeat mode in the service, the playlist and preferences, then shows the message if
	 * one is given. A null or empty message means no toast, which the options-menu path uses.
	 */
	private void changeRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// Stored by enum name under REPEAT_MODE; commit writes synchronously.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app218649.SoundBoardActivity", 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0 && message != null && message.length() > 0)
		{
			// A single toast is reused, so repeated taps replace its text instead of queueing
			// several toasts.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons share one click handler, which tells them apart by the `which` argument;
	 * dismissing the dialog another way reaches the cancel handler.
	 */
	private void showPermissionDialog(String rationale, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, handler)
				.setNegativeButton(android.R.string.cancel, handler)
				.setOnCancelListener(cancelHandler)
				.create()
				.show();
	}

	/**
	 * Before API 23 there is no per-app write-settings grant, so the check passes.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Gives the label used in toasts; any value other than the three RingtoneManager types throws.
	 */
	private String ringtoneTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Evaluates to "podcast_event".
	 */
	private static String analyticsEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays. A builder with this
	 * playlist's name and modes is put in the static slot first; the result comes back as
	 * PLAYLIST_EXPANDED, and the manager is told to save after expanding.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev137436.app218649.Podcast16227.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast16227_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistName = "Podcast16227/podcast_playlist_218649_137436_16227";
		builder.sourceType = Playlist.SourceType.MANUAL;
		builder.shuffleMode = getPlayMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev137436.app218649.Podcast16227_Episode";

		Podcast16227_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast16227_track_files);
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast16227_track_titles);
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast16227_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast16227_track_types);

		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME", "Podcast16227_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// The spinner runs until the expanded or error broadcast stops it.
		startRefreshSpinner();
	}

	/**
	 * Shuffle mode by priority: current playlist, then the service's mode, then SEQUENTIAL. The
	 * local starts null, so the lookup always runs.
	 */
	private Playlist.ShuffleMode getPlayMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Carries the service's position over to a freshly loaded list. If the service is on a
	 * different playlist nothing changes. Otherwise the service's track is found in the new list
	 * by item, then by URL. Example: the service plays old index 4 and a new episode was added at
	 * the top; indexOf finds it at 5, so the new list's current index becomes 5.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getCurrentPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();

				// At both call sites the field already holds newPlaylist, so this tests whether
				// the service already has that same object.
				if (servicePlaylist.isSameInstance(playlist) == false)
				{
					if (servicePlaylist.isSamePlaylist(newPlaylist) == false)
					{
						return;
					}

					// Find the track the service is on in the new playlist
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when it points at the item the
					// service reports as current; otherwise a search is needed.
					if (currentIndex == -1 || AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()) == false)
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUrl(currentItem.fileUri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					// A search miss leaves -1, which is not a valid index, so the new list keeps
					// its own current index.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The new list takes the service's playback state, which the context menu and
				// savePosition read.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AUDIO_PLAYER_TYPE;
		}
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the current playlist and cache source.
	 * It then scrolls to the position saved by savePosition and handles a deferred play.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, cacheService, R.layout.podcast_list_row_podcast16227));
			}
			else
			{
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (playlistAdapter != null)
				{
					playlistAdapter.setPlaylist(playlist);
					if (cacheService != null) playlistAdapter.setCacheSource(cacheService);
				}
			}

			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				int position = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(position);
				}
			}

			if (pendingPlay && playlist != null && audioService != null)
			{
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
				// A deferred play starts only when the service is stopped, or paused on another
				// playlist, so it never interrupts playback of this one.
				if (audioService.isStopped() || (audioService.isPaused() && playlistPlaying == false))
				{
					// Start playing the new playlist

					playTrack(0);
				}

				pendingPlay = false;
			}
		}
	}

	/**
	 * The list goes to the manager through the static slot and the intent only names the file, so
	 * the slot must be set before the service reads it.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev137436.app218649.Podcast16227.PlaylistManager.action.SAVE", null, this, Podcast16227_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME", "Podcast16227_playlist.json");

		Podcast16227_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible, plus playback
	 * state and current track when a playlist exists.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) firstVisibleItem = 0;

			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Stores the text for the saved state and shows it in the track title view, found once and
	 * kept until onStop clears it.
	 */
	private void setStatusText(String text)
	{
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Sets up the list, restores dialog and spinner state, then either asks the manager to load,
	 * builds the playlist from resources, or, when the manager is already busy, only mirrors its
	 * progress.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast16227_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = AppResources.getActivityId(this);
		}

		boolean needConfigChange = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key differs from the field name; onSaveInstanceState writes under the same key,
			// and both must match.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored fetch in progress forces an immediate reload below instead of accepting a
			// saved list up to a day old.
			if (gettingTrackInfo != null)
			{
				needConfigChange = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setStatusText(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingPlay = false;

		// A load or expansion already under way is not started again; its broadcast will arrive at
		// the receiver registered in onStart.
		if (Podcast16227_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16227_track_types, R.array.Podcast16227_track_files);
			if (playlistExpandable)
			{
				needsRefreshAction = true;

				// The max age is 0 when dialog state is being restored and one day (86,400,000 ms)
				// otherwise.
				refreshPlaylist((showingTrackInfo || needConfigChange) ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// Playlists that cannot be expanded are built directly from the resource arrays,
				// with no manager round trip.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistName = "Podcast16227/podcast_playlist_218649_137436_16227";
				Playlist.PlaylistExpander tracks = builder.withResources(this, R.array.Podcast16227_track_files, R.array.Podcast16227_track_titles,
						R.array.Podcast16227_track_descriptions, R.array.Podcast16227_track_types);
				tracks.sourceType = Playlist.SourceType.MANUAL;
				tracks.shuffleMode = getPlayMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.detailActivityClassName = "com.mivorio.dev137436.app218649.Podcast16227_Episode";

				playlist = tracks.build();

				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only on a fresh start; after recreation the saved values restored above are
				// kept.
				needsRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16227_track_types, R.array.Podcast16227_track_files);
			}

			if (Podcast16227_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Rotation at creation is stored for the activity's later use.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Asks the manager to load the saved playlist file; the answer comes as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void refreshPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev137436.app218649.Podcast16227.PlaylistManager.action.LOAD", null, this, Podcast16227_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.FILENAME", "Podcast16227_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app218649.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Managed-dialog ids for the info dialog and the fetch progress dialog; they are a separate
	 * number space from the menu groups.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Builds each dialog once; onPrepareDialog fills in content each time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				{
					// The inflated view is kept in a field so onPrepareDialog and
					// onSaveInstanceState can reach its text and scroll views.
					trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton) {
								// OK and cancel both clear the flag, so the dialog is not restored
								// after recreation once closed.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
					dialog = builder.create();
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				{
					ProgressDialog progress = new ProgressDialog(this);
					dialog = progress;
					progress.setMessage(getString(R.string.getting_track_info));
					progress.setIndeterminate(true);
					// Cancelling the progress dialog stops the running fetch and forgets the item;
					// with no task it stays as it is.
					progress.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								if (trackInfoTask != null)
								{
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									gettingTrackInfo = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						});
				}
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * For the info dialog, each section (heading, divider line, text) shows only when its string
	 * is non-empty. For the progress dialog, it starts the right fetch for the chosen item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty title falls back to the "no title" string instead of a blank line.
					if (trackTitle != null && trackTitle.length() > 0)
					{
						titleText.setText(trackTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
	
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
	
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
	
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
	
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it happens after layout, when the scroll view
						// knows its content height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Three routes: a live stream fetches stream metadata unless the URL already came back
			// empty, an asset is read from a file descriptor, and anything else is fetched
			// remotely. Each calls showTrackInfo on completion.
			final AudioItem item = gettingTrackInfo;
			if (item != null)
			{
				if (item.trackType.isLiveStream())
				{
					boolean fetchMetadata = isNewBadHtml(item.fileUri);
					if (fetchMetadata)
					{
						gettingTrackInfo = item;

						InfoCallback callback = new InfoCallback()
						{
							@Override
							public final void onTrackInfoLoaded(TrackInfo info)
							{
								showTrackInfo(item, info);
							}
						};

						MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.fileUri});
					}
					else
					{
						// A URL known to give no metadata skips the fetch and goes straight to the
						// dialog with empty info.
						showTrackInfo(item, TrackInfo.empty());
					}
				}
				else
				{
					gettingTrackInfo = item;

					InfoCallback callback = new InfoCallback()
					{
						@Override
						public final void onTrackInfoLoaded(TrackInfo info)
						{
							showTrackInfo(item, info);
						}
					};

					if (item.isAsset())
					{
						MetadataLoader task = new MetadataLoader(callback);

						trackInfoTask = task;
						try
						{
							String filename = item.fileUri;
							// Asset names are relative to the playlist's asset folder when one is
							// set, e.g. folder "audio" and file "a.mp3" opens "audio/a.mp3".
							String audioFolder = playlist.assetFolder;
							if (audioFolder != null && !"".equals(audioFolder))
							{
								filename = audioFolder + "/" + filename;
							}
							task.execute(getAssets().openFd(filename));
						}
						catch (IOException e)
						{
							// A missing asset clears the fetch state, closes the progress dialog
							// and names the item in a short toast.
							e.printStackTrace();

							trackInfoTask = null;
							gettingTrackInfo = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(Podcast16227.this, getString(R.string.error_could_not_get_track_info, item.title), Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}
					else
					{
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.fileUri});
					}
				}
			}
			else
			{
				// With no item selected the progress dialog is closed and an error toast shown.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Podcast16227.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}
	}

	/**
	 * If the menu item exists the spinner shows now; otherwise the request is remembered and
	 * onCreateOptionsMenu replays it.
	 */
	private void startRefreshSpinner()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	/**
	 * Always clears the remembered request, even when there is no menu item yet.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshSpinning = false;
	}

	/**
	 * Inflates the list menu, keeps or removes share and refresh, and keeps a reference to the
	 * refresh item so the spinner methods can change it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareButton)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needsRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			// Replays a spinner requested before the menu existed, such as an expansion started in
			// onCreate.
			if (refreshSpinning)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Binds the playback and cache services and registers the four receivers; each step checks its
	 * flag or field first, so a second onStart without onStop adds nothing.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayerType(this);

		startAudioService();

		if (cacheBound == false && cacheBindRequested == false)
		{
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheReceiver == null)
		{
			IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.ERROR");
			// The default category is added to each filter, matching the category the broadcasts
			// are sent with.
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				registerReceiver(cacheReceiver, cacheIntentFilter);
			}
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev137436.app218649.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev137436.app218649.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev137436.app218649.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev137436.app218649.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter setRingtoneReceiver = new IntentFilter("com.mivorio.dev137436.app218649.SetRingtoneService.RINGTONE_SET");
			setRingtoneReceiver.addAction("com.mivorio.dev137436.app218649.SetRingtoneService.ERROR");
			setRingtoneReceiver.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, setRingtoneReceiver);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev137436.app218649.Podcast16227.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev137436.app218649.Podcast16227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev137436.app218649.Podcast16227.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.mivorio.dev137436.app218649.Podcast16227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.mivorio.dev137436.app218649.Podcast16227.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}
	}

	/**
	 * True only when a service is connected, a playlist exists and the service is on that same
	 * playlist.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
	}

	/**
	 * Binds with BIND_AUTO_CREATE so the service is created if needed; the PLAYER_TYPE extra
	 * travels with the bind intent.
	 */
	private void startAudioService()
	{
		if (audioBound == false && audioBindRequested == false)
		{
			// Bind to the audio service only once
			audioBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev137436.app218649.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels
	 * cleanup, unbinds both services, unregisters all receivers, and drops views that receivers
	 * would touch.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && Podcast16227_PlaylistManager.isSavingOrExpanding(this) == false)
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (audioBound || audioBindRequested)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		// The adapter drops its cache source before the cache binding is released.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (playlistAdapter != null)
		{
			playlistAdapter.setCacheSource(null);
		}

		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}

		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// With these views null, late position broadcasts and setStatusText stop writing until a
		// view is looked up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * Coming back to a stopped screen, an expandable playlist is refreshed: re-expanded after an
	 * expansion, or reloaded with a one-day age limit after a save.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.onActivityRestarted();

			PlaylistStatus playlistStatus = Podcast16227_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				refreshPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}

	/** Called when leaving the activity */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Saving here captures the scroll position before another activity covers this one.
		savePosition();
		configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; the next onPause
		// clears the mark.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/** Called when returning from another activity */
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Stores dialog, fetch, spinner and status state so onCreate can restore them after
	 * recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is up; otherwise the last
		// stored value is saved with the rest.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Handles the player buttons. Play, pause and stop go to the service as intents with its own
	 * action names; previous and next move the service when it plays this playlist, or else only
	 * move the playlist's current index.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = AUDIO_PLAYER_TYPE;

						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// Plays the playlist's current index, or 0 when there is no playlist.
						intent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
						startService(intent);

						analyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					// When the service is not on this playlist, previous only moves the
					// highlighted row and redraws; nothing plays.
					if (isPlaylistPlaying())
					{
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlaylistPlaying())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceType.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				// Toggles between SEQUENTIAL and SHUFFLE on the playlist object only; the toast
				// confirms the new mode.
				case R.id.indicator_shuffle:
					{
						String message;
						Playlist.ShuffleMode shuffleMode;
						boolean isSequential = getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL;

						if (isSequential)
						{
							shuffleMode = Playlist.ShuffleMode.SHUFFLE;
							message = getString(R.string.audio_shuffle_is_on);
						}
						else
						{
							shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
							message = getString(R.string.audio_shuffle_is_off);
						}
						if (playlist != null)
						{
							playlist.shuffleMode = shuffleMode;
						}
						Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.indicator_repeat:
					// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, treating a missing playlist or
					// mode as OFF.
					Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode)
					{
						case OFF:
							changeRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							changeRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							changeRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
			}
		}
	}

	/**
	 * The menu item id is the track index and the group is the action; an id of -1 is passed to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;

		int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			switch (item.getGroupId())
			{
				// Write-settings access is needed first; if missing, the settings screen is
				// requested, and the storage permission is checked after it returns.
				case SET_AS_RINGTONE:
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							ensureStoragePermission(SET_AS_RINGTONE, trackIndex);
						}
						else
						{
							requestWriteSettings(SET_AS_RINGTONE, trackIndex);
						}
					}
					// Consumed even when not allowed, so the superclass never sees these groups.
					handled = true;
					break;
				case SET_AS_NOTIFICATION:
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							ensureStoragePermission(SET_AS_NOTIFICATION, trackIndex);
						}
						else
						{
							requestWriteSettings(SET_AS_NOTIFICATION, trackIndex);
						}
					}
					handled = true;
					break;
				case SET_AS_ALARM:
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							ensureStoragePermission(SET_AS_ALARM, trackIndex);
						}
						else
						{
							requestWriteSettings(SET_AS_ALARM, trackIndex);
						}
					}
					handled = true;
					break;
				case SHARE_SELECTED_TRACK:
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem item2 = playlist.getItem(trackIndex);
							if (item2 != null)
							{
								// Uses the same text as the share menu; if it is empty, it falls
								// back to naming the activity.
								String text = buildNowPlayingText(item2);
								if (text.length() == 0)
								{
									text = getString(R.string.listening_to, AppResources.getActivityName(this, themeColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					handled = true;
					break;
				case GET_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null)
						{
							item2.trackType.isLiveStream();
							// Selecting the item and opening the progress dialog starts the fetch,
							// because onPrepareDialog reads gettingTrackInfo.
							gettingTrackInfo = item2;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					handled = true;
					break;
				case DOWNLOAD_AND_PLAY:
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(trackIndex);
						// Only downloadable, non-live items qualify. A bound service is called
						// directly; otherwise the cache service is started with an intent that
						// carries the URL and auto-play flag, and the DOWNLOADED broadcast then
						// starts playback.
						if (item2 != null && item2.isDownloadable() && item2.trackType.isLiveStream() == false)
						{
							if (cacheService != null)
							{
								cacheService.download(item2.fileUri, false, true);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", item2.fileUri);
								intent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", true);

								startService(intent);
							}

							analyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				case DOWNLOAD:
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null && item2.isDownloadable() && item2.trackType.isLiveStream() == false)
						{
							if (cacheService != null)
							{
								cacheService.download(item2.fileUri, false, false);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", item2.fileUri);
								intent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);

								startService(intent);
							}
						}
					}
					handled = true;
					break;
				case CANCEL_DOWNLOAD:
					// Cancelling needs a bound cache service; without one the selection is
					// consumed and nothing happens.
					if (playlist != null && cacheService != null)
					{
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null)
						{
							cacheService.cancelDownload(item2.fileUri);
						}
					}
					handled = true;
					break;
				case STREAM:
					{
						playTrack(trackIndex);
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
					handled = true;
					break;
				case PLAY_ON_DEMAND:
					{
						playTrack(trackIndex);
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
					handled = true;
					break;
				case PAUSE_ACTIVE:
					// Pause and stop act only on the track the service is currently on in this
					// playlist; other rows are consumed silently.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = AUDIO_PLAYER_TYPE;
						audioService.setPlayOnReady(true);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					handled = true;
					break;
				case STOP_ACTIVE:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = AUDIO_PLAYER_TYPE;
						audioService.setPlayOnReady(true);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					handled = true;
					break;
				// For the active track the player seeks to 0 and the stored resume position is
				// cleared; for any other track only the stored position is cleared. The list then
				// redraws so the rewind state updates.
				case RESET_POSITION:
					if (audioService != null && playlist != null)
					{
						boolean changed = false;

						if (playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.playerType = AUDIO_PLAYER_TYPE;
							audioService.setPlayOnReady(true);
							audioService.seekTo(0);

							if (cacheService != null)
							{
								cacheService.putInt(playlist.getUrl(trackIndex), 0);
							}

							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.putInt(playlist.getUrl(trackIndex), 0);
							changed = true;
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				case DELETE_DOWNLOADED_ITEM:
					// A bound cache service deletes directly; otherwise a DELETE intent starts it,
					// and the DELETED broadcast later shows the toast.
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null)
						{
							if (cacheService == null)
							{
								Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", item2.fileUri);
								startService(intent);
							}
							else
							{
								cacheService.deleteItem(item2.fileUri);
							}
						}
					}
					handled = true;
					break;
			}
		}

		return handled || super.onContextItemSelected(item);
	}

	/**
	 * Marks the track current, hands the playlist to the service and sends PLAY with the track
	 * index and any saved resume position. It needs both an adapter item and a connected service;
	 * otherwise only the current index changes.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (playlistAdapter != null)
		{
			item = (AudioItem) playlistAdapter.getItem(trackIndex);
		}

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = AUDIO_PLAYER_TYPE;
			audioService.setPlayOnReady(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
			if (cacheService != null)
			{
				int seekTo = cacheService.getInt(item.fileUri);
				// A resume position of 0 or more is sent as SEEK_TO; negative values mean none is
				// stored.
				if (seekTo >= 0) intent.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", seekTo);
			}
			startService(intent);

			// Dropped so the next status update looks up the title view again.
			trackTitleView = null;

			// If no binding exists yet, the same play intent is used to bind, so the screen gets
			// the service reference.
			if (audioBound == false)
			{
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Stores the pending action and asks the user to open the system write-settings screen for
	 * this package; the answer comes back in onActivityResult.
	 */
	private void requestWriteSettings(int ringtoneType, int trackIndex)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								Uri uri = Uri.parse("package:com.mivorio.dev137436.app218649");
								intent.setData(uri);
								startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * On return from the write-settings screen the grant is checked again; if it is granted the
	 * storage step runs, otherwise the pending action is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
				{
					ensureStoragePermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Checks that external storage is mounted, the index is valid, the item is not a live stream,
	 * and that a device without telephony is not asking for a ringtone. Then it starts
	 * SetRingtoneService with the item, asset folder and type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}

				if (item != null)
				{
					if (item.trackType.isLiveStream())
					{
						Toast.makeText(this,
						               getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
						               Toast.LENGTH_LONG).show();
					}
					else
					{
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as having a phone; only a phone type
						// of NONE blocks a ringtone.
						boolean hasPhone = !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);

						if (hasPhone == false && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this,
							               R.string.unable_to_set_ringtone_on_wifi,
							               Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev137436.app218649.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev137436.app218649.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);

							intent.putExtra("com.mivorio.dev137436.app218649.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));

			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * -1 means no swatch colour; the last valid colour is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int action)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
		}
	}

	/**
	 * Opens the episode screen for the tapped row. The playlist goes through the manager's static
	 * slot, and the start may wait behind an interstitial ad.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position >= 0)
		{
			Intent intent = new Intent(this, Podcast16227_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			intent.putExtra("TRACK_INDEX", position);
			Podcast16227_PlaylistManager.setLoadedPlaylist(playlist);

			AdLoader.showInterstitial(this, new ActivityStarter(this, intent));
		}
	}

	/**
	 * Builds the per-row menu. Non-downloadable items, local files and items the cache reports
	 * expired get play, pause, stop, rewind and delete. Other items get download, stream, cancel
	 * and the same playback items based on cache state. Share is added for every valid row.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (cacheService != null)
			{
				// An item the cache reports expired is routed here, which is also the only branch
				// that offers Delete.
				if (item == null || !item.isDownloadable() || item.isLocalFile() || cacheService.isExpired(item.fileUri))
				{
					boolean isPlaylistMatch = audioService != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
					boolean isActive = isPlaylistMatch && playlist.isCurrentIndex(position);
					AudioService.PlaybackState playbackState = playlist.playbackState;

					// Play is offered unless this row is the active one and actually playing.
					if (isActive == false || playbackState != AudioService.PlaybackState.Playing)
					{
						menu.add(PLAY_ON_DEMAND, position, 0, R.string.audio_context_menu_play);
					}

					if (isActive)
					{
						if (playbackState == AudioService.PlaybackState.Playing ||
							playbackState == AudioService.PlaybackState.Preparing)
						{
							menu.add(PAUSE_ACTIVE, position, 0, R.string.audio_context_menu_pause);
						}

						if (playbackState != AudioService.PlaybackState.Stopped)
						{
							menu.add(STOP_ACTIVE, position, 0, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getCurrentPosition() > 0)
						{
							menu.add(RESET_POSITION, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (item != null && cacheService.getInt(item.fileUri) > 0)
					{
						menu.add(RESET_POSITION, position, 0, R.string.audio_context_menu_rewind);
					}

					if (item != null && cacheService.isExpired(item.fileUri))
					{
						menu.add(DELETE_DOWNLOADED_ITEM, position, 0, R.string.audio_context_menu_delete);
					}
				}
				else
				{
					if (downloadEnabled)
					{
						String url = item.fileUri;
						boolean canDownload = false;
						if (cacheService != null)
						{
							CacheItem.CacheState state = cacheService.getItemType(url);
							// Download is offered only when the item is not queued, downloading,
							// downloaded or playing; Download-and-play is also left out while it
							// is streaming.
							canDownload = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
									&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
						}

						if (canDownload)
						{
							if (cacheService.getItemType(item.fileUri) != CacheItem.CacheState.STREAMING)
							{
								menu.add(DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
							}

							menu.add(DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						}
					}

					String url = item.fileUri;
					if (cacheService != null && cacheService.getItemType(url) == CacheItem.CacheState.DOWNLOADING)
					{
						menu.add(CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					}

					boolean canStream = false;
					if (cacheService != null)
					{
						CacheItem.CacheState state = cacheService.getItemType(item.fileUri);
						// Streaming is offered when the item is not already streaming,
						// downloading, downloaded or playing.
						canStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
					}

					if (canStream)
					{
						menu.add(STREAM, position, 0, R.string.audio_context_menu_stream);
					}

					boolean isPlaylistMatch = audioService != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
					boolean isActive = isPlaylistMatch && playlist.isCurrentIndex(position);

					// For downloadable rows the service's live state decides: pause only while
					// playing, stop and rewind while playing or paused.
					if (isActive && audioService.isPlaying())
					{
						menu.add(PAUSE_ACTIVE, position, 0, R.string.audio_context_menu_pause);
					}

					if (isActive && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(STOP_ACTIVE, position, 0, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getCurrentPosition() > 0)
						{
							menu.add(RESET_POSITION, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getInt(item.fileUri) > 0)
					{
						menu.add(RESET_POSITION, position, 0, R.string.audio_context_menu_rewind);
					}
				}
			}

			if (shareEnabled)
			{
				menu.add(SHARE_SELECTED_TRACK, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Handles the toolbar menu: share, preferences, refresh, stop, shuffle and repeat choices, and
	 * go-to-current-track. Unhandled items fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.share:
				{
					String nowPlayingText = "";

					// With a service track, share the now-playing text, skipping the "no track"
					// placeholder, then append the URL; otherwise describe the playlist's current
					// item.
					if (audioService != null && audioService.hasCurrentTrack())
					{
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false)
						{
							nowPlayingText = getString(R.string.listening_to, title);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							if (nowPlayingText.length() > 0) nowPlayingText += " ";
							nowPlayingText += currentItem.fileUri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem item2 = playlist.getCurrentItem();
						nowPlayingText = buildNowPlayingText(item2);
					}


					String shareMessage = nowPlayingText;

					if (shareMessage.length() == 0)
					{
						shareMessage = getString(R.string.listening_to, AppResources.getActivityName(this, themeColor));
					}

					Intent nowPlayingIntent = new Intent(Intent.ACTION_SEND);
					nowPlayingIntent.setType("text/plain");
					nowPlayingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

					startActivity(nowPlayingIntent);
					handled = true;
				}
				break;
			case R.id.preferences:
				{
					Intent preferencesIntent = new Intent(this, PodcastPreferences.class);

					startActivity(preferencesIntent);
					handled = true;
				}
				break;
			case R.id.refresh:
				// Refresh saves the scroll position first, so refreshList can restore it after the
				// expanded playlist arrives.
				savePosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null)
				{
					playlist.shuffleMode = shuffleMode;
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null)
				{
					playlist.shuffleMode = shuffleMode;
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					changeRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					changeRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					changeRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				if (playlist != null && audioService != null)
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
					int position = playlist.getCurrentIndex();
					// Opens the episode screen only when the service is on this playlist and a
					// track is current; otherwise a toast says there is none.
					if (samePlaylist && position != -1)
					{
						Intent intent = new Intent(this, Podcast16227_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						intent.putExtra("TRACK_INDEX", position);
						Podcast16227_PlaylistManager.setLoadedPlaylist(playlist);

						startActivity(intent);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shows go-to-current-track only under the same condition that onOptionsItemSelected
		// checks.
		MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
		if (gotoCurrent != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
				int position = playlist.getCurrentIndex();
				gotoCurrent.setVisible(samePlaylist && position != -1);
			}
			else
			{
				gotoCurrent.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the ringtone actions stored by ensureStoragePermission; a grant
	 * runs that action for the pending track. Pending fields are cleared afterwards whatever the
	 * result, including for other codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case SET_AS_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SET_AS_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SET_AS_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Cancels any running info fetch and drops the service reference, so late callbacks find no
	 * task or service.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
