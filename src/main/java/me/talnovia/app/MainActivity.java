/*
 * Hosts the Capacitor bridge and routes URLs from launch intents into its WebView. onCreate
 * registers the plugin, lets the activity show over the lock screen, creates the notification
 * channels the push and foreground services post to, sets up the WebView client and settings, and
 * loads any launch URL; onStart reapplies the WebView setup, onNewIntent loads URLs from later
 * launches, and onResume clears notifications after a launch from a call push. Each URL passes
 * SafeUrls.normalizeIncoming before it is loaded.
 */
package me.talnovia.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate, which builds the bridge.
    registerPlugin(CallKeepAlivePlugin.class);
    super.onCreate(savedInstanceState);
    // These two calls exist from API 27; older versions skip them.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    }
    ensureChannels();
    installAuthWebViewClient();
    prepareWebViewForAuth();
    handleOpenIntent(getIntent());
  }

  @Override
  public void onStart() {
    super.onStart();
    // Reapplied here; both methods return early while the bridge or its WebView is still null.
    installAuthWebViewClient();
    prepareWebViewForAuth();
  }

  private void installAuthWebViewClient() {
    try {
      if (getBridge() == null || getBridge().getWebView() == null) return;
      getBridge().setWebViewClient(new GrAuthWebViewClient(getBridge()));
    } catch (Exception ignored) {}
  }

  private void prepareWebViewForAuth() {
    try {
      if (getBridge() == null || getBridge().getWebView() == null) return;
      WebView wv = getBridge().getWebView();
      WebSettings ws = wv.getSettings();
      ws.setJavaScriptEnabled(true);
      ws.setDomStorageEnabled(true);
      ws.setDatabaseEnabled(true);
      // Strip the WebView markers from the user agent.
      String ua = ws.getUserAgentString();
      if (ua != null) {
        // For example "Linux; Android; wv) Version/4.0 Chrome" becomes "Linux; Android) Chrome";
        // the new string is set only when a marker was found.
        String noWv = ua.replace("; wv", "").replace("Version/4.0 ", "").replace("; Version/4.0", "");
        if (!noWv.equals(ua)) {
          ws.setUserAgentString(noWv);
        }
      }
      CookieManager cm = CookieManager.getInstance();
      cm.setAcceptCookie(true);
      cm.setAcceptThirdPartyCookies(wv, true);
      // flush writes the cookie store to storage so session cookies survive a process kill.
      cm.flush();
    } catch (Exception ignored) {}
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent lets onResume read the flag of this intent instead of the original launch intent.
    setIntent(intent);
    handleOpenIntent(intent);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Once the user returns into the app from a pushed call, clear the
    // notifications so the banner does not linger. Scoped to call launches only.
    try {
      Intent it = getIntent();
      // The intent stays set, so every later resume with it cancels all of the app's notifications
      // again.
      if (it != null && it.getBooleanExtra("gr_from_call_push", false)) {
        NotificationManagerCompat.from(this).cancelAll();
      }
    } catch (Exception ignored) {}
  }

  private void ensureChannels() {
    NotificationManager mgr = getSystemService(NotificationManager.class);
    if (mgr == null) return;
    try {
      // Importance and sound of an existing channel can't be changed by code, so the call settings
      // live under a new id and the old one is deleted.
      mgr.deleteNotificationChannel("incoming_calls");
    } catch (Exception ignored) {}
    NotificationChannel calls = new NotificationChannel(
        "incoming_calls_v2",
        "Incoming calls",
        NotificationManager.IMPORTANCE_HIGH
    );
    calls.setDescription("Incoming Beacon calls and live chat");
    calls.enableVibration(true);
    calls.enableLights(true);
    calls.setBypassDnd(true);
    calls.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
    try {
      Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
      if (ringtoneUri != null) {
        AudioAttributes aa = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        calls.setSound(ringtoneUri, aa);
      }
    } catch (Exception ignored) {}
    // Created even when the ringtone lookup failed, with the platform default sound in that case.
    mgr.createNotificationChannel(calls);

    NotificationChannel general = new NotificationChannel(
        "general",
        "Messages",
        NotificationManager.IMPORTANCE_DEFAULT
    );
    general.setDescription("Beacon messages and updates");
    general.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
    mgr.createNotificationChannel(general);

    try {
      mgr.deleteNotificationChannel("active_call");
    } catch (Exception ignored) {}
    NotificationChannel activeCall = new NotificationChannel(
        "active_call_v2",
        "Active call",
        NotificationManager.IMPORTANCE_DEFAULT
    );
    activeCall.setDescription("Shown while a call is in progress — keeps audio alive in background");
    activeCall.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
    // No sound, so the ongoing call notification posts silently.
    activeCall.setSound(null, null);
    mgr.createNotificationChannel(activeCall);
  }

  private void handleOpenIntent(Intent intent) {
    if (intent == null) return;
    // The extra wins over the intent's data URI.
    String url = intent.getStringExtra("gr_open_url");
    if (url == null || url.isEmpty()) {
      Uri data = intent.getData();
      if (data != null) {
        url = data.toString();
      }
    }
    if (url == null || url.isEmpty()) return;
    // For example "/chat" gains the app host; a URL that fails the rules loads nothing.
    final String safe = SafeUrls.normalizeIncoming(url);
    if (safe == null) return;
    try {
      // If the bridge isn't ready the URL is dropped, not queued.
      if (getBridge() == null || getBridge().getWebView() == null) return;
      // post runs loadUrl from the WebView's message queue, after the current lifecycle work.
      getBridge().getWebView().post(() -> {
        try {
          getBridge().getWebView().loadUrl(safe);
        } catch (Exception ignored) {}
      });
    } catch (Exception ignored) {}
  }
}
