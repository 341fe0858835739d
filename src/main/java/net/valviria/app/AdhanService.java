package net.valviria.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

// Plays the adhan (or the loud alarm sound) as a foreground service and
// shows the stop-notification built by PrayerAlarms.build(). When the
// sound cannot play, PrayerAlarms.show posts the plain notification instead.
public final class AdhanService extends Service {
    /**
     * Log tag for this service; the "adhan quiet" reasons are logged under it too.
     */
    private static final String TAG = "DQAdhan";
    // Upper limit for adhan playback.
    private static final long MAX_MS = 2 * 60 * 1000;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * The one service instance that is playing, or null. stop() checks its alert id, and end()
     * clears it only if it still points here.
     */
    private static AdhanService current;

    private MediaPlayer mp;
    private AudioFocusRequest focus;
    private Intent alert;
    private boolean loud;
    private int plays;

    /**
     * Ends playback through the same path as normal completion, so the silent status notification
     * still replaces the stop one.
     */
    private final Runnable tooLong = () -> end(true, true);

    // Whether the adhan would be heard; the reason it stays silent is
    // logged (visible in logcat).
    static boolean soundAllowed(Context c) {
        String r = quietReason(c);
        if (r != null) Log.i(TAG, "adhan quiet: " + r);
        return r == null;
    }

