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

public class Podcast16223_Episode extends MivorioActivity {

	// UI Fields
	private View buttonsView;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ProgressBar downloadProgress;
    private TextView statusText;

	// Audio Fields
	private boolean audioBinding;
	private boolean audioBound;
	private Playlist playlist;
	/**
	 * -1 means no track is shown yet.
	 */
	private int trackIndex = -1;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
    private boolean cacheBinding;
    private boolean cacheBound;
    private AudioCacheService audioCache;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloadReceiver;

    // Misc. Fields
    private boolean blinkOn;
    private final Handler handler = new Handler();
    int episodeId = -1;

    // Menu Items
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// Locally managed settings
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Static, so the setting is shared by all instances. When false, the download context entries
	 * and options items are hidden.
	 */
	private static boolean downloadAllowed = true;
	private boolean showShare = true;

	// color schemes
	private int toolbarColor = -536870913;
	private int themeColor;

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * The cache state wins unless it is NONE. With no cache bound, getItemType is never called and
	 * the playback-derived fallback is used, for example PLAYING while the service plays.
	 */
	private CacheState resolveCacheState(String fileUri, CacheState audioItemState) {
		// need to make sure cache is set appropriately
		CacheState cacheState = audioCache != null ? audioCache.getItemType(fileUri) : CacheState.NONE;
		// if cache not set, use audio item as initializer
		if (cacheState == CacheState.NONE) {
			cacheState = audioItemState;
		}
		return cacheState;
	}

	/**
	 * A textColor of -1 means the color is resolved from the toolbar_theme attribute. If that
	 * attribute is 0, the current toolbarColor is kept.
	 */
	private void applyColors(int textColor) {
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				// resolve theme reference and get color
				this.toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			this.toolbarColor = textColor;
		}

