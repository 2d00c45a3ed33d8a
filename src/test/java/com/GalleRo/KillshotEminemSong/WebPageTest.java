/*
 * Exercises the web page activity under Robolectric by driving its launch, link routing, refresh,
 * history, geolocation and download callbacks. Each test first calls open, which sets up the
 * activity and stores the controller, the activity and the shadow of its web view in shared fields
 * that later steps read. The browser helper registers one fake handler, so intent resolution can
 * succeed for a single scheme.
 */
package com.GalleRo.KillshotEminemSong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.DownloadListener;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.ProgressBar;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    ActivityController<Html106482> c;
    Html106482 a;
    ShadowWebView w;

    /**
     * Replaces all three fields at once, so a test that recreates the activity must refresh a and
     * w itself, as the history test does after recreate.
     */
    void open(Intent i) {
        c = Robolectric.buildActivity(Html106482.class, i).setup();
        a = c.get();
        w = shadowOf(a.webView);
    }

    /** Lets a browser take links of the scheme, and no app any other intent. */
    static void browser(Context ctx, String scheme) {
        // With checking on, startActivity fails for any intent that no registered activity
        // resolves, so only ACTION_VIEW with the DEFAULT category and this scheme can succeed.
        shadowOf((Application) ctx.getApplicationContext()).checkActivities(true);
        ComponentName b = new ComponentName("b", "b.B");
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme(scheme);
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(b);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(b, f);
    }

    @Test
    public void launcherOpensBundledOrNamedPage() {
        MainActivity m = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((android.view.ViewGroup) m.findViewById(android.R.id.content)).getChildAt(0);
        // Clicks position 1 of the launcher list; the intent it starts is reused with an extra,
        // showing a page path such as "/faq.html" is appended to the asset folder.
        list.performItemClick(null, 1, 1);
        Intent i = shadowOf(m).getNextStartedActivity();
        open(i);
        assertEquals("file:///android_asset/Html106482/index.html", w.getLastLoadedUrl());
        open(new Intent(i).putExtra("com.GalleRo.KillshotEminemSong.NAVIGATION_PAGE", "/faq.html"));
        assertEquals("file:///android_asset/Html106482/faq.html", w.getLastLoadedUrl());
    }

    @Test
    public void pageLinksGoToTheirAppsOrToastWithout() throws Exception {
        open(null);
        String[] kinds = {"andromo", "tel", "sms", "smsto", "mailto", "geo", "market", "vnd.youtube", "https"};
        String[] actions = {null, Intent.ACTION_DIAL, Intent.ACTION_VIEW, Intent.ACTION_SENDTO, Intent.ACTION_VIEW,
                Intent.ACTION_VIEW, Intent.ACTION_VIEW, Intent.ACTION_VIEW, null};
        int[] toasts = {0, R.string.dialer_not_available, R.string.no_app_found_to_open_url, R.string.no_app_found_to_open_url,
                R.string.no_email_clients_configured, R.string.no_app_found_to_open_map_location,
                R.string.no_app_found_to_open_market_link, R.string.no_app_found_to_open_url, 0};
        // The \A delimiter matches only at input start, so next returns the whole file; the href
        // values are then walked in order, and the first nine must have the schemes in kinds.
        Matcher m = Pattern.compile("href=\"([^\"]+)").matcher(new Scanner(a.getAssets().open("Html106482/index.html")).useDelimiter("\\A").next());
        WebViewClient v = w.getWebViewClient();
        for (int k = 0; k < kinds.length; k++) {
            assertTrue(m.find());
            String href = m.group(1);
            assertEquals(kinds[k], Uri.parse(href).getScheme());
            // Only the https link at index 8 is left to the web view; every earlier link returns
            // true because the activity handles it.
            assertEquals(k < 8, v.shouldOverrideUrlLoading(a.webView, href));
            Intent i = shadowOf(a).getNextStartedActivity();
            if (k == 0) {
                assertEquals(Audio436494.class.getName(), i.getComponent().getClassName());
            } else if (k == 8) {
                assertNull(i);
            } else {
                assertEquals(actions[k], i.getAction());
                assertEquals(href, i.getDataString());
                // Checking is switched on and no handler is registered, so retrying the link makes
                // the activity show its fallback toast (for tel at index 1, dialer_not_available).
                // Checking is switched off afterwards so the next link's intent is recorded.
                shadowOf(a.getApplication()).checkActivities(true);
                ShadowToast.reset();
                v.shouldOverrideUrlLoading(a.webView, href);
                assertEquals(a.getString(toasts[k]), ShadowToast.getTextOfLatestToast());
                shadowOf(a.getApplication()).checkActivities(false);
            }
        }
        // An andromo link naming no known target is still consumed, and the toast names the URL.
        assertTrue(v.shouldOverrideUrlLoading(a.webView, "andromo://Nothing"));
        assertEquals("Failed to open andromo://Nothing", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sends a whole press, down then up.
     */
    void back() {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void refreshRecreateAndBackThroughHistory() {
        open(null);
        MenuItem r = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        assertEquals(1, w.getReloadInvocations());
        // onPageStarted puts a ProgressBar in the refresh item's action view, and onPageFinished
        // clears it.
        w.getWebViewClient().onPageStarted(a.webView, "file:///a", null);
        assertTrue(r.getActionView() instanceof ProgressBar);
        w.getWebViewClient().onPageFinished(a.webView, "file:///a");
        assertNull(r.getActionView());

        // After recreate, the new web view shows the last pushed entry. The first back press calls
        // goBack and leaves the activity open; the second finishes it.
        w.pushEntryToHistory("file:///a");
        w.pushEntryToHistory("https://example.com/");
        c.recreate();
        a = c.get();
        w = shadowOf(a.webView);
        assertEquals("https://example.com/", w.getLastLoadedUrl());
        back();
        assertEquals(1, w.getGoBackInvocations());
        assertFalse(a.isFinishing());
        back();
        assertTrue(a.isFinishing());
    }

    @Test
    public void locationRefusedAndDownloadsViewed() {
        open(null);
        // The prompt is still answered with allow false and retain false even though both location
        // permissions are granted; concatenating the three values checks them in one assertion.
        shadowOf(a.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        StringBuilder got = new StringBuilder();
        w.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", (o, allow, retain) -> got.append(o + allow + retain));
        assertEquals("https://example.comfalsefalse", got.toString());

        String url = "https://example.com/a.pdf";
        DownloadListener d = w.getDownloadListener();
        // With no handler registered, the download intent carries the MIME type. After browser
        // registers an https handler, the same call yields an intent with the URL only and no
        // type.
        d.onDownloadStart(url, "", "", "application/pdf", 1);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("application/pdf", i.getType());
        assertEquals(url, i.getDataString());
        browser(a, "https");
        d.onDownloadStart(url, "", "", "application/pdf", 1);
        i = shadowOf(a).getNextStartedActivity();
        assertNull(i.getType());
        assertEquals(url, i.getDataString());
    }
}
