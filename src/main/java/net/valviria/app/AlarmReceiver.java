package net.valviria.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

// Handles the prayer alarm broadcasts and the actions of their notifications.
public final class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // After a reboot the system has dropped every alarm: set the stored ones again.
        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            PrayerAlarms.scheduleStored(ctx);
            PrayerAlarms.ringAgainAfterBoot(ctx);
            return;
        }
        // The extra "gone" = true means the notification is already gone, so no silent status is
        // posted.
        if (intent != null && "net.valviria.app.STOP_ADHAN".equals(intent.getAction())) {
            // "Stop" action: stops the adhan only if THIS alert is playing;
            // otherwise just removes its notification.
            long id = intent.getLongExtra("id", 0);
            // stop() returns false when no alert, or a different one, is playing; then only this
            // notification is removed.
            if (!AdhanService.stop(id, !intent.getBooleanExtra("gone", false))) {
                NotificationManager nm = ctx.getSystemService(NotificationManager.class);
                if (nm != null) nm.cancel("prayer", (int) id);
            }
            return;
        }
        if (intent != null && "net.valviria.app.PRAYED".equals(intent.getAction())) {
            // Marks the prayer, silences the adhan (this one alert only) and
            // dismisses the notification, without opening the app.
            PrayerAlarms.addMark(ctx, intent.getStringExtra("day"),
                    intent.getStringExtra("mark"));
            // replace is false because the notification is cancelled right after.
            AdhanService.stop(intent.getLongExtra("id", 0), false);
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm != null)
                nm.cancel("prayer", (int) intent.getLongExtra("id", 0));
            // Tell the app that the prayer marks changed.
            NativeEvents.emit(Util.obj("type", "marks"));
            return;
        }
        if (intent != null && "net.valviria.app.RING_AGAIN".equals(intent.getAction())) {
            PrayerAlarms.ringAgainSoon(ctx);
            return;
        }
        if (intent == null || !"net.valviria.app.PRAYER_ALARM".equals(intent.getAction())) {
            return;
        }

        // A prayer alarm fired: repeat the ring if it is still due,
        // regardless of which alarm fired.
        PrayerAlarms.ringAgainIfDue(ctx, false);

        long id = intent.getLongExtra("id", 0);

        // A silence alarm names the ring to silence in `silence`.
        String silence = intent.getStringExtra("silence");
        // Silence alarms make no sound and post no prayer notification here.
        if (silence != null && !silence.isEmpty()) {
            if (!QuietService.NEEDED) {
                PrayerAlarms.silence(ctx, silence, intent.getLongExtra("until", 0),
                        intent.getStringExtra("title"), intent.getStringExtra("body"),
                        intent.getStringExtra("actionLabel"));
            } else if (PrayerAlarms.exactAllowed(ctx)) {
                // Started only when exact alarms are allowed; otherwise nothing happens.
                QuietService.start(ctx, "silence", intent);
            }
            return;
        }

        String sound = intent.getStringExtra("sound");
        Log.i("DQAlarms", "alarm fired id=" + id);
        // With no adhan resource, sound stays "adhan" and the plain notification is shown.
        if ("adhan".equals(sound) && PrayerAlarms.adhanRes(ctx) != 0) {
            // The adhan only plays if it would be audible, and then as a
            // foreground service; otherwise the notification is shown.
            if (AdhanService.soundAllowed(ctx)) {
                if (AdhanService.start(ctx, intent)) return;
                // The service could not start, so show() gets the default sound.
                sound = "default";
            }
        } else if (!"adhan".equals(sound)) {
            // The loud sound also plays through the service when allowed.
            if ("alarm".equals(sound) && PrayerAlarms.loudAllowed(ctx)) {
                if (AdhanService.start(ctx, intent)) return;
            }
        }
        PrayerAlarms.show(ctx, id, intent.getStringExtra("title"),
                intent.getStringExtra("body"), sound, intent.getStringExtra("channel"),
                intent.getStringExtra("route"), intent.getStringExtra("mark"),
                intent.getStringExtra("day"), intent.getStringExtra("markLabel"));
        // The loud sound rings outside the service; keep the receiver alive
        // until it is done.
        if ("alarm".equals(sound))
            PrayerAlarms.ring(ctx.getApplicationContext(), goAsync()::finish);
    }
}
