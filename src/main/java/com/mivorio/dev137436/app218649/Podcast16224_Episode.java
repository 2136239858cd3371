/*
 * Shows one podcast episode from a shared playlist and gives it play, pause, stop, rewind, seek,
 * download, delete and share controls. In onStart the activity binds to AudioService for playback
 * and to AudioCacheService for per-file cache state and saved positions, and it registers three
 * broadcast receivers; onStop saves the cache, unbinds and unregisters. The trackIndex field
 * selects the episode, and loadTrack fills the views and matches the buttons, seek bar and status
 * text to the service's state. Commands go to a bound service directly or, while unbound, as
 * startService intents. Positions are in milliseconds, stored per file URI in the cache, and
 * restored to the seek bar.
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
 * A Podcast Episode activity with a set of playback controls.
 */
public class Podcast16224_Episode extends MivorioActivity {
	/**
	 * Shared by every instance of this activity; isParentReachable asks it with the "material"
	 * key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Status text view
	 */
	private TextView statusText;

	/**
	 * Toolbar background color depending on toolbar background color setting
	 */
	private int toolbarBackgroundColor;

	/**
	 * Tint color for buttons and texts
	 */
	private int tintColor = -0x20000001;

	/**
	 * Use a handler to run code on the UI thread
	 */
	private final Handler handler = new Handler();

	/**
	 * If true then sharing may be enabled from menu
	 */
	private boolean shareEnabled = true;

	/**
	 * Static flag read by onCreateContextMenu and onPrepareOptionsMenu. While false, neither menu
	 * offers the download entries.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Stays -1 until onCreate resolves it through AppResources. loadTrack uses it to look up the
	 * activity name.
	 */
	int podcastId = -1;
	/**
	 * Taken from Podcast16224_PlaylistManager in onStart or onNewIntent. The audio connection may
	 * swap it for the service's own instance when both hold the same playlist, so that both sides
	 * share the current index and playback state.
	 */
	private Playlist playlist;
	/**
	 * -1 means no episode is shown. loadTrack sets it only for an index that has an item, and
	 * onCreate restores it from the "Track" key written by onSaveInstanceState.
	 */
	private int trackIndex = -1;

	/**
	 * Non-null only while bound. onStop and onServiceDisconnected clear it, so every use first
	 * checks it for null.
	 */
	private AudioService audioService;

