/*
 * Launches MainActivity once and checks its start-up: the server URL it loads, the CallKeepAlive
 * plugin it registers, the notification channels replaced by v2 versions, and the WebView's
 * settings and client. Two old channels are created before launch so that their removal can be
 * seen. Afterwards the test spoils the user agent and the client, then cycles the activity through
 * pause, stop, restart and resume, and expects both to be restored.
 */
package me.talnovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

  @Test
  public void launchLoadsServerAndSetsUpChannelsAndWebView() {
    NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    // Creating the old channels first matters, because without them the null checks below would
    // pass even if launch deleted nothing.
    nm.createNotificationChannel(new NotificationChannel("incoming_calls", "old", NotificationManager.IMPORTANCE_HIGH));
    nm.createNotificationChannel(new NotificationChannel("active_call", "old", NotificationManager.IMPORTANCE_LOW));

    ActivityController<MainActivity> controller = AppHost.launch(AppHost.launcherIntent());
    MainActivity activity = controller.get();

    assertEquals("https://beacon.example", AppHost.loadedUrl(activity));
    assertNotNull(activity.getBridge().getPlugin("CallKeepAlive"));
    assertNull(nm.getNotificationChannel("incoming_calls"));
    assertNull(nm.getNotificationChannel("active_call"));
    // The new incoming channel must keep IMPORTANCE_HIGH.
    assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("incoming_calls_v2").getImportance());
    assertNotNull(nm.getNotificationChannel("general"));
    // The active-call channel is expected to have no sound, so the ongoing-call notification stays
    // silent.
    assertNull(nm.getNotificationChannel("active_call_v2").getSound());

    WebView webView = activity.getBridge().getWebView();
    WebSettings settings = webView.getSettings();
    assertTrue(settings.getJavaScriptEnabled());
    assertTrue(settings.getDomStorageEnabled());
    // CookieManager is a process-wide singleton, so this checks a setting that launch applied
    // globally rather than one tied to this WebView.
    assertTrue(CookieManager.getInstance().acceptCookie());
    assertTrue(shadowOf(webView).getWebViewClient() instanceof GrAuthWebViewClient);

    // Each start repeats the set-up: the user agent loses its WebView markers and the client returns.
    settings.setUserAgentString("Mozilla/5.0 (Linux; Android 15; wv) AppleWebKit/537.36 Version/4.0 Chrome/130 Mobile");
    webView.setWebViewClient(new WebViewClient());
    controller.pause().stop().restart().resume();
    // Only the "; wv" and "Version/4.0 " markers are expected to be stripped; every other part of
    // the string must survive unchanged.
    assertEquals("Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 Chrome/130 Mobile", settings.getUserAgentString());
    assertTrue(shadowOf(webView).getWebViewClient() instanceof GrAuthWebViewClient);
  }
}
