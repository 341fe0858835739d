package net.valviria.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The prayer widget: shows the next prayer with a countdown that the launcher ticks on its own.
 *
 * <p>The app hands the prayer-times packet to {@link #save}, which stores it and refreshes every
 * placed widget. The countdown is a
 * {@link RemoteViews#setChronometer(int, long, String, boolean) chronometer} counting down to
 * the moment the prayer falls due. When the packet asks for it, the same next prayer is also
 * shown as an ongoing notification.
 *
 * <p>{@link #updateAll} re-renders widgets and notice and re-arms a refresh alarm for the moment
 * the next prayer has passed (or just after midnight when the next prayer lies on a later day).
 */
public final class PrayerWidget extends AppWidgetProvider {

  /**
   * Preferences key under which save() stores the raw packet and load() reads it back.
   */
  private static final String KEY = "data";
  private static final int WHITE = 0xFFFFFFFF;

  // ROW lists the prayer indices shown in the row; ROW_NAME and ROW_TIME hold the matching view ids.
  private static final int[] ROW = { 0, 2, 3, 4, 5 };
  /**
   * ROW_NAME and ROW_TIME must match ROW in length and order: slot r shows prayer ROW[r], so
   * prayer index 1 never appears in the row.
   */
  private static final int[] ROW_NAME = { R.id.p0_name, R.id.p1_name, R.id.p2_name, R.id.p3_name, R.id.p4_name };
  private static final int[] ROW_TIME = { R.id.p0_time, R.id.p1_time, R.id.p2_time, R.id.p3_time, R.id.p4_time };

  /** Below this maximum widget height (dp) the row of all prayers is hidden. */
  private static final int ROW_MIN_HEIGHT = 96;

  // DIM for the passive row entries; WHITE and GOLD mark the next prayer's name and time.
  private static final int DIM = 0xB8FFFFFF;
  private static final int GOLD = 0xFFEBC77A;

  private static final String PREFS = "dq_widget";
  static final String CH_NEXT = "next_prayer";
  /**
   * The same id is used by notify and cancel, so each pass replaces or removes the one notice.
   */
  private static final int NOTICE_ID = 424300;
  private static final String TAG = "DQWidget";

  /**
   * Broadcast by the alarm that refreshIntent arms; updateAll re-arms it on every pass.
   */
  static final String ACTION_REFRESH = "net.valviria.app.WIDGET_REFRESH";

  @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
    updateAll(ctx);
  }

  /** Size change: re-render, the row depends on the height. */
  @Override public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr,
      int id, Bundle options) {
    updateAll(ctx);
  }

  @Override public void onReceive(Context ctx, Intent intent) {
    // The base class dispatches the standard widget broadcasts to onUpdate and the others.
    // Wall-clock and zone changes also re-render, because the countdown base and the date keys are
    // derived from the wall clock at render time.
    super.onReceive(ctx, intent);
    String action = intent != null ? intent.getAction() : null;
    if (ACTION_REFRESH.equals(action)
        || Intent.ACTION_TIME_CHANGED.equals(action)
        || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
      updateAll(ctx);
    }
  }

  @Override public void onDisabled(Context ctx) {
    // Last widget removed: recompute, so the refresh alarm is cancelled unless the notice
    // still needs it.
    updateAll(ctx);
  }

  // ── Called from the app side ────────────────────────────────────────────────

  /** Stores the prayer-times packet and refreshes all placed widgets. */
  static void save(Context ctx, String json) {
    // apply() writes to disk later but updates the in-memory preferences at once, so the load()
    // inside updateAll already sees the new packet.
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit().putString(KEY, json).apply();
    updateAll(ctx);
  }

  /** Re-applies everything from the stored data: next prayer, countdown, stale fallback, refresh alarm. */
  static synchronized void updateAll(Context ctx) {
    try {
      JSONObject data = load(ctx);
      long now = System.currentTimeMillis();

      int[] next = data != null ? findNext(data, now) : null;

      // The notice is refreshed even without a placed widget.
      boolean noticed = notice(ctx, data, next, now);

      AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
      int[] ids = mgr != null
          ? mgr.getAppWidgetIds(new ComponentName(ctx, PrayerWidget.class))
          : null;
      boolean live = ids != null && ids.length > 0;
      if (live) {
        for (int id : ids) {
          Bundle options = mgr.getAppWidgetOptions(id);
          mgr.updateAppWidget(id, build(ctx, data, next, now, options));
        }
      }

      // Re-arm the refresh one second after the next prayer falls due, or just after midnight
      // when the next prayer lies on a later day. Without widgets and notice there is nothing
      // to refresh, so the alarm is cancelled.
      AlarmManager am = ctx.getSystemService(AlarmManager.class);
      if (am == null) return;
      PendingIntent pi = refreshIntent(ctx);
      // When next is null, every stored time has passed, so a further alarm would change nothing
      // until save() brings a new packet.
      if (next == null || (!live && !noticed)) {
        am.cancel(pi);
      } else {
        long fire = at(data, next) + 1000; // one second after the prayer
        String tz = data.optString("tz");
        // Day key of the next prayer's day. When it is later than today, the alarm fires at the
        // earlier of one second past midnight and one second past the prayer, so the tomorrow
        // suffix and Hijri line update at the day change.
        long reference = data.optJSONArray("days").optJSONObject(next[0])
            .optLong("d");
        if (reference > todayKey(tz, now)) {
          fire = Math.min(fire, nextMidnight(tz, now) + 1000);
        }
        if (PrayerAlarms.exactAllowed(ctx)) {
          // RTC does not wake the device; a due alarm is delivered at the next wake-up. Without
          // exact permission the alarm may fire up to one minute late.
          am.setExact(AlarmManager.RTC, fire, pi);
        } else {
          am.setWindow(AlarmManager.RTC, fire, 60_000L, pi);
        }
      }
    } catch (Throwable t) {
      // Any failure ends this pass; whatever was not reached, the alarm included, is left as it
      // was.
      Log.e(TAG, "update failed", t);
    }
  }

  // ── Data model ──────────────────────────────────────────────────────────────

  private static JSONObject load(Context ctx) {
    String raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
    // Missing or unparsable packets both count as no data.
    if (raw == null) return null;
    try {
      return new JSONObject(raw);
    } catch (Exception e) {
      return null;
    }
  }

  /** @return { dayIndex, prayerIndex } of the next prayer after {@code now}, or null */
  private static int[] findNext(JSONObject d, long now) {
    JSONArray days = d.optJSONArray("days");
    if (days == null) return null;
    // Takes the first time after now in stored order, so days and their times must be stored
    // ascending. A time equal to now counts as passed, and a missing time reads as 0 and is
    // skipped.
    for (int i = 0; i < days.length(); i++) {
      JSONObject day = days.optJSONObject(i);
      if (day == null) continue;
      JSONArray times = day.optJSONArray("t");
      if (times == null) continue;
      for (int p = 0; p < times.length(); p++) {
        if (times.optLong(p) > now) return new int[] { i, p };
      }
    }
    return null;
  }

  /**
   * {@code [name, time, tomorrow-suffix]} of the next prayer (or null if nothing falls due),
   * taken from the same stored packet as the widget.
   */
  static String[] next(Context ctx) {
    JSONObject data = load(ctx);
    long now = System.currentTimeMillis();
    // Nothing to report when the packet says there is nothing to show.
    int[] pos = data != null && !data.has("empty") ? findNext(data, now) : null;
    if (pos == null) return null;
    JSONObject day = data.optJSONArray("days").optJSONObject(pos[0]);
    boolean tomorrow = day.optLong("d") > todayKey(data.optString("tz"), now);
    // "t" holds epoch milliseconds for comparison; "f" holds the display text of the same prayer.
    return new String[] { name(data, day, pos[1]), day.optJSONArray("f").optString(pos[1]),
        tomorrow ? data.optString("tomorrow") : "" };
  }

  /** On a Friday, prayer 2 takes the packet's jumuah name when there is one. */
  private static String name(JSONObject data, JSONObject day, int prayer) {
    if (prayer == 2 && day.optInt("j") == 1 && data.has("jumuah")) {
      return data.optString("jumuah");
    }
    return data.optJSONArray("names").optString(prayer);
  }

  /** The fire time (epoch ms) of the prayer at {@code pos} from {@link #findNext}. */
  private static long at(JSONObject data, int[] pos) {
    return data.optJSONArray("days").optJSONObject(pos[0]).optJSONArray("t")
        .optLong(pos[1]);
  }

  // ── Rendering ───────────────────────────────────────────────────────────────

  private static RemoteViews build(Context ctx, JSONObject d, int[] next, long now,
      Bundle options) {
    RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_prayer);

    PendingIntent open = openIntent(ctx);
    // A tap anywhere opens the prayer screen; the layout direction follows the packet's rtl flag.
    v.setOnClickPendingIntent(android.R.id.background, open);
    v.setInt(android.R.id.background, "setLayoutDirection",
        d != null && d.optBoolean("rtl") ? android.util.LayoutDirection.RTL
            : android.util.LayoutDirection.LTR);

    // ── No data / nothing to show / every stored time passed: one message, no countdown ──
    String message = null;
    // Precedence: no data, then the packet's "empty" text, then "stale" when every time has
    // passed.
    if (d == null) message = ctx.getString(R.string.widget_open);
    else if (d.has("empty")) message = d.optString("empty");
    else if (next == null) message = d.optString("stale");
    if (message != null) {
      // Message mode shows the packet's "title"; countdown mode shows "label" instead.
      v.setTextViewText(R.id.label, d != null ? d.optString("title")
          : ctx.getString(R.string.shortcut_prayer));
      v.setTextViewText(R.id.message, message);
      v.setViewVisibility(R.id.message, View.VISIBLE);
      v.setViewVisibility(R.id.headline, View.GONE);
      v.setViewVisibility(R.id.countdown, View.GONE);
      v.setViewVisibility(R.id.side, View.GONE);
      v.setViewVisibility(R.id.row, View.GONE);
      return v;
    }

    JSONObject day = d.optJSONArray("days").optJSONObject(next[0]);
    JSONArray ar = d.optJSONArray("ar");
    JSONArray times = day.optJSONArray("f");
    JSONArray shown = day.optJSONArray("s");
    long nextAt = day.optJSONArray("t").optLong(next[1]);
    boolean tomorrow = day.optLong("d") > todayKey(d.optString("tz"), now);

    // A launcher reapplies updates onto the views it shows, so a message shown before is hidden.
    v.setViewVisibility(R.id.message, View.GONE);
    v.setViewVisibility(R.id.headline, View.VISIBLE);
    v.setViewVisibility(R.id.countdown, View.VISIBLE);
    v.setViewVisibility(R.id.side, View.VISIBLE);

    // Header: label, plus the tomorrow suffix when the next prayer lies on a later day.
    v.setTextViewText(R.id.label, d.optString("label")
        + (tomorrow ? " \u00b7 " + d.optString("tomorrow") : ""));

    // ── THE countdown ────────────────────────────────────────────────────────
    String name = name(d, day, next[1]);
    // Same Friday condition as name(), with the extra requirement of a "jumuahAr" text.
    boolean jumuahAr = next[1] == 2 && day.optInt("j") == 1 && d.has("jumuahAr");
    v.setTextViewText(R.id.name, name);
    v.setTextViewText(R.id.time, times.optString(next[1]));
    v.setTextViewText(R.id.ar, jumuahAr ? d.optString("jumuahAr") : ar.optString(next[1]));

    // Looked up by today's key, not the next prayer's day, so after midnight it can differ from
    // the shown day.
    String hijri = hijriToday(d, now);
    v.setTextViewText(R.id.hijri, hijri);
    v.setViewVisibility(R.id.hijri, hijri.isEmpty() ? View.GONE : View.VISIBLE);

    // The packet's "{time}" placeholder becomes the chronometer's %s; literal % are escaped.
    String format = d.optString("count", "{time}").replace("%", "%%").replace("{time}", "%s");
    // The base is anchored to the prayer's fire time, so the launcher ticks it without further updates.
    long base = SystemClock.elapsedRealtime() + (nextAt - now);
    v.setChronometer(R.id.countdown, base, format, true);
    v.setChronometerCountDown(R.id.countdown, true);

    // Hide the row of all prayers on widgets too short for it (unknown height keeps it).
    int h = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) : 0;
    v.setViewVisibility(R.id.row, (h <= 0 || h >= ROW_MIN_HEIGHT) ? View.VISIBLE : View.GONE);

    // ── The row: the day's prayers, the next one highlighted ────
    for (int r = 0; r < ROW.length; r++) {
      int p = ROW[r];
      boolean on = p == next[1];
      v.setTextViewText(ROW_NAME[r], name(d, day, p));
      v.setTextViewText(ROW_TIME[r], shown != null ? shown.optString(p) : "");
      v.setTextColor(ROW_NAME[r], on ? WHITE : DIM);
      v.setTextColor(ROW_TIME[r], on ? GOLD : DIM);
    }
    return v;
  }

  // ── The notice: the next prayer as an ongoing notification with a countdown ────────────────

  /**
   * @return whether the notice is shown; {@link #updateAll} then keeps the refresh alarm armed
   * for it even without placed widgets.
   */
  private static boolean notice(Context ctx, JSONObject d, int[] next, long now) {
    try {
      NotificationManager mgr = ctx.getSystemService(NotificationManager.class);
      if (mgr == null) return false;
      // The notice follows the packet's "notice" flag. Without it, or without data, any shown
      // notice is removed.
      if (d == null || !d.optBoolean("notice")) {
        mgr.cancel(NOTICE_ID);
        return false;
      }
      // Created once, quiet; afterwards the user's own channel settings are left alone.
      if (mgr.getNotificationChannel(CH_NEXT) == null) {
        NotificationChannel ch = new NotificationChannel(CH_NEXT, "Next prayer",
            NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("The next prayer and a countdown, always in the notification bar");
        ch.setShowBadge(false);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mgr.createNotificationChannel(ch);
      }

      Notification.Builder b = new Notification.Builder(ctx, CH_NEXT)
          .setSmallIcon(R.drawable.ic_tile_mosque)
          // Tapping opens the prayer screen, like the widget.
          .setContentIntent(openIntent(ctx))
          .setOngoing(true).setOnlyAlertOnce(true).setLocalOnly(true)
          // Shown in full on the lock screen.
          .setVisibility(Notification.VISIBILITY_PUBLIC);

      // Nothing to show or every stored time passed: the same message as the widget, without
      // a countdown.
      String empty = d.has("empty") ? d.optString("empty")
          : (next != null ? null : d.optString("stale"));
      if (empty != null) {
        b.setContentTitle(d.optString("title")).setContentText(empty).setShowWhen(false);
        mgr.notify(NOTICE_ID, b.build());
        return true;
      }

      JSONObject day = d.optJSONArray("days").optJSONObject(next[0]);
      JSONArray times = day.optJSONArray("f");
      JSONArray shown = day.optJSONArray("s");
      boolean tomorrow = day.optLong("d") > todayKey(d.optString("tz"), now);

      StringBuilder all = new StringBuilder();
      // Builds "A 1  ·  B 2 ..." from the same five prayers as the widget row.
      for (int prayer : ROW) {
        if (all.length() > 0) all.append("  \u00b7  ");
        all.append(name(d, day, prayer)).append(' ')
            .append(shown != null ? shown.optString(prayer) : "");
      }
      String hijri = hijriToday(d, now);

      b.setContentTitle(name(d, day, next[1]) + "  " + times.optString(next[1])
              + (tomorrow ? " \u00b7 " + d.optString("tomorrow") : ""))
          .setContentText(all)
          .setStyle(new Notification.BigTextStyle()
              .bigText(hijri.isEmpty() ? all : all + "\n" + hijri))
          .setSubText(d.optString("label"))
          // when + chronometer = counting down to this moment
          .setWhen(at(d, next)).setShowWhen(true)
          .setUsesChronometer(true).setChronometerCountDown(true);
      mgr.notify(NOTICE_ID, b.build());
      return true;
    } catch (Throwable t) {
      Log.e(TAG, "notice failed", t);
      return false;
    }
  }

  /** Start of the next day in the packet's time zone (the device's zone if none is given). */
  private static long nextMidnight(String tz, long now) {
    // An empty zone means the device zone. An unknown zone id falls back to GMT, as
    // TimeZone.getTimeZone does.
    Calendar c = Calendar.getInstance(tz == null || tz.isEmpty()
        ? TimeZone.getDefault() : TimeZone.getTimeZone(tz));
    c.setTimeInMillis(now);
    c.add(Calendar.DAY_OF_MONTH, 1);
    c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
    return c.getTimeInMillis();
  }

  /**
   * Today's Hijri date from the packet, looked up by today's date key; empty if today is not
   * in the packet.
   */
  private static String hijriToday(JSONObject d, long now) {
    JSONArray days = d.optJSONArray("days");
    long key = todayKey(d.optString("tz"), now);
    for (int i = 0; days != null && i < days.length(); i++) {
      JSONObject day = days.optJSONObject(i);
      if (day != null && day.optLong("d") == key) return day.optString("h");
    }
    return "";
  }

  /** Today's date key YYYYMMDD in the packet's time zone (the format of "d" in the packet). */
  private static long todayKey(String tz, long now) {
    Calendar c = Calendar.getInstance(tz == null || tz.isEmpty()
        ? TimeZone.getDefault() : TimeZone.getTimeZone(tz));
    c.setTimeInMillis(now);
    // Calendar months are 0-based, hence +1; March 7 gives year * 10000 + 307, which compares
    // correctly with the packet's "d".
    return c.get(Calendar.YEAR) * 10_000L + (c.get(Calendar.MONTH) + 1) * 100L
        + c.get(Calendar.DAY_OF_MONTH);
  }

  // ── Intents ──

  private static PendingIntent openIntent(Context ctx) {
    // Fixed request code 0 with UPDATE_CURRENT: the widget and the notice share this one
    // PendingIntent.
    return PendingIntent.getActivity(ctx, 0,
        new Intent(ctx, MainActivity.class).setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse("dq-open://widget/prayer"))
            .putExtra("route", "/prayer")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private static PendingIntent refreshIntent(Context ctx) {
    // Same request code, component and action on every call, so each arm replaces the previous
    // alarm and cancel finds it.
    return PendingIntent.getBroadcast(ctx, 0,
        new Intent(ctx, PrayerWidget.class).setAction(ACTION_REFRESH),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }
}
