/*
 * Shows one podcast episode, picked by index from a Playlist, and drives its playback and download
 * through two bound services. AudioService plays tracks and reports state, position and track
 * changes by broadcast. AudioCacheService stores downloads, per-file cache states and saved seek
 * positions. onStart loads the track, binds both services and registers three broadcast receivers.
 * onStop saves the cache file, unbinds and unregisters them. Between those calls, playlist,
 * trackIndex, audioService and audioCache are shared by all handlers, and each handler re-checks
 * them for null because either service may not be bound yet.
 */
package com.mivorio.dev137436.app218649;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev137436.app218649.AudioService.PlaybackState;
import com.mivorio.dev137436.app218649.CacheItem.CacheState;

import java.util.Date;

/**
 * Detail screen for a single episode. The field trackIndex selects an item of playlist, and the
 * status text, seek bar, buttons and both menus are recomputed from that item, the bound
 * AudioService and the bound AudioCacheService. Any of these may be null before the service
 * connections report in or after onStop.
 */
public class Podcast16228_Episode extends MivorioActivity {
	
	// Context menu item ids
	private static final int DOWNLOAD_AND_PLAY = 11;
	private static final int DOWNLOAD = 12;
	private static final int CANCEL_DOWNLOAD = 13;
	private static final int PLAY_STREAM = 14;
	private static final int PLAY_DOWNLOAD = 15;
	private static final int PAUSE = 16;
	private static final int STOP = 17;
	private static final int REWIND = 18;
	private static final int DELETE = 19;
	
	// default icon tint color
	private int iconTint = 0xDFFFFFFF;
	
	/**
	 * Background colour taken from onToolbarSwatchReady and applied to the music controls and the
	 * episode header layouts.
	 */
	private int toolbarColor;

	/**
	 * Filled in onCreateOptionsMenu and null until the options menu exists, which is why every
	 * later visibility change checks them for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Created and registered in onStart and unregistered and nulled in onStop. The null test in
	 * onStart keeps a receiver from being registered twice while it is still live.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Looked up lazily by the download and cache receivers the first time they need to show or
	 * hide it.
	 */
	private ProgressBar downloadProgressBar;

	/**
	 * View references cached lazily through findViewById. onStop clears seekBar and statusTextView
	 * so they are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusTextView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	/**
	 * Static and never changed in this class. When false, download entries are hidden in the
	 * options menu and left out of the context menu.
	 */
	private static boolean downloadsEnabled = true;
	
	/**
	 * Set from the binder in onServiceConnected and cleared on disconnect and in onStop.
	 * audioServiceBindRequested records that bindService was called, so onStart does not bind
	 * twice and onStop still unbinds when the connection has not yet been reported.
	 */
	private AudioService audioService;
	private boolean audioServiceBound;
	private boolean audioServiceBindRequested;
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Same pattern as the AudioService fields: audioCache is the bound cache service,
	 * audioCacheConnected is set once connected, and audioCacheBindRequested marks a pending bind.
	 */
	private AudioCacheService audioCache;
	private boolean audioCacheConnected;
	private boolean audioCacheBindRequested;

	/**
	 * -1 means not resolved yet. onCreate looks it up by this activity's name through
	 * AppResources.
	 */
	int categoryId = -1;
	
	// Track index within the selected category
	private int trackIndex = -1;
	
	// whether the share action is shown in the options menu
	private boolean showShareItem = true;
	
	// True is you are in a podcast detail view
	@Override
	protected boolean isDetailActivity() {
		// Always true: this screen reports itself as a detail activity to the base class.
		return true;
	}
	
	/**
	 * Replaced in onStart by the default player type from PodcastPreferences. It is used by the
	 * play button and the PLAY_DOWNLOAD context entry, while PLAY_STREAM always passes STREAM.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Taken from Podcast16228_PlaylistManager, or replaced by the service's own instance when
	 * onServiceConnected finds the same or a matching playlist there.
	 */
	private Playlist playlist;

	/**
	 * Created on the thread that builds the activity, so the delayed status refresh after a
	 * deletion runs on that thread.
	 */
	private final Handler uiHandler = new Handler();
	
