/*
 * Drives the CallKeepAlive plugin the way the web app does: it posts JSON messages to the
 * androidBridge interface of the launched activity's WebView, then reads the script evaluated in
 * reply. Robolectric does not run started services on its own, so each test takes the intent the
 * plugin queued and feeds it to a ServiceController. Only then does it check the foreground
 * notification, the wake lock and the stop state. The @Before method gives each test a fresh
 * activity.
 */
package me.talnovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

/** The web app's calls to the plugin CallKeepAlive, as its bridge script posts them. */
@RunWith(RobolectricTestRunner.class)
public class CallKeepAliveTest {
  private MainActivity activity;

  @Before
  public void launch() {
    activity = AppHost.launch(AppHost.launcherIntent()).get();
  }

  /** Posts a plugin call to the bridge and returns the script that answers the web app. */
  private String call(String method, String options) {
    WebView webView = activity.getBridge().getWebView();
    // The cast shows the object registered under androidBridge is a MessageHandler, so postMessage
    // here follows the same path as a message sent from the page.
    MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    // The method name and options are spliced in as raw JSON, so options must be the full text of
    // a JSON object, such as {}.
    bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"7\",\"pluginId\":\"CallKeepAlive\",\"methodName\":\""
        + method + "\",\"options\":" + options + "}");
    // Draining every looper, then the main one again, lets work handed to another thread finish
    // and lets its reply, posted back to the main thread, run before the script is read.
    for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  /** The service intent that the plugin sent last, which Android would deliver. */
  private static Intent sentToService() {
    // getNextStartedService removes the intent from the queue, so each call returns the next
    // intent, or null once the queue is empty.
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
  }

  private static ServiceController<CallForegroundService> startService() {
    // The arguments are flags 0 and start id 1; the stop step later reuses this controller with
    // start id 2.
    return Robolectric.buildService(CallForegroundService.class, sentToService()).create().startCommand(0, 1);
  }

  @Test
  public void startAndStopKeepTheCallAlive() {
    // A success reply only shows that the plugin resolved; whether the service actually went to
    // the foreground is checked separately below.
    assertTrue(call("start", "{\"title\":\"Call with Ann\"}").contains("\"success\":true"));
    ServiceController<CallForegroundService> service = startService();
    Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals("Call with Ann", ongoing.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("active_call_v2", ongoing.getChannelId());
    assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    // getLatestWakeLock returns the lock created most recently, which here can only be the
    // service's.
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock.isHeld());

    call("stop", "{}");
    // withIntent hands the stop intent to the same service instance, so the lock and the stop
    // flags belong to the service that was started.
    service.withIntent(sentToService()).startCommand(0, 2);
    assertFalse(lock.isHeld());
    assertTrue(shadowOf(service.get()).isForegroundStopped());
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }

  @Test
  public void startWithoutTextShowsTheDefault() {
    // Empty options leave both extras null, and the service must then fall back to its default
    // title and text.
    call("start", "{}");
    Notification ongoing = shadowOf(startService().get()).getLastForegroundNotification();
    assertEquals("Beacon call", ongoing.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("On a call — tap to return. Mic stays on in background.",
        ongoing.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void getTokenGivesTheStoredPushToken() {
    // Before any token arrives, the stored token reads as an empty string.
    assertTrue(call("getToken", "{}").contains("\"data\":{\"token\":\"\"}"));
    IncomingCallMessagingService push = Robolectric.setupService(IncomingCallMessagingService.class);
    push.onNewToken("fcm-token-1");
    // An empty token sent after a real one must not replace it, since the next read still gives
    // the first token.
    push.onNewToken("");
    assertTrue(call("getToken", "{}").contains("\"data\":{\"token\":\"fcm-token-1\"}"));
  }
}
