/*
 * Shows bundled HTML pages in a WebView and sets up its settings, clients and download handling in
 * onCreate. The first page comes from the navigation-page intent extra, then from saved state,
 * then from a string resource. PageViewClient decides for each navigation whether to hand the URL
 * to another app or load it in the view, and it drives the loading flag and the refresh spinner as
 * pages start and finish. PageChromeClient answers geolocation prompts; while a runtime permission
 * request is open, the callback and origin wait in fields until onRequestPermissionsResult
 * completes them and clears them. Lifecycle methods pause and resume the WebView through
 * reflection and stop and start cookie sync, and the back key walks WebView history before leaving
 * the activity.
 */
package com.mivorio.dev137436.app218649;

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
import android.view.MenuInflater;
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

/**
 * An activity built on MivorioActivity that overrides its hooks for analytics titles, the toolbar
 * and parent lookup, and fills the content area with a WebView.
 */
public class Html17923 extends MivorioActivity
{           
    /**
     * Null until onCreateOptionsMenu runs, so every use checks for null; a page can start loading
     * before the menu exists.
     */
    MenuItem refreshItem;
    WebView webView;
    /**
     * A value of -1 means unset; onCreate fills it from AppResources only while it is still -1.
     */
    int parentIndex = -1;
    private int pageIndex = -1;

    //region Html17923 Shared Code
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    @Override protected String getActivityTitleForAnalytics(){return this.getString(R.string.Html17923_activity_title);}
    @Override protected String getActivityTypeForAnalytics(){return "HTML Archive";}
    @Override protected boolean isToolbarEnabled(){return true;}
    @Override protected boolean isDetailActivity(){return false;}
    @Override protected boolean isParentReachable() {return activityHelper.isReachable(this, "material");}
    @Override public String[] getParentClassNamesArray() {return this.getResources().getStringArray(R.array.activity_000_classes);}
    //endregion Html17923 Shared Code

