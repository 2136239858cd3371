/*
 * Exercises the podcast data layer: a playlist manager that turns an RSS feed into a playlist and
 * saves and reloads it, an audio cache service that downloads, reports and deletes files and
 * persists its map, and the preference that picks the player type. Before each test a local
 * HttpServer starts on a free port and the JVM proxy properties point at it. Paths ending in
 * feed.xml get the feed, paths ending in .mp3 get the audio bytes, and anything else gets a 404.
 * The code under test starts services by intent, so the helpers take each started intent from the
 * Robolectric shadow and run it synchronously. Broadcasts are read only after the main looper has
 * been idled.
 */
package com.mivorio.dev137436.app218649;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.preference.ListPreference;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

/**
 * The podcast data layer against a server on 127.0.0.1; example.com addresses reach it through
 * the JVM's HTTP proxy setting, which HttpURLConnection reads.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastDataTest {
    /**
     * Three items in feed order. The third has no enclosure, and the first test expects a playlist
     * of two, so that item is not kept. The first item's duration "1:02:03" is expected to become
     * 3600 + 120 + 3 = 3723 seconds, and the second's plain "95" stays 95.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Test Cast</title><link>http://example.com/cast</link><description>About tests</description>"
            + "<itunes:author>Tess</itunes:author><image><url>http://example.com/cover.png</url><title>x</title></image>"
            + "<item><title>Two</title><description><![CDATA[<p>Second</p>]]></description>"
            + "<enclosure url=\"http://example.com/ep2.mp3\" length=\"3\" type=\"audio/mpeg\"/>"
            + "<pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate><itunes:duration>1:02:03</itunes:duration></item>"
            + "<item><title>One</title><enclosure url=\"http://example.com/ep1.mp3\" type=\"audio/mpeg\"/>"
            + "<itunes:duration>95</itunes:duration></item>"
            + "<item><title>No audio</title></item></channel></rss>";
    /**
     * Filled in startServer with the repeating pattern 0, 1, …, 127, -128, …, so a downloaded file
     * can be compared byte for byte rather than against zeros.
     */
    private static final byte[] AUDIO = new byte[40000];
    private static final String PREFIX = "com.mivorio.dev137436.app218649.";

    private HttpServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Refilled before every test with the same values, so tests can run in any order.
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // feed.xml is checked first; "/missing.ogg" matches neither suffix, so it gets no body
            // and a 404.
            byte[] body = path.endsWith("feed.xml") ? FEED.getBytes("UTF-8") : path.endsWith(".mp3") ? AUDIO : null;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "application/rss+xml");
            // A length of -1 tells HttpServer that no body follows, which is what the 404 path
            // needs before close.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        // HttpURLConnection sends example.com requests to this proxy with the full URL. The
        // handler looks only at the path, so every host is served the same way.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        // Cleared so the proxy to a stopped server does not leak into later tests in the same JVM.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private Intent managerIntent(String action) {
        // An explicit intent to the manager class, with action names built from the package
        // prefix, e.g. "...Podcast16222.PlaylistManager.action.LOAD". Every request carries the
        // same JSON filename, so LOAD reads what EXPAND saved.
        Intent intent = new Intent(PREFIX + "Podcast16222.PlaylistManager.action." + action, null, app, Podcast16222_PlaylistManager.class);
        intent.putExtra(Podcast16222_PlaylistManager.EXTRA_FILENAME, "Podcast16222_playlist.json");
        return intent;
    }

    /** The list screen seeds the manager with an empty playlist and sends EXPAND with its arrays. */
    private Playlist expandAsTheListScreenDoes() {
        // Builds an empty playlist that has only a name and makes it the manager's current one
        // before EXPAND runs. It is returned so a failing expand can be checked to leave this
        // exact instance in place.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.playlistName = "Podcast16222/podcast_playlist_218649_137436_16222";
        Playlist seeded = seed.build();
        Podcast16222_PlaylistManager.setPlaylist(seeded);
        Intent expand = managerIntent("EXPAND");
        expand.putExtra(Podcast16222_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Podcast16222_track_files);
        expand.putExtra(Podcast16222_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Podcast16222_track_titles);
        expand.putExtra(Podcast16222_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast16222_track_descriptions);
        expand.putExtra(Podcast16222_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast16222_track_types);
        expand.putExtra(Podcast16222_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        // handleIntent runs the request on the test thread, so the playlist and broadcasts are
        // ready when it returns.
        Robolectric.buildIntentService(Podcast16222_PlaylistManager.class, expand).create().handleIntent();
        return seeded;
    }

    private List<Intent> broadcasts() {
        // Work posted to the main looper runs first, so broadcasts it sends are in the recorded
        // list.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getBroadcastIntents();
    }

    /**
     * Gives the most recent matching broadcast, or null if none was sent, which the assertNull
     * checks rely on.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : broadcasts()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Fails if the next queued start is for another class, then runs it to completion and flushes
     * the looper.
     */
    private void runNextStartedService(Class<? extends android.app.IntentService> type) {
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), next.getComponent().getClassName());
        Robolectric.buildIntentService(type, next).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void feedExpandsThroughManagerIsSavedAndLoadedUntilTooOld() throws Exception {
        assertTrue(Playlist.isExpandable(app, R.array.Podcast16222_track_types, R.array.Podcast16222_track_files));
        expandAsTheListScreenDoes();

        assertNotNull(lastBroadcast(Podcast16222_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED));
        assertNotNull(lastBroadcast(Podcast16222_PlaylistManager.BROADCAST_PLAYLIST_SAVED));
        assertEquals(PlaylistStatus.SAVED, Podcast16222_PlaylistManager.getStatus(app));
        Playlist expanded = Podcast16222_PlaylistManager.getPlaylist();
        assertEquals("Test Cast", expanded.title);
        assertEquals("Tess", expanded.author);
        assertEquals("http://example.com/cover.png", expanded.imageUrl);
        assertEquals("Podcast16222", expanded.assetFolder);
        assertEquals(2, expanded.size());
        AudioItem two = expanded.getItem(0);
        assertEquals("http://example.com/ep2.mp3", two.fileUri);
        assertEquals("<p>Second</p>", two.description);
        // 1:02:03 → 1·3600 + 2·60 + 3 = 3723.
        assertEquals(3723, two.durationSeconds);
        assertNotNull(DateParser.parse(two.pubDate));
        assertTrue(two.isDownloadable());

        // Clearing the in-memory playlist makes LOAD read the saved file instead of returning what
        // EXPAND left.
        Podcast16222_PlaylistManager.setPlaylist(null);
        Intent load = managerIntent("LOAD");
        Robolectric.buildIntentService(Podcast16222_PlaylistManager.class, load).create().handleIntent();
        assertNotNull(lastBroadcast(Podcast16222_PlaylistManager.BROADCAST_PLAYLIST_LOADED));
        Playlist loaded = Podcast16222_PlaylistManager.getPlaylist();
        // A playlist read back from storage reports FRESH, where the one just expanded reported
        // SAVED.
        assertEquals(PlaylistStatus.FRESH, Podcast16222_PlaylistManager.getStatus(app));
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals(95, loaded.getItem(1).durationSeconds);
        assertEquals("One", loaded.getItem(1).title);

        // After sleeping 20 ms, a 5 ms limit makes the saved copy too old. The same LOAD intent,
        // now with a maximum age, gets NOT_LOADED with status STALE.
        Thread.sleep(20);
        load.putExtra(Podcast16222_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 5L);
        Robolectric.buildIntentService(Podcast16222_PlaylistManager.class, load).create().handleIntent();
        Intent notLoaded = lastBroadcast(Podcast16222_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        assertEquals(PlaylistStatus.STALE.name(), notLoaded.getStringExtra(Podcast16222_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void unreachableFeedReportsErrorExpanding() {
        // With no context left, HttpServer answers 404 to every request, so the feed cannot be
        // fetched.
        server.removeContext("/");
        Playlist seeded = expandAsTheListScreenDoes();
        Intent error = lastBroadcast(Podcast16222_PlaylistManager.BROADCAST_ERROR);
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), error.getStringExtra(Podcast16222_PlaylistManager.EXTRA_STATUS));
        assertTrue(Podcast16222_PlaylistManager.getPlaylist().isSameInstance(seeded));
        assertNull(lastBroadcast(Podcast16222_PlaylistManager.BROADCAST_PLAYLIST_SAVED));
    }

    @Test
    public void cacheServiceDownloadsReportsAndDeletes() throws Exception {
        // The service is created but not started; its methods are called directly.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/episode.mp3";
        // download starts a FileDownloader, which the next line runs.
        assertTrue(cache.download(url, false, false));
        runNextStartedService(FileDownloader.class);

        Intent downloaded = lastBroadcast(AudioCacheService.DOWNLOADED);
        assertEquals(url, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        File file = new File(downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), cache.getString(url));
        // Right after the download, isExpired is true; after the delete below it is false.
        assertTrue(cache.isExpired(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItemType(url));
        Intent progress = lastBroadcast(FileDownloader.BROADCAST_PROGRESS);
        // The last progress broadcast reports the full 40000 bytes.
        assertEquals(AUDIO.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));

        // A cancel that arrives once the download is done finds nothing to stop.
        app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url));
        // The cancel is run like any other started service; no ERROR broadcast follows and the
        // item stays DOWNLOADED.
        runNextStartedService(FileDownloader.class);
        assertNull(lastBroadcast(AudioCacheService.ERROR));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItemType(url));

        // Deletion finishes asynchronously, so the loop polls up to 100 × 20 ms, about two
        // seconds, for DELETED.
        assertTrue(cache.deleteItem(url));
        for (int i = 0; i < 100 && lastBroadcast(AudioCacheService.DELETED) == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull(lastBroadcast(AudioCacheService.DELETED));
        assertFalse(file.exists());
        assertFalse(cache.isExpired(url));
    }

    @Test
    public void downloadErrorReachesTheScreensExtras() {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Neither suffix matches, so the server answers 404 and the error message is expected to
        // contain that code.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.ogg";
        cache.download(url, false, false);
        runNextStartedService(FileDownloader.class);

        Intent error = lastBroadcast(AudioCacheService.ERROR);
        assertEquals(url, error.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItemType(url));
        assertNull(lastBroadcast(AudioCacheService.DOWNLOADED));
    }

    @Test
    public void cacheMapSurvivesSaveAndLoad() {
        AudioCacheService first = Robolectric.buildService(AudioCacheService.class).create().get();
        // One URL carries an int with a state, a file path and a boolean. The path is later looked
        // up in reverse through getUrl.
        first.putIntWithType("http://example.com/a.mp3", 1234, CacheItem.CacheState.PAUSED);
        first.putString("http://example.com/a.mp3", "/sdcard/a.mp3");
        first.putBoolean("http://example.com/a.mp3", true);
        // saveCache only starts an AudioCacheSaver; nothing is written until the next line runs
        // it.
        first.saveCache("Podcast16222_cache.dat");
        runNextStartedService(AudioCacheSaver.class);
        assertNotNull(lastBroadcast(AudioCacheService.SAVED));

        // A second, fresh service has to get the values back through requestCache and the
        // AudioCacheLoader.
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.requestCache("Podcast16222_cache.dat");
        runNextStartedService(AudioCacheLoader.class);
        assertNotNull(lastBroadcast(AudioCacheService.LOADED));
        assertEquals(1234, second.getInt("http://example.com/a.mp3"));
        assertEquals(CacheItem.CacheState.PAUSED, second.getItemType("http://example.com/a.mp3"));
        assertTrue(second.isExpired("http://example.com/a.mp3"));
        assertEquals("http://example.com/a.mp3", second.getUrl("/sdcard/a.mp3"));

        // Round-trips a map through a Parcel. setDataPosition(0) rewinds to the start so CREATOR
        // reads what writeToParcel wrote.
        Parcel parcel = Parcel.obtain();
        AudioCacheMap map = new AudioCacheMap();
        map.putIntWithType("u", 7, CacheItem.CacheState.QUEUED);
        map.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(7, copy.getInt("u"));
        assertEquals(CacheItem.CacheState.QUEUED, copy.getItemType("u"));
    }

    @Test
    public void preferenceSetsThePlayerType() {
        // With no preference stored yet, the default player type is STREAM.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayerType(app));
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals(app.getString(R.string.player_type_stream), mode.getSummary().toString());
        // The stored value is the enum name. Setting it changes both what getDefaultPlayerType
        // returns and the summary the screen shows.
        mode.setValue(PlayerType.DOWNLOAD.name());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayerType(app));
        assertEquals(app.getString(R.string.player_type_download), mode.getSummary().toString());
    }
}
