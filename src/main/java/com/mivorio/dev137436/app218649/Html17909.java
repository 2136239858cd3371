/*
 * Shows web pages inside the app in a WebView, with a toolbar, a refresh menu item and an ad area.
 * onCreate sets up the WebView's settings and installs a chrome client, which answers geolocation
 * prompts and storage quota requests, and a page client, which sends each link to a system intent,
 * an outside app or the WebView itself. The page client's start and finish callbacks set
 * pageLoading and swap the refresh item's spinner on and off. When a geolocation prompt needs the
 * runtime permission, the callback and origin wait in fields until onRequestPermissionsResult
 * answers request code 1. The pause and resume callbacks pause and resume the WebView and cookie
 * syncing.
 */
package com.mivorio.dev137436.app218649;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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

public class Html17909 extends MivorioActivity {
  WebView webView;
  MenuItem refreshItem;

	/**
	 * A value of -1 means unset; onCreate fills it from AppResources only while it is still -1.
	 */
	int themeId = -1;
  private int pendingState = -1;

  /**
   * When true, links the earlier routing steps did not claim are opened outside the app, except
   * asset URLs, which still load in the WebView.
   */
  private boolean openExternally = false;
  private boolean pageLoading = false;
  /**
   * Controls both the WebView geolocation setting in onCreate and whether a page's location prompt
   * can ever be granted.
   */
  private boolean geolocationEnabled = false;
  /**
   * Read once in onCreate to set the five zoom and viewport settings together.
   */
  private boolean zoomEnabled = true;

	/**
	 * These hold a location prompt that is waiting for the runtime permission result;
	 * onRequestPermissionsResult answers it and then clears both.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

  /**
   * Static, so one checker is shared by every instance of this activity.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

  // Invokes a no-argument WebView method by name, ignoring any failure.
  private void callWebViewMethod(String name) {
    if (webView != null) {
      try {
        // getMethod finds only public methods, so a missing name, or a call that throws, is simply
        // ignored and nothing happens.
        Method m = WebView.class.getMethod(name);
        m.invoke(webView);
      } catch (NoSuchMethodException e) {
      } catch (IllegalAccessException e) {
      } catch (InvocationTargetException e) {
      }
    }
  }

  final protected void animateRefresh() {
    // Puts an indeterminate progress view on the refresh item; onPageFinished removes it by
    // setting the action view back to null.
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
  }

  final private class ChromeClient extends WebChromeClient {
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // The quota is set to twice the page's estimate; for example, a 5 MB estimate gives a 10 MB
      // quota.
      quotaUpdater.updateQuota(2 * estimatedSize);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      if (geolocationEnabled) {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Html17909.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          // These are stored before the request so the permission result, which arrives later in
          // another callback, can still answer this prompt.
          geoCallback = callback;
          geoOrigin = origin;
          // When a rationale should be shown, OK asks for the permission with request code 1,
          // while Cancel or dismissing the dialog denies the prompt.
          if (ActivityCompat.shouldShowRequestPermissionRationale(Html17909.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
						String rationale = Html17909.this.getString(R.string.location_permission_request);
            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    ActivityCompat.requestPermissions(Html17909.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE: {
                    geoCallback.invoke(geoOrigin, false, false);
                    break;
                  }
                }

              }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                geoCallback.invoke(geoOrigin, false, false);
              }
            };
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html17909.this);
            builder.setMessage(rationale).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create().show();
          } else {
            ActivityCompat.requestPermissions(Html17909.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
          }
        } else {
          // The permission is already granted, so the prompt is allowed at once; the false third
          // argument means the choice is not kept for later visits.
          callback.invoke(origin, true, false);
        }
      } else {
        // With geolocation turned off, every prompt is denied without being remembered.
        callback.invoke(origin, false, false);
      }
    }
  }

  final private class PageClient extends WebViewClient {

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    /**
     * Holds the last URL this client loaded or sent to another app; an about:blank request reloads
     * it.
     */
    String lastUrl = "";

