/*
 * Before each test, real AudioCacheService and AudioService instances are created and registered
 * as the binders returned for their START intents, so screens opened through AppRun bind to these
 * same objects. Each test opens a Podcast screen and drains the queued service starts with
 * runStartedServices. It then checks the rows after forcing a layout and uses a context-menu item
 * or the play button. Finally it inspects the AudioService instance. Podcast16220's feed and audio
 * come from a local HttpServer reached through the http proxy properties.
 */
package com.mivorio.dev137436.app218649;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * The list screens written after their siblings, each opened from the home screen with the real
 * audio and cache services and its own playlist manager: it lists its episodes and plays one.
 */
@RunWith(RobolectricTestRunner.class)
public class MissingListScreensTest {
    /**
     * Shared by bindServices and runStartedServices; each test gets a fresh application from
     * Robolectric.
     */
    private Application app;
    /**
     * Controllers are kept so runStartedServices can deliver start commands to the same instances
     * the screens are bound to.
     */
    private ServiceController<AudioCacheService> cache;
    private ServiceController<AudioService> audio;

    @Before
    public void bindServices() {
        app = RuntimeEnvironment.getApplication();
        // Every media source is a 60000 ms track with no preparation delay, so players become
        // ready as soon as the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        cache = Robolectric.buildService(AudioCacheService.class).create();
        audio = Robolectric.buildService(AudioService.class).create();
        // The bound binder comes from the already-created service, so what a screen controls and
        // what the test asserts on are one object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev137436.app218649.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev137436.app218649.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.get().onBind(null));
    }

    /** Podcast16220: its feed is expanded into episodes beside its own file, and one streams. */
    @Test
    public void podcast16220() throws Exception {
        String feed = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Cast</title>"
                + "<item><title>First</title><enclosure url=\"http://example.com/ep1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Second</title><enclosure url=\"http://example.com/ep2.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .mp3 get 20000 zero bytes and paths ending in feed.xml get the RSS
            // above. Anything else is a 404 with length -1, which means no body.
            byte[] body = path.endsWith(".mp3") ? new byte[20000] : path.endsWith("feed.xml") ? feed.getBytes("UTF-8") : null;
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        // HttpURLConnection honours these system properties, so requests for the feed's
        // example.com addresses go to the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            Podcast16220 screen = AppRun.open(Podcast16220.class);
            // LOAD finds no saved copy, so the manager expands the feed.
            runStartedServices();
            // The two feed items appear in feed order, ahead of the Welcome row.
            RecyclerView recycler = assertRows(screen, "First", "Second", "Welcome");

            // Long-press the second episode and stream it (context menu group 14).
            screen.onContextItemSelected(contextItem(screen, recycler, 1, 14));
            runStartedServices();
            assertTrue(audio.get().isPlaying());
            assertTrue(audio.get().isStreaming());
            // Row 1 is the second item, so its enclosure address is the one streamed.
            assertEquals("http://example.com/ep2.mp3", audio.get().getCurrentItem().fileUri);
        } finally {
            // Cleared in finally so the proxy does not carry over into later tests in the same
            // JVM.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }

    /** Podcast16221: its bundled tone plays from the row's menu. */
    @Test
    public void podcast16221() throws Exception {
        Podcast16221 screen = AppRun.open(Podcast16221.class);
        runStartedServices();
        RecyclerView recycler = assertRows(screen, "Tone", "Episode 1");

        // Long-press the bundled tone and pick Play (group 15).
        screen.onContextItemSelected(contextItem(screen, recycler, 0, 15));
        runStartedServices();
        assertTrue(audio.get().isPlaying());
        assertEquals("tone.wav", audio.get().getCurrentItem().fileUri);
    }

    /** Podcast16224: the player's Play button plays its live stream. */
    @Test
    public void podcast16224() throws Exception {
        Podcast16224 screen = AppRun.open(Podcast16224.class);
        runStartedServices();
        assertRows(screen, "Live", "Episode 1");

        // The player's button starts playback without a list row; the track playing is the one
        // titled Live.
        screen.findViewById(R.id.play).performClick();
        runStartedServices();
        assertTrue(audio.get().isPlaying());
        assertEquals("Live", audio.get().getCurrentItem().title);
    }

    private static RecyclerView assertRows(Activity screen, String... titles) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // The RecyclerView has no window to lay it out, so a fixed 480×800 pass is forced here;
        // without it findViewByPosition returns null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        // The adapter count must equal the titles given, so no extra or missing row goes
        // unnoticed.
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            View row = recycler.getLayoutManager().findViewByPosition(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        return recycler;
    }

    private static MenuItem contextItem(Activity screen, RecyclerView recycler, int row, int group) {
        // createContextMenu fills this builder through the row's own context-menu listener, just
        // as a long-press would.
        ContextMenu menu = new ContextMenuBuilder(screen);
        recycler.getLayoutManager().findViewByPosition(row).createContextMenu(menu);
        MenuItem found = null;
        // If several items share the group, the last one wins; assertNotNull fails the test when
        // none matches.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                found = menu.getItem(i);
            }
        }
        assertNotNull(found);
        return found;
    }

    /** Runs the services that were started, as the system would, until none is left. */
    private void runStartedServices() throws Exception {
        // Start ids count up across all services, as the system gives every start a new id.
        int startId = 0;
        for (Intent next; ; ) {
            // Idling first runs posted work, which can queue more service starts; the loop ends
            // only when no start is left.
            shadowOf(Looper.getMainLooper()).idle();
            if ((next = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            Class<?> type = Class.forName(next.getComponent().getClassName());
            // The two bound services go through their controllers so the bound instance receives
            // the command. Any other class is treated as an IntentService and handled on a fresh
            // instance.
            if (type == AudioService.class) {
                audio.withIntent(next).startCommand(0, ++startId);
            } else if (type == AudioCacheService.class) {
                cache.withIntent(next).startCommand(0, ++startId);
            } else {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), next).create().handleIntent();
            }
        }
    }
}
