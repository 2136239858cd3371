/*
 * Shows bundled or configured HTML pages in a WebView, inside the app's activity framework, with a
 * toolbar, a refresh menu item and a content ad. onCreate sets up the WebView and attaches
 * PageClient, which handles navigation and load progress, and ChromeClient, which handles storage
 * quota and geolocation prompts. It then loads a page chosen from the launching intent, from saved
 * state or from a string resource. PageClient and the options menu share pageLoading and
 * refreshItem, so the spinner appears whether the menu is built before or after a page starts
 * loading. Geolocation prompts keep their callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers request code 1.
 */
package com.mivorio.dev137436.app218649;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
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
import java.lang.reflect.Method;

public class Html17917 extends MivorioActivity
{
    /**
     * -1 means not yet resolved. onCreate fills it from AppResources only while it is still -1, so
     * a value assigned before onCreate is kept.
     */
    int appConfigId = -1;

    private int pendingStateFlag = -1;
    /**
     * When true, shouldOverrideUrlLoading hands URLs that are not asset URLs to
     * LinkUtils.openExternal instead of loading them in the WebView.
     */
    private boolean openExternally = false;
    /**
     * PageClient sets this when a page starts and clears it when the page finishes.
     * onCreateOptionsMenu reads it so that a menu built during a load still shows the spinner.
     */
    private boolean pageLoading = false;
    /**
     * Controls both the WebView geolocation setting in onCreate and ChromeClient's prompt
     * handling. While it is false, every geolocation prompt is answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings together in onCreate, while the on-screen zoom
     * buttons stay hidden either way.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds a pending geolocation answer across the runtime permission request.
     * onRequestPermissionsResult invokes and clears it together with geoOrigin, and the rationale
     * dialog's cancel paths invoke it with a denial.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    WebView webView;

    // Calls a no-argument WebView method by name, ignoring it if unavailable.
    private void invokeWebViewMethod(String methodName)
    {
        if (webView != null)
        {
            try
            {
                // getMethod finds only public methods, declared or inherited. Lookup and
                // invocation failures are swallowed, so lifecycle callers never see an exception
                // from here.
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException e)
            {
            } catch (IllegalAccessException e)
            {
            } catch (InvocationTargetException e)
            {
            }
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared static ParentChecker whether the parent named "material" can be reached
        // from this activity.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Html17917_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (appConfigId == -1)
        {
            appConfigId = AppResources.getActivityId(this);
        }

        setToolbarTitle(R.string.Html17917_activity_title);

        // CookieSyncManager must exist before onPause, onResume and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so a package a.b gives
        // /data/data/a.b/databases/.
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Compatibility mode lets a secure page load some insecure subresources. Third-party
            // cookies are accepted for this WebView instance.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            }
        }
        if (Build.VERSION.SDK_INT > 7)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to whichever app views the URL with its MIME type. If no such app
        // exists, LinkUtils.openExternal gets the bare URL instead.
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    Html17917.this.startActivity(i);
                } catch (ActivityNotFoundException e)
                {
                    LinkUtils.openExternal(webView.getContext(), url);
                }
            }
        });

        String pageFile = "";

        Intent i = getIntent();
        if (i != null)
        {
            // getStringExtra yields null when the extra is absent, and the check below treats null
            // the same as an empty string.
            pageFile = i.getStringExtra("com.mivorio.dev137436.app218649.NAVIGATION_PAGE");
        }

        boolean navigated = false;

        if (pageFile != null && !pageFile.equals(""))
        {
            String pageUrl = "file:///android_asset/Html17917" + pageFile;
            webView.loadUrl(pageUrl);
            navigated = true;
        }

        // An explicit page from the intent takes priority over saved history. Without one, saved
        // WebView state is restored on recreation, and only a fresh start loads the default URL
        // from resources.
        if (!navigated)
        {
            if (savedInstanceState != null)
            {
                webView.restoreState(savedInstanceState);
            } else
            {
                webView.loadUrl(getString(R.string.Html17917_webview_content));
            }
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // PageClient callbacks need refreshItem to swap its action view. It stays null until the
        // menu is created, which is why both users check for null.
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading)
        {
            showRefreshIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    MenuItem refreshItem;

    protected final void showRefreshIndicator()
    {
        if (refreshItem != null)
        {
            // Replacing the action view with an indeterminate progress layout shows a spinner in
            // place of the refresh icon. onPageFinished restores the icon by setting the action
            // view to null.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back steps through the WebView history first. Only when there is no history left does
        // the activity's default back handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                if (webView != null)
                {
                    webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The WebView's own onPause and onResume are reached by reflection, so a missing method is
        // skipped without error.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Request code 1 matches the location requests made from ChromeClient. When no
            // callback is pending, this case has no break and falls into default, which passes the
            // result to the superclass.
            case 1:
            {
                if (geoCallback != null && geoOrigin != null)
                {
                    // An empty results array, as when the request is interrupted, counts as a
                    // denial. The final false means the WebView does not retain the decision for
                    // this origin.
                    boolean allow = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    geoCallback.invoke(geoOrigin, allow, false);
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
    protected void onResume()
    {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // saveState stores the back/forward list in the same bundle that onCreate later hands to
        // restoreState.
        webView.saveState(outState);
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

    private final class PageClient extends WebViewClient
    {
        /**
         * Holds the last URL this client loaded or dispatched itself. An about:blank navigation
         * reloads it, and it starts empty.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Clearing the flag here keeps a menu created after the load from showing a stale
            // spinner.
            pageLoading = false;

            if (refreshItem != null)
            {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }

            // Flushes cookies to persistent storage after each completed page.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            pageLoading = true;
            showRefreshIndicator();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Checks run in this order: internal app links, then the tel scheme, then the mailto,
            // geo and market schemes, then vnd.youtube, and finally the openExternally policy.
            // Returning true means this client has loaded or dispatched the URL itself. Returning
            // false lets the WebView load it.
            String scheme = null;
            if (url != null && !url.equals(""))
            {

                Uri uri = Uri.parse(url);
                if (uri != null)
                {
                    scheme = uri.getScheme();
                }

                // A true result from openInternalLink ends handling here. A false result falls
                // through to the scheme checks below.
                if (LinkUtils.isInternalLink(url))
                {
                    boolean handled = LinkUtils.openInternalLink(Html17917.this, url);
                    if (handled)
                    {
                        return true;
                    }
                }

                if (scheme != null)
                {
                    if (scheme.equals("tel"))
                    {
                        try
                        {
                            // A dial intent only fills the number into the dialer. Any failure
                            // shows a toast and still consumes the URL.
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            Html17917.this.startActivity(intent);
                            // lastUrl is updated only on the paths here that handle the URL, not
                            // when openInternalLink has already opened it.
                            lastUrl = url;
                            return true;
                        }
                        catch (Exception ignored)
                        {
                            Toast.makeText(getApplicationContext(),
                                           R.string.dialer_not_available,
                                           Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    }

                    // If no app accepts these links, the WebView tries to load the URL itself
                    // instead.
                    if (scheme.equals("mailto")
                            || scheme.equals("geo")
                            || scheme.equals("market"))
                    {
                        try
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            Html17917.this.startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception ignored)
                        {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    }

                    // YouTube app links go to an external viewer, with the same fallback of
                    // loading the URL in place.
                    if (scheme.equals("vnd.youtube"))
                    {
                        try
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            Html17917.this.startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception ignored)
                        {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    }
                }
            }

            if (openExternally)
            {
                try
                {
                    // Asset URLs stay in the WebView. Other URLs go to an external app and fall
                    // back to loading in place if no app handles them or if anything else throws.
                    if (!URLUtil.isAssetUrl(url))
                    {
                        try
                        {
                            Context c = view.getContext();
                            LinkUtils.openExternal(c, url);
                            lastUrl = url;
                            return true;
                        } catch (ActivityNotFoundException e)
                        {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    } else
                    {
                        view.loadUrl(url);
                        lastUrl = url;
                        return true;
                    }
                } catch (Exception ignored)
                {
                    view.loadUrl(url);
                    lastUrl = url;
                    return true;
                }
            } else
            {
                // This exact webkit asset URL is left to the WebView by returning false. Any other
                // URL is loaded explicitly through view.loadUrl and consumed.
                if (!url.equals("file:///android_asset/webkit/"))
                {
                    // A blank page brings back the last loaded URL.
                    if (!url.equals("about:blank"))
                    {
                        // Recording the URL here lets a later about:blank navigation bring this
                        // page back.
                        view.loadUrl(url);
                        lastUrl = url;
                    } else
                    {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }
            }

            return false;
        }
    }

    private final class ChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated size, so an estimate of 5 MB raises the quota to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled)
            {
                // Without the location permission, the callback is kept in fields so that the
                // asynchronous result in onRequestPermissionsResult can answer it.
                if (ContextCompat.checkSelfPermission(Html17917.this,
                                                      Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)
                {
                    geoCallback = callback;
                    geoOrigin = origin;

                    // If the user declined before, a rationale dialog comes first. OK issues the
                    // permission request, while Cancel or dismissing the dialog denies at once.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html17917.this,
                                                                            Manifest.permission.ACCESS_FINE_LOCATION))
                    {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html17917.this,
                                                                          new String[]{ Manifest.permission.ACCESS_FINE_LOCATION },
                                                                          1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Html17917.this);
                        alertBuilder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
                    } else
                    {
                        // With no rationale needed, the system permission request is issued
                        // directly with code 1.
                        ActivityCompat.requestPermissions(Html17917.this,
                                                          new String[]{ Manifest.permission.ACCESS_FINE_LOCATION },
                                                          1);
                    }
                } else
                {
                    // The permission is already held, so this origin is allowed without retaining
                    // the decision.
                    callback.invoke(origin, true, false);
                }
            } else
            {
                // With geolocation turned off, the origin is denied immediately.
                callback.invoke(origin, false, false);
            }
        }
    }
    /**
     * A single static instance is shared by all instances of this activity and consulted by
     * isParentReachable.
     */
    private static com.mivorio.dev137436.app218649.MivorioActivity.ParentChecker navigationHelper = new com.mivorio.dev137436.app218649.MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray()
    {
        // The candidate parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

}
