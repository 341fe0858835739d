/*
 * Tests text to speech through the bridge with the shadow TextToSpeech engine. ttsCheck reports
 * which requested languages have a voice. In the audio queue, a row with "tts" text is synthesized
 * to a file and played, or skipped when no voice exists or synthesis fails. Each test drives the
 * engine by hand, calling its init listener after the app has created it, and reads the player
 * through AudioService.state().
 */
package net.valviria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Text to speech: the voice check, and translation rows spoken in a queue. */
public class SpeechTest extends AppCase {

  /**
   * Every media source reports a 1000 ms duration with no preparation delay, so a synthesized file
   * can start playing.
   */
  @Before
  public void device() {
    // the device's decoder and its one installed voice
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    // Only Arabic is available, so "ar" has a voice while "ur-PK" and "de" do not.
    ShadowTextToSpeech.addLanguageAvailability(new Locale("ar"));
  }

  /** The engine the app created last, as the device's engine would drive it. */
  private static ShadowTextToSpeech engine() {
    // This returns the latest instance, so it must be called after the bridge call that created
    // the engine.
    return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
  }

  private JSONObject audio() throws Exception {
    return new JSONObject(AudioService.state());
  }

  @Test
  public void ttsCheckReportsWhichVoicesExistThenShutsDown() throws Exception {
    bridge.ttsCheck("[\"ar\",\"ur-PK\"]");
    // The check answers only once the test fires init, and afterwards the engine is shut down.
    engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
    JSONObject langs = event("tts").getJSONObject("langs");
    assertTrue(langs.getBoolean("ar"));
    assertFalse(langs.getBoolean("ur-PK"));
    assertTrue(engine().isShutdown());
  }

  @Test
  public void ttsCheckWithAnEngineThatFailsReportsNoVoice() throws Exception {
    bridge.ttsCheck("[\"ar\"]");
    engine().getOnInitListener().onInit(TextToSpeech.ERROR);
    assertFalse(event("tts").getJSONObject("langs").getBoolean("ar"));
  }

  private void loadQueue(String firstRow) {
    // The second row is a plain URL row keyed 1:2, where playback moves when the first row is
    // skipped.
    bridge.audioLoad("{\"items\":[" + firstRow + ",{\"key\":\"1:2\",\"url\":\"https://a/1\"}]}");
    idle();
    startNextService(AudioService.class);
    idle();
  }

  @Test
  public void translationRowIsSpokenAndPlayed() throws Exception {
    loadQueue("{\"key\":\"1:1\",\"tr\":true,\"tts\":\"In the name of God\",\"lang\":\"ar\"}");
    // Until synthesis finishes, the queue waits in the buffering state.
    assertEquals("buffering", audio().getString("state"));
    // The result is set before init so that the synthesis the app starts on init reports it.
    engine().simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
    engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertEquals("In the name of God", engine().getLastSynthesizeToFileText());
    File wav = engine().getLastSynthesizeToFile();
    // The synthesized file is written under the cache directory's tts folder.
    assertEquals(new File(app.getCacheDir(), "tts"), wav.getParentFile());
    idle();
    assertEquals("playing", audio().getString("state"));
    assertEquals("1:1", audio().getString("key"));
  }

  @Test
  public void rowWithoutAVoiceIsSkipped() throws Exception {
    // "de" has no installed voice, so the row is passed over and 1:2 plays.
    loadQueue("{\"key\":\"1:1\",\"tts\":\"Im Namen Gottes\",\"lang\":\"de\"}");
    engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
    idle();
    assertEquals("playing", audio().getString("state"));
    assertEquals("1:2", audio().getString("key"));
  }

  @Test
  public void rowWhoseSynthesisFailsIsSkipped() throws Exception {
    loadQueue("{\"key\":\"1:1\",\"tts\":\"In the name of God\",\"lang\":\"ar\"}");
    engine().simulateSynthesizeToFileResult(TextToSpeech.ERROR);
    engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
    idle();
    assertEquals("1:2", audio().getString("key"));
    assertTrue(engine().isShutdown());
  }
}
