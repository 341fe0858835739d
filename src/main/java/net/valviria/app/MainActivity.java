package net.valviria.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

/**
 * The one screen: a WebView showing the page from {@link AssetHandler}, with {@link Bridge} as
 * window.DQ and every {@link NativeEvents} event dispatched to the page as a "native" event.
 */
public final class MainActivity extends Activity {

  /** True while the activity is started. */
  static volatile boolean visible;

  private static final int REQ_NOTIFICATIONS = 1;
  private static final int REQ_LOCATION = 2;
  private static final int REQ_VOICE = 3;

  private WebView web;
  private NativeEvents.Sink sink;
  private boolean ready;
  private String pendingRoute;
  private boolean volumeKeys;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    // The page draws behind the system bars and pads itself with getInsets().
    if (Build.VERSION.SDK_INT >= 30) {
      getWindow().setDecorFitsSystemWindows(false);
    } else {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
    WebView.setWebContentsDebuggingEnabled(BuildFlags.WEBVIEW_DEBUG);
    web = new WebView(this);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    AssetHandler assets = new AssetHandler(getAssets());
    web.setWebViewClient(new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
        return assets.handle(req.getUrl());
      }
    });
    web.addJavascriptInterface(new Bridge(this), "DQ");
    setContentView(web);
    sink = json -> web.post(() -> web.evaluateJavascript(
        "window.dispatchEvent(new CustomEvent('native',{detail:" + json + "}))", null));
    NativeEvents.setSink(sink);
    if (state == null) keepRoute(getIntent());
    web.loadUrl(AssetHandler.ORIGIN);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    keepRoute(intent);
  }

  @Override
  protected void onStart() {
    super.onStart();
    visible = true;
  }

  @Override
  protected void onStop() {
    visible = false;
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    NativeEvents.clearSink(sink);
    web.destroy();
    super.onDestroy();
  }

  // ─── routes from notifications and widgets ──────────────────────────────

  /** Keeps an intent's route until the page is ready; sends it at once after that. */
  private void keepRoute(Intent intent) {
    String route = intent != null ? intent.getStringExtra("route") : null;
    if (route == null) return;
    pendingRoute = route;
    if (ready) sendRoute();
  }

  private void sendRoute() {
    if (pendingRoute == null) return;
    NativeEvents.emit(Util.obj("type", "route", "route", pendingRoute));
    pendingRoute = null;
  }

  void pageReady() {
    ready = true;
    sendRoute();
  }

  // ─── display ────────────────────────────────────────────────────────────

  /** System bars and display cutout, in dp. */
  String insetsJson() {
    WindowInsets wi = web.getRootWindowInsets();
    int top = 0, bottom = 0, left = 0, right = 0;
    if (wi != null && Build.VERSION.SDK_INT >= 30) {
      Insets i = wi.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
      top = i.top;
      bottom = i.bottom;
      left = i.left;
      right = i.right;
    } else if (wi != null) {
      top = wi.getSystemWindowInsetTop();
      bottom = wi.getSystemWindowInsetBottom();
      left = wi.getSystemWindowInsetLeft();
      right = wi.getSystemWindowInsetRight();
    }
    float d = getResources().getDisplayMetrics().density;
    return Util.obj("top", Math.round(top / d), "bottom", Math.round(bottom / d),
        "left", Math.round(left / d), "right", Math.round(right / d)).toString();
  }

  /** Light icons suit a dark page; dark icons a light one. */
  void setLightBarIcons(boolean light) {
    if (Build.VERSION.SDK_INT >= 30) {
      int dark = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
          | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
      getWindow().getInsetsController().setSystemBarsAppearance(light ? 0 : dark, dark);
    } else {
      View v = getWindow().getDecorView();
      int dark = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
      int flags = v.getSystemUiVisibility() & ~dark;
      v.setSystemUiVisibility(light ? flags : flags | dark);
    }
  }

  void setKeepScreenOn(boolean on) {
    if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  void setOrientation(String mode) {
    setRequestedOrientation("portrait".equals(mode) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        : "landscape".equals(mode) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }

  /** The page's text size in percent of normal. */
  void setTextScale(float percent) {
    web.getSettings().setTextZoom(Math.round(percent));
  }

  /** While on, the volume keys go to the page as "volumeKey" events instead of the volume. */
  void setVolumeKeys(boolean on) {
    volumeKeys = on;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent e) {
    int key = e.getKeyCode();
    if (volumeKeys && (key == KeyEvent.KEYCODE_VOLUME_UP || key == KeyEvent.KEYCODE_VOLUME_DOWN)) {
      if (e.getAction() == KeyEvent.ACTION_DOWN) {
        NativeEvents.emit(Util.obj("type", "volumeKey",
            "key", key == KeyEvent.KEYCODE_VOLUME_UP ? "up" : "down"));
      }
      return true;
    }
    return super.dispatchKeyEvent(e);
  }

  // ─── permissions and voice ──────────────────────────────────────────────

  boolean notificationsGranted() {
    NotificationManager nm = getSystemService(NotificationManager.class);
    return (Build.VERSION.SDK_INT < 33
        || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED)
        && nm != null && nm.areNotificationsEnabled();
  }

  /** The user blocked the "prayer" channel. */
  boolean prayerChannelOff() {
    NotificationManager nm = getSystemService(NotificationManager.class);
    NotificationChannel ch = nm != null ? nm.getNotificationChannel(PrayerAlarms.CH_PRAYER) : null;
    return ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE;
  }

  void requestNotifications() {
    if (Build.VERSION.SDK_INT >= 33 && !notificationsGranted()) {
      requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFICATIONS);
    } else {
      NativeEvents.permission("notifications", notificationsGranted());
    }
  }

  void requestLocation() {
    requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION}, REQ_LOCATION);
  }

  @Override
  public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    boolean granted = false;
    for (int r : results) granted |= r == PackageManager.PERMISSION_GRANTED;
    if (code == REQ_NOTIFICATIONS) NativeEvents.permission("notifications", granted);
    else if (code == REQ_LOCATION) NativeEvents.permission("location", granted);
  }

  /** Asks the speech recogniser for one phrase in {@code lang}. */
  void listen(String lang, String prompt) {
    Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
    if (prompt != null && !prompt.isEmpty()) i.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
    try {
      startActivityForResult(i, REQ_VOICE);
    } catch (ActivityNotFoundException e) {
      NativeEvents.emit(Util.obj("type", "voice", "error", "unavailable"));
    }
  }

  @Override
  protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    if (code != REQ_VOICE) return;
    ArrayList<String> heard = result == RESULT_OK && data != null
        ? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
    NativeEvents.emit(Util.obj("type", "voice",
        "text", heard != null && !heard.isEmpty() ? heard.get(0) : null));
  }
}
