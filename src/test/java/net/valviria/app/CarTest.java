/*
 * Drives playback the way a page, a notification and a car head unit would, then reads the result
 * back from AudioService.state(), the recorded native events and CarLibrary's plans. Page tests
 * load a queue through the bridge and start the service the app asked for, so each step passes
 * through startNextService. Car tests instead build the service directly and call its media
 * session callback, the same entry point the system uses for a car's commands. Because every
 * source is one second long, play(ms) moves the queue forward by whole items, so each expected key
 * is a count of elapsed seconds.
 */
package net.valviria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Process;
import android.service.media.MediaBrowserService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Playback through AudioService: the page's queue, the car library, and voice requests. */
public class CarTest extends AppCase {
  /**
   * A synced library holding two reciters, the second without a name, and 114 surah titles: 2
   * named, 33 blank, one named, then 78 blank. This puts the third named title at index 35, which
   * is surah 36, and the browsing test checks that title.
   */
  private static final String LIBRARY = "{\"reciter\":\"Husary_64kbps\",\"reciters\":"
      + "[{\"folder\":\"Husary_64kbps\",\"name\":\"Al-Husary\"},{\"folder\":\"Minshawy\"}],"
      + "\"surahs\":[\"Al-Fatiha\",\"Al-Baqarah\"" + ",\"\"".repeat(33) + ",\"Ya-Sin\"" + ",\"\"".repeat(78)
      + "]}";
  /**
   * Built by carControls rather than startNextService, so it is not in the base class's list and
   * is destroyed separately.
   */
  private ServiceController<AudioService> car;

  @Before
  public void decoder() {
    // stands for the device's decoder: every source is one second of sound
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
  }

  /**
   * The car service is destroyed before the activity is torn down in super.finish.
   */
  @Override
  public void finish() {
    if (car != null) car.destroy();
    super.finish();
  }

  /**
   * The service as a car's media browser brings it up, and the callback of its media session,
   * which the system calls with the car's commands.
   */
  private MediaSession.Callback carControls() throws Exception {
    // Only create is called, with no start command, as a media browser client would bring the
    // service up.
    car = Robolectric.buildService(AudioService.class).create();
    // Reads the service's private session, then two nested fields both named mCallback, to reach
    // the callback the app registered. Calling it directly stands in for the system delivering the
    // car's commands.
    return (MediaSession.Callback) field(field(field(car.get(), "session"), "mCallback"), "mCallback");
  }

  private static Object field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  /**
   * Moves the main looper's clock forward and runs everything due by then, so play(1000) finishes
   * exactly one one-second item.
   */
  private static void play(long ms) {
    ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
  }

  /**
   * Parses a fresh snapshot on every call, so each assertion sees the state at that moment.
   */
  private JSONObject audio() throws Exception {
    return new JSONObject(AudioService.state());
  }

  @Test
  public void pageQueuePlaysAndTheTransportMovesThroughIt() throws Exception {
    bridge.audioLoad("{\"id\":\"q\",\"title\":\"Al-Fatiha\",\"items\":["
        + "{\"key\":\"1:1\",\"url\":\"https://a/001001.mp3\"},{\"key\":\"1:2\",\"url\":\"https://a/001002.mp3\"},"
        + "{\"key\":\"1:3\",\"url\":\"https://a/001003.mp3\"}]}");
    idle();
    AudioService s = startNextService(AudioService.class);
    idle();
    assertEquals("playing", audio().getString("state"));
    assertEquals("1:1", audio().getString("key"));
    assertEquals("q", audio().getString("id"));

    bridge.audioPause();
    idle();
    assertEquals("paused", new JSONObject(bridge.audioState()).getString("state"));
    bridge.audioToggle();
    idle();
    assertEquals("playing", audio().getString("state"));
    bridge.audioNext();
    idle();
    assertEquals("1:2", audio().getString("key"));
    bridge.audioPrev();
    idle();
    assertEquals("1:1", audio().getString("key"));
    bridge.audioSeekItem(2);
    idle();
    assertEquals("1:3", audio().getString("key"));
    bridge.audioSetOptions("{\"repeatEach\":2}");
    idle();
    // With repeatEach set to 2, one second later the same key plays again as pass 2 instead of
    // ending.
    play(1000);
    assertEquals("1:3", audio().getString("key"));
    assertEquals(2, audio().getInt("repeatPass"));

    // the notification's buttons reach the same service
    android.app.Notification n = shadowOf(app.getSystemService(android.app.NotificationManager.class))
        .getNotification(1001);
    // Index 1 is the middle notification action, which shows Pause while playing. The notification
    // id is 1001.
    assertEquals("Pause", n.actions[1].title.toString());
    // Sends the button's saved intent straight to onStartCommand, the same path the system takes
    // when the pending intent fires.
    s.onStartCommand(shadowOf(n.actions[1].actionIntent).getSavedIntent(), 0, 2);
    idle();
    assertEquals("paused", audio().getString("state"));

    bridge.audioStop();
    idle();
    // The event sent to the page says stopped, while the service state now reads idle.
    assertEquals("stopped", event("audio").getString("state"));
    assertEquals("idle", audio().getString("state"));
  }

