/*
 * Background player for the shared playlist. onStartCommand turns each action into play, pause,
 * stop or a playlist step. play releases any old MediaPlayer, picks a bundled asset, a local file,
 * a downloaded cache file or the stream, and prepares asynchronously; onPrepared then seeks and
 * starts. start takes audio focus and runs a one-second loop that saves the position while
 * playing. Every state change goes through setState, which mirrors it into the playlist, marks the
 * track in the cache and broadcasts it. The cache comes from binding AudioCacheService in
 * onCreate, so until it connects positions are neither saved nor read.
 */
package com.mivorio.dev137436.app218649;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;

/**
 * Started and bound service that plays the current playlist with MediaPlayer: a bundled asset, a
 * local file, the downloaded file the audio cache holds, or else the stream at the item's URL. It
 * takes the PLAY/PAUSE/STOP/NEXT/PREVIOUS actions, reports state, position and track changes as
 * broadcasts, keeps play positions and the playing track's state in the audio cache and holds
 * the audio focus while playing.
 */
public class AudioService extends Service implements FocusCallback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared or a failure.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public static final String ACTION_START = "com.mivorio.dev137436.app218649.audio.action.START";
    public static final String ACTION_PLAY = "com.mivorio.dev137436.app218649.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.mivorio.dev137436.app218649.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.mivorio.dev137436.app218649.audio.action.STOP";
    public static final String ACTION_NEXT = "com.mivorio.dev137436.app218649.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.mivorio.dev137436.app218649.audio.action.PREVIOUS";

    public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev137436.app218649.extra.TRACK_INDEX";
    public static final String EXTRA_SEEK_TO = "com.mivorio.dev137436.app218649.extra.SEEK_TO";
    public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev137436.app218649.extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = "com.mivorio.dev137436.app218649.extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev137436.app218649.extra.CURRENT_ITEM";
    public static final String EXTRA_FILE = "com.mivorio.dev137436.app218649.extra.FILE";
    public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev137436.app218649.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app218649.extra.ERROR_MESSAGE";

    public static final String STATE_CHANGED = "com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED";
    public static final String POSITION_CHANGED = "com.mivorio.dev137436.app218649.broadcast.POSITION_CHANGED";
    public static final String TRACK_CHANGED = "com.mivorio.dev137436.app218649.broadcast.TRACK_CHANGED";
    public static final String NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev137436.app218649.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String ERROR = "com.mivorio.dev137436.app218649.broadcast.ERROR";

    /**
     * Delay between the position saves that positionUpdater makes while playing.
     */
    private static final int POSITION_INTERVAL_MS = 1000;
    /**
     * Volume for both channels while another app holds focus and allows ducking.
     */
    private static final float DUCK_VOLUME = 0.2f;

    /**
     * Taken from each start intent that carries it, and echoed in every STATE_CHANGED broadcast.
     */
    public int playerType;
    /**
     * -1 until a track has been picked; playlist.getItem gets this index.
     */
    public int currentTrackIndex = -1;
    public PlaybackState playbackState = PlaybackState.Stopped;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem loadedItem;
    /**
     * True only between onPrepared and release; position, duration and seeking read the player
     * only while it holds.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * When false, a prepared track waits in Paused instead of starting.
     */
    private boolean playOnReady = true;
    /**
     * Milliseconds to seek to in onPrepared, reset to 0 there; 0 means starting from the top.
     */
    private int seekOnReady;
    /**
     * Index of a PLAY that arrived before any playlist, replayed by setPlaylist; -1 when none is
     * waiting.
     */
    private int pendingIndex = -1;
    private int pendingSeekTo = -1;
    /**
     * Set only when focus loss paused playback, so that regaining focus resumes only those pauses
     * and not the user's.
     */
    private boolean resumeOnFocusGain;
    private AudioFocusHandler focusHandler;
    /**
     * Null until the cache service connects and after it disconnects; every use checks for null.
     */
    private PageCache cache;
    private final Handler handler = new Handler();

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                cache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /**
     * Re-posts itself each second only while Playing, so any other state ends the chain. start
     * removes it before posting, so only one chain runs.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                savePosition(getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusHandler = new AudioFocusHandler(this, this);
        // BIND_AUTO_CREATE starts the cache service if needed; the binding lasts until onDestroy.
        bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an intent without an action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Keeps the previous player type when the intent has no such extra.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (action.equals(ACTION_PLAY)) {
                // Without extras this replays the current index at its saved position, since -1 as
                // the seek means use the cache's saved value.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, currentTrackIndex), intent.getIntExtra(EXTRA_SEEK_TO, -1));
            }
            else if (action.equals(ACTION_PAUSE)) {
                pause();
            }
            else if (action.equals(ACTION_STOP)) {
                // Stop saves 0, so the track starts from the top next time.
                stop(0);
            }
            else if ((action.equals(ACTION_NEXT) || action.equals(ACTION_PREVIOUS)) && playlist != null) {
                // The playlist moves the way the screens move it when nothing plays.
                playlist.setCurrentIndex(currentTrackIndex);
                if (action.equals(ACTION_NEXT)) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                }
                else {
                    playlist.previous();
                }
                // When the step leaves the index where it was, the playing track is left alone.
                if (playlist.getCurrentIndex() != currentTrackIndex) {
                    play(playlist.getCurrentIndex(), -1);
                }
            }
        }
        // Not restarted by the system after being killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The track keeps its place for the next start; only the user's Stop rewinds it.
        stop(getCurrentPosition());
        // Unbound only after stop, because stop still writes the position through the cache.
        unbindService(cacheConnection);
        cache = null;
        super.onDestroy();
    }

    // region Binder calls

    public Playlist getCurrentPlaylist() {
        return playlist;
    }

    /**
     * Takes the screens' playlist; the track that plays keeps playing. A PLAY that came before any
     * playlist starts now.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist takes over this service's state at once.
            playlist.playbackState = playbackState;
            if (pendingIndex >= 0) {
                int index = pendingIndex;
                pendingIndex = -1;
                // The pending index is cleared before play, since play could store a new one.
                play(index, pendingSeekTo);
            }
        }
    }

    public AudioItem getCurrentItem() {
        // Never null; callers get an empty item when there is no playlist or the index is out of
        // range.
        AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
        return item != null ? item : AudioItem.empty();
    }

    public boolean hasCurrentTrack() {
        return playlist != null && playlist.getItem(currentTrackIndex) != null;
    }

    public String getNowPlayingText() {
        String title = hasCurrentTrack() ? getCurrentItem().title : null;
        return title != null ? title : "";
    }

    /** Play position in ms, -1 when no track is loaded. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Falls back to SEQUENTIAL when there is no playlist or mode.
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return playbackState == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return player != null && streaming;
    }

    public boolean isPlayingLocalFile() {
        return player != null && !streaming;
    }

    public void seekTo(int ms) {
        if (prepared) {
            // A live seek also saves and broadcasts the new position. Before the player is
            // prepared, the seek is kept in seekOnReady for onPrepared.
            player.seekTo(ms);
            savePosition(ms);
        }
        else {
            seekOnReady = ms;
        }
    }

    public void setPlayOnReady(boolean playOnReady) {
        this.playOnReady = playOnReady;
    }

    // endregion

    // region Playback

    private void play(int index, int seekTo) {
        if (playlist == null) {
            // Bound later: the screen hands its playlist over once connected.
            pendingIndex = Math.max(index, 0);
            pendingSeekTo = seekTo;
            return;
        }
        // A negative index falls back to the playlist's current one, or 0 if that is negative too.
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            broadcastError(getString(R.string.no_current_track));
            return;
        }
        // The same address already prepared and not stopped, for example paused, resumes in the
        // existing player instead of reloading.
        if (prepared && item.isSameTrack(loadedItem) && !isStopped()) {
            // The loaded track resumes where it is, or at the position asked for.
            currentTrackIndex = index;
            playlist.setCurrentIndex(index);
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            start();
            return;
        }
        // Computed before currentTrackIndex is overwritten, so TRACK_CHANGED is sent only for a
        // real change.
        boolean trackChanged = index != currentTrackIndex;
        // The outgoing track is marked STOPPED so the cache does not keep its PLAYING or PAUSED
        // mark; a stopped player already has that mark.
        if (!isStopped() && !item.isSameTrack(loadedItem)) {
            markCache(loadedItem, CacheItem.CacheState.STOPPED);
        }
        release();
        currentTrackIndex = index;
        playlist.setCurrentIndex(index);
        loadedItem = item;
        // An explicit seek wins. Otherwise the cache's saved position is used; for example, 90000
        // saved resumes at 1:30.
        seekOnReady = seekTo >= 0 ? seekTo : getSavedPosition(item);
        if (trackChanged) {
            broadcastTrackChanged();
        }
        try {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            streaming = false;
            if (item.isAsset()) {
                // Assets are read from the playlist's asset folder joined with the item's name by
                // a slash.
                AssetFileDescriptor afd = getAssets().openFd(playlist.assetFolder + "/" + item.fileUri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else if (item.isLocalFile()) {
                player.setDataSource(item.fileUri);
            }
            else {
                // The cache's file path is used only when the cache marks the item downloaded. A
                // missing path or a missing file falls back to streaming the URL.
                String path = cache != null && cache.isExpired(item.fileUri) ? cache.getString(item.fileUri) : null;
                streaming = path == null || !new File(path).exists();
                player.setDataSource(streaming ? item.fileUri : path);
            }
            // Preparing is set before prepareAsync; setState leaves the cache mark unchanged for
            // this state.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        }
        catch (Exception e) {
            // Any failure while opening the source, such as a missing asset, stops playback and
            // broadcasts an error naming the track.
            fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Only positive seeks are applied, and the field is cleared so that a later prepare does
        // not reuse it.
        if (seekOnReady > 0) {
            mp.seekTo(seekOnReady);
        }
        seekOnReady = 0;
        if (playOnReady) {
            start();
        }
        else {
            setState(PlaybackState.Paused);
        }
    }

    private void start() {
        // If focus is refused the player is not started, and the track is shown as Paused.
        if (!focusHandler.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            setState(PlaybackState.Paused);
            return;
        }
        resumeOnFocusGain = false;
        player.setVolume(1.0f, 1.0f);
        player.start();
        setState(PlaybackState.Playing);
        // Removing before posting keeps a second update loop from starting when start runs again.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    private void pause() {
        // Only a playing track pauses, and its position is saved at that moment.
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
            savePosition(getCurrentPosition());
        }
    }

    /** Ends playback, keeping savedPosition as the track's place; -1 keeps the one saved. */
    private void stop(int savedPosition) {
        // Clears any deferred PLAY so that a later setPlaylist does not start it. With no player,
        // nothing else changes and no broadcast goes out.
        pendingIndex = -1;
        if (player != null) {
            if (savedPosition >= 0) {
                savePosition(savedPosition);
            }
            release();
            // Focus is given up only when a player was released.
            focusHandler.audioManager.abandonAudioFocus(focusHandler);
            setState(PlaybackState.Stopped);
        }
    }

    private void release() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        // After release getCurrentPosition returns -1 and getDuration returns 0.
        prepared = false;
        resumeOnFocusGain = false;
    }

    /** At the end of a track the playlist's repeat and shuffle modes pick the next one, if any. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // 0 is saved first, so a finished track starts from the top next time.
        savePosition(0);
        Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        // Playback stops when there is no playlist, or when repeat is off, play is sequential and
        // this was the last index; for example, index 4 of a 5-track list stops.
        if (playlist == null || repeat == Playlist.RepeatMode.OFF
                && getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL && currentTrackIndex >= playlist.size() - 1) {
            stop(0);
            return;
        }
        // Released first, so that a track picked again starts anew.
        release();
        // ONE_TRACK replays the same index; every other case advances the playlist from the
        // current index.
        if (repeat != Playlist.RepeatMode.ONE_TRACK) {
            playlist.setCurrentIndex(currentTrackIndex);
            playlist.advance(Playlist.AdvanceType.MANUAL);
        }
        // The seek of 0 keeps the next track from resuming at a saved position.
        play(repeat == Playlist.RepeatMode.ONE_TRACK ? currentTrackIndex : playlist.getCurrentIndex(), 0);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(loadedItem);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void fail(AudioItem item) {
        release();
        setState(PlaybackState.Stopped);
        // The error message names the failed track's title.
        broadcastError(getString(R.string.error_playing_track, item.title));
    }

    private int getSavedPosition(AudioItem item) {
        // A missing or negative saved value becomes 0.
        return cache != null ? Math.max(cache.getInt(item.fileUri), 0) : 0;
    }

    /** The mark the screens read for the track in the audio cache. */
    private void markCache(AudioItem item, CacheItem.CacheState mark) {
        if (item != null && cache != null) {
            cache.putItemType(item.fileUri, mark);
        }
    }

    private void savePosition(int position) {
        // The position is broadcast even while the cache is unbound; it is only stored when the
        // cache is there.
        if (loadedItem != null) {
            if (cache != null) {
                cache.putInt(loadedItem.fileUri, position);
            }
            Intent intent = broadcast(POSITION_CHANGED);
            intent.putExtra(EXTRA_FILE, loadedItem.fileUri);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            sendBroadcast(intent);
        }
    }

    // endregion

    // region Audio focus

    @Override
    public void onFocusGained() {
        if (player != null) {
            player.setVolume(1.0f, 1.0f);
            // Full volume returns on any focus gain, but playback resumes only after a pause
            // caused by focus loss.
            if (resumeOnFocusGain) {
                resumeOnFocusGain = false;
                start();
            }
        }
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        // Transient loss with ducking allowed lowers the volume; otherwise playback pauses and is
        // marked to resume on gain.
        if (player != null && isPlaying()) {
            if (canDuck) {
                player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            }
            else {
                pause();
                resumeOnFocusGain = true;
            }
        }
    }

    // endregion

    // region Broadcasts

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        if (state != PlaybackState.Preparing) {
            // Maps the state to the cache mark; for example, Playing while streaming becomes
            // STREAMING and Playing from a file becomes PLAYING.
            markCache(loadedItem, state == PlaybackState.Paused ? CacheItem.CacheState.PAUSED
                    : state == PlaybackState.Stopped ? CacheItem.CacheState.STOPPED
                    : streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        }
        Intent intent = broadcast(STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // Carries the current item, an empty one when no track is selected.
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        sendBroadcast(intent);
    }

    private void broadcastTrackChanged() {
        Intent intent = broadcast(TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
        sendBroadcast(intent);
        // The now-playing text follows a track change, so receivers re-read getNowPlayingText.
        sendBroadcast(broadcast(NOW_PLAYING_TEXT_CHANGED));
    }

    private void broadcastError(String message) {
        Intent intent = broadcast(ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast of this service carries CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    // endregion
}
