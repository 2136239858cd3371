/*
 * Shows one episode of a playlist and controls its playback and download through two bound
 * services: an audio player and an audio cache. The screen takes the shared playlist from
 * Podcast16221_PlaylistManager and keeps trackIndex as the episode on show. loadTrack fills the
 * text views and then mirrors the player's state for that track. onStart binds both services and
 * registers three broadcast receivers, and onStop saves the cache, unbinds and unregisters them.
 * User actions go to the bound services directly, or as start-service intents when a service is
 * not bound, and broadcasts whose URI matches getCurrentFileUri refresh the seek bar, status text,
 * buttons and menu items.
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
 * Every play request and bind from this screen tags the audio service with player type 2.
 * onServiceConnected and the state broadcast handler use that value, with the playlist identity,
 * to tell this screen's sessions apart from other players of the same service.
 */
public class Podcast16221_Episode extends MivorioActivity {

    // Context menu item ids
    private static final int DOWNLOAD = 11;
    private static final int DOWNLOAD_NO_PLAY = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int STREAM = 14;
    private static final int PLAY = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int REWIND = 18;
    private static final int DELETE = 19;

    /**
     * Static, so all instances of this screen share one checker; isParentReachable passes it this
     * activity and the string material.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private final Handler handler = new Handler();
    /**
     * Stays -1 until onCreate looks the id up by the activity's class name; loadTrack uses it to
     * build a display name.
     */
    int podcastId = -1;
    /**
     * Index into playlist of the episode on show, or -1 for none. loadTrack sets it only after
     * getItem returns an item for the index, and onCreate restores it from the Bundle key Track
     * saved by onSaveInstanceState.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    /**
     * Private, static and never assigned in this class, so the download entries of both menus
     * depend on the cache state alone.
     */
    private static boolean downloadsEnabled = true;
    /**
     * May be swapped for the audio service's own Playlist object when isSamePlaylist matches, so
     * that getCurrentIndex and getCurrentItem then read the service's position in the list.
     */
    private Playlist playlist;

