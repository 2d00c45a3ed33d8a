/*
 * Shows a web page inside a toolbar activity, loading one of three things: a page named by an
 * intent extra from the bundled assets, a saved WebView state, or a default URL from resources.
 * PageViewClient decides for each navigation whether the WebView loads the URL itself or hands it
 * to another app, and it shows load progress in the refresh menu item. PageChromeClient answers
 * location prompts through runtime permission requests. The fields loading, refreshItem and the
 * pending geolocation callback and origin are shared between the two clients, the menu callbacks
 * and onRequestPermissionsResult. Lifecycle hooks pause and resume the WebView and cookie syncing
 * together.
 */
package com.GalleRo.KillshotEminemSong;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html106482 extends AndromoActivity {

    /**
     * Both entries must be held before a page gets location. The prompt handler checks index 0 and
     * index 1 separately, and the whole array is requested with request code 1.
     */
    private static String[] locationPermissions = new String[] {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    /**
     * Static and shared by all instances; here it is used only to ask whether the current theme is
     * the material one.
     */
    private static AndromoActivity.ThemeHelper helper = new AndromoActivity.ThemeHelper();
    /**
     * -1 means no accent color has been read yet, so onCreate reads it once from AccentColors.
     */
    int accentColor = -1;
    private int previousState = -1;
    WebView webView;
    /**
     * When false, sms and smsto links go out through IntentUtils and other plain URLs load in the
     * WebView. When true, every non-web URI is converted to a web URI and opened in the external
     * browser instead.
     */
    private boolean handleCustomSchemes = false;
    /**
     * True between onPageStarted and onPageFinished, so a menu built in the middle of a load can
     * still show the spinner.
     */
    private boolean loading = false;
    /**
     * When false, the WebView geolocation setting is left alone and every location prompt is
     * denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings together in onCreate; the on-screen zoom buttons stay
     * hidden either way.
     */
    private boolean zoomEnabled = true;
    /**
     * Null until onCreateOptionsMenu runs, and every use checks for null because page events can
     * arrive before the menu exists.
     */
    MenuItem refreshItem;
    /**
     * Holds the one location prompt that is waiting for a permission answer. A newer prompt
     * overwrites it, and onRequestPermissionsResult clears both fields after answering.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Routes every navigation. lastUrl remembers the most recent URL it handled, so a following
     * about:blank can be replayed or sent out again.
     */
    private final class PageViewClient extends WebViewClient {

        String lastUrl = "";

        private PageViewClient() {
        }

        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Removing the action view brings back the plain refresh icon, and the sync writes cookies
         * set by the page to storage.
         */
        public final void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
        }

        /**
         * loading is set before the spinner starts so that a menu created later still shows
         * progress.
         */
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            startRefreshing();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        /**
         * Records the URI as lastUrl before trying, so a later about:blank can fire it again. Any
         * exception from startActivity returns false, and an errorMessageId of 0 suppresses the
         * toast.
         */
        private boolean launchActivity(String intentAction, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();
            try {
                Html106482.this.startActivity(new Intent(intentAction, uri));
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Works like launchActivity, but builds the intent through IntentUtils.createSmsIntent
         * with the original scheme and always shows the generic no-app toast when it fails.
         */
        private boolean launchExternalUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Html106482.this.startActivity(IntentUtils.createSmsIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI and false to let it load. The checks
         * run in a fixed order: internal URIs, then tel, then sms/smsto only without custom
         * schemes, then mailto, geo, market and vnd.youtube, and finally the rest, split on
         * handleCustomSchemes. For example, tel:123 is converted by UriUtils.toDialUri, rewritten
         * and opened in the dialer, and the WebView stays on its page.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();
            // Internal URIs are consumed even when opening them fails, so the WebView never tries
            // to load them.
            if (UriUtils.isInternalUri(uri)) {
                if (!IntentUtils.openInternalUri(Html106482.this, uri)) {
                    Toast.makeText(getApplicationContext(), Html106482.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                launchActivity(Intent.ACTION_DIAL, UriRewriter.rewrite(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else {
                if (!handleCustomSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    launchExternalUri(UriRewriter.rewrite(uri, 5432), scheme);
                    return true;
                }
                if ("mailto".equals(scheme)) {
                    launchActivity(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                }
                if ("geo".equals(scheme)) {
                    launchActivity(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                }
                if ("market".equals(scheme)) {
                    launchActivity(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                }
                if ("vnd.youtube".equals(scheme)) {
                    launchActivity(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                }
                // Default mode: web URLs load in the WebView, and only the two strings below get
                // special handling.
                if (!handleCustomSchemes) {
                    // This exact asset address is left to the WebView and does not change lastUrl.
                    if ("file:///android_asset/webkit/".equals(uriString)) {
                        return false;
                    }
                    // about:blank follows a navigation that was handed off to another app. If the
                    // previous URL had one of the external schemes listed below, it goes through
                    // handleUrl again; otherwise the WebView reloads it. For example, lastUrl
                    // mailto:a@b followed by about:blank opens the mail app again rather than
                    // showing a blank page. The recursion stops because the replayed scheme is
                    // never about.
                    if ("about:blank".equalsIgnoreCase(uriString)) {
                        Uri lastUri = Uri.parse(lastUrl);
                        boolean fireIntent = false;
                        if (lastUri != null) {
                            String lastScheme = lastUri.getScheme();
                            if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                                fireIntent = true;
                            }
                        }
                        if (fireIntent) {
                            handleUrl(view, lastUri);
                            return true;
                        }
                        view.loadUrl(lastUrl);
                        return true;
                    }
                    // Any other URL loads in the WebView and becomes the target for a later
                    // replay.
                    lastUrl = uriString;
                    return false;
                } else {
                    Uri newUri = null;
                    String newUrl = null;
                    try {
                        if (UriUtils.isWebUri(uri)) {
                            lastUrl = uriString;
                            return false;
                        }
                        newUri = UriRewriter.toWebUri(uri);
                        newUrl = newUri.toString();
                        try {
                            IntentUtils.openInBrowser(view.getContext(), newUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = newUrl;
                        return true;
                    } catch (Exception e2) {
                        if (UriUtils.isWebUri(uri)) {
                            Toast.makeText(getApplicationContext(), Html106482.this.getString(R.string.failed_to_open_url, UriUtils.formatDisplayText(UriUtils.getDisplayText(uri))), Toast.LENGTH_SHORT).show();
                        } else if (newUri != null) {
                            Toast.makeText(getApplicationContext(), Html106482.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayText(newUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = newUrl;
                            return true;
                        } else {
                            Toast.makeText(getApplicationContext(), Html106482.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = uriString;
                        return true;
                    }
                }
            }
        }

        /**
         * Older entry point. A null or empty URL is swallowed by returning true, so nothing loads,
         * and lastUrl takes that value.
         */
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        /**
         * API 24 and later pass a request object instead; both overloads end in handleUrl, but
         * this one has no empty-URL check.
         */
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    private final class PageChromeClient extends WebChromeClient {
        private PageChromeClient() {
        }

        /**
         * Grants double the page's estimate on every call; for example, a 5 MB estimate gets a 10
         * MB quota. The current and total sizes are ignored.
         */
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * Denies at once when geolocation is off. Grants without asking when both permissions are
         * already held, where the final false means the grant is not remembered. Otherwise it asks
         * the user, and the answer arrives later in onRequestPermissionsResult.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html106482.this, Html106482.locationPermissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html106482.this, Html106482.locationPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Stored before any dialog or request because the answer comes back asynchronously
                // in another callback.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                // The rationale dialog comes first only when the system asks for it. The positive
                // button requests the permissions, while the negative button or a cancel denies the
                // origin.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html106482.this, Html106482.locationPermissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(Html106482.this, Html106482.locationPermissions[1])) {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html106482.this, locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };
                    new AlertDialog.Builder(Html106482.this).setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(cancelListener).create().show();
                    return;
                }
                // With no rationale needed, the request goes straight out with code 1, which
                // onRequestPermissionsResult matches.
                ActivityCompat.requestPermissions(Html106482.this, locationPermissions, 1);
                return;
            }
            callback.invoke(origin, false, false);
        }
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. If the method is
     * missing or throws, the exception is dropped and nothing happens; a null webView also does
     * nothing.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName, new Class[0]).invoke(webView, new Object[0]);
            } catch (NoSuchMethodException e2) {
            } catch (IllegalAccessException e3) {
            } catch (InvocationTargetException e4) {
            }
        }
    }

    /**
     * The chrome client, view client and settings are all attached before any load, so the very
     * first navigation already passes through PageViewClient.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the accent color only when nothing has set it before onCreate.
        if (accentColor == -1) {
            accentColor = AccentColors.getAccentColor(this);
        }
        setToolbarTitle(R.string.Html106482_activity_title);
        // Creates the sync manager that onPageFinished, onPause and onResume later fetch with
        // getInstance.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // The mixed-content mode and third-party cookie calls exist only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is handed to any app that can view the URL with its MIME type; if none
        // exists, the URL goes to the browser instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                    long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });
        // A non-empty extra is appended to the asset folder path, so an extra of /page2.html loads
        // Html106482/page2.html from the app's assets. Without it, a saved state is restored if
        // present, and otherwise the default page from resources loads.
        String navigationPage = "";
        Intent passedInIntent = getIntent();
        if (passedInIntent != null) {
            navigationPage = passedInIntent.getStringExtra("com.GalleRo.KillshotEminemSong.NAVIGATION_PAGE");
        }
        if (navigationPage == null || navigationPage.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html106482_webview_content));
            }
        } else {
            webView.loadUrl("file:///android_asset/Html106482" + navigationPage);
        }
        // Loads the banner into the content ad layout; onDelayedAdLoad repeats the same call.
        AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    /**
     * Puts a ProgressBar in place of the refresh icon until onPageFinished clears it.
     */
    protected final void startRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
        }
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html106482_activity_title);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Up navigation is offered only when the theme helper reports the material theme.
     */
    protected boolean isParentReachable() {
        return helper.usesTheme(this, "material");
    }

    /**
     * Keeps the refresh item for the page callbacks and restores the spinner if a page is already
     * loading when the menu is built.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Refresh reloads the current page, which fires onPageStarted and shows the spinner.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Pauses the WebView and stops cookie syncing while the activity is hidden; onResume reverses
     * both steps.
     */
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onStart() {
        super.onStart();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the WebView's history and state into the bundle, and onCreate restores it when no
     * navigation extra is passed.
     */
    public void onSaveInstanceState(Bundle outState) {
        webView.saveState(outState);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and leaves the activity only when there is none.
        if (keyCode != KeyEvent.KEYCODE_BACK || !webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        webView.goBack();
        return true;
    }

    /**
     * Only request code 1 with a pending prompt is handled here; anything else goes to the
     * superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty grantResults array, as from an interrupted request, counts as a denial. Every
        // entry must be PERMISSION_GRANTED for access to be allowed.
        boolean allGranted = false;
        if (grantResults.length > 0) {
            allGranted = true;
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                }
            }
        }
        // Answers the stored origin without remembering the choice, then clears the pending pair
        // so an old callback is not used again.
        pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }
}
