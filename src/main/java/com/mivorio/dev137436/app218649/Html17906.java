/*
 * Shows web content in a WebView, loading either a bundled asset page named by an intent extra, a
 * saved history, or a default URL from resources. UrlClient routes clicked links by scheme to the
 * dialer, other apps or this WebView, and sets the shared loading flag. That flag drives a
 * progress spinner in the refresh menu item. ChromeClient and onRequestPermissionsResult share the
 * pending geolocation callback and origin, which hold a site's location prompt open until the
 * runtime permission request with code 1 returns. Lifecycle methods pause, resume and save the
 * WebView and start or stop cookie syncing.
 */
package com.mivorio.dev137436.app218649;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import java.lang.reflect.Method;

/**
 * A Webkit-based HTML archive
 */
public class Html17906 extends MivorioActivity {
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable queries it.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    WebView webView;
	/**
	 * -1 marks "not set yet"; onCreate fills it from AppResources only while it still holds -1.
	 */
	int themeId = -1;
    MenuItem refreshItem;
    private int retryCount = -1;
    /**
     * In shouldOverrideUrlLoading, true sends non-asset links to another app, and false loads them
     * in this WebView.
     */
    private boolean openExternally = false;
    /**
     * Set true in onPageStarted and false in onPageFinished, so a menu created while a page is
     * still loading shows the spinner at once.
     */
    private boolean loading = false;
    /**
     * When false, onCreate leaves WebView geolocation off and ChromeClient denies every location
     * prompt without asking the user.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for four settings in onCreate: built-in zoom, zoom support, overview mode and
     * wide viewport.
     */
    private boolean zoomEnabled = true;