		// button state
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		// time indicators
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(toolbarColor);
		}
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(toolbarColor);
		}
		timeText = (TextView) findViewById(R.id.time_total);
		if (timeText != null) {
			timeText.setTextColor(toolbarColor);
		}

		// track position
        TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(toolbarColor);
		}

        // date text
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(toolbarColor);
        }
	}

	/**
	 * Reconciles this screen's playlist with the one the service already holds. A matching service
	 * playlist is adopted because it carries the live playback state. A different one is replaced
	 * only when the service is not Preparing, Playing or Paused, so an active session from another
	 * list is never interrupted by opening this screen.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// cast the binder based on our service binder class
			ServiceBinder binder = (ServiceBinder) service;
			AudioService svc = (AudioService) binder.serviceReference.get();

			// get reference to service
			audioService = svc;

			// check service
			if (svc == null) {
				// A null service reference leaves audioBound false, so later calls that need the
				// service are skipped.
				return;
			}

			// attach
			audioBound = true;
			updatePlaybackUi();

			// check if externally managed playlist exists
			if (playlist != null) {
				// have we been started?
				Playlist suspendedPlaylist = null;
				// see if we have a saved list
				suspendedPlaylist = audioService.getCurrentPlaylist();
				if (suspendedPlaylist != null && suspendedPlaylist.size() != 0) {
					// check if matches playlist passed in externally
					if (playlist.isSamePlaylist(suspendedPlaylist)) {
						// set playlist from service (includes state)
						playlist = suspendedPlaylist;
					} else {
						// not the same playlist, but is the state paused or
						// playing?
						if (suspendedPlaylist.playbackState != PlaybackState.Preparing
								&& suspendedPlaylist.playbackState != PlaybackState.Playing
								&& suspendedPlaylist.playbackState != PlaybackState.Paused) {
							// not paused or playing, so we can update service
							// playlist to reflect the one from intent
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				} else {
					// saved playlist was empty so set the one from intent
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// invalidate the menu - in case new track is playing & menu
				// item is visible
				supportInvalidateOptionsMenu();

				// update the blinking timer display
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.playbackState == PlaybackState.Paused) {
					AudioItem playlistItem = playlist.getCurrentItem();
					if (playlistItem != null && playlistItem.isSameTrack(audioService.getCurrentItem())) {
						stopBlinking();
					}
				}
			} else {
				// load playlist from audio service
				Playlist suspendedPlaylist = audioService.getCurrentPlaylist();
				// With no playlist of its own, the screen adopts the service's list only if it is
				// non-empty, has player type 2, and was created by this activity class, matched by
				// full class name or by activityKey contained in the name.
				if (suspendedPlaylist != null && suspendedPlaylist.size() > 0
					&& audioService.getPlayerType() == 2) {
					// is this the same activity that created the playlist?
					String className = getClass().getName();
					String activityName = suspendedPlaylist.ownerClassName;
					String activityKey = suspendedPlaylist.classNameFragment;
					if (className.equals(activityName) || className.contains(activityKey)) {
						// show track
						playlist = suspendedPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * startService runs before binding so the service keeps running after this screen unbinds in
	 * onStop. When already bound, onServiceConnected will not fire again, so the UI is refreshed
	 * here instead.
	 */
	private void startAudioService(Intent playIntent) {
        // start service
        startService(playIntent);
        // bind if necessary
        if (!audioBound) {
            audioBinding = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // update UI
            updatePlaybackUi();
        }
    }

	/**
	 * On connect this loads the cache manifest and shows the cached state of the shown track.
	 * Saved progress is restored only when the service is not playing this same track, because a
	 * live position must not be overwritten by an older cached one.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// cast the binder based on our service binder class
			ServiceBinder binder = (ServiceBinder) service;
			AudioCacheService svc = (AudioCacheService) binder.serviceReference.get();

			// set reference and flag
			audioCache = svc;
			// cacheBound is set even when the reference is null, so onStop still unbinds the
			// connection.
			cacheBound = true;

			// see if service was created
			if (svc != null) {
				// load the cache manifest
				audioCache.requestCache(Podcast16223_Episode.MANIFEST_NAME);

				// show the track info
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// update cache status, etc.
						updateCacheStatus(item.fileUri);

                        // if service is playing this same episode, then leave progress
                        // otherwise, restore from saved state in cache
                        boolean stateRestored = false;
                        if (audioService != null)
                        {
                            if (playlist.isSamePlaylist(audioService.getCurrentPlaylist()) &&
                                    audioService.currentTrackIndex == trackIndex)
                            {
                                stateRestored = true;
                            }
                        }
                        if (!stateRestored) {
                            restoreProgress(item.fileUri);
                        }
					}
					// update download menu items
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCache = null;
		}
	};

	/**
	 * Shared by requestCache, saveCache and the LOADED broadcast check.
	 */
	private static final String MANIFEST_NAME = "Podcast16223_cache.dat";
	/**
	 * Context menu item ids. Each must be unique, because addMenuItem skips ids already in the
	 * menu.
	 */
	private static final int DOWNLOAD_AND_PLAY_ON_CLICK = 11;
	private static final int DOWNLOAD_ON_CLICK = 12;
	private static final int CANCEL_DOWNLOAD = 13;
	private static final int PLAY_ON_CLICK_AS_STREAM = 14;
	private static final int PLAY_ON_CLICK = 15;
	private static final int PAUSE_ON_CONTEXT = 16;
	private static final int STOP_ON_CONTEXT = 17;
	private static final int REWIND_ON_CONTEXT = 18;
	private static final int DELETE = 19;

	// resolve status strings
	private void showCacheStatus(CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getDisplayText(this));
			}
		}
	}

	/**
	 * There are three paths. A local or unavailable item is played directly. A non-streamable,
	 * downloadable item is played when isExpired is true for its URL, streamed when the stream
	 * type is requested, and otherwise downloaded with autoplay. Items matching neither condition
	 * take no action here.
	 */
	private void playEpisode(PlayerType pType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The service gets this playlist, player type 2 and autoplay before the play intent is
			// sent. That way the TRACK_INDEX extra refers into this list.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlayOnReady(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// check if file is local
				if (item.isLocalFile() || item.isAsset()) {
					// build play intent
					Intent playIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);

					// send the track index to play
					playIntent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);

					// add intent for player type
					playIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);

					// send the seek position with the play intent and save it in the cache
					int seek = getSeekPosition();
					playIntent.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", seek);

					// The seek position is stored under the item URL before playing, so
					// restoreProgress and the cache receiver see the same position the play intent
					// carries.
					if (audioCache != null) {
						audioCache.putInt(item.fileUri, seek);
					}

					// we are playing
					showCacheStatus(CacheState.PLAYING);

					// play local file via service
					startAudioService(playIntent);
				} else if (!item.isLiveStream() && item.isDownloadable()) {
					// show download when item is not streamable but is
					// downloadable

					// check cache
					if (audioCache != null) {
						// check cache entry
						if (audioCache.isExpired(item.fileUri)) {
							// build play intent
							Intent playIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							// send the track index to play
							playIntent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);

							// add intent for player type
							playIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);

							// send the seek position with the play intent and save it in the cache
							int seek = getSeekPosition();
							playIntent.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", seek);

							audioCache.putInt(item.fileUri, seek);

							// check if we are streaming this file
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().fileUri)
									&& audioService.isStreaming()) {
								// we are streaming
								showCacheStatus(CacheState.STREAMING);
							} else {
								// we are playing
								showCacheStatus(CacheState.PLAYING);
							}

							// play via service
							startAudioService(playIntent);
						} else if (pType == PlayerType.STREAM) {
							// build play intent
							Intent playIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							// send the track index to play
							playIntent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);

							// add intent for player type
							playIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);

							// send the seek position with the play intent and save it in the cache
							int seek = getSeekPosition();
							playIntent.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", seek);

							audioCache.putInt(item.fileUri, seek);

							// check if we are playing a cached copy
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().fileUri)
									&& audioService.isPlayingLocalFile()) {
								// we are playing
								showCacheStatus(CacheState.PLAYING);
							} else {
								// we are streaming
								showCacheStatus(CacheState.STREAMING);
							}

							// play via service
							startAudioService(playIntent);
						} else {
							// downloading from cache
							if (canDownload(item.fileUri)) {
								// get the url to download
								String uri = item.fileUri;

								// if valid uri
								if (uri != null && uri.length() > 0) {
									// if storage available
									if (StorageUtils.isExternalStorageAvailable()) {
										// save the seek position in the cache
										// so that it will be loaded
										// when the download is complete.
										audioCache.putInt(item.fileUri, getSeekPosition());

										// start the download and autoplay (will complete in
										// broadcast listener); display error if unable
										if (!audioCache.download(uri, false, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
									} else {
										// display error regarding storage
										Toast.makeText(this, R.string.error_external_storage_not_available,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					} else {
						// display error regarding cache access
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. The surrounding container's click triggers
	 * whichever action the visible button would, giving a larger tap area.
	 */
	private void updatePlayPauseButtons(boolean playerIsPlaying) {
		// get the buttons - lazy loaded
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		// update click listener for view (extend area around buttons)
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playerIsPlaying ? pauseClickListener : playClickListener);
		}

		// update visibility
		if (playButton != null) {
			playButton.setVisibility(playerIsPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playerIsPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			// start audio service to play
			playEpisode(playerType);

			// analytics
			getActivityTitleForAnalytics();
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			// pause episode if playing
			pausePlayback();
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Returns false when no cache is bound, and for items already queued, downloading, downloaded
	 * or playing. For example, NONE, PAUSED or CANCELLED allow a download.
	 */
	private boolean canDownload(String fileUri) {
		// default
		boolean retval = false;

		if (audioCache != null) {
			// get the type
			CacheState cacheType = audioCache.getItemType(fileUri);
			if (cacheType != CacheState.QUEUED && cacheType != CacheState.DOWNLOADING
					&& cacheType != CacheState.DOWNLOADED && cacheType != CacheState.PLAYING) {
				retval = true;
			}
		}

		// return
		return retval;
	}

	/**
	 * Renders the playlist item at index. If getItem returns null, nothing changes and trackIndex
	 * keeps its previous value.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem playlistItem = playlist.getItem(index);
			if (playlistItem != null) {
				// save the index
				trackIndex = index;

				// get track properties
				String itemTitle = playlistItem.title;
				String description = playlistItem.description;

                // handle date
                String dateText = "";
                // An unparseable date string is shown as is. A parsed one becomes an abbreviated
                // relative span at minute resolution.
                if (playlistItem.pubDate != null && playlistItem.pubDate.length() > 0) {
                    Date itemDate = DateParser.parse(playlistItem.pubDate);
                    Date today = new Date();
					if (itemDate != null) {
						// generate relative date string
						dateText = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), today.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
                        dateText = playlistItem.pubDate;
                    }
				}

				// update text
				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(itemTitle);
				}

				// update position info
				TextView tracks = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// set track position in playlist
					String trackPosition = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (tracks != null) {
						tracks.setText(trackPosition);
						tracks.setVisibility(View.VISIBLE);
					}
				} else {
					if (tracks != null) {
						tracks.setVisibility(View.GONE);
					}
				}

                // update date
                TextView date = (TextView) findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
                    if (date != null) {
                        date.setText(dateText);
                        date.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (date != null) {
                        date.setVisibility(View.GONE);
                    }
                }

                // description
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    if (description != null) {
                        descriptionText.setText(description);
                    } else {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }

				TextView artistTextHeader = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);

				String artist = playlistItem.artist;
				if (artist != null && artist.length() > 0) {
					if (artistTextHeader != null) {
						artistTextHeader.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistTextHeader != null) {
						artistTextHeader.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				// show status text
				updateCacheStatus(playlistItem.fileUri);

				// The item duration is multiplied by 1000 for the bar's maximum, so 90 gives
				// 90000. A duration of 0 or less leaves the total time and maximum unchanged.
				if (playlistItem.durationSeconds > 0) {
					setTotalTime(TimeFormatter.formatDuration(playlistItem.durationSeconds));
					if (getSeekBar() != null) {
						seekBar.setMax(playlistItem.durationSeconds * 1000);
					}
				}

				// restore progress
				restoreProgress(playlistItem.fileUri);

				// show goto current track
				updateGotoTrackItem();

				// show download/cancel menu items
				updateDownloadMenuItems();

				// update ui
				if (audioService != null) {
					// The service state decides the status line. Playing and Stopped fall back to
					// the cache state through resolveCacheState. Preparing shows buffering only
					// for a downloadable track for which isExpired is false.
					boolean isActive = isCurrentTrackActive();
					updatePlayPauseButtons(isActive && audioService.isPlaying());
					PlaybackState playbackState = isActive ? audioService.getPlaybackState() : null;
					if (playbackState == PlaybackState.Playing) {
						updatePlaybackUi();
						startBlinking();
						// get resolved cache
						CacheState cacheState = resolveCacheState(getCurrentFileUri(), CacheState.PLAYING);
						showCacheStatus(cacheState);
					} else if (playbackState == PlaybackState.Paused) {
						stopBlinking();
						showCacheStatus(CacheState.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						resetProgress();
						startBlinking();
						// get resolved cache
						CacheState cacheState = resolveCacheState(getCurrentFileUri(), CacheState.STOPPED);
						showCacheStatus(cacheState);
					} else if (playbackState == PlaybackState.Preparing) {
						startBlinking();
						// display buffering text for the track being prepared
						if (playlist != null) {
							// get the audioItem associated with the track
							// index displayed
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								if (item.isDownloadable()) {
									boolean expired = audioCache != null ? audioCache.isExpired(item.fileUri) : false;
									if (!expired) {
										setStatusText(getString(R.string.buffering));
									}
								}
							}
						}
					}
				}

				// analytics
				getActivityTitleForAnalytics();
				String analyticsTitle = "Podcast (" + AppResources.getActivityName(this, episodeId) + ")";
			}
		}
	}

	/**
	 * Alternates the current-time label between visible and invisible on each run. The flag flips
	 * only when the label exists.
	 */
	private final class BlinkRunner implements Runnable {
		@Override
		public final void run() {
			if (timeCurrent != null) {
				if (blinkOn) {
					timeCurrent.setVisibility(View.VISIBLE);
				} else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	}

	// controls the blinker display in the time line of the activity
	private BlinkTask blinker = new BlinkTask(new BlinkRunner());

	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
	}

	private boolean isQueuedOrDownloading(String fileUri) {
		boolean retval = false;
		if (audioCache != null) {
			CacheState type = audioCache.getItemType(fileUri);
			if (type == CacheState.QUEUED || type == CacheState.DOWNLOADING) {
				retval = true;
			}
		}
		return retval;
	}

	/**
	 * This is stricter than isPlaylistActive: the service must also be on the shown track. A true
	 * result implies audioService is non-null.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Null or empty URIs never match, so broadcasts without a file extra are ignored.
	 */
	private boolean isCurrentFile(String fileUri) {
		return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
	}

	/**
	 * Pausing applies only when the shown track is the one the service plays. PAUSED is written to
	 * the cache before the intent is sent.
	 */
	private void pausePlayback() {
		// pause only if the shown track is the one in the service playlist
		boolean current = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist())
				&& audioService.currentTrackIndex == trackIndex;

		// do nothing if playlists do not match
		if (!current) {
			return;
		}

		// save status
		if (audioCache != null) {
			audioCache.putItemType(getCurrentFileUri(), CacheState.PAUSED);
		}

		// if service is started
		if (audioService != null) {
			// pause via service
			Intent pauseIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			// fire intent
			startService(pauseIntent);
		}
	}

	private void setStatusText(String text) {
		// show message
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * Returns 0 when the seek bar is not in the layout.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	private void updateCacheStatus(String fileUri) {
		if (audioCache != null) {
			// get the type/status
			CacheState cacheType = audioCache.getItemType(fileUri);
			showCacheStatus(cacheType);
		}
	}

	/**
	 * Returns an empty string without a playlist, which never matches any incoming URI.
	 */
	private String getCurrentFileUri() {
		// getItem is null for an index with no item, e.g. -1 while no track is shown.
		return playlist != null && playlist.getItem(trackIndex) != null ? playlist.getItem(trackIndex).fileUri : "";
	}

	/**
	 * Only a positive saved position is applied. Zero or no entry resets the bar to 0:00.
	 */
	private void restoreProgress(String fileUri) {
		if (audioCache != null) {
			// resume from prior progress (if exists)
			int savedPosition = audioCache.getInt(fileUri);
			if (savedPosition > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(savedPosition);
					setCurrentTime(TimeFormatter.formatTime(savedPosition));
				}
			} else {
				resetProgress();
			}
		}
	}

	/**
	 * The menu is invalidated only when visibility actually flips. The item is shown only when the
	 * service plays this playlist and its current index differs from the shown track.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean hide = gotoTrackItem.isVisible();
			boolean show = audioService != null
					&& trackIndex != -1
                    && isPlaylistActive()
					&& (playlist == null || (playlist != null && playlist.getCurrentIndex() != trackIndex));
			if (hide != show) {
				gotoTrackItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String timeString) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(timeString);
		}
	}

	/**
	 * Each item's visibility is changed only when it differs, and the menu is invalidated at most
	 * once per call.
	 */
	private void updateDownloadMenuItems() {
		boolean menuChange = false;

		// sync menu item state to state of downloader/cache
		if (audioCache != null && playlist != null) {
			String fileUri = getCurrentFileUri();
			boolean downloadable = false;
			// get the item
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// pre-process some things
				boolean isDownloadable = item.isDownloadable();
				boolean isExpired = audioCache.isExpired(getCurrentFileUri());
				downloadable = isDownloadable && !isExpired;
			}

			// show/hide download item
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean isVisibleNew = downloadable && canDownload(fileUri);
				if (isVisible != isVisibleNew) {
					downloadItem.setVisible(isVisibleNew);
					menuChange = true;
				}
			}
			// show/hide cancel download item
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean isDownloading = audioCache != null
						&& audioCache.getItemType(fileUri) == CacheState.DOWNLOADING;
				boolean isVisibleNew = downloadable && isDownloading;
				if (isVisible != isVisibleNew) {
					cancelDownloadItem.setVisible(isVisibleNew);
					menuChange = true;
				}
			}

			// show/hide delete item
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				// The flag tested here before excluded stored files, so Delete never showed.
				boolean isVisibleNew = audioCache.isExpired(getCurrentFileUri());
				if (isVisible != isVisibleNew) {
					deleteItem.setVisible(isVisibleNew);
					menuChange = true;
				}
			}
		} else {
			// hide download related menu items since cache not available
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuChange = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuChange = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuChange = true;
			}
		}
		// invalidate menu when item change
		if (menuChange) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String timeString) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(timeString);
		}
	}

	private void updatePlaybackUi() {

		// update views
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null) {
				// Changes to UI are needed when a track needs to displayed that
				// is different than the one the service is playing
				boolean matchedPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist())
						&& audioService.currentTrackIndex == trackIndex;

				// Live service values are used only for the shown track with a known duration.
				// Otherwise the bar shows the cached position, or 0.
				if (audioService.isPrepared() && matchedPlaylist) {
					seekBar.setMax(audioService.getDuration());

					int position = audioService.getCurrentPosition();

					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration > 0) {
						setTotalTime(TimeFormatter.formatTime(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// also start the seek bar updater
						seekBar.postDelayed(positionUpdater, 1000);
					}
				} else {
					// restore from cache

					AudioItem item = null;
					if (playlist != null) {
						item = playlist.getItem(trackIndex);
					}
					if (audioCache != null && item != null) {
						// resume from prior progress (if exists)
						int savedPosition = audioCache.getInt(item.fileUri);
						if (savedPosition > 0) {
							seekBar.setProgress(savedPosition);
							setCurrentTime(TimeFormatter.formatTime(savedPosition));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					} else {
						seekBar.setProgress(0);
					}
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// seek the service only when it plays the shown track
						if (fromUser && audioService != null) {
							boolean matchedPlaylist = playlist != null
									&& playlist.isSamePlaylist(audioService.getCurrentPlaylist())
									&& audioService.currentTrackIndex == trackIndex;
							if (matchedPlaylist) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatTime(progress));

							// update position saved in cache
							if (audioCache != null) {
								audioCache.putInt(getCurrentFileUri(), progress);
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// The pause button shows only when the service is playing the shown track.
				updatePlayPauseButtons(audioService.isPlaying() && matchedPlaylist);
			}
		}
	}

	/**
	 * Moves the bar from the service position while playing or paused. It reposts itself every
	 * 1000 ms only while playing, so the loop ends on pause or stop.
	 */
	private final class ProgressUpdater implements Runnable {
		@Override
		public final void run() {
			// only while playing or paused
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				// matches playlist to service playlist
				boolean matchedPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist())
						&& audioService.currentTrackIndex == trackIndex;

				// check if showing audio item
				if (matchedPlaylist) {
					// set current time & seek position
					int position = audioService.getCurrentPosition();

					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// repeat the updater if playing
				if (audioService.isPlaying()) {
					seekBar.postDelayed(positionUpdater, 1000);
				}
			}
		}
	}

	private void resetProgress() {
		// reset progress back to zero
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Blinking starts only once the time label has been looked up through setCurrentTime.
	 */
	private void startBlinking() {
		if (blinker != null) {
			if (timeCurrent != null) {
				blinker.start();
				timeCurrent.setVisibility(View.VISIBLE);
			}
		}
	}

	private void stopBlinking() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	// runs without a timer by simply re-posting this handler
	private Runnable positionUpdater = new ProgressUpdater();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initialize
		setToolbarTitle(R.string.Podcast16223_activity_title);

		// get button references and set listeners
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

		// get the episodeId
		if (this.episodeId == -1) {
			// The activity id is resolved only once, while still -1.
			this.episodeId = AppResources.getActivityId(this, "com.mivorio.dev137436.app218649.Podcast16223");
		}

		// restore the track
		if (savedInstanceState != null) {
			// The restored index is rendered by onStart once the playlist is loaded.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int i = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast16223_PlaylistManager.getLoadedPlaylist();

				showTrack(i);
			}
		}

		// show banner ads on layout
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// volume keys control music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// apply colors
		applyColors(-1);
	}

	/**
	 * Download, cancel and stream entries are offered only for downloadable items for which
	 * isExpired is false. Pause and stop require the service to be on the shown track. Rewind
	 * requires progress above 0. Delete requires isExpired to be true.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCache != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isDownloadable() && !audioCache.isExpired(getCurrentFileUri())) {
					// local scope
					{
						// check if single-item downloads allowed
						if (Podcast16223_Episode.downloadAllowed) {
							// check if download or stream
							if (canDownload(getCurrentFileUri())) {
								Podcast16223_Episode.addMenuItem(menu, DOWNLOAD_AND_PLAY_ON_CLICK,
										R.string.audio_context_menu_download_and_play);
								Podcast16223_Episode.addMenuItem(menu, DOWNLOAD_ON_CLICK,
										R.string.audio_context_menu_download);
							}
						}
						// check if allow cancel
						if (this.isQueuedOrDownloading(this.getCurrentFileUri())) {
							Podcast16223_Episode.addMenuItem(menu, CANCEL_DOWNLOAD,
									R.string.audio_context_menu_cancel_download);
						}
					}
					// local scope
					{
						// offer streaming only when not already streaming, downloading or playing
						String fileUri = getCurrentFileUri();
						CacheState itemType;
						boolean notStreamingYet = audioCache != null
								&& ((itemType = audioCache.getItemType(fileUri)) != CacheState.STREAMING
										&& itemType != CacheState.DOWNLOADING && itemType != CacheState.DOWNLOADED
										&& itemType != CacheState.PLAYING && itemType != CacheState.PAUSED);

						if (notStreamingYet) {
							Podcast16223_Episode.addMenuItem(menu, PLAY_ON_CLICK_AS_STREAM,
									R.string.audio_context_menu_stream);
						}
					}
					// isCurrentTrackActive is true only with a bound service, so audioService is
					// non-null past this check.
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						Podcast16223_Episode.addMenuItem(menu, PAUSE_ON_CONTEXT,
								R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						Podcast16223_Episode.addMenuItem(menu, STOP_ON_CONTEXT,
								R.string.audio_context_menu_stop);
					}
				} else {
					if (audioService != null) {
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							Podcast16223_Episode.addMenuItem(menu, PLAY_ON_CLICK,
									R.string.audio_context_menu_play);
						}
						if (isCurrentTrackActive() && audioService.isPlaying()) {
							Podcast16223_Episode.addMenuItem(menu, PAUSE_ON_CONTEXT,
									R.string.audio_context_menu_pause);
						}
						if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
							Podcast16223_Episode.addMenuItem(menu, STOP_ON_CONTEXT,
									R.string.audio_context_menu_stop);
						}
					} else {
						// no service
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							Podcast16223_Episode.addMenuItem(menu, PLAY_ON_CLICK,
									R.string.audio_context_menu_play);
						}
					}
				}

				// do not present rewind if nothing to rewind
				if (seekBar != null && seekBar.getProgress() > 0) {
					Podcast16223_Episode.addMenuItem(menu, REWIND_ON_CONTEXT,
							R.string.audio_context_menu_rewind);
				}

				// present delete
				if (audioCache.isExpired(getCurrentFileUri())) {
					Podcast16223_Episode.addMenuItem(menu, DELETE, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Adds an entry only if its id is not already present, so overlapping conditions never
	 * duplicate an entry.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int title) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, title);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Create the menu from Android menu.xml file
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// find the items
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// show share if allowed
		if (showShare) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// hide it (allows app without sharing to use same layout xml file)
			menu.removeItem(R.id.share);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, true);
		return result;
	}

	/**
	 * Falls back to cache-service intents when the cache is not bound, so download and delete
	 * still work before binding completes. Cancel needs a bound cache.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem selectedItem) {
		// Handle item selection
		switch (selectedItem.getItemId()) {
		case PAUSE_ON_CONTEXT:
			// pause this episode (if playing)
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			return true;
		case STOP_ON_CONTEXT:
			// stop playback
			if (isPlaylistActive()) {
				Intent stopIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;
		case REWIND_ON_CONTEXT:
			// rewind to the start
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				// update progress saved in cache
				if (audioCache != null && playlist != null) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null) {
						audioCache.putInt(item.fileUri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case PLAY_ON_CLICK:
			// start audio service to play
			playEpisode(playerType);
			// analytics
			getActivityTitleForAnalytics();
			return true;
		case PLAY_ON_CLICK_AS_STREAM:
			// start audio service to play
			playEpisode(PlayerType.STREAM);
			// analytics
			getActivityTitleForAnalytics();
			return true;
		case DELETE:
			// delete from cache
			if (audioCache != null) {
				audioCache.deleteItem(getCurrentFileUri());
			} else {
				Intent deleteIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				// extras here
				deleteIntent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUri());
				startService(deleteIntent);
			}
			return true;
		case DOWNLOAD_AND_PLAY_ON_CLICK:
			// download via audio cache and autoplay after complete
			if (audioCache != null) {
				audioCache.download(getCurrentFileUri(), false, true);
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				// extras here
				downloadIntent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUri());
				// indicate autoplay
				downloadIntent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", true);
				startService(downloadIntent);
			}

			// analytics
			getActivityTitleForAnalytics();
			return true;
		case DOWNLOAD_ON_CLICK:
			// download via audio cache
			if (audioCache != null) {
				audioCache.download(getCurrentFileUri(), false, false);
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				// extras here
				downloadIntent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUri());
				// indicate not autoplay
				downloadIntent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;
		case CANCEL_DOWNLOAD:
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentFileUri());
			}
			return true;
		default:
			return super.onContextItemSelected(selectedItem);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// go to the current track (if playlist)
			if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				// A current index of -1 means no track is current, and a toast is shown instead.
				if (currentIndex != -1) {
					showTrack(currentIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.preferences:
			// show preference activity
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		case R.id.stop:
			// stop playback
			if (isPlaylistActive()) {
				Intent stopIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;
		case R.id.rewind:
			// rewind to the start
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				// update progress saved in cache
				if (audioCache != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCache.putInt(currentItem.fileUri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case R.id.download:
			// download via audio cache
			if (audioCache != null) {
				audioCache.download(getCurrentFileUri(), false, false);
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				// extras here
				downloadIntent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUri());
				// indicate not autoplay
				downloadIntent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;
		case R.id.cancel_download:
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentFileUri());
			}
			return true;
		case R.id.delete:
			// delete from cache
			if (audioCache != null) {
				audioCache.deleteItem(getCurrentFileUri());
			} else {
				Intent deleteIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				// extras here
				deleteIntent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUri());
				startService(deleteIntent);
			}
			return true;
		// The shared text is "title (artist, album, date) url", with absent parts and their commas
		// dropped. For example, title Ep 5 with only artist A gives "Ep 5 (A) url". Without a
		// playlist the app title is shared. With a playlist but no item, the text is empty.
		case R.id.share: {
			String description = "";
			String appName = getTitle().toString();
			if(playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if(audioItem != null) {
					String title = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String date = audioItem.pubDate;
					boolean hasArtists = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = date != null && date.length() > 0;
					// format as "<episode title> (Artist[, Album][, Date])"
					if(hasArtists || hasAlbum || hasDate) {
						description = title + " (";
						if(hasArtists) {
							description += artist;
							if(hasAlbum) {
								description += ", " + album;
							}
							if(hasDate) {
								Date itemDate = DateParser.parse(date);
								if(itemDate != null) {
									description += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if(hasAlbum) {
							description += album;
							if(hasDate) {
								Date itemDate = DateParser.parse(date);
								if(itemDate != null) {
									description += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if(hasDate) {
							Date itemDate = DateParser.parse(date);
							if(itemDate != null) {
								description += DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						description += ")";
						// add track as URL
						description += " " + audioItem.fileUri;
					} else {
						// add track as URL
						description = title + " " + audioItem.fileUri;
					}
				}
			} else {
				description = appName;
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT,
					this.getString(R.string.listening_to, description));
			startActivity(sendIntent);
		}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// enable/disable goto current track
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistMatch = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				boolean currentTrackValid = currentTrackIndex != -1;
				boolean differentTrackPlaying = currentTrackIndex != trackIndex;
				boolean anotherTrackPlaying = playlistMatch && currentTrackValid && differentTrackPlaying;
				gotoTrackItem.setVisible(anotherTrackPlaying);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		// show/hide download menu items based on state of downloads
		if (Podcast16223_Episode.downloadAllowed && audioCache != null && playlist != null) {
			String fileUri = getCurrentFileUri();
			boolean downloadable = false;
			// get the item
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// pre-process some things
				boolean isDownloadable = item.isDownloadable();
				boolean isExpired = audioCache.isExpired(getCurrentFileUri());
				downloadable = isDownloadable && !isExpired;
			}

			// show/hide download item
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && canDownload(fileUri));
			}
			// show/hide cancel download item
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileUri));
			}
			// show/hide delete item
			if (deleteItem != null) {
				// The flag tested here before excluded stored files, so Delete never showed.
				deleteItem.setVisible(audioCache.isExpired(getCurrentFileUri()));
			}
		} else {
			// hide download related menu items since cache not available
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
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls in onStart see the new TRACK_INDEX. The playlist
		// is replaced only when the manager has one loaded.
		if (intent != null) {
			setIntent(intent);
			Playlist loadedPlaylist = Podcast16223_PlaylistManager.getLoadedPlaylist();
			if (loadedPlaylist != null) {
				playlist = loadedPlaylist;
			}
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				showTrack(newTrackIndex);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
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
		// persist the track
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// load the playlist
		if (playlist == null) {
			playlist = Podcast16223_PlaylistManager.getLoadedPlaylist();
			playlist = Podcast16223_PlaylistManager.getLoadedPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						showTrack(newTrackIndex);
					}
				}
			}
		}

		// player type from preferences
		playerType = PodcastPreferences.getDefaultPlayerType(this);

		// bind the audio service
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// bind the cache service
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			bindService(new Intent("com.mivorio.dev137436.app218649.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// register receivers
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app218649.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app218649.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app218649.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app218649.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218649.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436.app218649.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev137436.app218649.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app218649.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				registerReceiver(downloadReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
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
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}

		// update ui
		updatePlaybackUi();
	}

	/**
	 * The manifest is saved under the same name that requestCache loaded. If the cache is not
	 * bound, the save goes through an intent.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// save the cache manifest
		if (audioCache != null) {
			audioCache.saveCache(MANIFEST_NAME);
		} else {
			Intent saveIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra("com.mivorio.dev137436.app218649.extra.FILENAME", MANIFEST_NAME);
			startService(saveIntent);
		}

		// unbind services
		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCache = null;
		}

		// unregister receivers
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cleared so the next start looks the views up afresh.
		statusText = null;
		seekBar = null;
	}

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// music controls
		if (color != -1) {
			// get the layout
			this.themeColor = color;
			LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicLayout != null) {
				musicLayout.setBackgroundColor(themeColor);
			}
			// get the layout
			LinearLayout trackLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (trackLayout != null) {
				trackLayout.setBackgroundColor(themeColor);
			}
		}

		applyColors(textColor);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast16223_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


    /**
     * One checker instance is shared across all instances of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Handles service broadcasts while the screen is started, since it is registered in onStart
     * and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED".equals(action)) {
                // get the passed in state change
                String stateString = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.STATE");
                // get the player type
                int type = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev137436.app218649.extra.CURRENT_ITEM");

                // check player type
                if (type == 2 && playlist != null && item != null) {
                    // check if this track is being played
                    if (playlist.getCurrentIndex() != trackIndex ||
                            !item.isSameTrack(playlist.getCurrentItem())) {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startBlinking();
                        return;
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                    return;
                }

                // update buttons
                PlaybackState state = PlaybackState.valueOf(stateString);
                boolean playerIsPlaying = state == PlaybackState.Playing;
                updatePlayPauseButtons(playerIsPlaying);

                if (state == PlaybackState.Playing) {
                    // update UI - needed if going between playing tracks from
                    // different playlists
                    updatePlaybackUi();

                    // update blinking timer display
                    startBlinking();
                    // get resolved cache
                    CacheState cacheState = resolveCacheState(getCurrentFileUri(), CacheState.PLAYING);
                    showCacheStatus(cacheState);
                } else if (state == PlaybackState.Paused) {
                    // update blinking timer display
                    stopBlinking();
                    showCacheStatus(CacheState.PAUSED);
                } else if (state == PlaybackState.Stopped) {
                    resetProgress();
                    // update blinking timer display
                    startBlinking();
                    // get resolved cache
                    CacheState cacheState = resolveCacheState(getCurrentFileUri(), CacheState.STOPPED);
                    showCacheStatus(cacheState);
                } else if (state == PlaybackState.Preparing) {
                    // update blinking timer display
                    startBlinking();
                    // display buffering state for the track displayed
                    if (playlist != null) {
                        // get the audioItem associated with the track index
                        // displayed
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            // is downloadable
                            if (trackItem.isDownloadable()) {
                                boolean expired = audioCache != null ? audioCache.isExpired(trackItem.fileUri) : false;
                                if (!expired) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                // update goto current track item (in case it is now
                // visible)
                if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
                    updateGotoTrackItem();
                }
            } else if ("com.mivorio.dev137436.app218649.broadcast.POSITION_CHANGED".equals(action)) {
                // update scrubber and time
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILE");
                if (isCurrentFile(fileUri)) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.SEEK_POSITION", 0);

                    // update progress
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    // update cache value
                    if (audioCache != null) {
                        audioCache.putInt(fileUri, position);
                    }
                }

            } else if ("com.mivorio.dev137436.app218649.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // not handled in this activity
            } else if ("com.mivorio.dev137436.app218649.broadcast.TRACK_CHANGED".equals(action)) {
                // track changed broadcast
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", -1);
                // Re-rendering is skipped when the service reports the index already shown.
                // Only tracks of this screen's playlist, played by this player type, are followed.
                if (newTrackIndex != trackIndex && isPlaylistActive() && audioService.getPlayerType() == 2) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev137436.app218649.broadcast.ERROR".equals(action)) {
                // an error was set in the audio service
                if (audioService != null) {
                    // display status
                    showCacheStatus(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts only when the FROM_URI or FILE extra equals the shown track's
     * URL. An empty URI never matches.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.LOADED".equals(action)) {
                // fileName passed into audioCache.requestCache
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILENAME");
                // update menu items if manifest name match
                if (fileName != null && fileName.equals(MANIFEST_NAME)) {
                    // update the menu
                    updateDownloadMenuItems();
                }
            }
            // download started
            else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // FROM_URI for the file
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
                // check if matches
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    // update the menu
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev137436.app218649.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
                // check if matches
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    // hide progress bar
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    // update the menu
                    updateDownloadMenuItems();

                    // set the cache state before starting playback
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
                    // The service's position counts only while it is on this file (else -1: only the state
                    // changes); the start position saved before the download stays, and PLAY starts there.
                    if (autoplay) {
                        // build play intent
                        Intent playIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        // show playing status
                        showCacheStatus(CacheState.PLAYING);
                        // cache the playing status
                        if (audioCache != null && playlist != null) {
                            int position = (audioService != null && fileUri.equals(audioService.getCurrentItem().fileUri)) ? audioService.getCurrentPosition() : -1;
                            if (position != -1) {
                                // save the position in the cache with playing
                                // status
                                audioCache.putIntWithType(fileUri, position, CacheState.PLAYING);
                            } else {
                                audioCache.putItemType(fileUri, CacheState.PLAYING);
                            }
                        }

                        // send the track index to play
                        playIntent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);

                        // add an intent for player type
                        playIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);

                        // play
                        startAudioService(playIntent);
                    } else {
                        // show status
                        showCacheStatus(CacheState.DOWNLOADED);
                        // cache the downloaded status preserving progress.
                        if (audioCache != null && playlist != null) {
                            // The same position rule applies to the DOWNLOADED type: -1 means the
                            // service is not on this file, and only the type is updated.
                            int position = (audioService != null && fileUri.equals(audioService.getCurrentItem().fileUri)) ? audioService.getCurrentPosition() : -1;
                            if (position != -1) {
                                // save the position in the cache with downloaded
                                // status
                                audioCache.putIntWithType(fileUri, position, CacheState.DOWNLOADED);
                            } else {
                                audioCache.putItemType(fileUri, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
                // check if matches
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    // show the message and reset after delay
                    setStatusText(context.getString(R.string.status_deleted));
                    // delay the display of actual status
                    if (handler != null) {
                        // The "deleted" text stays for 4500 ms, then the real status is shown.
                        // Playback state takes priority over the cache state when the service is
                        // bound.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                // show the current playback or cache status
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheState.PAUSED);
                                    } else {
                                        if (audioCache != null) {
                                            showCacheStatus(audioCache.getItemType(getCurrentFileUri()));
                                        }
                                    }
                                } else {
                                    if (audioCache != null) {
                                        showCacheStatus(audioCache.getItemType(getCurrentFileUri()));
                                    }
                                }

                                // update the menu
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    // display message
                    Toast.makeText(Podcast16223_Episode.this, context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
                // check if matches
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    // show cancelled
                    showCacheStatus(CacheState.CANCELLED);
                    // update the menu
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
                // check if matches
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    // get error message if available
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // set status text
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheState.ERROR);
                    }

                    // update the menu
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILE");
                // check if matches
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    // get status
                    String statusStr = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.STATUS");
                    if (statusStr != null) {
                        // track status string
                        CacheState status = CacheState.valueOf(statusStr);
                        // set the resource string
                        showCacheStatus(status);

                        // update the menu
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Shows download progress for the shown track only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218649.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // FROM_URI for the file
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
                // check if matches
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    // bytes downloaded report by service
                    long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app218649.extra.PROGRESS_BYTES", 0);
                    // content size reported by service
                    long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app218649.extra.TOTAL_BYTES", 0);

                    // display progress
                    if (totalBytes > 0) {
                        // display progress
                        String str = context.getString(R.string.downloading_x_of_y_bytesize);
                        str = TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes, str);
                        setStatusText(str);

                        // format
                        int intProgress = TimeFormatter.toKilobytes(progressBytes);
                        int intMax = TimeFormatter.toKilobytes(totalBytes);

                        // get progress bar ref
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        // set progress on the control
                        if (downloadProgress != null) {
                            // set max and progress
                            downloadProgress.setMax(intMax);
                            downloadProgress.setProgress(intProgress);
                            // show/hide progress
                            downloadProgress.setVisibility(intProgress < intMax ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // display number bytes (octets)
                        String str = context.getString(R.string.downloading_x_bytesize);
                        str = TimeFormatter.formatDownloadBytes(context, progressBytes, str);
                        setStatusText(str);
                    }

                    // update the menu
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev137436.app218649.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
                // check if matches
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    // show cancelled
                    showCacheStatus(CacheState.CANCELLED);

                    // hide progress bar
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    // update the menu
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev137436.app218649.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
                // check if matches
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    // get error message if available
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // set status text
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheState.ERROR);
                    }
                    // hide progress bar
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    // update the menu
                    updateDownloadMenuItems();
                }
            }
        }
    }
}
