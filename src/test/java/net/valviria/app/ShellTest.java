/*
 * Exercises the shell features that the page reaches through the bridge. Each test calls a bridge
 * method, then checks the Android side through Robolectric shadows: started intents, window state,
 * clipboard, toasts, notifications, permissions, files and events sent back to the page. The
 * fields act, web, bridge and controller and the helpers event, idle, launch, record and bind come
 * from AppCase. started() consumes one started intent per call, so a test expecting nothing
 * launched sees null.
 */
package net.valviria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** What the shell does, called on the Bridge that MainActivity registers as window.DQ. */
public class ShellTest extends AppCase {

  private Intent started() {
    // Each call removes the intent it returns, so consecutive calls see successive launches.
    return shadowOf(app).getNextStartedActivity();
  }

  @Test
  public void pageIsServedFromAssetsWithNothingOutsideWww() throws Exception {
    // The page is loaded from AssetHandler.ORIGIN and answered by the app's own WebViewClient.
    assertEquals(AssetHandler.ORIGIN, shadowOf(web).getLastLoadedUrl());
    WebResourceResponse page = shadowOf(web).getWebViewClient()
        .shouldInterceptRequest(web, Launch.get(AssetHandler.ORIGIN));
    assertEquals("text/html", page.getMimeType());
    assertTrue(Launch.read(page.getData()).contains("DQ.ready()"));
    WebResourceResponse font = shadowOf(web).getWebViewClient()
        .shouldInterceptRequest(web, Launch.get(AssetHandler.ORIGIN + "assets/Inter-Regular.ttf"));
    assertEquals("font/ttf", font.getMimeType());
    // A missing file and a path climbing out of the served folder with ".." both come back as 404.
    for (String path : new String[] {"missing.js", "assets/../../AndroidManifest.xml"}) {
      assertEquals(404, shadowOf(web).getWebViewClient()
          .shouldInterceptRequest(web, Launch.get(AssetHandler.ORIGIN + path)).getStatusCode());
    }
    // A null response lets the WebView load other origins itself rather than from assets.
    assertNull(shadowOf(web).getWebViewClient()
        .shouldInterceptRequest(web, Launch.get("https://example.org/")));
  }

  @Test
  public void getInfoDescribesTheApp() throws Exception {
    JSONObject info = new JSONObject(bridge.getInfo());
    assertEquals("1.0", info.getString("version"));
    assertEquals(35, info.getInt("sdk"));
    assertTrue(info.getBoolean("adhan"));
  }

  @Test
  public void getInsetsGivesEverySide() throws Exception {
    JSONObject insets = new JSONObject(bridge.getInsets());
    for (String side : new String[] {"top", "bottom", "left", "right"}) {
      assertTrue(insets.getInt(side) >= 0);
    }
  }

