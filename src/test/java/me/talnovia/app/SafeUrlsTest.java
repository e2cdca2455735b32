/*
 * Table-style checks of SafeUrls. normalizeIncoming turns an incoming link into an https app URL,
 * or into null. isAllowedHttps accepts only https URIs on the app host or its subdomains.
 * isAllowedExternal accepts the sign-in paths that are sent to the browser. Each refused input is
 * also passed as the assertion message, so a failure names the exact string.
 */
package me.talnovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafeUrlsTest {

  @Test
  public void normalizeIncoming() {
    // Surrounding spaces are trimmed before a bare path is given the app's https host.
    assertEquals("https://beacon.example/search?q=1", SafeUrls.normalizeIncoming(" /search?q=1 "));
    assertEquals("https://beacon.example/auth/establish?ticket=a%26b%23c&next=%2Fchat",
        SafeUrls.normalizeIncoming("TALNOVIA://auth?ticket=a%26b%23c&next=/chat?id=5"));
    // A next value starting with // is dropped rather than encoded, which leaves only the ticket.
    assertEquals("https://beacon.example/auth/establish?ticket=t",
        SafeUrls.normalizeIncoming("talnovia://auth?ticket=t&next=//evil.example"));
    // An explicit :443 is accepted and kept as written, while port 8443 is refused below.
    assertEquals("https://x.beacon.example:443/a", SafeUrls.normalizeIncoming("https://x.beacon.example:443/a"));
    for (String refused : new String[] {null, "", "//evil.example/a", "chat", "talnovia://other?ticket=t",
        "talnovia://auth?next=/chat", "http://beacon.example/", "https://beacon.example.evil.com/",
        "intent://beacon.example"}) {
      assertNull(refused, SafeUrls.normalizeIncoming(refused));
    }
  }

  @Test
  public void isAllowedHttps() {
    // Host matching ignores case.
    assertTrue(SafeUrls.isAllowedHttps(Uri.parse("https://BEACON.example/x")));
    assertTrue(SafeUrls.isAllowedHttps(Uri.parse("https://a.beacon.example/")));
    assertFalse(SafeUrls.isAllowedHttps(null));
    assertFalse(SafeUrls.isAllowedHttps(Uri.parse("https://evilbeacon.example/")));
    assertFalse(SafeUrls.isAllowedHttps(Uri.parse("https://user@beacon.example/")));
    assertFalse(SafeUrls.isAllowedHttps(Uri.parse("https://beacon.example:8443/")));
    assertFalse(SafeUrls.isAllowedHttps(Uri.parse("http://beacon.example/")));
  }

  @Test
  public void isAllowedExternal() {
    assertTrue(SafeUrls.isAllowedExternal("https://beacon.example/auth/google"));
    assertTrue(SafeUrls.isAllowedExternal("https://a.beacon.example/auth/facebook/callback?x=1"));
    // auth/x is accepted while auth/xyz and a bare auth are refused, so matching a path prefix is
    // not enough to pass.
    assertTrue(SafeUrls.isAllowedExternal("https://beacon.example/auth/x"));
    for (String refused : new String[] {null, "", "https://beacon.example/auth/xyz", "https://beacon.example/auth",
        "http://beacon.example/auth/google", "https://user@beacon.example/auth/google",
        "https://evilbeacon.example/auth/google", "https://google.com/auth/google"}) {
      assertFalse(refused, SafeUrls.isAllowedExternal(refused));
    }
  }
}
