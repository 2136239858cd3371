package com.mivorio.dev137436.app218649;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The list screens written after their siblings, opened from the home screen with the real audio
 * and cache services.
 */
@RunWith(RobolectricTestRunner.class)
public class MissingListScreensTest {

    @Test
    public void podcast16221() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(
                "com.mivorio.dev137436.app218649.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(
                "com.mivorio.dev137436.app218649.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.get().onBind(null));

        Podcast16221 screen = AppRun.open(Podcast16221.class);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        assertEquals(2, recycler.getAdapter().getItemCount());
        String[] titles = {"Tone", "Episode 1"};
        for (int i = 0; i < titles.length; i++) {
            View row = recycler.getLayoutManager().findViewByPosition(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }

        // Long-press the bundled tone and pick Play (group 15); the screen sends PLAY to the service.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        recycler.getLayoutManager().findViewByPosition(0).createContextMenu(menu);
        MenuItem play = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 15) {
                play = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(play);
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(AudioService.class.getName())) {
                audio.withIntent(next).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(audio.get().isPlaying());
        assertEquals("Tone", audio.get().getCurrentItem().title);
        assertEquals("tone.wav", audio.get().getCurrentItem().fileUri);
    }
}