  @Test
  public void queueEndsWhenThePlayingRunsOut() throws Exception {
    bridge.audioLoad("{\"items\":[{\"key\":\"1:1\",\"url\":\"https://a/1\"}]}");
    idle();
    startNextService(AudioService.class);
    // Half a second past the only item's end, the queue is over. A page queue leaves final null;
    // car plans set it.
    play(1500);
    assertEquals("ended", audio().getString("state"));
    assertTrue(audio().isNull("final"));
  }

  @Test
  public void repeatEachAndRepeatAllWalkTheQueue() throws Exception {
    bridge.audioLoad("{\"repeatEach\":2,\"repeatAll\":2,\"items\":["
        + "{\"key\":\"1:1\",\"url\":\"https://a/1\"},{\"key\":\"1:2\",\"url\":\"https://a/2\"}]}");
    idle();
    startNextService(AudioService.class);
    List<String> heard = new ArrayList<>();
    // Nine samples one second apart: 2 items times repeatEach 2 times repeatAll 2 makes 8 plays,
    // and the ninth sample sees ended.
    for (int i = 0; i < 9; i++) {
      JSONObject st = audio();
      heard.add(st.getString("state").equals("playing")
          ? st.getString("key") + "/" + st.getInt("repeatPass") : st.getString("state"));
      play(1000);
    }
    assertEquals("[1:1/1, 1:1/2, 1:2/1, 1:2/2, 1:1/1, 1:1/2, 1:2/1, 1:2/2, ended]", heard.toString());
  }

  @Test
  public void carPlaysASurahRunsOnIntoTheNextAndKeepsTheResumePoint() throws Exception {
    bridge.carSync(LIBRARY);
    carControls().onPlayFromMediaId("s:113", null);
    idle();
    assertEquals("113:1", audio().getString("key"));
    // Builds the same queue outside the service to check that each item has both a remote url and
    // a file path under the reciter's folder.
    JSONObject queue = new JSONObject(CarLibrary.queue(app, "Husary_64kbps",
        CarLibrary.plan(app, "s:113").after(null)));
    assertEquals("https://everyayah.com/data/Husary_64kbps/113001.mp3",
        queue.getJSONArray("items").getJSONObject(0).getString("url"));
    assertEquals("audio/Husary_64kbps/113001.mp3",
        queue.getJSONArray("items").getJSONObject(0).getString("file"));
    // Two seconds in, the queue is on ayah 3, and the saved resume point follows it.
    play(2000);
    assertEquals("113:3", audio().getString("key"));
    assertEquals(3, CarLibrary.last(app).getInt("a"));
    // Three more seconds go through 113:4 and 113:5, then the plan runs on into surah 114.
    play(3000);
    assertEquals("114:1", audio().getString("key"));
    assertEquals(114, CarLibrary.last(app).getInt("s"));
    // carTake hands the resume point to the page once; the second call returns null.
    assertEquals("{\"s\":114,\"a\":1,\"folder\":\"Husary_64kbps\"}", bridge.carTake());
    assertNull(bridge.carTake());
    // Six seconds cover the six ayahs of surah 114, after which the plan has nothing more and the
    // end is marked final.
    play(6000);
    assertEquals("ended", event("audio").getString("state"));
    assertTrue(event("audio").getBoolean("final"));
  }

