package me.talnovia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

/**
 * Handles the Dismiss action from call and live-chat notifications by
 * clearing all of the app's notifications.
 */
public class NotificationActionReceiver extends BroadcastReceiver {

  public static final String ACTION_DISMISS_CALL = "me.talnovia.app.DISMISS_CALL";
  public static final String EXTRA_NOTIF_ID = "notif_id";

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null) return;
    String action = intent.getAction();
    // Only the dismiss action is handled. It clears every notification, so EXTRA_NOTIF_ID is not
    // read here.
    if (ACTION_DISMISS_CALL.equals(action)) {
      try {
        NotificationManagerCompat.from(context).cancelAll();
      } catch (Exception ignored) {}
    }
  }
}
