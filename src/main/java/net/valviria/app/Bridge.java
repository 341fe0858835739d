package net.valviria.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The native surface the web page can call.
 *
 * <p>Every {@code @JavascriptInterface} method runs on a binder thread and can be
 * called by page script at any moment, so each one wraps its body in
 * {@code try/catch Throwable}: a bad argument or a failing system service costs
 * one bridge call and is logged through {@link #fail}, never the process.
 * File paths from the page always go through {@link Util#resolve}.
 */
final class Bridge {

  private static final String TAG = "DQBridge";

  /** Serializes prayer-alarm scheduling off the binder thread. */
  private static final java.util.concurrent.ExecutorService ALARMS =
      java.util.concurrent.Executors.newSingleThreadExecutor();

  /** Manufacturer/brand substrings, lowercase, of skins known for strict
   *  background killing; a match with battery optimization on reports "optimized". */
  private static final String[] STRICT_MAKERS = {
      "xiaomi", "redmi", "poco", "oppo", "realme", "oneplus", "vivo", "iqoo",
      "huawei", "honor", "samsung", "meizu", "asus", "tecno", "infinix",
      "itel", "nokia", "lenovo"};

  private final MainActivity act;
  private final Context app;

  /**
   * The application context is kept for system services and toasts. The activity is used only for
   * UI work and starting activities.
   */
  Bridge(MainActivity act) {
    this.act = act;
    this.app = act.getApplicationContext();
  }

  /** Run a side effect on the UI thread; binder threads must never touch
      WebView or Activity directly. Anything the task throws is logged and
      swallowed. */
  private void ui(Runnable r) {
    // runOnUiThread runs the task at once when already on the UI thread and posts it otherwise. A
    // task's failure is logged separately from the calling bridge method.
    act.runOnUiThread(() -> {
      try {
        r.run();
      } catch (Throwable t) {
        Log.e(TAG, "ui task failed", t);
      }
    });
  }

  private static void fail(String where, Throwable t) {
    Log.e(TAG, where + " failed", t);
  }

  @JavascriptInterface
  public String getInfo() {
    try {
      PackageManager pm = app.getPackageManager();
      PackageInfo pi = pm.getPackageInfo(app.getPackageName(), 0);
      String v = pi.versionName;
      // getLongVersionCode exists from API 28; older devices use the int versionCode.
      long vc = Build.VERSION.SDK_INT >= 28
          ? pi.getLongVersionCode() : pi.versionCode;
      return Util.obj(
          "version", v,
          "versionCode", vc,
          "sdk", Build.VERSION.SDK_INT,
          "device", Build.MODEL,
          "installer", installer(),
          "store", "web",
          "adhan", PrayerAlarms.adhanRes(app) != 0).toString();
    } catch (Throwable t) {
      fail("getInfo", t);
      return "{}";
    }
  }

  private String installer() {
    try {
      PackageManager pm = app.getPackageManager();
      // getInstallSourceInfo replaces getInstallerPackageName from API 30.
      String name = Build.VERSION.SDK_INT >= 30
          ? pm.getInstallSourceInfo(app.getPackageName()).getInstallingPackageName()
          : pm.getInstallerPackageName(app.getPackageName());
      // A null installer and any failure both become "", so the "installer" field is always a
      // string.
      return name == null ? "" : name;
    } catch (Throwable ignored) {
      return "";
    }
  }

  // ─── display / UI ───────────────────────────────────────────────────────

  @JavascriptInterface
  public String getInsets() {
    try {
      return act.insetsJson();
    } catch (Throwable t) {
      fail("getInsets", t);
      // The fallback is zero insets on every side, so the page lays out with no padding rather
      // than failing.
      return "{\"top\":0,\"bottom\":0,\"left\":0,\"right\":0}";
    }
  }

  @JavascriptInterface
  public void setSystemBars(boolean lightIcons) {
    try {
      ui(() -> act.setLightBarIcons(lightIcons));
    } catch (Throwable t) {
      fail("setSystemBars", t);
    }
  }

  @JavascriptInterface
  public void keepScreenOn(boolean on) {
    try {
      ui(() -> act.setKeepScreenOn(on));
    } catch (Throwable t) {
      fail("keepScreenOn", t);
    }
  }

  /** Page booted & rendered once. */
  @JavascriptInterface
  public void ready() {
    ui(act::pageReady);
  }

  @JavascriptInterface
  public void setOrientation(String mode) {
    try {
      ui(() -> act.setOrientation(mode));
    } catch (Throwable t) {
      fail("setOrientation", t);
    }
  }

  @JavascriptInterface
  public void setTextScale(double percent) {
    try {
      // The double from script is narrowed to float for the activity.
      ui(() -> act.setTextScale((float) percent));
    } catch (Throwable t) {
      fail("setTextScale", t);
    }
  }

  @JavascriptInterface
  public void volumeKeys(boolean consume) {
    try {
      ui(() -> act.setVolumeKeys(consume));
    } catch (Throwable t) {
      fail("volumeKeys", t);
    }
  }

  @JavascriptInterface
  public void vibrate(int ms) {
    try {
      Vibrator v;
      if (Build.VERSION.SDK_INT >= 31) {
        VibratorManager vm = app.getSystemService(VibratorManager.class);
        v = vm == null ? null : vm.getDefaultVibrator();
      } else {
        v = app.getSystemService(Vibrator.class);
      }
      if (v == null || !v.hasVibrator()) {
        return;
      }
      // calls of 15 ms or less are touch feedback and use the predefined
      // click where available; longer calls are a one-shot capped at 5 s
      boolean tap = ms <= 15;
      VibrationEffect effect;
      if (tap && Build.VERSION.SDK_INT >= 29) {
        effect = VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK);
      } else {
        // createOneShot rejects non-positive durations, so ms is clamped to 1..5000. For example,
        // 0 or -3 becomes 1 ms (below API 29, where taps also land here), and 9000 becomes 5000.
        effect = VibrationEffect.createOneShot(Math.max(1, Math.min(ms, 5000)), VibrationEffect.DEFAULT_AMPLITUDE);
      }
      // VibrationAttributes exist only from API 33; older devices vibrate without a usage.
      if (Build.VERSION.SDK_INT >= 33) {
        // touch usage for taps, media usage for longer vibrations
        v.vibrate(effect, VibrationAttributes.createForUsage(
            tap ? VibrationAttributes.USAGE_TOUCH : VibrationAttributes.USAGE_MEDIA));
      } else {
        v.vibrate(effect);
      }
    } catch (Throwable t) {
      fail("vibrate", t);
    }
  }

  // ─── clipboard / share / links ──────────────────────────────────────────

  @JavascriptInterface
  public void copyText(String text) {
    try {
      // A null text is copied as an empty string.
      String t = text == null ? "" : text;
      ui(() -> {
        ClipboardManager cm = app.getSystemService(ClipboardManager.class);
        if (cm != null) {
          cm.setPrimaryClip(ClipData.newPlainText("Daybreak Quran", t));
        }
      });
    } catch (Throwable t) {
      fail("copyText", t);
    }
  }

  @JavascriptInterface
  public void toast(String text) {
    try {
      String t = text == null ? "" : text;
      ui(() -> Toast.makeText(app, t, Toast.LENGTH_SHORT).show());
    } catch (Throwable t) {
      fail("toast", t);
    }
  }

  // texts longer than this are shared as a file instead of an intent extra
  private static final int SHARE_TEXT_MAX = 100_000;
  private static final String SHARE_FILE = "Daybreak Quran backup.txt";

  @JavascriptInterface
  public void share(String text) {
    try {
      String t = text == null ? "" : text;
      Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
      // The limit counts UTF-16 chars, not encoded bytes. Non-ASCII text can be larger than
      // 100,000 bytes once written as UTF-8.
      if (t.length() > SHARE_TEXT_MAX) {
        // a large text (such as a backup) goes out as EXTRA_STREAM through the
        // share provider rather than as a binder payload
        File dir = ShareProvider.shareDir(app);
        // The mkdirs result is checked only when the directory is missing. An existing directory
        // passes without creating anything.
        if (!dir.isDirectory() && !dir.mkdirs()) {
          throw new IllegalStateException("no share dir");
        }
        // every export overwrites the same file name
        try (FileOutputStream out = new FileOutputStream(new File(dir, SHARE_FILE))) {
          out.write(t.getBytes(StandardCharsets.UTF_8));
        }
        Uri uri = ShareProvider.uriFor(SHARE_FILE);
        // URI read grants apply to the intent's data and ClipData, not to extras. The stream URI
        // is therefore also set as ClipData on the next line so the receiving app can open it.
        send.putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        send.setClipData(ClipData.newRawUri(SHARE_FILE, uri));
      } else {
        send.putExtra(Intent.EXTRA_TEXT, t);
      }
      // The chooser carries the read grant too, so the target picked through it inherits access to
      // the shared file.
      Intent chooser = Intent.createChooser(send, null).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      ui(() -> act.startActivity(chooser));
    } catch (Throwable t) {
      fail("share", t);
    }
  }

  /**
   * System-share an ayah image rendered in JS, with an optional caption. The
   * PNG is decoded here, written to the share directory, and streamed out
   * through the share provider.
   *
   * @param dataUrl a data URL or plain base64 PNG.
   */
  @JavascriptInterface
  public void shareImage(String dataUrl, String text) {
    try {
      String url = dataUrl == null ? "" : dataUrl;
      int comma = url.indexOf(',');
      // "data:image/png;base64,AAAA" decodes only the part after the first comma. Anything that
      // does not start with "data:" is decoded whole. Invalid base64 throws from Base64.decode and
      // is logged by the catch below.
      String b64 = url.startsWith("data:") && comma > 0 ? url.substring(comma + 1) : url;
      byte[] png = Base64.decode(b64, Base64.DEFAULT);
      File dir = ShareProvider.shareDir(app);
      if (!dir.isDirectory() && !dir.mkdirs()) {
        throw new IllegalStateException("no share dir");
      }
      // each share overwrites the previous image
      File out = new File(dir, "ayah.png");
      try (FileOutputStream fos = new FileOutputStream(out)) {
        fos.write(png);
      }
      Uri uri = ShareProvider.uriFor("ayah.png");
      Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
          .putExtra(Intent.EXTRA_STREAM, uri)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // The caption is added only when it is non-empty.
      if (text != null && !text.isEmpty()) {
        send.putExtra(Intent.EXTRA_TEXT, text);
      }
      send.setClipData(ClipData.newRawUri("ayah.png", uri));
      Intent launch = Intent.createChooser(send, null)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      ui(() -> act.startActivity(launch));
    } catch (Throwable t) {
      fail("shareImage", t);
    }
  }

  /** Share a recitation; the request is handled by {@link ShareAudio}. */
  @JavascriptInterface
  public void shareAudio(String reqJson) {
    try {
      ShareAudio.start(act, reqJson);
    } catch (Throwable t) {
      fail("shareAudio", t);
    }
  }

  /** Share a video; the request is handled by {@link ShareVideo}. */
  @JavascriptInterface
  public void shareVideo(String path) {
    try {
      ShareVideo.start(act, path);
    } catch (Throwable t) {
      fail("shareVideo", t);
    }
  }

  @JavascriptInterface
  public void openUrl(String url) {
    openUrl(url, null);
  }

  /**
   * Open a link in an external app. Schemes that could reach local content or
   * run script are refused.
   */
  @JavascriptInterface
  public void openUrl(String url, String failMsg) {
    if (url == null) {
      return;
    }
    try {
      // The trim matters because Uri.parse keeps leading whitespace in the scheme. Without it, "
      // javascript:..." would parse to the scheme " javascript", miss every refused case and be
      // opened.
      Uri uri = Uri.parse(url.trim());
      // Lowercasing with Locale.ROOT makes "JavaScript:" and "FILE:" hit the refusal cases below.
      // A default-locale lowercase could turn "FILE" into a dotless-i string under a Turkish
      // locale, and that string would not match "file".
      String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(java.util.Locale.ROOT) : "";
      switch (scheme) {
        case "intent":
        // An empty scheme covers relative or scheme-less strings, which have nothing to open
        // externally.
        case "":
        case "blob":
        case "data":
        case "file":
        case "javascript":
        case "content":
          Log.w(TAG, "openUrl refused: " + url);
          return;
        default:
          break;
      }
      Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ui(() -> {
        try {
          act.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
          // The toast uses the page's message when one is given, else a built-in one.
          Toast.makeText(app,
              failMsg == null || failMsg.isEmpty() ? "No app can open this link" : failMsg,
              Toast.LENGTH_SHORT).show();
        }
      });
    } catch (Throwable t) {
      fail("openUrl", t);
    }
  }

  // ─── playback (handled by AudioService) ─────────────────────────────────

  @JavascriptInterface
  public void audioLoad(String jsonArray) {
    // A null list is ignored rather than passed to the service.
    if (jsonArray == null) {
      return;
    }
    try {
      AudioService.load(app, jsonArray);
    } catch (Throwable t) {
      fail("audioLoad", t);
    }
  }

  @JavascriptInterface
  public void audioPlay() {
    try {
      AudioService.control("net.valviria.app.audio.PLAY");
    } catch (Throwable t) {
      fail("audioPlay", t);
    }
  }

  @JavascriptInterface
  public void audioPause() {
    try {
      AudioService.control("net.valviria.app.audio.PAUSE");
    } catch (Throwable t) {
      fail("audioPause", t);
    }
  }

  @JavascriptInterface
  public void audioToggle() {
    try {
      AudioService.control("net.valviria.app.audio.TOGGLE");
    } catch (Throwable t) {
      fail("audioToggle", t);
    }
  }

  @JavascriptInterface
  public void audioStop() {
    try {
      AudioService.control("net.valviria.app.audio.STOP");
    } catch (Throwable t) {
      fail("audioStop", t);
    }
  }

  @JavascriptInterface
  public void audioNext() {
    try {
      AudioService.control("net.valviria.app.audio.NEXT");
    } catch (Throwable t) {
      fail("audioNext", t);
    }
  }

  @JavascriptInterface
  public void audioPrev() {
    try {
      AudioService.control("net.valviria.app.audio.PREV");
    } catch (Throwable t) {
      fail("audioPrev", t);
    }
  }

  @JavascriptInterface
  public void audioSeekItem(int idx) {
    try {
      AudioService.seekItem(idx);
    } catch (Throwable t) {
      fail("audioSeekItem", t);
    }
  }

  @JavascriptInterface
  public void audioSetOptions(String json) {
    if (json == null) {
      return;
    }
    try {
      AudioService.setOptions(json);
    } catch (Throwable t) {
      fail("audioSetOptions", t);
    }
  }

  @JavascriptInterface
  public String audioState() {
    try {
      return AudioService.state();
    } catch (Throwable t) {
      fail("audioState", t);
      // On failure the page sees an idle player.
      return "{\"state\":\"idle\"}";
    }
  }

  // ─── downloads ──────────────────────────────────────────────────────────

  /**
   * Start one download described by {@code spec} (JSON); see {@link Downloader}.
   * If starting fails, an error event of {@code type:"download"} is emitted.
   */
  @JavascriptInterface
  public void downloadStart(String spec) {
    try {
      Downloader.start(app, spec);
    } catch (Throwable t) {
      fail("downloadStart", t);
      // report the failure so the page is not left waiting for progress
      String id = null;
      // This parse has its own catch because a malformed spec must not stop the error event from
      // being emitted.
      try {
        // The id is recovered only for the error event. If spec is null or unparsable, or has no
        // "id", the event goes out with a null id.
        id = new JSONObject(spec).optString("id", null);
      } catch (Throwable ignored) {
      }
      NativeEvents.emit(Util.obj("type", "download", "id", id,
          "done", 0, "total", 0, "state", "error", "error", String.valueOf(t.getMessage())));
    }
  }

  @JavascriptInterface
  public void downloadCancel(String id) {
    try {
      Downloader.cancel(id);
    } catch (Throwable t) {
      fail("downloadCancel", t);
    }
  }

  // ─── installed-files manager ────────────────────────────────────────────

  @JavascriptInterface
  public String listFiles(String relDir) {
    try {
      // A null relDir is treated as "", i.e. whatever Util.resolve makes of an empty path under
      // the files dir.
      return Util.listNames(Util.resolve(app.getFilesDir(), relDir == null ? "" : relDir));
    } catch (Throwable t) {
      fail("listFiles", t);
      return "[]";
    }
  }

  @JavascriptInterface
  public boolean deletePath(String relPath) {
    if (relPath == null) {
      return false;
    }
    try {
      File root = app.getFilesDir();
      File target = Util.resolve(root, relPath);
      // refuse to delete the whole files dir
      if (target == null || target.getCanonicalPath().equals(root.getCanonicalPath())) {
        return false;
      }
      return Util.deleteRecursive(target);
    } catch (Throwable t) {
      fail("deletePath", t);
      return false;
    }
  }

  @JavascriptInterface
  public long pathSize(String relPath) {
    try {
      // A null relPath is measured the same way as an empty one. Failures report 0 bytes.
      return Util.sizeRecursive(Util.resolve(app.getFilesDir(), relPath == null ? "" : relPath));
    } catch (Throwable t) {
      fail("pathSize", t);
      return 0L;
    }
  }

  // ─── notifications, adhan, and platform capabilities ────────────────────

  /**
   * "denied" without notification permission, "prayerOff" when the prayer
   * channel is off, otherwise "granted".
   */
  @JavascriptInterface
  public String notificationsPermission() {
    try {
      // The permission is checked first. Without it the answer is "denied" whatever the channel
      // state.
      if (!act.notificationsGranted()) return "denied";
      return act.prayerChannelOff() ? "prayerOff" : "granted";
    } catch (Throwable t) {
      fail("notificationsPermission", t);
      return "denied";
    }
  }

  /** True when the "adhan" channel exists but is below default importance. */
  @JavascriptInterface
  public boolean adhanOff() {
    try {
      NotificationManager nm = app.getSystemService(NotificationManager.class);
      NotificationChannel ch = nm == null ? null : nm.getNotificationChannel("adhan");
      // This reports false when notifications are disabled for the whole app. That state belongs
      // to notificationsPermission(), so the adhan channel is only flagged when it alone is turned
      // down.
      return ch != null && nm.areNotificationsEnabled() && ch.getImportance() < NotificationManager.IMPORTANCE_DEFAULT;
    } catch (Throwable t) {
      fail("adhanOff", t);
      return false;
    }
  }

  @JavascriptInterface
  public void openAdhanSettings() {
    try {
      // make sure the "adhan" channel exists before opening its settings
      PrayerAlarms.ensureChannels(app);
      Intent i = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, app.getPackageName())
          .putExtra(Settings.EXTRA_CHANNEL_ID, "adhan");
      ui(() -> {
        try {
          act.startActivity(i);
        } catch (android.content.ActivityNotFoundException e) {
          // no channel screen: fall back to the app's notification settings
          act.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
              .putExtra(Settings.EXTRA_APP_PACKAGE, app.getPackageName()));
        }
      });
    } catch (Throwable t) {
      fail("openAdhanSettings", t);
    }
  }

  @JavascriptInterface
  public void requestNotificationsPermission() {
    try {
      ui(act::requestNotifications);
    } catch (Throwable t) {
      fail("requestNotificationsPermission", t);
    }
  }

  @JavascriptInterface
  public boolean exactAlarmsAllowed() {
    try {
      return PrayerAlarms.exactAllowed(app);
    } catch (Throwable t) {
      fail("exactAlarmsAllowed", t);
      return false;
    }
  }

  @JavascriptInterface
  public boolean dndAllowed() {
    try {
      return PrayerAlarms.dndAllowed(app);
    } catch (Throwable t) {
      fail("dndAllowed", t);
      return false;
    }
  }

  @JavascriptInterface
  public void openDndSettings() {
    try {
      Intent i = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
      ui(() -> {
        try {
          act.startActivity(i);
        } catch (android.content.ActivityNotFoundException e) {
          // With no policy-access screen, the failure is only logged.
          fail("openDndSettings", e);
        }
      });
    } catch (Throwable t) {
      fail("openDndSettings", t);
    }
  }

  @JavascriptInterface
  public void ttsCheck(String langsJson) {
    try {
      org.json.JSONArray arr = new org.json.JSONArray(langsJson);
      String[] tags = new String[arr.length()];
      for (int i = 0; i < tags.length; i++) {
        // A non-string entry is coerced to its string form, and a null or missing one becomes "".
        // This keeps tags the same length as the array.
        tags[i] = arr.optString(i, "");
      }
      // The JSON is parsed on the binder thread; only the Speech.check call is moved to the UI
      // thread.
      ui(() -> Speech.check(app, tags));
    } catch (Throwable t) {
      fail("ttsCheck", t);
    }
  }

  /** Is there an activity that handles speech recognition? */
  @JavascriptInterface
  public boolean voiceAvailable() {
    try {
      return !app.getPackageManager()
          .queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0)
          .isEmpty();
    } catch (Throwable t) {
      fail("voiceAvailable", t);
      return false;
    }
  }

  /** Start voice search with the page's language (default "ar-SA") and prompt. */
  @JavascriptInterface
  public void voiceSearch(String reqJson) {
    JSONObject req;
    try {
      // A null or malformed reqJson falls back to an empty object, so the defaults below apply.
      req = new JSONObject(reqJson);
    } catch (Exception e) {
      req = new JSONObject();
    }
    String lang = req.optString("lang", "ar-SA");
    String prompt = req.optString("prompt", "");
    ui(() -> act.listen(lang, prompt));
  }

  /** Open the system TTS settings; a missing screen is only logged. */
  @JavascriptInterface
  public void openTtsSettings() {
    ui(() -> {
      try {
        act.startActivity(new Intent("com.android.settings.TTS_SETTINGS")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      } catch (android.content.ActivityNotFoundException e) {
        fail("openTtsSettings", e);
      }
    });
  }

  @JavascriptInterface
  public void openExactAlarmSettings() {
    try {
      // The exact-alarm request screen exists only from API 31. Below that, nothing is opened.
      if (Build.VERSION.SDK_INT < 31) {
        return;
      }
      Intent i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
          Uri.parse("package:" + app.getPackageName()));
      ui(() -> {
        try {
          act.startActivity(i);
        } catch (android.content.ActivityNotFoundException e) {
          // no exact-alarm screen: fall back to the app details screen
          act.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
              Uri.parse("package:" + app.getPackageName())));
        }
      });
    } catch (Throwable t) {
      fail("openExactAlarmSettings", t);
    }
  }

  /** "restricted" when background use is restricted, "optimized" when battery
      optimization is on for a known strict maker, otherwise "ok". */
  @JavascriptInterface
  public String batteryState() {
    try {
      android.app.ActivityManager am = app.getSystemService(android.app.ActivityManager.class);
      // isBackgroundRestricted exists only from API 28; older devices skip straight to the
      // battery-optimization check.
      if (Build.VERSION.SDK_INT >= 28 && am != null && am.isBackgroundRestricted()) {
        return "restricted";
      }
      PowerManager pm = app.getSystemService(PowerManager.class);
      if (pm != null && !pm.isIgnoringBatteryOptimizations(app.getPackageName())) {
        // Manufacturer and brand are joined so that a match in either counts. Substring matching
        // lets sub-brands like "redmi" or "poco" match even when only one field names them.
        String maker = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(java.util.Locale.ROOT);
        for (String s : STRICT_MAKERS) {
          if (maker.contains(s)) {
            return "optimized";
          }
        }
      }
      return "ok";
    } catch (Throwable t) {
      fail("batteryState", t);
      // When the checks themselves fail, the page is told "ok" rather than prompted for settings.
      return "ok";
    }
  }

  @JavascriptInterface
  public void openAppSettings() {
    try {
      Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:" + app.getPackageName()));
      ui(() -> act.startActivity(i));
    } catch (Throwable t) {
      fail("openAppSettings", t);
    }
  }

  /**
   * Replace every scheduled prayer alarm with the given set, on the
   * single alarm thread rather than the binder thread.
   */
  @JavascriptInterface
  public void schedulePrayerAlarms(String json) {
    try {
      ALARMS.execute(() -> {
        try {
          // Channels are ensured before scheduling so the alarms have their channels to post to.
          PrayerAlarms.ensureChannels(app);
          PrayerAlarms.replaceAll(app, json);
        } catch (Throwable t) {
          fail("schedulePrayerAlarms", t);
        }
      });
    } catch (Throwable t) {
      fail("schedulePrayerAlarms", t);
    }
  }

  /**
   * Store the library sent by the page and notify the audio service when it
   * actually changed.
   */
  @JavascriptInterface
  public void carSync(String json) {
    try {
      // carChanged() runs only when setSync reports a change, so resending the same library does
      // not notify the audio service.
      if (json != null && CarLibrary.setSync(app, json)) {
        AudioService.carChanged();
      }
    } catch (Throwable t) {
      fail("carSync", t);
    }
  }

  /** Take the last pending request from {@link CarLibrary}, or null. */
  @JavascriptInterface
  public String carTake() {
    try {
      return CarLibrary.takeLast(app);
    } catch (Throwable t) {
      fail("carTake", t);
      // On failure the result is null, the same as having nothing pending.
      return null;
    }
  }

  /** Take the recorded prayer-alarm marks as a JSON array. */
  @JavascriptInterface
  public String takeMarks() {
    try {
      return PrayerAlarms.takeMarks(app);
    } catch (Throwable t) {
      fail("takeMarks", t);
      return "[]";
    }
  }

  /** Does the launcher support pinning app widgets? */
  @JavascriptInterface
  public boolean canPinWidget() {
    try {
      AppWidgetManager awm = AppWidgetManager.getInstance(app);
      return awm != null && awm.isRequestPinAppWidgetSupported();
    } catch (Throwable t) {
      fail("canPinWidget", t);
      return false;
    }
  }

  /**
   * Ask the launcher to pin the prayer widget, without a callback. true means
   * the request was accepted, not that the widget is pinned.
   */
  @JavascriptInterface
  public boolean pinWidget() {
    try {
      AppWidgetManager awm = AppWidgetManager.getInstance(app);
      // When pinning is unsupported, this returns false without calling requestPinAppWidget.
      return awm != null && awm.isRequestPinAppWidgetSupported()
          && awm.requestPinAppWidget(new ComponentName(app, PrayerWidget.class), null, null);
    } catch (Throwable t) {
      fail("pinWidget", t);
      return false;
    }
  }

  /** Store the data the prayer widget displays. */
  @JavascriptInterface
  public void setWidgetData(String json) {
    try {
      PrayerWidget.save(app, json);
    } catch (Throwable t) {
      fail("setWidgetData", t);
    }
  }

  /** Ask the launcher to pin the verse widget; false when pinning is unsupported. */
  @JavascriptInterface
  public boolean pinVerseWidget() {
    try {
      AppWidgetManager awm = AppWidgetManager.getInstance(app);
      return awm != null && awm.isRequestPinAppWidgetSupported()
          && awm.requestPinAppWidget(new ComponentName(app, VerseWidget.class), null, null);
    } catch (Throwable t) {
      fail("pinVerseWidget", t);
      return false;
    }
  }

  /** Store the content the verse widget displays. */
  @JavascriptInterface
  public void setVerseWidget(String json) {
    try {
      VerseWidget.save(app, json);
    } catch (Throwable t) {
      fail("setVerseWidget", t);
    }
  }

  /** Post a test notification on the "default" channel. */
  @JavascriptInterface
  public void testNotification(String title, String body) {
    try {
      PrayerAlarms.show(app, 424242L, title, body, "default", null, null);
    } catch (Throwable t) {
      fail("testNotification", t);
    }
  }

  @JavascriptInterface
  public void requestLocationPermission() {
    try {
      ui(act::requestLocation);
    } catch (Throwable t) {
      fail("requestLocationPermission", t);
    }
  }

  @JavascriptInterface
  public String locationPermission() {
    try {
      // Either coarse or fine location counts as granted.
      if (app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
              == PackageManager.PERMISSION_GRANTED
          || app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
              == PackageManager.PERMISSION_GRANTED) {
        return "granted";
      }
      return "denied";
    } catch (Throwable t) {
      fail("locationPermission", t);
      return "denied";
    }
  }

}
