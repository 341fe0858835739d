package net.valviria.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

final class PrayerAlarms {
  static final String ACTION_ALARM = "net.valviria.app.PRAYER_ALARM";
  static final String EXTRA_ROUTE = "route";
  static final String ACTION_PRAYED = "net.valviria.app.PRAYED";
  static final String ACTION_RING_AGAIN = "net.valviria.app.RING_AGAIN";
  static final String ACTION_STOP = "net.valviria.app.STOP_ADHAN";
  private static final String TAG = "DQAlarms";
  static final String CH_PRAYER = "prayer";
  static final String CH_SILENT = "prayer_silent";
  static final String CH_REMINDER = "reminder";
  static final String CH_LOUD = "prayer_loud";
  static final String CH_ADHAN = "adhan";
  private static final String CH_ADHAN_OLD = "prayer_adhan";
  static final String SOUND_ALARM = "alarm";

  private static final String PREFS = "dq_prayer_alarms";
  private static final String KEY_LIST = "list";

  private PrayerAlarms() {}

  /** Can exact alarms be set on this device? */
  static boolean exactAllowed(Context ctx) {
    // Before API 31, exact alarms need no special access.
    if (Build.VERSION.SDK_INT < 31) return true;
    AlarmManager am = ctx.getSystemService(AlarmManager.class);
    return am != null && am.canScheduleExactAlarms();
  }

  /**
   * Replace every pending alarm with the entries of the given JSON
   * array. Cancels the old ones first, so no stale alarm stays behind.
   */
  synchronized static void replaceAll(Context ctx, String json) throws Exception {
    // Parsing comes first, so malformed JSON throws while the current alarms and list are
    // untouched. Null or blank input clears every alarm.
    JSONArray list = new JSONArray(json == null || json.trim().isEmpty() ? "[]" : json);
    // Must run before the list is overwritten, since cancelStored finds the old PendingIntents
    // through the stored list.
    cancelStored(ctx);
    prefs(ctx).edit().putString(KEY_LIST, list.toString()).apply();
    scheduleStored(ctx);
  }

  /** Set (or re-set) every stored alarm that is still ahead. */
  synchronized static void scheduleStored(Context ctx) {
    JSONArray list = stored(ctx);
    AlarmManager am = ctx.getSystemService(AlarmManager.class);
    if (am == null) return;
    boolean exact = exactAllowed(ctx);
    long now = System.currentTimeMillis();
    int set = 0;
    for (int i = 0; i < list.length(); i++) {
      JSONObject it = list.optJSONObject(i);
      if (it == null) continue;
      long at = it.optLong("at", 0);
      // Past entries, and entries without "at" (read as 0), are skipped rather than fired late.
      if (at <= now) continue;
      PendingIntent pi = alarmIntent(ctx, it, PendingIntent.FLAG_UPDATE_CURRENT);
      // Exact while idle where allowed; otherwise inexact while idle.
      try {
        if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
      } catch (SecurityException e) {
        // Lost the permission between the check and the call.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
      }
      set++;
    }
    Log.i(TAG, "scheduled " + set + " prayer alarm(s), exact=" + exact);
  }

  private static void cancelStored(Context ctx) {
    AlarmManager am = ctx.getSystemService(AlarmManager.class);
    if (am == null) return;
    JSONArray list = stored(ctx);
    for (int i = 0; i < list.length(); i++) {
      JSONObject it = list.optJSONObject(i);
      if (it == null) continue;
      PendingIntent pi = alarmIntent(ctx, it, PendingIntent.FLAG_NO_CREATE);
      // FLAG_NO_CREATE gives null when no such alarm is pending. pi.cancel() also invalidates the
      // PendingIntent itself.
      if (pi != null) { am.cancel(pi); pi.cancel(); }
    }
  }

