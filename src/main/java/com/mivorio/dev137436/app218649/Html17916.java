/*
 * Shows bundled HTML pages in a WebView, inside an activity with a toolbar, a refresh menu item
 * and a content ad slot. onCreate configures the WebView and attaches PageClient and ChromeClient.
 * It then loads the asset page named in the launching intent, or restores the saved WebView state,
 * or loads a start URL taken from string resources. PageClient keeps the shared loading flag and
 * the refresh item's progress view in step with page loads, and it decides where tapped links go.
 * ChromeClient answers geolocation prompts, holding the WebView callback in geoCallback and
 * geoOrigin until onRequestPermissionsResult receives the answer for request code 1.
 */
package com.mivorio.dev137436.app218649;

import android.Manifest;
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
import java.lang.reflect.Method;

public class Html17916 extends MivorioActivity
{

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable queries it
	 * with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker;
	WebView webView;
	/**
	 * The value -1 means the id has not been looked up yet; onCreate fills it from
	 * AppResources.getActivityId only while it still holds -1.
	 */
	int adStatus = -1;
	private int state = -1;
	/**
	 * Chooses the branch of shouldOverrideUrlLoading used for ordinary links; while false, such
	 * links load inside this WebView.
	 */
	private boolean openExternally = false;
	MenuItem refreshItem;
	/**
	 * Set by PageClient when a page starts and cleared when it finishes; onCreateOptionsMenu reads
	 * it because the menu can be built after a load has already begun.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and ChromeClient's prompt handling;
	 * while false, every page request for location is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives five WebView settings in onCreate: built-in zoom, zoom support, overview mode and
	 * wide viewport.
	 */
	private boolean zoomEnabled = true;
	/**
	 * geoCallback and geoOrigin hold a pending location request across the asynchronous permission
	 * dialog; onRequestPermissionsResult answers the request and then resets both to null.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	static {
		parentChecker = new MivorioActivity.ParentChecker();
	}

	// Calls a no-argument WebView method by name, ignoring it if unavailable.
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// getMethod finds only public no-argument methods; if the method is missing or its
				// call fails, the exception is swallowed and the call does nothing. When webView
				// is still null, the lookup is skipped entirely.
				Method mPauseWebView = WebView.class.getMethod(methodName);
				mPauseWebView.invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
			}
		}
	}

	/*****  Action bar section  *****/
	protected final void showLoadingIndicator() {
		// refreshItem stays null until the options menu exists; in that case the indicator is
		// shown later by onCreateOptionsMenu if loading is set.
		if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		}
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html17916_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    /*****  Parent navigation section  *****/
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/***  Activity lifecycle signals  *****/
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		
        if (adStatus == -1) {
            adStatus = AppResources.getActivityId(this);
        }

        setToolbarTitle(R.string.Html17916_activity_title);
        
		// Creates the CookieSyncManager instance that getInstance returns later in onPause,
		// onResume and onPageFinished.
		CookieSyncManager.createInstance(this);
		
