package net.valviria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

/** Prayer alarms from schedulePrayerAlarms through AlarmReceiver as the system fires them. */
public class AlarmsTest extends AppCase {
  private ShadowAlarmManager alarms;
  private ShadowNotificationManager notices;
  private AudioManager audio;
  private long now;

  @Before
  public void device() {
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    alarms = shadowOf(app.getSystemService(AlarmManager.class));
    notices = shadowOf(app.getSystemService(NotificationManager.class));
    audio = app.getSystemService(AudioManager.class);
    audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
    now = System.currentTimeMillis();
  }

  private static String alarm(long id, long at, String more) {
    return "{\"id\":" + id + ",\"at\":" + at + ",\"title\":\"Asr\",\"body\":\"Time for Asr\""
        + (more.isEmpty() ? "" : "," + more) + "}";
  }

  private void schedule(String... entries) throws Exception {
    bridge.schedulePrayerAlarms("[" + String.join(",", entries) + "]");
    // the bridge schedules on its own thread: wait until that thread has done it
    Field f = Bridge.class.getDeclaredField("ALARMS");
    f.setAccessible(true);
    ((ExecutorService) f.get(null)).submit(() -> { }).get();
    idle();
  }

  /** Fires the next scheduled alarm the way the system does. */
  private void fire() {
    ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
    assertNotNull(next);
    alarms.fireAlarm(next);
    app.getSystemService(AlarmManager.class).cancel(next.operation);
    idle();
  }

  private Notification notice(long id) {
    return notices.getNotification("prayer", (int) id);
  }

  @Test
  public void scheduleReplacesEveryStoredAlarmAndSkipsPastOnes() throws Exception {
    schedule(alarm(1, now + 60_000, ""), alarm(2, now + 120_000, ""), alarm(3, now - 1, ""),
        "{\"id\":4,\"title\":\"no time\"}");
    assertEquals(2, alarms.getScheduledAlarms().size());
    assertEquals(now + 60_000, alarms.peekNextScheduledAlarm().triggerAtTime);
    schedule(alarm(5, now + 300_000, ""));
    List<ShadowAlarmManager.ScheduledAlarm> left = alarms.getScheduledAlarms();
    assertEquals(1, left.size());
    assertEquals(now + 300_000, left.get(0).triggerAtTime);
  }