	/**
	 * Starts as STREAM, and onStart replaces it with the user's default from PodcastPreferences.
	 * The play button and the context menu "play" entry pass it to playEpisode.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * Each receiver is non-null only between its registration in onStart and its unregistration in
	 * onStop. The null checks in onStart keep a second onStart from registering it twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast16224_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		// finish() runs first, then the default back handling.
		this.finish();

		super.onBackPressed();
	}

	/**
	 * Handles the entries that onCreateContextMenu adds with IDs 11 to 19. The download and delete
	 * actions call a bound cache service directly. While it is not bound yet, they send the same
	 * command as a startService intent carrying the file URI, so the request still reaches the
	 * service.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case 15: // play
			playEpisode(playMode);
			getActivityTitleForAnalytics();
			return true;
		case 12: // download
			// The third download argument asks for playback after the download. It matches the
			// AUTOPLAY extra of false sent on the unbound path.
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUrl(), false, false);
			} else {
				Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUrl());
				intent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case 11: // download and play
			if (audioCacheService != null) {
				// Autoplay is true here. The cache service's DOWNLOADED broadcast then leads
				// AudioCacheServiceReceiver to send PLAY for this track.
				audioCacheService.download(getCurrentFileUrl(), false, true);
			} else {
				Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUrl());
				intent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", true);
				startService(intent);
			}
			getActivityTitleForAnalytics();
			return true;
		case 13: // cancel download
			// Cancel has no intent fallback, so it does nothing while the cache service is
			// unbound.
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUrl());
			}
			return true;
		case 14: // stream
			playEpisode(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			return true;
		case 16: // pause
			// Pausing is sent only when the service is on this playlist and on this exact track. A
			// long-press on another episode's page cannot pause a different episode.
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			return true;
		case 17: // stop
			// Stop needs only the same playlist, not the same track. It goes through an intent so
			// the service handles it as a started command.
			if (isServiceOnPlaylist()) {
				final Intent intent = new Intent("com.mivorio.dev137436.app218649.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case 18: // rewind
			if (isServiceOnPlaylist()) {
				// The stored position is reset for the playlist's current item, which is the
				// service's track. The visible seek bar is reset only when that track is the one
				// shown here.
				audioService.seekTo(0);
				if ((audioCacheService != null) && (playlist != null)) {
					final AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.putInt(audioItem.fileUri, 0);
					}
				}
				if ((getSeekBar() != null) && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case 19: // delete
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentFileUrl());
			} else {
				Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUrl());
				startService(intent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The base onCreate presumably inflates the layout through setContentView(), so the view
		// lookups below need it first.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast16224_activity_title);

		// The buttons may already have been looked up. The same lazy lookup appears in
		// updatePlayPauseButtons.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the play button, the pause button and their container for a context menu
			// lets a long-press open the menu built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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

		if (podcastId == -1) {
			podcastId = AppResources.getActivityId(Podcast16224_Episode.this, "com.mivorio.dev137436.app218649.Podcast16224");
		}

		// A saved "Track" value restores the episode index after recreation. With no "Track" key,
		// getInt gives 0.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if ((playlist != null) && (trackIndex != -1)) {
				loadTrack(trackIndex);
			}
		}

		// This path runs only when no track index came from saved state. onStart repeats the same
		// intent lookup after it fetches the playlist.
		if ((playlist != null) && (trackIndex == -1)) {
			final Intent intent = getIntent();
			if (intent != null) {
				final int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast16224_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);

		// The hardware volume keys adjust the music stream while this page is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 tells applyToolbarColor to take the tint from the toolbar theme until
		// onToolbarSwatchReady supplies a color.
		applyToolbarColor(-1);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if ((audioCacheService != null) && (playlist != null)) {
				final AudioItem item = playlist.getItem(trackIndex);
				if ((item != null) && item.isDownloadable() && !audioCacheService.isExpired(getCurrentFileUrl())) {
					// Download entries need the global flag and a cache state outside QUEUED,
					// DOWNLOADING, DOWNLOADED and PLAYING. NONE and PAUSED, for example, both
					// qualify.
					if (downloadEnabled && isDownloadable(getCurrentFileUrl())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentFileUrl())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					final String file = getCurrentFileUrl();
					boolean canStream = false;
					if (audioCacheService != null) {
						// Streaming is offered only when the file is in none of the listed active
						// or stored states. Other states, such as NONE, CANCELLED or ERROR, allow
						// it.
						final CacheState itemState = audioCacheService.getItemType(file);
						canStream = (itemState != CacheItem.CacheState.STREAMING) && (itemState != CacheItem.CacheState.DOWNLOADING)
							&& (itemState != CacheItem.CacheState.DOWNLOADED) && (itemState != CacheItem.CacheState.PLAYING)
							&& (itemState != CacheItem.CacheState.PAUSED);
					}
					if (canStream) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}

					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else if (audioService != null) {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}

				// Rewind is offered only once the seek bar has moved past 0. A fresh or reset
				// episode shows no rewind entry.
				if ((seekBar != null) && (seekBar.getProgress() > 0)) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				// This check reads audioCacheService without a null test. The enclosing condition
				// already ensured it is bound.
				if (audioCacheService.isExpired(getCurrentFileUrl())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		// Reached when a new intent is sent to the running activity. The new intent replaces the
		// stored one, so later getIntent() calls in onStart see its TRACK_INDEX.
		if (intent != null) {
			setIntent(intent);

			final Playlist currentPlaylist = Podcast16224_PlaylistManager.getCurrentPlaylist();
			// A null playlist from the manager keeps the current one rather than clearing the
			// page.
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}

			final int index = intent.getIntExtra("TRACK_INDEX", -1);
			// Without a TRACK_INDEX extra, the shown episode stays as it is.
			if (index != -1) {
				loadTrack(index);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These references let updateMenuItems, updateMenuVisibility and onPrepareOptionsMenu
		// change visibility later. Invalidating the menu reinflates it and reassigns them here.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When sharing is off, the item is removed rather than hidden, so R.id.share never reaches
		// onOptionsItemSelected.
		if (shareEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		switch (id) {
		// Jumps this page to the playlist's current index, which the service advances during
		// playback. A -1 index means nothing is current, and the user gets a toast instead.
		case R.id.goto_current_track:
			if (playlist != null) {
				final int index = playlist.getCurrentIndex();
				if (index != -1) {
					loadTrack(index);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentFileUrl());
			} else {
				Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUrl());
				startService(intent);
			}
			return true;
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUrl(), false, false);
			} else {
				Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUrl());
				intent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUrl());
			}
			return true;
		case R.id.share:
			// With a playlist but no item at trackIndex, the message stays empty. Without a
			// playlist, the activity title is shared instead.
			String shareMessage = "";
			final String activityTitle = getTitle().toString();
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String songName = audioItem.title;
					final String artist = audioItem.artist;
					final String album = audioItem.album;
					final String dateStr = audioItem.pubDate;
					boolean hasArtist = false;
					boolean hasAlbum = false;
					boolean hasDate = false;
					String dateText = "";
					if ((artist != null) && (artist.length() > 0)) {
						hasArtist = true;
					}
					if ((album != null) && (album.length() > 0)) {
						hasAlbum = true;
					}
					if ((dateStr != null) && (dateStr.length() > 0)) {
						hasDate = true;
					}

					// The extras go in parentheses after the title, separated by ", ". For
					// example, title "Ep 5", artist "Ann" and a date that parses give "Ep 5 (Ann,
					// <formatted date>)". With only an album "Live" the result is "Ep 5 (Live)". A
					// date that DateParser cannot parse is left out.
					if (hasArtist || hasAlbum || hasDate) {
						songName += " (";
						if (hasArtist) {
							songName += artist;
							if (hasAlbum) {
								songName += ", " + album;
							}
							if (hasDate) {
								final Date date = DateParser.parse(dateStr);
								if (date != null) {
									dateText = DateUtils.formatDateTime(this, date.getTime(), 
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									songName += ", " + dateText;
								}
							}
						} else if (hasAlbum) {
							songName += album;
							if (hasDate) {
								final Date date = DateParser.parse(dateStr);
								if (date != null) {
									dateText = DateUtils.formatDateTime(this, date.getTime(), 
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									songName += ", " + dateText;
								}
							}
						} else if (hasDate) {
							final Date date = DateParser.parse(dateStr);
							if (date != null) {
								dateText = DateUtils.formatDateTime(this, date.getTime(), 
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								songName += dateText;
							}
						}
						songName += ")";
					}

					// The episode's file URI follows the text after one space, so recipients get a
					// link to the audio.
					shareMessage = songName + " " + audioItem.fileUri;
				}
			} else {
				shareMessage = activityTitle;
			}
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The text goes through the listening_to format string, and the standard chooser for
			// ACTION_SEND text/plain handles delivery.
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareMessage));
			startActivity(intent);
			return true;
		case R.id.stop:
			if (isServiceOnPlaylist()) {
				final Intent stopIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;
		case R.id.preferences:
			final Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
			startActivity(preferencesIntent);
			return true;
		// Same steps as the context menu rewind: seek the service to 0, clear the stored position
		// of the service's current item, and reset the visible bar only when this page shows that
		// track.
		case R.id.rewind:
			if (isServiceOnPlaylist()) {
				audioService.seekTo(0);
				if ((audioCacheService != null) && (playlist != null)) {
					final AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.putInt(audioItem.fileUri, 0);
					}
				}
				if ((getSeekBar() != null) && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);

		// Save the current track index so we can find it when we resume
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		// Steps run in order: get the playlist and load a track, read the play mode, bind both
		// services, register the receivers, and finally sync the seek bar. Until a service
		// connects, each step that needs it is skipped, and the connection callbacks run those
		// refreshes again.
		super.onStart();

		if (playlist == null) {
			playlist = Podcast16224_PlaylistManager.getCurrentPlaylist();

			playlist = Podcast16224_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// A trackIndex kept from saved state or an earlier start wins over the launching
			// intent's TRACK_INDEX.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				final Intent intent = getIntent();
				if (intent != null) {
					final int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}
		playMode = PodcastPreferences.getDefaultPlayerType(this);

		// The Binding flag is set before bindService. A second onStart before the connection
		// arrives therefore does not bind twice. onStop unbinds when either flag is set, so a
		// pending bind is released as well.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;

			final Intent startIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.START", null, getApplicationContext(), AudioService.class);
			// The same PLAYER_TYPE value 2 is written to audioService.playerType and to every PLAY
			// intent. The connection and receiver code compare against that value to recognise
			// this activity's playback.
			startIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);

			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Binding to the cache service leads to requestCache in cacheConnection. Its LOADED
		// broadcast is handled by AudioCacheServiceReceiver.
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;

			final Intent startIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The state, position, track and error broadcasts of AudioService feed
		// AudioServiceReceiver. The filter's default category matches intents sent without a
		// category.
		if (audioServiceReceiver == null) {
			// Create a new filter for the broadcast to register
			final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app218649.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app218649.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app218649.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app218649.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// The downloader's progress, cancel and error broadcasts drive the status text and the
		// download progress bar in FileDownloaderReceiver.
		if (fileDownloaderReceiver == null) {
			// Create a new filter for the broadcast to register
			final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218649.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436.app218649.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev137436.app218649.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app218649.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			// Create a new filter for the broadcast to register
			final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADED");
			// LOADED and DOWNLOADING have handlers in the receiver; without them here the menu
			// was not refreshed when the cache finished loading or a download started.
			filter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		// With the audio service not yet bound, updateSeekBar does nothing here.
		// onServiceConnected calls it again once the service arrives.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		// The cache is saved under the same file name that cacheConnection requests and that the
		// LOADED handler matches. When unbound, the save goes to the cache service as a SAVE_CACHE
		// intent.
		super.onStop();

		if (audioCacheService != null) {
			audioCacheService.saveCache("Podcast16224_cache.dat");
		} else {
			Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev137436.app218649.extra.FILENAME", "Podcast16224_cache.dat");
			startService(intent);
		}

		// Unbinding also covers a bind still in progress. Clearing both flags lets the next
		// onStart bind again.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioConnection);
			audioServiceBound = audioServiceBinding = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheConnection);
			cacheServiceBound = cacheServiceBinding = false;
			audioCacheService = null;
		}

		// Receivers are unregistered and nulled so the next onStart registers fresh ones.
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Clearing the cached views makes the next lookups search the layout again. A null seekBar
		// also ends the progressUpdater loop at its next tick.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(final int background, final int title) {
		if (background != -1) {
			toolbarBackgroundColor = background;

			final LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarBackgroundColor);
			}

			final LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarBackgroundColor);
			}
		}

		applyToolbarColor(title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Adds an entry only when its ID is not already in the menu, so the same ID never appears
	 * twice.
	 */
	private static void addMenuItem(final ContextMenu menu, final int id, final int titleResourceId) {
		final MenuItem item = menu.findItem(id);
		if (item == null) {
			menu.add(0, id, 0, titleResourceId);
		}
	}

