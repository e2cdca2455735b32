package me.talnovia.app;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here, where Robolectric stands in for Android: launches MainActivity from the
 * launcher's intent, with a link given on the command line as the extra gr_open_url, and prints the
 * URL that its WebView loads.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  public static void main(String[] args) {
    System.setProperty("robolectric.usePreinstrumentedJars", "false");
    System.setProperty("gr_open_url", args.length > 0 ? args[0] : "");
    Result result = JUnitCore.runClasses(AppStart.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() {
    Intent intent = AppHost.launcherIntent();
    String link = System.getProperty("gr_open_url", "");
    if (!link.isEmpty()) intent.putExtra("gr_open_url", link);
    System.out.println(AppHost.loadedUrl(AppHost.launch(intent).get()));
  }
}
