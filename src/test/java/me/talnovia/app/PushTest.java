/*
 * Feeds RemoteMessages built in the test to IncomingCallMessagingService and inspects the one
 * notification each posts. The data tag picks the kind. gr-call rings on the incoming channel with
 * a full-screen intent and Answer and Dismiss actions. gr-livechat posts on the general channel
 * under a fixed id. A push without a tag gets a plain general notification with no actions. Taps
 * are checked through the intent saved in each PendingIntent, whose gr_open_url extra holds the
 * link after checking.
 */
package me.talnovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pushes handed to the service as FCM would deliver them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private final Context app = RuntimeEnvironment.getApplication();

  /** The one notification that the push shows. */
  private StatusBarNotification receive(RemoteMessage message) {
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    // Cancelling first makes the count below cover only this push, because notifications already
    // shown stay active for the rest of the test.
    nm.cancelAll();
    Robolectric.setupService(IncomingCallMessagingService.class).onMessageReceived(message);
    StatusBarNotification[] shown = nm.getActiveNotifications();
    // Exactly one notification is required, so a push that posts nothing, or posts twice, fails
    // here.
    assertEquals(1, shown.length);
    return shown[0];
  }

  private static Intent tap(Notification notification) {
    // The saved intent is the one the PendingIntent was built from, so its extras are what the
    // activity would receive on a tap.
    return shadowOf(notification.contentIntent).getSavedIntent();
  }

  @Test
  public void callPushRingsWithAnswerAndDismiss() {
    StatusBarNotification call = receive(new RemoteMessage.Builder("fcm")
        .addData("tag", "gr-call").addData("title", "Ann calls").addData("url", "https://evil.example/x").build());
    Notification n = call.getNotification();
    assertEquals("incoming_calls_v2", n.getChannelId());
    assertEquals("Ann calls", n.extras.getString(Notification.EXTRA_TITLE));
    assertNotNull(n.fullScreenIntent);
    assertEquals("Answer", n.actions[0].title.toString());
    assertEquals("Dismiss", n.actions[1].title.toString());
    // Call ids are not fixed, but they must lie between 42010 and 42010 plus 0xFFFF inclusive. The
    // stored last_call_notif must match the id actually used.
    assertTrue(call.getId() >= 42010 && call.getId() <= 42010 + 0xFFFF);
    assertEquals(call.getId(), app.getSharedPreferences("gr_push", Context.MODE_PRIVATE).getInt("last_call_notif", -1));
    // A rejected URL falls back to the call list.
    assertEquals("https://beacon.example/admin/calls?incoming=1", tap(n).getStringExtra("gr_open_url"));
    // This extra is what lets MainActivity clear notifications on resume, as
    // NotificationClearingTest checks.
    assertTrue(tap(n).getBooleanExtra("gr_from_call_push", false));
    Intent dismiss = shadowOf(n.actions[1].actionIntent).getSavedIntent();
    assertEquals(NotificationActionReceiver.ACTION_DISMISS_CALL, dismiss.getAction());
  }

  @Test
  public void liveChatAndPlainPushes() {
    StatusBarNotification chat = receive(new RemoteMessage.Builder("fcm")
        .addData("tag", "gr-livechat").addData("title", "New chat").addData("url", "/chat/9").build());
    // Live-chat pushes use the fixed id 42020, so a newer chat notification replaces an older one.
    assertEquals(42020, chat.getId());
    Notification n = chat.getNotification();
    assertEquals("general", n.getChannelId());
    assertEquals("Open chat", n.actions[0].title.toString());
    assertEquals("Dismiss", n.actions[1].title.toString());
    assertEquals("https://beacon.example/chat/9", tap(n).getStringExtra("gr_open_url"));

    // Without a data title, the notification payload gives title and body.
    Notification plain = receive(new RemoteMessage.Builder("fcm")
        .addData("body", "data body").addData("gcm.n.e", "1").addData("gcm.n.title", "Hello")
        .addData("gcm.n.body", "payload body").build()).getNotification();
    assertEquals("general", plain.getChannelId());
    assertEquals("Hello", plain.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("payload body", plain.extras.getString(Notification.EXTRA_TEXT));
    // Plain pushes get no action buttons, so actions is null rather than an empty array.
    assertNull(plain.actions);
    // With no url in the data, a tap still opens the call list.
    assertEquals("https://beacon.example/admin/calls?incoming=1", tap(plain).getStringExtra("gr_open_url"));
    // No call push came in during this test, and -1 shows that chat and plain pushes never write
    // last_call_notif.
    assertEquals(-1, app.getSharedPreferences("gr_push", Context.MODE_PRIVATE).getInt("last_call_notif", -1));
  }
}