	private void applyToolbarColor(final int title) {
		// With -1, the tint comes from the primary text color of the toolbar theme. If that theme
		// attribute resolves to 0, the previous tintColor stays, which at first is the field's
		// initial value.
		if (title == -1) {
			final int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				tintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
			}
		} else {
			tintColor = title;
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			// SRC_IN keeps the icon's shape and replaces its colors with the tint.
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(tintColor);
		}

		// This local lookup does not set the statusText field, which showStatusText and
		// showCacheStatus fill on their own.
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(tintColor);
		}

		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(tintColor);
		}

		TextView titleText = (TextView)findViewById(R.id.track_text);
		if (titleText != null) {
			titleText.setTextColor(tintColor);
		}

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(tintColor);
		}
	}

	/**
	 * Play the current episode from the cache, by streaming, or by downloading it first, depending on the play mode
	 * 
	 * @param type
	 *            The play mode
	 */
	private void playEpisode(final PlayerType type) {
		// Needs a valid trackIndex. The playlist goes to a bound service first, with play-on-ready
		// set. The route then depends on the item. Local files and assets play directly. For
		// downloadable, non-live items: isExpired true sends PLAY, STREAM mode sends PLAY with a
		// streaming label, and otherwise a download starts with autoplay. Live streams and remote
		// items that cannot be downloaded get no PLAY intent from this method.
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlayOnReady(true);
			}

			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isAsset()) {
					final Intent intent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
					// Playback starts at the seek bar's value in milliseconds. The same value is
					// stored in the cache, so a later visit restores it even if playback never
					// reports a position.
					final int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null) {
						audioCacheService.putInt(item.fileUri, seekPosition);
					}
					// The status label is set before the service starts, so the user sees it at
					// once. Later STATE_CHANGED broadcasts replace it.
					showCacheStatus(CacheItem.CacheState.PLAYING);
					startAndBind(intent);
				} else if (!item.isLiveStream() && item.isDownloadable()) {
					if (audioCacheService != null) {
						if (audioCacheService.isExpired(item.fileUri)) {
							// play the file from the cache
							final Intent intent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
							final int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", seekPosition);
							audioCacheService.putInt(item.fileUri, seekPosition);
							// The label is STREAMING only when the service already streams this
							// same file. Any other case shows PLAYING.
							if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().fileUri) && audioService.isStreaming()) {
								showCacheStatus(CacheItem.CacheState.STREAMING);
							} else {
								showCacheStatus(CacheItem.CacheState.PLAYING);
							}
							startAndBind(intent);
						} else if (type == PlayerType.STREAM) {
							final Intent intent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
							final int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", seekPosition);
							audioCacheService.putInt(item.fileUri, seekPosition);
							// In STREAM mode, the PLAYING label appears only when the service
							// already plays this file from local storage.
							if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().fileUri) && audioService.isPlayingLocalFile()) {
								showCacheStatus(CacheItem.CacheState.PLAYING);
							} else {
								showCacheStatus(CacheItem.CacheState.STREAMING);
							}
							startAndBind(intent);
						} else if (isDownloadable(item.fileUri)) {
							// download first, then play
							final String url = item.fileUri;
							if ((url != null) && (url.length() > 0)) {
								// A download needs external storage. Without it the user gets a
								// toast, and the cache state and stored position stay as they
								// were.
								if (StorageUtils.isExternalStorageAvailable()) {
									audioCacheService.putInt(item.fileUri, getSeekPosition());
									// A false result from download means the request was not
									// accepted, and the user is told.
									if (!audioCacheService.download(url, false, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						// Every branch above needs the bound cache service. While it is unbound, a
						// downloadable item cannot play from here.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * audioServiceBound becomes true only in onServiceConnected with a non-null service.
	 * audioServiceBinding is true from a bindService call until the reference is found null or
	 * onStop unbinds.
	 */
	private boolean audioServiceBound;
	private boolean audioServiceBinding;
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;

	/**
	 * Null until cacheConnection connects. Each caller falls back to an intent or skips its work
	 * while it is null.
	 */
	private AudioCacheService audioCacheService;
	private MenuItem gotoCurrentItem;
	/**
	 * Menu item references from onCreateOptionsMenu. Before the options menu is created they are
	 * null, and the visibility code checks for that.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// The time labels and the seek bar slider
	private TextView timeCurrent;
	/**
	 * Time labels looked up on first use by setCurrentTimeText and setTotalTimeText.
	 */
	private TextView timeTotal;

	/**
	 * Progress and max are in milliseconds. loadTrack sets the max from the episode's duration and
	 * updateSeekBar from the service's duration. onStop clears the field.
	 */
	private SeekBar seekBar;

	// Play and Pause buttons
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Looked up on first download broadcast. It shows download progress in the units returned by
	 * TimeFormatter.toKilobytes.
	 */
	private ProgressBar downloadProgress;

	/**
	 * Connection used to start and bind with the audio service
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Runs on the main thread after bindService. It records the service, syncs the seek bar,
		// and then reconciles playlists: an empty service gets this page's playlist, and a
		// matching service playlist replaces the local copy. A different one is replaced only when
		// the service is not preparing, playing or paused.
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder)service;
			// The reference may yield null. In that case nothing is set up, the connection is
			// released and audioServiceBound stays false, so onStart binds again.
			audioService = (AudioService)binder.serviceReference.get();
			if (audioService == null) {
				unbindService(this);
				audioServiceBinding = false;
			} else {
				audioServiceBound = true;

				// updateSeekBar is called first, while playlist and trackIndex still describe what
				// was loaded. The bar then reflects the service's position when it is already on
				// this track.
				updateSeekBar();

				if (playlist != null) {
					final Playlist servicePlaylist = audioService.getCurrentPlaylist();
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
						} else if ((servicePlaylist.playbackState != PlaybackState.Preparing) && (servicePlaylist.playbackState != PlaybackState.Playing)
							&& (servicePlaylist.playbackState != PlaybackState.Paused)) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}

					// Service state affects the goto-current and download items, so the options
					// menu is rebuilt.
					supportInvalidateOptionsMenu();

					final Playlist currentPlaylist = playlist;
					if (audioService != null) {
						// On the track the service holds paused, the time text stops blinking and
						// stays shown.
						if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() == trackIndex)) {
							if (audioService.playbackState == PlaybackState.Paused) {
								final AudioItem currentItem = currentPlaylist.getCurrentItem();
								if (currentItem != null) {
									if (currentItem.isSameTrack(audioService.getCurrentItem())) {
										stopBlink();
									}
								}
							}
						}
					}
				} else {
					// A page opened without a playlist takes over the service's playlist. This
					// needs the value-2 player type and an owner class name equal to this class,
					// or a class-name fragment contained in it. Then the service's current track
					// is loaded.
					final Playlist servicePlaylist = audioService.getCurrentPlaylist();
					if (servicePlaylist != null) {
						if ((servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
							final String activityClassName = Podcast16224_Episode.this.getClass().getName();
							if (activityClassName.equals(servicePlaylist.ownerClassName) || activityClassName.contains(servicePlaylist.classNameFragment)) {
								playlist = servicePlaylist;
								loadTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// A lost connection clears only the Bound flag. audioServiceBinding keeps its value,
			// so onStart does not bind again while it is still true.
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * Connection used to start and bind with the AudioCacheService
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;
			if (audioCacheService != null) {
				// Asks the service to load the named cache file. Its LOADED broadcast then lets
				// AudioCacheServiceReceiver refresh the menu.
				audioCacheService.requestCache("Podcast16224_cache.dat");

				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.fileUri);

						boolean isPlaying = false;
						if (audioService != null) {
							if (playlist.isSamePlaylist(audioService.getCurrentPlaylist())) {
								if (audioService.currentTrackIndex == trackIndex) {
									isPlaying = true;
								}
							}
						}
						// The stored position is restored only when the service is not on this
						// track. Otherwise the live position set by updateSeekBar would be
						// overwritten with an older stored value.
						if (!isPlaying) {
							restoreDownloadProgress(item.fileUri);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * OnClick listener for the play button
	 */
	private final class PlayClickListener implements View.OnClickListener {
		/**
		 * Plays with the preferred mode. The context menu's separate "stream" entry forces STREAM
		 * instead.
		 */
		@Override
		public final void onClick(final View v) {
			playEpisode(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * OnClick listener for the pause button
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View v) {
			pausePlayback();
		}
	}

	/**
	 * Single instances are shared. updatePlayPauseButtons switches the container's click between
	 * them.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Exactly one of play and pause is visible. A tap on the surrounding container runs whichever
	 * action its visible button would run.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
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
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private int getSeekPosition() {
		// The result is in milliseconds, or 0 before the seek bar exists.
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}

	private String getCurrentFileUrl() {
		// getItem is null for an index with no item, e.g. -1 while no track is shown.
		return (playlist != null) && (playlist.getItem(trackIndex) != null) ? playlist.getItem(trackIndex).fileUri : "";
	}

	/**
	 * This restores the stored playback position for the file. Values of 0 or less reset the seek
	 * bar to 0:00.
	 */
	private void restoreDownloadProgress(final String file) {
		// This only moves the seek bar and current time label; it does not download. A stored
		// value of 90000 puts the bar at 90000 of its millisecond max and shows TimeFormatter's
		// text for that value. With no cache service, the views stay as they are.
		if (audioCacheService != null) {
			final int seekProgress = audioCacheService.getInt(file);
			if (seekProgress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(seekProgress);
					setCurrentTimeText(TimeFormatter.formatTime(seekProgress));
				}
			} else {
				resetProgress();
			}
		}
	}

	private SeekBar getSeekBar() {
		// Looked up lazily and kept until onStop clears it.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private void setCurrentTimeText(final String time) {
		if (timeCurrent == null) {
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(time);
		}
	}

	private void setTotalTimeText(final String time) {
		if (timeTotal == null) {
			timeTotal = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(time);
		}
	}

	/**
	 * Blink the current time text
	 */
	private boolean blinkVisible;

	/**
	 * Each run flips the time label between visible and invisible. When and how often it runs is
	 * left to BlinkTask. While timeCurrent has not been looked up, runs change nothing.
	 */
	private BlinkTask blinkTimer = new BlinkTask(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				if (blinkVisible) {
					timeCurrent.setVisibility(View.VISIBLE);
				} else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlink() {
		// Blinking starts only after setCurrentTimeText has found the label. The label is made
		// visible at once, so a blink never starts hidden.
		if (blinkTimer != null && timeCurrent != null) {
			blinkTimer.start();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	private void updateSeekBar() {
		// The seek bar is looked up again on every call, since onStop may have cleared it. Nothing
		// happens until the audio service is bound.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null)) {
			boolean playing = false;
			final Playlist playList = playlist;
			if (playList != null) {
				if (playList.isSamePlaylist(audioService.getCurrentPlaylist())) {
					if (audioService.currentTrackIndex == trackIndex) {
						playing = true;
					}
				}
			}

			// When the service is prepared on this track, the bar follows it. For example,
			// duration 300000 and position 45000 put the bar at 45000 of 300000, and a refresh is
			// scheduled one second later while playing. Otherwise the bar shows the position
			// stored in the cache for the shown file.
			if (audioService.isPrepared() && playing) {
				seekBar.setMax(audioService.getDuration());
				final int position = audioService.getCurrentPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				final int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTimeText(TimeFormatter.formatTime(duration));
				} else {
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}

				if ((audioCacheService != null) && (audioItem != null)) {
					final int seekPosition = audioCacheService.getInt(audioItem.fileUri);
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					// Without a cache entry to read, only the bar resets; the time label keeps its
					// last text.
					seekBar.setProgress(0);
				}
			}

			// This listener only acts on changes made by the user
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				// Seek the audio when the slider is dragged
				@Override
				public void onProgressChanged(final SeekBar sb, final int progress, final boolean fromUser) {
					// Programmatic setProgress calls also reach this listener, and the fromUser
					// test keeps them from seeking the service.
					if (fromUser) {
						if (audioService != null) {
							boolean isPlaying = false;
							if ((playlist != null) && playlist.isSamePlaylist(audioService.getCurrentPlaylist())) {
								if (audioService.currentTrackIndex == trackIndex) {
									isPlaying = true;
								}
							}
							if (isPlaying) {
								// The service seeks only when it is on this track. For any other
								// episode, the drag changes just the stored resume point.
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.formatTime(progress));

							if (audioCacheService != null) {
								// The dragged value is stored for the shown file either way.
								// playEpisode then reads the bar through getSeekPosition and
								// starts there.
								audioCacheService.putInt(getCurrentFileUrl(), progress);
							}
						}
					}
				}

				@Override
				public void onStartTrackingTouch(final SeekBar sb) {
				}

				@Override
				public void onStopTrackingTouch(final SeekBar sb) {
				}
			});

			// The pause button shows only when the service is actively playing this page's track.
			updatePlayPauseButtons(playing && audioService.isPlaying());
		}
	}

	/**
	 * Reschedules itself on the seek bar every 1000 ms while the service plays. The loop ends when
	 * playback pauses or stops, or once seekBar or audioService becomes null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ((seekBar != null) && (audioService != null)) {
				if (audioService.isPlaying() || audioService.isPaused()) {

					boolean isPlaying = false;
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getCurrentPlaylist())) {
							if (audioService.currentTrackIndex == trackIndex) {
								isPlaying = true;
							}
						}
					}

					// The loop keeps running while the service plays another track, but the bar
					// moves only for this page's track.
					if (isPlaying) {
						final int position = audioService.getCurrentPosition();

						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.formatTime(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Acts only when the service is on this track. The cache state is set to PAUSED before the
	 * PAUSE command, so other readers of the cache see the pause right away.
	 */
	private void pausePlayback() {
		boolean isCurrent = false;
		if (audioService != null) {
			if ((playlist != null) && playlist.isSamePlaylist(audioService.getCurrentPlaylist())) {
				if (audioService.currentTrackIndex == trackIndex) {
					isCurrent = true;
				}
			}
			if (isCurrent) {
				if (audioCacheService != null) {
					audioCacheService.putItemType(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
				}

				final Intent intent = new Intent("com.mivorio.dev137436.app218649.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	private boolean isCurrentTrackActive() {
		boolean isCurrent = false;
		// The service must hold the same playlist and have this trackIndex as its current index.
		if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && (audioService.currentTrackIndex == trackIndex)) {
			isCurrent = true;
		}
		return isCurrent;
	}

	private boolean isCurrentFile(final String file) {
		// Null or empty input never matches. Non-empty input must equal the shown file's URI.
		return (file != null) && (file.length() > 0) && file.equals(getCurrentFileUrl());
	}

	private boolean isServiceOnPlaylist() {
		// Checks the playlist only, not the track. Stop and rewind use this, so they act while
		// another episode of the same playlist plays.
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getCurrentPlaylist()));
	}

	/**
	 * Show a message
	 * 
	 * @param message
	 *            The message
	 */
	private void showStatusText(final String message) {
		// Sets free text, such as buffering or download progress, in the same label used by
		// showCacheStatus.
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Show the label of a cache state
	 * 
	 * @param cacheState
	 *            The cache state
	 */
	private void showCacheStatus(final CacheState cacheState) {
		// STOPPED and READY clear the label. Every other state shows its display text, so the last
		// call on this label decides what is visible.
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if ((cacheState == CacheItem.CacheState.STOPPED) || (cacheState == CacheItem.CacheState.READY)) {
				statusText.setText("");
			} else {
				statusText.setText(cacheState.getDisplayText(this));
			}
		}
	}

	private boolean isQueuedOrDownloading(final String file) {
		boolean isQueued = false;
		// False while the cache service is unbound.
		if (audioCacheService != null) {
			final CacheState itemState = audioCacheService.getItemType(file);
			isQueued = (itemState == CacheItem.CacheState.QUEUED) || (itemState == CacheItem.CacheState.DOWNLOADING);
		}
		return isQueued;
	}

	private boolean isDownloadable(final String file) {
		// True for any state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, and false while
		// the cache service is unbound.
		if (audioCacheService != null) {
			final CacheState itemState = audioCacheService.getItemType(file);
			return (itemState != CacheItem.CacheState.QUEUED) && (itemState != CacheItem.CacheState.DOWNLOADING) && (itemState != CacheItem.CacheState.DOWNLOADED)
				&& (itemState != CacheItem.CacheState.PLAYING);
		}
		return false;
	}

	private void updateMenuVisibility() {
		// The options menu is rebuilt only when visibility really changes, which avoids redundant
		// invalidations from repeated loadTrack calls.
		if (gotoCurrentItem != null) {
			final boolean visible = gotoCurrentItem.isVisible();
			final boolean isVisible = (audioService != null) && (trackIndex != -1) && isServiceOnPlaylist() && (playlist != null)
				&& (playlist.getCurrentIndex() != trackIndex);

			if (visible != isVisible) {
				gotoCurrentItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateMenuItems() {
		boolean update = false;

		// The visibility values are compared with the current ones, and the menu is rebuilt only
		// on a change. A rebuild reinflates the menu and runs onPrepareOptionsMenu, whose rules
		// set the final visibility. One difference: there, cancel also shows for QUEUED.
		if ((audioCacheService != null) && (playlist != null)) {
			final String file = getCurrentFileUrl();
			final AudioItem item = playlist.getItem(trackIndex);

			boolean isDownloadable = false;
			if ((item != null) && item.isDownloadable()) {
				final boolean isExpired = audioCacheService.isExpired(file);
				isDownloadable = !isExpired;
			}

			if (downloadItem != null) {
				final boolean visible = downloadItem.isVisible();
				final boolean isVisible = isDownloadable && isDownloadable(file);
				if (visible != isVisible) {
					downloadItem.setVisible(isVisible);
					update = true;
				}
			}
			if (cancelDownloadItem != null) {
				final boolean visible = cancelDownloadItem.isVisible();
				final boolean isVisible = isDownloadable && (audioCacheService != null) && (audioCacheService.getItemType(file) == CacheItem.CacheState.DOWNLOADING);
				if (visible != isVisible) {
					cancelDownloadItem.setVisible(isVisible);
					update = true;
				}
			}
			if (deleteItem != null) {
				final boolean visible = deleteItem.isVisible();
				// The flag tested here before excluded stored files, so Delete never showed.
				final boolean isVisible = audioCacheService.isExpired(getCurrentFileUrl());
				if (visible != isVisible) {
					deleteItem.setVisible(isVisible);
					update = true;
				}
			}
		} else {
			// Without the cache service or a playlist, the cache entries are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				update = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				update = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				update = true;
			}
		}

		if (update) {
			supportInvalidateOptionsMenu();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is shown or rebuilt, so it sets the final visibility.
		// Goto-current shows only when the service holds this playlist and its current index is
		// valid and differs from the shown track.
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrent = (playlist.isSamePlaylist(audioService.getCurrentPlaylist()));
				final int currentTrackIndex = playlist.getCurrentIndex();
				boolean isCurrentTrack = (currentTrackIndex != -1);
				gotoCurrentItem.setVisible(isCurrent && isCurrentTrack && (currentTrackIndex != trackIndex));
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}

		// When downloads are disabled, or the cache or playlist is missing, all three cache
		// entries are hidden.
		if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
			final String file = getCurrentFileUrl();
			final AudioItem item = playlist.getItem(trackIndex);

			boolean isDownloadable = false;
			if ((item != null) && item.isDownloadable()) {
				final boolean isExpired = audioCacheService.isExpired(file);
				isDownloadable = !isExpired;
			}

			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && isDownloadable(file));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(file));
			}
			if (deleteItem != null) {
				// The flag tested here before excluded stored files, so Delete never showed.
				deleteItem.setVisible(audioCacheService.isExpired(getCurrentFileUrl()));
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

	/**
	 * Load the track details
	 * 
	 * @param index
	 *            The track index
	 */
	private void loadTrack(final int index) {
		// An index without an item, for example -1, changes nothing, and trackIndex stays the
		// same. Otherwise the header, date, description and artist views are filled. Then the
		// duration, stored position, menus, and play or pause state are synced with the services.
		if (playlist != null) {
			final AudioItem track = playlist.getItem(index);
			if (track != null) {
				trackIndex = index;

				final String title = track.title;
				final String description = track.description;

				String dateText = "";
				if ((track.pubDate != null) && (track.pubDate.length() > 0)) {
					// A parsable date shows as relative time, such as a short "ago" phrase,
					// measured in minutes or more. A date that does not parse is shown as the raw
					// string.
					final Date date = DateParser.parse(track.pubDate);
					final Date now = new Date();
					if (date != null) {
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateText = track.pubDate;
					}
				}

				TextView titleText = null;

				titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}

				titleText = (TextView)findViewById(R.id.track_text);
				if ((trackIndex != -1) && (playlist != null)) {
					// The 1-based position and the playlist size fill x_of_y. Index 2 in a 10-item
					// playlist passes 3 and 10.
					final String trackTitle = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
					if (titleText != null) {
						titleText.setText(trackTitle);
						titleText.setVisibility(View.VISIBLE);
					}
				} else {
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}

				titleText = (TextView)findViewById(R.id.date_text);
				if ((dateText != null) && (dateText.length() > 0)) {
					if (titleText != null) {
						titleText.setText(dateText);
						titleText.setVisibility(View.VISIBLE);
					}
				} else {
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}

				titleText = (TextView)findViewById(R.id.description_text);
				if (titleText != null) {
					if (description != null) {
						titleText.setText(description);
					} else {
						// A null description shows the no_description text. An empty one is shown
						// as it is.
						titleText.setText(getString(R.string.no_description));
					}
				}

				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);

				final String artists = track.artist;
				if ((artists != null) && (artists.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artists);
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

				updateCacheStatus(track.fileUri);

				{
					// The duration in seconds sets the seek bar's millisecond max. For example,
					// 1800 seconds sets a max of 1800000, the same unit as service positions. A
					// zero or negative duration leaves the bar and the total text unchanged.
					if (track.durationSeconds > 0) {
						setTotalTimeText(TimeFormatter.formatDuration(track.durationSeconds));
						if (getSeekBar() != null) {
							seekBar.setMax(track.durationSeconds * 1000);
						}
					}
				}
				// The stored position goes on after the max is set. setProgress on a SeekBar
				// clamps to the current max.
				restoreDownloadProgress(track.fileUri);

				updateMenuVisibility();
				updateMenuItems();

				if (audioService != null) {
					final boolean active = isCurrentTrackActive();
					updatePlayPauseButtons(active && audioService.isPlaying());

					// state stays null when the service is on another track. No branch below
					// matches then, and the cache status set above stays.
					final PlaybackState state = active ? audioService.getPlaybackState() : null;
					if (state == PlaybackState.Playing) {
						updateSeekBar();
						startBlink();
						showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
					} else if (state == PlaybackState.Paused) {
						stopBlink();
						showCacheStatus(CacheItem.CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetProgress();
						startBlink();
						// A stopped track shows its cache label, or STOPPED when the cache has no
						// entry. showCacheStatus clears the text for STOPPED.
						showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if ((audioItem != null) && audioItem.isDownloadable()) {
								// Buffering text appears only for downloadable items for which the
								// cache does not report isExpired, or while the cache is unbound.
								if ((audioCacheService == null) || !audioCacheService.isExpired(audioItem.fileUri)) {
									showStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}

				getActivityTitleForAnalytics();

				final String trackName = AppResources.getActivityName(this, podcastId);
				final String analyticsLabel = "Podcast (" + trackName + ")";
			}
		}
	}

	private void updateCacheStatus(final String file) {
		// While the cache service is unbound, the status text stays as it is.
		if (audioCacheService != null) {
			showCacheStatus(audioCacheService.getItemType(file));
		}
	}

	private CacheState resolveCacheState(final String file, final CacheItem.CacheState defaultState) {
		// Without a cache service, or for a file in NONE, the caller's default is used. For
		// example, a playing episode missing from the cache shows PLAYING.
		CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			cacheState = audioCacheService.getItemType(file);
		}
		if (cacheState == CacheItem.CacheState.NONE) {
			cacheState = defaultState;
		}
		return cacheState;
	}

	private final void startAndBind(final Intent intent) {
		// Starting the service before binding keeps it running after onStop unbinds, as with any
		// started Android service. A service that is already bound gets only a seek bar refresh,
		// because STATE_CHANGED broadcasts update the rest.
		startService(intent);
		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	private void resetProgress() {
		// Reuses the cached seek bar when present. The time label resets even when the bar is
		// missing.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles AudioService broadcasts on the main thread. Only STATE_CHANGED,
		 * POSITION_CHANGED, TRACK_CHANGED and ERROR change the page.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev137436.app218649.extra.CURRENT_ITEM");

				boolean isPlaying = false;
				// The broadcast counts as this page's only when the player type is 2, the page's
				// playlist is on this trackIndex, and the broadcast item is the same track as the
				// playlist's current item.
				if (playerType == 2) {
					if (playlist != null) {
						if ((item != null) && (playlist.getCurrentIndex() == trackIndex)) {
							if (item.isSameTrack(playlist.getCurrentItem())) {
								isPlaying = true;
							}
						}
					}
				}

				if (isPlaying) {
					// stateName must be the exact name of a PlaybackState constant for valueOf to
					// return.
					final PlaybackState state = PlaybackState.valueOf(stateName);

					updatePlayPauseButtons(state == PlaybackState.Playing);

					if (state == PlaybackState.Playing) {
						updateSeekBar();
						startBlink();
						showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
					} else if (state == PlaybackState.Paused) {
						stopBlink();
						showCacheStatus(CacheItem.CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetProgress();
						startBlink();
						showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if ((audioItem != null) && (audioItem.isDownloadable())) {
								if ((audioCacheService == null) || !audioCacheService.isExpired(audioItem.fileUri)) {
									showStatusText(getString(R.string.buffering));
								}
							}
						}
					}

					if (state == PlaybackState.Playing) {
						// Playing can move the service off the shown track, so the goto-current
						// item may need to appear.
						updateMenuVisibility();
					}
				} else {
					// A state change for another track shows this page as idle: bar at 0:00, play
					// button visible, time label blinking.
					resetProgress();
					updatePlayPauseButtons(false);
					startBlink();
				}
			} else if ("com.mivorio.dev137436.app218649.broadcast.POSITION_CHANGED".equals(action)) {
				final String file = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILE");
				// Positions for other files are ignored. For this file, the bar, the label and the
				// stored cache position move together.
				if (isCurrentFile(file)) {
					final int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					}

					if (audioCacheService != null) {
						audioCacheService.putInt(file, seekPosition);
					}
				}
			} else if ("com.mivorio.dev137436.app218649.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev137436.app218649.broadcast.TRACK_CHANGED".equals(action)) {
				// With no index extra, -1 goes to loadTrack, which ignores it because no item
				// exists at -1.
				final int index = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", -1);
				// A track change in the service moves this page to the new track, but only when
				// the index differs and the service plays this page's playlist.
				if ((index != trackIndex) && isServiceOnPlaylist()) {
					loadTrack(index);
				}
			} else if ("com.mivorio.dev137436.app218649.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the audio service is bound.
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles AudioCache broadcasts. All actions but LOADED apply only to the shown file's
		 * URI, and most end in updateMenuItems, since cache state decides which menu entries show.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILENAME");
				// Only this page's cache file counts. Loads of other caches are ignored.
				if ((filename != null) && filename.equals("Podcast16224_cache.dat")) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String file = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if ((file != null) && (file.length() > 0) && file.equals(getCurrentFileUrl())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app218649.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// An already-cached file is handled like a finished download. The progress bar
				// hides and the menu refreshes.
				final String file = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if ((file != null) && (file.length() > 0) && file.equals(getCurrentFileUrl())) {
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					updateMenuItems();

					final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
					// The service's position counts only while it is on this file (else -1: only the state
					// changes); the start position saved before the download stays, and PLAY starts there.
					if (autoplay) {
						final Intent playIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

						showCacheStatus(CacheItem.CacheState.PLAYING);
						if (file != null) {
							if (audioCacheService != null && playlist != null) {
								int position = -1;
								// The service position is read only when the service is on this
								// very file. Otherwise only the state is written, and the stored
								// start position stays.
								if (audioService != null && file.equals(audioService.getCurrentItem().fileUri)) {
									position = audioService.getCurrentPosition();
								}
								if (position != -1) {
									audioCacheService.putIntWithType(file, position, CacheState.PLAYING);
								} else {
									audioCacheService.putItemType(file, CacheState.PLAYING);
								}
							}
						}

						// trackIndex is read when the broadcast arrives. If the page has moved to
						// another episode since the download began, the file check above has
						// already dropped the broadcast.
						playIntent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);

						startAndBind(playIntent);
					} else {
						// Without autoplay the file is marked DOWNLOADED, keeping the position
						// when the service is on it.
						showCacheStatus(CacheItem.CacheState.DOWNLOADED);
						if (file != null) {
							if (audioCacheService != null && playlist != null) {
								int position = -1;
								if (audioService != null && file.equals(audioService.getCurrentItem().fileUri)) {
									position = audioService.getCurrentPosition();
								}
								if (position != -1) {
									audioCacheService.putIntWithType(file, position, CacheState.DOWNLOADED);
								} else {
									audioCacheService.putItemType(file, CacheState.DOWNLOADED);
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String file = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				// The label shows CANCELLED, and the menu drops the cancel entry.
				if ((file != null) && (file.length() > 0) && file.equals(getCurrentFileUrl())) {
					{
						showCacheStatus(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.ERROR".equals(action)) {
				final String file = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if ((file != null) && (file.length() > 0) && file.equals(getCurrentFileUrl())) {
					{
						final String message = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE");
						// A non-empty message from the service is shown through the error_message
						// format. Without one, the generic ERROR label appears.
						if ((message != null) && (message.length() > 0)) {
							showStatusText(context.getString(R.string.error_message, message));
						} else {
							showCacheStatus(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.DELETED".equals(action)) {
				final String file = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if ((file != null) && (file.length() > 0) && file.equals(getCurrentFileUrl())) {
					// The deleted text shows first. After 4500 ms on the main-thread handler, the
					// label returns to the service's playing or paused state, or else to the
					// file's cache state.
					showStatusText(context.getString(R.string.status_deleted));

					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if ((audioService != null)) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheItem.CacheState.PAUSED);
									} else {
										if (audioCacheService != null) {
											CacheState itemType = audioCacheService.getItemType(getCurrentFileUrl());
											showCacheStatus(itemType);
										}
									}
								} else if (audioCacheService != null) {
									CacheState itemType = audioCacheService.getItemType(getCurrentFileUrl());
									showCacheStatus(itemType);
								}

								updateMenuItems();
							}
						}, 4500);
					}

					// The toast confirms the deletion while the status label shows the temporary
					// deleted text.
					Toast.makeText(Podcast16224_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String file = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILE");
				if ((file != null) && (file.length() > 0) && file.equals(getCurrentFileUrl())) {
					{
						final String status = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.STATUS");
						if (status != null) {
							// The STATUS extra must be the exact name of a CacheState constant. A
							// null status is ignored.
							final CacheState cacheState = CacheItem.CacheState.valueOf(status);
							showCacheStatus(cacheState);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Handles the downloader's progress, cancel and error broadcasts for the shown file only.
		 * Each handler updates the status text, the progress bar and the menu.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev137436.app218649.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String file = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if ((file != null) && (file.length() > 0) && file.equals(getCurrentFileUrl())) {
					final long progress = intent.getLongExtra("com.mivorio.dev137436.app218649.extra.PROGRESS_BYTES", 0);
					final long total = intent.getLongExtra("com.mivorio.dev137436.app218649.extra.TOTAL_BYTES", 0);

					// With a known total, both byte counts are scaled by TimeFormatter.toKilobytes
					// for the bar. The bar hides once scaled progress reaches the scaled total. A
					// total of 0 or less means unknown length, so only the byte count is shown and
					// the bar is left unchanged.
					if (total > 0) {
						final String pattern = context.getString(R.string.downloading_x_of_y_bytesize);
						final String text = TimeFormatter.formatDownloadProgress(context, progress, total, pattern);
						showStatusText(text);

						final int scaledProgress = TimeFormatter.toKilobytes(progress);
						final int scaledTotal = TimeFormatter.toKilobytes(total);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(scaledTotal);
							downloadProgress.setProgress(scaledProgress);
							downloadProgress.setVisibility((scaledProgress < scaledTotal) ? View.VISIBLE : View.GONE);
						}
					} else {
						final String text = TimeFormatter.formatDownloadBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
						showStatusText(text);
					}

					updateMenuItems();
				}
			} else if ("com.mivorio.dev137436.app218649.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String file = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if ((file != null) && (file.length() > 0) && file.equals(getCurrentFileUrl())) {
					// The progress bar hides, and the menu refreshes so download can be offered
					// again.
					showCacheStatus(CacheItem.CacheState.CANCELLED);

					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					updateMenuItems();
				}
			} else if ("com.mivorio.dev137436.app218649.FileDownloader.broadcast.ERROR".equals(action)) {
				final String file = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if ((file != null) && (file.length() > 0) && file.equals(getCurrentFileUrl())) {
					{
						// Uses the same message rule as the cache error handler, then hides the
						// progress bar.
						final String message = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE");
						if ((message != null) && (message.length() > 0)) {
							showStatusText(context.getString(R.string.error_message, message));
						} else {
							showCacheStatus(CacheItem.CacheState.ERROR);
						}

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}

						updateMenuItems();
					}
				}
			}
		}
	}
}
