/*
 * Keeps call audio running in the background: a start intent builds an ongoing notification from
 * optional title and body extras, takes a partial wake lock and promotes the service to the
 * foreground, while a stop intent releases the lock, removes the notification and ends the
 * service. The wake lock field is shared by the start path, the stop path and onDestroy, and
 * releaseWakeLock clears it so the next start creates a fresh lock. Tapping the notification
 * brings MainActivity forward with a URL extra.
 */
package me.talnovia.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service shown while a call is active. Holds a partial wake lock
 * and runs with the microphone foreground type so audio keeps working in
 * background.
 */
public class CallForegroundService extends Service {

  public static final String ACTION_START = "me.talnovia.app.CALL_FG_START";
  public static final String ACTION_STOP = "me.talnovia.app.CALL_FG_STOP";
  public static final String EXTRA_TITLE = "title";
  public static final String EXTRA_BODY = "body";

  private static final String TAG = "CallForegroundService";
  /**
   * Fixed id, so repeated start intents replace the one foreground notification rather than adding
   * more.
   */
  private static final int NOTIF_ID = 42001;
  /**
   * Non-null from acquireWakeLock until releaseWakeLock; a lock that is still held is never
   * replaced.
   */
  private PowerManager.WakeLock wakeLock;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent, which a sticky restart can deliver, goes down the start path with the default
    // texts.
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      releaseWakeLock();
      stopForeground(true);
      stopSelf();
      return START_NOT_STICKY;
    }

    String title = intent != null ? intent.getStringExtra(EXTRA_TITLE) : null;
    String body = intent != null ? intent.getStringExtra(EXTRA_BODY) : null;
    if (title == null || title.isEmpty()) {
      title = "Beacon call";
    }
    if (body == null || body.isEmpty()) {
      body = "On a call — tap to return. Mic stays on in background.";
    }

    Intent open = new Intent(this, MainActivity.class);
    open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    open.putExtra("gr_open_url", "https://beacon.example/admin/calls");
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each start overwrites
    // its extras.
    PendingIntent pi =
        PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Notification notification =
        new NotificationCompat.Builder(this, "active_call_v2")
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pi)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setUsesChronometer(true)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .build();

    // Taken before startForeground; the branch that gives up releases it again so no lock outlives
    // a failed start.
    acquireWakeLock();

    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Microphone foreground type keeps mic access while the app is in background.
        startForeground(
            NOTIF_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
      } else {
        startForeground(NOTIF_ID, notification);
      }
    } catch (SecurityException | IllegalArgumentException e) {
      // The typed call on API 29+ can be refused; retrying the plain overload can still keep the
      // service foreground, just without the microphone type.
      Log.w(TAG, "startForeground microphone failed, falling back", e);
      try {
        startForeground(NOTIF_ID, notification);
      } catch (Exception e2) {
        Log.e(TAG, "startForeground fallback failed", e2);
        releaseWakeLock();
        stopSelf();
        return START_NOT_STICKY;
      }
    }
    return START_STICKY;
  }

  private void acquireWakeLock() {
    try {
      if (wakeLock != null && wakeLock.isHeld()) return;
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      if (pm == null) return;
      wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "beacon:call_fg");
      wakeLock.setReferenceCounted(false);
      // 1 hour safety cap; the service explicitly releases on stop.
      wakeLock.acquire(60 * 60 * 1000L);
    } catch (Exception e) {
      Log.w(TAG, "wakeLock", e);
    }
  }

  private void releaseWakeLock() {
    try {
      // The timeout may already have freed the lock, and releasing an unheld lock throws, hence
      // the check.
      if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    } catch (Exception ignored) {}
    wakeLock = null;
  }

  @Override
  public void onDestroy() {
    releaseWakeLock();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
