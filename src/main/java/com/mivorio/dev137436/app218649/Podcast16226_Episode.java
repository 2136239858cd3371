/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a seek bar,
 * status text and menus for downloading, cancelling, deleting, streaming and sharing. In onStart
 * it binds an audio playback service and an audio cache service and registers three broadcast
 * receivers; onStop undoes all of that. Commands leave either as calls on a bound service or as
 * intents passed to startService. Results come back through broadcasts, which the receivers match
 * against getCurrentUrl() before they update the views and menu items. The state shared by all
 * methods is playlist, trackIndex, audioService and audioCacheService, and the last two stay null
 * until their bindings connect. Playback positions are saved per URL with putInt in the cache
 * service and read back with getInt when a track is shown again.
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

import java.util.Date;

public class Podcast16226_Episode extends MivorioActivity {
	/**
	 * Receives cache broadcasts. Every branch except LOADED drops broadcasts whose URI is not the
	 * displayed track, so events for other episodes never reach this screen's status text or menu.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILENAME");
				// LOADED is matched by file name and not by URI. This is the same CacheFilename
				// given to requestCache and saveCache, so only this activity's cache file
				// refreshes the menu.
				if (fileName != null && fileName.equals(CacheFilename)) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				// A missing or empty URI is dropped before the comparison, so it cannot match the
				// empty string getCurrentUrl returns when no track is loaded.
				if (fromUri != null && fromUri.length() > 0) {
					String currentUrl = getCurrentUrl();
					if (fromUri.equals(currentUrl)) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app218649.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String currentUrl = getCurrentUrl();
					if (fromUri.equals(currentUrl)) {
						// The progress bar is found lazily and kept in downloadProgress. If the
						// layout has no such view, the lookup runs again on every broadcast and
						// the hide step is skipped.
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) Podcast16226_Episode.this.findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						updateMenuItems();
						// The service's position counts only while it is on this file (else -1: only the state
						// changes); the start position saved before the download stays, and PLAY starts there.
						if (intent.getBooleanExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false)) {
							// With AUTOPLAY set, the finished file is played at once. The PLAY
							// intent carries the displayed track index and player type 2, the same
							// type AudioServiceReceiver accepts for this screen.
							Intent service = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							setCacheStatus(CacheItem.CacheState.PLAYING);
							if (audioCacheService != null && playlist != null) {
								int position = (audioService != null && fromUri.equals(audioService.getCurrentItem().fileUri)) ? audioService.getCurrentPosition() : -1;
								if (position != -1) {
									audioCacheService.putIntWithType(fromUri, position, CacheItem.CacheState.PLAYING);
								} else {
									audioCacheService.putItemType(fromUri, CacheItem.CacheState.PLAYING);
								}
							}
							service.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", Podcast16226_Episode.this.trackIndex);
							service.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
							startAudioService(service);
						} else { //just cached
							// Without AUTOPLAY the file is only stored. Marking the entry
							// DOWNLOADED also makes canDownload return false, so updateMenuItems
							// hides Download.
							setCacheStatus(CacheItem.CacheState.DOWNLOADED);
							if (audioCacheService != null && playlist != null) {
								int position = (audioService != null && fromUri.equals(audioService.getCurrentItem().fileUri)) ? audioService.getCurrentPosition() : -1;
								if (position != -1) {
									audioCacheService.putIntWithType(fromUri, position, CacheItem.CacheState.DOWNLOADED);
								} else {
									audioCacheService.putItemType(fromUri, CacheItem.CacheState.DOWNLOADED);
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String currentUrl = getCurrentUrl();
					if (fromUri.equals(currentUrl)) {
						setStatusText(context.getString(R.string.status_deleted));
						if (handler != null) {
							// Restore the regular status text after a delay
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setCacheStatus(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											setCacheStatus(CacheItem.CacheState.PAUSED);
										} else if (audioCacheService != null) {
											setCacheStatus(audioCacheService.getItemType(getCurrentUrl()));
										}
									} else if (audioCacheService != null) {
										setCacheStatus(audioCacheService.getItemType(getCurrentUrl()));
									}
									updateMenuItems();
								}
							}, 4500);
						}
						// The toast appears at once, while the status text keeps the deleted
						// message until the delayed runnable replaces it.
						String msg = context.getString(R.string.downloaded_file_deleted);
						Toast.makeText(Podcast16226_Episode.this, msg, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String currentUrl = getCurrentUrl();
					if (fromUri.equals(currentUrl)) {
						setCacheStatus(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String currentUrl = getCurrentUrl();
					if (fromUri.equals(currentUrl)) {
						// A non-empty message is shown through the error_message format string. A
						// missing or empty one falls back to the generic ERROR display text.
						String msg = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE");
						if (msg != null && msg.length() > 0) {
							setStatusText(context.getString(R.string.error_message, msg));
						} else {
							setCacheStatus(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE carries its URL in the FILE extra, not in FROM_URI. A missing or
				// unknown state name parses to null, and the status and menu are then left as they
				// are.
				String url = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILE");
				if (url != null && url.length() > 0) {
					String currentUrl = getCurrentUrl();
					if (url.equals(currentUrl)) {
						String stateStr = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.STATUS");
						CacheItem.CacheState cacheState = parseCacheState(stateStr);
						if (cacheState != null) {
							setCacheStatus(cacheState);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Mirrors playback service broadcasts onto the play and pause buttons, the seek bar, the
	 * blinking time and the status text, but only while the service is on the displayed track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev137436.app218649.extra.CURRENT_ITEM");
				// All five checks must hold. Example: the screen shows track 3 while the service
				// plays track 5. Then getCurrentIndex() is 5, which is not 3, so the else branch
				// resets the seek bar to 0:00, shows Play and stops blinking.
				if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameTrack(playlist.getCurrentItem())) {
					AudioService.PlaybackState state = parsePlaybackState(stateStr);
					if (state == null) {
						return;
					}
					// The buttons are swapped before the state branches, so Stopped and Preparing
					// also show Play.
					updateControls(state == AudioService.PlaybackState.Playing);
					if (state == AudioService.PlaybackState.Playing) {
						refreshPlayback();
						stopBlink();
						String url = getCurrentUrl();
						// A cache state other than NONE wins, so a stored file keeps its
						// DOWNLOADED label while it plays. NONE falls back to PLAYING.
						setCacheStatus(resolveCacheState(url, CacheItem.CacheState.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						startBlink();
						setCacheStatus(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlink();
						String url = getCurrentUrl();
						setCacheStatus(resolveCacheState(url, CacheItem.CacheState.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							// Buffering is shown only for downloadable items that isExpired does
							// not report. For other items, Preparing leaves the previous status
							// text in place.
							if (currentItem != null && currentItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isExpired(currentItem.fileUri))) {
								String text = getString(R.string.buffering);
								setStatusText(text);
							}
						}
					}
					// Once playing, the service's current index matches this track, so
					// updateGotoItem can hide the goto item.
					if (state == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					resetProgress();
					updateControls(false);
					stopBlink();
				}
			} else if ("com.mivorio.dev137436.app218649.broadcast.POSITION_CHANGED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILE");
				// Only positions of the displayed file pass. Each one moves the seek bar and is
				// saved with putInt, so reopening the episode restores it.
				if (isCurrentFile(url)) { //only positions of the displayed file
					int currentPosition = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.SEEK_POSITION", 0);
					SeekBar seek = getSeekBar();
					if (seek != null) {
						// The seek bar max is durationSeconds * 1000 in loadTrack, or
						// getDuration() in refreshPlayback. Positions are applied in those same
						// units, and setProgress clamps them to the max.
						seek.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatTime(currentPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.putInt(url, currentPosition);
					}
				}
			} else if ("com.mivorio.dev137436.app218649.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				//nothing to update here
			} else if ("com.mivorio.dev137436.app218649.broadcast.TRACK_CHANGED".equals(action)) {
				// The local trackIndex hides the field of the same name. A new track is loaded
				// only when it differs from the shown one and the service is on this playlist.
				int trackIndex = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast16226_Episode.this.trackIndex && isServiceOnPlaylist()) {
					loadTrack(trackIndex);
				}
			} else if ("com.mivorio.dev137436.app218649.broadcast.ERROR".equals(action)) {
				// An ERROR broadcast changes the status only while the playback service is bound.
				if (audioService != null) {
					setCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Receives progress, cancel and error broadcasts from the downloader for the displayed URI.
	 * The progress bar is shown while a download runs and hidden when it ends or fails.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app218649.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String currentUrl = getCurrentUrl();
					if (fromUri.equals(currentUrl)) {
						long progress = intent.getLongExtra("com.mivorio.dev137436.app218649.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev137436.app218649.extra.TOTAL_BYTES", 0);
						// A known total gives the "x of y" text and a determinate bar. Both counts
						// pass through the same toKilobytes, so their ratio is kept while the long
						// byte counts become the int values ProgressBar takes.
						if (total > 0) {
							String status = TimeFormatter.formatDownloadProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusText(status);
							int prog = TimeFormatter.toKilobytes(progress);
							int max = TimeFormatter.toKilobytes(total);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) Podcast16226_Episode.this.findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(max);
								downloadProgress.setProgress(prog);
								// The bar hides once progress reaches max, so a finished download
								// never leaves a full bar on screen.
								downloadProgress.setVisibility(prog < max ? View.VISIBLE : View.GONE);
							}
						} else {
							// With a total of 0 or no total, only the byte count is shown, and the
							// progress bar is left unchanged.
							String status = TimeFormatter.formatDownloadBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
							setStatusText(status);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev137436.app218649.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String currentUrl = getCurrentUrl();
					if (fromUri.equals(currentUrl)) {
						setCacheStatus(CacheItem.CacheState.CANCELLED);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) Podcast16226_Episode.this.findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev137436.app218649.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String currentUrl = getCurrentUrl();
					if (fromUri.equals(currentUrl)) {
						String msg = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE");
						if (msg != null && msg.length() > 0) {
							setStatusText(context.getString(R.string.error_message, msg));
						} else {
							setCacheStatus(CacheItem.CacheState.ERROR);
						}
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) Podcast16226_Episode.this.findViewById(R.id.download_progress);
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

	/**
	 * Used both on the pause button and, while playing, on the whole buttons area (see
	 * updateControls).
	 */
	private final class PauseClickListener implements View.OnClickListener {
		private PauseClickListener() {
		}

		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	private final class PlayClickListener implements View.OnClickListener {
		private PlayClickListener() {
		}

		@Override
		public final void onClick(View v) {
			// Passes the playerType field, which onStart loads from the preferences. The Stream
			// context item passes STREAM instead.
			playCurrent(playerType);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The cache file name is shared by requestCache, saveCache, the SAVE_CACHE intent and the
	 * LOADED filter.
	 */
	private static final String CacheFilename = "Podcast16226_cache.dat";
	/**
	 * This static field is never reassigned in this class. It gates the download entries in the
	 * context menu and the whole download block in onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = true;
	private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
	private AudioService audioService;
	/**
	 * Each binding has a pending flag and a bound flag. Pending is set when bindService is called,
	 * and bound is set in onServiceConnected. onStop unbinds when either is set, so a bind still
	 * in flight is also released.
	 */
	private boolean audioBound;
	private boolean audioBindPending;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean cacheBindPending;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private Playlist playlist;
	/**
	 * Stays -1 until onCreate looks up the id.
	 */
	int activityId = -1;
	/**
	 * -1 means no track is shown yet. loadTrack sets it only after getItem returns an item for the
	 * new index.
	 */
	private int trackIndex = -1;
	private boolean showShareAction = true;
	/**
	 * Replaced in onStart by the default player type from the preferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Flipped on each blink tick to switch the current time between visible and invisible.
	 */
	private boolean blinkVisible;
	private final Handler handler = new Handler();
	private int accentColor;
	private int textColor = -536870913;
	/**
	 * These menu references stay null until onCreateOptionsMenu runs, and each user checks them
	 * for null first.
	 */
	private MenuItem gotoItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusView;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * These views are found lazily and cached. onStop clears statusView and seekBar, so the next
	 * use looks them up again.
	 */
	private ProgressBar downloadProgress;
	private View buttonsView;
	private SeekBar seekBar;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Fills the seekBar field on first use. Callers such as getSeekPosition then read seekBar
	 * directly after checking the returned value.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Turns a broadcast string into an enum value. Null and unknown names give null instead of
	 * throwing, and callers skip null.
	 */
	private static CacheItem.CacheState parseCacheState(String value) {
		if (value == null) {
			return null;
		}
		try {
			return CacheItem.CacheState.valueOf(value);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static AudioService.PlaybackState parsePlaybackState(String value) {
		if (value == null) {
			return null;
		}
		try {
			return AudioService.PlaybackState.valueOf(value);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * The cache's state wins unless it is NONE. Example: with no bound cache service,
	 * resolveCacheState(url, STOPPED) returns STOPPED, and with a DOWNLOADED entry it returns
	 * DOWNLOADED.
	 */
	private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState fallback) {
		CacheItem.CacheState type = audioCacheService != null ? audioCacheService.getItemType(url) : CacheItem.CacheState.NONE;
		if (type == CacheItem.CacheState.NONE) {
			type = fallback;
		}
		return type;
	}

	/**
	 * View.NO_ID means take the color from the toolbar theme. onCreate passes NO_ID, and
	 * onToolbarSwatchReady passes bodyTextColor. If the theme attribute does not resolve,
	 * textColor keeps its earlier value. The color is then applied to the icons and text views.
	 */
	private void applyTextColor(int color) {
		if (color == View.NO_ID) {
			int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (attr != 0) {
				textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, attr));
			}
		} else {
			textColor = color;
		}
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(textColor);
		}
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(textColor);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(textColor);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(textColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(textColor);
		}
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
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
		// The header and controls are recolored only for a real swatch. The text color is applied
		// in every case, including NO_ID.
		if (swatchColor != View.NO_ID) {
			accentColor = swatchColor;
			LinearLayout buttons = (LinearLayout) findViewById(R.id.music_controls);
			if (buttons != null) {
				buttons.setBackgroundColor(accentColor);
			}
			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(accentColor);
			}
		}
		applyTextColor(bodyTextColor);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast16226_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * The service is started before it is bound. Without a binding, onServiceConnected later calls
	 * refreshPlayback. With one, refreshPlayback runs at once so the seek bar picks up the new
	 * track.
	 */
	private void startAudioService(Intent service) {
		startService(service);
		if (!audioBound) {
			audioBindPending = true;
			bindService(service, audioConnection, BIND_AUTO_CREATE);
		} else {
			refreshPlayback();
		}
	}

	/**
	 * Adds an item only if its id is not already in the menu, always in group 0 with order 0.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int title) {
		MenuItem existing = menu.findItem(id);
		if (existing == null) {
			menu.add(0, id, 0, title);
		}
	}

	/**
	 * STOPPED and READY clear the status text. Every other state shows its display text.
	 */
	private void setCacheStatus(CacheItem.CacheState state) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				statusView.setText("");
			} else {
				statusView.setText(state.getDisplayText(Podcast16226_Episode.this));
			}
		}
	}