    //region Webview Helpers
    private boolean openExternally = false;
    /**
     * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it so a
     * menu built during a load still shows the spinner.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
     * every prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * With geoOrigin, holds a geolocation prompt that is waiting on the runtime permission request
     * or the rationale dialog.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Swaps the refresh icon for an indeterminate progress view; onPageFinished restores the icon
     * by setting the action view back to null.
     */
    protected final void animateRefresh()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
    }

    // Invokes a no-argument WebView method by name via reflection
    private void invokeWebViewMethod(String name)
    {
        if (webView != null)
        {
            try
            {
                // getMethod finds only public methods, inherited ones included; if the method is
                // absent or throws, the exception is swallowed and the call is skipped.
                WebView.class.getMethod(name).invoke(webView);
            }
            catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored)
            {
            }
        }
    }

    /**
     * Grows web database quota and brokers geolocation prompts against the app's runtime location
     * permission.
     */
    private final class PageChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the page's estimate and ignores the current quota; an estimate of 5 MB
            // gives a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // Three outcomes: disabled denies, permission already held allows, otherwise the
            // answer is deferred until the user decides.
            if (geolocationEnabled)
            {
                if (ContextCompat.checkSelfPermission(Html17923.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    // Stored so the dialog listeners and onRequestPermissionsResult can answer
                    // this prompt later.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // A rationale dialog comes first only when the platform says one should be
                    // shown; otherwise the system request is made directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html17923.this, android.Manifest.permission.ACCESS_FINE_LOCATION))
                    {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Cancel denies at once; OK starts the system request, whose reply
                                // arrives in onRequestPermissionsResult with request code 1.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html17923.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);

                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog without a button also denies, so the page always
                        // gets an answer.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html17923.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener);

                        builder.create().show();
                    }
                    else
                    {
                        ActivityCompat.requestPermissions(Html17923.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }
                }
                else
                {
                    // The permission is already held: allow, with retain false so the grant isn't
                    // remembered past this prompt.
                    callback.invoke(origin, true, false);
                }
            }
            else
            {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Routes navigations to other apps or back into the WebView and tracks load progress for the
     * refresh item.
     */
    private final class PageViewClient extends WebViewClient
    {
        /**
         * The last URL this client loaded or handed off; it starts empty and is reloaded when a
         * page asks for about:blank.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            loading = false;

            if (Html17923.this.refreshItem != null)
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

            // Flushes cookies once the page is done; this needs CookieSyncManager.createInstance
            // from onCreate.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            loading = true;
            animateRefresh();
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl)
        {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            // Defers to default handling, so the WebView fetches every resource itself.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // True means this client handled the URL; only the asset-root case in the final branch
            // sets false and lets the WebView load it.
            boolean retVal = true;

            if (url != null && !url.equals(""))
            {
                Uri uri = Uri.parse(url);
                String scheme = null;

                if (uri != null)
                    scheme = uri.getScheme();

                // try to launch internal links inside the app
                if (LinkUtils.isInternalLink(url))
                {
                    // If LinkUtils can't open the internal link, the checks go on to scheme
                    // handling below.
                    if (LinkUtils.openInternalLink(Html17923.this, url))
                        return true;
                }

                // handle special intents
                if (scheme != null)
                {
                    // tel opens the dialer, pre-filled, not a call; mailto, geo, market and
                    // vnd.youtube go to a view intent.
                    if (scheme.equals("tel"))
                    {
                        // fire off the dialer
                        try
                        {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            Html17923.this.startActivity(intent);
                            lastUrl = url;
                            return true;
                        }
                        catch (Exception e)
                        {
                            // no dialer available, toast to let the user know
                            Toast.makeText(Html17923.this.getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                            // Returns true even on failure, so the WebView never tries to load the
                            // tel URL itself.
                            return true;
                        }
                    }
                    else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market"))
                    {
                        // fire off the matching view intent
                        try
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            Html17923.this.startActivity(intent);
                            lastUrl = url;
                            return true;
                        }
                        catch (Exception e)
                        {
                            // no handler found, continue loading the url in the webview
                            view.loadUrl(url);
                            // The URL is recorded whether another app took it or the WebView
                            // loaded it.
                            lastUrl = url;
                            return true;
                        }
                    }
                    else if (scheme.equals("vnd.youtube"))
                    {
                        try
                        {
                            // Same view-intent launch with WebView fallback as the
                            // mailto/geo/market branch.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            Html17923.this.startActivity(intent);
                            lastUrl = url;
                            return true;
                        }
                        catch (Exception e)
                        {
                            // no handler found, continue loading the url in the webview
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }

                    }
                }
            }

            // In this branch every URL left over goes out to another app or is loaded explicitly,
            // and true is always returned.
            if (Html17923.this.openExternally)
            {
                // override the load
                try
                {
                    // if we are not trying to load local asset content, try to open the url as
                    // an intent using a view action.
                    if (!URLUtil.isAssetUrl(url))
                    {
                        try
                        {
                            // Non-asset URLs go to an external app; if none can handle it, the
                            // WebView loads the URL instead.
                            LinkUtils.openExternal(view.getContext(), url);
                            lastUrl = url;
                            return true;
                        }
                        catch (ActivityNotFoundException e)
                        {
                            // let the webview try to load the url
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    }
                    else
                    {
                        // loading content from the asset directory, so just let the webview
                        // try to load it
                        view.loadUrl(url);
                        // Asset URLs stay in the WebView.
                        lastUrl = url;
                        return true;
                    }
                }
                catch (Exception e)
                {
                    //let the webview try to load the url
                    view.loadUrl(url);
                    lastUrl = url;
                    return true;
                }
            }
            else // check if we are trying to load embedded html, but we didn't intend to
            {
                // Only the asset root returns false; any other URL is loaded explicitly and
                // recorded, and about:blank is swapped for lastUrl, so following an about:blank
                // link from page X reloads X.
                if (url.equals("file:///android_asset/webkit/"))
                    // the top level url, so let the webview open it
                    retVal = false;
                else if (!url.equals("about:blank"))
                {
                    view.loadUrl(url);
                    lastUrl = url;
                }
                else
                    view.loadUrl(lastUrl);
            }

            return retVal;
        }
    }
    //endregion Webview Helpers

    @Override
    protected boolean getHandleCustomWindowColor(){return false;}

    /**
     * Configures the WebView, picks the first page, then loads the content ad.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps a value that is already set; only -1 triggers the lookup.
        if (parentIndex == -1)
            parentIndex = AppResources.getActivityId(this);

        setToolbarTitle(R.string.Html17923_activity_title);

        // Must come before any CookieSyncManager.getInstance call in onPageFinished, onPause or
        // onResume, which throws if no instance was created.
        CookieSyncManager.createInstance(this);

        // webView1 comes from the webview_main layout that setContentView() inflates.
        webView = (WebView)findViewById(R.id.webView1);

        webView.setWebChromeClient(new PageChromeClient());

        // Prompts also need PageChromeClient, which checks the same flag.
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + Html17923.this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and third-party cookie acceptance exist only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads open as a view intent with the server's MIME type; if no activity matches,
        // LinkUtils.openExternal gets the bare URL.
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try
                {
                    Html17923.this.startActivity(intent);
                }
                catch (ActivityNotFoundException ex)
                {
                    LinkUtils.openExternal(webView.getContext(), url);
                }
            }
        });
        
        // Priority: non-empty navigation extra, then saved WebView state, then the default page
        // resource.
        String nav_page = "";
        Intent intent = getIntent();
        if (intent != null)
        {
            // getStringExtra returns null when the extra is missing; the null check below covers
            // that.
            nav_page = intent.getStringExtra("com.mivorio.dev137436.app218649.NAVIGATION_PAGE");

        }

        if (nav_page != null &&  !nav_page.equals(""))
        {
            // The extra is appended straight after the folder name, so it must start with a
            // separator: "/index.html" gives the asset path Html17923/index.html.
            String page = "file:///android_asset/" + "Html17923" + nav_page;
            webView.loadUrl(page);
        }
        else if (savedInstanceState != null)
        {
            // Reached only without a navigation extra, so a recreated activity with the extra
            // reloads that page instead of restoring history.
            webView.restoreState(savedInstanceState);
        }
        else
        {
            webView.loadUrl(getString(R.string.Html17923_webview_content));
        }

        // ad
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The ad goes into contentAdLayout from the same layout.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.CONTENT);
    }
    
    /**
     * Provides the layout whose webView1 and contentAdLayout onCreate looks up.
     */
    @Override protected void setContentView() {this.setContentView(R.layout.webview_main);}

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event)
    {
        boolean handled = false;
        // Back steps through WebView history first; only with no history does the activity handle
        // the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            handled = true;
        }
        else
        {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which runs only when no navigation extra is
        // present.
        webView.saveState(outState);
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // Pause the WebView, then stop cookie sync; onResume undoes both in the same order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Captured here so page callbacks can animate or reset the refresh item.
        refreshItem = menu.findItem(R.id.refresh);

        // A load that began before the menu existed gets its spinner now.
        if (loading)
            animateRefresh();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Refresh reloads the current page; onPageStarted then shows the spinner.
            case R.id.refresh:
                if (webView != null)
                    webView.reload();

                handled = true;
                break;
        }
        // Items not handled here go to the base class.
        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request code 1 is the one both geolocation request sites use.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (geoCallback != null && geoOrigin != null)
                {
                    // Granted only if the first result is PERMISSION_GRANTED.
                    boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                    geoCallback.invoke(geoOrigin, granted, false);
                    // Cleared so a later result can't answer a stale prompt.
                    geoCallback = null;
                    geoOrigin = null;
                    break;
                }
            }
            // With no prompt pending, case 1 falls through so the base class sees the result.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
}
