package com.mivorio.dev137436.app218649;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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

import java.util.Date;

/**
 * The Class Podcast16227_Episode.
 */
public class Podcast16227_Episode extends MivorioActivity 
{
	/*
	 * Inner Classes
	 */

	/**
	 * The Class AudioServiceReceiver.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Keeps the controls in step with the audio service. A STATE_CHANGED applies only when it
		 * is for player type 2, this screen's track is the playlist's current one, and the
		 * broadcast item is that same item. Any other state change resets this screen to idle.
		 */
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			if("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED".equals(action))
			{	
				// The STATE extra must name a PlaybackState constant. PlaybackState.valueOf below
				// throws on an unknown name and on null.
				String stateChange = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.STATE");
				// Without the extra the type defaults to 0, so the broadcast is treated as another
				// track's change and takes the else branch.
				int tempPlayerType = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app218649.extra.CURRENT_ITEM");

				// If this is the current track of our playlist...
				if(tempPlayerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameTrack(playlist.getCurrentItem()))
				{
					// Set the button state.
					PlaybackState playbackState = PlaybackState.valueOf(stateChange);
					boolean isPlaying = (playbackState == PlaybackState.Playing);
					setPlaybackControls(isPlaying);

					// If we're playing...
					if(isPlaying)
					{
						// Get any starting position information.
						refreshPlaybackUi();
						startProgressTicker();
						// The cache's own state is shown; PLAYING is used only when the cache
						// reports NONE or is not bound.
						showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
					}
					else if(playbackState == PlaybackState.Paused)
					{
						// Paused stops the blink task, while Playing, Stopped and Preparing start
						// it. startProgressTicker also makes the current time visible.
						stopProgressTicker();
						showCacheStatus(CacheItem.CacheState.PAUSED);
					}
					else if(playbackState == PlaybackState.Stopped)
					{
						resetProgress();
						startProgressTicker();
						showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
					}
					else if(playbackState == PlaybackState.Preparing)
					{
						startProgressTicker();
						if(playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							// Display "Buffering..." unless the cache reports the item.
							if(item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.isExpired(item.fileUri)))
								setStatusMessage(getString(R.string.buffering));
						}
					}

					// Rebuild options if we switched items.
					if(playbackState == PlaybackState.Playing)
						updateGotoMenuItem();
				}
				else
				{
					// If this track is not the one playing, reset the progress and the controls.
					resetProgress();
					// Controls show play and the ticker restarts, whatever state the other track
					// entered.
					setPlaybackControls(false);
					startProgressTicker();
				}
			}
			else if("com.mivorio.dev137436.app218649.broadcast.POSITION_CHANGED".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILE");
				// Only broadcasts for this screen's non-empty file move the bar. Every accepted
				// position is also stored under that file in the cache, so leaving and returning
				// restores it.
				if(isCurrentFile(file))
				{
					// Update the slider position.
					int position = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.SEEK_POSITION", 0);
					if(getSeekBar() != null)
					{
						// getSeekBar() has just filled the field, so seekBar is non-null here.
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}

					// If we have a position tracker...save it.
					if(audioCacheService != null)
						audioCacheService.putInt(file, position);
				}
			}
			else if("com.mivorio.dev137436.app218649.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Now playing text is not shown on this screen.
			}
			else if("com.mivorio.dev137436.app218649.broadcast.TRACK_CHANGED".equals(action))
			{
				// A missing extra gives -1, which differs from any loaded index. loadTrack then
				// leaves everything unchanged unless the playlist returns an item for -1.
				int newIndex = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", -1);
				if(newIndex != trackIndex && isPlaylistActive())
					loadTrack(newIndex);
			}
			else if("com.mivorio.dev137436.app218649.broadcast.ERROR".equals(action))
			{
				// The error state is shown only while the audio service is bound.
				if(audioService != null)
					showCacheStatus(CacheItem.CacheState.ERROR);
			}
		}
	}

	/**
	 * The Class FileDownloaderReceiver.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Each branch acts only when FROM_URI is non-empty and equals this screen's file;
		 * downloads of other episodes are ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			if("com.mivorio.dev137436.app218649.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					long progress = intent.getLongExtra("com.mivorio.dev137436.app218649.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev137436.app218649.extra.TOTAL_BYTES", 0);
					// A total of 0 or less means the size is unknown. Only the byte count is
					// shown, and the progress bar is left as it is.
					if(total > 0)
					{
						String message = TimeFormatter.formatDownloadProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(message);

						if(downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if(downloadProgress != null)
						{
							// Both byte counts go through the same scaling because ProgressBar
							// takes ints while the counts are longs; max and progress must stay on
							// one scale.
							int intProgress = TimeFormatter.toKilobytes(progress);
							int intTotal = TimeFormatter.toKilobytes(total);
							downloadProgress.setMax(intTotal);
							downloadProgress.setProgress(intProgress);
							// The bar hides once progress reaches the total. For example, scaled
							// 100 of 100 gives GONE, while 40 of 100 stays VISIBLE.
							int visibility = intProgress < intTotal ? View.VISIBLE : View.GONE;
							downloadProgress.setVisibility(visibility);
						}
					}
					else
					{
						setStatusMessage(TimeFormatter.formatDownloadBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					// This runs on every progress broadcast; updateDownloadMenuItems rebuilds the
					// menu only when a visibility flips.
					updateDownloadMenuItems();
				}
			}
			else if("com.mivorio.dev137436.app218649.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					if(downloadProgress == null)
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					if(downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);
					updateDownloadMenuItems();
				}
			}
			else if("com.mivorio.dev137436.app218649.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0)
					{
						String message = context.getString(R.string.error_message, errorMessage);
						setStatusMessage(message);
					}
					else
					{
						showCacheStatus(CacheItem.CacheState.ERROR);
					}

					if(downloadProgress == null)
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					if(downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);
					updateDownloadMenuItems();
				}
			}
		}
	}

	/**
	 * The Class AudioCacheServiceReceiver.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			// Only a load of this screen's cache file changes the menu.
			if("com.mivorio.dev137436.app218649.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILENAME");
				if(filename != null && filename.equals(AUDIO_CACHE_FILENAME))
				{
					updateDownloadMenuItems();
				}
			}
			else if("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					updateDownloadMenuItems();
				}
			}
			else if("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app218649.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					if(downloadProgress == null)
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					if(downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);

					updateDownloadMenuItems();

					// AUTOPLAY defaults to false, so a broadcast without it only marks the file
					// downloaded.
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);

					// If we are in autoplay mode...
					if(autoplay)
					{
						// Hop to playback.
						Intent serviceIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						showCacheStatus(CacheItem.CacheState.PLAYING);
						if(audioCacheService != null && playlist != null)
						{
							// Record the state, and the current position if there is one.
							int recordPosition = (audioService != null && fromUri.equals(audioService.getCurrentItem().fileUri)) ? audioService.getCurrentPosition() : -1;
							// The service's position counts only while it is on this file (else -1: only the state
							// changes); the start position saved before the download stays, and PLAY starts there.
							if(recordPosition == -1)
								audioCacheService.putItemType(fromUri, CacheItem.CacheState.PLAYING);
							else
								audioCacheService.putIntWithType(fromUri, recordPosition, CacheItem.CacheState.PLAYING);
						}

						// Send messages for what to play and who to use for playback.
						serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
						startPlayback(serviceIntent);
					}
					else
					{
						showCacheStatus(CacheItem.CacheState.DOWNLOADED);
						if(audioCacheService != null && playlist != null)
						{
							// Record the state, and the current position if there is one.
							int recordPosition = (audioService != null && fromUri.equals(audioService.getCurrentItem().fileUri)) ? audioService.getCurrentPosition() : -1;
							if(recordPosition == -1)
								audioCacheService.putItemType(fromUri, CacheItem.CacheState.DOWNLOADED);
							else
								audioCacheService.putIntWithType(fromUri, recordPosition, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if("com.mivorio.dev137436.app218649.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					setStatusMessage(context.getString(R.string.status_deleted));
					// The deleted message stays for 4.5 seconds. The runnable reads the services
					// when it runs, not now. Playing and paused come from the service as a whole;
					// otherwise the cache's state for the current file is shown.
					if(uiHandler != null)
					{
						// After 4.5 seconds, revert back to old status.
						uiHandler.postDelayed(new Runnable(){@Override public void run()
						{
							if(audioService != null)
							{
								if(audioService.isPlaying())
									showCacheStatus(CacheItem.CacheState.PLAYING);
								else if(audioService.isPaused())
									showCacheStatus(CacheItem.CacheState.PAUSED);
								else if(audioCacheService != null)
									showCacheStatus(audioCacheService.getItemType(getCurrentFileUri()));
							}
							else if(audioCacheService != null)
							{
								showCacheStatus(audioCacheService.getItemType(getCurrentFileUri()));
							}
							updateDownloadMenuItems();
						}}, 4500);
					}
					Toast.makeText(Podcast16227_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if("com.mivorio.dev137436.app218649.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			}
			else if("com.mivorio.dev137436.app218649.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0)
					{
						String message = context.getString(R.string.error_message, errorMessage);
						setStatusMessage(message);
					}
					else
					{
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					updateDownloadMenuItems();
				}
			}
			else if("com.mivorio.dev137436.app218649.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// This action carries the file in FILE rather than FROM_URI.
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILE");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					String state = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.STATUS");
					if(state != null)
					{
						// The STATUS string must name a CacheState constant; valueOf throws on any
						// other name.
						CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(state);
						showCacheStatus(cacheState);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}
	
	/*
	 * Private Members
	 */

	// Constants
	private final static String AUDIO_CACHE_FILENAME = "Podcast16227_cache.dat";
	/**
	 * This is static, so it is shared by every instance. It gates the download entries of the
	 * context menu and the download, cancel and delete items of the options menu.
	 */
	private static boolean downloadsEnabled = true;

	// Context menu item ids
	private final static int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Context menu ids run from 11 to 19 and must stay distinct. onContextItemSelected passes any
	 * other id to the superclass.
	 */
	private final static int CONTEXT_MENU_DOWNLOAD = 12;
	private final static int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private final static int CONTEXT_MENU_STREAM = 14;
	private final static int CONTEXT_MENU_PLAY = 15;
	private final static int CONTEXT_MENU_PAUSE = 16;
	private final static int CONTEXT_MENU_STOP = 17;
	private final static int CONTEXT_MENU_REWIND = 18;
	private final static int CONTEXT_MENU_DELETE = 19;
	
	// Preferences
	private static ParentChecker parentReachability = new ParentChecker();

	// Services
	private AudioService audioService;
	/**
	 * audioBound is true only between onServiceConnected and onStop or a disconnect.
	 * audioBindRequested is set before bindService so onStart does not bind twice, and onStop
	 * clears it together with audioBound.
	 */
	private boolean audioBound;
	private boolean audioBindRequested;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * The cache pair follows the same rules as the audio pair above.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;

	// Asynchronous UI
	private final Handler uiHandler = new Handler();
	
	// UI Members
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusView;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private View buttonsView;
	private ProgressBar downloadProgress;

	// App resources
	private int toolbarColor;
	/**
	 * Flipped on each blink, so consecutive runs alternate the current time between shown and
	 * hidden.
	 */
	private boolean blinkVisible;
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	// Combined resources
	int activityId = -1;

	// Persistent fields
	private int trackIndex = -1;

	// Options
	private boolean showShareOption = true;

	// Userspace Members
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	
	// Colors
	private int tintColor = 0xDFFFFFFF;

	// Blinks the current time view.
	private BlinkTask blinker = new BlinkTask(new Runnable()
	{
		// Run repeatedly by BlinkTask; it does nothing until currentTimeView has been looked up.
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				if(blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The audio service connection.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Reconciles this screen's playlist with the service's. The same playlist adopts the
		// service's instance, so both share its current index and state. A different one replaces
		// the service's only while the service is not Preparing, Playing or Paused. An empty or
		// missing service playlist is always replaced. Without a local playlist, the service's is
		// adopted only for player type 2 and a matching activity class.
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1)
		{
			// Bind to the service.
			audioService = (AudioService)((ServiceBinder)arg1).serviceReference.get();
			// service.get() can return null; then nothing is marked bound and the rest is skipped.
			if(audioService != null)
			{
				audioBound = true;
				// This runs before the playlist below is reconciled, so it compares the service
				// against this screen's playlist as it stood.
				refreshPlaybackUi();

				if(playlist != null)
				{
					// Get the current service's playlist.
					Playlist servicePlaylist = audioService.getCurrentPlaylist();
					if(servicePlaylist != null && servicePlaylist.size() != 0)
					{
						// If this is the same playlist...
						if(playlist.isSamePlaylist(servicePlaylist))
						{
							// We're good.
							playlist = servicePlaylist;
						}
						else
						{
							// If the service is not busy with its playlist, hand it ours.
							if(servicePlaylist.playbackState != PlaybackState.Preparing && servicePlaylist.playbackState != PlaybackState.Playing && servicePlaylist.playbackState != PlaybackState.Paused)
							{
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					}
					else
					{
						// Set the new playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Menu visibility depends on the playlist just settled, so the options menu is
					// rebuilt.
					supportInvalidateOptionsMenu();

					// If we are set to same index and "Paused", stop the ticker when we refresh UI.
					if(audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == PlaybackState.Paused)
					{
						AudioItem playlistItem = playlist.getCurrentItem();
						AudioItem serviceItem = audioService.getCurrentItem();
						if(playlistItem != null && playlistItem.isSameTrack(serviceItem))
							stopProgressTicker();
					}
				}
				else
				{
					// Only attempt to bind if there is a playlist available.
					Playlist servicePlaylist = audioService.getCurrentPlaylist();
					if(servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
					{
						// Only bind if this context is the same.
						String thisActivityName = getClass().getName();
						// The name matches either exactly or by containing activityClassFragment.
						// String.contains throws on a null argument, so classNameFragment must
						// be set whenever the full name differs.
						if(thisActivityName.equals(servicePlaylist.ownerClassName) || thisActivityName.contains(servicePlaylist.classNameFragment))
						{
							// Set our playlist to the same as the service's playlist.
							playlist = servicePlaylist;
							// loadTrack sets trackIndex only if the service's current index yields
							// an item.
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * Refresh playback ui.
	 */
	private void refreshPlaybackUi()
	{
		// Look up the seekbar.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		// Set the seekbar max and position based on the service duration position.
		if(seekBar != null && audioService != null)
		{
			boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
			boolean isSameIndex = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
			if(audioService.isPrepared() && isSameIndex)
			{
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getCurrentPosition();
				if(position > 0)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				if(duration > 0)
				{
					String formattedDuration = TimeFormatter.formatTime(duration);
					setTotalTime(formattedDuration);
				}
				else
				{
					setTotalTime("0:00");
				}

				// Starts the one-second tick chain; progressRunnable reposts itself while the
				// service is playing.
				if(audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
			}
			else
			{
				AudioItem item = null;
				if(playlist != null)
					item = playlist.getItem(trackIndex);
				if(audioCacheService != null && item != null)
				{
					int position = audioCacheService.getInt(item.fileUri);
					if(position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					// Without a cache or item only the bar is zeroed; the time text is left as it
					// was.
					seekBar.setProgress(0);
				}
			}

			// Track when the user seeks.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags are acted on; the setProgress calls from ticks and
					// broadcasts also arrive here with fromUser false. The service seeks only when
					// it holds this track, but the position is always stored for the file and kept
					// on the bar, so the next play sends it as SEEK_TO through getSeekPosition.
					if(fromUser && audioService != null)
					{
						boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
						boolean isSameIndex = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
						if(isSameIndex)
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
						if(audioCacheService != null)
							audioCacheService.putInt(getCurrentFileUri(), progress);
					}
				}
			});

			// Show play or pause depending on whether this track is playing.
			boolean tempIsPlaying = audioService.isPlaying() && isSameIndex;
			// Play/pause reflects this track only, so a service playing another track shows play.
			setPlaybackControls(tempIsPlaying);
		}
	}

	/**
	 * Reset progress.
	 */
	private void resetProgress() 
	{
		// Only progress and text are reset; the bar's max stays.
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Restore cached position.
	 * 
	 * @param file the item's file.
	 */
	private void restoreCachedPosition(String file) 
	{
		// See if we have a location...
		if(audioCacheService != null)
		{
			// A stored position of 0 or less resets the bar to 0:00.
			int position = audioCacheService.getInt(file);
			if(position > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatTime(position));
			}
			else if(position <= 0)
			{
				resetProgress();
			}
		}
	}

	/**
	 * Gets the seek bar position.
	 */
	private int getSeekPosition()
	{
		// Returns 0 when the layout has no seek bar, so SEEK_TO is then 0.
		int seekPosition = 0;
		if(getSeekBar() != null)
		{
			int progress = seekBar.getProgress();
			seekPosition = progress;
		}
		return seekPosition;
	}

	/**
	 * Play the audio item.
	 * 
	 * @param preferredPlayerType the preferred player type.
	 */
	private void playItem(PlayerType preferredPlayerType)
	{
		// Does nothing without a playlist or for an index the playlist rejects.
		if(playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		// Hand the playlist to the service and mark it active.
		if(audioService != null)
		{
			// The playlist is handed over first so that TRACK_INDEX in the PLAY intent refers to
			// it.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlayOnReady(true);
		}
		
		// Get the item.
		AudioItem item = playlist.getItem(trackIndex);
		if(item != null)
		{
			if(item.isLocalFile() || item.isAsset())
			{
				Intent serviceIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

				// Send messages for what to play and who to use for playback.
				serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
				// The bar position is both the SEEK_TO sent to the service and the value stored
				// for the file, so a later visit restores it through restoreCachedPosition.
				int seekPosition = getSeekPosition();
				serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", seekPosition);
				if(audioCacheService != null)
					audioCacheService.putInt(item.fileUri, seekPosition);

				showCacheStatus(CacheItem.CacheState.PLAYING);
				startPlayback(serviceIntent);
			}
			else if(!item.isLiveStream() && item.isDownloadable())
			{
				// Get a reference to the audio cache.
				if(audioCacheService != null)
				{
					// If the cache reports the item, play it.
					if(audioCacheService.isExpired(item.fileUri))
					{
						Intent serviceIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

						// Send messages for what to play and who to use for playback.
						serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", seekPosition);
						audioCacheService.putInt(item.fileUri, seekPosition);

						// If we're streaming already, maintain this status.
						if(audioService != null && isCurrentFile(audioService.getCurrentItem().fileUri) && audioService.isStreaming())
							showCacheStatus(CacheItem.CacheState.STREAMING);
						else
							showCacheStatus(CacheItem.CacheState.PLAYING);

						startPlayback(serviceIntent);
					}
					else
					{
						// Check to see if we're set to stream or download.
						if(preferredPlayerType == PlayerType.STREAM)
						{
							Intent serviceIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

							// Send messages for what to play and who to use for playback.
							serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", seekPosition);
							audioCacheService.putInt(item.fileUri, seekPosition);

							// If we're playing the item, show pause.
							if(audioService != null && isCurrentFile(audioService.getCurrentItem().fileUri) && audioService.isPlayingLocalFile())
								showCacheStatus(CacheItem.CacheState.PLAYING);
							else
								showCacheStatus(CacheItem.CacheState.STREAMING);
							startPlayback(serviceIntent);
						}
						else
						{
							// Here isStreamable means the cache holds the file in none of the
							// queued, downloading, downloaded or playing states. A second download
							// is therefore not requested for a file already in one of those
							// states.
							if(isStreamable(item.fileUri))
							{
								String fromUri = item.fileUri;
								
								// Divert to download.
								if(fromUri != null && fromUri.length() > 0)
								{
									if(StorageUtils.isExternalStorageAvailable())
									{
										audioCacheService.putInt(item.fileUri, getSeekPosition());
										// These are the same arguments the "download and play"
										// context entry uses, and that entry's fallback intent
										// sets AUTOPLAY true. A DOWNLOADED or ALREADY_IN_CACHE
										// broadcast carrying AUTOPLAY true starts playback in
										// AudioCacheServiceReceiver.
										boolean requestDownload = audioCacheService.download(fromUri, false, true);
										if(!requestDownload)
											Toast.makeText(Podcast16227_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
									else
									{
										Toast.makeText(Podcast16227_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
				}
				else
				{
					// Streamable items can be neither played nor downloaded from here until the
					// cache service is bound.
					Toast.makeText(Podcast16227_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Sets the playback controls.
	 * 
	 * @param isPlaying the state of the playback controls.
	 */
	private void setPlaybackControls(boolean isPlaying)
	{
		// Exactly one of play and pause is visible, and a tap on the buttons container does what
		// the visible button would.
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if(buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

		if(playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if(pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Gets the seek bar.
	 * 
	 * @return the seek bar
	 */
	private SeekBar getSeekBar()
	{
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Gets the current file URI.
	 * 
	 * @return the current file URI or "" if no current playlist.
	 */
	private String getCurrentFileUri()
	{
		// Without a playlist or an item at trackIndex (getItem is null, e.g. for -1) the result is
		// empty, which the length checks in isCurrentFile and the receivers never match.
		String fileUri = playlist != null && playlist.getItem(trackIndex) != null ? playlist.getItem(trackIndex).fileUri : "";
		return fileUri;
	}

	/**
	 * Checks if is streamable.
	 * 
	 * @param file the file
	 * @return true, if is streamable
	 */
	private boolean isStreamable(String file)
	{
		// Returns false when no cache is bound. Any state other than QUEUED, DOWNLOADING,
		// DOWNLOADED and PLAYING counts, including NONE, STREAMING and PAUSED.
		boolean isStreamable = false;
		if(audioCacheService != null)
		{
			CacheItem.CacheState state = audioCacheService.getItemType(file);
			if(state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
					&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING)
				isStreamable = true;
		}
		return isStreamable;
	}

	/**
	 * Resolve cache state.
	 * 
	 * @param uri the uri.
	 * @param defValue the def value.
	 * 
	 * @return the cache state.
	 */
	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState defValue)
	{
		// NONE from the cache, or no cache bound, yields defValue.
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if(audioCacheService != null)
			state = audioCacheService.getItemType(uri);
		if(state == CacheItem.CacheState.NONE)
			state = defValue;
		return state;
	}

	/**
	 * Update download menu items.
	 */
	private void updateDownloadMenuItems()
	{
		// Rebuilds the menu only when a visibility actually changes, since this runs on every
		// download progress broadcast.
		boolean rebuild = false;

		// Adjust the option menu download/cancel download item if the 
		// cache is loaded and the playlist is valid.
		if(audioCacheService != null && playlist != null)
		{
			// Determine whether to show/hide items based on status.
			String fileUri = getCurrentFileUri();
							
			// Show download item if this is streaming.
			AudioItem item = playlist.getItem(trackIndex);
			// isTrackItem means a streamable item for which isExpired reports false.
			boolean isTrackItem = item != null && item.isDownloadable() && !audioCacheService.isExpired(fileUri);
			
			// Clarify and set the download item.
			if(downloadItem != null)
			{
				boolean downloadVisible = downloadItem.isVisible();
				boolean downloadViewCheck = isTrackItem && isStreamable(fileUri);
				if(downloadVisible != downloadViewCheck)
				{
					downloadItem.setVisible(downloadViewCheck);
					rebuild = true;
				}
			}
						
			// Determine if this is currently being downloaded.
			if(cancelDownloadItem != null)
			{
				boolean cancelDownloadVisible = cancelDownloadItem.isVisible();
				boolean cancelDownloadViewCheck = isTrackItem && audioCacheService != null && audioCacheService.getItemType(fileUri) == CacheItem.CacheState.DOWNLOADING;
				if(cancelDownloadVisible != cancelDownloadViewCheck)
				{
					cancelDownloadItem.setVisible(cancelDownloadViewCheck);
					rebuild = true;
				}
			}
			
			// Determine if this is cached.
			if(deleteItem != null)
			{
				boolean deleteVisible = deleteItem.isVisible();
				// The flag tested here before excluded stored files, so Delete never showed.
				boolean deleteViewCheck = audioCacheService.isExpired(getCurrentFileUri());
				if(deleteVisible != deleteViewCheck)
				{
					deleteItem.setVisible(deleteViewCheck);
					rebuild = true;
				}
			}
		}
		else	// the audioCacheService or playlist is null
		{
			// If the download items are visible and the service is not available, hide them.
			if(downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				rebuild = true;
			}
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				rebuild = true;
			}
			
			if(deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				rebuild = true;
			}
		}

		// If we should rebuild, invalidate the options menu.
		if(rebuild)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Update goto menu item.
	 */
	private void updateGotoMenuItem()
	{
		// Only show the "Goto Current Track" menu item if the playlist is active and another track is current.
		if(gotoTrackItem != null)
		{
			// Visible only while bound, with a track loaded, on the service's playlist, and with
			// the playlist's current index on another track.
			boolean isVisible = gotoTrackItem.isVisible();
			boolean isVisibleTest = audioService != null && 
					trackIndex != -1 &&
					isPlaylistActive() && 
					(playlist == null || (playlist.getCurrentIndex() != trackIndex));
			if(isVisible != isVisibleTest)
			{
				gotoTrackItem.setVisible(isVisibleTest);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Checks if is playlist active.
	 *
	 * @return true, if is playlist active
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
	}

	/**
	 * Checks if is playing current track.
	 * 
	 * @return true, if is playing current track
	 */
	private boolean isPlayingCurrentTrack()
	{
		// Compares track indices only, so it is true for a paused or stopped service too.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Checks if is current file.
	 * 
	 * @param file the file
	 * @return true, if is current file
	 */
	private boolean isCurrentFile(String file)
	{
		return file != null && file.length() > 0 && file.equals(getCurrentFileUri());
	}

	/**
	 * Starts the current playback process.
	 * 
	 * @param serviceIntent the service intent.
	 */
	private void startPlayback(Intent serviceIntent)
	{
		// Get the item parameters and start the action.
		startService(serviceIntent);
		// The service is started before it is bound so it keeps running after onStop unbinds; a
		// service that is only bound ends with its last binding. When already bound, no new
		// onServiceConnected will arrive, so the UI is refreshed here instead.
		if(!audioBound)
		{
			audioBindRequested = true;
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}
		else
		{
			// We are already bound, refresh the playback UI.
			refreshPlaybackUi();
		}
	}

	/**
	 * Show cache status.
	 * 
	 * @param state the state.
	 */
	private void showCacheStatus(CacheItem.CacheState state)
	{
		// Get the status view.
		if(statusView == null)
			statusView = (TextView)findViewById(R.id.status_text);
		
		// If we have a status view, show the status.
		if(statusView != null)
		{
			// Don't show the stopped and ready states.
			switch(state)
			{
				// state must be non-null, since switching on a null enum reference throws
				// NullPointerException.
				case STOPPED:
				case READY:
					statusView.setText("");
					break;
				default:
					statusView.setText(state.getDisplayText(this));
					break;
			}
		}
	}


	/**
	 * Pause playback.
	 */
	private void pausePlayback()
	{
		// Acts only when the service holds this playlist and track. The cache records PAUSED
		// before the PAUSE intent is sent.
		if(audioService != null && playlist != null)
		{
			// Pause only if we're playing this track.
			if(playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && audioService.currentTrackIndex == trackIndex)
			{
				// Record the paused state.
				if(audioCacheService != null)
					audioCacheService.putItemType(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
								
				// Send a PAUSE intent.
				Intent serviceIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
		}
	}

	/**
	 * Stop progress ticker.
	 */
	private void stopProgressTicker()
	{
		if(blinker != null)
			blinker.stop();
	}

	/**
	 * Start progress ticker.
	 */
	private void startProgressTicker()
	{
		// Nothing starts until currentTimeView exists. It is first looked up in setCurrentTime, so
		// a ticker requested before any time was shown is skipped.
		if(blinker != null && currentTimeView != null)
		{
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Sets the status message.
	 * 
	 * @param message the message to set
	 */
	private void setStatusMessage(String message)
	{
		// Get the status/connect view.
		if(statusView == null)
			statusView = (TextView)findViewById(R.id.status_text);
		
		// If we have a status view, show the message.
		if(statusView != null)
			statusView.setText(message);
	}

	/**
	 * Sets the current time.
	 * 
	 * @param time the new current time
	 */
	private void setCurrentTime(String time)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Sets the total time.
	 * 
	 * @param time the new total time
	 */
	private void setTotalTime(String time)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * The Class PlayClickListener.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Start playback...
			playItem(playerType);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The Class PauseClickListener.
	 */
	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	/** The play click listener. */
	private PlayClickListener playClickListener = new PlayClickListener();

	/** The pause click listener. */
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Load track.
	 * 
	 * @param newTrackIndex the new track index
	 */
	private void loadTrack(int newTrackIndex) 
	{
		// Set the current item and title from the specified track.
		if(playlist != null)
		{
			// If we have a valid current item, do something with it...
			AudioItem currentItem = playlist.getItem(newTrackIndex);
			// trackIndex changes only when the playlist has an item at newTrackIndex; otherwise
			// this screen keeps its current track.
			if(currentItem != null)
			{
				// Save the new track index.
				trackIndex = newTrackIndex;

				// Load the standard fields.
				String title = currentItem.title;
				String description = currentItem.description;

				// Localize date.
				String date = "";
				if(currentItem.pubDate != null && currentItem.pubDate.length() > 0)
				{
					Date parsedDate = DateParser.parse(currentItem.pubDate);
					Date currentDate = new Date();
					if(parsedDate != null)
					{
						// Get the date in relative terms (i.e. 1 day ago, last month, etc.).
						int flags = DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH;
						// The date is shown relative to now at minute resolution. For example, an
						// item from two days ago shows as "2 days ago" in English. A date
						// DateParser cannot read is shown as stored.
						date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, flags).toString();
					}
					else
					{
						date = currentItem.pubDate;
					}
				}

				// Update the track title and information.
				TextView trackTitleView = (TextView)findViewById(R.id.title_text);
				if(trackTitleView != null)
					trackTitleView.setText(title);
				TextView trackIndexView = (TextView)findViewById(R.id.track_text);
				if(trackIndex != -1 && playlist != null)
				{
					// Shown 1-based: trackIndex 0 in a playlist of 12 passes 1 and 12.
					String trackNumberText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if(trackIndexView != null)
					{
						trackIndexView.setText(trackNumberText);
						trackIndexView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(trackIndexView != null)
						trackIndexView.setVisibility(View.GONE);
				}
				TextView trackDateView = (TextView)findViewById(R.id.date_text);
				if(date != null && date.length() > 0)
				{
					if(trackDateView != null)
					{
						trackDateView.setText(date);
						trackDateView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(trackDateView != null)
						trackDateView.setVisibility(View.GONE);
				}
				TextView descriptionView = (TextView)findViewById(R.id.description_text);
				if(descriptionView != null)
				{
					if(description != null)
						descriptionView.setText(description);
					else
						descriptionView.setText(getString(R.string.no_description));
				}

				// Load the extended fields.
				String artist = currentItem.artist;
				int trackDuration = currentItem.durationSeconds;

				// If we have song/artist etc. info, show that in another view...
				TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)findViewById(R.id.artist_text);
				if(artist != null && artist.length() > 0)
				{
					if(artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if(artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if(artistTextView != null)
					{
						artistTextView.setText(artist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if(artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if(artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				// Cache state first, then, once the bar's maximum is set, the saved position. Both
				// need the cache service, and cacheConnection repeats them when it binds later.
				updateCacheStatus(currentItem.fileUri);

				// Show the duration time.
				if(trackDuration > 0)
				{
					String formattedDuration = TimeFormatter.formatDuration(trackDuration);
					setTotalTime(formattedDuration);
					// The item duration is multiplied by 1000 for the bar's scale; for example,
					// 1800 gives a max of 1,800,000.
					if(getSeekBar() != null)
						seekBar.setMax(trackDuration * 1000);
				}
				restoreCachedPosition(currentItem.fileUri);

				// Update the menu items.
				updateGotoMenuItem();
				updateDownloadMenuItems();

				// If we have a service, attempt to resume...
				if(audioService != null)
				{
					// Controls and state mirror the service while it holds this track; for another
					// track they show this one as not playing.
					boolean isCurrent = isPlayingCurrentTrack();
					boolean tempIsPlaying = isCurrent && audioService.isPlaying();
					setPlaybackControls(tempIsPlaying);

					// Show the state of the service.
					PlaybackState state = isCurrent ? audioService.getPlaybackState() : null;
					if(state == PlaybackState.Playing)
					{ 
						// Get any starting position information.
						refreshPlaybackUi();
						startProgressTicker();
						showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
					}
					else if(state == PlaybackState.Paused)
					{ 
						// Show the proper state information.
						stopProgressTicker();
						showCacheStatus(CacheItem.CacheState.PAUSED);
					}
					else if(state == PlaybackState.Stopped)
					{
						resetProgress();
						startProgressTicker();
						showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
					}
					else if(state == PlaybackState.Preparing)
					{
						startProgressTicker();
						if(playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							// Display "Buffering..." unless the cache reports the item.
							if(item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.isExpired(item.fileUri)))
								setStatusMessage(getString(R.string.buffering));
						}
					}
				}

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(AppResources.getActivityName(this, activityId)).append(")");
			}
		}
	}

	/**
	 * Update cache status.
	 *
	 * @param file the file.
	 */
	private void updateCacheStatus(String file) 
	{
		if(audioCacheService != null)
		{
			CacheItem.CacheState state = audioCacheService.getItemType(file);
			showCacheStatus(state);
		}
	}

	/**
	 * Adds the menu item.
	 * 
	 * @param menu the menu
	 * @param itemId the item id
	 * @param stringId the string id
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int stringId)
	{
		// Skips ids already in the menu, so no entry appears twice.
		if(menu.findItem(itemId) == null)
			menu.add(0, itemId, 0, stringId);		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Standard init stuff...
		super.onCreate(savedInstanceState);
		
		// Set the toolbar title.
		setToolbarTitle(R.string.Podcast16227_activity_title);				
		
		// Set up the play button.
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Long-pressing play, pause or the buttons container opens the context menu.
			registerForContextMenu(playButton);
		}
		
		// Set up the pause button.
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		// Set up the buttons view.
		if(buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if(buttonsView != null)
			registerForContextMenu(buttonsView);

		// Get the activity ID to allow us to reference resources.
		if(activityId == -1)
			activityId = AppResources.getActivityId(this, "com.mivorio.dev137436.app218649.Podcast16227");

		// Restore any state.
		if(savedInstanceState != null)
		{
			// Bundle.getInt gives 0 when "Track" is absent. onStart loads trackIndex once it has
			// fetched the shared playlist.
			trackIndex = savedInstanceState.getInt("Track");
			if(playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}

		// If we didn't restore a track, load the one from the intent.
		if(playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if(intent != null)
			{
				// Save the track index.
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				// Load the instance.
				playlist = Podcast16227_PlaylistManager.getLoadedPlaylist();

				// Load the new track.
				loadTrack(newTrackIndex);
			}
		}
				
		// Add the ad banner
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
		
		// Capture volume changes.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Apply the default tint color from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Apply the toolbar text/icon color to title, status, and control widgets.
	 *
	 * @param color the resolved tint color, or -1 to use the toolbar theme's color.
	 */
	private void applyToolbarColor(int color)
	{
		// -1 means "use the toolbar theme". As an int it is also opaque white (0xFFFFFFFF), so an
		// explicit opaque white, including one from onToolbarSwatchReady, resolves to the theme
		// colour instead. When the theme attribute resolves to 0, tintColor keeps its previous
		// value, which starts as 0xDFFFFFFF.
		if(color == -1)
		{
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if(themeId != 0)
				tintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
		}
		else
		{
			tintColor = color;
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if(playIcon != null)
			playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if(pauseIcon != null)
			pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if(timeCurrent != null)
			timeCurrent.setTextColor(tintColor);
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if(statusText != null)
			statusText.setTextColor(tintColor);
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if(timeTotal != null)
			timeTotal.setTextColor(tintColor);
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if(trackText != null)
			trackText.setTextColor(tintColor);
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if(dateText != null)
			dateText.setTextColor(tintColor);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		// Cache the current track.
		super.onSaveInstanceState(outState);
		// Read back under the same key in onCreate.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() 
	{
		// Handle the back button.
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onNewIntent(Intent intent) 
	{
		if(intent != null)
		{
			// Save the intent.
			setIntent(intent);
			// A null playlist from the manager keeps the current one, and a TRACK_INDEX of -1, or
			// none, keeps the current track.
			Playlist newPlaylist = Podcast16227_PlaylistManager.getLoadedPlaylist();
			if(newPlaylist != null)
				playlist = newPlaylist;
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

			// Load the new track.
			if(newTrackIndex != -1)
				loadTrack(newTrackIndex);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		// Nothing but the header is added until both the cache service and a playlist are
		// available.
		super.onCreateContextMenu(menu, v, menuInfo);
		// Show different options for when the item is streamable versus not streamable.
		if(menu != null)
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if(audioCacheService != null && playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				// Streamable here means a streamable item for which isExpired reports false.
				boolean isStreamable = item != null && item.isDownloadable() && !audioCacheService.isExpired(getCurrentFileUri());
				if(isStreamable)
				{
					if(downloadsEnabled && isStreamable(getCurrentFileUri()))
					{
						addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
					if(isQueued(getCurrentFileUri()))
					{
						addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}
					
					// Show "Stream" unless the item is streaming, downloading, downloaded, playing or paused.
					String file = getCurrentFileUri();
					boolean showStream = false;
					if(audioCacheService != null)
					{
						CacheItem.CacheState state = audioCacheService.getItemType(file);
						showStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING
								&& state != CacheItem.CacheState.PAUSED;
					}
					if(showStream)
						addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
					
					// Show "Pause" if we're currently playing.
					if(isPlayingCurrentTrack() && audioService.isPlaying())
					{
						addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					
					// Show "Stop" if we're playing/paused.
					if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
				else if(audioService != null)
				{
					boolean isCurrentAndCurrentlyPlaying = isPlayingCurrentTrack() && audioService.isPlaying();
					if(!isCurrentAndCurrentlyPlaying)
						addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					
					// Show "Pause" if we're currently playing.
					if(isPlayingCurrentTrack() && audioService.isPlaying())
					{
						addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					
					// Show "Stop" if we're playing/paused.
					if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
				else
				{
					// audioService is null here. isPlayingCurrentTrack returns false before
					// isPlaying is reached, so Play is always offered.
					boolean isCurrentAndCurrentlyPlaying = isPlayingCurrentTrack() && audioService.isPlaying();
					if(!isCurrentAndCurrentlyPlaying)
						addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
				}
				
				// Show "rewind" if we aren't at the start.
				if(seekBar != null && seekBar.getProgress() > 0)
					addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
				
				// Show "delete" if this is cached.
				if(audioCacheService.isExpired(getCurrentFileUri()))
					addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		boolean isHandled = true;
		switch(item.getItemId())
		{
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				// With the cache bound, the request goes straight to it. Otherwise a DOWNLOAD
				// intent starts the cache service with the same file and AUTOPLAY true.
				if(audioCacheService != null)
				{
					audioCacheService.download(getCurrentFileUri(), false, true);
				}
				else
				{
					Intent serviceIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUri());
					serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", true);
					startService(serviceIntent);
				}
				
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_DOWNLOAD:
				if(audioCacheService != null)
				{
					audioCacheService.download(getCurrentFileUri(), false, false);
				}
				else
				{
					Intent serviceIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUri());
					serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				break;
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if(audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUri());
				break;
			case CONTEXT_MENU_STREAM:
				playItem(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_PLAY:
				playItem(playerType);
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_PAUSE:
				if(isPlayingCurrentTrack())
					pausePlayback();
				break;
			case CONTEXT_MENU_STOP:
				// Send a STOP intent.
				if(isPlaylistActive())
				{
					Intent serviceIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				break;
			case CONTEXT_MENU_REWIND:
				if(isPlaylistActive())
				{
					// Seeks the service whichever track of this playlist it holds, and zeroes the
					// stored position of the playlist's current item. The bar is reset only if
					// that track is this one.
					audioService.seekTo(0);
					if(audioCacheService != null && playlist != null)
					{
						AudioItem temp = playlist.getCurrentItem();
						if(temp != null)
							audioCacheService.putInt(temp.fileUri, 0);
					}
					if(getSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case CONTEXT_MENU_DELETE:
				if(audioCacheService != null)
				{
					audioCacheService.deleteItem(getCurrentFileUri());
				}
				else
				{
					Intent serviceIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUri());
					startService(serviceIntent);
				}
				break;
			default:
				isHandled = super.onContextItemSelected(item);
		}
		return isHandled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// Get references to the menu items we manage.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// Show or remove the share item.
		if(showShareOption)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
				if(shareItem != null)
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
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Recomputes every variable item from scratch. The goto item needs the service on this
	 * playlist, with a current index other than this track.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Update variable menu items.
		if(gotoTrackItem != null)
		{
			// Only visible if there is a valid playlist and current track is different from this one.
			if(playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				boolean visible = samePlaylist && currentIndex != -1 && currentIndex != trackIndex;
				gotoTrackItem.setVisible(visible);
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}
		
		// Update download, cancel download and delete menu items.
		if(downloadsEnabled && audioCacheService != null && playlist != null)
		{
			// Determine whether to show/hide items based on status.
			String fileUri = getCurrentFileUri();
			
			// Show download item if this is streaming.
			AudioItem item = playlist.getItem(trackIndex);
			boolean isTrackItem = item != null && item.isDownloadable() && !audioCacheService.isExpired(fileUri);
			if(downloadItem != null)
			{
				downloadItem.setVisible(isTrackItem && isStreamable(fileUri));
			}
			if(cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(isTrackItem && isQueued(fileUri));
			}
			if(deleteItem != null)
			{
				// The flag tested here before excluded stored files, so Delete never showed.
				deleteItem.setVisible(audioCacheService.isExpired(getCurrentFileUri()));
			}
		}
		else
		{
			if(downloadItem != null)
				downloadItem.setVisible(false);
			if(cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if(deleteItem != null)
				deleteItem.setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
    }
	
	/**
	 * Checks if is queued.
	 * 
	 * @param file the file
	 * @return true, if is queued
	 */
	private boolean isQueued(String file)
	{
		boolean isQueued = false;
		if(audioCacheService != null)
		{
			CacheItem.CacheState state = audioCacheService.getItemType(file);
			// A null state, or any state other than QUEUED and DOWNLOADING, counts as not queued.
			if(state != null && (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING))
				isQueued = true;
		}
		return isQueued;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean isHandled = true;
		// Handle item selection
		switch(item.getItemId()) 
		{
			case R.id.preferences:
				Intent myIntent = new Intent(this, PodcastPreferences.class);
				startActivity(myIntent);
				break;
			case R.id.stop:
			{
				// Send a STOP intent.
				if(isPlaylistActive())
				{
					Intent serviceIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
			}
			break;
			case R.id.rewind:
				if(isPlaylistActive())
				{
					audioService.seekTo(0);
					if(audioCacheService != null && playlist != null)
					{
						AudioItem temp = playlist.getCurrentItem();
						if(temp != null)
							audioCacheService.putInt(temp.fileUri, 0);
					}
					if(getSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case R.id.download:
				if(audioCacheService != null)
				{
					audioCacheService.download(getCurrentFileUri(), false, false);
				}
				else
				{
					Intent serviceIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUri());
					serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				break;
			case R.id.cancel_download:
				if(audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUri());
				break;
			case R.id.delete:
				if(audioCacheService != null)
				{
					audioCacheService.deleteItem(getCurrentFileUri());
				}
				else
				{
					Intent serviceIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUri());
					startService(serviceIntent);
				}
				break;
			case R.id.share:
			{
				String url = "";
				// The share text is the title, then in parentheses whichever of author, album and
				// date are present, then the file URI. For example, title "Episode 5" with album
				// "Season 2" and no author or date gives "Episode 5 (Season 2) " followed by the
				// URI. Without a playlist the screen title is shared.
				String name = getTitle().toString();	
				
				// Build the share text.
				if(playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if(currentItem != null)
					{
						String title = currentItem.title;
						String author = currentItem.artist;
						String album = currentItem.album;
						String date = currentItem.pubDate;

						boolean hasAuthorAndOrAlbum = (author != null && author.length() > 0) ||
								(album != null && album.length() > 0) ||
								(date != null && date.length() > 0);

						if(hasAuthorAndOrAlbum)
						{
							title += " (";
							if(author != null && author.length() > 0)
							{
								title += author;
								if(album != null && album.length() > 0)
									title += ", " + album;
								if(date != null && date.length() > 0)
								{
									Date parsedDate = DateParser.parse(date);
									if(parsedDate != null)
										title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if(album != null && album.length() > 0)
							{
								title += album;
								if(date != null && date.length() > 0)
								{
									Date parsedDate = DateParser.parse(date);
									if(parsedDate != null)
										title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if(date != null && date.length() > 0)
							{
								Date parsedDate = DateParser.parse(date);
								if(parsedDate != null)
									title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							title += ")";
						}
						url = title + " " + currentItem.fileUri;
					}
				}
				else
				{
					url = name;
				}
				
				// Share the text.
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, url));
				startActivity(sendIntent);
			}
			break;
			case R.id.goto_current_track:
				Playlist currentPlaylist = playlist;
				if(currentPlaylist != null)
				{
					// Go to the current index.
					int currentIndex = currentPlaylist.getCurrentIndex();
					// -1 means the playlist has no current track.
					if(currentIndex != -1)
					{
						loadTrack(currentIndex);
					}
					else
					{
						Toast.makeText(Podcast16227_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(Podcast16227_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			default:
				isHandled = super.onOptionsItemSelected(item);
		}
		return isHandled;
	}

	@Override
	protected void onStart() 
	{
		// Loads the playlist and track, reads the player type preference on every start, binds
		// each service once, and registers the receivers that onStop removes.
		super.onStart();
		
		// Get any shared playlist instance.  Then, if we have a track index and a playlist, load that track.
		if(playlist == null)
		{
			playlist = Podcast16227_PlaylistManager.getLoadedPlaylist();
			playlist = Podcast16227_PlaylistManager.getLoadedPlaylist();
		}
		
		// Load the instance.
		if(playlist != null)
		{
			// Load the new track.
			if(trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if(intent != null)
				{
					// Save the track index.
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if(newTrackIndex != -1)
						loadTrack(newTrackIndex);
				}
			}
		}
		
		// Set the default player type.
		playerType = PodcastPreferences.getDefaultPlayerType(this);

		// If the audio service is not yet bound AND we haven't made a request yet, bind.
		if(!audioBound && !audioBindRequested)
		{
			// The flag is set before binding so a second onStart before the connection arrives
			// does not bind again.
			audioBindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.START", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if(!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(serviceIntent, cacheConnection, BIND_AUTO_CREATE);
		}

		// Register for notifications.
		if(audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app218649.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app218649.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app218649.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app218649.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}

		// Register for downloads events.
		if(fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218649.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436.app218649.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev137436.app218649.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app218649.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if(fileDownloaderReceiver != null)
				registerReceiver(fileDownloaderReceiver, filter);
		}
		
		// Register for cache events.
		if(audioCacheReceiver == null)
		{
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
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if(audioCacheReceiver != null)
				registerReceiver(audioCacheReceiver, filter);
		}
		
		// Refresh the UI to the current state of the playback service.
		refreshPlaybackUi();
	}
	
	/**
	 * The audio cache service connection.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1)
		{
			// Bind to the service.
			audioCacheService = (AudioCacheService)((ServiceBinder)arg1).serviceReference.get();
			cacheBound = true;

			// When we connect, request a cache load.
			if(audioCacheService != null)
			{
				// Restore any cache.
				audioCacheService.requestCache(AUDIO_CACHE_FILENAME);

				// Set the text.
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if(item != null)
					{
						updateCacheStatus(item.fileUri);
						if(audioService != null)
						{
							boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
							boolean isSameIndex = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
							// When the service holds this track its live position wins; the stored
							// position is applied only otherwise.
							if(!isSameIndex)
								restoreCachedPosition(item.fileUri);
						}
						else
						{
							restoreCachedPosition(item.fileUri);
						}
					}
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		
		// Save the cache to disk.
		if(audioCacheService != null)
		{
			// The cache is written before the unbinding below clears audioCacheService. Without a
			// bound service, the SAVE_CACHE intent asks the service to write the same file.
			audioCacheService.saveCache(AUDIO_CACHE_FILENAME);
		}
		else
		{
			Intent serviceIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.FILENAME", AUDIO_CACHE_FILENAME);
			startService(serviceIntent);
		}
		
		// Always unbind from service when the activity goes out of the foreground.
		if(audioBound || audioBindRequested)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if(cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		// Receivers live from onStart to onStop, so broadcasts sent while the screen is stopped
		// are not seen. onStart and the connection callbacks re-read state instead.
		if(audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(fileDownloaderReceiver != null)
		{
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if(audioCacheReceiver != null)
		{
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// Cleared views are looked up again on next use. With seekBar null, a pending
		// progressRunnable does nothing and stops reposting itself.
		statusView = null;
		seekBar = null;
	}
	
	/**
	 * Task to execute to update the seekbar position.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run() 
		{
			// Runs while the service is playing or paused, moves the bar only for this track, and
			// reposts itself every second only while playing.
			if(seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				boolean isSameIndex = playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && audioService.currentTrackIndex == trackIndex;
				if(isSameIndex)
				{
					int position = audioService.getCurrentPosition();
					if(position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if(audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};
	
	/*
	 * MivorioActivity overrides 
	 */
	
	@Override
	protected String getActivityTitleForAnalytics() 
	{
		String title = getString(R.string.Podcast16227_activity_title);
		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		Resources res = getResources();
		String[] children = res.getStringArray(R.array.activity_000_classes);
		return children;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int backColor, int headerTextColor)
	{
		// Apply the background color to the controls and the header.
		if(backColor != -1)
		{
			toolbarColor = backColor;
			android.widget.LinearLayout musicControlsView = (android.widget.LinearLayout)findViewById(R.id.music_controls);
			if(musicControlsView != null)
				musicControlsView.setBackgroundColor(toolbarColor);
			android.widget.LinearLayout episodeHeaderView = (android.widget.LinearLayout)findViewById(R.id.episode_header);
			if(episodeHeaderView != null)
				episodeHeaderView.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(headerTextColor);
	}
}
