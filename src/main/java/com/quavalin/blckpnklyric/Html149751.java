/*
 * Shows bundled HTML content in a WebView inside an activity that also has a toolbar, an options
 * menu and an ad area. onCreate configures the WebView and attaches ChromeClient, which handles
 * storage quota and geolocation prompts, and PageViewClient, which handles navigation. It then
 * loads an asset page named by an intent extra, restored history, or a default URL from resources,
 * in that order of preference. PageViewClient keeps currentUrl and loading up to date, and the
 * refresh menu item and the retry dialog read both; it sends links with special schemes to other
 * apps and lets the WebView load the rest. A geolocation prompt that needs a runtime permission is
 * parked in geoCallback and geoOrigin until onRequestPermissionsResult answers it under request
 * code 1.
 */
package com.quavalin.blckpnklyric;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html149751 extends AndromoActivity {

	/**
	 * -1 means unset; onCreate replaces it with AppInfo's default app index only while it still
	 * holds -1.
	 */
	int contentId = -1;
    /**
     * Last non-blank URL a page load started for. Refresh and the Retry button reload it, and
     * showRetryDialog ignores errors for any other URL.
     */
    private String		currentUrl;
	/**
	 * True between onResume and onPause; showRetryDialog shows no dialog while it is false.
	 */
	private boolean 	resumed;
	private int 		lastIndex = -1;
    /**
     * When false, sms and smsto links go through the chooser branch of handleUrl. When true, those
     * links and all other unmatched links go through UrlUtils and IntentLauncher instead of the
     * WebView.
     */
    private boolean 	useSystemHandler = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built during a load can still
     * show the progress view.
     */
    private boolean 	loading = false;
	WebView				webView;
    /**
     * With geolocationEnabled false, every page geolocation request is denied without asking the
     * user. zoomEnabled drives five zoom and viewport settings in onCreate.
     */
    private boolean     geolocationEnabled = false,
                        zoomEnabled = true;
    /**
     * Both permissions are requested together under request code 1, the same code
     * onRequestPermissionsResult checks for.
     */
    private static String[]	locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Holds the pending page prompt between the permission request and its result; both fields are
     * cleared once the prompt is answered.
     */
    private GeolocationPermissions.Callback    geoCallback = null;
    private String      geoOrigin = null;

	/**
	 * Static, so a single checker is shared by every instance of this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isDetailActivity() { return false; }

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html149751_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A contentId already assigned before onCreate is kept.
		if (this.contentId == -1) {
			this.contentId = AppInfo.getDefaultAppIndex(this);
		}

		setToolbarTitle(R.string.Html149751_activity_title);

		// The cookie sync manager must exist before onPause, onResume and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		this.webView = ((WebView) findViewById(R.id.webView1));
		this.webView.setWebChromeClient(new ChromeClient());
        // The geolocation setting is only touched when enabled; otherwise the WebView default is
        // left in place.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageViewClient());

		this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// Database files go under the app's own data directory, built from the package name.
		this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);

        // The mixed content mode and the third-party cookie switch exist only from API 21 onward,
        // so older devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons are always hidden.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // A download is offered to any app that views the URL with the given MIME type; if no such
        // app exists, the URL goes to IntentLauncher.launchUrl instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentLauncher.launchUrl(webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is absent, which is why the check below tests
        // for null as well as empty.
        String navPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navPage = intent.getStringExtra("com.quavalin.blckpnklyric.NAVIGATION_PAGE");
        }

        if (navPage != null && !navPage.equals("")) {
            String navUrl = "file:///android_asset/Html149751" + navPage;
            webView.loadUrl(navUrl);
        } else if (savedInstanceState != null) {
			this.webView.restoreState(savedInstanceState);
		} else {
			this.webView.loadUrl(getString(R.string.Html149751_webview_content));
		}

		// The same ad load is repeated in onDelayedAdLoad.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Adds the WebView history to the base class's state. onCreate restores it when no
		// navigation extra is present.
		super.onSaveInstanceState(outState);
		this.webView.saveState(outState);
	}

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only a code-1 result with a parked prompt is handled here; every other result goes to
        // the base class unchanged.
        boolean geoPromptPending = requestCode == 1 && (this.geoCallback != null && this.geoOrigin != null);
        if (!geoPromptPending) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Permission counts as granted only when there is at least one result and every result is
        // granted. An empty array, as for a cancelled request, means denied, and so does [GRANTED,
        // DENIED].
        boolean granted = false;
        if (grantResults.length > 0) {
            granted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        // The final false asks the WebView not to retain the decision, so the page can prompt
        // again later.
        this.geoCallback.invoke(this.geoOrigin, granted, false);
        // Clearing both fields stops a later code-1 result from reusing a prompt that has already
        // been answered.
        this.geoCallback = null;
        this.geoOrigin = null;
    }

	/**
	 * Handles WebView storage quota requests and geolocation prompts for the page.
	 */
	private final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; for example, an estimate of 5,000,000 bytes yields
            // a quota of 10,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if(Html149751.this.geolocationEnabled) {
                int fineStatus = ContextCompat.checkSelfPermission(Html149751.this, Manifest.permission.ACCESS_FINE_LOCATION);
                int coarseStatus = ContextCompat.checkSelfPermission(Html149751.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                // Both fine and coarse location must be granted to answer at once. If either is
                // missing, the prompt is parked and the user is asked.
                if (fineStatus != PackageManager.PERMISSION_GRANTED || coarseStatus != PackageManager.PERMISSION_GRANTED) {
                    Html149751.this.geoCallback = callback;
                    Html149751.this.geoOrigin = origin;

                    boolean fineRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html149751.this, Manifest.permission.ACCESS_FINE_LOCATION);
                    boolean coarseRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html149751.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    // With no rationale needed for either permission, the system request goes out
                    // directly. Otherwise a dialog explains it first: OK sends the request, while
                    // Cancel or dismissing the dialog denies the page.
                    if (!fineRationale && !coarseRationale) {
                        ActivityCompat.requestPermissions(Html149751.this, locationPermissions, 1);
                    } else {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Html149751.this.geoCallback.invoke(Html149751.this.geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html149751.this, locationPermissions, 1);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Html149751.this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener);
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Html149751.this.geoCallback.invoke(Html149751.this.geoOrigin, false, false);
                            }
                        };
                        builder.setOnCancelListener(cancelListener).create().show();
                    }
                } else {
                    // Both permissions are already held, so the page is allowed immediately.
                    callback.invoke(origin, true, false);
                }
            } else {
                // Geolocation is turned off for this activity, so the page is always denied.
                callback.invoke(origin, false, false);
            }
        }
	}

	/**
	 * Replaces the refresh item with a progress view; onPageFinished removes it. Before the menu
	 * exists this does nothing, and onCreateOptionsMenu catches up by reading loading.
	 */
	protected final void updateRefreshItem() {
		if (this.refreshItem != null) {
			MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
		}
	}

	MenuItem refreshItem;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first, and leaves the activity
		// only when there is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView.canGoBack())) {
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// The reference is kept so PageViewClient can switch the item between its progress and
		// normal states.
		this.refreshItem = menu.findItem(R.id.refresh);

		if (this.loading) {
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.refresh) {
			return super.onOptionsItemSelected(item);
		}
		if (this.webView != null) {
			// Loading currentUrl rather than calling reload matters after an error. The WebView
			// then shows about:blank, which currentUrl never holds, so this returns to the failed
			// page.
			if (this.currentUrl != null) {
				this.webView.loadUrl(this.currentUrl);
			} else {
				this.webView.reload();
			}
		}
		return true;
	}

	@SuppressWarnings("deprecation")
	protected void onPause() {
		super.onPause();

		// Pauses the WebView's own processing, then stops cookie syncing; clearing resumed keeps
		// retry dialogs from opening while paused.
		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
		this.resumed = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected void onResume() {
		super.onResume();

		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
		this.resumed = true;
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it. A null webView or any
	 * lookup or invocation failure is silently ignored.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (this.webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(this.webView);
				return;
			} catch (NoSuchMethodException e) {
				return;
			} catch (IllegalAccessException e) {
				return;
			} catch (InvocationTargetException e) {
				return;
			}
		}
	}

    /**
     * Tracks page loading state for the activity and decides, link by link, whether the WebView or
     * another app opens a URL.
     */
    private final class PageViewClient extends WebViewClient {

        /**
         * Last URL this client loaded or sent to another app; handleUrl uses it to recover when
         * about:blank is requested.
         */
        String lastUrl = "";

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onReceivedSslError(WebView view, final SslErrorHandler sslHandler, SslError error) {
            super.onReceivedSslError(view, sslHandler, error);
        }

        private void showRetryDialog(final WebView view, final String url) {
            // Errors for any URL other than the current page, or arriving before any page started,
            // are ignored.
            if ((currentUrl == null) || (!currentUrl.equals(url))) {
                return;
            }
            // The failed page is swapped for about:blank even when no dialog is shown, and
            // onPageFinished answers that by clearing the WebView history.
            view.loadUrl("about:blank");
            if ((!resumed) || (isFinishing())) {
                return;
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(Html149751.this);
            dialog.setTitle("No Internet connection");
            dialog.setMessage("Please check your connection and try again.");
            dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (currentUrl != null) {
                        view.loadUrl(currentUrl);
                    }
                }
            });
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            dialog.create().show();
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Blank pages never overwrite currentUrl, so Retry and refresh still target the page
            // that failed.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            updateRefreshItem();
        }

        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            // Cookies are flushed to storage after every finished page.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * Older error callback, reporting failures of the main page only; the API 24 overload
         * below reports every resource, and showRetryDialog filters both by currentUrl.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
            showRetryDialog(view, req.getUrl().toString());
        }

        public void onLoadResource(WebView view, String url) {
            return;
        }

        public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @SuppressLint("UseValueOf")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are consumed: returning true stops the WebView from loading
            // anything.
            if ((url == null) || (url.equals(""))) {
                lastUrl = url;
                return true;
            }

            // Both overloads share handleUrl, which receives a parsed Uri.
            return handleUrl(view, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        private boolean startIntentWithChooser(Uri _uri, String _defaultMime) {
            this.lastUrl = _uri.toString();
            try {
                Intent chooser = IntentLauncher.createIntent(_uri, _defaultMime);
                startActivity(chooser);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * An _errorToast of 0 suppresses the toast when no app can take the intent.
         */
        private boolean startExternalIntent(String _intentAction, Uri _webUri, int _errorToast) {
            this.lastUrl = _webUri.toString();
            try {
                Intent intent = new Intent(_intentAction, _webUri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (_errorToast != 0) {
                    Toast.makeText(getApplicationContext(), _errorToast, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Returns true when the link has been handled here and the WebView must not load it, and
         * false to let the WebView load it. Checks run in order: internal links, then fixed
         * schemes, then the useSystemHandler route, then the two special URLs, and finally plain
         * WebView loading.
         */
        private boolean handleUrl(WebView webview, Uri webUri) {
            String scheme = webUri.getScheme();
            String url = webUri.toString();

            if (UrlUtils.isInternalLink(webUri)) {
                boolean success = IntentLauncher.openUri(Html149751.this, webUri);
                if (!success) {
                    String message = Html149751.this.getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(webUri));

                    Toast.makeText(Html149751.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = webUri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL only opens the dialer with the number filled in; it does not place
                // the call.
                startExternalIntent(Intent.ACTION_DIAL, UriIntentFactory.buildUri(UrlUtils.toDialUri(webUri), 5432), R.string.dialer_not_available);
                return true;
            } else if ((!useSystemHandler) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
                // The scheme itself is passed as the default MIME argument to
                // IntentLauncher.createIntent.
                startIntentWithChooser(UriIntentFactory.buildUri(webUri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startExternalIntent(Intent.ACTION_VIEW, UriIntentFactory.buildUri(webUri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startExternalIntent(Intent.ACTION_VIEW, UriIntentFactory.buildUri(webUri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startExternalIntent(Intent.ACTION_VIEW, UriIntentFactory.buildUri(webUri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startExternalIntent(Intent.ACTION_VIEW, UriIntentFactory.buildUri(webUri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (useSystemHandler) {
                Uri finalUri = null;
                String finalUrl = null;
                try {
                    if (UrlUtils.shouldOpenInWebView(webUri)) {
                        this.lastUrl = url;
                        return false;
                    } else {
                        finalUri = UriIntentFactory.resolveUri(webUri);
                        finalUrl = finalUri.toString();
                    }
                    try {
                        IntentLauncher.launchUrl(webview.getContext(), finalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = finalUrl;
                    return true;
                } catch (Exception e) {
                    // The failure message names the most specific URI known: the normalized
                    // original for WebView links, then the resolved URI if resolving succeeded,
                    // otherwise the original.
                    if (UrlUtils.shouldOpenInWebView(webUri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.normalizeUrl(UrlUtils.toDisplayString(webUri))), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                    } else if(finalUri != null) {
                        String message = getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(finalUri));

                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        this.lastUrl = finalUrl;
                    } else {
                        String message = getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(webUri));

                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                    }
                }
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                boolean lastWasExternal = false;
                Uri lastWebUri = Uri.parse(this.lastUrl);
                if (lastWebUri != null) {
                    String lastScheme = lastWebUri.getScheme();
                    String[] schemes = {"andromo", "tel", "mailto", "geo", "market", "vnd.youtube", "sms", "smsto"};
                    for (String s : schemes) {
                        if (s.equals(lastScheme)) {
                            lastWasExternal = true;
                            break;
                        }
                    }
                }
                if (lastWasExternal) {
                    handleUrl(webview, lastWebUri);
                } else {
                    webview.loadUrl(this.lastUrl);
                }
                return true;
            } else {
                // Every other URL is recorded and left for the WebView to load.
                this.lastUrl = url;
                return false;
            }
        }
    }
}