  @Test
  public void systemBarsKeepScreenOnOrientationAndTextScale() {
    int dark = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
    bridge.setSystemBars(false);
    // setSystemBars(false) sets APPEARANCE_LIGHT_STATUS_BARS and setSystemBars(true) clears it,
    // checked by masking the bar appearance.
    assertEquals(dark, act.getWindow().getInsetsController().getSystemBarsAppearance() & dark);
    bridge.setSystemBars(true);
    assertEquals(0, act.getWindow().getInsetsController().getSystemBarsAppearance() & dark);

    bridge.keepScreenOn(true);
    int keep = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    assertEquals(keep, act.getWindow().getAttributes().flags & keep);
    bridge.keepScreenOn(false);
    assertEquals(0, act.getWindow().getAttributes().flags & keep);

    bridge.setOrientation("landscape");
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());
    bridge.setOrientation("any");
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, act.getRequestedOrientation());

    // The fraction is dropped: 130.4 gives a text zoom of 130.
    bridge.setTextScale(130.4);
    assertEquals(130, web.getSettings().getTextZoom());
  }

  @Test
  public void routeIsKeptUntilReadyThenSentAtOnce() throws Exception {
    // The activity is torn down so that launch can start a fresh one carrying the route extra.
    controller.pause().stop().destroy();
    launch("/prayer");
    record();
    // Before ready() the route is held, so no route event reaches the page yet.
    idle();
    assertNull(event("route"));
    bridge.ready();
    assertEquals("/prayer", event("route").getString("route"));

    events.clear();
    controller.newIntent(new Intent(app, MainActivity.class).putExtra("route", "/read/2?a=255"));
    // Once the page is ready, a route arriving by new intent is sent at once, without another
    // ready().
    assertEquals("/read/2?a=255", event("route").getString("route"));

    events.clear();
    // After recreation and another ready(), the route already delivered is not sent again.
    controller.recreate();
    bind();
    record();
    bridge.ready();
    idle();
    assertNull(event("route"));
  }

  @Test
  public void eventsReachThePageAsNativeEvents() {
    controller.pause().stop().destroy();
    launch(null);
    NativeEvents.emit(Util.obj("type", "marks"));
    idle();
    // An emitted object becomes a 'native' CustomEvent with the object's JSON as detail.
    assertEquals("window.dispatchEvent(new CustomEvent('native',{detail:{\"type\":\"marks\"}}))",
        shadowOf(web).getLastEvaluatedJavascript());
  }

  @Test
  public void volumeKeysGoToThePageOnlyWhenAsked() throws Exception {
    KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
    // Until volumeKeys(true) is called, a volume key produces no page event.
    act.dispatchKeyEvent(up);
    assertNull(event("volumeKey"));
    bridge.volumeKeys(true);
    assertTrue(act.dispatchKeyEvent(up));
    // Key-up is consumed as well, but the reported key stays "up" here; only the later key-down of
    // VOLUME_DOWN reports "down".
    assertTrue(act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
    assertEquals("up", event("volumeKey").getString("key"));
    act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
    assertEquals("down", event("volumeKey").getString("key"));
  }

  @Test
  public void vibrateCapsLongCalls() {
    // A 9000 ms request is capped at 5000 ms.
    bridge.vibrate(9000);
    assertEquals(5000, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
  }

  @Test
  public void copyTextAndToast() {
    bridge.copyText("Al-Fatiha 1:1");
    assertEquals("Al-Fatiha 1:1", app.getSystemService(ClipboardManager.class)
        .getPrimaryClip().getItemAt(0).getText().toString());
    bridge.toast("Saved");
    assertEquals("Saved", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void shareSendsShortTextAsExtraAndLongTextAsFile() throws Exception {
    char[] limit = new char[100_000];
    Arrays.fill(limit, 'a');
    // Exactly 100,000 characters still go inline as EXTRA_TEXT.
    bridge.share(new String(limit));
    Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(100_000, send.getStringExtra(Intent.EXTRA_TEXT).length());

    // One character more moves the text into a file served by ShareProvider, with no EXTRA_TEXT;
    // the characters are ASCII, so 100,001 chars are 100,001 bytes.
    bridge.share(new String(limit) + "b");
    send = started().getParcelableExtra(Intent.EXTRA_INTENT);
    assertNull(send.getStringExtra(Intent.EXTRA_TEXT));
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals(ShareProvider.AUTHORITY, uri.getAuthority());
    File file = new File(ShareProvider.shareDir(app), uri.getLastPathSegment());
    assertEquals(100_001, file.length());
  }

  @Test
  public void shareImageWritesThePng() throws Exception {
    // The data URL is decoded and written as ayah.png, and the caption travels as EXTRA_TEXT.
    bridge.shareImage("data:image/png;base64,iVBORw0K", "caption");
    Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("image/png", send.getType());
    assertEquals("caption", send.getStringExtra(Intent.EXTRA_TEXT));
    byte[] png = Files.readAllBytes(new File(ShareProvider.shareDir(app), "ayah.png").toPath());
    assertEquals("\u0089PNG", new String(png, 0, 4, StandardCharsets.ISO_8859_1));
  }

  @Test
  public void openUrlOpensWebLinksAndRefusesLocalOrScriptSchemes() {
    bridge.openUrl("https://quran.example/2/255");
    Intent view = started();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://quran.example/2/255", view.getDataString());
    // Each of these fails the check, including a mixed-case scheme behind a leading space, so no
    // activity starts.
    for (String url : new String[] {" JavaScript:alert(1)", "file:///data/x", "content://x/y",
        "intent:#Intent;end", "data:text/html,x", "blob:x", "relative/path"}) {
      bridge.openUrl(url);
      assertNull(url, started());
    }
  }

  @Test
  public void openUrlWithNoAppToastsTheGivenMessage() {
    // checkActivities(true) makes starting an intent with no handling activity throw, as on a
    // device without a matching app.
    shadowOf(app).checkActivities(true);
    bridge.openUrl("mailto:someone@example.org", "No mail app");
    assertEquals("No mail app", ShadowToast.getTextOfLatestToast());
    // Without a message argument, the default text is toasted.
    bridge.openUrl("geo:0,0");
    assertEquals("No app can open this link", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void installedFilesAreListedMeasuredAndDeleted() throws Exception {
    File dir = new File(app.getFilesDir(), "audio/Reciter");
    dir.mkdirs();
    for (String n : new String[] {"001002.mp3", "001001.mp3"}) {
      try (FileOutputStream out = new FileOutputStream(new File(dir, n))) {
        out.write(new byte[100]);
      }
    }
    // The files were written in reverse order but are listed sorted.
    assertEquals("[\"001001.mp3\",\"001002.mp3\"]", bridge.listFiles("audio/Reciter"));
    assertEquals(200, bridge.pathSize("audio"));
    assertTrue(bridge.deletePath("audio/Reciter/001001.mp3"));
    // A null path measures the whole files directory, 100 bytes after the deletion.
    assertEquals(100, bridge.pathSize(null));
    // Deleting a directory removes its contents as well.
    assertTrue(bridge.deletePath("audio"));
    assertFalse(dir.exists());
  }

  @Test
  public void pathsThatLeaveTheFilesDirAreRefused() throws Exception {
    File root = app.getFilesDir();
    // An empty path resolves to the files directory itself, while null resolves to nothing.
    assertEquals(root, Util.resolve(root, ""));
    assertNull(Util.resolve(root, null));
    assertNull(Util.resolve(root, "../shared_prefs"));
    assertNull(Util.resolve(root, "audio/../../x"));
    // A leading slash stays inside the files directory rather than reaching the device root.
    assertEquals(new File(root, "etc").getCanonicalFile(), Util.resolve(root, "/etc"));
    assertEquals("[]", bridge.listFiles(".."));
    // The files directory itself cannot be deleted, neither as "" nor as "audio/..", which
    // resolves back to it.
    assertFalse(bridge.deletePath(""));
    assertFalse(bridge.deletePath("audio/.."));
    assertTrue(root.isDirectory());
  }

  @Test
  public void notificationPermissionIsAskedAndReported() throws Exception {
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertEquals("denied", bridge.notificationsPermission());
    bridge.requestNotificationsPermission();
    ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Result 0 is PERMISSION_GRANTED, and the result is reported to the page as a permission
    // event.
    act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});
    JSONObject ev = event("permission");
    assertEquals("notifications", ev.getString("name"));
    assertTrue(ev.getBoolean("granted"));
    assertEquals("granted", bridge.notificationsPermission());

    NotificationManager nm = app.getSystemService(NotificationManager.class);
    nm.createNotificationChannel(new NotificationChannel("prayer", "Prayer times",
        NotificationManager.IMPORTANCE_NONE));
    // With permission granted but the "prayer" channel at IMPORTANCE_NONE, the state reports
    // "prayerOff".
    assertEquals("prayerOff", bridge.notificationsPermission());
  }

  @Test
  public void locationPermissionIsAskedAndReported() throws Exception {
    assertEquals("denied", bridge.locationPermission());
    bridge.requestLocationPermission();
    ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
    assertTrue(Arrays.asList(asked.requestedPermissions)
        .contains(Manifest.permission.ACCESS_COARSE_LOCATION));
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    // One of the two results is denied, yet location counts as granted once coarse location is
    // held.
    act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, -1});
    assertEquals("location", event("permission").getString("name"));
    assertTrue(event("permission").getBoolean("granted"));
    assertEquals("granted", bridge.locationPermission());
  }

  @Test
  public void voiceSearchAsksTheRecogniserAndSendsWhatItHeard() throws Exception {
    // Nothing resolves the recognise intent yet, so voice is unavailable until a resolver is
    // registered.
    assertFalse(bridge.voiceAvailable());
    Intent recognise = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "com.example.voice";
    info.activityInfo.name = "Recognise";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(recognise, info);
    assertTrue(bridge.voiceAvailable());

    bridge.voiceSearch("{\"prompt\":\"Say a surah\"}");
    Intent asked = shadowOf(act).peekNextStartedActivityForResult().intent;
    assertEquals("ar-SA", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    ArrayList<String> heard = new ArrayList<>(Arrays.asList("yasin", "yaseen"));
    shadowOf(act).receiveResult(asked, android.app.Activity.RESULT_OK,
        new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
    // Only the first recognised string is sent to the page.
    assertEquals("yasin", event("voice").getString("text"));
  }

  @Test
  public void voiceSearchWithoutRecogniserSendsAnError() throws Exception {
    shadowOf(app).checkActivities(true);
    // A null options string is accepted, and with no recogniser the page gets an "unavailable"
    // error.
    bridge.voiceSearch(null);
    assertEquals("unavailable", event("voice").getString("error"));
  }

  @Test
  public void settingsScreensOpen() {
    bridge.openTtsSettings();
    assertEquals("com.android.settings.TTS_SETTINGS", started().getAction());
    bridge.openAppSettings();
    Intent details = started();
    assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
    assertEquals("package:net.valviria.app", details.getDataString());
  }

  @Test
  public void batteryStateNamesRestrictedAndStrictMakers() {
    // The plain default device reports "ok".
    assertEquals("ok", bridge.batteryState());
    ShadowBuild.setManufacturer("Xiaomi");
    // The Xiaomi manufacturer name is reported as "optimized" until the app is exempt from battery
    // optimization.
    assertEquals("optimized", bridge.batteryState());
    shadowOf(app.getSystemService(PowerManager.class))
        .setIgnoringBatteryOptimizations(app.getPackageName(), true);
    assertEquals("ok", bridge.batteryState());
    shadowOf(app.getSystemService(ActivityManager.class)).setBackgroundRestricted(true);
    // Background restriction outweighs the exemption, which is still set.
    assertEquals("restricted", bridge.batteryState());
  }

  @Test
  public void testNotificationIsPosted() {
    bridge.testNotification("Test", "It works");
    // The notification is looked up by tag "prayer" and by the id the shell uses.
    android.app.Notification n = shadowOf(app.getSystemService(NotificationManager.class))
        .getNotification("prayer", 424242);
    assertEquals("Test", n.extras.getString(android.app.Notification.EXTRA_TITLE));
    assertEquals("prayer", n.getChannelId());
  }
}