	/**
	 * Handles the toolbar actions. Stop and rewind act only when the service holds this playlist.
	 * Download and delete use the bound cache when there is one, and otherwise start
	 * AudioCacheService with an intent, so they still work before binding completes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
		case R.id.share:
			// Share text starts from the activity title and is replaced by the track's title plus
			// artist, album and date details when the track exists.
			String title = getTitle().toString();
			String extra = "";
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					title = currentItem.title;
					String artist = currentItem.artist;
					String album = currentItem.album;
					String date = currentItem.pubDate;
					boolean haveArtist = (artist != null && artist.length() > 0);
					boolean haveAlbum = (album != null && album.length() > 0);
					boolean haveDate = (date != null && date.length() > 0);
					// Builds a parenthesised suffix from the non-empty fields, separated by ", ".
					// For example, artist "A", album "B" and a parseable date give "Title (A, B,
					// <short date>)", and only a date gives "Title (<short date>)".
					if (haveArtist || haveAlbum || haveDate) {
						title += " (";
						if (haveArtist) {
							title += artist;
							if (haveAlbum) {
								title += ", " + album;
							}
							if (haveDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (haveAlbum) {
							title += album;
							if (haveDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (haveDate) {
							Date d = DateParser.parse(date);
							if (d != null) {
								title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						title += ")";
					}
					// The track's fileUri is appended after a space. If the playlist exists but
					// has no item at trackIndex, extra stays empty.
					extra = title + " " + currentItem.fileUri;
				}
			} else {
				// Without a playlist only the activity title is shared.
				extra = title;
			}
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			// The text is R.string.listening_to formatted with extra, sent to any app that accepts
			// ACTION_SEND with text/plain.
			sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, extra));
			startActivity(sharingIntent);
			ret = true;
			break;
			
		case R.id.preferences:
			Intent preferenceIntent = new Intent(this, PodcastPreferences.class);
			startActivity(preferenceIntent);
			ret = true;
			break;
			
		case R.id.stop:
			// Stop is sent as a STOP action intent through startService rather than as a call on
			// the bound service.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent("com.mivorio.dev137436.app218649.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			ret = true;
			break;
			
		case R.id.download:
			// The third argument false asks the cache not to start playback afterwards, matching
			// the AUTOPLAY false extra of the intent fallback.
			if (audioCache != null) {
				audioCache.download(getCurrentFileUri(), false, false);
			} else {
				Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
				startService(intent);
			}
			ret = true;
			break;
			
		case R.id.cancel_download:
			if (audioCache != null) {
				// Cancelling needs the bound cache; there is no intent fallback, so the tap does
				// nothing before binding.
				audioCache.cancelDownload(getCurrentFileUri());
			}
			ret = true;
			break;
			
		case R.id.rewind:
			if (isPlaylistPlaying()) {
				// Rewinds the service to 0 and stores 0 as the saved position of the playlist's
				// current item, which may differ from the track shown here.
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCache.putInt(currentItem.fileUri, 0);
					}
				}
				// The shown seek bar and time text are reset only when the displayed track is the
				// one the service is on.
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			ret = true;
			break;
			
		case R.id.goto_current_track:
			if (playlist != null) {
				// -1 means the playlist has no current track, which shows a toast instead of
				// loading.
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					loadTrack(currentIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			ret = true;
			break;
			
		case R.id.delete:
			if (audioCache != null) {
				// Deletion goes through the bound cache if there is one, otherwise through a
				// DELETE action intent carrying the URI as FROM_URI.
				audioCache.deleteItem(getCurrentFileUri());
			} else {
				Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			ret = true;
			break;
			
		default:
			ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps references to the items whose visibility later changes with the cache and service
		// state. The share item is forced into the action bar with its icon, or removed when
		// showShareItem is false.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Returns through the base class's three-argument variant, which receives the inflater as
		// well.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			// Go-to-current-track is visible only when the service holds the same playlist and its
			// current index is set and differs from the one shown. For example, the service plays
			// index 4 while index 2 is shown, so the item shows.
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		// Download items need downloads enabled, a bound cache and a playlist. Otherwise all three
		// items are hidden.
		if (downloadsEnabled && audioCache != null && playlist != null) {
			String fileName = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			// An item counts as downloadable only when it reports isDownloadable and the cache
			// does not report it as expired.
			boolean downloadable = (item != null && item.isDownloadable() && !audioCache.isExpired(fileName));
			if (downloadItem != null) {
				// Download also needs a cache state other than queued, downloading, downloaded or
				// playing.
				downloadItem.setVisible(downloadable && isDownloadable(fileName));
			}
			if (cancelDownloadItem != null) {
				// Cancel shows for queued or downloading states, unlike updateDownloadMenuItems,
				// which tests DOWNLOADING alone.
				cancelDownloadItem.setVisible(downloadable && isDownloadPending(fileName));
			}
			if (deleteItem != null) {
				// The flag tested here before excluded stored files, so Delete never showed.
				deleteItem.setVisible(audioCache.isExpired(getCurrentFileUri()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean isParentReachable() {
		// Parent reachability is decided by the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent activities come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate is expected to set the content view, since the buttons are looked up
		// right after it.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast16228_activity_title);

		// Play, pause and the buttons container get context menus, so a long press on any of them
		// calls onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		// Get the category
		if (categoryId == -1) {
			// Resolves the category id once from this activity's fully qualified name.
			categoryId = AppResources.getActivityId(this, "com.mivorio.dev137436.app218649.Podcast16228");
		}

		if (savedInstanceState != null) {
			// Restores the index written by onSaveInstanceState. A saved -1 means no track had
			// been loaded.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		
		// These loads run only if playlist is already set. Otherwise onStart fetches the playlist
		// and loads trackIndex or the intent's TRACK_INDEX.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndexFromIntent = intent.getIntExtra("TRACK_INDEX", -1);
				// A missing TRACK_INDEX extra gives -1.
				playlist = Podcast16228_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndexFromIntent);
			}
		}
		// Fills the contentAdLayout container through AdLoader.
		AdLoader.loadAd(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));
		
		// Make volume buttons adjust the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Make sure the play/pause buttons in the bottom bar are visible in all toolbar color schemes
		applyColorScheme(-1);
	}

	////////////////////////////////////////////////////////////
	// Context Menu
	////////////////////////////////////////////////////////////
	
	private static void addMenuItemIfAbsent(ContextMenu menu, int id, int title) {
		// Several branches can add the same id, such as play, pause or stop, so each entry is
		// added only when the menu does not already hold it.
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, title);
		}
	}
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		// Entries are built from the current state each time the menu opens. Without a bound cache
		// or a playlist only the header title is set.
		super.onCreateContextMenu(menu, view, info);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCache != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				// The first branch covers tracks with no item, non-downloadable items and items
				// the cache reports expired, which play directly through the service.
				if (item == null || !item.isDownloadable() || audioCache.isExpired(getCurrentFileUri())) {
					if (audioService != null) {
						// Play shows unless the shown track is the service's current one and
						// playing. Pause needs both. Stop needs the shown track current and the
						// service playing or paused.
						if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
							addMenuItemIfAbsent(menu, PLAY_DOWNLOAD, R.string.audio_context_menu_play);
						}
						if (isCurrentTrackPlaying() && audioService.isPlaying()) {
							addMenuItemIfAbsent(menu, PAUSE, R.string.audio_context_menu_pause);
						}
						if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItemIfAbsent(menu, STOP, R.string.audio_context_menu_stop);
						}
					} else {
						// With no service, isCurrentTrackPlaying returns false, so the condition
						// is true before audioService is touched and only Play is added.
						if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
							addMenuItemIfAbsent(menu, PLAY_DOWNLOAD, R.string.audio_context_menu_play);
						}
					}
				} else {
					// Download and Download-and-play need downloads enabled and a cache state
					// other than queued, downloading, downloaded or playing.
					if (downloadsEnabled && isDownloadable(getCurrentFileUri())) {
						addMenuItemIfAbsent(menu, DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItemIfAbsent(menu, DOWNLOAD, R.string.audio_context_menu_download);
					}
					// Cancel is offered while the file is queued or downloading.
					if (isDownloadPending(getCurrentFileUri())) {
						addMenuItemIfAbsent(menu, CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}	
	
					String fileName = getCurrentFileUri();
					boolean streamable = true;
					if (audioCache != null) {
						CacheState state = audioCache.getItemType(fileName);
						// Streaming is offered only when the cache state is none of these five, so
						// a file already streaming, downloading, stored, playing or paused gets no
						// Stream entry.
						if (state == CacheState.STREAMING || state == CacheState.DOWNLOADING || state == CacheState.DOWNLOADED || state == CacheState.PLAYING || state == CacheState.PAUSED ) {
							streamable = false;
						}
					}
					
					if (streamable) {
						addMenuItemIfAbsent(menu, PLAY_STREAM, R.string.audio_context_menu_stream);
					}
					// isCurrentTrackPlaying is false when audioService is null, so && stops before
					// audioService is used here.
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfAbsent(menu, STOP, R.string.audio_context_menu_stop);
					}
				}
				if (seekBar != null) {
					// Rewind appears only after the seek bar has moved past 0.
					if (seekBar.getProgress() > 0) {
						addMenuItemIfAbsent(menu, REWIND, R.string.audio_context_menu_rewind);
					}
				}
				// Delete appears for any file the cache reports expired, in either branch.
				if (audioCache.isExpired(getCurrentFileUri())) {
					addMenuItemIfAbsent(menu, DELETE, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
		// PLAY_STREAM always streams, while PLAY_DOWNLOAD uses the player type read from
		// preferences in onStart.
		case PLAY_STREAM:
			playWithStreamType(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			ret = true;
			break;
		case PLAY_DOWNLOAD:
			playWithStreamType(streamType);
			getActivityTitleForAnalytics();
			ret = true;
			break;
		// The third argument true, or the AUTOPLAY extra of the fallback, asks for playback after
		// download. AudioCacheServiceReceiver reads AUTOPLAY back from the DOWNLOADED or
		// ALREADY_IN_CACHE broadcast and then starts the service.
		case DOWNLOAD_AND_PLAY:
			if (audioCache != null) {
				audioCache.download(getCurrentFileUri(), false, true);
			} else {
				Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", true);
				startService(intent);
			}
			getActivityTitleForAnalytics();
			ret = true;
			break;
			
		case DOWNLOAD:
			if (audioCache != null) {
				audioCache.download(getCurrentFileUri(), false, false);
			} else {
				Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
				startService(intent);
			}
			ret = true;
			break;

		case CANCEL_DOWNLOAD:
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentFileUri());
			}
			ret = true;
			break;
			
		case PAUSE:
			// Pausing is skipped unless the shown track is the service's current one.
			// pausePlayback checks this again itself.
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			ret = true;
			break;
			
		case STOP:
			// Same STOP intent as the options menu; only sent when the service holds this
			// playlist.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent("com.mivorio.dev137436.app218649.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			ret = true;
			break;
			
		case REWIND:
			// Same rewind steps as the options menu: seek to 0, save 0 for the playlist's current
			// item, and reset the shown bar only for the current track.
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCache.putInt(currentItem.fileUri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			ret = true;
			break;
			
		case DELETE:
			if (audioCache != null) {
				audioCache.deleteItem(getCurrentFileUri());
			} else {
				Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			ret = true;
			break;
			
		default:
			ret = super.onContextItemSelected(item);
		}
		
		return ret;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stored under "Track", the key onCreate reads when the activity is recreated.
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the stored intent makes later getIntent calls in onStart see the new
		// TRACK_INDEX.
		if (intent != null) {
			setIntent(intent);
		}
		
		// Update the current playlist
		if (intent != null) {
			// The manager's playlist replaces the current one only when non-null, so a null result
			// keeps what is shown.
			Playlist playlist = Podcast16228_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
			// This local trackIndex shadows the field. loadTrack sets the field only when the
			// index has an item.
			final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Order matters here: the playlist and track are loaded first, then the preference is
		// read, both services are bound, the receivers are registered, and finally syncWithService
		// runs.
		if (playlist == null) {
			playlist = Podcast16228_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast16228_PlaylistManager.getCurrentPlaylist();
		}

		// A remembered index wins over the intent's TRACK_INDEX, which is used only when no track
		// was loaded before.
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndexFromIntent = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndexFromIntent != -1) {
						loadTrack(trackIndexFromIntent);
					}
				}
			}
		}
		
		// Re-read on every start, so a preference change applies after returning from the
		// preferences screen.
		streamType = PodcastPreferences.getDefaultPlayerType(this);
		
		// Bind to the AudioService
		if (!audioServiceBound && !audioServiceBindRequested) {
			// The flag is set before bindService, so a second onStart before the connection
			// arrives does not bind again.
			audioServiceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev137436.app218649.audio.action.START", null, getApplicationContext(), AudioService.class);
			// The service is bound with a START action and player type 2, the same type this
			// screen puts in every PLAY intent and checks in STATE_CHANGED broadcasts.
			intent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
        // Bind to the AudioCacheService
        if (!audioCacheConnected && !audioCacheBindRequested) {
        	// Cache binding uses a separate flag pair, so either service can connect first; each
        	// connection callback refreshes what depends on it.
        	audioCacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
        }
		
		// Listens for service state, now-playing text, position, track and error broadcasts. They
		// arrive only between onStart and onStop.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev137436.app218649.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev137436.app218649.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev137436.app218649.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev137436.app218649.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}

		// Download progress, cancel and error broadcasts update the status line and progress bar
		// for the shown file.
		if (fileDownloaderReceiver == null) {
			IntentFilter fileDownloaderIntentFilter = new IntentFilter("com.mivorio.dev137436.app218649.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderIntentFilter.addAction("com.mivorio.dev137436.app218649.FileDownloader.broadcast.PROGRESS");
			fileDownloaderIntentFilter.addAction("com.mivorio.dev137436.app218649.FileDownloader.broadcast.CANCELLED");
			fileDownloaderIntentFilter.addAction("com.mivorio.dev137436.app218649.FileDownloader.broadcast.ERROR");
			fileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, fileDownloaderIntentFilter);
			}
		}
		if (audioCacheReceiver == null) {
			IntentFilter audioCacheIntentFilter = new IntentFilter("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADED");
			// LOADED and DOWNLOADING have handlers in the receiver; without them here the menu
			// was not refreshed when the cache finished loading or a download started.
			audioCacheIntentFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.LOADED");
			audioCacheIntentFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADING");
			// The cache receiver handles loaded, downloading, downloaded, status, already-cached,
			// deleted, cancelled and error broadcasts.
			audioCacheIntentFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheIntentFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheIntentFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.DELETED");
			audioCacheIntentFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.CANCELLED");
			audioCacheIntentFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.ERROR");
			audioCacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, audioCacheIntentFilter);
			}
		}
		
		// Does nothing until both the seek bar and the service exist. The AudioService connection
		// callback runs it again once bound.
		syncWithService();
	}
	
	@Override
	protected void onStop() {
		// The cache is saved before unbinding, through the bound service if present or else a
		// SAVE_CACHE intent naming the same file that requestCache loads.
		super.onStop();

		// Save the AudioCache
        if (audioCache != null) {
	        // This file name must match the one passed to requestCache and checked in the LOADED
	        // broadcast.
	        audioCache.saveCache("Podcast16228_cache.dat");
        } else {
	        Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
	        intent.putExtra("com.mivorio.dev137436.app218649.extra.FILENAME", "Podcast16228_cache.dat");
	        startService(intent);
        }

		// Unbind from the services
		if (audioServiceBound || audioServiceBindRequested) {
			// Unbinding is also done for a bind that is requested but not yet connected, and both
			// flags are cleared so the next onStart binds again.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
			audioService = null;
		}
		if (audioCacheConnected || audioCacheBindRequested) {
            unbindService(audioCacheConnection);
            audioCacheConnected = false;
            audioCacheBindRequested = false;
            audioCache = null;
		}

		// Unregister Broadcast receivers
		if (audioServiceReceiver != null) {
			// Receivers are unregistered and nulled so onStart registers fresh ones.
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// Clearing seekBar, together with the cleared audioService, makes a pending
		// progressUpdater run return without posting itself again.
		statusTextView = null;
		seekBar = null;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// finish is called before the base handler.
		finish();
		super.onBackPressed();
	}
	
	@Override
	protected void onToolbarSwatchReady(int toolbarTextColor, int secondaryTextColor) {
		// -1 means no swatch colour. Backgrounds are then left alone, but the text colour is still
		// applied.
		if (toolbarTextColor != -1) {
			toolbarColor = toolbarTextColor;
			LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (buttonsLayout != null) {
				buttonsLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}

		// A secondary colour of -1 makes applyColorScheme resolve the tint from the toolbar theme
		// instead.
		applyColorScheme(secondaryTextColor);

	}
	
	private void applyColorScheme(int secondaryTextColor) {
		// Without a given color, look up the theme that is in use and get the text color to use
		if (secondaryTextColor == -1) {
			// A theme attribute of 0 means none resolved, and iconTint then keeps its previous
			// value, initially 0xDFFFFFFF.
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				iconTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			iconTint = secondaryTextColor;
		}

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			// SRC_IN tints only the icon's opaque pixels, so the play and pause glyphs take the
			// tint colour.
			image.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		// The time, status, track and date texts use the same tint as the icons so they stay
		// readable on the toolbar colour.
		TextView textView1 = (TextView) findViewById(R.id.time_current);
		if (textView1 != null) {
			textView1.setTextColor(iconTint);
		}
		TextView textView2 = (TextView) findViewById(R.id.status_text);
		if (textView2 != null) {
			textView2.setTextColor(iconTint);
		}
		TextView textView3 = (TextView) findViewById(R.id.time_total);
		if (textView3 != null) {
			textView3.setTextColor(iconTint);
		}
		
		TextView textView4 = (TextView) findViewById(R.id.track_text);
		if (textView4 != null) {
			textView4.setTextColor(iconTint);
		}
		TextView textView5 = (TextView) findViewById(R.id.date_text);
		if (textView5 != null) {
			textView5.setTextColor(iconTint);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		// Every view id looked up in this class must exist in audio_episode_main or its lookups
		// return null.
		setContentView(R.layout.audio_episode_main);
	}

	// Starts the AudioService with the given intent and binds to it if not bound yet
	private void startAndBindService(Intent intent) {
		// First start the service
		startService(intent);
		
		// The service is started first with the PLAY intent so it keeps running apart from the
		// binding. It is bound with that same intent when not bound, or else the UI is synced at
		// once.
		if (!audioServiceBound) {
			// Bind to the AudioService
			audioServiceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncWithService();
		}
	}

	// Shows the given track of the playlist
	private void loadTrack(int trackIndex) {
		if (playlist != null) {
			// An index without an item returns early and leaves trackIndex and the views
			// unchanged.
			final AudioItem item = playlist.getItem(trackIndex);
			if (item == null)
				return;

			// Update the trackIndex
			this.trackIndex = trackIndex;
			
			String title = item.title;
			String description = item.description;
			String dateRelative = "";
			if (item.pubDate != null && item.pubDate.length() > 0) {
				Date dateAbsolute = DateParser.parse(item.pubDate);
				Date today = new Date();
				if (dateAbsolute != null) {
					// Dates are shown relative to now with minute resolution. A pubDate that
					// DateParser cannot parse is shown as the raw string.
					dateRelative = DateUtils.getRelativeTimeSpanString(dateAbsolute.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				} else {
					dateRelative = item.pubDate;
				}
			}

			TextView titleView = (TextView) findViewById(R.id.title_text);
			if (titleView != null) {
				titleView.setText(title);
			}
			TextView trackTextView = (TextView) findViewById(R.id.track_text);
			String trackText = null;
			if (trackIndex != -1 && playlist != null) {
				// Shown one-based: index 2 in a 10-item playlist reads as x_of_y with 3 and 10.
				trackText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
				if (trackTextView != null) {
					trackTextView.setText(trackText);
					trackTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (trackTextView != null) {
					trackTextView.setVisibility(View.GONE);
				}
			}
			TextView dateTextView = (TextView) findViewById(R.id.date_text);
			// Empty date text hides the date view rather than showing a blank line.
			if (dateRelative != null && dateRelative.length() > 0) {
				if (dateTextView != null) {
					dateTextView.setText(dateRelative);
					dateTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (dateTextView != null) {
					dateTextView.setVisibility(View.GONE);
				}
			}
			TextView descriptionView = (TextView) findViewById(R.id.description_text);
			if (descriptionView != null) {
				if (description != null) {
					descriptionView.setText(description);
				} else {
					descriptionView.setText(getString(R.string.no_description));
				}
			}

			String artist = item.artist;
			TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
			View artistLine = findViewById(R.id.artist_line); 
			TextView artistView = (TextView) findViewById(R.id.artist_text);
			if (artist != null && artist.length() > 0) {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistView != null) {
					artistView.setText(artist);
					artistView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistView != null) {
					artistView.setVisibility(View.GONE);
				}
			}

			// This call and restoreSeekPosition below do nothing until the cache service is bound.
			// onServiceConnected of the cache connection repeats them.
			refreshStatusFor(item.fileUri);
			
			// Durations are in seconds and the seek bar max is in milliseconds, so 125 s gives a
			// max of 125000. With 0 the previous total text and max stay.
			if (item.durationSeconds > 0) {
				String totalTimeText = TimeFormatter.formatDuration(item.durationSeconds);
				setTotalTimeText(totalTimeText);
				if (getSeekBar() != null) {
					seekBar.setMax(item.durationSeconds * 1000);
				}
			}
			// Shows the position saved in the cache for this file, or 0:00.
			restoreSeekPosition(item.fileUri);

			updateGotoTrackItem();
			
			updateDownloadMenuItems();

			// Reflect the playback state of the service
			if (audioService != null) {
				// Mirrors the STATE_CHANGED handler. Non-current tracks get a null state, so only
				// the buttons change.
				boolean currentTrack = isCurrentTrackPlaying();
				updatePlaybackButtons(currentTrack && audioService.isPlaying());
				PlaybackState playbackState = currentTrack ? audioService.getPlaybackState() : null;
				// The blinker runs for Playing, Stopped and Preparing and is stopped for Paused.
				// The status comes from the cache state, with PLAYING or STOPPED used when the
				// cache has none.
				if (playbackState == PlaybackState.Playing) {
					syncWithService();
					startBlinking();
		    		setStatusText(getCacheStateOr(getCurrentFileUri(), CacheState.PLAYING));
				} else if (playbackState == PlaybackState.Paused) {
					stopBlinking();
					setStatusText(CacheState.PAUSED);
				} else if (playbackState == PlaybackState.Stopped) {
					resetProgressUi();
					startBlinking();
		    		setStatusText(getCacheStateOr(getCurrentFileUri(), CacheState.STOPPED));
				} else if (playbackState == PlaybackState.Preparing) {
					startBlinking();
					if (playlist != null) {
						AudioItem track = playlist.getItem(this.trackIndex);
						if (track != null) {
							// Buffering is shown for downloadable items unless the cache reports
							// them expired. A missing cache counts as still downloading.
							boolean isDownloading = track.isDownloadable() && (audioCache == null || !audioCache.isExpired(track.fileUri));
							if (isDownloading) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
			}

			getActivityTitleForAnalytics();
			
			new StringBuilder("Podcast (").append(AppResources.getActivityName(this, categoryId)).append(")");

		}
	}	

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast16228_activity_title);
	}
	
	/**
	 * Lazily finds the seek bar. Callers use the seekBar field directly after a non-null result.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Pending means QUEUED or DOWNLOADING. It is always false while the cache is unbound.
	 */
	private boolean isDownloadPending(String fileName) {
		boolean pending = false;
		if (audioCache != null) {
			CacheState state = audioCache.getItemType(fileName);
			pending = (state == CacheState.QUEUED || state == CacheState.DOWNLOADING);
		}
		return pending;
	}

