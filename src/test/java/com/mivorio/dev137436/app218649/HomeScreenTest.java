/*
 * Robolectric checks of the launcher screen. Each test opens Activity000 through AppRun.launch and
 * reads its ListView. The first test matches the rows against the title string array and the
 * class-name array the screen exposes. The second clicks row 0 and reads the started intent back
 * from the shadow activity.
 */
package com.mivorio.dev137436.app218649;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @Test
    public void launcherOpensHomeListingEveryEntry() {
        Activity000 home = AppRun.launch();
        ListView list = (ListView) home.findViewById(R.id.list);
        String[] titles = home.getResources().getStringArray(R.array.activity_000_titles);
        // Row i's title and its target class are paired only by index, so the two arrays must have
        // the same length.
        assertEquals(home.getParentClassNamesArray().length, titles.length);
        assertEquals(titles.length, list.getAdapter().getCount());
        assertEquals(titles[0], list.getAdapter().getItem(0));
        assertTrue(com.flurry.android.a.a());
    }

    @Test
    public void tappingAnEntryStartsIt() {
        Activity000 home = AppRun.launch();
        ListView list = (ListView) home.findViewById(R.id.list);
        String[] classes = home.getParentClassNamesArray();
        // The view passed in comes from the adapter, so the click listener receives a real row for
        // position 0, with id 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent started = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(classes[0], started.getComponent().getClassName());
    }
}
