/*
 * Runs a full-screen, always-on display of one remote page, with an adjustable joke interval, and
 * lets the WebView navigate only to a single HTTPS path. onCreate configures the WebView and calls
 * loadScreen, which shows it and requests the page with the current interval as a query parameter.
 * Main-frame network, HTTP or TLS failures go to showError, which swaps in a native panel and
 * schedules the shared retry Runnable after 30 seconds. Remote keys open a menu that reloads,
 * changes and persists the interval, or exits, while lifecycle callbacks cancel or re-arm the
 * pending retry.
 */
package com.briroro.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MainActivity extends Activity {
    private static final String ORIGIN = "https://groans.example";
    /**
     * Bound to the main looper so the retry runs on the UI thread, where setContentView and
     * loadUrl are called.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView web; private LinearLayout errorView; private int seconds;
    /**
     * Set by showError and cleared by loadScreen, so a finish callback after a failed load does
     * not cancel the pending retry.
     */
    private boolean loadFailed;
    /**
     * One shared instance, so every removeCallbacks(retry) call matches whatever was posted.
     */
    private final Runnable retry = () -> loadScreen();

    @Override public void onCreate(Bundle state) {
        super.onCreate(state); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // The saved instance state overrides the stored preference, and 30 is used when neither
        // has a value.
        seconds = getPreferences(MODE_PRIVATE).getInt("seconds", 30); if (state != null) seconds = state.getInt("seconds", seconds);
        web = new WebView(this); web.setBackgroundColor(0xFFF2EFE6);
        web.getSettings().setJavaScriptEnabled(true); web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setAllowFileAccess(false); web.getSettings().setAllowContentAccess(false); web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels the navigation, so any URL rejected by allowed is blocked
            // inside the WebView.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return !allowed(r.getUrl()); }
            @SuppressWarnings("deprecation") @Override public boolean shouldOverrideUrlLoading(WebView v, String u) { return !allowed(Uri.parse(u)); }
            @Override public void onPageFinished(WebView v, String u) { if (!loadFailed) handler.removeCallbacks(retry); }
            // Failures of subresources such as images are ignored, and only the page itself
            // triggers the error panel.
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) { if (r.isForMainFrame()) showError(); }
            // A main-frame 404 or 503 shows the error panel, but a status below 400 does not.
            @Override public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse e) { if (r.isForMainFrame() && e.getStatusCode() >= 400) showError(); }
            // cancel refuses the certificate instead of proceeding past it.
            @Override public void onReceivedSslError(WebView v, SslErrorHandler h, android.net.http.SslError e) { h.cancel(); showError(); }
        });
        loadScreen();
    }

    private boolean allowed(Uri u) {
        // A port of -1 means none was given in the URL. Only the path is compared, so
        // /screen?seconds=60 passes, while :8443/screen and /screen/ are rejected.
        return "https".equals(u.getScheme()) && "groans.example".equals(u.getHost())
                && (u.getPort() == -1 || u.getPort() == 443) && "/screen".equals(u.getPath());
    }

    /**
     * Dropping the pending retry first means a manual reload is not followed by a second automatic
     * one.
     */
    private void loadScreen() { if (isFinishing()) return; handler.removeCallbacks(retry); loadFailed = false; setContentView(web); web.loadUrl(ORIGIN + "/screen?seconds=" + seconds); }

    private void showError() {
        loadFailed = true;
        errorView = new LinearLayout(this); errorView.setOrientation(LinearLayout.VERTICAL); errorView.setGravity(Gravity.CENTER);
        TextView t = new TextView(this); t.setText("The Daily Groan\nUnable to load live jokes. Check your internet connection."); t.setTextSize(24); t.setGravity(Gravity.CENTER); errorView.addView(t);
        Button b = new Button(this); b.setText("Try again"); b.setOnClickListener(v -> loadScreen()); errorView.addView(b);
        // Removing before posting keeps at most one retry queued when several errors arrive for
        // the same load.
        setContentView(errorView); b.requestFocus(); handler.removeCallbacks(retry); handler.postDelayed(retry, 30000);
    }

    private void menu() {
        String[] items = {"Refresh live jokes", "Change interval (" + seconds + " seconds)", "Exit"};
        new AlertDialog.Builder(this).setTitle("The Daily Groan").setItems(items, (d, which) -> {
            if (which == 0) loadScreen();
            else if (which == 1) new AlertDialog.Builder(this).setTitle("New joke every")
                    .setItems(new String[]{"15 seconds", "30 seconds", "60 seconds", "120 seconds"}, (d2, n) -> {
                        // The tapped index picks the value, so n = 2 gives 60. The value is
                        // persisted before reloading so the page receives the new interval.
                        seconds = new int[]{15, 30, 60, 120}[n]; getPreferences(MODE_PRIVATE).edit().putInt("seconds", seconds).apply(); loadScreen();
                    }).show();
            else finish();
        }).show();
    }

    @Override public boolean onKeyDown(int code, KeyEvent e) {
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_MENU || code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
            // Holding a key fires repeats, and only the first opens the menu. Returning true
            // consumes Back, so leaving goes through the menu's Exit.
            if (e.getRepeatCount() == 0) menu();
            return true;
        }
        return super.onKeyDown(code, e);
    }

    @Override protected void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); state.putInt("seconds", seconds); }
    /**
     * Cancelling the retry stops a reload from firing while the activity is in the background.
     */
    @Override protected void onPause() { super.onPause(); handler.removeCallbacks(retry); web.onPause(); web.pauseTimers(); }
    /**
     * The retry is re-armed only while the error panel is attached, meaning it is the content on
     * screen.
     */
    @Override protected void onResume() { super.onResume(); if (web != null) { web.onResume(); web.resumeTimers(); if (errorView != null && errorView.getParent() != null) handler.postDelayed(retry, 30000); } }
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); web.destroy(); super.onDestroy(); }
}
