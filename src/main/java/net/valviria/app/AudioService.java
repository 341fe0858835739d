/*
 * Runs a foreground media service that plays a queue of audio items read from JSON: local files,
 * streamed URLs, or text synthesized to speech. Items can be repeated one by one or as a whole
 * queue, with timed gaps, speed control and a sleep timer, and the service publishes a media
 * session and a notification. The static entry points post onto the main looper and either act on
 * the live instance or hold their work until a token-checked start delivers the queue. Two
 * MediaPlayers share the work: cur plays the item at index while next preloads the item that
 * follows. When an item completes, afterCompletion picks a Target, an optional delay runs, and
 * goTo either reuses cur or prepares a fresh player. Each state change passes through setState,
 * which emits a JSON event and refreshes the session and the notification.
 */
package net.valviria.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.media.MediaBrowserService;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AudioService extends MediaBrowserService {

    /**
     * Transport actions reach handleAction both from control() and from the notification buttons'
     * pending intents; ACTION_LOAD is only meaningful as the start intent built by load().
     */
    static final String ACTION_LOAD = "net.valviria.app.audio.LOAD";
    static final String ACTION_TOGGLE = "net.valviria.app.audio.TOGGLE";
    static final String ACTION_PLAY = "net.valviria.app.audio.PLAY";
    static final String ACTION_PAUSE = "net.valviria.app.audio.PAUSE";
    static final String ACTION_NEXT = "net.valviria.app.audio.NEXT";
    static final String ACTION_PREV = "net.valviria.app.audio.PREV";
    static final String ACTION_STOP = "net.valviria.app.audio.STOP";

    private static final String TAG = "DQAudio";
    /**
     * One id is shared by startForeground, notify and cancel, so each update replaces the same
     * notification rather than adding another.
     */
    private static final int NOTIFICATION_ID = 1001;
    private static final String CHANNEL = "playback";
    /**
     * Advertised on every PlaybackState; each bit has a matching MediaSession.Callback override in
     * onCreate.
     */
    private static final long SESSION_ACTIONS = PlaybackState.ACTION_PLAY
            | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE
            | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
            | PlaybackState.ACTION_STOP | PlaybackState.ACTION_SEEK_TO
            | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
            | PlaybackState.ACTION_PLAY_FROM_SEARCH;
    /**
     * onStartCommand drops any start intent whose extra does not equal the persisted token, so
     * every intent built here (load, serviceIntent, ensureForeground) carries it.
     */
    private static final String EXTRA_TOKEN = "net.valviria.app.audio.TOKEN";
    /**
     * Sent by the service to itself so that it counts as started as well as bound; onStartCommand
     * returns at once for it.
     */
    private static final String ACTION_KEEP = "net.valviria.app.audio.KEEP";
    /**
     * After finish the service lingers in "ended" this long before endGrace calls shutdown; the
     * wake lock is held one second longer so that callback can run.
     */
    private static final long END_GRACE_MS = 10_000;
    /**
     * Shared by every player and by the focus request, so the focus that is requested matches the
     * stream that is played.
     */
    private static final AudioAttributes ATTRS = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build();
    /**
     * Static entry points, timers, session callbacks and focus changes all post to this handler,
     * so the fields they touch are used from the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * A deferred command applied to the service instance once one exists.
     */
    private interface Op { void run(AudioService s); }
    /**
     * Set in onCreate, onStartCommand and playCar; onDestroy and shutdown clear it only while it
     * still points at that same object.
     */
    private static AudioService instance;
    /**
     * Commands that arrive while a load start is in flight; onStartCommand replays them in order
     * after the queue is loaded, and each new load() discards them.
     */
    private static final ArrayList<Op> pendingOps = new ArrayList<>();
    /**
     * Volatile because state() reads it without posting; it holds the last JSON from setState, and
     * null reads as idle.
     */
    private static volatile String lastState;
    /**
     * Cached for the process; token() fills it from preferences or creates and stores a new one.
     */
    private static String token;
    /**
     * Queue JSON waiting for onStartCommand; while non-null a start is in flight, so load() must
     * not start the service a second time.
     */
    private static String pendingLoad;

    /** Loads a queue: starts the service exactly once; further loads reuse the live instance. */
    static void load(Context context, String json) {
        // The application context is captured because the posted lambda runs later, after the
        // caller may be gone.
        Context app = context.getApplicationContext();
        MAIN.post(() -> {
            // Fast path: a running instance with no start in flight loads the queue directly on
            // the main thread.
            if (instance != null && pendingLoad == null) { instance.loadQueue(json); return; }
            // A second load while a start is in flight only swaps in the newer JSON; only the
            // first call reaches startForegroundService.
            boolean running = pendingLoad != null;
            pendingLoad = json;
            pendingOps.clear(); // the newest queue supersedes any pending commands
            if (running) return;
            try {
                app.startForegroundService(new Intent(app, AudioService.class)
                        .setAction(ACTION_LOAD).putExtra(EXTRA_TOKEN, token(app)));
            } catch (Exception e) {
                // the start may be refused while in the background: report it instead of crashing
                pendingLoad = null;
                Log.w(TAG, "cannot start playback service: " + e);
                emitStandaloneError("Playback can only start while the app is open");
            }
        });
    }

    /** Forwards a transport command (toggle/play/pause/next/prev/stop) to the service. */
    static void control(String action) { enqueue(s -> s.handleAction(action)); }

    /** Jumps to a specific queue item by index (row tap). */
    static void seekItem(int index) { enqueue(s -> s.goToItem(index)); }

    /** Applies playback options (repeat counts, delay, speed) without restarting the queue. */
    static void setOptions(String json) { enqueue(s -> s.applyOptions(json)); }

    /** The last reported state as JSON, or an idle state when nothing is loaded. */
    static String state() {
        // lastState is read once into a local, so a concurrent clear cannot turn the null check
        // and the return into two different values.
        String last = lastState;
        if (last != null) return last;
        return "{\"state\":\"idle\"}";
    }

    /**
     * Three outcomes: with a load in flight the op is buffered for onStartCommand; with a live
     * instance it runs now; with neither it is dropped, so control() never starts the service.
     */
    private static void enqueue(Op op) {
        MAIN.post(() -> {
            if (pendingLoad != null) { pendingOps.add(op); return; }
            AudioService s = instance;
            if (s != null) op.run(s);
        });
    }

    /** Reports an error state when no service instance is there to do it. */
    private static void emitStandaloneError(String message) {
        // Mirrors the fields of setState's event with a zero count and no key, so listeners can
        // parse both the same way.
        NativeEvents.emit(Util.obj("type", "audio", "state", "error", "index", 0, "key", null,
                "count", 0, "repeatPass", 0, "error", message));
    }

    /**
     * Synchronized so that concurrent first calls create only one UUID; it is saved to private
     * preferences, so later processes match pending intents built earlier.
     */
    private static synchronized String token(Context c) {
        if (token == null) {
            SharedPreferences p = c.getSharedPreferences("dq.audio", MODE_PRIVATE);
            token = p.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                p.edit().putString("token", token).apply();
            }
        }
        return token;
    }

    // ------------------------------------------------------------------ service

    @Override public void onCreate() {
        // The channel, the session and the browser token are all set up here, before any start
        // command can reach loadQueue, which needs the session.
        super.onCreate();
        instance = this;
        audioManager = getSystemService(AudioManager.class);
        nm = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Playback",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Recitation playback controls");
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(channel);

        // The session stays inactive until loadQueueInner activates it; shutdown deactivates it
        // again.
        session = new MediaSession(this, "Daybreak Quran");
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() {
                // With nothing queued there is nothing local to resume, so play hands off to the
                // library plan for the "c" media id.
                if (items.isEmpty()) playCar("c"); else play();
            }
            @Override public void onPause() { pause(false); }
            @Override public void onSkipToNext() { next(); }
            @Override public void onSkipToPrevious() { prev(); }
            @Override public void onStop() { stop(); }
            @Override public void onSeekTo(long pos) { seekTo(pos); }
            @Override public void onPlayFromMediaId(String id, Bundle extras) { playCar(id); }
            // CarLibrary.find has three results: null for no match, an empty string for a bare
            // request, or a media id to start.
            @Override public void onPlayFromSearch(String query, Bundle extras) {
                // voice requests from Android Auto / Assistant
                String found = CarLibrary.find(AudioService.this, query);
                if (found == null) {
                    Log.i(TAG, "voice request not found: " + query);
                    // With no match, a queue that is already loaded keeps playing as it is; only
                    // an idle service starts something.
                    if (items.isEmpty()) playCar(CarLibrary.last(AudioService.this) != null ? "c" : "s:1");
                } else if (found.isEmpty()) {
                    if (items.isEmpty()) {
                        JSONObject last = CarLibrary.last(AudioService.this);
                        if (last != null) playCar("c"); else playCar("s:1");
                    } else play();
                } else playCar(found);
            }
        }, MAIN);
        // Tapping the session in system UI opens the launcher activity through the same intent the
        // notification uses.
        session.setSessionActivity(contentIntent());
        // Publishes a stopped state with the full action set before any client connects.
        updatePlaybackState();
        // Browsing clients connect through this token; without it onGetRoot results cannot be
        // used.
        setSessionToken(session.getSessionToken());
        browserInstance = this;
    }

    /** MediaBrowserService entry point for external clients (Android Auto and the like). */
    private static AudioService browserInstance;

    /**
     * Handles starts only on the main thread, as the platform delivers them, so it shares state
     * with the MAIN posts without locks.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A start from elsewhere still promotes to foreground, since a service started with
        // startForegroundService has to call startForeground promptly, and then shuts down if
        // nothing is queued.
        if (intent == null || !token(this).equals(intent.getStringExtra(EXTRA_TOKEN))) {
            Log.w(TAG, "start from outside ignored");
            if (!foreground && ensureForeground() && items.isEmpty()) shutdown();
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        instance = this;
        // Recording the start lets ensureForeground skip sending ACTION_KEEP to itself.
        started = true;
        if (ACTION_KEEP.equals(action)) return START_NOT_STICKY;
        if (ACTION_LOAD.equals(action)) {
            // Foreground can be refused when the app is in the background; the pending load and
            // its ops are then dropped and reported instead.
            if (!ensureForeground()) {
                pendingLoad = null;
                pendingOps.clear();
                emitStandaloneError("Playback can only start while the app is open");
                shutdown();
                return START_NOT_STICKY;
            }
            String json = pendingLoad;
            pendingLoad = null;
            if (json != null) {
                loadQueue(json);
                // The list is copied and cleared before any op runs, so the buffer is empty while
                // the replayed ops execute.
                ArrayList<Op> ops = new ArrayList<>(pendingOps);
                pendingOps.clear();
                for (Op op : ops) op.run(this);
            } else if (items.isEmpty()) shutdown();
        } else if (action != null) {
            handleAction(action); // a command never (re)starts the service
            // A command sent through an intent that leaves nothing queued ends the service instead
            // of leaving it idle.
            if (items.isEmpty()) shutdown();
        } else if (items.isEmpty()) {
            shutdown();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    /**
     * Returning null refuses the browsing connection; a non-null root names the tree that
     * onLoadChildren is later asked for.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackage, int clientUid, Bundle hints) {
        if (!allowed(clientPackage, clientUid)) {
            Log.i(TAG, "browse refused for " + clientPackage);
            return null;
        }
        if (hints != null && hints.getBoolean("android.service.media.extra.RECENT")) {
            // Assistant restoring "resume…" / bare "play": only if there is something to resume
            if (CarLibrary.last(this) == null) return null;
            Bundle hint = new Bundle();
            hint.putBoolean("android.service.media.extra.RECENT", true);
            return new BrowserRoot("recent", hint);
        }
        // Content-style hints travel with the root so clients can choose how to present browsable
        // and playable children.
        Bundle extras = new Bundle();
        extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1);
        extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1);
        return new BrowserRoot("root", extras);
    }

    /**
     * detach() lets the result be sent after this returns; the library is built on a worker thread
     * and the result is posted back to MAIN.
     */
    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowser.MediaItem>> result) {
        // children are built off the main thread
        result.detach();
        Context app = getApplicationContext();
        new Thread(() -> {
            List<MediaBrowser.MediaItem> items =
                    CarLibrary.children(app, parentId);
            MAIN.post(() -> result.sendResult(items));
        }, "car-browse").start();
    }

    /** Tells browsing clients that the library pages changed. */
    static void carChanged() {
        // Only these fixed parent ids are refreshed; the children of any other id stay as clients
        // last loaded them.
        MAIN.post(() -> {
            AudioService s = browserInstance;
            if (s == null) return;
            for (String parent : new String[]{"root", "listen", "surahs", "juz", "reciters"}) {
                s.notifyChildrenChanged(parent);
            }
        });
    }

    /** This app, the system, known media controllers and holders of MEDIA_CONTENT_CONTROL. */
    private boolean allowed(String pkg, int uid) {
        // Checked in order: own, system and listed uids, then a fixed package list, then the
        // MEDIA_CONTENT_CONTROL permission; any exception in the permission lookup refuses.
        if (uid == android.os.Process.myUid() || uid == android.os.Process.SYSTEM_UID
                || uid == 1002) return true;                  // bluetooth
        if (pkg == null) return false;
        switch (pkg) {
            case "com.google.android.projection.gearhead": // Android Auto
            case "com.google.android.googlequicksearchbox": // Assistant
            case "com.google.android.carassistant":
            case "com.android.car.media":                  // Android Automotive media center
            case "com.google.android.bluetooth":
            case "com.google.android.wearable.app":        // Wear OS previews
            case "com.android.systemui":
            case "com.google.android.apps.wear.companion":
            case "com.android.bluetooth":
                return true;
        }
        try {
            return getPackageManager().checkPermission("android.permission.MEDIA_CONTENT_CONTROL",
                    pkg) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            return false;
        }
    }

    /** Plays a library media id from the car browser or a voice request. */
    private void playCar(String mediaId) {
        // plan.after(null) yields the plan's first range; with no plan or no range the call only
        // logs and leaves the current queue alone.
        CarLibrary.Plan plan = CarLibrary.plan(this, mediaId);
        CarLibrary.Range first = plan == null ? null : plan.after(null);
        if (first == null) {
            Log.w(TAG, "nothing to play for " + mediaId);
            return;
        }
        Log.i(TAG, "car plays " + mediaId + " with " + plan.folder);
        instance = this;
        startCar(plan, first);
    }

    /**
     * Uses loadQueueInner rather than loadQueue so the plan is not cleared; carPlan and carRange
     * are set after the load, so finish can chain to the following range.
     */
    private void startCar(CarLibrary.Plan plan, CarLibrary.Range range) {
        String json = CarLibrary.queue(this, plan.folder, range);
        if (json == null) return;
        long keepSleep = sleepAt; // loadQueue resets it; a sleep timer survives surah handovers
        loadQueueInner(json);
        // Only a deadline still in the future is re-armed; one that has passed stays off.
        if (keepSleep > System.currentTimeMillis()) setSleepAt(keepSleep);
        carPlan = plan;
        carRange = range;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // swiping the app away stops the service when not actively playing
        if (!playWhenReady) stop();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Cancels both timers and releases players, focus, receiver and session; static references are
     * cleared only when they still point at this object.
     */
    @Override public void onDestroy() {
        MAIN.removeCallbacks(endGrace);
        MAIN.removeCallbacks(sleepTask);
        releaseWake();
        resetPlayers();
        abandonFocus();
        unregisterNoisy();
        if (session != null) {
            session.setActive(false);
            session.release();
            session = null;
        }
        if (instance == this) { instance = null; lastState = null; }
        if (browserInstance == this) browserInstance = null;
        super.onDestroy();
    }

    // ------------------------------------------------------------------ queue model

    private static final class Item {
        /**
         * Each item has either a local file, a URL, or tts text; createPlayer tries tts first,
         * then the file, then the URL.
         */
        final String key;
        final String url;
        final String file;
        final boolean tr;
        final String tts;     // set for translation rows: text spoken via platform TTS
        final String lang;
        /** Clip bounds in ms within the source (follow mode); 0 when unused. */
        final int clipStart;
        final int clipEnd;

        Item(String key, String url, String file, boolean tr, String tts, String lang,
                int clipStart, int clipEnd) {
            this.key = key;
            this.url = url;
            this.file = file;
            this.tr = tr;
            // An empty tts string becomes null, so the null checks in isLocal, createPlayer and
            // runsOn see no speech.
            this.tts = (tts == null || tts.isEmpty()) ? null : tts;
            this.lang = lang == null ? "en" : lang;
            // Bounds are normalized: a negative start becomes 0, and an end at or before the start
            // becomes 0, meaning play to the end. For example, clip [5000, 3000] gives clipStart
            // 5000 and clipEnd 0.
            this.clipStart = Math.max(0, clipStart);
            this.clipEnd = clipEnd > this.clipStart ? clipEnd : 0;
        }
    }

    /**
     * A destination: the item index, that item's repeat pass, and the pass over the whole queue,
     * with both passes counted from 1. END, a sentinel with index -1, is compared by identity and
     * never used as an index.
     */
    private static final class Target {
        final int index;
        final int repeatPass;
        final int allPass;

        Target(int index, int repeatPass, int allPass) {
            this.index = index;
            this.repeatPass = repeatPass;
            this.allPass = allPass;
        }
    }

    /** Marks the end of the queue after a remaining delay. */
    private static final Target END = new Target(-1, 1, 1);

    private final ArrayList<Item> items = new ArrayList<>();

    private String title = "Daybreak Quran";
    private String subtitle = "";
    private String queueId = "";
    /**
     * A count of 1 plays once and 0 repeats without end, as afterCompletion and nextItemTarget
     * read them; loading clamps negatives to 0.
     */
    private int repeatEach = 1;
    private int repeatAll = 1;

    /**
     * Fixed gap in milliseconds after each completed item, added to any delayPct part in
     * onCompletion.
     */
    private int delayMs = 0;
    /** Extra delay as a percentage of the item's playing length, 0 for off. */
    private int delayPct = 0;
    /**
     * Kept within 0.5 to 2.0 by clampSpeed.
     */
    private float speed = 1.0f;

    /**
     * index always names the item cur belongs to; the two passes count up from 1 and are reset by
     * loads and by finish.
     */
    private int index = 0;
    private int repeatPass = 1;
    private int allPass = 1;
    /**
     * Takes the values idle, buffering, playing, paused, stopped, ended or error; idle is only the
     * starting value.
     */
    private String state = "idle";
    /** When set, playing moves on to the contiguous range that follows in the library. */
    private CarLibrary.Plan carPlan;
    /**
     * Set together with carPlan by startCar and cleared together by loadQueue and shutdown; its
     * fields drive resume saving in setState and chaining in finish.
     */
    private CarLibrary.Range carRange;
    /**
     * What the listener asked for, as opposed to whether a player is sounding; it survives
     * buffering, gaps and retries.
     */
    private boolean playWhenReady;

    /** Wall-clock millis at which playback pauses by itself (0 = off). */
    private long sleepAt;
    /** Stop at the end of the queue instead of repeating or moving on. */
    private boolean sleepEnd;

    /**
     * cur plays the item at index; next preloads the item at nextIndex. The prepared flags turn
     * true only in ready(), after any clip seek has finished.
     */
    private MediaPlayer cur;
    private MediaPlayer next;
    private int nextIndex = -1;
    private boolean curPrepared;
    private boolean nextPrepared;

    /**
     * ducked scales volume to 0.2; pausedByFocus marks a pause caused by a transient loss, which a
     * regain of focus resumes.
     */
    private boolean hasFocus;
    private boolean ducked;
    private boolean pausedByFocus;
    private boolean noisyRegistered;
    /**
     * started mirrors whether a start command was accepted; foreground whether startForeground
     * succeeded and has not been undone.
     */
    private boolean started;
    private boolean foreground;

    /**
     * consecutiveErrors counts failed items in a row and resets on each completion; retries and
     * streamOnRetry belong to the single retry of the current item.
     */
    private int consecutiveErrors;
    private String lastError;
    private int retries;
    private boolean streamOnRetry;

    /**
     * Posted by finish and removed by any navigation, load or play, so activity during the grace
     * period keeps the service alive.
     */
    private final Runnable endGrace = this::shutdown;

    /**
     * pendingTask runs a delayed goTo or a retry. pause() cancels the task but keeps
     * pendingTarget, so play() jumps straight to that target and skips the rest of the gap.
     */
    private Runnable pendingTask;
    private Target pendingTarget;

    private MediaSession session;
    private AudioManager audioManager;
    private NotificationManager nm;
    private AudioFocusRequest focusRequest;
    private PowerManager.WakeLock wakeLock;
    /**
     * Static, so the bitmap is drawn once per process and shared by the session metadata and the
     * notification.
     */
    private static Bitmap artwork;

    // ------------------------------------------------------------------ loading

    private void loadQueue(String json) {
        // A direct queue is not part of a library range, so finish will not chain on from it.
        carPlan = null; // direct starts are not part of a library range
        carRange = null;
        loadQueueInner(json);
    }

    /**
     * Invalid JSON returns before anything is reset, so the current queue keeps playing.
     */
    private void loadQueueInner(String json) {
        JSONObject o;
        try {
            o = new JSONObject(json);
        } catch (Exception e) {
            Log.w(TAG, "bad audioLoad json", e);
            return;
        }
        MAIN.removeCallbacks(endGrace);
        resetPlayers();
        items.clear();

        JSONArray arr = o.optJSONArray("items");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject it = arr.optJSONObject(i);
                if (it == null) continue;
                // The clip is [start, end] in milliseconds within the source; a missing array
                // gives 0 and 0, which means the whole file.
                JSONArray clip = it.optJSONArray("clip");
                items.add(new Item(Util.str(it, "key"), Util.str(it, "url"), Util.str(it, "file"),
                        it.optBoolean("tr", false), Util.str(it, "tts"), Util.str(it, "lang"),
                        clip != null ? clip.optInt(0) : 0, clip != null ? clip.optInt(1) : 0));
            }
        }
        String t = Util.str(o, "title");
        title = (t == null || t.isEmpty()) ? "Daybreak Quran" : t;
        String s = Util.str(o, "subtitle");
        subtitle = s != null ? s : "";
        String qid = Util.str(o, "id");
        queueId = qid != null ? qid : "";
        // A negative count clamps to 0, which the navigation reads as endless; for example
        // repeatEach -3 repeats each item forever.
        repeatEach = Math.max(0, o.optInt("repeatEach", 1));
        repeatAll = Math.max(0, o.optInt("repeatAll", 1));
        delayMs = Math.max(0, o.optInt("delayMs", 0));
        delayPct = Math.max(0, o.optInt("delayPct", 0));
        speed = clampSpeed(o.optDouble("speed", 1.0));
        repeatPass = 1;
        allPass = 1;
        consecutiveErrors = 0;
        lastError = null;
        sleepEnd = o.optBoolean("sleepEnd", false);
        // Also cancels any earlier sleep timer and restores a faded volume before the new deadline
        // is set.
        setSleepAt(o.optLong("sleepAt", 0));

        // An empty queue reports error and then shuts down; since the state is then "error",
        // shutdown also emits "stopped".
        if (items.isEmpty()) {
            index = 0;
            lastError = "Empty queue";
            setState("error");
            shutdown();
            return;
        }
        // Clamped into range: with 4 items a startIndex of 10 gives 3 and -2 gives 0.
        index = Math.max(0, Math.min(items.size() - 1, o.optInt("startIndex", 0)));
        playWhenReady = o.optBoolean("autoplay", true);

        // The session must be active and the service in foreground before preparation, since
        // preparing may hold a wake lock and start playing at once.
        session.setActive(true);
        ensureForeground();
        prepareCurrent(index, false);
    }

    /**
     * NaN or non-positive values fall back to 1.0, and the rest is clamped: 3.0 gives 2.0 and 0.3
     * gives 0.5.
     */
    private static float clampSpeed(double v) {
        if (Double.isNaN(v) || v <= 0) return 1.0f;
        return (float) Math.max(0.5, Math.min(2.0, v));
    }

    // ------------------------------------------------------------------ transport

    private void handleAction(String action) {
        // Unmatched actions, including ACTION_LOAD and ACTION_KEEP, do nothing here.
        switch (action) {
            case ACTION_PLAY: play(); break;
            case ACTION_PAUSE: pause(false); break;
            case ACTION_TOGGLE: if (playWhenReady) pause(false); else play(); break;
            case ACTION_NEXT: next(); break;
            case ACTION_PREV: prev(); break;
            case ACTION_STOP: stop(); break;
            default: break;
        }
    }

    /**
     * Only keys that are present change. A new speed takes effect now only while playing;
     * otherwise startCur applies it at the next start.
     */
    private void applyOptions(String json) {
        try {
            JSONObject o = new JSONObject(json);
            if (o.has("repeatEach")) repeatEach = Math.max(0, o.optInt("repeatEach", 1));
            if (o.has("repeatAll")) repeatAll = Math.max(0, o.optInt("repeatAll", 1));
            if (o.has("delayMs")) delayMs = Math.max(0, o.optInt("delayMs", 0));
            if (o.has("delayPct")) delayPct = Math.max(0, o.optInt("delayPct", 0));
            if (o.has("speed")) {
                speed = clampSpeed(o.optDouble("speed", 1.0));
                if (cur != null && curPrepared && cur.isPlaying()) applySpeed(true);
            }
            if (o.has("sleepEnd")) sleepEnd = o.optBoolean("sleepEnd", false);
            if (o.has("sleepAt")) setSleepAt(o.optLong("sleepAt", 0));
            Log.i(TAG, "options repeatEach=" + repeatEach + " repeatAll=" + repeatAll
                    + " delayMs=" + delayMs + " delayPct=" + delayPct + " speed=" + speed
                    + " sleepAt=" + sleepAt + " sleepEnd=" + sleepEnd);
            // Repeat counts change what follows, so the preload is rechecked. Raising repeatEach
            // from 1 to 3 makes the target the same item, which releases the preloaded next
            // player.
            if (curPrepared) prepareNextIfNeeded();
            updatePlaybackState();
        } catch (Exception e) {
            Log.w(TAG, "bad audioSetOptions json", e);
        }
    }

    /**
     * Ends any grace period and then resumes in one of four ways: the target of a gap that was
     * interrupted, a gap still running, an unprepared player, or a prepared one.
     */
    private void play() {
        if (items.isEmpty()) return;
        MAIN.removeCallbacks(endGrace);
        // restart a pending sleep timer at full volume; an expired one is cleared
        if (sleepAt > 0) setSleepAt(sleepAt > System.currentTimeMillis() ? sleepAt : 0);
        playWhenReady = true;
        pausedByFocus = false;
        // Paused during an inter-item gap: resuming jumps straight to the saved target.
        if (pendingTarget != null && pendingTask == null) {
            Target t = pendingTarget;
            pendingTarget = null;
            goTo(t);
            return;
        }
        // The gap timer is still running, so only the reported state changes; the timer itself
        // will move on.
        if (pendingTask != null) {
            setState(pendingTarget != null ? "playing" : "buffering");
            return;
        }
        if (cur == null) {
            prepareCurrent(index, false);
        } else if (curPrepared) {
            startCur();
        } else {
            setState("buffering"); // start() fires when preparation completes
        }
    }

    /**
     * loss is true only for a transient focus loss, which lets a later focus gain resume playback.
     */
    private void pause(boolean loss) {
        if (items.isEmpty()) return;
        playWhenReady = false;
        pausedByFocus = loss;
        // A cancelled retry task leaves cur null, so the next play() prepares the item again from
        // scratch.
        if (pendingTask != null) { // abort the inter-item/retry timer
            MAIN.removeCallbacks(pendingTask);
            pendingTask = null;
        }
        try {
            if (cur != null && curPrepared && cur.isPlaying()) cur.pause();
        } catch (IllegalStateException ignored) {
        }
        stopProgress();
        unregisterNoisy();
        setState("paused");
    }

    /**
     * Skips any remaining repeats of the current item; past the last item with no passes left it
     * finishes the queue.
     */
    private void next() {
        if (items.isEmpty()) return;
        Target t = nextItemTarget();
        if (t == null) finish();
        else goTo(t);
    }

    /**
     * Restarts the item's repeat count; at index 0 it restarts the first item, reusing the player
     * when it is prepared.
     */
    private void prev() {
        if (items.isEmpty()) return;
        goTo(new Target(Math.max(0, index - 1), 1, allPass));
    }

    /**
     * An out-of-range index is clamped, for example 99 in a queue of 5 gives 4, and repeat
     * counting starts over at 1.
     */
    private void goToItem(int target) {
        if (items.isEmpty()) return;
        goTo(new Target(Math.max(0, Math.min(items.size() - 1, target)), 1, allPass));
    }

    /**
     * The position is cast to int milliseconds; without a prepared player the seek is skipped but
     * the state is still republished.
     */
    private void seekTo(long pos) {
        try {
            if (cur != null && curPrepared) cur.seekTo((int) pos);
        } catch (IllegalStateException ignored) {
        }
        updatePlaybackState();
    }

    /**
     * With nothing loaded and no player, only shutdown runs; otherwise "stopped" is reported
     * before shutdown, so shutdown does not emit a second stop event.
     */
    private void stop() {
        if (items.isEmpty() && cur == null) {
            shutdown();
            return;
        }
        playWhenReady = false;
        resetPlayers();
        setState("stopped");
        shutdown();
    }

    /** End of queue: continue a library plan, or linger in "ended" for a grace period. */
    private void finish() {
        // A library plan continues into the following range unless the sleep option asks to stop
        // at the end.
        if (carPlan != null) {
            // For an open range whose s is below 114, the saved resume point moves on to s + 1,
            // first ayah.
            if (carRange != null && carRange.open && carRange.s < 114) {
                CarLibrary.saveLast(this, carRange.s + 1, 1, carPlan.folder); // Assistant resumes at the next surah
            }
            // "end of this ayah/surah" stops the whole thing
            CarLibrary.Range after = sleepEnd ? null : carPlan.after(carRange);
            if (after != null) { // Android Auto chains from library ranges
                startCar(carPlan, after);
                return;
            }
        }
        playWhenReady = false;
        resetPlayers();
        abandonFocus();
        unregisterNoisy();
        setState("ended");
        // The position rewinds to the first item and first passes, so a play during the grace
        // period starts the queue over.
        index = 0;
        repeatPass = 1;
        allPass = 1;
        updateNotification();
        // Keeps the CPU awake one second past the grace period, so the delayed shutdown still runs
        // with the screen locked.
        holdWake(END_GRACE_MS + 1000);
        // the session ends on its own after the grace period
        MAIN.removeCallbacks(endGrace);
        MAIN.postDelayed(endGrace, END_GRACE_MS);
    }

    /** Holds the CPU for a bounded span so timed waits survive a locked screen. */
    private void holdWake(long ms) {
        // The lock is not reference-counted, so any number of acquires are freed by one release,
        // and each timed acquire sets its own timeout.
        try {
            if (wakeLock == null) {
                PowerManager pm = getSystemService(PowerManager.class);
                if (pm == null) return;
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Daybreak:audio");
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire(ms);
        } catch (Exception e) {
            Log.w(TAG, "wake lock failed", e);
        }
    }

    private void releaseWake() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {
        }
    }

    /** Sets the sleep timer deadline (0 = off) and restores a faded volume. */
    private void setSleepAt(long at) {
        // A deadline that has already passed fires sleepTask at once with delay 0; a negative
        // value turns the timer off. For example, now + 600000 fires in ten minutes.
        MAIN.removeCallbacks(sleepTask);
        if (fadeVolume < 1f) { fadeVolume = 1f; setVolume(ducked ? 0.2f : 1f); }
        sleepAt = Math.max(0, at);
        if (sleepAt > 0) MAIN.postDelayed(sleepTask, Math.max(0, sleepAt - System.currentTimeMillis()));
    }

    /** Fades out over ~6 s, then pauses. */
    private void sleepFade() {
        // Each step lowers fadeVolume by 0.05 every 300 ms, about 19 steps from 1.0, which is
        // roughly 6 s. If nothing is playing it pauses at once; volume is restored to full
        // afterwards for the next play.
        boolean playing = false;
        try { playing = cur != null && curPrepared && cur.isPlaying(); } catch (IllegalStateException ignored) { }
        if (playing && fadeVolume > 0.05f) {
            fadeVolume -= 0.05f;
            setVolume(fadeVolume * (ducked ? 0.2f : 1f));
            MAIN.postDelayed(sleepTask, 300);
            return;
        }
        Log.i(TAG, "sleep timer: pausing");
        sleepAt = 0;
        if (playWhenReady) pause(false);
        fadeVolume = 1f;
        setVolume(ducked ? 0.2f : 1f);
        NativeEvents.emit(Util.obj("type", "audioSleep"));
    }

    /**
     * Multiplies into every volume the service sets, so ducking and fading combine.
     */
    private float fadeVolume = 1f;
    /**
     * The same runnable serves as both the deadline and each fade step, so
     * removeCallbacks(sleepTask) cancels either one.
     */
    private final Runnable sleepTask = this::sleepFade;

    // ------------------------------------------------------------------ navigation

    private Target afterCompletion() {
        // Repeats the current item until repeatEach passes are done. With repeatEach 3, passes 1
        // and 2 return the same index; pass 3 moves on through nextItemTarget.
        if (repeatEach == 0 || repeatPass < repeatEach) {
            return new Target(index, repeatPass + 1, allPass);
        }
        return nextItemTarget();
    }

    /**
     * sleepEnd is checked before repeatAll, so the queue ends even when whole-queue passes remain.
     * With repeatAll 2, the last item on pass 1 returns index 0 on pass 2; on pass 2 it returns
     * null.
     */
    private Target nextItemTarget() {
        if (index + 1 < items.size()) return new Target(index + 1, 1, allPass);
        if (sleepEnd) return null; // "end of this surah" stops here
        if (repeatAll == 0 || allPass < repeatAll) return new Target(0, 1, allPass + 1);
        return null;
    }

    /**
     * Any navigation cancels the grace shutdown and any gap or retry timer before moving.
     */
    private void goTo(Target t) {
        MAIN.removeCallbacks(endGrace);
        cancelPending();
        if (t == END) { finish(); return; }
        repeatPass = t.repeatPass;
        allPass = t.allPass;
        // Same item with a prepared player: rewind instead of preparing again, which keeps repeats
        // gap-free.
        if (t.index == index && cur != null && curPrepared) {
            Item it = items.get(index);
            MediaPlayer player = cur;
            if (it.clipStart > 0) {
                // follow-mode item: the "start" is the beginning of its clip, not the file
                seekExactly(player, it.clipStart, () -> {
                    // The seek finishes asynchronously; if the player was replaced in the
                    // meantime, the callback does nothing.
                    if (player != cur) return;
                    if (playWhenReady) startCur();
                    else setState("paused");
                });
                prepareNextIfNeeded();
                return;
            }
            // repeat of the current item: reuse the prepared player
            try { player.seekTo(0); } catch (IllegalStateException ignored) { }
            if (playWhenReady) startCur();
            else setState("paused");
            prepareNextIfNeeded();
            return;
        }
        // A different item, or no prepared player: prepareCurrent builds or takes over a player.
        prepareCurrent(t.index, false);
    }

    /**
     * Clears both fields, so a later play() does not jump to an abandoned target.
     */
    private void cancelPending() {
        if (pendingTask != null) MAIN.removeCallbacks(pendingTask);
        pendingTask = null;
        pendingTarget = null;
    }

    // ------------------------------------------------------------------ playback

    private void prepareCurrent(int i, boolean retry) {
        // retry keeps the retry counters and the stream-on-retry choice; any other call resets
        // them.
        cancelPending();
        stopProgress();
        if (!retry) {
            retries = 0;
            streamOnRetry = false;
        }
        releaseCur();
        index = i;
        lastError = null;

        // The preloaded player is taken over only on a normal move; a retry needs a fresh player,
        // which may stream instead of reading the file.
        if (next != null && nextIndex == i && !retry) {
            cur = next;
            curPrepared = nextPrepared;
            next = null;
            nextIndex = -1;
            nextPrepared = false;
        } else if (!online() && !isLocal(i)) {
            // nothing is cached for this item: fail fast instead of stalling on a dead socket
            releaseNext();
        } else {
            releaseNext();
            cur = createPlayer(i, streamOnRetry);
            curPrepared = false;
        }
        // A new or taken-over player runs at 1x, so startCur will force the configured speed onto
        // it.
        curSpeed = 1f;
        updateMetadata();

        if (cur == null) {
            onCurError(-1, 0);
            return;
        }
        if (curPrepared) {
            onCurPrepared();
        } else {
            setState("buffering");
            if (playWhenReady) holdWake(30000); // keep the CPU up through the download
        }
    }

    /** False with no active network — lets cached-only playback fail immediately. */
    private boolean online() {
        // A missing ConnectivityManager counts as online, so playback is not blocked when
        // connectivity cannot be checked.
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        return cm == null || cm.getActiveNetwork() != null;
    }

    /** True when the item can play without touching the network. */
    private boolean isLocal(int i) {
        // Speech items count as local here; otherwise the item's file must exist and be non-empty.
        Item item = items.get(i);
        if (item.tts != null) return true;
        File f = item.file != null ? Util.resolve(getFilesDir(), item.file) : null;
        return f != null && f.isFile() && f.length() > 0;
    }

    /**
     * Returns a player that is preparing, or null if no source could be set. For speech the data
     * source is set later in the synthesis callback, so the returned player is not yet preparing.
     */
    private MediaPlayer createPlayer(int i, boolean forceStream) {
        Item item = items.get(i);
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioAttributes(ATTRS);
            mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mp.setOnPreparedListener(this::onPrepared);
            mp.setOnCompletionListener(this::onCompletion);
            mp.setOnErrorListener(this::onError);
            mp.setOnInfoListener(this::onInfo);
            if (item.tts != null) {
                // translation rows are synthesized to a local file, then played like any other source
                Speech.file(this, item.tts, item.lang, wav -> {
                    if (mp != cur && mp != next) return; // replaced while rendering
                    try {
                        if (wav == null) throw new IOException("no voice for " + item.lang);
                        try (FileInputStream in = new FileInputStream(wav)) {
                            mp.setDataSource(in.getFD());
                        }
                        mp.prepareAsync();
                    } catch (Exception e) {
                        Log.w(TAG, "cannot speak item " + i + ": " + e.getMessage());
                        // Synthesis failures go through onError as if the player had reported
                        // them, so they follow the same skip and retry path.
                        onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    }
                });
                Log.i(TAG, "item " + i + " (" + item.key + ") spoken in " + item.lang);
                return mp;
            }
            File file = item.file != null ? Util.resolve(getFilesDir(), item.file) : null;
            // forceStream ignores the local file and uses the URL; a missing or empty file also
            // falls through to the URL.
            if (!forceStream && file != null && file.isFile() && file.length() > 0) {
                try (FileInputStream in = new FileInputStream(file)) {
                    mp.setDataSource(in.getFD());
                }
                Log.i(TAG, "item " + i + " (" + item.key + ") from local file " + item.file);
            } else if (item.url != null && !item.url.isEmpty()) {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-Agent", Util.USER_AGENT);
                mp.setDataSource(this, Uri.parse(item.url), headers);
                Log.i(TAG, "item " + i + " (" + item.key + ") streaming " + item.url);
            } else {
                throw new IOException("no source for item " + i);
            }
            mp.prepareAsync();
            return mp;
        } catch (Exception e) {
            Log.w(TAG, "cannot open item " + i, e);
            try {
                mp.release();
            } catch (Exception ignored) {
            }
            return null;
        }
    }

    /**
     * Works out which item a finished preparation belongs to; a player that is neither cur nor
     * next gets index -1 and clipStart 0, and ready() then ignores it.
     */
    private void onPrepared(MediaPlayer mp) {
        int itemIndex = mp == cur ? index : (mp == next ? nextIndex : -1);
        int clipStart = itemIndex >= 0 && itemIndex < items.size() ? items.get(itemIndex).clipStart : 0;
        if (clipStart > 0) {
            // follow mode: a slice of a longer file — seek within the prepared stream, once
            seekExactly(mp, clipStart, () -> ready(mp));
        } else {
            ready(mp);
        }
    }

    /**
     * Only the current player starts playback; a preloaded one is just marked ready for
     * prepareCurrent to take over.
     */
    private void ready(MediaPlayer mp) {
        if (mp == cur) {
            curPrepared = true;
            onCurPrepared();
        } else if (mp == next) {
            nextPrepared = true;
        }
    }

    /** MediaPlayer.seekTo() lands on the nearest sync point; whole-ayah clipping needs exact. */
    private void seekExactly(MediaPlayer mp, int ms, Runnable done) {
        // The listener removes itself after one use, so later seeks on the same player do not run
        // done again.
        mp.setOnSeekCompleteListener(m -> {
            m.setOnSeekCompleteListener(null);
            done.run();
        });
        try {
            mp.seekTo(ms, MediaPlayer.SEEK_CLOSEST);
        } catch (IllegalStateException e) { // not seekable in this state: carry on
            mp.setOnSeekCompleteListener(null);
            done.run();
        }
    }

    /**
     * Follow mode: true when the target is the very next slice of the source that is playing,
     * so playback can flow into it without a new player.
     */
    private boolean runsOn(Target t) {
        // Example: item a with clip [0, 4000] and item b with clip [4000, 9000] on the same URL
        // and file give true, so the running player simply carries on into b.
        if (t == null || t == END || t.index != index + 1 || t.index >= items.size()) return false;
        if (delayMs > 0 || delayPct > 0) return false; // a seamless handover cannot honor a delay
        Item a = items.get(index);
        Item b = items.get(t.index);
        return a.clipEnd > 0 && b.clipStart == a.clipEnd
                && a.tts == null && b.tts == null
                && a.url != null && a.url.equals(b.url)
                && (a.file == null ? b.file == null : a.file.equals(b.file));
    }

    /**
     * No player changes hands: only the counters, metadata and state move on, and clipWatch is
     * restarted to watch the new slice's end.
     */
    private void runOn(Target t) {
        index = t.index;
        repeatPass = t.repeatPass;
        allPass = t.allPass;
        consecutiveErrors = 0;
        updateMetadata();
        setState("playing");
        MAIN.removeCallbacks(clipWatch);
        MAIN.post(clipWatch); // the timeline continues; watch the new slice's end
        prepareNextIfNeeded();
    }

    /**
     * Runs when the current player has become ready, whether it finished preparing just now or was
     * taken over already prepared from the preload.
     */
    private void onCurPrepared() {
        updateMetadata();
        if (playWhenReady) startCur();
        else setState("paused");
        prepareNextIfNeeded();
    }

    /**
     * Without focus, playback does not start and the wish to play is dropped, so a later focus
     * gain will not resume it.
     */
    private void startCur() {
        if (cur == null || !curPrepared) return;
        if (!requestFocus()) {
            // no audio focus: stay paused
            Log.w(TAG, "audio focus denied");
            playWhenReady = false;
            setState("paused");
            return;
        }
        try {
            float v = (ducked ? 0.2f : 1f) * fadeVolume;
            cur.setVolume(v, v);
            cur.start();
            // Forced when either the target or the player's speed is not 1x, for example a new
            // player at 1x with speed 1.25.
            applySpeed(speed != 1f || curSpeed != 1f);
        } catch (IllegalStateException e) {
            Log.w(TAG, "start failed", e);
            // A start failure goes down the same error path as a player error.
            onCurError(-38, 0);
            return;
        }
        registerNoisy();
        ensureForeground();
        setState("playing");
        startProgress();
    }

    /**
     * The speed last applied to cur; prepareCurrent resets it to 1 for each player.
     */
    private float curSpeed = 1f;

    /**
     * Pitch stays at 1, so only the tempo changes.
     */
    private void applySpeed(boolean force) {
        if (cur == null || !curPrepared) return;
        if (!force && Math.abs(curSpeed - speed) < 0.001f) return;
        try {
            cur.setPlaybackParams(new PlaybackParams().setSpeed(speed).setPitch(1f));
            curSpeed = speed;
        } catch (Exception e) {
            Log.w(TAG, "setPlaybackParams failed", e);
        }
    }

    /**
     * Only the current player's completion counts. The gap is delayMs plus delayPct of the clip's
     * length as heard at the current speed.
     */
    private void onCompletion(MediaPlayer mp) {
        if (mp != cur) return;
        stopProgress();
        int gap = delayMs;
        try {
            int dur = cur.getDuration();
            Item playing = index < items.size() ? items.get(index) : null;
            // a follow-mode slice ends at its clip end unless that lies past the file
            int clipEnd = playing != null && playing.clipEnd > 0 && (dur <= 0 || playing.clipEnd < dur)
                    ? playing.clipEnd : dur;
            int clipLen = clipEnd - (playing != null ? playing.clipStart : 0);
            // The progress event reports the clip end as the position, so listeners see the slice
            // as complete.
            NativeEvents.emit(Util.obj("type", "audioProgress", "index", index, "pos", clipEnd, "dur", dur));
            // the percentage is of the recitation's playing span (a follow-mode slice, not the
            // whole source file), converted to the gap a listener measures on this device
            if (delayPct > 0 && clipLen > 0 && playing != null && !playing.tr) {
                // Example: clip 2000 to 12000 at speed 1.25 with delayPct 50 gives 10000 / 1.25 *
                // 50 / 100 = 4000; with delayMs 500 the gap is 4500. Translation rows get only
                // delayMs.
                gap += Math.round(clipLen / speed * delayPct / 100f);
            }
        } catch (IllegalStateException ignored) {
        }
        consecutiveErrors = 0;
        Target t = afterCompletion();
        // At the end of the queue only the percentage part is waited out: 4000 of 4500 in the
        // example. With no percentage part it finishes at once, without the fixed delay.
        if (t == null && gap > delayMs) {
            // end of queue: still wait out the length-based part of the delay, then finish
            t = END;
            gap -= delayMs;
        }
        if (t == null) {
            finish();
        } else if (gap > 0) {
            // Holds the CPU two seconds past the gap, so the timer still fires with the screen
            // locked.
            holdWake(gap + 2000); // a timed wait must survive a locked screen
            pendingTarget = t;
            pendingTask = () -> {
                pendingTask = null;
                Target target = pendingTarget;
                pendingTarget = null;
                if (target != null) goTo(target);
            };
            MAIN.postDelayed(pendingTask, gap);
        } else {
            goTo(t);
        }
    }

    private boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == cur) {
            onCurError(what, extra);
        } else if (mp == next) {
            // drop the preloaded player
            Log.w(TAG, "pre-prepare of item " + nextIndex + " failed (" + what + "/" + extra + ")");
            releaseNext();
        }
        return true; // handled: completion will not fire
    }

    /**
     * Returns false, so the info event is not consumed; buffering states are reported only while
     * playback is wanted.
     */
    private boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (mp != cur) return false;
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && playWhenReady) setState("buffering");
        else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && playWhenReady) setState("playing");
        return false;
    }

    /**
     * Escalates in order: skip a failed speech item, stop with a message when offline with no
     * local copy, retry once after one second, then skip the item or stop.
     */
    private void onCurError(int what, int extra) {
        int failed = index;
        Log.w(TAG, "error on item " + failed + " what=" + what + " extra=" + extra
                + " retries=" + retries);
        stopProgress();
        releaseCur();

        // a spoken item that fails is skipped, up to three in a row
        Item bad = failed < items.size() ? items.get(failed) : null;
        // Speech failures are skipped while the count stays below 3: the first and second skip,
        // and the third falls through to the checks below.
        if (bad != null && bad.tts != null && ++consecutiveErrors < 3) {
            retries = 0;
            Target t = nextItemTarget();
            if (t == null) finish();
            else goTo(t);
            return;
        }

        // no network and nothing cached: one clear message beats a buffering spinner that
        // never resolves
        if (!online() && !isLocal(failed)) {
            retries = 0;
            streamOnRetry = false;
            lastError = "No internet connection";
            playWhenReady = false;
            unregisterNoisy();
            setState("error");
            return;
        }

        if (retries < 1) {
            retries++;
            Item it = items.get(failed);
            // one retry, streaming if a local file failed to decode (a corrupt download)
            File f = it.file != null ? Util.resolve(getFilesDir(), it.file) : null;
            // The retry streams only when the local file exists and a URL is known; otherwise it
            // retries the same source.
            streamOnRetry = f != null && f.isFile() && it.url != null;
            setState("buffering");
            holdWake(3000); // the retry may download
            pendingTask = () -> {
                pendingTask = null;
                prepareCurrent(failed, true);
            };
            MAIN.postDelayed(pendingTask, 1000);
            return;
        }

        retries = 0;
        streamOnRetry = false;
        consecutiveErrors++;
        lastError = "Could not play " + items.get(failed).key
                + " (error " + what + "/" + extra + ")";
        // Two final failures in a row stop the queue; a one-item queue stops on its first, since 1
        // >= 1.
        if (consecutiveErrors >= 2 || consecutiveErrors >= items.size()) {
            Log.w(TAG, "item " + failed + " failed again, pausing");
            playWhenReady = false;
            unregisterNoisy();
            setState("error");
            return;
        }
        // skip to the next item, keeping the pass counters
        setState("error");
        Target t = nextItemTarget();
        if (t == null) finish();
        else goTo(t);
    }

    /**
     * No preload when the next target is the same item (repeats reuse cur), the end of the queue,
     * or a seamless follow-mode slice; an existing preload for the right item is kept.
     */
    private void prepareNextIfNeeded() {
        if (cur == null || !curPrepared) return;
        Target t = afterCompletion();
        int target = t != null && t.index != index && !runsOn(t) ? t.index : -1;
        if (target < 0) {
            releaseNext();
            return;
        }
        if (next != null && nextIndex == target) return;
        releaseNext();
        next = createPlayer(target, false);
        nextIndex = next != null ? target : -1;
        nextPrepared = false;
    }

    // ------------------------------------------------------------------ plumbing

    private void releaseCur() {
        // Release errors are ignored; the fields are always reset, so later checks see no player.
        if (cur != null) {
            try {
                cur.release();
            } catch (Exception ignored) {
            }
        }
        cur = null;
        curPrepared = false;
    }

    /**
     * Also resets nextIndex, so onPrepared no longer maps any player to an item.
     */
    private void releaseNext() {
        if (next != null) {
            try {
                next.release();
            } catch (Exception ignored) {
            }
        }
        next = null;
        nextIndex = -1;
        nextPrepared = false;
    }

    /**
     * Cancels timers before releasing players, so no pending task runs against a released player.
     */
    private void resetPlayers() {
        cancelPending();
        stopProgress();
        releaseCur();
        releaseNext();
    }

    /**
     * Emits progress only while the activity is visible and cur is playing; it reschedules itself
     * every 500 ms until stopProgress removes it.
     */
    private final Runnable progressTick = new Runnable() {
        @Override public void run() {
            try {
                if (MainActivity.visible && cur != null && curPrepared && cur.isPlaying()) {
                    NativeEvents.emit(Util.obj("type", "audioProgress", "index", index,
                            "pos", cur.getCurrentPosition(), "dur", cur.getDuration()));
                }
            } catch (IllegalStateException ignored) {
            }
            MAIN.postDelayed(this, 500);
        }
    };

    /** Reports completion the moment a follow-mode slice reaches its clip end. */
    private final Runnable clipWatch = new Runnable() {
        // Stops polling for items without a clip end; while not playing it polls every 100 ms if
        // playback is wanted and stops otherwise, and startCur restarts it.
        @Override public void run() {
            Item it = index >= 0 && index < items.size() ? items.get(index) : null;
            if (it == null || it.clipEnd <= 0 || cur == null || !curPrepared) return;
            try {
                if (!cur.isPlaying()) {
                    if (playWhenReady) MAIN.postDelayed(this, 100);
                    return;
                }
                int remaining = it.clipEnd - cur.getCurrentPosition();
                // Examples of the wait: 1000 ms left at 2x gives 480, capped to 250; 100 ms left
                // at 1x gives 80; 25 left gives 5, raised to 10. 15 ms or less counts as the end.
                if (remaining > 15) {
                    // poll closer as the end nears: seeks and speed changes move the wait
                    MAIN.postDelayed(this,
                            Math.max(10, Math.min(250, Math.round(remaining / speed) - 20)));
                    return;
                }
            } catch (IllegalStateException e) {
                return;
            }
            Target t = afterCompletion();
            if (runsOn(t)) { // gapless: the reciter plays straight into the next slice
                runOn(t);
                return;
            }
            // Pausing at the clip end keeps the player from sounding the following part of the
            // source during any gap.
            try { cur.pause(); } catch (IllegalStateException ignored) { }
            onCompletion(cur);
        }
    };

    /**
     * Each runnable is removed before it is posted, so only one progress loop and one clip watch
     * run at a time.
     */
    private void startProgress() {
        MAIN.removeCallbacks(progressTick);
        MAIN.post(progressTick);
        MAIN.removeCallbacks(clipWatch);
        MAIN.post(clipWatch);
    }

    private void stopProgress() {
        MAIN.removeCallbacks(progressTick);
        MAIN.removeCallbacks(clipWatch);
    }

    // audio focus -------------------------------------------------------------

    private boolean requestFocus() {
        // The request is built once and reused, so abandonAudioFocusRequest later releases the
        // same request; focus changes arrive on MAIN.
        if (hasFocus) return true;
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(ATTRS)
                    .setWillPauseWhenDucked(false)
                    .setOnAudioFocusChangeListener(this::onFocusChange, MAIN)
                    .build();
        }
        hasFocus = audioManager.requestAudioFocus(focusRequest)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        return hasFocus;
    }

    private void abandonFocus() {
        if (focusRequest != null && audioManager != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        }
        hasFocus = false;
    }

    /**
     * Permanent loss abandons focus and pauses with no resume flag; transient loss pauses and
     * flags a resume; ducking scales the fade volume to 0.2.
     */
    private void onFocusChange(int change) {
        Log.i(TAG, "audio focus change " + change);
        switch (change) {
            case AudioManager.AUDIOFOCUS_GAIN:
                hasFocus = true;
                if (ducked) { ducked = false; setVolume(fadeVolume); }
                if (pausedByFocus) { pausedByFocus = false; play(); }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                abandonFocus();
                pause(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                hasFocus = false;
                if (playWhenReady) pause(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                ducked = true;
                setVolume(fadeVolume * 0.2f);
                break;
            default:
                break;
        }
    }

    /**
     * Sets the volume only on cur; the preloaded player gets its volume in startCur.
     */
    private void setVolume(float v) {
        try {
            if (cur != null) cur.setVolume(v, v);
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Pauses when audio output is about to become noisy; it is registered only while playing and
     * removed on pause.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                Log.i(TAG, "audio becoming noisy -> pause");
                pause(false);
            }
        }
    };

    /**
     * The flag guards against registering twice; on newer platforms the receiver is registered as
     * not exported.
     */
    private void registerNoisy() {
        if (noisyRegistered) return;
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(noisyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(noisyReceiver, filter);
        }
        noisyRegistered = true;
    }

    private void unregisterNoisy() {
        if (!noisyRegistered) return;
        try {
            unregisterReceiver(noisyReceiver);
        } catch (Exception ignored) {
        }
        noisyRegistered = false;
    }

    // state out ---------------------------------------------------------------

    private void setState(String s) {
        // The key comes from index clamped to the queue. "final" is set only when a library plan
        // has ended.
        state = s;
        String key = null;
        if (!items.isEmpty()) key = items.get(Math.min(index, items.size() - 1)).key;
        String json = Util.obj(
                "type", "audio", "state", s, "index", index, "key", key,
                "count", items.size(), "repeatPass", repeatPass, "id", queueId,
                "error", "error".equals(s) ? lastError : null,
                "final", carPlan != null && "ended".equals(s) ? Boolean.TRUE : null).toString();
        // remember the last played ayah of an open library range for resuming
        if (carPlan != null && carRange != null && carRange.open && "playing".equals(s) && key != null) {
            try {
                // The ayah is the number after the key's colon: "2:255" saves 255 and "2:0" saves
                // 1. Keys that fail to parse are ignored.
                CarLibrary.saveLast(this, carRange.s,
                        Math.max(1, Integer.parseInt(key.substring(key.indexOf(':') + 1))), carPlan.folder);
            } catch (Exception ignored) { }
        }
        lastState = json;
        Log.i(TAG, "state " + s + " index=" + index + " key=" + key
                + " pass=" + repeatPass + "/" + allPass);
        NativeEvents.emit(json);
        updatePlaybackState();
        // No notification refresh for stopped or ended, since shutdown cancels it and finish
        // refreshes it itself.
        if (!"stopped".equals(s) && !"ended".equals(s) && !items.isEmpty()) updateNotification();
    }

    /**
     * Speed is reported only while playing, so clients advance the position from the timestamp
     * only then.
     */
    private void updatePlaybackState() {
        if (session == null) return;
        int ps;
        switch (state) {
            case "playing": ps = PlaybackState.STATE_PLAYING; break;
            case "paused": ps = PlaybackState.STATE_PAUSED; break;
            case "buffering": ps = PlaybackState.STATE_BUFFERING; break;
            case "error": ps = PlaybackState.STATE_ERROR; break;
            default: ps = PlaybackState.STATE_STOPPED; break;
        }
        long pos = 0;
        try {
            if (cur != null && curPrepared) pos = cur.getCurrentPosition();
        } catch (IllegalStateException ignored) {
        }
        PlaybackState.Builder b = new PlaybackState.Builder()
                .setActions(SESSION_ACTIONS)
                .setState(ps, pos, ps == PlaybackState.STATE_PLAYING ? speed : 0f,
                        SystemClock.elapsedRealtime());
        if (ps == PlaybackState.STATE_ERROR && lastError != null) b.setErrorMessage(lastError);
        session.setPlaybackState(b.build());
    }

    /**
     * The key belongs to index clamped into the queue; an empty or missing key gives no suffix in
     * displayTitle.
     */
    private String displayKey() {
        if (items.isEmpty()) return null;
        String key = items.get(Math.min(index, items.size() - 1)).key;
        if (key == null || key.isEmpty()) return null;
        // a key ending in ":0" is the Bismillah row
        if (key.endsWith(":0")) return "Bismillah";
        return key;
    }

    /**
     * For example, title T with key 2:5 shows "T · 2:5".
     */
    private String displayTitle() {
        String key = displayKey();
        return key != null ? title + " · " + key : title;
    }

    /**
     * Duration is added only when a prepared player reports one; track numbers count from 1.
     */
    private void updateMetadata() {
        if (session == null) return;
        long duration = -1;
        try {
            if (cur != null && curPrepared) duration = cur.getDuration();
        } catch (IllegalStateException ignored) {
        }
        MediaMetadata.Builder b = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, displayTitle())
                .putString(MediaMetadata.METADATA_KEY_ARTIST, subtitle)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, title)
                .putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, index + 1)
                .putLong(MediaMetadata.METADATA_KEY_NUM_TRACKS, items.size());
        if (duration > 0) b.putLong(MediaMetadata.METADATA_KEY_DURATION, duration);
        Bitmap art = artwork();
        if (art != null) {
            b.putBitmap(MediaMetadata.METADATA_KEY_ART, art);
        }
        session.setMetadata(b.build());
    }

    // ------------------------------------------------------------------ notification

    private Bitmap artwork() {
        // The launcher icon is drawn once at 384 px; an adaptive icon is drawn background first,
        // then foreground. A failure leaves the cache null, so the next call tries again.
        if (artwork != null) return artwork;
        try {
            Drawable logo = getDrawable(R.mipmap.ic_launcher);
            Bitmap bmp = Bitmap.createBitmap(384, 384, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            if (logo instanceof AdaptiveIconDrawable) {
                AdaptiveIconDrawable adaptive = (AdaptiveIconDrawable) logo;
                Drawable bg = adaptive.getBackground();
                Drawable fg = adaptive.getForeground();
                if (bg != null) { bg.setBounds(0, 0, 384, 384); bg.draw(canvas); }
                if (fg != null) { fg.setBounds(0, 0, 384, 384); fg.draw(canvas); }
            } else if (logo != null) {
                logo.setBounds(0, 0, 384, 384);
                logo.draw(canvas);
            }
            artwork = bmp;
        } catch (Throwable t) { // artwork is optional: never take the service down
            Log.w(TAG, "artwork failed", t);
        }
        return artwork;
    }

    /**
     * An immutable intent with request code 0 that brings the launcher activity forward from the
     * notification or the session.
     */
    private PendingIntent contentIntent() {
        Intent open = new Intent(this, MainActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(this, 0, open, flags);
    }

    /**
     * Each button gets its own request code; the token extra lets onStartCommand accept the
     * intent.
     */
    private PendingIntent serviceIntent(String action, int code) {
        Intent i = new Intent(this, AudioService.class).setAction(action)
                .putExtra(EXTRA_TOKEN, token(this));
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getService(this, code, i, flags);
    }

    /**
     * Wraps a service pending intent as a notification button with a resource icon.
     */
    private Notification.Action action(int icon, String title, String action, int code) {
        Icon ic = Icon.createWithResource(this, icon);
        return new Notification.Action.Builder(ic, title, serviceIntent(action, code)).build();
    }

    /**
     * The compact view shows the first three actions (previous, play or pause, next). Dismissing
     * sends ACTION_STOP, and the notification is ongoing only while playback is wanted.
     */
    private Notification buildNotification() {
        Notification.Builder b = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setColor(0xFF0E5A47)
                .setContentTitle(displayTitle())
                .setContentText(subtitle)
                .setContentIntent(contentIntent())
                .setDeleteIntent(serviceIntent(ACTION_STOP, 15))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(playWhenReady)
                .addAction(action(R.drawable.ic_action_prev, "Previous", ACTION_PREV, 11))
                .addAction(playWhenReady
                        ? action(R.drawable.ic_action_pause, "Pause", ACTION_PAUSE, 12)
                        : action(R.drawable.ic_action_play, "Play", ACTION_PLAY, 13))
                .addAction(action(R.drawable.ic_action_next, "Next", ACTION_NEXT, 14))
                .addAction(action(R.drawable.ic_action_stop, "Stop", ACTION_STOP, 16))
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2));
        Bitmap art = artwork();
        if (art != null) b.setLargeIcon(art);
        if (Build.VERSION.SDK_INT >= 31) {
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return b.build();
    }

    /**
     * When not in foreground it posts only if playback is wanted, and then through
     * ensureForeground.
     */
    private void updateNotification() {
        if (foreground) {
            try {
                nm.notify(NOTIFICATION_ID, buildNotification());
            } catch (Exception e) {
                Log.w(TAG, "notify failed", e);
            }
        } else if (playWhenReady) {
            ensureForeground();
        }
    }

    /** Returns false when the service could not become a foreground service. */
    private boolean ensureForeground() {
        // A service that was only bound sends itself ACTION_KEEP, so it stays alive after clients
        // unbind until stopSelf.
        if (foreground) return true;
        try {
            Notification n = buildNotification();
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIFICATION_ID, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, n);
            }
            foreground = true;
            if (!started) {
                try {
                    startService(new Intent(this, AudioService.class).setAction(ACTION_KEEP)
                            .putExtra(EXTRA_TOKEN, token(this)));
                    started = true;
                } catch (Exception e) {
                    Log.w(TAG, "cannot keep the service started: " + e);
                }
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "startForeground failed: " + e);
            return false;
        }
    }

    /**
     * Emits "stopped" only from an active state, then clears timers, players, focus, queue and
     * notification; stopSelf ends the started state, though bound clients can keep the object
     * alive.
     */
    private void shutdown() {
        MAIN.removeCallbacks(endGrace);
        // report "stopped" unless already stopped, ended or idle
        if (!"stopped".equals(state) && !"ended".equals(state) && !"idle".equals(state)) {
            state = "stopped";
            NativeEvents.emit(Util.obj("type", "audio", "state", "stopped", "index", index,
                    "key", null, "count", 0, "repeatPass", 0, "id", queueId, "error", null));
        }
        MAIN.removeCallbacks(sleepTask);
        sleepAt = 0;
        sleepEnd = false;
        fadeVolume = 1f;
        releaseWake();
        resetPlayers();
        abandonFocus();
        unregisterNoisy();
        if (session != null) session.setActive(false);
        items.clear();
        playWhenReady = false;
        if (foreground) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            foreground = false;
        }
        if (nm != null) nm.cancel(NOTIFICATION_ID);
        carPlan = null;
        carRange = null;
        if (instance == this) { instance = null; lastState = null; }
        stopSelf();
        started = false;
    }
}