  @Test
  public void carPlaysAJuzAndStopsAfterItsLastAyah() throws Exception {
    bridge.carSync(LIBRARY);
    carControls().onPlayFromMediaId("j:2", null);
    idle();
    assertEquals("2:142", audio().getString("key"));
    // Juz 2 starts at 2:142, so item 110 is 142 + 110 = 252.
    bridge.audioSeekItem(110);
    idle();
    assertEquals("2:252", audio().getString("key"));
    play(1500);
    assertEquals("ended", event("audio").getString("state"));
    // Finishing a juz leaves no saved resume point.
    assertNull(CarLibrary.last(app));
  }

  @Test
  public void voiceRequestsPlayByNameAndResume() throws Exception {
    bridge.carSync(LIBRARY);
    MediaSession.Callback controls = carControls();
    // The spoken text resolves by name to surah 36.
    controls.onPlayFromSearch("play ya sin", null);
    idle();
    assertEquals("36:1", audio().getString("key"));
    play(2000);
    controls.onStop();
    idle();
    // An empty query resumes where playback stopped: two seconds into 36:1 is 36:3.
    controls.onPlayFromSearch("", null);
    idle();
    assertEquals("36:3", audio().getString("key"));
  }

  @Test
  public void browsingShowsTheLibraryToAllowedCallers() throws Exception {
    carControls();
    AudioService s = car.get();
    // A caller whose uid is neither the app's own nor one the service accepts gets no root.
    assertNull(s.onGetRoot("com.example.other", 12345, null));
    assertEquals("root", s.onGetRoot("com.example.other", Process.myUid(), null).getRootId());
    Bundle recent = new Bundle();
    recent.putBoolean(MediaBrowserService.BrowserRoot.EXTRA_RECENT, true);
    // The recent-root request gets null while no resume point is saved.
    assertNull(s.onGetRoot("com.google.android.projection.gearhead", 1, recent));

    Map<String, List<MediaBrowser.MediaItem>> seen = browse(s, "root", "listen", "surahs", "juz",
        "reciters");
    // Before any sync the four root children exist, but listen and reciters are empty, and surah
    // titles fall back to numbers.
    assertEquals(4, seen.get("root").size());
    assertTrue(seen.get("root").get(1).isBrowsable());
    assertEquals(0, seen.get("listen").size());
    assertEquals(114, seen.get("surahs").size());
    assertEquals("36. Surah 36", seen.get("surahs").get(35).getDescription().getTitle().toString());
    assertEquals(30, seen.get("juz").size());
    assertEquals("j:30", seen.get("juz").get(29).getMediaId());
    assertEquals(0, seen.get("reciters").size());

    // a new library reaches the subscribed clients; the same one again does not
    seen.clear();
    bridge.carSync(LIBRARY);
    // A changed library notifies all five subscribed parents.
    await(() -> seen.size() == 5);
    assertEquals("36. Ya-Sin", seen.get("surahs").get(35).getDescription().getTitle().toString());
    seen.clear();
    bridge.carSync(LIBRARY);
    idle();
    // Waits long enough for a late notification to arrive, so an empty map shows that the
    // identical library sent none.
    Thread.sleep(300);
    idle();
    assertTrue(seen.isEmpty());

    // Once a resume point is saved, the recent root is offered, and its first child "c" plays from
    // that point.
    CarLibrary.saveLast(app, 2, 255, "Minshawy");
    assertEquals("recent", s.onGetRoot("com.google.android.projection.gearhead", 1, recent)
        .getRootId());
    Map<String, List<MediaBrowser.MediaItem>> again = browse(s, "recent", "surahs", "reciters");
    assertEquals("c", again.get("recent").get(0).getMediaId());
    assertTrue(again.get("recent").get(0).isPlayable());
    assertEquals("36. Ya-Sin", again.get("surahs").get(35).getDescription().getTitle().toString());
    assertEquals("r:Husary_64kbps", again.get("reciters").get(0).getMediaId());
    assertEquals("Al-Husary", again.get("reciters").get(0).getDescription().getTitle().toString());
    assertEquals("Minshawy", again.get("reciters").get(1).getDescription().getTitle().toString());
  }

