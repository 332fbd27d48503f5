/*
 * Exercises the Html149751 web screen through Robolectric shadows. start() launches it with an
 * optional page extra and idles the looper, client() fetches the WebViewClient the activity
 * installed, and the tests call that client's callbacks directly. They check which URL loads
 * first, how links of each scheme become intents or toasts, the refresh spinner and the error and
 * Retry flow, download handling, Back through history, and the chrome client's geolocation and
 * quota answers.
 */
package com.quavalin.blckpnklyric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Html149751Test {

    private static final String PAGES = "file:///android_asset/Html149751";

    private static Html149751 start(String page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Html149751.class)
                .putExtra("com.quavalin.blckpnklyric.NAVIGATION_PAGE", page);
        Html149751 activity = Robolectric.buildActivity(Html149751.class, intent).setup().get();
        // Idling runs work the activity posted during startup, such as the first page load, before
        // anything is asserted.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static WebViewClient client(Html149751 activity) {
        return shadowOf(activity.webView).getWebViewClient();
    }

    @Test
    public void showsTheBundledPageOrTheNavigationPage() throws Exception {
        Html149751 activity = start(null);
        assertEquals("Lyrics", activity.getTitle().toString());
        String first = activity.getString(R.string.Html149751_webview_content);
        assertEquals(first, shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(first.startsWith(PAGES + "/"));
        // Cutting at PAGES.length() minus the folder name's length keeps the folder onward,
        // turning ".../android_asset/Html149751/x.html" into "Html149751/x.html"; open throws if
        // that asset is missing.
        activity.getAssets().open(first.substring(PAGES.length() - "Html149751".length())).close();

        // The NAVIGATION_PAGE extra is appended to PAGES to form the loaded URL.
        assertEquals(PAGES + "/page2.html", shadowOf(start("/page2.html").webView).getLastLoadedUrl());
        activity.getAssets().open("Html149751/page2.html").close();
    }

    @Test
    public void routesLinksToTheMatchingIntents() {
        Html149751 activity = start(null);
        // Each row holds the link, the expected action and the expected data, where null means the
        // link unchanged; the phone link is expected with its dashes removed.
        String[][] links = {
                {"tel:+1-555-0100", Intent.ACTION_DIAL, "tel:+15550100"},
                {"mailto:fan@example.com", Intent.ACTION_VIEW, null},
                {"geo:0,0?q=Seoul", Intent.ACTION_VIEW, null},
                {"market://details?id=x", Intent.ACTION_VIEW, null},
                {"vnd.youtube:abc123", Intent.ACTION_VIEW, null},
        };
        for (String[] link : links) {
            assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, link[0]));
            // getNextStartedActivity consumes the entry, so each round sees only the intent its
            // own link caused.
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[1], sent.getAction());
            assertEquals(link[2] != null ? link[2] : link[0], sent.getDataString());
        }

        // SMS links are wrapped in a chooser around an ACTION_SENDTO intent.
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "sms:+15550100"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:+15550100", sms.getDataString());

        // A link in the screen's own scheme reopens this activity with the path after the screen
        // name as NAVIGATION_PAGE.
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "andromo://Html149751/page2.html"));
        Intent internal = shadowOf(activity).getNextStartedActivity();
        assertEquals(Html149751.class.getName(), internal.getComponent().getClassName());
        assertEquals("/page2.html", internal.getStringExtra("com.quavalin.blckpnklyric.NAVIGATION_PAGE"));

        // An unknown target starts nothing and shows a failure toast instead.
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "andromo://Nowhere"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Failed to open andromo://Nowhere", ShadowToast.getTextOfLatestToast());

        // Returning false leaves plain http pages for the WebView to load itself.
        assertFalse(client(activity).shouldOverrideUrlLoading(activity.webView, "http://localhost:8000/"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With this on, startActivity throws ActivityNotFoundException when nothing resolves; the
        // map link is then expected to show a toast rather than crash.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "geo:0,0?q=Seoul"));
        assertEquals(activity.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshRetryDownloadAndBack() {
        Html149751 activity = start(null);
        WebView web = activity.webView;
        ShadowWebView shadowWeb = shadowOf(web);
        String first = PAGES + "/index.html";
        String second = PAGES + "/page2.html";

        // the spinner runs while a page loads
        client(activity).onPageStarted(web, second, null);
        assertNotNull(MenuItemCompat.getActionView(activity.refreshItem));
        client(activity).onPageFinished(web, second);
        assertNull(MenuItemCompat.getActionView(activity.refreshItem));

        // a failed main page is blanked and offers Retry; other failing resources are ignored
        client(activity).onReceivedError(web, -2, "offline", "file:///android_asset/missing.png");
        assertNull(ShadowDialog.getLatestDialog());
        // A failure of the page being shown replaces it with about:blank.
        client(activity).onReceivedError(web, -2, "offline", second);
        assertEquals("about:blank", shadowWeb.getLastLoadedUrl());
        // Refresh reloads the page that failed, not the blank one.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(second, shadowWeb.getLastLoadedUrl());
        // Resets the last loaded URL so that the Retry button's reload becomes visible.
        web.loadUrl("about:blank");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Retry's reload is checked only after idling the main looper.
        ShadowLooper.idleMainLooper();
        assertEquals(second, shadowWeb.getLastLoadedUrl());

        // Downloads are handed to another app as ACTION_VIEW carrying both the URL and the MIME
        // type.
        shadowWeb.getDownloadListener().onDownloadStart("http://localhost:8000/a.mp3", "", "", "audio/mpeg", 1);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost:8000/a.mp3", view.getDataString());
        assertEquals("audio/mpeg", view.getType());

        // With two history entries, the first Back returns to the first page and the second finds
        // no history left and finishes.
        shadowWeb.pushEntryToHistory(first);
        shadowWeb.pushEntryToHistory(second);
        pressBack(activity);
        assertEquals(first, web.getUrl());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    private static void pressBack(Html149751 activity) {
        // Sends a full press, down then up, as a hardware key would, then idles so any posted work
        // runs.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deniesGeolocationAndDoublesTheQuota() {
        WebChromeClient chrome = shadowOf(start(null).webView).getWebChromeClient();
        // Starts true so that a false proves the prompt was answered with a denial.
        boolean[] allowed = {true};
        chrome.onGeolocationPermissionsShowPrompt("http://localhost:8000", (origin, allow, retain) -> allowed[0] = allow);
        assertFalse(allowed[0]);
        long[] quota = {0};
        // The estimated size is 5,000,000, and the new quota must be twice that, 10,000,000.
        chrome.onExceededDatabaseQuota("u", "db", 0, 5_000_000, 0, q -> quota[0] = q);
        assertEquals(10_000_000, quota[0]);
    }
}
