/*
 * Shows one podcast episode from a shared playlist, drives its playback through a bound
 * AudioService and its download state through a bound AudioCacheService. In onStart the activity
 * takes the playlist from Podcast16220_PlaylistManager, shows the track with loadTrack, binds both
 * services and registers three broadcast receivers; onStop saves the cache file, unbinds and
 * unregisters. When a service connects, the activity reconciles playlists and restores the seek
 * position; later the service broadcasts update the status text, seek bar, play/pause buttons and
 * menu items. The methods share playlist, trackIndex, the two service references and lazily found
 * views. Seek positions are stored per file URI in the cache service through putInt and getInt.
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

public class Podcast16220_Episode extends MivorioActivity {
	/**
	 * Gates the Download entries in the context menu and in onPrepareOptionsMenu;
	 * updateDownloadMenuItems does not consult it.
	 */
	private static final boolean downloadEnabled = true;
	/**
	 * Static, so every instance shares one checker; it is used only by isParentReachable with the
	 * key "material".
	 */
	private static final MivorioActivity.ParentChecker materialHelper = new MivorioActivity.ParentChecker();

	/**
	 * -1 means not yet resolved; onCreate looks the id up by activity name, and loadTrack passes
	 * it to AppResources.getActivityName.
	 */
	int categoryId = -1;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Set true only in the connection callbacks and cleared in onStop or onServiceDisconnected;
	 * the audio flag stays false when the binder yields a null service.
	 */
	private boolean serviceBound, cacheServiceBound;
	/**
	 * Set before bindService so onStart does not bind twice while a connection is pending; onStop
	 * unbinds whenever either this or the bound flag is set.
	 */
	private boolean serviceBindRequested, cacheBindRequested;
	private Playlist playlist;
	/**
	 * -1 means no track is shown. loadTrack changes it only when the playlist has an item at the
	 * new index, so an invalid index leaves the old track in place.
	 */
	private int trackIndex = -1;
	private TextView statusText;
	/**
	 * Both of these stay null until onCreateOptionsMenu runs, so every method that updates them
	 * checks for null first.
	 */
	private MenuItem goToCurrentItem;
	private MenuItem downloadItem, cancelDownloadItem, deleteItem;
	private ProgressBar downloadProgress;
	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeText,totalTimeText;
	private boolean showShareItem = true;
	/**
	 * Starts as STREAM and is replaced in onStart by the preference value; play clicks and
	 * MENU_POPUP_PLAY pass it to playWithType.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Used only to post the delayed status refresh after a DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	private boolean blinkVisible;
	private int swatchColor;
	/**
	 * Replaced by applyTintColor, which onCreate calls and onToolbarSwatchReady calls again.
	 */
	private int tintColor = 0xDFFFFFFF;
	private View buttonsView;

	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Created once, so updateControlButtons can swap these same instances onto the buttons area
	 * without allocating new listeners.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Try to start/resume playback
			playWithType(playerType);
			// The returned title is not used here.
			getActivityTitleForAnalytics();
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder. Its serviceReference can yield null, and
			// everything below runs only when it yields a service.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService != null) {
				serviceBound = true;
				syncWithService();

				// With a playlist of our own there are three outcomes. An empty service playlist
				// is replaced by ours. An equal playlist is adopted so both sides share one
				// object. A different playlist that is not preparing, playing or paused is
				// replaced. A busy foreign playlist is left untouched.
				if (playlist != null) {
					Playlist svcPlaylist = audioService.getCurrentPlaylist();
					if (svcPlaylist == null || svcPlaylist.size() == 0) {
						// Audio service has an empty playlist - set ours
						audioService.setPlaylist(playlist);
						// Player type 2 marks the playlist as set by this screen; the
						// STATE_CHANGED handler and the no-playlist branch below accept only type
						// 2.
						audioService.playerType = 2;
					}
					else if (playlist.isSamePlaylist(svcPlaylist)) {
						// The audio service matches our playlist - use the
						// service's playlist
						playlist = svcPlaylist;
					}
					else if (((svcPlaylist.playbackState != AudioService.PlaybackState.Preparing) && (svcPlaylist.playbackState != AudioService.PlaybackState.Playing) && (svcPlaylist.playbackState != AudioService.PlaybackState.Paused))) {
						// The audio service has something else, but it is not
						// doing anything. Replace its playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Refresh menu items which are based on the playlist
					supportInvalidateOptionsMenu();
					// Is playback paused, and our track is the current track?
					if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.playbackState == PlaybackState.Paused)) {
						AudioItem item = playlist.getCurrentItem();
						if ((item != null) && item.isSameTrack(audioService.getCurrentItem())) {
							stopBlinking();
						}
					}
				}
				else {
					// We don't have a playlist, but the service may have one
					Playlist svcPlaylist = audioService.getCurrentPlaylist();
					// With no playlist of our own, the service's playlist is adopted only if its
					// player type is 2 and it names this activity, either by the full class name
					// or by a class name that contains svcPlaylist.classNameFragment. loadTrack
					// then shows the service's current index.
					if ((svcPlaylist != null) && (svcPlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
						// The service has a playlist
						// Is it for us?
						String activityName = Podcast16220_Episode.this.getClass().getName();
						if (activityName.equals(svcPlaylist.ownerClassName) || activityName.contains(svcPlaylist.classNameFragment)) {
							playlist = svcPlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Unlike the audio connection, the bound flag is set here even when the reference
			// yields null.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			if (audioCacheService != null) {
				// Loads this screen's cache file; the LOADED broadcast for the same file name
				// later refreshes the download menu items.
				audioCacheService.requestCache("Podcast16220_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Update the status based on the cache item type
						updateCacheStatus(item.fileUri);

						// If the audio service is connected and on the
						// current track, the position comes from the service.
						// Otherwise, we restore our own position from the
						// cache.
						boolean isActive = false;
						// When the audio service plays this very track, syncWithService already
						// took the live position, so restoring the stored one here would overwrite
						// it with an older value.
						if (audioService != null) {
							Playlist svcPlaylist = audioService.getCurrentPlaylist();
							isActive = playlist.isSamePlaylist(svcPlaylist);
							isActive = isActive && (audioService.currentTrackIndex == trackIndex);
						}
						if (!isActive) {
							// Restore position from cache
							restoreProgress(item.fileUri);
						}
					}
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * The field is cleared in onStop, so the view is found again the next time it is needed.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Prefers the cache state over the playback default. Example: with the file DOWNLOADED in the
	 * cache, a Playing state shows DOWNLOADED; with NONE or no bound cache service it shows
	 * PLAYING.
	 */
	private CacheState resolveCacheStatus(String fileUri, CacheState defaultStatus) {
		CacheState cacheState = (audioCacheService != null) ? audioCacheService.getItemType(fileUri) : CacheState.NONE;
		return (cacheState != CacheState.NONE) ? cacheState : defaultStatus;
	}

	/**
	 * Opaque white 0xFFFFFFFF means "use the toolbar theme's primary text color". If the theme
	 * attribute does not resolve (0), tintColor keeps its previous value. The color is then
	 * applied with SRC_IN to both button icons and five text views.
	 */
	private void applyTintColor(int argbColor) {
		if (argbColor == 0xFFFFFFFF) {
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				tintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
			}
		}
		else {
			tintColor = argbColor;
		}

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
		tv = (TextView) findViewById(R.id.status_text);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
		tv = (TextView) findViewById(R.id.track_text);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
		tv = (TextView) findViewById(R.id.date_text);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
	}

	/**
	 * Starts the audio service with the specified intent. The intent is started
	 * as a service. If service is not bound at this time, we will bind it now.
	 * 
	 * @param intent
	 *            The intent
	 */
	private void startAudioService(Intent intent) {
		// Starting the service as well as binding keeps it alive after onStop unbinds. When it is
		// already bound the UI syncs at once; otherwise onServiceConnected does the sync.
		startService(intent);
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			syncWithService();
		}
	}

	/**
	 * Skips an id that is already present, so building the menu again adds no duplicate entries.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
		MenuItem item = menu.findItem(itemId);
		if (item == null) {
			menu.add(0, itemId, 0, titleId);
		}
	}

	/**
	 * Handles FileDownloader broadcasts for the shown episode only; each action first checks that
	 * FROM_URI equals the current file URI, so an empty URI never matches.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app218649.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app218649.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app218649.extra.TOTAL_BYTES", 0L);
					// A total of 0 means the size is unknown, so only the byte count is shown and
					// the progress bar is left as it was.
					if (totalBytes > 0) {
						String status = TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(status);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							// The bar counts kilobytes rather than bytes. It hides once the
							// progress kilobytes reach the total kilobytes, so a finished download
							// leaves no bar.
							downloadProgress.setMax(TimeFormatter.toKilobytes(totalBytes));
							downloadProgress.setProgress(TimeFormatter.toKilobytes(progressBytes));
							downloadProgress.setVisibility((TimeFormatter.toKilobytes(progressBytes) < TimeFormatter.toKilobytes(totalBytes)) ? View.VISIBLE : View.GONE);
						}
					}
					else {
						String status = TimeFormatter.formatDownloadBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(status);
					}
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev137436.app218649.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
					setStatusText(CacheState.CANCELLED);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev137436.app218649.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
					String message = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE");
					if ((message != null) && (message.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, message));
					}
					else {
						setStatusText(CacheState.ERROR);
					}
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
				}
			}
		}
	}

	/**
	 * Follows AudioService broadcasts. State changes count only for this screen's track, position
	 * updates only for its file, and track changes only while its playlist is active.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev137436.app218649.extra.CURRENT_ITEM");
				// The state is applied only when the player type is 2, the playlist's current
				// index is the shown track and the broadcast item is the same track; anything else
				// is treated as another track.
				if ((playerType == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex) && currentItem.isSameTrack(playlist.getCurrentItem())) {
					// The STATE extra must be the exact name of a PlaybackState constant; valueOf
					// throws for any other string.
					PlaybackState playbackState = PlaybackState.valueOf(state);
					updateControlButtons(playbackState == PlaybackState.Playing);
					if (playbackState == PlaybackState.Playing) {
						syncWithService();
						startBlinking();
						setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheState.PLAYING));
					}
					else if (playbackState == PlaybackState.Paused) {
						stopBlinking();
						setStatusText(CacheState.PAUSED);
					}
					else if (playbackState == PlaybackState.Stopped) {
						// Stopped puts the bar back at 0:00 and starts blinking the time, the same
						// look used when another track plays.
						resetSeekBar();
						startBlinking();
						setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheState.STOPPED));
					}
					else if (playbackState == PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							// Buffering is shown only for downloadable items for which the cache
							// service does not report isExpired, or when no cache service is
							// bound.
							if (item != null && item.isDownloadable() && ((audioCacheService == null) || !audioCacheService.isExpired(item.fileUri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						updateGoToCurrentItem();
					}
				}
				else {
					// Not our track
					resetSeekBar();
					updateControlButtons(false);
					startBlinking();
				}
			}
			else if ("com.mivorio.dev137436.app218649.broadcast.POSITION_CHANGED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILE");
				if (isCurrentFile(fromUri)) {
					// Each reported position is also written to the cache, so restoreProgress can
					// bring it back after this screen or the track is reopened.
					int position = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null) {
						audioCacheService.putInt(fromUri, position);
					}
				}
			}
			else if ("com.mivorio.dev137436.app218649.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			}
			else if ("com.mivorio.dev137436.app218649.broadcast.TRACK_CHANGED".equals(action)) {
				// The local variable hides the field, so the field is reached through the outer
				// instance; the screen follows the service only when its playlist is active.
				int trackIndex = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", -1);
				if ((trackIndex != Podcast16220_Episode.this.trackIndex) && isPlaylistActive()) {
					loadTrack(trackIndex);
				}
			}
			else if ("com.mivorio.dev137436.app218649.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					setStatusText(CacheState.ERROR);
				}
			}
		}

	}

	/**
	 * Reacts to AudioCacheService broadcasts; apart from LOADED, which is matched by cache file
	 * name, each action applies only when its file extra equals the current file URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILENAME");
				if ((filename != null) && filename.equals("Podcast16220_cache.dat")) {
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app218649.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
					// The service's position counts only while it is on this file (else -1: only the state
					// changes); the start position saved before the download stays, and PLAY starts there.
					boolean shouldAutoplay = intent.getBooleanExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
					if (shouldAutoplay) {
						// The PLAY intent carries no SEEK_TO, so playback starts from the position
						// already saved for this file.
						Intent playIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						setStatusText(CacheState.PLAYING);
						if ((audioCacheService != null) && (playlist != null)) {
							// Keeps the live position only when the service's current item is this
							// file, so the status change does not wipe a stored position.
							int lastPos = (audioService != null && fromUri.equals(audioService.getCurrentItem().fileUri)) ? audioService.getCurrentPosition() : -1;
							if (lastPos != -1) {
								audioCacheService.putIntWithType(fromUri, lastPos, CacheState.PLAYING);
							}
							else {
								audioCacheService.putItemType(fromUri, CacheState.PLAYING);
							}
						}
						playIntent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", Podcast16220_Episode.this.trackIndex);
						playIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
						// Binds the service too if it is not bound yet, so later state broadcasts
						// find audioService set.
						startAudioService(playIntent);
					}
					else {
						setStatusText(CacheState.DOWNLOADED);
						if ((audioCacheService != null) && (playlist != null)) {
							int lastPos = (audioService != null && fromUri.equals(audioService.getCurrentItem().fileUri)) ? audioService.getCurrentPosition() : -1;
							if (lastPos != -1) {
								audioCacheService.putIntWithType(fromUri, lastPos, CacheState.DOWNLOADED);
							}
							else {
								audioCacheService.putItemType(fromUri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The deleted message stays for 4500 ms, then the status falls back to
						// PLAYING, PAUSED or the cache's item type, in that order of checks.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheState.PLAYING);
									}
									else if (audioService.isPaused()) {
										setStatusText(CacheState.PAUSED);
									}
									else if (audioCacheService != null){
										setStatusText(audioCacheService.getItemType(getCurrentFileUri()));
									}
								}
								else {
									if (audioCacheService != null){
										setStatusText(audioCacheService.getItemType(getCurrentFileUri()));
									}
								}
								updateDownloadMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast16220_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
					setStatusText(CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
					String message = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE");
					if ((message != null) && (message.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, message));
					}
					else {
						setStatusText(CacheState.ERROR);
					}
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILE");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
					String targetStatus = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.STATUS");
					if (targetStatus != null) {
						// As with playback states, STATUS must be the exact name of a CacheState
						// constant or valueOf throws.
						CacheState cacheState = CacheState.valueOf(targetStatus);
						setStatusText(cacheState);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Fills every episode view from the item at the given index and then sets status, seek
	 * position, menus and buttons. It requires a playlist with an item at that index; otherwise
	 * nothing changes, trackIndex included.
	 */
	private void loadTrack(int trackIndex) {
		// Update the UI
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				this.trackIndex = trackIndex;
				String title = item.title;
				String description = item.description;

				String date = "";
				if ((item.pubDate != null) && (item.pubDate.length() > 0)) {
					Date d = DateParser.parse(item.pubDate);
					Date now = new Date();
					if (d != null) {
						// Shows the date relative to now at minute resolution with abbreviated
						// units and month; a pubDate that DateParser cannot parse is shown as its
						// raw text.
						date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						date = item.pubDate;
					}
				}

				TextView tv = (TextView) findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(title);
				}
				tv = (TextView) findViewById(R.id.track_text);
				if ((this.trackIndex != -1) && (playlist != null)) {
					// The index is shown one-based: index 0 in a 12-item playlist gives the
					// arguments 1 and 12.
					String trackCountText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (tv != null) {
						tv.setText(trackCountText);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				tv = (TextView) findViewById(R.id.date_text);
				if ((date != null) && (date.length() > 0)) {
					if (tv != null) {
						tv.setText(date);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				tv = (TextView) findViewById(R.id.description_text);
				if (tv != null) {
					if (description != null) {
						tv.setText(description);
					}
					else {
						// A null description shows the no_description string; an empty one is set
						// as it is and shows nothing.
						tv.setText(getString(R.string.no_description));
					}
				}

				TextView headingView = (TextView) findViewById(R.id.artist_heading);
				View v = findViewById(R.id.artist_line);
				tv = (TextView) findViewById(R.id.artist_text);
				String artistText = item.artist;
				if ((artistText != null) && (artistText.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(artistText);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				updateCacheStatus(item.fileUri);

				if (item.durationSeconds > 0) {
					setTotalTime(TimeFormatter.formatDuration(item.durationSeconds));
					if (getSeekBar() != null) {
						// The bar is scaled in milliseconds, so 90 seconds gives a max of 90000.
						// Setting the max before restoreProgress keeps a stored position from
						// being clamped by an older, shorter max.
						seekBar.setMax(item.durationSeconds * 1000);
					}
				}

				restoreProgress(item.fileUri);

				updateGoToCurrentItem();

				updateDownloadMenuItems();

				// Repeats the STATE_CHANGED handling for the newly shown track. When it is not the
				// service's current track the state is null and no branch runs.
				if (audioService != null) {
					boolean isActive = isCurrentTrackPlaying();
					updateControlButtons(isActive && audioService.isPlaying());


					PlaybackState playbackState = isActive ? audioService.getPlaybackState() : null;
					if (playbackState == PlaybackState.Playing) {
						syncWithService();
						startBlinking();
						setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheState.PLAYING));
					}
					else if (playbackState == PlaybackState.Paused) {
						stopBlinking();
						setStatusText(CacheState.PAUSED);
					}
					else if (playbackState == PlaybackState.Stopped) {
						resetSeekBar();
						startBlinking();
						setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheState.STOPPED));
					}
					else if (playbackState == PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(this.trackIndex);
							if (currentItem != null && currentItem.isDownloadable() && ((audioCacheService == null) || !audioCacheService.isExpired(currentItem.fileUri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}

				getActivityTitleForAnalytics();
				String detail = "Podcast (" + AppResources.getActivityName(this, categoryId) + ")";
			}
		}
	}

	/**
	 * Checks if our playlist is the active playlist
	 * 
	 * @return true if our playlist is the playlist which the audio service is
	 *         using
	 */
	private boolean isPlaylistActive() {
		// False whenever either the service or the playlist is missing.
		boolean result = false;
		if ((audioService != null) && (playlist != null)) {
			Playlist svcPlaylist = audioService.getCurrentPlaylist();
			result = playlist.isSamePlaylist(svcPlaylist);
		}
		return result;
	}

	/**
	 * Used for the Cancel entries; false when no cache service is bound.
	 */
	private boolean isQueuedOrDownloading(String fileUri) {
		boolean result = false;
		if (audioCacheService != null) {
			CacheState state = audioCacheService.getItemType(fileUri);
			result = (state == CacheState.QUEUED) || (state == CacheState.DOWNLOADING);
		}
		return result;
	}

	/**
	 * Checks if our track is also the currently playing track.
	 * 
	 * This will be true if the playlist for the current track is the active
	 * playlist and the current track index is same as our track index.
	 * 
	 * @return true if our track is the current track; false if only its
	 *         playlist is the active playlist or not even that
	 */
	private boolean isCurrentTrackPlaying() {
		boolean result = false;
		if ((audioService != null) && (playlist != null)) {
			Playlist svcPlaylist = audioService.getCurrentPlaylist();
			result = playlist.isSamePlaylist(svcPlaylist);
			if (result) {
				// Only the playlist and index are compared, so this stays true while the track is
				// paused or stopped; callers check isPlaying or isPaused on their own.
				result = audioService.currentTrackIndex == trackIndex;
			}
		}
		return result;
	}

	private boolean isCurrentFile(String fileUri) {
		// Null or empty never matches, and with no track shown getCurrentFileUri gives "", so
		// nothing counts as current.
		return ((fileUri != null) && (fileUri.length() > 0) && fileUri.equals(getCurrentFileUri()));
	}

	private void pausePlayback() {
		// It works only if we are the active playlist and are also the
		// current track
		if ((audioService != null) && (playlist != null) && isCurrentTrackPlaying()) {
			if (audioCacheService != null) {
				// PAUSED is written to the cache before the request, so the status survives even
				// if this screen stops before the service reports back.
				audioCacheService.putItemType(getCurrentFileUri(), CacheState.PAUSED);
			}
			Intent pauseIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	private void setStatusText(CacheState cacheState) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY leave the status line blank; every other state shows its display
			// text.
			if ((cacheState == CacheState.STOPPED) || (cacheState == CacheState.READY)) {
				statusText.setText("");
			}
			else {
				statusText.setText(cacheState.getDisplayText(this));
			}
		}
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	private int getSeekPosition() {
		// 0 when the seek bar view cannot be found, so a play request then starts from the
		// beginning.
		int position = 0;
		if (getSeekBar() != null) {
			position = seekBar.getProgress();
		}
		return position;
	}

	private void updateCacheStatus(String fileUri) {
		// Without a bound cache service the status text is left unchanged.
		if (audioCacheService != null) {
			CacheState cacheState = audioCacheService.getItemType(fileUri);
			setStatusText(cacheState);
		}
	}

	private void stopBlinking() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	private void startBlinking() {
		if ((blinker != null) && (currentTimeText != null)) {
			blinker.start();
			// The text is made visible when blinking starts, so it does not stay hidden from an
			// earlier tick.
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private String getCurrentFileUri() {
		String uri = "";
		// getItem is null for an index with no item, e.g. -1 while no track is shown.
		if ((playlist != null) && (playlist.getItem(trackIndex) != null)) {
			uri = playlist.getItem(trackIndex).fileUri;
		}
		// "" stands for no track, and the broadcast handlers compare against it.
		return uri;
	}

	/**
	 * A stored position of 0 or less resets the seek bar to 0:00.
	 */
	private void restoreProgress(String fileUri) {
		if (audioCacheService != null) {
			// Without a bound cache service the seek bar is left as it is.
			int position = audioCacheService.getInt(fileUri);
			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
			}
			else {
				resetSeekBar();
			}
		}
	}

	/**
	 * Shows the go-to-current item when the service is bound, a track is shown, this playlist is
	 * active and its current index is another track; for example it shows while track 3 plays and
	 * track 5 is viewed. The menu is invalidated only on a change.
	 */
	private void updateGoToCurrentItem() {
		if (goToCurrentItem != null) {
			boolean cur = goToCurrentItem.isVisible();
			boolean visibleValue = false;
			if ((audioService != null) && (trackIndex != -1)) {
				if (isPlaylistActive()) {
					if ((playlist == null) || (playlist.getCurrentIndex() != trackIndex)) {
						visibleValue = true;
					}
				}
			}
			if (cur != visibleValue) {
				goToCurrentItem.setVisible(visibleValue);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}

	/**
	 * Recomputes visibility of the three download items and invalidates the menu only if one
	 * changed, which reruns onPrepareOptionsMenu. Download needs a downloadable item that
	 * isExpired does not report and canDownload allows; Cancel shows here only in the DOWNLOADING
	 * state; Delete follows isExpired.
	 */
	private void updateDownloadMenuItems() {
		boolean updateMenu = false;
		if ((audioCacheService != null) && (playlist != null)) {
			String uri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = (item != null) && item.isDownloadable();
			if (downloadable) {
				downloadable = !audioCacheService.isExpired(uri);
			}
			if (downloadItem != null) {
				boolean shouldShow = downloadable && canDownload(uri);
				if (downloadItem.isVisible() != shouldShow) {
					downloadItem.setVisible(shouldShow);
					updateMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean shouldShow = downloadable && (audioCacheService != null) && (audioCacheService.getItemType(uri) == CacheState.DOWNLOADING);
				if (cancelDownloadItem.isVisible() != shouldShow) {
					cancelDownloadItem.setVisible(shouldShow);
					updateMenu = true;
				}
			}
			if (deleteItem != null) {
				// The flag tested here before excluded stored files, so Delete never showed.
				boolean shouldShow = audioCacheService.isExpired(getCurrentFileUri());
				if (deleteItem.isVisible() != shouldShow) {
					deleteItem.setVisible(shouldShow);
					updateMenu = true;
				}
			}
		}
		else {
			// With no cache service or playlist, all three items are hidden.
			if ((downloadItem != null) && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				updateMenu = true;
			}
			if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				updateMenu = true;
			}
			if ((deleteItem != null) && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				updateMenu = true;
			}
		}
		if (updateMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	private boolean canDownload(String uri) {
		boolean canDownload = false;
		if (audioCacheService != null) {
			CacheState itemType = audioCacheService.getItemType(uri);
			// Blocks a new download while the file is queued, downloading, downloaded or playing;
			// every other state, NONE included, allows it.
			canDownload = (itemType != CacheState.QUEUED) && (itemType != CacheState.DOWNLOADING) && (itemType != CacheState.DOWNLOADED) && (itemType != CacheState.PLAYING);
		}
		return canDownload;
	}

	/**
	 * Hands the playlist to the service and picks a way to play. Files that are local or assets
	 * play at once. Live streams are ignored. A downloadable file plays from the cache when
	 * isExpired reports true, streams when STREAM was requested, and otherwise starts a download.
	 * Each PLAY request carries the seek position and also stores it.
	 */
	private void playWithType(PlayerType type) {
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The service gets our playlist before PLAY is sent, so TRACK_INDEX in the intent
				// refers to it; setPlayOnReady(true) is set on the same call.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlayOnReady(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				final boolean isOnSdCard = item.isLocalFile();
				final boolean isDownloaded = item.isAsset();
				if (isOnSdCard || isDownloaded) {
					// File is locally available
					Intent playIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
					// Save the progress with the play request
					int seekPosition = getSeekPosition();
					playIntent.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null) {
						audioCacheService.putInt(item.fileUri, seekPosition);
					}
					setStatusText(CacheState.PLAYING);
					startAudioService(playIntent);
				}
				else if (item.isLiveStream()) {
					// Ignore clicks for non-playable streams
				}
				else if (item.isDownloadable()) {
					// Not available - decide what to do
					if (audioCacheService != null) {
						// AudioCache is available, so we mediate the operation
						if (audioCacheService.isExpired(item.fileUri)) {
							// The file is in cache, so we play from cache
							Intent playIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
							// Save the progress with the play request
							int seekPosition = getSeekPosition();
							playIntent.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", seekPosition);
							audioCacheService.putInt(item.fileUri, seekPosition);
							// STREAMING is shown when the service is already streaming this same
							// file, PLAYING otherwise.
							if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().fileUri) && audioService.isStreaming()) {
								setStatusText(CacheState.STREAMING);
							}
							else {
								setStatusText(CacheState.PLAYING);
							}
							startAudioService(playIntent);
						}
						else if (type == PlayerType.STREAM) {
							// Streaming was requested
							Intent playIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
							// Save the progress with the play request
							int seekPosition = getSeekPosition();
							playIntent.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", seekPosition);
							audioCacheService.putInt(item.fileUri, seekPosition);
							// The reverse of the cached case: PLAYING is shown when the service is
							// already playing this file locally, STREAMING otherwise.
							if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().fileUri) && audioService.isPlayingLocalFile()) {
								setStatusText(CacheState.PLAYING);
							}
							else {
								setStatusText(CacheState.STREAMING);
							}
							startAudioService(playIntent);
						}
						else {
							// Reached only when type is not STREAM and isExpired is false. The
							// position is saved before download, with the same third argument the
							// download-and-play menu entry passes, so playback can resume there.
							final String fileUri = item.fileUri;
							if (canDownload(fileUri) && (fileUri != null) && (fileUri.length() > 0)) {
								// Try to download
								String uri = fileUri;
								if (StorageUtils.isExternalStorageAvailable()) {
									audioCacheService.putInt(item.fileUri, getSeekPosition());
									if (!audioCacheService.download(uri, false, true)) {
										Toast.makeText(Podcast16220_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								}
								else {
									Toast.makeText(Podcast16220_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else {
						// Without a bound cache service a downloadable file cannot be played from
						// here, so only a message is shown.
						Toast.makeText(Podcast16220_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private void updateControlButtons(boolean showPauseButton) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			// Clicks on the whole buttons area follow the button shown: pause while playing, play
			// otherwise.
			buttonsView.setOnClickListener(showPauseButton ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(currentTime);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		// The time text is reset even when the seek bar view is missing.
		setCurrentTime("0:00");
	}

	/**
	 * Each tick flips the time text between visible and invisible; startBlinking and stopBlinking
	 * control the ticking.
	 */
	private BlinkTask blinker = new BlinkTask(new Runnable() {
		@Override
		public void run() {
			// Blink the current time text
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Loads the seek bar from the service when it is prepared on this track, otherwise from the
	 * stored cache position. It then installs a fresh seek listener and sets the buttons. The view
	 * is looked up again each time because onStop clears it.
	 */
	private void syncWithService() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null)) {
			boolean isCurrentTrack = false;
			if (playlist != null) {
				Playlist svcPlaylist = audioService.getCurrentPlaylist();
				isCurrentTrack = playlist.isSamePlaylist(svcPlaylist);
				if (isCurrentTrack) {
					isCurrentTrack = audioService.currentTrackIndex == trackIndex;
				}
			}
			// Load up the seekbar if audio service is already on our track
			if (audioService.isPrepared() && isCurrentTrack) {
				// The service duration replaces the max that loadTrack set from durationSeconds.
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getCurrentPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatTime(duration));
				}
				else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					// Starts the once-per-second position updates only while playing; seekUpdater
					// keeps rescheduling itself.
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
			else {
				AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
				if ((audioCacheService != null) && (item != null)) {
					int position = audioCacheService.getInt(item.fileUri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					// Without a cache service or an item only the bar is reset; the time text
					// keeps its value.
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act: programmatic setProgress calls from the updater and the
					// receivers must not seek the service. A drag on a track the service is not
					// playing just stores the new position.
					if (fromUser && (audioService != null)) {
						boolean isCurrentTrack = false;
						if (playlist != null) {
							Playlist svcPlaylist = audioService.getCurrentPlaylist();
							isCurrentTrack = playlist.isSamePlaylist(svcPlaylist);
							if (isCurrentTrack) {
								isCurrentTrack = audioService.currentTrackIndex == trackIndex;
							}
						}
						if (isCurrentTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						if(audioCacheService != null)
						{
							audioCacheService.putInt(getCurrentFileUri(), progress);
						}
					}
				}
			});
			boolean isPlaying = audioService.isPlaying();
			if (isPlaying) {
				// The pause button shows only when the service is playing this screen's own track.
				isPlaying = isCurrentTrack;
			}
			updateControlButtons(isPlaying);
		}
	}

	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs while the service is playing or paused and moves the bar only for this screen's
			// track; it reschedules only while playing, so a pause ends the chain until
			// syncWithService starts it again.
			if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isCurrentTrack = false;
				if (playlist != null) {
					Playlist svcPlaylist = audioService.getCurrentPlaylist();
					isCurrentTrack = playlist.isSamePlaylist(svcPlaylist);
					if (isCurrentTrack) {
						isCurrentTrack = audioService.currentTrackIndex == trackIndex;
					}
				}
				if (isCurrentTrack) {
					int position = audioService.getCurrentPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast16220_activity_title);

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// A long press on either button or on the buttons area opens the menu built in
			// onCreateContextMenu.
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

		if (categoryId == -1) {
			// Resolved by class name string; the result feeds the detail text built in loadTrack.
			categoryId = AppResources.getActivityId(this, "com.mivorio.dev137436.app218649.Podcast16220");
		}
		if (savedInstanceState != null) {
			// Reads the index written under "Track" by onSaveInstanceState.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast16220_PlaylistManager.getPlaylist();
				loadTrack(trackIndex);
			}
		}

		// Generate Ad
		LinearLayout adLayout;
		adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);

		// Hardware volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Opaque white asks applyTintColor for the theme's text color until onToolbarSwatchReady
		// supplies a toolbar color.
		applyTintColor(0xFFFFFFFF);
	}

	/**
	 * Context menu item ids; onContextItemSelected switches on them, so each must stay distinct.
	 */
	static final int MENU_POPUP_PLAY = 15;
	static final int MENU_POPUP_PLAY_DOWNLOADABLE = 14;
	static final int MENU_POPUP_DOWNLOAD = 11;
	static final int MENU_POPUP_DOWNLOAD_ONLY = 12;
	static final int MENU_POPUP_CANCEL_DOWNLOAD = 13;
	static final int MENU_POPUP_STOP = 17;
	static final int MENU_POPUP_PAUSE = 16;
	static final int MENU_POPUP_REWIND = 18;
	static final int MENU_POPUP_DELETE = 19;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Built only when the cache service is bound and a playlist exists. A downloadable
			// item that isExpired does not report gets download, cancel, stream, pause and stop
			// entries; other items get play, pause and stop.
			if ((audioCacheService != null) && (playlist != null)) {
				AudioItem item = playlist.getItem(trackIndex);
				if ((item != null) && item.isDownloadable() && ((audioCacheService == null) || !audioCacheService.isExpired(getCurrentFileUri()))) {
					// Streaming
					if (downloadEnabled && canDownload(getCurrentFileUri())) {
						addMenuItem(menu, MENU_POPUP_DOWNLOAD, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, MENU_POPUP_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentFileUri())) {
						addMenuItem(menu, MENU_POPUP_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}
					boolean canStream = false;
					String uri = getCurrentFileUri();
					if (audioCacheService != null) {
						CacheState itemType = audioCacheService.getItemType(uri);
						// Streaming is offered only when the file is not already streaming,
						// downloading, downloaded, playing or paused.
						canStream = (itemType != CacheState.STREAMING) && (itemType != CacheState.DOWNLOADING) && (itemType != CacheState.DOWNLOADED) && (itemType != CacheState.PLAYING) && (itemType != CacheState.PAUSED);
					}
					if (canStream) {
						addMenuItem(menu, MENU_POPUP_PLAY_DOWNLOADABLE, R.string.audio_context_menu_stream);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, MENU_POPUP_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying()) {
						if (audioService.isPlaying() || audioService.isPaused()) {
							addMenuItem(menu, MENU_POPUP_STOP, R.string.audio_context_menu_stop);
						}
					}
				}
				else if (audioService != null) {
					if ((!isCurrentTrackPlaying() || !audioService.isPlaying())) {
						addMenuItem(menu, MENU_POPUP_PLAY, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, MENU_POPUP_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying()) {
						if (audioService.isPlaying() || audioService.isPaused()) {
							addMenuItem(menu, MENU_POPUP_STOP, R.string.audio_context_menu_stop);
						}
					}
				}
				else if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, MENU_POPUP_PLAY, R.string.audio_context_menu_play);
				}
				if (seekBar != null) {
					if (seekBar.getProgress() > 0) {
						addMenuItem(menu, MENU_POPUP_REWIND, R.string.audio_context_menu_rewind);
					}
				}
				// Delete appears whenever isExpired reports true for the shown file, whichever
				// branch was taken above.
				if (audioCacheService.isExpired(getCurrentFileUri())) {
					addMenuItem(menu, MENU_POPUP_DELETE, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handled ids return true; unknown ids go to the superclass.
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_POPUP_PLAY_DOWNLOADABLE:
			// Request to play in streaming mode
			playWithType(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			break;

		case MENU_POPUP_PLAY:
			playWithType(playerType);
			getActivityTitleForAnalytics();
			break;

		// DOWNLOAD and DOWNLOAD_ONLY differ only in the autoplay flag. Without a bound cache
		// service the same request is sent as an intent with AUTOPLAY true or false.
		case MENU_POPUP_DOWNLOAD:
			// Request by user to download and play
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUri(), false, true);
			}
			else {
				Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", true);
				startService(intent);
			}
			getActivityTitleForAnalytics();
			break;

		case MENU_POPUP_DOWNLOAD_ONLY:
			// Request by user to download only
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUri(), false, false);
			}
			else {
				Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;

		case MENU_POPUP_CANCEL_DOWNLOAD:
			// Canceling requested for the currently
			// playing/downloading/queued track
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			break;

		case MENU_POPUP_REWIND:
			// Just rewind to the start
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if ((audioCacheService != null) && (playlist != null)) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.putInt(currentItem.fileUri, 0);
					}
				}
				if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;

		case MENU_POPUP_PAUSE:
			// Pause requested
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			break;

		case MENU_POPUP_STOP:
			// Stop requested
			if (isPlaylistActive()) {
				Intent stopIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			break;

		case MENU_POPUP_DELETE:
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentFileUri());
			}
			else {
				Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			break;

		default:
			result = super.onContextItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// Stored so a later onStart that reads getIntent sees this intent's TRACK_INDEX.
			setIntent(intent);
			Playlist playlist = Podcast16220_PlaylistManager.getPlaylist();
			if (playlist != null) {
				// The existing playlist is kept when the manager returns none.
				this.playlist = playlist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Read back by onCreate when the activity is recreated.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		// Order matters here: the playlist and track are loaded first, then the preference, then
		// the service bindings and receivers. The final syncWithService does nothing until
		// audioService is set; onServiceConnected repeats the sync once binding completes.
		super.onStart();

		// Get playlist if necessary
		if (playlist == null) {
			playlist = Podcast16220_PlaylistManager.getPlaylist();
			playlist = Podcast16220_PlaylistManager.getPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}
		playerType = PodcastPreferences.getDefaultPlayerType(this);
		// Bind to audio service if necessary
		if (!serviceBound) {
			if (!serviceBindRequested) {
				serviceBindRequested = true;
				// This intent is used only for binding and is not started, so the service runs
				// here only while bound unless something else starts it.
				Intent startIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.START", null, getApplicationContext(), AudioService.class);
				startIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheServiceBound) {
			if (!cacheBindRequested) {
				cacheBindRequested = true;
				Intent startIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
				bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Register our broadcast receivers
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED");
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
		if (fileDownloaderReceiver == null) {
			IntentFilter audioFileDownloaderFilter = new IntentFilter("com.mivorio.dev137436.app218649.FileDownloader.broadcast.DOWNLOADED");
			audioFileDownloaderFilter.addAction("com.mivorio.dev137436.app218649.FileDownloader.broadcast.PROGRESS");
			audioFileDownloaderFilter.addAction("com.mivorio.dev137436.app218649.FileDownloader.broadcast.CANCELLED");
			audioFileDownloaderFilter.addAction("com.mivorio.dev137436.app218649.FileDownloader.broadcast.ERROR");
			audioFileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, audioFileDownloaderFilter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADED");
			// LOADED and DOWNLOADING have handlers in the receiver; without them here the menu
			// was not refreshed when the cache finished loading or a download started.
			audioCacheFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADING");
			audioCacheFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.mivorio.dev137436.app218649.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				registerReceiver(audioCacheServiceReceiver, audioCacheFilter);
			}
		}
		syncWithService();
	}

	@Override
	protected void onStop() {
		// Saves the cache file under the same name used in requestCache; with no bound cache
		// service the save is requested by intent instead.
		super.onStop();

		if (audioCacheService != null) {
			audioCacheService.saveCache("Podcast16220_cache.dat");
		}
		else {
			Intent cacheActionIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			cacheActionIntent.putExtra("com.mivorio.dev137436.app218649.extra.FILENAME", "Podcast16220_cache.dat");
			startService(cacheActionIntent);
		}

		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = serviceBindRequested = false;
			// unbindService does not call onServiceDisconnected, so the flags and references are
			// cleared here directly.
			audioService = null;
		}
		if (cacheServiceBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = cacheBindRequested = false;
			audioCacheService = null;
		}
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
		// Dropping these view references makes the lazy lookups run again after the next start.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void setContentView() {
		// Called by the base class to set this screen's layout.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
		// -1 means no swatch color, so the backgrounds keep their colors; the tint is applied in
		// every case.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(this.swatchColor);
			}
			ll = (LinearLayout) findViewById(R.id.episode_header);
			if (ll != null) {
				ll.setBackgroundColor(this.swatchColor);
			}
		}
		applyTintColor(toolbarColor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// Item references are captured for updateGoToCurrentItem, updateDownloadMenuItems and
		// onPrepareOptionsMenu.
		goToCurrentItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Share is promoted to the action bar with its own icon, or removed from the menu
		// entirely.
		if (showShareItem) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();
		switch (id) {

		case R.id.share:
			String shareText = "";
			// The window title is used only when no playlist exists; with a playlist but no item
			// at trackIndex the share text stays empty.
			String title = getTitle().toString();

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					title = audioItem.title;
					String artistName = audioItem.artist;
					boolean hasArtist = (artistName != null) && (artistName.length() > 0);
					String albumName = audioItem.album;
					boolean hasAlbum = (albumName != null) && (albumName.length() > 0);
					String dateText = audioItem.pubDate;
					boolean hasDate = (dateText != null) && (dateText.length() > 0);
					// Builds "title (artist, album, date)", dropping missing parts. For example, a
					// title with only an album and a parseable date gives the title followed by
					// the album and the formatted date in parentheses; the file URI follows after
					// a space.
					if (hasArtist || hasAlbum || hasDate) {
						title += " (";
						if (hasArtist) {
							title += artistName;
							if (hasAlbum) {
								title += ", " + albumName;
							}
							if (hasDate) {
								Date date = DateParser.parse(dateText);
								if (date != null) {
									String formattedDate = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									title += ", " + formattedDate;
								}
							}
						}
						else if (hasAlbum) {
							title += albumName;
							if (hasDate) {
								Date date = DateParser.parse(dateText);
								if (date != null) {
									String formattedDate = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									title += ", " + formattedDate;
								}
							}
						}
						else if (hasDate) {
							Date date = DateParser.parse(dateText);
							if (date != null) {
								String formattedDate = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								title += formattedDate;
							}
						}
						title += ")";
					}

					shareText = title;
					shareText += " ";
					shareText += audioItem.fileUri;
				}
			}
			else {
				shareText = title;
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
			startActivity(shareIntent);
			result = true;
			break;

		case R.id.preferences:
			// Request the preferences window
			Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
			startActivity(preferencesIntent);
			result = true;
			break;

		// Jumps to the playlist's current index; -1 means nothing is current, and a toast is shown
		// instead.
		case R.id.goto_current_track:
			if (playlist != null) {
				int currentTrackIndex = playlist.getCurrentIndex();
				if (currentTrackIndex != -1) {
					loadTrack(currentTrackIndex);
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			result = true;
			break;

		case R.id.download:
			// Request by user to download only
			if (audioCacheService != null) {
				// Download only, the same request as the DOWNLOAD_ONLY context entry.
				audioCacheService.download(getCurrentFileUri(), false, false);
			}
			else {
				Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
				startService(intent);
			}
			result = true;
			break;

		case R.id.cancel_download:
			// Canceling requested for the currently
			// playing/downloading/queued track
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			result = true;
			break;

		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if ((audioCacheService != null) && (playlist != null)) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.putInt(currentItem.fileUri, 0);
					}
				}
				if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			result = true;
			break;

		case R.id.stop:
			// Stop requested for currently playing track
			if (isPlaylistActive()) {
				Intent stopIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			result = true;
			break;

		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentFileUri());
			}
			else {
				Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return materialHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Returns the localized title of this screen.
		return getString(R.string.Podcast16220_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = false;
		// Recomputes every menu item each time the menu is invalidated. Go-to-current shows when
		// this playlist is active and its current index is neither -1 nor the shown track.
		if (goToCurrentItem != null) {
			boolean visibleValue = false;
			if ((playlist != null) && (audioService != null)) {
				Playlist svcPlaylist = audioService.getCurrentPlaylist();
				boolean isActive = playlist.isSamePlaylist(svcPlaylist);
				int currentTrackIndex = playlist.getCurrentIndex();
				visibleValue = isActive && (currentTrackIndex != -1) && (currentTrackIndex != this.trackIndex);
				goToCurrentItem.setVisible(visibleValue);
			}
			else {
				goToCurrentItem.setVisible(false);
			}
		}
		if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
			String uri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = (item != null) && item.isDownloadable();
			if (downloadable) {
				downloadable = !audioCacheService.isExpired(uri);
			}
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				// Unlike updateDownloadMenuItems, Cancel here also shows while the file is queued,
				// through isQueuedOrDownloading.
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				// The flag tested here before excluded stored files, so Delete never showed.
				deleteItem.setVisible(audioCacheService.isExpired(getCurrentFileUri()));
			}
		}
		else {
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
		result = super.onPrepareOptionsMenu(menu);
		return result;
	}
}
