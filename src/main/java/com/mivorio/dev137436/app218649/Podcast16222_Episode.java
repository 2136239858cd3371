/*
 * Shows one podcast episode from the shared playlist and drives its playback, download and saved
 * position through two bound services, an audio service and a cache service. onStart loads the
 * playlist, binds both services and registers three broadcast receivers, and onStop saves the
 * cache file, unbinds and unregisters. Service callbacks, broadcasts, clicks and menus all lead
 * into the same helpers (showTrack, syncPlayerState, setStatusState, updateMenuItems), which
 * redraw the seek bar, time labels, status line, play and pause buttons and menus. The fields
 * audioService, cacheService, playlist and trackIndex are shared by all these paths, and any of
 * them may be null at a given moment, so each helper checks them first.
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

public class Podcast16222_Episode extends MivorioActivity {
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Static and shared by every instance. While it is false, onPrepareOptionsMenu hides the
     * Download, Cancel and Delete items and the context menu leaves out both download entries.
     */
    private static boolean firstRun = true;

    /**
     * Starts playback with playerSource, the player type read from preferences in each onStart.
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            startPlayback(playerSource);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the shown track is the service's current track; see pausePlayback.
     */
    private class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, so it only sees audio broadcasts while the
     * activity is started. It copies them into the seek bar, buttons and status line, and it acts
     * on state changes only for player type 2 and for the shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app218649.extra.CURRENT_ITEM");

                // The broadcast counts only when it is for player type 2, this activity has a
                // playlist, that playlist's current index is the shown track and the sent item is
                // the same track. Any other state change means another track or player holds the
                // service, so the else branch gives the controls a stopped look.
                if (playerType == 2 && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameTrack(playlist.getCurrentItem())) {
                    // stateStr must be the name of a PlaybackState constant, because Enum.valueOf
                    // throws for null or for an unknown name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);
                    updatePlayButtons(playbackState == AudioService.PlaybackState.Playing);

                    // For Playing, resolveCacheState lets a stored cache state for the file, such
                    // as DOWNLOADED, win over the plain PLAYING label; only NONE falls back to
                    // PLAYING.
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        syncPlayerState();
                        startProgressUpdates();
                        setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopProgressUpdates();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startProgressUpdates();
                        setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startProgressUpdates();

                        // Display buffering status message if needed
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable()) {
                                // Buffering is shown only for downloadable items that the cache
                                // has not stored (isExpired false), or when no cache service is
                                // bound to ask.
                                if (cacheService == null || !cacheService.isExpired(item.fileUri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // The Go to current track item is refreshed only for the Playing state, once
                    // the other updates above have run.
                    if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing) {
                        updateGotoMenuItem();
                    }
                } else {
                    // Another track or player owns the service: the bar and time go back to 0:00,
                    // the play button shows and any blinking stops.
                    resetProgress();
                    updatePlayButtons(false);
                    startProgressUpdates();
                }
            } else if ("com.mivorio.dev137436.app218649.broadcast.POSITION_CHANGED".equals(action)) {
                // Only the shown file is followed. The new position moves the bar and label and is
                // also written to the cache, so restoreCachedProgress can bring it back the next
                // time this episode is shown.
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILE");
                if (isCurrentFile(fileUri)) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.SEEK_POSITION", 0);

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(position);
                        String timeStr = TimeFormatter.formatTime(position);
                        setCurrentTime(timeStr);
                    }

                    if (cacheService != null) {
                        cacheService.putInt(fileUri, position);
                    }
                }
            } else if ("com.mivorio.dev137436.app218649.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do for now-playing text changes
            } else if ("com.mivorio.dev137436.app218649.broadcast.TRACK_CHANGED".equals(action)) {
                // The local trackIndex hides the field, which is reached as
                // Podcast16222_Episode.this.trackIndex. The page follows the service to its new
                // track only while this activity's playlist is the service's playlist. A missing
                // extra reads as -1.
                int trackIndex = intent.getIntExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast16222_Episode.this.trackIndex && isPlaylistActive()) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev137436.app218649.broadcast.ERROR".equals(action)) {
                // A playback error is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Called when the bindService call from onStart or startAndBindService connects. It stores the
     * service, marks it bound and syncs the controls, then reconciles playlists. This activity's
     * playlist is pushed to an empty or idle service, or replaced by the service's own instance
     * when both describe the same playlist.
     */
    private final class AudioServiceConnection implements ServiceConnection {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder's reference may give null from get(); in that case nothing below runs and
            // serviceBound stays false.
            audioService = (AudioService) serviceBinder.serviceReference.get();
            if (audioService != null) {
                serviceBound = true;
                syncPlayerState();

                if (playlist != null) {
                    Playlist currentPlaylist = audioService.getCurrentPlaylist();
                    if (currentPlaylist == null || currentPlaylist.size() == 0) {
                        // There is nothing current so we just assign ours
                        audioService.setPlaylist(playlist);
                        // Player type 2 is the value this activity sends in every PLAY intent and
                        // checks in every STATE_CHANGED broadcast.
                        audioService.playerType = 2;
                    } else {
                        if (playlist.isSamePlaylist(currentPlaylist)) {
                            // The service already has this playlist, so use its instance
                            playlist = currentPlaylist;
                        } else {
                            // Replace the service's playlist unless it is busy with it
                            if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                                    currentPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                                    currentPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    }

                    // Rebuilds the options menu so onPrepareOptionsMenu can work out the Go to
                    // current track item now that the service is known.
                    supportInvalidateOptionsMenu();

                    // If the service is paused on this very track, stopProgressUpdates starts the
                    // blinker so the paused time flashes right after the connection.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.playbackState == AudioService.PlaybackState.Paused) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null && audioItem.isSameTrack(audioService.getCurrentItem())) {
                                stopProgressUpdates();
                            }
                        }
                    }
                } else {
                    // No playlist of our own: adopt the service's playlist if it belongs to this activity
                    Playlist currentPlaylist = audioService.getCurrentPlaylist();
                    // With no playlist of its own, the activity adopts the service's playlist only
                    // if it is non-empty, belongs to player type 2 and names this class, either
                    // exactly through ownerClassName or by containing classNameFragment. The page
                    // then shows the service's current track.
                    if (currentPlaylist != null && currentPlaylist.size() > 0) {
                        if (audioService.getPlayerType() == 2) {
                            String className = Podcast16222_Episode.this.getClass().getName();
                            if (className.equals(currentPlaylist.ownerClassName)
                                    || className.contains(currentPlaylist.classNameFragment)) {
                                playlist = currentPlaylist;
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Cleared so that every method that checks audioService for null treats the service as
            // gone.
            serviceBound = false;
            audioService = null;
        }
    }

    /**
     * Copies the cache service's broadcasts into the status line, progress bar and menus. Apart
     * from LOADED, which is matched by cache file name, each action is ignored when its URI is
     * missing, empty or different from the shown episode's file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILENAME");
                // Podcast16222_cache.dat is the same name that requestCache and saveCache use, so
                // only this podcast's cache load refreshes the menus.
                if (filename != null && filename.equals("Podcast16222_cache.dat")) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
                // A download that has started can change which menu items apply, so the menus are
                // refreshed for the shown file.
                if (fromUri != null && fromUri.length() > 0) {
                    String playingFileUri = getCurrentFileUri();
                    if (fromUri.equals(playingFileUri)) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev137436.app218649.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String playingFileUri = getCurrentFileUri();
                    if (fromUri.equals(playingFileUri)) {
                        // DOWNLOADED and ALREADY_IN_CACHE end a download in the same way: the
                        // progress bar is hidden and the menus are refreshed before any playback
                        // starts.
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }

                        updateMenuItems();
                        // The fallback intent of Download and Play sets AUTOPLAY to true and plain
                        // Download sets it to false; a missing extra reads as false.
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            Intent playIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);

                            // PLAYING is shown before the service starts. The PLAY intent below
                            // carries this track index and player type 2 but no SEEK_TO.
                            setStatusState(CacheItem.CacheState.PLAYING);

                            // Save the new status, with the current position if there is one
                            if (fromUri != null && cacheService != null && playlist != null) {
                                // The service's position counts only while it is on this file (else -1: only the state
                                // changes); the start position saved before the download stays, and PLAY starts there.
                                int seekTo = -1;
                                if (audioService != null && fromUri.equals(audioService.getCurrentItem().fileUri)) {
                                    seekTo = audioService.getCurrentPosition();
                                }

                                // Example: the service is on this file at position 61000, so the
                                // cache gets 61000 together with PLAYING. On any other file seekTo
                                // stays -1 and only the state is written.
                                if (seekTo != -1) {
                                    cacheService.putIntWithType(fromUri, seekTo, CacheItem.CacheState.PLAYING);
                                } else {
                                    cacheService.putItemType(fromUri, CacheItem.CacheState.PLAYING);
                                }
                            }

                            playIntent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
                            startAndBindService(playIntent);
                        } else {
                            // Without autoplay the file is only marked DOWNLOADED, and the
                            // position is saved by the same rule as in the autoplay branch.
                            setStatusState(CacheItem.CacheState.DOWNLOADED);

                            // Save the new status, with the current position if there is one
                            if (fromUri != null && cacheService != null && playlist != null) {
                                int seekTo = -1;
                                if (audioService != null && fromUri.equals(audioService.getCurrentItem().fileUri)) {
                                    seekTo = audioService.getCurrentPosition();
                                }

                                if (seekTo != -1) {
                                    cacheService.putIntWithType(fromUri, seekTo, CacheItem.CacheState.DOWNLOADED);
                                } else {
                                    cacheService.putItemType(fromUri, CacheItem.CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentUri = getCurrentFileUri();
                    if (fromUri.equals(currentUri)) {
                        // The deleted notice uses the receiving context's strings and replaces
                        // whatever status was shown.
                        setStatusText(context.getString(R.string.status_deleted));

                        if (uiHandler != null) {
                            // After 4.5 seconds the notice gives way to the live state: PLAYING or
                            // PAUSED from the service, or else the cache's state for whatever file
                            // is shown at that moment. If the track changed in the meantime, that
                            // is a different file. The menus are refreshed in either case.
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusState(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusState(CacheItem.CacheState.PAUSED);
                                        } else {
                                            if (cacheService != null) {
                                                setStatusState(cacheService.getItemType(getCurrentFileUri()));
                                            }
                                        }
                                    } else {
                                        if (cacheService != null) {
                                            setStatusState(cacheService.getItemType(getCurrentFileUri()));
                                        }
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        // The toast appears at once, while the status line keeps the deleted
                        // notice until the delayed task runs.
                        Toast.makeText(Podcast16222_Episode.this,
                                context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentUri = getCurrentFileUri();
                    if (fromUri.equals(currentUri)) {
                        // A cancelled cache download shows CANCELLED and refreshes the menus so
                        // Download can be offered again if canDownload allows it.
                        setStatusState(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentUri = getCurrentFileUri();
                    if (fromUri.equals(currentUri)) {
                        String message = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            // A non-empty message is shown through the error_message format; with
                            // no message the generic ERROR state text is shown.
                            setStatusText(context.getString(R.string.error_message, message));
                        } else {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev137436.app218649.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE names its file in the FILE extra, not FROM_URI, and its STATUS
                // extra must be a CacheState name, or valueOf throws.
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentUri = getCurrentFileUri();
                    if (fromUri.equals(currentUri)) {
                        String stateStr = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.STATUS");
                        if (stateStr != null) {
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(stateStr);
                            setStatusState(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the downloader's progress and end states, but only for the shown episode's file. It
     * keeps the progress bar and status text in step with the bytes reported.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218649.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String playingFileUri = getCurrentFileUri();
                    // Progress for another file returns early so it cannot overwrite this page's
                    // status or bar.
                    if (!fromUri.equals(playingFileUri)) {
                        return;
                    }

                    long processed = intent.getLongExtra("com.mivorio.dev137436.app218649.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev137436.app218649.extra.TOTAL_BYTES", 0);
                    // With a known total the text reads x of y and the bar shows the ratio. A
                    // total of 0 or less shows only the byte count and leaves the bar as it is.
                    if (total > 0) {
                        String str = TimeFormatter.formatDownloadProgress(context, processed, total,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(str);

                        // Both counts go through toKilobytes, so the bar's progress and max share
                        // one unit and fit the int values that ProgressBar takes.
                        int progress = TimeFormatter.toKilobytes(processed);
                        int max = TimeFormatter.toKilobytes(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            // The bar hides once progress reaches max, that is once both byte
                            // counts convert to the same figure.
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String str = TimeFormatter.formatDownloadBytes(context, processed,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusText(str);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev137436.app218649.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String playingFileUri = getCurrentFileUri();
                    if (fromUri.equals(playingFileUri)) {
                        setStatusState(CacheItem.CacheState.CANCELLED);

                        // Looked up here as well, because a cancel can arrive before any progress
                        // broadcast has found the view.
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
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
                    String playingFileUri = getCurrentFileUri();
                    if (fromUri.equals(playingFileUri)) {
                        String message = intent.getStringExtra("com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, message));
                        } else {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        // The menus are refreshed after a failed download so its entries match the
                        // new state.
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * -1 until onCreate resolves it; showTrack also passes it to AppResources.getActivityName.
     */
    int themeId = -1;
    /**
     * Index into playlist of the shown episode, or -1 while none is shown. showTrack sets it only
     * for an index that has an item, and onCreate restores it from the saved bundle.
     */
    private int trackIndex = -1;
    private boolean showShareItem = true;
    private boolean serviceBound;
    /**
     * serviceBindRequested is set as soon as bindService is called, while serviceBound is set only
     * when the connection arrives. onStart checks both so it never binds twice while a bind is
     * still pending, and onStop unbinds if either one is set.
     */
    private boolean serviceBindRequested;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean blinkOn;
    private Playlist playlist;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private TextView statusText;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private boolean cacheBound;
    /**
     * Same pair of flags for the cache service, used in the same way by onStart and onStop.
     */
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private MenuItem goToTrackItem;
    /**
     * Stays STREAM until onStart reads the preferred player type.
     */
    private PlayerType playerSource = PlayerType.STREAM;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Created during construction on the thread that builds the activity, so its delayed tasks run
     * on that thread's looper and may touch views.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Looked up lazily by the receivers, because any of them may run before another has found the
     * view.
     */
    private ProgressBar downloadProgress;

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    private final ServiceConnection audioConnection = new AudioServiceConnection();

    /**
     * Called when the cache service connects. cacheBound is set even if the reference is empty,
     * but only a present service switches to this podcast's cache file and redraws the status,
     * position and menus for the shown track.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                // Each connection loads this podcast's cache file before any status or position is
                // read from it.
                // requestCache, not loadCache: it saves the cache held before switching to this one.
                cacheService.requestCache("Podcast16222_cache.dat");

                // The saved position is restored only when the audio service is not already
                // playing this track, so the live position shown by syncPlayerState is not
                // replaced by an older saved one.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.fileUri);

                        // Do progress update at same time
                        if (audioService != null) {
                            boolean playingThis = playlist.isSamePlaylist(audioService.getCurrentPlaylist())
                                    && audioService.currentTrackIndex == trackIndex;
                            if (!playingThis) {
                                restoreCachedProgress(audioItem.fileUri);
                            }
                        } else {
                            restoreCachedProgress(audioItem.fileUri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Distinct IDs for the context menu items that onCreateContextMenu builds and
     * onContextItemSelected handles.
     */
    static final private int CONTEXT_ITEM_DOWNLOAD_AND_PLAY = 11;
    static final private int CONTEXT_ITEM_DOWNLOAD = 12;
    static final private int CONTEXT_ITEM_CANCEL_DOWNLOAD = 13;
    static final private int CONTEXT_ITEM_DELETE = 19;
    static final private int CONTEXT_ITEM_STREAM = 14;
    static final private int CONTEXT_ITEM_PLAY = 15;
    static final private int CONTEXT_ITEM_PAUSE = 16;
    static final private int CONTEXT_ITEM_STOP = 17;
    static final private int CONTEXT_ITEM_REWIND = 18;

    /**
     * A saved position of 0 or less resets the seek bar and time to 0:00.
     */
    private void restoreCachedProgress(String fileUri) {
        // Without a bound cache service it does nothing and leaves the bar where it is.
        if (cacheService != null) {
            int cachedSeekPosition = cacheService.getInt(fileUri);
            if (cachedSeekPosition > 0) {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null) {
                    seekBar.setProgress(cachedSeekPosition);
                    setCurrentTime(TimeFormatter.formatTime(cachedSeekPosition));
                }
            } else {
                resetProgress();
            }
        }
    }

    /**
     * Adds the item only if its ID is not yet in the menu, so calling it twice for one ID leaves a
     * single entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringResId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, stringResId);
        }
    }

    /**
     * Keeps the view in the field. onStop clears the field, so the first call after a restart
     * looks the view up again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Sets the bar to 0 and the label to 0:00; the bar's max and the total time stay as they are.
     */
    private void resetProgress() {
        SeekBar seekBar = getSeekBar();
        if (seekBar == null) {
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        String time = "0:00";
        setCurrentTime(time);
    }

    /**
     * A color of -1 means none was supplied. The tint then becomes the primary text color of the
     * theme named by the toolbar_theme attribute, and if that attribute resolves to 0 the previous
     * tintColor is kept. Any other color is used as given. The tint colors the play and pause
     * icons and the five text views of the header and controls.
     */
    private void applyToolbarColor(int color) {
        int mainColor = color;
        if (mainColor == -1) {
            mainColor = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (mainColor != 0) {
                mainColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, mainColor));

                tintColor = mainColor;
            }
        } else {
            tintColor = mainColor;
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN paints the icon in the tint color while keeping its shape from the icon's
            // alpha.
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) this.findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) this.findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) this.findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Tint used until applyToolbarColor resolves one.
     */
    private int tintColor = -536870913;

    /**
     * Brings the seek bar, time labels and buttons in line with the service. The live position and
     * duration are used only when the service is prepared on this playlist and track; otherwise
     * the position saved in the cache for the shown file is shown. It also installs the listener
     * that turns user drags into seeks and saved positions, and it does nothing while the audio
     * service is not connected.
     */
    private void syncPlayerState() {
        // Always looks the bar up again and replaces the field, since onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean serviceBelongsIsMine = false;
            if (playlist != null) {
                boolean playlistIsMine = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                if (playlistIsMine) {
                    if (audioService.currentTrackIndex == trackIndex) {
                        serviceBelongsIsMine = true;
                    }
                }
            }

            String time;
            if (audioService.isPrepared() && serviceBelongsIsMine) {
                // The bar's range becomes the service's duration, the same scale that
                // getCurrentPosition reports, so progress and max match.
                seekBar.setMax(audioService.getDuration());

                int currentSeekPosition = audioService.getCurrentPosition();
                if (currentSeekPosition > 0) {
                    seekBar.setProgress(currentSeekPosition);

                    time = TimeFormatter.formatTime(currentSeekPosition);
                    setCurrentTime(time);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                    setCurrentTime(time);
                }

                int duration = audioService.getDuration();
                if (duration > 0) {
                    time = TimeFormatter.formatTime(duration);
                    setTotalTime(time);
                } else {
                    time = "0:00";
                    setTotalTime(time);
                }

                // Starts the one-second progressUpdater, which then keeps reposting itself while
                // the service plays.
                if (audioService.isPlaying() && serviceBelongsIsMine) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (cacheService != null && audioItem != null) {
                    int currentSeekPosition = cacheService.getInt(audioItem.fileUri);
                    if (currentSeekPosition > 0) {
                        seekBar.setProgress(currentSeekPosition);
                        time = TimeFormatter.formatTime(currentSeekPosition);
                        setCurrentTime(time);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                        setCurrentTime(time);
                    }
                } else {
                    // With no cache or no item the bar goes to 0, but the time label keeps its
                    // last text.
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act here. A drag always updates the label and saves the
                    // position for the shown file, but it seeks the service only when the service
                    // is on this track. Otherwise the next play starts at the dragged spot through
                    // getSeekPosition.
                    if (fromUser && audioService != null) {
                        boolean playingThis = false;
                        if (playlist != null) {
                            playingThis = playlist.isSamePlaylist(audioService.getCurrentPlaylist())
                                    && audioService.currentTrackIndex == trackIndex;
                        }
                        if (playingThis) {
                            audioService.seekTo(progress);
                        }
                        String time = TimeFormatter.formatTime(progress);
                        setCurrentTime(time);

                        if (cacheService != null) {
                            cacheService.putInt(getCurrentFileUri(), progress);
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

            // The pause button shows only when the service is playing this track.
            boolean playing = false;
            if (audioService.isPlaying()) {
                if (serviceBelongsIsMine) {
                    playing = true;
                }
            }
            updatePlayButtons(playing);
        }
    }

    /**
     * Returns 0 when the bar is missing; startPlayback sends this value as SEEK_TO and saves it to
     * the cache.
     */
    private int getSeekPosition() {
        int result = 0;
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            result = seekBar.getProgress();
        }
        return result;
    }

    /**
     * The item is visible only when the service is bound, a track is shown, this playlist is the
     * service's and its current index points to another track. Example: current index 4 with
     * trackIndex 2 shows it, while current index 2 hides it. The menu is invalidated only when the
     * visibility actually changes.
     */
    private void updateGotoMenuItem() {
        if (goToTrackItem != null) {
            boolean visible = goToTrackItem.isVisible();
            boolean newVisible = true;
            if (audioService != null && trackIndex != -1) {
                if (isPlaylistActive()) {
                    if (playlist == null || playlist.getCurrentIndex() == trackIndex) {
                        newVisible = false;
                    }
                } else {
                    newVisible = false;
                }
            } else {
                newVisible = false;
            }
            if (visible != newVisible) {
                goToTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * True when the service holds this playlist, whatever track it is on; Stop and Rewind rely on
     * it.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getCurrentPlaylist()));
    }

    /**
     * Like isPlaylistActive, but the service's track index must also be the shown one.
     */
    private boolean isCurrentTrackActive() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Null or empty URIs never match, even when getCurrentFileUri also returns an empty string.
     */
    private boolean isCurrentFile(String checkFileUri) {
        return (checkFileUri != null
                && checkFileUri.length() > 0
                && checkFileUri.equals(getCurrentFileUri()));
    }

    private void setStatusText(String str) {
        if (statusText == null) {
            statusText = (TextView)this.findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(str);
        }
    }

    /**
     * STOPPED and READY clear the line; every other state shows its own display text.
     */
    private void setStatusState(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView)this.findViewById(R.id.status_text);
        }
        if (statusText != null) {
            CharSequence str = "";
            if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY) {
                str = status.getDisplayText(this);
            }
            statusText.setText(str);
        }
    }

    /**
     * Example: the cache reports DOWNLOADED, so DOWNLOADED is returned. If it reports NONE, or no
     * cache is bound, the default (such as PLAYING) is returned.
     */
    private CacheItem.CacheState resolveCacheState(String fromUri, CacheItem.CacheState defaultStatus) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            status = cacheService.getItemType(fromUri);
        }
        if (status == CacheItem.CacheState.NONE) {
            status = defaultStatus;
        }

        return status;
    }

    /**
     * The last toolbar color that was not -1, painted behind the controls and the episode header.
     */
    private int toolbarColorValue;

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
        if (toolbarColor != -1) {
            toolbarColorValue = toolbarColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColorValue);
            }

            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColorValue);
            }
        }

        applyToolbarColor(foregroundColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
                shareItem.setShowAsAction(showAsAction);

                int iconId = R.drawable.ic_share_black_24dp;
                if (shareItem != null) {
                    shareItem.setShowAsAction(showAsAction);
                    shareItem.setIcon(iconId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go to current track shows when this playlist is the service's and its current index is
        // set and differs from the shown track. This is the same rule that updateGotoMenuItem
        // applies.
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                int curTrackIndex = playlist.getCurrentIndex();
                boolean enabled = (playlistActive && (curTrackIndex != -1 && curTrackIndex != trackIndex));
                goToTrackItem.setVisible(enabled);
            } else {
                goToTrackItem.setVisible(false);
            }
        }

        // The download items need firstRun, a bound cache and a playlist; otherwise all three are
        // hidden. Download shows for a downloadable file that is not stored yet and whose state
        // allows it. Cancel shows for one that is queued or downloading, and Delete shows for a
        // stored file.
        if (firstRun && cacheService != null && playlist != null) {
            boolean needsCache = false;
            String fileUri = getCurrentFileUri();

            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null && currentItem.isDownloadable() && !cacheService.isExpired(fileUri)) {
                needsCache = true;
            }

            if (downloadItem != null) {
                downloadItem.setVisible(needsCache && canDownload(fileUri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(needsCache
                        && isQueuedOrDownloading(fileUri));
            }

            if (deleteItem != null) {
                // The flag tested here before excluded stored files, so Delete never showed.
                deleteItem.setVisible(cacheService.isExpired(getCurrentFileUri()));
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
     * Returns false when no cache service is bound.
     */
    private boolean isQueuedOrDownloading(String fileUri) {
        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getItemType(fileUri);
            return (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
        } else {
            return false;
        }
    }

    /**
     * Returns false for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, true for any other state such
     * as NONE, CANCELLED or ERROR, and false when no cache is bound.
     */
    private boolean canDownload(String fileUri) {
        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getItemType(fileUri);
            return (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
                    && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING);
        } else {
            return false;
        }
    }

    /**
     * Makes curTrackIndex the shown track and redraws the whole page for it: title, x of y, date,
     * description, artist block, cache status, total time, saved position, menus and, when the
     * service is bound, the play state. An index with no item leaves everything unchanged.
     */
    private void showTrack(int curTrackIndex) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(curTrackIndex);
            if (audioItem != null) {
                trackIndex = curTrackIndex;

                String title = audioItem.title;
                String description = audioItem.description;

                String dateStr = "";
                String pubDateStr = audioItem.pubDate;
                // A date that DateParser can read is shown relative to now, with minute resolution
                // and abbreviated. An unreadable date is shown as raw text, and a missing one
                // hides the date line.
                if (pubDateStr != null && pubDateStr.length() > 0) {
                    Date pubDate = DateParser.parse(pubDateStr);
                    Date now = new Date();
                    if (pubDate != null) {
                        dateStr = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateStr = pubDateStr;
                    }
                }

                TextView textView = (TextView)this.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                if (trackIndex != -1 && playlist != null) {
                    // Shown counting from one: trackIndex 0 in a playlist of 5 reads with 1 and 5.
                    String str = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    textView = (TextView)this.findViewById(R.id.track_text);
                    if (textView != null) {
                        textView.setText(str);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    textView = (TextView)this.findViewById(R.id.track_text);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                if (dateStr != null && dateStr.length() > 0) {
                    textView = (TextView)this.findViewById(R.id.date_text);
                    if (textView != null) {
                        textView.setText(dateStr);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    textView = (TextView)this.findViewById(R.id.date_text);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView)this.findViewById(R.id.description_text);
                if (textView != null) {
                    if (description != null) {
                        textView.setText(description);
                    } else {
                        textView.setText(getString(R.string.no_description));
                    }
                }

                // The artist heading, divider and text appear and disappear together.
                TextView artistHeading = (TextView) this.findViewById(R.id.artist_heading);
                View artistLine = this.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.findViewById(R.id.artist_text);
                String name = audioItem.artist;
                if (name != null && name.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(name);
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

                updateCacheStatus(audioItem.fileUri);

                // The feed's durationSeconds sets the total label and a bar max scaled by 1000, so
                // 90 seconds gives 90000. syncPlayerState replaces the max with the service's
                // duration once the service is prepared. A duration of zero or less leaves both
                // unchanged.
                if (audioItem.durationSeconds > 0) {
                    String time = TimeFormatter.formatDuration(audioItem.durationSeconds);
                    setTotalTime(time);

                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.durationSeconds * 1000);
                    }
                }
                // Done after the max is set, because ProgressBar clamps progress to its max and a
                // smaller earlier max would cut the saved position.
                restoreCachedProgress(audioItem.fileUri);

                updateGotoMenuItem();
                updateMenuItems();

                // These branches match the STATE_CHANGED handler. playbackState is null unless the
                // service is on this track, so none of them runs for other tracks.
                if (audioService != null) {
                    boolean isActive = isCurrentTrackActive();
                    updatePlayButtons(isActive && audioService.isPlaying());

                    AudioService.PlaybackState playbackState = isActive ? audioService.getPlaybackState() : null;

                    if (playbackState == AudioService.PlaybackState.Playing) {
                        syncPlayerState();
                        startProgressUpdates();
                        setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopProgressUpdates();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startProgressUpdates();
                        setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startProgressUpdates();

                        // Display buffering status message if needed
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable()) {
                                if (cacheService == null || !cacheService.isExpired(item.fileUri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();

                StringBuilder trackName = new StringBuilder("Podcast (")
                        .append(AppResources.getActivityName(this, themeId))
                        .append(")");
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and the surrounding buttons view takes the
     * matching listener so a tap anywhere on it toggles playback.
     */
    private void updatePlayButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = this.findViewById(R.id.buttons);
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
     * Starting the service first keeps it running after this activity unbinds in onStop. Binding
     * happens only once, and a service that is already bound just has the controls synced again.
     */
    private void startAndBindService(Intent intent) {
        startService(intent);

        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncPlayerState();
        }
    }

    /**
     * Chooses how to play the shown track. Local files and assets play directly. Remote
     * downloadable items that are not live go through the cache: a stored copy plays, type STREAM
     * streams, and any other type downloads first with autoplay. Every route saves the bar's
     * position to the cache and sends it as SEEK_TO, so playback resumes where the bar shows.
     */
    private void startPlayback(PlayerType type) {
        // Check to make sure that the current playlist exists. It always should
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // Set the proper assignment mode and use the current playlist.
            if (audioService != null) {
                // A bound service is given this playlist and told to play as soon as it is ready.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlayOnReady(true);
            }

            AudioItem timelessItem = playlist.getItem(trackIndex);
            if (timelessItem != null) {
                if (!timelessItem.isLocalFile() && !timelessItem.isAsset()) {
                    if (!timelessItem.isLiveStream() && timelessItem.isDownloadable()) {
                        // If we already have it in the cache, play it from there.
                        if (cacheService != null) {
                            // isExpired (file stored) here and in every download check: isCached, written here
                            // before, only says that the cache knows the URI.
                            if (cacheService.isExpired(timelessItem.fileUri)) {
                                Intent playIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);

                                int seekTo = getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
                                playIntent.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", seekTo);

                                cacheService.putInt(timelessItem.fileUri, seekTo);
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().fileUri)
                                        && audioService.isStreaming()) {
                                    setStatusState(CacheItem.CacheState.STREAMING);
                                } else {
                                    setStatusState(CacheItem.CacheState.PLAYING);
                                }

                                startAndBindService(playIntent);
                            } else {
                                // The file is not stored and the type is STREAM, so it streams.
                                // The status reads PLAYING only if the service is already playing
                                // this file from a local copy.
                                if (type == PlayerType.STREAM) {
                                    Intent playIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null,
                                            getApplicationContext(), AudioService.class);

                                    int seekTo = getSeekPosition();
                                    playIntent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
                                    playIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
                                    playIntent.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", seekTo);

                                    cacheService.putInt(timelessItem.fileUri, seekTo);
                                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().fileUri)
                                            && audioService.isPlayingLocalFile()) {
                                        setStatusState(CacheItem.CacheState.PLAYING);
                                    } else {
                                        setStatusState(CacheItem.CacheState.STREAMING);
                                    }

                                    startAndBindService(playIntent);
                                } else if (canDownload(timelessItem.fileUri)) {
                                    String fileUri = timelessItem.fileUri;
                                    if (fileUri != null && fileUri.length() > 0) {
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            int seekTo = getSeekPosition();
                                            cacheService.putInt(timelessItem.fileUri, seekTo);

                                            if (!cacheService.download(fileUri, false, true)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        } else {
                            // A remote downloadable item cannot be played or downloaded here while
                            // the cache service is unbound.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local files and assets skip the cache checks; their position is saved only
                    // when a cache service is bound.
                    Intent playIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);

                    int seekTo = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
                    playIntent.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", seekTo);

                    if (cacheService != null) {
                        cacheService.putInt(timelessItem.fileUri, seekTo);
                    }
                    setStatusState(CacheItem.CacheState.PLAYING);

                    startAndBindService(playIntent);
                }
            }
        }
    }

    /**
     * Writes PAUSED to the cache before sending PAUSE, so the state is recorded before the
     * service's broadcast comes back. Nothing happens when the service is on another track or
     * playlist.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean playingThis = playlist.isSamePlaylist(audioService.getCurrentPlaylist())
                    && audioService.currentTrackIndex == trackIndex;

            if (playingThis) {
                // Always force pause if we are playing this one
                if (cacheService != null) {
                    cacheService.putItemType(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
                }
                Intent pauseIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);

                startService(pauseIntent);
            }
        }
    }

    /**
     * Runs on the seek bar's thread about once a second while the service plays. It moves the bar
     * only if the service is on this track, but keeps rescheduling while anything plays. Once the
     * service is paused or stopped it stops reposting, and syncPlayerState must start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean playingThis = false;
                if (playlist != null) {
                    playingThis = playlist.isSamePlaylist(audioService.getCurrentPlaylist())
                            && audioService.currentTrackIndex == trackIndex;
                }

                int currentSeekPosition = 0;

                // Only update the progress when this episode is the one playing
                if (playingThis) {
                    currentSeekPosition = audioService.getCurrentPosition();
                    if (currentSeekPosition > 0) {
                        seekBar.setProgress(currentSeekPosition);

                        String time = TimeFormatter.formatTime(currentSeekPosition);
                        setCurrentTime(time);
                    } else {
                        seekBar.setProgress(0);

                        String time = "0:00";
                        setCurrentTime(time);
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Shows only the cache state; when the service is bound, showTrack applies the play state
     * afterwards.
     */
    private void updateCacheStatus(String fileUri) {
        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getItemType(fileUri);
            setStatusState(status);
        }
    }

    /**
     * Uses the same rules as onPrepareOptionsMenu, except that Cancel needs DOWNLOADING (not
     * QUEUED) and firstRun is not checked. When anything changes the menu is invalidated and
     * prepared again, so onPrepareOptionsMenu's rules give the final visibility.
     */
    private void updateMenuItems() {
        if (cacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem audioItem = playlist.getItem(trackIndex);

            boolean needsCache = (audioItem != null && audioItem.isDownloadable()
                    && !cacheService.isExpired(fileUri)
            );

            boolean changed = false;

            if (downloadItem != null) {
                boolean oldValue = downloadItem.isVisible();
                boolean newValue = needsCache && canDownload(fileUri);
                if (oldValue != newValue) {
                    changed = true;
                    downloadItem.setVisible(newValue);
                }
            }

            if (cancelDownloadItem != null) {
                boolean oldValue = cancelDownloadItem.isVisible();
                boolean canCancel = false;
                if (cacheService != null) {
                    canCancel = (cacheService.getItemType(fileUri) == CacheItem.CacheState.DOWNLOADING);
                }
                boolean newValue = needsCache && canCancel;
                if (oldValue != newValue) {
                    changed = true;
                    cancelDownloadItem.setVisible(newValue);
                }
            }

            if (deleteItem != null) {
                boolean oldValue = deleteItem.isVisible();
                // The flag tested here before excluded stored files, so Delete never showed.
                boolean newValue = cacheService.isExpired(getCurrentFileUri());
                if (oldValue != newValue) {
                    changed = true;
                    deleteItem.setVisible(newValue);
                }
            }

            if (changed) {
                supportInvalidateOptionsMenu();
            }
        } else {
            boolean changed = false;

            if (downloadItem != null && downloadItem.isVisible()) {
                changed = true;
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                changed = true;
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                changed = true;
                deleteItem.setVisible(false);
            }

            if (changed) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Connects the buttons and context menus: play, pause and the buttons view all open the menu
     * that onCreateContextMenu builds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast16222_activity_title);

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = this.findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (themeId == -1) {
            themeId = AppResources.getActivityId(this, "com.mivorio.dev137436.app218649.Podcast16222");
        }

        // The saved index is kept in trackIndex; onStart shows it once the playlist has been
        // loaded.
        if (savedInstanceState != null) {
            // On rotation, make sure I restore the proper track
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast16222_PlaylistManager.getPlaylist();
                showTrack(index);
            }
        }

        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        // The hardware volume keys adjust the music stream while this page is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyToolbarColor use the theme's color until a swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved under Track so onCreate can bring back the same episode after the activity is
        // recreated, for example on rotation.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist newPlaylist = Podcast16222_PlaylistManager.getPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Builds the long-press menu from the current cache and playback state. Without a bound cache
     * and a playlist only the header is set. For downloadable files that are not stored it offers
     * download, cancel, stream, pause and stop as they apply; other items get play, pause and
     * stop. Rewind and Delete are checked for both.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, view, info);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (cacheService != null && playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isDownloadable() && !cacheService.isExpired(getCurrentFileUri())) {
                    // The two download entries need firstRun and a state that canDownload accepts,
                    // the same rule as the Download menu item.
                    if (firstRun && canDownload(getCurrentFileUri())) {
                        addMenuItem(menu, CONTEXT_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, CONTEXT_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentFileUri())) {
                        addMenuItem(menu, CONTEXT_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                    }

                    String stream = getCurrentFileUri();
                    boolean streamable = true;
                    if (cacheService != null) {
                        CacheItem.CacheState state = cacheService.getItemType(stream);
                        // Stream is offered only when the file is in none of the states STREAMING,
                        // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED.
                        streamable = (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING
                                && state != CacheItem.CacheState.PAUSED);
                    }
                    if (streamable) {
                        addMenuItem(menu, CONTEXT_ITEM_STREAM, R.string.audio_context_menu_stream);
                    }

                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_ITEM_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, CONTEXT_ITEM_STOP, R.string.audio_context_menu_stop);
                    }
                } else {
                    // Stored or non-downloadable items get Play unless this track is already
                    // playing, and Pause and Stop by the same tests as above.
                    if (audioService != null) {
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(menu, CONTEXT_ITEM_PLAY, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackActive() && audioService.isPlaying()) {
                            addMenuItem(menu, CONTEXT_ITEM_PAUSE, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, CONTEXT_ITEM_STOP, R.string.audio_context_menu_stop);
                        }
                    } else {
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(menu, CONTEXT_ITEM_PLAY, R.string.audio_context_menu_play);
                        }
                    }
                }

                // Reads the seekBar field directly and offers Rewind whenever the bar is past 0.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, CONTEXT_ITEM_REWIND, R.string.audio_context_menu_rewind);
                }

                if (cacheService.isExpired(getCurrentFileUri())) {
                    addMenuItem(menu, CONTEXT_ITEM_DELETE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The download and delete actions call the bound cache service directly, or otherwise
        // start it with a DOWNLOAD or DELETE intent that carries the URI. Cancel has no such
        // fallback and needs the service to be bound.
        boolean result = true;

        switch (item.getItemId()) {
            case CONTEXT_ITEM_DOWNLOAD_AND_PLAY:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUri(), false, true);
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUri());
                    serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", true);
                    startService(serviceIntent);
                }
                getActivityTitleForAnalytics();

                break;
            case CONTEXT_ITEM_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUri(), false, false);
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUri());
                    serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                break;
            case CONTEXT_ITEM_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                break;
            case CONTEXT_ITEM_DELETE:
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentFileUri());
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUri());
                    startService(serviceIntent);
                }
                break;
            case CONTEXT_ITEM_STREAM:
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_ITEM_PLAY:
                startPlayback(playerSource);
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_ITEM_PAUSE:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                break;
            case CONTEXT_ITEM_STOP:
                // Stop needs only the playlist to be the service's, so it stops whichever of its
                // tracks is playing.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);

                    startService(stopIntent);
                }
                break;
            case CONTEXT_ITEM_REWIND:
                // Seeks the service to 0 and saves 0 for the playlist's current item. The bar is
                // reset only if that track is the shown one.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.putInt(audioItem.fileUri, 0);
                        }
                    }

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.preferences:
                Intent settingsIntent = new Intent(Podcast16222_Episode.this, PodcastPreferences.class);
                startActivity(settingsIntent);
                break;
            case R.id.share:
                // Builds "title (artist, album, date) uri" and leaves out missing parts; for
                // example, title T, artist A and a readable date give "T (A, date) uri". Without a
                // playlist the window title is shared. The text is wrapped in the listening_to
                // string and sent as plain text.
                String message = "";
                String subject = getTitle().toString();
                if (playlist != null) {
                    // Share the current track
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;

                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String dateStr = audioItem.pubDate;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (dateStr != null && dateStr.length() > 0);

                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                        }

                        if (hasArtist) {
                            title += artist;
                            if (hasAlbum) {
                                title += ", " + album;
                            }
                            if (hasDate) {
                                Date pubDate = DateParser.parse(dateStr);
                                if (pubDate != null) {
                                    title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (hasAlbum) {
                            title += album;
                            if (hasDate) {
                                Date pubDate = DateParser.parse(dateStr);
                                if (pubDate != null) {
                                    title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (hasDate) {
                            // Only without artist and album: those branches add the date already.
                            Date pubDate = DateParser.parse(dateStr);
                            if (pubDate != null) {
                                title += DateUtils.formatDateTime(this, pubDate.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }

                        if (hasArtist || hasAlbum || hasDate) {
                            title += ")";
                        }

                        title += " ";
                        title += audioItem.fileUri;
                        message = title;
                    }
                } else {
                    message = subject;
                }

                String shareBody = getString(R.string.listening_to, message);

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(sharingIntent);
                break;
            // Same rule as the context menu's Stop: it acts whenever this playlist is the
            // service's.
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);

                    startService(stopIntent);
                }
                break;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUri(), false, false);
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUri());
                    serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                break;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                break;
            case R.id.goto_current_track:
                // Jumps to the playlist's current track, or shows a toast when there is no current
                // index or no playlist.
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                    } else {
                        Toast.makeText(Podcast16222_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast16222_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.rewind:
                // Same steps as the context menu's Rewind.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.putInt(audioItem.fileUri, 0);
                        }
                    }

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentFileUri());
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.FROM_URI", getCurrentFileUri());
                    startService(serviceIntent);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Returns the shown item's URI, or an empty string when nothing is shown; every receiver
     * compares broadcast URIs against it.
     */
    private String getCurrentFileUri() {
        String result = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                result = item.fileUri;
            }
        }
        return result;
    }

    // Blinks the current time while playback is paused
    private BlinkTask statusBlinker = new BlinkTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Starts the blinker; the paused branches call it so the current time flashes.
     */
    private void stopProgressUpdates() {
        if (statusBlinker != null) {
            statusBlinker.start();
        }
    }

    /**
     * Stops the blinker and makes the time visible again, since the blinker may have stopped in
     * its invisible phase. It needs currentTimeText to have been looked up.
     */
    private void startProgressUpdates() {
        if (statusBlinker != null && currentTimeText != null) {
            statusBlinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Loads the playlist if none is held, shows the kept or requested track, then binds both
     * services and registers the three receivers. Each bind and registration happens only if it is
     * not already in place.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast16222_PlaylistManager.getPlaylist();
            playlist = Podcast16222_PlaylistManager.getPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Read on every start, so a changed preference applies when the user returns.
        playerSource = PodcastPreferences.getDefaultPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent mIntent = new Intent("com.mivorio.dev137436.app218649.audio.action.START",
                    null, getApplicationContext(), AudioService.class);

            // The START intent binds with player type 2; BIND_AUTO_CREATE creates the service if
            // it is not running.
            mIntent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
            bindService(mIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent mIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);

            bindService(mIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop sets the fields
        // back to null, so every start registers them exactly once.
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

        // Does nothing until the audio service is connected; the connection callback then syncs
        // again.
        syncPlayerState();
    }

    /**
     * Saves this podcast's cache file, directly or through a SAVE_CACHE intent when the service is
     * not bound. It then undoes onStart: it unbinds both services, unregisters the receivers and
     * drops the cached status and seek bar views so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (cacheService != null) {
            cacheService.saveCache("Podcast16222_cache.dat");
        } else {
            Intent serviceIntent = new Intent("com.mivorio.dev137436.app218649.AudioCache.action.SAVE_CACHE", null,
                    getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra("com.mivorio.dev137436.app218649.extra.FILENAME", "Podcast16222_cache.dat");
            startService(serviceIntent);
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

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

        statusText = null;
        seekBar = null;
    }

    @Override
    public void onBackPressed() {
        // finish is called before the base handling, so leaving this page always closes it.
        finish();
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast16222_activity_title);
    }
}