    /**
     * Finds a public no-argument WebView method by name through reflection and invokes it. A
     * missing method, access error or exception thrown inside it is swallowed, so the lifecycle
     * callbacks never fail because of it. Nothing happens while webView is still null.
     */
    private void callWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
                // no such method, that's ok
            } catch (IllegalAccessException e) {
                // not accessible, ignore
            } catch (InvocationTargetException e) {
                // ignore failures of the invoked method
            }
        }
    }

    /**
     * Swaps the refresh item's view for an indeterminate progress layout. It does nothing until
     * onCreateOptionsMenu has stored the item, and onPageFinished restores the plain icon.
     */
    protected final void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html17906_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The fixed theme name is passed to the shared checker together with this activity.
        String theme = "material";
        return parentChecker.isReachable(this, theme);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;  /* false to disable Toolbar */
    }

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressLint("SetJavaScriptEnabled") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (themeId == -1) {
			themeId = AppResources.getActivityId(this);
		}
        setToolbarTitle(R.string.Html17906_activity_title);
        // The sync manager must exist before the getInstance calls in onResume, onPause and
        // onPageFinished.
        CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
		webView.setWebViewClient(new UrlClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
        // enable web database access
		webView.getSettings().setDatabaseEnabled(true);
        // Databases go under the app's private data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie acceptance are only applied on API 21 and
		// above.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		// Plugins are switched on for every SDK above 7.
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
        webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // hide the zoom controls
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(this.zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads are not saved here. The URL is offered to any app that views its MIME type,
        // and if no such app exists LinkUtils.openExternal opens it instead.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // no previewer available
                    LinkUtils.openExternal(
                            webView.getContext(), url);
                }
            }
        });
		String urlFileName = "";
		Intent lastIntent = this.getIntent();
		if (lastIntent != null) {
			urlFileName = lastIntent.getStringExtra("com.mivorio.dev137436.app218649.NAVIGATION_PAGE");
		}
		if (urlFileName != null && !urlFileName.equals("")) {
			String assetUrl = "file:///android_asset/Html17906" + urlFileName;
			webView.loadUrl(assetUrl);
		} else {
            // Without a page extra, saved history from onSaveInstanceState wins over the default
            // URL string resource.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html17906_webview_content));
            }
		}
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPosition.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so UrlClient can swap the spinner in and out. If a load is already under way, the
        // spinner is shown right away.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            this.showRefreshProgress();
        }
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key first steps back through WebView history. Only when there is no history
		// does it reach the activity, which may finish.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Reload restarts the page, which triggers onPageStarted and so the spinner. The item
		// counts as handled even when webView is null.
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
        // Pauses the WebView and stops cookie syncing. onResume reverses both steps in the same
        // order.
        this.callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Code 1 matches the location requests made in ChromeClient. The request counts as granted
        // only if the first result is a grant, so an empty result array, as from an interrupted
        // request, denies. The pending fields are cleared so a later result cannot reuse the same
        // callback. With nothing pending, the code falls through to the default case.
        switch (requestCode) {
            case 1: {
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
                // no pending location request: fall through to the default handling
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
      }
    }

	@Override
    protected void onResume() {
        super.onResume();
        this.callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saves back/forward history, which onCreate restores when the activity is recreated
        // without a page extra.
        webView.saveState(state);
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
        setContentView(R.layout.webview_main);
    }

	private final class UrlClient extends WebViewClient {
        /**
         * The last URL handed to another app or loaded here. A request for about:blank reloads it
         * instead.
         */
        String lastUrl = "";
        private UrlClient() {
		}

        public final void onLoadResource(WebView view, String url) {
        }

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the flag and spinner, then flushes cookies to storage.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            showRefreshProgress();
        }

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return(super.shouldInterceptRequest(view, url));
		}

        /**
         * Returning true tells the WebView this code has dealt with the URL. Links are checked in
         * order: internal links first, then the tel, mailto/geo/market and vnd.youtube schemes,
         * then the general branch below.
         */
        @Override
        public final boolean shouldOverrideUrlLoading (WebView view, String url) {
            if (url != null && !url.equals("")) {
                Uri parsedUri = Uri.parse(url);
                String scheme = null;
                if (parsedUri != null) {
                    scheme = parsedUri.getScheme();
                }
                // Internal links are first offered to openInternalLink. Returning true there ends
                // the handling for that link.
                if (LinkUtils.isInternalLink(url)) {
                    if (LinkUtils.openInternalLink(Html17906.this, url)) {
                        return true;
                    }
                }
                if (scheme != null) {
                    // ACTION_DIAL only fills in the number in the dialer and places no call. If no
                    // dialer exists, a toast is shown and the URL is still consumed.
                    if (scheme.equals("tel")) {
                        // dial telephone number
                        try {
                            Intent intent = new Intent(Intent.ACTION_DIAL,
                                    Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.dialer_not_available, Toast.LENGTH_SHORT)
                                    .show();
                            return true;
                        }
                    } else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    } else if (scheme.equals("vnd.youtube")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    }
                }
            }
            // retVal stays true in every case but the bare webkit asset folder, where false lets
            // the WebView load that URL itself.
            boolean retVal = true;
            if (openExternally) {
                try {
                    // Asset URLs always stay in this WebView, even when external opening is on.
                    if (!URLUtil.isAssetUrl(url)) {
                        try {
                            LinkUtils.openExternal(view.getContext(), url);
                            lastUrl = url;
                        } catch (android.content.ActivityNotFoundException anfe) {
                            view.loadUrl(url);
                            lastUrl = url;
                        }
                    } else {
                        view.loadUrl(url);
                        lastUrl = url;
                    }
                } catch (Exception e) {
                    view.loadUrl(url);
                    lastUrl = url;
                }
            } else {
                // This URL is left for the WebView to load on its own. Every other URL is loaded
                // explicitly and recorded, except about:blank, which reloads lastUrl.
                if (url.equals("file:///android_asset/webkit/")) {
                    retVal = false;
                } else if (!url.equals("about:blank")) {
                    view.loadUrl(url);
                    lastUrl = url;
                } else {
                    view.loadUrl(lastUrl);
                }
            }
            return retVal;
        }

	}

    /**
     * Shared between ChromeClient and onRequestPermissionsResult. These fields hold a site's
     * location prompt until the user answers the runtime permission request.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimated size instead of the requested growth. For example, an
            // estimate of 5 MB sets the quota to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation on, an existing grant answers at once. Otherwise the callback is
            // parked and the permission is requested, first through a rationale dialog if the user
            // denied it before.
            if (geolocationEnabled) {
                // Location permission may have been granted or denied already. Get current status.
                int permissionCheck = ContextCompat.checkSelfPermission(Html17906.this,
                        Manifest.permission.ACCESS_FINE_LOCATION);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    // Permission already granted.
                    callback.invoke(origin, true, false);
                } else {
                    // Permission has not been granted.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html17906.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // Provide an additional rationale to the user. This would happen if the user
                        // denied the permission previously.
                        String message = getString(R.string.location_permission_request);
                        // OK starts the system request with code 1, which
                        // onRequestPermissionsResult completes. Cancel denies the site right away.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Allow permissions.
                                        ActivityCompat.requestPermissions(Html17906.this,
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                1);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog without a button, for example with back, also
                        // denies the site.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html17906.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Html17906.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                1);
                    }
                }
            } else {
                // Location is disabled by developer's choice.
                callback.invoke(origin, false, false);
            }
        }
    }
}
