/*
 * Drives the Podcast16222 episode screen, opened through its list screen, and checks each
 * PodcastNNNNN_Episode screen once, using the real audio, cache and download services. A local
 * HttpServer serves the feed and the audio, and the JVM's HTTP proxy properties send every http
 * request to it. settle() stands in for the system's service dispatch: after a click or a menu
 * selection, tests call it so that started services receive their intents. download() runs
 * FileDownloader at once, or on its own thread while the stall latch holds the server halfway
 * through the audio. Tests then check screen texts, menu visibility and service state.
 */
package com.mivorio.dev137436.app218649;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

/**
 * The episode screens as their list screens open them, with the real audio service, cache
 * service and downloader; example.com addresses reach a server on 127.0.0.1 through the JVM's
 * HTTP proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreensTest {
    /**
     * Item order gives the indices: 0 is "First", shown as "1 of 2", and 1 is "Second", shown as
     * "2 of 2". Both durations of 2:00 match the 120000 ms player duration set in setUp.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Test Cast</title><itunes:author>Tess</itunes:author>"
            + "<item><title>First</title><description>About the first</description>"
            + "<enclosure url=\"http://example.com/ep1.mp3\" type=\"audio/mpeg\"/>"
            + "<pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate><itunes:duration>2:00</itunes:duration></item>"
            + "<item><title>Second</title><description>About the second</description>"
            + "<enclosure url=\"http://example.com/ep2.mp3\" type=\"audio/mpeg\"/>"
            + "<pubDate>Wed, 03 Jan 2024 10:00:00 GMT</pubDate><itunes:duration>2:00</itunes:duration></item>"
            + "</channel></rss>";
    /**
     * 40000 bytes: half is 20000 bytes, which is 19 in kilobyte progress units (20000 / 1024), and
     * the whole is 39.
     */
    private static final byte[] AUDIO = new byte[40000];
    private static final String EP2 = "http://example.com/ep2.mp3";

    private HttpServer server;
    /**
     * Set on the test thread and read on server handler threads, hence volatile; null means the
     * audio is sent without a pause.
     */
    private volatile CountDownLatch stall;
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private FileDownloader downloader;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Any path ending in .xml gets the feed; every other path gets the audio bytes.
            boolean feed = exchange.getRequestURI().getPath().endsWith(".xml");
            byte[] body = feed ? FEED.getBytes("UTF-8") : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", feed ? "application/rss+xml" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The audio is written in two halves with a flush in between, so the client
                // receives the first 20000 bytes while this handler waits on the latch.
                int half = feed ? body.length : body.length / 2;
                out.write(body, 0, half);
                out.flush();
                if (stall != null && !feed) {
                    stall.await();
                }
                // The second half goes out only after the latch is released; tearDown releases it
                // so a waiting handler thread can finish.
                out.write(body, half, body.length - half);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            } finally {
                exchange.close();
            }
        });
        // A cached pool keeps a stalled audio response from blocking other requests to the server.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        // With the proxy set, a request for any http host reaches this server, and the handler
        // still sees the path it checks.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Every data source reports a 120000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        // The services are created once per test and their binders are registered for the intents
        // the app binds with, so binding always returns these instances.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bindable(AudioCacheService.ACTION_START, AudioCacheService.class, cache.onBind(null));
        audio = Robolectric.buildService(AudioService.class).create().get();
        bindable("com.mivorio.dev137436.app218649.audio.action.START", AudioService.class, audio.onBind(null));
        bindable("com.mivorio.dev137436.app218649.audio.action.PLAY", AudioService.class, audio.onBind(null));
        // Delivers anything started while the services were being created.
        settle();
    }

    @After
    public void tearDown() {
        // Lets a still-stalled handler finish before the server stops.
        if (stall != null) {
            stall.countDown();
        }
        // Cleared so that later tests in the same JVM do not send requests to a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void bindable(String action, Class<?> service, android.os.IBinder binder) {
        // Robolectric returns the binder only for a bind intent with the same action and
        // component, so both are rebuilt here.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, service),
                new ComponentName(app, service), binder);
    }

    /** Runs the main looper and hands every started service its intent, as the system would. */
    private void settle() {
        // At most 20 rounds; each round runs the main looper and delivers one started service
        // intent. This lets services started by other services go through in later rounds, and the
        // loop ends once none are left.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            String type = next.getComponent().getClassName();
            if (type.equals(AudioService.class.getName())) {
                audio.onStartCommand(next, 0, 1);
            } else if (type.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(next, 0, 1);
            } else if (type.equals(FileDownloader.class.getName())) {
                // A cancel goes to the downloader already running a download, with a later start
                // id; any other downloader intent starts a new download.
                if (FileDownloader.ACTION_CANCEL.equals(next.getAction())) {
                    downloader.onStartCommand(next, 0, 2);
                } else {
                    download(next);
                }
            } else {
                try {
                    // Any other started service is treated as an IntentService and handled at once
                    // on the test thread.
                    Robolectric.buildIntentService(Class.forName(type).asSubclass(android.app.IntentService.class), next)
                            .create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** The downloader's worker: on its own thread while the server stalls, else at once. */
    private void download(final Intent intent) {
        // Kept in the field so that a later cancel reaches this instance.
        downloader = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
        if (stall == null) {
            downloader.onHandleIntent(intent);
        } else {
            // The worker thread blocks on the stalled response; waiting until the cache reports
            // DOWNLOADING lets the test continue with the transfer in progress.
            new Thread(() -> downloader.onHandleIntent(intent)).start();
            waitFor(() -> cacheState(intent.getStringExtra(FileDownloader.EXTRA_FROM_URI)) == CacheItem.CacheState.DOWNLOADING);
        }
    }

    private CacheItem.CacheState cacheState(String uri) {
        // Running the looper first delivers queued updates to the cache service before its state
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return cache.getItemType(uri);
    }

    private void waitFor(java.util.function.BooleanSupplier condition) {
        // Polls up to 500 times, 10 ms apart, which is about 5 s; the final assert fails the test
        // if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A playlist of the feed, owned by the given episode screen, as the list screens build it. */
    private Playlist feedPlaylist(Class<?> owner) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast16222/podcast_playlist_218649_137436_16222", null);
        // The owner name decides which screen the playlist's tracks open.
        expander.detailActivityClassName = owner.getName();
        return expander.withResources(app, R.array.Podcast16222_track_files, R.array.Podcast16222_track_titles,
                R.array.Podcast16222_track_descriptions, R.array.Podcast16222_track_types).build();
    }

    /** The home screen opens Podcast16222's list, whose row tap opens the episode screen. */
    private Podcast16222_Episode openEpisode(int index) {
        Podcast16222 list = AppRun.open(Podcast16222.class);
        settle();
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // The recycler is measured and laid out so that the row at the index has a view;
        // findViewByPosition returns null for rows that are not laid out.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        recycler.getLayoutManager().findViewByPosition(index).performClick();
        // The row tap only records the intent, so the test builds the episode screen from it;
        // settle then lets that screen bind its services.
        Podcast16222_Episode screen = (Podcast16222_Episode) AppRun.start(shadowOf(list).getNextStartedActivity());
        settle();
        return screen;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private MenuItem menuItem(Activity screen, int id) {
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Calling onPrepareOptionsMenu first makes item visibility match the screen's current
        // state.
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    private void select(Activity screen, int id) {
        // Fails the test if the screen hides the item in its current state, instead of clicking a
        // hidden item.
        assertTrue(menuItem(screen, id).isVisible());
        shadowOf(screen).clickMenuItem(id);
        settle();
    }

    /** A user's drag: the bar moves, then tells its listener. */
    private static void drag(SeekBar seekBar, int progress) {
        seekBar.setProgress(progress);
        // setProgress alone does not report a user change, so the listener is called with fromUser
        // true, as a drag would do.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
    }

    @Test
    public void showsTheEpisodeOfTheTappedRow() {
        Podcast16222_Episode screen = openEpisode(1);
        assertEquals("Second", text(screen, R.id.title_text));
        assertEquals("2 of 2", text(screen, R.id.track_text));
        assertEquals("About the second", text(screen, R.id.description_text));
        assertTrue(shown(screen, R.id.date_text));
        assertFalse(text(screen, R.id.date_text).isEmpty());
        // The total time comes from the feed's 2:00 duration.
        assertEquals("2:00", text(screen, R.id.time_total));
    }

    @Test
    public void playPauseAndStop() {
        Podcast16222_Episode screen = openEpisode(1);
        screen.findViewById(R.id.play).performClick();
        settle();
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(EP2, audio.getCurrentItem().fileUri);
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        // The episode is not downloaded, so playback reports streaming.
        assertEquals("Streaming", text(screen, R.id.status_text));

        screen.findViewById(R.id.pause).performClick();
        settle();
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        assertTrue(shown(screen, R.id.play));
        assertEquals("Paused", text(screen, R.id.status_text));
        screen.findViewById(R.id.play).performClick();
        settle();
        assertEquals("Streaming", text(screen, R.id.status_text));

        // Stopping through the menu also resets the shown position to 0:00.
        select(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void followsTheServiceToTheNextAndPreviousEpisode() {
        Podcast16222_Episode screen = openEpisode(0);
        screen.findViewById(R.id.play).performClick();
        settle();
        // The service's next and previous actions, sent as the playback controls would send them;
        // the screen must follow the track the service moves to.
        app.startService(new Intent(audio.getNextAction(), null, app, AudioService.class));
        settle();
        assertEquals("Second", text(screen, R.id.title_text));
        assertEquals("2 of 2", text(screen, R.id.track_text));
        app.startService(new Intent(audio.getPreviousAction(), null, app, AudioService.class));
        settle();
        assertEquals("First", text(screen, R.id.title_text));
        assertEquals("1 of 2", text(screen, R.id.track_text));
        assertTrue(shown(screen, R.id.pause));

        // Another podcast's next track is not this screen's.
        audio.setPlaylist(new Playlist.PlaylistExpander("Podcast16223/playlist", "Podcast16223").withResources(app,
                R.array.Podcast16223_track_files, R.array.Podcast16223_track_titles,
                R.array.Podcast16223_track_descriptions, R.array.Podcast16223_track_types).build());
        // After another podcast's playlist is loaded, next moves the service to index 1 of that
        // playlist, but the screen keeps its own track because the playing one is not from its
        // playlist.
        app.startService(new Intent(audio.getNextAction(), null, app, AudioService.class));
        settle();
        assertEquals(1, audio.currentTrackIndex);
        assertEquals("First", text(screen, R.id.title_text));
    }

    @Test
    public void seekBarSeeksTheServiceAndFollowsPlayback() {
        Podcast16222_Episode screen = openEpisode(1);
        screen.findViewById(R.id.play).performClick();
        settle();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Dragging to 30000 ms updates the time text right away, before the service reports back.
        drag(seekBar, 30000);
        assertEquals("0:30", text(screen, R.id.time_current));
        // After 3 s of looper time, playback is at 33 s or later, and the bar's progress matches
        // the service's position to the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(audio.getCurrentPosition() >= 33000);
        assertEquals(audio.getCurrentPosition() / 1000, seekBar.getProgress() / 1000);
        assertEquals("0:3" + (audio.getCurrentPosition() / 1000 % 10), text(screen, R.id.time_current));
    }

    @Test
    public void downloadThenDeleteFromTheMenu() {
        Podcast16222_Episode screen = openEpisode(1);
        // Delete is hidden until the episode has been downloaded.
        assertFalse(menuItem(screen, R.id.delete).isVisible());
        // With no stall set, the download runs to the end inside settle.
        select(screen, R.id.download);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItemType(EP2));
        assertEquals("Downloaded", text(screen, R.id.status_text));
        // The cache maps the episode address to the path of the downloaded file, whose size must
        // equal all 40000 bytes.
        java.io.File file = new java.io.File(cache.getString(EP2));
        assertEquals(AUDIO.length, file.length());
        assertFalse(menuItem(screen, R.id.download).isVisible());

        select(screen, R.id.delete);
        // The delete finishes asynchronously, so the test polls until the status text changes.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return text(screen, R.id.status_text).equals("Deleted");
        });
        assertFalse(file.exists());
        assertEquals(app.getString(R.string.downloaded_file_deleted), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(menuItem(screen, R.id.download).isVisible());
    }

    @Test
    public void downloadShowsProgressAndCancels() {
        Podcast16222_Episode screen = openEpisode(1);
        // The latch is set before the download starts, so the download runs on its own thread and
        // the server pauses after 20000 bytes.
        stall = new CountDownLatch(1);
        select(screen, R.id.download);
        android.widget.ProgressBar progress = (android.widget.ProgressBar) screen.findViewById(R.id.download_progress);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            // Progress is counted in kilobytes: 40000 / 2 / 1024 = 19 at the pause, with a maximum
            // of 40000 / 1024 = 39.
            return progress.getProgress() == AUDIO.length / 2 / 1024;
        });
        assertTrue(shown(screen, R.id.download_progress));
        assertEquals(AUDIO.length / 1024, progress.getMax());
        assertTrue(text(screen, R.id.status_text).startsWith("Downloading"));
        select(screen, R.id.cancel_download);
        // The cancel is sent before the server is released, so the worker sees it when the
        // remaining bytes arrive and the cache records CANCELLED.
        stall.countDown();
        waitFor(() -> cacheState(EP2) == CacheItem.CacheState.CANCELLED);
        assertEquals("Download cancelled", text(screen, R.id.status_text));
        assertFalse(shown(screen, R.id.download_progress));
    }

    @Test
    public void sharesTheEpisode() {
        Podcast16222_Episode screen = openEpisode(1);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The share text starts with the title, author and podcast name and ends with the
        // episode's address.
        assertTrue(text, text.startsWith("Listening to Second (Tess, Test Cast, "));
        assertTrue(text, text.endsWith(") " + EP2));
        // Splitting on the year and subtracting one counts its occurrences, so the publication
        // year appears exactly once.
        assertEquals(1, text.split("2024").length - 1);
    }

    @Test
    public void upReturnsToTheList() {
        Podcast16222_Episode screen = openEpisode(1);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void opensThePreferences() {
        Podcast16222_Episode screen = openEpisode(1);
        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Each screen's own manager setter, as its list screen calls it. */
    private static void handOver(int podcast, Playlist playlist) {
        // Each podcast's manager names its setter differently; every number not listed, in this
        // loop only 16228, goes to the default.
        switch (podcast) {
        case 16220: Podcast16220_PlaylistManager.setPlaylist(playlist); break;
        case 16221: Podcast16221_PlaylistManager.setCurrentPlaylist(playlist); break;
        case 16222: Podcast16222_PlaylistManager.setPlaylist(playlist); break;
        case 16223: Podcast16223_PlaylistManager.setLoadedPlaylist(playlist); break;
        case 16224: Podcast16224_PlaylistManager.setCurrentPlaylist(playlist); break;
        case 16225: Podcast16225_PlaylistManager.setCurrentPlaylist(playlist); break;
        case 16226: Podcast16226_PlaylistManager.setCurrentPlaylist(playlist); break;
        case 16227: Podcast16227_PlaylistManager.setLoadedPlaylist(playlist); break;
        default: Podcast16228_PlaylistManager.setCurrentPlaylist(playlist); break;
        }
    }

    @Test
    public void everyEpisodeScreenShowsTheTrackItIsGivenAndIgnoresBroadcastsWithoutOne() throws Exception {
        // Covers the nine screens 16220 to 16228, each given the same feed playlist and owned by
        // itself.
        for (int podcast = 16220; podcast <= 16228; podcast++) {
            Class<? extends Activity> type = Class.forName("com.mivorio.dev137436.app218649.Podcast" + podcast + "_Episode")
                    .asSubclass(Activity.class);
            handOver(podcast, feedPlaylist(type));
            // Without a TRACK_INDEX extra the screen has no track, so a progress broadcast for an
            // episode must leave its title empty.
            Activity blank = Robolectric.buildActivity(type, new Intent(app, type)).setup().get();
            // With no track shown, a progress broadcast for some file is not this screen's.
            app.sendBroadcast(new Intent(FileDownloader.BROADCAST_PROGRESS).addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(FileDownloader.EXTRA_FROM_URI, EP2).putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 5L));
            settle();
            assertEquals(type.getName(), "", text(blank, R.id.title_text));

            // With TRACK_INDEX 1 the screen shows the second item, and its title comes from the
            // Podcast<n>_activity_title string found by name.
            Intent intent = new Intent(app, type).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("TRACK_INDEX", 1);
            Activity screen = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            assertEquals(type.getName(), "Second", text(screen, R.id.title_text));
            assertEquals(type.getName(), "2 of 2", text(screen, R.id.track_text));
            assertEquals(app.getString(app.getResources().getIdentifier("Podcast" + podcast + "_activity_title", "string",
                    app.getPackageName())), screen.getTitle().toString());
        }
    }

    @Test
    public void downloadAndPlayStartsAtTheSavedPositionWhileAnotherTrackPlays() {
        Podcast16222_Episode first = openEpisode(0);
        first.findViewById(R.id.play).performClick();
        settle();
        // The first episode plays for 20 s, so the service sits at a position other than the one
        // saved for the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // With download as the default play mode, pressing play downloads the episode and plays
        // the local file instead of streaming it.
        android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD.name()).commit();
        Podcast16222_Episode second = openEpisode(1);
        // The drag stores 45000 ms for the second episode before play, and playback must start
        // there even though another track was playing.
        drag((SeekBar) second.findViewById(R.id.seekbar), 45000);
        second.findViewById(R.id.play).performClick();
        settle();
        assertEquals(EP2, audio.getCurrentItem().fileUri);
        assertTrue(audio.isPlayingLocalFile());
        assertTrue(String.valueOf(audio.getCurrentPosition()), audio.getCurrentPosition() >= 45000);
    }
}
