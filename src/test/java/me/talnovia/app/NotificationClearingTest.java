/*
 * Checks two ways the app clears notifications. NotificationActionReceiver clears them when it
 * gets its dismiss action, and MainActivity clears them on resume when its current intent carries
 * the gr_from_call_push extra. Notifications are posted straight to NotificationManager on the
 * general channel, so no push service is involved.
 */
package me.talnovia.app;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Dismiss from a notification, and the return into the app from a call push. */
@RunWith(RobolectricTestRunner.class)
public class NotificationClearingTest {
  private final Context app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = app.getSystemService(NotificationManager.class);

  private void post(int id) {
    nm.notify(id, new Notification.Builder(app, "general").setSmallIcon(R.mipmap.ic_launcher).build());
  }

  @Test
  public void dismissActionClearsOnlyForItsAction() {
    // The two posted ids differ, which shows that the dismiss action clears both of them, not just
    // one chosen id.
    post(42020);
    post(7);
    NotificationActionReceiver receiver = new NotificationActionReceiver();
    // An unrelated action must leave both notifications in place.
    receiver.onReceive(app, new Intent("me.talnovia.app.OTHER"));
    assertEquals(2, nm.getActiveNotifications().length);
    receiver.onReceive(app, new Intent(NotificationActionReceiver.ACTION_DISMISS_CALL));
    assertEquals(0, nm.getActiveNotifications().length);
  }

  @Test
  public void resumeClearsWhileTheIntentIsFromACallPush() {
    ActivityController<MainActivity> controller = AppHost.launch(AppHost.launcherIntent());
    post(42011);
    // Resuming with only the launcher intent must not clear the posted notification.
    controller.pause().resume();
    assertEquals(1, nm.getActiveNotifications().length);
    // newIntent replaces the activity's intent, so the next resume sees the extra.
    controller.newIntent(new Intent().putExtra("gr_from_call_push", true));
    controller.pause().resume();
    assertEquals(0, nm.getActiveNotifications().length);
  }
}