  /** The intent alarm and cancel must build identically. */
  private static PendingIntent alarmIntent(Context ctx, JSONObject it, int flag) {
    // Cancelling matches on action, data, component and request code, not extras, so the id in the
    // data URI is what finds an alarm again. Entries without "id" all become 0 and share one
    // PendingIntent, so only the last one scheduled stays.
    long id = it.optLong("id", 0);
    Intent i = new Intent(ctx, AlarmReceiver.class)
      .setAction(ACTION_ALARM)
      .setData(Uri.parse("dq-alarm://prayer/" + id))
      .putExtra("id", id)
      .putExtra("title", Util.str(it, "title"))
      .putExtra("body", Util.str(it, "body"))
      .putExtra("sound", Util.str(it, "sound"))
      .putExtra("channel", Util.str(it, "channel"))
      .putExtra("route", Util.str(it, "route"))
      .putExtra("mark", Util.str(it, "mark"))
      .putExtra("day", Util.str(it, "day"))
      .putExtra("markLabel", Util.str(it, "markLabel"))
      .putExtra("silence", Util.str(it, "silence"))
      .putExtra("until", it.optLong("until", 0))
      .putExtra("actionLabel", Util.str(it, "actionLabel"));
    // The request code is the id cast to int. Ids that collide after the cast still differ by the
    // data URI.
    return PendingIntent.getBroadcast(ctx, (int) id, i, flag | PendingIntent.FLAG_IMMUTABLE);
  }

  private static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private static JSONArray stored(Context ctx) {
    try {
      // An unreadable stored list counts as empty, so nothing is scheduled or cancelled from it.
      return new JSONArray(prefs(ctx).getString(KEY_LIST, "[]"));
    } catch (Exception e) {
      return new JSONArray();
    }
  }

  // Switching the ringer to silent needs Do Not Disturb access, so
  // silent mode is used only when granted, and vibrate otherwise.
  static boolean dndAllowed(Context ctx) {
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    return nm != null && nm.isNotificationPolicyAccessGranted();
  }

  private static final String KEY_QUIET = "quiet";
  private static final String KEY_MARKS = "marks";