		//////////////////////////////////////////////////
		// Set up page display
		//////////////////////////////////////////////////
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
		// The path is built from the package name; for a package "a.b" it becomes
		// "/data/data/a.b/databases/".
		webView.getSettings().setDatabasePath('/' + "data" + '/' + "data" + '/' + getPackageName() + '/' + "databases" + '/');
		webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and per-WebView third-party cookies are set only on API 21 and above.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }


		if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}


		// Built-in zoom is enabled but its on-screen buttons are hidden, so zooming works by pinch
		// only.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {

				// Offers the download to any app that views this URL and MIME type; if none
				// exists, LinkUtils.openExternal receives the URL instead.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				
				try {
					startActivity(i);
				} catch (android.content.ActivityNotFoundException e) {
					LinkUtils.openExternal(webView.getContext(), url);
				}
			}
		});
		
		String page = "";
		
		Intent i = this.getIntent();
		if (i != null) {
			// getStringExtra returns null when the extra is absent; the next check treats null and
			// "" alike.
			page = i.getStringExtra("com.mivorio.dev137436.app218649.NAVIGATION_PAGE");
		}
		
		if (page != null && !page.equals("")) {
			final String prefix = "file:///android_asset/Html17916";
			
			webView.loadUrl(prefix + page);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				// The string resource is used directly as the URL to load.
				String startPage = getString(R.string.Html17916_webview_content);
				webView.loadUrl(startPage );
			}
		}

		
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// Stored so that PageClient can swap this item's action view as pages start and finish
		// loading.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			showLoadingIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first steps through the WebView's own history; only when no earlier page exists
		// does the activity's default back handling run.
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
		boolean result;
        // Refresh reloads the current page; every other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.refresh: {
                if (webView != null) {
                    webView.reload();
                }
                result = true;
                break;
            }

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
		return result;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		invokeWebViewMethod("onPause");
		
		// Cookie syncing pauses while the activity is in the background and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Code 1 matches the requestPermissions calls in ChromeClient. An empty
				// grantResults array, which arrives if the request is interrupted, counts as
				// denied. The false argument means the answer is not remembered for later prompts.
				// With no pending request, the case falls through to the superclass.
				if (geoCallback != null && geoOrigin != null) {
					boolean granted = grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED;
					geoCallback.invoke(geoOrigin, granted, false);
					geoCallback = null;
					geoOrigin = null;
					break;
				}
				// no pending geolocation request: fall through to the default handling
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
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
		// The saved state feeds webView.restoreState in onCreate, which happens only when the
		// intent names no page.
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

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	//////////////////////////////////////////////////
	// Sub-classes to handle events
	//////////////////////////////////////////////////

	
	private final class PageClient extends WebViewClient
	{
		/**
		 * Last URL handed off or loaded here; a navigation to about:blank reloads this URL
		 * instead.
		 */
		String lastUrl = "";
		@Override
		public final void onLoadResource(WebView view, String url)
		{
		}
		
		@Override
		public final void onPageFinished(WebView view, String url)
		{
			// Clearing the action view removes the progress indicator, and syncing writes the
			// cookies set during this page load.
			Html17916.this.loading = false;
			if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			Html17916.this.loading = true;
			showLoadingIndicator();
		}
		
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}
		
		@Override
		public final WebResourceResponse shouldInterceptRequest(
				WebView view, String url) {

			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returning false lets the WebView load the URL itself; true means this method already
			// handled it.
			boolean result = false;
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				String scheme = null;
				if (uri != null) {
					scheme = uri.getScheme();
				}


                // App-specific links are tried before any scheme dispatch, and only stop further
                // handling if openInternalLink accepts them.
                if (LinkUtils.isInternalLink(url) && LinkUtils.openInternalLink(Html17916.this, url)) {
                    return true;
                }


				if (scheme != null) {
					// ACTION_DIAL only opens the dialer with the number filled in. If no dialer
					// exists, a toast is shown and true is still returned, so the WebView never
					// tries to load the tel URL.
					if (scheme.equals("tel")) {
						try {
							Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(callIntent);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							return true;
						}
					} else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
						try {
							Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(launchIntent);
							lastUrl = url;
							
							return true;
						} catch (Exception e) {
							view.loadUrl(url);
							lastUrl = url;
							
							return true;
						}
					} else if (scheme.equals("vnd.youtube")) {
						try {
							Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(launchIntent);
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
				
				// Non-asset URLs are passed to LinkUtils.openExternal, while asset URLs load in
				// place; any exception also leads to an in-place load.
				if (openExternally) {
					try {
						if (!URLUtil.isAssetUrl(url)) {
						// N.B.  Don't open content with the file:// prefix.  The url
						// points to the file within our apk, not to an external file.
							try {
                                LinkUtils.openExternal(view.getContext(), url);
								lastUrl = url;
								
								result = true;
							}
							catch (android.content.ActivityNotFoundException e) {
								view.loadUrl(url);
								lastUrl = url;
								
								result = true;
							}
						} else {
							view.loadUrl(url);
							lastUrl = url;
							
							result = true;
						}
					}
					catch (Exception e) {
						view.loadUrl(url);
						lastUrl = url;
						
						result = true;
					}
				} else {
					if (!url.equals("file:///android_asset/webkit/")) {
						if (!url.equals("about:blank")) {
							view.loadUrl(url);
							lastUrl = url;
							
						} else {
							view.loadUrl(lastUrl);
						}
						
						result = true;
					}
				}
			
			return result;
		}
	}
	
	private final class ChromeClient extends WebChromeClient
	{

		@Override
		public final void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {

			// Grants twice the estimated size; an estimate of 5 MB yields a quota of 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Without the location permission, the callback is parked and answered later,
				// after the user responds.
				if (ContextCompat.checkSelfPermission(Html17916.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					geoCallback = callback;
					geoOrigin = origin;

					// When Android advises showing a rationale, a dialog explains the request
					// first: OK asks for the permission, while Cancel or dismissing the dialog
					// denies the page.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html17916.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;

									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html17916.this,
												new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html17916.this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, clickListener)
								.setNegativeButton(android.R.string.cancel, clickListener)
								.setOnCancelListener(cancelListener);
						builder.create().show();
					} else {
						// With no rationale needed, the system permission prompt is shown
						// directly; its result arrives in onRequestPermissionsResult.
						ActivityCompat.requestPermissions(Html17916.this,
								new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
					}
				} else {
					// The permission is already held, so the origin is allowed immediately,
					// without retaining the answer.
					callback.invoke(origin, true, false);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}
}