  @Test
  public void plainAlarmPostsItsNotificationOnTheChannelItsSoundPicks() throws Exception {
    schedule(alarm(1, now + 1000, "\"sound\":\"default\",\"route\":\"/prayer/asr\""),
        alarm(2, now + 2000, "\"sound\":\"silent\""),
        alarm(3, now + 3000, "\"sound\":\"silent\",\"channel\":\"reminder\""));
    fire();
    Notification n = notice(1);
    assertEquals("prayer", n.getChannelId());
    assertEquals("Asr", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("/prayer/asr", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("route"));
    fire();
    assertEquals("prayer_silent", notice(2).getChannelId());
    fire();
    assertEquals("reminder", notice(3).getChannelId());
  }

  @Test
  public void adhanPlaysThroughItsServiceAndStopsFromTheNotification() throws Exception {
    schedule(alarm(7, now + 1000, "\"sound\":\"adhan\",\"actionLabel\":\"Stop adhan\""));
    fire();
    AdhanService s = startNextService(AdhanService.class);
    Notification playing = shadowOf(s).getLastForegroundNotification();
    assertEquals("adhan", playing.getChannelId());
    assertEquals("Stop adhan", playing.actions[0].title.toString());
    playing.actions[0].actionIntent.send();
    idle();
    assertTrue(shadowOf(s).isStoppedBySelf());
    assertEquals("prayer_silent", notice(7).getChannelId());
  }

  @Test
  public void dismissingTheAdhanStopsItWithoutANewNotice() throws Exception {
    schedule(alarm(8, now + 1000, "\"sound\":\"adhan\""));
    fire();
    AdhanService s = startNextService(AdhanService.class);
    shadowOf(s).getLastForegroundNotification().deleteIntent.send();
    idle();
    assertTrue(shadowOf(s).isStoppedBySelf());
    assertNull(notice(8));
  }

  @Test
  public void adhanThatWouldNotBeHeardFallsBackToTheNotification() throws Exception {
    audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    schedule(alarm(9, now + 1000, "\"sound\":\"adhan\""));
    fire();
    assertNull(shadowOf(app).getNextStartedService());
    assertEquals("adhan", notice(9).getChannelId());
  }

  @Test
  public void loudAlarmRingsThroughTheService() throws Exception {
    schedule(alarm(10, now + 1000, "\"sound\":\"alarm\""));
    fire();
    AdhanService s = startNextService(AdhanService.class);
    assertEquals("prayer_loud", shadowOf(s).getLastForegroundNotification().getChannelId());
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
    assertTrue(shadowOf(s).isStoppedBySelf());
    assertEquals("prayer_silent", notice(10).getChannelId());
  }

  @Test
  public void prayedActionKeepsTheMarkAndTakeMarksHandsThemOverOnce() throws Exception {
    schedule(alarm(11, now + 1000, "\"mark\":\"asr\",\"day\":\"2026-12-17\",\"markLabel\":\"Done\""));
    fire();
    Notification.Action prayed = notice(11).actions[0];
    assertEquals("Done", prayed.title.toString());
    prayed.actionIntent.send();
    idle();
    assertNull(notice(11));
    assertNotNull(event("marks"));
    JSONArray marks = new JSONArray(bridge.takeMarks());
    assertEquals("asr", marks.getJSONObject(0).getString("prayer"));
    assertEquals("2026-12-17", marks.getJSONObject(0).getString("day"));
    assertEquals("[]", bridge.takeMarks());
  }

  @Test
  public void marksAreCappedDroppingTheOldest() throws Exception {
    for (int i = 0; i < 205; i++) PrayerAlarms.addMark(app, "d" + i, "fajr");
    JSONArray marks = new JSONArray(bridge.takeMarks());
    assertEquals(200, marks.length());
    assertEquals("d5", marks.getJSONObject(0).getString("day"));
  }

  private String silence(long id, long at, long until) {
    return alarm(id, at, "\"silence\":\"vibrate\",\"until\":" + until + ",\"actionLabel\":\"Ring\"");
  }

  @Test
  public void silenceWindowTurnsTheRingerDownAndRingAgainRestoresIt() throws Exception {
    schedule(silence(20, now + 1000, now + 3_600_000));
    fire();
    assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    Notification quiet = notices.getNotification("quiet", 1);
    assertEquals("Ring", quiet.actions[0].title.toString());
    assertEquals(now + 3_600_000, alarms.peekNextScheduledAlarm().triggerAtTime);
    assertNull(notice(20));
    fire();
    assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    assertNull(notices.getNotification("quiet", 1));
  }

  @Test
  public void overlappingSilenceWindowsExtendAndNeverShorten() throws Exception {
    PrayerAlarms.silence(app, "vibrate", now + 3_600_000, null, null, null);
    PrayerAlarms.silence(app, "vibrate", now + 1_800_000, null, null, null);
    assertEquals(now + 3_600_000, alarms.peekNextScheduledAlarm().triggerAtTime);
    PrayerAlarms.silence(app, "vibrate", now + 7_200_000, null, null, null);
    assertEquals(now + 7_200_000, alarms.peekNextScheduledAlarm().triggerAtTime);
    assertEquals(1, alarms.getScheduledAlarms().size());
  }

  @Test
  public void ringerTheUserChangedMeanwhileIsLeftAlone() throws Exception {
    PrayerAlarms.silence(app, "vibrate", now + 3_600_000, null, null, null);
    audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
    fire();
    assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    PrayerAlarms.silence(app, "vibrate", now + 3_600_000, null, null, null);
    assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    assertTrue(alarms.getScheduledAlarms().isEmpty());
  }

  @Test
  public void afterARebootStoredAlarmsAndTheSilenceWindowComeBack() throws Exception {
    schedule(alarm(30, now + 60_000, ""), alarm(31, now + 120_000, ""));
    PrayerAlarms.silence(app, "vibrate", now + 3_600_000, null, null, null);
    for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
      app.getSystemService(AlarmManager.class).cancel(a.operation);
    }
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    idle();
    assertEquals(3, alarms.getScheduledAlarms().size());
    assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
  }

  @Test
  public void afterARebootAnEndedSilenceWindowRingsAgain() throws Exception {
    PrayerAlarms.silence(app, "vibrate", System.currentTimeMillis() + 100, null, null, null);
    app.getSystemService(AlarmManager.class).cancel(alarms.peekNextScheduledAlarm().operation);
    Thread.sleep(200);
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    idle();
    assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
  }

  @Test
  public void exactAlarmsDndAndAdhanSettings() throws Exception {
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    assertTrue(bridge.exactAlarmsAllowed());
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    assertFalse(bridge.exactAlarmsAllowed());
    bridge.openExactAlarmSettings();
    Intent exact = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, exact.getAction());
    assertEquals("package:net.valviria.app", exact.getDataString());

    assertFalse(bridge.dndAllowed());
    notices.setNotificationPolicyAccessGranted(true);
    assertTrue(bridge.dndAllowed());
    bridge.openDndSettings();
    assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
        shadowOf(app).getNextStartedActivity().getAction());

    assertFalse(bridge.adhanOff());
    bridge.openAdhanSettings();
    Intent channel = shadowOf(app).getNextStartedActivity();
    assertEquals("adhan", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    NotificationChannel adhan = app.getSystemService(NotificationManager.class)
        .getNotificationChannel("adhan");
    adhan.setImportance(NotificationManager.IMPORTANCE_LOW);
    app.getSystemService(NotificationManager.class).createNotificationChannel(adhan);
    assertTrue(bridge.adhanOff());
  }
}