  /** Children as a connected media browser receives them, updated when the service says so. */
  private Map<String, List<MediaBrowser.MediaItem>> browse(AudioService s, String... parents)
      throws Exception {
    // Hands the service's own binder to bindService, so the MediaBrowser connects in-process.
    ComponentName name = new ComponentName(app, AudioService.class);
    shadowOf(app).setComponentNameAndServiceForBindService(name,
        s.onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
    Map<String, List<MediaBrowser.MediaItem>> seen = new ConcurrentHashMap<>();
    MediaBrowser browser = new MediaBrowser(app, name, new MediaBrowser.ConnectionCallback(), null);
    browser.connect();
    idle();
    // The browser is never disconnected, so subscriptions stay live after return. Later loads
    // overwrite the same key, which lets the caller clear the map and watch for updates.
    for (String parent : parents) {
      browser.subscribe(parent, new MediaBrowser.SubscriptionCallback() {
        @Override
        public void onChildrenLoaded(String id, List<MediaBrowser.MediaItem> children) {
          seen.put(id, children);
        }
      });
    }
    await(() -> seen.size() == parents.length);
    return seen;
  }

  @Test
  public void juzRangesCrossSurahsAndCloseAtTheNextJuz() {
    bridge.carSync(LIBRARY);
    CarLibrary.Plan juz = CarLibrary.plan(app, "j:4");
    CarLibrary.Range first = juz.after(null);
    // Juz 4 begins inside surah 3, so the first range is 3:93-200. The next range is closed at
    // 4:23 because juz 5 starts after it.
    assertEquals("3:93-200", first.s + ":" + first.from + "-" + first.to);
    CarLibrary.Range second = juz.after(first);
    assertEquals("4:1-23", second.s + ":" + second.from + "-" + second.to);
    assertFalse(second.open);
    assertNull(juz.after(second));
    CarLibrary.Range last = CarLibrary.plan(app, "j:30").after(null);
    assertEquals(78, last.s);
    // There are 30 juz, so 31 has no plan.
    assertNull(CarLibrary.plan(app, "j:31"));
  }

  @Test
  public void openPlansRunOnUntilSurah114() {
    bridge.carSync(LIBRARY);
    CarLibrary.Range r = CarLibrary.plan(app, "s:113").after(null);
    assertTrue(r.open);
    CarLibrary.Range next = CarLibrary.plan(app, "s:113").after(r);
    assertEquals("114:1-6", next.s + ":" + next.from + "-" + next.to);
    // After surah 114 an open plan has nothing further.
    assertNull(CarLibrary.plan(app, "s:114").after(next));
    assertNull(CarLibrary.plan(app, "s:115"));
    assertNull(CarLibrary.plan(app, "c"));
    // Ayah 300 is past surah 2's end, and the resume range is expected at 2:286.
    CarLibrary.saveLast(app, 2, 300, "Minshawy");
    CarLibrary.Range resume = CarLibrary.plan(app, "c").after(null);
    assertEquals("2:286", resume.s + ":" + resume.from);
    assertEquals("Minshawy", CarLibrary.plan(app, "c").folder);
    assertEquals("Husary_64kbps", CarLibrary.plan(app, "r:Husary_64kbps").folder);
  }

  @Test
  public void findAnswersNumbersNamesJuzEmptyAndNoMatch() {
    bridge.carSync(LIBRARY);
    // Blank or null text answers an empty string, meaning resume, while text that matches nothing
    // answers null.
    assertEquals("", CarLibrary.find(app, "  "));
    assertEquals("", CarLibrary.find(app, null));
    assertEquals("s:36", CarLibrary.find(app, "surah 36"));
    assertEquals("s:2", CarLibrary.find(app, "Al Baqarah"));
    assertEquals("s:36", CarLibrary.find(app, "play yasin please"));
    assertEquals("s:2", CarLibrary.find(app, "baqara"));
    assertEquals("j:30", CarLibrary.find(app, "Juz 30"));
    assertNull(CarLibrary.find(app, "juz 31"));
    assertNull(CarLibrary.find(app, "surah 115"));
    assertNull(CarLibrary.find(app, "something else"));
  }

  @Test
  public void setSyncAnswersFalseForTheSameLibrary() throws Exception {
    // setSync returns true only when the stored library changes.
    assertTrue(CarLibrary.setSync(app, LIBRARY));
    assertFalse(CarLibrary.setSync(app, LIBRARY));
    assertTrue(CarLibrary.setSync(app, "{\"reciter\":\"Minshawy\"}"));
    // A library with only a reciter and no titles still yields plans.
    assertNotNull(CarLibrary.plan(app, "s:1"));
  }
}