    /**
     * Downloadable unless queued, downloading, downloaded or playing. PAUSED and any other state
     * count as downloadable. It is always false while the cache is unbound.
     */
    private boolean isDownloadable(String fileName) {
		boolean downloadable = false;
		if (audioCache != null) {
			CacheState state = audioCache.getItemType(fileName);
			if (state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING) {
				downloadable = true;
			}
		}
		return downloadable;
	}

	/**
	 * Acts only when the service holds this playlist and is on the shown track. The cache entry is
	 * marked PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getCurrentPlaylist())) && (audioService.currentTrackIndex == trackIndex)) {
			// Save the state of the current track
			if (audioCache != null) {
				audioCache.putItemType(getCurrentFileUri(), CacheState.PAUSED);
			}
			
			// Send pause command
			Intent intent = new Intent("com.mivorio.dev137436.app218649.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playWithStreamType(streamType);
			getActivityTitleForAnalytics();
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Field initialisers run in the constructor, before onCreate, so these listeners exist when
	 * onCreate attaches them.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Shows exactly one of play and pause. The buttons container's click is switched to the
	 * matching listener, so tapping anywhere in it toggles playback.
	 */
	private void updatePlaybackButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			// While playing, a tap on the container pauses; otherwise it starts playback with
			// streamType.
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Convenience method to get the file name for the currently selected file
	 * @return the URI of the selected track, or an empty string
	 */
	private String getCurrentFileUri() {
		// An empty string means no track. Callers compare it with equals, and isCurrentFile
		// rejects empty names.
		String uri = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				uri = item.fileUri;
			}
		}
		return uri;
	}
	
	/**
	 * Starts playback of the selected track: plays local, streamable or cached files,
	 * streams it for the STREAM type, or else starts downloading it.
	 * The AudioService is asked to start at the position of the seek bar.
	 */
	private void playWithStreamType(PlayerType type) {
		// Nothing happens for an invalid index. With a bound service the playlist, player type 2
		// and play-on-ready are set first, so the service plays as soon as it is ready.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlayOnReady(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				String fileName = item.fileUri;
				// Local and asset files go straight to a PLAY intent. SEEK_TO is the seek bar
				// progress, which is also saved as the file's cached position.
				if (item.isLocalFile() || item.isAsset()) {
					Intent intent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			    	intent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
			    	intent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
			    	int offset = 0;
			    	offset = getSeekPosition();
		    		intent.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", offset);
		    		if (audioCache != null) {
		    			audioCache.putInt(item.fileUri, offset);
		    		}

			    	setStatusText(CacheState.PLAYING);
		    		startAndBindService(intent);
				} else if (!item.isLiveStream() && item.isDownloadable()) {
					if (audioCache != null) {
						// Files the cache reports expired are played through the service like
						// local ones, with the same SEEK_TO handling.
						if (audioCache.isExpired(item.fileUri)) {
			    			Intent intent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					    	intent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
					    	intent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
					    	int offset = 0;
					    	offset = getSeekPosition();
				    		intent.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", offset);
				    		audioCache.putInt(item.fileUri, offset);

				    		// The status reads STREAMING only if the service is already streaming
				    		// this same file, and otherwise PLAYING.
				    		if (audioService != null && isCurrentFile(audioService.getCurrentItem().fileUri) && audioService.isStreaming()) {
				    			setStatusText(CacheState.STREAMING);
				    		} else {
				    			setStatusText(CacheState.PLAYING);
				    		}
				    		startAndBindService(intent);
						} else if (type == PlayerType.STREAM) {
							Intent intent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					    	intent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
					    	intent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
					    	int offset = 0;
					    	offset = getSeekPosition();
				    		intent.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", offset);
				    		audioCache.putInt(item.fileUri, offset);

				    		// In stream mode the status reads PLAYING only when the service
				    		// already plays this file locally, and otherwise STREAMING.
				    		if (audioService != null && isCurrentFile(audioService.getCurrentItem().fileUri) && audioService.isPlayingLocalFile()) {
				    			setStatusText(CacheState.PLAYING);
				    		} else {
				    			setStatusText(CacheState.STREAMING);
				    		}
				    		startAndBindService(intent);
						} else if (isDownloadable(item.fileUri)) {
							if (fileName != null && fileName.length() > 0) {
								if (StorageUtils.isExternalStorageAvailable()) {
				    				audioCache.putInt(item.fileUri, getSeekPosition());
									// A false return means the cache did not start the download,
									// which is reported with a toast.
									boolean downloadStarted = audioCache.download(fileName, false, true);
									if (!downloadStarted) {
							    		Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
			    		// Downloadable items cannot be played at all without the bound cache. Live
			    		// streams and items that are neither local nor downloadable are ignored.
			    		Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private void stopBlinking() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	private void startBlinking() {
		// Blinking starts only once timeCurrentView has been found, which happens the first time a
		// current-time text is set.
		if (blinker != null && timeCurrentView != null) {
			blinker.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each blinker run copies this flag into the view's visibility and then flips it, so
	 * consecutive runs alternate VISIBLE and INVISIBLE.
	 */
	private boolean blinkVisible;
	// Toggles the visibility of the current time view
	private BlinkTask blinker = new BlinkTask(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	// Updates the seek bar every second while the track is playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// If the track is not still playing, stop updating the progress bar
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
            	// The bar is written only when the shown track is the service's current one, but
            	// polling continues as long as the service plays, even another track.
            	boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && audioService.currentTrackIndex == trackIndex);
            	if (isCurrentTrack) {
					int pos = audioService.getCurrentPosition();
					// Positions of 0 or less show 0:00.
					if (pos > 0) {
						seekBar.setProgress(pos);
						String totalTimeText = TimeFormatter.formatTime(pos);
						setCurrentTimeText(totalTimeText);
					} else {
						seekBar.setProgress(0);
					    setCurrentTimeText("0:00");
					}
            	}
                // Reposts itself on the seek bar every 1000 ms while playing. Pause, stop, a
                // cleared seekBar or a cleared service ends the chain.
                if (audioService.isPlaying()) {
                	seekBar.postDelayed(progressUpdater, 1000);
                }
            }
		}
	};

	// Convenience method to get the currently selected track in the Audio seek bar
	private int getSeekPosition() {
		// Returns the progress in the seek bar's unit, milliseconds when loadTrack set the max
		// from the item's duration, or 0 without a seek bar.
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	// Return true if the specified file corresponds to the active track
	private boolean isCurrentFile(String fileName) {
		// Null or empty names never match, even when no track is shown and getCurrentFileUri also
		// returns "".
		if (fileName != null && fileName.length() > 0) {
			String currentFileName = getCurrentFileUri();
			return fileName.equals(currentFileName);
		}
		return false;
	}

	// Return true if this Activity's playlist is the one loaded in the AudioService
	private boolean isPlaylistPlaying() {
		// Only checks that the service holds the same playlist; the service may be playing, paused
		// or stopped.
		boolean ret = false;
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist())) {
			ret = true;
		}
		return ret;
	}
	
	// Return true if the selected track is the one that is actually playing
	private boolean isCurrentTrackPlaying() {
		// True when the service holds this playlist and its current track index is the shown one.
		boolean ret = false;
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			ret = true;
		}
		return ret;
	}
	
	// Returns the cached state of the file, or the fallback when the cache has none
	private CacheState getCacheStateOr(String fileName, CacheState fallback) {
		// For example, a cache state of DOWNLOADED is returned as is, while NONE or an unbound
		// cache yields the fallback.
		CacheState state;
		if (audioCache != null) {
			state = audioCache.getItemType(fileName);
		} else {
			state = CacheState.NONE;
		}
		return state == CacheState.NONE ? fallback : state;
	}
	
	// Updates the text field in the bottom play bar
	private void setStatusText(CacheState status) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			// No text for the stopped and ready states
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				// STOPPED and READY clear the status line. Every other state shows its display
				// text.
				statusTextView.setText("");
			} else {
				statusTextView.setText(status.getDisplayText(this));
			}
		}
	}
	
	// Reset the seek bar and the current time text to 0:00
	private void resetProgressUi() {
		// Also used for the Stopped state and for broadcasts about other tracks.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
	    setCurrentTimeText("0:00");
	}
	
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	private void setTotalTimeText(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}
	
	// Sets a dynamic string as the status text in the bottom bar
	private void setStatusMessage(String fileName) {
		// Shows the given text as is, used for buffering, progress and error messages that have no
		// CacheState.
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			statusTextView.setText(fileName);
		}
	}
	
	private void refreshStatusFor(String fileName) {
		// Does nothing while the cache is unbound. The cache connection callback calls it again
		// after binding.
		if (audioCache != null) {
			CacheState state = audioCache.getItemType(fileName);
			setStatusText(state);
		}
	}
	
	// Shows the seek position saved in the cache for the file
	private void restoreSeekPosition(String fileName) {
		// Positive positions are applied; 0 or less resets the seek bar to 0:00.
		if (audioCache != null) {
			// For example, a saved 65000 shows the bar at 65000 with its formatted time, while 0
			// or a negative value resets to 0:00.
			int pos = audioCache.getInt(fileName);
			if (pos > 0 && getSeekBar() != null) {
				seekBar.setProgress(pos);
				String totalTimeText = TimeFormatter.formatTime(pos);
				setCurrentTimeText(totalTimeText);
			} else if (getSeekBar() != null) {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
		}
	}
	
	private void updateDownloadMenuItems() {
		boolean build = false;
		// Without the cache or playlist every download item is hidden.
		if (audioCache == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				build = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				build = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				build = true;
			}
		} else {
			String fileName = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Same downloadable rule as onPrepareOptionsMenu, so both paths agree for Download and
			// Delete.
			boolean downloadable = (item != null && item.isDownloadable() && !audioCache.isExpired(fileName));
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean setVisible = (downloadable && isDownloadable(fileName));
				if (isVisible != setVisible) {
					downloadItem.setVisible(setVisible);
					build = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				// Cancel shows only while DOWNLOADING here. The menu rebuild this triggers runs
				// onPrepareOptionsMenu, which also shows it for QUEUED.
				boolean setVisible = (downloadable && (audioCache != null) && (audioCache.getItemType(fileName) == CacheState.DOWNLOADING));
				if (isVisible != setVisible) {
					cancelDownloadItem.setVisible(setVisible);
					build = true;
				}
			}
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				// The flag tested here before excluded stored files, so Delete never showed.
				boolean setVisible = audioCache.isExpired(getCurrentFileUri());
				if (isVisible != setVisible) {
					deleteItem.setVisible(setVisible);
					build = true;
				}
			}
		}
		// The menu is invalidated only when a visibility changed, so frequent progress broadcasts
		// do not rebuild it each time.
		if (build) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * This is called to load the last settings when first starting the Activity.
	 * In the case where playback has already begun, this will let us know that we need to continue monitoring progress.
	 */
	private void syncWithService() {
		// Found afresh on each call, since onStop clears the field. Everything below needs both
		// the seek bar and a bound service.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null && audioService != null) {
			boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && audioService.currentTrackIndex == trackIndex);
			// For the prepared current track the service is the source. The bar max and the total
			// time come from getDuration, and polling starts if it plays.
			if (audioService.isPrepared() && isCurrentTrack) {
				int max = audioService.getDuration();
				seekBar.setMax(max);
				int pos = audioService.getCurrentPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					String totalTimeText = TimeFormatter.formatTime(pos);
					setCurrentTimeText(totalTimeText);
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					String totalTimeText = TimeFormatter.formatTime(duration);
					setTotalTimeText(totalTimeText);
				} else {
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying()) {
                	seekBar.postDelayed(progressUpdater, 1000);
                }
			} else {
				// Otherwise the cached position for the shown item is used. Without a cache or
				// item the bar goes to 0 and the time text is left unchanged.
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				// Try to load the saved seek position and update the UI to display this time
				if (audioCache != null && item != null) {
					int pos = audioCache.getInt(item.fileUri);
					if (pos > 0) {
						seekBar.setProgress(pos);
						String totalTimeText = TimeFormatter.formatTime(pos);
						setCurrentTimeText(totalTimeText);
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act. Programmatic setProgress calls come in with fromUser
					// false and are ignored.
					if (fromUser) {
						if (audioService != null) {
						 	boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && audioService.currentTrackIndex == trackIndex);
							if (isCurrentTrack) {							
								audioService.seekTo(progress);
							}
							String totalTimeText = TimeFormatter.formatTime(progress);
							setCurrentTimeText(totalTimeText);
							// The dragged position is saved for the file so a later play starts
							// there through getSeekPosition. The service seeks only when it is on
							// this track.
							AudioCacheService cache = audioCache;
							if (cache != null) {
								cache.putInt(getCurrentFileUri(), progress);
							}
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar arg0) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar arg0) {
				}
			});
			
			// Play or pause is chosen from the live service state each sync.
			updatePlaybackButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}
	
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
	
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to the AudioService, cast the IBinder and get the AudioService instance
			ServiceBinder binder = (ServiceBinder) service;
			// The binder holds a reference to the service whose get may return null, in which case
			// nothing is marked bound.
			audioService = (AudioService) binder.serviceReference.get();
			
			if (audioService != null) {
				audioServiceBound = true;
				syncWithService();
				if (playlist != null) {
					Playlist serviceList = audioService.getCurrentPlaylist();
					// An empty service receives this playlist. An identical one is adopted so both
					// share one instance. A different one is replaced only when its state is not
					// Preparing, Playing or Paused, so active playback of another list is kept.
					if (serviceList == null || serviceList.size() == 0) {
						// If no playlist set in service, use this category's playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else if (playlist.isSamePlaylist(serviceList)) {
						// If the playlists are the same, replace the one from this Activity with the service playlist
						playlist = serviceList;
					} else {
						// If the playlist in the service is playing, then don't replace it
						if (serviceList.playbackState == PlaybackState.Preparing || serviceList.playbackState == PlaybackState.Playing || serviceList.playbackState == PlaybackState.Paused) {
							// Do nothing
						} else {
							// If not playing, then replace the playlist with this Activity's playlist
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
					// Rebuilds the menu so go-to-track and download items reflect the newly bound
					// service.
					supportInvalidateOptionsMenu();
					if (audioService != null) {
						// The blinker is stopped when the service is paused on the shown track.
						if (playlist.getCurrentIndex() == trackIndex && audioService.playbackState == PlaybackState.Paused) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null && currentItem.isSameTrack(audioService.getCurrentItem())) {
								stopBlinking();
							}
						}
					}
				} else {
					// Without a playlist of its own, this screen takes over a non-empty service
					// playlist of player type 2. This only happens when the playlist's ownerClassName
					// equals this class's name or its classNameFragment occurs in that name. The
					// service's current track is then shown.
					Playlist serviceList = audioService.getCurrentPlaylist();
					// Without an own playlist the service's list can be taken over, and loadTrack
					// then shows its current index.
					if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2) {
						// Take over the service playlist if it belongs to this Activity
						String activityName = Podcast16228_Episode.this.getClass().getName();
						if (activityName.equals(serviceList.ownerClassName) || activityName.contains(serviceList.classNameFragment)) {
							playlist = serviceList;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// audioServiceBindRequested stays set, so onStart does not rebind and onStop still
			// calls unbindService.
			audioServiceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection() {

		@Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // audioCacheConnected becomes true even if the reference returned null.
            audioCache = (AudioCacheService) binder.serviceReference.get();
            audioCacheConnected = true;
            if (audioCache != null) {
	            // Asks the cache to load the file that onStop saves. The LOADED broadcast for that
	            // name later refreshes the download items.
	            audioCache.requestCache("Podcast16228_cache.dat");
            	if (playlist != null) {
            		final AudioItem item = playlist.getItem(trackIndex);
            		if (item != null) {
	            		refreshStatusFor(item.fileUri);
	            		
	            		// Apply the cached seek position, but only if the selected track is not the one playing
	            		if (audioService != null) {
		            		// For the track the service is on, syncWithService owns the seek bar,
		            		// so the cached position is applied only to other tracks.
		            		boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && audioService.currentTrackIndex == trackIndex);
		            		if (!isCurrentTrack) {
		            			restoreSeekPosition(item.fileUri);
		    				}
	            		} else {
	            			restoreSeekPosition(item.fileUri);
	            		}
            		}
            		
                	// Runs only with a playlist, so download items stay as they were until one
                	// exists.
                	updateDownloadMenuItems();
		        }
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the connection state is cleared; onStop still unbinds because
            // audioCacheBindRequested stays set.
            audioCacheConnected = false;
            audioCache = null;
        }
    };
	
    // AudioServiceReceiver
    
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Actions match those registered in onStart. NOW_PLAYING_TEXT_CHANGED is accepted but
			// has no effect.
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app218649.extra.CURRENT_ITEM");
				// Check if this screen is currently displaying the updated item
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameTrack(playlist.getCurrentItem())) {
					// Reached only for player type 2 when the playlist's current index is the
					// shown one and CURRENT_ITEM is the same track. STATE must name a
					// PlaybackState constant for valueOf.
					PlaybackState playbackState = PlaybackState.valueOf(stateString);
					updatePlaybackButtons(playbackState == PlaybackState.Playing);
					if (playbackState == PlaybackState.Playing) {
						syncWithService();
						startBlinking();
			    		setStatusText(getCacheStateOr(getCurrentFileUri(), CacheState.PLAYING));
					} else if (playbackState == PlaybackState.Paused) {
						stopBlinking();
						setStatusText(CacheState.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						resetProgressUi();
						startBlinking();
			    		setStatusText(getCacheStateOr(getCurrentFileUri(), CacheState.STOPPED));
					} else if (playbackState == PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem track = playlist.getItem(trackIndex);
							if (track != null) {
								boolean isDownloading = track.isDownloadable() && (audioCache == null || !audioCache.isExpired(track.fileUri));
								if (isDownloading) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					// The go-to-track item is refreshed only when playback starts.
					if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					// Reset the progressbar and button state to when no audio is playing
                	resetProgressUi();
					// Every other state broadcast, including those about other tracks or player
					// types, resets the shown progress and shows the play button.
					updatePlaybackButtons(false);
					startBlinking();
				}
			} else if ("com.mivorio.dev137436.app218649.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions are matched by the FILE extra, applied to the bar and saved in the
				// cache, so a later play or reload resumes from there.
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILE");
				if (isCurrentFile(fileName)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						String totalTimeText = TimeFormatter.formatTime(seekPosition);
						setCurrentTimeText(totalTimeText);
					}
					if (audioCache != null) {
						audioCache.putInt(fileName, seekPosition);
					}
				}
			} else if ("com.mivorio.dev137436.app218649.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev137436.app218649.broadcast.TRACK_CHANGED".equals(action)) {
				// Uses the broadcast's index, which shadows the field; the field is read through
				// Podcast16228_Episode.this.
				int trackIndex = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", -1);
				// Reloads only when the service plays this playlist and the index differs from the
				// one shown.
				if (isPlaylistPlaying() && trackIndex != Podcast16228_Episode.this.trackIndex) {
					loadTrack(trackIndex);
				}
			} else if ("com.mivorio.dev137436.app218649.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the service is bound.
				if (audioService != null) {
					setStatusText(CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * Receives download updates for the selected track
	 * These are mainly just to update the progress display at the bottom of the Activity screen
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every action is applied only when FROM_URI equals the shown file, so downloads of
			// other episodes do not change this screen.
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app218649.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String downloadFileName = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if (downloadFileName != null && downloadFileName.length() > 0 && downloadFileName.equals(getCurrentFileUri())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app218649.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app218649.extra.TOTAL_BYTES", 0);
					// With a known total, text and bar both show progress. Without one, only the
					// byte count is shown.
					if (totalBytes > 0) {
						String progress = TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(progress);
						// Update the download progress bar
						int progress2 = TimeFormatter.toKilobytes(progressBytes);
						int total2 = TimeFormatter.toKilobytes(totalBytes);
						if (downloadProgressBar == null) {
							downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgressBar != null) {
							downloadProgressBar.setMax(total2);
							downloadProgressBar.setProgress(progress2);
							// Sizes are converted with TimeFormatter.toKilobytes. If they come to
							// 512 and 2048 the bar is visible at a quarter, and once equal it is
							// hidden.
							downloadProgressBar.setVisibility(progress2 < total2 ? View.VISIBLE : View.GONE);
						}
					} else {
						String progress = TimeFormatter.formatDownloadBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(progress);
					}
					// Called on each progress broadcast; it rebuilds the menu only when a
					// visibility changes.
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev137436.app218649.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String downloadFileName = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if (downloadFileName != null && downloadFileName.length() > 0 && downloadFileName.equals(getCurrentFileUri())) {
					// A cancelled download shows the CANCELLED text and hides the bar.
					setStatusText(CacheState.CANCELLED);
					if (downloadProgressBar == null) {
						downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgressBar != null) {
						downloadProgressBar.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev137436.app218649.FileDownloader.broadcast.ERROR".equals(action)) {
				String downloadFileName = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if (downloadFileName != null && downloadFileName.length() > 0 && downloadFileName.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						// A non-empty ERROR_MESSAGE is shown inside R.string.error_message;
						// otherwise the generic ERROR text.
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheState.ERROR);
					}
					if (downloadProgressBar == null) {
						downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgressBar != null) {
						downloadProgressBar.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
				}
			}
		}
	}

    /**
     * Keeps the status text, progress bar and download menu items in step with cache broadcasts
     * for the shown file, and starts playback after a download that requested it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.LOADED".equals(action)) {
            	String filename = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILENAME");
            	// Only the load of this screen's own cache file refreshes the menu items.
            	if (filename != null && filename.equals("Podcast16228_cache.dat")) {
	            	updateDownloadMenuItems();
            	}
            } else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// Matched by FROM_URI against the shown file, like the other download actions.
				String downloadFileName = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				
				// Check if the file whose status changed is the currently selected track
				if (downloadFileName != null && downloadFileName.length() > 0 && downloadFileName.equals(getCurrentFileUri())) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app218649.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Finished downloads and files already in the cache are treated the same way. The
				// bar is hidden and the menu refreshed before any playback starts.
				final String downloadFileName = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				
				// Check if the file whose status changed is the currently selected track
				if (downloadFileName != null && downloadFileName.length() > 0 && downloadFileName.equals(getCurrentFileUri())) {
					if (downloadProgressBar == null) {
						downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgressBar != null) {
						downloadProgressBar.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
					
		    		// AUTOPLAY decides between starting playback now and only marking the file
		    		// DOWNLOADED.
		    		boolean play = intent.getBooleanExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
		    		if (play) {
			    		// Post an intent to the audio service to play the downloaded file
			    		Intent serviceIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

			    		setStatusText(CacheState.PLAYING);
			    		
			    		// Save the playback position and state of the downloaded file
			    		if (downloadFileName != null) {
				    		if (audioCache != null && playlist != null) {
				    			// The service's position counts only while it is on this file (else -1: only the state
				    			// changes); the start position saved before the download stays, and PLAY starts there.
				    			int seekTo = -1;
				    			// The service position is used only while the service's current
				    			// item is this file.
				    			if (audioService != null && downloadFileName.equals(audioService.getCurrentItem().fileUri)) {
				    				seekTo = audioService.getCurrentPosition();
				    			}
				    			if (seekTo != -1) {
				    				audioCache.putIntWithType(downloadFileName, seekTo, CacheState.PLAYING);
				    			} else {
				    				audioCache.putItemType(downloadFileName, CacheState.PLAYING);
				    			}
				    		}
			    		}
			    		
			    		// trackIndex is the shown track, which matches the downloaded file because
			    		// of the URI check above.
			    		serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
			    		serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
			    		startAndBindService(serviceIntent);
		    		} else {
		    			// Without autoplay the file is marked DOWNLOADED, with the service's
		    			// position when it is on this file and the state alone otherwise.
		    			setStatusText(CacheState.DOWNLOADED);

			    		// Save the playback position and state of the downloaded file
			    		if (downloadFileName != null) {
				    		if (audioCache != null && playlist != null) {
				    			int seekTo = -1;
				    			if (audioService != null && downloadFileName.equals(audioService.getCurrentItem().fileUri)) {
				    				seekTo = audioService.getCurrentPosition();
				    			}
				    			if (seekTo != -1) {
				    				audioCache.putIntWithType(downloadFileName, seekTo, CacheState.DOWNLOADED);
				    			} else {
				    				audioCache.putItemType(downloadFileName, CacheState.DOWNLOADED);
				    			}
				    		}
			    		}
		    		}		
				}
			} else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Status changes use the FILE extra, not FROM_URI. STATUS must name a CacheState
				// constant for valueOf.
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILE");
				
				// Check if the file whose status changed is the currently selected track
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUri())) {

					String statusString = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.STATUS");
					if (statusString != null) {
						CacheState status = CacheState.valueOf(statusString);
		    			setStatusText(status);
		    			updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.DELETED".equals(action)) {
				String downloadFileName = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				
				// Check if the file whose status changed is the currently selected track
				if (downloadFileName != null && downloadFileName.length() > 0 && downloadFileName.equals(getCurrentFileUri())) {
					// The deleted message is shown first, then replaced 4500 ms later by the real
					// status.
					setStatusMessage(context.getString(R.string.status_deleted));

					// Update the status after 4.5 seconds to remove the deleted message
					if (uiHandler != null) {
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
				    			// Playing and paused service states win, and otherwise the cache
				    			// state is shown. After onStop both services are null and only the
				    			// menu items are updated.
				    			if (audioService != null) {
				    				if (audioService.isPlaying()) {
				    					setStatusText(CacheState.PLAYING);
				    				} else if (audioService.isPaused()) {
				    					setStatusText(CacheState.PAUSED);
				    				} else {
										if (audioCache != null) {
											setStatusText(audioCache.getItemType(getCurrentFileUri()));
										}
				    				}
				    			} else {
									if (audioCache != null) {
										setStatusText(audioCache.getItemType(getCurrentFileUri()));
									}
				    			}
								updateDownloadMenuItems();
							}
						}, 4500);
					}
					
					// The toast is shown in addition to the temporary status message.
					Toast.makeText(Podcast16228_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.CANCELLED".equals(action)) {
				String downloadFileName = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				
				// Check if the file whose status changed is the currently selected track
				if (downloadFileName != null && downloadFileName.length() > 0 && downloadFileName.equals(getCurrentFileUri())) {
					// Cache-side cancellation gives the same status as the downloader's CANCELLED
					// broadcast.
					setStatusText(CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.ERROR".equals(action)) {
				String downloadFileName = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				
				// Check if the file whose status changed is the currently selected track
				if (downloadFileName != null && downloadFileName.length() > 0 && downloadFileName.equals(getCurrentFileUri())) {
					// Error text follows the same rule as FileDownloaderReceiver: a given message
					// or else the generic ERROR state.
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheState.ERROR);
					}
					updateDownloadMenuItems();
				}
			}
        }
    }

	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean isVisible = gotoTrackItem.isVisible();
			// Visible when the service is bound, a track is shown, the service holds this playlist
			// and its current index differs from the shown one. The menu is rebuilt only when this
			// changes.
			boolean setVisible = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && (playlist == null || playlist.getCurrentIndex() != trackIndex));
			if (isVisible != setVisible) {
				gotoTrackItem.setVisible(setVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
}