    @Override
    public boolean shouldOverrideUrlLoading(WebView view,
                                            String url) {

      boolean overrideLoading = false;

      // An empty URL skips all scheme handling and goes straight to the fallback routing below.
      if ((url != null) && (!url.equals(""))) {
        Uri uri = Uri.parse(url);
        String scheme = null;
        if (uri != null) {
          scheme = uri.getScheme();
        }

        // Internal links go to LinkUtils first, and only a true result stops further routing.
        if (LinkUtils.isInternalLink(url)) {
          if (LinkUtils.openInternalLink(Html17909.this, url)) {
            overrideLoading = true;
          }
        }

        if (!overrideLoading) {
          if (scheme != null) {
            // tel links open the dialer; if that fails, a toast is shown and the link is still
            // consumed, so the WebView never tries to load it.
            if (scheme.equals("tel")) {
              try {
                Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(i);

                overrideLoading = true;
                lastUrl = url;
              } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                overrideLoading = true;
              }
            } else if (scheme.equals("mailto")
                    || scheme.equals("geo")
                    || scheme.equals("market")) {

              try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);

                overrideLoading = true;
                lastUrl = url;
              } catch (Exception e) {
                view.loadUrl(url);
                overrideLoading = true;
                lastUrl = url;
              }
            } else if (scheme.equals("vnd.youtube")) {
              try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);

                overrideLoading = true;
                lastUrl = url;
              } catch (Exception e) {
                view.loadUrl(url);
                overrideLoading = true;
                lastUrl = url;
              }
            }
          }
        }
      }

      if (!overrideLoading) {
        if (openExternally) {
          try {
            if (!URLUtil.isAssetUrl(url)) {
              try {
                LinkUtils.openExternal(view.getContext(), url);
                overrideLoading = true;
                lastUrl = url;
              } catch (android.content.ActivityNotFoundException e) {
                view.loadUrl(url);
                overrideLoading = true;
                lastUrl = url;
              }
            } else {
              view.loadUrl(url);
              overrideLoading = true;
              lastUrl = url;
            }
          } catch (Exception e) {
            view.loadUrl(url);
            overrideLoading = true;
            lastUrl = url;
          }
        } else {
          // This asset directory URL is the one case where false is returned, so the WebView loads
          // it itself.
          if (!url.equals("file:///android_asset/webkit/")) {
            // "about:blank" reloads the last URL that was handled here.
            if (!url.equals("about:blank")) {
              view.loadUrl(url);
              lastUrl = url;
            } else {
              view.loadUrl(lastUrl);
            }
            overrideLoading = true;
          }
        }
      }

      // True means this method has already dealt with the navigation, whether by loading it itself
      // or by handing it off.
      return overrideLoading;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // Clears the loading state and the spinner, then flushes cookies to storage.
      pageLoading = false;
      if (refreshItem != null)
        android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

      CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onPageStarted(WebView view,
                              String url, Bitmap favicon) {
      // The flag is kept so a menu created after the load has started can still show the spinner.
      pageLoading = true;
      animateRefresh();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }
  }


  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

		if (themeId == -1)
			themeId = AppResources.getActivityId(this);
		setToolbarTitle(R.string.Html17909_activity_title);

    // The sync manager must be created here because onPageFinished, onPause and onResume all call
    // getInstance on it.
    CookieSyncManager.createInstance(this);

    webView = (WebView) findViewById(R.id.webView1);
    webView.setWebChromeClient(new ChromeClient());
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new PageClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // The database path is built inside this app's private data folder.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    // These setters exist only from Lollipop on, so they are guarded by an API check.
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    // A download is passed to any app that can view the URL with its MIME type; if there is none,
    // LinkUtils opens the URL outside the app.
    webView.setDownloadListener(new DownloadListener() {

      @Override
      public void onDownloadStart(String url, String userAgent,
                                  String contentDisposition, String mimetype,
                                  long contentLength) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(i);
        } catch (android.content.ActivityNotFoundException e) {
          LinkUtils.openExternal(webView.getContext(), url);
        }

      }
    });

    String assetUrl = "";
    Intent intent = getIntent();
    if (intent != null)
      assetUrl = intent.getStringExtra("com.mivorio.dev137436.app218649.NAVIGATION_PAGE");

    if ((assetUrl != null) && (!assetUrl.equals(""))) {
      assetUrl = "file:///android_asset/Html17909" + assetUrl;
      webView.loadUrl(assetUrl);
    } else if (savedInstanceState != null) {
      webView.restoreState(savedInstanceState);
    } else {
      webView.loadUrl(getString(R.string.Html17909_webview_content));
    }

    // Loads an ad into the content ad layout of this screen.
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
    // The item is kept in a field so the page callbacks can switch its spinner on and off.
    refreshItem = menu.findItem(R.id.refresh);
    if (pageLoading)
      animateRefresh();
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The Back key steps back through the WebView's history before it is allowed to leave the
    // activity.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
      webView.goBack();
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case R.id.refresh: {
        if (webView != null)
          webView.reload();
        return true;
      }

      default: {
        return super.onOptionsItemSelected(item);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      // Code 1 matches the location requests made in ChromeClient; when nothing is pending,
      // control falls through to the default case and the superclass handles it.
      case 1: {
        if ((geoCallback != null) && (geoOrigin != null)) {
          // The prompt is allowed only when the first result is granted; an empty result array, as
          // from a cancelled request, denies it.
          boolean allow = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
          geoCallback.invoke(geoOrigin, allow, false);
          // Cleared so that a later result cannot answer the same prompt twice.
          geoCallback = null;
          geoOrigin = null;
          return;
        }
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The WebView is paused through reflection, and cookie syncing stops until onResume starts it
    // again.
    callWebViewMethod("onPause");

    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  protected void onResume() {
    super.onResume();
    callWebViewMethod("onResume");

    CookieSyncManager.getInstance().startSync();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves the WebView's back and forward history; onCreate restores it only when no page extra
    // is given.
    webView.saveState(outState);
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
		// This layout must contain the webView1 and contentAdLayout views that onCreate looks up.
		setContentView(R.layout.webview_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Html17909_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// A fixed type label reported to analytics for this screen.
		return "HTML Archive";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
    return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
}
