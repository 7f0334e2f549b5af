/*
 * A test a job of MainActivity, started as TvLauncher starts it, then the branches the jobs rest on.
 * The WebView only records the page asked for, so a test loads BLANK to see a reload.
 */
package com.briroro.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.view.*;
import android.webkit.*;
import android.widget.*;
import java.util.*;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Each test runs on Robolectric's simulated Android host and starts MainActivity through
 * TvLauncher.launch, with the same intent a TV launcher sends.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * PAGE plus a seconds count is the page the activity should ask for. A test loads BLANK before
     * waiting, so seeing PAGE again proves the activity reloaded.
     */
    static final String PAGE = "https://groans.example/screen?seconds=", BLANK = "about:blank";
    /**
     * start and bind set these for each test. After recreate, bind must run again, since the
     * controller then holds a new activity and a new WebView.
     */
    ActivityController<?> c; MainActivity a; WebView web; WebViewClient client;

    void start(Bundle state) throws Exception { c = TvLauncher.launch(state); bind(); }
    /**
     * Casts the screen to a WebView, so bind works only while the page is shown, not the failure
     * panel.
     */
    void bind() { a = (MainActivity) c.get(); web = (WebView) TvLauncher.screen(a); client = shadowOf(web).getWebViewClient(); }
    /** Lets the given seconds pass and tells the page last asked for. */
    String idle(int seconds) { ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS); return shadowOf(web).getLastLoadedUrl(); }
    /**
     * The failure panel is a LinearLayout with the message at index 0 and the button at index 1.
     */
    Button tryAgain() { return (Button) ((LinearLayout) TvLauncher.screen(a)).getChildAt(1); }
    /**
     * Reports a load error on the main frame of the 30-second page.
     */
    void fail() { client.onReceivedError(web, request(PAGE + 30, true), null); }
    /**
     * A repeat of 0 marks a first press. Any higher count is a held key.
     */
    boolean key(int code, int repeat) { return a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat)); }
    ShadowAlertDialog menu() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()); }

    /**
     * Only the URL and the main-frame flag vary. The other getters return fixed values.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); } public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; } public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; } public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
    /**
     * A response that carries only a status code and has no body.
     */
    static WebResourceResponse status(int code) { return new WebResourceResponse("text/html", "utf-8", code, "Status", Map.of(), null); }

    @Test public void launcherStartsTheFullScreenPage() throws Exception {
        // With no saved state and no stored interval, the page loads with 30 seconds.
        start(null); assertEquals(PAGE + 30, idle(0));
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The masked value equals bars only when all three flags are set.
        int bars = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(bars, a.getWindow().getDecorView().getSystemUiVisibility() & bars); assertNull(a.getActionBar());
        assertEquals(R.drawable.tv_banner, a.getApplicationInfo().banner); assertEquals(R.drawable.tv_icon, a.getApplicationInfo().icon);
        WebSettings s = web.getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled() && !s.getAllowFileAccess() && !s.getAllowContentAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, s.getMixedContentMode());
    }

    @SuppressWarnings("deprecation")
    @Test public void navigationStaysOnTheScreenPath() throws Exception {
        start(null);
        // Row 0 must load and row 1 must be cancelled. Port 443 is the https default, so it stays
        // on the path. Plain http, another host, port 8443 or a trailing slash all leave the path.
        String[][] urls = {{PAGE + 60, "https://groans.example:443/screen"}, {"http://groans.example/screen",
                "https://other.example/screen", "https://groans.example:8443/screen", "https://groans.example/screen/"}};
        // cancel is both the row index and the expected result, where true means blocked. The
        // String and request overloads are both checked.
        for (int cancel = 0; cancel < 2; cancel++) for (String u : urls[cancel]) {
            assertEquals(u, cancel == 1, client.shouldOverrideUrlLoading(web, u)); assertEquals(u, cancel == 1, client.shouldOverrideUrlLoading(web, request(u, true)));
        }
    }

    @Test public void failurePanelTriesAgainAtOnce() throws Exception {
        start(null); fail();
        assertEquals("The Daily Groan\nUnable to load live jokes. Check your internet connection.",
                ((TextView) ((LinearLayout) TvLauncher.screen(a)).getChildAt(0)).getText().toString());
        assertEquals("Try again", tryAgain().getText().toString()); assertTrue(tryAgain().isFocused());
        // Try again puts the WebView back and reloads PAGE at once, with no wait.
        web.loadUrl(BLANK); tryAgain().performClick(); assertSame(web, TvLauncher.screen(a)); assertEquals(PAGE + 30, idle(0));
        // The click must also drop the pending retry, or BLANK would be replaced after 30 seconds.
        web.loadUrl(BLANK); assertEquals(BLANK, idle(30));
    }

    @Test public void onlyMainFrameFailuresShowThePanel() throws Exception {
        start(null);
        client.onReceivedError(web, request("https://groans.example/a.png", false), null);
        // A 204 is not an error. Errors on subresources such as a.png leave the page shown.
        client.onReceivedHttpError(web, request(PAGE + 30, true), status(204));
        client.onReceivedHttpError(web, request("https://groans.example/a.png", false), status(404));
        assertSame(web, TvLauncher.screen(a));
        // A main-frame 404 shows the panel. The click restores the page, so the SSL check starts
        // from the WebView.
        client.onReceivedHttpError(web, request(PAGE + 30, true), status(404)); tryAgain().performClick();
        boolean[] cancelled = {false};
        // The handler only records whether cancel was called.
        client.onReceivedSslError(web, new SslErrorHandler() { @Override public void cancel() { cancelled[0] = true; } }, null);
        assertTrue(cancelled[0]); assertNotSame(web, TvLauncher.screen(a));
    }

    @Test public void retryFiresOnceThirtySecondsAfterTheLastFailure() throws Exception {
        // The second failure restarts the timer, and the finished page does not clear it. Failures
        // at 0 and 10 seconds mean BLANK lasts until 39 and PAGE loads at 40.
        start(null); fail(); idle(10); fail(); client.onPageFinished(web, PAGE + 30);
        web.loadUrl(BLANK); assertEquals(BLANK, idle(29)); assertEquals(PAGE + 30, idle(1)); assertSame(web, TvLauncher.screen(a));
        // The retry fires once and does not repeat.
        web.loadUrl(BLANK); assertEquals(BLANK, idle(60));
    }

    @Test public void remoteKeysOpenTheMenu() throws Exception {
        start(null);
        for (int code : new int[]{KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER}) {
            // The held press (repeat 1) comes first and must be consumed without opening anything.
            // The first press opens a menu, so four keys give four dialogs.
            assertTrue(key(code, 1)); assertTrue(key(code, 0));
        }
        assertEquals("one menu a key, none for repeats", 4, ShadowDialog.getShownDialogs().size());
        assertEquals("The Daily Groan", menu().getTitle().toString());
        assertEquals("[Refresh live jokes, Change interval (30 seconds), Exit]", Arrays.toString(menu().getItems()));
        menu().clickOnItem(1); assertEquals("New joke every", menu().getTitle().toString());
        assertEquals("[15 seconds, 30 seconds, 60 seconds, 120 seconds]", Arrays.toString(menu().getItems()));
        // Picking 60 seconds reloads at once and stores 60 under "seconds" in the activity's
        // preferences.
        menu().clickOnItem(2); assertEquals(PAGE + 60, idle(0)); assertEquals(60, a.getPreferences(0).getInt("seconds", 0));
        // Refresh reloads the page with the current interval.
        web.loadUrl(BLANK); key(KeyEvent.KEYCODE_MENU, 0); menu().clickOnItem(0); assertEquals(PAGE + 60, idle(0));
        // Exit finishes the activity.
        key(KeyEvent.KEYCODE_MENU, 0); menu().clickOnItem(2); assertTrue(a.isFinishing());
    }

    @Test public void storedIntervalLastsAndSavedStateBeatsIt() throws Exception {
        start(null); a.getPreferences(0).edit().putInt("seconds", 120).commit();
        // A fresh start reads the stored 120.
        start(null); assertEquals(PAGE + 120, idle(0));
        // recreate passes the saved state back. The page keeps 120 while 15 is stored, so saved
        // state wins over preferences.
        a.getPreferences(0).edit().putInt("seconds", 15).commit(); c.recreate(); bind(); assertEquals(PAGE + 120, idle(0));
    }

    @Test public void pauseCancelsTheRetryAndResumeRearmsItOnlyOnThePanel() throws Exception {
        // Pausing after a failure also pauses the WebView.
        start(null); fail(); c.pause(); assertTrue(shadowOf(web).wasOnPauseCalled());
        // No retry fires while paused. Resuming on the panel arms a new 30-second retry.
        web.loadUrl(BLANK); assertEquals(BLANK, idle(30)); c.resume(); assertEquals(PAGE + 30, idle(30));
        // Once the retry has brought the page back, pause and resume arm nothing.
        web.loadUrl(BLANK); c.pause().resume(); assertEquals(BLANK, idle(30));
        // Destroying the activity also destroys the WebView.
        c.pause().stop().destroy(); assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