    /**
     * Re-read from PodcastPreferences in each onStart; startPlayback uses it to choose between
     * streaming and download-first when the episode is not yet stored.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    private AudioService audioService;
    /**
     * audioBound is set once the connection hands over a service; audioBindRequested is set when
     * bindService is called. Together they keep onStart from binding twice, and let onStop unbind
     * a request whose connection has not yet arrived.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    
    private AudioCacheService audioCache;
    /**
     * Same pair as for the audio service, for the cache connection; audioCacheBound is set in
     * onServiceConnected even when the service reference is null.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView statusText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    
    /**
     * Text and icon tint used until applyToolbarTint replaces it from the theme in onCreate or
     * from the swatch callback.
     */
    private int toolbarTint = -536870913;
    private int swatchColor;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Each tick of blinkTimer shows time_current when blinkOn is true and hides it when false,
     * then flips the flag, so the label alternates while paused; stopBlink leaves it visible.
     */
    private boolean blinkOn;
    private BlinkTask blinkTimer = new BlinkTask(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null)
			{
				if (blinkOn)
					timeCurrent.setVisibility(View.VISIBLE);
				else
					timeCurrent.setVisibility(View.INVISIBLE);
				
				blinkOn = !blinkOn;
			}
		}
	});
    
    /**
     * Once-a-second poller started by syncWithService. It updates the bar and time label only when
     * the service is on this playlist and on trackIndex, yet reschedules itself as long as the
     * service plays any track. It ends once the service pauses or stops, or once onStop clears
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean thisPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
				boolean thisTrackPlaying = (thisPlaylistActive && audioService.currentTrackIndex == trackIndex);
				if (thisTrackPlaying) {
					int position = audioService.getCurrentPosition();
					// A position of zero or below is shown as the start, 0:00, rather than being
					// formatted.
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00"); //$NON-NLS-1$
					}
				}

				// Paused playback runs this body one more time to draw the position but does not
				// post again.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String title = getString(R.string.Podcast16221_activity_title);
		return title;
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
    protected void onToolbarSwatchReady(int swatchRgb, int primaryTextRgb) {
        if (swatchRgb != -1) {
            swatchColor = swatchRgb;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
            layout = (LinearLayout)findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTint(primaryTextRgb);
    }

	private void applyToolbarTint(int rgb)
	{
        // For -1 the tint comes from the primary text color of the theme named by the
        // toolbar_theme attribute; when that attribute does not resolve (0), the previous tint
        // stays.
        if (rgb == -1) {
            int themeToolbarRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeToolbarRes != 0) {
                Context toolbarContext = ThemeUtils.createThemedContext(this, themeToolbarRes);
                toolbarTint = ThemeUtils.getPrimaryTextColor(toolbarContext);
            }
        }
        else {
            toolbarTint = rgb;
        }
        // The play and pause icons are recolored with SRC_IN, which paints the tint over their
        // opaque pixels, and five text views in the controls strip take the same color.
        ImageView img = (ImageView)this.findViewById(R.id.play);
		if (img != null)
			img.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		img = (ImageView)this.findViewById(R.id.pause);
		if (img != null)
			img.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)this.findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(toolbarTint);
		textView = (TextView)this.findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(toolbarTint);
		textView = (TextView)this.findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(toolbarTint);
		textView = (TextView)this.findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(toolbarTint);
		textView = (TextView)this.findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(toolbarTint);
	}

	/**
	 * Shared by the play button and, while nothing plays, by the buttons container set up in
	 * updateButtons; it plays with the preferred player type.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			startPlayback(playerType);
			getActivityTitleForAnalytics();
		}
	}

	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

    /**
     * On connect, reconciles this screen's playlist with the one the service holds. An empty
     * service gets this playlist; a matching one is adopted as the screen's object; a different
     * one is replaced only when it is not preparing, playing or paused, so another screen's active
     * session keeps going.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the audio service; get the service instance from the binder
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // serviceReference.get() may yield null, in which case nothing is marked bound and the
            // screen behaves as if the service were absent.
            if (audioService != null) {
                audioBound = true;

                // Runs before the playlists are reconciled, so its this-track test compares the
                // screen's current playlist with the service's.
                syncWithService();

                if (playlist != null) {
                    Playlist audioServicePlaylist = audioService.getCurrentPlaylist();
                    // Installing the playlist and tagging type 2 does not start playback; that
                    // waits for a PLAY intent from startPlayback.
                    if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    else {
                        // Adopting the service's instance means later getCurrentIndex calls report
                        // the track the service is on, which the goto-current item and the state
                        // receiver depend on.
                        if (playlist.isSamePlaylist(audioServicePlaylist)) {
                            playlist = audioServicePlaylist;
                        }
                        else {
                            PlaybackState state = audioServicePlaylist.playbackState;
                            // The service's playlist is taken over only when that playback is
                            // idle; preparing, playing and paused sessions are left alone.
                            if (state != PlaybackState.Preparing && state != PlaybackState.Playing && state != PlaybackState.Paused) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    }

                    // The playlist may have changed, so onPrepareOptionsMenu is asked to recompute
                    // the goto-current item.
                    supportInvalidateOptionsMenu();

                    // The blink resumes for a paused session only when the playlist's current
                    // index is trackIndex and the service's item is the same track by isSameTrack.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            if (item.isSameTrack(audioService.getCurrentItem())) {
                                startBlink();
                            }
                        }
                    }
                }
                else {
                    // Without a playlist of its own, the screen adopts the service's when it is
                    // non-empty, of player type 2, and its owner class name equals this activity's
                    // class or the class name contains its fragment; it then shows the service's
                    // current track.
                    Playlist audioServicePlaylist = audioService.getCurrentPlaylist();
                    if (audioServicePlaylist != null && audioServicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String className1 = Podcast16221_Episode.this.getClass().getName();
                        if (className1.equals(audioServicePlaylist.ownerClassName) || className1.contains(audioServicePlaylist.classNameFragment)) {
                            playlist = audioServicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The framework calls this when the service connection is lost, not after
            // unbindService. audioBindRequested stays set, so onStart does not bind again while
            // this connection remains registered.
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the audio cache service; get the service instance from the binder
            audioCache = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            audioCacheBound = true;

            if (audioCache != null) {
                //Load the cache
                audioCache.requestCache("Podcast16221_cache.dat"); //$NON-NLS-1$

                if (playlist != null) {
                    // getItem returns null when trackIndex is -1, so nothing is shown until a
                    // track has been loaded.
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        updateCacheState(currentItem.fileUri);

                        boolean isCurrentTrack = false;
                        if (audioService != null) {
                            isCurrentTrack = playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        }
                        // The saved position is drawn only when the service is not on this track;
                        // otherwise syncWithService and the position broadcasts set the bar.
                        if (!isCurrentTrack) {
                            updateProgressFromCache(currentItem.fileUri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            audioCache = null;
        }
    };
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast16221_activity_title);

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

        // The id is looked up only while still -1, so a value already set is kept.
        if (podcastId == -1) {
            podcastId = AppResources.getActivityId(this, "com.mivorio.dev137436.app218649.Podcast16221");
        }

		// Restores the index from the Bundle. loadTrack runs here only if a playlist is already
		// set; otherwise onStart fetches the playlist and loads trackIndex.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track"); //$NON-NLS-1$
			if (playlist != null) {
				if (trackIndex != -1) {
					loadTrack(trackIndex);
				}
			}
		}
		
		// Runs only when a playlist exists and no track was restored: the manager's playlist is
		// taken and the TRACK_INDEX extra is shown. An extra of -1 changes nothing, since getItem
		// returns null for it and loadTrack returns early.
		if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
				int trackId = intent.getIntExtra("TRACK_INDEX", -1); //$NON-NLS-1$
				playlist = Podcast16221_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackId);
			}
        }

        LinearLayout contentAd = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAd);

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyToolbarTint(-1);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
            setIntent(intent);
            
			Playlist newPlaylist = Podcast16221_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
				playlist = newPlaylist;
			int trackId = intent.getIntExtra("TRACK_INDEX", -1); //$NON-NLS-1$
			if (trackId != -1)
			{
				loadTrack(trackId);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
		
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The manager's playlist is fetched only when none is held, so an adopted service playlist
		// survives stop and start.
		if (playlist == null) {
			playlist = Podcast16221_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast16221_PlaylistManager.getCurrentPlaylist();
		}

		// A track already on show is reloaded; with none, the intent's TRACK_INDEX is used, and -1
		// leaves the screen empty.
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackId = intent.getIntExtra("TRACK_INDEX", -1); //$NON-NLS-1$
					if (trackId != -1) {
						loadTrack(trackId);
					}
				}
			}
		}

		// Re-reading the preference here applies changes made in PodcastPreferences when the user
		// comes back.
		playerType = PodcastPreferences.getDefaultPlayerType(this);

		// The flag is set before bindService so a second onStart before the connection arrives
		// does not bind again. BIND_AUTO_CREATE creates the service if it is not running, and the
		// extra tags the session as player type 2.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev137436.app218649.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Same guard for the cache service; its connection then requests this podcast's cache
		// file.
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if not already held, and onStop unregisters
		// it and clears the field, so broadcasts reach this screen between onStart and onStop.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app218649.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app218649.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app218649.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app218649.broadcast.ERROR");
			// Adds CATEGORY_DEFAULT; an incoming intent matches the filter only when every
			// category it carries is listed in the filter.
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

		if (audioCacheReceiver == null) {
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
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}

		// Runs even before the connection arrives; with no service bound it only looks up the seek
		// bar again.
		syncWithService();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		if (audioCache != null) {
			audioCache.saveCache("Podcast16221_cache.dat"); //$NON-NLS-1$
		}
		else
		{
			Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev137436.app218649.extra.FILENAME", "Podcast16221_cache.dat"); //$NON-NLS-1$
			startService(intent);
		}
		
		// Unbinds whenever a bind was requested, even if the connection never arrived, and clears
		// both flags so the next onStart binds again.
		if (audioBound || audioBindRequested) {
			// Detach our existing connection.
			unbindService(audioConnection);
			audioBound = false;
            audioBindRequested = false;
			audioService = null;
		}
		
		// Same release for the cache connection; audioCache is cleared so handlers running after
		// this treat the cache as absent.
		if (audioCacheBound || audioCacheBinding) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCache = null;
		}
		
		if (audioServiceReceiver != null) {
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
		
		// Clearing these makes the next use look the views up again, and ends progressUpdater,
		// whose loop requires seekBar.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the index is kept; the playlist is fetched again in onStart.
		outState.putInt("Track", trackIndex); //$NON-NLS-1$
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Looks the seek bar up lazily, since onStop clears the field.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * True when the bound service holds this screen's playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getCurrentPlaylist());
	}

	/**
	 * Also requires the service's track index to equal trackIndex; playback state is not checked,
	 * so a paused or stopped service on this track also counts.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getCurrentPlaylist()) &&
				audioService.currentTrackIndex == trackIndex;
	}
	
	/**
	 * Null and empty strings never match, so an empty result from getCurrentFileUri matches
	 * nothing either.
	 */
	private boolean isCurrentFile(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentFileUri());
	}

	/**
	 * False when the cache is not bound; otherwise true for the QUEUED and DOWNLOADING states
	 * alone.
	 */
	private boolean isQueuedOrDownloading(String fileUri) {
		if (audioCache != null)
		{
			CacheState state = audioCache.getItemType(fileUri);
			return state == CacheState.QUEUED ||
			state == CacheState.DOWNLOADING;
		}
		return false;
	}
	
	/**
	 * True for any state other than queued, downloading, downloaded or playing, such as NONE or
	 * PAUSED; false when the cache is not bound.
	 */
	private boolean isDownloadable(String fileUri) {
		if (audioCache != null)
		{
			CacheState state = audioCache.getItemType(fileUri);
			return state != CacheState.QUEUED &&
			state != CacheState.DOWNLOADING &&
			state != CacheState.DOWNLOADED &&
			state != CacheState.PLAYING;
		}
		return false;
	}

	private String getCurrentFileUri() {
		// This returns an empty string without a playlist. Callers compare it with broadcast URIs,
		// which they already require to be non-empty.
		// getItem is null for an index with no item, e.g. -1 while no track is shown.
		return playlist != null && playlist.getItem(trackIndex) != null ? playlist.getItem(trackIndex).fileUri : ""; //$NON-NLS-1$
	}
	
	/**
	 * Returns without changes when there is no playlist or no item at the index, keeping the old
	 * trackIndex. Otherwise it fills title, position in the list, date, description and artist,
	 * then status, duration and saved position, menus, and finally the controls for the service's
	 * state.
	 */
	private void loadTrack(int trackId) {
		if (playlist == null)
			return;

		AudioItem item = playlist.getItem(trackId);
		if (item == null)
			return;

		trackIndex = trackId;
		
		String title = item.title;
		String description = item.description;
		String dateString = ""; //$NON-NLS-1$
		// A parseable pubDate is shown relative to now, with minute resolution and abbreviated
		// units; when DateParser cannot parse it the raw text is shown, and an empty date hides
		// the field.
		if (item.pubDate != null && item.pubDate.length() > 0)
		{
			Date published = DateParser.parse(item.pubDate);
			Date today = new Date();
			if (published != null) {
				dateString = DateUtils.getRelativeTimeSpanString(published.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				dateString = item.pubDate;
			}
		}

		TextView txtView = (TextView)findViewById(R.id.title_text);
		if (txtView != null)
		{
			txtView.setText(title);
		}
		
		txtView = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// The position text is 1-based: trackIndex 0 in a 12-item playlist passes 1 and 12 to
			// the x_of_y string.
			String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (txtView != null)
			{
				txtView.setText(trackString);
				txtView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (txtView != null)
				txtView.setVisibility(View.GONE);
		}
		
		txtView = (TextView)findViewById(R.id.date_text);
		if (dateString != null && dateString.length() > 0)
		{
			if (txtView != null)
			{
				txtView.setText(dateString);
				txtView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (txtView != null)
				txtView.setVisibility(View.GONE);
		}
		
		txtView = (TextView)findViewById(R.id.description_text);
		if (txtView != null)
		{
			// A null description shows the no_description text; an empty one is set as it is.
			if (description != null) {
				txtView.setText(description);
			}
			else {
				txtView.setText(getString(R.string.no_description));
			}
		}
		
		String artist = item.artist;
		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		txtView = (TextView)findViewById(R.id.artist_text);
		// Heading, divider line and text are shown or hidden together, based on a non-empty
		// artist.
		if (artist != null && artist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (txtView != null) {
				txtView.setText(artist);
				txtView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (txtView != null) {
				txtView.setVisibility(View.GONE);
			}
		}
		
		updateCacheState(item.fileUri);
		
		// durationSeconds is in seconds and the bar in milliseconds: 95 seconds gives a maximum of
		// 95000. A zero or negative duration leaves the previous total label and maximum as they
		// were.
		if (item.durationSeconds > 0) {
			setTotalTime(TimeFormatter.formatDuration(item.durationSeconds));
			if (getSeekBar() != null) {
				seekBar.setMax(item.durationSeconds * 1000);
			}
		}
		// Draws the cache's saved position for this file; syncWithService below replaces it when
		// the service is playing this track.
		updateProgressFromCache(item.fileUri);
		
		updateMenuVisibility();
		updateMenuItems();
		
		// The controls mirror what the service is doing with this track. While the service is on
		// another track, they show this one as not playing.
		if (audioService != null) {
			boolean isActive = isCurrentTrackPlaying();
			updateButtons(isActive && audioService.isPlaying());
		
			// When the service is on another track the state stays null, none of the branches run,
			// and the status set by updateCacheState remains.
			PlaybackState playbackState = isActive ? audioService.getPlaybackState() : null;
			if (playbackState == PlaybackState.Playing) {
				syncWithService();
				stopBlink();
				
				// While playing, the cache's own state for the file, such as streaming, is shown;
				// PLAYING appears only when the cache reports NONE or is not bound.
				setStatusState(getCacheStateOr(getCurrentFileUri(), CacheState.PLAYING));
			} else if (playbackState == PlaybackState.Paused) {
				startBlink();
				
				setStatusState(CacheState.PAUSED);
			} else if (playbackState == PlaybackState.Stopped){
				resetProgress();
				stopBlink();
				
				setStatusState(getCacheStateOr(getCurrentFileUri(), CacheState.STOPPED));
			} else if (playbackState == PlaybackState.Preparing) {
				stopBlink();
				
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
					// Buffering is shown for downloadable items for which isExpired is false, or
					// whenever the cache is not bound.
					if (item != null && item.isDownloadable() && (audioCache == null || !audioCache.isExpired(item.fileUri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}

        getActivityTitleForAnalytics();
        String title2 = "Podcast" + " (" + AppResources.getActivityName(this, podcastId) + ")";
	}
	
	/**
	 * Takes one of four paths for the item at trackIndex: a local file or asset plays directly; a
	 * remote, non-live, downloadable item plays from the cache when isExpired is true, streams
	 * when the type is STREAM, and is otherwise queued for download with autoplay. Live streams
	 * and other remote items do nothing, as does an invalid index.
	 */
	private void startPlayback(PlayerType localPlayerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The service gets this playlist and is told to play when ready before the PLAY
                // intent below carries the index and start position.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlayOnReady(true);
            }
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                if (currentItem.isLocalFile() || currentItem.isAsset()) {
                    // Local file - play directly using a service
                    Intent intent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
                    // The bar's position in milliseconds is both sent as SEEK_TO and saved for the
                    // URI, so the cache keeps where playback restarted.
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", seekPosition);
                    if (audioCache != null) {
                        audioCache.putInt(currentItem.fileUri, seekPosition);
                    }
                    setStatusState(CacheState.PLAYING);
                    startAudioService(intent);
                } else if (!currentItem.isLiveStream() && currentItem.isDownloadable()) {
                    if (audioCache != null) {
                        // isExpired (file stored) here and in every download check: isCached, written here
                        // before, only says that the cache knows the URI.
                        if (audioCache.isExpired(currentItem.fileUri)) {
                            // File is cached - play the file in the cache using a service
                            Intent intent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            // Same PLAY intent as for local files, with the index and start
                            // position.
                            intent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", seekPosition);
                            audioCache.putInt(currentItem.fileUri, seekPosition);

                            boolean playing = audioService != null && isCurrentFile(audioService.getCurrentItem().fileUri) && audioService.isStreaming();
                            if (playing) {
                                setStatusState(CacheState.STREAMING);
                            } else {
                            	setStatusState(CacheState.PLAYING);
                            }
                            startAudioService(intent);
                        } else if (localPlayerType == PlayerType.STREAM) {
                            // Play the external track uri using a service
                            Intent intent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", seekPosition);
                            audioCache.putInt(currentItem.fileUri, seekPosition);

                            // Status is PLAYING when the service already plays this file locally,
                            // and STREAMING otherwise.
                            boolean playing = audioService != null && isCurrentFile(audioService.getCurrentItem().fileUri) && audioService.isPlayingLocalFile();
                            if (playing) {
                            	setStatusState(CacheState.PLAYING);
                            } else {
                                setStatusState(CacheState.STREAMING);
                            }
                            startAudioService(intent);
                        } else if (isDownloadable(currentItem.fileUri)) {
                            // Download file only
                            String fileUri = currentItem.fileUri;
                            // An empty URI does nothing; missing external storage shows a toast
                            // instead of starting the download.
                            if (fileUri != null && fileUri.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // The start position is saved before the download so that
                                    // playback started by the DOWNLOADED broadcast begins there.
                                    audioCache.putInt(currentItem.fileUri, getSeekPosition());
                                    // The last argument asks for autoplay, carried back in the
                                    // DOWNLOADED broadcast; a false result means the cache did not
                                    // start the download.
                                    boolean started = audioCache.download(fileUri, false, true);
                                    if (!started) {
                                    	Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                	Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                    	// A remote downloadable item cannot be handled without the bound cache, so
                    	// only a toast is shown.
                    	Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
	}
	
	private void pausePlayback() {
		// Pauses only when the service is on this playlist and this track. The cache state is set
		// to PAUSED before the intent is sent, so status and menus read it.
		boolean shouldPause = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && audioService.currentTrackIndex == trackIndex;
		if (shouldPause)
		{
			if (audioCache != null) {
				audioCache.putItemType(getCurrentFileUri(), CacheState.PAUSED);
			}
			// The pause goes as a start-service intent, not a direct call on the bound service.
			Intent intent = new Intent("com.mivorio.dev137436.app218649.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	
	private void startAudioService(final Intent intent) {
        // Starting the service keeps it running independently of this screen's binding. When not
        // bound, the same intent is used to bind, and the connection callback reconciles
        // playlists; when bound, the controls are refreshed at once.
        startService(intent);
        if (!audioBound)
        {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            syncWithService();
        }
	}
	
	/**
	 * An id already in the menu is skipped, so repeated calls do not add duplicate entries.
	 */
	private static void addMenuItem(ContextMenu menu, int menuItemId, int menuItemTextId) {
		MenuItem item = menu.findItem(menuItemId);
		if (item == null) {
			menu.add(0, menuItemId, 0, menuItemTextId);
		}
	}
	
	/**
	 * Rebuilt on each long press from the cache and service state; with no cache or no playlist
	 * only the header title is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (audioCache != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				// Remote, downloadable items for which isExpired is false offer download, cancel,
				// stream, pause and stop according to state; this branch never adds PLAY.
				if (item != null && item.isDownloadable() && !audioCache.isExpired(getCurrentFileUri())) {
					if (downloadsEnabled && isDownloadable(getCurrentFileUri())) {
						addMenuItem(menu, DOWNLOAD, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, DOWNLOAD_NO_PLAY, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentFileUri())) {
						addMenuItem(menu, CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}
					// Stream is offered unless the cache reports streaming, downloading,
					// downloaded, playing or paused for the file.
					boolean isStreamable = false;
					if (audioCache != null) {
						CacheState state = audioCache.getItemType(getCurrentFileUri());
						isStreamable = state != CacheState.STREAMING &&
						state != CacheState.DOWNLOADING &&
						state != CacheState.DOWNLOADED &&
						state != CacheState.PLAYING &&
						state != CacheState.PAUSED;
					}
					if (isStreamable) {
						addMenuItem(menu, STREAM, R.string.audio_context_menu_stream);
					}
					// Pause needs the service on this track and playing; stop also accepts paused.
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, STOP, R.string.audio_context_menu_stop);
					}
				}
				else {
					// With no service isCurrentTrackPlaying returns false, so the first operand is
					// true and PLAY is added without touching audioService.
					if (audioService == null) {
						if (!isCurrentTrackPlaying() || !audioService.isPlaying())
							addMenuItem(menu, PLAY, R.string.audio_context_menu_play);
					}
					else
					{
						if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
							addMenuItem(menu, PLAY, R.string.audio_context_menu_play);
						}
						if (isCurrentTrackPlaying() && audioService.isPlaying()) {
							addMenuItem(menu, PAUSE, R.string.audio_context_menu_pause);
						}
						if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, STOP, R.string.audio_context_menu_stop);
						}
					}
				}
				
				// Rewind is offered only when the bar is past zero.
				if (seekBar != null)
					if (seekBar.getProgress() > 0) {
						addMenuItem(menu, REWIND, R.string.audio_context_menu_rewind);
					}
				
				// Delete is offered whenever isExpired is true for the file, in either branch.
				if (audioCache.isExpired(getCurrentFileUri())) {
					addMenuItem(menu, DELETE, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Download and delete go to the bound cache, or as start intents to the cache service when it
	 * is not bound; cancel does nothing unbound. Unknown ids fall through to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;

		// DOWNLOAD passes autoplay true, DOWNLOAD_NO_PLAY false, both to the bound cache and in
		// the AUTOPLAY extra.
		switch (item.getItemId()) {
		case PLAY:
			startPlayback(playerType);
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case DOWNLOAD_NO_PLAY:
			if (audioCache != null) {
				audioCache.download(getCurrentFileUri(), false, false);
			}
			else {
				Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
				startService(intent);
			}
			handled = true;
			break;
		case DOWNLOAD:
			if (audioCache != null) {
				audioCache.download(getCurrentFileUri(), false, true);
			}
			else {
				Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", true);
				startService(intent);
			}
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case CANCEL_DOWNLOAD:
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentFileUri());
			}
			handled = true;
			break;
		case STREAM:
			// STREAM forces the streaming path, but startPlayback checks isExpired first, so a
			// file for which it is true still plays from the cache.
			startPlayback(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case PAUSE:
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			handled = true;
			break;
		case STOP:
			// STOP is sent when the service holds this playlist, even if it is on another track.
			if (isPlaylistActive()) {
				Intent intent = new Intent("com.mivorio.dev137436.app218649.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			handled = true;
			break;
		case REWIND:
			// The service seeks to 0 on its current track, and 0 is saved for the playlist's
			// current item rather than for trackIndex; the bar and label reset only when that
			// current track is the one on show.
			if (isPlaylistActive()) {
				audioService.seekTo(0);

				if (audioCache != null && playlist != null)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
					{
						audioCache.putInt(currentItem.fileUri, 0);
					}						
				}
				
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00"); //$NON-NLS-1$
				}
			}
			handled = true;
			break;
		case DELETE:
			if (audioCache != null) {
				audioCache.deleteItem(getCurrentFileUri());
			}
			else {
				Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			handled = true;
			break;
		}
		
		if (!handled)
			handled = super.onContextItemSelected(item);
		
		return handled;
	}

	/**
	 * Keeps references to the goto, download, cancel and delete items so updateMenuItems and
	 * onPrepareOptionsMenu can toggle them later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
        // With sharing on, the share item is pinned to the toolbar with the share icon; otherwise
        // it is removed.
        if (shareEnabled)
        {
	        MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
        }
		else
		{
			menu.removeItem(R.id.share);
		}
	        
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Options handlers mirror the context menu's; download here never autoplays. Items not handled
	 * fall through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
	        // The playlist's current index is the service's track once the service's playlist has
	        // been adopted; -1 shows a toast.
	        case R.id.goto_current_track:
	        	if (playlist != null) {
	        		int currentItemIndex = playlist.getCurrentIndex();
	        		if (currentItemIndex != -1) {
	        			loadTrack(currentItemIndex);
        			}
        			else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
	        	}
	    		else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
        		handled = true;
        		break;
	    	case R.id.download:
	    	    if (audioCache != null) {
	    			audioCache.download(getCurrentFileUri(), false, false);
	    		}
	    		else {
	    			Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    			intent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUri());
	    			intent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
					startService(intent);
	    		}
	    		handled = true;
	    		break;
	    	case R.id.cancel_download:
	    		if (audioCache != null) {
	    			audioCache.cancelDownload(getCurrentFileUri());
	    		}
	    		handled = true;
	    		break;
	    	case R.id.stop:
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.mivorio.dev137436.app218649.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
	    		handled = true;
	    		break;
	        case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);

					if (audioCache != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							audioCache.putInt(currentItem.fileUri, 0);
						}						
					}
					
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00"); //$NON-NLS-1$
					}
				}
	        	handled = true;
	        	break;
	        case R.id.delete:
	        	if (audioCache != null) {
	    			audioCache.deleteItem(getCurrentFileUri());
				}
				else {
					Intent intent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
	        	handled = true;
	        	break;
	        // Builds the title, then a parenthesised list of artist, album and formatted date with
	        // missing parts left out, then the file URI. For title Ep1, artist A, album B and an
	        // unparseable date it gives Ep1 (A, B) followed by the URI. A playlist without an item
	        // at trackIndex shares empty text, and no playlist shares the window title.
	        case R.id.share: {
	        	String shareText = ""; //$NON-NLS-1$
                String pageTitle = getTitle().toString();
	        	if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
                        String title = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String published = currentItem.pubDate;

						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasPublished = published != null && published.length() > 0;
						if (hasArtist || hasAlbum || hasPublished)
						{
                            title += " ("; //$NON-NLS-1$
							if (hasArtist)
							{
                                title += artist;
								if (hasAlbum)
								{
                                    title += ", " + album; //$NON-NLS-1$
								}
								if (hasPublished)
								{
									Date escuchado = DateParser.parse(published);
									if (escuchado != null) {
                                        title += ", " + DateUtils.formatDateTime(this, escuchado.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL); //$NON-NLS-1$
									}
								}
							}
							else if (hasAlbum)
							{
                                title += album;
								if (hasPublished)
								{
									Date escuchado = DateParser.parse(published);
									if (escuchado != null) {
                                        title += ", " + DateUtils.formatDateTime(this, escuchado.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL); //$NON-NLS-1$
									}
								}
							}
							else if (hasPublished)
							{
								Date escuchado = DateParser.parse(published);
								if (escuchado != null) {
                                    title += DateUtils.formatDateTime(this, escuchado.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
                            title += ")"; //$NON-NLS-1$
						}
						
						title +=" "; //$NON-NLS-1$
                		shareText = title + currentItem.fileUri;
					}
				}
	        	else {
	        		shareText = pageTitle;
	        	}

	    		// Sends the text through ACTION_SEND as plain text, wrapped in the listening_to
	    		// string.
	    		Intent intent = new Intent(Intent.ACTION_SEND);
	    		intent.setType("text/plain");
	    		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
	    		startActivity(intent);

              	handled = true;
              	
              	break;
	        }
	        case R.id.preferences:
	        	Intent showPreferences = new Intent(this, PodcastPreferences.class);
	        	startActivity(showPreferences);
	        	handled = true;
	        	break;
    	}

        if (!handled)
        	handled = super.onOptionsItemSelected(item);

        return handled;
	}

	/**
	 * The framework calls this before showing the menu and after supportInvalidateOptionsMenu. It
	 * recomputes visibility from scratch, whereas updateMenuItems flips only items that differ and
	 * then invalidates.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Goto is shown when the service holds this playlist, its current index is set, and that
		// index differs from the episode on show.
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean isThisPlaylistActive = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
				int currentItemIndex = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(isThisPlaylistActive && currentItemIndex != -1 && currentItemIndex != trackIndex);
			}
			else
				gotoCurrentItem.setVisible(false);
		}
		
		// Download and cancel require a remote episode that is not cached, delete a cached one. Unbound
		// cache, a missing playlist or disabled downloads hide all three.
		if (downloadsEnabled && audioCache != null && playlist != null)
		{
			// Download and cancel need a downloadable item for which isExpired is false; download
			// also needs a state isDownloadable accepts, cancel a queued or downloading one.
			boolean canDownload = false;
			String fileUri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isDownloadable() && !audioCache.isExpired(fileUri)) {
				canDownload = true;
			}
			
			if (downloadItem != null) {
				downloadItem.setVisible(canDownload && isDownloadable(fileUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(fileUri));
			}
			if (deleteItem != null) {
				// The flag tested here before excluded stored files, so Delete never showed.
				deleteItem.setVisible(audioCache.isExpired(getCurrentFileUri()));
			}
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Looks the seek bar up again and does nothing more without a service. For a prepared service
	 * on this track it takes duration and position from the service and starts progressUpdater
	 * while playing; otherwise it draws the cache's saved position. Then it installs the drag
	 * listener and updates the buttons.
	 */
	private void syncWithService() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
            boolean isPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
            boolean playingThisTrack = isPlaylist && audioService.currentTrackIndex == trackIndex;
			// isPrepared guards getDuration: before preparation the bar keeps the saved position
			// from the cache.
			if (audioService.isPrepared() && playingThisTrack) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getCurrentPosition();
				if (position > 0)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00"); //$NON-NLS-1$
				}

				int duration = audioService.getDuration();
				if (duration > 0)
				{
					setTotalTime(TimeFormatter.formatTime(duration));
				}
				else
				{
					setTotalTime("0:00"); //$NON-NLS-1$
				}

				if (audioService.isPlaying()) {
					// Starts the once-a-second loop; progressUpdater reschedules itself while the
					// service plays.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
                AudioItem currentItem = null;
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                }

				// With no cache or item only the bar resets; the time label keeps its text.
				if (audioCache != null && currentItem != null) {
					int seekPosition = audioCache.getInt(currentItem.fileUri);
					if (seekPosition > 0)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00"); //$NON-NLS-1$
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}
		
			// A new listener replaces the old one on every sync, so it always reads the current
			// fields.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// fromUser filters out setProgress calls made by this class. A drag seeks the
					// service only while it is on this track; otherwise it just saves the
					// position, which startPlayback later sends as SEEK_TO.
					if (fromUser && audioService != null) {
                        boolean isPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                        boolean playingThisTrack = isPlaylist && audioService.currentTrackIndex == trackIndex;
						if (playingThisTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						
						if (audioCache != null) {
							audioCache.putInt(getCurrentFileUri(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			
			// Shows pause only when the service is playing this track, play otherwise.
			updateButtons(audioService.isPlaying() && playingThisTrack);
		}
	}
	
	/**
	 * Looks the status view up lazily, since onStop clears the field.
	 */
	private void setStatusMessage(String message)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			statusText.setText(message);
		}
	}
	
	private void setStatusState(CacheState status)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			// STOPPED and READY clear the status line; every other state shows its display text.
			if (status != null && (status == CacheState.STOPPED || status == CacheState.READY)) {
				statusText.setText("");
			}
			else {
				statusText.setText(status.getDisplayText(this));
			}
		}
	}

	/**
	 * Returns defaultState when the cache is not bound or reports NONE. For example, with the
	 * cache reporting STREAMING and default PLAYING the result is STREAMING; with NONE it is
	 * PLAYING.
	 */
	private CacheState getCacheStateOr(String fileUri, CacheState defaultState)
	{
		CacheState state = audioCache != null ? audioCache.getItemType(fileUri) : CacheState.NONE;
		if (state == CacheState.NONE)
			return defaultState;
		return state;
	}

	// Blinks the current time while playback is paused
	private void startBlink() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Does nothing until setCurrentTime has looked up timeCurrent; once it has, the timer stops
	 * and the label is made visible, since the blink may have left it hidden.
	 */
	private void stopBlink()
	{
		if (blinkTimer != null && timeCurrent != null)
		{
			blinkTimer.stop();
			timeCurrent.setVisibility(View.VISIBLE);
			
		}
	}

	/**
	 * Resets both the bar and the label to the start.
	 */
	private void resetProgress()
	{
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00"); //$NON-NLS-1$
	}
	
	private void setCurrentTime(String currentTime)
	{
		if (timeCurrent == null)
			timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setText(currentTime);
		}
	}
	
	private void setTotalTime(String totalTime)
	{
		if (timeTotal == null)
			timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setText(totalTime);
		}
	}
	
	
	
	/**
	 * Exactly one of play and pause is visible, and a tap on the container performs the action of
	 * the visible button.
	 */
	private void updateButtons(boolean isPlaying) {
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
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
	 * With the cache unbound the status line is left as it is.
	 */
	private void updateCacheState(String fileName)
	{
		if (audioCache != null)
		{
			CacheState fileState = audioCache.getItemType(fileName);
			setStatusState(fileState);
		}
	}
	
	/**
	 * Milliseconds from the bar, or 0 when the bar is missing.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;
		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}
	
	/**
	 * A positive saved position is drawn; zero or none resets to the start; an unbound cache
	 * changes nothing.
	 */
	private void updateProgressFromCache(String fileName) {
		if (audioCache != null)
		{
			int seekPosition = audioCache.getInt(fileName);
			if (seekPosition > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatTime(seekPosition));
				}
			}
			else
			{
				resetProgress();
			}
		}
	}
	
	/**
	 * Applies the menu rules to item references captured in onCreateOptionsMenu, changes only
	 * items whose visibility differs, and invalidates the menu once if any changed.
	 */
	private void updateMenuItems()
	{
		boolean menuChanged = false;
		if (audioCache != null && playlist != null)
		{
			String fileUri = getCurrentFileUri();
			boolean isPodcastFile = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				isPodcastFile = item.isDownloadable() && !audioCache.isExpired(fileUri);
			}
			
			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean needVisible = isPodcastFile && isDownloadable(fileUri);
				if (visible != needVisible) {
					downloadItem.setVisible(needVisible);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				// Cancel is shown here while the cache reports DOWNLOADING.
				boolean needVisible = isPodcastFile && audioCache.getItemType(fileUri) == CacheState.DOWNLOADING;
				if (visible != needVisible) {
					cancelDownloadItem.setVisible(needVisible);
					menuChanged = true;
				}
			}
			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				// The flag tested here before excluded stored files, so Delete never showed.
				boolean needVisible = audioCache.isExpired(getCurrentFileUri());
				if (visible != needVisible) {
					deleteItem.setVisible(needVisible);
					menuChanged = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuChanged = true;
			}
		}
		
		if (menuChanged)
		{
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Goto is needed when a track is shown, the service holds this playlist, and the playlist's
	 * current index is not trackIndex; the menu is invalidated only when that differs from what is
	 * shown.
	 */
	private void updateMenuVisibility()
	{
		if (gotoCurrentItem != null) {
			boolean visible = gotoCurrentItem.isVisible();
			boolean needVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
			if (visible != needVisible) {
				gotoCurrentItem.setVisible(needVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Handles the player's broadcasts: playback state, position, track change and error. Position
	 * updates are matched by file URI, state updates by player type and track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {   
        @Override
        public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED".equals(action)) {
                		String stateVal = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.STATE");
                		int playerType = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 0);
                		AudioItem currentItemSend = intent.getParcelableExtra("com.mivorio.dev137436.app218649.extra.CURRENT_ITEM");
                		
                		// The state applies only to a type-2 player whose sent item is the same
                		// track as the playlist's current item at the index on show. Any other
                		// state broadcast, from another track or another player, resets this
                		// screen's controls to not playing.
                		if (playerType == 2 &&
                			playlist != null &&
                			currentItemSend != null &&
                			playlist.getCurrentIndex() == trackIndex &&
                			currentItemSend.isSameTrack(playlist.getCurrentItem())) 
                		{
                			// Enum.valueOf throws when STATE is null or not a PlaybackState name.
                			PlaybackState playbackState = PlaybackState.valueOf(stateVal);
                			updateButtons(playbackState == PlaybackState.Playing);
                			if (playbackState == PlaybackState.Playing) {
                				syncWithService();
                				stopBlink();
                				
                				setStatusState(getCacheStateOr(getCurrentFileUri(), CacheState.PLAYING));
                			} else if (playbackState == PlaybackState.Paused) {
                				startBlink();
                				
                				setStatusState(CacheState.PAUSED);
                			} else if (playbackState == PlaybackState.Stopped) {
                				resetProgress();
                				stopBlink();
                				
                				setStatusState(getCacheStateOr(getCurrentFileUri(), CacheState.STOPPED));
                			} else if (playbackState == PlaybackState.Preparing) {
                				stopBlink();
                				
                				if (playlist != null) {
                					AudioItem item = playlist.getItem(trackIndex);
                					if (item != null && item.isDownloadable() && (audioCache == null || !audioCache.isExpired(item.fileUri))) {
                						setStatusMessage(getString(R.string.buffering));
                					}
                				}
                			}
                			
                			// The goto item is re-checked when playback starts on this track.
                			if (PlaybackState.valueOf(stateVal) == PlaybackState.Playing) {
                				updateMenuVisibility();
                			}
                		}
                		else {
                			resetProgress();
                			updateButtons(false);
                			stopBlink();
                		}
	        	}
	        	else if ("com.mivorio.dev137436.app218649.broadcast.POSITION_CHANGED".equals(action)) {
	        		// Matched by file URI rather than index; the position is also saved in the
	        		// cache so a later return resumes there.
	        		String file = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILE");
	        		if (isCurrentFile(file)) {
	        			int stream_position = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.SEEK_POSITION", 0);
	            		if (getSeekBar() != null)
	            		{
	            			seekBar.setProgress(stream_position);
	            			setCurrentTime(TimeFormatter.formatTime(stream_position));
	            		}
	        			
	        			if (audioCache != null) {
	        				audioCache.putInt(file, stream_position);
	        			}
	        		}
	        	}
	        	else if ("com.mivorio.dev137436.app218649.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	}
	        	else if ("com.mivorio.dev137436.app218649.broadcast.TRACK_CHANGED".equals(action)) {
	        		int trackIndexSend = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", -1);
	        		// A different index in this screen's playlist, such as after auto-advance,
	        		// switches this screen to the new track. loadTrack ignores an index with no item.
	        		if (trackIndexSend != trackIndex && isPlaylistActive()) {
	        			loadTrack(trackIndexSend);
	        		}
	        	}
	        	else if ("com.mivorio.dev137436.app218649.broadcast.ERROR".equals(action)) {
	        		// The error status is shown only while the service is bound.
	        		if (audioService != null) {
	        			setStatusState(CacheState.ERROR);
	        		}
	        	}
        }
	}

	/**
	 * Handles the downloader's progress, cancel and error broadcasts; each acts only when FROM_URI
	 * is non-empty and equals the episode's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {   
        @Override
        public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.mivorio.dev137436.app218649.FileDownloader.broadcast.PROGRESS".equals(action)) {
                	String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
                	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                		long progress = intent.getLongExtra("com.mivorio.dev137436.app218649.extra.PROGRESS_BYTES", 0);
                		long total = intent.getLongExtra("com.mivorio.dev137436.app218649.extra.TOTAL_BYTES", 0);
                		// With a known total, the bar works in kilobytes, both values passed
                		// through toKilobytes, and hides once progress reaches the total; a total
                		// of 0 shows a byte count text only.
                		if (total > 0) {
                			String message = TimeFormatter.formatDownloadProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                			setStatusMessage(message);
                			
                			int value = TimeFormatter.toKilobytes(progress);
                			int total2 = TimeFormatter.toKilobytes(total);
                			if (downloadProgress == null)
                				downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                			if (downloadProgress != null)
                			{
                				downloadProgress.setMax(total2);
                				downloadProgress.setProgress(value);
                				downloadProgress.setVisibility(value < total2 ? View.VISIBLE : View.GONE);
                			}
                		}
	            		else {
	            			String message = TimeFormatter.formatDownloadBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
	            			setStatusMessage(message);
	            		}
	            		updateMenuItems();
                	}
                }
                else if ("com.mivorio.dev137436.app218649.FileDownloader.broadcast.CANCELLED".equals(action)) {
	        		String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
                	// A cancelled download hides the bar and shows the CANCELLED status.
                	if (fromUri!= null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
	                    setStatusState(CacheState.CANCELLED);
	                    if (downloadProgress == null)
	                    	downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
	                	if (downloadProgress != null)
	            			downloadProgress.setVisibility(View.GONE);
	                	updateMenuItems();
                	}
	        	}
                else if ("com.mivorio.dev137436.app218649.FileDownloader.broadcast.ERROR".equals(action)) {
	        		String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
                	if (fromUri!= null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
	        			String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE");
	                    // The sender's message is shown when present, else the generic ERROR
	                    // status; the bar is hidden either way.
	                    if (errorMessage != null && errorMessage.length() > 0) {
	                    	String message = context.getString(R.string.error_message, errorMessage);
	                    	setStatusMessage(message);
	                    }
	                    else {
	                        setStatusState(CacheState.ERROR);
	                    }
	                    if (downloadProgress == null)
	                    	downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	                	if (downloadProgress != null)
	            			downloadProgress.setVisibility(View.GONE);
	                	updateMenuItems();
                	}
	        	}
        }
	}
	
	/**
	 * Handles the cache service's broadcasts: cache loaded, download started or finished, already
	 * stored, deleted, cancelled, error and status change.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {   
        @Override
        public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Only the load of this podcast's cache file refreshes the menu; other file names
                // are ignored.
                if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.LOADED".equals(action)) {
	        			String filename = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILENAME");
	        			if (filename != null) {
	        				// Cache has loaded
	        				if (filename.equals("Podcast16221_cache.dat")) { //$NON-NLS-1$
	        					updateMenuItems();
	        				}
	        			}
	        		}
	        	else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        			// A download starting for this episode refreshes the menu so cancel can
        			// appear.
        			String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
        			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
        				updateMenuItems();
        			}
                }
	        	else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADED".equals(action) ||
	        			"com.mivorio.dev137436.app218649.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        			String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
        			// A finished or already stored download for this episode hides the bar and
        			// refreshes the menu, then either starts playback or records DOWNLOADED.
        			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
	        			if (downloadProgress == null)
	        				downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	        			if (downloadProgress != null)
	    					downloadProgress.setVisibility(View.GONE);
	        			updateMenuItems();
	        			
	        			// Autoplay comes from the download request; with it the status shows
	        			// PLAYING, the cache state is set, and a PLAY intent for the index on show
	        			// goes to startAudioService without SEEK_TO.
	        			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
	        			if (autoplay) {
	        				Intent intentPlay = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		            		setStatusState(CacheState.PLAYING);
		            		if (fromUri != null && audioCache != null && playlist != null) {
		            			// The service's position counts only while it is on this file (else -1: only the state
		            			// changes); the start position saved before the download stays, and PLAY starts there.
		            			int seekPosition = (audioService != null && fromUri.equals(audioService.getCurrentItem().fileUri)) ? audioService.getCurrentPosition() : -1;
		            			if (seekPosition != -1) {
			            			audioCache.putIntWithType(fromUri, seekPosition, CacheState.PLAYING);
		            			}
		            			else {
		            				audioCache.putItemType(fromUri, CacheState.PLAYING);
		            			}
		            		}
		    				intentPlay.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
		    				intentPlay.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
		    				startAudioService(intentPlay);
	            		}
	            		else {
	            			// Without autoplay the file is marked DOWNLOADED, keeping the
	            			// service's position when it is on this file.
	            			setStatusState(CacheState.DOWNLOADED);
	            			if (fromUri != null && audioCache != null && playlist != null)
		            		{
		            			int seekPosition = (audioService != null && fromUri.equals(audioService.getCurrentItem().fileUri)) ? audioService.getCurrentPosition() : -1;
		            			if (seekPosition != -1) {
			            			audioCache.putIntWithType(fromUri, seekPosition, CacheState.DOWNLOADED);
		            			}
		            			else {
		                			audioCache.putItemType(fromUri, CacheState.DOWNLOADED);
		            			}
	            			}
	            		}
        			}
        		}
				else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.DELETED".equals(action)) {
					String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
                	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
	                    setStatusMessage(context.getString(R.string.status_deleted));

	                    // The deleted message stays for 4500 ms; then the status is taken from the
	                    // service if it plays or pauses, else from the cache, and the menu is
	                    // refreshed.
	                    if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying())
											setStatusState(CacheState.PLAYING);
										else if (audioService.isPaused())
											setStatusState(CacheState.PAUSED);
										else if (audioCache != null)
											setStatusState(audioCache.getItemType(getCurrentFileUri()));
									}
									else if (audioCache != null)
										setStatusState(audioCache.getItemType(getCurrentFileUri()));
									updateMenuItems();
								}
							}, 4500);
	                    }

	                    // The toast uses this activity as its context, not the receiver's.
	                    Toast.makeText(Podcast16221_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                	}
	            }
				else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.CANCELLED".equals(action)) {
					String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
                	// Cancelled cache downloads show CANCELLED and refresh the menu.
                	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
	                    setStatusState(CacheState.CANCELLED);
	            	    updateMenuItems();
                	}
                }
	        	else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.ERROR".equals(action)) {
        			String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
                	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
	        			String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE");
	                    if (errorMessage != null && errorMessage.length() > 0) {
	                    	setStatusMessage(context.getString(R.string.error_message, errorMessage));
	                    }
	                    else {
	                        setStatusState(CacheState.ERROR);
	                    }
	                    updateMenuItems();
                	}
        		}
                else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        			// Matched by FILE, not FROM_URI; the status value must name a CacheState,
        			// since valueOf throws for any other string.
        			String file = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILE");
                	if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
	        			String statusVal = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.STATUS");
	                    if (statusVal != null)
	                    {
	                        CacheState cacheState = CacheState.valueOf(statusVal);
	                        setStatusState(cacheState);
	                        updateMenuItems();
	                    }
                	}
                }
        }
	}
}