  /** The saved quiet state, or null when there is none or it cannot be read. */
  private static JSONObject quiet(Context ctx) {
    try {
      String s = prefs(ctx).getString(KEY_QUIET, null);
      if (s == null) return null;
      return new JSONObject(s);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Turn the ringer down until 'until', remember the mode that was set,
   * schedule the ring-again alarm and show a notice with a "ring now"
   * action.
   */
  synchronized static void silence(Context ctx, String request, long until,
                                   String notice, String detail, String actionLabel) {
    AudioManager am = ctx.getSystemService(AudioManager.class);
    long now = System.currentTimeMillis();
    if (am == null || until <= now) return;
    try {
      JSONObject q = quiet(ctx);
      // A saved state the user has changed since is not ours any more.
      if (q != null && changed(ctx, am, q)) q = null;
      if (q == null) {
        // Only a phone in normal ringer mode is turned down.
        if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return;
        int mode = "silent".equals(request) && dndAllowed(ctx)
          ? AudioManager.RINGER_MODE_SILENT
          : AudioManager.RINGER_MODE_VIBRATE;
        try { am.setRingerMode(mode); }
        catch (SecurityException e) {
          // Silent was refused; fall back to vibrate.
          if (mode == AudioManager.RINGER_MODE_VIBRATE) return;
          am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        }
        // A mode still normal after the call means nothing changed; no state is saved, so there is
        // nothing to restore.
        if (am.getRingerMode()
            == AudioManager.RINGER_MODE_NORMAL) {
          Log.w(TAG, "ringer change ignored");
          return;
        }
        // Remember the mode and interruption filter we left, so a later
        // change by the user is not undone.
        q = new JSONObject()
          .put("mode", am.getRingerMode())
          .put("zen", zen(ctx));
      }
      // Overlapping requests extend the window and never shorten it: a saved until of 13:30 and a
      // new one of 13:10 keep 13:30.
      long finish = Math.max(until, q.optLong("until", 0));
      q.put("until", finish);
      prefs(ctx).edit().putString(KEY_QUIET, q.toString()).apply();
      // The ring-again PendingIntent is always the same one, so this replaces any earlier
      // ring-again alarm.
      scheduleRingAgain(ctx, finish);
      Log.i(TAG, "ringer off until " + finish + " mode=" + q.optInt("mode"));
      ensureChannels(ctx);
      // The notice removes itself when the window ends (finish - now), even if the ring-again
      // broadcast comes late.
      Notification.Builder n = new Notification.Builder(ctx, CH_SILENT)
        .setSmallIcon(R.drawable.ic_stat_notify)
        .setColor(0xFF0E5A47)
        .setContentTitle(notice != null ? notice : "Ringer off")
        .setCategory(Notification.CATEGORY_STATUS)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .setTimeoutAfter(finish - now)
        .addAction(new Notification.Action.Builder(null,
          actionLabel != null && !actionLabel.isEmpty() ? actionLabel : "Ring now",
          ringAgainIntent(ctx, PendingIntent.FLAG_UPDATE_CURRENT)).build());
      if (detail != null && !detail.isEmpty()) n.setContentText(detail);
      NotificationManager nm = ctx.getSystemService(NotificationManager.class);
      // Fixed tag and id; ringAgain cancels the notice by them.
      if (nm != null) nm.notify("quiet", 1, n.build());
    } catch (Throwable th) {
      Log.e(TAG, "cannot turn the ringer off", th);
    }
  }

  private static PendingIntent ringAgainIntent(Context ctx, int flag) {
    return PendingIntent.getBroadcast(ctx, 2,
      new Intent(ctx, AlarmReceiver.class).setAction(ACTION_RING_AGAIN)
        .setData(Uri.parse("dq-ring://again")),
      flag | PendingIntent.FLAG_IMMUTABLE);
  }

  private static void scheduleRingAgain(Context ctx, long at) {
    AlarmManager am = ctx.getSystemService(AlarmManager.class);
    if (am == null) return;
    PendingIntent pi = ringAgainIntent(ctx, PendingIntent.FLAG_UPDATE_CURRENT);
    try {
      if (exactAllowed(ctx)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
      else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    } catch (SecurityException e) {
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    }
  }

  /**
   * Restore the ringer through QuietService where it is needed and a
   * quiet state is saved; otherwise restore it directly.
   */
  static void ringAgainSoon(Context ctx) {
    if (QuietService.NEEDED && quiet(ctx) != null)
      QuietService.start(ctx, "ring", null);
    else ringAgain(ctx);
  }

  synchronized static void ringAgain(Context ctx) {
    JSONObject q = quiet(ctx);
    // Even malformed state must not block ringing again.
    prefs(ctx).edit().remove(KEY_QUIET).apply();
    AlarmManager am = ctx.getSystemService(AlarmManager.class);
    PendingIntent pi = ringAgainIntent(ctx, PendingIntent.FLAG_NO_CREATE);
    if (am != null && pi != null) am.cancel(pi);
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    if (nm != null) nm.cancel("quiet", 1);
    // Leave the ringer alone if the user changed it in the meantime.
    AudioManager audio = ctx.getSystemService(AudioManager.class);
    // No saved state means this class did not turn the ringer down, so the mode is left as is. The
    // alarm and notice are still cleared above.
    if (q == null) return;
    if (audio == null || changed(ctx, audio, q)) return;
    try {
      // Always back to normal, since silence only acts on a phone in normal mode.
      audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
      Log.i(TAG, "ringer back on");
    } catch (Throwable th) {
      Log.e(TAG, "cannot turn the ringer back on", th);
    }
  }

  private static int zen(Context ctx) {
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    // 0 when there is no notification manager.
    return nm != null ? nm.getCurrentInterruptionFilter() : 0;
  }

  private static boolean changed(Context ctx, AudioManager am, JSONObject q) {
    // A mode that differs from the saved one means the user changed it.
    if (am.getRingerMode() != q.optInt("mode")) return true;
    // For silent, a changed interruption filter counts as a change too. State without "zen" is
    // judged by mode alone.
    return q.optInt("mode") == AudioManager.RINGER_MODE_SILENT
      && q.has("zen") && zen(ctx) != q.optInt("zen");
  }

  /** Restore the ringer if the saved quiet window is over. */
  static void ringAgainIfDue(Context ctx, boolean service) {
    JSONObject q = quiet(ctx);
    if (q != null && q.optLong("until", 0) <= System.currentTimeMillis()) {
      // Inside the service this restores directly; ringAgainSoon could start QuietService again.
      if (service) ringAgain(ctx);
      else ringAgainSoon(ctx);
    }
  }

  /**
   * After boot, restore the ringer if the quiet window is over, or
   * re-arm the ring-again alarm otherwise.
   */
  static void ringAgainAfterBoot(Context ctx) {
    JSONObject q = quiet(ctx);
    if (q == null) return;
    long until = q.optLong("until", 0);
    // Alarms do not survive a reboot, so a window still running gets its ring-again alarm set
    // anew.
    if (until <= System.currentTimeMillis()) ringAgainSoon(ctx);
    else scheduleRingAgain(ctx, until);
  }

  // Cap on the stored marks; the oldest are dropped first.
  private static final int MAX_MARKS = 200;

  synchronized static void addMark(Context ctx, String day, String p) {
    try {
      JSONArray a = new JSONArray(prefs(ctx).getString(KEY_MARKS, "[]"));
      while (a.length() >= MAX_MARKS) a.remove(0);
      a.put(new JSONObject()
        .put("day", day).put("prayer", p)
        .put("at", System.currentTimeMillis()));
      prefs(ctx).edit().putString(KEY_MARKS, a.toString()).apply();
    } catch (Exception error) {
      Log.w(TAG, "cannot keep mark", error);
    }
  }

  synchronized static String takeMarks(Context ctx) {
    // Read and clear happen under one lock, so no addMark can land between them and be lost.
    // Returns "[]" when nothing is stored.
    String out = prefs(ctx).getString(KEY_MARKS, "[]");
    prefs(ctx).edit().remove(KEY_MARKS).apply();
    return out;
  }

  /**
   * Create the channels that do not exist yet and delete the old
   * adhan channel.
   */
  static void ensureChannels(Context ctx) {
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    if (nm == null) return;
    // Only missing channels are created, so settings the user changed on existing channels are
    // kept.
    if (nm.getNotificationChannel(CH_PRAYER) == null) {
      // Keeps the default sound.
      NotificationChannel c = new NotificationChannel(CH_PRAYER, "Prayer times",
        NotificationManager.IMPORTANCE_HIGH);
      c.setDescription("Reminder at each prayer time");
      c.enableVibration(true);
      c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      nm.createNotificationChannel(c);
    }
    if (nm.getNotificationChannel(CH_SILENT) == null) {
      NotificationChannel c = new NotificationChannel(CH_SILENT, "Prayer times (silent)",
        NotificationManager.IMPORTANCE_DEFAULT);
      c.setDescription("Prayer time reminders without sound");
      c.setSound(null, null);
      c.enableVibration(false);
      c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      nm.createNotificationChannel(c);
    }
    if (nm.getNotificationChannel(CH_REMINDER) == null) {
      NotificationChannel c = new NotificationChannel(CH_REMINDER, "Daily reading reminder",
        NotificationManager.IMPORTANCE_DEFAULT);
      c.setDescription("The daily reminder to read the Quran");
      c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      nm.createNotificationChannel(c);
    }
    // Loud has no sound of its own; the sound is played by ring().
    if (nm.getNotificationChannel(CH_LOUD) == null) {
      NotificationChannel c = new NotificationChannel(CH_LOUD, "Prayer times (loud)",
        NotificationManager.IMPORTANCE_HIGH);
      c.setDescription("Prayer time reminders that ring even when the phone is on silent");
      c.setSound(null, null);
      c.enableVibration(true);
      c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      nm.createNotificationChannel(c);
    }
    NotificationChannel stale = nm.getNotificationChannel(CH_ADHAN_OLD);
    if (stale != null) nm.deleteNotificationChannel(CH_ADHAN_OLD);
    // Only when the adhan is actually bundled.
    if (adhanRes(ctx) != 0 && nm.getNotificationChannel(CH_ADHAN) == null) {
      NotificationChannel c = new NotificationChannel(CH_ADHAN, "Prayer times (adhan)",
        NotificationManager.IMPORTANCE_HIGH);
      c.setDescription("Prayer time reminders with the adhan");
      c.setSound(null, null);
      c.enableVibration(true);
      c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      nm.createNotificationChannel(c);
    }
  }

  /** The bundled adhan, or 0 when the build cannot provide one. */
  static int adhanRes(Context ctx) {
    try {
      // 0 when no raw resource named "adhan" exists.
      return ctx.getResources().getIdentifier("adhan", "raw", ctx.getPackageName());
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Can a reminder make sound right now? Notifications must be on and
   * the Loud channel not blocked.
   */
  static boolean loudAllowed(Context ctx) {
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    if (nm == null || !nm.areNotificationsEnabled()) return false;
    // Creates CH_LOUD first, so on a fresh install the missing channel is not read as blocked.
    ensureChannels(ctx);
    NotificationChannel c = nm.getNotificationChannel(CH_LOUD);
    return c != null && c.getImportance() != NotificationManager.IMPORTANCE_NONE;
  }

  /** Alarm usage attributes for the ring. */
  static final AudioAttributes RING_ATTRS = new AudioAttributes.Builder()
    .setUsage(AudioAttributes.USAGE_ALARM)
    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
    .build();

  /** How many times the ring is played. */
  static final int RING_TIMES = 2;

  /** Upper bound so a broken source can never ring forever. */
  static final long RING_MAX_MS = 9000;

  /** The first playable of notification / alarm / notification-type defaults. */
  static MediaPlayer prepareRing(Context ctx) {
    Uri[] candidates = {
      Settings.System.DEFAULT_NOTIFICATION_URI,
      Settings.System.DEFAULT_ALARM_ALERT_URI,
      RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_NOTIFICATION),
    };
    MediaPlayer mp = new MediaPlayer();
    for (Uri u : candidates) {
      if (u == null) continue;
      try {
        // Every attempt starts from reset().
        mp.reset();
        mp.setAudioAttributes(RING_ATTRS);
        mp.setDataSource(ctx, u);
        mp.prepare();
        mp.setWakeMode(ctx, PowerManager.PARTIAL_WAKE_LOCK);
        return mp;
      } catch (Exception e) {
        Log.w(TAG, "cannot ring " + u + ": " + e);
      }
    }
    // No candidate played; the player is released here because the caller only gets null.
    mp.release();
    return null;
  }

  /**
   * Play the ring RING_TIMES times, at most RING_MAX_MS long, then run
   * done. Runs done at once when no sound is allowed or playable.
   */
  static void ring(Context ctx, Runnable done) {
    // With notifications off or the Loud channel blocked, done runs at once on the calling thread.
    if (!loudAllowed(ctx)) { done.run(); return; }
    Handler h = new Handler(Looper.getMainLooper());
    MediaPlayer mp = prepareRing(ctx);
    if (mp == null) { done.run(); return; }
    // Idempotent: the watchdog can race completion and errors.
    final boolean[] finished = {false};
    // Counts finished plays. With RING_TIMES 2, the first completion makes it 1 and restarts; the
    // second makes it 2 and finishes.
    final int[] times = {0};
    final Runnable finish = () -> {
      if (finished[0]) return;
      finished[0] = true;
      try { mp.release(); } catch (Throwable ignored) {}
      done.run();
    };
    try {
      mp.setOnCompletionListener(p -> {
        // Does not restart a player the watchdog has already released.
        if (++times[0] < RING_TIMES && !finished[0]) p.start();
        else finish.run();
      });
      mp.setOnErrorListener((p, what, extra) -> { finish.run(); return true; });
      mp.start();
      // The watchdog ends the ring 9000 ms after start, however many plays are done.
      h.postDelayed(finish, RING_MAX_MS);
    } catch (Throwable t) {
      Log.e(TAG, "cannot ring", t);
      finish.run();
    }
  }

  // Without a prayed mark.
  static void show(Context ctx, long id, String title, String body, String sound, String channel, String route) {
    show(ctx, id, title, body, sound, channel, route, null, null, null);
  }

  static void show(Context ctx, long id, String title, String body, String sound, String channel, String route, String mark, String day, String markLabel) {
    try {
      ensureChannels(ctx);
      String cid;
      // Order matters: the reminder channel wins over any sound, and adhan falls back to the plain
      // prayer channel when it is not bundled.
      if ("reminder".equals(channel)) cid = CH_REMINDER;
      else if ("silent".equals(sound)) cid = CH_SILENT;
      else if ("alarm".equals(sound)) cid = CH_LOUD;
      else if ("adhan".equals(sound) && adhanRes(ctx) != 0) cid = CH_ADHAN;
      else cid = CH_PRAYER;
      NotificationManager nm = ctx.getSystemService(NotificationManager.class);
      // Same tag and id for the same alarm id, so showing it again replaces the earlier
      // notification.
      if (nm != null) nm.notify(CH_PRAYER, (int) id, build(ctx, id, title, body, cid, route, mark, day, markLabel, null));
    } catch (Throwable t) {
      Log.e(TAG, "cannot show notification", t);
    }
  }

  /**
   * Build the prayer notification. With a stop label it offers Stop,
   * and dismissing it sends the stop broadcast too; with a mark and a
   * day it offers a "prayed" action.
   */
  static Notification build(Context ctx, long id, String title, String body, String cid,
                            String route, String mark, String day, String markLabel,
                            String stopLabel) {
    // Only app-relative paths are accepted; anything else opens the
    // default screen.
    String target = route != null && route.startsWith("/")
        && !route.startsWith("//") ? route : "/prayer";
    // dq-open://prayer/<id> gives every alarm a distinct data URI.
    Intent open = new Intent(ctx, MainActivity.class)
      .setAction(Intent.ACTION_VIEW)
      .setData(Uri.parse("dq-open://prayer/" + id))
      .putExtra("route", target)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Activity and broadcast PendingIntents are kept apart, so reusing the id as request code here
    // does not clash with the Stop or prayed intents.
    PendingIntent click = PendingIntent.getActivity(ctx, (int) id, open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    String titleText = title != null ? title : "Prayer time";
    Notification.Builder b = new Notification.Builder(ctx, cid)
      .setSmallIcon(R.drawable.ic_stat_notify)
      .setColor(0xFF0E5A47)
      .setContentTitle(titleText)
      .setAutoCancel(true)
      .setContentIntent(click)
      .setCategory(Notification.CATEGORY_REMINDER)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setShowWhen(true)
      .setWhen(System.currentTimeMillis());
    if (body != null && !body.isEmpty()) {
      b.setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body));
    }
    // Stop action, and the same broadcast (marked "gone") when the
    // notification is dismissed.
    if (stopLabel != null) {
      Intent stop = new Intent(ctx, AlarmReceiver.class)
        .setAction(ACTION_STOP)
        .setData(Uri.parse("dq-stop://prayer/" + id))
        .putExtra("id", id);
      PendingIntent pi = PendingIntent.getBroadcast(ctx, (int) id, stop,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      b.addAction(new Notification.Action.Builder(null,
        stopLabel.isEmpty() ? "Stop" : stopLabel, pi).build());
      // The delete intent shares action, component and request code with the Stop intent, so only
      // the "/gone" data keeps it a separate PendingIntent. Without it, FLAG_UPDATE_CURRENT would
      // give the Stop button the "gone" extra too.
      b.setDeleteIntent(PendingIntent.getBroadcast(ctx, (int) id,
        new Intent(stop).setData(Uri.parse("dq-stop://prayer/" + id + "/gone")).putExtra("gone", true),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
    // The prayed action needs both mark and day non-empty; if either is missing there is no
    // action.
    if (mark != null && !mark.isEmpty() && day != null && !day.isEmpty()) {
      Intent prayed = new Intent(ctx, AlarmReceiver.class)
        .setAction(ACTION_PRAYED)
        .setData(Uri.parse("dq-prayed://prayer/" + id))
        .putExtra("id", id)
        .putExtra("mark", mark)
        .putExtra("day", day);
      // Same request code as Stop; the dq-prayed data URI keeps the two apart.
      PendingIntent btn = PendingIntent.getBroadcast(ctx, (int) id, prayed,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      String actionText = markLabel != null && !markLabel.isEmpty() ? markLabel : "Prayed";
      b.addAction(new Notification.Action.Builder(null, actionText, btn).build());
    }
    return b.build();
  }
}
