/*
 * Robolectric tests of the HTML screens and of the home list's store row. Each screen is opened
 * through AppRun, and its NestedScrollWebView is driven through the shadow WebView's client,
 * download listener and history. A link click is simulated by calling shouldOverrideUrlLoading
 * directly. The screen's response is then read back as the last loaded URL or as the next started
 * activity. onlyAppFor narrows which intents resolve, so the same action can be checked once with
 * a handling app and once without. The last test drives nested scrolling on a bare
 * NestedScrollWebView placed inside a FrameLayout.
 */
package com.mivorio.dev137436.app218649;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HtmlScreensTest {
    /**
     * Extra key that carries a page path to a screen; navigate and the cross-archive link test
     * both use it.
     */
    private static final String NAVIGATION_PAGE = "com.mivorio.dev137436.app218649.NAVIGATION_PAGE";
    /**
     * The screens looped over by everyOpensFromHome; each simple class name is also that screen's
     * asset folder name.
     */
    private static final List<Class<? extends MivorioActivity>> SCREENS = Arrays.asList(Html17906.class,
            Html17909.class, Html17916.class, Html17917.class, Html17919.class, Html17922.class, Html17923.class);

    private static WebView webView(Activity screen) {
        return (WebView) screen.findViewById(R.id.webView1);
    }

    private static ShadowWebView web(Activity screen) {
        return shadowOf(webView(screen));
    }

    /**
     * A true result means the screen took the link itself, either loading it in the view or
     * starting an activity; false leaves it to the WebView.
     */
    private static boolean click(Activity screen, String url) {
        return web(screen).getWebViewClient().shouldOverrideUrlLoading(webView(screen), url);
    }

    /** No app takes an intent unless the test gives one the scheme (untyped views only). */
    private static void onlyAppFor(String scheme) {
        // With checkActivities on, a started intent that no activity resolves throws
        // ActivityNotFoundException, which sends the screens into their fallback branches.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        if (scheme != null) {
            ComponentName viewer = new ComponentName("viewer", "viewer.View");
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            // Implicit activity starts only match filters that carry CATEGORY_DEFAULT, so the
            // viewer needs it to resolve at all.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(scheme);
            ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
            packages.addActivityIfNotPresent(viewer);
            packages.addIntentFilterForActivity(viewer, filter);
        }
    }

    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Builds an explicit intent with the page path in NAVIGATION_PAGE, which is the same shape of
     * intent a cross-archive link produces.
     */
    private static <T extends Activity> T navigate(Class<T> screen, String page) {
        return screen.cast(AppRun.start(new Intent().setClassName(RuntimeEnvironment.getApplication(), screen.getName())
                .putExtra(NAVIGATION_PAGE, page)));
    }

    @Test
    public void everyScreenOpensFromHomeOnItsStartPage() throws IOException {
        for (Class<? extends MivorioActivity> type : SCREENS) {
            MivorioActivity screen = AppRun.open(type);
            String name = type.getSimpleName();
            assertTrue(webView(screen) instanceof NestedScrollWebView);
            assertEquals("file:///android_asset/" + name + "/index.html", web(screen).getLastLoadedUrl());
            // Opening an asset and closing it at once only proves the page ships; a missing page
            // throws IOException and fails the test.
            screen.getAssets().open(name + "/index.html").close();
            screen.getAssets().open(name + "/page2.html").close();
            // The title is looked up by name, for example Html17906_activity_title, so every
            // screen needs a string resource with exactly that name.
            assertEquals(screen.getString(screen.getResources().getIdentifier(name + "_activity_title", "string",
                    screen.getPackageName())), screen.getTitle().toString());
            assertTrue(screen.findViewById(R.id.contentAdLayout) != null);
        }
    }

    @Test
    public void linkIntoAnotherArchiveOpensThatScreenAtThePage() {
        Html17906 screen = AppRun.open(Html17906.class);
        assertTrue(click(screen, "file:///android_asset/Html17923/page2.html"));
        Intent next = started(screen);
        // Only the path after the target archive's folder travels in the extra; the receiving
        // screen rebuilds the full URL from its own folder.
        assertEquals("/page2.html", next.getStringExtra(NAVIGATION_PAGE));
        Html17923 other = (Html17923) AppRun.start(next);
        assertEquals("file:///android_asset/Html17923/page2.html", web(other).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsWithProgressWhileLoading() {
        Html17909 screen = AppRun.open(Html17909.class);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Selecting refresh must be handled (returns true) and triggers exactly one reload.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertEquals(1, web(screen).getReloadInvocations());
        WebViewClient client = web(screen).getWebViewClient();
        client.onPageStarted(webView(screen), "file:///android_asset/Html17909/index.html", null);
        // While a page loads, the refresh item's action view is a ProgressBar; onPageFinished puts
        // back null so the plain icon returns.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        client.onPageFinished(webView(screen), "file:///android_asset/Html17909/index.html");
        assertNull(refresh.getActionView());
    }

    @Test
    public void backWalksHistoryBeforeLeaving() {
        Html17916 screen = AppRun.open(Html17916.class);
        // The shadow WebView keeps history only as pushed here: index first, then the page reached
        // by the click.
        web(screen).pushEntryToHistory("file:///android_asset/Html17916/index.html");
        assertTrue(click(screen, "file:///android_asset/Html17916/page2.html"));
        web(screen).pushEntryToHistory(web(screen).getLastLoadedUrl());
        // The first back press goes back to index and keeps the screen open; the second, with no
        // history left, finishes the activity.
        pressBack(screen);
        assertEquals("file:///android_asset/Html17916/index.html", webView(screen).getUrl());
        assertFalse(screen.isFinishing());
        pressBack(screen);
        assertTrue(screen.isFinishing());
    }

    private static void pressBack(Activity screen) {
        // Both DOWN and UP are sent, as for a real key press, so a handler that acts on either one
        // sees it.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void telOpensDialerElseToasts() {
        Html17917 screen = AppRun.open(Html17917.class);
        assertTrue(click(screen, "tel:+15555550100"));
        // By default Robolectric accepts the dial intent; after onlyAppFor(null) nothing resolves,
        // so the same link shows the toast instead.
        assertEquals(Intent.ACTION_DIAL, started(screen).getAction());
        onlyAppFor(null);
        assertTrue(click(screen, "tel:+15555550100"));
        assertEquals(screen.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        // The tel link is never loaded, so the view still holds the start page.
        assertEquals("file:///android_asset/Html17917/index.html", web(screen).getLastLoadedUrl());
    }

    @Test
    public void mailtoGoesToAnAppElseLoadsInTheView() {
        Html17919 screen = AppRun.open(Html17919.class);
        // Only mailto gets a viewer: that link starts an activity with the URI as data. geo
        // resolves nowhere, so it is loaded in the WebView and nothing starts.
        onlyAppFor("mailto");
        assertTrue(click(screen, "mailto:info@example.com"));
        assertEquals(Uri.parse("mailto:info@example.com"), started(screen).getData());
        assertTrue(click(screen, "geo:0,0"));
        assertNull(started(screen));
        assertEquals("geo:0,0", web(screen).getLastLoadedUrl());
    }

    @Test
    public void downloadGoesToAViewerElseOutside() {
        Html17922 screen = AppRun.open(Html17922.class);
        String url = "http://127.0.0.1/files/guide.pdf";
        // The first attempt is a view intent typed with the download's mime type. When only an
        // untyped http viewer exists, that attempt fails and the fallback sends the bare URL with
        // no type.
        web(screen).getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 100);
        assertEquals("application/pdf", started(screen).getType());
        onlyAppFor("http");
        web(screen).getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 100);
        Intent outside = started(screen);
        assertEquals(Uri.parse(url), outside.getData());
        assertNull(outside.getType());
    }

    @Test
    public void historySurvivesRotation() {
        Html17923 screen = AppRun.open(Html17923.class);
        web(screen).pushEntryToHistory("file:///android_asset/Html17923/index.html");
        web(screen).pushEntryToHistory("file:///android_asset/Html17923/page2.html");
        Bundle state = new Bundle();
        // The bundle filled here is handed to the new activity's onCreate and
        // onRestoreInstanceState by setup(state).
        screen.onSaveInstanceState(state);
        Html17923 rotated = Robolectric.buildActivity(Html17923.class, screen.getIntent()).setup(state).get();
        // The restored view shows page2 and can still go back to index, so both history entries
        // survived.
        assertEquals("file:///android_asset/Html17923/page2.html", webView(rotated).getUrl());
        assertTrue(webView(rotated).canGoBack());
    }

    @Test
    public void storeEntryOpensMarketElseThePlayPage() {
        Activity000 home = AppRun.launch();
        ListView list = (ListView) home.findViewById(R.id.list);
        // The store row is the last row, after every listed screen.
        int store = list.getCount() - 1;
        // A null view still fires the click listener with the given position and id.
        list.performItemClick(null, store, store);
        // The market URI resolves by default. With only http resolvable, starting it fails and the
        // web store page is started instead.
        assertEquals(Uri.parse("market://details?id=com.mivorio.dev137436.app218649"), started(home).getData());
        onlyAppFor("http");
        list.performItemClick(null, store, store);
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.mivorio.dev137436.app218649"),
                started(home).getData());
    }

    @Test
    public void folderChecksOf17919And17922KeepPagesInTheirArchive() {
        // A page inside the archive loads as asked. A path that climbs out with ../ or ..\, or for
        // Html17919 one without a leading slash, falls back to index.html.
        assertEquals("file:///android_asset/Html17919/page2.html", web(navigate(Html17919.class, "/page2.html")).getLastLoadedUrl());
        for (String outside : new String[] {"/../Html17906/index.html", "/..\\Html17906\\index.html", "x.html"}) {
            assertEquals("file:///android_asset/Html17919/index.html", web(navigate(Html17919.class, outside)).getLastLoadedUrl());
        }
        assertEquals("file:///android_asset/Html17922/page2.html", web(navigate(Html17922.class, "/page2.html")).getLastLoadedUrl());
        for (String outside : new String[] {"/../Html17906/index.html", "/..\\Html17906\\index.html"}) {
            assertEquals("file:///android_asset/Html17922/index.html", web(navigate(Html17922.class, outside)).getLastLoadedUrl());
        }
    }

    @Test
    public void linksGoToLinkUtilsFirstThenSchemesThenTheView() {
        Html17906 screen = AppRun.open(Html17906.class);
        // Its own archive, an http page and an archive that is no entry load in the view.
        for (String url : new String[] {"file:///android_asset/Html17906/page2.html", "http://127.0.0.1/page.html",
                "file:///android_asset/Podcast00000/index.html"}) {
            assertTrue(click(screen, url));
            assertEquals(url, web(screen).getLastLoadedUrl());
            assertNull(started(screen));
        }
        // The WebView's own internal page is left to the WebView.
        assertFalse(click(screen, "file:///android_asset/webkit/"));
        // about:blank reloads the last link.
        assertTrue(click(screen, "about:blank"));
        // The last link is the final URL of the loop above, the Podcast00000 page.
        assertEquals("file:///android_asset/Podcast00000/index.html", web(screen).getLastLoadedUrl());
        // A scheme that none of the rules above handle goes out as a view intent whose data string
        // is the link unchanged.
        assertTrue(click(screen, "vnd.youtube:abc"));
        assertEquals("vnd.youtube:abc", started(screen).getDataString());
    }

    @Test
    public void nestedScrollGivesTheParentTheConsumedDistance() {
        // Index 0 receives dyConsumed and index 1 receives dyUnconsumed, both captured from the
        // parent's onNestedScroll.
        final int[] reported = new int[2];
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean onStartNestedScroll(android.view.View child, android.view.View target, int axes) {
                // Accepting the nested scroll is what makes the child report its scroll distances
                // to this parent.
                return true;
            }

            @Override
            public void onNestedScroll(android.view.View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                reported[0] = dyConsumed;
                reported[1] = dyUnconsumed;
            }
        };
        NestedScrollWebView view = new NestedScrollWebView(RuntimeEnvironment.getApplication());
        parent.addView(view);
        // Starting 10 px down leaves only 10 px to scroll back up before the top.
        view.scrollTo(0, 10);
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
        // The finger moves from y 100 to y 130, a scroll of -30. Of that, -10 is used reaching the
        // top and the remaining -20 is passed on unconsumed.
        view.onTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 0, 130, 0));
        assertEquals(-10, reported[0]);
        assertEquals(-20, reported[1]);
    }
}
