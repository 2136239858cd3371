package com.mivorio.dev137436.app218649;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
 * audio and cache services and its own playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class MissingListScreensTest {

    /** Podcast16220: its feed is expanded into episodes beside its own file, and one streams. */
    @Test
    public void podcast16220() throws Exception {
        String feed = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Cast</title>"
                + "<item><title>First</title><enclosure url=\"http://example.com/ep1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Second</title><enclosure url=\"http://example.com/ep2.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>";
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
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
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
            ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.mivorio.dev137436.app218649.AudioCache.action.START", null, app, AudioCacheService.class),
                    new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.mivorio.dev137436.app218649.audio.action.START", null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), audio.get().onBind(null));

            Podcast16220 screen = AppRun.open(Podcast16220.class);
            // LOAD finds no saved copy, so the manager expands the feed.
            runStartedServices(app, cache, audio);
            RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
            recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            recycler.layout(0, 0, 480, 800);
            String[] titles = {"First", "Second", "Welcome"};
            assertEquals(titles.length, recycler.getAdapter().getItemCount());
            for (int i = 0; i < titles.length; i++) {
                View row = recycler.getLayoutManager().findViewByPosition(i);
                assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
            }

            // Long-press the second episode and stream it (context menu group 14).
            ContextMenu menu = new ContextMenuBuilder(screen);
            recycler.getLayoutManager().findViewByPosition(1).createContextMenu(menu);
            MenuItem stream = null;
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getGroupId() == 14) {
                    stream = menu.getItem(i);
                }
            }
            assertNotNull(stream);
            screen.onContextItemSelected(stream);
            runStartedServices(app, cache, audio);
            assertTrue(audio.get().isPlaying());
            assertTrue(audio.get().isStreaming());
            assertEquals("http://example.com/ep2.mp3", audio.get().getCurrentItem().fileUri);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }

    /** Runs the services that were started, as the system would, until none is left. */
    private static void runStartedServices(Application app, ServiceController<AudioCacheService> cache,
            ServiceController<AudioService> audio) throws Exception {
        for (Intent next; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((next = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            Class<?> type = Class.forName(next.getComponent().getClassName());
            if (type == AudioService.class) {
                audio.withIntent(next).startCommand(0, 0);
            } else if (type == AudioCacheService.class) {
                cache.withIntent(next).startCommand(0, 0);
            } else {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), next).create().handleIntent();
            }
        }
    }
}
