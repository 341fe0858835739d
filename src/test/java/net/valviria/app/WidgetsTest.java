/*
 * Tests the prayer-times widget and the verse-of-the-day widget as a launcher would place them.
 * The bridge stores the page's data, the providers render views that the shadow AppWidgetManager
 * inflates, and alarms, broadcasts and stored preferences drive later redraws. day and packet
 * build prayer data with times as hour offsets from the fixed now. verses builds verse data keyed
 * to days around today. alarmFor and tappedRoute read back what a widget scheduled and what a tap
 * opens.
 */
package net.valviria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The two home-screen widgets, placed and driven as a launcher and the system do. */
public class WidgetsTest extends AppCase {
  private static final long HOUR = 3_600_000L;
  private ShadowAppWidgetManager widgets;
  /**
   * Captured once per test, so every offset in the built data and the expected alarm times share
   * one reference time.
   */
  private long now;

  @Before
  public void launcher() {
    widgets = shadowOf(AppWidgetManager.getInstance(app));
    now = System.currentTimeMillis();
  }

  private static long key(long at, TimeZone tz) {
    // Builds a day key as year * 10000 + month * 100 + day, with Calendar's zero-based month
    // raised by one, so the 5th of month 3 gives year * 10000 + 305.
    Calendar c = Calendar.getInstance(tz);
    c.setTimeInMillis(at);
    return c.get(Calendar.YEAR) * 10_000L + (c.get(Calendar.MONTH) + 1) * 100L
        + c.get(Calendar.DAY_OF_MONTH);
  }

  /** A day of the prayer packet: six prayer times as offsets from now. */
  private JSONObject day(long dayOffset, int friday, long... hours) throws Exception {
    // t holds the times as millis, while f and s hold the labels that the big display and the row
    // show for each prayer.
    JSONArray t = new JSONArray(), f = new JSONArray(), s = new JSONArray();
    for (int i = 0; i < hours.length; i++) {
      t.put(now + hours[i] * HOUR);
      f.put("f" + i);
      s.put("s" + i);
    }
    // The day key is taken in UTC to match the packet's "tz" of "UTC"; j is the Friday flag.
    return new JSONObject().put("d", key(now + dayOffset * 24 * HOUR, TimeZone.getTimeZone("UTC")))
        .put("h", "hijri" + dayOffset).put("j", friday).put("t", t).put("f", f).put("s", s);
  }

  private String packet(JSONObject... days) throws Exception {
    // The "count" text carries a {time} placeholder, and "notice" turns on the ongoing next-prayer
    // notification.
    return new JSONObject().put("label", "Next").put("title", "Prayer times")
        .put("tomorrow", "tomorrow").put("stale", "Open the app").put("tz", "UTC")
        .put("count", "in {time}").put("notice", true)
        .put("names", new JSONArray("[\"Fajr\",\"Sunrise\",\"Dhuhr\",\"Asr\",\"Maghrib\",\"Isha\"]"))
        .put("ar", new JSONArray("[\"a0\",\"a1\",\"a2\",\"a3\",\"a4\",\"a5\"]"))
        .put("jumuah", "Jumuah").put("jumuahAr", "aj").put("days", new JSONArray(days)).toString();
  }

  /** A placed prayer widget after the page sent the packet. */
  private View prayerWidget(String packet) {
    // The widget is placed before the data arrives, so the view read afterwards reflects the
    // redraw triggered by setWidgetData.
    int id = widgets.createWidget(PrayerWidget.class, R.layout.widget_prayer);
    bridge.setWidgetData(packet);
    return widgets.getViewFor(id);
  }

  private static String text(View v, int id) {
    return ((TextView) v.findViewById(id)).getText().toString();
  }

  private static int shown(View v, int id) {
    return v.findViewById(id).getVisibility();
  }

