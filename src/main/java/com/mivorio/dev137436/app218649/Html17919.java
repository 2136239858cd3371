/*
 * Shows a WebView page inside the toolbar activity, loading an asset page named by an intent
 * extra, the saved WebView history, or the default content string. UrlWebViewClient decides for
 * each link whether LinkUtils, an outside app reached through an Intent, or the WebView itself
 * handles it, and it sets the pageLoading flag that drives the refresh spinner. GeoChromeClient
 * answers location prompts from pages, keeping the WebView callback and origin in fields until
 * onRequestPermissionsResult delivers the runtime permission answer. Lifecycle callbacks pause and
 * resume the WebView and cookie syncing, and the back key walks the WebView history before
 * leaving.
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
import java.net.URI;
import java.net.URISyntaxException;

public class Html17919 extends MivorioActivity {
	/**
	 * Shared by all instances and read only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
	
	WebView webView;
	MenuItem refreshItem;
	/**
	 * -1 means unset; onCreate replaces it with AppResources.getActivityId(this) only while it is
	 * still -1.
	 */
	int themeColor = -1;
	private int pendingIndex = -1;
	
	// When set, links that are not asset pages are opened outside the app.
	private boolean openExternally = false;
	
	/**
	 * True between onPageStarted and onPageFinished, so a menu created in the middle of a load can
	 * still show the spinner.
	 */
	private boolean pageLoading = false; 
	
	/**
	 * While false, onCreate leaves WebView geolocation off and GeoChromeClient denies every
	 * prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the five zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	
	/**
	 * Set together with pendingGeoOrigin when a location permission request is started, and
	 * cleared together once onRequestPermissionsResult has answered it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	private final class UrlWebViewClient extends WebViewClient {
		/**
		 * Last URL this client loaded or handed to another app; an about:blank navigation loads
		 * this value again instead.
		 */
		String lastUrl = "";
		/**
		 * Removes the spinner action view and flushes cookies so the page's cookies are written to
		 * storage.
		 */
		public final void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) 
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			CookieSyncManager.getInstance().sync();
		}

		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			showRefreshing();
		};

		public final void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		};
		
		public final void onLoadResource(WebView view, String url) {
			
		}

		public final WebResourceResponse shouldInterceptRequest (WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		};
		
		/**
		 * Checks run in a fixed order: internal links, then tel, mailto, geo, market and
		 * vnd.youtube schemes, then the openExternally rule. Nearly every path returns true after
		 * loading the URL itself or handing it off. In the shown branches, false is returned only
		 * for the exact asset webkit root while openExternally is false, letting the WebView load
		 * it.
		 */
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				
				String scheme = null;
				if (uri != null)
					scheme = uri.getScheme();
				
				// Stops here only when openInternalLink reports success; an internal link it can't
				// open falls through to the scheme checks.
				if (LinkUtils.isInternalLink(url) && LinkUtils.openInternalLink(Html17919.this, url))
					return true;
				
				else if (scheme != null){
					// ACTION_DIAL only fills in the dialer. If no app takes it, a toast is shown
					// and the URL is still consumed, so it never reaches the WebView.
					if (scheme.equals("tel")) {
	                    try {
	                    	Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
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
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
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
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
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
			
			if (openExternally) {
				try {
					if (!URLUtil.isAssetUrl(url)) {
						try {
							LinkUtils.openExternal(view.getContext(), url);
							lastUrl = url;
				    		return true;
						} catch (ActivityNotFoundException e) {
							view.loadUrl(url);
							lastUrl = url;
				    		return true;
						}
					} else {
						view.loadUrl(url);
						lastUrl = url;
		    			return true;
					}
				} catch (Exception e) {
					view.loadUrl(url);
					lastUrl = url;
	    			return true;
				}
			} else 
		    			if (!url.equals("file:///android_asset/webkit/")) { 
		    				if (!url.equals("about:blank")) {
		    					view.loadUrl(url);
		    					lastUrl = url;
		    				} else {
		    					view.loadUrl(lastUrl);
		    				}
		    	    		return true;
		    			} else {
		    				return false;
		    			}
			}

	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	private final class GeoChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
                long estimatedDatabaseSize,
                long totalQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size and ignores the current and total quotas; a 5 MB
			// estimate yields a 10 MB quota.
			long DEFAULT_QUOTA = 2 * estimatedDatabaseSize;
	        quotaUpdater.updateQuota(DEFAULT_QUOTA);
		}
		
    	@Override
	    public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
	            if (geolocationEnabled) {
	            	if (android.support.v4.content.ContextCompat.checkSelfPermission(Html17919.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	            		pendingGeoCallback = callback;
	            		pendingGeoOrigin = origin;
	            		if (ActivityCompat.shouldShowRequestPermissionRationale(Html17919.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
	            			final String message = getString(R.string.location_permission_request);
	            			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int which) {
									// OK starts the permission request, which is answered in
									// onRequestPermissionsResult; Cancel denies at once through
									// the stored callback.
									switch (which){
									case DialogInterface.BUTTON_POSITIVE:
										// Request code 1 must match the case handled in
										// onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Html17919.this,
												new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
												1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
						            	 pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
									}
								}
							};
							
							// Dismissing the dialog without a button counts as a denial.
							DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {						
								@Override
								public final void onCancel(DialogInterface dialog) {
					            	 pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								}
							};
							
					    	new android.support.v7.app.AlertDialog.Builder(Html17919.this).setMessage(message)
					    	.setPositiveButton(android.R.string.ok, listener)
					    	.setNegativeButton(android.R.string.cancel, listener)
					    	.setOnCancelListener(cancelListener)
					   		.create().show();
	            		} else {
							ActivityCompat.requestPermissions(Html17919.this,
									new String[]{ Manifest.permission.ACCESS_FINE_LOCATION },
									1);
	            		}
	            	} else {
		            	 callback.invoke(origin, true, false);
	            	}
	            } else {
	            	 callback.invoke(origin, false, false);
	            }
	    }
	}
	
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, as from an interrupted request, counts as a denial. The
        // fields are cleared after use so a later result can't answer the same prompt again. With
        // no pending callback, case 1 has no break and falls into the superclass call.
        switch (requestCode) {
        case 1: {
        	if (pendingGeoCallback != null && pendingGeoOrigin != null) {
        	    boolean allow = grantResults.length > 0
        	            && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        	    
        	            pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
       	            pendingGeoCallback = null;
       	            pendingGeoOrigin = null;
        	    break;
        	}
        } default: {
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        }
    }
	
	@Override
	protected String getActivityTypeForAnalytics() { return "HTML Archive"; }
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Html17919_activity_title); }

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	// themeColor starts at -1, so this fills it on each new instance.
    	if (themeColor == -1) 
    		themeColor = AppResources.getActivityId(this);
        
        setToolbarTitle(R.string.Html17919_activity_title);
        
        // Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new GeoChromeClient());
        if (geolocationEnabled)
        	webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);
        // From API 21, mixed content is allowed in compatibility mode and this WebView accepts
        // third-party cookies.
        if (Build.VERSION.SDK_INT >= 21) {
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true); }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom works without the on-screen buttons; overview mode and a wide viewport fit
        // the page to the screen width.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Offers the download to any app that views this URL and MIME type pair; when none exists,
        // LinkUtils.openExternal gets the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                        String contentDisposition, String mimetype,
                        long contentLength) {
                
                Intent i = new Intent(Intent.ACTION_VIEW);  
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                	startActivity(i);
                } catch (ActivityNotFoundException e) {
                	LinkUtils.openExternal(webView.getContext(), url);
                }
            }
        });
        
        String linkFile = "";
        Intent intent = getIntent();
    	if (intent != null)
    		linkFile = intent.getStringExtra("com.mivorio.dev137436.app218649.NAVIGATION_PAGE");
    	
    	if (linkFile != null && !linkFile.equals("")) {
    		String assetLocation = "file:///android_asset/";
    		assetLocation += "Html17919" + linkFile;
    		if (isInsideAssetFolder(assetLocation, "/android_asset/Html17919/"))
    			webView.loadUrl(assetLocation);
    		else
    			webView.loadUrl(getString(R.string.Html17919_webview_content));
    	} else {
        	// Saved state is used only without a navigation extra, so recreating the activity with
        	// the extra reloads that asset page rather than the history.
        	if (savedInstanceState != null) {
        		// Restore the state
        		webView.restoreState(savedInstanceState);
        	} else {
        		webView.loadUrl(getString(R.string.Html17919_webview_content));
        	}	    
    	}
    	
        LinearLayout parentAr = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, parentAr, AdConfig.AdPosition.CONTENT);
    }
    
    // Checks that the resolved path of a file URL stays within the given asset folder.
    private static boolean isInsideAssetFolder(String url, String folder) {
        // Uri.getPath returns the decoded path, so encoded dots are normalized along with plain
        // "." and ".." segments before the prefix test. Backslashes are refused outright, and a
        // path URI can't parse counts as outside.
        String path = Uri.parse(url).getPath();
        if (path == null || path.indexOf('\\') >= 0)
            return false;
        try {
            String normalized = new URI(null, null, path, null).normalize().getPath();
            return normalized != null && normalized.startsWith(folder);
        } catch (URISyntaxException e) {
            return false;
        }
    }

    // Calls a no-argument WebView method by name, ignoring it if unavailable.
    private void callWebViewMethod(String name) {
        // Looks up a public no-argument WebView method by name; if it doesn't exist or fails, the
        // lifecycle step goes on without it.
        if(webView != null) {
            try {
                Method method = WebView.class.getMethod( name );
                method.invoke(webView);
            } 
            catch( NoSuchMethodException e ){} 
            catch( IllegalAccessException e ) {} 
            catch( InvocationTargetException e ) {}
        }
    }
    
	@Override
    protected void onPause() {
        super.onPause();
        
        callWebViewMethod("onPause");
        
        // Cookie syncing stops while paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		callWebViewMethod("onResume");
		
		CookieSyncManager.getInstance().startSync();
	}
	
    @Override
    public void onBackPressed() {
       
        super.onBackPressed();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    	// refreshItem is null until this runs, so showRefreshing and onPageFinished ignore the
    	// menu before then; checking pageLoading restores a spinner for a load that began earlier.
    	refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading)
        	showRefreshing();
    	return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
	    	setContentView(R.layout.webview_main);
    }
    
    protected final void showRefreshing() {
        if (refreshItem != null) {
	        // onPageFinished removes this progress view by setting the action view to null.
	        android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The reload fires onPageStarted, which brings the spinner back.
		case R.id.refresh:
			if (webView != null)
	            webView.reload();
			return true;
        default:
        	return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result;

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Back moves through the WebView history first and leaves the activity only from the
            // first page.
            if (webView.canGoBack()) {
                webView.goBack();
                result = true;
            } else 
            	result = super.onKeyDown(keyCode, event);
            break;
        default:
            result = super.onKeyDown(keyCode, event);
            break;
        }
        return result;
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
    @Override
    protected void onStart() {
    	super.onStart();
    }

    @Override
    public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
    public void onSaveInstanceState(Bundle outState) {
        // The WebView state is written after the superclass state. onCreate restores it when no navigation page extra is
        // present.
        super.onSaveInstanceState(outState);
        // WebView.saveState stores the back and forward list that restoreState rebuilds in
        // onCreate.
        webView.saveState(outState);
    }
}
