/*
 * Robolectric tests of AudioService, driven the way the screens drive it. Playlists are built from
 * resource arrays, controls are sent as start commands with extras, and results are read from the
 * service's getters, the shadow MediaPlayer and the broadcasts sent by the app. Every player gets
 * a TRACK_MS track, and the newest shadow is kept in lastPlayer. Advancing the main looper's clock
 * therefore plays tracks to their end. Further tests cover the cache service's saved positions,
 * audio focus handling, and SetRingtoneService copying a bundled or a remote track, the remote one
 * served by a local HttpServer.
 */
package com.mivorio.dev137436.app218649;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Length of every test track; idling the looper for this long ends the current track.
     */
    private static final int TRACK_MS = 5000;

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Replaced whenever a MediaPlayer is created, so comparing it before and after an action shows
     * whether the player was reused.
     */
    private ShadowMediaPlayer lastPlayer;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source the service opens is a 5 s track, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
    }

    private void startService() {
        // startService must run before send, since send goes through this controller.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        idle();
    }

    /** The two bundled tracks of Podcast16223, or Podcast16221's bundled tone and remote episode. */
    private Playlist playlist(String podcast, int files, int titles, int descriptions, int types) {
        // The expander is given the podcast name plus /playlist, then the podcast name itself as
        // the asset folder, and then reads the four arrays from resources.
        return new Playlist.PlaylistExpander(podcast + "/playlist", podcast)
                .withResources(app, files, titles, descriptions, types).build();
    }

    private Playlist bundledPlaylist() {
        return playlist("Podcast16223", R.array.Podcast16223_track_files, R.array.Podcast16223_track_titles,
                R.array.Podcast16223_track_descriptions, R.array.Podcast16223_track_types);
    }

    /** Sends an action the way the screens do: action getter, explicit component, extras. */
    private void send(String action, int trackIndex, int seekTo) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // lastState asserts that each state broadcast carries this same PLAYER_TYPE value back.
        intent.putExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 2);
        // A negative index or seek leaves the extra out, so the service uses its own default; the
        // download test relies on this.
        if (trackIndex >= 0) {
            intent.putExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", trackIndex);
        }
        if (seekTo >= 0) {
            intent.putExtra("com.mivorio.dev137436.app218649.extra.SEEK_TO", seekTo);
        }
        // Every command uses start id 1; idling afterwards runs whatever the command posted.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Searching newest first makes the latest broadcast of the action win; null when none was
        // sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    private String lastState() {
        Intent intent = last("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED");
        assertEquals(2, intent.getIntExtra("com.mivorio.dev137436.app218649.extra.PLAYER_TYPE", 0));
        // valueOf throws for any text that is not a PlaybackState name, so an unknown state fails
        // the test here.
        return AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev137436.app218649.extra.STATE")).name();
    }

    private String lastStateItem() {
        AudioItem item = last("com.mivorio.dev137436.app218649.broadcast.STATE_CHANGED")
                .getParcelableExtra("com.mivorio.dev137436.app218649.extra.CURRENT_ITEM");
        return item.fileUri;
    }

    private int lastTrackChanged() {
        return last("com.mivorio.dev137436.app218649.broadcast.TRACK_CHANGED")
                .getIntExtra("com.mivorio.dev137436.app218649.extra.TRACK_INDEX", -1);
    }

    @Test
    public void controlsSentAsTheScreensSendThemPlayAndReportBack() {
        startService();
        Playlist playlist = bundledPlaylist();
        // PLAY sent before the screen is bound: it plays once the screen hands its playlist over.
        send(service.getPlayAction(), 0, 0);
        assertTrue(service.isStopped());
        service.setPlaylist(playlist);
        // Idling lets the held PLAY act on the playlist that was just handed over.
        idle();
        assertTrue(service.isPlaying());
        assertTrue(service.isPlayingLocalFile());
        assertEquals("Playing", lastState());
        // Track 0 of the bundled playlist is tone.wav titled Tone, and the playlist itself records
        // the Playing state.
        assertEquals("tone.wav", lastStateItem());
        assertEquals(0, lastTrackChanged());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals("Tone", service.getNowPlayingText());

        send(service.getPauseAction(), -1, -1);
        assertTrue(service.isPaused());
        assertEquals("Paused", lastState());
        // Pausing also broadcasts a position change naming the current file.
        assertEquals("tone.wav", last("com.mivorio.dev137436.app218649.broadcast.POSITION_CHANGED")
                .getStringExtra("com.mivorio.dev137436.app218649.extra.FILE"));

        send(service.getNextAction(), -1, -1);
        // NEXT moves to index 1, chime.wav, and keeps playing; PREVIOUS below returns to index 0.
        assertEquals(1, lastTrackChanged());
        assertTrue(service.isPlaying());
        assertEquals("chime.wav", service.getCurrentItem().fileUri);
        assertEquals(1, playlist.getCurrentIndex());

        send(service.getPreviousAction(), -1, -1);
        assertEquals(0, lastTrackChanged());
        assertEquals("tone.wav", lastStateItem());

        // PLAY of the paused current track resumes it where the screen asks.
        send(service.getPauseAction(), -1, -1);
        ShadowMediaPlayer paused = lastPlayer;
        send(service.getPlayAction(), 0, 1200);
        // The same shadow after PLAY shows that resuming reuses the paused player instead of
        // creating a new one, then seeks to the requested 1200 ms.
        assertTrue(paused == lastPlayer);
        assertTrue(service.isPlaying());
        assertEquals(1200, service.getCurrentPosition());

        send(service.getStopAction(), -1, -1);
        assertTrue(service.isStopped());
        assertEquals("Stopped", lastState());
        // Once stopped, the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void downloadedEpisodePlaysFromTheCacheAtItsSavedPositionElseStreams() throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // AudioService binds to the cache through this intent, so it reads and writes the same
        // cache object the test fills.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), new ServiceBinder<AudioCacheService>(cache));
        startService();
        Playlist playlist = playlist("Podcast16221", R.array.Podcast16221_track_files, R.array.Podcast16221_track_titles,
                R.array.Podcast16221_track_descriptions, R.array.Podcast16221_track_types);
        // Index 1 of Podcast16221 is the remote episode. Cache entries are keyed by its URL: a
        // file path, a true flag and a saved position of 2000 ms.
        String url = playlist.getUrl(1);
        File file = new File(app.getCacheDir(), "episode1.mp3");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        cache.putString(url, file.getAbsolutePath());
        cache.putBoolean(url, true);
        cache.putInt(url, 2000);
        service.setPlaylist(playlist);

        // The autoplay-after-download PLAY carries no SEEK_TO: the saved position is used.
        send("com.mivorio.dev137436.app218649.audio.action.PLAY", 1, -1);
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), lastPlayer.getDataSource());
        assertTrue(service.isPlayingLocalFile());
        assertEquals(2000, service.getCurrentPosition());
        // Playing from 2000 ms, one second of looper time moves the player on, so pausing saves
        // 2000 + 1000 = 3000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        send(service.getPauseAction(), -1, -1);
        assertEquals(3000, cache.getInt(url));

        send(service.getStopAction(), -1, -1);
        // Stopping resets the saved position to 0.
        assertEquals(0, cache.getInt(url));
        // With the flag false, the same index plays from the URL instead of the cached file.
        cache.putBoolean(url, false);
        send(service.getPlayAction(), 1, 0);
        assertEquals(DataSource.toDataSource(url), lastPlayer.getDataSource());
        assertTrue(service.isStreaming());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        startService();
        Playlist playlist = bundledPlaylist();
        service.setPlaylist(playlist);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0, 0);
        ShadowMediaPlayer first = lastPlayer;
        // With ONE_TRACK, the end of the 5000 ms track starts a new player on the same index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS));
        assertTrue(first != lastPlayer);
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of the last track (index 1) wraps around to index 0.
        send(service.getPlayAction(), 1, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS));
        assertEquals(0, lastTrackChanged());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, the wrapped track 0 plays out and index 1 starts. The end of index 1, the last
        // track, stops the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS));
        assertEquals(1, service.currentTrackIndex);
        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS));
        assertTrue(service.isStopped());
        assertEquals("Stopped", lastState());
    }

    @Test
    public void focusLossPausesDuckingLowersAndGainResumes() {
        startService();
        service.setPlaylist(bundledPlaylist());
        send(service.getPlayAction(), 0, 0);
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener is the one the service passed with its most recent focus request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;

        // A duckable loss keeps playing with both channels lowered to 0.2; a full loss pauses, and
        // a gain resumes at 1.0.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.isPlaying());
        assertEquals(0.2f, lastPlayer.getLeftVolume(), 0.001f);

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
        assertEquals("Paused", lastState());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        assertEquals(1.0f, lastPlayer.getLeftVolume(), 0.001f);
    }

    /** Starts SetRingtoneService as the list screens do and returns the sound it set. */
    private Uri setAsSound(Playlist playlist, int index, int type) {
        // The service gets the item, the playlist's asset folder and the ringtone type. It runs
        // synchronously, and the new default for that type is read back from RingtoneManager.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev137436.app218649.SetRingtoneService.AUDIO_ITEM", playlist.getItem(index));
        intent.putExtra("com.mivorio.dev137436.app218649.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
        intent.putExtra("com.mivorio.dev137436.app218649.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    @Test
    public void ringtoneCopyOfABundledTrackIsSet() throws Exception {
        // Index 1 of Podcast16223 is chime.wav; the stored sound must match the asset byte for
        // byte.
        Uri sound = setAsSound(bundledPlaylist(), 1, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(sound);
        InputStream asset = app.getAssets().open("Podcast16223/chime.wav");
        assertArrayEquals(asset.readAllBytes(), app.getContentResolver().openInputStream(sound).readAllBytes());
        Cursor row = app.getContentResolver().query(sound, null, null, null, null);
        assertTrue(row.moveToFirst());
        // The media row must sit under the notifications directory, which matches the requested
        // type.
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
        assertNotNull(last("com.mivorio.dev137436.app218649.SetRingtoneService.RINGTONE_SET"));
    }

    @Test
    public void ringtoneCopyOfARemoteEpisodeIsReadFromItsAddress() throws Exception {
        byte[] audio = {1, 2, 3, 4, 5};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every request gets the same five bytes as audio/mpeg, whatever its path.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            Playlist playlist = playlist("Podcast16221", R.array.Podcast16221_track_files, R.array.Podcast16221_track_titles,
                    R.array.Podcast16221_track_descriptions, R.array.Podcast16221_track_types);
            // Index 1 is the remote episode, so its bytes are fetched from its address through the
            // proxy instead of being copied from assets.
            Uri sound = setAsSound(playlist, 1, RingtoneManager.TYPE_ALARM);
            assertNotNull(last("com.mivorio.dev137436.app218649.SetRingtoneService.RINGTONE_SET"));
            assertArrayEquals(audio, app.getContentResolver().openInputStream(sound).readAllBytes());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }
}
