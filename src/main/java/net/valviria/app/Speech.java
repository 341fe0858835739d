package net.valviria.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONObject;

/** The platform text-to-speech engine: which voices exist, and spoken text as a WAV file. */
final class Speech {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Speech() {}

    /**
     * Reports {"type":"tts","langs":{tag:true|false}} once the engine is up (all false when it
     * fails to start), then shuts the engine down.
     */
    static void check(Context ctx, String[] tags) {
        TextToSpeech[] engine = new TextToSpeech[1];
        engine[0] = new TextToSpeech(ctx.getApplicationContext(), status -> {
            TextToSpeech tts = engine[0];
            boolean up = status == TextToSpeech.SUCCESS && tts != null;
            Map<String, Object> langs = new HashMap<>();
            for (String tag : tags) {
                langs.put(tag, up && tts.isLanguageAvailable(Locale.forLanguageTag(tag))
                        >= TextToSpeech.LANG_AVAILABLE);
            }
            NativeEvents.emit(Util.obj("type", "tts", "langs", new JSONObject(langs)));
            if (tts != null) tts.shutdown();
        });
    }

    /**
     * Speaks {@code text} in {@code lang} into a WAV under the cache dir and hands that file to
     * {@code done} on the main thread, or null when the language has no voice or synthesis fails.
     */
    static void file(Context ctx, String text, String lang, Consumer<File> done) {
        Context app = ctx.getApplicationContext();
        File dir = new File(app.getCacheDir(), "tts");
        File out = new File(dir, Integer.toHexString((lang + "\n" + text).hashCode()) + ".wav");
        AtomicBoolean finished = new AtomicBoolean();
        TextToSpeech[] engine = new TextToSpeech[1];
        Consumer<File> finish = f -> {
            if (!finished.compareAndSet(false, true)) return;
            MAIN.post(() -> {
                if (engine[0] != null) engine[0].shutdown();
                done.accept(f);
            });
        };
        engine[0] = new TextToSpeech(app, status -> {
            TextToSpeech tts = engine[0];
            if (status != TextToSpeech.SUCCESS || tts == null
                    || tts.setLanguage(Locale.forLanguageTag(lang)) < TextToSpeech.LANG_AVAILABLE
                    || (!dir.isDirectory() && !dir.mkdirs())) {
                finish.accept(null);
                return;
            }
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) { }
                @Override public void onDone(String id) { finish.accept(out); }
                @Override public void onError(String id) { finish.accept(null); }
                @Override public void onError(String id, int code) { finish.accept(null); }
            });
            if (tts.synthesizeToFile(text, null, out, "dq") != TextToSpeech.SUCCESS) {
                finish.accept(null);
            }
        });
    }
}
