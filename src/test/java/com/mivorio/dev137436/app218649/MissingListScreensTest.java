package com.mivorio.dev137436.app218649;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;

/**
 * The list screens written after their siblings, each opened as the home screen opens it, with
 * the real audio and cache services.
 */
@RunWith(RobolectricTestRunner.class)
public class MissingListScreensTest {

    @Test
    public void podcast16224() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev137436.app218649.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev137436.app218649.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.get().onBind(null));

        assertTrue(Arrays.asList(AppRun.launch().getParentClassNamesArray()).contains(Podcast16224.class.getName()));
        Podcast16224 screen = AppRun.open(Podcast16224.class);
        runStartedServices(app, cache, audio);
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        assertEquals(2, recycler.getAdapter().getItemCount());
        String[] titles = {"Live", "Episode 1"};
        for (int i = 0; i < titles.length; i++) {
            View row = recycler.getLayoutManager().findViewByPosition(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }

        screen.findViewById(R.id.play).performClick();
        runStartedServices(app, cache, audio);
        assertTrue(audio.get().isPlaying());
        assertEquals("Live", audio.get().getCurrentItem().title);
    }

    /** Runs the services that were started, as the system would, until none is left. */
    private static void runStartedServices(Application app, ServiceController<AudioCacheService> cache,
            ServiceController<AudioService> audio) throws Exception {
        int startId = 0;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            Class<?> type = Class.forName(next.getComponent().getClassName());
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
