/*
 * Hosts a WebView that shows HTML pages bundled under the app's asset folder, or a default page
 * from a string resource, inside a toolbar activity with a content ad. onCreate configures the
 * WebView and picks the start page from an intent extra, from saved state, or from the default. It
 * installs two inner clients. ChromeClient grants database quota and answers geolocation prompts.
 * UrlWebViewClient routes link clicks to the dialer, other apps, internal screens or back into the
 * WebView, and drives the refresh spinner. The loading flag and refreshItem are shared between the
 * menu code and the page callbacks, because either can run first; geolocation prompts park their
 * callback and origin in fields until onRequestPermissionsResult answers request code 1.
 */
package com.mivorio.dev137436.app218649;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html17922 extends MivorioActivity {
    /**
     * -1 means not yet assigned; onCreate fills it from AppResources only in that case, so a value
     * set earlier is kept.
     */
    int adState = -1;
    private int lastState = -1;

    /**
     * When true, shouldOverrideUrlLoading hands non-asset URLs to another app instead of loading
     * them in this WebView.
     */
    private boolean openExternally = false;

    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can start the
     * spinner when the menu is built after a page has already begun loading.
     */
    private boolean loading = false;
    WebView webView;
    MenuItem refreshItem;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    /**
     * Feeds all five zoom and viewport settings in onCreate, which are read only once there.
     */
    private boolean zoomEnabled = true;
    /**
     * Gates both the WebView geolocation setting in onCreate and ChromeClient's prompt handler,
     * which denies every origin while this is false.
     */
    private boolean geolocationEnabled = false;

    /**
     * Pending geolocation answer, set only while the system location permission is being requested
     * and cleared once onRequestPermissionsResult delivers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Calls a public no-argument WebView method by name, ignoring it if unavailable
    private void invokeWebViewMethod(final String name) {
        // Lifecycle callbacks can run before onCreate has assigned the WebView, in which case
        // nothing is invoked.
        if (this.webView == null) {
            return;
        }
        try {
            // getMethod finds public methods only; a missing method or a failing call is swallowed
            // and leaves the WebView as it was.
            WebView.class.getMethod(name).invoke(this.webView, new Object[0]);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    // Returns false if the decoded path of the URL contains a parent-directory segment
    private static boolean isWithinAssetFolder(final String pageUrl) {
        // For example, an extra of "/sub/../../x.html" gives segments including "..", so the
        // method returns false and the caller falls back to the default page.
        final String path = Uri.parse(pageUrl).getPath();
        if (path == null) {
            return false;
        }
        // Backslashes are turned into slashes so a "..\" sequence is also caught; empty segments
        // from leading or doubled slashes pass harmlessly.
        for (final String segment : path.replace('\\', '/').split("/")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    protected final void startRefreshAnimation() {
        // refreshItem stays null until the options menu is built, so early page starts show no
        // spinner until then.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Html17922_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return Html17922.helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Passes straight to the superclass; WebView history is handled earlier in onKeyDown.
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.adState == -1) {
            this.adState = AppResources.getActivityId(this);
        }
        this.setToolbarTitle(R.string.Html17922_activity_title);
        // Must run before onPause, onResume and onPageFinished call CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);
        (this.webView = (WebView) this.findViewById(R.id.webView1)).setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new UrlWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, pointing at the app's own databases
        // folder.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Enable mixed content (HTTP/HTTPS) for Android Lollipop
        if (Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads go to whichever app handles the URL and MIME type; if none exists,
        // LinkUtils.openExternal is tried with the bare URL.
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long size) {
                final Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html17922.this.startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    LinkUtils.openExternal(Html17922.this.webView.getContext(), url);
                }
            }
        });
        final Intent intent = this.getIntent();
        // getStringExtra can return null, so both null and empty are checked below.
        String extra = "";
        if (intent != null) {
            extra = intent.getStringExtra("com.mivorio.dev137436.app218649.NAVIGATION_PAGE");
        }
        // A non-empty extra wins over saved state, so a recreated activity launched with the extra
        // reloads that page instead of restoring its history.
        if (extra != null && !extra.equals("")) {
            final String pageUrl = "file:///android_asset/Html17922" + extra;
            if (isWithinAssetFolder(pageUrl)) {
                this.webView.loadUrl(pageUrl);
            } else {
                this.webView.loadUrl(this.getString(R.string.Html17922_webview_content));
            }
        }
        else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        }
        else {
            this.webView.loadUrl(this.getString(R.string.Html17922_webview_content));
        }
        // The ad is requested after the first page load has been started.
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Captured here so page callbacks can swap the item's action view between the progress
        // layout and null.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            this.startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        // Key code 4 is the Back key; it steps back through WebView history and reaches the
        // superclass only when no history remains.
        if (keyCode == 4 && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.refresh: {
                if (this.webView != null) {
                    // Reloading fires onPageStarted, which shows the spinner again.
                    this.webView.reload();
                }
                return true;
            }
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection and stops cookie syncing until onResume.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Case 1 matches the request code used by both requestPermissions calls in
                // ChromeClient; with no pending callback, control falls through to the default
                // branch and the superclass.
                if (geoCallback != null && geoOrigin != null) {
                    // An empty grantResults array counts as a denial; the last argument false
                    // keeps the answer from being remembered for the origin.
                    geoCallback.invoke(geoOrigin, grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED, false);
                    geoCallback = null;
                    geoOrigin = null;
                    break;
                }
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved after the superclass; onCreate restores it only when no navigation extra is
        // present.
        this.webView.saveState(bundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    private final class ChromeClient extends WebChromeClient {
        public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long quota, final long estimatedDatabaseSize, final long totalQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota; the
            // current and total quotas are ignored.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // If we don't have location permission granted, ask for it first
                if (ContextCompat.checkSelfPermission(Html17922.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Keep a reference to the callback so we can call it when the user responds.
                    geoCallback = callback;
                    // These fields are read by the dialog listeners below and by
                    // onRequestPermissionsResult.
                    geoOrigin = origin;
                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html17922.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // Show an explanation to the user *asynchronously*
                        String message = getString(R.string.location_permission_request);
                        // One listener serves both buttons; the positive button makes the same
                        // system request as the no-rationale path, so both answers arrive in
                        // onRequestPermissionsResult.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Negative button means the user denied the request
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Positive button means the user wants to allow us to use location
                                        ActivityCompat.requestPermissions(Html17922.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog without a button counts as a denial.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html17922.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    } else {
                        // Request the permission directly
                        ActivityCompat.requestPermissions(Html17922.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }
                } else {
                    // The permission is already held, so the origin is granted at once without
                    // parking the callback.
                    callback.invoke(origin, true, false);
                }
            } else {
                // With geolocation off, every origin is denied without asking the user.
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class UrlWebViewClient extends WebViewClient {
        /**
         * Last URL this client loaded or handed off; it replaces about:blank navigations.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(final WebView webView, final String url) {
        }

        public final void onPageFinished(final WebView webView, final String url) {
            // Clearing the flag and the action view together stops the spinner started in
            // onPageStarted.
            Html17922.this.loading = false;
            if (Html17922.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(Html17922.this.refreshItem, null);
            }
            // Cookies are flushed after each finished page.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(final WebView webView, final String url, final Bitmap favicon) {
            Html17922.this.loading = true;
            Html17922.this.startRefreshAnimation();
        }

        public final void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
        }

        public final WebResourceResponse shouldInterceptRequest(final WebView webView, final String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        /**
         * Returns true on every path except the webkit asset URL, so this method performs loads
         * itself through loadUrl and records lastUrl along the way.
         */
        public final boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
            if (url != null && !url.equals("")) {
                final Uri uri = Uri.parse(url);
                String scheme = null;
                if (uri != null) {
                    scheme = uri.getScheme();
                }
                // Internal links go first; if openInternalLink declines one, the URL continues to
                // the scheme checks.
                if (LinkUtils.isInternalLink(url)) {
                    if (LinkUtils.openInternalLink(Html17922.this, url)) {
                        return true;
                    }
                }
                if (scheme != null) {
                    // The dial intent opens the dialer with the number filled in; if no dialer
                    // starts, a toast is shown and the click is still consumed, leaving the page
                    // unchanged.
                    if (scheme.equals("tel")) {
                        try {
                            Html17922.this.startActivity(new Intent("android.intent.action.DIAL", Uri.parse(url)));
                            this.lastUrl = url;
                            return true;
                        }
                        catch (Exception e) {
                            Toast.makeText(Html17922.this.getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    }
                    // These schemes open in another app; if starting the activity fails, the URL
                    // is loaded in this WebView instead.
                    if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                        try {
                            Html17922.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                            this.lastUrl = url;
                            return true;
                        }
                        catch (Exception e) {
                            webView.loadUrl(url);
                            this.lastUrl = url;
                            return true;
                        }
                    }
                    // YouTube links get the same handling: another app first, this WebView as the
                    // fallback.
                    if (scheme.equals("vnd.youtube")) {
                        try {
                            Html17922.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                            this.lastUrl = url;
                            return true;
                        }
                        catch (Exception e) {
                            webView.loadUrl(url);
                            this.lastUrl = url;
                            return true;
                        }
                    }
                }
            }
            if (Html17922.this.openExternally) {
                try {
                    // Asset URLs always stay in this WebView; other URLs open externally, and load
                    // here if no activity handles them.
                    if (!URLUtil.isAssetUrl(url)) {
                        try {
                            LinkUtils.openExternal(webView.getContext(), url);
                            this.lastUrl = url;
                            return true;
                        } catch (ActivityNotFoundException e) {
                            webView.loadUrl(url);
                            this.lastUrl = url;
                            return true;
                        }
                    }
                    webView.loadUrl(url);
                    this.lastUrl = url;
                    return true;
                }
                catch (Exception e) {
                    webView.loadUrl(url);
                    this.lastUrl = url;
                    return true;
                }
            }
            // Returning false lets the WebView load this URL itself, without touching lastUrl.
            if (url.equals("file:///android_asset/webkit/")) {
                return false;
            }
            // A blank page reloads the last known URL instead
            if (!url.equals("about:blank")) {
                // lastUrl is updated only in this branch, so a blank navigation never replaces it.
                webView.loadUrl(url);
                this.lastUrl = url;
            } else {
                webView.loadUrl(this.lastUrl);
            }
            return true;
        }
    }
}
