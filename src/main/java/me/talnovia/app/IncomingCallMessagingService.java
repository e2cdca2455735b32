/*
 * Turns push messages into notifications and stores the push token. onMessageReceived holds a
 * short wake lock around showFromMessage, which reads tag, title, body and url from the data map,
 * falls back to the notification payload and passes the URL through SafeUrls. The tag selects a
 * call with a full-screen intent, a single replaceable live-chat notification, or a general
 * message; calls and live chat also get an open action and a Dismiss broadcast to
 * NotificationActionReceiver. The token and the last call notification id share one preferences
 * file.
 */
package me.talnovia.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Handles FCM pushes for incoming admin calls / messages.
 *
 * Behavior by tag:
 *   - gr-call: high-priority heads-up + full-screen intent with Answer and
 *              Dismiss actions.
 *   - gr-livechat: single live-chat notification with Open chat and Dismiss
 *                  actions.
 *   - other tags: plain message channel.
 */
public class IncomingCallMessagingService extends FirebaseMessagingService {

  public static final String PREFS = "gr_push";
  public static final String PREF_TOKEN = "fcm_token";

  // Base id for call notifications; live chat uses a single fixed id.
  private static final int CALL_NOTIF_BASE = 42010;
  /**
   * Live chat always posts under this id, so a new live-chat push replaces the previous one.
   */
  private static final int LIVECHAT_NOTIF_ID = 42020;

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    // Null or empty tokens are skipped so the stored one is kept.
    if (token == null || token.isEmpty()) return;
    SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    prefs.edit().putString(PREF_TOKEN, token).apply();
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    // The 15 s timeout bounds the lock even if release is never reached; the finally block frees
    // it early on success or on an exception.
    PowerManager.WakeLock wl = null;
    try {
      PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
      if (pm != null) {
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "beacon:fcm_wake");
        wl.acquire(15_000);
      }
    } catch (Exception ignored) {}
    try {
      showFromMessage(message);
    } finally {
      if (wl != null && wl.isHeld()) {
        try { wl.release(); } catch (Exception ignored) {}
      }
    }
  }

  private void showFromMessage(RemoteMessage message) {
    Map<String, String> data = message.getData();
    String tag = data != null ? data.get("tag") : null;
    String title = data != null ? data.get("title") : null;
    String body = data != null ? data.get("body") : null;
    // A missing url key gets the default path; an empty one passes here but normalizeIncoming
    // rejects it, so the fallback below applies.
    String urlPath = (data != null && data.get("url") != null) ? data.get("url") : "/admin/calls?incoming=1";

    // The notification payload is used only when the data title is missing, and then its body
    // replaces the data body too.
    if ((title == null || title.isEmpty()) && message.getNotification() != null) {
      title = message.getNotification().getTitle();
      body = message.getNotification().getBody();
    }
    if (title == null || title.isEmpty()) title = "Beacon";
    if (body == null) body = "";

    boolean isCall = "gr-call".equals(tag);
    boolean isLiveChat = "gr-livechat".equals(tag);
    // Live chat and all other tags share the general channel; only calls use the high-importance
    // call channel.
    String channelId = isCall ? "incoming_calls_v2" : "general";

    // Three fallbacks: the pushed URL, then the default path through the same normalizer, then a
    // fixed absolute URL. For example, a url of "javascript:x" has a non-https scheme, is
    // rejected, and the default path is used instead.
    String openUrl = SafeUrls.normalizeIncoming(urlPath);
    if (openUrl == null) {
      openUrl = SafeUrls.normalizeIncoming("/admin/calls?incoming=1");
    }
    if (openUrl == null) {
      openUrl = "https://beacon.example/admin/calls?incoming=1";
    }

    Intent open = new Intent(this, MainActivity.class);
    open.setFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_NEW_TASK);
    open.putExtra("gr_open_url", openUrl);
    // Signals onResume to cancel leftover notifications once the user
    // returns into the app from a call push.
    open.putExtra("gr_from_call_push", isCall);

    // Calls use the low 12 bits of the clock plus 42000, a range of 42000 to 46095; a clock of
    // 5096 ms masks to 1000, giving 43000, with 43001 and 43002 for the actions. Live chat uses 3
    // to 5 and general messages 2, so all general notifications share one PendingIntent and each
    // opens the latest URL.
    int req = isCall
        ? (int) (System.currentTimeMillis() & 0xFFFL) + 42000
        : (isLiveChat ? 3 : 2);
    PendingIntent contentPi = PendingIntent.getActivity(
        this,
        req,
        open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
        .setContentTitle(title)
        .setContentText(body)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentIntent(contentPi)
        .setAutoCancel(true)
        .setPriority(isCall ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_HIGH)
        .setCategory(isCall ? NotificationCompat.CATEGORY_CALL : NotificationCompat.CATEGORY_MESSAGE)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

    if (isCall) {
      builder.setOnlyAlertOnce(false);
      builder.setOngoing(true);
      // An unanswered call notification is removed after 180 s, and ongoing keeps the user from
      // swiping it away before then.
      builder.setTimeoutAfter(180_000L);
      builder.setDefaults(NotificationCompat.DEFAULT_ALL);
      // Full-screen intent: launches the activity even when the device is locked.
      builder.setFullScreenIntent(contentPi, true);
      // Answer carries the same URL as a tap but needs its own request code, since intents
      // differing only in extras would share one PendingIntent.
      Intent answer = new Intent(this, MainActivity.class);
      answer.setFlags(
          Intent.FLAG_ACTIVITY_CLEAR_TOP
              | Intent.FLAG_ACTIVITY_SINGLE_TOP
              | Intent.FLAG_ACTIVITY_NEW_TASK);
      answer.putExtra("gr_open_url", openUrl);
      answer.putExtra("gr_from_call_push", true);
      PendingIntent answerPi = PendingIntent.getActivity(
          this,
          req + 1,
          answer,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );
      builder.addAction(0, "Answer", answerPi);
      Intent dismiss = new Intent(this, NotificationActionReceiver.class);
      dismiss.setAction(NotificationActionReceiver.ACTION_DISMISS_CALL);
      // This is the base id, not the per-call id computed below; the receiver's dismiss handling
      // cancels all of the app's notifications and does not read it.
      dismiss.putExtra(NotificationActionReceiver.EXTRA_NOTIF_ID, CALL_NOTIF_BASE);
      PendingIntent dismissPi = PendingIntent.getBroadcast(
          this,
          req + 2,
          dismiss,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );
      builder.addAction(0, "Dismiss", dismissPi);
    } else if (isLiveChat) {
      // Replacements that arrive while the earlier live-chat notification is still shown update it
      // silently.
      builder.setOnlyAlertOnce(true);
      builder.setOngoing(false);
      builder.setTimeoutAfter(180_000L);
      builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
      Intent openChat = new Intent(this, MainActivity.class);
      openChat.setFlags(
          Intent.FLAG_ACTIVITY_CLEAR_TOP
              | Intent.FLAG_ACTIVITY_SINGLE_TOP
              | Intent.FLAG_ACTIVITY_NEW_TASK);
      openChat.putExtra("gr_open_url", openUrl);
      openChat.putExtra("gr_from_call_push", false);
      PendingIntent openPi = PendingIntent.getActivity(
          this,
          req + 1,
          openChat,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );
      builder.addAction(0, "Open chat", openPi);
      Intent dismiss = new Intent(this, NotificationActionReceiver.class);
      dismiss.setAction(NotificationActionReceiver.ACTION_DISMISS_CALL);
      dismiss.putExtra(NotificationActionReceiver.EXTRA_NOTIF_ID, LIVECHAT_NOTIF_ID);
      PendingIntent dismissPi = PendingIntent.getBroadcast(
          this,
          req + 2,
          dismiss,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );
      builder.addAction(0, "Dismiss", dismissPi);
    } else {
      builder.setOnlyAlertOnce(true);
    }
    Notification notification = builder.build();

    int notifId;
    if (isCall) {
      // The low 16 bits of the clock give 0 to 65535, so a value of 256 yields 42266; each call
      // thus usually gets its own notification.
      notifId = CALL_NOTIF_BASE + (int) (System.currentTimeMillis() & 0xFFFFL);
    } else if (isLiveChat) {
      notifId = LIVECHAT_NOTIF_ID;
    } else {
      // The clock truncated to int gives each general message its own id, which can be negative.
      notifId = (int) System.currentTimeMillis();
    }

    if (isCall) {
      SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      // Records the newest call notification id under last_call_notif.
      prefs.edit().putInt("last_call_notif", notifId).apply();
    }

    NotificationManagerCompat nm = NotificationManagerCompat.from(this);
    try {
      nm.notify(notifId, notification);
    } catch (SecurityException ignored) {
      // POST_NOTIFICATIONS denied — silently drop.
    }
  }

  public static String readStoredToken(Context ctx) {
    SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Returns an empty string until onNewToken has stored a token.
    return prefs.getString(PREF_TOKEN, "");
  }
}