	/**
	 * Local files and assets play at once. Downloadable, non-live items need the cache service, or
	 * a toast is shown. If isExpired reports true, the item plays at once. With a STREAM player
	 * type, it plays streamed. Otherwise it is downloaded with autoplay, if canDownload allows it.
	 * Live or non-downloadable remote items do nothing. The parameter hides the field of the same
	 * name.
	 */
	private void playCurrent(PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// A bound service gets the playlist and playOnReady before the PLAY intent arrives, so
			// the intent's track index refers to this playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlayOnReady(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isAsset()) {
					Intent service = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					service.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
					service.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
					// The seek bar position is sent as SEEK_TO and also saved with putInt. A later
					// reopen then restores the point where playback started.
					int position = getSeekPosition();
					service.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", position);
					if (audioCacheService != null) {
						audioCacheService.putInt(item.fileUri, position);
					}
					setCacheStatus(CacheItem.CacheState.PLAYING);
					startAudioService(service);
				} else if (!item.isLiveStream() && item.isDownloadable()) {
					if (audioCacheService != null) {
						if (audioCacheService.isExpired(item.fileUri)) {
							Intent service = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							service.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
							service.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
							int position = getSeekPosition();
							service.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", position);
							audioCacheService.putInt(item.fileUri, position);
							// STREAMING only while the service streams this file (the tests were swapped).
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().fileUri) && audioService.isStreaming()) {
								setCacheStatus(CacheItem.CacheState.STREAMING);
							} else {
								setCacheStatus(CacheItem.CacheState.PLAYING);
							}
							startAudioService(service);
						} else if (playerType == PlayerType.STREAM) {
							Intent service = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							service.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
							service.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
							int position = getSeekPosition();
							service.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", position);
							audioCacheService.putInt(item.fileUri, position);
							// The two service tests were swapped here and above, which swapped the labels.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().fileUri) && audioService.isPlayingLocalFile()) {
								setCacheStatus(CacheItem.CacheState.PLAYING);
							} else {
								setCacheStatus(CacheItem.CacheState.STREAMING);
							}
							startAudioService(service);
						} else if (canDownload(item.fileUri)) {
							String urlString = item.fileUri;
							if (urlString != null && urlString.length() > 0) {
								if (StorageUtils.isExternalStorageAvailable()) {
									// The position is saved before the download starts. The
									// DOWNLOADED broadcast with AUTOPLAY then sends PLAY without
									// SEEK_TO. The third argument is true here, as in the Download
									// and play item (11), and false for plain Download (12).
									audioCacheService.putInt(item.fileUri, getSeekPosition());
									if (!audioCacheService.download(urlString, false, true)) {
										Toast.makeText(Podcast16226_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(Podcast16226_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						// The cache service is not bound yet, or was unbound in onStop, so no path
						// for downloadable items can run.
						Toast.makeText(Podcast16226_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * While playing, the pause button is visible and a tap anywhere on the buttons area pauses.
	 * Otherwise the play button is visible and the same tap plays.
	 */
	private void updateControls(boolean playing) {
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
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns false without a bound cache service. Example: QUEUED, DOWNLOADING, DOWNLOADED or
	 * PLAYING return false, while NONE, CANCELLED or ERROR return true.
	 */
	private boolean canDownload(String url) {
		boolean result = false;
		if (audioCacheService != null) {
			CacheItem.CacheState existingState = audioCacheService.getItemType(url);
			if (existingState != CacheItem.CacheState.QUEUED && existingState != CacheItem.CacheState.DOWNLOADING &&
					existingState != CacheItem.CacheState.DOWNLOADED && existingState != CacheItem.CacheState.PLAYING) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Nothing changes unless the playlist has an item at the index. Then the text views, cache
	 * status, duration, saved position, menu items and controls are filled in that order for the
	 * new track.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				this.trackIndex = trackIndex;
				String name = item.title;
				String description = item.description;
				String artistName = item.artist;
				String trackDate = item.pubDate;
				// Example: a date that parses to yesterday shows a short relative text. An
				// unparseable date keeps its raw string, and a missing one becomes empty and hides
				// the date view.
				if (trackDate != null && trackDate.length() > 0) {
					Date parsed = DateParser.parse(trackDate);
					Date date = new Date();
					if (parsed != null) {
						CharSequence timespan = DateUtils.getRelativeTimeSpanString(parsed.getTime(), date.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE);
						trackDate = timespan.toString();
					}
				} else {
					trackDate = "";
				}
				TextView trackTitle = (TextView) findViewById(R.id.title_text);
				if (trackTitle != null) {
					trackTitle.setText(name);
				}
				TextView trackTrack = (TextView) findViewById(R.id.track_text);
				int track = this.trackIndex;
				if (track != -1 && playlist != null) {
					// The index is 0-based, so index 2 in a playlist of 10 shows "3 of 10".
					String trackOf = getString(R.string.x_of_y, track + 1, playlist.size());
					if (trackTrack != null) {
						trackTrack.setText(trackOf);
						trackTrack.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackTrack != null) {
						trackTrack.setVisibility(View.GONE);
					}
				}
				TextView date = (TextView) findViewById(R.id.date_text);
				if (trackDate != null && trackDate.length() > 0) {
					if (date != null) {
						date.setText(trackDate);
						date.setVisibility(View.VISIBLE);
					}
				} else {
					if (date != null) {
						date.setVisibility(View.GONE);
					}
				}
				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					if (description != null) {
						descriptionText.setText(description);
					} else {
						descriptionText.setText(getString(R.string.no_description));
					}
				}
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				if (artistName != null && artistName.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artistName);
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
				updateCacheStatus(item.fileUri);
				int duration = item.durationSeconds;
				String trackDuration;
				// Example: 1800 gives a max of 1,800,000. A duration of 0 or less leaves the
				// previous total text and max in place.
				if (duration > 0) {
					trackDuration = TimeFormatter.formatDuration(duration);
					setTotalTime(trackDuration);
					SeekBar seek = getSeekBar();
					if (seek != null) {
						seek.setMax(duration * 1000);
					}
				}
				// This runs after setMax, so a saved position is not clamped by the max of the
				// previous track.
				restoreSavedPosition(item.fileUri);
				updateGotoItem();
				updateMenuItems();
				// The service's state applies only when it is on this track. Otherwise state is
				// null, no branch runs, and the status set by updateCacheStatus stays.
				if (audioService != null) {
					boolean onTrack = isServiceOnTrack();
					updateControls(onTrack && audioService.isPlaying());
					AudioService.PlaybackState state = onTrack ? audioService.getPlaybackState() : null;
					if (state == AudioService.PlaybackState.Playing) {
						refreshPlayback();
						stopBlink();
						String url = getCurrentUrl();
						setCacheStatus(resolveCacheState(url, CacheItem.CacheState.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						startBlink();
						setCacheStatus(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlink();
						String url = getCurrentUrl();
						setCacheStatus(resolveCacheState(url, CacheItem.CacheState.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(Podcast16226_Episode.this.trackIndex);
							if (currentItem != null && currentItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isExpired(currentItem.fileUri))) {
								String text = getString(R.string.buffering);
								setStatusText(text);
							}
						}
					}
				}
				getActivityTitleForAnalytics();
				String activityName = "Podcast (" + AppResources.getActivityName(this, activityId) + ")";
			}
		}
	}

	private boolean isServiceOnPlaylist() {
		// Only playlist identity counts here, not which track is playing, so Stop and Rewind act
		// whichever track the service is on.
		boolean result = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
		return result;
	}

	private boolean isQueuedOrDownloading(String url) {
		boolean result = false;
		if (audioCacheService != null) {
			CacheItem.CacheState type = audioCacheService.getItemType(url);
			if (type == CacheItem.CacheState.QUEUED || type == CacheItem.CacheState.DOWNLOADING) {
				result = true;
			}
		}
		return result;
	}

	private boolean isServiceOnTrack() {
		// Narrower than isServiceOnPlaylist: the service's current track index must also equal the
		// displayed one.
		boolean result = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && audioService.currentTrackIndex == trackIndex;
		return result;
	}

	private boolean isCurrentFile(String url) {
		// A null or empty URL never matches, even when getCurrentUrl also returns an empty string.
		boolean result = url != null && url.length() > 0 && url.equals(getCurrentUrl());
		return result;
	}

	/**
	 * Pauses only when the service is on this exact track. The cache entry is marked PAUSED before
	 * the PAUSE intent goes out, so the context menu reads the new state at once.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean matchingPlaylists = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
			boolean current = matchingPlaylists && audioService.currentTrackIndex == trackIndex;
			if (current) {
				if (audioCacheService != null) {
					String url = getCurrentUrl();
					audioCacheService.putItemType(url, CacheItem.CacheState.PAUSED);
				}
				Intent service = new Intent("com.mivorio.dev137436.app218649.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(service);
			}
		}
	}

	private void setStatusText(String text) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(text);
		}
	}

	/**
	 * Settles which playlist wins. An empty service playlist takes ours. An equal one replaces
	 * ours, so its current index is shared. A different one is replaced only if it is not
	 * preparing, playing or paused. Without a playlist of our own, the service's playlist is
	 * adopted when it is type 2 and owned by this class, and its current track is loaded.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService != null) {
				audioBound = true;
				refreshPlayback();
				if (playlist != null) {
					Playlist currentPlaylist = audioService.getCurrentPlaylist();
					if (currentPlaylist == null || currentPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
					} else {
						//only replace a playlist that isn't active
						AudioService.PlaybackState state = currentPlaylist.playbackState;
						if (state != AudioService.PlaybackState.Preparing && state != AudioService.PlaybackState.Playing && state != AudioService.PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
					// Recomputes the options menu, because the goto item depends on the playlist
					// just settled.
					supportInvalidateOptionsMenu();
					if (audioService != null && playlist.getCurrentIndex() == Podcast16226_Episode.this.trackIndex) {
						AudioService.PlaybackState state = audioService.playbackState;
						// If the reconnected service is paused on this track, the time starts
						// blinking, as a Paused broadcast would make it do.
						if (state == AudioService.PlaybackState.Paused) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null && currentItem.isSameTrack(audioService.getCurrentItem())) {
								startBlink();
							}
						}
					}
				} else {
					Playlist currentPlaylist = audioService.getCurrentPlaylist();
					if (currentPlaylist != null && currentPlaylist.size() > 0) {
						int playerType = audioService.getPlayerType();
						if (playerType == 2) {
							String activityClass = Podcast16226_Episode.this.getClass().getName();
							// The owner matches either by the exact class name or by a name
							// fragment that this class name contains.
							if (activityClass.equals(currentPlaylist.ownerClassName) || activityClass.contains(currentPlaylist.classNameFragment)) {
								playlist = currentPlaylist;
								loadTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioBound = false;
			audioService = null;
		}
	};
	/**
	 * Loads the cache file and then shows the cache state for the displayed track. The saved
	 * position is restored only when the playback service is not on this track, since
	 * refreshPlayback shows the live position in that case.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.requestCache(CacheFilename);
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.fileUri);
						if (audioService != null) {
							boolean current = playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && audioService.currentTrackIndex == trackIndex;
							if (!current) {
								restoreSavedPosition(item.fileUri);
							}
						} else {
							restoreSavedPosition(item.fileUri);
						}
					}
					// Runs once the cache has been requested, because every menu rule below needs
					// a bound cache service.
					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	private int getSeekPosition() {
		// getSeekBar fills the seekBar field, so reading seekBar after the check is fine. Without
		// a seek bar the position is 0.
		int position = getSeekBar() != null ? seekBar.getProgress() : 0;
		return position;
	}

	private void updateCacheStatus(String url) {
		if (audioCacheService != null) {
			CacheItem.CacheState dbState = audioCacheService.getItemType(url);
			setCacheStatus(dbState);
		}
	}

	private String getCurrentUrl() {
		// Returns an empty string when there is no playlist or no item at trackIndex. Every
		// receiver compares URIs against this value.
		String result = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				result = item.fileUri;
			}
		}
		return result;
	}

	/**
	 * Only positive positions are applied; 0 resets the seek bar to 0:00.
	 */
	private void restoreSavedPosition(String url) {
		if (audioCacheService != null) {
			// Example: a stored 45000 moves the seek bar to 45000 and sets the formatted time. A
			// positive value with no seek bar changes nothing.
			int position = audioCacheService.getInt(url);
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatTime(position));
			} else if (position <= 0) {
				resetProgress();
			}
		}
	}

	private void updateGotoItem() {
		if (gotoItem != null) {
			boolean visible = gotoItem.isVisible();
			// The goto item is shown when the service runs this playlist but its current index
			// differs from the displayed track. The menu is redrawn only when visibility actually
			// changes.
			boolean goto_visible = audioService != null && trackIndex != -1 && isServiceOnPlaylist() && (playlist == null || playlist.getCurrentIndex() != trackIndex);
			if (visible != goto_visible) {
				gotoItem.setVisible(goto_visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	/**
	 * Each item is changed only when its visibility differs, and the menu is invalidated once at
	 * the end, which avoids redundant redraws. Without a cache service or a playlist, all three
	 * items are hidden.
	 */
	private void updateMenuItems() {
		boolean needInvalidate = false;
		if (audioCacheService != null && playlist != null) {
			String url = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null && item.isDownloadable();
			// isExpired reporting true turns off download and cancel, and the same test decides
			// whether Delete shows.
			if (isDownloadable && audioCacheService.isExpired(url)) {
				isDownloadable = false;
			}
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean downloadVisible = isDownloadable && canDownload(url);
				if (visible != downloadVisible) {
					downloadItem.setVisible(downloadVisible);
					needInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean cancelVisible = isDownloadable && (audioCacheService != null && audioCacheService.getItemType(url) == CacheItem.CacheState.DOWNLOADING);
				if (visible != cancelVisible) {
					cancelDownloadItem.setVisible(cancelVisible);
					needInvalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				// The flag tested here before excluded stored files, so Delete never showed.
				boolean deleteVisible = audioCacheService.isExpired(getCurrentUrl());
				if (visible != deleteVisible) {
					deleteItem.setVisible(deleteVisible);
					needInvalidate = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needInvalidate = true;
			}
		}
		if (needInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void resetProgress() {
		// The seek bar is found directly here, so this works even after onStop has cleared the
		// field.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void refreshPlayback() {
		// The view is looked up again on each call, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean trackMatches = playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && audioService.currentTrackIndex == trackIndex;
			// The live path needs a prepared service on this track. Otherwise the saved cache
			// position is shown, or 0 when neither service nor item is available.
			boolean current = audioService.isPrepared() && trackMatches;
			if (current) {
				seekBar.setMax(audioService.getDuration());
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatTime(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				String time;
				if (duration > 0) {
					time = TimeFormatter.formatTime(duration);
				} else {
					time = "0:00";
				}
				setTotalTime(time);
				if (audioService.isPlaying()) {
					// Starts the once-a-second position updates. progressUpdater schedules itself
					// again only while the service is playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && item != null) {
					int currentPosition = audioCacheService.getInt(item.fileUri);
					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatTime(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// Only user drags act. The service seeks only when it is on this track, while the time
			// text and the saved position change in either case. A later play then starts from
			// this position through getSeekPosition.
			SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onStopTrackingTouch(SeekBar arg0) {
				}

				@Override
				public final void onStartTrackingTouch(SeekBar arg0) {
				}

				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean current = playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && audioService.currentTrackIndex == Podcast16226_Episode.this.trackIndex;
						if (current) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (audioCacheService != null) {
							String url = getCurrentUrl();
							audioCacheService.putInt(url, progress);
						}
					}
				}
			};
			seekBar.setOnSeekBarChangeListener(listener);
			// Shows Pause only when the service is playing this track.
			updateControls(audioService.isPlaying() && trackMatches);
		}
	}

	/**
	 * Reads the service position each second while it plays. Paused passes the early return and
	 * updates once, but does not schedule another run. Stopped or unbound ends the loop at once.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null || audioService == null) {
				return;
			}
			if (!audioService.isPlaying() && !audioService.isPaused()) {
				return;
			}
			boolean trackMatches = playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && audioService.currentTrackIndex == trackIndex;
			if (trackMatches) {
				int position = audioService.getCurrentPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			boolean isPlaying = audioService.isPlaying();
			if (isPlaying) { //repeat
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	// Toggles the current time text to make it blink
	private BlinkTask blinkTask = new BlinkTask(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView == null) {
				return;
			}
			if (blinkVisible) {
				timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				timeCurrentView.setVisibility(View.INVISIBLE);
			}
			blinkVisible = !blinkVisible;
		}
	});

	private void startBlink() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	private void stopBlink() {
		if (blinkTask != null) {
			if (timeCurrentView != null) {
				// Blinking stops only once the time view is known, and the view is made visible so
				// it is not left hidden mid-blink.
				blinkTask.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The activity finishes before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// These ids match the ones onCreateContextMenu adds. Without a bound cache service,
		// download and delete go out as intents to AudioCacheService, and the AUTOPLAY extra
		// carries the choice for 11 and 12.
		switch (item.getItemId()) {
			case 11: //Download and play
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUrl(), false, true);
				} else {
					Intent service = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					service.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentUrl());
					service.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", true);
					startService(service);
				}
				getActivityTitleForAnalytics();
				return true;
			case 12: //Download
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUrl(), false, false);
				} else {
					Intent service = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					service.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentUrl());
					service.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
					startService(service);
				}
				return true;
			case 13: //Cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				return true;
			case 14: //Stream
				playCurrent(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				return true;
			case 15: //Play
				playCurrent(playerType);
				getActivityTitleForAnalytics();
				return true;
			case 16: { //Pause
				if (isServiceOnTrack()) {
					pausePlayback();
				}
				return true;
			}
			case 17: //Stop
				if (isServiceOnPlaylist()) {
					Intent service = new Intent("com.mivorio.dev137436.app218649.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(service);
				}
				return true;
			// The service seeks to 0, and 0 is saved for the playlist's current item, which is the
			// one playing. The seek bar resets only if that item is also the displayed track.
			case 18: //Rewind
				if (isServiceOnPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.putInt(currentItem.fileUri, 0);
						}
					}
					if (getSeekBar() != null && isServiceOnTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 19: //Delete
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentUrl());
				} else {
					Intent service = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					service.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentUrl());
					startService(service);
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Wires the buttons and their context menus, finds the activity id, then tries the saved
		// track and the intent's track, loads an ad into its layout and sets the text color from
		// the theme.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast16226_activity_title);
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
		if (activityId == -1) {
			activityId = AppResources.getActivityId(this, "com.mivorio.dev137436.app218649.Podcast16226");
		}
		if (savedInstanceState != null) {
			// The index saved under "Track" by onSaveInstanceState.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				// The local trackIndex hides the field, and the playlist is taken from the
				// playlist manager before the track loads.
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast16226_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Hardware volume keys then control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyTextColor(View.NO_ID);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			// Only the header is set unless the cache service is bound and a playlist is loaded,
			// because every item depends on cache state.
			if (audioCacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				boolean isDownloadable = item != null && item.isDownloadable();
				if (isDownloadable && audioCacheService.isExpired(getCurrentUrl())) {
					isDownloadable = false;
				}
				if (isDownloadable) {
					if (downloadEnabled && canDownload(getCurrentUrl())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentUrl())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					String url = getCurrentUrl();
					boolean canStream = false;
					if (audioCacheService != null) {
						CacheItem.CacheState state = audioCacheService.getItemType(url);
						// Stream is offered only when the file is not already streaming,
						// downloading, downloaded, playing or paused in the cache.
						canStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING &&
								state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING &&
								state != CacheItem.CacheState.PAUSED;
					}
					if (canStream) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}
					if (isServiceOnTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isServiceOnTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else { //not downloadable or already cached
					if (audioService != null) {
						if (!isServiceOnTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
						if (isServiceOnTrack() && audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
						if (isServiceOnTrack() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					} else {
						if (!isServiceOnTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
				}
				// Rewind needs a seek bar with progress above 0. Delete follows the same isExpired
				// test as the Delete options item.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				if (audioCacheService.isExpired(getCurrentUrl())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// References to these items are kept for updateMenuItems and onPrepareOptionsMenu, which
		// change their visibility later.
		gotoItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareAction) {
			MenuItem item;
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else { //remove Share item
			menu.removeItem(R.id.share);
		}
		// The superclass gets the inflater and the filled menu, and its result is returned.
		boolean result = super.onCreateOptionsMenu(inflater, menu, true);
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			// The playlist is replaced only when the manager returns one. The track loads only
			// when the new intent carries TRACK_INDEX.
			Playlist newPlaylist = Podcast16226_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.preferences: {
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			}
			case R.id.share: {
				// Builds "title (artist, album, date) uri". Example: title T, album B and a
				// parseable date give "T (B, date) uri". An unparseable date is left out. With no
				// playlist only the window title is shared, and with a playlist but no item the
				// text stays empty.
				String data = "";
				String name = getTitle().toString();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						name = currentItem.title;
						String artistName = currentItem.artist;
						String albumName = currentItem.album;
						String releaseDate = currentItem.pubDate;
						boolean hasArtist = artistName != null && artistName.length() > 0;
						boolean hasAlbum = albumName != null && albumName.length() > 0;
						boolean hasDate = releaseDate != null && releaseDate.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							name = name + " (";
							if (hasArtist) {
								name = name + artistName;
								if (hasAlbum) {
									name = name + ", " + albumName;
								}
								if (hasDate) {
									Date parsed = DateParser.parse(releaseDate);
									if (parsed != null) {
										int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
										name = name + ", " + DateUtils.formatDateTime(this, parsed.getTime(), flags);
									}
								}
							} else if (hasAlbum) {
								name = name + albumName;
								if (hasDate) {
									Date parsed = DateParser.parse(releaseDate);
									if (parsed != null) {
										int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
										name = name + ", " + DateUtils.formatDateTime(this, parsed.getTime(), flags);
									}
								}
							} else if (hasDate) {
								// Only without artist and album: those branches add the date already.
								Date parsed = DateParser.parse(releaseDate);
								if (parsed != null) {
									int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
									// Here the date follows "(" directly, so no comma is added.
									name += DateUtils.formatDateTime(this, parsed.getTime(), flags);
								}
							}
							name += ")";
						}
						name += " ";
						name += currentItem.fileUri;
						data = name;
					}
				} else {
					data = name;
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, data));
				startActivity(intent);
				return true;
			}
			case R.id.stop: {
				if (isServiceOnPlaylist()) {
					Intent service = new Intent("com.mivorio.dev137436.app218649.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(service);
				}
				return true;
			}
			case R.id.download: {
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUrl(), false, false);
				} else {
					Intent service = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					service.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentUrl());
					service.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
					startService(service);
				}
				return true;
			}
			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				return true;
			}
			case R.id.goto_current_track: {
				if (playlist != null) {
					// Shows the playlist's current track. An index of -1 gives a toast.
					int currentTrack = playlist.getCurrentIndex();
					int index = currentTrack;
					if (index != -1) {
						loadTrack(index);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			case R.id.rewind: {
				if (isServiceOnPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.putInt(currentItem.fileUri, 0);
						}
					}
					if (getSeekBar() != null && isServiceOnTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentUrl());
				} else {
					Intent service = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					service.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentUrl());
					startService(service);
				}
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Recomputed from scratch on each menu preparation. The goto item is shown when the
		// service runs this playlist and its current index is set and differs from the displayed
		// one.
		if (gotoItem != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoItem.setVisible(isCurrentPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			} else {
				gotoItem.setVisible(false);
			}
		}
		// Download items are shown only with downloads enabled, a bound cache service and a
		// playlist. Cancel also shows for QUEUED items here, unlike updateMenuItems.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String url = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null && item.isDownloadable();
			if (isDownloadable && audioCacheService.isExpired(url)) {
				isDownloadable = false;
			}
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && canDownload(url));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(url));
			}
			if (deleteItem != null) {
				// The flag tested here before excluded stored files, so Delete never showed.
				deleteItem.setVisible(audioCacheService.isExpired(getCurrentUrl()));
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
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate to restore the displayed track.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		// Loads the playlist, shows the saved or intent track, reads the player type, binds both
		// services, registers the receivers once, and then refreshes the seek bar.
		super.onStart();
		if (playlist == null) {
			playlist = Podcast16226_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast16226_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}
		playerType = PodcastPreferences.getDefaultPlayerType(Podcast16226_Episode.this);
		// The pending flag stops a second bind while one is in flight. onServiceConnected sets the
		// bound flag.
		if (!audioBound && !audioBindPending) {
			audioBindPending = true;
			Intent service = new Intent("com.mivorio.dev137436.app218649.audio.action.START", null, getApplicationContext(), AudioService.class);
			service.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
			bindService(service, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent service = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(service, cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// Each receiver is created and registered only while its field is null. onStop
			// unregisters it and clears the field.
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218649.FileDownloader.broadcast.DOWNLOADED");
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADED");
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
		// Runs before the bindings connect. Without a service it finds the seek bar only, and
		// onServiceConnected repeats it.
		refreshPlayback();
	}

	@Override
	protected void onStop() {
		// The cache is saved to CacheFilename first, through the bound service or, failing that,
		// through the SAVE_CACHE intent.
		super.onStop();
		if (audioCacheService != null) {
			audioCacheService.saveCache(CacheFilename);
		} else {
			Intent service = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			service.putExtra("com.mivorio.dev137436.app218649.extra.FILENAME", CacheFilename);
			startService(service);
		}
		// A pending bind is unbound too, and the service reference is dropped so no later code
		// uses a service that is no longer bound.
		if (audioBound || audioBindPending) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheBound || cacheBindPending) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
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
		// Clearing these views makes the next onStart and the lazy getters look them up again.
		statusView = null;
		seekBar = null;
	}

}
