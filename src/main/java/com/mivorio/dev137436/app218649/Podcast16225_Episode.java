/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, stream, download,
 * cancel, delete and share it. onStart loads the shared playlist and shows the track at
 * trackIndex. It then binds the audio service and the cache service and registers three broadcast
 * receivers. onStop saves the cache file, unbinds both services and unregisters the receivers.
 * Service callbacks and broadcasts all end in the same helpers, which read playlist, trackIndex
 * and the two service references to update the status text, seek bar, play/pause buttons and
 * menus. While a track plays, a runnable reposts itself every second to move the seek bar.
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

public class Podcast16225_Episode extends MivorioActivity
{
	/**
	 * Starts playback in the mode read from preferences in onStart, so a tap follows the user's
	 * default player type; the context menu's stream entry overrides this.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}
	/**
	 * The pause only takes effect when the service is on this screen's track; pausePlayback does
	 * nothing for another track.
	 */
	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			pausePlayback();
		}
	}
	// Receives playback state, position and track broadcasts from the audio service
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 0);
				AudioItem audio = intent.getParcelableExtra("com.mivorio.dev137436.app218649.extra.CURRENT_ITEM");
				// Treats the broadcast as being about this screen only if the player type is 2, a
				// playlist is loaded, the playlist's current index equals the shown trackIndex and
				// the service's item is the same track. For example, if track 3 is shown while the
				// service plays track 5, the screen resets to 0:00, shows the play button and
				// blinks the time.
				if (playerType != 2
					|| playlist == null
					|| audio == null
					|| playlist.getCurrentIndex() != trackIndex
					|| !audio.isSameTrack(playlist.getCurrentItem()))
				{
					resetProgressDisplay();
					updatePlayPauseButtons(false);
					startBlinking();
				}
				else
				{
					// Enum valueOf throws if the extra is null or not a constant name, so the
					// service must always send a PlaybackState name.
					PlaybackState pbState = PlaybackState.valueOf(stateText);
					updatePlayPauseButtons(pbState == PlaybackState.Playing);
					if (pbState == PlaybackState.Playing)
					{
						syncPlaybackUi();
						startBlinking();
						// A state stored in the cache for the file takes priority; PLAYING is
						// shown only when the cache reports NONE or is unbound.
						setStatusState(pickCacheState(getCurrentFile(), CacheState.PLAYING));
					}
					else if (pbState == PlaybackState.Paused)
					{
						stopBlinking();
						setStatusState(CacheState.PAUSED);
					}
					else if (pbState == PlaybackState.Stopped)
					{
						resetProgressDisplay();
						startBlinking();
						setStatusState(pickCacheState(getCurrentFile(), CacheState.STOPPED));
					}
					else if (pbState == PlaybackState.Preparing)
					{
						startBlinking();
						// Buffering is shown only for downloadable items for which isExpired is
						// false, so an item that isExpired reports true for keeps its cache status
						// while preparing.
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null
								&& item.isDownloadable()
								&& (audioCacheService == null
									|| !audioCacheService.isExpired(item.fileUri)))
							{
								setStatusText(getString(R.string.buffering));
							}
						}
					}
					// Refreshing the go-to-track item on Playing hides it once the service's
					// current track becomes the shown one.
					PlaybackState itemState = PlaybackState.valueOf(stateText);
					if (itemState == PlaybackState.Playing)
					{
						refreshGoToItem();
					}
				}
			}
			else if ("com.mivorio.dev137436.app218649.broadcast.POSITION_CHANGED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILE");
				// Position broadcasts for other files are ignored, so a playing track cannot move
				// this screen's bar while another episode is shown.
				if (isCurrentTrack(fileName))
				{
					// Positions share units with the bar's max, which showTrack sets as
					// durationSeconds * 1000; a value of 65000 displays through formatTime and
					// lands at 65 s on the bar.
					int position = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null)
					{
						// Storing each position in the cache lets restoreSavedProgress and
						// syncPlaybackUi put the bar back here when the episode is reopened.
						audioCacheService.putInt(fileName, position);
					}
				}
			}
			else if ("com.mivorio.dev137436.app218649.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev137436.app218649.broadcast.TRACK_CHANGED".equals(action))
			{
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", -1);
				// A track change of this screen's playlist is shown only when it differs from the track
				// shown here.
				if (newTrackIndex != trackIndex && isPlaylistActive())
				{
					showTrack(newTrackIndex);
				}
			}
			else if ("com.mivorio.dev137436.app218649.broadcast.ERROR".equals(action))
			{
				// Errors are reported only while the audio service is bound, since the broadcast
				// carries no file to match.
				if (audioService != null)
				{
					setStatusState(CacheState.ERROR);
				}
			}
		}
	}
	// Receives download and cache status broadcasts from the audio cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.LOADED".equals(action))
			{
				String cacheFile = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILENAME");
				// Only the cache file this screen requests on connect and saves in onStop triggers
				// the refresh, because menu visibility depends on the states loaded from it.
				if (cacheFile != null && cacheFile.equals("Podcast16225_cache.dat"))
				{
					refreshMenuItems();
				}
			}
			else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String from = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				// getCurrentFile returns an empty string when no track is shown; the length check
				// keeps such broadcasts from matching it.
				if (from != null && from.length() > 0 && from.equals(getCurrentFile()))
				{
					refreshMenuItems();
				}
			}
			else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.mivorio.dev137436.app218649.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String from = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if (from != null && from.length() > 0)
				{
					if (from.equals(getCurrentFile()))
					{
						if (downloadProgressBar == null)
						{
							downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgressBar != null)
						{
							downloadProgressBar.setVisibility(View.GONE);
						}
						refreshMenuItems();
						// The service's position counts only while it is on this file (else -1: only the state
						// changes); the start position saved before the download stays, and PLAY starts there.
						boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
						if (autoPlay)
						{
							// The PLAY intent carries the shown trackIndex and player type 2 but
							// no SEEK_TO extra, so the service relies on the position kept in the
							// cache for this file.
							Intent playIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							setStatusState(CacheState.PLAYING);
							if (from != null && audioCacheService != null && playlist != null)
							{
								// For example, if the service is on this file at 42000,
								// putIntWithType stores 42000 with PLAYING; if it is on another
								// file, only the type is stored.
								int dummyPosition = (audioService != null && from.equals(audioService.getCurrentItem().fileUri)) ? audioService.getCurrentPosition() : -1;
								if (dummyPosition != -1)
								{
									audioCacheService.putIntWithType(from, dummyPosition, CacheState.PLAYING);
								}
								else
									audioCacheService.putItemType(from, CacheState.PLAYING);
							}
							playIntent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
							startAndBindService(playIntent);
						}
						else
						{
							// Without autoplay the episode is marked DOWNLOADED, and the stored
							// position is updated the same way as in the autoplay branch.
							setStatusState(CacheState.DOWNLOADED);
							if (from != null && audioCacheService != null && playlist != null)
							{
								int dummyPosition = (audioService != null && from.equals(audioService.getCurrentItem().fileUri)) ? audioService.getCurrentPosition() : -1;
								if (dummyPosition != -1)
								{
									audioCacheService.putIntWithType(from, dummyPosition, CacheState.DOWNLOADED);
								}
								else
									audioCacheService.putItemType(from, CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.DELETED".equals(action))
			{
				String from = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile()))
				{
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						// The deleted message stays for 4500 ms before the runnable below replaces
						// it.
						final long delayMillis = 4500;
						// Restore the regular status text after showing the deleted message
						handler.postDelayed(new Runnable() { @Override public void run()
						{
							// Picks the restored text in order: service playing, service paused,
							// then the cache's state for the file; with neither service bound, the
							// deleted text remains.
							if (audioService != null)
							{
								if (audioService.isPlaying())
								{
									setStatusState(CacheState.PLAYING);
								}
								else if (audioService.isPaused())
								{
									setStatusState(CacheState.PAUSED);
								}
								else if (audioCacheService != null)
									setStatusState(audioCacheService.getItemType(getCurrentFile()));
							}
							else
								if (audioCacheService != null)
									setStatusState(audioCacheService.getItemType(getCurrentFile()));
							refreshMenuItems();
						}}, delayMillis);
					}
					// Uses the outer activity as the toast context, since this runs inside the
					// receiver.
					Toast.makeText(Podcast16225_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String from = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile()))
				{
					setStatusState(CacheState.CANCELLED);
					refreshMenuItems();
				}
			}
			else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.ERROR".equals(action))
			{
				String from = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile()))
				{
					// A non-empty message from the service is shown inside the error_message
					// format; otherwise the generic ERROR text is shown.
					String errorMsg = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE");
					if (errorMsg != null && errorMsg.length() > 0)
					{
						setStatusText(context.getString(R.string.error_message, errorMsg));
					}
					else
						setStatusState(CacheState.ERROR);
					refreshMenuItems();
				}
			}
			else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
				{
					String type = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.STATUS");
					if (type != null)
					{
						// The STATUS extra must be a CacheState name, since valueOf throws on any
						// other value.
						CacheState cacheType = CacheState.valueOf(type);
						setStatusState(cacheType);
						refreshMenuItems();
					}
				}
			}
		}
	}
	// Receives progress, cancel and error broadcasts from the file downloader
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app218649.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String from = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile()))
				{
					// Both counts are bytes; a total of 0 or less means the size is unknown, and
					// only the bytes so far are shown.
					long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app218649.extra.PROGRESS_BYTES", 0);
					long bytesTotal = intent.getLongExtra("com.mivorio.dev137436.app218649.extra.TOTAL_BYTES", 0);
					if (bytesTotal > 0)
					{
						setStatusText(TimeFormatter.formatDownloadProgress(context, progressBytes, bytesTotal,
							context.getString(R.string.downloading_x_of_y_bytesize)));
						// The long byte counts become int values for ProgressBar, whose max and
						// progress are ints.
						int progress = TimeFormatter.toKilobytes(progressBytes);
						int total = TimeFormatter.toKilobytes(bytesTotal);
						if (downloadProgressBar == null)
						{
							downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgressBar != null)
						{
							downloadProgressBar.setMax(total);
							downloadProgressBar.setProgress(progress);
							// The bar hides itself once progress reaches total, for example 5120
							// of 5120, so no separate completion broadcast is needed to hide it.
							downloadProgressBar.setVisibility(progress < total ? View.VISIBLE : View.GONE);
						}
					}
					else
						setStatusText(TimeFormatter.formatDownloadBytes(context, progressBytes,
							context.getString(R.string.downloading_x_bytesize)));
					// The menu is refreshed on each progress broadcast; refreshMenuItems
					// invalidates it only when a visibility actually changes.
					refreshMenuItems();
				}
			}
			else if ("com.mivorio.dev137436.app218649.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String from = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				// A cancelled download for the shown file hides the bar and shows CANCELLED.
				if (from != null && from.length() > 0 && from.equals(getCurrentFile()))
				{
					setStatusState(CacheState.CANCELLED);
					if (downloadProgressBar == null)
					{
						downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgressBar != null)
					{
						downloadProgressBar.setVisibility(View.GONE);
					}
					refreshMenuItems();
				}
			}
			else if ("com.mivorio.dev137436.app218649.FileDownloader.broadcast.ERROR".equals(action))
			{
				String from = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile()))
				{
					String errorMsg = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE");
					// As in the cache error branch, an empty or missing message falls back to the
					// ERROR state text.
					if (errorMsg != null && errorMsg.length() > 0)
					{
						setStatusText(context.getString(R.string.error_message, errorMsg));
					}
					else
						setStatusState(CacheState.ERROR);
					if (downloadProgressBar == null)
					{
						downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgressBar != null)
					{
						downloadProgressBar.setVisibility(View.GONE);
					}
					refreshMenuItems();
				}
			}
		}
	}
	/**
	 * Bundle key under which trackIndex survives recreation of the activity.
	 */
	private static final String STATE_KEY_TRACK = "Track";
	/**
	 * Gates the download entries of the context menu and the download items of the options menu.
	 */
	private static boolean downloadsEnabled = true;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private ProgressBar downloadProgressBar;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Shared by all instances and used by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Stays -1 until onCreate resolves it, and feeds the activity name looked up in showTrack.
	 */
	int analyticsId = -1;
	/**
	 * Index into playlist of the episode shown; -1 means none yet, and showTrack changes it only
	 * for an index that has an item.
	 */
	private int trackIndex = -1;
	private boolean showShareAction = true;
	/**
	 * Replaced in onStart by the user's default player type; it decides between streaming and
	 * downloading in startPlayback.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Created with the activity, so the delayed status restore after a deletion runs on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	private int toolbarColor;
	/**
	 * Tint for the controls and texts; applyToolbarColor replaces it with the theme's or the
	 * swatch's tint.
	 */
	private int toolbarTint = -536870913;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder srvcBinder = (ServiceBinder) binder;
			// The binder hands out the service through a reference that may return null, so
			// audioBound is set only when a service comes back.
			audioService = (AudioService) srvcBinder.serviceReference.get();
			if (audioService != null)
			{
				audioBound = true;
				// Syncs before the playlist checks, so the first UI pass compares against whatever
				// playlist the service already holds.
				syncPlaybackUi();
				if (playlist != null)
				{
					Playlist currentPlaylist = audioService.getCurrentPlaylist();
					// An empty service gets this screen's playlist; the same playlist is replaced
					// by the service's instance so both share current index and state; a different
					// playlist is taken over only if it is not preparing, playing or paused.
					if (currentPlaylist == null
						|| currentPlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					else if (playlist.isSamePlaylist(currentPlaylist))
					{
						playlist = currentPlaylist;
					}
					else if (currentPlaylist.playbackState != PlaybackState.Preparing
						&& currentPlaylist.playbackState != PlaybackState.Playing
						&& currentPlaylist.playbackState != PlaybackState.Paused)
					{
						// Only take over the service when it isn't busy with another playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
					// If the service is paused on the shown track, the time stops blinking so the
					// paused position stays readable.
					if (audioService != null
						&& playlist.getCurrentIndex() == trackIndex
						&& audioService.playbackState == PlaybackState.Paused)
					{
						AudioItem currentAudio = playlist.getCurrentItem();
						if (currentAudio != null)
						{
							AudioItem pausedAudio = audioService.getCurrentItem();
							if (currentAudio.isSameTrack(pausedAudio))
							{
								stopBlinking();
							}
						}
					}
				}
				else
				{
					Playlist currentPlaylist = audioService.getCurrentPlaylist();
					// With no playlist loaded yet, the service's playlist is adopted only if it
					// plays with type 2 and its owner class name equals this class or contains the
					// stored fragment.
					if (currentPlaylist != null && currentPlaylist.size() > 0
						&& audioService.getPlayerType() == 2)
					{
						Class<?> theClass = Podcast16225_Episode.this.getClass();
						String elementName = theClass.getName();
						if (elementName.equals(currentPlaylist.ownerClassName)
							|| elementName.contains(currentPlaylist.classNameFragment))
						{
							playlist = currentPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			audioBound = false;
			audioService = null;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder srvcBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) srvcBinder.serviceReference.get();
			// cacheBound is set even when the reference is null, so onStop still unbinds the
			// connection.
			cacheBound = true;
			if (audioCacheService != null)
			{
				// Asks for this screen's cache file; the LOADED broadcast for it later refreshes
				// the menu.
				audioCacheService.requestCache("Podcast16225_cache.dat");
				if (playlist != null)
				{
					AudioItem currentAudio = playlist.getItem(trackIndex);
					if (currentAudio != null)
					{
						refreshCacheStatus(currentAudio.fileUri);
						// The saved position is restored only when the service is not on this
						// track; otherwise it would overwrite the live position that
						// syncPlaybackUi shows.
						boolean sameTrackAsServicePlaying = false;
						if (audioService != null)
						{
							Playlist playerPlaylist = audioService.getCurrentPlaylist();
							if (playlist.isSamePlaylist(playerPlaylist)
								&& audioService.currentTrackIndex == trackIndex)
							{
								sameTrackAsServicePlaying = true;
							}
						}
						if (!sameTrackAsServicePlaying)
						{
							restoreSavedProgress(currentAudio.fileUri);
						}
					}
					refreshMenuItems();
				}
			}
		}
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};
	// Toggles the current time text between visible and invisible
	private BlinkTask blinkTimer = new BlinkTask(new Runnable() { @Override public final void run()
	{
		if (currentTimeText == null)
		{
			return;
		}
		// Each run flips blinkVisible, so successive ticks alternate visible and invisible and the
		// time flashes while the timer runs.
		if (blinkVisible)
		{
			currentTimeText.setVisibility(View.VISIBLE);
		}
		else
			currentTimeText.setVisibility(View.INVISIBLE);
		blinkVisible = !blinkVisible;
	}});
	private boolean blinkVisible;
	private Playlist playlist;
	private AudioService audioService;
	private boolean audioBound;
	private boolean audioBindPending;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean cacheBindPending;
	/**
	 * Reposts itself every 1000 ms only while the service plays; a pause or stop ends the loop,
	 * and syncPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() { @Override public final void run()
	{
		if (seekBar != null && audioService != null)
		{
			if (audioService.isPlaying() || audioService.isPaused())
			{
				boolean sameTrackAsServicePlaying = false;
				// The bar moves only when the service's playlist and track index match this
				// screen, so another playing track leaves it untouched.
				if (playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()))
				{
					if (audioService.currentTrackIndex == trackIndex)
					{
						sameTrackAsServicePlaying = true;
					}
				}
				if (sameTrackAsServicePlaying)
				{
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition > 0)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	}};
	/**
	 * The bar is looked up lazily because onStop clears the field, and the next use finds the view
	 * again.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	/**
	 * Returns the cache service's state for the file, or ifNotFound when the service is unbound or
	 * reports NONE; for example DOWNLOADED stays DOWNLOADED, while NONE with PLAYING gives
	 * PLAYING.
	 */
	private CacheState pickCacheState(String file, CacheState ifNotFound)
	{
		CacheState state = CacheState.NONE;
		if (audioCacheService != null)
		{
			state = audioCacheService.getItemType(file);
		}
		if (state == CacheState.NONE)
		{
			state = ifNotFound;
		}
		return state;
	}
	// A color of -1 means the tint is taken from the toolbar theme
	private void applyToolbarColor(int color)
	{
		if (color == -1)
		{
			int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			// When the theme attribute resolves to 0, toolbarTint keeps its previous value and
			// that value is applied below.
			if (styleId != 0)
			{
				int tint = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, styleId));
				toolbarTint = tint;
			}
		}
		else
			toolbarTint = color;
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(toolbarTint);
		}
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
		{
			statusText.setTextColor(toolbarTint);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(toolbarTint);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null)
		{
			trackText.setTextColor(toolbarTint);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null)
		{
			dateText.setTextColor(toolbarTint);
		}
	}
	/**
	 * startService keeps the service running on its own after this activity unbinds; binding
	 * happens once, and when already bound the UI is synced at once because no new connection
	 * callback will come.
	 */
	private void startAndBindService(Intent audioService2Intent)
	{
		startService(audioService2Intent);
		if (!audioBound)
		{
			audioBindPending = true;
			bindService(audioService2Intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			syncPlaybackUi();
	}
	/**
	 * Skips an id already in the menu, so a repeated call leaves a single entry.
	 */
	private static void addMenuItem(ContextMenu menu, final int id, int strId)
	{
		MenuItem menuItem = menu.findItem(id);
		if (menuItem == null)
		{
			menu.add(0, id, 0, strId);
		}
	}
	private void setStatusState(CacheState cacheState)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			// STOPPED and READY clear the status text; every other state shows its display text.
			if (cacheState != CacheState.STOPPED
				&& cacheState != CacheState.READY)
			{
				statusText.setText(cacheState.getDisplayText(this));
			}
			else
				statusText.setText("");
		}
	}
	/**
	 * Chooses how to play the shown track from its kind and cache state; an invalid trackIndex or
	 * missing playlist does nothing.
	 */
	private void startPlayback(PlayerType itemType)
	{
		if (playlist != null
			&& playlist.isValidIndex(trackIndex))
		{
			// When bound, the service gets this playlist with play-on-ready before the PLAY intent
			// arrives, so the intent's track index refers to this playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlayOnReady(true);
			}
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null)
			{
				if (currentItem.isLocalFile()
					|| currentItem.isAsset())
				{
					Intent audioServiceIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					audioServiceIntent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
					audioServiceIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
					// The start position is the bar's progress; for example, a bar at 90000 sends
					// SEEK_TO 90000 and stores 90000 for the file.
					int seekPosition = getSeekPosition();
					audioServiceIntent.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null)
					{
						audioCacheService.putInt(currentItem.fileUri, seekPosition);
					}
					setStatusState(CacheState.PLAYING);
					startAndBindService(audioServiceIntent);
				}
				else if (currentItem.isLiveStream())
				{
				}
				else if (currentItem.isDownloadable())
				{
					if (audioCacheService != null)
					{
						// When isExpired reports true for the file, it plays like a local file,
						// and STREAMING is shown only if the service is already streaming this
						// track.
						if (audioCacheService.isExpired(currentItem.fileUri))
						{
							Intent audioServiceIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							audioServiceIntent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
							audioServiceIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							audioServiceIntent.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", seekPosition);
							audioCacheService.putInt(currentItem.fileUri, seekPosition);
							if (audioService != null
								&& isCurrentTrack(audioService.getCurrentItem().fileUri)
								&& audioService.isStreaming())
							{
								setStatusState(CacheState.STREAMING);
							}
							else
								setStatusState(CacheState.PLAYING);
							startAndBindService(audioServiceIntent);
						}
						else if (itemType == PlayerType.STREAM)
						{
							Intent audioServiceIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							audioServiceIntent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
							audioServiceIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							audioServiceIntent.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", seekPosition);
							audioCacheService.putInt(currentItem.fileUri, seekPosition);
							if (audioService != null
								&& isCurrentTrack(audioService.getCurrentItem().fileUri)
								&& audioService.isPlayingLocalFile())
							{
								setStatusState(CacheState.PLAYING);
							}
							else
								setStatusState(CacheState.STREAMING);
							startAndBindService(audioServiceIntent);
						}
						else if (isStreamable(currentItem.fileUri))
						{
							// Download first, then play when the download completes
							String uri = currentItem.fileUri;
							if (uri != null && uri.length() > 0)
							{
								if (StorageUtils.isExternalStorageAvailable())
								{
									audioCacheService.putInt(currentItem.fileUri, getSeekPosition());
									boolean started = audioCacheService.download(uri, false, true);
									if (!started)
									{
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								}
								else
								{
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	/**
	 * Exactly one of play and pause is visible, and a tap on the button container does the action
	 * of the visible button.
	 */
	private void updatePlayPauseButtons(boolean playingNow)
	{
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(playingNow ? pauseClickListener : playClickListener);
		}
		if (playButton != null)
		{
			playButton.setVisibility(playingNow ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playingNow ? View.VISIBLE : View.GONE);
		}
	}
	/**
	 * True only with the cache service bound and the file not queued, downloading, downloaded or
	 * playing; it is false while the cache service is unbound.
	 */
	private boolean isStreamable(String uri)
	{
		boolean itemIsStreamable = false;
		if (audioCacheService != null)
		{
			CacheState currentType = audioCacheService.getItemType(uri);
			if (currentType != CacheState.QUEUED
				&& currentType != CacheState.DOWNLOADING
				&& currentType != CacheState.DOWNLOADED
				&& currentType != CacheState.PLAYING)
			{
				itemIsStreamable = true;
			}
		}
		return itemIsStreamable;
	}
	private void showTrack(int index)
	{
		if (playlist == null)
		{
			return;
		}
		// An index without an item, such as -1, leaves trackIndex and every view unchanged.
		AudioItem audio = playlist.getItem(index);
		if (audio != null)
		{
			trackIndex = index;
			String songTitle = audio.title;
			String songDescription = audio.description;
			String songDateText = "";
			if (audio.pubDate != null && audio.pubDate.length() > 0)
			{
				songDateText = audio.pubDate;
				// The raw pubDate stays as the text when parsing fails; otherwise it becomes a
				// relative time span measured against now.
				Date songDate = DateParser.parse(audio.pubDate);
				Date now = new Date();
				if (songDate != null)
				{
					songDateText = DateUtils.getRelativeTimeSpanString(songDate.getTime(),
						now.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				}
			}
			String answer = audio.artist;
			TextView title = (TextView) findViewById(R.id.title_text);
			if (title != null)
			{
				title.setText(songTitle);
			}
			TextView track = (TextView) findViewById(R.id.track_text);
			if (trackIndex != -1 && playlist != null)
			{
				// Shown 1-based: trackIndex 0 in a playlist of 12 passes 1 and 12 to the format.
				String displayText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
				if (track != null)
				{
					track.setText(displayText);
					track.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (track != null)
				{
					track.setVisibility(View.GONE);
				}
			}
			TextView date = (TextView) findViewById(R.id.date_text);
			if (songDateText != null && songDateText.length() > 0)
			{
				if (date != null)
				{
					date.setText(songDateText);
					date.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (date != null)
				{
					date.setVisibility(View.GONE);
				}
			}
			TextView description = (TextView) findViewById(R.id.description_text);
			if (description != null)
			{
				if (songDescription != null)
					description.setText(songDescription);
				else
					description.setText(getString(R.string.no_description));
			}
			TextView aHeading = (TextView) findViewById(R.id.artist_heading);
			View aLine = findViewById(R.id.artist_line);
			TextView aText = (TextView) findViewById(R.id.artist_text);
			{
				boolean hasArtistInfo = answer != null && answer.length() > 0;
				if (hasArtistInfo)
				{
					if (aHeading != null)
					{
						aHeading.setVisibility(View.VISIBLE);
					}
					if (aLine != null)
					{
						aLine.setVisibility(View.VISIBLE);
					}
					if (aText != null)
					{
						aText.setText(answer);
						aText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (aHeading != null)
					{
						aHeading.setVisibility(View.GONE);
					}
					if (aLine != null)
					{
						aLine.setVisibility(View.GONE);
					}
					if (aText != null)
					{
						aText.setVisibility(View.GONE);
					}
				}
			}
			refreshCacheStatus(audio.fileUri);
			// Durations are seconds while the bar counts in thousandths, so 1800 becomes a max of
			// 1800000; with 0, the max and total time stay as they were.
			if (audio.durationSeconds > 0)
			{
				setTotalTime(TimeFormatter.formatDuration(audio.durationSeconds));
				if (getSeekBar() != null)
				{
					seekBar.setMax(audio.durationSeconds * 1000);
				}
			}
			// Runs after the max is set, because SeekBar clamps progress to its max and an older,
			// shorter max would cut the restored position.
			restoreSavedProgress(audio.fileUri);
			refreshGoToItem();
			refreshMenuItems();
			if (audioService != null)
			{
				// The service state is read only when the service is on this track; otherwise it
				// is null and none of the branches below run.
				boolean trackActive = isCurrentTrackActive();
				updatePlayPauseButtons(trackActive && audioService.isPlaying());
				PlaybackState state = trackActive ? audioService.getPlaybackState() : null;
				if (state == PlaybackState.Playing)
				{
					syncPlaybackUi();
					startBlinking();
					setStatusState(pickCacheState(getCurrentFile(), CacheState.PLAYING));
				}
				else if (state == PlaybackState.Paused)
				{
					stopBlinking();
					setStatusState(CacheState.PAUSED);
				}
				else if (state == PlaybackState.Stopped)
				{
					resetProgressDisplay();
					startBlinking();
					setStatusState(pickCacheState(getCurrentFile(), CacheState.STOPPED));
				}
				else if (state == PlaybackState.Preparing)
				{
					startBlinking();
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null
							&& item.isDownloadable()
							&& (audioCacheService == null
								|| !audioCacheService.isExpired(item.fileUri)))
						{
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
			getActivityTitleForAnalytics();
			new StringBuilder("Podcast (").append(AppResources.getActivityName(this, analyticsId)).append(")");
		}
	}
	private boolean isPlaylistActive()
	{
		boolean playlistCurrent = false;
		if (audioService != null
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getCurrentPlaylist()))
		{
			playlistCurrent = true;
		}
		return playlistCurrent;
	}
	/**
	 * True only for QUEUED or DOWNLOADING; an unbound cache service gives false.
	 */
	private boolean isDownloadPending(String currentFile)
	{
		boolean isDownloading = false;
		if (audioCacheService != null)
		{
			CacheState cacheType = audioCacheService.getItemType(currentFile);
			if (cacheType == CacheState.QUEUED
				|| cacheType == CacheState.DOWNLOADING)
			{
				isDownloading = true;
			}
		}
		return isDownloading;
	}
	/**
	 * Compares playlist identity and index, not file URIs, unlike isCurrentTrack.
	 */
	private boolean isCurrentTrackActive()
	{
		boolean currentTrack = false;
		if (audioService != null
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getCurrentPlaylist())
			&& audioService.currentTrackIndex == trackIndex)
		{
			currentTrack = true;
		}
		return currentTrack;
	}
	/**
	 * An empty or null URI never matches, so broadcasts without a file are ignored.
	 */
	private boolean isCurrentTrack(String streamUri)
	{
		return streamUri != null
			&& streamUri.length() > 0
			&& streamUri.equals(getCurrentFile());
	}
	private void pausePlayback()
	{
		if (audioService != null
			&& playlist != null)
		{
			boolean currentTrack = false;
			if (playlist.isSamePlaylist(audioService.getCurrentPlaylist()))
			{
				if (audioService.currentTrackIndex == trackIndex)
				{
					currentTrack = true;
				}
			}
			if (currentTrack)
			{
				// PAUSED is recorded in the cache before the PAUSE intent is sent, so the status
				// read back from the cache already shows the pause.
				if (audioCacheService != null)
				{
					String file = getCurrentFile();
					audioCacheService.putItemType(file, CacheState.PAUSED);
				}
				Intent pauseIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(pauseIntent);
			}
		}
	}
	private void setStatusText(String caption)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(caption);
		}
	}
	/**
	 * Returns 0 when the bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
		int seekPosition = 0;
		if (getSeekBar() != null)
		{
			seekPosition = getSeekBar().getProgress();
		}
		return seekPosition;
	}
	private void refreshCacheStatus(String uri)
	{
		if (audioCacheService != null)
		{
			CacheState type = audioCacheService.getItemType(uri);
			setStatusState(type);
		}
	}
	private String getCurrentFile()
	{
		String file = "";
		// getItem is null for an index with no item, e.g. -1 while no track is shown.
		if (playlist != null && playlist.getItem(trackIndex) != null)
		{
			file = playlist.getItem(trackIndex).fileUri;
		}
		return file;
	}
	// Moves the seek bar to the position saved in the cache for this file
	private void restoreSavedProgress(String uri)
	{
		// Only positions above 0 move the bar. With no saved position, the bar is reset to 0:00.
		if (audioCacheService != null)
		{
			int lastPosition = audioCacheService.getInt(uri);
			if (lastPosition > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(lastPosition);
					setCurrentTime(TimeFormatter.formatTime(lastPosition));
				}
			}
			else
			{
				resetProgressDisplay();
			}
		}
	}
	private void refreshGoToItem()
	{
		if (goToTrackItem != null)
		{
			boolean wasVisible = goToTrackItem.isVisible();
			// Visible only when the service is bound, a track is shown, the playlist is the
			// service's, and the playlist's current index differs; for example, showing 2 while 4
			// plays shows it. The menu is invalidated only on a change.
			boolean isVisible = audioService != null
				&& trackIndex != -1
				&& isPlaylistActive()
				&& !(playlist != null && playlist.getCurrentIndex() == trackIndex);
			if (wasVisible != isVisible)
			{
				goToTrackItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	private void setTotalTime(String time)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(time);
		}
	}
	/**
	 * Sets download, cancel and delete visibility from the cache state of the shown file and
	 * invalidates the menu only when something changed, since progress broadcasts call this often.
	 */
	private void refreshMenuItems()
	{
		boolean needSupportInvalidate = false;
		boolean podcastDownloadable = false;
		if (audioCacheService != null
			&& playlist != null)
		{
			String currentFile = getCurrentFile();
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null
				&& currentItem.isDownloadable()
				&& !audioCacheService.isExpired(currentFile))
			{
				podcastDownloadable = true;
			}
			if (downloadItem != null)
			{
				// Download needs a downloadable item for which isExpired is false and that is not
				// already queued, downloading, downloaded or playing.
				boolean visible = podcastDownloadable && isStreamable(currentFile);
				if (downloadItem.isVisible() != visible)
				{
					downloadItem.setVisible(visible);
					needSupportInvalidate = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean visible = podcastDownloadable
					&& audioCacheService.getItemType(currentFile) == CacheState.DOWNLOADING;
				if (cancelDownloadItem.isVisible() != visible)
				{
					cancelDownloadItem.setVisible(visible);
					needSupportInvalidate = true;
				}
			}
			if (deleteItem != null)
			{
				// The flag tested here before excluded stored files, so Delete never showed.
				boolean visible = audioCacheService.isExpired(getCurrentFile());
				if (deleteItem.isVisible() != visible)
				{
					deleteItem.setVisible(visible);
					needSupportInvalidate = true;
				}
			}
		}
		else
		{
			if (downloadItem != null)
			{
				if (downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					needSupportInvalidate = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);
					needSupportInvalidate = true;
				}
			}
			if (deleteItem != null)
			{
				if (deleteItem.isVisible())
				{
					deleteItem.setVisible(false);
					needSupportInvalidate = true;
				}
			}
		}
		if (needSupportInvalidate)
		{
			supportInvalidateOptionsMenu();
		}
	}
	private void setCurrentTime(String time)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(time);
		}
	}
	/**
	 * Puts the bar at 0 and the time at 0:00; the total time and the bar's max stay as they are.
	 */
	private void resetProgressDisplay()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	private void syncPlaybackUi()
	{
		// Always looks the bar up again, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean sameTrackAsServicePlaying = false;
			if (playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()))
			{
				if (audioService.currentTrackIndex == trackIndex)
				{
					sameTrackAsServicePlaying = true;
				}
			}
			// Live values are used only when the service is prepared and on this track; the max
			// then comes from the service's duration, which can differ from the item's duration in
			// seconds.
			if (audioService.isPrepared() && sameTrackAsServicePlaying)
			{
				seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition > 0)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatTime(seekPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0)
				{
					setTotalTime(TimeFormatter.formatTime(duration));
				}
				else
				{
					setTotalTime("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				// Otherwise the bar shows the position saved in the cache for the shown file, or
				// 0.
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && item != null)
				{
					int lastPosition = audioCacheService.getInt(item.fileUri);
					if (lastPosition > 0)
					{
						seekBar.setProgress(lastPosition);
						setCurrentTime(TimeFormatter.formatTime(lastPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					// With no cache service or item only the bar is reset, and the time text keeps
					// its value.
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only drags by the user act; progress set by code here and by the updater
					// does not feed back into a seek.
					if (fromUser)
					{
						if (audioService != null)
						{
							boolean sameTrackAsServicePlaying = false;
							if (playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()))
							{
								if (audioService.currentTrackIndex == trackIndex)
								{
									sameTrackAsServicePlaying = true;
								}
							}
							if (sameTrackAsServicePlaying)
							{
								// The service seeks only when it is on this track, but the
								// position is stored for the shown file in every case, so a later
								// PLAY starts from there through getSeekPosition.
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatTime(progress));
							if (audioCacheService != null)
							{
								String file = getCurrentFile();
								audioCacheService.putInt(file, progress);
							}
						}
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
			// Pause is shown only when the service plays this very track.
			boolean playingNow = audioService.isPlaying();
			if (!playingNow || !sameTrackAsServicePlaying)
			{
				playingNow = false;
			}
			updatePlayPauseButtons(playingNow);
		}
	}
	private void stopBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
	}
	private void startBlinking()
	{
		// Blinking starts only after the time view has been looked up, and the view is made
		// visible first so the toggle starts from a shown state.
		if (blinkTimer != null
			&& currentTimeText != null)
		{
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast16225_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	@Override
	public String[] getParentClassNamesArray()
	{
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
	/**
	 * Passes the fixed string "material" to the shared checker.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The ids 11 to 19 are the ones added in onCreateContextMenu.
		switch (item.getItemId())
		{
			case 18:
				{
					// isPlaylistActive requires a bound service, so audioService is non-null on
					// the next line.
					if (isPlaylistActive())
					{
						audioService.seekTo(0);
						if (audioCacheService != null && playlist != null)
						{
							// The zeroed position belongs to the playlist's current item, which
							// may differ from the shown one; the bar resets only when the shown
							// track is the active one.
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null)
							{
								audioCacheService.putInt(currentItem.fileUri, 0);
							}
						}
						if (getSeekBar() != null)
						{
							if (isCurrentTrackActive())
							{
								seekBar.setProgress(0);
								setCurrentTime("0:00");
							}
						}
					}
				}
				return true;
			case 17:
				if (isPlaylistActive())
				{
					Intent stopIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			case 16:
				if (isCurrentTrackActive())
				{
					pausePlayback();
				}
				return true;
			case 11:
				{
					// Download and play: the bound service is called directly; otherwise an intent
					// with AUTOPLAY true asks the cache service to do it.
					if (audioCacheService != null)
					{
						audioCacheService.download(getCurrentFile(), false, true);
					}
					else
					{
						Intent downloadIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFile());
						downloadIntent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", true);
						startService(downloadIntent);
					}
					getActivityTitleForAnalytics();
				}
				return true;
			case 12:
				{
					// Download only: same as 11, but with autoplay off, so the DOWNLOADED
					// broadcast marks the file DOWNLOADED instead of playing it.
					if (audioCacheService != null)
					{
						audioCacheService.download(getCurrentFile(), false, false);
					}
					else
					{
						Intent downloadIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFile());
						downloadIntent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				return true;
			case 14:
				{
					// Streams regardless of the preferred player type, whereas 15 uses it.
					startPlayback(PlayerType.STREAM);
					getActivityTitleForAnalytics();
				}
				return true;
			case 15:
				{
					startPlayback(playMode);
					getActivityTitleForAnalytics();
				}
				return true;
			case 13:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case 19:
				if (audioCacheService != null)
				{
					audioCacheService.deleteItem(getCurrentFile());
				}
				else
				{
					Intent deleteIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast16225_activity_title);
		// Play and pause buttons and their container also get context menus, so a long press opens
		// the full list of actions.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		// Resolved once per instance from the activity key.
		if (analyticsId == -1)
		{
			analyticsId = AppResources.getActivityId(this, "com.mivorio.dev137436.app218649.Podcast16225");
		}
		if (savedInstanceState != null)
		{
			// The restored index is shown by onStart once the playlist has been loaded from the
			// manager.
			trackIndex = savedInstanceState.getInt(STATE_KEY_TRACK);
			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast16225_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies one.
		applyToolbarColor(-1);
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
		{
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Without the cache service or a playlist only the header is set, so the menu offers no
		// actions.
		if (audioCacheService == null
			|| playlist == null)
		{
			return;
		}
		AudioItem currentItem = playlist.getItem(trackIndex);
		boolean itemIsDownloadable = false;
		if (currentItem != null)
		{
			// Downloadable here means the item supports downloads and isExpired is false for its
			// file.
			itemIsDownloadable = currentItem.isDownloadable() && !audioCacheService.isExpired(getCurrentFile());
		}
		if (itemIsDownloadable)
		{
			if (downloadsEnabled && isStreamable(getCurrentFile()))
			{
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isDownloadPending(getCurrentFile()))
			{
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			String currentFile = getCurrentFile();
			boolean canStream = false;
			if (audioCacheService != null)
			{
				CacheState currentType = audioCacheService.getItemType(currentFile);
				// Streaming is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				if (currentType != CacheState.STREAMING
					&& currentType != CacheState.DOWNLOADING
					&& currentType != CacheState.DOWNLOADED
					&& currentType != CacheState.PLAYING
					&& currentType != CacheState.PAUSED)
				{
					canStream = true;
				}
			}
			if (canStream)
			{
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
			if (isCurrentTrackActive()
				&& audioService.isPlaying())
			{
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackActive()
				&& (audioService.isPlaying() || audioService.isPaused()))
			{
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		else if (audioService != null)
		{
			if (!isCurrentTrackActive()
				|| !audioService.isPlaying())
			{
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
			if (isCurrentTrackActive()
				&& audioService.isPlaying())
			{
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackActive()
				&& (audioService.isPlaying() || audioService.isPaused()))
			{
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		else
			if (!isCurrentTrackActive()
				|| !audioService.isPlaying())
		{
			addMenuItem(menu, 15, R.string.audio_context_menu_play);
		}
		// Rewind is offered only when the bar has moved past 0.
		if (seekBar != null)
		{
			if (seekBar.getProgress() > 0)
			{
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
		}
		// audioCacheService is non-null here because of the early return above.
		if (audioCacheService.isExpired(getCurrentFile()))
		{
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// The references are kept so refreshMenuItems and refreshGoToItem can change visibility
		// later; until the menu is inflated they are null, and those methods skip them.
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareAction)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// The new intent replaces the old one, so later getIntent calls see its TRACK_INDEX.
			setIntent(intent);
			Playlist playerPlaylist = Podcast16225_PlaylistManager.getCurrentPlaylist();
			if (playerPlaylist != null)
			{
				playlist = playerPlaylist;
			}
			// A missing index gives -1 and leaves the shown track unchanged.
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
			{
				showTrack(index);
			}
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.preferences:
				Intent settingsActivity = new Intent(this, PodcastPreferences.class);
				startActivity(settingsActivity);
				return true;
			case R.id.share:
				{
					// The shared text is the title, then artist, album and formatted date in
					// parentheses when present, then the file URI; for example, title, artist and
					// a parsed date give title, a space, then artist and date joined by a comma in
					// parentheses, then the URI.
					String answer = "";
					String title = getTitle().toString();
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							title = audioItem.title;
							String artist = audioItem.artist;
							String album = audioItem.album;
							String date = audioItem.pubDate;
							boolean hasArtistInfo = artist != null && artist.length() > 0;
							boolean hasAlbumInfo = album != null && album.length() > 0;
							boolean hasDateInfo = date != null && date.length() > 0;
							if (hasArtistInfo
								|| hasAlbumInfo
								|| hasDateInfo)
							{
								title += " (";
								if (hasArtistInfo)
								{
									title += artist;
									if (hasAlbumInfo)
									{
										title += ", " + album;
									}
									if (hasDateInfo)
									{
										Date dt = DateParser.parse(date);
										if (dt != null)
										{
											title += ", " + DateUtils.formatDateTime(this, dt.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}
								else if (hasAlbumInfo)
								{
									title += album;
									if (hasDateInfo)
									{
										Date dt = DateParser.parse(date);
										if (dt != null)
										{
											title += ", " + DateUtils.formatDateTime(this, dt.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}
								else if (hasDateInfo)
								{
									Date dt = DateParser.parse(date);
									if (dt != null)
									{
										title += DateUtils.formatDateTime(this, dt.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								title += ")";
							}
							title += " ";
							title += audioItem.fileUri;
							answer = title;
						}
					}
					else
						answer = title;
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, answer));
					startActivity(intent);
				}
				return true;
			case R.id.stop:
				if (isPlaylistActive())
				{
					Intent stopIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			case R.id.download:
				{
					if (audioCacheService != null)
					{
						audioCacheService.download(getCurrentFile(), false, false);
					}
					else
					{
						Intent downloadIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFile());
						downloadIntent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case R.id.goto_current_track:
				if (playlist != null)
				{
					// -1 means the playlist has no current track, and a toast says so.
					int index = playlist.getCurrentIndex();
					if (index != -1)
					{
						showTrack(index);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.rewind:
				// Same as the context menu's rewind entry.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							audioCacheService.putInt(currentItem.fileUri, 0);
						}
					}
					if (getSeekBar() != null)
					{
						if (isCurrentTrackActive())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			case R.id.delete:
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteItem(getCurrentFile());
					}
					else
					{
						Intent deleteIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFile());
						startService(deleteIntent);
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Go-to-track shows only when the service holds this playlist with a current track other
		// than the shown one.
		if (goToTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean playlistCurrent = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				goToTrackItem.setVisible(playlistCurrent && currentIndex != -1
					&& currentIndex != trackIndex);
			}
			else
				goToTrackItem.setVisible(false);
		}
		boolean podcastDownloadable = false;
		// Unlike refreshMenuItems, this also checks downloadsEnabled, and it hides all three items
		// when downloads are off.
		if (downloadsEnabled
			&& audioCacheService != null
			&& playlist != null)
		{
			String currentFile = getCurrentFile();
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null
				&& currentItem.isDownloadable()
				&& !audioCacheService.isExpired(currentFile))
			{
				podcastDownloadable = true;
			}
			if (downloadItem != null)
			{
				downloadItem.setVisible(podcastDownloadable && isStreamable(currentFile));
			}
			if (cancelDownloadItem != null)
			{
				// Cancel shows for QUEUED as well as DOWNLOADING here.
				cancelDownloadItem.setVisible(podcastDownloadable && isDownloadPending(currentFile));
			}
			if (deleteItem != null)
			{
				// The flag tested here before excluded stored files, so Delete never showed.
				deleteItem.setVisible(audioCacheService.isExpired(getCurrentFile()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Stored after super so the track index is restored in onCreate.
		savedInstanceState.putInt(STATE_KEY_TRACK, trackIndex);
	}
	@Override
	protected void onStart()
	{
		super.onStart();
		// The playlist is taken from the manager only when none is held, so a playlist adopted
		// from the service is kept across restarts.
		if (playlist == null)
		{
			playlist = Podcast16225_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast16225_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
					{
						showTrack(index);
					}
				}
			}
		}
		// Read on every start, so a change made in the preferences screen applies after returning.
		playMode = PodcastPreferences.getDefaultPlayerType(this);
		if (!audioBound
			&& !audioBindPending)
		{
			// The pending flag stops a second bind before the connection callback arrives, and
			// lets onStop unbind a connection that never completed.
			audioBindPending = true;
			Intent audioServiceIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioServiceIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
			bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound
			&& !cacheBindPending)
		{
			cacheBindPending = true;
			Intent cacheServiceIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app218649.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app218649.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app218649.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app218649.broadcast.ERROR");
			// The default category matches the broadcasts sent by the services, which use no
			// category of their own.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218649.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436.app218649.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev137436.app218649.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app218649.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// The receiver has branches for PROGRESS, CANCELLED and ERROR; other actions pass
			// every branch and do nothing.
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (audioCacheServiceReceiver == null)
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
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
			{
				registerReceiver(audioCacheServiceReceiver, filter);
			}
		}
		// The connection is normally not delivered yet at this point, so this mostly finds the
		// seek bar again; onServiceConnected repeats the sync with a service.
		syncPlaybackUi();
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		// Saves the cache file directly when bound, and otherwise through a SAVE_CACHE intent, so
		// stored positions and states are kept.
		if (audioCacheService != null)
		{
			audioCacheService.saveCache("Podcast16225_cache.dat");
		}
		else
		{
			Intent cacheIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			cacheIntent.putExtra("com.mivorio.dev137436.app218649.extra.FILENAME", "Podcast16225_cache.dat");
			startService(cacheIntent);
		}
		if (audioBound || audioBindPending)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheBound || cacheBindPending)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null)
		{
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null)
		{
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Cached views are cleared so the next start looks them up again.
		statusText = null;
		seekBar = null;
	}
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int appropriateTint)
	{
		// A swatch color of -1 keeps the current backgrounds; the tint is applied in every case,
		// and -1 there falls back to the theme tint.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout summary = (LinearLayout) findViewById(R.id.episode_header);
			if (summary != null)
			{
				summary.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(appropriateTint);
	}
	@Override
	protected void setContentView()
	{
		// Supplies the layout that the base activity installs.
		setContentView(R.layout.audio_episode_main);
	}
}
