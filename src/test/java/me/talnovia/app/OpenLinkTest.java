/*
 * Checks which URL MainActivity loads when a link arrives at start or with a later intent, either
 * as the data of a VIEW intent or as the gr_open_url extra. Each launch creates a fresh activity
 * through AppHost and reads the last URL its WebView loaded.
 */
package me.talnovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OpenLinkTest {

  private static String launchWith(Intent intent) {
    return AppHost.loadedUrl(AppHost.launch(intent).get());
  }

  private static Intent view(String uri) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
  }

  @Test
  public void launchOpensTheCheckedLink() {
    // The custom-scheme auth link becomes the establish path. The ticket keeps its
    // percent-encoding, while next loses its own query and is encoded, so /chat?id=5 turns into
    // %2Fchat.
    assertEquals("https://beacon.example/auth/establish?ticket=t%231&next=%2Fchat",
        launchWith(view("talnovia://auth?ticket=t%231&next=/chat?id=5")));
    // The extra wins over the data URI; a bare path gets the app host.
    assertEquals("https://beacon.example/chat/7",
        launchWith(view("https://beacon.example/other").putExtra("gr_open_url", "/chat/7")));
    // A rejected link is dropped and the server URL stays.
    assertEquals("https://beacon.example", launchWith(view("https://evilbeacon.example/x")));
  }

  @Test
  public void newIntentOpensItsLink() {
    ActivityController<MainActivity> controller = AppHost.launch(AppHost.launcherIntent());
    Intent next = new Intent(Intent.ACTION_VIEW).putExtra("gr_open_url", "https://beacon.example/admin/calls?incoming=1");
    controller.newIntent(next);
    assertEquals("https://beacon.example/admin/calls?incoming=1", AppHost.loadedUrl(controller.get()));
    // The activity must also adopt the new intent as its own, so later getIntent calls return it.
    assertSame(next, controller.get().getIntent());
  }
}