  private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
    // This finds the first alarm whose PendingIntent targets the given receiver class, or returns
    // null when none is scheduled.
    for (ShadowAlarmManager.ScheduledAlarm a :
        shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
      if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName()
          .equals(receiver.getName())) {
        return a;
      }
    }
    return null;
  }

  @Test
  public void pinningAsksTheLauncherWhenItCan() {
    // Pinning is refused until the launcher reports that it supports pin requests.
    assertFalse(bridge.canPinWidget());
    assertFalse(bridge.pinWidget());
    widgets.setRequestPinAppWidgetSupported(true);
    assertTrue(bridge.canPinWidget());
    assertTrue(bridge.pinWidget());
    assertTrue(bridge.pinVerseWidget());
  }

  @Test
  public void prayerWidgetShowsTheNextPrayerItsCountdownAndTheDay() throws Exception {
    // The offsets -2, -1, 1, 2, 3, 4 leave index 2, Dhuhr, as the first prayer still ahead.
    View v = prayerWidget(packet(day(0, 0, -2, -1, 1, 2, 3, 4)));
    assertEquals("Dhuhr", text(v, R.id.name));
    assertEquals("f2", text(v, R.id.time));
    assertEquals("a2", text(v, R.id.ar));
    assertEquals("Next", text(v, R.id.label));
    assertEquals("hijri0", text(v, R.id.hijri));
    assertEquals(View.GONE, shown(v, R.id.message));
    Chronometer countdown = v.findViewById(R.id.countdown);
    assertTrue(countdown.isCountDown());
    // The countdown ends at the next prayer, one hour ahead, within a second of slack.
    assertEquals(SystemClock.elapsedRealtime() + HOUR, countdown.getBase(), 1000);
    assertEquals("Dhuhr", text(v, R.id.p1_name));
    assertEquals("s2", text(v, R.id.p1_time));
    // In the row, the upcoming prayer is fully white and the one before it dimmer.
    assertEquals(0xFFFFFFFF, ((TextView) v.findViewById(R.id.p1_name)).getCurrentTextColor());
    assertEquals(0xB8FFFFFF, ((TextView) v.findViewById(R.id.p0_name)).getCurrentTextColor());
    // The redraw alarm fires one second after the next prayer's time.
    assertEquals(now + HOUR + 1000, alarmFor(PrayerWidget.class).triggerAtTime);

    Notification notice = shadowOf(app.getSystemService(NotificationManager.class))
        .getNotification(424300);
    assertEquals("next_prayer", notice.getChannelId());
    assertEquals("Dhuhr  f2", notice.extras.getString(Notification.EXTRA_TITLE));
    assertTrue((notice.flags & Notification.FLAG_ONGOING_EVENT) != 0);
  }

  @Test
  public void aChangedClockOrZoneRendersTheWidgetAgain() throws Exception {
    View v = prayerWidget(packet(day(0, 0, -2, -1, 1, 2, 3, 4)));
    // Only the stored data changes; the time-zone broadcast makes the provider redraw from it, and
    // with offsets -3, -2, -1, 2, ... the next prayer becomes Asr.
    app.getSharedPreferences("dq_widget", 0).edit()
        .putString("data", packet(day(0, 0, -3, -2, -1, 2, 3, 4))).apply();
    app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
    idle();
    assertEquals("Asr", text(v, R.id.name));
  }

  @Test
  public void prayerWidgetShowsOneMessageWhenThereIsNothingToCount() throws Exception {
    int id = widgets.createWidget(PrayerWidget.class, R.layout.widget_prayer);
    View v = widgets.getViewFor(id);
    // Before any data is sent, the widget shows the widget_open string.
    assertEquals(app.getString(R.string.widget_open), text(v, R.id.message));
    // An "empty" text replaces the countdown with that message and the label with the title.
    bridge.setWidgetData(new JSONObject(packet(day(0, 0, 1, 2, 3, 4, 5, 6)))
        .put("empty", "Set your location").toString());
    v = widgets.getViewFor(id);
    assertEquals("Set your location", text(v, R.id.message));
    assertEquals("Prayer times", text(v, R.id.label));
    // With every time past and no later day, the stale text is shown, the countdown and row are
    // hidden, and no alarm is set.
    bridge.setWidgetData(packet(day(0, 0, -6, -5, -4, -3, -2, -1)));
    v = widgets.getViewFor(id);
    assertEquals("Open the app", text(v, R.id.message));
    assertEquals(View.VISIBLE, shown(v, R.id.message));
    assertEquals(View.GONE, shown(v, R.id.countdown));
    assertEquals(View.GONE, shown(v, R.id.row));
    assertEquals(null, alarmFor(PrayerWidget.class));
  }

  @Test
  public void afterTheDaysLastPrayerTheNextDaysFirstIsShown() throws Exception {
    // Today's times are all past, so tomorrow's first prayer is shown and the label gains " ·
    // tomorrow".
    View v = prayerWidget(packet(day(0, 0, -6, -5, -4, -3, -2, -1),
        day(1, 0, 20, 21, 22, 23, 24, 25)));
    assertEquals("Fajr", text(v, R.id.name));
    assertEquals("Next \u00b7 tomorrow", text(v, R.id.label));
  }

  @Test
  public void onFridayTheNoonPrayerTakesTheJumuahName() throws Exception {
    // j = 1 renames the noon prayer to Jumuah, both in the big display and in the row.
    View v = prayerWidget(packet(day(0, 1, -2, -1, 1, 2, 3, 4)));
    assertEquals("Jumuah", text(v, R.id.name));
    assertEquals("aj", text(v, R.id.ar));
    assertEquals("Jumuah", text(v, R.id.p1_name));
  }

  @Test
  public void theRowIsHiddenOnShortWidgets() throws Exception {
    int id = widgets.createWidget(PrayerWidget.class, R.layout.widget_prayer);
    bridge.setWidgetData(packet(day(0, 0, -2, -1, 1, 2, 3, 4)));
    assertEquals(View.VISIBLE, shown(widgets.getViewFor(id), R.id.row));
    Bundle small = new Bundle();
    // A maximum height of 80 is small enough that the provider hides the row.
    small.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 80);
    AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, small);
    // the system tells the provider that the widget was resized
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
        .setClass(app, PrayerWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, small));
    idle();
    assertEquals(View.GONE, shown(widgets.getViewFor(id), R.id.row));
  }

  private String verses(long firstOffset, long secondOffset) throws Exception {
    // Verse days are keyed in the device's zone, unlike the prayer packet's UTC.
    TimeZone here = TimeZone.getDefault();
    return new JSONObject().put("title", "Verse of the day").put("days", new JSONArray()
        .put(new JSONObject().put("d", key(now + firstOffset * 24 * HOUR, here)).put("k", "2:255")
            .put("ar", "ayat al-kursi").put("tr", "Allah - there is no deity except Him")
            .put("ref", "Al-Baqarah 2:255"))
        .put(new JSONObject().put("d", key(now + secondOffset * 24 * HOUR, here)).put("k", "3:1")
            .put("ar", "alif lam mim").put("ref", "Al-Imran 3:1"))).toString();
  }

  private String tappedRoute(int id) {
    // A tap on the widget root starts the app, and the route extra shows which verse it opens.
    widgets.getViewFor(id).findViewById(R.id.verse_root).performClick();
    return shadowOf(app).getNextStartedActivity().getStringExtra("route");
  }

  @Test
  public void verseWidgetDrawsTodaysVerseOpensItAndRefreshesAfterMidnight() throws Exception {
    int id = widgets.createWidget(VerseWidget.class, R.layout.widget_verse);
    // With days two back and one ahead, the latest day not after today wins, so 2:255 is drawn.
    bridge.setVerseWidget(verses(-2, 1));
    ImageView img = widgets.getViewFor(id).findViewById(R.id.verse_img);
    assertNotNull(((BitmapDrawable) img.getDrawable()).getBitmap());
    assertEquals("/read/2?a=255", tappedRoute(id));

    for (String font : new String[] {"quranFont", "urduFont", "uiFont"}) {
      // The font fields are static, so they are read from null through reflection; none may be the
      // plain serif or sans-serif default.
      Field f = VerseWidget.class.getDeclaredField(font);
      f.setAccessible(true);
      assertNotSame(font, Typeface.SERIF, f.get(null));
      assertNotSame(font, Typeface.SANS_SERIF, f.get(null));
    }

    Calendar midnight = Calendar.getInstance();
    midnight.add(Calendar.DATE, 1);
    midnight.set(Calendar.HOUR_OF_DAY, 0);
    midnight.set(Calendar.MINUTE, 0);
    midnight.set(Calendar.SECOND, 0);
    midnight.set(Calendar.MILLISECOND, 0);
    ShadowAlarmManager.ScheduledAlarm refresh = alarmFor(VerseWidget.class);
    // The refresh alarm fires one second after the next local midnight.
    assertEquals(midnight.getTimeInMillis() + 1000, refresh.triggerAtTime);
    // the stored days move on, as they do at midnight: the refresh draws the new day's verse
    app.getSharedPreferences("dq_verse_widget", 0).edit().putString("data", verses(-5, -1)).apply();
    // Firing the alarm redraws from the replaced data, where the later past day, 3:1, now applies.
    shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(refresh);
    idle();
    assertEquals("/read/3?a=1", tappedRoute(id));
  }

  @Test
  public void verseWidgetWithOnlyLaterDaysShowsTheFirst() throws Exception {
    int id = widgets.createWidget(VerseWidget.class, R.layout.widget_verse);
    // When every day is still ahead, the first entry in the list is shown.
    bridge.setVerseWidget(verses(2, 1));
    assertEquals("/read/2?a=255", tappedRoute(id));
    // With both days past, the later one is shown.
    bridge.setVerseWidget(verses(-3, -1));
    assertEquals("/read/3?a=1", tappedRoute(id));
  }
}
