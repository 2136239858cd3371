/*
 * Drives six podcast list screens, opened through the home screen, against a real
 * AudioCacheService and AudioService. Robolectric's bind shadow hands each screen these same
 * instances. A local HttpServer serves a two-episode feed for example.com through the JVM proxy
 * setting and counts feed requests. It can also hold an .mp3 response halfway on a latch, so a
 * download stays in progress. Services are run by the pump loop: start commands go to the two
 * bound services, a held download runs on its own thread, and other services run synchronously.
 * The tests check rows, context menu entries, player buttons, the refresh spinner, reuse of the
 * saved playlist, downloads, cancelling, sharing, modes and navigation.
 */
package com.mivorio.dev137436.app218649;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The podcast list screens as the home screen opens them, with the real audio and cache services
 * and playlist managers; example.com reaches a server on 127.0.0.1 through the JVM's HTTP proxy
 * setting.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {
    /**
     * Package prefix used to build the action strings of bindings and intents.
     */
    private static final String P = "com.mivorio.dev137436.app218649.";
    /**
     * Two episodes with enclosures and no durations.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Cast</title>"
            + "<item><title>First</title><enclosure url=\"http://example.com/ep1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Second</title><enclosure url=\"http://example.com/ep2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";
    // Context menu groups of the list screens.
    private static final int SHARE = 4, DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, STREAM = 14, PLAY = 15,
            PAUSE = 16, STOP = 17, REWIND = 18, DELETE = 19;

    private Application app;
    private HttpServer server;
    /**
     * Handler threads increment it while the test thread reads it, so it is atomic.
     */
    private final AtomicInteger feedRequests = new AtomicInteger();
    /** While set, audio downloads send half their bytes and wait for it. */
    private volatile CountDownLatch holdDownloads;
    /**
     * Controllers are kept so pump can deliver start commands to the very instances the screens
     * are bound to.
     */
    private ServiceController<AudioCacheService> cache;
    private ServiceController<AudioService> audio;
    /**
     * Set once a held download starts, so later FileDownloader intents, such as a cancel, reach
     * that running instance.
     */
    private ServiceController<FileDownloader> runningDownload;
    /**
     * Raised by one for each start command pump delivers.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every media source plays as 60000 ms long with no preparation delay, so playback can
        // advance under idleFor.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Audio bodies are 20000 zero bytes.
            byte[] body = path.endsWith(".mp3") ? new byte[20000] : path.endsWith("feed.xml") ? FEED.getBytes("UTF-8") : null;
            if (path.endsWith("feed.xml")) {
                feedRequests.incrementAndGet();
            }
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "application/rss+xml");
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    // When a latch is set, the first 10000 bytes are flushed so the client sees
                    // progress. Then the handler waits and sends the remaining body.length -
                    // body.length/2 bytes, which also covers an odd length.
                    CountDownLatch hold = path.endsWith(".mp3") ? holdDownloads : null;
                    out.write(body, 0, hold != null ? body.length / 2 : body.length);
                    if (hold != null) {
                        out.flush();
                        hold.await();
                        out.write(body, body.length / 2, body.length - body.length / 2);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        setUpServices();
    }

    private void setUpServices() {
        // Binding an intent with this action and class returns the binder of this created
        // instance.
        cache = Robolectric.buildService(AudioCacheService.class).create();
        bindTo(AudioCacheService.class, P + "AudioCache.action.START", cache.get());
        audio = Robolectric.buildService(AudioService.class).create();
        bindTo(AudioService.class, P + "audio.action.START", audio.get());
    }

    @After
    public void tearDown() {
        // Releases any held download so its handler thread can finish before the server stops.
        if (holdDownloads != null) {
            holdDownloads.countDown();
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void bindTo(Class<? extends Service> type, String action, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                new ComponentName(app, type), service.onBind(null));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services that were started, as the system would, until none is left. */
    private void pump() throws Exception {
        pump(null);
    }

    /** The same, stopping at (and returning, not run) the first one with the action given. */
    private Intent pump(String stopAt) throws Exception {
        while (true) {
            idle();
            Intent next = shadowOf(app).getNextStartedService();
            // && binds tighter than ||, so this stops either when the queue is empty or when the
            // action equals stopAt. A null stopAt never matches.
            if (next == null || next.getAction() != null && next.getAction().equals(stopAt)) {
                return next;
            }
            Class<?> type = Class.forName(next.getComponent().getClassName());
            if (type == AudioService.class) {
                audio.withIntent(next).startCommand(0, ++startId);
            } else if (type == AudioCacheService.class) {
                cache.withIntent(next).startCommand(0, ++startId);
            } else if (type == FileDownloader.class && runningDownload != null) {
                runningDownload.withIntent(next).startCommand(0, ++startId);
            } else if (type == FileDownloader.class && holdDownloads != null) {
                // A held download runs on its own thread, where the service would run it.
                runningDownload = Robolectric.buildService(FileDownloader.class, next).create();
                new Thread(() -> runningDownload.get().onStartCommand(next, 0, 0)).start();
            } else {
                // Any other class must be an IntentService; asSubclass throws otherwise.
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), next).create().handleIntent();
            }
        }
    }

    private <T extends Activity> T open(Class<T> screen) throws Exception {
        // pump then runs the services the screen started on opening, so its rows are ready on
        // return.
        T activity = AppRun.open(screen);
        pump();
        return activity;
    }

    /** Opens the screen as the home screen does, keeping its lifecycle in hand. */
    private <T extends Activity> ActivityController<T> openWithLifecycle(Class<T> screen) throws Exception {
        // Launches the home screen, lets it start the screen by class name, then builds that
        // intent with setup(), which runs create, start and resume. The controller is returned so
        // tests can pause, stop, restart and destroy it.
        Activity000 home = AppRun.launch();
        home.open(screen.getName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, shadowOf(home).getNextStartedActivity()).setup();
        pump();
        return controller;
    }

    private static View row(Activity screen, int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Rows exist only after measure and layout. A fixed 480×800 window is used, and
        // findViewByPosition returns null for rows outside it.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    private static String rowText(Activity screen, int position, int id) {
        return ((TextView) row(screen, position).findViewById(id)).getText().toString();
    }

    /** Long-pressing a row builds its context menu through the screen. */
    private static ContextMenu contextMenu(Activity screen, int position) {
        // Filled through the row's own createContextMenu, so the entries are those the screen adds
        // for that row's state.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    private static int[] groups(Menu menu) {
        int[] groups = new int[menu.size()];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = menu.getItem(i).getGroupId();
        }
        java.util.Arrays.sort(groups);
        return groups;
    }

    /**
     * If several entries share a group, the last is chosen. The assert names the group and row
     * when none is found.
     */
    private void select(Activity screen, int position, int group) throws Exception {
        ContextMenu menu = contextMenu(screen, position);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull("entry " + group + " of row " + position, chosen);
        screen.onContextItemSelected(chosen);
        pump();
    }

    private void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        pump();
    }

    private void menu(Activity screen, int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        pump();
    }

    private AudioService service() {
        return audio.get();
    }

    private static final Class<?>[] SCREENS = {Podcast16222.class, Podcast16223.class, Podcast16225.class,
            Podcast16226.class, Podcast16227.class, Podcast16228.class};

    @Test
    public void eachScreenListsItsEpisodes() throws Exception {
        // titles[s] lists the expected rows of SCREENS[s], in order.
        String[][] titles = {{"First", "Second"}, {"Tone", "Chime"}, {"First", "Second"}, {"Tone", "Live"},
                {"First", "Second", "Tone"}, {"Episode 1", "Episode 2", "Live"}};
        for (int s = 0; s < SCREENS.length; s++) {
            Activity screen = open(SCREENS[s].asSubclass(Activity.class));
            assertEquals(titles[s].length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
            for (int i = 0; i < titles[s].length; i++) {
                assertEquals(titles[s][i], rowText(screen, i, R.id.row_title));
            }
        }
    }

    @Test
    public void aScreenLeftBeforeItsServicesConnectReleasesThem() throws Exception {
        for (Class<?> type : SCREENS) {
            Activity000 home = AppRun.launch();
            home.open(type.getName());
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type.asSubclass(Activity.class),
                    shadowOf(home).getNextStartedActivity()).create().start();
            // Counts releases before stopping. The screen is created and started but not resumed
            // or pumped, and stop must then release exactly two more connections.
            int released = shadowOf(app).getUnboundServiceConnections().size();
            screen.stop();
            assertEquals(type.getName(), released + 2, shadowOf(app).getUnboundServiceConnections().size());
        }
    }

    @Test
    public void expandablePlaylistRefreshesWithSpinner() throws Exception {
        // Opened without pump, so the next line can stop at EXPAND.
        Podcast16222 screen = AppRun.open(Podcast16222.class);
        // LOAD finds no saved copy; the screen then asks for EXPAND and spins until it is done.
        Intent expand = pump(P + "Podcast16222.PlaylistManager.action.EXPAND");
        // While the expand is pending, the refresh item shows an action view as its spinner; it is
        // cleared once the playlist arrives.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        Robolectric.buildIntentService(Podcast16222_PlaylistManager.class, expand).create().handleIntent();
        pump();
        assertNull(refresh.getActionView());
        assertEquals("Second", rowText(screen, 1, R.id.row_title));
        assertEquals(1, feedRequests.get());

        // Refreshing from the menu fetches the feed again, 1 → 2 requests, and the spinner is gone
        // once the pump finishes.
        menu(screen, R.id.refresh);
        assertEquals(2, feedRequests.get());
        assertNull(refresh.getActionView());
    }

    @Test
    public void savedPlaylistIsReusedForADayThenExpandedAgain() throws Exception {
        ActivityController<Podcast16222> screen = openWithLifecycle(Podcast16222.class);
        assertEquals(1, feedRequests.get());
        // Stopping and restarting within the day reuses the saved playlist, so the count stays at
        // 1.
        screen.pause().stop();
        pump();
        screen.restart().resume();
        pump();
        assertEquals(1, feedRequests.get());

        screen.pause().stop();
        pump();
        File saved = app.getFileStreamPath("Podcast16222_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        // Rewrites the first "timestamp" in the saved JSON to 25 hours ago. On the next resume the
        // playlist is expanded again, 1 → 2 feed requests.
        long dayAndMore = System.currentTimeMillis() - 25L * 60 * 60 * 1000;
        Files.write(saved.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + dayAndMore).getBytes("UTF-8"));
        screen.restart().resume();
        pump();
        assertEquals(2, feedRequests.get());
        assertEquals("First", rowText(screen.get(), 0, R.id.row_title));
    }

    @Test
    public void playerButtonsPlayPauseStopAndStep() throws Exception {
        // The screen lists the two tracks Tone and Chime. Play starts the first, and its row is
        // marked activated.
        Podcast16223 screen = open(Podcast16223.class);
        click(screen, R.id.play);
        assertTrue(service().isPlaying());
        assertEquals("Tone", service().getCurrentItem().title);
        assertTrue(row(screen, 0).isActivated());

        click(screen, R.id.pause);
        assertTrue(service().isPaused());
        click(screen, R.id.next);
        assertEquals("Chime", service().getCurrentItem().title);
        assertTrue(service().isPlaying());
        click(screen, R.id.prev);
        assertEquals("Tone", service().getCurrentItem().title);
        click(screen, R.id.stop);
        assertTrue(service().isStopped());
    }

    @Test
    public void rowMenuPlaysStreamsPausesRewindsAndStops() throws Exception {
        Podcast16223 bundled = open(Podcast16223.class);
        select(bundled, 1, PLAY);
        assertEquals("Chime", service().getCurrentItem().title);
        assertTrue(service().isPlaying());
        // Advancing the looper clock three seconds moves playback forward, so the rewind that
        // follows has something to undo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        select(bundled, 1, PAUSE);
        assertTrue(service().isPaused());
        select(bundled, 1, REWIND);
        assertEquals(0, service().getCurrentPosition());
        select(bundled, 1, STOP);
        assertTrue(service().isStopped());

        // STREAM on the remote screen's first row plays that row's URL with streaming on.
        Podcast16228 remote = open(Podcast16228.class);
        select(remote, 0, STREAM);
        assertTrue(service().isPlaying());
        assertTrue(service().isStreaming());
        assertEquals("http://example.com/podcast16228/episode1.mp3", service().getCurrentItem().fileUri);
    }

    @Test
    public void rowStateAndMenuFollowPlayback() throws Exception {
        Podcast16228 screen = open(Podcast16228.class);
        select(screen, 0, STREAM);
        assertEquals(app.getString(R.string.cache_state_streaming), rowText(screen, 0, R.id.row_state));
        // While streaming, the row offers share, download, pause, stop and rewind.
        assertArrayEquals(new int[] {SHARE, DOWNLOAD, PAUSE, STOP, REWIND}, groups(contextMenu(screen, 0)));
        click(screen, R.id.pause);
        assertEquals(app.getString(R.string.cache_state_paused), rowText(screen, 0, R.id.row_state));
        click(screen, R.id.stop);
        assertEquals(app.getString(R.string.cache_state_stopped), rowText(screen, 0, R.id.row_state));
    }

    @Test
    public void pausedPositionOutlivesTheServices() throws Exception {
        ActivityController<Podcast16223> screen = openWithLifecycle(Podcast16223.class);
        click(screen.get(), R.id.play);
        // Nine seconds of looper time put the paused position at 9000 ms or more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        click(screen.get(), R.id.pause);
        int paused = service().getCurrentPosition();
        assertTrue(paused >= 9000);
        // Leaving the app: the screen goes, then both services, and the cache is written out.
        screen.pause().stop().destroy();
        // Both services are destroyed, and pump runs whatever they started, so the cache is stored
        // before new instances replace them.
        audio.destroy();
        cache.destroy();
        pump();

        setUpServices();
        Podcast16223 again = open(Podcast16223.class);
        // The cache key for the bundled track holds the paused position, and playing again resumes
        // at or after it.
        assertEquals(paused, cache.get().getInt("tone.wav"));
        click(again, R.id.play);
        assertTrue(service().getCurrentPosition() >= paused);
    }

    @Test
    public void rowMenuDownloadsDeletesAndDownloadsToPlay() throws Exception {
        Podcast16228 screen = open(Podcast16228.class);
        String url = "http://example.com/podcast16228/episode1.mp3";
        // With no latch set, the download runs synchronously in pump, so the state is DOWNLOADED
        // when select returns.
        select(screen, 0, DOWNLOAD);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.get().getItemType(url));
        assertEquals(app.getString(R.string.cache_state_downloaded), rowText(screen, 0, R.id.row_state));
        File file = new File(cache.get().getString(url));
        assertTrue(file.exists());

        select(screen, 0, DELETE);
        // The delete toast arrives asynchronously; the loop polls up to about two seconds, idling
        // the looper each time.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());

        // Download-and-play on the second row plays the downloaded file, not the stream.
        select(screen, 1, DOWNLOAD_AND_PLAY);
        assertTrue(service().isPlaying());
        assertEquals("http://example.com/podcast16228/episode2.mp3", service().getCurrentItem().fileUri);
        assertFalse(service().isStreaming());
    }

    @Test
    public void rowMenuCancelsARunningDownload() throws Exception {
        Podcast16228 screen = open(Podcast16228.class);
        String url = "http://example.com/podcast16228/episode1.mp3";
        // Set before the download starts, so pump runs it on its own thread and the server holds
        // it halfway.
        holdDownloads = new CountDownLatch(1);
        select(screen, 0, DOWNLOAD);
        // Waits up to about two seconds for the downloader thread to mark the item DOWNLOADING.
        for (int i = 0; i < 100 && cache.get().getItemType(url) != CacheItem.CacheState.DOWNLOADING; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(app.getString(R.string.cache_state_downloading), rowText(screen, 0, R.id.row_state));
        // The cancel reaches the running downloader through runningDownload. The latch is then
        // released so its blocked read can end.
        select(screen, 0, CANCEL);
        holdDownloads.countDown();
        // Pumps until the state leaves DOWNLOADING. The row should then read cancelled, and
        // isExpired is false, as with no file.
        for (int i = 0; i < 100 && cache.get().getItemType(url) == CacheItem.CacheState.DOWNLOADING; i++) {
            Thread.sleep(20);
            pump();
        }
        assertEquals(app.getString(R.string.cache_state_cancelled), rowText(screen, 0, R.id.row_state));
        assertFalse(cache.get().isExpired(url));
    }

    @Test
    public void sharesAnEpisodeAndTheCurrentTrack() throws Exception {
        Podcast16223 screen = open(Podcast16223.class);
        select(screen, 1, SHARE);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing a row gives listening_to formatted with "Chime chime.wav". Sharing the current
        // track from the menu gives listening_to with "Tone", followed by " tone.wav".
        assertEquals(app.getString(R.string.listening_to, "Chime chime.wav"), share.getStringExtra(Intent.EXTRA_TEXT));

        select(screen, 0, PLAY);
        menu(screen, R.id.share);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals(app.getString(R.string.listening_to, "Tone") + " tone.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuSetTheModes() throws Exception {
        Podcast16226 screen = open(Podcast16226.class);
        // The service's current playlist instance; the buttons and menu change its fields in
        // place.
        Playlist playlist = service().getCurrentPlaylist();
        click(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        menu(screen, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);

        // Each click on the repeat indicator moves to the next mode, and the last click, to OFF,
        // shows the repeat-off toast. The menu entry then sets ALL_TRACKS directly.
        Playlist.RepeatMode[] cycle = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (Playlist.RepeatMode expected : cycle) {
            click(screen, R.id.indicator_repeat);
            assertEquals(expected, playlist.repeatMode);
        }
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
    }

    @Test
    public void rowTapAndCurrentTrackOpenTheEpisodeScreen() throws Exception {
        Podcast16225 screen = open(Podcast16225.class);
        // Tapping a row opens the episode screen with that row's index in TRACK_INDEX.
        row(screen, 1).performClick();
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast16225_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        assertEquals("Second", Podcast16225_PlaylistManager.getCurrentPlaylist().getItem(1).title);

        select(screen, 0, STREAM);
        // After row 0 starts streaming, "go to current track" opens the episode screen at index 0.
        menu(screen, R.id.goto_current_track);
        episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast16225_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void optionsMenuOpensThePreferences() throws Exception {
        Podcast16227 screen = open(Podcast16227.class);
        menu(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void contextMenuEntriesFollowTheRowState() throws Exception {
        Podcast16228 screen = open(Podcast16228.class);
        String url = "http://example.com/podcast16228/episode1.mp3";
        // An untouched remote row offers share, download-and-play, download and stream.
        assertArrayEquals(new int[] {SHARE, DOWNLOAD_AND_PLAY, DOWNLOAD, STREAM}, groups(contextMenu(screen, 0)));
        // Setting the state directly, with no service run, is enough for the next menu to change.
        cache.get().putItemType(url, CacheItem.CacheState.DOWNLOADING);
        assertArrayEquals(new int[] {SHARE, CANCEL}, groups(contextMenu(screen, 0)));
        cache.get().putItemType(url, CacheItem.CacheState.STREAMING);
        assertArrayEquals(new int[] {SHARE, DOWNLOAD}, groups(contextMenu(screen, 0)));

        select(screen, 0, DOWNLOAD);
        // Once downloaded, the row offers play and delete. Once playing, it adds pause, stop and
        // rewind; once paused, play comes back.
        assertArrayEquals(new int[] {SHARE, PLAY, DELETE}, groups(contextMenu(screen, 0)));
        select(screen, 0, PLAY);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertArrayEquals(new int[] {SHARE, PAUSE, STOP, REWIND, DELETE}, groups(contextMenu(screen, 0)));
        select(screen, 0, PAUSE);
        assertArrayEquals(new int[] {SHARE, PLAY, STOP, REWIND, DELETE}, groups(contextMenu(screen, 0)));
    }
}
