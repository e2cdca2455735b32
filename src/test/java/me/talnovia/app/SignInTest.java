/*
 * Checks that the WebView client installed at launch sends social sign-in navigations to the
 * browser and leaves other navigations to the WebView. Requests are built by hand, and the test
 * calls shouldOverrideUrlLoading directly. It then looks for the VIEW intent that the activity
 * started.
 */
package me.talnovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

  /**
   * The client's own check reads only getUrl; the other answers describe an ordinary main-frame
   * GET with a user gesture, for the Capacitor handling the client falls back to.
   */
  private static WebResourceRequest navigation(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test
  public void socialSignInOpensInTheBrowser() {
    MainActivity activity = AppHost.launch(AppHost.launcherIntent()).get();
    WebView webView = activity.getBridge().getWebView();
    WebViewClient client = shadowOf(webView).getWebViewClient();

    // true means the WebView does not load the page itself, and the query string must reach the
    // browser intact.
    assertTrue(client.shouldOverrideUrlLoading(webView, navigation("https://beacon.example/auth/google?next=/chat")));
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://beacon.example/auth/google?next=/chat", browser.getDataString());

    // false lets the WebView load these pages itself, since auth/xyz is not an accepted sign-in
    // path.
    assertFalse(client.shouldOverrideUrlLoading(webView, navigation("https://beacon.example/admin/calls")));
    assertFalse(client.shouldOverrideUrlLoading(webView, navigation("https://beacon.example/auth/xyz")));
    // The first started activity was already taken above, so null shows that neither refused URL
    // started another one.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }
}
