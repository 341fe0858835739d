package net.valviria.app;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Short-lived foreground service that carries out a quiet-mode operation: silencing via
 * {@code PrayerAlarms.silence} or restoring the ringer via {@code PrayerAlarms.ringAgain}.
 */
public final class QuietService extends Service {

  private static final String TAG = "DQQuiet";
  private static final int NOTIFICATION_ID = 81;

  static final String OP_SILENCE = "silence";
  static final String OP_RING = "ring";

  /** Whether quiet operations are routed through this service (API 37 and up). */
  static final boolean NEEDED = Build.VERSION.SDK_INT >= 37;

  /**
   * Starts the service with {@code op} and all extras of {@code caller}, so that the
   * operation receives them as they are.
   *
   * @return whether the service was dispatched.
   */
  static boolean start(Context ctx, String op, Intent caller) {
    try {
      Intent i = new Intent(ctx, QuietService.class).setAction(op);
      if (caller != null && caller.getExtras() != null) {
        // The extras are copied unchanged, so the caller's keys ("title", "silence", "until",
        // "body", "actionLabel") must be the ones onStartCommand reads.
        i.putExtras(caller.getExtras());
      }
      // A service started this way must call startForeground promptly, which onStartCommand does
      // before any work.
      ctx.startForegroundService(i);
      return true;
    } catch (Throwable t) {
      // A refused start must not take the caller down.
      Log.w(TAG, "cannot start: " + t);
      return false;
    }
  }

  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // The channel has to exist before the foreground notification is posted to it.
    PrayerAlarms.ensureChannels(this);
    // The caller's title serves both as the placeholder's title and as the title passed to
    // silence.
    String title = intent != null ? intent.getStringExtra("title") : null;

    Notification placeholder = new Notification.Builder(this, "prayer_silent")
        .setSmallIcon(R.drawable.ic_stat_notify)
        .setColor(0xFF0E5A47)
        .setContentTitle(title != null && !title.isEmpty()
            ? title : getString(R.string.app_name))
        .build();
    try {
      // The type has to match the foreground service type declared in the manifest.
      startForeground(NOTIFICATION_ID, placeholder,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);

      String op = intent != null ? intent.getAction() : null;
      if (OP_SILENCE.equals(op)) {
        String mode = intent.getStringExtra("silence");
        // A missing "until" arrives as 0.
        long notifyAt = intent.getLongExtra("until", 0L);
        String body = intent.getStringExtra("body");
        String action = intent.getStringExtra("actionLabel");
        PrayerAlarms.silence(this, mode, notifyAt, title, body, action);
      } else if (OP_RING.equals(op)) {
        PrayerAlarms.ringAgain(this);
      }
    } catch (Throwable t) {
      // A failure here is only logged; the service still stops cleanly below.
      Log.e(TAG, "failed", t);
    }
    // The work is done: drop the notification and stop right away.
    stopForeground(STOP_FOREGROUND_REMOVE);
    // stopSelf(startId) stops only if no newer start arrived meanwhile, so a queued command is not
    // cut off.
    stopSelf(startId);
    // Not restarted after being killed; a lost operation is not replayed.
    return START_NOT_STICKY;
  }
}