    // null = it would play. Checks the notification gates plus ringer mode,
    // DND, in-call audio and the notification volume.
    private static String quietReason(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        AudioManager am = c.getSystemService(AudioManager.class);
        if (nm == null || am == null || !nm.areNotificationsEnabled()) return "notifications off";
        // The channel must exist before it is read. getNotificationChannel returns null for a
        // channel that was never created, which would read as "adhan category off".
        PrayerAlarms.ensureChannels(c);
        NotificationChannel ch = nm.getNotificationChannel("adhan");
        if (ch == null || ch.getImportance() < NotificationManager.IMPORTANCE_DEFAULT)
            return "adhan category off";
        if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return "ringer off";
        int filter = nm.getCurrentInterruptionFilter();
        // UNKNOWN is treated like ALL, so only a known DND filter silences the adhan, and only if
        // the channel cannot bypass it.
        if (filter != NotificationManager.INTERRUPTION_FILTER_ALL
                && filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN
                && !ch.canBypassDnd()) return "do not disturb";
        // A call or a ringing phone has the audio, so the adhan stays quiet instead of playing
        // over it.
        switch (am.getMode()) {
            case AudioManager.MODE_IN_CALL:
            case AudioManager.MODE_IN_COMMUNICATION:
            case AudioManager.MODE_RINGTONE:
                return "call";
        }
        if (am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) <= 0) return "no volume";
        return null;
    }

    // Called from the alarm receiver; returns false when the service
    // cannot start so the caller can fall back to a plain notification.
    static boolean start(Context c, Intent i) {
        try {
            // This can throw, for example when the app may not start a foreground service from the
            // background. The caller then shows the notification instead.
            c.startForegroundService(new Intent(c, AdhanService.class).putExtras(i));
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "cannot start: " + t);
            return false;
        }
    }

    // Stops playback only when THIS alert (id) is what is playing.
    static boolean stop(long id, boolean replace) {
        AdhanService s = current;
        // An alert without an "id" extra reads as 0, so it matches a stop request for id 0.
        if (s == null || s.alert == null || s.alert.getLongExtra("id", 0) != id) return false;
        s.end(replace, true);
        return true;
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // A null intent means a restart with nothing to play, so the service stops at once.
        if (i == null) { stopSelf(); return START_NOT_STICKY; }
        // Settles the earlier alert's audio and status, but keeps the service and its foreground
        // state for the new one.
        if (current == this && alert != null) end(true, false); // an earlier alert still plays
        alert = i;
        current = this;
        loud = "alarm".equals(i.getStringExtra("sound"));
        long id = i.getLongExtra("id", 0);

        PrayerAlarms.ensureChannels(this);
        Notification n = PrayerAlarms.build(this, id, i.getStringExtra("title"),
                i.getStringExtra("body"), loud ? "prayer_loud" : "adhan",
                i.getStringExtra("route"), i.getStringExtra("mark"),
                i.getStringExtra("day"), i.getStringExtra("markLabel"),
                stopLabel(i));
        try {
            // The long id is narrowed to int, the same cast used for the "prayer" notifications in
            // end() and in AlarmReceiver.
            if (Build.VERSION.SDK_INT >= 29) startForeground((int) id, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground((int) id, n);
        } catch (Throwable t) {
            Log.w(TAG, "startForeground failed: " + t);
            fallback();
            return START_NOT_STICKY;
        }
        if (!play()) fallback();
        return START_NOT_STICKY;
    }

    // The sound could not start: post the plain notification instead so
    // the alarm is still seen.
    private void fallback() {
        // Read before end(), which clears the field.
        Intent i = alert;
        // replace is false because show() posts the notification itself.
        end(false, true);
        if (i == null) return;
        PrayerAlarms.show(this, i.getLongExtra("id", 0), i.getStringExtra("title"),
                i.getStringExtra("body"), "default", i.getStringExtra("channel"),
                i.getStringExtra("route"), i.getStringExtra("mark"),
                i.getStringExtra("day"), i.getStringExtra("markLabel"));
    }

    private static String stopLabel(Intent i) {
        String a = i.getStringExtra("actionLabel");
        return a == null || a.isEmpty() ? "Stop" : a;
    }

    private boolean play() {
        final AudioAttributes attrs;
        if (loud) {
            attrs = PrayerAlarms.RING_ATTRS;
            if ((mp = PrayerAlarms.prepareRing(this)) == null) return false;
        } else {
            int res = PrayerAlarms.adhanRes(this);
            // 0 means no adhan resource is available.
            if (res == 0) return false;
            attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            // try-with-resources closes the descriptor once the player has it. A failed prepare
            // leaves mp set, and fallback() then end() release it.
            try (AssetFileDescriptor afd = getResources().openRawResourceFd(res)) {
                mp = new MediaPlayer();
                mp.setAudioAttributes(attrs);
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Keeps the CPU awake while the screen is off, so playback is not cut short.
                mp.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
                mp.prepare();
            } catch (Throwable t) {
                Log.e(TAG, "cannot play", t);
                return false;
            }
        }
        // Ducking focus (not exclusive): other apps lower their volume
        // meanwhile instead of being paused.
        AudioManager am = getSystemService(AudioManager.class);
        if (am != null) {
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(attrs)
                    .setOnAudioFocusChangeListener(c -> {
                        // Only the two loss cases stop playback.
                        if (c == AudioManager.AUDIOFOCUS_LOSS || c == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                            MAIN.post(() -> { if (mp != null) end(true, true); });
                    }, MAIN).build();
            am.requestAudioFocus(focus);
        }
        // Resets the count for each alert; the loud sound stops after its second pass.
        plays = 0;
        mp.setOnCompletionListener(p -> {
            // The loud sound plays twice; an adhan plays once.
            if (loud && ++plays < PrayerAlarms.RING_TIMES) p.start();
            else end(true, true);
        });
        // Returning true marks the error handled, so the completion listener does not also run.
        mp.setOnErrorListener((p, what, extra) -> { end(true, true); return true; });
        mp.start();
        // Hard stop: RING_MAX_MS (9000 ms) for the loud sound, MAX_MS (120000 ms) for the adhan.
        MAIN.postDelayed(tooLong, loud ? PrayerAlarms.RING_MAX_MS : MAX_MS);
        Log.i(TAG, (loud ? "loud sound" : "adhan") + " for alert " + alert.getLongExtra("id", 0));
        return true;
    }

    private void end(boolean replace, boolean stopService) {
        // Removed first, so a pending timeout cannot end a later alert.
        MAIN.removeCallbacks(tooLong);
        if (mp != null) {
            // release() can throw if the player is in a bad state; teardown goes on regardless.
            try { mp.release(); } catch (Throwable ignored) {}
            mp = null;
        }
        AudioManager am = getSystemService(AudioManager.class);
        if (focus != null && am != null) am.abandonAudioFocusRequest(focus);
        focus = null;
        Intent i = alert;
        alert = null;
        // Only clears current when it still points to this instance.
        if (current == this) current = null;
        // Removes the foreground notification before the silent one is posted under the "prayer"
        // tag.
        if (stopService) stopForeground(STOP_FOREGROUND_REMOVE);
        if (replace && i != null) {
            // Swap the stop-notification for a plain (silent) status.
            long id = i.getLongExtra("id", 0);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.notify("prayer", (int) id,
                    PrayerAlarms.build(this, id, i.getStringExtra("title"),
                    i.getStringExtra("body"), "prayer_silent",
                    i.getStringExtra("route"), i.getStringExtra("mark"),
                    i.getStringExtra("day"), i.getStringExtra("markLabel"), null));
        }
        if (stopService) stopSelf();
    }

    @Override
    public void onDestroy() {
        // Destroyed while still playing: still settle audio + foreground.
        if (alert != null) end(true, true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
